/*
 * Bridges one scroll back into the gather loop. A shortcut result of 0 starts another round on the
 * same collector with the original topic data and callback; any other result reports onFailure to
 * that callback, if one is present.
 */
package app.suggest;

import chat.model.GatherData;

public class RetryCallback implements ChatMessageCollector.CollectCallback {

    public final ChatMessageCollector collector;
    public final GatherData topicData;
    public final ChatMessageCollector.CollectCallback callback;

    public RetryCallback(ChatMessageCollector collector, GatherData topicData, ChatMessageCollector.CollectCallback callback) {
        this.collector = collector;
        this.topicData = topicData;
        this.callback = callback;
    }


    @Override
    public void onShortcutResult(int errorCode) {
        if (errorCode == 0) {
            ChatMessageCollector.runGather(collector, topicData, callback);
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }
}
