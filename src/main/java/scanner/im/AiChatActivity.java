/*
 * Runs the AI chat screen. onCreate wires the binding, ChatDataViewModel, robot lookup and
 * listeners in a fixed order, and the chat loaded by init arrives through onMessagesLoaded. Sent
 * and received messages come in as callbacks and pass through insertMessage or appendMessage,
 * which keep the adapter's list and the RecyclerView in step and follow the newest reply while
 * atBottom holds. A floating action button is placed beside the streaming reply by measuring
 * screen positions against the input bar, and select mode swaps the input area for a copy/forward
 * bar. Voice results, suggestions and the resend menu item are pushed through the send button's
 * click, so they reuse onSendClick's checks.
 */
package scanner.im;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.DrawableRes2;
import app.resources.ResourceIds;
import app.resources.LayoutRes2;
import app.resources.StringRes;

import app.analytics.TrackerManager;
import app.api.ApiClient;
import chatdata.ChatMessage;
import app.service.AccountManager;
import app.service.RobotRepository;
import event.WordCountEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import chat2.HistoryCallback;
import selection.SelectionInfo;
import app.share.SelectionCallback;
import app.share.ShareImageUtils;
import app.util.AccountUtils;
import util.ActivityStack;
import util.ChatListenerRegistry;
import app.util.DeviceUtils;
import app.util.FeatureGate;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;
import app.accessibility3.VoiceServiceController;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.accessibility.talkback.databinding.ActivityAiChatBinding;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsatro.activity.BaseActivity;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.model.ApiResponse;
import com.velsatro.model.ChatRequest;
import com.velsatro.model.ContentRequest;
import com.velsatro.model.RobotProfile;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.StreamPrinterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.greenrobot.eventbus.ThreadMode;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.setting.TabHostActivity;

import scanner.im.view.ChatAudioInputOverlay;

/**
 * AI 聊天页 Activity。
 * <p>
 * 负责页面状态管理、消息列表渲染、语音输入调度、消息选择/复制/分享。
 */
@Route(path = "/im/chat")
public class AiChatActivity extends BaseActivity implements
        SelectionCallback,
        ChatListenerRegistry.Listener,
        ChatAudioInputOverlay.VoiceInputListener,
        HistoryCallback {

    /** 群组列表上次获取时间戳，用于节流（1小时间隔） */
    public static long lastFetchTime = 0L;

    /**
     * Launched from the more-menu edit entry; its result only triggers setupPendingAndRefresh, and
     * the result code is not read.
     */
    public ActivityResultLauncher<Intent> robotEditLauncher;
    /**
     * Asks for RECORD_AUDIO; onPermissionResult compares its answer time with lastPermissionTime.
     */
    public ActivityResultLauncher<String> permissionLauncher;
    public ChatDataViewModel viewModel;
    public ActivityAiChatBinding binding;
    /**
     * Voice panel; while it is showing, loading states and select-mode changes go to it instead of
     * the inline input bar.
     */
    public ChatAudioInputOverlay audioOverlay;
    /**
     * Created on the first showMorePopup and reused afterwards, so its content, including the
     * robotType check for the edit entry, is built only once.
     */
    public PopupWindow morePopup;
    public AiChatAdapter adapter;
    /**
     * Text part of the toolbar word counter; null until createGroupTitleView runs, and
     * updateWordCount and refreshGroupList test for that.
     */
    public TextView groupTitleView;
    public RobotRepository chatHelper;
    /**
     * Wall-clock time of the last permission request, read by onPermissionResult.
     */
    public long lastPermissionTime;
    public RobotProfile robotInfo;
    /**
     * Running count of selected messages, reset to zero on entering and leaving select mode; copy
     * and forward refuse to act when it is zero or below.
     */
    public int selectedCount;
    /**
     * Robot id as text, built from the long "id" extra, so a missing extra gives "0"; it is parsed
     * back with Long.parseLong wherever the id is passed on.
     */
    public String robotId;
    /**
     * Robot type; 2 is the only value for which the more-menu offers editing.
     */
    public int robotType;
    /**
     * Initial text from the extras; when non-empty it is shown instead of the saved draft.
     */
    public String initText;
    /**
     * True while the input container is collapsed to an invisible 84dp slot; enterSelectMode also
     * sets it through enterVoiceMode.
     */
    public boolean voiceMode;
    /**
     * Whether the last item was visible when scrolling last went idle; gates the automatic scroll
     * in scrollToBottomIfAtBottom.
     */
    public boolean atBottom;
    /**
     * Extra-driven flag: starts the voice capsule after the first layout and stops it in
     * onDestroy.
     */
    public boolean needVoice;
    /**
     * When set, applyPendingInput clicks send once the messages have loaded, which sends the
     * initial text.
     */
    public boolean needSendText;
    public boolean selectMode;
    public boolean showInputMethod;
    /**
     * Set when a reply asks for a fresh word count; the next word-count event then runs one quota
     * check and clears it.
     */
    public boolean needRefreshCount = false;
    /**
     * Set by robot edits and by counted chat messages; makes onBackPressed return RESULT_OK.
     */
    public boolean chatChanged;
    /**
     * Robot icon id from the repository, handed to the adapter as its image url.
     */
    public String chatKey;
    /**
     * Text view, selection and vertical position of the message whose selection menu is tracked;
     * set on state 1 of onTextActionClicked, with -1 meaning nothing is tracked.
     */
    public TextView printingView;
    public SelectionInfo printingMessage;
    public int printingPosition = -1;
    /**
     * Height of the last item at the most recent grow-scroll, so scrollToBottomIfGrown does not
     * reapply the same offset on every layout pass.
     */
    public int lastItemHeight;
    /**
     * Hides the tracked message's menu; posted with a delay by postDelayedHide, at once by
     * postPendingRunnable, and removed by cancelPending.
     */
    public Runnable pendingRunnable;

    /**
     * The runnable reads printingMessage when it runs, not when posted, so clearing the printing
     * state before it fires makes it do nothing.
     */
    public AiChatActivity() {
        this.pendingRunnable = new Runnable() {
            @Override
            public void run() {
                if (getPrintingMessage(AiChatActivity.this) != null) {
                    getPrintingMessage(AiChatActivity.this).hideMenu();
                }
            }
        };
    }

    /**
     * Static bridge used from the anonymous printer listeners to keep the growing reply in view.
     */
    public static void requestScrollToBottom(AiChatActivity activity) {
        activity.scrollToBottomOnLayout();
    }

    /**
     * 发送按钮点击处理
     */
    private void onSendClick(View v) {
        // The send goes ahead only when isLoggedIn returns false and the view model is ready; any
        // other combination shows the waiting notice. The text is trimmed, and the context is
        // built from the list as it stands at the click.
        if (!AccountUtils.isLoggedIn() && viewModel.isReady()) {
            // 检查是否为首次聊天
            if (adapter.getData() != null && adapter.getData().size() != 0) {
                //发送前，构造历史消息
                viewModel.sendMessage(binding.inputLayout.inputEdit.getText().toString().trim(), buildHistoryContext());
                // The send may change readiness, so the overlay's audio button is re-synced at
                // once.
                audioOverlay.setAudioButtonEnable(viewModel.isReady());
            } else {
                // 提示用户先阅读免责声明
                viewModel.navigateTo(this, getString(StringRes.read_disclaimer));
                // Nothing is sent here; init asks the view model to load the chat again, and the
                // typed text stays in the box.
                init();
            }
        } else {
            viewModel.navigateTo(this, getString(StringRes.robot_reply_waiting));
        }
    }

    /**
     * Static bridge so the anonymous layout listener in setupInputText can start the voice
     * capsule.
     */
    public static void runSetupVoiceInput(AiChatActivity activity) {
        activity.setupVoiceInput();
    }

    /**
     * 复制按钮点击处理
     */
    private void onCopyClick(View v) {
        // With nothing selected the notice shows and the selection bar stays open.
        if (selectedCount <= 0) {
            viewModel.navigateTo(this, getString(StringRes.copy_before_select));
            return;
        }
        copyChatHistory();
    }

    /**
     * 转发按钮点击处理
     */
    private void onForwardClick(View v) {
        if (selectedCount <= 0) {
            viewModel.navigateTo(this, getString(StringRes.forward_before_select));
            return;
        }
        // Forward shares the selected messages through ShareImageUtils; passing false makes a
        // successful share also leave select mode.
        deleteSelectedMessages(getSelectedMessages(), false);
    }

    /**
     * Robot 编辑完成回调
     */
    private void onRobotEdited(ActivityResult result) {
        // Any return from the edit screen reloads robot details and redraws the list, whatever the
        // result code.
        setupPendingAndRefresh();
    }

    /**
     * The dialog passes itself as the clicked view, hence the cast.
     */
    public static void dismissDialog(View view) {
        ((DialogOverlay) view).dismissWithAnimation();
    }

    /**
     * 复制群组文本按钮点击处理
     */
    private void onCopyGroupClick(String key, String value, View v) {
        // 关闭当前对话框
        DialogOverlay dialogOverlay = (DialogOverlay) v;
        // The dialog closes first, so it is gone even if the copy fails.
        dialogOverlay.dismissWithAnimation();

        // 复制值到剪贴板
        if (copyGroupJoinText(key, value)) {
            // Only a successful copy shows the toast and launches the other app.
            viewModel.navigateTo(this, "已复制");
            openWeChat();
        }
    }

    /**
     * success comes from the share future. With deleteOnly true (a single message shared from the
     * menu) select mode is left alone; with false (forward from the selection bar) it closes after
     * success.
     */
    private void onShareResult(Boolean success, boolean deleteOnly) {
        hideLoading();
        if (!success) {
            viewModel.navigateTo(this, "分享失败");
        } else if (!deleteOnly) {
            exitSelectMode();
        }
    }

    private void postShareResult(boolean deleteOnly, Boolean success) {
        // The share future may complete off the main thread, so the UI update is posted to it;
        // note the argument order differs from onShareResult.
        TalkbackplusApplication.getInstance().postToMain(() -> AiChatActivity.this.onShareResult(success, deleteOnly));
    }

    private void onShareFailed() {
        hideLoading();
        viewModel.navigateTo(this, "分享失败");
    }

    /**
     * Fits the exceptionally signature of a Void future: the failure is posted to the main thread
     * and null becomes the recovered value.
     */
    private Void onShareError(Throwable ignored) {
        TalkbackplusApplication.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                AiChatActivity.this.onShareFailed();
            }
        });
        return null;
    }

    /**
     * 打开聊天页面的 Intent 工厂方法
     */
    public static Intent createIntent(Context context, Bundle extras) {
        // readIntentExtras reads keys such as id, robot_type, init_text, need_voice,
        // need_send_text and show_input_method from this bundle.
        Intent intent = new Intent(context, AiChatActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * 消息列表滚动到指定位置（布局完成后再处理偏移）
     */
    private void scrollToPositionAfterLayout(LinearLayoutManager layoutManager, int position) {
        // Runs after a post so the item is laid out; a null view means the position is off-screen
        // and nothing more happens.
        View itemView = layoutManager.findViewByPosition(position);
        if (itemView != null) {
            RecyclerView recycler = binding.messageList;
            // For an item taller than the list, a negative offset lines its bottom up with the
            // list's bottom: a 1500px item in a 1200px list gives offset 300 and
            // scrollToPositionWithOffset(position, -300). Shorter items keep the plain
            // scrollToPosition already applied.
            int offset = itemView.getMeasuredHeight() - recycler.getMeasuredHeight();
            if (offset > 0) {
                layoutManager.scrollToPositionWithOffset(position, -offset);
            }
        }
    }

    /**
     * 滚动到指定位置并补偿底部偏移（仅在列表停在底部时使用）
     */
    private void scrollToPositionAfterLayoutAlt(LinearLayoutManager layoutManager, int position) {
        // Same bottom alignment as scrollToPositionAfterLayout, reached only through the atBottom
        // path.
        View itemView = layoutManager.findViewByPosition(position);
        if (itemView != null) {
            RecyclerView recycler = binding.messageList;
            int heightDiff = itemView.getMeasuredHeight() - recycler.getMeasuredHeight();
            if (heightDiff > 0) {
                layoutManager.scrollToPositionWithOffset(position, -heightDiff);
            }
        }
    }

    /**
     * 条目高度变化时滚动到底部
     */
    private void scrollToBottomIfGrown(LinearLayoutManager layoutManager, int position) {
        // A streaming reply that grew from 1400px to 1500px in a 1200px list is scrolled by -300
        // once and lastItemHeight becomes 1500, so a relayout at 1500px does nothing; an item
        // shorter than the list just scrolls to its position.
        View itemView = layoutManager.findViewByPosition(position);
        if (itemView != null) {
            RecyclerView recycler = binding.messageList;
            int heightDiff = itemView.getMeasuredHeight() - recycler.getMeasuredHeight();
            if (heightDiff > 0 && lastItemHeight != itemView.getMeasuredHeight()) {
                // 内容增长了，滚动到底部
                layoutManager.scrollToPositionWithOffset(position, -heightDiff);
                lastItemHeight = itemView.getMeasuredHeight();
            } else if (itemView.getMeasuredHeight() < recycler.getMeasuredHeight()) {
                // 内容较短，直接滚动到底部
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * 标题区域点击
     */
    private void onGroupTitleClick(View v) {
        // Title taps reach this only when FeatureGate was enabled as the title view was built.
        refreshGroupList();
    }

    /**
     * 返回按钮点击处理
     */
    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * 编辑 Robot 按钮点击处理
     */
    private void onEditRobotClick(View v) {
        // The popup is dismissed before the edit screen opens.
        if (morePopup != null) morePopup.dismiss();
        if (robotEditLauncher != null) {
            Intent intent = new Intent();
            intent.setClass(this, RobotCreateActivity.class);
            intent.putExtra("robot_type", robotType);
            // robotId was built from a long extra, so parsing turns it back into that long for the
            // edit screen.
            intent.putExtra("id", Long.parseLong(robotId));
            intent.putExtra("robot_edit", true);
            robotEditLauncher.launch(intent);
        }
    }

    /**
     * 清空聊天记录按钮点击处理
     */
    private void onClearChatClick(View v) {
        if (morePopup != null) morePopup.dismiss();
        // Clearing happens only when checkQuota passes.
        if (viewModel.checkQuota(this))
            viewModel.clearChat();
    }

    /**
     * 缓存群组列表
     */
    public static JsonArray cacheGroupList(Gson gson, JsonArray list) {
        // A null or empty list stores an empty string, which loadGroupList reads as no cache; the
        // list is returned unchanged so it can go on down the future chain.
        if (list != null && list.size() > 0) {
            LocalConfigManager.putString("rpa_chat_group_list", gson.toJson(list));
        } else {
            LocalConfigManager.putString("rpa_chat_group_list", "");
        }
        return list;
    }

    /**
     * 获取群组列表失败时清空缓存
     */
    public static JsonArray cacheGroupListError(Throwable ignored) {
        // Wipes the cache and yields null, so anything chained after it gets no list.
        LocalConfigManager.putString("rpa_chat_group_list", "");
        return null;
    }

    /**
     * 应用群组信息，找到微信项时弹出加群对话框
     */
    private void applyWeixinGroupInfo(JsonArray data) {
        // Null or empty data shows nothing. Each element must be a JSON object with a string key,
        // and every entry whose key is exactly "weixin" opens its own dialog.
        if (data == null || data.size() <= 0) return;
        for (JsonElement element : data) {
            JsonObject obj = element.getAsJsonObject();
            String key = obj.get("key").getAsString();
            if ("weixin".equals(key)) {
                showJoinGroupDialog(obj.get("key").getAsString(), obj.get("value").getAsString());
            }
        }
    }

    /**
     * 群组列表回调（投递到标题视图执行）
     */
    private void postGroupList(JsonArray data) {
        // The loadGroupList callback may run off the main thread, so the dialog work is posted to
        // the title view.
        groupTitleView.post(() -> applyWeixinGroupInfo(data));
    }

    /**
     * 填充输入框并触发发送按钮
     */
    private void fillInputAndSend(String text) {
        // Puts the chosen text in the box and clicks send, so it passes through onSendClick's
        // checks.
        binding.inputLayout.inputEdit.setText(text);
        binding.inputLayout.sendButton.performClick();
    }

    /**
     * 输入建议点击回调
     */
    private void showInputSuggestion() {
        // The chosen suggestion is filled in and sent through the normal send button.
        viewModel.showSuggestions(binding.inputLayout.inputContainer, text -> fillInputAndSend(text));
    }

    /**
     * 列表触摸拦截
     */
    private boolean onRecyclerTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, freezing the list while the view model is not ready;
        // otherwise the keyboard is hidden and false lets the list scroll.
        if (!viewModel.isReady()) {
            return true;
        } else {
            viewModel.hideKeyboard(this);
            return false;
        }
    }

    /**
     * 权限请求结果回调（检查权限是否被拒绝）
     */
    private void onPermissionResult(Boolean granted) {
        // Only a denial within 500 ms of the request made in startVoiceInput opens the app
        // settings; a denial after, for example, 2 s does nothing.
        if (!granted && System.currentTimeMillis() - lastPermissionTime < 500L) {
            PermissionUtils.openAppSettings(this);
        }
    }

    /**
     * 操作按钮可见性更新（页面未结束时）
     */
    private void setBottomViewVisibility(int action) {
        // This runs 500 ms after onExtraAction scheduled it, by which time the activity may be
        // closing.
        if (isFinishing()) return;
        binding.actionButton.setVisibility(action);
    }

    /**
     * 操作按钮点击回调
     */
    private void onMenuItemClick(View anchor, ChatMessage message, int position, View v) {
        // The action button's click is handled as a tap on the message's action: regenerate or
        // stop.
        onTextClicked(anchor, message, position);
    }

    /**
     * 显示举报结果提示
     */
    private void showSendFailure(ApiResponse response) {
        // The server's message wins; an empty one falls back to the fixed text.
        if (!TextUtils.isEmpty(response.getMsg())) {
            viewModel.navigateTo(this, response.getMsg());
        } else {
            viewModel.navigateTo(this, "举报失败");
        }
    }

    /**
     * 获取 ViewBinding 引用
     */
    public static ActivityAiChatBinding getBinding(AiChatActivity instance) {
        return instance.binding;
    }

    /**
     * 举报结果回调
     */
    private void postSendFailure(ApiResponse response) {
        // The report future's callback may run on another thread, so the toast is posted through
        // the view model's handler.
        viewModel.getHandler().post(new Runnable() {
            @Override
            public void run() {
                AiChatActivity.this.showSendFailure(response);
            }
        });
    }

    public static boolean isShowInputMethod(AiChatActivity instance) {
        return instance.showInputMethod;
    }

    /**
     * 输入区域触摸回调
     */
    private boolean onInputTouch(View v, MotionEvent event) {
        // true consumes the touch, so the box cannot be focused or edited while the view model is
        // not ready.
        return !viewModel.isReady();
    }

    public static String getInitText(AiChatActivity instance) {
        return instance.initText;
    }

    /**
     * 更多项按钮点击处理
     */
    private void onMoreItemsClick(View v) {
        // Same gating as sending: the popup opens only when isLoggedIn is false and the view model
        // is ready.
        if (!AccountUtils.isLoggedIn() && viewModel.isReady()) {
            showMorePopup();
        } else {
            viewModel.navigateTo(this, getString(StringRes.robot_reply_waiting));
        }
    }

    public static SelectionInfo getPrintingMessage(AiChatActivity instance) {
        return instance.printingMessage;
    }

    /**
     * 帮助按钮点击处理
     */
    private void onHelpClick(View view) {
        // Opens the tip page only when isLoggedIn returns false.
        if (!AccountUtils.isLoggedIn()) {
            WebViewActivity.startAiChatTip(this);
        }
    }

    public static void setAtBottom(AiChatActivity instance, boolean atBottom) {
        instance.atBottom = atBottom;
    }

    /**
     * 语音按钮点击处理
     */
    private void onVoiceButtonClick(View view) {
        // Voice input starts only when isLoggedIn returns false.
        if (!AccountUtils.isLoggedIn()) {
            startVoiceInput();
        }
    }

    /**
     * 应用待处理的文本（输入法和发送）
     */
    public final void applyPendingInput() {
        // Called from onMessagesLoaded, so the keyboard and the automatic send happen only after
        // the list holds the loaded chat; the send still goes through onSendClick.
        if (showInputMethod) {
            viewModel.showKeyboard(binding.inputLayout.inputEdit);
        }
        if (needSendText) {
            binding.inputLayout.sendButton.performClick();
        }
    }

    /**
     * 启动语音输入（需要权限）
     */
    public final void startVoiceInput() {
        // Without the permission, the time is noted for onPermissionResult and the request is
        // launched; voice mode is not entered, so the button has to be tapped again after
        // granting.
        if (!PermissionUtils.hasPermission(this)) {
            lastPermissionTime = System.currentTimeMillis();
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        // The text bar collapses and the keyboard hides before the overlay shows; the audio button
        // mirrors readiness.
        enterVoiceMode();
        viewModel.hideKeyboard(this);
        audioOverlay.setAudioButtonEnable(viewModel.isReady());
        audioOverlay.show();
    }

    /**
     * 滚动到最后一条消息
     */
    public final void scrollToBottom() {
        // Needs a non-empty list and a layout manager. The immediate scroll brings the last item
        // on screen, and the posted step aligns the bottom of a tall item once it is measured.
        if (adapter != null && adapter.getData() != null && adapter.getData().size() != 0
                && binding.messageList.getLayoutManager() != null) {
            int position = adapter.getData().size() - 1;
            LinearLayoutManager layoutManager = (LinearLayoutManager) binding.messageList.getLayoutManager();
            layoutManager.scrollToPosition(position);
            binding.messageList.post(() -> scrollToPositionAfterLayout(layoutManager, position));
        }
    }

    /**
     * 列表停在底部时滚动到最后一条消息
     */
    public final void scrollToBottomIfAtBottom() {
        // Same as scrollToBottom but skipped unless atBottom, so someone who scrolled up to read
        // is not pulled down by streaming updates.
        if (adapter != null && adapter.getData() != null && adapter.getData().size() != 0
                && binding.messageList.getLayoutManager() != null && atBottom) {
            int position = adapter.getData().size() - 1;
            LinearLayoutManager layoutManager = (LinearLayoutManager) binding.messageList.getLayoutManager();
            layoutManager.scrollToPosition(position);
            binding.messageList.post(() -> scrollToPositionAfterLayoutAlt(layoutManager, position));
        }
    }

    /**
     * 布局完成后滚动到最后一条消息
     */
    public final void scrollToBottomOnLayout() {
        // Posts only, with no immediate scroll; scrollToBottomIfGrown handles tall and short items
        // after layout.
        if (adapter != null && adapter.getData() != null && adapter.getData().size() != 0
                && binding.messageList.getLayoutManager() != null) {
            int position = adapter.getData().size() - 1;
            LinearLayoutManager layoutManager = (LinearLayoutManager) binding.messageList.getLayoutManager();
            binding.messageList.post(() -> scrollToBottomIfGrown(layoutManager, position));
        }
    }

    /**
     * 复制文本到剪贴板
     */
    public final void copyToClipboard(String text) {
        // The clip has no label; the clipboard is taken from the application context.
        ClipData clip = ClipData.newPlainText(null, text);
        ((ClipboardManager) getApplication().getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        viewModel.navigateTo(this, "已复制");
    }

    /**
     * 复制选中的聊天记录到剪贴板
     */
    public final void copyChatHistory() {
        // getSelectedMessages also sets share state 5 on the last list item when it is selected.
        // Lines keep list order, role 1 gets 我 and others the robot name or the default, all
        // inside curly quotes: two selected messages give “我：hi\nName：hello\n”. Select mode ends
        // afterwards.
        List<ChatMessage> selected = getSelectedMessages();
        StringBuilder text = new StringBuilder();
        text.append("\u201c");
        int i = 0;
        while (i < selected.size()) {
            ChatMessage item = selected.get(i);
            if (item.getRole() == 1) {
                text.append("我").append("：").append(item.getContent()).append("\n");
            } else {
                String name = robotInfo != null && !TextUtils.isEmpty(robotInfo.getName()) ? robotInfo.getName() : "拍小助";
                text.append(name).append("：").append(item.getContent()).append("\n");
            }
            i++;
        }
        text.append("\u201d");
        copyToClipboard(text.toString());
        exitSelectMode();
    }

    /**
     * 复制加群文本到剪贴板
     */
    public final boolean copyGroupJoinText(String key, String value) {
        // Any exception while reaching or setting the clipboard returns false, so the caller skips
        // the toast and the app launch; the clip label is built from the key.
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("hci_join_group_" + key, value));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 打开微信
     */
    public final void openWeChat() {
        // Any exception from the launch, such as when getLaunchIntentForPackage finds no package,
        // is swallowed, and nothing happens then.
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
        } catch (Exception ignored) {
        }
    }

    /**
     * 创建标题栏中的字数视图
     */
    public final ViewGroup createGroupTitleView() {
        // Icon and counter text sit in one horizontal row. groupTitleView is assigned before
        // updateWordCount so the first count is shown, and the text is capped at one line and
        // 60dp, ellipsized at the end.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundResource(DrawableRes2.bg_group_title);
        ImageView icon = new ImageView(this);
        icon.setImageResource(DrawableRes2.zi_report_qun);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DeviceUtils.dpToPx(this, 20.0f), DeviceUtils.dpToPx(this, 20.0f));
        iconParams.rightMargin = DeviceUtils.dpToPx(this, 1.0f);
        icon.setLayoutParams(iconParams);
        groupTitleView = new TextView(this);
        groupTitleView.setTextColor(Color.parseColor("#F69F1D"));
        groupTitleView.setTextSize(12.0f);
        groupTitleView.setMaxLines(1);
        groupTitleView.setEllipsize(TextUtils.TruncateAt.END);
        groupTitleView.setMaxWidth(DeviceUtils.dpToPx(this, 60.0f));
        int wordCount = viewModel.getWordCount();
        updateWordCount(wordCount);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        textParams.rightMargin = DeviceUtils.dpToPx(this, 9.0f);
        groupTitleView.setLayoutParams(textParams);
        layout.addView(icon);
        layout.addView(groupTitleView);
        // The gate is read once here; if it turns on later the row stays unclickable until the
        // view is rebuilt.
        if (FeatureGate.isEnabled()) {
            layout.setOnClickListener(view -> onGroupTitleClick(view));
        } else {
            layout.setOnClickListener(null);
        }
        return layout;
    }

    /**
     * 延迟执行 pendingRunnable（当有正在打印的消息时）
     */
    public final void postDelayedHide() {
        // With no tracked view there is nothing to hide. Removing first keeps at most one pending
        // hide, and each new touch restarts the 130 ms delay.
        if (printingView == null) return;
        printingView.removeCallbacks(pendingRunnable);
        printingView.postDelayed(pendingRunnable, 130L);
    }

    /**
     * 创建关闭按钮视图
     */
    public final TextView createMoreItemView() {
        // Labelled as close; a tap behaves like the back button, including the draft save.
        TextView textView = new TextView(this);
        textView.setText(getString(StringRes.close_widget));
        textView.setTextColor(Color.parseColor("#27C393"));
        textView.setTextSize(16.0f);
        textView.setOnClickListener(view -> onBackClick(view));
        return textView;
    }

    /**
     * 删除消息并重新生成回复
     */
    public final void deleteMessage(ChatMessage message, int position) {
        // Order matters: the reply is removed from storage and the list before the user text is
        // looked up and the context built, so the dropped reply is not part of the regeneration
        // context. The user text is matched by the shared requestId; an empty id yields empty
        // text.
        String messageId = message.getRequestId();
        viewModel.deleteMessageById(message.getId());
        adapter.getData().remove(position);
        adapter.notifyItemRemoved(position);
        String userText = findMessageTextById(messageId);
        List<ChatRequest.ChatTurn> context = buildHistoryContext();
        viewModel.regenerate(userText, context, messageId);
    }

    /**
     * 关闭按钮的布局参数
     */
    public final LinearLayout.LayoutParams createSubtitleParams() {
        // Spacing for the close label on the toolbar's start side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = DeviceUtils.dpToPx(this, 12.0f);
        params.gravity = Gravity.CENTER_VERTICAL;
        return params;
    }

    /**
     * 填充输入框并发送
     */
    public final void fillInput(String text) {
        // Used by menu action 4 to send a message's text again through the send button.
        binding.inputLayout.inputEdit.setText(text);
        binding.inputLayout.sendButton.performClick();
    }

    /**
     * 创建更多菜单弹窗内容
     */
    public final View createMorePopupView() {
        // Inflated without a parent; the edit entry is offered only for robotType 2, and the clear
        // entry always.
        View popupView = LayoutInflater.from(this).inflate(LayoutRes2.popup_chat_more, null);
        TextView clearChat = (TextView) popupView.findViewById(ResourceIds.clear_chat);
        TextView editRobot = (TextView) popupView.findViewById(ResourceIds.edit_robot);
        if (robotType == 2) {
            editRobot.setVisibility(View.VISIBLE);
            editRobot.setOnClickListener(view -> onEditRobotClick(view));
        } else {
            editRobot.setVisibility(View.GONE);
        }
        clearChat.setOnClickListener(view -> onClearChatClick(view));
        return popupView;
    }

    /**
     * 取消延迟打印
     */
    public final void cancelPending() {
        // Drops a pending hide so the tracked menu stays open.
        if (printingView != null) {
            printingView.removeCallbacks(pendingRunnable);
        }
    }

    /**
     * 字数视图的布局参数
     */
    public final LinearLayout.LayoutParams createTitleParams() {
        // Right margin for the word counter on the toolbar's end side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = DeviceUtils.dpToPx(this, 54.0f);
        return params;
    }

    /**
     * 提交举报内容
     */
    public final void submitFeedback(String content) {
        // The content is wrapped in a ContentRequest and serialized with Gson; only a future that
        // completes normally reaches postSendFailure, which shows the returned msg or the
        // fallback.
        ContentRequest request = new ContentRequest();
        request.setContent(content);
        String body = new Gson().toJson(request);
        ApiClient.getInstance().report(body).thenAccept(response -> {
            AiChatActivity.this.postSendFailure(response);
        });
    }

    /**
     * 从历史消息中找到匹配的用户消息文本
     */
    public final String findMessageTextById(String messageId) {
        // Scans from the newest message backwards for a role 1 message with the same requestId, so
        // among duplicates the latest wins; no match or an empty id gives an empty string.
        if (TextUtils.isEmpty(messageId)) {
            return "";
        } else {
            for (int i = adapter.getData().size() - 1; i >= 0; --i) {
                if (adapter.getData().get(i).getRequestId().equals(messageId) &&
                        adapter.getData().get(i).getRole() == 1) {
                    return adapter.getData().get(i).getContent();
                }
            }
            return "";
        }
    }

    /**
     * 重置打印状态
     */
    public final void resetPrinting() {
        // Used from onDestroy: clears the tracked view, message and position and drops
        // pendingRunnable.
        clearPrintingState();
        pendingRunnable = null;
    }

    /**
     * 构建历史消息上下文（用于 AI 对话）
     */
    public final List<ChatRequest.ChatTurn> buildHistoryContext() {
        // A missing adapter or list gives an empty history.
        if (adapter == null || adapter.getData() == null) {
            return new ArrayList<>();
        }
        List<ChatRequest.ChatTurn> history = new ArrayList<>();
        // Works on a copy, so list changes during the walk do not affect it.
        List<ChatMessage> messages = new ArrayList<>(adapter.getData());
        int totalLength = 0;
        // Walks newest to oldest, pairing each message with the one before it; index 0 has no
        // predecessor and is skipped. A role 0 message whose text is the sent-disclaimer string
        // ends the walk, so nothing before it is used.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (i < 1) continue;
            ChatMessage current = messages.get(i);
            if (current.getRole() == 0
                    && current.getContent().equals(getString(StringRes.disclaimer_sent))) {
                break;
            }
            ChatMessage prev = messages.get(i - 1);
            // Only neighbours with the same requestId form a turn.
            if (!current.getRequestId().equals(prev.getRequestId())) continue;
            // The budget counts both texts: a newest pair of 300+400 gives 700, and a next pair of
            // 200+200 brings it to 1100, past 1000, so the walk ends with one turn.
            totalLength += current.getContent().length() + prev.getContent().length();
            if (totalLength > 1000) break;
            ChatRequest.ChatTurn turn = new ChatRequest.ChatTurn();
            if (current.getRole() == 1) {
                turn.setUser(current.getContent());
            } else if (current.getRole() == 2) {
                turn.setAssistant(current.getContent());
            }
            if (prev.getRole() == 1) {
                turn.setUser(prev.getContent());
            } else if (current.getRole() == 2) {
                turn.setAssistant(prev.getContent());
            }
            // A turn is kept only with both a user and an assistant text; the list comes out
            // newest first.
            if (!TextUtils.isEmpty(turn.getUser()) && !TextUtils.isEmpty(turn.getAssistant())) {
                history.add(turn);
            }
        }
        return history;
    }

    /**
     * 立即执行 pendingRunnable（当有正在打印的消息时）
     */
    public final void postPendingRunnable() {
        // Like postDelayedHide but without the delay: the hide runs on the next main-loop pass.
        if (printingView == null) return;
        printingView.removeCallbacks(pendingRunnable);
        printingView.post(pendingRunnable);
    }

    /**
     * 获取群组列表（带缓存和节流）
     */
    public CompletableFuture<JsonArray> loadGroupList() {
        // A corrupt cached value is ignored and treated as no cache.
        Gson gson = new Gson();
        JsonArray cachedGroups = null;
        try {
            String cached = LocalConfigManager.getString("rpa_chat_group_list", "");
            if (!TextUtils.isEmpty(cached)) {
                cachedGroups = gson.fromJson(cached, JsonArray.class);
            }
        } catch (Exception ignored) {
        }
        // Within an hour (3,600,000 ms) of the last successful fetch, e.g. 30 minutes later, the
        // cached list, possibly null, is returned without a network call. lastFetchTime is static,
        // so every instance of this screen shares the window.
        if (System.currentTimeMillis() - lastFetchTime < 3600000L) {
            return CompletableFuture.completedFuture(cachedGroups);
        }
        // The timestamp is set only once a fetch succeeds, so a failed fetch can be retried at
        // once and the last cached list is served meanwhile.
        final JsonArray stale = cachedGroups;
        // A successful fetch rewrites the cache, clearing it when the server returns no entries.
        return ApiClient.getInstance().fetchGroupMessages()
                .thenApply(data -> {
                    lastFetchTime = System.currentTimeMillis();
                    return cacheGroupList(gson, data);
                })
                .exceptionally(ignored -> stale);
    }

    /**
     * 清除打印状态引用
     */
    public final void clearPrintingState() {
        // -1 means no tracked position, so the first state-1 event at any real position is
        // recorded.
        printingView = null;
        printingMessage = null;
        printingPosition = -1;
    }

    /**
     * 获取选中的消息列表（最后一条消息做特殊标记）
     */
    public final List<ChatMessage> getSelectedMessages() {
        // Walks in list order; the last list item, when selected, gets share state 5 on the
        // message object itself before being added.
        List<ChatMessage> selected = new ArrayList<>();
        for (int i = 0; i < adapter.getData().size(); i++) {
            if (adapter.getData().get(i).isSelected()) {
                if (i == adapter.getData().size() - 1) {
                    ChatMessage last = adapter.getData().get(i);
                    last.setShareState(5);
                    selected.add(last);
                } else {
                    selected.add(adapter.getData().get(i));
                }
            }
        }
        return selected;
    }

    /**
     * 退出选择模式并恢复界面
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void exitSelectMode() {
        // Resets the count, hides the selection bar and brings back the voice panel if it is
        // showing, otherwise the text bar.
        selectedCount = 0;
        binding.selectActionBar.setVisibility(View.GONE);
        if (voiceMode && audioOverlay.isShowing()) {
            audioOverlay.restorePanel();
        } else {
            exitVoiceMode();
        }
        // Clears the selected flag on every message before the full refresh, so no check mark
        // survives.
        for (int i = 0; i < adapter.getData().size(); i++) {
            if (adapter.getData().get(i).isSelected()) {
                adapter.getData().get(i).setSelected(false);
            }
        }
        selectMode = false;
        adapter.setEditMode(false);
        adapter.notifyDataSetChanged();
        // Brings back the toolbar controls that enterSelectMode hid.
        clearPrintingState();
        getToolbar().setHeaderBackVisibility(true);
        getToolbar().showStartContainer();
        getToolbar().showEndContainer();
        getToolbar().setMoreItemsVisibility(View.VISIBLE);
    }

    /**
     * 刷新群组列表
     */
    public final void refreshGroupList() {
        // Without a title view the top bar is not built yet; the list is loaded, possibly from
        // cache, and applied on the UI thread.
        if (groupTitleView == null) return;
        loadGroupList().thenAccept(data -> AiChatActivity.this.postGroupList(data));
    }

    /**
     * 进入语音输入模式
     */
    public void enterVoiceMode() {
        // INVISIBLE rather than GONE keeps the 84dp slot in the layout.
        voiceMode = true;
        ViewGroup.LayoutParams params = binding.inputLayout.inputContainer.getLayoutParams();
        params.height = DeviceUtils.dpToPx(this, 84.0f);
        binding.inputLayout.inputContainer.setLayoutParams(params);
        binding.inputLayout.inputContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * 初始化顶部标题栏
     */
    public final void initTopBar() {
        // createGroupTitleView reads the view model's word count, so this must run after the view
        // model is set up in onCreate.
        getToolbar().setVisibility(View.VISIBLE);
        getToolbar().setBackgroundColor(Color.parseColor("#F7F8F7"));
        getToolbar().setMoreItemsVisibility(View.VISIBLE);
        getToolbar().setmMoreDotImg(DrawableRes2.icon_triple_dots);
        getToolbar().showEndContainer();
        getToolbar().addEndViewWithParams(createGroupTitleView(), createTitleParams());
        getToolbar().addStartView(createMoreItemView(), createSubtitleParams());
        updateTitle();
    }

    /**
     * 退出语音输入模式
     */
    public final void exitVoiceMode() {
        // Gives the text bar its wrap-content height back and shows it.
        voiceMode = false;
        ViewGroup.LayoutParams params = binding.inputLayout.inputContainer.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        binding.inputLayout.inputContainer.setLayoutParams(params);
        binding.inputLayout.inputContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 用机器人名称更新标题
     */
    public final void updateTitle() {
        // The robot's name, or the default when it has none, is used both as title and as the
        // adapter's name.
        if (robotInfo != null && !TextUtils.isEmpty(robotInfo.getName())) {
            getToolbar().setTitleText(robotInfo.getName());
        } else {
            getToolbar().setTitleText("拍小助");
        }
        if (adapter != null) {
            if (robotInfo != null && !TextUtils.isEmpty(robotInfo.getName())) {
                adapter.setLocalImagePath(robotInfo.getName());
            } else {
                adapter.setLocalImagePath("拍小助");
            }
        }
    }

    /**
     * 绑定点击监听
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void bindListeners() {
        // The handlers apply the login and readiness checks; binding here adds none.
        getToolbar().setMoreItemsClickListener(view -> onMoreItemsClick(view));
        binding.helpButton.setOnClickListener(view -> onHelpClick(view));
        binding.inputLayout.voiceButton.setOnClickListener(view -> onVoiceButtonClick(view));
        binding.inputLayout.sendButton.setOnClickListener(view -> onSendClick(view));
        binding.copyButton.setOnClickListener(v -> onCopyClick(v));
        binding.forwardButton.setOnClickListener(v -> onForwardClick(v));
        binding.inputLayout.inputEdit.setOnTouchListener((v, event) -> onInputTouch(v, event));
    }

    /**
     * 设置输入框初始文本
     */
    public final void setupInputText() {
        // A non-empty initial text wins over the saved draft.
        if (TextUtils.isEmpty(initText)) {
            binding.inputLayout.inputEdit.setText(viewModel.getDraft());
        } else {
            binding.inputLayout.inputEdit.setText(initText);
        }
        // The listener removes itself at the first layout pass, so cursor placement and the voice
        // capsule start run once, after the views have sizes.
        binding.inputLayout.sendButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getBinding(AiChatActivity.this).inputLayout.sendButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!TextUtils.isEmpty(getInitText(AiChatActivity.this))
                        && isShowInputMethod(AiChatActivity.this)) {
                    getBinding(AiChatActivity.this).inputLayout.inputEdit.setSelection(
                            getBinding(AiChatActivity.this).inputLayout.inputEdit.getText().length());
                }
                runSetupVoiceInput(AiChatActivity.this);
            }
        });
        // Suggestions are shown after the input container has been laid out.
        binding.inputLayout.inputContainer.post(() -> showInputSuggestion());
        // Registers this screen as the chat listener; onDestroy registers null.
        ChatListenerRegistry.register(this, this);
    }

    /**
     * 选中消息及同组相邻消息
     */
    public final void selectMessagePair(int position) {
        // Marks the pressed message and the neighbours sharing its requestId, counting each:
        // pressing a reply at 5 whose question at 4 shares its id gives a count of 2.
        adapter.getData().get(position).setSelected(true);
        ++selectedCount;
        ChatMessage touched = adapter.getData().get(position);
        int prev = position - 1;
        if (prev > 0 && adapter.getData().get(prev).getRequestId().equals(touched.getRequestId())) {
            adapter.getData().get(prev).setSelected(true);
            ++selectedCount;
        }
        int next = position + 1;
        if (next < adapter.getData().size()
                && adapter.getData().get(next).getRequestId().equals(touched.getRequestId())) {
            adapter.getData().get(next).setSelected(true);
            ++selectedCount;
        }
    }

    /**
     * 读取 Intent 参数
     */
    public final void readIntentExtras() {
        // Without extras every field keeps its default and robotId stays null, so loadRobotInfo
        // does nothing; a missing id extra alone gives "0", which still triggers a lookup.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            robotId = String.valueOf(extras.getLong("id", 0L));
            robotType = extras.getInt("robot_type", 0);
            needVoice = extras.getBoolean("need_voice", false);
            initText = extras.getString("init_text", "");
            needSendText = extras.getBoolean("need_send_text", false);
            showInputMethod = extras.getBoolean("show_input_method", false);
        }
        loadRobotInfo();
    }

    /**
     * 注册 Robot 编辑页的结果回调
     */
    public final void registerActivityResult() {
        // Registered during onCreate, as activity result launchers must be registered before the
        // activity is started.
        robotEditLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onRobotEdited(result));
    }

    /**
     * 初始化消息列表
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void setupRecyclerView() {
        // Starts true so the first streaming updates follow the list.
        atBottom = true;
        binding.messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                // atBottom changes only when scrolling settles; the last visible item being the
                // final one counts as bottom, and an empty list gives -1 == -1, which counts too.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager manager = view.getLayoutManager();
                    int lastVisible = -1;
                    if (manager instanceof LinearLayoutManager) {
                        lastVisible = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
                    }
                    if (view.getLayoutManager() != null
                            && lastVisible == view.getLayoutManager().getItemCount() - 1) {
                        setAtBottom(AiChatActivity.this, true);
                    } else {
                        setAtBottom(AiChatActivity.this, false);
                    }
                }
            }
        });
        binding.messageList.setOnTouchListener((v, event) -> onRecyclerTouch(v, event));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        binding.messageList.setLayoutManager(layoutManager);
        // The adapter is kept across repeat calls; only its image url is refreshed.
        if (adapter == null) {
            adapter = new AiChatAdapter(this, this);
            if (robotInfo != null && !TextUtils.isEmpty(robotInfo.getName())) {
                adapter.setLocalImagePath(robotInfo.getName());
            } else {
                adapter.setLocalImagePath("拍小助");
            }
        }
        adapter.setImageUrl(chatKey);
        binding.messageList.setAdapter(adapter);
    }

    /**
     * 更新标题栏中的字数显示
     */
    @SuppressLint("SetTextI18n")
    public final void updateWordCount(int wordCount) {
        if (groupTitleView != null) {
            // Above 10000 the count is shown in units of 万 with two decimals, so 25000 gives
            // "2.50万"; exactly 10000 is shown as 10000.
            if (wordCount > 10000) {
                String value = String.format("%.2f", wordCount / 10000.0);
                groupTitleView.setText(value + "万");
            } else {
                groupTitleView.setText(String.valueOf(wordCount));
            }
        }
    }

    @Override
    public boolean isInterceptEnabled() {
        // Interception is on while the view model is not ready or select mode is on.
        return !viewModel.isReady() || selectMode;
    }

    /**
     * 加载机器人信息
     */
    public final void loadRobotInfo() {
        // Needs chatHelper from onCreate; fills chatKey and robotInfo from the repository.
        if (!TextUtils.isEmpty(robotId)) {
            chatKey = chatHelper.getRobotIconUuid(Long.parseLong(robotId), robotType);
            robotInfo = chatHelper.getRobotInfo(Long.parseLong(robotId), robotType);
        }
    }

    /**
     * 进入选择模式
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void enterSelectMode(int position) {
        // Starts the count at zero, hides the voice panel or collapses the text bar, then selects
        // the pressed message with its pair.
        selectedCount = 0;
        binding.selectActionBar.setVisibility(View.VISIBLE);
        if (voiceMode && audioOverlay.isShowing()) {
            audioOverlay.hidePanel();
        } else {
            enterVoiceMode();
        }
        selectMessagePair(position);
        viewModel.hideKeyboard(this);
        selectMode = true;
        adapter.setEditMode(true);
        adapter.notifyDataSetChanged();
        clearPrintingState();
        getToolbar().setHeaderBackVisibility(false);
        getToolbar().hideEndContainer();
        getToolbar().hideStartContainer();
        getToolbar().setMoreItemsVisibility(View.GONE);
    }

    @Override
    public void onLoadingChanged(int status) {

    }

    /**
     * 设置状态栏外观
     */
    public final void setupStatusBar() {
        // Dark status bar icons on a bar coloured like the toolbar.
        WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(true);
        }
        getWindow().setStatusBarColor(Color.parseColor("#F7F8F7"));
    }

    /**
     * 选中消息及同组相邻消息并分享
     */
    public final void selectMessageWithNeighbors(int position) {
        // Builds the same pair as selectMessagePair but shares it at once without selecting; the
        // last list item gets share state 5, and keepSelection true leaves select mode alone.
        ChatMessage message = adapter.getData().get(position);
        if (message == null) return;
        List<ChatMessage> picked = new ArrayList<>();
        int prev = position - 1;
        if (prev > 0) {
            ChatMessage previous = adapter.getData().get(prev);
            if (previous.getRequestId().equals(message.getRequestId())) {
                picked.add(previous);
            }
        }
        if (position == adapter.getData().size() - 1) {
            message.setShareState(5);
        }
        picked.add(message);
        int next = position + 1;
        if (next < adapter.getData().size()) {
            ChatMessage nextMsg = adapter.getData().get(next);
            if (nextMsg.getRequestId().equals(message.getRequestId())) {
                if (next == adapter.getData().size() - 1) {
                    nextMsg.setShareState(5);
                }
                picked.add(nextMsg);
            }
        }
        deleteSelectedMessages(picked, true);
    }

    /**
     * 滚动回调
     */
    @Override
    public void onScrolled(int dy) {
        // Follows new content only when the list was at the bottom.
        scrollToBottomIfAtBottom();
    }

    /**
     * 设置语音输入胶囊
     */
    public final void setupVoiceInput() {
        // With needVoice the capsule listens and appends each non-empty result to the box, hiding
        // itself when finished; otherwise it stays hidden but keeps its space.
        if (needVoice) {
            binding.inputLayout.voiceCapsule.setVisibility(View.VISIBLE);
            binding.inputLayout.voiceCapsule.startListening();
            binding.inputLayout.voiceCapsule.setVoiceListener(new VoiceServiceController.VoiceCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onText(String text) {
                    if (!TextUtils.isEmpty(text)) {
                        getBinding(AiChatActivity.this).inputLayout.inputEdit.append(text);
                    }
                }

                @Override
                public void onFinish() {
                    getBinding(AiChatActivity.this).inputLayout.voiceCapsule.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            binding.inputLayout.voiceCapsule.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示加微信领取字数的对话框
     */
    public final void showJoinGroupDialog(String key, String value) {
        // The value is shown in the message; the primary button only closes, and the secondary one
        // copies the value and launches the app opened by openWeChat.
        String message = "如果字数不够用，请加官方微信号领取更多字数。\n官方微信号：" + value;
        DialogOverlay dialog = new DialogOverlay(this)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("复制到微信")
                .setMessageText("需要更多字数？")
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setContentText(message);
        dialog.setPrimaryListener(view -> dismissDialog(view));
        dialog.setSecondaryListener(view -> {
            AiChatActivity.this.onCopyGroupClick(key, value, view);
        });
        dialog.show();
    }

    /**
     * 消息操作按钮点击：已完成则重新生成，否则停止生成
     */
    @Override
    public void onTextClicked(View view, ChatMessage message, int position) {
        if (!AccountUtils.isLoggedIn()) {
            // sendState 1 means finished: it is regenerated when checkQuota passes; any other
            // state stops the generation.
            if (message.getSendState() == 1) {
                if (viewModel.checkQuota(this)) {
                    deleteMessage(message, position);
                }
            } else {
                viewModel.stopGenerating();
            }
        }
    }

    /**
     * 显示更多菜单弹窗
     */
    public final void showMorePopup() {
        // Built once and reused; a tap outside closes it.
        if (morePopup == null) {
            morePopup = new PopupWindow(createMorePopupView(), -2, -2);
            morePopup.setTouchable(true);
            morePopup.setOutsideTouchable(true);
            morePopup.setElevation(DeviceUtils.dpToPx(this, 6.0f));
        }
        morePopup.showAtLocation((View) findViewById(ResourceIds.chat_root), 8388661,
                DeviceUtils.dpToPx(this, 24.0f),
                DeviceUtils.dpToPx(this, 79.0f));
    }

    /**
     * 触摸事件分发回调
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every ACTION_DOWN in the window restarts the delayed menu hide before the event reaches
        // the views.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            postDelayedHide();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 分享给定的消息
     */
    public final void deleteSelectedMessages(List<ChatMessage> messages, boolean keepSelection) {
        // Loading stays up until the share future completes or fails; both paths hide it on the
        // main thread.
        showLoading();
        ShareImageUtils.shareChatAsync(this,
                        Long.parseLong(robotId),
                        robotType, messages
                ).thenAccept(
                        id -> AiChatActivity.this.postShareResult(keepSelection, id))
                .exceptionally(ignored -> AiChatActivity.this.onShareError(ignored));
    }

    /**
     * 追加流式消息到列表
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void appendMessage(ChatMessage message) {
        // Messages of types 3, 4, 5 and 6 are handled at the end; all others are added, merged or
        // streamed.
        if (adapter == null) {
            return;
        }
        if (message.getType() != 3 && message.getType() != 6 && message.getType() != 5 && message.getType() != 4) {
            if (adapter.getData() == null) {
                adapter.setData(new ArrayList<>());
            }
            // The first message needs no merge check.
            if (adapter.getData().size() == 0) {
                adapter.getData().add(message);
                adapter.notifyItemInserted(adapter.getData().size() - 1);
                scrollToBottom();
            } else {
                ChatMessage last = adapter.getData().get(adapter.getData().size() - 1);
                int lastIndex = adapter.getData().indexOf(last);
                // Same role and requestId means a further piece of the reply already at the end of
                // the list.
                if (last.getRole() == message.getRole() && last.getRequestId().equals(message.getRequestId())) {
                    // A finished piece replaces an unfinished last message and redraws all rows;
                    // if the last one is already finished the piece is ignored.
                    if (message.getSendState() == 1) {
                        if (last.getSendState() != 1) {
                            adapter.getData().set(lastIndex, message);
                            adapter.notifyDataSetChanged();
                            scrollToBottomOnLayout();
                        }
                    } else if (binding.messageList.getLayoutManager() != null && last.getSendState() != 1) {
                        final View itemView = binding.messageList.getLayoutManager().findViewByPosition(lastIndex);
                        if (itemView != null) {
                            // Screen positions are captured now and reused by the listener on each
                            // layout change.
                            int[] viewPos = new int[2];
                            itemView.getLocationOnScreen(viewPos);
                            int[] inputPos = new int[2];
                            binding.inputLayout.inputContainer.getLocationOnScreen(inputPos);
                            final StreamPrinterView printerView = itemView.findViewById(ResourceIds.stream_printer_view);
                            printerView.appendText(message.getContent());
                            printerView.setPrinterListener(new StreamPrinterView.PrinterListener() {
                                @Override
                                public void onLayoutChanged() {
                                    ConstraintLayout.LayoutParams params =
                                            (ConstraintLayout.LayoutParams) getBinding(AiChatActivity.this).actionButton.getLayoutParams();
                                    params.leftMargin = printerView.getRight() + DeviceUtils.dpToPx(AiChatActivity.this, 78.0f);
                                    // With the input top at y=1800 and the item top at 1000 with
                                    // height 500, this is 300 plus 24dp; any result at or below
                                    // 24dp is raised to 24dp.
                                    int bottomMargin = inputPos[1] - viewPos[1] - itemView.getMeasuredHeight() + DeviceUtils.dpToPx(AiChatActivity.this, 24.0f);
                                    if (bottomMargin > DeviceUtils.dpToPx(AiChatActivity.this, 24.0f)) {
                                        params.bottomMargin = bottomMargin;
                                    } else {
                                        params.bottomMargin = DeviceUtils.dpToPx(AiChatActivity.this, 24.0f);
                                    }
                                    getBinding(AiChatActivity.this).actionButton.setLayoutParams(params);
                                    requestScrollToBottom(AiChatActivity.this);
                                }
                            });
                        }
                    }
                } else {
                    // A different role or requestId starts a new row; for roles other than 0 the
                    // recycled view pool is emptied first, so the row is not bound to a recycled
                    // view.
                    if (message.getRole() == 0) {
                        adapter.getData().add(message);
                        adapter.notifyItemInserted(adapter.getData().size() - 1);
                    } else {
                        binding.messageList.getRecycledViewPool().clear();
                        adapter.getData().add(message);
                        adapter.notifyItemInserted(adapter.getData().size() - 1);
                    }
                    scrollToBottom();
                }
            }
            return;
        }
        // Types 3 to 6 hide the action button and drop the last message when it never finished; a
        // finished last message stays. The list must hold at least one message here.
        binding.actionButton.setVisibility(View.GONE);
        ChatMessage last = adapter.getData().get(adapter.getData().size() - 1);
        int lastIndex = adapter.getData().indexOf(last);
        if (last.getSendState() != 1) {
            adapter.getData().remove(lastIndex);
            adapter.notifyItemRemoved(lastIndex);
        }
    }

    /**
     * 消息列表整体刷新回调
     */
    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onMessagesLoaded(List<ChatMessage> messages) {
        // The loaded list replaces the adapter's data; an empty list still refreshes and scrolls
        // but skips the printer hook.
        if (adapter != null) {
            adapter.setData(messages);
            adapter.notifyDataSetChanged();
            // An empty list has no last message.
            ChatMessage last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            scrollToBottom();
            // An unfinished last message sets printing state 1 and, when its row is on screen,
            // hooks the printer so the action button follows the growing text.
            if (last != null && last.getSendState() != 1) {
                viewModel.setPrintingState(1);
                if (binding.messageList.getLayoutManager() != null) {
                    View lastView = binding.messageList.getLayoutManager()
                            .findViewByPosition(messages.size() - 1);
                    if (lastView != null) {
                        final View view = lastView;
                        int[] viewPos = new int[2];
                        view.getLocationOnScreen(viewPos);
                        int[] inputPos = new int[2];
                        binding.inputLayout.inputContainer.getLocationOnScreen(inputPos);
                        final StreamPrinterView printerView = view.findViewById(ResourceIds.stream_printer_view);
                        printerView.setPrinterListener(new StreamPrinterView.PrinterListener() {
                            @Override
                            public void onLayoutChanged() {
                                ConstraintLayout.LayoutParams params =
                                        (ConstraintLayout.LayoutParams) getBinding(AiChatActivity.this).actionButton.getLayoutParams();
                                params.leftMargin = printerView.getRight() + DeviceUtils.dpToPx(AiChatActivity.this, 78.0f);
                                int bottomMargin = inputPos[1] - viewPos[1] - view.getMeasuredHeight() + DeviceUtils.dpToPx(AiChatActivity.this, 24.0f);
                                if (bottomMargin > DeviceUtils.dpToPx(AiChatActivity.this, 24.0f)) {
                                    params.bottomMargin = bottomMargin;
                                } else {
                                    params.bottomMargin = DeviceUtils.dpToPx(AiChatActivity.this, 24.0f);
                                }
                                getBinding(AiChatActivity.this).actionButton.setLayoutParams(params);
                                requestScrollToBottom(AiChatActivity.this);
                            }
                        });
                    }
                }
            }
        }
        // Runs even when there is no adapter.
        applyPendingInput();
    }

    /**
     * 机器人信息变更后刷新标题与头像
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void setupPendingAndRefresh() {
        // Marks the chat changed so back returns RESULT_OK, reloads robot data, and redraws rows
        // with the new icon and name.
        chatChanged = true;
        loadRobotInfo();
        updateTitle();
        if (adapter != null) {
            adapter.setImageUrl(chatKey);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 新消息加入聊天
     */
    @Override
    public void onMessageSent(ChatMessage message) {
        // Inserted first, then counted towards the robot's last use.
        insertMessage(message);
        markEdited(message);
    }

    /**
     * 记录聊天有变更并更新机器人的最近使用时间
     */
    public final void markEdited(ChatMessage message) {
        // Roles 0 and 4 are not counted; any other role marks the chat changed and stores the
        // message time as the robot's last use.
        boolean shouldMark = message.getRole() != 4 && message.getRole() != 0;
        if (shouldMark) {
            chatChanged = true;
            chatHelper.updateLastUse(
                    Long.parseLong(robotId), robotType,
                    message.getTimestamp());
        }
    }

    /**
     * 语音识别结果回调
     */
    @Override
    public void onVoiceResult(String text, int state) {
        // State 3 leaves voice mode and opens the keyboard. State 1 is a final result: blank text
        // shows the no-text notice, one trimmed character (" a ") the too-short notice, longer
        // text is sent through the send button. State 2 puts the text in the box for editing,
        // cursor at the end. Other states only sync the text bar with the overlay.
        if (state == 3) {
            exitVoiceMode();
            viewModel.showKeyboard(binding.inputLayout.inputEdit);
        } else {
            if (state == 1) {
                TrackerManager.trackUiEvent(
                        "ScanTracker", "02011303", "",
                        "", "", new HashMap<>());
                if (!TextUtils.isEmpty(text) && text.trim().length() != 0) {
                    if (text.trim().length() == 1) {
                        viewModel.navigateTo(this, getString(StringRes.voice_too_short));
                    } else {
                        binding.inputLayout.inputEdit.setText(text);
                        binding.inputLayout.sendButton.performClick();
                    }
                } else {
                    viewModel.navigateTo(this, getString(StringRes.voice_no_text));
                }
            } else if (state == 2) {
                TrackerManager.trackUiEvent(
                        "ScanTracker", "02011303", "",
                        "", "", new HashMap<>());
                exitVoiceMode();
                binding.inputLayout.inputEdit.setText(text);
                if (!TextUtils.isEmpty(text)) {
                    binding.inputLayout.inputEdit.setSelection(text.length());
                }
                viewModel.showKeyboard(binding.inputLayout.inputEdit);
            } else if (audioOverlay.isShowing()) {
                enterVoiceMode();
            } else {
                exitVoiceMode();
            }
        }
    }

    /**
     * 插入一条新消息
     */
    public final void insertMessage(ChatMessage message) {
        // Adds to the end and scrolls; only role 1 messages clear the input box.
        if (adapter == null) return;
        if (adapter.getData() == null) {
            adapter.setData(new ArrayList<>());
        }
        adapter.getData().add(message);
        adapter.notifyItemInserted(adapter.getData().size() - 1);
        scrollToBottom();
        if (message.getRole() == 1) {
            binding.inputLayout.inputEdit.setText("");
        }
    }

    public final void init() {
        // Called from onCreate, from a send on an empty list, and after a 10010 result with a uid.
        if (!TextUtils.isEmpty(robotId)) {
            viewModel.loadChat(this, robotId, robotType);
        }
    }

    @Override
    public void showAudioTip() {
        viewModel.navigateTo(this, getString(StringRes.audio_tip));
    }

    /**
     * 消息菜单项选中回调
     */
    @Override
    public void onMenuItemSelected(View anchor, ChatMessage message, int position, int menuAction) {
        // Ignored while not ready or in select mode. Action 0 copies, 1 shares the message with
        // its pair, 2 enters select mode, 3 reports the text, 4 sends the text again; other values
        // do nothing.
        if (!viewModel.isReady() || selectMode) return;
        switch (menuAction) {
            case 0:
                copyToClipboard(message.getContent());
                break;
            case 1:
                selectMessageWithNeighbors(position);
                break;
            case 2:
                enterSelectMode(position);
                break;
            case 3:
                submitFeedback(message.getContent());
                break;
            case 4:
                fillInput(message.getContent());
                break;
        }
    }

    /**
     * 音频状态变更回调
     */
    @Override
    public void onRequestDone() {
        // Re-syncs the audio button with readiness once a request ends.
        if (audioOverlay != null) {
            audioOverlay.setAudioButtonEnable(viewModel.isReady());
        }
    }

    /**
     * 在消息旁定位操作按钮
     */
    @Override
    public void onExtraAction(View anchor, ChatMessage message, int position, int actionId, int marginStart) {
        // Places the action button beside the anchor, with its bottom margin worked out like the
        // streaming case and never below 24dp.
        int[] anchorPos = new int[2];
        anchor.getLocationOnScreen(anchorPos);
        int[] inputPos = new int[2];
        binding.inputLayout.inputContainer.getLocationOnScreen(inputPos);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.actionButton.getLayoutParams();
        params.leftMargin = marginStart;
        int bottomMargin = inputPos[1] - anchorPos[1] - anchor.getMeasuredHeight()
                + DeviceUtils.dpToPx(this, 24.0f);
        if (bottomMargin > DeviceUtils.dpToPx(this, 24.0f)) {
            params.bottomMargin = bottomMargin;
        } else {
            params.bottomMargin = DeviceUtils.dpToPx(this, 24.0f);
        }
        binding.actionButton.setLayoutParams(params);
        // actionId is used as a visibility value: 0, which is View.VISIBLE, shows the button after
        // 500 ms and binds it to this message; any other value, e.g. View.GONE, is applied at once
        // and keeps the old click listener.
        if (actionId == 0) {
            viewModel.getHandler().postDelayed(
                    () -> AiChatActivity.this.setBottomViewVisibility(actionId), 500L);
            binding.actionButton.setOnClickListener(view -> onMenuItemClick(anchor, message, position, view));
        } else {
            binding.actionButton.setVisibility(actionId);
        }
    }

    /**
     * 加载状态变更回调
     */
    @Override
    public void onStateChanged(int loadingState) {
        // While the overlay shows it gets the state; otherwise 0 starts the inline loading view
        // and any other value stops and hides it.
        if (audioOverlay != null && audioOverlay.isShowing()) {
            audioOverlay.setLoadingState(loadingState);
        } else if (loadingState == 0) {
            binding.inputLayout.loadingView.setVisibility(View.VISIBLE);
            binding.inputLayout.loadingView.startLoading();
        } else {
            binding.inputLayout.loadingView.stopLoading();
            binding.inputLayout.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * 处理请求码 10010 的返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 10010, a non-empty uid reloads the chat; otherwise this screen closes and
        // the tab host opens at the chat tab with NEW_TASK and CLEAR_TOP.
        if (requestCode == 10010) {
            if (!TextUtils.isEmpty(AccountManager.getUid())) {
                init();
                return;
            }
            finish();
            Intent intent = new Intent(this, TabHostActivity.class);
            intent.putExtra("destination", ResourceIds.chat_tab);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * 返回键回调（退出选择模式、保存草稿、跳转到首页）
     */
    @Override
    public void onBackPressed() {
        // A visible selection bar means select mode, and back then only leaves it.
        if (binding.selectActionBar.getVisibility() == View.VISIBLE) {
            exitSelectMode();
            return;
        }
        // The draft is saved untrimmed on every real exit.
        viewModel.saveDraft(binding.inputLayout.inputEdit.getText().toString());
        if (chatChanged) {
            setResult(RESULT_OK);
        }
        // If no tab host is in the activity stack one is opened at the chat tab, through the
        // assistant service when it is running.
        if (!ActivityStack.containsActivity(this, TabHostActivity.class)) {
            Intent intent = new Intent(this, TabHostActivity.class);
            intent.putExtra("destination", ResourceIds.chat_tab);
            if (AssistantService.isRunning(this)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AssistantService.getInstance().launchIntent(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        finish();
    }

    /**
     * Activity 创建回调
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before any view setup below.
        binding = ActivityAiChatBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        viewModel = new ViewModelProvider(this).get(ChatDataViewModel.class);
        // The listener is set before init, so the load callbacks reach this screen.
        viewModel.setMessageListener(this);
        chatHelper = new RobotRepository(this);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Any other open chat screen is finished before this one registers, leaving one instance
        // in the stack.
        ActivityStack.getInstance().finishActivitiesOf(AiChatActivity.class);
        ActivityStack.getInstance().register(this);
        // Registered during onCreate, before the activity is started, as launchers require.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> AiChatActivity.this.onPermissionResult(granted));
        audioOverlay = new ChatAudioInputOverlay(this);
        audioOverlay.setChatAudioPanelListener(this);
        setupStatusBar();
        // Order matters: readIntentExtras needs chatHelper, initTopBar needs the view model and
        // robotInfo, setupRecyclerView needs chatKey, and the adapter must exist before init's
        // results arrive.
        readIntentExtras();
        initTopBar();
        setupRecyclerView();
        init();
        setupInputText();
        bindListeners();
        registerActivityResult();
    }

    /**
     * Activity 销毁回调
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the capsule only when needVoice started it.
        if (needVoice) {
            binding.inputLayout.voiceCapsule.stopListening();
        }
        viewModel.release();
        resetPrinting();
        // Passing null removes this screen as the registered listener.
        ChatListenerRegistry.register(this, null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Activity 恢复回调
     */
    @Override
    public void onResume() {
        super.onResume();
        // Lets a showing overlay pick up where it was after the screen returns.
        if (audioOverlay.isShowing()) {
            audioOverlay.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 字数统计事件回调（在主线程执行）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateChatWordCount(WordCountEvent event) {
        // Only the update action counts. A pending refresh from a reply runs one quota check, and
        // then the counter shows the view model's count.
        if (event.getAction().equals("MESSAGE_ON_CHAT_WORD_COUNT_UPDATE")) {
            if (needRefreshCount) {
                viewModel.checkQuota(AiChatActivity.this);
                needRefreshCount = false;
            }
            updateWordCount(viewModel.getWordCount());
        }
    }

    /**
     * 文本动作回调
     */
    @Override
    public void onTextActionClicked(TextView view, SelectionInfo info, int startY, int state) {
        // State 1 tracks a new selection unless it is at the same position; 4 posts the hide
        // without delay; 8 cancels a pending hide.
        switch (state) {
            case 1:
                if (startY != printingPosition) {
                    printingView = view;
                    printingMessage = info;
                    printingPosition = startY;
                }
                break;
            case 4:
                postPendingRunnable();
                break;
            case 8:
                cancelPending();
                break;
        }
    }

    /**
     * 切换消息选中状态
     */
    @Override
    public void onLongPress(View view, ChatMessage message, int position) {
        // Toggles one message and adjusts the count; the payload lets the adapter redraw only the
        // selection state.
        if (message.isSelected()) {
            adapter.getData().get(position).setSelected(false);
            --selectedCount;
        } else {
            adapter.getData().get(position).setSelected(true);
            ++selectedCount;
        }
        adapter.notifyItemChanged(position, "chat_payload_select");
    }

    /**
     * 消息就绪回调
     */
    @Override
    public void onReplyReceived(ChatMessage message) {
        // Replies are dropped while the chat is not active. Replies with sendState other than 2
        // re-sync the audio button and request a word count, arming needRefreshCount for the next
        // count event.
        if (viewModel.isChatActive()) {
            appendMessage(message);
            markEdited(message);
            if (message.getSendState() != 2) {
                audioOverlay.setAudioButtonEnable(viewModel.isReady());
                needRefreshCount = true;
                viewModel.requestWordCount();
            }
        }
    }
}
