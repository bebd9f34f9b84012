package games.h365.sdk;

// The body of a successful request in data, else the error in exception
public class HttpResult {
    public String data;
    public String exception;
}
