package chat;

import app.accessibility.StringUtils;
import app.accessibility.UiAnalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.suggest.ChatTopicHelper;

import chat.model.GatherData;

import com.google.android.accessibility.talkback.databinding.OverlayChatGatherBinding;
import com.google.gson.Gson;
import com.velsatro.rpa.model.ElementInfo;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.velsatro.base.overlay.LifecycleOverlay;

/**
 * Overlay that analyzes the current screen, opens the chat app shortcut and reads its topic text;
 * a tap cancels with the options variant of the jump.
 */
public class ChatGatherOverlay extends LifecycleOverlay {
    private OverlayChatGatherBinding mBinding;
    private ChatTopicHelper mChatGatherService;
    private Handler mHandler;
    private GatherData mGatherData;
    private WeChatShortcutHelper mChatShortcut;
    private boolean isCancel;

    public ChatGatherOverlay(Context context) {
        super(context);
    }

    /**
     * isCancel is set before finish so callbacks already in flight return early.
     */
    private void cancel() {
        isCancel = true;
        finish();
        CompletableFuture.supplyAsync(() -> {
            mChatGatherService.gatherAndJumpWithOptions(getContext(), mGatherData, true, true);
            return null;
        });
    }

    /**
     * Skipped after cancel so the two hand-offs never both run.
     */
    private void setFailAction() {
        if (isCancel) return;
        finish();
        CompletableFuture.supplyAsync(() -> {
            mChatGatherService.gatherAndJump(getContext(), mGatherData);
            return null;
        });
    }

    private void startAnalyzer() {
        // Without an analyzer instance or an intent there is nothing to analyze, so the fallback
        // jump runs at once.
        if (UiAnalyzer.getInstance() == null || getIntent() == null) {
            setFailAction();
            return;
        }
        String topicData = getIntent().getStringExtra("topicData");
        mGatherData = new Gson().fromJson(topicData, GatherData.class);
        if (mGatherData == null) {
            setFailAction();
            return;
        }
        // The callback runs when the analysis completes, possibly off the main thread; a result
        // without "jumpResult" leaves the overlay open with no further action.
        UiAnalyzer.getInstance().analyzeAlt().whenComplete((jsonObject, throwable) -> {
            if (isCancel) return;
            // A failed analysis falls back to the plain jump.
            if (throwable != null || jsonObject == null) {
                setFailAction();
                return;
            }
            if (jsonObject.get("jumpResult") != null) {
                boolean jumpResult = jsonObject.get("jumpResult").getAsBoolean();
                if (jumpResult) {
                    mChatShortcut.openAppShortcut(mGatherData.getPackageName(),
                            mGatherData.getAppName(), new ElementCallback() {
                        @Override
                        public void onErrorCode(int errorCode) {
                            if (isCancel) return;
                            // Error code 0 is the only success; any other code falls back to the
                            // plain jump.
                            if (errorCode == 0) {
                                String topicText = mChatGatherService.getTopicTextByPackage(mGatherData.getPackageName());
                                // An empty topic counts as failure, so gatherTopicAndJump only
                                // ever receives non-empty content.
                                if (StringUtils.isEmptyString(topicText)) {
                                    setFailAction();
                                } else {
                                    mGatherData.setGatherContent(topicText);
                                    finish();
                                    // Unlike the other paths, this jump runs on the callback
                                    // thread rather than in supplyAsync.
                                    mChatGatherService.gatherTopicAndJump(getContext(), mGatherData);
                                }
                            } else {
                                setFailAction();
                            }
                        }

                        @Override
                        public void onElementsReceived(List<ElementInfo> list) {
                            // Elements delivered after cancel are discarded.
                            if (!isCancel) {
                                mChatGatherService.setElements(list);
                            }
                        }

                    });
                } else {
                    setFailAction();
                }
            }
        });
    }

    @SuppressLint("RtlHardcoded")
    private void updateWindowLayoutParams() {
        WindowManager.LayoutParams params = getWindowLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.RIGHT | Gravity.TOP;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mChatShortcut = new WeChatShortcutHelper(getContext());
        mChatGatherService = new ChatTopicHelper(getContext());
        mBinding = OverlayChatGatherBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        updateWindowLayoutParams();
        // Must be reset before startAnalyzer, whose checks depend on it.
        isCancel = false;
        mBinding.messageText.setOnClickListener(v -> cancel());
        mBinding.loadingView.startLoading();
        startAnalyzer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBinding.loadingView.stopLoading();
    }
}
