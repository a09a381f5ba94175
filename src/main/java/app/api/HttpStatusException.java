/*
 * Signals a non-2xx reply whose body could not be read as JSON carrying a "msg". It keeps the HTTP
 * status code, and the message is the response's reason phrase.
 */
package app.api;

public class HttpStatusException extends Exception {
    public int statusCode;
    public HttpStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
