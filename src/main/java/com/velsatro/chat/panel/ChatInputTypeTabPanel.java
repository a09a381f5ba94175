/*
 * Input tab that combines a text box, a set of action buttons and a hold-to-talk voice button.
 * bindData stores the panel index and listener, builds the buttons and fills the text box on a
 * later UI pass. Every text change reports the trimmed text back to the listener and updates the
 * adapter's selected flag. Tapping a button sends its style with the current text. Holding the
 * voice button starts recognition through the VoiceManager singleton and switches to a recording
 * look, with results added after the text typed before recording; any other touch action restores
 * the idle look and stops recognition.
 */
package com.velsatro.chat.panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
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

import com.google.android.flexbox.FlexboxLayoutManager;
import com.velsatro.base.widget.DialogOverlay;
import com.velsatro.chat.ButtonClickListener;
import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import com.velsatro.chat.VoiceManager;
import com.velsatro.chat.adapter.ChatToolsButtonAdapter;
import com.velsatro.chat.model.ButtonsData;
import com.velsatro.chat.model.PanelSendData;
import com.velsatro.chat.model.VpPanelData;

import e3.AccessibilityPermissions;

import f3.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

import p2.VoiceRecognitionListener;

public class ChatInputTypeTabPanel extends LinearLayout implements ButtonClickListener {
    public ButtonClickListener buttonListener;
    public ChatToolsButtonAdapter buttonAdapter;
    /**
     * Passed with every text change, so the listener receives which panel the text belongs to.
     */
    public int panelIndex;
    /**
     * Snapshot of the text box, taken when recognition starts.
     */
    public String lastInputText;
    public EditText inputEditText;
    public RecyclerView buttonsRecyclerView;

    public ConstraintLayout rootLayout;
    public View idleView;
    public ImageView waveIcon;
    public LinearLayout voiceButton;
    public ImageView micIcon;
    public TextView pressHintText;

    public ChatInputTypeTabPanel(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ChatInputTypeTabPanel(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public final void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutRes2.chat_input_panel, this);
        rootLayout = findViewById(ResourceIds.input_root);
        inputEditText = findViewById(ResourceIds.input_edit_text);
        idleView = findViewById(ResourceIds.voice_overlay);
        waveIcon = findViewById(ResourceIds.wave_icon);
        voiceButton = findViewById(ResourceIds.voice_button);
        micIcon = findViewById(ResourceIds.mic_icon);
        pressHintText = findViewById(ResourceIds.press_hint_text);
        buttonsRecyclerView = findViewById(ResourceIds.recycler_view);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.V(0);
        layoutManager.W(1);
        layoutManager.X(0);
        buttonsRecyclerView.setLayoutManager(layoutManager);
        inputEditText.addTextChangedListener(new SimpleTextWatcher() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void afterTextChanged(Editable s) {
                if (buttonListener != null) {
                    // Runs on every edit, including the setText calls from fillDefaultInput and
                    // from voice results.
                    buttonListener.onClearInputText(panelIndex, s.toString().trim());
                }
                boolean hasInput = !TextUtils.isEmpty(s.toString().trim());
                // The adapter's selection follows whether there is text, except when it is already
                // selected and text is present; then nothing is redrawn. For example, typing more
                // while selected skips the refresh, and clearing the box sets it to false.
                if (buttonAdapter != null && (!buttonAdapter.getSelected() || !hasInput)) {
                    buttonAdapter.setSelected(hasInput);
                    buttonAdapter.notifyDataSetChanged();
                }
            }
        });

        rootLayout.setOnClickListener(v -> onContainerClick(v));
        initVoiceButton();
    }

    public void setButtonListener(ButtonClickListener listener) {
        this.buttonListener = listener;
    }

    public void bindData(int panelIndex, VpPanelData data, ButtonClickListener listener) {
        this.panelIndex = panelIndex;
        setButtonListener(listener);
        // getButtons must hold an ArrayList for this cast. A null list leaves any earlier adapter
        // in place.
        setButtons((ArrayList<String>) data.getButtons(), data.getTabName());
        if (!TextUtils.isEmpty(data.getInputHint())) {
            inputEditText.setHint(data.getInputHint());
        }
        // Filling is posted so it runs later on the UI thread, and it fires the text watcher just
        // like typing does.
        inputEditText.post(() -> {
            fillDefaultInput(data);
        });
    }

    private void fillDefaultInput(VpPanelData data) {
        // Default input is injected only when injection is on, the box is blank after trimming and
        // a default exists. Saved user text then overrides it whenever present, so when both are
        // set the user text wins.
        if (data.isEnableInject()
                && TextUtils.isEmpty(inputEditText.getText().toString().trim())
                && !TextUtils.isEmpty(data.getDefaultInput())) {
            inputEditText.setText(data.getDefaultInput());
        }
        if (!TextUtils.isEmpty(data.getUserInputText())) {
            inputEditText.setText(data.getUserInputText());
        }
    }

    @Override
    public void onButtonClick(String buttonStyle, String tabName) {
        if (buttonListener != null) {
            PanelSendData panelSendData = new PanelSendData();
            panelSendData.setStyle(buttonStyle);
            panelSendData.setType(tabName);
            // The text is trimmed when it is sent, and the source tag is input.
            panelSendData.setEditText(inputEditText.getText().toString().trim());
            buttonListener.onSendListener(panelSendData, "input");
        }
    }

    public final void setButtons(ArrayList<String> buttons, String tabName) {
        if (buttons != null) {
            // A fresh adapter is built on each call. Every button starts unused, is tagged with
            // tabName and reports taps to this panel.
            buttonAdapter = new ChatToolsButtonAdapter();
            List<ButtonsData> buttonsDataList = new ArrayList<>();
            for (String button : buttons) {
                ButtonsData buttonsData = new ButtonsData();
                buttonsData.setName(button);
                buttonsData.setUsed(false);
                buttonsData.setType(tabName);
                buttonsDataList.add(buttonsData);
            }
            buttonAdapter.setData(buttonsDataList);
            buttonAdapter.setButtonListener(this);
            buttonsRecyclerView.setAdapter(buttonAdapter);
        }
    }

    /**
     * Registered on VoiceManager in startRecording and cleared in stopRecording.
     */
    public VoiceRecognitionListener voiceCallback = new VoiceRecognitionListener() {
        @Override
        public void onRecognitionStart() {
            // keep what was typed so recognized text is appended to it
            lastInputText = inputEditText.getText().toString();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onRecognitionResult(String text) {
            // Each result is written after the same snapshot, so a later result replaces an
            // earlier one instead of stacking: with hi typed, results a then b give hia then hib.
            inputEditText.setText(lastInputText + text);
            // The cursor move is posted so it runs after setText is applied. It puts the cursor at
            // the end and leaves an empty box untouched.
            inputEditText.post(this::moveCursorToEnd);
        }

        @Override
        public void onFinish() {

        }

        private void moveCursorToEnd() {
            int inputLength = inputEditText.getText().toString().length();
            if (inputLength > 0) {
                inputEditText.setSelection(inputLength);
            }
        }
    };

    public static void onContainerClick(View view) {
        // intentionally empty; swallows clicks on the container
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void initVoiceButton() {
        voiceButton.setOnTouchListener((v, event) -> onVoiceTouch(v, event));
    }

    private boolean onVoiceTouch(View v, MotionEvent event) {
        // DOWN starts, MOVE is ignored, and any other action, including UP and CANCEL, stops.
        // Returning true keeps the later events of the gesture coming to this listener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                // moving keeps recording
                break;
            default:
                stopRecording();
                break;
        }
        return true;
    }

    public final void startRecording() {
        // The callback is registered before the permission check, so it stays set even when
        // recording does not start.
        setVoiceListener(voiceCallback);
        if (VoiceManager.getInstance() != null && VoiceManager.getInstance().hasRecordPermission()) {
            updateVoiceState(false);
            VoiceManager.getInstance().startRecognition("ai_chat");
        } else if (!AccessibilityPermissions.hasRecordAudioPermission(getContext())) {
            showVoicePermissionDialog(getContext(), buttonListener);
        }
    }

    private void setVoiceListener(VoiceRecognitionListener listener) {
        if (VoiceManager.getInstance() != null) {
            VoiceManager.getInstance().setRecognitionListener(listener);
        }
    }

    public void showVoicePermissionDialog(Context context, ButtonClickListener buttonListener) {
        DialogOverlay dialogOverlay = new DialogOverlay(context);
        dialogOverlay.setTitle("提示")
                .setMessage("语音输入需要麦克风/录音权限，是否去开启？")
                .setNegativeText("取消")
                .setPositiveText("确定")
                .setPositiveClickListener(v -> onPermissionConfirm(buttonListener, context, v))
                .show();
    }

    /**
     * The clicked view is cast to DialogOverlay, so the dialog must pass itself to its positive
     * listener. The panel is closed and the dialog dismissed before the permission request.
     */
    public static void onPermissionConfirm(ButtonClickListener buttonListener, Context context, View v) {
        if (buttonListener != null) {
            buttonListener.onFinishPanel();
        }
        ((DialogOverlay) v).dismiss();
        if (VoiceManager.getInstance() != null) {
            VoiceManager.getInstance().requestPermission(context, "PERMISSION_KEY_AUDIO_RECORD");
        }
    }

    public final void stopRecording() {
        // The idle look is restored first, then the callback is removed and recognition stopped,
        // each step guarded against a missing VoiceManager.
        updateVoiceState(true);
        setVoiceListener(null);
        if (VoiceManager.getInstance() != null) {
            VoiceManager.getInstance().stopRecognition();
        }
    }

    /**
     * true restores the idle look and stops the wave; false shows the recording look, the overlay
     * and the running wave.
     */
    public final void updateVoiceState(boolean isInitial) {
        if (isInitial) {
            micIcon.setVisibility(VISIBLE);
            pressHintText.setText("按住说话");
            pressHintText.setTextColor(Color.parseColor("#666666"));
            voiceButton.setBackgroundResource(DrawableRes2.voice_button_bg);
            waveIcon.setVisibility(GONE);
            idleView.setVisibility(GONE);
            resetWaveIcon();
        } else {
            micIcon.setVisibility(GONE);
            pressHintText.setText("松开停止");
            pressHintText.setTextColor(Color.parseColor("#27C393"));
            voiceButton.setBackgroundResource(DrawableRes2.voice_button_pressed_bg);
            waveIcon.setVisibility(VISIBLE);
            idleView.setVisibility(VISIBLE);
            showWaveIcon();
        }
    }

    public final void showWaveIcon() {
        // A new drawable is loaded on each start, and its animation starts in a posted call after
        // it is set on the view.
        AnimatedVectorDrawable avd = (AnimatedVectorDrawable) AppCompatResources.getDrawable(getContext(), DrawableRes2.voice_wave_anim);
        waveIcon.setImageDrawable(avd);
        waveIcon.post(() -> {
            startWaveAnimation();
        });
    }

    public final void resetWaveIcon() {
        waveIcon.post(() -> {
            stopWaveAnimation();
        });
    }

    private void startWaveAnimation() {
        Drawable drawable = waveIcon.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable avd = (AnimatedVectorDrawable) drawable;
            // An animation that is already running is left alone, so no second restart callback is
            // registered.
            if (avd.isRunning()) {
                return;
            }
            // The callback restarts the drawable each time it ends, so the wave loops until
            // stopWaveAnimation clears the callbacks.
            avd.registerAnimationCallback(new WaveAnimationCallback(this, avd));
            avd.start();
        }
    }

    private void stopWaveAnimation() {
        Drawable drawable = waveIcon.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable avd = (AnimatedVectorDrawable) drawable;
            // Callbacks are cleared before stop, so stopping cannot trigger another restart.
            avd.clearAnimationCallbacks();
            avd.stop();
        }
    }

}
