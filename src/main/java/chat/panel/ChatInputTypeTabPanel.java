/*
 * Runs an input tab made of a text box, hold-to-talk voice input and a row of style buttons that
 * send the typed text. bind stores the panel index and listener, builds the buttons, sets the hint
 * and, on a later UI pass, a default or saved input. Each text change reports the trimmed text
 * with panelIndex to the listener and updates the button adapter's select mode, and a button click
 * sends the trimmed text tagged "input". Pressing the mic button registers voiceCallback with the
 * assistant's voice controller and starts listening; release stops it, and recognized text is
 * appended to what was typed before.
 */
package chat.panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;

import chat.adapter.ChatToolsButtonAdapter;
import chat.model.ButtonsData;
import chat.model.PanelSendData;
import chat.model.VpPanelData;
import chat.ChatPanelListener;

import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.List;

import app.util.PermissionUtils;
import app.util.TextWatcherAdapter;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import app.accessibility3.VoiceServiceController;

/**
 * 输入 面板
 */
public class ChatInputTypeTabPanel extends LinearLayout implements ChatPanelListener {

    public RecyclerView buttonList;

    public ConstraintLayout rootLayout;
    public EditText inputEdit;//输入框
    public LinearLayout micButton;//语音按钮
    public ImageView listeningIcon;
    public TextView micLabel;//语音标签
    public ImageView micIcon;//麦克风
    public ChatToolsButtonAdapter buttonAdapter;
    public ChatPanelListener listener;
    public String userInput;//暂存输入框输入的文字，长按识别时用
    /**
     * Index given to bind; identifies this panel in onClearInputText calls.
     */
    public int panelIndex;

    public ChatInputTypeTabPanel(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ChatInputTypeTabPanel(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public final void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(StringRes.lib_la_panel_input, this);

        rootLayout = findViewById(ResourceIds.root_layout);
        inputEdit = findViewById(ResourceIds.input_edit);
        micHintView = findViewById(ResourceIds.mic_hint);
        micIcon = findViewById(ResourceIds.mic_icon);
        micButton = findViewById(ResourceIds.mic_button);
        listeningIcon = findViewById(ResourceIds.listening_icon);
        micLabel = findViewById(ResourceIds.mic_label);
        buttonList = findViewById(ResourceIds.label_list);

        //设置按钮
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.setFlexDirection(0);
        layoutManager.setFlexWrap(1);
        layoutManager.setJustifyContent(0);
        buttonList.setLayoutManager(layoutManager);

        //监听输入框事件
        inputEdit.addTextChangedListener(new TextWatcherAdapter(){
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void afterTextChanged(Editable s) {
                // The listener hears every change, including setText calls from bind and from
                // voice input, before the early return below.
                if(listener != null){
                    listener.onClearInputText(panelIndex, s.toString().trim());
                }
                // Whitespace-only text counts as empty.
                boolean selectMode = !TextUtils.isEmpty(s.toString().trim());
                //输入框发生改变，需要更新按钮样式
                if(buttonAdapter == null || (buttonAdapter.isSelectMode() && selectMode)){
                    return;
                }
                buttonAdapter.setSelectMode(selectMode);
                buttonAdapter.notifyDataSetChanged();
            }
        });

        // The empty handler makes the root layout clickable, so taps on blank areas are consumed
        // by the panel.
        rootLayout.setOnClickListener(v -> onRootClick(v));

        bindTouch();
    }

    public void bind(int i, VpPanelData panelData, ChatPanelListener listener) {
        panelIndex = i;
        setButtonListener(listener);
        // The cast requires getButtons to return an ArrayList or null; null keeps the previous
        // buttons.
        showButtons((ArrayList<String>) panelData.getButtons(), panelData.getTabName());
        //设置placeholder
        if(!TextUtils.isEmpty(panelData.getInputHint())){
            // Only a non-empty hint is applied, so an empty one keeps whatever hint the box
            // already has.
            inputEdit.setHint(panelData.getInputHint());
        }

        // Runs on a later pass of the UI thread's message queue; by then the listener is set, so
        // the text watcher reports the injected text.
        inputEdit.post(() -> applyDefaultInput(panelData));
    }

    private void applyDefaultInput(VpPanelData panelData) {
        // Default input is only injected when enabled and the box is still blank, so typed text is
        // not overwritten.
        if (panelData.isEnableInject()
                && TextUtils.isEmpty(inputEdit.getText().toString().trim())
                && !TextUtils.isEmpty(panelData.getDefaultInput())) {

            inputEdit.setText(panelData.getDefaultInput());
        }

        // Saved user text is applied afterwards and wins over the default, replacing whatever the
        // box holds.
        if (!TextUtils.isEmpty(panelData.getUserInputText())) {
            inputEdit.setText(panelData.getUserInputText());
        }
    }

    public final void showButtons(ArrayList<String> names, String type){
        // Each call builds a new adapter with every button marked unused.
        if(names != null){
            buttonAdapter = new ChatToolsButtonAdapter();
            List<ButtonsData> data = new ArrayList<>();
            for(String name : names){
                ButtonsData bData = new ButtonsData();
                bData.setName(name);
                bData.setUsed(false);
                bData.setType(type);
                data.add(bData);
            }
            buttonAdapter.setData(data);
            buttonAdapter.setListener(this);
            buttonList.setAdapter(buttonAdapter);
        }
    }

    @Override
    public void onButtonClick(String style, String type) {
        if(listener == null){
            return;
        }
        PanelSendData data = new PanelSendData();
        data.setStyle(style);
        data.setType(type);
        // The trimmed input text travels with the style and may be empty.
        data.setEditText(inputEdit.getText().toString().trim());
        listener.onSendListener(data, "input");
    }

    public void setButtonListener(ChatPanelListener listener) {
        this.listener = listener;
    }

    public static void onRootClick(View v) {
    }

    // -- 声音
    public VoiceServiceController.VoiceCallback voiceCallback = new VoiceServiceController.VoiceCallback() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onText(String text) {
            // Each result sets the box to the pre-listening snapshot plus the new text, so it
            // replaces the previous recognized text instead of adding to it. Example: snapshot "Hi
            // " with results "there" then "there now" gives "Hi there" then "Hi there now".
            inputEdit.setText(userInput + text);
            // Posted so the cursor moves after the new text is in place; the length check skips
            // setting a selection on empty text.
            inputEdit.post(this::moveCursorToEnd);
        }

        private void moveCursorToEnd() {
            int length = inputEdit.getText().toString().length();
            if (length > 0) {
                inputEdit.setSelection(length);
            }
        }

        @Override
        public void onStart() {
            // Snapshots the typed text when listening starts so onText can prepend it.
            userInput = inputEdit.getText().toString();
        }

        @Override
        public void onFinish() {
        }
    };

    private void setVoiceListener(VoiceServiceController.VoiceCallback listener) {
        // The service or its controller may be absent; then no callback is set or cleared.
        if (AssistantService.getInstance() != null && AssistantService.getInstance().getVoiceController() != null) {
            AssistantService.getInstance().getVoiceController().setCallback(listener);
        }
    }
    // -- 声音

    private void startMicAnimation() {
        Drawable drawable = micIcon.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable avd = (AnimatedVectorDrawable) drawable;

            // A running animation already has its loop callback, so returning here avoids
            // registering a second one.
            if (avd.isRunning()) {
                return;
            }
            // 动画结束后重新播放
            avd.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    // Restarting from the end callback makes the animation repeat until
                    // stopMicAnimation clears it.
                    avd.start();
                }
            });
            avd.start();
        }
    }

    private void stopMicAnimation() {
        Drawable drawable = micIcon.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable avd = (AnimatedVectorDrawable) drawable;
            // Callbacks are cleared before stop so the loop callback cannot start the animation
            // again.
            avd.clearAnimationCallbacks();
            avd.stop();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void bindTouch() {
        micButton.setOnTouchListener((v, event) -> {
            // Returning true consumes every event, which keeps ACTION_DOWN accepted so the rest of
            // the gesture arrives at this listener.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onMicPress();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                // UP, CANCEL and any other non-move action count as a release, so listening ends
                // even if the touch is cancelled.
                default:
                    onMicRelease();
                    break;
            }
            return true;
        });
    }

    public final void onMicPress() {
        // The callback is registered before the readiness check, so it stays set even when
        // listening does not start.
        setVoiceListener(voiceCallback);
        if (AssistantService.getInstance() != null
                && AssistantService.getInstance().getVoiceController() != null
                && AssistantService.getInstance().getVoiceController().isReady()) {
            // setListeningState(false) gives the pressed look with the animated mic icon.
            setListeningState(false);
            AssistantService.getInstance().getVoiceController().startListening("ai_chat");
        } else if (!PermissionUtils.hasPermission(getContext())) {
            TalkbackplusApplication.getInstance().getDirectiveManager().showPermissionDialogWithCallback(getContext(), listener);
        }
    }

    /**
     * Shown with the pressed look and hidden with the idle look by setListeningState; assigned in
     * initView.
     */
    public View micHintView;

    public final void setListeningState(boolean listening) {
        // true restores the idle look: listening icon shown, grey hold-to-talk label, normal
        // background, mic icon and hint hidden, animation stopped.
        if (listening) {
            listeningIcon.setVisibility(View.VISIBLE);
            micLabel.setText("按住说话");
            micLabel.setTextColor(Color.parseColor("#666666"));
            micButton.setBackgroundResource(IdRes2.mic_button_bg);

            // 隐藏麦克风
            micIcon.setVisibility(View.GONE);
            micHintView.setVisibility(View.GONE);

            postStopMicAnimation();
        } else {
            // false is the pressed look: a green release-to-stop label, the pressed background and
            // a fresh animated mic icon.
            listeningIcon.setVisibility(View.GONE);
            micLabel.setText("松开停止");
            micLabel.setTextColor(Color.parseColor("#27C393"));
            micButton.setBackgroundResource(IdRes2.mic_button_pressed_bg);
            micIcon.setVisibility(View.VISIBLE);
            micHintView.setVisibility(View.VISIBLE);
            showMicIcon();
        }
    }

    public final void postStopMicAnimation() {
        // Posted so the stop runs after any start that showMicIcon has already queued on the icon.
        micIcon.post(this::stopMicAnimation);
    }

    public final void showMicIcon() {
        // Loads and sets a new drawable on each press; the cast assumes the resource is an
        // AnimatedVectorDrawable, and the start is posted so it runs once the drawable is on the
        // icon.
        AnimatedVectorDrawable drawable = (AnimatedVectorDrawable)
                AppCompatResources.getDrawable(getContext(), IdRes2.mic_listening_anim);
        micIcon.setImageDrawable(drawable);
        micIcon.post(this::startMicAnimation);
    }

    public final void onMicRelease() {
        // The idle look comes first, then the callback is detached before listening stops; this
        // runs on every release, even when the press started nothing.
        setListeningState(true);

        setVoiceListener(null);
        if (AssistantService.getInstance() != null
                && AssistantService.getInstance().getVoiceController() != null) {
            AssistantService.getInstance().getVoiceController().stopListening();
        }
    }
}
