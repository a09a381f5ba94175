/*
 * Lets the user create or edit a scheduled trigger that runs a chosen flow at a chosen time,
 * optionally repeating on selected weekdays. onCreate loads an existing AlarmTrigger when an "id"
 * extra is present, then initRepeatOptions and initViews wire each row of the form to a picker: a
 * date-time dialog, a weekday popup, and two child activities whose results arrive in
 * onActivityResult. The pickers write into shared fields (timeStamp, againDays, customId, the
 * replace keys and the three mode ints). save validates those fields, inserts or updates the row,
 * schedules it through AlarmTriggerHandler, sends a tracking event and finishes.
 */
package scanner.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.ActivityAlarmAddBinding;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.AlarmTrigger;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.widget.DatetimePickerDialog;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.PairListAdapter;
import com.velsatro.widget.ToastUtils;

import app.prefs.PreferenceHelper;

import alarm.AlarmTriggerHandler;

import app.analytics.TrackerManager;
import app.db.dao.AlarmTriggerDao;
import app.service.ShortcutManager3;
import app.util.CalendarUtils;
import app.util.DeviceUtils;
import app.util.TextChecks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pcg.talkbackplus.TalkbackplusApplication;

/**
 * Form state is kept in public fields so that the static helpers below can read or set it on an
 * instance passed to them.
 */
public class AlarmAddActivity extends BaseActivity {
    public ActivityAlarmAddBinding binding;

    /**
     * Chosen trigger time in epoch milliseconds; 0 means none has been picked, which save rejects
     * and onTimeClick replaces with the current minute.
     */
    public long timeStamp = 0;
    /**
     * Id of the flow chosen through the flow picker; 0 blocks saving.
     */
    public int customId = 0;
    public int actionType = -1;
    public String customName;
    public String customLockName;
    /**
     * Repeat weekdays as day digits, kept Monday first and Sunday last, for example "246" for
     * Monday, Wednesday and Friday; an empty string means a one-off trigger.
     */
    public String againDays = "";
    /**
     * Lock, running and tips modes mirror their radio groups as 1..3, 1..3 and 1..2, default to
     * the first option, and are turned into tracking labels in save.
     */
    public int lockMode = 1;
    public int runningMode = 1;
    public int tipsMode = 1;

    /**
     * Keys returned by the flow picker (request code 1) and the lock picker (request code 2); save
     * copies both into the record.
     */
    public String replaceKey;
    public String replaceKey2;
    public AlarmTriggerHandler alarmTriggerHandler;

    /**
     * editMode is set only when an "id" extra loaded a trigger; triggerId stays -1 when creating.
     */
    public boolean editMode;
    public int triggerId;
    public AlarmTrigger trigger;
    public AlarmTriggerDao alarmTriggerDao;

    /**
     * Created once in showPopup and reused, so the checkbox state survives between openings.
     */
    public PopupWindow popupWindow;
    /**
     * Used in onTimeClick to truncate the current time to the minute by formatting and then
     * parsing it.
     */
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Display formats shared across instances; the yyyy pattern is used only for dates outside the
     * current year.
     */
    public static SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy/MM/dd E");
    public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM月dd日 E");
    public static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM月dd日");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public SharedPreferences preferences;

    /**
     * Spinner adapters keyed by field name, registered by createRepeatAdapter.
     */
    public Map<String, PairListAdapter> adapters = new HashMap<>();
    public ShortcutManager3 shortcutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing "id" extra gives -1, which keeps the screen in create mode.
        triggerId = intent.getIntExtra("id", -1);
        alarmTriggerDao = new AlarmTriggerDao(this);
        if (triggerId != -1) {
            trigger = alarmTriggerDao.getTriggerById(triggerId);
            editMode = true;
        }
        alarmTriggerHandler = new AlarmTriggerHandler(this);

        binding = ActivityAlarmAddBinding.inflate(getLayoutInflater());
        shortcutManager = new ShortcutManager3(TalkbackplusApplication.getInstance());
        setContentView(binding.getRoot());
        getToolbar().setVisibility(View.GONE);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // endTimeLabel acts as the cancel button and captionText as the save button.
        binding.endTimeLabel.setOnClickListener(this::onCancelClick);
        binding.captionText.setOnClickListener(this::onSaveClick);

        // repeatOptions must be filled before initViews, because createRepeatAdapter streams its
        // keys.
        initRepeatOptions();
        initViews();
    }

    /**
     * Static, and rebuilt by every onCreate; the LinkedHashMap keeps the keys "0".."7" in
     * insertion order for the spinner.
     */
    public static Map<String, String> repeatOptions;

    public static void initRepeatOptions() {
        repeatOptions = new LinkedHashMap<>();
        repeatOptions.put("0", "无");
        repeatOptions.put("1", "每一天");
        repeatOptions.put("2", "每两天");
        repeatOptions.put("3", "每三天");
        repeatOptions.put("4", "每四天");
        repeatOptions.put("5", "每五天");
        repeatOptions.put("6", "每六天");
        repeatOptions.put("7", "每七天");
    }

    /**
     * Pairs a key with its label; a key absent from repeatOptions gets a null label.
     */
    public static Pair toRepeatPair(String repeatValue) {
        return new Pair(repeatValue, repeatOptions.get(repeatValue));
    }

    // Weekdays are stored as Calendar day-of-week digits: "1" is Sunday, "2".."7" are Monday..Saturday.
    public static String repeatDescription(String repeatValue) {
        // Only the exact full-week string that applyRepeat builds counts as every day; otherwise
        // the label lists each selected day from Monday to Sunday, separated by 、.
        if (repeatValue.equals("2345671")) {
            return "每天";
        } else {
            String result = "每周";
            if (repeatValue.contains("2")) {
                result += "一、";
            }
            if (repeatValue.contains("3")) {
                result += "二、";
            }
            if (repeatValue.contains("4")) {
                result += "三、";
            }
            if (repeatValue.contains("5")) {
                result += "四、";
            }
            if (repeatValue.contains("6")) {
                result += "五、";
            }
            if (repeatValue.contains("7")) {
                result += "六、";
            }
            if (repeatValue.contains("1")) {
                result += "日";
            }
            // An empty selection returns an empty label. Without Sunday the trailing separator is
            // trimmed, so "246" gives 每周一、三、五; with Sunday the label already ends in 日.
            if (result.equals("每周")) {
                return "";
            } else if (!result.contains("日")) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        }
    }

    /**
     * Returns just the HH:mm time of day, so a trigger at 07:30 on any date yields "07:30"; it is
     * shown for repeating triggers when isFutureNotToday is false.
     */
    public static String formatTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int currentYear = now.get(Calendar.YEAR);
        String result = "";
        int year = calendar.get(Calendar.YEAR);
        if (year != currentYear) {
            result = fullDateFormat.format(calendar.getTime());
        } else {
            result = shortDateFormat.format(calendar.getTime());
        }
        result = timeFormat.format(calendar.getTime());
        return result;
    }

    /**
     * The year appears only when it differs from the current year: 07:30 on 1 March of this year
     * gives the month-day pattern with weekday plus " 07:30", while a date in another year uses
     * yyyy/MM/dd E.
     */
    public static String formatDateTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int currentYear = now.get(Calendar.YEAR);
        String result = "";
        int year = calendar.get(Calendar.YEAR);
        if (year != currentYear) {
            result = fullDateFormat.format(calendar.getTime());
        } else {
            result = shortDateFormat.format(calendar.getTime());
        }
        result += " " + timeFormat.format(calendar.getTime());
        return result;
    }

    /**
     * Puts the time first and the start date in full-width parentheses, for a repeating trigger
     * whose first run falls on a later day; the year is included only outside the current year.
     */
    public static String formatDateTimeStart(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int currentYear = now.get(Calendar.YEAR);
        String result = "";
        int year = calendar.get(Calendar.YEAR);
        if (year != currentYear) {
            result = fullDateFormat.format(calendar.getTime());
        } else {
            result = monthDayFormat.format(calendar.getTime());
        }
        return timeFormat.format(calendar.getTime()) + "（" + result + "开始）";
    }

    private void onTimeClick(View view) {
        DatetimePickerDialog dialog = new DatetimePickerDialog(this);
        // When no time has been chosen yet, the picker defaults to now truncated to the minute; if
        // parsing throws, the untruncated time is kept.
        long currentTimeStamp = System.currentTimeMillis();
        try {
            Date date = dateTimeFormat.parse(dateTimeFormat.format(currentTimeStamp));
            currentTimeStamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A previously chosen time takes priority over the default.
        dialog.setDateTime(timeStamp != 0 ? timeStamp : currentTimeStamp);
        dialog.showWithListener(this::onTimeSelected);
    }

    /**
     * Stores the picked time and redraws titleLabel. One-off triggers show date and time;
     * repeating ones show the time with a start date when CalendarUtils.isFutureNotToday reports
     * true, and otherwise only the time. applyRepeat and initViews make the same choice.
     */
    private void onTimeSelected(DialogOverlay dialog) {
        DatetimePickerDialog timePicker = (DatetimePickerDialog) dialog;
        timeStamp = timePicker.getTimeStamp();
        if (TextUtils.isEmpty(againDays)) {
            binding.titleLabel.setText(formatDateTime(timeStamp));
        } else {
            if (CalendarUtils.isFutureNotToday(timeStamp)) {
                binding.titleLabel.setText(formatDateTimeStart(timeStamp));
            } else {
                binding.titleLabel.setText(formatTime(timeStamp));
            }
        }
    }

    private void onRepeatClick(View view) {
        showPopup();
    }

    private void onShortcutClick(View view) {
        // Passed to LaunchManageActivity as a filter; its result comes back under request code 1.
        int[] groupTypeArr = new int[]{1004};

        Intent intent = new Intent(this, LaunchManageActivity.class);
        intent.putExtra("title", "流程选择");
        intent.putExtra("replace_key", replaceKey);
        intent.putExtra("from_alarm", true);
        intent.putExtra("groupTypeArr", groupTypeArr);
        startActivityForResult(intent, 1);
    }

    /**
     * Prefers the key and name from a lock choice made in this session, then those of the loaded
     * trigger; with neither, the activity starts without them. Its result arrives under request
     * code 2.
     */
    private void onLockClick(View view) {
        Intent intent = new Intent(this, AlarmLockActivity.class);
        if (!TextUtils.isEmpty(replaceKey2)) {
            intent.putExtra("replace_key", replaceKey2);
            intent.putExtra("name", customLockName);
        } else if (trigger != null) {
            intent.putExtra("replace_key", trigger.mReplaceKey);
            intent.putExtra("name", trigger.name_custom_lock);
        }
        startActivityForResult(intent, 2);
    }

    private void onCancelClick(View view) {
        finish();
    }

    private void onSaveClick(View view) {
        save();
    }

    /**
     * Static entry used by the popup's OK button; it forwards to the instance's applyRepeat.
     */
    public static void confirmRepeat(AlarmAddActivity activity, CheckBox checkOption2, CheckBox checkOption3, CheckBox checkOption4, CheckBox checkOption5, CheckBox checkOption6, CheckBox checkOption7, CheckBox checkOption1, View view1) {
        activity.applyRepeat(checkOption2, checkOption3, checkOption4, checkOption5, checkOption6, checkOption7, checkOption1, view1);
    }

    /**
     * Checks all seven days and swaps the select-all link for the cancel-select link; clearAllDays
     * does the reverse. Neither writes againDays until OK is pressed.
     */
    public static void selectAllDays(CheckBox checkOption2, CheckBox checkOption3, CheckBox checkOption4, CheckBox checkOption5, CheckBox checkOption6, CheckBox checkOption7, CheckBox checkOption1, TextView selectAll, TextView cancelSelect, View view) {
        checkOption2.setChecked(true);
        checkOption3.setChecked(true);
        checkOption4.setChecked(true);
        checkOption5.setChecked(true);
        checkOption6.setChecked(true);
        checkOption7.setChecked(true);
        checkOption1.setChecked(true);
        selectAll.setVisibility(View.GONE);
        cancelSelect.setVisibility(View.VISIBLE);
    }

    public static void clearAllDays(CheckBox checkOption2, CheckBox checkOption3, CheckBox checkOption4, CheckBox checkOption5, CheckBox checkOption6, CheckBox checkOption7, CheckBox checkOption1, TextView selectAll, TextView cancelSelect, View view) {
        checkOption2.setChecked(false);
        checkOption3.setChecked(false);
        checkOption4.setChecked(false);
        checkOption5.setChecked(false);
        checkOption6.setChecked(false);
        checkOption7.setChecked(false);
        checkOption1.setChecked(false);
        selectAll.setVisibility(View.VISIBLE);
        cancelSelect.setVisibility(View.GONE);
    }

    /**
     * Static setters called by the radio group listeners in initViews.
     */
    public static void setLockMode(AlarmAddActivity activity, int lockMode) {
        activity.lockMode = lockMode;
    }

    public static void setRunningMode(AlarmAddActivity activity, int runningMode) {
        activity.runningMode = runningMode;
    }

    public static void setTipsMode(AlarmAddActivity activity, int i) {
        activity.tipsMode = i;
    }

    private void onPopupCloseClick(View view) {
        popupWindow.dismiss();
    }

    /**
     * Digits are appended from Monday (2) to Saturday (7) and then Sunday (1), so all seven boxes
     * give exactly "2345671", the value that repeatDescription and createPopupView test for.
     */
    private void applyRepeat(CheckBox checkOption2, CheckBox checkOption3, CheckBox checkOption4, CheckBox checkOption5, CheckBox checkOption6, CheckBox checkOption7, CheckBox checkOption1, View view) {
        String result = "";
        if (checkOption2.isChecked()) {
            result += "2";
        }
        if (checkOption3.isChecked()) {
            result += "3";
        }
        if (checkOption4.isChecked()) {
            result += "4";
        }
        if (checkOption5.isChecked()) {
            result += "5";
        }
        if (checkOption6.isChecked()) {
            result += "6";
        }
        if (checkOption7.isChecked()) {
            result += "7";
        }
        if (checkOption1.isChecked()) {
            result += "1";
        }
        againDays = result;
        // startTimeLabel shows the repeat summary; clearing every day leaves it empty.
        binding.startTimeLabel.setText(repeatDescription(result));

        popupWindow.dismiss();

        // Redraw the time label only once a time is shown, because switching between one-off and
        // repeating changes its format; an empty label or "无" is left as it is.
        String oldText = binding.titleLabel.getText().toString();
        if (!TextUtils.isEmpty(oldText) && !oldText.equals("无")) {
            if (TextUtils.isEmpty(againDays)) {
                binding.titleLabel.setText(formatDateTime(timeStamp));
            } else {
                if (CalendarUtils.isFutureNotToday(timeStamp)) {
                    binding.titleLabel.setText(formatDateTimeStart(timeStamp));
                } else {
                    binding.titleLabel.setText(formatTime(timeStamp));
                }
            }
        }
    }

    private void restoreWindowAlpha() {
        setWindowAlpha(1.0f);
    }

    /**
     * The popup view is built on first use only, so its initial checks come from againDays at that
     * moment; later openings show the boxes as they were last left.
     */
    public final void showPopup() {
        if (popupWindow == null) {
            View popupView = createPopupView();
            popupWindow = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setElevation(DeviceUtils.dpToPx(this, 6.0f));
            // Outside touches dismiss the popup, and each dismissal restores full window opacity
            // after showPopup has dimmed it to 0.5.
            popupWindow.setOnDismissListener(this::restoreWindowAlpha);
        }
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        setWindowAlpha(0.5f);
    }

    /**
     * Changes the activity window's alpha: 0.5 dims the screen behind the popup and 1.0 restores
     * it.
     */
    public final void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = alpha;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Inflates the weekday popup, in which check_1..check_7 carry the same day digits as
     * againDays, and wires the close, OK, select-all and cancel-select actions.
     */
    public View createPopupView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(LayoutRes2.popup_window_again_days_select, null);

        TextView tvClose = popupView.findViewById(ResourceIds.tv_close);
        TextView tvOk = popupView.findViewById(ResourceIds.tv_ok);
        TextView tvSelectAll = popupView.findViewById(ResourceIds.tv_select_all);
        TextView tvCancelSelect = popupView.findViewById(ResourceIds.tv_cancel_select);

        CheckBox checkOption2 = popupView.findViewById(ResourceIds.check_2);
        CheckBox checkOption3 = popupView.findViewById(ResourceIds.check_3);
        CheckBox checkOption4 = popupView.findViewById(ResourceIds.check_4);
        CheckBox checkOption5 = popupView.findViewById(ResourceIds.check_5);
        CheckBox checkOption6 = popupView.findViewById(ResourceIds.check_6);
        CheckBox checkOption7 = popupView.findViewById(ResourceIds.check_7);
        CheckBox checkOption1 = popupView.findViewById(ResourceIds.check_1);
        tvClose.setOnClickListener(this::onPopupCloseClick);
        tvOk.setOnClickListener(
            view1 -> confirmRepeat(
                this,
                checkOption2,
                checkOption3,
                checkOption4,
                checkOption5,
                checkOption6,
                checkOption7,
                checkOption1,
                view1
            )
        );

        // Pre-checks each day present in againDays, so "35" checks only Tuesday and Thursday.
        if (againDays.contains("2")) {
            checkOption2.setChecked(true);
        }
        if (againDays.contains("3")) {
            checkOption3.setChecked(true);
        }
        if (againDays.contains("4")) {
            checkOption4.setChecked(true);
        }
        if (againDays.contains("5")) {
            checkOption5.setChecked(true);
        }
        if (againDays.contains("6")) {
            checkOption6.setChecked(true);
        }
        if (againDays.contains("7")) {
            checkOption7.setChecked(true);
        }
        if (againDays.contains("1")) {
            checkOption1.setChecked(true);
        }

        tvSelectAll.setOnClickListener(view1 -> selectAllDays(
                checkOption2,
                checkOption3,
                checkOption4,
                checkOption5,
                checkOption6,
                checkOption7,
                checkOption1,
                tvSelectAll,
                tvCancelSelect,
                view1
        ));
        tvCancelSelect.setOnClickListener(
            view1 -> clearAllDays(
                checkOption2,
                checkOption3,
                checkOption4,
                checkOption5,
                checkOption6,
                checkOption7,
                checkOption1,
                tvSelectAll,
                tvCancelSelect,
                view1
            ));

        // Only a full week shows the cancel-select link; any other selection offers select-all.
        if (againDays.contains("2345671")) {
            tvSelectAll.setVisibility(View.GONE);
            tvCancelSelect.setVisibility(View.VISIBLE);
        } else {
            tvSelectAll.setVisibility(View.VISIBLE);
            tvCancelSelect.setVisibility(View.GONE);
        }

        return popupView;
    }

    /**
     * Wires each form row to its picker and, in edit mode, copies the loaded trigger into both the
     * views and the fields that save reads.
     */
    public final void initViews() {
        binding.volumeLayout.setOnClickListener(this::onTimeClick);

        Spinner repeatSpinner = binding.soundSpinner;
        repeatSpinner.setOnItemSelectedListener(null);
        // Built from repeatOptions, so initRepeatOptions must have run first.
        PairListAdapter adapter = createRepeatAdapter("repeat");
        repeatSpinner.setAdapter(adapter);
        repeatSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    adapter.getItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }
        );

        // timeLayout opens the weekday popup, repeatLayout the flow picker and extraLayout the
        // lock picker.
        binding.timeLayout.setOnClickListener(this::onRepeatClick);

        binding.repeatLayout.setOnClickListener(this::onShortcutClick);
        // Radio ids map to lockMode 1..3; the runningMode and tipsMode groups below follow the
        // same pattern.
        binding.groupTwo.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int id) {
                    if (id == ResourceIds.radioOption4) {
                        setLockMode(AlarmAddActivity.this, 1);
                    } else if (id == ResourceIds.radioOption5) {
                        setLockMode(AlarmAddActivity.this, 2);
                    } else if (id == ResourceIds.radioOption6) {
                        setLockMode(AlarmAddActivity.this, 3);
                    }
                }
            }
        );

        binding.groupOne.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int id) {
                    if (id == ResourceIds.radioOption1) {
                        setRunningMode(AlarmAddActivity.this, 1);
                    } else if (id == ResourceIds.radioOption2) {
                        setRunningMode(AlarmAddActivity.this, 2);
                    } else if (id == ResourceIds.radioOption3) {
                        setRunningMode(AlarmAddActivity.this, 3);
                    }
                }
            }
        );

        binding.groupThree.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int id) {
                    if (id == ResourceIds.enabledRadio) {
                        setTipsMode(AlarmAddActivity.this, 1);
                    } else if (id == ResourceIds.disabledRadio) {
                        setTipsMode(AlarmAddActivity.this, 2);
                    }
                }
            }
        );

        binding.extraLayout.setOnClickListener(this::onLockClick);

        // Checking a radio here also fires the listeners above, which set the same mode; a stored
        // 0 leaves the default of 1 and the radios untouched.
        if (trigger != null) {
            binding.nameInput.setText(trigger.name);
            if (TextUtils.isEmpty(trigger.again)) {
                binding.titleLabel.setText(formatDateTime(trigger.time));
            } else {
                if (CalendarUtils.isFutureNotToday(trigger.time)) {
                    binding.titleLabel.setText(formatDateTimeStart(trigger.time));
                } else {
                    binding.titleLabel.setText(formatTime(trigger.time));
                }
            }
            againDays = trigger.again;
            binding.startTimeLabel.setText(repeatDescription(againDays));
            binding.repeatLabel.setText(trigger.name_custom);
            this.customName = trigger.name_custom;
            customId = trigger.custom_id;
            actionType = trigger.action_type;
            timeStamp = trigger.time;
            replaceKey = trigger.mReplaceKey;
            replaceKey2 = trigger.mReplaceKey2;
            customLockName = trigger.name_custom_lock;
            if (trigger.lock != 0) {
                if (trigger.lock == 1) {
                    binding.radioOption4.setChecked(true);
                } else if (trigger.lock == 2) {
                    binding.radioOption5.setChecked(true);
                } else if (trigger.lock == 3) {
                    binding.radioOption6.setChecked(true);
                }
                lockMode = trigger.lock;
            }
            if (trigger.running != 0) {
                if (trigger.running == 1) {
                    binding.radioOption1.setChecked(true);
                } else if (trigger.running == 2) {
                    binding.radioOption2.setChecked(true);
                } else if (trigger.running == 3) {
                    binding.radioOption3.setChecked(true);
                }
                runningMode = trigger.running;
            }
            if (trigger.tips != 0) {
                if (trigger.tips == 1) {
                    binding.enabledRadio.setChecked(true);
                } else if (trigger.tips == 2) {
                    binding.disabledRadio.setChecked(true);
                }
                tipsMode = trigger.tips;
            }
        }

        // Shows the unlock row as set, in green, whenever the lock_key preference is non-empty,
        // whether or not a trigger is being edited.
        String lockKey = PreferenceHelper.getPreferences(this).getString("lock_key", "");
        if (!TextUtils.isEmpty(lockKey)) {
            binding.labelOne.setText("已设置");
            int colorText = Color.parseColor("#27C393");
            binding.labelOne.setTextColor(colorText);
        }
    }

    /**
     * Maps the repeatOptions keys, in insertion order, to key-label pairs and registers the
     * adapter under field, replacing any earlier adapter with that name.
     */
    public final PairListAdapter createRepeatAdapter(String field) {
        List pairs =
            repeatOptions.keySet()
                .stream()
                .map(
                    (repeatValue) -> toRepeatPair(repeatValue)
                )
                .collect(Collectors.toList());
        PairListAdapter adapter = new PairListAdapter(this, pairs);
        adapters.put(field, adapter);
        return adapter;
    }

    /**
     * Checks name, name characters, flow, time and unlock setup in that order, stopping with a
     * toast at the first failure; lockMode 3 needs a nonzero lock_launch_action_id preference.
     */
    public final void save() {
        if (TextUtils.isEmpty(binding.nameInput.getText().toString())) {
            ToastUtils.show(this, "请输入名称");
            return;
        }
        // Per its toast, the name may not contain spaces or line breaks.
        if (TextChecks.isEmptyOrContainsSpace(binding.nameInput.getText().toString())) {
            ToastUtils.show(this, "名称不能包含空格符或换行符");
            return;
        }
        if (customId == 0) {
            ToastUtils.show(this, "请选择流程");
            return;
        }
        if (timeStamp == 0) {
            ToastUtils.show(this, "请选择时间");
            return;
        }
        if (lockMode == 3 && PreferenceHelper.getPreferences(this).getLong("lock_launch_action_id", 0L) == 0L) {
            ToastUtils.show(this, "请设置解锁流程");
            return;
        }

        // Each save builds a fresh record: open is set to 1 and the does, has_join_await and
        // has_locked flags are reset to 0, even when editing.
        AlarmTrigger triggerNew = new AlarmTrigger();
        triggerNew.name = binding.nameInput.getText().toString();
        triggerNew.name_custom = customName;
        triggerNew.name_custom_lock = customLockName;
        triggerNew.mReplaceKey = replaceKey;
        triggerNew.mReplaceKey2 = replaceKey2;
        triggerNew.time = timeStamp;
        triggerNew.custom_id = customId;
        triggerNew.action_type = actionType;
        triggerNew.open = 1;
        triggerNew.does = 0;
        triggerNew.has_join_await = 0;
        triggerNew.has_locked = 0;
        triggerNew.lock = lockMode;
        triggerNew.running = runningMode;
        triggerNew.tips = tipsMode;
        triggerNew.again = againDays;
        // The unlock action id is read from preferences at save time, not from the lock picker
        // result.
        triggerNew.lock_action_id = PreferenceHelper.getPreferences(this).getLong("lock_launch_action_id", 0L);

        // This local shadows the field and holds the DAO's return value, which serves as the id
        // only for a new row; an edit is scheduled with the field's existing id.
        long triggerId = -1;
        if (this.triggerId != -1) {
            triggerId = alarmTriggerDao.updateTrigger(triggerNew, this.triggerId);
        } else {
            triggerId = alarmTriggerDao.insertTrigger(triggerNew);
        }

        AlarmTrigger trigger = triggerNew;
        if (this.alarmTriggerHandler != null) {
            this.alarmTriggerHandler.scheduleImmediate(this.triggerId == -1 ? triggerId : this.triggerId,
            trigger);
        }

        // Tracking labels for the modes: lockMode 2 is inline, 3 is auto_unlock and anything else
        // is terminal; tipsMode 1 is countdown, otherwise none; runningMode 2 is wait, 3 is
        // execute, otherwise cancel.
        Map<String, Object> extra = new HashMap<>();
        extra.put("track_id", customId);
        extra.put("trigger_type", "clock");
        switch (lockMode) {
            case 2:
                extra.put("if_locked", "inline");
                break;
            case 3:
                extra.put("if_locked", "auto_unlock");
                break;
            default:
                extra.put("if_locked", "terminal");
                break;
        }
        switch (tipsMode) {
            case 1:
                extra.put("if_unlocked", "countdown");
                break;
            default:
                extra.put("if_unlocked", "none");
                break;
        }
        switch (runningMode) {
            case 2:
                extra.put("if_occupied", "wait");
                break;
            case 3:
                extra.put("if_occupied", "execute");
                break;
            default:
                extra.put("if_occupied", "cancel");
                break;
        }
        if (editMode) {
            extra.put("create_type", "edit");
        } else {
            extra.put("create_type", "add");
        }
        TrackerManager.trackUiEvent("ScanTracker", "02012201", "", "", "", extra);

        // RESULT_OK tells the calling screen that a trigger was stored.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Request 1 comes from the flow picker and request 2 from the lock picker; other codes and
     * non-OK results change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                replaceKey = bundle.getString("key");
                actionType = bundle.getInt("launch_action_type", -1);
                // The flow id arrives as a string; an empty one keeps the previous customId.
                String launchActionId = bundle.getString("launch_action_id");
                if (!TextUtils.isEmpty(launchActionId)) {
                    customId = Integer.parseInt(launchActionId);
                }
                // Except for action type 4, an id that getCustomShortcut cannot resolve is
                // replaced by the id of the shortcut findCustomShortcut returns, if any; if both
                // lookups miss, the id stays as received.
                if (actionType != 4) {
                    CustomShortcut customShortcut =
                        shortcutManager.getCustomShortcut(customId);
                    if (customShortcut == null) {
                        CustomShortcut mirrorCustomShortcut =
                            shortcutManager.findCustomShortcut(customId);
                        if (mirrorCustomShortcut != null) {
                            customId = (int) mirrorCustomShortcut.id;
                        }
                    }
                }
                customName = bundle.getString("name");
                // repeatLabel shows the chosen flow's name.
                binding.repeatLabel.setText(customName);
            }
        } else if (resultCode == RESULT_OK && requestCode == 2) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                replaceKey2 = bundle.getString("key");
                customLockName = bundle.getString("name");
                // Whether the row is marked as set depends on the stored preference, not on the
                // returned bundle.
                long launchActionId = PreferenceHelper.getPreferences(this).getLong("lock_launch_action_id", 0);
                if (launchActionId != 0) {
                    binding.labelOne.setText("已设置");
                    int colorPrimary = Color.parseColor("#27C393");
                    binding.labelOne.setTextColor(colorPrimary);
                }
            }
        }
    }
}
