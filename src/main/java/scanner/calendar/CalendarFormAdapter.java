/*
 * Renders a calendar event form in a RecyclerView. Each field's kind picks one of four row
 * layouts: text input, a start/end range summary with repeat and remind, a single date-time row,
 * or an option spinner. Field values go through DataSource in both directions. applyDefaults pulls
 * each field's value by name whenever data is set, and text watchers, spinner selections and
 * picker dialogs write edits back with putValue. selectedPosition marks the focused text row.
 * readOnly switches to the preview item list and hides every editor.
 */
package scanner.calendar;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.form3.FormField;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import com.velsatro.QuickAdapter;
import com.velsatro.model.CalendarInfo;
import com.velsatro.widget.DatetimePickerDialog;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.PairListAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarFormAdapter extends QuickAdapter<FormField<CalendarInfo>> {

    /**
     * May be null; every callback site checks before calling it.
     */
    public ItemListener listener;

    public Context context;
    /**
     * -1 means no row is focused. selectItem sets it, bindCommon reads it to highlight the label,
     * and updateSelectedValue and getSelectedKey bounds-check it before use.
     */
    public int selectedPosition = -1;


    /**
     * Created lazily by getSpinnerAdapter and cached per key, so rebinding a spinner row reuses
     * the same adapter. Until an entry exists, indexOfValue falls back to index 0.
     */
    public Map<String, PairListAdapter> spinnerAdapters;
    /**
     * Captured when the adapter is built. setDateText reads only its year, so "same year" means
     * the year at construction, not at bind time.
     */
    public Calendar calendar;
    /**
     * Used when the shown timestamp falls in a different year than calendar. monthDayFormat is
     * used otherwise, and timeFormat always gives a 24-hour clock.
     */
    public SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy/MM/dd E");
    public SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM月dd日 E");
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public DataSource dataSource;

    /**
     * dataSource is assigned only after super returns, so defaults are applied explicitly here. An
     * applyDefaults reached earlier would see a null dataSource and return without doing anything.
     */
    public CalendarFormAdapter(Context context, DataSource dataSource) {
        super(dataSource.getPreviewItems());
        this.context = context;
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        this.dataSource = dataSource;
        if (getData() != null) {
            applyDefaults(getData());
        }
    }

    /**
     * Backing store keyed by field name. getValue may return null, and start_time and end_time are
     * only honoured when stored as Long.
     */
    public interface DataSource {
        List<FormField<CalendarInfo>> getPreviewItems();
        List<FormField<CalendarInfo>> getItems();
        List<Pair<String, String>> getRepeatOptions();
        List<Pair<String, String>> getRemindOptions();
        void putValue(String key, Object value);
        Object getValue(String key);
        String formatRepeat(String value);
        String formatRemind(String value);
    }

    /**
     * Both callbacks default to no-ops, so an implementer overrides only what it needs.
     */
    public interface ItemListener {
        default void onItemFocused(FormField<CalendarInfo> item, int position) {
        }

        default void onValueChanged(
                FormField<CalendarInfo> item,
                int position,
                String prevValue,
                String newValue
        ) {
        }
    }

    /**
     * Copies the stored "address" value into every row named address and rebinds those rows. Any
     * exception during the loop is swallowed.
     */
    public void refreshAddress() {
        try {
            if (getItemCount() > 0) {
                for (int i = 0; i < getItemCount(); i++) {
                    if ("address".equals(getItemData(i).getName())) {
                        getItemData(i).setValue(dataSource.getValue("address"));
                        notifyItemChanged(i);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    public void setItemListener(ItemListener event) {
        listener = event;
    }

    /**
     * Writes only to the focused field object, not to dataSource, so a later setData replaces this
     * value with whatever dataSource holds. A position of -1 or one out of range is ignored.
     */
    public void updateSelectedValue(String newValue) {
        try {
            if (selectedPosition > -1 && selectedPosition < getItemCount()) {
                getItemData(selectedPosition).setValue(newValue);
                notifyItemChanged(selectedPosition);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Set by showReadOnly. Every bind method checks it to choose between editors and plain text.
     */
    public boolean readOnly;

    /**
     * setData goes through the override, so the preview fields get their values from dataSource
     * again.
     */
    public void showReadOnly() {
        readOnly = true;
        setData(dataSource.getPreviewItems());
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions report type 0, which getLayoutId maps to the text-input layout.
        if (position < getItemCount() && position >= 0) {
            return getItemData(position).getKind();
        }
        return 0;
    }

    @Override
    public int getLayoutId(int viewType) {
        // Kinds 2, 3 and 4 have their own layouts. Any other kind, including 0 and 1, uses the
        // text-input layout, matching the default branch in convert.
        switch (viewType) {
            case 2: {
                return LayoutRes2.itemCalendarTimeRange;
            }
            case 3: {
                return LayoutRes2.itemCalendarDateTime;
            }
            case 4: {
                return LayoutRes2.itemCalendarOption;
            }
        }
        return LayoutRes2.itemCalendarInput;
    }

    @Override
    public void convert(VH holder, FormField<CalendarInfo> info, int position) {
        // The same switch as getLayoutId, so each binder always finds the views of its own layout.
        int type = getItemViewType(position);

        switch (type) {
            case 2: {
                bindRepeatRemind(holder, info, position);
                break;
            }
            case 3: {
                bindDateTime(holder, info, position);
                break;
            }
            case 4: {
                bindSpinner(holder, info, position);
                break;
            }
            default: {
                bindEditText(holder, info, position);
                break;
            }

        }
        // RecyclerView.LayoutParams extends MarginLayoutParams, so the cast holds. Every row gets
        // a 20dp bottom margin.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) (RecyclerView.LayoutParams)
                holder.itemView.getLayoutParams();
        lp.bottomMargin = DeviceUtils.dpToPx(holder.itemView.getContext(), 20.0F);
        holder.itemView.setLayoutParams(lp);
    }

    public final void bindDateTime(VH holder, FormField<CalendarInfo> info, int position) {
        bindCommon(holder, info, position);
        // A null value shows the current time. The value is captured here, so the picker opens at
        // the value present when the row was bound.
        long value = info.getValue() != null ? info.getValueAsLong() : System.currentTimeMillis();
        TextView dateTv = (TextView) holder.findView(ResourceIds.dateText);
        TextView timeTv = (TextView) holder.findView(ResourceIds.timeText);
        setDateText(dateTv, timeTv, value);
        holder.itemView.setOnClickListener((view) -> {
            showDateTimePicker(value, info, position, view);
        });
    }

    public final void bindEditText(VH holder, FormField<CalendarInfo> info, int position) {
        bindCommon(holder, info, position);
        EditText editText = (EditText) holder.findView(ResourceIds.valueInput);
        // Deferred through view.post in updateFocusWatcher rather than run inside the focus
        // callback.
        Runnable selector = () -> {
            selectItem(position, holder, info);
        };
        if (editText != null) {
            // Read-only rows hide the editor, drop their listeners and show valueText instead.
            if (readOnly) {
                editText.setFocusable(false);
                editText.setOnFocusChangeListener(null);
                holder.itemView.setOnClickListener(null);
                editText.setVisibility(View.GONE);
            } else {
                editText.setVisibility(View.VISIBLE);
                // The text is set before any watcher is attached, and the watcher is only added on
                // focus, so filling the field during bind is not reported as an edit.
                editText.setText(info.getValue() != null ? info.getValueAsString() : "");
                editText.setFocusable(true);
                TextWatcher textChangeWatcher = new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s == null) {
                            return;
                        }
                        // Compares the old value with the new text so the listener fires only on a
                        // real change. With a stored "abc" and s "abc" no callback runs, yet
                        // putValue below still runs.
                        String prevValue = info.getValue() != null ?
                                info.getValue().toString() : "";
                        if (!prevValue.contentEquals(s)) {
                            String newValue = s.toString();
                            info.setValue(newValue);
                            if (listener != null) {
                                listener.onValueChanged(info, position, prevValue, newValue);
                            }
                        }
                        // Runs on every text change, even when the listener was skipped.
                        dataSource.putValue(info.getName(), s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                // The watcher stays attached only while the field has focus.
                editText.setOnFocusChangeListener((view, isFocused) -> {
                    updateFocusWatcher(selector, editText, textChangeWatcher, view, isFocused);
                });
                // Tapping anywhere on the row focuses the editor and asks for the soft keyboard;
                // the gained focus then triggers selection.
                holder.itemView.setOnClickListener((view) -> {
                    showKeyboard(editText, view);
                });
            }
        }
        // valueText is the read-only counterpart of valueInput and is visible only when readOnly
        // is set.
        TextView textView = (TextView) holder.findView(ResourceIds.valueText);
        if (textView != null) {
            if (readOnly) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(info.getValue() != null ? info.getValueAsString() : "");
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    public final void bindRepeatRemind(VH holder, FormField<CalendarInfo> info, int position) {
        bindCommon(holder, info, position);
        // Start and end come from dataSource by key, not from this row's field.
        TextView startDate = (TextView) holder.findView(ResourceIds.startDateText);
        TextView startTime = (TextView) holder.findView(ResourceIds.startTimeText);
        bindDateField(startDate, startTime, "start_time");

        TextView endDate = (TextView) holder.findView(ResourceIds.endDateText);
        TextView endTime = (TextView) holder.findView(ResourceIds.endTimeText);
        bindDateField(endDate, endTime, "end_time");
        TextView repeatRemind = (TextView) holder.findView(ResourceIds.repeatRemindText);
        // Without stored values, "none" and "-1" are passed to the formatters.
        String repeat = dataSource.getValue("repeat") != null ?
                dataSource.getValue("repeat").toString() : "none";
        String remind = dataSource.getValue("remind") != null ?
                dataSource.getValue("remind").toString() : "-1";
        repeatRemind.setText(dataSource.formatRepeat(repeat) + " | " +
                dataSource.formatRemind(remind));
        // repeatRemindText and editIndicator are dereferenced without null checks, so this layout
        // is expected to contain both.
        View editIcon = holder.findView(ResourceIds.editIndicator);
        if (readOnly) {
            holder.itemView.setOnClickListener(null);
            editIcon.setVisibility(View.GONE);
        } else {
            // Tapping the summary swaps the list to dataSource.getItems() through reloadData.
            holder.itemView.setOnClickListener((view) -> {
                reloadData(view);
            });
            editIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by all four binders. A null label still gets placeholder text but is made INVISIBLE
     * rather than GONE, so it keeps its space. The label is highlighted only in editable mode at
     * the focused position.
     */
    public final void bindCommon(VH holder, FormField<CalendarInfo> info, int position) {
        TextView labelView = (TextView) holder.findView(ResourceIds.labelText);
        if (labelView != null) {
            if (info.getLabel() != null) {
                labelView.setText(info.getLabel());
            } else {
                labelView.setText("占位");
            }
            labelView.setVisibility(info.getLabel() != null ? View.VISIBLE : View.INVISIBLE);
            labelView.setSelected(!readOnly && position == selectedPosition);
        }
        TextView errorView = (TextView) holder.findView(ResourceIds.errorText);
        if (errorView != null) {
            // Error text is written only when the field has an error.
            if (info.getError() != null) {
                errorView.setText(info.getError());
            }
        }
    }

    /**
     * Binds an option row whose value and label list come from the repeat or remind options. Keys
     * without an adapter show only the formatted value.
     */
    public final void bindSpinner(VH holder, FormField<CalendarInfo> info, int position) {
        bindCommon(holder, info, position);
        holder.itemView.setOnClickListener(null);
        TextView valueView = holder.itemView.findViewById(ResourceIds.optionValueText);
        valueView.setText(formatDisplay(info.getName(), info.getValueAsString()));
        Spinner spinner = holder.itemView.findViewById(ResourceIds.optionSpinner);
        spinner.setOnItemSelectedListener(null);
        PairListAdapter pairAdapter = getSpinnerAdapter(info.getName());
        if (pairAdapter != null) {
            spinner.setAdapter(pairAdapter);
            // The adapter was just created or fetched, so this index lookup can use it. An
            // unmatched or empty value gives index 0, the first option.
            final int boundIndex = indexOfValue(info.getName(), info.getValueAsString());
            // A spinner reports its initial selection through onItemSelected after setSelection.
            // The first callback is swallowed if it matches boundIndex, so binding is not taken as
            // a user choice. For example, a stored value at index 2 gives setSelection(2), and the
            // first callback at position 2 returns early.
            final boolean[] settling = {true};
            spinner.setSelection(boundIndex);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id
                ) {
                    if (settling[0]) {
                        settling[0] = false;
                        if (position == boundIndex) {
                            return;
                        }
                    }
                    // Pair.first holds the stored option value; choosing the value already held is
                    // ignored.
                    Pair<?, ?> item = pairAdapter.getItem(position);
                    String value = String.valueOf(item.first);
                    if (value.equals(info.getValueAsString())) {
                        return;
                    }
                    info.setValue(value);
                    // Unlike text edits, spinner changes are saved but not reported to the
                    // listener.
                    dataSource.putValue(info.getName(), value);
                    valueView.setText(formatDisplay(info.getName(), info.getValueAsString()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // Tapping the row opens the spinner's selection UI through performClick.
        holder.itemView.setOnClickListener((view)->{
            openSpinner(spinner, view);
        });
    }

    /**
     * Moves focus highlighting to a row. The previous row is rebound so bindCommon clears its
     * label. The current label is marked directly rather than through notifyItemChanged, which
     * would rebind the row and reset its editor text.
     */
    private void selectItem(int position, VH holder, FormField<CalendarInfo> item) {
        if (selectedPosition == position) {
            return;
        }
        int lastPosition = selectedPosition;
        if (lastPosition > -1) {
            notifyItemChanged(lastPosition);
        }
        selectedPosition = position;
        TextView labelTv = (TextView) holder.findView(ResourceIds.labelText);
        labelTv.setSelected(true);
        if (listener != null) {
            listener.onItemFocused(item, position);
        }

    }


    /**
     * Only "repeat" and "remind" get adapters, built from the matching DataSource option list and
     * cached. Any other key returns null and is not cached.
     */
    public final PairListAdapter getSpinnerAdapter(String key) {
        if (spinnerAdapters == null) {
            spinnerAdapters = new ArrayMap<>();
        }
        if (dataSource == null) {
            return null;
        }
        if (!spinnerAdapters.containsKey(key)) {
            List<Pair<String, String>> pairList = null;
            if ("repeat".equals(key)) {
                pairList = dataSource.getRepeatOptions();
            } else if ("remind".equals(key)) {
                pairList = dataSource.getRemindOptions();
            } else {
                return null;
            }
            PairListAdapter adapter = new PairListAdapter(context, pairList);
            spinnerAdapters.put(key, adapter);
            return adapter;
        }
        return spinnerAdapters.get(key);
    }

    /**
     * If calendar and the timestamp share a year, the month-day form is used; otherwise the full
     * form with year. The time line is always HH:mm.
     */
    public final void setDateText(TextView start, TextView time, long mills) {
        Calendar item = Calendar.getInstance();
        item.setTimeInMillis(mills);
        int year = calendar.get(Calendar.YEAR);
        int itemYear = item.get(Calendar.YEAR);
        if (itemYear != year) {
            start.setText(fullDateFormat.format(item.getTime()));
        } else {
            start.setText(monthDayFormat.format(item.getTime()));
        }
        time.setText(timeFormat.format(item.getTime()));
    }

    /**
     * A Long in dataSource wins. Otherwise a value persisted under "calendar_add_value_" plus the
     * key is used if positive, for example "calendar_add_value_end_time". Failing both, the
     * current time is shown.
     */
    public final void bindDateField(TextView dateTv, TextView timeTv, String key) {
        Object obj = dataSource.getValue(key);
        long ts = System.currentTimeMillis();
        if (obj instanceof Long) {
            ts = (long) obj;
        } else {
            long savedTs = LocalConfigManager.getLong("calendar_add_value_" + key, 0l);
            if (savedTs > 0) {
                ts = savedTs;
            }
        }
        setDateText(dateTv, timeTv, ts);
    }


    /**
     * Every data swap pulls fresh values from dataSource, replacing values held only in the field
     * objects.
     */
    @Override
    public void setData(List<FormField<CalendarInfo>> data) {
        super.setData(data);
        applyDefaults(data);
    }

    /**
     * Overwrites every field's value, even with null when dataSource holds nothing for that name.
     */
    public final void applyDefaults(List<FormField<CalendarInfo>> data) {
        if (data == null) {
            return;
        }
        if (dataSource == null) {
            return;
        }
        for (FormField<CalendarInfo> item : data) {
            item.setValue(dataSource.getValue(item.getName()));
        }
    }


    /**
     * Returns null when no row is focused or the position is out of range.
     */
    public String getSelectedKey() {
        try {
            if (selectedPosition > -1 && selectedPosition < getItemCount()) {
                return getItemData(selectedPosition).getName();
            }
        } catch (Exception e) {

        }
        return null;
    }


    /**
     * Linear search over the cached adapter. Every miss, including a missing adapter or empty
     * value, returns 0.
     */
    public final int indexOfValue(String key, String value) {
        if (spinnerAdapters == null) {
            return 0;
        }
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        PairListAdapter adapter = spinnerAdapters.get(key);
        if (adapter == null) {
            return 0;
        }
        int size = adapter.getCount();
        for (int i = 0; i < size; i++) {
            if (value.equals(adapter.getItem(i).first)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * An empty value gets a fixed fallback text, and keys other than repeat and remind give an
     * empty string.
     */
    public final String formatDisplay(String key, String value) {
        if (dataSource == null) {
            return "";
        }
        if (TextUtils.isEmpty(value)) {
            return "无";
        }
        if ("repeat".equals(key)) {
            return dataSource.formatRepeat(value);
        }
        if ("remind".equals(key)) {
            return dataSource.formatRemind(value);
        }
        return "";
    }

    /**
     * Called on each focus change of a text row. On gain, selection is posted so it runs after
     * focus dispatch finishes, and the watcher starts listening. On loss, the watcher is detached.
     */
    public static void updateFocusWatcher(
            Runnable select,
            EditText editText,
            TextWatcher watcher,
            View view,
            boolean focused
    ) {
        if (focused) {
            view.post(select);
            editText.addTextChangedListener(watcher);
        } else {
            editText.removeTextChangedListener(watcher);
        }
    }

    /**
     * Focus comes first, since showSoftInput targets the focused editor.
     */
    public static void showKeyboard(EditText editText, View view) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Opens the picker at the timestamp captured during bind. The result is handled by
     * onDateTimeChosen.
     */
    private void showDateTimePicker(
            long value,
            FormField<CalendarInfo> item,
            int position,
            View view
    ) {
        DatetimePickerDialog picker = new DatetimePickerDialog(context);
        picker.setDateTime(value);
        picker.showWithListener((dialog) -> {
            onDateTimeChosen(item, position, dialog);
        });
    }

    /**
     * Keeps the range ordered. A chosen end earlier than the stored start is raised to the start;
     * with start at 10:00, picking 09:00 saves 10:00. A start after the stored end moves the end
     * one hour past it; with end 11:00, picking start 12:30 makes the end 13:30.
     */
    private void onDateTimeChosen(
            FormField<CalendarInfo> item,
            int position,
            DialogOverlay dialogOverlay
    ) {
        DatetimePickerDialog dialog = (DatetimePickerDialog) dialogOverlay;
        long newTs = dialog.getTimeStamp();
        if ("end_time".equals(item.getName())) {
            Object obj = dataSource.getValue("start_time");
            if (obj instanceof Long) {
                long start = (long) obj;
                if (start > newTs) {
                    newTs = start;
                }
            }
        } else if ("start_time".equals(item.getName())) {
            Object obj = dataSource.getValue("end_time");
            if (obj instanceof Long) {
                long end = (long) obj;
                if (end < newTs) {
                    // start moved past the end: push the end to one hour after the new start
                    end = newTs + 60 * 60 * 1000;
                    // The end is moved only when the next row is named end_time. Otherwise
                    // dataSource keeps the earlier end.
                    int nextN = position + 1;
                    if (nextN < getItemCount()) {
                        FormField<CalendarInfo> nextItem = getItemData(nextN);
                        if ("end_time".equals(nextItem.getName())) {
                            nextItem.setValue(end);
                            dataSource.putValue("end_time", end);
                            notifyItemChanged(nextN);
                        }
                    }
                }
            }
        }
        // Saved as Long, which is the type bindDateField and this method check for.
        item.setValue(newTs);
        dataSource.putValue(item.getName(), newTs);
        notifyItemChanged(position);

    }

    /**
     * Opens the spinner's dropdown or dialog as if it had been tapped.
     */
    public static void openSpinner(Spinner spinner, View view) {
        spinner.performClick();
    }

    /**
     * Replaces the list with the full item set. Values are re-pulled through the setData override.
     */
    private void reloadData(View view) {
        setData(dataSource.getItems());
        notifyDataSetChanged();
    }

}
