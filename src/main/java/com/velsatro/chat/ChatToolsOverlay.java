/*
 * Runs a full-screen overlay that reads a chat snapshot from its launch intent, opens a suggestion
 * channel, and shows an AI suggestion panel whose buttons call back into this class as requests.
 * onCreate parses the intent into UIData, connects ChatSuggestApi, then sends the UI data. The
 * server's config arrives through the listener, cancels a 15-second timeout, and drives the tip
 * dialog, the single-page pager and the panel setup. Panel actions update the panel through
 * ChatReceiverService before calling the API, while streamed results are posted onto the
 * main-thread handler. On destroy the suggestions are saved under a key of package, contact label
 * and encoded message list, so a later overlay over the same snapshot reloads them, and usage
 * totals are reported.
 */
package com.velsatro.chat;

import app.resources.StringRes;

import app.resources.LayoutRes2;

import app.resources.ResourceIds;

import prefs.PreferenceProvider;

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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsatro.base.QuickAdapter;
import com.velsatro.base.overlay.LifecycleOverlay;
import com.velsatro.base.skill.entry.VirtualEntry;
import com.velsatro.base.widget.DialogOverlay;
import com.velsatro.base.widget.ToastUtils;
import com.velsatro.chat.adapter.ChatToolsVpAdapter;
import com.velsatro.chat.databinding.OverlayChatToolsBinding;
import com.velsatro.chat.db.model.ChatGatherMessageInfo;
import com.velsatro.chat.db.model.ChatSuggestConfig;
import com.velsatro.chat.db.model.ChatSuggestHistory;
import com.velsatro.chat.db.model.ChatTopicInfo;
import com.velsatro.chat.dialog.ChatAnalyzerTipDialog;
import com.velsatro.chat.dialog.ChatGatherDialog;
import com.velsatro.chat.dialog.ChatMessageDialog;
import com.velsatro.chat.dialog.ChatOriginalDialog;
import com.velsatro.chat.dialog.ChatTopicDialog;
import com.velsatro.chat.model.ChatToolsExtendEntryData;
import com.velsatro.chat.model.ConfigData;
import com.velsatro.chat.model.GatherData;
import com.velsatro.chat.model.MessageData;
import com.velsatro.chat.model.StyleAndTypeData;
import com.velsatro.chat.model.SuggestData;
import com.velsatro.chat.model.UIData;
import com.velsatro.chat.panel.ChatProvidedByAiPanel;

import app.util.DeviceUtils;
import utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import api.ChatSuggestApi;

import service.ChatSessionManager;
import service.ChatSuggestService;
import service.ChatTopicService;
import service.ChatGatherService;
import service.ChatMessageService;
import service.ChatReceiverService;

import account.AccountManager;

import entry.ChatToolsEntry;
import host.OverlayHost;
import report.ChatDataReporter;
import tracker.AnalyticsTracker;

/**
 * Acts as its own panel button listener, back-key listener and Handler callback. The handler is
 * built on the main looper in onCreate and set to null in onDestroy, and that null is how late
 * network callbacks are dropped.
 */
public class ChatToolsOverlay extends LifecycleOverlay implements ButtonClickListener, View.OnKeyListener, Handler.Callback {
    public static final String TAG = "ChatToolsOverlay";

    /**
     * Suggestion the user last tapped. It stays null until onItemClickListener runs.
     * putChatToolsEntryData then reports selected 1 with its style, type and depth, or 0 with
     * blanks.
     */
    private SuggestData mSelectSuggest;
    private ChatSuggestApi mSuggestApi;

    /**
     * View binding inflated in onCreate; every method that touches views assumes onCreate has
     * already run.
     */
    private OverlayChatToolsBinding mOverlayChatToolsBinding;
    /**
     * Main-looper handler. It is set to null in onDestroy, so handlerOf returns null and listener
     * callbacks that arrive afterwards are skipped rather than posted.
     */
    private Handler mHandler;
    /**
     * Guards showTipDialog so that only the first config message builds the pager; later configs
     * are ignored.
     */
    private boolean pagerInit = false;

    private ChatShortcutHelper mChatShortcut;
    private ChatSuggestService mChatSuggestService;
    private ChatGatherService mChatGatherService;
    private ChatTopicService mChatTopicService;
    private ChatReceiverService mReceiverService;
    private ChatMessageService mChatMessageService;

    private ChatProvidedByAiPanel mCpProvidedByAi; // 智能建议面板
    private ChatToolsEntry mChatToolsEntry;

    /**
     * Popup from showMorePopup; each menu action dismisses it first. A new popup replaces this one
     * on every tap of the second layout.
     */
    private PopupWindow mMoreItemsPopupWindow;
    /**
     * UI信息
     */
    private UIData mUIData;

    /**
     * Tab type from the intent's back_tab_type. updateTopicTabData gives focus to the tab of this
     * type, and the value analyzer also triggers a toast.
     */
    private String mBackTabType;

    /**
     * appId
     */
    private String mPackageName;

    /**
     * 联系人
     */
    private String mContactName = "";

    private SharedPreferences mPreferences;

    /**
     * 软键盘
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Raw JSON of the message list from the intent, kept even when parsing fails. It is used,
     * encoded, as part of the history key, passed to the gather and select flows, and shown
     * verbatim in the original-message dialog.
     */
    private String mMessageListStr;

    /**
     * Message code for the connection timeout. It is sent delayed in onCreate and removed once a
     * config arrives or the overlay is destroyed.
     */
    static final int MESSAGE_CONNECT_TIME_OUT = 1001;

    /**
     * Content of the last incoming text message, or null if none qualified. It is shown in the
     * second text and decides the text passed to createDefaultData.
     */
    private String mLastMessageText;

    /**
     * Input text from UIData, assigned on the main thread after the channel connects and handed to
     * the panel's applyConfig.
     */
    private String mInputText;

    /**
     * Tip dialog kept in a field so its own button listeners can dismiss it.
     */
    private DialogOverlay mDialogOverlay;

    /**
     * Window id from the intent extra, 0 when missing, forwarded to the mark-chat overlay.
     */
    private int mAppWindowId;

    /**
     * Called from the listener's onConfig, possibly off the main thread. The timeout is cancelled
     * right away and the view work is posted. If the handler is already null, the config is
     * dropped and nothing changes.
     */
    private void handleConfig(ConfigData configData){
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_CONNECT_TIME_OUT);
            mHandler.post(() -> {
                mOverlayChatToolsBinding.loadingView.stopLoading();
                mOverlayChatToolsBinding.loadingView.setVisibility(View.GONE);
                showTipDialog(configData);
            });
        }
    }

    /**
     * Runs on the main thread through the post in onSuggestion. It marks whether this chunk is the
     * last one and lets ChatReceiverService merge it into the panel.
     */
    private void handleSuggestion(SuggestData suggestData, boolean isEnd){
        suggestData.setEnd(isEnd);
        mReceiverService.receiveSuggestion(mCpProvidedByAi, suggestData);
    }

    /**
     * Builds UIData from intent extras and returns a future that is already completed, so the
     * thenCompose chain in onCreate continues on the calling thread. With no intent the UIData is
     * empty and mUIData stays null.
     */
    private CompletableFuture<UIData> handleWechatUIInfo() {
        // Hidden by default; it is shown again only if a last incoming text message is found
        // below.
        mOverlayChatToolsBinding.secondText.setVisibility(View.GONE);

        CompletableFuture<UIData> future = new CompletableFuture<>();
        Intent intent = getIntent();
        UIData uiData = new UIData();
        if (intent != null) {
            boolean isGatherFail = intent.getBooleanExtra("is_gather_fail", false);
            mBackTabType = intent.getStringExtra("back_tab_type");
            if (isGatherFail) {
                if (mHandler != null) {
                    mHandler.post(() -> ToastUtils.show(getContext(), "话题采集失败，请重试。"));
                }
            }
            if (!TextUtils.isEmpty(mBackTabType) && "analyzer".equals(mBackTabType)) {
                if (mHandler != null) {
                    mHandler.post(() -> ToastUtils.show(getContext(), "采集完成，请选择分析项目"));
                }
            }
            uiData.setPackageName(intent.getStringExtra("package_name"));
            uiData.setAppVersion(intent.getStringExtra("app_version"));
            uiData.setPage(intent.getStringExtra("page"));
            uiData.setInputText(intent.getStringExtra("input_text"));
            // The contact name is also stored in the field and may be null; the label then falls
            // back to a fixed placeholder. Other methods read the contact from this label, not
            // from the field.
            uiData.setContactName(mContactName = intent.getStringExtra("contact_name"));
            uiData.setGroup(intent.getBooleanExtra("is_group", false));
            mOverlayChatToolsBinding.thirdText.setText(mContactName == null ?"未知":mContactName);
            String messageJson = intent.getStringExtra("messages");
            if (messageJson != null) {
                try {
                    // Stored before parsing, so a malformed JSON string still reaches history keys
                    // and dialogs while the messages stay unset.
                    mMessageListStr = messageJson;
                    List<MessageData> messages = new Gson().fromJson(messageJson, new TypeToken<List<MessageData>>() {
                    }.getType());
                    if (messages != null && messages.size() > 0) {
                        // Example: for messages [own text, other text "hi"], the last item is not
                        // the user's own and is text with content, so "hi" becomes
                        // mLastMessageText. If the last item were the user's own, nothing is shown
                        // even when earlier items qualify.
                        MessageData lastMessageData = messages.get(messages.size() - 1);
                        if (!lastMessageData.isSelf() && "text".equals(lastMessageData.getMsgType())) {
                            if (!TextUtils.isEmpty(lastMessageData.getContent())) {
                                mLastMessageText = lastMessageData.getContent();
                                mOverlayChatToolsBinding.secondText.setVisibility(View.VISIBLE);
                                mOverlayChatToolsBinding.secondText.setText(mLastMessageText);
                            }
                        }
                    }

                    uiData.setMessages(messages);
                } catch (Exception ignore) {}
            }
            // Set only when an intent exists; showMessageDialog and the session report in
            // onDestroy check it for null.
            mUIData = uiData;
        }
        future.complete(uiData);

        return future;
    }

    /**
     * The listener is registered before connect is called. Any exception from either step becomes
     * a failed future, which the exceptionally stage in onCreate turns into a connection-failure
     * toast.
     */
    private CompletableFuture<Void> initAIChatChannel() {
        try {
            mSuggestApi.setListener(new ChatSuggestApi.SuggestListener() {
                @Override
                public void onError(int code, String msg) {
                    // handlerOf reads the field on each call, so errors after onDestroy find null
                    // and show nothing.
                    if (handlerOf(ChatToolsOverlay.this) != null) {
                        handlerOf(ChatToolsOverlay.this).post(() -> {
                            showToast(msg);
                        });
                    }
                }
                @Override
                public void onConfig(ConfigData configData) {
                    // Not posted here; handleConfig cancels the timeout on this thread and posts
                    // the view work itself.
                    dispatchConfig(ChatToolsOverlay.this, configData);
                }
                @Override
                public void onSuggestion(SuggestData suggestData, boolean isEnd) {
                    if (handlerOf(ChatToolsOverlay.this) != null) {
                        handlerOf(ChatToolsOverlay.this).post(() -> {
                            dispatchSuggestion(ChatToolsOverlay.this, suggestData, isEnd);
                        });
                    }
                }
                private void showToast(String msg) {
                    ToastUtils.show(getContext(), msg);
                }
            });
            return mSuggestApi.connect();
        } catch (Exception e) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(new Exception("init ai channel fail"));
            return future;
        }
    }

    /**
     * Fills the report entry just before it is sent in onDestroy. Totals and per-style counts come
     * from the panel's current suggestions. With no panel the list is null, so all counts are 0
     * and the extend data is empty.
     */
    private void putChatToolsEntryData() {
        mChatToolsEntry.setAppName(mChatSuggestService.getAppName(mPackageName));
        if (mSelectSuggest != null) {
            mChatToolsEntry.setSelected(1);
            mChatToolsEntry.setStyle(mSelectSuggest.getStyle());
            mChatToolsEntry.setType(mSelectSuggest.getType());
            mChatToolsEntry.setDepth(mSelectSuggest.getDepth());
        } else {
            mChatToolsEntry.setSelected(0);
            mChatToolsEntry.setStyle("");
            mChatToolsEntry.setType("");
            mChatToolsEntry.setDepth(0);
        }
        List<SuggestData> suggestDataList = getAllSuggestData();
        int allSuggestCount = 0;
        int allSuggestSuccessCount = 0;
        Map<String, Integer> countMap = new HashMap<>();
        Map<String, String> typeMap = new HashMap<>();
        if (suggestDataList != null) {
            for (int i = 0; i < suggestDataList.size(); i++) {
                SuggestData suggestData = suggestDataList.get(i);
                // Keeps only the last type seen for each style, so a style that appears under two
                // types reports the later one.
                typeMap.put(suggestData.getStyle(), suggestData.getType());
                allSuggestCount += suggestData.getRequestCount();
                allSuggestSuccessCount += suggestData.getRequestSuccessCount();
                // Sums request counts per style. Example: style A with counts 2 and 3 and style B
                // with 1 give A=5, B=1 and a total of 6.
                if (countMap.containsKey(suggestData.getStyle())) {
                    int count = countMap.getOrDefault(suggestData.getStyle(), 0);
                    countMap.put(suggestData.getStyle(), count + suggestData.getRequestCount());
                } else {
                    countMap.put(suggestData.getStyle(), suggestData.getRequestCount());
                }
            }
        }

        List<ChatToolsExtendEntryData> chatToolsExtendDataList = new ArrayList<>();
        // 遍历 HashMap
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            String key = entry.getKey();
            int value = entry.getValue();
            ChatToolsExtendEntryData chatToolsExtendEntryData = new ChatToolsExtendEntryData();
            if (!TextUtils.isEmpty(typeMap.get(key))) {
                chatToolsExtendEntryData.setTab_name(typeMap.get(key));
            }
            chatToolsExtendEntryData.setLabel_name(key);
            chatToolsExtendEntryData.setLabel_suggest_count(value);
            chatToolsExtendDataList.add(chatToolsExtendEntryData);
        }

        mChatToolsEntry.setSuggestCount(allSuggestCount);
        mChatToolsEntry.setSuggestSuccessCount(allSuggestSuccessCount);
        mChatToolsEntry.setExtendData(chatToolsExtendDataList);
    }

    /**
     * Loads restored suggestions into the panel after applyConfig has received the same list.
     */
    private void setHistoryData(ChatProvidedByAiPanel suggestPanel, List<SuggestData> suggestDataList) {
        suggestPanel.loadSuggestList(suggestDataList);
    }

    /**
     * Flags each restored suggestion as history before the panel sees it.
     */
    private void updateHistoryData(List<SuggestData> suggestDataList) {
        for (SuggestData suggestData : suggestDataList) {
            suggestData.setHistory(true);
        }
    }

    /**
     * Seeds default suggestions when no history exists. The offered styles are the buttons of
     * every tab of type buttons. With a local config list, only configs whose item name is among
     * those styles are added, with the group name as type; example: server buttons [A, B] and
     * local configs A and C add only A. When the local list is null, the config's default requests
     * are used only if the default group is also empty.
     */
    private void createDefaultData(ChatProvidedByAiPanel suggestPanel, ConfigData configData, String inputText) {
        List<String> serverStyleList = new ArrayList<>();
        if (configData.getTabs() != null) {
            for (int i = 0; i < configData.getTabs().size(); i++) {
                if (configData.getTabs().get(i).getType().equals("buttons")) {
                    serverStyleList.addAll(configData.getTabs().get(i).getButtons());
                }
            }
        }
        List<ChatSuggestConfig> chatSuggestConfigList = mChatSuggestService.getConfigList();
        if (chatSuggestConfigList != null) {
            for (ChatSuggestConfig config : chatSuggestConfigList) {
                if (serverStyleList.contains(config.config_item_name)) {
                    suggestPanel.addDefaultSuggest(config.config_item_name, config.config_item_group_name, "");
                }
            }
        } else {
            List<ChatSuggestConfig> chatSuggestConfigType = mChatSuggestService.getConfigListByGroup("group_default");
            if (chatSuggestConfigType == null || chatSuggestConfigType.size() == 0) {
                List<StyleAndTypeData> styleAndTypeDataList = configData.getDefaultRequests();
                if (styleAndTypeDataList != null) {
                    for (int i = 0; i < styleAndTypeDataList.size(); i++) {
                        StyleAndTypeData styleAndTypeData = styleAndTypeDataList.get(i);
                        if (styleAndTypeData != null) {
                            suggestPanel.addDefaultSuggest(styleAndTypeData.getStyle(), styleAndTypeData.getType(), "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only tabs whose type is one of the five listed here, editing the config's list in
     * place. Stepping i back after a removal makes the loop check the item that slid into the
     * freed index. Example: types [input, x, y, topic] lose x at index 1, then y shifts to index 1
     * and is removed too.
     */
    private void removeNotImplementedConfigData(ConfigData configData) {
        List<String> tabList = new ArrayList<>();
        tabList.add("input");
        tabList.add("buttons");
        tabList.add("topic");
        tabList.add("analyzer");
        tabList.add("more");

        if (configData.getTabs() != null) {
            for (int i = 0; i < configData.getTabs().size(); i++) {
                if (!tabList.contains(configData.getTabs().get(i).getType())) {
                    configData.getTabs().remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Called once, from showTipDialog, either directly or when the tip is accepted. The adapter
     * holds a single provided-by-AI page and swiping is disabled. The panel itself is located
     * later, in updateAiPanelConfig.
     */
    private void initViewPager(ConfigData configData) {
        mOverlayChatToolsBinding.viewPager.setVisibility(View.VISIBLE);
        List<QuickAdapter.ListItemModel> listItemModels = new ArrayList<>();
        listItemModels.add(new QuickAdapter.ListItemModel("key_type_provided_by_ai", ""));
        ChatToolsVpAdapter adapter = new ChatToolsVpAdapter();
        adapter.setData(listItemModels);
        adapter.setButtonClickListener(this);
        mOverlayChatToolsBinding.viewPager.setAdapter(adapter);
        mOverlayChatToolsBinding.viewPager.setUserInputEnabled(false);
        updateAiPanelConfig(configData);
    }

    /**
     * The menu is closed in every case, but the message list dialog opens only when parsed
     * messages exist.
     */
    private void showMessageDialog() {
        if (mMoreItemsPopupWindow != null) {
            mMoreItemsPopupWindow.dismiss();
        }
        if (mUIData != null && mUIData.getMessages() != null) {
            ChatMessageDialog chatMessageDialog = new ChatMessageDialog(getContext());
            chatMessageDialog.setMessage(mUIData.getMessages());
            chatMessageDialog.show();
        }
    }

    private void showOriginalDialog(String title, String content) {
        if (mMoreItemsPopupWindow != null) {
            mMoreItemsPopupWindow.dismiss();
        }
        new ChatOriginalDialog(getContext()).setTitleText(title).setContentText(content).show();
    }

    /**
     * Returns null when the panel was never found; putChatToolsEntryData treats that as no
     * suggestions, and onDestroy serialises it as JSON null.
     */
    private List<SuggestData> getAllSuggestData() {
        if (mCpProvidedByAi != null) {
            return mCpProvidedByAi.getAllSuggestData();
        }
        return null;
    }
    private List<SuggestData> getAllAnalyzerData() {
        if (mCpProvidedByAi != null) {
            return mCpProvidedByAi.getAllAnalyzerData();
        }
        return null;
    }

    /**
     * Strips brackets so that an empty JSON array counts as no messages: "[]" becomes "" and, if
     * auto gather is enabled, the topic tab gets focus. Topic and analyzer tabs get the package
     * and the current contact label. Any tab whose type equals mBackTabType is also focused, so
     * two tabs can end up focused.
     */
    private void updateTopicTabData(ConfigData configData) {
        String messageListStr = mMessageListStr;
        if (!TextUtils.isEmpty(messageListStr) && messageListStr.contains("[")) {
            messageListStr = messageListStr.replace("[", "");
        }
        if (!TextUtils.isEmpty(messageListStr) && messageListStr.contains("]")) {
            messageListStr = messageListStr.replace("]", "");
        }
        if (configData.getTabs() != null) {
            for (int i = 0; i < configData.getTabs().size(); i++) {
                if (configData.getTabs().get(i).getType().equals("topic")) {
                    if (TextUtils.isEmpty(messageListStr) && configData.isAutoGatherEnable()) {
                        configData.getTabs().get(i).setGetFocus(true);
                    }
                    configData.getTabs().get(i).setPackageName(mPackageName);
                    configData.getTabs().get(i).setTargetName(mOverlayChatToolsBinding.thirdText.getText().toString());
                } else if (configData.getTabs().get(i).getType().equals("analyzer")) {
                    configData.getTabs().get(i).setPackageName(mPackageName);
                    configData.getTabs().get(i).setTargetName(mOverlayChatToolsBinding.thirdText.getText().toString());
                }

                if (!TextUtils.isEmpty(mBackTabType) && configData.getTabs().get(i).getType().equals(mBackTabType)) {
                    configData.getTabs().get(i).setGetFocus(true);
                }
            }
        }
    }

    /**
     * Builds the more-items menu for the contact label as it reads now. The label is captured
     * once, so every action in this menu uses the same name.
     */
    private View createMoreItemsView() {
        String targetName = mOverlayChatToolsBinding.thirdText.getText().toString();
        View view = LayoutInflater.from(getContext()).inflate(LayoutRes2.popup_more_items, null);
        view.findViewById(ResourceIds.more_cancel).setOnClickListener(v -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
        });
        // Deletes the stored topic, the gathered messages and the analyzer suggestion data for
        // this package and contact, then empties the panel if it exists.
        view.findViewById(ResourceIds.more_clear).setOnClickListener(v -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
            mChatTopicService.deleteTopic(mPackageName, targetName);
            mChatMessageService.deleteGatherMessage(mPackageName, targetName);
            mChatSuggestService.clearSuggestData(mPackageName, targetName, "analyzer");
            if (mCpProvidedByAi != null) {
                mCpProvidedByAi.clearAllSuggests();
            }
        });
        view.findViewById(ResourceIds.more_setting).setOnClickListener(v -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
            gotoToSetting();
        });
        ChatTopicInfo chatTopicInfo = mChatTopicService.getTopic(mPackageName, targetName);
        // The three original-content entries become visible only in the host's special mode, and
        // only when there is something to show.
        if ("special".equals(OverlayHost.getInstance().getMode()) && chatTopicInfo != null && !TextUtils.isEmpty(chatTopicInfo.gather_content)) {
            view.findViewById(ResourceIds.more_topic_original).setVisibility(View.VISIBLE);
            view.findViewById(ResourceIds.more_topic_original).setOnClickListener(v -> showOriginalDialog(getContext().getString(StringRes.topic_original_title), chatTopicInfo.gather_content));
        }

        // Same bracket stripping as in updateTopicTabData, so "[]" hides the entry, while the
        // dialog itself shows the raw JSON.
        String str = mMessageListStr;
        if (!TextUtils.isEmpty(str) && str.contains("[")) {
            str = str.replace("[", "");
        }

        if (!TextUtils.isEmpty(str) && str.contains("]")) {
            str = str.replace("]", "");
        }
        if ("special".equals(OverlayHost.getInstance().getMode()) && !TextUtils.isEmpty(str)) {
            view.findViewById(ResourceIds.more_message_original).setVisibility(View.VISIBLE);
            view.findViewById(ResourceIds.more_message_original).setOnClickListener(v -> showOriginalDialog(getContext().getString(StringRes.message_original_title), mMessageListStr));
        }


        ChatGatherMessageInfo chatGatherMsgInfo = mChatMessageService.getGatherMessage(mPackageName, targetName);
        if ("special".equals(OverlayHost.getInstance().getMode()) && chatGatherMsgInfo != null && !TextUtils.isEmpty(chatGatherMsgInfo.gather_content)) {
            view.findViewById(ResourceIds.more_gather_original).setVisibility(View.VISIBLE);
            view.findViewById(ResourceIds.more_gather_original).setOnClickListener(v -> showOriginalDialog(getContext().getString(StringRes.gather_original_title), chatGatherMsgInfo.gather_content));
        }

        view.findViewById(ResourceIds.more_message_list).setOnClickListener(v -> showMessageDialog());
        return view;
    }

    /**
     * A new full-size popup is built on each tap, so its visibility checks reflect the storage at
     * that moment.
     */
    private void showMorePopup() {
        mMoreItemsPopupWindow = new PopupWindow(createMoreItemsView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMoreItemsPopupWindow.setTouchable(true);
        mMoreItemsPopupWindow.setOutsideTouchable(true);
        mMoreItemsPopupWindow.showAtLocation(mOverlayChatToolsBinding.secondLayout, Gravity.END | Gravity.TOP, 0, 0);
    }

    private void showInputMethod() {
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
    }

    /**
     * Gets the input manager on first use and hides the keyboard for this overlay's window; any
     * exception is ignored.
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
     * Each request callback first updates local state through ChatReceiverService and then sends
     * the request. The second argument is a mode string: more here, default for create and retry,
     * and all for the list retry.
     */
    @Override
    public void onMoreListener(SuggestData suggestData) {
        mReceiverService.startMoreSuggestion(mCpProvidedByAi, suggestData);
        mSuggestApi.requestSuggest(suggestData, "more");
    }

    @Override
    public void onRetryListener(SuggestData suggestData) {
        mReceiverService.retrySuggestion(mCpProvidedByAi, suggestData);
        mSuggestApi.requestSuggest(suggestData, "default");
    }

    @Override
    public void onCreateListener(SuggestData suggestData) {
        mReceiverService.startSuggestion(mCpProvidedByAi, suggestData);
        mSuggestApi.requestSuggest(suggestData, "default");
    }

    @Override
    public void onRetryListListener(SuggestData suggestData) {
        mReceiverService.retrySuggestion(mCpProvidedByAi, suggestData);
        mSuggestApi.requestSuggest(suggestData, "all");
    }

    /**
     * Local state is updated before the API is asked to stop this suggestion id; the list variant
     * below does the same.
     */
    @Override
    public void onStopListener(SuggestData suggestData) {
        mReceiverService.stopSuggestion(suggestData);
        mSuggestApi.stopSuggest(suggestData.getSuggestId());
    }

    @Override
    public void onStopListListener(SuggestData suggestData) {
        mReceiverService.stopSuggestion(suggestData);
        mSuggestApi.stopSuggest(suggestData.getSuggestId());
    }

    @Override
    public void onDislikeListener(SuggestData suggestData) {
        mSuggestApi.sendFeedback("dislike", suggestData);
    }

    @Override
    public void onLikeListener(SuggestData suggestData) {
        mSuggestApi.sendFeedback("like", suggestData);
    }

    /**
     * Stores the typed text on the suggestion before requesting it, so the request carries the
     * user's input.
     */
    @Override
    public void onCreateDefaultListener(SuggestData suggestData, String inputContent) {
        mReceiverService.startSuggestion(mCpProvidedByAi, suggestData);
        suggestData.setInputContent(inputContent);
        mSuggestApi.requestSuggest(suggestData, "default");
    }

    /**
     * Records the selection and informs the API in every case. Only a non-empty content closes the
     * overlay and fills the chat input, and the overlay finishes before the text is filled in.
     */
    @Override
    public void onItemClickListener(SuggestData suggestData, String content) {
        mSelectSuggest = suggestData;
        mSuggestApi.selectSuggest(suggestData);
        if (!TextUtils.isEmpty(content)) {
            finish();
            mChatShortcut.fillInput(content);
        }
    }

    @Override
    public void onFinishPanel() {
        finish("click_mask");
    }

    /**
     * Closes the overlay, then starts automatic gathering with the package, app name, contact
     * label, raw message JSON and UIData.
     */
    @Override
    public void onAutoGather() {
        AnalyticsTracker.track("ScanTracker",
                "02021504", "", "", "", new HashMap<>());
        finish("click_mask");
        GatherData gatherData = new GatherData();
        gatherData.setPackageName(mPackageName).setAppName(mChatSuggestService.getAppName(mPackageName))
                .setTargetName(mOverlayChatToolsBinding.thirdText.getText().toString()).setGatherMode("gather_mode_auto")
                .setMessages(mMessageListStr).setUiData(mUIData);
        mChatGatherService.startAutoGather(getContext(), gatherData);
    }

    @Override
    public void onTopicSuggestShow(String topic) {
        ChatTopicDialog chatTopicDialog = new ChatTopicDialog(getContext());
        chatTopicDialog.setTopic(topic).show();
    }

    @Override
    public void onAnalyzerTipShow() {
        ChatAnalyzerTipDialog chatAnalyzerTipDialog = new ChatAnalyzerTipDialog(getContext());
        chatAnalyzerTipDialog.show();
    }

    /**
     * Same data as onAutoGather but with no gather mode set, handed to the message selection flow
     * instead.
     */
    @Override
    public void onAutoSelectMessage() {
        AnalyticsTracker.track("ScanTracker",
                "02021505", "", "", "", new HashMap<>());
        finish("click_mask");
        GatherData gatherData = new GatherData();
        gatherData.setPackageName(mPackageName).setAppName(mChatSuggestService.getAppName(mPackageName))
                .setTargetName(mOverlayChatToolsBinding.thirdText.getText().toString()).setMessages(mMessageListStr).setUiData(mUIData);
        mChatMessageService.startSelectMessage(getContext(), gatherData);
    }

    @Override
    public void onAutoCompletion(String inputText) {
        AnalyticsTracker.track("ScanTracker",
                "02021504", "", "", "", new HashMap<>());
        // Shrinks the window and makes it non-focusable while the gather dialog is open, so the
        // dialog can take input. Dismissing the dialog restores full screen. The dialog is shown
        // at the end of this method.
        updateWindowLayoutParams(false);
        ChatGatherDialog chatGatherDialog = new ChatGatherDialog(getContext());
        chatGatherDialog.setInitialContent(inputText)
                .setListener(gatherContent -> {
                    GatherData gatherData = new GatherData();
                    gatherData.setPackageName(mPackageName).setAppName(mChatSuggestService.getAppName(mPackageName))
                            .setTargetName(mOverlayChatToolsBinding.thirdText.getText().toString()).setGatherContent(gatherContent)
                            .setGatherMode("gather_mode_manual").setMessages(mMessageListStr).setUiData(mUIData);
                    mChatGatherService.startManualGather(getContext(), gatherData);
                }).setOnDismissListener(dialog -> updateWindowLayoutParams(true));
        chatGatherDialog.show();
    }

    /**
     * Finishes the overlay first. The settings screen opens only for a logged-in account;
     * otherwise the overlay simply closes.
     */
    private void gotoToSetting() {
        finish("nav_login");
        if (AccountManager.isLogin(this.getContext()) && AccountManager.getInstance() != null) {
            Intent toSetting = new Intent(getContext(), SuggestSetting.class);
            toSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AccountManager.getInstance().startActivity(toSetting, true);
        }
    }

    /**
     * Handles only the first config. The usage notice is shown until the user accepts it once,
     * which stores false in preferences so that later launches go straight to the pager. Declining
     * closes the overlay without building the pager.
     */
    private void showTipDialog(ConfigData configData) {
        if (pagerInit) return;
        pagerInit = true;
        if (mPreferences.getBoolean("show_chat_tools_tip_dialog", true)) {
            mDialogOverlay = new DialogOverlay(getContext());
            mDialogOverlay
                    .setDialogType(1)
                    .setNegativeText("暂不使用")
                    .setPositiveText("我知道了")
                    .setTitle("使用说明")
                    .setTitleStyle(2)
                    .setContentStyle(2)
                    .setContent("回复助手需要使用对话信息才能生成回复。并且：①只会在主动触发后获取；②只读取当前屏幕显示的对话信息，而非所有历史聊天记录。如果介意使用当前屏幕信息，请勿使用该功能。")
                    .setNegativeListener(v -> {
                        finish("click_mask");
                        mDialogOverlay.dismiss();
                    })
                    .setPositiveListener(v -> {
                        mDialogOverlay.dismiss();
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putBoolean("show_chat_tools_tip_dialog", false);
                        editor.apply();
                        initViewPager(configData);
                    }).show();
        } else {
            initViewPager(configData);
        }
    }

    /**
     * Stops listening only when a voice service instance exists; it is called from onDestroy.
     */
    private void stopVoiceListen() {
        if (VoiceService.getInstance() != null) {
            VoiceService.getInstance().stopListen();
        }
    }

    /**
     * Posted to the pager so it runs after the pager's pending work, then searches the first child
     * for the panel; if the page or the panel is missing, nothing is configured. Saved history for
     * the same package, contact label and encoded message list takes priority over defaults. A
     * history parse failure leaves the list null and falls back to default suggestions.
     */
    private void updateAiPanelConfig(ConfigData configData) {
        mOverlayChatToolsBinding.viewPager.post(() -> {
            if (mOverlayChatToolsBinding.viewPager.getAdapter() != null && mOverlayChatToolsBinding.viewPager.getAdapter().getItemCount() > 0) {
                View childView = mOverlayChatToolsBinding.viewPager.getChildAt(0);
                if (childView != null) {
                    mCpProvidedByAi = childView.findViewById(ResourceIds.provided_by_ai_panel);
                    if (mCpProvidedByAi == null) return;
                    List<SuggestData> suggestDataList = null;
                    ChatSuggestHistory chatSuggestHistory = mChatSuggestService.getSuggestHistory(mPackageName, mOverlayChatToolsBinding.thirdText.getText().toString()
                            , StringUtils.encode(mMessageListStr, ""));
                    if (chatSuggestHistory != null) {
                        try {
                            String suggestInfoJson = StringUtils.decode(chatSuggestHistory.suggest_info_json, "");
                            suggestDataList = new Gson().fromJson(suggestInfoJson, new TypeToken<List<SuggestData>>() {
                            }.getType());
                        } catch (Exception ignore) {}
                    }
                    // These three steps must finish before the panel receives the config: auto
                    // gather is set first, unsupported tabs are removed, and then
                    // updateTopicTabData reads both.
                    configData.setAutoGatherEnable(mChatGatherService.isAutoGatherEnable(mPackageName));
                    removeNotImplementedConfigData(configData);
                    updateTopicTabData(configData);
                    // Example: a stored list with two suggestions marks both as history, passes
                    // them with the config, and then loads them. An empty stored list takes the
                    // default path.
                    if (suggestDataList != null && suggestDataList.size() != 0) {
                        updateHistoryData(suggestDataList);
                        mCpProvidedByAi.applyConfig(configData, mInputText, suggestDataList);
                        setHistoryData(mCpProvidedByAi, suggestDataList);
                    } else {
                        mCpProvidedByAi.applyConfig(configData, mInputText,null);
                        createDefaultData(mCpProvidedByAi,
                                configData, !TextUtils.isEmpty(mLastMessageText) ? mLastMessageText : "");
                    }
                }
            }
        });
    }

    public ChatToolsOverlay(Context context) {
        super(context);
    }

    /**
     * Builds the services and the view, shows loading, and arms the 15000 ms timeout before any
     * network work, so a connection that never yields a config closes the overlay.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mSuggestApi = new ChatSuggestApi(getContext());
        mHandler = new Handler(Looper.getMainLooper(), this);
        mChatShortcut = new ChatShortcutHelper(getContext());
        mChatSuggestService = new ChatSuggestService(getContext());
        mChatGatherService = new ChatGatherService(getContext());
        mChatTopicService = new ChatTopicService(getContext());
        mChatMessageService = new ChatMessageService(getContext());
        mReceiverService = new ChatReceiverService();
        mChatToolsEntry = new ChatToolsEntry(getContext(), null);
        mPreferences = PreferenceProvider.getPreferences(getContext());
        mOverlayChatToolsBinding = OverlayChatToolsBinding.inflate(getLayoutInflater());
        setContentView(mOverlayChatToolsBinding.getRoot());
        // The window starts full screen and focusable, so the back key and the keyboard reach it.
        updateWindowLayoutParams(true);

        mOverlayChatToolsBinding.secondLayout.setOnClickListener(v -> showMorePopup());
        mOverlayChatToolsBinding.firstLayout.setOnClickListener(v -> finish("click_mask"));
        mOverlayChatToolsBinding.thirdLayout.setOnClickListener(v -> {});// 点击空白区域，不finish；点击遮罩空白区域，finish
        mOverlayChatToolsBinding.frameLayout.setOnClickListener(v -> finish("click_mask"));

        mOverlayChatToolsBinding.loadingView.setVisibility(View.VISIBLE);
        mOverlayChatToolsBinding.loadingView.startLoading();
        mOverlayChatToolsBinding.getRoot().setOnKeyListener(this);

        // If no config arrives within 15 seconds, handleMessage shows a timeout toast and
        // finishes.
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MESSAGE_CONNECT_TIME_OUT, ""), 15000L);

        if (OverlayHost.getInstance() != null) {
            OverlayHost.getInstance().performAction(16, "");
        }
        // The package name and input text are set through a post onto the main thread, while
        // sendUIData is returned at once, so the send does not wait for those fields. Any failure
        // in connecting or sending ends in the exceptionally stage with a toast, and the timeout
        // stays armed.
        handleWechatUIInfo()
                .thenCompose(uiData -> initAIChatChannel().thenCompose(unused -> {
                    mHandler.post(()-> {
                        mInputText = uiData.getInputText();
                        mPackageName = uiData.getPackageName();
                    });
                    return mSuggestApi.sendUIData(uiData);
                })).exceptionally(ex -> {
                    mHandler.post(()-> ToastUtils.show(getContext(), "连接失败,请稍候再试"));
                    return null;
                });

        mOverlayChatToolsBinding.firstText.setOnClickListener(v -> {
            openMarkChatOverlay();
            finish("mark_chat");
        });

        if (getIntent() != null) {
            mAppWindowId = getIntent().getIntExtra("app_window_id", 0);
        }
    }

    /**
     * Does nothing without a host. Passes the wrapped report entry, the window id and the contact
     * name to the mark-chat overlay; the click handler in onCreate finishes this overlay right
     * after.
     */
    private void openMarkChatOverlay() {
        if (OverlayHost.getInstance() == null) return;
        Intent intent = new Intent(getContext(), ChatMarkOverlay.class);
        intent.putExtra("entry", VirtualEntry.wrap(mChatToolsEntry));
        intent.putExtra("app_window_id", mAppWindowId);
        intent.putExtra("contact_name", mContactName);
        OverlayHost.getInstance().startOverlay(intent, null);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Saves suggestion history and analyzer data while the panel and label are still readable. It
     * then disconnects and captures the conversation id, and nulls the handler so late callbacks
     * are dropped. Reporting comes last, and putChatToolsEntryData must run before report because
     * it fills the entry.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatSessionManager.clear();
        mHandler.removeMessages(MESSAGE_CONNECT_TIME_OUT);
        // This key must match the lookup in updateAiPanelConfig: package, contact label and
        // encoded message list.
        mChatSuggestService.saveSuggestHistory(mPackageName,
                mOverlayChatToolsBinding.thirdText.getText().toString(),
                StringUtils.encode(mMessageListStr, ""),
                StringUtils.encode(new Gson().toJson(getAllSuggestData()), ""));
        mChatSuggestService.saveAnalyzerData(mPackageName, mOverlayChatToolsBinding.thirdText.getText().toString(), getAllAnalyzerData());
        String conversationId = "";
        if (mSuggestApi != null) {
            mSuggestApi.disconnect();
            conversationId = mSuggestApi.getConversationId();
        }

        stopVoiceListen();
        if (VoiceService.getInstance() != null) {
            VoiceService.getInstance().setListener(null);
        }
        mHandler = null;
        putChatToolsEntryData();
        mChatToolsEntry.report(null);
        mReceiverService.release();
        if (ChatDataReporter.getInstance() != null && mUIData != null) {
            ChatDataReporter.getInstance().reportSession(conversationId, mUIData.getPackageName(), mUIData.getInputText());
        }
    }

    /**
     * Only the timeout code is acted on. Exceptions from the toast or finish are swallowed, and
     * returning false lets the handler's own handling run as well.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        try {
            if (msg.what == MESSAGE_CONNECT_TIME_OUT) {
                ToastUtils.show(getContext(), "连接超时，请重试");
                finish("click_mask");
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        super.onAccessibilityEvent(event);
        isDestroyed();
    }

    /**
     * The back key closes the overlay; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish("click_mask");
        }
        return false;
    }

    /**
     * Full-screen mode fills the height and clears the not-focusable flag along with the other
     * layout flags, so the keyboard can show and resize content. Reduced mode subtracts the status
     * bar from the screen height, for example 2400 px minus 80 px gives 2320 px, and it makes the
     * window non-focusable with no input adjustment. Both modes dim what lies behind at 0.2. The
     * window manager is updated only when the decor is attached.
     */
    private void updateWindowLayoutParams(boolean isFullScreen) {
        WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
        if (isFullScreen) {
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.flags = layoutParams.flags & ~(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        } else {
            layoutParams.height = getScreenHeight() - DeviceUtils.getStatusBarHeight(getContext());
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        }
        layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.2f;
        if (getDecor().isAttachedToWindow()) {
            getWindowManager().updateViewLayout(getDecor(), layoutParams);
        }
    }

    /**
     * Static entry points that the anonymous listener in initAIChatChannel uses to reach this
     * overlay's private handling.
     */
    public static void dispatchConfig(ChatToolsOverlay overlay, ConfigData configData) {
        overlay.handleConfig(configData);
    }

    public static void dispatchSuggestion(ChatToolsOverlay overlay, SuggestData suggestData, boolean isEnd) {
        overlay.handleSuggestion(suggestData, isEnd);
    }

    /**
     * Returns the live field, so it is null after onDestroy.
     */
    public static Handler handlerOf(ChatToolsOverlay overlay) {
        return overlay.mHandler;
    }
}
