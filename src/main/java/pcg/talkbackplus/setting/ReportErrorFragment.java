/*
 * Lets the user type, or dictate by holding a button, a problem report. The submit button is
 * enabled only once the text reaches four characters. setupViews, called from onCreateView after
 * the views are looked up, connects the text watcher, touch and click handlers and the
 * recognizer's result listener. Recognized text arrives through showRecognizedText and is posted
 * to the main thread to be appended. onStart and onStop time each visit through a shared
 * preference key.
 */
package pcg.talkbackplus.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.analytics.TrackerManager;
import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.widget.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nfc.shortcut.AppInitializer;

public class ReportErrorFragment extends Fragment {
    /**
     * Created in onAttach on the main looper; recognizer results are posted through it because
     * they may arrive on another thread.
     */
    public Handler mainHandler;
    public AppCompatActivity activity;
    /**
     * Fetched in setupViews and may be null, in which case voice presses change nothing.
     */
    public AppInitializer speechRecognizer;

    public ReportErrorFragment() {
        // Required empty public constructor
    }

    // 错误内容
    public EditText contentInput;
    // 提交按钮
    public TextView submitButton;
    // 语音按钮
    public TextView voiceButton;
    // 清除输入布局
    public LinearLayout clearLayout;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity; it also supplies the drawables and the context
        // for permission checks.
        this.activity = (AppCompatActivity) context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(StringRes.fragmentReportError, container, false);
        contentInput = view.findViewById(ResourceIds.errorContentInput);
        submitButton = view.findViewById(ResourceIds.submitButton);
        voiceButton = view.findViewById(ResourceIds.voiceButton);
        clearLayout = view.findViewById(ResourceIds.clearInputLayout);

        // Must run after the four view fields are assigned, because it attaches listeners to them.
        setupViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // 记录开始startTime
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("errreport_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();

        // 记录结束endTime
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Missing start key falls back to 0, and the reported duration is then the whole epoch
        // time in seconds.
        long startTime = sharedPreferences.getLong("errreport_start_time", 0);

        Long endTime = Calendar.getInstance().getTimeInMillis();
        Double duration = ((double) endTime - (double) startTime) / 1000;

        Map<String, Object> extra = new HashMap<>();
        extra.put("start_time", startTime);
        extra.put("end_time", endTime);
        TrackerManager.trackUiEvent("ScanTracker", "1000", "error_report", "duration", duration.toString() , extra);
        // Marks this page as the source for the next tracked screen and drops the start key so it
        // is not reused.
        editor.putString("page_source", "error_report");
        editor.remove("errreport_start_time");
        editor.apply();
    }

    public final void setupViews(View contentView) {
        speechRecognizer = AppInitializer.getInstance();
        if (speechRecognizer != null) {
            speechRecognizer.setResultListener(hashMap -> showRecognizedText(hashMap));
        }

        contentInput.setHintTextColor(Color.parseColor("#9A9A9A"));
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Four characters is the threshold: "abc" keeps submit disabled and the clear
                // control hidden, while "abcd" enables both.
                if (!TextUtils.isEmpty(s) && s.length() >= 4) {
                    submitButton.setBackground(activity.getDrawable(IdRes2.buttonBackground));
                    submitButton.setEnabled(true);
                    clearLayout.setVisibility(View.VISIBLE);
                } else {
                    submitButton.setBackground(activity.getDrawable(IdRes2.buttonBackgroundDimmed));
                    submitButton.setEnabled(false);
                    // INVISIBLE rather than GONE keeps the clear control's space, so the layout
                    // does not shift as the text crosses the threshold.
                    clearLayout.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        submitButton.setOnClickListener(this::onSubmitClick);
        voiceButton.setOnTouchListener(this::onVoiceTouch);
        clearLayout.setOnClickListener(this::clearInput);
    }

    private void showRecognizedText(HashMap<String, List<String>> hashMap) {
        if (hashMap == null) {
            return;
        }
        hashMap.toString();
        List<String> textList = new ArrayList<>();
        // Merges every entry's strings into one list; since HashMap order is unspecified, which
        // entry's text comes first is not fixed.
        for (Map.Entry<String, List<String>> entry : hashMap.entrySet()) {
            textList.addAll(entry.getValue());
        }
        // Only the first string is used, and it is appended on the main thread because it edits
        // the input view.
        if (textList.size() > 0)
            mainHandler.post(() -> appendText(textList.get(0)));
    }

    /**
     * 清空输入
     */
    private void clearInput(View view) {
        // 清除输入框内容
        contentInput.getText().clear();
    }

    private void onSubmitClick(View view) {
        // Submitting only shows a toast; the typed text is neither sent nor cleared.
        ToastUtils.showText(getContext(), "功能暂不可用");
    }

    private boolean onVoiceTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (speechRecognizer != null) {
                    // Without the audio permission, a press only requests it, with request code 1,
                    // and does not start listening; the user must press again after granting it.
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 1);
                    } else {
                        speechRecognizer.startListening();
                        voiceButton.setBackground(activity.getDrawable(IdRes2.buttonBackgroundDimmed));
                        break;
                    }
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (speechRecognizer != null) {
                    // Release or cancel always stops listening and restores the normal background,
                    // even if listening never started because permission was missing.
                    speechRecognizer.stopListening();
                    voiceButton.setBackground(activity.getDrawable(IdRes2.buttonBackground));
                    break;
                }
                break;
            default:
                // Actions other than down, up and cancel are left unconsumed. Down and up are consumed
                // even when no recognizer exists.
                return false;
        }
        return true;
    }

    private void appendText(String s) {
        if (contentInput != null) {
            // setText triggers the text watcher, so appended speech can enable the submit button
            // just as typing does.
            String text = contentInput.getText() + s;
            contentInput.setText(text);
            // Puts the cursor at the end so further typing or dictation continues after the added
            // text.
            contentInput.setSelection(contentInput.length());
        }
    }
}
