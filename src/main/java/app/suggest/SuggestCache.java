/*
 * Buffers streamed SuggestData per suggest id and passes each item to a ChatProvidedByAiPanel once
 * the panel accepts it. addSuggest puts items in the shown list only while the id is enabled.
 * refresh moves that list into the pending list, and dispatchPending sends each pending item the
 * panel accepts, leaving the rest queued. Ids never flagged count as enabled and visible;
 * resetSuggest turns both flags off and empties the lists.
 */
package app.suggest;

import chat.model.SuggestData;
import chat.panel.ChatProvidedByAiPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuggestCache {
    public Map<String, List<SuggestData>> pendingSuggests; // 未显示的建议
    /**
     * Incoming items land here first; refresh moves them into pendingSuggests before any reach the
     * panel.
     */
    public Map<String, List<SuggestData>> shownSuggests;
    public Map<String, Boolean> enabledFlags; // 标记是否接受新的建议
    public Map<String, Boolean> visibleFlags;

    public SuggestCache() {
        pendingSuggests = new HashMap<>();
        shownSuggests = new HashMap<>();
        enabledFlags = new HashMap<>();
        visibleFlags = new HashMap<>();
    }

    /**
     * Identical to enableSuggest: both flags go on, then buffered items are pushed at once.
     */
    public void activateSuggest(ChatProvidedByAiPanel panel, SuggestData suggestData) {
        enabledFlags.put(suggestData.getSuggestId(), true);
        visibleFlags.put(suggestData.getSuggestId(), true);
        refresh(panel, suggestData);
    }

    public void enableSuggest(ChatProvidedByAiPanel panel, SuggestData suggestData) {
        enabledFlags.put(suggestData.getSuggestId(), true);
        visibleFlags.put(suggestData.getSuggestId(), true);
        refresh(panel, suggestData);
    }

    /**
     * Items for a disabled id are dropped, not queued.
     */
    public void addSuggest(SuggestData suggestData) {
        if(isEnabled(suggestData.getSuggestId())) {
            getShownSuggests(suggestData.getSuggestId()).add(suggestData);
        }
    }

    public void resetSuggest(SuggestData suggestData) {
        enabledFlags.put(suggestData.getSuggestId(), false);
        visibleFlags.put(suggestData.getSuggestId(), false);
        clearShown(suggestData.getSuggestId());
        clearPending(suggestData.getSuggestId());
    }

    /**
     * The reset empties both lists before the flags return to true, so earlier items for the id
     * are discarded.
     */
    public void replaceSuggest(ChatProvidedByAiPanel panel, SuggestData suggestData) {
        resetSuggest(suggestData);
        enabledFlags.put(suggestData.getSuggestId(), true);
        visibleFlags.put(suggestData.getSuggestId(), true);
        refresh(panel, suggestData);
    }

    public boolean isVisible(String suggestId) {
        return !visibleFlags.containsKey(suggestId) || Boolean.TRUE.equals(visibleFlags.get(suggestId));
    }

    public boolean isEnabled(String suggestId) {
        return !enabledFlags.containsKey(suggestId) || Boolean.TRUE.equals(enabledFlags.get(suggestId));
    }

    /**
     * A null panel passes every item, so countDisplayable then counts all pending items.
     */
    public boolean canShow(ChatProvidedByAiPanel panel, SuggestData suggestData) {
        return panel == null || panel.isValidSuggest(suggestData, suggestData.isEnd());
    }

    public final void refresh(ChatProvidedByAiPanel panel, SuggestData suggestData) {
        // Recurses with dispatchPending. It stops when shown is empty and no pending item passes
        // canShow, or when a dispatch pass sends nothing; unsent items then stay pending.
        if(getShownSuggests(suggestData.getSuggestId()).size() > 0 || countDisplayable(panel, suggestData.getSuggestId()) > 0) {
            transferSuggests(suggestData.getSuggestId());
            dispatchPending(panel, suggestData);
        }
    }

    /**
     * Appends after what is already pending, so older unsent items stay ahead of newer ones.
     */
    public void transferSuggests(String suggestId) {
        getPendingSuggests(suggestId).addAll(getShownSuggests(suggestId));
        clearShown(suggestId);
    }

    public void clearShown(String suggestId) {
        getShownSuggests(suggestId).clear();
    }

    public void clearPending(String suggestId) {
        getPendingSuggests(suggestId).clear();
    }

    public void dispatchPending(ChatProvidedByAiPanel panel, SuggestData chatSuggestData) {
        List<SuggestData> pendingSuggests = getPendingSuggests(chatSuggestData.getSuggestId());
        boolean sent = false;
        // Sending stops once the id turns invisible or when the panel is null, and the remaining
        // items stay pending.
        for(int i = 0; i < pendingSuggests.size() && isVisible(chatSuggestData.getSuggestId()) && panel != null; i++) {
            if(canShow(panel, pendingSuggests.get(i))) {
                panel.updateSuggest(pendingSuggests.get(i), pendingSuggests.get(i).isEnd());
                // Removal shifts the next item into slot i; the i-- makes the loop test that slot
                // again instead of skipping it.
                getPendingSuggests(chatSuggestData.getSuggestId()).remove(i);
                sent = true;
                i--;
            }
        }
        // Each pass that sends something is followed by another refresh, which picks up new shown
        // items and any pending items that now pass canShow.
        if(sent) {
            refresh(panel, chatSuggestData);
        }
    }

    public final int countDisplayable(ChatProvidedByAiPanel panel, String suggestId) {
        List<SuggestData> pendingSuggests = getPendingSuggests(suggestId);
        int count = 0;
        for(int i = 0; i < pendingSuggests.size(); i++) {
            if(canShow(panel, pendingSuggests.get(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Creates and stores an empty list on first use, so callers never get null and always edit the
     * live map entry.
     */
    public List<SuggestData> getShownSuggests(String suggestId) {
        if(!shownSuggests.containsKey(suggestId)) {
            shownSuggests.put(suggestId, new ArrayList<>());
        }
        return shownSuggests.get(suggestId);
    }

    public List<SuggestData> getPendingSuggests(String suggestId) {
        if(!pendingSuggests.containsKey(suggestId)) {
            pendingSuggests.put(suggestId, new ArrayList<>());
        }
        return pendingSuggests.get(suggestId);
    }

    public void addSuggestAndRefresh(ChatProvidedByAiPanel panel, SuggestData suggestData) {
        addSuggest(suggestData);
        refresh(panel, suggestData);
    }

    /**
     * Every id reverts to enabled and visible after this.
     */
    public void clearAll() {
        shownSuggests.clear();
        pendingSuggests.clear();
        enabledFlags.clear();
        visibleFlags.clear();
    }
}
