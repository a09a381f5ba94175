/*
 * Callback interface for chat panel events in which every method is a default no-op, so an
 * implementor overrides only the events it handles and the rest are silently ignored.
 */
package chat;

import chat.model.PanelSendData;
import chat.model.SuggestData;

public interface ChatPanelListener {
    default void onAutoCompletion(String content) {}

    /**
     * The tool button adapters in this package pass a button's name as style and its type as type,
     * and call this only after their rate limiter allows the tap.
     */
    default void onButtonClick(String style, String type) {}

    default void onAutoGather() {}

    default void onMoreListener(SuggestData suggestData) {}

    default void onLikeListener(SuggestData suggestData) {}

    default void onDislikeListener(SuggestData suggestData) {}

    default void onCreateListener(SuggestData suggestData) {}

    default void onCreateDefaultListener(SuggestData suggestData, String iconName) {}

    default void onSendListener(PanelSendData panelSendData, String tabType) {}

    default void onSendLocalListener(SuggestData suggestData, String content) {}

    default void onClearInputText(int type, String text) {}

    default void onRetryListener(SuggestData suggestData) {}

    default void onRetryListListener(SuggestData suggestData) {}

    default void onStopListener(SuggestData suggestData) {}

    default void onStopListListener(SuggestData suggestData) {}

    default void onFinishPanel() {}

    default void onItemClickListener(SuggestData suggestData, String itemName) {}

    default void onAnalyzerTipShow() {}

    default void onAutoSelectMessage() {}

    default void onTopicSuggestShow(String topic) {}
}
