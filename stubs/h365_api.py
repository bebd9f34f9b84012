# Stand-in for the H365 API server, which can't be had here: the user's profile and unread notifications by token
# (from users.json beside this file) and the game events it receives. Run: python3 stubs/h365_api.py PORT
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'users.json')) as f:
    USERS = json.load(f)
EVENTS = []


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        token = self.headers.get('Authorization', '').removeprefix('Bearer ')
        user = USERS.get(token)
        if user is None:
            self.answer(401, {'message': 'Invalid token'})
        elif self.path == '/user/profile':
            self.answer(200, {'data': {k: v for k, v in user.items() if k != 'notifications'}})
        elif self.path == '/user/notification':
            unread = sum(1 for n in user['notifications'] if not n['read'])
            self.answer(200, {'data': {'unread': unread}})
        else:
            self.answer(404, {'message': 'Not found'})

    def do_POST(self):
        if self.path != '/event':
            return self.answer(404, {'message': 'Not found'})
        event = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        EVENTS.append(event)
        print('event', json.dumps(event), flush=True)
        self.answer(200, {'data': {'count': len(EVENTS)}})


if __name__ == '__main__':
    HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
