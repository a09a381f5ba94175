/*
 * Runs a full-screen chat-assistant overlay over a chat app. On creation it reads the captured
 * conversation from the launching intent, connects a socket client, sends the UI analysis and arms
 * a 15-second timeout that closes the overlay unless a config message arrives first. When the
 * config arrives, loading stops and a usage notice may be shown; then a one-page pager hosts the
 * AI panel, which is filled from saved history for the same chat or from default suggestion
 * buttons. Panel callbacks go to the socket client and to a suggestion cache that refreshes the
 * panel as streamed results are posted to the main-thread handler. On destroy it saves history,
 * disconnects and reports usage counts.
 */
package chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import app.accessibility.UiAnalyzer;
import app.accessibility3.GestureHelper;
import app.analytics.TrackerManager;
import app.api.ApiClient;
import app.chat2.ChatSocketClient;
import app.entry.ChatToolsEntry;
import app.resources.ResourceIds;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.suggest.ChatMessageCollector;
import app.suggest.ChatSuggestManager;
import app.suggest.ChatTopicHelper;
import app.suggest.ChatTopicManager;
import app.suggest.RequestLimiter;
import app.suggest.SuggestCache;
import app.util.JsonUtil;

import chat.adapter.ChatToolsVpAdapter;
import chat.dialog.ChatAnalyzerTipDialog;
import chat.dialog.ChatGatherDialog;
import chat.dialog.ChatOriginalDialog;
import chat.dialog.ChatTopicDialog;
import chat.model.ChatToolsExtendEntryData;
import chat.model.ConfigData;
import chat.model.GatherData;
import chat.model.MessageData;
import chat.model.StyleAndTypeData;
import chat.model.SuggestData;
import chat.model.TabsData;
import chat.model.UIData;
import chat.panel.ChatProvidedByAiPanel;

import com.google.android.accessibility.talkback.databinding.OverlayChatToolsBinding;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.ChatGatherMessageInfo;
import com.velsatro.db.model.ChatSuggestConfig;
import com.velsatro.db.model.ChatSuggestHistory;
import com.velsatro.db.model.ChatTopicInfo;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import app.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.LifecycleOverlay;

/**
 * Implements the panel listener so the pager adapter, given this as its listener, routes every
 * panel action here. It also handles the back key on the root view and receives the
 * connect-timeout message through its main-looper handler.
 */
public class ChatToolsOverlay extends LifecycleOverlay implements ChatPanelListener, View.OnKeyListener, Handler.Callback {
    /**
     * The Message.what value for the connect timeout. It is queued 15 seconds after onCreate and
     * removed in handleConfig when a config arrives, and again in onDestroy.
     */
    static final int MESSAGE_CONNECT_TIME_OUT = 1001;
    public final static String TAG = "ChatToolsOverlay";

    /**
     * Main-looper handler for the timeout and for moving socket callbacks onto the UI thread.
     * onDestroy sets it to null, so listener callbacks that check getHandler for null stop posting
     * work after destroy.
     */
    private Handler mHandler;
    private WeChatShortcutHelper mChatShortcut;
    private ChatSocketClient mSuggestApi;
    private ChatSuggestManager mChatSuggestService;
    private ChatTopicHelper mChatGatherService;
    private ChatTopicManager mChatTopicService;
    private ChatMessageCollector mChatMessageService;
    private OverlayChatToolsBinding mOverlayChatToolsBinding;
    private SuggestCache mReceiverService;
    private ChatProvidedByAiPanel mCpProvidedByAi;
    private InputMethodManager mInputMethodManager;
    private PopupWindow mMoreItemsPopupWindow;
    /**
     * Content of the last message, taken only when it is a non-empty text message not sent by the
     * user. It is shown as the title and handed to createDefaultData.
     */
    private String mLastMessageText;
    /**
     * Raw messages JSON from the intent. It is kept even when parsing fails, and it serves as part
     * of the history key as well as the message payload for the gather and config overlays.
     */
    private String mMessageListStr;
    private String mPackageName;
    /**
     * The most recently clicked suggestion. putChatToolsEntryData reads it to fill the selection
     * fields of the usage report.
     */
    private SuggestData mSelectSuggest;
    private UIData mUIData;
    private ChatToolsEntry mChatToolsEntry;
    private String mInputText;
    /**
     * Guards showTipDialog so the notice dialog and pager setup run at most once, even if several
     * config messages arrive.
     */
    private boolean pagerInit = false;
    private DialogOverlay mDialogOverlay;
    private SharedPreferences mPreferences;
    /**
     * Tab type passed back by the launching intent. Any config tab whose type equals it gets
     * focus, and the value "analyzer" also triggers a toast.
     */
    private String mBackTabType;

    public ChatToolsOverlay(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSuggestApi = new ChatSocketClient(getContext());
        // The handler must exist before handleWechatUIInfo runs below, because that method posts
        // its toasts only when mHandler is non-null.
        mHandler = new Handler(Looper.getMainLooper(), this);
        mChatShortcut = new WeChatShortcutHelper(getContext());
        mChatSuggestService = new ChatSuggestManager(getContext());
        mChatGatherService = new ChatTopicHelper(getContext());
        mChatTopicService = new ChatTopicManager(getContext());
        mChatMessageService = new ChatMessageCollector(getContext());
        mReceiverService = new SuggestCache();
        mChatToolsEntry = new ChatToolsEntry(getContext(), null);
        mPreferences = PreferenceHelper.getPreferences(getContext());
        // The binding is inflated and set as content before any listener or window update, because
        // everything below reaches views through mOverlayChatToolsBinding.
        setContentView((mOverlayChatToolsBinding = OverlayChatToolsBinding.inflate(this.getLayoutInflater())).getRoot());
        // Starts in the full-height, focusable layout with the soft keyboard allowed;
        // onAutoCompletion switches to the shortened layout while its dialog is open.
        updateWindowLayoutParams(true);
        mOverlayChatToolsBinding.layoutTwo.setOnClickListener(v -> {
            showMorePopup();
        });

        mOverlayChatToolsBinding.layoutOne.setOnClickListener(v -> {
            finish("click_mask");
        });
        // Setting even an empty listener makes layoutThree clickable, so taps on it do nothing
        // instead of acting as a tap elsewhere.
        mOverlayChatToolsBinding.layoutThree.setOnClickListener(v -> {
        });

        mOverlayChatToolsBinding.frameContainer.setOnClickListener(v -> {
            finish("click_mask");
        });

        // The loading animation stays on until handleConfig stops it on the main thread.
        mOverlayChatToolsBinding.loadingView.setVisibility(View.VISIBLE);
        mOverlayChatToolsBinding.loadingView.startLoading();
        mOverlayChatToolsBinding.getRoot().setOnKeyListener(this);
        // If no config arrives within 15000 ms, handleMessage shows a timeout toast and closes the
        // overlay.
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MESSAGE_CONNECT_TIME_OUT, ""), 15000);

        ApiClient.getInstance().syncSkillCount(16, "");
        // The UI data future is already complete, so the chain connects the socket, then posts the
        // input text and package name to the main thread and sends the UI analysis. A failure
        // while connecting or sending reaches exceptionally, which posts a failure toast but
        // leaves the overlay open until the timeout fires.
        handleWechatUIInfo().thenCompose((uiData) -> {
            return initAIChatChannel().thenCompose((unused) -> {
                mHandler.post(() -> {
                    mInputText = uiData.getInputText();
                    mPackageName = uiData.getPackageName();
                });
                return mSuggestApi.sendUiAnalysis(uiData);
            });
        }).exceptionally((e) -> {
            mHandler.post(() -> {
                ToastUtils.showText(getContext(), "连接失败,请稍候再试");
            });
            return null;
        });
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        try {
            if (msg.what == MESSAGE_CONNECT_TIME_OUT) {
                ToastUtils.showText(getContext(), "连接超时，请重试");
                finish("click_mask");
            }
        } catch (Exception exception) {

        }
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish("click_mask");
        }
        return false;
    }


    /**
     * Builds UIData from the intent extras synchronously and returns an already-completed future.
     * When there is no intent, an empty UIData is returned and mUIData stays null. Example: a
     * messages extra whose last entry is {self:false, msgType:"text", content:"hi"} sets the title
     * to "hi"; if the last entry was sent by the user, the title stays hidden.
     */
    private CompletableFuture<UIData> handleWechatUIInfo() {
        // The title is hidden by default and shown again only when the last message qualifies.
        mOverlayChatToolsBinding.titleText.setVisibility(View.GONE);
        Intent intent = getIntent();
        UIData uiData = new UIData();
        if (intent != null) {
            boolean isGatherFail = intent.getBooleanExtra("is_gather_fail", false);
            mBackTabType = intent.getStringExtra("back_tab_type");
            if (isGatherFail) {
                if (mHandler != null) {
                    mHandler.post(() -> {
                        ToastUtils.showText(getContext(), "话题采集失败，请重试。");
                    });
                }
            }

            // The isEmpty check is redundant with equals but harmless; only the value "analyzer"
            // shows this completion toast.
            if (!TextUtils.isEmpty(mBackTabType) && "analyzer".equals(mBackTabType)) {
                if (mHandler != null) {
                    mHandler.post(() -> {
                        ToastUtils.showText(getContext(), "采集完成，请选择分析项目");
                    });
                }
            }
            uiData.setPackageName(intent.getStringExtra("package_name"));
            uiData.setAppVersion(intent.getStringExtra("app_version"));
            uiData.setPage(intent.getStringExtra("page"));
            uiData.setInputText(intent.getStringExtra("input_text"));
            String contactName = intent.getStringExtra("contact_name");
            uiData.setContactName(contactName);
            uiData.setGroup(intent.getBooleanExtra("is_group", false));
            // The subtitle text is later read back as the target name for history keys, gather
            // data and the clear-data action, so the placeholder stands in whenever the contact is
            // unknown.
            mOverlayChatToolsBinding.subtitleText.setText(contactName != null ? contactName : "未知");
            String messages = intent.getStringExtra("messages");
            if (messages != null) {
                try {
                    // Assigned before parsing, so malformed JSON still keeps the raw string while
                    // uiData gets no message list.
                    mMessageListStr = messages;
                    List<MessageData> messageData = (new Gson()).fromJson(messages, new TypeToken<List<MessageData>>() {
                    }.getType());
                    // Only a non-empty list is inspected; an empty or null result leaves the title
                    // hidden.
                    if (messageData != null && messageData.size() > 0) {
                        MessageData messageData2 = messageData.get(messageData.size() - 1);
                        if (!messageData2.isSelf() && "text".equals(messageData2.getMsgType()) && !TextUtils.isEmpty(messageData2.getContent())) {
                            mLastMessageText = messageData2.getContent();
                            mOverlayChatToolsBinding.titleText.setVisibility(View.VISIBLE);
                            mOverlayChatToolsBinding.titleText.setText(mLastMessageText);
                        }
                    }
                    uiData.setMessages(messageData);
                } catch (Exception exception) {
                }
            }
            mUIData = uiData;
        }
        return CompletableFuture.completedFuture(uiData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RequestLimiter.reset();
        mHandler.removeMessages(MESSAGE_CONNECT_TIME_OUT);
        mChatSuggestService.saveChatHistory(mPackageName, mOverlayChatToolsBinding.subtitleText.getText().toString(), JsonUtil.encode(mMessageListStr, ""), JsonUtil.encode((new Gson()).toJson(getAllSuggestData()), ""));
        // Analyzer results are saved separately from the general suggestion history; both calls
        // receive null lists if the panel was never found.
        mChatSuggestService.saveSuggests(mPackageName, mOverlayChatToolsBinding.subtitleText.getText().toString(), getAllAnalyzerData());
        String sessionId = "";
        // The session id stays empty when there is no client, and that empty value is what
        // UiAnalyzer receives.
        if (mSuggestApi != null) {
            mSuggestApi.disconnect();
            sessionId = mSuggestApi.getSessionId();
        }

        stopVoiceListen();
        if (AssistantService.getInstance() != null && AssistantService.getInstance().getScreenMonitor() != null) {
            AssistantService.getInstance().getScreenMonitor().setVoiceListener(null);
        }
        // After this assignment, socket callbacks that check getHandler stop posting to a
        // destroyed overlay.
        mHandler = null;
        // The report fields must be filled before report is called on the entry.
        putChatToolsEntryData();
        mChatToolsEntry.report(null);
        mReceiverService.clearAll();
        // UiAnalyzer is notified only when intent data was read, so mUIData is non-null.
        if (UiAnalyzer.getInstance() != null && mUIData != null) {
            UiAnalyzer.getInstance().notifyHandler(sessionId, mUIData.getPackageName(), mUIData.getInputText());
        }
    }

    /**
     * Both the service instance and its screen monitor are null-checked, because either may be
     * absent.
     */
    private void stopVoiceListen() {
        if (AssistantService.getInstance() != null && AssistantService.getInstance().getScreenMonitor() != null) {
            AssistantService.getInstance().getScreenMonitor().stopVoiceListen();
        }
    }


    @Override
    public void onAutoSelectMessage() {
        TrackerManager.trackUiEvent("ScanTracker", "02021505", "", "", "", new HashMap<>());
        finish("click_mask");
        GatherData data = new GatherData();
        data.setPackageName(mPackageName)
                .setAppName(mChatSuggestService.getAppConfigName(mPackageName))
                .setTargetName(mOverlayChatToolsBinding.subtitleText.getText().toString())
                .setMessages(mMessageListStr)
                .setUiData(mUIData);
        mChatMessageService.showConfigOverlay(getContext(), data);
    }

    @Override
    public void onAutoGather() {
        TrackerManager.trackUiEvent("ScanTracker", "02021504", "", "", "", new HashMap<>());
        // 自动采集
        finish("click_mask");
        GatherData data = new GatherData();
        data.setPackageName(mPackageName)
                .setAppName(mChatSuggestService.getAppConfigName(mPackageName))
                .setTargetName(mOverlayChatToolsBinding.subtitleText.getText().toString())
                .setGatherMode("gather_mode_auto")
                .setMessages(mMessageListStr)
                .setUiData(mUIData);
        mChatGatherService.showGatherOverlay(getContext(), data);
    }

    @Override
    public void onAutoCompletion(String content) {
        TrackerManager.trackUiEvent("ScanTracker", "02021504", "", "", "", new HashMap<>());
        // 手动输入
        updateWindowLayoutParams(false);
        new ChatGatherDialog(getContext())
                .setInitialText(content)
                .setListener((g) -> {
                    GatherData data = new GatherData();
                    data.setPackageName(mPackageName)
                            .setAppName(mChatSuggestService.getAppConfigName(mPackageName))
                            .setTargetName(mOverlayChatToolsBinding.subtitleText.getText().toString())
                            .setGatherContent(g)
                            .setGatherMode("gather_mode_manual")
                            .setMessages(mMessageListStr)
                            .setUiData(mUIData);
                    mChatGatherService.showTopicOverlay(getContext(), data);
                }).showWithListener((d) -> {
                    updateWindowLayoutParams(true);
                });
    }

    @Override
    public void onTopicSuggestShow(String topic) {
        new ChatTopicDialog(getContext())
                .setTopic(topic)
                .show();
    }

    @Override
    public void onAnalyzerTipShow() {
        new ChatAnalyzerTipDialog(getContext()).show();
    }

    @Override
    public void onItemClickListener(SuggestData data, String result) {
        mSelectSuggest = data;
        mSuggestApi.sendClickFeedback(data);

        if (!TextUtils.isEmpty(result)) {
            finish();
            mChatShortcut.sendTextToWeChat(result);
        }
    }

    @Override
    public void onCreateListener(SuggestData data) {
        mReceiverService.enableSuggest(mCpProvidedByAi, data);
        mSuggestApi.sendSuggestRequest(data, "default");
    }

    @Override
    public void onCreateDefaultListener(SuggestData data, String text) {
        mReceiverService.enableSuggest(mCpProvidedByAi, data);
        data.setInputContent(text);
        mSuggestApi.sendSuggestRequest(data, "default");
    }

    @Override
    public void onRetryListener(SuggestData data) {
        mReceiverService.replaceSuggest(mCpProvidedByAi, data);
        mSuggestApi.sendSuggestRequest(data, "default");
    }

    @Override
    public void onLikeListener(SuggestData data) {
        mSuggestApi.sendFeedback("like", data);
    }

    @Override
    public void onDislikeListener(SuggestData data) {
        mSuggestApi.sendFeedback("dislike", data);
    }

    @Override
    public void onRetryListListener(SuggestData data) {
        mReceiverService.replaceSuggest(mCpProvidedByAi, data);
        mSuggestApi.sendSuggestRequest(data, "all");
    }

    @Override
    public void onFinishPanel() {
        finish("click_mask");
    }

    @Override
    public void onMoreListener(SuggestData data) {
        mReceiverService.activateSuggest(mCpProvidedByAi, data);
        mSuggestApi.sendSuggestRequest(data, "more");
    }

    @Override
    public void onStopListener(SuggestData data) {
        mReceiverService.resetSuggest(data);
        mSuggestApi.sendCancel(data.getSuggestId());
    }

    @Override
    public void onStopListListener(SuggestData data) {
        mReceiverService.resetSuggest(data);
        mSuggestApi.sendCancel(data.getSuggestId());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        super.onAccessibilityEvent(event);
        if (isDestroyed()) {
            return;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Registers the socket listener before connecting, so messages arriving as soon as the
     * connection opens already have a receiver. The config callback goes straight to handleConfig,
     * which does its own main-thread posting; suggestion and error callbacks post only while the
     * handler is alive. A synchronous exception yields a failed future, so the onCreate chain ends
     * in its exceptionally branch.
     */
    private CompletableFuture<Void> initAIChatChannel() {
        try {
            mSuggestApi.setListener(new ChatSocketClient.ChatSocketListener() {
                @Override
                public void onConfigReceived(ConfigData configData) {
                    dispatchConfig(ChatToolsOverlay.this, configData);
                }

                @Override
                public void onSuggestReceived(SuggestData suggestData, boolean isEnd) {
                    if (getHandler(ChatToolsOverlay.this) != null) {
                        getHandler(ChatToolsOverlay.this).post(() -> {
                            handleSuggestionResult(suggestData, isEnd);
                        });
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (getHandler(ChatToolsOverlay.this) != null) {
                        getHandler(ChatToolsOverlay.this).post(() -> {
                            showToast(message);
                        });
                    }
                }

                private void showToast(String message) {
                    ToastUtils.showText(getContext(), message);
                }

                private void handleSuggestionResult(SuggestData suggestData, boolean isEnd) {
                    dispatchSuggestion(ChatToolsOverlay.this, suggestData, isEnd);
                }
            });
            return mSuggestApi.connect();
        } catch (Exception exception) {
            CompletableFuture<Void> results = new CompletableFuture<>();
            results.completeExceptionally(new Exception("init ai channel fail"));
            return results;
        }
    }

    /**
     * Static accessor used by the anonymous socket listener to read the current handler, which is
     * null after destroy.
     */
    public static Handler getHandler(ChatToolsOverlay overlay) {
        return overlay.mHandler;
    }

    /**
     * Static bridge from the socket listener into the private handleConfig.
     */
    public static void dispatchConfig(ChatToolsOverlay overlay, ConfigData data) {
        overlay.handleConfig(data);
    }

    /**
     * May run on the socket's thread. The handler is read once into a local so the null check and
     * its later use see the same value. Cancelling the timeout here is what keeps the overlay open
     * once a config arrives. After destroy nothing happens.
     */
    private void handleConfig(ConfigData configData) {
        Handler handler = mHandler;
        StringBuilder sb = new StringBuilder();
        sb.append("configData=").append(configData.toString());
        if (handler != null) {
            handler.removeMessages(MESSAGE_CONNECT_TIME_OUT);
            handler.post(() -> {
                mOverlayChatToolsBinding.loadingView.stopLoading();
                mOverlayChatToolsBinding.loadingView.setVisibility(View.GONE);
                showTipDialog(configData);
            });
        }
    }

    /**
     * Reached on the main thread. The preference defaults to true, so the notice appears until the
     * user accepts it through the secondary button, which stores false and builds the pager. The
     * primary button closes the overlay instead.
     */
    private void showTipDialog(ConfigData configData) {
        if (pagerInit) {
            return;
        }
        pagerInit = true;
        boolean show = mPreferences.getBoolean("show_chat_tools_tip_dialog", true);
        if (show) {
            mDialogOverlay = new DialogOverlay(getContext())
                    .setMode(1)
                    .setTitleText("暂不使用")
                    .setSubtitleText("我知道了")
                    .setMessageText("使用说明")
                    .setMessageAlignment(2)
                    .setContentAlignment(2)
                    .setContentText("回复助手需要使用对话信息才能生成回复。并且：①只会在主动触发后获取；②只读取当前屏幕显示的对话信息，而非所有历史聊天记录。如果介意使用当前屏幕信息，请勿使用该功能。")
                    .setPrimaryListener((v) -> {
                        finish("click_mask");
                        mDialogOverlay.dismissWithAnimation();
                    })
                    .setSecondaryListener((e) -> {
                        mDialogOverlay.dismissWithAnimation();
                        SharedPreferences.Editor edit = mPreferences.edit();
                        edit.putBoolean("show_chat_tools_tip_dialog", false);
                        edit.apply();
                        initViewPager(configData);
                    })
                    .show();
        } else {
            initViewPager(configData);
        }
    }

    /**
     * The adapter gets a single page of type "key_type_provided_by_ai" with this overlay as
     * listener. Swiping is disabled because there is nothing to page to.
     */
    private void initViewPager(ConfigData configData) {
        mOverlayChatToolsBinding.pagerView.setVisibility(View.VISIBLE);
        List<QuickAdapter.ListItemModel> list = new ArrayList<>();
        list.add(new QuickAdapter.ListItemModel("key_type_provided_by_ai", ""));
        ChatToolsVpAdapter adapter = new ChatToolsVpAdapter();
        adapter.setData(list);
        adapter.setListener(this);
        mOverlayChatToolsBinding.pagerView.setAdapter(adapter);
        mOverlayChatToolsBinding.pagerView.setUserInputEnabled(false);
        updateAiPanelConfig(configData);
    }

    /**
     * Static bridge from the socket listener into handleSuggestion; it is called inside a handler
     * post, so it runs on the main thread.
     */
    public static void dispatchSuggestion(ChatToolsOverlay overlay, SuggestData data, boolean isEnd) {
        overlay.handleSuggestion(data, isEnd);
    }

    /**
     * Collects button labels from every "buttons" tab, then adds a default suggestion for each
     * local default config whose item name is one of those labels. Example: buttons ["A","B"] and
     * configs named A and C add only A. With no local default list, the server's defaultRequests
     * are used, but only when the "group_default" config list is also empty.
     */
    private void createDefaultData(ChatProvidedByAiPanel chatProvidedByAiPanel, ConfigData configData, String line) {
        List<String> styleList = new ArrayList<>();
        if (configData.getTabs() != null) {
            for (int i = 0; i < configData.getTabs().size(); i++) {
                if (configData.getTabs().get(i).getType().equals("buttons")) {
                    List<String> buttons = configData.getTabs().get(i).getButtons();
                    styleList.addAll(buttons);
                }
            }
        }
        List<ChatSuggestConfig> defaultConfigs = mChatSuggestService.getDefaultConfigList();
        if (defaultConfigs != null) {
            for (ChatSuggestConfig config : defaultConfigs) {
                if (styleList.contains(config.config_item_name)) {
                    chatProvidedByAiPanel.addDefaultSuggest(config.config_item_name, config.config_item_group_name, "");
                }
            }
        } else {
            List<ChatSuggestConfig> configList = mChatSuggestService.getConfigList("group_default");
            if (configList == null || configList.size() == 0) {
                List<StyleAndTypeData> defaultRequests = configData.getDefaultRequests();
                if (defaultRequests != null) {
                    for (int j = 0; j < defaultRequests.size(); j++) {
                        StyleAndTypeData styleAndTypeData = defaultRequests.get(j);
                        if (styleAndTypeData != null) {
                            chatProvidedByAiPanel.addDefaultSuggest(styleAndTypeData.getStyle(), styleAndTypeData.getType(), "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the end flag on the data so the cache and panel can tell a streaming chunk from the
     * final one, then merges it into the panel.
     */
    private void handleSuggestion(SuggestData suggestData, boolean isEnd) {
        StringBuilder sb = new StringBuilder();
        sb.append("suggestData=").append(suggestData.toString());
        sb.append("isEnd=").append(isEnd);
        suggestData.setEnd(isEnd);
        mReceiverService.addSuggestAndRefresh(mCpProvidedByAi, suggestData);

    }

    /**
     * Posted to the pager so the adapter's first page exists as child 0 before the panel is looked
     * up. History is found with the same key onDestroy saves under; a decode or parse failure
     * leaves it null and falls back to defaults. Tabs are filtered and annotated before the panel
     * receives the config. If the page is not created yet, mCpProvidedByAi stays null.
     */
    private void updateAiPanelConfig(ConfigData configData) {
        mOverlayChatToolsBinding.pagerView.post(() -> {
            if (mOverlayChatToolsBinding.pagerView.getAdapter() != null) {
                if (mOverlayChatToolsBinding.pagerView.getAdapter().getItemCount() > 0) {
                    View view = mOverlayChatToolsBinding.pagerView.getChildAt(0);
                    if (view != null) {
                        mCpProvidedByAi = view.findViewById(ResourceIds.chatProvidedByAiPanel);
                        if (mCpProvidedByAi != null) {

                            List<SuggestData> suggestData = null;
                            ChatSuggestHistory chatSuggestHistory = mChatSuggestService.findHistory(mPackageName, mOverlayChatToolsBinding.subtitleText.getText().toString(), JsonUtil.encode(mMessageListStr, ""));
                            if (chatSuggestHistory != null) {
                                try {
                                    String suggestJson = JsonUtil.decode(chatSuggestHistory.suggest_info_json, "");
                                    suggestData = (new Gson()).fromJson(suggestJson, new TypeToken<List<SuggestData>>() {
                                    }.getType());
                                } catch (Exception exception) {
                                }
                            }

                            // The auto-gather flag must be set before updateTopicTabData, which
                            // reads it to decide topic focus.
                            configData.setAutoGatherEnable(mChatGatherService.isSupportedPackage(mPackageName));
                            removeNotImplementedConfigData(configData);
                            updateTopicTabData(configData);
                            // Without history, the panel gets a null list and default buttons;
                            // otherwise the entries are first flagged as history and then
                            // appended.
                            if (suggestData == null || suggestData.size() == 0) {
                                mCpProvidedByAi.setConfigData(configData, mInputText, null);
                                createDefaultData(mCpProvidedByAi, configData, !TextUtils.isEmpty(mLastMessageText) ? mLastMessageText : "");
                            } else {
                                updateHistoryData(suggestData);
                                mCpProvidedByAi.setConfigData(configData, mInputText, suggestData);
                                setHistoryData(mCpProvidedByAi, suggestData);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps only the tab types this overlay handles. The index steps back after each removal
     * because later items shift left. Example: types [input, x, y, topic]: x is removed at index
     * 1, y moves into index 1 and is removed too, and topic is kept.
     */
    private void removeNotImplementedConfigData(ConfigData configData) {
        List<String> implementedTypes = new ArrayList<>();
        implementedTypes.add("input");
        implementedTypes.add("buttons");
        implementedTypes.add("topic");
        implementedTypes.add("analyzer");
        implementedTypes.add("more");
        if (configData.getTabs() != null) {
            for (int i = 0; i < configData.getTabs().size(); i++) {
                if (!implementedTypes.contains(configData.getTabs().get(i).getType())) {
                    configData.getTabs().remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Strips brackets from the raw message JSON only to test for emptiness. For example, "[]"
     * becomes empty, meaning no messages were captured, and then the topic tab takes focus when
     * auto gather is enabled. Topic and analyzer tabs also receive the package and target name. A
     * tab matching mBackTabType gets focus as well.
     */
    private void updateTopicTabData(ConfigData configData) {
        String mSource = mMessageListStr;
        if (!TextUtils.isEmpty(mSource) && mSource.contains("[")) {
            mSource = mSource.replace("[", "");
        }

        if (!TextUtils.isEmpty(mSource) && mSource.contains("]")) {
            mSource = mSource.replace("]", "");
        }
        if (configData.getTabs() != null) {
            for (int i = 0; i < configData.getTabs().size(); i++) {
                if (configData.getTabs().get(i).getType().equals("topic")) {
                    if (TextUtils.isEmpty(mSource) && configData.isAutoGatherEnable()) {
                        configData.getTabs().get(i).setGetFocus(true);
                    }
                    configData.getTabs().get(i).setPackageName(mPackageName);
                    configData.getTabs().get(i).setTargetName(mOverlayChatToolsBinding.subtitleText.getText().toString());
                } else if (configData.getTabs().get(i).getType().equals("analyzer")) {
                    configData.getTabs().get(i).setPackageName(mPackageName);
                    configData.getTabs().get(i).setTargetName(mOverlayChatToolsBinding.subtitleText.getText().toString());
                }
                if (!TextUtils.isEmpty(mBackTabType) && configData.getTabs().get(i).getType().equals(mBackTabType)) {
                    configData.getTabs().get(i).setGetFocus(true);
                }
            }
        }

    }

    /**
     * Restored entries are appended after setConfigData, so the panel already holds its config
     * when they arrive.
     */
    private void setHistoryData(ChatProvidedByAiPanel chatProvidedByAiPanel, List<SuggestData> data) {
        chatProvidedByAiPanel.appendSuggestions(data);
    }

    /**
     * Flags every restored suggestion as history so the panel can tell it apart from new results.
     */
    private void updateHistoryData(List<SuggestData> suggestData) {
        for (SuggestData data : suggestData) {
            data.setHistory(true);
        }
    }

    private void showInputMethod() {

        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
    }

    /**
     * Gets the input method manager lazily and hides the keyboard for the overlay's window; any
     * failure is ignored.
     */
    private void hideInputMethod() {
        try {
            if (mInputMethodManager == null) {
                mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            mInputMethodManager.hideSoftInputFromWindow(mOverlayChatToolsBinding.getRoot().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * A new popup is created on every call; the field keeps the latest one so its buttons and
     * showOriginalDialog can dismiss it. It fills the screen and is anchored at the top end of
     * layoutTwo.
     */
    private void showMorePopup() {
        mMoreItemsPopupWindow = new PopupWindow(createMoreItemsView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMoreItemsPopupWindow.setTouchable(true);
        mMoreItemsPopupWindow.setOutsideTouchable(true);
        mMoreItemsPopupWindow.showAtLocation(mOverlayChatToolsBinding.layoutTwo, Gravity.TOP | Gravity.END, 0, 0);
    }

    /**
     * The target name is captured when the view is built, so the clear action uses the contact
     * shown at that moment. Clear data deletes the topics, message info and "analyzer" history for
     * that package and target, then empties the panel. Settings closes the popup and navigates
     * away.
     */
    private View createMoreItemsView() {
        String targetName = mOverlayChatToolsBinding.subtitleText.getText().toString();
        View moreItemsView = LayoutInflater.from(getContext()).inflate(StringRes.popupChatToolsMore, null);
        moreItemsView.findViewById(ResourceIds.btnMoreClose).setOnClickListener(l -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
        });
        moreItemsView.findViewById(ResourceIds.btnClearData).setOnClickListener(l -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
            //清除对应的数据
            mChatTopicService.deleteTopics(mPackageName, targetName);
            mChatMessageService.deleteMessageInfo(mPackageName, targetName);
            mChatSuggestService.deleteHistory(mPackageName, targetName, "analyzer");
            if (mCpProvidedByAi != null) {
                //清空所有历史数据
                mCpProvidedByAi.clearAll();
            }

        });
        moreItemsView.findViewById(ResourceIds.btnSettings).setOnClickListener(l -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
            gotoToSetting();
        });

        mChatTopicService.queryTopicInfo(mPackageName, targetName);

        String messageList = mMessageListStr;
        if (!TextUtils.isEmpty(messageList) && messageList.contains("[")) {
            messageList = messageList.replace("[", "");
        }
        if (!TextUtils.isEmpty(messageList) && messageList.contains("]")) {
            messageList.replace("]", "");
        }

        mChatMessageService.findMessageInfoByKeys(mPackageName, targetName);
        return moreItemsView;
    }

    /**
     * Shows the gathered content stored with a topic under its title resource.
     */
    private void onTopicOriginalClick(ChatTopicInfo topicInfo, View view) {
        //原始话题
        String title = getContext().getString(ResourceIds.chatOriginalTopic);
        showOriginalDialog(title, topicInfo.gather_content);
    }

    /**
     * Shows the raw message JSON received from the intent.
     */
    private void onMessagesOriginalClick(View view) {
        //原始对话记录
        String title = getContext().getString(ResourceIds.chatOriginalMessages);
        showOriginalDialog(title, mMessageListStr);
    }

    /**
     * Shows the gathered content of a stored message record.
     */
    private void onGatherOriginalClick(ChatGatherMessageInfo cmi, View view) {
        //原始话题内容
        String title = getContext().getString(ResourceIds.chatOriginalGather);
        showOriginalDialog(title, cmi.gather_content);
    }

    /**
     * The popup is dismissed first so the dialog is not left behind it.
     */
    private void showOriginalDialog(String title, String content) {
        if (mMoreItemsPopupWindow != null) {
            mMoreItemsPopupWindow.dismiss();
        }
        new ChatOriginalDialog(getContext()).setTitleText2(title).setContentText(content).show();
    }

    /**
     * Closes the overlay with reason "nav_login", then, only if the assistant service is enabled,
     * asks it to open the settings screen. NEW_TASK is required when starting an activity from a
     * non-activity context, and CLEAR_TOP reuses an existing settings instance.
     */
    private void gotoToSetting() {
        finish("nav_login");
        if (AssistantService.isServiceEnabled(getContext())) {
            Intent intent = new Intent(getContext(), SuggestSetting.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            AssistantService.getInstance().handleIntent(intent);
        }
    }

    /**
     * true selects the full-height, focusable layout with keyboard resize; false gives a height of
     * screen minus status bar (for example 2400 - 80 = 2320) that is not focusable. Both modes dim
     * what lies behind the window to 0.2. Before the decor is attached, only the params object is
     * changed.
     */
    private void updateWindowLayoutParams(boolean enterAnimation) {
        WindowManager.LayoutParams params = getWindowLayoutParams();
        if (enterAnimation) {
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            // clears FLAG_TRANSLUCENT_STATUS, FLAG_LAYOUT_NO_LIMITS, FLAG_LAYOUT_IN_SCREEN and FLAG_NOT_FOCUSABLE
            params.flags = params.flags & 0xfbfffcf7;
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        } else {
            params.height = getScreenHeight() - GestureHelper.getStatusBarHeight(getContext());
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // SOFT_INPUT_ADJUST_NOTHING leaves the shortened, non-focusable window in place while
            // the gather dialog runs on top.
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        }
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.2f;
        if (getDecor().isAttachedToWindow()) {
            getWindowManager().updateViewLayout(getDecor(), params);
        }
    }

    /**
     * Fills the usage report from the selected suggestion (or zeros) and from every suggestion on
     * the panel. Example: two suggestions with style "A", request counts 2 and 3 and success
     * counts 1 and 2, give suggestCount 5, successCount 3 and one label entry "A" with 5. For each
     * style, tabMap keeps the type of the last suggestion seen.
     */
    private void putChatToolsEntryData() {
        mChatToolsEntry.setAppName(mChatSuggestService.getAppConfigName(mPackageName));
        if (mSelectSuggest != null) {
            mChatToolsEntry.setSelectCount(1);
            mChatToolsEntry.setSelectLabelName(mSelectSuggest.getStyle());
            mChatToolsEntry.setSelectTabName(mSelectSuggest.getType());
            mChatToolsEntry.setSelectDepth(mSelectSuggest.getDepth());
        } else {
            mChatToolsEntry.setSelectCount(0);
            mChatToolsEntry.setSelectLabelName("");
            mChatToolsEntry.setSelectTabName("");
            mChatToolsEntry.setSelectDepth(0);
        }

        List<SuggestData> allSuggest = getAllSuggestData();
        Map<String, Integer> labelMap = new HashMap<>();
        Map<String, String> tabMap = new HashMap<>();
        int suggestCount = 0;
        int suggestSuccessCount = 0;
        if (allSuggest != null) {
            for (int i = 0; i < allSuggest.size(); i++) {
                SuggestData sd = allSuggest.get(i);
                tabMap.put(sd.getStyle(), sd.getType());
                int requestCount = sd.getRequestCount();
                int requestSuccessCount = sd.getRequestSuccessCount();
                suggestCount += requestCount;
                suggestSuccessCount += requestSuccessCount;

                // Summing per style means repeated requests under one label add up into a single
                // report entry.
                if (labelMap.containsKey(sd.getStyle())) {
                    int v = labelMap.getOrDefault(sd.getStyle(), 0);
                    labelMap.put(sd.getStyle(), v + sd.getRequestCount());
                } else {
                    labelMap.put(sd.getStyle(), sd.getRequestCount());
                }
            }
        }

        List<ChatToolsExtendEntryData> list = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : labelMap.entrySet()) {
            String key = entry.getKey();
            int value = entry.getValue();
            ChatToolsExtendEntryData data = new ChatToolsExtendEntryData();
            // The tab name is set only when the style's recorded type is non-empty.
            if (!TextUtils.isEmpty(tabMap.get(key))) {
                data.setTab_name(tabMap.get(key));
            }
            data.setLabel_name(key);
            data.setLabel_suggest_count(value);

            list.add(data);
        }
        mChatToolsEntry.setSuggestCount(suggestCount);
        mChatToolsEntry.setSuggestSuccessCount(suggestSuccessCount);
        mChatToolsEntry.setExtendInfoList(list);
    }

    /**
     * Returns null until updateAiPanelConfig has found the panel.
     */
    private List<SuggestData> getAllAnalyzerData() {
        if (mCpProvidedByAi != null) {
            return mCpProvidedByAi.getAllAnalyzerData();
        }
        return null;
    }

    /**
     * Returns null until the panel is found; onDestroy and putChatToolsEntryData both receive that
     * null in this case.
     */
    private List<SuggestData> getAllSuggestData() {
        if (mCpProvidedByAi != null) {
            return mCpProvidedByAi.getAllSuggestData();
        }
        return null;
    }

}
