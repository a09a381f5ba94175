package chat;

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

import app.chat2.ChatSocketClient;
import app.suggest.ChatTopicHelper;
import app.suggest.ChatTopicManager;
import app.util.DeviceUtils;

import chat.model.ConfigData;
import chat.model.GatherData;
import chat.model.SuggestData;
import chat.model.TopicReceiveData;

import com.google.android.accessibility.talkback.databinding.DialogChatTopicBinding;
import com.google.gson.Gson;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.StreamPrinterView;
import com.velsatro.widget.ToastUtils;

import java.util.concurrent.CompletableFuture;

import com.velsatro.base.overlay.LifecycleOverlay;

/**
 * Full-screen overlay that streams two socket replies for the gathered chat content, a topic
 * suggestion and a refining text, and stores both in the gather record once they have finished.
 */
public class ChatTopicOverlay extends LifecycleOverlay {
    private static final String TAG = "ChatTopicOverlay";
    private RelativeLayout mRlRoot;
    private ChatSocketClient mSuggestApi;

    private DialogChatTopicBinding mBinding;
    private Handler mHandler;

    private ChatTopicHelper mChatGatherService;
    private ChatTopicManager mChatTopicService;
    private GatherData mGatherData;
    private DialogOverlay mDialogOverlay;

    private boolean isCancel;
    private String mTopicSuggest;
    private String mTopicRefining;
    private int mTopicSuggestMode;
    /**
     * The request stays in progress until both the suggest and the refining stream have reported
     * their end; haveSaveSuggest keeps the suggestion from being saved twice.
     */
    private boolean isSuggestEnd = false, isRefiningEnd = false, isRequestIng = false, haveSaveSuggest = false;

    public ChatTopicOverlay(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.mSuggestApi = new ChatSocketClient(getContext());
        this.mChatGatherService = new ChatTopicHelper(getContext());
        this.mChatTopicService = new ChatTopicManager(getContext());
        mHandler = new Handler(Looper.getMainLooper());

        mRlRoot = createRootView();
        mBinding = DialogChatTopicBinding.inflate(getLayoutInflater());
        mRlRoot.addView(mBinding.getRoot());
        setContentView(mRlRoot);

        updateWindowLayoutParams();
        mRlRoot.setOnClickListener(view -> finishAndBack());
        mBinding.imageView.setOnClickListener(view -> finishAndBack());
        // An empty listener consumes clicks on the card so they do not reach the root view, whose
        // click closes the overlay.
        mBinding.getRoot().setOnClickListener(view -> {
        });
        mBinding.printerView.setPrinterListener(new StreamPrinterView.PrinterListener() {
            @Override
            public void onLayoutChanged() {
                if (null != mBinding.printerView.getTextView()) {
                    // A new watcher is attached on every layout change of the printer view, so one
                    // text change can trigger several scroll calls.
                    mBinding.printerView.getTextView().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            scrollToBottom(mBinding.printerView.getTextView());
                        }

                        private void scrollToBottom(final TextView textView) {
                            final int offset;
                            final int scrollAmount;
                            if (!TextUtils.isEmpty(textView.getText())
                                    && textView.getLineCount() > 0) {
                                // The top of the line after the last line gives the full text
                                // height. For example, 12 lines of 40px give 480; in a 300px view
                                // that scrolls by 180.
                                offset = textView.getLayout().getLineTop(textView.getLineCount());
                                scrollAmount = offset - textView.getHeight();
                                if (scrollAmount > 0) {
                                    textView.scrollTo(0, scrollAmount);
                                } else {
                                    textView.scrollTo(0, 0);
                                }
                            } else {
                                textView.scrollTo(0, 0);
                            }
                        }
                    });
                }
            }
        });

        initData();
        // The returned future never completes, so only failures of the connect step or of the code
        // inside thenCompose reach the toast.
        initSocket()
                .thenCompose((unused) -> {
                    // Without gathered content there is nothing to request, so the overlay closes
                    // and the jump runs without topic data.
                    if (mGatherData == null || TextUtils.isEmpty(mGatherData.getGatherContent())) {
                        failFinish();
                    } else {
                        isRequestIng = true;
                        // Both buffers are reset before the two requests are sent, because replies
                        // are appended to them as they arrive.
                        mTopicSuggest = "";
                        mTopicRefining = "";
                        mSuggestApi.sendTopicSuggest(mGatherData.getGatherContent());
                        mSuggestApi.sendTopicRefining(mGatherData.getGatherContent());
                    }
                    return new CompletableFuture<>();
                }).exceptionally(throwable -> {
                    mHandler.post(() -> ToastUtils.showText(getContext(), "连接失败,请稍候再试"));
                    return null;
                });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSuggestApi != null) {
            mSuggestApi.disconnect();
        }
    }

    private RelativeLayout createRootView() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        relativeLayout.setBackgroundColor(Color.parseColor("#99000000"));
        relativeLayout.setPadding(DeviceUtils.dpToPx(getContext(), 20f), DeviceUtils.dpToPx(getContext(), 85f), DeviceUtils.dpToPx(getContext(), 20f), DeviceUtils.dpToPx(getContext(), 85f));
        return relativeLayout;
    }

    private void failFinish() {
        finish();
        // The jump runs off the main thread after finish(), so closing the overlay does not wait
        // on it.
        CompletableFuture.supplyAsync(() -> {
            mChatGatherService.gatherAndJump(getContext(), mGatherData);
            return null;
        });
    }

    private void finishAndBack() {
        // While a request is in progress, a confirmation dialog is shown first, because closing
        // loses the partial result.
        if (isRequestIng) {
            mDialogOverlay = new DialogOverlay(getContext())
                    .setMode(1)
                    .setTitleText("取消")
                    .setSubtitleText("确认关闭")
                    .setMessageAlignment(2)
                    .setContentAlignment(2)
                    .setContentText("话题生成中，关闭窗口将丢失本次结果。确认关闭吗？")
                    .setPrimaryListener(view -> {
                        mDialogOverlay.dismissWithAnimation();
                    })
                    .setSecondaryListener(view -> {
                        mDialogOverlay.dismissWithAnimation();
                        // This flag makes dispatchTopicReceive drop any replies that arrive after
                        // the user confirms closing.
                        isCancel = true;
                        finishTopicOverlay();
                    })
                    .show();
        } else {
            finishTopicOverlay();
        }
    }

    private void finishTopicOverlay() {
        finish();
        CompletableFuture.supplyAsync(() -> {
            mChatGatherService.gatherAndJumpFlag(getContext(), mGatherData, true);
            return null;
        });
    }

    private void initData() {
        if (getIntent() != null) {
            String topicData = getIntent().getStringExtra("topicData");
            Gson gson = new Gson();
            // A missing extra gives null input to fromJson, which yields null, and onCreate then
            // takes the failure path.
            mGatherData = gson.fromJson(topicData, GatherData.class);
        }
    }

    private CompletableFuture<Void> initSocket() {
        try {
            mSuggestApi.setListener(new ChatSocketClient.ChatSocketListener() {
                @Override
                public void onConfigReceived(ConfigData config) {

                }

                @Override
                public void onSuggestReceived(SuggestData suggest, boolean isEnd) {


                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (mHandler != null) {
                        mHandler.post(() -> showToast(errorMessage));
                    }
                }

                @Override
                public void onTopicReceived(TopicReceiveData receive, boolean isEnd, String type) {
                    if (mHandler != null) {
                        // Socket callbacks are posted to the main looper, so all buffer and flag
                        // updates run on one thread.
                        mHandler.post(() -> dispatchTopicReceive(type, receive, isEnd));
                    }

                }

                private void dispatchTopicReceive(String type, TopicReceiveData receive, boolean isEnd) {
                    if (isCancel) {
                        return;
                    }
                    // Any type other than "topicSuggestion" is treated as refining data.
                    if ("topicSuggestion".equals(type)) {
                        updateShowSuggest(receive, isEnd);
                    } else {
                        updateRefiningData(receive, isEnd);
                    }
                }

                private void showToast(final String message) {
                    ToastUtils.showText(getContext(), message);
                }
            });
            return mSuggestApi.connect();
        } catch (Exception e) {
            CompletableFuture<Void> completableFuture = new CompletableFuture<>();
            completableFuture.completeExceptionally(new Exception("init ai channel fail"));
            return completableFuture;
        }
    }

    private void startShowSuggest() {
        mBinding.contentText.setVisibility(View.GONE);
        mBinding.printerView.setVisibility(View.VISIBLE);
        mBinding.printerView.startPrinting(mTopicSuggest);
    }

    private void saveTopicSuggest() {
        haveSaveSuggest = true;
        mBinding.printerView.resetAndSetText(mTopicSuggest);
        // In mode 1 the suggestion is only shown, not stored. Topics are saved only when at least
        // one numbered name was extracted.
        if (mTopicSuggestMode != 1) {
            mGatherData.setTopicSuggest(mTopicSuggest);
            mGatherData.setTopics(mChatTopicService.extractNumberedNames(mTopicSuggest));
            mGatherData.setBackTabType("topic");
            if (!TextUtils.isEmpty(mGatherData.getTopics())) {
                mChatTopicService.saveGather(mGatherData);
            }
        }

    }

    private void updateWindowLayoutParams() {
        WindowManager.LayoutParams windowLayoutParams = getWindowLayoutParams();
        // The window covers the whole screen so the translucent root can dim everything behind the
        // card.
        windowLayoutParams.height = getScreenHeight();
        windowLayoutParams.width = getScreenWidth();
        windowLayoutParams.dimAmount = 0.2f;
    }

    private void updateRefiningData(TopicReceiveData receive, boolean isEnd) {
        mTopicRefining = mTopicRefining + receive.getContent();
        if (isEnd) {
            isRefiningEnd = true;
            // The refining text is stored only when the reply is not in mode 1.
            if (receive.getMode() != 1) {
                mGatherData.setGatherRefiningContent(mTopicRefining);
                mChatTopicService.saveGather(mGatherData);
            }
            // Whichever stream ends last triggers the suggestion save, because the save is only
            // done once both have finished.
            if (isSuggestEnd && !haveSaveSuggest) {
                saveTopicSuggest();
            }
        }
        if (isSuggestEnd && isRefiningEnd) {
            isRequestIng = false;
        }
    }

    private void updateShowSuggest(TopicReceiveData receive, boolean isEnd) {
        // The mode of the latest chunk decides whether saveTopicSuggest stores the result.
        mTopicSuggestMode = receive.getMode();
        // The first chunk starts the printer; later chunks are appended to it. An empty chunk
        // leaves the buffer empty, so the next chunk counts as the first again.
        if (TextUtils.isEmpty(mTopicSuggest)) {
            mTopicSuggest = receive.getContent();
            if (isEnd) {
                isSuggestEnd = true;
                // In mode 1, the final chunk replaces the accumulated text, so it carries the
                // complete suggestion.
                if (mTopicSuggestMode == 1) {
                    mTopicSuggest = receive.getContent();
                }
                if (isRefiningEnd) {
                    saveTopicSuggest();
                }
            } else {
                startShowSuggest();
            }
        } else {
            mTopicSuggest = mTopicSuggest + receive.getContent();
            if (isEnd) {
                isSuggestEnd = true;
                if (mTopicSuggestMode == 1) {
                    mTopicSuggest = receive.getContent();
                }
                if (isRefiningEnd) {
                    saveTopicSuggest();
                }
            } else {
                mBinding.printerView.appendText(receive.getContent());
            }
        }
        if (isSuggestEnd && isRefiningEnd) {
            isRequestIng = false;
        }
    }

}
