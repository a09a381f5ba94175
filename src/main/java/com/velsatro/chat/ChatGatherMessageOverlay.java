package com.velsatro.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.velsatro.base.overlay.LifecycleOverlay;
import com.velsatro.chat.databinding.OverlayChatGatherBinding;
import com.velsatro.chat.model.GatherData;

import java.util.concurrent.CompletableFuture;

import chatservice.ChatGatherService;
import chatservice.ChatMessageService;

/**
 * Small top-right loading badge that reads the chat messages and then goes back to the chat panel;
 * tapping it cancels.
 */
public class ChatGatherMessageOverlay extends LifecycleOverlay {
    private boolean isCancel;
    private OverlayChatGatherBinding mBinding;
    private Handler mHandler;

    private ChatGatherService mChatGatherService;
    private ChatMessageService mChatMessageService;
    private GatherData mGatherData;

    public ChatGatherMessageOverlay(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mChatGatherService = new ChatGatherService(getContext());
        mChatMessageService = new ChatMessageService(getContext());
        // The service's cancel flag is reset because a cancel from an earlier run would otherwise
        // stop this one.
        mChatMessageService.setCancelled(false);
        mHandler = new Handler(Looper.getMainLooper());
        mBinding = OverlayChatGatherBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        updateWindowLayoutParams();


        isCancel = false;
        mBinding.textView.setOnClickListener(view -> {
            cancel();
        });

        mBinding.loadingView.startLoading();

        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBinding.loadingView.stopLoading();
    }

    @SuppressLint("RtlHardcoded")
    private void updateWindowLayoutParams() {
        WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
    }

    /**
     * isCancel is set before finishGather so the back tab stays unset and later callbacks do
     * nothing.
     */
    private void cancel() {
        isCancel = true;
        mChatMessageService.setCancelled(true);
        finishGather();
    }

    /**
     * After a cancel the failure path is skipped, so a late failure cannot show a second outcome.
     */
    private void setFailAction() {
        if (isCancel) {
            return;
        }
        finish();
        CompletableFuture.supplyAsync(() -> {
            mChatGatherService.onGatherFailed(getContext(), mGatherData);
            return null;
        });
    }

    private void initData() {
        if (getIntent() == null) {
            setFailAction();
            return;
        }
        String param = getIntent().getStringExtra("analyzerData");
        mGatherData = new Gson().fromJson(param, GatherData.class);
        if (mGatherData == null) {
            setFailAction();
            return;
        }
        // The 500 ms delay lets the overlay appear before message analysis starts.
        mHandler.postDelayed(() -> {
            startAnalyzer();
        }, 500);
    }

    // 获取当前聊天记录
    private void startAnalyzer() {
        mChatMessageService.analyzeMessages(mGatherData, new ChatMessageService.AnalyzeCallback() {
            @Override
            public void onSuccess(String result) {
                if (isCancel) {
                    return;
                }
                // An empty result still returns to the panel, but nothing is saved.
                if (!TextUtils.isEmpty(result)) {
                    mGatherData.setGatherContent(result);
                    mChatMessageService.saveGatherData(mGatherData);
                }
                finishGather();
            }

            @Override
            public void onFail() {
                setFailAction();
            }
        });
    }

    private void finishGather() {
        finish();
        CompletableFuture.supplyAsync(() -> {
            if (!isCancel) {
                mGatherData.setBackTabType("analyzer");
            }
            mChatGatherService.backToChatPanel(getContext(), mGatherData, true);
            return null;
        });
    }
}
