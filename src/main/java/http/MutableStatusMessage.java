/*
 * A message whose headers, status code and reason text can be set.
 */
package http;

public interface MutableStatusMessage extends MutableMessage, ReasonAware{
    void setStatus(short status);
    void setReason(String reason);
}
