package chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.suggest.ChatMessageCollector;
import app.suggest.ChatTopicHelper;

import chat.model.GatherData;

import com.google.android.accessibility.talkback.databinding.OverlayChatGatherBinding;
import com.google.gson.Gson;

import java.util.concurrent.CompletableFuture;

import com.velsatro.base.overlay.LifecycleOverlay;

/**
 * Overlay shown while chat messages are collected; tapping the message text cancels, and every
 * path ends by finishing the overlay and handing the gather data back through ChatTopicHelper on a
 * background thread.
 */
public class ChatGatherMessageOverlay extends LifecycleOverlay {
    private OverlayChatGatherBinding mBinding;
    private ChatTopicHelper mChatGatherService;
    private Handler mHandler;
    private ChatMessageCollector mChatMessageService;
    private GatherData mGatherData;
    private boolean isCancel;

    public ChatGatherMessageOverlay(Context context) {
        super(context);
    }

    /**
     * Pauses the collector before finishing so a late onCollected is also dropped by the isCancel
     * check.
     */
    private void cancel() {
        isCancel = true;
        mChatMessageService.setPaused(true);
        finishGather();
    }

    /**
     * Once cancelled, failure callbacks are ignored so the cancel path stays the only hand-off.
     */
    private void setFailAction() {
        if (isCancel) return;
        finish();
        CompletableFuture.supplyAsync(() -> {
            // mGatherData may still be null here when the intent or JSON was missing.
            mChatGatherService.gatherAndJump(getContext(), mGatherData);
            return null;
        });
    }

    private void initData() {
        if (getIntent() == null) {
            setFailAction();
            return;
        }
        String analyzerData = getIntent().getStringExtra("analyzerData");
        // Gson returns null for a null or empty string, which is treated as a failure below.
        mGatherData = new Gson().fromJson(analyzerData, GatherData.class);
        if (mGatherData == null) {
            setFailAction();
            return;
        }
        // The 500 ms delay gives the overlay time to show before collection starts.
        mHandler.postDelayed(() -> startAnalyzer(), 500);
    }

    private void startAnalyzer() {
        mChatMessageService.gatherIfReady(mGatherData, new ChatMessageCollector.CollectCallback() {
            @Override
            public void onFailure() {
                setFailAction();
            }

            @Override
            public void onMessagesReady(String message) {
                // A result that arrives after cancel is dropped; cancel has already called
                // finishGather.
                if (isCancel) return;
                // An empty result is not saved, but the flow still finishes normally.
                if (!TextUtils.isEmpty(message)) {
                    mGatherData.setGatherContent(message);
                    mChatMessageService.saveGatherInfo(mGatherData);
                }
                finishGather();
            }
        });
    }

    private void finishGather() {
        finish();
        CompletableFuture.supplyAsync(() -> {
            // The "analyzer" back-tab type is set only on a completed collection, not on cancel.
            if (!isCancel) mGatherData.setBackTabType("analyzer");
            mChatGatherService.gatherAndJumpFlag(getContext(), mGatherData, true);
            return null;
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
        // Both helpers must exist before initData, which may call setFailAction straight away.
        mChatGatherService = new ChatTopicHelper(getContext());
        mChatMessageService = new ChatMessageCollector(getContext());
        mChatMessageService.setPaused(false);
        mHandler = new Handler(Looper.getMainLooper());
        mBinding = OverlayChatGatherBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        updateWindowLayoutParams();
        isCancel = false;
        mBinding.messageText.setOnClickListener(v -> cancel());
        mBinding.loadingView.startLoading();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBinding.loadingView.stopLoading();
    }
}
