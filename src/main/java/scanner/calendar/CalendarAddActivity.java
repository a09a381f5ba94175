/*
 * Shows a calendar-event form over the source text the event came from. The user maps highlighted
 * spans of that text onto form fields, then adds, discards or confirms the event. onCreate links
 * the word-select view, the form adapter and the view model. A selection change is stored under
 * the focused field's key, and focusing a field restores that field's stored span. The address
 * arrives later from loadAsync and is applied on the main thread. When the result state becomes 2
 * the screen turns read-only, and onDestroy broadcasts the outcome within the app's own package.
 */
package scanner.calendar;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.form3.FormField;
import app.resources2.AnimationIds;
import app.resources.StringRes;
import app.util.PermissionUtils;
import app.util.RomInfo;

import com.google.android.accessibility.talkback.databinding.OverlayCalendarAddBinding;
import com.velsatro.activity.BaseActivity;
import com.velsatro.model.CalendarInfo;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.SplitWordSelectView;
import com.velsatro.widget.ToastUtils;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CalendarAddActivity extends BaseActivity {

    private final String TAG = "CalendarAddActivity";

    private OverlayCalendarAddBinding binding;

    private CalendarAddViewModel viewModel;

    /**
     * Stays null when the intent has no calendar_info extra; in that case no form, selection
     * wiring or address loading is set up.
     */
    private CalendarInfo calendarInfo;

    /**
     * Main-looper handler that moves the async address result onto the UI thread.
     */
    private Handler handler;

    /**
     * Created only when calendarInfo is present, which is why the selection listener checks it for
     * null before use.
     */
    private CalendarFormAdapter formAdapter;

    private ActivityResultLauncher<String[]> permissionLauncher;

    // 用于记录用户选择的文字
    private String selectedText;

    /**
     * Set only by onDoneClick; onDestroy adds the raw text to its broadcast only when this is
     * true.
     */
    private boolean confirmed;

    /**
     * Time the permission request was launched, in milliseconds; onPermissionResult compares
     * against it to tell an instant system answer from one the user gave.
     */
    private long requestTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        handler = new Handler(Looper.getMainLooper());
        binding = OverlayCalendarAddBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // 隐藏整个工具栏
        getToolbar().setVisibility(View.GONE);
        // 分隔栏点击事件，取消日程添加
        binding.separatorView.setOnClickListener(this::onCancelClick);

        viewModel = new ViewModelProvider(this).get(CalendarAddViewModel.class);

        // 解析传入的日程数据
        Intent intent = getIntent();
        // Both extras are read only when calendar_info is present; event_id becomes the view
        // model's track id and is null when absent.
        if (intent != null && intent.hasExtra("calendar_info")) {
            calendarInfo = intent.getParcelableExtra("calendar_info");
            String eventId = intent.getStringExtra("event_id");
            viewModel.setTrackId(eventId);
        }

        if (calendarInfo != null) {
            binding.wordSelectView.setSourceText(calendarInfo.getRawText());
            binding.wordSelectView.setSelectedText(calendarInfo.getSubject());
            this.selectedText = calendarInfo.getSubject();
            // Seeds the subject field's stored positions from the span setSelectedText
            // highlighted, so focusing the subject field later restores it.
            viewModel.setSelection(
                    "subject", binding.wordSelectView.getSelectedPositionSet());

            binding.wordSelectView.setSelectedChangeListener(
                    new SplitWordSelectView.SelectionListener() {
                        @Override
                        public void onSelectionChanged(SplitWordSelectView selectView) {
                            // Ignores changes until the adapter exists and a field is focused.
                            // Otherwise the new span is stored under that field's key and its text
                            // becomes the field's value in both the adapter and the view model.
                            // The toggle is checked only when the whole text is selected.
                            if (formAdapter != null) {
                                Set<Integer> set = selectView.getSelectedPositionSet();
                                String selectedKey = formAdapter.getSelectedKey();
                                if (!TextUtils.isEmpty(selectedKey)) {
                                    viewModel.setSelection(selectedKey, set);
                                    String value = selectView.getSelectedText();
                                    selectedText = value;

                                    boolean isAllSelected = selectView.isAllSelected();
                                    binding.repeatToggle.setChecked(isAllSelected);

                                    formAdapter.updateSelectedValue(value);
                                    viewModel.putValue(selectedKey, value);
                                }
                            }
                        }
                    });

            binding.repeatToggle.setOnClickListener(this::onSelectionToggle);

            // The view model receives the info and populates its form before the adapter is built
            // from that view model.
            viewModel.setCalendarInfo(calendarInfo);
            viewModel.populateForm(calendarInfo);

            // 创建RecyclerView的适配器
            formAdapter = new CalendarFormAdapter(this, viewModel);
            binding.eventList.setLayoutManager(
                    new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            binding.eventList.setAdapter(formAdapter);

            formAdapter.setItemListener(
                    new CalendarFormAdapter.ItemListener() {
                        @Override
                        public void onValueChanged(
                                FormField<CalendarInfo> field, int position, String oldValue, String newValue) {
                            // Typed input no longer matches a span of the source text, so that
                            // field's stored positions are dropped and the highlight is cleared.
                            viewModel.setSelection(field.getName(), null);
                            binding.wordSelectView.clearSelection(false);
                        }

                        @Override
                        public void onItemFocused(FormField<CalendarInfo> field, int position) {
                            // Restores the focused field's own stored span and scrolls it into
                            // view, so each field keeps its own highlight.
                            binding.wordSelectView.setSelectedPositions(
                                    viewModel.getSelection(field.getName()), false);
                            binding.wordSelectView.scrollToSelected();
                        }
                    });

            // 异步加载地址
            viewModel.loadAsync().thenAccept(this::onAddressUpdate);
        }

        // 标题点击事件，添加日程
        binding.titleText.setOnClickListener(this::onSaveClick);
        // 时间点击事件，跳转到日历
        binding.timeText.setOnClickListener(this::onDiscardClick);
        // 日期点击事件，确认选择
        binding.dateText.setOnClickListener(this::onDoneClick);

        // Registered in onCreate, before the activity starts, as registerForActivityResult
        // requires; the answer goes to onPermissionResult.
        permissionLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

        // Observed with the activity as lifecycle owner, so state changes reach onStateChanged
        // only while the activity is active.
        viewModel.getResultState().observe(this, this::onStateChanged);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Plays the enter animation on the content each time the activity starts.
        Animation animation = AnimationUtils.loadAnimation(this, AnimationIds.enter);
        binding.contentLayout.setAnimation(animation);
    }

    @Override
    public void finish() {
        // The real finish is deferred until the exit animation ends, and the root is hidden at
        // that moment.
        Animation animation = AnimationUtils.loadAnimation(this, AnimationIds.exit);
        binding.contentLayout.setAnimation(animation);
        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        binding.getRoot().setVisibility(View.GONE);
                        CalendarAddActivity.super.finish();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

        // The separator is hidden at once, before the animation completes, so it takes no further
        // taps while the screen closes.
        binding.separatorView.setVisibility(View.GONE);
    }

    private void onCancelClick(View view) {
        // Marks the result as cancelled, with state 3 and last action cancel, unless the state is
        // already the read-only state 2; finish runs in every case.
        if (viewModel.getResultState() != null
                && viewModel.getResultState().getValue() != null
                && viewModel.getResultState().getValue() != 2) {
            viewModel.getResultState().setValue(3);
            viewModel.setLastAction("cancel");
        }

        finish();
    }

    private void onSelectionToggle(View view) {
        // The toggle's checked state after the click decides the direction: checked selects all
        // text, unchecked clears the selection.
        if (binding.repeatToggle.isChecked()) {
            binding.wordSelectView.selectAll();
        } else {
            binding.wordSelectView.clearSelection();
        }
    }

    private void onAddressUpdate(String address) {
        // Posts the load result to the main-looper handler so that view, form and adapter updates
        // run on the UI thread.
        handler.post(() -> applyAddress(address));
    }

    private void applyAddress(String address) {
        // Stores the address on the event and as the address form value, even when it is null.
        calendarInfo.setAddress(address);
        viewModel.putValue("address", address);

        // 在原文中标出地址所在位置
        if (address != null && !viewModel.hasSelection("address")) {
            String sourceText = binding.wordSelectView.getText();
            int startPos = sourceText != null ? sourceText.indexOf(address) : -1;
            if (startPos > -1) {
                viewModel.setSelection(
                        "address",
                        IntStream.range(startPos, address.length() + startPos)
                                .boxed()
                                .collect(Collectors.toSet()));
            }
        }

        // Refreshes the address row after the value and any span are in place.
        formAdapter.refreshAddress();
    }

    private void onSaveClick(View view) {
        // In state 2 the click only closes the screen, and no event is tracked or added.
        if (viewModel.getResultState() != null
                && viewModel.getResultState().getValue() != null
                && viewModel.getResultState().getValue() == 2) {
            finish();
            return;
        }
        // Tracking is sent before the permission check, so it is recorded whether or not the event
        // is added.
        viewModel.trackEvent("02010603", null);

        if (PermissionUtils.hasCalendarPermission(this)) {
            if (!viewModel.addEvent()) {
                ToastUtils.showText(this, "添加日程失败");
            }
        } else {
            // Records the launch time just before asking for both calendar permissions, for the
            // timing check in onPermissionResult.
            requestTime = System.currentTimeMillis();
            permissionLauncher.launch(
                    new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});
        }
    }

    private void onDiscardClick(View view) {
        // Opens the calendar through the view model, then closes this screen.
        viewModel.openCalendar(this);
        finish();
    }

    private void onDoneClick(View view) {
        TextUtils.isEmpty(selectedText);
        // Only this path sets confirmed, which lets onDestroy include the raw text.
        confirmed = true;
        finish();
    }

    private void onPermissionSettingsClick(View view) {
        // Opens a ROM-specific permission screen when RomInfo detects one of two ROMs, and the
        // general app settings otherwise.
        if (RomInfo.isMiui()) {
            PermissionUtils.openMiuiSettings(this);
        } else if (RomInfo.isEmui()) {
            PermissionUtils.openEmuiSettings(this);
        } else {
            PermissionUtils.openAppSettings(this);
        }
    }

    private void onPermissionResult(Map<String, Boolean> permissionMap) {
        // A result arriving 300 ms or less after launch counts as the system answering without a
        // dialog. For example, a result after 120 ms shows the settings dialog, while one after
        // 2000 ms is handled as the user's choice.
        boolean manual = System.currentTimeMillis() - requestTime > 300;
        if (manual) {
            // Only write permission is checked. If it was granted the event is added; a failure
            // toast shows when it was denied or when adding fails.
            if (permissionMap.containsKey(Manifest.permission.WRITE_CALENDAR)
                    && permissionMap.get(Manifest.permission.WRITE_CALENDAR)) {
                if (!viewModel.addEvent()) {
                    ToastUtils.showText(this, "添加日程失败");
                }
            } else {
                ToastUtils.showText(this, "添加日程失败");
            }
        } else {
            // 系统立即返回结果时，引导用户去设置中开启权限
            DialogOverlay dialog = new DialogOverlay(this);
            // The secondary button leads to onPermissionSettingsClick; no listener is set here for
            // the other button.
            dialog.setMessageText("权限提示")
                    .setContentText("添加日程需要读写日历权限")
                    .setTitleText("取消")
                    .setSubtitleText("去开启")
                    .setSecondaryListener(this::onPermissionSettingsClick);
            dialog.show();
        }
    }

    private void onStateChanged(int state) {
        // Only state 2 changes the screen: the form turns read-only, the word selector and toggle
        // are hidden, and fixed read-only texts replace the labels.
        if (state == 2) {
            formAdapter.showReadOnly();
            binding.titleText.setText(getText(StringRes.calendarReadOnlyTitle));
            binding.timeText.setText(getText(StringRes.calendarReadOnlyTime));
            binding.wordSelectView.setVisibility(View.GONE);
            binding.repeatToggle.setVisibility(View.GONE);
            binding.repeatText.setVisibility(View.VISIBLE);
            binding.repeatText.setText(getText(StringRes.calendarReadOnlyRepeat));
            binding.reminderText.setText(getText(StringRes.calendarReadOnlyReminder));

            // Reattaches reminderText's bottom to repeatText's top by cloning contentLayout's
            // constraints, changing that one connection and applying them back.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(binding.contentLayout);
            constraintSet.connect(
                    binding.reminderText.getId(),
                    ConstraintSet.BOTTOM,
                    binding.repeatText.getId(),
                    ConstraintSet.TOP);
            constraintSet.applyTo(binding.contentLayout);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Broadcasts the closing to receivers in this package only, with the class name and the
        // view model's last action, which is cancel after onCancelClick.
        Intent intent = new Intent("com.velsatro.scanner.action.ACTIVITY_ON_DESTROY");
        intent.setPackage(getPackageName());
        intent.putExtra("activity_name", getClass().getName());
        intent.putExtra("result", viewModel.getLastAction());
        // The raw text is added only after onDoneClick, and only when the info exists with
        // non-empty raw text.
        if (confirmed && calendarInfo != null && !TextUtils.isEmpty(calendarInfo.getRawText())) {
            intent.putExtra("selectedtext", calendarInfo.getRawText());
        }
        sendBroadcast(intent);
    }
}
