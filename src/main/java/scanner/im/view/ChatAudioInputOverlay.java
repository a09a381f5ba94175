package scanner.im.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.accessibility3.VoiceServiceController;

/**
 * The chat screen's voice input panel at the bottom of the screen: hold the button and speak;
 * letting go sends what was heard (state 1), letting go after sliding up puts it in the input
 * for editing (state 2), the keyboard key closes the panel (state 3). A spinner shows while a
 * reply is loading (state 0), and the button only listens while enabled.
 */
public class ChatAudioInputOverlay {

    public interface VoiceInputListener {
        void onVoiceResult(String text, int state);

        void showAudioTip();
    }

    private final Activity activity;
    private final PopupWindow window;
    private final LinearLayout panel;
    private final TextView talkButton;
    private final ProgressBar loading;
    private final VoiceServiceController voice;
    private final StringBuilder heard = new StringBuilder();
    private VoiceInputListener listener;
    private boolean enabled = true;
    private boolean cancelled;

    public ChatAudioInputOverlay(Activity activity) {
        this.activity = activity;
        voice = new VoiceServiceController(activity);
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setBackgroundColor(Color.parseColor("#F7F8F7"));
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        TextView keyboard = text("键盘");
        keyboard.setOnClickListener(v -> {
            dismiss();
            report("", 3);
        });
        TextView tip = text("?");
        tip.setOnClickListener(v -> {
            if (listener != null) listener.showAudioTip();
        });
        talkButton = text("按住说话");
        talkButton.setBackgroundColor(Color.parseColor("#27C393"));
        talkButton.setTextColor(Color.WHITE);
        talkButton.setOnTouchListener(this::onTalkTouch);
        loading = new ProgressBar(activity);
        loading.setVisibility(View.GONE);
        panel.addView(keyboard);
        panel.addView(talkButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(loading);
        panel.addView(tip);
        window = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView text(String label) {
        TextView view = new TextView(activity);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    public void setChatAudioPanelListener(VoiceInputListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean onTalkTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!enabled) return false;
                heard.setLength(0);
                cancelled = false;
                voice.setCallback(new VoiceServiceController.VoiceCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onText(String text) {
                        heard.append(text);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
                voice.startTrigger("chat");
                talkButton.setText("松开发送，上滑编辑");
                return true;
            case MotionEvent.ACTION_MOVE:
                cancelled = event.getY() < 0;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                voice.stopVoice();
                talkButton.setText("按住说话");
                report(heard.toString(), cancelled ? 2 : 1);
                return true;
            default:
                return false;
        }
    }

    private void report(String text, int state) {
        if (listener != null) listener.onVoiceResult(text, state);
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        voice.bindVoiceService();
    }

    public void dismiss() {
        window.dismiss();
        voice.unbindVoiceService();
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    /** Hides the panel while it stays open, for restorePanel to bring back. */
    public void hidePanel() {
        panel.setVisibility(View.GONE);
    }

    public void restorePanel() {
        panel.setVisibility(View.VISIBLE);
    }

    /** Back on screen: the voice service may have been let go meanwhile. */
    public void resume() {
        voice.bindVoiceService();
    }

    public void setAudioButtonEnable(boolean enable) {
        enabled = enable;
        talkButton.setEnabled(enable);
        talkButton.setAlpha(enable ? 1f : 0.5f);
    }

    /** 0: a reply is loading; anything else: done. */
    public void setLoadingState(int state) {
        loading.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
    }
}
