/*
 * Builds a two-part Android panel: a list of streamed AI suggestion cards above a horizontal tab
 * strip whose tabs drive a swipe-disabled ViewPager2 of input pages. setConfigData must run before
 * cards are added or cleared. It configures the request limiter, creates the card adapter, and
 * then bindConfig builds pages and tabs with the same "more" filter, so tab indices match page
 * indices. New requests enter through onSendListener, onSendLocalListener or addDefaultSuggest,
 * which append a card and hand it to the ChatPanelListener. Streamed fragments return through
 * updateSuggest, which finds the card by suggest id and writes either its own text or one child
 * entry. Card callbacks (stopping, re-requesting, expanding to several answers, like/dislike)
 * change the card model, rebind it and forward to the same listener, while keyboard and scroll
 * callbacks recompute how tall the card list may grow.
 */
package chat.panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.resources.ResourceIds;
import app.resources.StringRes;

import chat.ChatPanelListener;
import chat.ChatToolsAdapter;
import chat.KeyboardHeightWatcher;
import chat.adapter.ChatToolsSecondaryAdapter;
import chat.adapter.ChatToolsTabAdapter;
import chat.adapter.ChatToolsTabVpAdapter;
import chat.model.ConfigData;
import chat.model.PanelSendData;
import chat.model.ShowTabsData;
import chat.model.StyleAndTypeData;
import chat.model.SuggestData;
import chat.model.SuggestSecondaryData;
import chat.model.TabsData;
import chat.model.VpPanelData;

import app.accessibility3.GestureHelper;
import app.analytics.TrackerManager;
import app.service.AccountManager;
import app.suggest.RequestLimiter;
import app.util.AccountUtils;
import app.util.DeviceUtils;
import app.util.FeatureGate;

import com.velsatro.QuickAdapter;
import com.velsatro.widget.StreamPrinterView;
import com.velsatro.widget.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import consent.ConsentManager;

/**
 * AI 推荐工具面板：上方为推荐结果列表，下方为 tab 与对应的功能面板。
 */
public class ChatProvidedByAiPanel extends LinearLayout implements ChatToolsAdapter.SuggestActionListener,
        ChatPanelListener, KeyboardHeightWatcher.KeyboardListener {

    /**
     * Tapping either the header or the footer only asks the listener to finish the panel; the
     * keyboard callbacks switch the footer height between 25dp and 2dp.
     */
    public FrameLayout headerLayout;
    public FrameLayout footerLayout;

    /**
     * Holds the suggestion cards, laid out with stackFromEnd; its height is clamped by
     * adjustListHeight and updateLayoutHeight so it never covers the tab area.
     */
    public RecyclerView suggestList;

    /**
     * Clipped to a 25dp rounded outline in initView.
     */
    public LinearLayout roundedContainer;
    /**
     * Its measured height is the space taken by the tabs and pages, cached in panelHeight whenever
     * it is non-zero.
     */
    public LinearLayout toolsContainer;

    public RecyclerView tabRecycler;

    /**
     * One page per kept tab; user swiping is disabled, so pages change only through selectTab.
     */
    public ViewPager2 contentPager;

    /**
     * Recreated by initToolsAdapter on each setConfigData call, which discards any cards already
     * shown.
     */
    public ChatToolsAdapter suggestAdapter;
    public ChatToolsTabAdapter tabAdapter;
    /**
     * Stays null until bindConfig runs with non-null tabs; clearAll dereferences it without a
     * check.
     */
    public ChatToolsTabVpAdapter panelAdapter;

    /**
     * Receives every create, stop, retry and feedback event; each forwarding path checks it for
     * null, so the panel still works while detached from a listener.
     */
    public ChatPanelListener toolsListener;

    /**
     * Last non-zero measured height of toolsContainer, subtracted from the panel height to get the
     * room left for the card list.
     */
    public int panelHeight;

    /**
     * True while the keyboard is shown; selects a 4dp reserve below the list instead of 27dp.
     */
    public boolean smallMode;

    /**
     * Main-thread handler used only to post the toast messages.
     */
    public Handler mainHandler;

    /**
     * Titles the user has sent, one list per tab type (buttons, topic, analyzer);
     * recordSelectedStyle appends without de-duplication and clearAll empties them.
     */
    public List<String> selectedButtons;
    public List<String> selectedTopics;
    public List<String> selectedAnalyzers;

    /**
     * 列表是否处于静止状态，静止时才刷新流式文本
     */
    public boolean autoScrollEnabled = true;

    /**
     * Time of the last accepted refresh from onCollapse or onPrimaryClick; it starts at 0, so the
     * first refresh always passes the interval check.
     */
    public long lastRequestTime;
    /**
     * Minimum gap between refreshes in ms; setConfigData replaces both values from the config and
     * passes them to RequestLimiter.
     */
    public int retryIntervalMs = 3000;
    public int sendCountInTime = 3;

    public ChatProvidedByAiPanel(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Inflates and wires every view in initView, so all view fields are non-null once construction
     * finishes; the adapters are not created until setConfigData.
     */
    public ChatProvidedByAiPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    // 推荐 id 由两部分拼接而成
    private String getSuggestId() {
        // Concatenates a generated id with the current account uid. indexOfSuggest routes streamed
        // events to the first card whose id matches, so two cards sharing an id would send all
        // updates to the earlier one.
        return listener.ConsentManager.generateId() + AccountManager.getUid();
    }

    /**
     * 为底部推荐内容做最终 UI 兜底。
     */
    private void setDefaultEmptyData(int position) {
        // Called only after the final event of a single card. If no text arrived, the card gets
        // the fallback busy message with mode 1; then, if the card's mode is 1, its error type is
        // sent to the tracker.
        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        if (TextUtils.isEmpty(suggestData.getSuggestContent())) {
            suggestAdapter.getData().get(position).getData()
                    .setSuggestContent("调用繁忙，请稍后重试。")
                    .setMode(1);
        }
        if (suggestData.getMode() == 1) {
            reportErrorType(suggestData.getErrorType());
        }
    }

    /**
     * Returns true when every child has state 3 or 5, and also for an empty list; clearAll and
     * updateSecondaryItem use it to decide whether a multi-answer card still has children in
     * flight.
     */
    public final boolean allSecondaryFinished(List<SuggestSecondaryData> list) {
        for (SuggestSecondaryData item : list) {
            if (item.getState() != 3
                    && item.getState() != 5) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts an event only when its id resolves to a card through indexOfSuggest; an event with
     * index above 0 additionally needs that card to already hold child entries, otherwise it is
     * rejected.
     */
    public boolean isValidSuggest(SuggestData data, boolean success) {
        if (data == null) {
            return false;
        }
        int position = indexOfSuggest(data.getSuggestId());
        if (position == -1) {
            return false;
        }
        if (data.getIndex() > 0) {
            SuggestData model = suggestAdapter.getData().get(position).getData();
            if (model.getSecondaryData() == null || model.getSecondaryData().size() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 清空当前推荐面板，并通知上游停止未完成请求。
     */
    @SuppressLint("NotifyDataSetChanged")
    public void clearAll() {
        // Before anything is cleared, asks the listener to stop every card still running.
        // Multi-answer cards with any child outside states 3 and 5 go through onStopListListener,
        // and single cards outside 3 and 5 go through onStopListener. This needs setConfigData to
        // have run first, since it reads suggestAdapter and later panelAdapter.
        for (int i = 0; i < suggestAdapter.getData().size(); i++) {
            SuggestData model = suggestAdapter.getData().get(i).getData();
            if (model.getSecondaryData() != null && model.getSecondaryData().size() > 0) {
                if (!allSecondaryFinished(model.getSecondaryData())) {
                    if (toolsListener != null) {
                        toolsListener.onStopListListener(model);
                    }
                }
            } else {
                if (model.getState() != 3 && model.getState() != 5) {
                    if (toolsListener != null) {
                        toolsListener.onStopListener(model);
                    }
                }
            }
        }

        suggestAdapter.getData().clear();
        // Re-setting the adapter forces the now-empty list to rebind, and height 0 collapses it
        // until updateLayoutHeight or adjustListHeight sizes it again.
        suggestList.setAdapter(suggestAdapter);
        suggestList.getLayoutParams().height = 0;
        selectedButtons.clear();
        selectedTopics.clear();
        selectedAnalyzers.clear();
        // Pages lose their suggestions and are handed the emptied selection lists, then all of
        // them are rebound at once.
        panelAdapter.setSuggestions(new ArrayList<>());
        for (int i = 0; i < panelAdapter.getData().size(); i++) {
            panelAdapter.getData().get(i).setHaveSelectedStyles(selectedButtons);
            panelAdapter.getData().get(i).setHaveTopicSelectedStyles(selectedTopics);
            panelAdapter.getData().get(i).setHaveAnalyzerSelectedStyles(selectedAnalyzers);
        }
        panelAdapter.notifyDataSetChanged();
    }

    /**
     * 逐段把流式文本拼到二级列表项上。
     *
     * @param isEndPoint 当前事件是否是本轮推荐的最终片段
     */
    public final void updateSecondaryItem(SuggestData suggestData, boolean isEndPoint, int parentPosition, SuggestData data) {
        // Events whose index is past the child list are dropped; for example, index 3 is ignored
        // when the card was expanded to 3 children (indexes 0 to 2).
        if (suggestData.getIndex() >= data.getSecondaryData().size()) {
            return;
        }

        SuggestSecondaryData model = data.getSecondaryData().get(suggestData.getIndex());
        int requestSuccessCount = data.getRequestSuccessCount();
        List<Integer> hasRecordIndex = data.getHasRecordIndex();
        if (hasRecordIndex == null) {
            hasRecordIndex = new ArrayList<>();
        }

        // Mode 1 replaces the child text with the event text and leaves nothing to append. Other
        // modes append the fragment to the stored text and keep the fragment alone in
        // appendContent for incremental printing.
        String content;
        String appendContent;
        if (suggestData.getMode() == 1) {
            content = suggestData.getSuggestContent();
            appendContent = "";
        } else {
            content = model.getContent() + suggestData.getSuggestContent();
            appendContent = suggestData.getSuggestContent();
        }
        // The state becomes 3 on the final event, 4 for a non-final mode-1 event, and 2 for an
        // ordinary streaming fragment.
        int state = 2;
        if (isEndPoint) {
           state = 3;
        } else if (suggestData.getMode() == 1) {
            state = 4;
        }

        // 按 index 去重计数，同一子项只统计一次成功数
        if (!hasRecordIndex.contains(suggestData.getIndex())) {
            requestSuccessCount++;
            hasRecordIndex.add(suggestData.getIndex());
        }

        // A final mode-1 event takes one success back. Example: count 1 with recorded [0]; the
        // first event for index 2 raises it to 2 and records [0, 2]; if the last event for index 2
        // is mode 1, the count ends at 1.
        if (isEndPoint && suggestData.getMode() == 1) {
            requestSuccessCount--;
        }

        // The parent model takes the counters and the latest label colours, and its child at the
        // event index takes the text and state; a later rebind shows exactly this data.
        suggestAdapter.getData().get(parentPosition).getData()
                .setCount(suggestData.getCount())
                .setLabelColor(suggestData.getLabelColor())
                .setLabelTextColor(suggestData.getLabelTextColor())
                .setRequestSuccessCount(requestSuccessCount)
                .setHasRecordIndex(hasRecordIndex)
                .setMode(suggestData.getMode())
                .getSecondaryData()
                .get(suggestData.getIndex())
                .setContent(content)
                .setMode(suggestData.getMode())
                .setAppendContent(appendContent)
                .setState(state);

        // From here on only on-screen views are touched. If the card has no layout manager or is
        // scrolled off, the model update above is enough and the next bind shows it.
        if (suggestList.getLayoutManager() == null) {
            return;
        }
        View recyclerItem = suggestList.getLayoutManager().findViewByPosition(parentPosition);
        if (recyclerItem == null) {
            return;
        }

        // The child list inside the card has its own adapter data, which gets the same text, mode
        // and state plus the event's error type.
        RecyclerView innerRecycler = recyclerItem.findViewById(ResourceIds.secondary_list);
        ChatToolsSecondaryAdapter adapter = (ChatToolsSecondaryAdapter) innerRecycler.getAdapter();
        if (adapter == null){
            return;
        }

        adapter.getData().get(suggestData.getIndex())
                .setContent(content)
                .setMode(suggestData.getMode())
                .setErrorType(suggestData.getErrorType())
                .setAppendContent(appendContent)
                .setState(state);

        // When the final event leaves every child done, the whole card is marked 3, empty children
        // get the fallback text through checkSecondaryErrors, and the card is rebound in full.
        if (isEndPoint) {
            if (allSecondaryFinished(suggestAdapter.getData().get(parentPosition).getData().getSecondaryData())) {
                suggestAdapter.getData().get(parentPosition).getData().setState(3);
                checkSecondaryErrors(parentPosition);
                suggestAdapter.notifyItemChanged(parentPosition);
            } else {
                // Any other final event refreshes only this child. Unless the list is moving, its
                // printer is reset to the full text, and a child with non-empty text is rebound
                // with the end payload.
                if (!autoScrollEnabled) {
                    return;
                }
                if (innerRecycler.getLayoutManager() == null) {
                    return;
                }
                View secondaryItem = innerRecycler.getLayoutManager().findViewByPosition(suggestData.getIndex());
                if (secondaryItem == null) {
                    return;
                }
                SuggestSecondaryData item = adapter.getData().get(suggestData.getIndex());
                StreamPrinterView textView = secondaryItem.findViewById(ResourceIds.stream_printer);
                textView.resetAndSetText(item.getContent());
                if (!TextUtils.isEmpty(item.getContent())) {
                    adapter.notifyItemChanged(suggestData.getIndex(), "chat_tools_payload_end");
                }
            }
        } else {
            // While the list is being dragged or settling, visible text is left alone; the model
            // already holds the new text for the next bind.
            if (!autoScrollEnabled) {
                return;
            }
            if (innerRecycler.getLayoutManager() == null) {
                return;
            }
            View secondaryItem = innerRecycler.getLayoutManager().findViewByPosition(suggestData.getIndex());
            if (secondaryItem == null) {
                return;
            }
            SuggestSecondaryData item = adapter.getData().get(suggestData.getIndex());
            StreamPrinterView textView = secondaryItem.findViewById(ResourceIds.stream_printer);
            // An empty printer, as after a rebind, starts printing the whole accumulated text;
            // otherwise only the new fragment is appended, so text already shown is not printed
            // again.
            if (TextUtils.isEmpty(textView.getTextView().getText().toString())) {
                textView.resetAndSetText("");
                textView.startPrinting(item.getContent());
            } else {
                textView.appendText(item.getAppendContent());
            }
        }
    }

    /**
     * Handles cards without children; only events with index 0 apply here, and any other index is
     * ignored.
     */
    public final void updateSingleItem(SuggestData suggestData, boolean isEndPoint, int position, SuggestData data) {
        if (suggestData.getIndex() != 0) {
            return;
        }

        int requestSuccessCount = data.getRequestSuccessCount();
        List<Integer> hasRecordIndex = data.getHasRecordIndex();
        if (hasRecordIndex == null) {
            hasRecordIndex = new ArrayList<>();
        }

        String content;
        String appendContent;
        if (suggestData.getMode() == 1) {
            content = suggestData.getSuggestContent();
            appendContent = "";
        } else {
            // Mode 1 replaces the card text; other modes append, so stored "Hel" plus fragment
            // "lo" gives "Hello" with appendContent "lo".
            content = data.getSuggestContent() + suggestData.getSuggestContent();
            appendContent = suggestData.getSuggestContent();
        }
        int state = 2;
        if (isEndPoint) {
            state = 3;
        } else if (suggestData.getMode() == 1) {
            state = 4;
        }

        // A single card counts one success the first time any event arrives, marked by recording
        // index 0; a final mode-1 event then removes that success again.
        if (hasRecordIndex.size() == 0) {
            requestSuccessCount++;
            hasRecordIndex.add(0);
        }

        if (isEndPoint && suggestData.getMode() == 1) {
            requestSuccessCount--;
        }

            // Writes the new text, state, counters and label colours into the card model before
            // any view work, so even the early returns below keep the data current.
            suggestAdapter.getData().get(position).getData()
                    .setSuggestContent(content)
                    .setAppendContent(appendContent)
                    .setMode(suggestData.getMode())
                    .setErrorType(suggestData.getErrorType())
                    .setState(state)
                    .setRequestSuccessCount(requestSuccessCount)
                    .setHasRecordIndex(hasRecordIndex)
                    .setCount(suggestData.getCount())
                    .setLabelColor(suggestData.getLabelColor())
                    .setLabelTextColor(suggestData.getLabelTextColor());

            // The final event applies the empty-text fallback and rebinds the whole card.
            // Streaming events only feed the visible printer view, and are skipped while the list
            // is moving.
            if (isEndPoint) {
                setDefaultEmptyData(position);
                suggestAdapter.notifyItemChanged(position);
            } else {
                if (!autoScrollEnabled) {
                    return;
                }
                if (suggestList.getLayoutManager() == null) {
                    return;
                }
                View recyclerItem = suggestList.getLayoutManager().findViewByPosition(position);
                if (recyclerItem == null) {
                    return;
                }
                SuggestData item = suggestAdapter.getData().get(position).getData();
                StreamPrinterView textView = recyclerItem.findViewById(ResourceIds.stream_printer);
                if (TextUtils.isEmpty(textView.getTextView().getText().toString())) {
                    textView.resetAndSetText("");
                    textView.startPrinting(item.getSuggestContent());
                } else {
                    textView.appendText(item.getAppendContent());
                }
            }
    }

    /**
     * 将上层事件翻译成面板内部模型，再做 UI 更新。
     *
     * @param isEndPoint 当前 assistantMessage 是否为最终消息。
     */
    public void updateSuggest(SuggestData suggestData, boolean isEndPoint) {
        // Null events and ids that no longer match any card, for example after clearAll, are
        // dropped without effect.
        if (suggestData == null) {
            return;
        }

        int position = indexOfSuggest(suggestData.getSuggestId());
        if (position == -1) {
            return;
        }

        SuggestData model = suggestAdapter.getData().get(position).getData();
        // A card that has child entries (filled by onMultiClick or onCollapse) routes the event to
        // the child at its index; otherwise the card text itself is updated.
        if (model.getSecondaryData() != null && model.getSecondaryData().size() > 0) {
            updateSecondaryItem(suggestData, isEndPoint, position, model);
        } else {
            updateSingleItem(suggestData, isEndPoint, position, model);
        }
    }

    /**
     * 请求重试过于频繁
     */
    private void showRefreshTooFrequent() {
        // Posted through mainHandler by onCollapse when the retry interval has not yet passed.
        ToastUtils.showText(getContext(), "请勿频繁刷新");
    }

    private void showRefreshTooFrequentRetry() {
        // Posted by onPrimaryClick under the same interval rule.
        ToastUtils.showText(getContext(), "请勿频繁刷新");
    }

    private void showRepeatSubmitTip() {
        // Shown when onSendListener refuses input that an existing card already used.
        ToastUtils.showText(getContext(), "请勿重复提交");
    }

    public final void checkSecondaryErrors(int parentPosition) {
        // Runs once every child of a card is done. Each child with empty text gets the fallback
        // busy message and mode 1, and each mode-1 child reports its error type. For request type
        // 0, set by onMultiClick, child 0 is filled but not reported, because createSecondaryList
        // copied the card's earlier answer into it.
        List<SuggestSecondaryData> list = suggestAdapter.getData().get(parentPosition).getData().getSecondaryData();
        int type = suggestAdapter.getData().get(parentPosition).getData().getRequestType();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.isEmpty(list.get(i).getContent())) {
                suggestAdapter.getData().get(parentPosition).getData()
                        .getSecondaryData()
                        .get(i)
                        .setContent("调用繁忙，请稍后重试。")
                        .setMode(1);
            }
            if (type == 0 && i == 0) {
                continue;
            }
            if (list.get(i).getMode() == 1) {
                reportErrorType(list.get(i).getErrorType());
            }
        }
    }

    public final void reportErrorType(int i) {
        // An error type of -1 means nothing to report; any other value is sent as the error_type
        // parameter of a UI tracker event.
        if (i == -1) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("error_type", i);
        TrackerManager.trackUiEvent("ScanTracker", "02021503", "", "", "", params);
    }

    /**
     * 保持最新消息可见
     */
    public final void scrollToBottom() {
        // Does nothing until there is at least one card and a layout manager; the cast relies on
        // the LinearLayoutManager set in initView.
        if (suggestAdapter != null
                && suggestAdapter.getData() != null
                && suggestAdapter.getData().size() != 0) {
            if (suggestList.getLayoutManager() == null) {
                return;
            }
            final int position = suggestAdapter.getData().size() - 1;
            LinearLayoutManager layoutManager = (LinearLayoutManager) suggestList.getLayoutManager();
            // Clamps the height now, then scrolls to the last card on a later message-loop pass,
            // after the newly inserted item has been laid out.
            adjustListHeight();
            suggestList.post(() -> scrollToPositionBottom(layoutManager, position));
        }
    }

    /**
     * 列表超出可用高度时，把列表高度限制为可用高度。
     */
    public final void adjustListHeight() {
        // Refreshes the cached tools height when it has been measured. The list may then use the
        // panel height minus that height and a reserve of 4dp while the keyboard is shown, or 27dp
        // otherwise.
        if (toolsContainer.getMeasuredHeight() != 0) {
            panelHeight = toolsContainer.getMeasuredHeight();
        }

        int count = 0;
        if (smallMode) {
            count = getMeasuredHeight() - panelHeight - DeviceUtils.dpToPx(getContext(), 4);
        } else {
            count = getMeasuredHeight() - panelHeight - DeviceUtils.dpToPx(getContext(), 27);
        }
        // This method only shrinks. With panel 2000px, tools 600px and 27dp = 81px at density 3,
        // the limit is 1319px: a list measured at 1400px exceeds 1314 and is set to 1319, while a
        // 1000px list keeps its height.
        if (suggestList.getMeasuredHeight() > count - 5) {
            suggestList.getLayoutParams().height = count;
        }
    }

    private void onBottomClick(View v) {
        if (toolsListener != null) {
            toolsListener.onFinishPanel();
        }
    }

    private void onHeaderClick(View view) {
        if (toolsListener != null) {
            toolsListener.onFinishPanel();
        }
    }

    /**
     * 重置列表高度并等待最新布局稳定后再回写。
     */
    public final void updateLayoutHeight() {
        // Unlike adjustListHeight, this can also grow the list. It resets the height to wrap
        // content, waits for the next global layout to measure the natural height, then keeps wrap
        // content if that fits within the limit minus 5px, or clamps to the limit.
        if (toolsContainer.getMeasuredHeight() != 0) {
            panelHeight = toolsContainer.getMeasuredHeight();
        }
        suggestList.post(new Runnable() {
            @Override
            public void run() {
                suggestList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                suggestList.requestLayout();
                suggestList.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed first so the listener runs once per call; left
                                // registered, each requestLayout below would trigger it again.
                                suggestList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                int count = 0;
                                if (smallMode) {
                                    count = getMeasuredHeight() - panelHeight - DeviceUtils.dpToPx(getContext(), 4);
                                } else {
                                    count = getMeasuredHeight() - panelHeight - DeviceUtils.dpToPx(getContext(), 27);
                                }
                                if (suggestList.getMeasuredHeight() < count - 5) {
                                    suggestList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                } else {
                                    suggestList.getLayoutParams().height = count;
                                }
                                suggestList.requestLayout();
                            }
                        });
            }
        });
    }

    public final SuggestData buildFeedbackData(int position, int suggestIndex) {
        // Builds the like/dislike payload. Count, id (taken from the suggest id), style and type
        // are always copied; index and content are copied only when suggestIndex names an existing
        // child, so a single card sends neither.
        SuggestData suggestData = new SuggestData();
        SuggestData data = suggestAdapter.getData().get(position).getData();
        suggestData.setCount(data.getCount());
        suggestData.setId(data.getSuggestId());
        suggestData.setStyle(data.getStyle());
        suggestData.setType(data.getType());

        if (data.getSecondaryData() != null
                && data.getSecondaryData().size() > suggestIndex
                && data.getSecondaryData().get(suggestIndex) != null) {
            SuggestSecondaryData model = data.getSecondaryData().get(suggestIndex);
            suggestData.setIndex(model.getIndex());
            suggestData.setContent(model.getContent());
        }

        return suggestData;
    }

    /**
     * 按当前模型更新主区按钮、提示和话题信息。
     */
    public final void bindConfig(ConfigData model, String defaultInputContent, List<SuggestData> suggestions) {
        // Without tabs nothing is built, and panelAdapter and tabAdapter keep their previous
        // values, which may be null.
        List<TabsData> tabsData = model.getTabs();
        List<StyleAndTypeData> defaultData = model.getDefaultRequests();

        if (tabsData == null) {
            return;
        }
        if (defaultData == null) {
            defaultData = new ArrayList<>();
        }

        // Every page gets the same default requests, default input and current selection lists,
        // plus the name, buttons, hint, inject flag and target of its own tab.
        List<VpPanelData> panelData = new ArrayList<>();
        for (int i = 0; i < tabsData.size(); i++) {
            VpPanelData data = new VpPanelData();
            data.setButtons(tabsData.get(i).getButtons());
            data.setType(tabsData.get(i).getType());
            data.setStyles(defaultData);
            data.setDefaultInput(defaultInputContent);
            data.setEnableInject(tabsData.get(i).isEnableInject());
            data.setInputHint(tabsData.get(i).getInputHint());
            data.setTabName(tabsData.get(i).getName());
            data.setHaveSelectedStyles(selectedButtons);
            data.setHaveTopicSelectedStyles(selectedTopics);
            data.setHaveAnalyzerSelectedStyles(selectedAnalyzers);
            data.setPackageName(tabsData.get(i).getPackageName());
            data.setTargetName(tabsData.get(i).getTargetName());
            data.setAutoGatherEnable(model.isAutoGatherEnable());

            // Tabs of type "more" are kept only while the feature gate is on; initTabs applies the
            // same filter, so tab and page positions stay aligned.
            if (FeatureGate.isEnabled()) {
                panelData.add(data);
            } else {
                if (!tabsData.get(i).getType().equals("more")) {
                    panelData.add(data);
                }
            }
        }

        // A fresh pager adapter replaces any earlier one on each call, and swiping is disabled so
        // only tab clicks select pages.
        panelAdapter = new ChatToolsTabVpAdapter();
        panelAdapter.setSuggestions(suggestions);
        panelAdapter.setData(panelData);
        panelAdapter.setListener(this);
        contentPager.setAdapter(panelAdapter);
        contentPager.setUserInputEnabled(false);

        initTabs(tabsData, defaultInputContent);
    }

    public void setConfigData(ConfigData model, String defaultInputContent, List<SuggestData> suggestions) {
        // The order of steps matters: the limiter is configured, then a new empty card adapter is
        // created, and only then does bindConfig build pages and tabs. Calling this again drops
        // every card shown.
        retryIntervalMs = model.getRetryTime();
        sendCountInTime = model.getSendCountInTime();

        RequestLimiter.configure(retryIntervalMs, sendCountInTime);

        initToolsAdapter();

        bindConfig(model, defaultInputContent, suggestions);
    }

    public final void initToolsAdapter() {
        // Registers this panel as the card action listener, so the card callbacks below receive
        // card positions.
        suggestAdapter = new ChatToolsAdapter();
        suggestAdapter.setData(new ArrayList<>());
        suggestAdapter.setListener(this);
        suggestList.setAdapter(suggestAdapter);
    }

    /**
     * 初始化 layout，设置 list 默认高度
     */
    public final void initView(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());

        // The selection lists exist before bindConfig or clearAll can hand them to pages.
        selectedButtons = new ArrayList<>();
        selectedTopics = new ArrayList<>();
        selectedAnalyzers = new ArrayList<>();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this view must come before every findViewById below.
        inflater.inflate(StringRes.chat_provided_by_ai_panel, this);
        headerLayout = findViewById(ResourceIds.header_layout);
        footerLayout = findViewById(ResourceIds.footer_layout);
        suggestList = findViewById(ResourceIds.suggest_list);
        roundedContainer = findViewById(ResourceIds.rounded_container);
        toolsContainer = findViewById(ResourceIds.tools_container);
        tabRecycler = findViewById(ResourceIds.tab_list);
        contentPager = findViewById(ResourceIds.content_pager);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // stackFromEnd keeps a short list anchored at its bottom edge, next to the tab area.
        layoutManager.setStackFromEnd(true);
        suggestList.setLayoutManager(layoutManager);

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext());
        horizontalLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tabRecycler.setLayoutManager(horizontalLayoutManager);

        roundedContainer.setClipToOutline(true);
        roundedContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        DeviceUtils.dpToPx(ChatProvidedByAiPanel.this.getContext(), 25));
            }
        });

        // Tracks whether the list is idle. Any drag or fling turns off streaming view updates, and
        // returning to idle turns them back on and re-clamps the height.
        suggestList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    autoScrollEnabled = true;
                    adjustListHeight();
                } else {
                    autoScrollEnabled = false;
                }
            }
        });

        // Both height steps are posted so they run after the first layout pass, when measured
        // heights exist.
        toolsContainer.post(this::updatePanelHeight);

        headerLayout.setOnClickListener(this::onHeaderClick);
        footerLayout.setOnClickListener(this::onBottomClick);

        suggestList.post(() -> updateLayoutHeight());

        // Keyboard show and hide events arrive through onKeyboardShown and onKeyboardHidden below.
        KeyboardHeightWatcher.attach(getRootView(), this);
    }

    private void updatePanelHeight() {
        // Fills the cache only while it is still 0; later values come from adjustListHeight and
        // updateLayoutHeight.
        if (panelHeight == 0) {
            panelHeight = toolsContainer.getMeasuredHeight();
        }
    }

    /**
     * 将指定位置滚动到可见区域底部。
     */
    public static void scrollToPositionBottom(LinearLayoutManager layoutManager, int position) {
        // Integer.MIN_VALUE is LinearLayoutManager's invalid-offset value, so this behaves like a
        // plain scrollToPosition to the given index.
        layoutManager.scrollToPositionWithOffset(position, Integer.MIN_VALUE);
    }

    /**
     * 主动点击某个 tab 并同步联动 viewpager。
     */
    private void clickTabItem(int position) {
        // Clicks the tab view only once it is laid out; if the position has no view yet, this call
        // selects nothing.
        if (tabRecycler.getLayoutManager() != null && tabRecycler.getLayoutManager().findViewByPosition(position) != null) {
            Objects.requireNonNull(tabRecycler.getLayoutManager().findViewByPosition(position)).performClick();
        }
    }

    public final int indexOfSuggest(String id) {
        // Returns the position of the first card whose suggest id equals id, scanning linearly, or
        // -1 for an empty id, a missing adapter or no match.
        if (TextUtils.isEmpty(id) || suggestAdapter == null || suggestAdapter.getData() == null) {
            return -1;
        }
        for (int i = 0; i < suggestAdapter.getItemCount(); i++) {
            String itemId = suggestAdapter.getData().get(i).getData().getSuggestId();
            if (itemId.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 生成二级列表占位项，让 UI 先进入等待态。
     */
    public final List<SuggestSecondaryData> createSecondaryList(SuggestData model) {
        // Creates count children for an expanded card. Child 0 reuses the card's current text and
        // mode in state 3; the rest start empty in state 1 and wait for streamed events. Every
        // child takes the card's error type, and a count of 0 or less gives an empty list.
        List<SuggestSecondaryData> list = new ArrayList<>();
        for (int i = 0; i < model.getCount(); i++) {
            SuggestSecondaryData item = new SuggestSecondaryData();
            item.setErrorType(model.getErrorType());
            if (i == 0) {
                item.setId(model.getId())
                        .setContent(model.getSuggestContent())
                        .setIndex(i)
                        .setState(3)
                        .setMode(model.getMode());
            } else {
                item.setId(model.getId())
                        .setContent("")
                        .setIndex(i)
                        .setState(1);
            }
            list.add(item);
        }
        return list;
    }

    /**
     * 生成重试时使用的空白二级列表项
     */
    public final List<SuggestSecondaryData> createRetrySecondaryList(SuggestData model) {
        // Same shape as createSecondaryList, but every child, including child 0, starts empty in
        // state 1, because onCollapse asks for all of them again.
        List<SuggestSecondaryData> list = new ArrayList<>();
        for (int i = 0; i < model.getCount(); i++) {
            SuggestSecondaryData item = new SuggestSecondaryData();
            item.setId(model.getId())
                    .setContent("")
                    .setIndex(i)
                    .setState(1);
            list.add(item);
        }
        return list;
    }

    @Override
    public void onExpand(int position) {
        // Blocked accounts cannot act on cards; each card callback below starts with this same
        // check.
        if (AccountUtils.isBlocked()) {
            return;
        }

        // Stops a multi-answer card, which must already have children. Any child not in 3 or 5
        // becomes 5, and any child still without text shows the paused text with mode 1; then the
        // card is set to 5, rebound, and reported to the listener.
        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        List<SuggestSecondaryData> list = suggestData.getSecondaryData();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getState() != 3
                    && list.get(i).getState() != 5) {
                list.get(i).setState(5);
            }
            if (TextUtils.isEmpty(list.get(i).getContent())) {
                list.get(i).setContent("已暂停。")
                        .setMode(1);
            }
        }

        suggestAdapter.getData().get(position).getData().setState(5).setSecondaryData(list);
        suggestAdapter.notifyItemChanged(position);

        // 通知上游中止该组请求。
        if (toolsListener != null) {
            toolsListener.onStopListListener(suggestData);
        }
    }

    @Override
    public void onCollapse(int position) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Refresh is throttled. With a 3000ms interval and a last request at t=10000, a call at
        // t=12500 only posts the too-frequent toast, and a call at t=13001 proceeds.
        if (currentTime - lastRequestTime <= retryIntervalMs) {
            mainHandler.post(this::showRefreshTooFrequent);
            return;
        }

        lastRequestTime = System.currentTimeMillis();
        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        // Each refresh adds one to depth and adds the child count to requestCount; for example,
        // requestCount 3 with count 3 becomes 6.
        suggestData.setDepth(suggestData.getDepth() + 1).setRequestCount(suggestData.getRequestCount() + suggestData.getCount());
        // The card goes back to state 1 with empty text, a cleared success-index list, request
        // type 1 and a fresh set of empty children, and is rebound so the waiting state shows
        // before the listener asks again.
        suggestAdapter.getData().get(position).getData()
                .setSuggestId(suggestData.getSuggestId())
                .setState(1)
                .setType(suggestData.getType())
                .setStyle(suggestData.getStyle())
                .setInputContent(suggestData.getInputContent())
                .setAppendContent("")
                .setSuggestContent("")
                .setRequestCount(suggestData.getRequestCount())
                .setDepth(suggestData.getDepth())
                .setHasRecordIndex(new ArrayList<>())
                .setRequestType(1)
                .setSecondaryData(createRetrySecondaryList(suggestData));
        suggestAdapter.notifyItemChanged(position);

        if (toolsListener != null) {
            // 为每个子项再次触发请求。
            toolsListener.onRetryListListener(suggestData);
        }
    }

    @Override
    public void onMultiClick(int position) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        List<Integer> list = new ArrayList<>();
        // Index 0 is pre-recorded because child 0 is copied from the existing answer, so later
        // events for index 0 do not add to the success count.
        list.add(0);
        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        // requestCount grows by count minus one, since the first answer already exists; for
        // example, 1 with count 3 becomes 3.
        suggestData.setDepth(suggestData.getDepth() + 1).setRequestCount(suggestData.getRequestCount() + suggestData.getCount() - 1);
        suggestAdapter.getData().get(position).getData()
                .setRequestCount(suggestData.getRequestCount())
                .setDepth(suggestData.getDepth())
                .setHasRecordIndex(list)
                .setRequestType(0)
                .setSecondaryData(createSecondaryList(suggestData));
        suggestAdapter.notifyItemChanged(position);

        if (toolsListener != null) {
            toolsListener.onMoreListener(suggestData);
        }
    }

    @Override
    public void onRetry(int position) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        // Marks the card state 5, rebinds it and asks the listener to stop its request; there is
        // no interval check on this path.
        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        suggestAdapter.getData().get(position).getData().setState(5);
        suggestAdapter.notifyItemChanged(position);

        if (toolsListener != null) {
            toolsListener.onStopListener(suggestData);
        }
    }

    /**
     * 触发单卡重试。
     */
    @Override
    public void onPrimaryClick(int position) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Shares the timestamp and interval with onCollapse, so a refresh of either kind blocks
        // the other for retryIntervalMs.
        if (currentTime - lastRequestTime <= retryIntervalMs) {
            mainHandler.post(this::showRefreshTooFrequentRetry);
            return;
        }
        lastRequestTime = System.currentTimeMillis();
        SuggestData data = suggestAdapter.getData().get(position).getData();
        // A single-card refresh adds exactly one request. It resets the text and success tracking,
        // clears the history flag, and leaves any child list as it was.
        data.setDepth(data.getDepth() + 1).setRequestCount(data.getRequestCount() + 1);
        suggestAdapter.getData().get(position).getData()
                .setSuggestId(data.getSuggestId())
                .setState(1)
                .setType(data.getType())
                .setStyle(data.getStyle())
                .setInputContent(data.getInputContent())
                .setAppendContent("")
                .setSuggestContent("")
                .setRequestCount(data.getRequestCount())
                .setDepth(data.getDepth())
                .setHasRecordIndex(new ArrayList<>())
                .setHistory(false);
        suggestAdapter.notifyItemChanged(position);

        if (toolsListener != null) {
            toolsListener.onRetryListener(data);
        }
    }

    /**
     * 点击子项把用户选择反馈给上游。
     */
    @Override
    public void onSecondarySelected(int position, int suggestIndex) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        if (toolsListener != null) {
            // Forwards a dislike event carrying the chosen child's index and text.
            toolsListener.onDislikeListener(buildFeedbackData(position, suggestIndex));
        }
    }

    @Override
    public void onSecondaryAction(int position, int suggestIndex) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        if (toolsListener != null) {
            // Forwards a like event with the same payload shape as onSecondarySelected.
            toolsListener.onLikeListener(buildFeedbackData(position, suggestIndex));
        }
    }

    /**
     * 初始化 tab 列表，并选中需要获取焦点的 tab
     */
    public final void initTabs(List<TabsData> tabsData, String defaultInputContent) {
        if (tabsData != null) {
            int position = 0;
            List<ShowTabsData> data = new ArrayList<>();
            for (int i = 0; i < tabsData.size(); i++) {
                // The last tab that asks for focus (or that accepts injected default input when
                // input is given) wins. Its index is into the filtered tab strip.
                if (tabsData.get(i).isGetFocus() || (tabsData.get(i).isEnableInject() && !TextUtils.isEmpty(defaultInputContent))) {
                    position = data.size();
                }
                // Only the first tab starts marked; the posted click on the focused tab then goes
                // through selectTab, which clears that mark and selects the focused one.
                ShowTabsData tabsData1 = new ShowTabsData();
                tabsData1.setTabName(tabsData.get(i).getName());
                tabsData1.setSelect(i == 0);
                if (FeatureGate.isEnabled()) {
                    data.add(tabsData1);
                } else {
                    if (!tabsData.get(i).getType().equals("more")) {
                        data.add(tabsData1);
                    }
                }
            }

            tabAdapter = new ChatToolsTabAdapter();
            tabAdapter.setData(data);
            // Clicks are routed to selectTab, which keeps the tab marks and the pager page in
            // step.
            tabAdapter.setListener(index -> selectTab(index));
            tabRecycler.setAdapter(tabAdapter);
            // Scrolls the strip to the focused tab first, so its view exists by the time the
            // posted click runs.
            tabRecycler.scrollToPosition(position);
            final int focusPosition = position;
            tabRecycler.post(() -> clickTabItem(focusPosition));
        }
    }

    private void selectTab(int index) {
        // The tab marks update at once, and the page switches on a later message-loop pass, only
        // if the pager has a page at that index.
        selectTabIndex(index);

        if (contentPager.getAdapter() == null) {
            return;
        }

        if (index >= contentPager.getAdapter().getItemCount()) {
            return;
        }

        contentPager.post(() -> selectPage(index));
    }

    private void selectPage(int index) {
        contentPager.setCurrentItem(index);
        // requestTransform reapplies the pager's page transformer after the jump.
        contentPager.requestTransform();
    }

    public final void selectTabIndex(int position) {
        // Clears only the first marked tab it finds, then marks position, which must lie within
        // the tab data; each change is rebound individually.
        List<ShowTabsData> data = tabAdapter.getData();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                if (data.get(i).isSelect()) {
                    tabAdapter.getItemData(i).setSelect(false);
                    // 精准更新原选中项
                    tabAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
        tabAdapter.getItemData(position).setSelect(true);
        // 精准更新新选中项
        tabAdapter.notifyItemChanged(position);
    }

    /**
     * 在 viewpager 上预填用户输入
     */
    public final void fillUserInput(int position, String input) {
        // Changes only the page at position: its default input is cleared and the text becomes its
        // user input. An out-of-range position changes nothing, and no rebind is requested.
        if (panelAdapter != null && panelAdapter.getData() != null) {
            for(int i = 0;i < panelAdapter.getData().size();i++) {
                if (position == i) {
                    panelAdapter.getData().get(i).setDefaultInput("");
                    panelAdapter.getData().get(i).setUserInputText(input);
                }
            }
        }
    }

    /**
     * 追加已完成或已停止的推荐记录，并丢弃其中未完成的子项。
     */
    @SuppressLint("NotifyDataSetChanged")
    public void appendSuggestions(List<SuggestData> suggestDataList) {
        if (suggestDataList != null) {
            for (int i = 0; i < suggestDataList.size(); i++) {
                SuggestData data = suggestDataList.get(i);
                // Null entries and cards outside states 3 and 5 are skipped.
                if (data == null || !(data.getState() == 3 || data.getState() == 5)) {
                    continue;
                }
                if (data.getSecondaryData() != null) {
                    for (int j = 0; j < data.getSecondaryData().size(); j++) {
                        SuggestSecondaryData suggestSecondaryData = data.getSecondaryData().get(j);
                        if (!(suggestSecondaryData.getState() == 3
                                || suggestSecondaryData.getState() == 5)) {
                            data.getSecondaryData().remove(j);
                            // Stepping j back keeps the loop on the element that shifted into slot
                            // j. Removing the child at 1 from states [3, 1, 5] leaves [3, 5], and
                            // the 5 is checked next.
                            j--;
                        }
                    }
                }
                // The caller's own model objects are edited in place: counters restart at 0 and
                // depth at 1 before each one is wrapped and appended.
                data.setRequestCount(0);
                data.setRequestSuccessCount(0);
                data.setDepth(1);
                suggestAdapter.getData().add(new ChatToolsAdapter.SuggestItem("", "")
                        .setData(data));
            }
        }
        // The whole list is rebound, because any number of cards may have been appended.
        suggestAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSendLocalListener(SuggestData suggestData, String tabType) {
        // Records the send with the limiter and shows a card built elsewhere, without the
        // duplicate check or the listener call that onSendListener makes.
        RequestLimiter.recordRequest(System.currentTimeMillis());
        suggestData.setRequestCount(1).setDepth(1).setHasRecordIndex(new ArrayList<>());
        this.suggestAdapter.getData().add(new ChatToolsAdapter.SuggestItem("", "")
                .setData(suggestData));
        suggestAdapter.notifyItemInserted(suggestAdapter.getItemCount() - 1);
        scrollToBottom();
    }

    /**
     * 追加新的推荐项并通知上游发起请求。
     */
    @Override
    public void onSendListener(PanelSendData data, String tabType) {
        // Non-empty input that any existing card already used is refused with a toast; empty input
        // always passes.
        if (!isInputAvailable(data.getEditText())) {
            mainHandler.post(this::showRepeatSubmitTip);
            return;
        }
        RequestLimiter.recordRequest(System.currentTimeMillis());
        // The chosen style title is remembered under its tab type before the card is built.
        recordSelectedStyle(data.getStyle(), tabType);
        String suggestId = getSuggestId();
        SuggestData suggestData = new SuggestData()
                .setSuggestId(suggestId)
                .setState(1)
                .setType(data.getType())
                .setStyle(data.getStyle())
                .setInputContent(data.getEditText())
                .setGatherUserInfo(data.getGatherContent())
                .setUserInfo(data.getUserInfo())
                .setMessages(data.getMessages())
                .setAppendContent("").setSuggestContent("")
                .setTabType(tabType)
                .setRequestCount(1).setDepth(1)
                .setHasRecordIndex(new ArrayList<>());
        // Cards are appended at the end, so the new card sits at itemCount - 1; the listener hears
        // of it only after the card is in the adapter, so updateSuggest can find it by id.
        this.suggestAdapter.getData().add(new ChatToolsAdapter.SuggestItem("", "")
                .setData(suggestData));
        suggestAdapter.notifyItemInserted(suggestAdapter.getItemCount() - 1);
        scrollToBottom();
        if (toolsListener != null) {
            toolsListener.onCreateListener(suggestData);
        }
    }

    /**
     * 按指定样式和类型新建一条推荐请求。
     */
    public void addDefaultSuggest(String style, String type, String inputContent) {
        String suggestId = getSuggestId();
        // The card stores an empty input and tab type "buttons", while inputContent goes only to
        // the listener; no style is recorded and no duplicate check is made.
        SuggestData suggestData = new SuggestData()
                .setSuggestId(suggestId)
                .setState(1)
                .setType(type)
                .setStyle(style).setInputContent("")
                .setAppendContent("").setSuggestContent("")
                .setTabType("buttons")
                .setRequestCount(1).setDepth(1).setHasRecordIndex(new ArrayList<>());
        this.suggestAdapter.getData().add(new ChatToolsAdapter.SuggestItem("", "")
                .setData(suggestData));
        suggestAdapter.notifyItemInserted(suggestAdapter.getItemCount() - 1);
        scrollToBottom();

        if (toolsListener != null) {
            toolsListener.onCreateDefaultListener(suggestData, inputContent);
        }
    }

    public List<SuggestData> getAllSuggestData() {
        // Returns a new list of the card models in display order, or null before setConfigData has
        // created the adapter.
        if (suggestAdapter != null) {
            List<SuggestData> list = new ArrayList<>();
            for (int i = 0; i < suggestAdapter.getItemCount(); i++) {
                list.add(suggestAdapter.getData().get(i).getData());
            }
            return list;
        }
        return null;
    }

    public final void recordSelectedStyle(String buttonTitle, String tabType) {
        // Appends the title to the list for buttons, topic or analyzer (other tab types are
        // ignored), then pushes each list to every page of the matching type.
        if (!TextUtils.isEmpty(tabType)) {
            if (tabType.equals("buttons")) {
                selectedButtons.add(buttonTitle);
            } else if (tabType.equals("topic")) {
                selectedTopics.add(buttonTitle);
            } else if (tabType.equals("analyzer")) {
                selectedAnalyzers.add(buttonTitle);
            }
        }
        if (panelAdapter != null && panelAdapter.getData() != null) {
            for(int i = 0; i < panelAdapter.getData().size(); i++) {
                if (panelAdapter.getData().get(i).getType().equals("buttons")) {
                    panelAdapter.getData().get(i).setHaveSelectedStyles(selectedButtons);
                } else if (panelAdapter.getData().get(i).getType().equals("topic")) {
                    panelAdapter.getData().get(i).setHaveTopicSelectedStyles(selectedTopics);
                } else if (panelAdapter.getData().get(i).getType().equals("analyzer")) {
                    panelAdapter.getData().get(i).setHaveAnalyzerSelectedStyles(selectedAnalyzers);
                }
            }
        }
    }

    public List<SuggestData> getAllAnalyzerData() {
        // Collects only analyzer-tab cards in state 3 or 5, and returns null before the adapter
        // exists.
        if (suggestAdapter != null) {
            List<SuggestData> list = new ArrayList<>();
            for (int i = 0; i < suggestAdapter.getItemCount(); i++) {
                SuggestData data = suggestAdapter.getData().get(i).getData();
                if (data.getTabType().equals("analyzer")
                        && (data.getState() == 3 || data.getState() == 5)) {
                    list.add(data);
                }
            }
            return list;
        }
        return null;
    }

    @Override
    public void onItemClickListener(SuggestData model, String tabType) {
        // Page item taps from blocked accounts are dropped; the rest go to the outer listener.
        if (AccountUtils.isBlocked()) {
            return;
        }

        if (toolsListener != null) {
            toolsListener.onItemClickListener(model, tabType);
        }
    }

    @Override
    public void onFinishPanel() {
        if (toolsListener != null) {
            toolsListener.onFinishPanel();
        }
    }

    @Override
    public void onClearInputText(int position, String defaultInput) {
        // A page asking to clear its input gets the given default text written back as its user
        // input.
        fillUserInput(position, defaultInput);
    }

    @Override
    public void onKeyboardHidden(int height) {
        // Reports with a height larger than the screen are ignored. Hiding restores the 25dp
        // footer and the 27dp reserve, then recomputes the list height on a later pass.
        int screenHeight = GestureHelper.getScreenHeight(getContext());
        if(screenHeight < height){
            return;
        }
        smallMode = false;
        // The cast requires footerLayout to sit inside a RelativeLayout in the inflated layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
        params.height = DeviceUtils.dpToPx(getContext(), 25);
        footerLayout.setLayoutParams(params);
        getRootView().post(() -> updateLayoutHeight());
    }

    @Override
    public void onKeyboardShown(int height) {
        // Showing the keyboard shrinks the footer to 2dp and the reserve to 4dp, so the list keeps
        // more of the reduced height.
        int screenHeight = GestureHelper.getScreenHeight(getContext());
        if(screenHeight < height){
            return;
        }
        smallMode = true;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
        params.height = DeviceUtils.dpToPx(getContext(), 2);
        footerLayout.setLayoutParams(params);
        getRootView().post(() -> updateLayoutHeight());
    }

    @Override
    public void onAnalyzerTipShow() {
        // This and the callbacks down to onAutoCompletion pass page events straight to the outer
        // listener, doing nothing while none is set.
        if (toolsListener != null) {
            toolsListener.onAnalyzerTipShow();
        }
    }

    @Override
    public void onTopicSuggestShow(String topic) {
        if (toolsListener != null) {
            toolsListener.onTopicSuggestShow(topic);
        }
    }

    @Override
    public void onAutoGather() {
        if (toolsListener != null) {
            toolsListener.onAutoGather();
        }
    }

    @Override
    public void onAutoSelectMessage() {
        if (toolsListener != null) {
            toolsListener.onAutoSelectMessage();
        }
    }

    @Override
    public void onAutoCompletion(String suggestContent) {
        if (toolsListener != null) {
            toolsListener.onAutoCompletion(suggestContent);
        }
    }

    public void setToolsListener(ChatPanelListener listener) {
        // May be null; every forwarding path checks it before calling.
        this.toolsListener = listener;
    }

    /**
     * Both layout overrides only delegate to LinearLayout.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final boolean isInputAvailable(String inputContent) {
        // Returns true for empty input; otherwise returns false when any card's stored input
        // equals it exactly, so onSendListener refuses repeated non-empty text even after the
        // earlier card has finished.
        if (TextUtils.isEmpty(inputContent)) {
            return true;
        }
        List<SuggestData> suggestDatas = getAllSuggestData();
        if (suggestDatas != null) {
            for (int i = 0; i < suggestDatas.size(); i++) {
                if (suggestDatas.get(i).getInputContent().equals(inputContent)) {
                    return false;
                }
            }
        }
        return true;
    }
}
