/*
 * Receives either a list of element info objects or an integer error code.
 */
package chat;

import com.velsatro.rpa.model.ElementInfo;

import java.util.List;

public interface ElementCallback {
    void onElementsReceived(List<ElementInfo> elements);
    void onErrorCode(int errorCode);
}
