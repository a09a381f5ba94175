/*
 * Shows a full-screen overlay that sends gathered text over a suggestion channel and receives two
 * streamed replies: a topic suggestion, which is printed live, and a refined version of the text.
 * The GatherData arrives as JSON in the intent. The channel is connected, both requests are sent,
 * and each callback is posted to the main thread and routed by its type string. The refined text
 * is saved as soon as its stream ends, but the suggestion is saved only once both streams have
 * ended. This is coordinated through the shared flags isSuggestEnd, isRefiningEnd and
 * haveSaveSuggest. Closing while isRequestIng is set asks for confirmation, and isCancel then
 * drops any messages that arrive later.
 */
package com.velsatro.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velsatro.base.overlay.LifecycleOverlay;
import com.velsatro.base.widget.DialogOverlay;
import com.velsatro.widget.StreamPrinterView;
import com.velsatro.base.widget.ToastUtils;
import com.velsatro.chat.databinding.DialogChatTopicBinding;
import com.velsatro.chat.model.ConfigData;
import com.velsatro.chat.model.GatherData;
import com.velsatro.chat.model.SuggestData;
import com.velsatro.chat.model.TopicReceiveData;

import java.util.concurrent.CompletableFuture;

import api.ChatSuggestApi;

import service.ChatTopicService;
import service.ChatGatherService;

public class ChatTopicOverlay extends LifecycleOverlay {
    private static final String TAG = "ChatTopicOverlay";
    private RelativeLayout mRlRoot;
    private DialogChatTopicBinding mBinding;
    private ChatGatherService mChatGatherService;
    private GatherData mGatherData;
    private DialogOverlay mDialogOverlay;
    private ChatSuggestApi mSuggestApi;
    /**
     * True from sending the two requests until both streams end. While it is true, closing the
     * overlay asks for confirmation first.
     */
    private boolean isRequestIng;
    /**
     * Set when the user confirms closing mid-request, so handleTopic ignores any chunks that
     * arrive afterwards.
     */
    private boolean isCancel;
    /**
     * Accumulates every refining chunk; it is reset to empty just before the requests are sent.
     */
    private String mTopicRefining;
    private String mTopicSuggest;
    /**
     * Mode of the latest suggestion chunk. A value of 1 keeps the suggestion from being saved.
     */
    private int mTopicSuggestMode;
    /**
     * Bound to the main looper, so channel callbacks update views and the flags from the UI
     * thread.
     */
    private Handler mHandler;
    private boolean isSuggestEnd; // topicSuggestion end
    private boolean isRefiningEnd; // topicRefining end
    private boolean haveSaveSuggest;  // 已经保存过suggest
    private ChatTopicService mChatTopicService;

    public ChatTopicOverlay(Context context) {
        super(context);
    }

    private RelativeLayout createRootView() {
        // The root fills the overlay; its padding insets the dialog content, and a tap on the root
        // itself closes the overlay.
        RelativeLayout root = new RelativeLayout(getContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        root.setBackgroundColor(Color.parseColor("#99000000"));
        root.setPadding(dip2px(20), dip2px(85), dip2px(20), dip2px(85));
        return root;
    }

    private void failFinish() {
        // The overlay closes at once, and the fail path runs on the common fork-join pool so it
        // does not hold up the UI thread.
        finish();
        CompletableFuture.supplyAsync(() -> {
            mChatGatherService.backOnFail(getContext(), mGatherData);
            return null;
        });
    }

    private void finishAndBack() {
        if (isRequestIng) {
            // Shown only while both replies are still pending. Cancel just dismisses the dialog,
            // and confirm marks the run cancelled before closing.
            mDialogOverlay = new DialogOverlay(getContext()).setNegativeStyle(1).setNegativeText("取消").setPositiveText("确认关闭").setPositiveStyle(2).setMessageStyle(2)
                    .setMessage("话题生成中，关闭窗口将丢失本次结果。确认关闭吗？")
                    .setNegativeListener(v -> mDialogOverlay.dismiss())
                    .setPositiveListener(v -> {
                        mDialogOverlay.dismiss();
                        isCancel = true;
                        finishTopicOverlay();
                    }).show();
        } else {
            finishTopicOverlay();
        }
    }

    private void finishTopicOverlay() {
        finish();
        CompletableFuture.supplyAsync(() -> {
            // The true flag is passed to backToGather on every normal close, whether or not the
            // results were saved.
            mChatGatherService.backToGather(getContext(), mGatherData, true);
            return null;
        });
    }

    private void initData() {
        if (getIntent() != null) {
            String topicData = getIntent().getStringExtra("topicData");
            // Without an intent, mGatherData stays null, and the start-up chain then routes to
            // failFinish.
            mGatherData = new Gson().fromJson(topicData, GatherData.class);
        }
    }

    private CompletableFuture<Void> initSocket() {
        try {
            // The listener must be set before connect so that no callback is missed. Config and
            // suggest events are ignored; only errors and topic events are acted on.
            mSuggestApi.setListener(new ChatSuggestApi.SuggestListener() {
                @Override
                public void onError(int errCode, String errMsg) {
                    if (mHandler != null) {
                        mHandler.post(() -> showError(errMsg));
                    }
                }

                private void showError(String errMsg) {
                    ToastUtils.showToast(getContext(), errMsg);
                }

                @Override
                public void onConfig(ConfigData config) {

                }

                @Override
                public void onSuggest(SuggestData suggest, boolean isEnd) {

                }

                @Override
                public void onTopic(TopicReceiveData topicReceiveData, boolean isEnd, String type) {
                    if (mHandler != null) {
                        mHandler.post(() -> handleTopic(type, topicReceiveData, isEnd));
                    }
                }

                private void handleTopic(String type, TopicReceiveData topicReceiveData, boolean isEnd) {
                    if (isCancel) return;
                    // Only the exact type "topicSuggestion" is treated as the suggestion stream;
                    // every other type is taken as refining data.
                    if ("topicSuggestion".equals(type)) {
                        // 显示话题
                        updateShowSuggest(topicReceiveData, isEnd);
                    } else {
                        // 更新话题细化的数据
                        updateRefiningData(topicReceiveData, isEnd);
                    }
                }
            });
            // If setting up throws, the caller gets an already-failed future, so the same
            // exceptionally handler shows the connection toast.
            return mSuggestApi.connect();
        } catch (Exception e) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            future.completeExceptionally(new Exception("init ai channel fail"));
            return future;
        }
    }

    private void updateWindowLayoutParams() {
        WindowManager.LayoutParams params = getWindowLayoutParams();
        // Sizes the overlay to the full screen with a light dim, set on the params object returned
        // by getWindowLayoutParams.
        params.height = getScreenHeight();
        params.width = getScreenWidth();
        params.dimAmount = 0.2f;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The API, services and handler are created before any view listener or callback can use
        // them.
        mSuggestApi = new ChatSuggestApi(getContext());
        mChatGatherService = new ChatGatherService(getContext());
        mChatTopicService = new ChatTopicService(getContext());
        mHandler = new Handler(Looper.getMainLooper());

        mRlRoot = createRootView();
        mBinding = DialogChatTopicBinding.inflateDefault(getLayoutInflater());
        mRlRoot.addView(mBinding.getRoot());
        setContentView(mRlRoot);
        updateWindowLayoutParams();
        // init view
        mRlRoot.setOnClickListener(v -> finishAndBack());
        mBinding.icon.setOnClickListener(v -> finishAndBack());
        // An empty click listener makes the dialog body consume taps, so a tap inside it does not
        // reach the root's close handler.
        mBinding.getRoot().setOnClickListener(v -> {
        });
        mBinding.printerView.setPrinterListener(new StreamPrinterView.PrinterListener() {
            @Override
            public void onPrintStart() {
                if (mBinding.printerView.getTextView() != null) {
                    // Keeps the newest printed line in view by scrolling after every text change.
                    mBinding.printerView.getTextView().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            scrollToBottom(mBinding.printerView.getTextView());
                        }

                        private void scrollToBottom(final TextView textView) {
                            int offset = 0;
                            if (!TextUtils.isEmpty(textView.getText()) && textView.getLineCount() > 0) {
                                // Scrolls by the full text height minus the visible height, never
                                // below zero. For example, text ending at 600px in a 400px view
                                // scrolls by 200; a short text gives 0.
                                offset = Math.max(0, textView.getLayout().getLineTop(textView.getLineCount()) - textView.getHeight());
                            }
                            textView.scrollTo(0, offset);
                        }
                    });
                }
            }
        });

        // start init
        initData();
        CompletableFuture<Void> initForTopic = initSocket().thenCompose(v -> {
            // Missing or blank gathered content closes the overlay through the fail path without
            // sending anything.
            if (mGatherData == null || TextUtils.isEmpty(mGatherData.getGatherContent())) {
                failFinish();
            } else {
                isRequestIng = true;
                mTopicSuggest = "";
                mTopicRefining = "";
                // Both requests carry the same content; their replies are told apart only by the
                // type string in onTopic.
                mSuggestApi.sendTopicSuggest(mGatherData.getGatherContent());
                mSuggestApi.sendTopicRefining(mGatherData.getGatherContent());
            }
            return new CompletableFuture<>();
        });

        // Reached when the connect future fails or the compose step throws; the toast is posted
        // because this may run off the main thread.
        initForTopic.exceptionally((e) -> {
            mHandler.post(() -> {
                ToastUtils.showToast(getContext(), "连接失败,请稍候再试");
            });
            return null;
        });
    }

    private void updateRefiningData(TopicReceiveData topicReceiveData, boolean isEnd) {
        // Chunks are appended in arrival order.
        mTopicRefining += topicReceiveData.getContent();
        if (isEnd) {
            isRefiningEnd = true;
            // 细化数据根据结束标志来保存
            if (topicReceiveData.getMode() != 1) {
                mGatherData.setGatherRefiningContent(mTopicRefining);
                mChatTopicService.saveGatherData(mGatherData);
            }
            // Covers the case where the suggestion ended first. For example, suggestion end
            // arrives with isRefiningEnd false and nothing is saved; the later refining end then
            // sees isSuggestEnd and saves the suggestion once.
            if (isSuggestEnd && !haveSaveSuggest) { // 有可能refiner比topic后返回
                saveTopicSuggest();
            }
        }
        if (isSuggestEnd && isRefiningEnd) {
            isRequestIng = false;
        }
    }

    private void updateShowSuggest(TopicReceiveData topicReceiveData, boolean isEnd) {
        mTopicSuggestMode = topicReceiveData.getMode();
        // An empty buffer means this is the first chunk: it starts printing unless it is already
        // the last one. Later chunks are appended to the buffer and passed to the printer.
        if (TextUtils.isEmpty(mTopicSuggest)) {
            mTopicSuggest = topicReceiveData.getContent();
            if (isEnd) {
                isSuggestEnd = true;
                // In mode 1 the final chunk replaces everything gathered so far.
                if (mTopicSuggestMode == 1) {
                    mTopicSuggest = topicReceiveData.getContent();
                }
                // Saves only if refining already ended; otherwise updateRefiningData saves the
                // suggestion when refining ends.
                if (isRefiningEnd) {
                    saveTopicSuggest();
                }
            } else {
                startShowSuggest();
            }
        } else {
            mTopicSuggest += topicReceiveData.getContent();
            if (isEnd) {
                isSuggestEnd = true;
                if (mTopicSuggestMode == 1) {
                    mTopicSuggest = topicReceiveData.getContent();
                }
                if (isRefiningEnd) {
                    saveTopicSuggest();
                }
            } else {
                // The final chunk is not appended to the printer; saveTopicSuggest later shows the
                // full buffer instead.
                mBinding.printerView.appendText(topicReceiveData.getContent());
            }
        }
        if (isSuggestEnd && isRefiningEnd) {
            isRequestIng = false;
        }
    }

    private void startShowSuggest() {
        mBinding.contentView.setVisibility(View.GONE);
        mBinding.printerView.setVisibility(View.VISIBLE);
        mBinding.printerView.startPrinting(mTopicSuggest);
    }

    // 需要同时满足 suggest 和 refiner 结束才保存
    private void saveTopicSuggest() {
        // Marked before saving so the refining path cannot save a second time. The full text is
        // shown even in mode 1, when nothing is stored.
        haveSaveSuggest = true;
        mBinding.printerView.showFullText(mTopicSuggest);
        if (mTopicSuggestMode != 1) {
            mGatherData.setTopicSuggest(mTopicSuggest);
            mGatherData.setTopics(mChatTopicService.parseTopics(mTopicSuggest)); // 解析新数据
            mGatherData.setBackTabType("topic");
            // Stored only when parsing the suggestion yields non-empty topics.
            if (!TextUtils.isEmpty(mGatherData.getTopics())) {
                mChatTopicService.saveGatherData(mGatherData);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the channel; a chunk already posted to the handler can still run after this.
        if (mSuggestApi != null) {
            mSuggestApi.close();
        }
    }
}
