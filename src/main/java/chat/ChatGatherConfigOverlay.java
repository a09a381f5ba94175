package chat;

import app.resources.LayoutRes2;

import app.resources.ResourceIds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.velsatro.base.overlay.LifecycleOverlay;
import com.velsatro.widget.ToastUtils;
import com.google.android.accessibility.talkback.databinding.OverlayChatGatherConfigBinding;
import chat.model.GatherData;

import java.util.concurrent.CompletableFuture;

import app.resources.StringRes;
import app.suggest.ChatMessageCollector;
import app.suggest.ChatSuggestManager;
import app.suggest.ChatTopicHelper;

/**
 * Bottom-anchored panel for picking how much chat history to gather: the last 100, 20 or 50
 * messages, or everything up to a given end sentence.
 */
public class ChatGatherConfigOverlay extends LifecycleOverlay {
    /**
     * These values are stored in GatherData as the gather message type; TYPE_TEXT is the only type
     * that also needs an end text.
     */
    public final static int TYPE_ONE_HUNDRED = 0;
    public final static int TYPE_TWENTY = 1;
    public final static int TYPE_FIFTY = 2;
    public final static int TYPE_TEXT = 3;

    private boolean mKeyboardIsShow;
    private OverlayChatGatherConfigBinding mBinding;

    private GatherData mGatherData;
    private ChatTopicHelper mChatGatherService;
    private ChatSuggestManager mChatSuggestService;
    private ChatMessageCollector mChatMessageService;
    private PopupWindow mMoreItemsPopupWindow;

    public ChatGatherConfigOverlay(Context context) {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        mChatGatherService = new ChatTopicHelper(getContext());
        mChatMessageService = new ChatMessageCollector(getContext());
        mChatSuggestService = new ChatSuggestManager(getContext());

        mBinding = OverlayChatGatherConfigBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        mBinding.outsideView.setOnClickListener(view -> {
            cancel();
        });
        // An empty listener consumes clicks on the content, so they do not fall through to
        // outsideView, which would cancel the overlay.
        mBinding.contentLayout.setOnClickListener(view -> {
            // 防止穿透
        });
        mBinding.cancelButton.setOnClickListener(view -> {
            cancel();
        });

        mBinding.startButton.setOnClickListener(view -> {
            startToGather();
        });

        mBinding.typeText.setOnClickListener(view -> {
            showMorePopup();
        });

        mBinding.editButton.setOnClickListener(view -> {
            changeKeyboardState(true);
        });

        // Returning false lets the EditText still handle the touch itself (cursor, focus) after
        // the keyboard is requested.
        mBinding.endTextEdit.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                changeKeyboardState(true);
            }
            return false;
        });

        // The window starts non-focusable, so touches are not taken and the keyboard stays down
        // until the user edits.
        updateWindowLayoutParams(false);
        initData();
        initRootListener();
    }

    private void changeKeyboardState(boolean show) {
        if (show) {
            showKeyboard(mBinding.endTextEdit);
            updateWindowLayoutParams(true);
        } else {
            hideKeyboard();
            updateWindowLayoutParams(false);
        }
    }

    /**
     * Turning keyboard mode on clears focus-blocking flags so the EditText can receive input;
     * turning it off sets FLAG_NOT_FOCUSABLE again. The layout is pushed to the window manager
     * only once the decor is attached, before that the params are just prepared.
     */
    private void updateWindowLayoutParams(boolean keyboardShow) {
        WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        if (keyboardShow) {
            // The mask clears several flag bits at once, including FLAG_NOT_FOCUSABLE (0x8), which
            // the else branch sets.
            layoutParams.flags = layoutParams.flags & 0xFBFFFCF7;
        } else {
            layoutParams.flags = layoutParams.flags | (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        layoutParams.dimAmount = 0.5f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowCutoutHelper.setCutoutMode(layoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        if (getDecor().isAttachedToWindow()) {
            getWindowManager().updateViewLayout(getDecor(), layoutParams);
        }
    }

    public void showKeyboard(EditText mEditText) {
        if (mEditText == null) {
            return;
        }
        mEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) mEditText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // The 200 ms delay gives the window time to apply the focusable layout before the soft
            // input is requested.
            runInMainThread(() -> inputManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT), 200);
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mBinding.getRoot().getWindowToken(), 0);
    }

    /**
     * The overlay closes first, then the return to the chat panel runs off the main thread.
     */
    private void cancel() {
        finish();
        CompletableFuture.supplyAsync(() -> {
            mChatGatherService.gatherAndJumpFlag(getContext(), mGatherData, true);
            return null;
        });
    }

    private void setFailAction() {
        finish();
        CompletableFuture.supplyAsync(() -> {
            mChatGatherService.gatherAndJump(getContext(), mGatherData);
            return null;
        });
    }

    /**
     * The overlay always starts on the 100-message type; a missing intent or JSON that parses to
     * null ends the overlay through the failure path.
     */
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
        mBinding.typeText.setText(getContext().getString(StringRes.oneHundredMessages));
        mGatherData.setGatherMessageType(TYPE_ONE_HUNDRED);
    }

    /**
     * In end-text mode an empty field blocks the start with a toast; other types ignore the field.
     */
    private void startToGather() {
        if (mGatherData.getGatherMessageType() == TYPE_TEXT) {
            if (TextUtils.isEmpty(mBinding.endTextEdit.getText().toString())) {
                ToastUtils.showText(getContext(), "请填写末句");
                return;
            } else {
                mGatherData.setGatherMessageEndText(mBinding.endTextEdit.getText().toString());
            }
        }

        mChatSuggestService.deleteHistory(mGatherData.getPackageName(), mGatherData.getTargetName(), "analyzer");
        // The overlay is finished before gathering starts, so it does not cover the chat being
        // read.
        finish();
        mChatMessageService.showMessageOverlay(getContext(), mGatherData);
    }

    private void showMorePopup() {
        mMoreItemsPopupWindow = new PopupWindow(createMoreItemsView(), ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mMoreItemsPopupWindow.setTouchable(true);
        mMoreItemsPopupWindow.setOutsideTouchable(true);
        // The negative y offset of 152 dp moves the popup up, so it opens over the type label
        // instead of below it.
        mMoreItemsPopupWindow.showAsDropDown(mBinding.typeText, 0, -dip2px(152));
    }

    private View createMoreItemsView() {
        View view = LayoutInflater.from(getContext())
                .inflate(LayoutRes2.moreItems, null);

        view.findViewById(ResourceIds.cancelItem).setOnClickListener((View V) -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
        });

        view.findViewById(ResourceIds.oneHundredItem).setOnClickListener((View V) -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
            // Every fixed-count choice hides the keyboard and the edit button, because only the
            // end-text mode uses the field.
            changeKeyboardState(false);
            mBinding.editButton.setVisibility(View.GONE);
            mBinding.typeText.setText(getContext().getString(StringRes.oneHundredMessages));
            mGatherData.setGatherMessageType(TYPE_ONE_HUNDRED);
        });

        view.findViewById(ResourceIds.twentyItem).setOnClickListener((View V) -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
            changeKeyboardState(false);
            mBinding.editButton.setVisibility(View.GONE);
            mBinding.typeText.setText(getContext().getString(StringRes.twentyMessages));
            mGatherData.setGatherMessageType(TYPE_TWENTY);
        });

        view.findViewById(ResourceIds.fiftyItem).setOnClickListener((View V) -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
            changeKeyboardState(false);
            mBinding.editButton.setVisibility(View.GONE);
            mBinding.typeText.setText(getContext().getString(StringRes.fiftyMessages));
            mGatherData.setGatherMessageType(TYPE_FIFTY);
        });

        view.findViewById(ResourceIds.textItem).setOnClickListener((View V) -> {
            if (mMoreItemsPopupWindow != null) {
                mMoreItemsPopupWindow.dismiss();
            }
            // In end-text mode the keyboard opens right away so the end sentence can be typed.
            changeKeyboardState(true);
            mBinding.editButton.setVisibility(View.VISIBLE);
            mBinding.typeText.setText(getContext().getString(StringRes.endText));
            mGatherData.setGatherMessageType(TYPE_TEXT);
        });


        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initRootListener() {
        // A touch on the decor outside the child views drops the keyboard; returning false keeps
        // normal dispatch.
        getDecor().setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                changeKeyboardState(false);
            }
            return false;
        });
        mBinding.getRoot().getViewTreeObserver().addOnDrawListener(() -> {
            // the root sits at the screen bottom only while the keyboard is hidden
            int[] location = new int[2];
            mBinding.getRoot().getLocationOnScreen(location);
            int rootViewHeight = mBinding.getRoot().getMeasuredHeight();
            // The height comparison notices when the keyboard was closed by the system rather than
            // by this code, and restores the non-focusable layout only on that change from shown
            // to hidden.
            if (location[1] == getScreenHeight() - rootViewHeight) {
                if (mKeyboardIsShow) {
                    updateWindowLayoutParams(false);
                }
                mKeyboardIsShow = false;
            } else {
                mKeyboardIsShow = true;
            }
        });
    }
}
