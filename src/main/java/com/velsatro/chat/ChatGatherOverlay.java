package com.velsatro.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velsatro.base.overlay.LifecycleOverlay;
import com.velsatro.chat.databinding.OverlayChatGatherBinding;
import com.velsatro.chat.model.GatherData;
import com.velsatro.rpa.model.ElementInfo;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import chatservice.ChatGatherService;

import chatutil.ChatDataReporter;
import chatutil.StringUtil;

/**
 * Loading badge that jumps to the target chat, collects its screen elements and shows the gathered
 * content; every async callback checks isCancel first.
 */
public class ChatGatherOverlay extends LifecycleOverlay {
    private boolean isCancel;
    private OverlayChatGatherBinding mBinding;
    private Handler mHandler;

    private ChatGatherService mChatGatherService;
    private ChatShortcutHelper mChatShortcut;
    private GatherData mGatherData;

    public ChatGatherOverlay(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mChatShortcut = new ChatShortcutHelper(getContext());
        mChatGatherService = new ChatGatherService(getContext());
        mBinding = OverlayChatGatherBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        updateWindowLayoutParams();


        isCancel = false;
        mBinding.textView.setOnClickListener(view -> {
            cancel();
        });

        mBinding.loadingView.startLoading();

        startAnalyzer();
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

    private void cancel() {
        isCancel = true;
        finish();
        CompletableFuture.supplyAsync(() -> {
            mChatGatherService.cancelGather(getContext(), mGatherData, true, true);
            return null;
        });
    }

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

    private void startAnalyzer() {
        if (ChatDataReporter.getInstance() == null || getIntent() == null) {
            setFailAction();
            return;
        }

        String topicData = getIntent().getStringExtra("topicData");
        mGatherData = new Gson().fromJson(topicData, GatherData.class);
        if (mGatherData == null) {
            setFailAction();
            return;
        }
        // The callback may run on a worker thread; the exception argument is ignored, and a
        // missing jumpResult leaves the overlay open with no result.
        CompletableFuture<JsonObject> pc = ChatDataReporter.getInstance().jumpToTarget();
        pc.whenComplete((object, e) -> {
            if (isCancel) {
                return;
            }
            if (object.get("jumpResult") == null) {
                return;
            }
            if (!object.get("jumpResult").getAsBoolean()) {
                setFailAction();
            } else {
                mChatShortcut.collectElements(mGatherData.getPackageName(), mGatherData.getAppName(), new ElementListCallback() {
                    @Override
                    public void onElements(List<ElementInfo> infoList) {
                        if (isCancel) {
                            return;
                        }
                        mChatGatherService.addElements(infoList);
                    }

                    @Override
                    public void onResult(int result) {
                        if (isCancel) {
                            return;
                        }
                        // A result of 0 means collection succeeded; any other code, or no gathered
                        // text, fails.
                        if (result == 0) {
                            String msg = mChatGatherService.getGatheredContent(mGatherData.getPackageName());
                            if (StringUtil.isEmpty(msg)) {
                                setFailAction();
                                return;
                            }
                            mGatherData.setGatherContent(msg);
                            // The overlay is finished before the result is shown, so the two do
                            // not overlap.
                            finish();
                            mChatGatherService.showGatherResult(getContext(), mGatherData);
                        } else {
                            setFailAction();
                        }
                    }
                });
            }
        });
    }
}
