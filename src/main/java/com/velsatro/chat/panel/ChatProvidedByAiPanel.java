/*
 * Hosts an AI suggestion panel: a header with a tab bar, a paged set of input tabs, and a
 * bottom-anchored list of suggestion cards whose text streams in over time. A send from a tab page
 * arrives through onSendListener, becomes a SuggestData card in suggestAdapter, and is handed to
 * toolsListener; streamed results come back through updateSuggestState, matched to their card by
 * suggest id. Card actions (stop, retry, more, expand, collapse, like, dislike) change the card in
 * place and forward to toolsListener, with expand and retry sharing one time-based throttle.
 * applyConfig must run after construction and before any list or tab method, because it creates
 * the adapters. The list height is re-capped against the panel and header heights whenever layout,
 * scrolling or the bottom strip changes.
 */
package com.velsatro.chat.panel;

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

import com.velsatro.base.QuickAdapter;
import com.velsatro.widget.StreamPrinterView;
import com.velsatro.base.widget.ToastUtils;
import com.velsatro.chat.ButtonClickListener;
import app.resources.LayoutRes2;
import com.velsatro.chat.ChatToolsAdapter;
import app.resources.ResourceIds;
import com.velsatro.chat.KeyboardStateObserver;
import com.velsatro.chat.VoiceService;
import com.velsatro.chat.adapter.ChatToolsSecondaryAdapter;
import com.velsatro.chat.adapter.ChatToolsTabAdapter;
import com.velsatro.chat.adapter.ChatToolsTabVpAdapter;
import com.velsatro.chat.model.ConfigData;
import com.velsatro.chat.model.PanelSendData;
import com.velsatro.chat.model.ShowTabsData;
import com.velsatro.chat.model.StyleAndTypeData;
import com.velsatro.chat.model.SuggestData;
import com.velsatro.chat.model.SuggestSecondaryData;
import com.velsatro.chat.model.TabsData;
import com.velsatro.chat.model.VpPanelData;

import app.util.AccountUtils;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import session.ChatSessionManager;

import overlay.OverlayHost;

import analytics.AnalyticsTracker;

public class ChatProvidedByAiPanel extends LinearLayout
        implements ChatToolsAdapter.ChatToolsListener, ButtonClickListener, KeyboardStateObserver.Listener {

    /**
     * Set true by onPanelExpand and false by onPanelCollapse; it decides whether 4dp or 27dp is
     * reserved below the list when the list's maximum height is computed.
     */
    public boolean collapsed;

    public LinearLayout headerLayout;

    public RecyclerView suggestRecyclerView;

    public LinearLayout roundedContainer;

    public FrameLayout bottomLayout;

    public FrameLayout closeButtonLayout;


    /**
     * Header height in pixels, 0 until the first layout pass; captureHeaderHeight fills it once,
     * and both height-capping methods refresh it whenever the header reports a non-zero
     * measurement.
     */
    public int headerHeight;

    public RecyclerView tabRecyclerView;

    public ViewPager2 tabViewPager;

    /**
     * Owns the suggestion cards; each row is a ListItemModel wrapping one SuggestData, and cards
     * are found either by adapter position or by suggest id through indexOfSuggest.
     */
    public ChatToolsAdapter suggestAdapter;

    public ChatToolsTabAdapter tabAdapter;

    public ChatToolsTabVpAdapter tabViewPagerAdapter;

    /**
     * Receives every request, stop, feedback and close event from this panel; each call site
     * null-checks it, so events are dropped until setToolsListener has run.
     */
    public ButtonClickListener toolsListener;

    /**
     * Styles sent from the buttons tab, in send order and with repeats; recordSelectedStyle
     * appends to it and pushes it into the matching pages, and clearAllSuggests empties it.
     */
    public List<String> selectedStyles;//选过的Style

    /**
     * Same role as selectedStyles, for the topic tab here and for the analyzer tab on the next
     * line.
     */
    public List<String> selectedTopicStyles;//选过的TopicStyle
    public List<String> selectedAnalyzerStyles;//选过的AnalyzerStyle

    /**
     * Main-looper handler, used to post the throttle and duplicate toasts.
     */
    public Handler handler;

    /**
     * Time in ms of the last accepted expand or retry; because it starts at 0, the first such tap
     * always passes the throttle.
     */
    public long lastRequestTime;

    /**
     * False while the suggestion list is dragged or flung; streaming updates then still change the
     * card data but skip touching on-screen views.
     */
    public boolean scrollIdle = true;

    /**
     * Minimum gap in ms between expand or retry requests; 3000 until applyConfig replaces it with
     * the configured value, which is also passed to ChatSessionManager.
     */
    public int retryInterval = 3000;

    /**
     * Configured send count, forwarded to ChatSessionManager.setRateLimit together with
     * retryInterval.
     */
    public int sendCountInTime = 3;

    /**
     * Inflation constructor; delegates with defStyle -1, and all setup happens in initViews.
     */
    public ChatProvidedByAiPanel(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ChatProvidedByAiPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflates the layout, binds the child views, configures both lists and registers the scroll,
     * click and keyboard hooks. No adapters are created here, so applyConfig is still required
     * before cards or tabs can be shown.
     */
    public final void initViews(Context context) {
        handler = new Handler(Looper.getMainLooper());

        // The three style lists are created once here; later code only adds to or clears them,
        // never replaces them.
        selectedStyles = new ArrayList<>();

        selectedTopicStyles = new ArrayList<>();

        selectedAnalyzerStyles = new ArrayList<>();


        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this panel as the parent, so the layout's views become this LinearLayout's
        // children.
        inflater.inflate(LayoutRes2.panel_chat_provided_by_ai, this);

        closeButtonLayout = findViewById(ResourceIds.close_layout);

        bottomLayout = findViewById(ResourceIds.bottom_layout);

        suggestRecyclerView = findViewById(ResourceIds.suggest_list);

        roundedContainer = findViewById(ResourceIds.rounded_container);

        headerLayout = findViewById(ResourceIds.header_layout);

        tabRecyclerView = findViewById(ResourceIds.tab_list);

        tabViewPager = findViewById(ResourceIds.tab_view_pager);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps the cards anchored to the bottom, so a short list sits just
        // above the bottom strip and new cards appear at the bottom edge.
        linearLayoutManager.setStackFromEnd(true);
        suggestRecyclerView.setLayoutManager(linearLayoutManager);

        LinearLayoutManager tabLinearLayoutManger = new LinearLayoutManager(getContext());
        tabLinearLayoutManger.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Horizontal, so the tab names run in one scrolling row.
        tabRecyclerView.setLayoutManager(tabLinearLayoutManger);

        // 将 LinearLayout 裁剪为圆角
        roundedContainer.setClipToOutline(true);
        // The outline is computed from the view's current size each time, so the 25dp corner
        // radius follows any height change made by the list-capping code.
        roundedContainer.setOutlineProvider(
                new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(
                                0,
                                0,
                                view.getWidth(),
                                view.getHeight(),
                                DeviceUtils.dp2px(getContext(), 25));
                    }
                });

        // The list height is re-capped only once scrolling has stopped, and the recorded scroll
        // state lets the streaming update methods skip view work while the list moves.
        suggestRecyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            ChatProvidedByAiPanel.this.scrollIdle = true;
                            ChatProvidedByAiPanel.this.adjustRecyclerHeight();
                        } else {
                            ChatProvidedByAiPanel.this.scrollIdle = false;
                        }
                    }
                });

        // Posted so it runs after the first layout pass, when the header has a measured height.
        headerLayout.post(this::captureHeaderHeight);

        closeButtonLayout.setOnClickListener(this::onCloseClick);

        bottomLayout.setOnClickListener(this::onBackClick);

        // Posted for the same reason: relayoutRecycler needs measured heights for the panel and
        // the header.
        suggestRecyclerView.post(this::relayoutRecycler);

        KeyboardStateObserver.observe(getRootView(), this);
    }

    /**
     * Stores the throttle settings and hands them to ChatSessionManager, then creates an empty
     * suggestion adapter and builds the tab pages and tab bar. The suggests list goes only to the
     * page adapter; it does not fill the card list, which loadSuggestList does.
     */
    public void applyConfig(
            ConfigData configData, String defaultInput, List<SuggestData> suggests) {
        retryInterval = configData.getRetryTime();
        sendCountInTime = configData.getSendCountInTime();
        ChatSessionManager.setRateLimit(retryInterval, sendCountInTime);
        initSuggestAdapter();
        setupViewPager(configData, defaultInput, suggests);
    }

    /**
     * Creates a fresh, empty adapter and attaches it, so calling it again discards any cards shown
     * without sending stop callbacks for them.
     */
    public final void initSuggestAdapter() {
        suggestAdapter = new ChatToolsAdapter();
        suggestAdapter.setData(new ArrayList<>());
        suggestAdapter.setToolsListener(this);
        suggestRecyclerView.setAdapter(suggestAdapter);
    }

    /**
     * Only writes while headerHeight is still 0, so it never overwrites a value already captured
     * or refreshed by the height-capping methods.
     */
    private void captureHeaderHeight() {
        if (headerHeight == 0) {
            headerHeight = headerLayout.getMeasuredHeight();
        }
    }

    /**
     * The close button and the bottom strip both end the panel the same way, through
     * toolsListener.onFinishPanel.
     */
    private void onCloseClick(View v) {
        if (toolsListener != null) {
            toolsListener.onFinishPanel();
        }
    }

    private void onBackClick(View view) {
        if (toolsListener != null) {
            toolsListener.onFinishPanel();
        }
    }

    /**
     * Ignored when maxHeight exceeds the screen height. Otherwise marks the panel collapsed,
     * shrinks the bottom strip to 2dp and re-fits the list. The strip's layout params must be
     * RelativeLayout params, or the cast throws.
     */
    @Override
    public void onPanelExpand(int maxHeight) {
        if (DeviceUtils.getScreenHeight(getContext()) < maxHeight) {
            return;
        }

        collapsed = true;
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();

        params.height = DeviceUtils.dp2px(getContext(), 2);
        bottomLayout.setLayoutParams(params);

        // Posted on the root view so the list is fitted only after the new strip height has been
        // laid out.
        getRootView().post(this::relayoutRecycler);
    }

    /**
     * Mirror of onPanelExpand with the same screen-height guard: clears collapsed, restores the
     * 25dp bottom strip and re-fits the list.
     */
    @Override
    public void onPanelCollapse(int maxHeight) {
        if (DeviceUtils.getScreenHeight(getContext()) < maxHeight) {
            return;
        }

        collapsed = false;
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();

        params.height = DeviceUtils.dp2px(getContext(), 25);
        bottomLayout.setLayoutParams(params);

        getRootView().post(this::relayoutRecycler);
    }

    /**
     * Two-phase height fit: first let the list wrap its content, then, once that layout has
     * happened, measure it against the space left in the panel and pin it to that space if it
     * would overflow. Example at 3x density: panel 1200px, header 200px, not collapsed, reserves
     * 27dp = 81px, leaving 919px; a list measuring 914px or more is fixed at 919px, while a
     * shorter one stays wrap-content.
     */
    public final void relayoutRecycler() {
        if (headerLayout.getMeasuredHeight() != 0) {
            headerHeight = headerLayout.getMeasuredHeight();
        }
        suggestRecyclerView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        suggestRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        suggestRecyclerView.requestLayout();

                        // The listener removes itself on its first call, so each relayoutRecycler
                        // call fits the height exactly once, on the layout pass started by the
                        // requestLayout above.
                        suggestRecyclerView
                                .getViewTreeObserver()
                                .addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                suggestRecyclerView
                                                        .getViewTreeObserver()
                                                        .removeOnGlobalLayoutListener(this);

                                                int actualHeight =
                                                        collapsed
                                                                ? ChatProvidedByAiPanel.this.getMeasuredHeight()
                                                                - headerHeight
                                                                - DeviceUtils.dp2px(getContext(), 4f)
                                                                : ChatProvidedByAiPanel.this.getMeasuredHeight()
                                                                - headerHeight
                                                                - DeviceUtils.dp2px(getContext(), 27f);
                                                // The 5px margin keeps a list that nearly fills the
                                                // space at wrap-content instead of snapping it to
                                                // the fixed height.
                                                if (suggestRecyclerView.getMeasuredHeight() < actualHeight - 5) {
                                                    suggestRecyclerView.getLayoutParams().height =
                                                            ViewGroup.LayoutParams.WRAP_CONTENT;
                                                } else {
                                                    suggestRecyclerView.getLayoutParams().height = actualHeight;
                                                }

                                                suggestRecyclerView.requestLayout();
                                            }
                                        });
                    }
                });
    }

    /** 设置ViewPager，tabbar和点击监听 */
    public final void setupViewPager(
            ConfigData configData, String defaultInput, List<SuggestData> suggests) {
        // With no tabs in the config it returns before creating either tab adapter, leaving
        // tabViewPagerAdapter and tabAdapter null; a missing default request list is treated as
        // empty.
        List<TabsData> tabsList = configData.getTabs();
        List<StyleAndTypeData> styles = configData.getDefaultRequests();
        if (tabsList == null) {
            return;
        }
        if (styles == null) {
            styles = new ArrayList<>();
        }
        List<VpPanelData> vpPanelDataList = new ArrayList<>();

        // Builds one page model per tab. Every page gets the same default requests, default input,
        // auto-gather flag and the three selected-style lists; the other fields come from the tab
        // itself.
        for (int i = 0; i < tabsList.size(); i++) {
            VpPanelData vpPanelData = new VpPanelData();
            vpPanelData.setButtons(tabsList.get(i).getButtons());
            vpPanelData.setType(tabsList.get(i).getType());
            vpPanelData.setStyles(styles);
            vpPanelData.setDefaultInput(defaultInput);
            vpPanelData.setEnableInject(tabsList.get(i).isEnableInject());
            vpPanelData.setInputHint(tabsList.get(i).getInputHint());
            vpPanelData.setTabName(tabsList.get(i).getName());
            vpPanelData.setHaveSelectedStyles(selectedStyles);
            vpPanelData.setHaveTopicSelectedStyles(selectedTopicStyles);
            vpPanelData.setHaveAnalyzerSelectedStyles(selectedAnalyzerStyles);
            vpPanelData.setPackageName(tabsList.get(i).getPackageName());
            vpPanelData.setTargetName(tabsList.get(i).getTargetName());
            vpPanelData.setAutoGatherEnable(configData.isAutoGatherEnable());

            // A tab of type "more" gets a page only when VoiceService exists and reports the more
            // tab enabled; setupTabs applies the same rule to the tab bar, so tab entries and
            // pages line up by index.
            if (VoiceService.getInstance() != null && VoiceService.getInstance().isMoreTabEnabled()) {
                vpPanelDataList.add(vpPanelData);
            } else {
                if (!tabsList.get(i).getType().equals("more")) {
                    vpPanelDataList.add(vpPanelData);
                }
            }
        }

        tabViewPagerAdapter = new ChatToolsTabVpAdapter();
        tabViewPagerAdapter.setSuggestions(suggests);
        tabViewPagerAdapter.setData(vpPanelDataList);
        tabViewPagerAdapter.setPanelListener(this);
        tabViewPager.setAdapter(tabViewPagerAdapter);

        // Swiping is disabled, so pages change only through selectTab.
        tabViewPager.setUserInputEnabled(false);
        setupTabs(tabsList, defaultInput);
    }

    /** 设置tabbar */
    public final void setupTabs(List<TabsData> tabsList, String defaultInput) {
        // Builds the visible tab list with the same "more" filter as setupViewPager, marks the
        // first entry selected, and picks the tab to open: the last tab that either requests focus
        // or accepts injected input while defaultInput is non-empty, otherwise index 0.
        if (tabsList != null) {
            List<ShowTabsData> showTabs = new ArrayList<>();

            int clickPosition = 0;
            for (int i = 0; i < tabsList.size(); i++) {
                if (tabsList.get(i).isGetFocus()
                        || (tabsList.get(i).isEnableInject() && !TextUtils.isEmpty(defaultInput))) {
                    // Later matches overwrite earlier ones. Example: tabs [a, b with focus, c with
                    // inject] and a non-empty defaultInput give clickPosition 2.
                    clickPosition = i;
                }
                ShowTabsData showTabsData = new ShowTabsData();
                showTabsData.setTabName(tabsList.get(i).getName());
                showTabsData.setSelect(i == 0);

                if (VoiceService.getInstance() != null && VoiceService.getInstance().isMoreTabEnabled()) {
                    showTabs.add(showTabsData);
                } else {
                    if (!tabsList.get(i).getType().equals("more")) {
                        showTabs.add(showTabsData);
                    }
                }
            }

            tabAdapter = new ChatToolsTabAdapter();
            tabAdapter.setData(showTabs);
            // 为 tabAdapter 设置 itemClick 事件
            tabAdapter.setListener(position -> selectTab(position));
            // 设置 tabAdapter 到 tabRecyclerView
            tabRecyclerView.setAdapter(tabAdapter);
            // Scrolls the chosen tab into view first, so its item view can exist when the posted
            // click runs.
            tabRecyclerView.scrollToPosition(clickPosition);
            int finalClickPosition = clickPosition;
            // The click is posted so it runs after the tab items have been laid out; the final
            // copy is needed because the lambda can only capture an effectively final value.
            tabRecyclerView.post(() -> clickTabItem(finalClickPosition));
        }
    }

    // 选中item
    private void selectTab(int position) {
        selectTabItem(position); // 将 tab 置为选中

        // The page switch happens only for a position the pager has; it is posted and followed by
        // requestTransform so any page transform is re-applied for the new page.
        if (tabViewPager.getAdapter() != null
                && position < tabViewPager.getAdapter().getItemCount()) {
            tabViewPager.post(() -> {
                tabViewPager.setCurrentItem(position);
                tabViewPager.requestTransform();
            });
        }
    }

    /**
     * Performs a click on the tab item view at clickPosition only when that view is currently laid
     * out; if it is not, nothing happens and no tab is opened.
     */
    private void clickTabItem(int clickPosition) {
        if (tabRecyclerView.getLayoutManager() != null) {
            if (tabRecyclerView.getLayoutManager().findViewByPosition(clickPosition) != null) {
                Objects.requireNonNull(tabRecyclerView.getLayoutManager().findViewByPosition(clickPosition)).performClick();
            }
        }
    }

    // 选中item
    public final void selectTabItem(int position) {
        // Clears only the first selected entry, relying on at most one tab being selected at a
        // time, then selects the tapped one; each change gets its own notifyItemChanged so only
        // those two rows rebind.
        final List<ShowTabsData> tabList = tabAdapter.getData();
        if (tabList != null) {
            for (int i = 0; i < tabList.size(); i++) {
                if (tabList.get(i).isSelect()) {
                    tabAdapter.getItemData(i).setSelect(false);
                    tabAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
        // 将点击的 tab 置为选中状态
        tabAdapter.getItemData(position).setSelect(true);
        tabAdapter.notifyItemChanged(position);
    }

    /**
     * Called from scrollListToEnd through a post, after the list height has been re-capped, to
     * bring the newest card into view.
     */
    public static void scrollToPositionAtEnd(LinearLayoutManager layoutManager, int position) {
        layoutManager.scrollToPositionWithOffset(position, Integer.MIN_VALUE);
    }

    /**
     * A random UUID followed by the signed-in user's uid, or the UUID alone when there is no user
     * info; this id is the key that indexOfSuggest and updateSuggestState match on.
     */
    private String getSuggestId() {
        return UUID.randomUUID().toString() + (OverlayHost.getUserInfo() != null ? OverlayHost.getUserInfo().getUid() : "");
    }

    /**
     * Applied when a single-result card finishes: an empty result is replaced by the busy-retry
     * message in mode 1, and the card's error type is reported when its mode is 1.
     */
    private void setDefaultEmptyData(int position) {
        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        if (TextUtils.isEmpty(suggestData.getSuggestContent())) {
            suggestAdapter
                    .getData()
                    .get(position)
                    .getData()
                    .setSuggestContent("调用繁忙，请稍后重试。")
                    .setMode(1);
        }

        if (suggestData.getMode() == 1) {
            reportErrorType(suggestData.getErrorType());
        }
    }

    /**
     * Stops every card still in progress before wiping the list: a card with children is stopped
     * as a list if any child is not in state 3 or 5, and a card without children is stopped if its
     * own state is not 3 or 5. Then the cards are removed, the adapter is re-attached to force a
     * full rebind, the list height is set to 0, and the emptied style lists are pushed to every
     * page. Both adapters must already exist.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void clearAllSuggests() {
        for (int i = 0; i < suggestAdapter.getData().size(); i++) {
            SuggestData suggestData = suggestAdapter.getData().get(i).getData();
            if (suggestData.getSecondaryData() != null && suggestData.getSecondaryData().size() > 0) {
                if (!allSecondaryDone(suggestData.getSecondaryData())) {
                    if (toolsListener != null) {
                        toolsListener.onStopListListener(suggestData);
                    }
                }
            } else {
                if (!(suggestData.getState() == 3 || suggestData.getState() == 5)) {
                    if (toolsListener != null) {
                        toolsListener.onStopListener(suggestData);
                    }
                }
            }
        }

        // Clearing comes after the loop, because the stop callbacks above still read each card.
        suggestAdapter.getData().clear();
        suggestRecyclerView.setAdapter(suggestAdapter);
        suggestRecyclerView.getLayoutParams().height = 0;

        selectedStyles.clear();
        selectedTopicStyles.clear();
        selectedAnalyzerStyles.clear();
        tabViewPagerAdapter.setSuggestions(new ArrayList<>());
        for (int i = 0; i < tabViewPagerAdapter.getData().size(); i++) {
            tabViewPagerAdapter.getData().get(i).setHaveSelectedStyles(selectedStyles);
            tabViewPagerAdapter.getData().get(i).setHaveTopicSelectedStyles(selectedTopicStyles);
            tabViewPagerAdapter.getData().get(i).setHaveAnalyzerSelectedStyles(selectedAnalyzerStyles);
        }
        tabViewPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Restores saved cards, keeping only those in state 3 or 5; unfinished children of a kept card
     * are removed, and its counters and depth are reset so later expand and refresh requests count
     * from scratch. A null list or null entries are skipped, and the full notify still runs.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void loadSuggestList(List<SuggestData> suggestList) {
        if (suggestList != null) {
            for (int i = 0; i < suggestList.size(); i++) {
                SuggestData suggestData = suggestList.get(i);

                if (suggestData != null) {
                    if (suggestData.getState() == 3 || suggestData.getState() == 5) {
                        if (suggestData.getSecondaryData() != null) {
                            for (int j = 0; j < suggestData.getSecondaryData().size(); j++) {
                                SuggestSecondaryData secondaryData = suggestData.getSecondaryData().get(j);
                                if (!(secondaryData.getState() == 3 || secondaryData.getState() == 5)) {
                                    // j steps back after each removal so the element that shifts
                                    // into index j is checked too. Example: child states [3, 2, 5]
                                    // become [3, 5].
                                    suggestData.getSecondaryData().remove(j);
                                    j--;
                                }
                            }
                        }
                        suggestData.setRequestCount(0);
                        suggestData.setRequestSuccessCount(0);
                        suggestData.setDepth(1);

                        suggestAdapter.getData().add(new QuickAdapter.ListItemModel("", "").setData(suggestData));
                    }
                }
            }
        }
        suggestAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false for a null state, an id not in the list, or a child index above 0 on a card
     * that has no children; every other case returns true.
     */
    public boolean isRetryAllowed(final SuggestData state, boolean isRetriedWhenFail) {
        if (state == null) {
            return false;
        }

        int position = indexOfSuggest(state.getSuggestId());
        if (position == -1) {
            return false;
        }

        if (state.getIndex() > 0) {
            SuggestData suggestData = suggestAdapter.getData().get(position).getData();
            if (suggestData.getSecondaryData() == null || suggestData.getSecondaryData().size() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends whose text, style and type match an existing card are rejected with a toast. Otherwise
     * the send time and style are recorded, a new card in state 1 with empty content and request
     * count 1 is appended and scrolled into view, and toolsListener is asked to start the request
     * for it.
     */
    @Override
    public void onSendListener(PanelSendData panelData, String tabType) {
        if (!isSendAllowed(panelData)) {
            // Posted through the main handler so the toast is shown on the main looper.
            handler.post(this::showDuplicateSubmitToast);
            return;
        }

        ChatSessionManager.recordSendTime(System.currentTimeMillis());
        recordSelectedStyle(panelData.getStyle(), tabType);
        String suggestId = getSuggestId();
        SuggestData createData =
                new SuggestData()
                        .setSuggestId(suggestId)
                        .setState(1)
                        .setType(panelData.getType())
                        .setStyle(panelData.getStyle())
                        .setInputContent(panelData.getEditText())
                        .setGatherUserInfo(panelData.getGatherContent())
                        .setUserInfo(panelData.getUserInfo())
                        .setMessages(panelData.getMessages())
                        .setAppendContent("")
                        .setSuggestContent("")
                        .setTabType(tabType)
                        .setRequestCount(1)
                        .setDepth(1)
                        .setHasRecordIndex(new ArrayList<>());

        suggestAdapter.getData().add(new QuickAdapter.ListItemModel("", "").setData(createData));
        suggestAdapter.notifyItemInserted(suggestAdapter.getItemCount() - 1);
        scrollListToEnd();
        if (toolsListener != null) {
            toolsListener.onCreateListener(createData);
        }
    }

    /**
     * Appends a card the page has already built, with no duplicate check, no style recording and
     * no toolsListener call; it records the send time and gives the card the same request count,
     * depth and empty recorded indexes as a normal send.
     */
    @Override
    public void onSendLocalListener(SuggestData suggestData, String tabType) {
        ChatSessionManager.recordSendTime(System.currentTimeMillis());
        suggestData.setRequestCount(1).setDepth(1).setHasRecordIndex(new ArrayList<>());
        suggestAdapter.getData().add(new QuickAdapter.ListItemModel("", "").setData(suggestData));
        suggestAdapter.notifyItemInserted(suggestAdapter.getItemCount() - 1);
        scrollListToEnd();
    }

    /**
     * This and the page events below through onAutoCompletion are passed unchanged to
     * toolsListener when one is set.
     */
    @Override
    public void onAutoSelectMessage() {
        if (toolsListener != null) {
            toolsListener.onAutoSelectMessage();
        }
    }

    @Override
    public void onAutoGather() {
        if (toolsListener != null) {
            toolsListener.onAutoGather();
        }
    }

    /**
     * Clears the default input of the page at position and stores input as its user text; a
     * position outside the page list changes nothing.
     */
    public final void setUserInputAt(int position, String input) {
        if (tabViewPagerAdapter != null && tabViewPagerAdapter.getData() != null) {
            for (int i = 0; i < tabViewPagerAdapter.getData().size(); i++) {
                if (position == i) {
                    tabViewPagerAdapter.getData().get(i).setDefaultInput("");
                    tabViewPagerAdapter.getData().get(i).setUserInputText(input);
                }
            }
        }
    }

    @Override
    public void onClearInputText(int position, String input) {
        setUserInputAt(position, input);
    }

    @Override
    public void onFinishPanel() {
        if (toolsListener != null) {
            toolsListener.onFinishPanel();
        }
    }

    @Override
    public void onTopicSuggestShow(String inputContent) {
        if (toolsListener != null) {
            toolsListener.onTopicSuggestShow(inputContent);
        }
    }

    @Override
    public void onAnalyzerTipShow() {
        if (toolsListener != null) {
            toolsListener.onAnalyzerTipShow();
        }
    }

    @Override
    public void onAutoCompletion(String inputContent) {
        if (toolsListener != null) {
            toolsListener.onAutoCompletion(inputContent);
        }
    }

    /**
     * Card taps are ignored while the account is blocked; the same guard protects like, dislike
     * and every card action below.
     */
    @Override
    public void onItemClickListener(SuggestData suggestData, String tabType) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        if (toolsListener != null) {
            toolsListener.onItemClickListener(suggestData, tabType);
        }
    }

    /**
     * Both overrides only delegate; the list is sized by relayoutRecycler and
     * adjustRecyclerHeight, not during measure or layout.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Adds a card for a default request with no typed input, always tagged with the buttons tab
     * type, and hands outputText to toolsListener with it; unlike onSendListener it has no
     * duplicate check and records no style.
     */
    public void addDefaultSuggest(String suggestStyle, String inType, String outputText) {
        String suggestId = getSuggestId();
        SuggestData createData =
                new SuggestData()
                        .setSuggestId(suggestId)
                        .setState(1)
                        .setType(inType)
                        .setStyle(suggestStyle)
                        .setInputContent("")
                        .setAppendContent("")
                        .setSuggestContent("")
                        .setTabType("buttons")
                        .setRequestCount(1)
                        .setDepth(1)
                        .setHasRecordIndex(new ArrayList<>());

        suggestAdapter.getData().add(new QuickAdapter.ListItemModel("", "").setData(createData));
        suggestAdapter.notifyItemInserted(suggestAdapter.getItemCount() - 1);
        scrollListToEnd();
        if (toolsListener != null) {
            toolsListener.onCreateDefaultListener(createData, outputText);
        }
    }

    /**
     * Does nothing when there are no cards or no layout manager. Otherwise caps the list height
     * first, then posts the scroll so it runs after the height change and the newly inserted card
     * have been laid out.
     */
    public final void scrollListToEnd() {
        if (suggestAdapter != null && suggestAdapter.getData() != null && suggestAdapter.getData().size() != 0) {
            if (suggestRecyclerView.getLayoutManager() == null) {
                return;
            }

            int itemCount = suggestAdapter.getData().size();
            int lastItemPosition = itemCount - 1;

            LinearLayoutManager linearLayoutManager =
                    (LinearLayoutManager) suggestRecyclerView.getLayoutManager();

            adjustRecyclerHeight();

            suggestRecyclerView.post(
                    () -> scrollToPositionAtEnd(linearLayoutManager, lastItemPosition));
        }
    }

    /**
     * toolsListener receives a new SuggestData built by buildFeedbackData, holding only the fields
     * that method copies.
     */
    @Override
    public void onDislikeListener(int position, int subPosition) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        if (toolsListener != null) {
            SuggestData feedbackData = buildFeedbackData(position, subPosition);
            toolsListener.onDislikeListener(feedbackData);
        }
    }

    @Override
    public void onLikeListener(int position, int subPosition) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        if (toolsListener != null) {
            SuggestData feedbackData = buildFeedbackData(position, subPosition);
            toolsListener.onLikeListener(feedbackData);
        }
    }

    /**
     * The card's suggest id goes into id. Child index and content are added only when subPosition
     * names an existing, non-null child; for example, subPosition 2 on a card with two children
     * leaves those fields unset.
     */
    public final SuggestData buildFeedbackData(int position, int subPosition) {
        SuggestData result = new SuggestData();
        SuggestData listItem = suggestAdapter.getData().get(position).getData();
        result.setCount(listItem.getCount());
        result.setId(listItem.getSuggestId());
        result.setStyle(listItem.getStyle());
        result.setType(listItem.getType());
        if (listItem.getSecondaryData() != null
                && listItem.getSecondaryData().size() > subPosition
                && listItem.getSecondaryData().get(subPosition) != null) {
            SuggestSecondaryData childItem = listItem.getSecondaryData().get(subPosition);
            result.setIndex(childItem.getIndex());
            result.setContent(childItem.getContent());
        }

        return result;
    }

    /**
     * Linear scan by suggest id; an empty or null id, a missing adapter, or no match gives -1, and
     * the first match wins.
     */
    public final int indexOfSuggest(String id) {
        if (TextUtils.isEmpty(id)) {
            return -1;
        }

        if (suggestAdapter != null && suggestAdapter.getData() != null) {
            int itemCount = suggestAdapter.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                SuggestData item = suggestAdapter.getData().get(i).getData();
                if (item.getSuggestId().equals(id)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * An empty list counts as all done; states 3 and 5 are the only states treated as finished
     * here.
     */
    public final boolean allSecondaryDone(List<SuggestSecondaryData> secondaryDataList) {
        for (SuggestSecondaryData secondaryData : secondaryDataList) {
            if (!(secondaryData.getState() == 3 || secondaryData.getState() == 5)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the children for a refresh: count entries, where slot 0 keeps the card's current
     * content and mode and is already in state 3, and the rest are empty in state 1 waiting for
     * results. Every entry copies the card's error type. Example: count 3 gives [current content
     * in state 3, empty in state 1, empty in state 1]; count 0 gives an empty list.
     */
    public final List<SuggestSecondaryData> buildMoreSecondaryList(SuggestData suggestData) {
        List<SuggestSecondaryData> secondaryData = new ArrayList<>();
        for (int i = 0; i < suggestData.getCount(); i++) {
            SuggestSecondaryData data = new SuggestSecondaryData();
            data.setErrorType(suggestData.getErrorType());
            if (i == 0) {
                data.setId(suggestData.getId())
                        .setContent(suggestData.getSuggestContent())
                        .setIndex(i)
                        .setState(3)
                        .setMode(suggestData.getMode());
            } else {
                data.setId(suggestData.getId()).setContent("").setIndex(i).setState(1);
            }
            secondaryData.add(data);
        }
        return secondaryData;
    }

    /**
     * Builds the children for an expand: count empty entries in state 1 with indexes 0 to count -
     * 1, so every slot is filled by new results.
     */
    public final List<SuggestSecondaryData> buildRetrySecondaryList(SuggestData suggestData) {
        List<SuggestSecondaryData> secondaryDataList = new ArrayList<>();
        for (int i = 0; i < suggestData.getCount(); i++) {
            SuggestSecondaryData data = new SuggestSecondaryData();
            data.setId(suggestData.getId()).setContent("").setIndex(i).setState(1);
            secondaryDataList.add(data);
        }
        return secondaryDataList;
    }

    public void setToolsListener(ButtonClickListener listener) {
        toolsListener = listener;
    }

    /**
     * Stops a single card: it is set to state 5 and rebound before toolsListener is told to stop
     * its request.
     */
    @Override
    public void onPrimaryAction(int position) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        suggestAdapter.getData().get(position).getData().setState(5);
        suggestAdapter.notifyItemChanged(position);
        if (toolsListener != null) {
            toolsListener.onStopListener(suggestData);
        }
    }

    /**
     * Stops a card with children: each unfinished child goes to state 5, any child still empty
     * gets the paused message in mode 1, and then the card itself goes to state 5. The card's
     * child list must be non-null.
     */
    @Override
    public void onCollapse(int position) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        List<SuggestSecondaryData> secondaryDataList = suggestData.getSecondaryData();
        for (int i = 0; i < secondaryDataList.size(); i++) {
            if (secondaryDataList.get(i).getState() != 3 && secondaryDataList.get(i).getState() != 5) {
                secondaryDataList.get(i).setState(5);
            }
            if (TextUtils.isEmpty(secondaryDataList.get(i).getContent())) {
                secondaryDataList.get(i).setContent("已暂停。").setMode(1);
            }
        }
        suggestAdapter
                .getData()
                .get(position)
                .getData()
                .setState(5)
                .setSecondaryData(secondaryDataList);
        suggestAdapter.notifyItemChanged(position);
        if (toolsListener != null) {
            toolsListener.onStopListListener(suggestData);
        }
    }

    /**
     * Requests count new results for a card. Shares the lastRequestTime throttle with onRetry.
     * Example: with retryInterval 3000 and a previous request at 10000 ms, a tap at 12500 ms is
     * rejected with a toast and leaves lastRequestTime unchanged.
     */
    @Override
    public void onExpand(int position) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        if (System.currentTimeMillis() - lastRequestTime <= retryInterval) {
            handler.post(this::showFrequentRefreshToast);
            return;
        }
        lastRequestTime = System.currentTimeMillis();
        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        // Depth rises by one and the request count by the card's count; for example, depth 1,
        // requestCount 1 and count 3 become depth 2 and requestCount 4.
        suggestAdapter
                .getData()
                .get(position)
                .getData()
                .setDepth(suggestData.getDepth() + 1)
                .setRequestCount(suggestData.getRequestCount() + suggestData.getCount());
        // Resets the card to state 1 with empty text and no recorded indexes, marks requestType 1,
        // and replaces its children with count fresh empty slots.
        suggestAdapter
                .getData()
                .get(position)
                .getData()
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
                .setSecondaryData(buildRetrySecondaryList(suggestData));
        suggestAdapter.notifyItemChanged(position);
        if (toolsListener != null) {
            toolsListener.onRetryListListener(suggestData);
        }
    }

    /**
     * Keeps the current answer as slot 0 and asks for count - 1 more, so the request count grows
     * by count - 1, and index 0 is pre-recorded so a later update to slot 0 is not counted again
     * as a success. Example: requestCount 1 and count 3 give 3.
     */
    @Override
    public void onRefresh(int position) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        List<Integer> hasRecordIndex = new ArrayList<>();
        hasRecordIndex.add(0);
        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        suggestAdapter
                .getData()
                .get(position)
                .getData()
                .setDepth(suggestData.getDepth() + 1)
                .setRequestCount(suggestData.getRequestCount() + suggestData.getCount() - 1);
        // requestType 0 marks this refresh path; fillEmptySecondaryContent uses it to skip
        // reporting slot 0.
        suggestAdapter
                .getData()
                .get(position)
                .getData()
                .setRequestCount(suggestData.getRequestCount())
                .setDepth(suggestData.getDepth())
                .setHasRecordIndex(hasRecordIndex)
                .setRequestType(0)
                .setSecondaryData(buildMoreSecondaryList(suggestData));

        suggestAdapter.notifyItemChanged(position);

        if (toolsListener != null) {
            toolsListener.onMoreListener(suggestData);
        }
    }

    /**
     * Retries a single-result card in place: same throttle as onExpand, depth and request count
     * each up by one, content cleared, state back to 1 and the history flag cleared, then
     * toolsListener restarts it under the same suggest id.
     */
    @Override
    public void onRetry(int position) {
        if (AccountUtils.isBlocked()) {
            return;
        }

        if (System.currentTimeMillis() - lastRequestTime <= retryInterval) {
            handler.post(this::showFrequentRetryToast);
            return;
        }
        lastRequestTime = System.currentTimeMillis();
        SuggestData suggestData = suggestAdapter.getData().get(position).getData();
        suggestAdapter
                .getData()
                .get(position)
                .getData()
                .setDepth(suggestData.getDepth() + 1)
                .setRequestCount(suggestData.getRequestCount() + 1);
        suggestAdapter
                .getData()
                .get(position)
                .getData()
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
                .setHistory(false);
        suggestAdapter.notifyItemChanged(position);
        if (toolsListener != null) {
            toolsListener.onRetryListener(suggestData);
        }
    }

    /**
     * An empty text is always allowed. Otherwise a send is a duplicate only when an existing card
     * has the same input text, style and type, so the same text in another style or type still
     * goes through.
     */
    public final boolean isSendAllowed(PanelSendData panelData) {
        if (TextUtils.isEmpty(panelData.getEditText())) {
            return true;
        }

        List<SuggestData> suggestDataList = getAllSuggestData();
        if (suggestDataList != null) {
            for (int i = 0; i < suggestDataList.size(); i++) {
                if (suggestDataList.get(i).getInputContent().equals(panelData.getEditText())
                        && suggestDataList.get(i).getStyle().equals(panelData.getStyle())
                        && suggestDataList.get(i).getType().equals(panelData.getType())) {
                    return false;
                }
            }
        }

        return true;
    }

    // 更新个别suggest项的内容
    public void updateSuggestState(final SuggestData state, boolean isFinish) {
        if (state == null) {
            return;
        }

        int position = indexOfSuggest(state.getSuggestId());
        if (position == -1) {
            return;
        }

        SuggestData oldSuggestData = suggestAdapter.getData().get(position).getData();
        if (oldSuggestData.getSecondaryData() != null && oldSuggestData.getSecondaryData().size() > 0) {
            updateSecondaryItem(state, isFinish, position, oldSuggestData);
        } else {
            updateSingleItem(state, isFinish, position, oldSuggestData);
        }
    }

    /**
     * Only index 0 applies to a single-result card. Mode 1 replaces the content, any other mode
     * appends the chunk; the state becomes 3 on finish, 4 for an unfinished mode-1 update and 2
     * otherwise. The success counter rises once, on the first update, tracked by recording index
     * 0, and drops by one if the card finishes in mode 1.
     */
    public final void updateSingleItem(SuggestData state, boolean isFinish, int position, SuggestData oldSuggestData) {
        if (state.getIndex() != 0) {
            return;
        }

        // 更新成功个数和已执行index
        int requestSuccessCount = oldSuggestData.getRequestSuccessCount();
        List<Integer> hasRecordIndex = oldSuggestData.getHasRecordIndex();
        if (hasRecordIndex == null) {
            hasRecordIndex = new ArrayList<>();
        }
        String result;
        String appendContent;
        int status;
        if (state.getMode() == 1) {
            result = state.getSuggestContent();
            appendContent = "";
        } else {
            result = oldSuggestData.getSuggestContent() + state.getSuggestContent();
            appendContent = state.getSuggestContent();
        }
        if (isFinish) {
            status = 3;
        } else if (state.getMode() == 1) {
            status = 4;
        } else {
            status = 2;
        }
        // Example: chunks "Hel" then "lo" in mode 0 give content "Hello", appendContent "lo",
        // state 2 and one success; a final mode-1 finish then replaces the content and brings the
        // success count back to 0.
        if (hasRecordIndex.size() == 0) {
            requestSuccessCount++;
            hasRecordIndex.add(0);
        }

        if (isFinish && state.getMode() == 1) {
            requestSuccessCount--;
        }
        suggestAdapter
                .getData()
                .get(position)
                .getData()
                .setSuggestContent(result)
                .setAppendContent(appendContent)
                .setMode(state.getMode())
                .setErrorType(state.getErrorType())
                .setState(status)
                .setRequestSuccessCount(requestSuccessCount)
                .setHasRecordIndex(hasRecordIndex)
                .setCount(state.getCount())
                .setLabelColor(state.getLabelColor())
                .setLabelTextColor(state.getLabelTextColor());

        // A finished card gets its empty-result fallback and a full rebind. A partial update
        // touches only the visible printer view, and only while the list is idle: an empty view
        // starts printing the whole content, otherwise just the new chunk is appended.
        if (isFinish) {
            setDefaultEmptyData(position);
            suggestAdapter.notifyItemChanged(position);
        } else {
            if (!scrollIdle) {
                return;
            }

            if (suggestRecyclerView.getLayoutManager() != null) {
                View itemView =
                        suggestRecyclerView.getLayoutManager().findViewByPosition(position);
                if (itemView == null) {
                    return;
                }
                SuggestData listItem = suggestAdapter.getData().get(position).getData();
                StreamPrinterView tv = itemView.findViewById(ResourceIds.stream_printer);
                if (TextUtils.isEmpty(tv.getTextView().getText().toString())) {
                    tv.setContent("");
                    tv.startPrint(listItem.getSuggestContent());
                } else {
                    tv.appendPrint(listItem.getAppendContent());
                }
            }
        }
    }

    /**
     * Same rules as updateSingleItem, applied to the child at the incoming index; an index past
     * the child list is ignored. The success counter rises once per distinct child index, so
     * several chunks for one child count once.
     */
    public final void updateSecondaryItem(SuggestData state, boolean isFinish, int position, SuggestData oldSuggestData) {
        if (state.getIndex() >= oldSuggestData.getSecondaryData().size()) {
            return;
        }

        SuggestSecondaryData secondaryData = oldSuggestData.getSecondaryData().get(state.getIndex());

        // 更新成功个数和已执行index
        int requestSuccessCount = oldSuggestData.getRequestSuccessCount();
        List<Integer> hasRecordIndex = oldSuggestData.getHasRecordIndex();
        if (hasRecordIndex == null) {
            hasRecordIndex = new ArrayList<>();
        }
        String result;
        String appendContent;
        int status;
        if (state.getMode() == 1) {
            result = state.getSuggestContent();
            appendContent = "";
        } else {
            result = secondaryData.getContent() + state.getSuggestContent();
            appendContent = state.getSuggestContent();
        }
        if (isFinish) {
            status = 3;
        } else if (state.getMode() == 1) {
            status = 4;
        } else {
            status = 2;
        }
        if (!hasRecordIndex.contains(state.getIndex())) {
            requestSuccessCount++;
            hasRecordIndex.add(state.getIndex());
        }

        if (isFinish && state.getMode() == 1) {
            requestSuccessCount--;
        }
        // The card data is updated first, so it is correct even when the card or child is off
        // screen and the view steps below return early.
        suggestAdapter
                .getData()
                .get(position)
                .getData()
                .setCount(state.getCount())
                .setLabelColor(state.getLabelColor())
                .setLabelTextColor(state.getLabelTextColor())
                .setRequestSuccessCount(requestSuccessCount)
                .setHasRecordIndex(hasRecordIndex)
                .setMode(state.getMode())
                .getSecondaryData()
                .get(state.getIndex())
                .setContent(result)
                .setMode(state.getMode())
                .setAppendContent(appendContent)
                .setState(status);

        if (suggestRecyclerView.getLayoutManager() == null) {
            return;
        }
        View itemView = suggestRecyclerView.getLayoutManager().findViewByPosition(position);
        if (itemView == null) {
            return;
        }

        // The same content, mode, error type, chunk and state are written into the visible card's
        // secondary adapter entry for this index.
        RecyclerView rv = itemView.findViewById(ResourceIds.secondary_list);
        ChatToolsSecondaryAdapter secondaryAdapter = (ChatToolsSecondaryAdapter) rv.getAdapter();
        if (secondaryAdapter == null) {
            return;
        }
        secondaryAdapter
                .getData()
                .get(state.getIndex())
                .setContent(result)
                .setMode(state.getMode())
                .setErrorType(state.getErrorType())
                .setAppendContent(appendContent)
                .setState(status);

        // When the last child finishes, the whole card moves to state 3, empty children get the
        // fallback text and the card is rebound. If other children are still running, only this
        // child's printer gets its final text, followed by a payload notify when that text is
        // non-empty.
        if (isFinish) {
            if (allSecondaryDone(
                    suggestAdapter.getData().get(position).getData().getSecondaryData())) {
                suggestAdapter.getData().get(position).getData().setState(3);
                fillEmptySecondaryContent(position);
                suggestAdapter.notifyItemChanged(position);
            } else {
                if (!scrollIdle) {
                    return;
                }

                if (rv.getLayoutManager() != null) {
                    View childItemView = rv.getLayoutManager().findViewByPosition(state.getIndex());
                    if (childItemView == null) {
                        return;
                    }
                    SuggestSecondaryData childData =
                            secondaryAdapter.getData().get(state.getIndex());
                    StreamPrinterView tv = childItemView.findViewById(ResourceIds.stream_printer);
                    tv.setContent(childData.getContent());
                    if (!TextUtils.isEmpty(childData.getContent())) {
                        secondaryAdapter.notifyItemChanged(state.getIndex(), "chat_tools_payload_end");
                    }
                }
            }
        } else {
            // Partial child updates follow the same idle-only, start-or-append printing as
            // single-result cards.
            if (!scrollIdle) {
                return;
            }

            if (rv.getLayoutManager() != null) {
                View childItemView = rv.getLayoutManager().findViewByPosition(state.getIndex());
                if (childItemView == null) {
                    return;
                }
                SuggestSecondaryData childData =
                        secondaryAdapter.getData().get(state.getIndex());
                StreamPrinterView tv = childItemView.findViewById(ResourceIds.stream_printer);
                if (TextUtils.isEmpty(tv.getTextView().getText().toString())) {
                    tv.setContent("");
                    tv.startPrint(childData.getContent());
                } else {
                    tv.appendPrint(childData.getAppendContent());
                }
            }
        }
    }

    /**
     * Gives every empty child the busy-retry message in mode 1 and reports the error type of each
     * mode-1 child, except that for requestType 0 slot 0 is still filled when empty but is not
     * reported.
     */
    public final void fillEmptySecondaryContent(int position) {
        List<SuggestSecondaryData> secondaryDataList =
                suggestAdapter.getData().get(position).getData().getSecondaryData();
        int requestType = suggestAdapter.getData().get(position).getData().getRequestType();
        if (secondaryDataList != null) {
            for (int i = 0; i < secondaryDataList.size(); i++) {
                if (TextUtils.isEmpty(secondaryDataList.get(i).getContent())) {
                    suggestAdapter
                            .getData()
                            .get(position)
                            .getData()
                            .getSecondaryData()
                            .get(i)
                            .setContent("调用繁忙，请稍后重试。")
                            .setMode(1);
                }
                if (requestType == 0 && i == 0) {
                    continue;
                }

                if (secondaryDataList.get(i).getMode() == 1) {
                    reportErrorType(secondaryDataList.get(i).getErrorType());
                }
            }
        }
    }

    /**
     * Returns a new list of the card data objects in display order, or null before applyConfig has
     * created the adapter.
     */
    public List<SuggestData> getAllSuggestData() {
        if (suggestAdapter == null) {
            return null;
        }

        List<SuggestData> result = new ArrayList<>();
        int itemCount = suggestAdapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            SuggestData item = suggestAdapter.getData().get(i).getData();
            result.add(item);
        }
        return result;
    }

    /**
     * Keeps only cards from the analyzer tab that are in state 3 or 5, in display order.
     */
    public List<SuggestData> getAllAnalyzerData() {
        if (suggestAdapter == null) {
            return null;
        }

        List<SuggestData> result = new ArrayList<>();
        int itemCount = suggestAdapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            SuggestData item = suggestAdapter.getData().get(i).getData();
            if (item.getTabType().equals("analyzer")) {
                if ((item.getState() == 3 || item.getState() == 5)) {
                    result.add(item);
                }

            }
        }
        return result;
    }

    /**
     * One-way cap used when scrolling stops and before scrolling to the end: it pins the list to
     * the available height only when the list has grown past it, using the same margins as
     * relayoutRecycler, and it never restores wrap-content or requests a layout itself.
     */
    public final void adjustRecyclerHeight() {
        if (headerLayout.getMeasuredHeight() != 0) {
            headerHeight = headerLayout.getMeasuredHeight();
        }

        int actualHeight =
                collapsed
                        ? ChatProvidedByAiPanel.this.getMeasuredHeight()
                        - headerHeight
                        - DeviceUtils.dp2px(getContext(), 4f)
                        : ChatProvidedByAiPanel.this.getMeasuredHeight()
                        - headerHeight
                        - DeviceUtils.dp2px(getContext(), 27f);
        if (suggestRecyclerView.getMeasuredHeight() > actualHeight - 5) {
            suggestRecyclerView.getLayoutParams().height = actualHeight;
        }
    }

    // 重新记录选中的按钮的style，然后回传给VpPanelData实现自动选中刚刚选过的style的功能
    public final void recordSelectedStyle(String style, String tabType) {
        if (!TextUtils.isEmpty(tabType)) {
            if (tabType.equals("buttons")) {
                selectedStyles.add(style);
            } else if (tabType.equals("topic")) {
                selectedTopicStyles.add(style);
            } else if (tabType.equals("analyzer")) {
                selectedAnalyzerStyles.add(style);
            }
        }
        if (tabViewPagerAdapter == null || tabViewPagerAdapter.getData() == null) {
            return;
        }
        for (int i = 0; i < tabViewPagerAdapter.getData().size(); i++) {
            if (tabViewPagerAdapter.getData().get(i).getType().equals("buttons")) {
                tabViewPagerAdapter.getData().get(i).setHaveSelectedStyles(selectedStyles);
            } else if (tabViewPagerAdapter.getData().get(i).getType().equals("topic")) {
                tabViewPagerAdapter.getData().get(i).setHaveTopicSelectedStyles(selectedTopicStyles);
            } else if (tabViewPagerAdapter.getData().get(i).getType().equals("analyzer")) {
                tabViewPagerAdapter.getData().get(i).setHaveAnalyzerSelectedStyles(selectedAnalyzerStyles);
            }
        }
    }

    /**
     * Skips -1, which this code uses for no error, and otherwise records one analytics event
     * carrying error_type.
     */
    public final void reportErrorType(int errorType) {
        if (errorType == -1) {
            return;
        }

        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("error_type", errorType);
        AnalyticsTracker.trackEvent("ScanTracker", "02021503", "", "", "", eventParams);
    }

    /**
     * The three toast helpers are reached only through handler.post, from the throttle and
     * duplicate checks.
     */
    private void showFrequentRetryToast() {
        ToastUtils.show(getContext(), "请勿频繁刷新");
    }

    private void showFrequentRefreshToast() {
        ToastUtils.show(getContext(), "请勿频繁刷新");
    }

    private void showDuplicateSubmitToast() {
        ToastUtils.show(getContext(), "请勿重复提交");
    }
}
