/*
 * Sends requests to the H365 API and the event service, each on its own new thread, and hands the
 * outcome to an HttpCallback. The three public methods only build the URL and choose the method,
 * token and body. request opens the connection, read drains the response body, and message pulls
 * an error text out of it. The callback runs on that worker thread, not the caller's, so code that
 * touches views must post back to the main thread.
 */
package games.h365.sdk.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;

// Requests to the H365 API, each on a background thread
public class H365API {

    // Get the user's profile and H coins
    public static void getUser(String apiDomain, String token, HttpCallback callback) {
        request("GET", apiDomain + "/user/profile", token, null, callback);
    }

    // Get the user's unread notification count
    public static void getUserNotification(String apiDomain, String token, HttpCallback callback) {
        request("GET", apiDomain + "/user/notification", token, null, callback);
    }

    // Record a game event
    public static void postEvent(String eventRecordDomain, String event, HttpCallback callback) {
        // No token is passed, so event posts carry no Authorization header.
        request("POST", eventRecordDomain + "/event", null, event, callback);
    }

    private static void request(String method, String url, String token, String body, HttpCallback callback) {
        new Thread() {
            @Override
            public void run() {
                HttpResult result = new HttpResult();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    if (token != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // getResponseCode sends the request and reads the status, so any body has to
                    // be written before this point.
                    int status = connection.getResponseCode();
                    boolean success = status >= 200 && status < 300;
                    // Non-2xx responses are read from the error stream, which may be null; read
                    // turns that into an empty string.
                    String text = read(success ? connection.getInputStream() : connection.getErrorStream());
                    if (success) {
                        result.data = text;
                    } else {
                        // For example, a 404 with body {"message":"Not found"} gives "404 Not
                        // found", while an empty 500 body gives "500 " because message("") falls
                        // back to the empty text.
                        result.exception = status + " " + message(text);
                    }
                } catch (IOException e) {
                    // Connection and write failures end up here, and data then stays null.
                    result.exception = e.getMessage();
                }
                callback.onCallback(result);
            }
        }.start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // The message of an error body, else the body itself
    private static String message(String text) {
        try {
            return new JSONObject(text).optString("message", text);
        } catch (JSONException e) {
            return text;
        }
    }
}
