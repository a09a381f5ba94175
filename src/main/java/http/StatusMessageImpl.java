/*
 * Message holding a short status code and reason text; status starts at 0 and reason at null until
 * they are set.
 */
package http;

public class StatusMessageImpl extends MessageImpl implements MutableStatusMessage{
    public short status;
    public String reason;

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public void setStatus(short status) {
        this.status = status;
    }

    @Override
    public void setReason(String reason) {
        this.reason = reason;
    }
}
