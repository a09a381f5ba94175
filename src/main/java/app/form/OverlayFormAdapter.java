/*
 * Builds overlay form views from FormField models, writes each user edit back into its field and
 * relays every event to an optional FormListener callback. createView registers a named field in
 * itemMap and picks a separator, a copy list or the general item layout by kind. bindView then
 * shows the widgets for that kind and wires listeners that first update the field and then call
 * the matching listener method of this class. Image picking is asynchronous: launchImagePicker
 * stores requestUuid, pickIndex and imageManageView, and onFieldFocused stores pendingItem. The
 * receiver registered by bindPicker reads these fields when a result arrives, so bindPicker must
 * run before a pick is launched. Subclasses extend it through isFieldValid, checkPermission,
 * onReset, onNewIntent and the overridable listener methods.
 */
package app.form;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.accessibility.utils.databinding.FormItemCopyDisplayBinding;
import com.google.android.accessibility.utils.databinding.OverlayFormItemBinding;
import com.google.android.flexbox.FlexboxLayout;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.ImagePickProxyActivity;
import com.velsatro.form.CopyValueAdapter;
import com.velsatro.widget.DatePickerDialog;
import com.velsatro.widget.DatetimePickerDialog;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.FormImageManageView;
import com.velsatro.widget.PopupListWindow;
import com.velsatro.widget.TimePickerDialog;
import com.velsatro.widget.ToastUtils;

import app.resources.ColorRes;
import app.resources.DrawableRes2;
import app.resources.ResourceIds;
import app.resources.LayoutRes2;

import util.CollectionUtils;
import util.ListUtils;

import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.FileProviderUtils;
import app.util.PermissionUtils;
import app.util.TextWatcherAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.setting.PermissionActivity;

import app.form3.FormField;
import app.form3.FormListener;
import app.form3.MediaItem;

/**
 * Implements FormListener itself, so every widget event passes through one overridable method. By
 * default that method forwards to callback when callback is set.
 */
public abstract class OverlayFormAdapter implements FormListener {
    public final String tag = "OverlayFormAdapter";
    public Context context;
    public PopupWindow popupWindow;
    /**
     * Fields keyed by name, filled by createView through registerItem; a later field with the same
     * name replaces the earlier one. isValid, getItem and findItems all read this map.
     */
    public Map<String, FormField<String>> itemMap;
    /**
     * Receives relayed events; while it is null, events stop here.
     */
    public FormListener callback;
    /**
     * Pick result receiver; pickerRegistered keeps bindPicker from registering it a second time.
     */
    public ImagePickReceiver filePicker;
    public boolean pickerRegistered;
    /**
     * Id of the latest pick request. Results carrying any other id are ignored, so only the most
     * recently launched pick can change a field.
     */
    public String requestUuid;
    /**
     * List slot that a pick result replaces. -1, or any index outside the list, makes the picked
     * images get appended instead.
     */
    public int pickIndex = -1;
    /**
     * Field that the next pick result is written into; set by onFieldFocused.
     */
    public FormField<String> pendingItem;
    /**
     * Grid that the next pick result is mirrored into, so the view matches the field's list.
     */
    public FormImageManageView imageManageView;
    /**
     * Image action menu, built on the first long press and reused after that.
     */
    public PopupListWindow actionMenu;


    /**
     * Starts with an empty registry; createView fills it as views are built.
     */
    public OverlayFormAdapter(Context context) {
        this.context = context;
        this.itemMap = new ArrayMap<>();
        this.popupWindow = new PopupWindow();
    }

    /**
     * Joins with commas inside brackets, except that null or empty input gives "" and a single
     * element comes back bare. For example, {"a"} gives a and {"a","b"} gives [a,b]. A null
     * element is appended as the text null.
     */
    public static String joinStrings(String[] itemArray) {
        if (itemArray == null || itemArray.length == 0) {
            return "";
        }
        if (itemArray.length == 1) {
            return itemArray[0];
        }
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("[");
        for (int j = 0; j < itemArray.length; j++) {
            if (j != 0) {
                strBuf.append(",");
            }
            String name = itemArray[j];
            strBuf.append(name);
        }
        strBuf.append("]");
        return strBuf.toString();
    }

    /**
     * Matches by whole-string equality with the field's image URL, not by prefix. A null key
     * matches nothing, even a field whose URL is null.
     */
    public static boolean matchesKey(String keyPrefix, FormField<String> field) {
        return keyPrefix != null && TextUtils.equals(field.getImageUrl(), keyPrefix);
    }

    /**
     * Forwards a tap on the help text to the error text, so both texts end in onUnitClick.
     */
    public static void triggerClick(OverlayFormItemBinding binding, View v) {
        binding.errorText.performClick();
    }

    /**
     * Empty hook that subclasses can fill.
     */
    public void onReset() {

    }

    public void registerItem(String name, FormField<String> field) {
        itemMap.put(name, field);
    }

    /**
     * A tap on the kind 6 title only reports the field name. The field value is not flipped here,
     * so the receiver must update and rebind it.
     */
    private void onCaptionClick(FormField<String> field, View v) {
        onViewValueChanged(v, field.getName());
    }

    /**
     * Relays the required-field checkbox state through onFieldStateChanged.
     */
    private void onCheckedChange(FormField<String> field, CompoundButton v, boolean checked) {
        onFieldStateChanged(field, checked);
    }

    /**
     * A tap on the kind 19 hint text reports the field name.
     */
    private void onLabelClick(FormField<String> field, View v) {
        onViewLabelChanged(v, field.getName());
    }

    /**
     * The text watcher is attached only while the box has focus, so setText calls from bindView do
     * not write into the field or fire onEditTextChanged. When the field is editable, gaining
     * focus also runs a click, which reaches onEditClick and reports the unit.
     */
    private void onFocusChange(FormField<String> field, OverlayFormItemBinding binding, TextWatcher textWatcher, View v, boolean hasFocus) {
        if (hasFocus) {
            if (field.isEditable()) {
                binding.editText.performClick();
            }
            binding.editText.addTextChangedListener(textWatcher);
        } else {
            binding.editText.removeTextChangedListener(textWatcher);
        }
        onFocusChanged(binding.editText, hasFocus);
    }

    /**
     * Only editable fields report their unit when tapped.
     */
    private void onEditClick(FormField<String> field, View v) {
        if (field.isEditable()) {
            onViewLabelChanged(v, field.getUnit());
        }
    }

    /**
     * Kind 999 gives a separator, kind 16 a copy list, and every other kind the general item
     * layout filled by bindView. In each case the view is also stored on the field. A field with
     * an empty name is built but not registered, so isValid, getItem and findItems cannot see it.
     */
    public View createView(FormField<String> item) {
        if (!TextUtils.isEmpty(item.getName())) {
            registerItem(item.getName(), item);
        }
        if (item.getKind() == 999) {
            View v = createSeparatorView();
            item.setView(v);
            return v;
        } else if (item.getKind() == 16) {
            View v = createCopyView(item);
            item.setView(v);
            return v;
        } else {
            OverlayFormItemBinding binding = OverlayFormItemBinding.inflate(LayoutInflater.from(context));
            FlexboxLayout rootView = binding.getRoot();
            bindView(item, rootView);
            item.setView(rootView);
            return rootView;
        }
    }

    /**
     * The option key goes into the tag and its label into the text; the group listener in bindView
     * reads the key back from the tag. generateViewId gives each button an id the RadioGroup can
     * check. Each button is 30dp tall with a 12dp right margin.
     */
    private void addRadioOption(OverlayFormItemBinding binding, FormField<String> field, Pair<String, String> subItem) {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setId(View.generateViewId());
        radioButton.setText(subItem.second);
        radioButton.setTag(subItem.first);
        radioButton.setTextColor(Color.WHITE);
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        radioButton.setButtonDrawable(DrawableRes2.radioButton);
        radioButton.setPadding(DeviceUtils.dp2px(getContext(), 4),
                DeviceUtils.dp2px(getContext(), 4),
                DeviceUtils.dp2px(getContext(), 4),
                DeviceUtils.dp2px(getContext(), 4));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DeviceUtils.dp2px(getContext(), 30));
        layoutParams.rightMargin = DeviceUtils.dp2px(getContext(), 12);
        binding.radioGroup.addView(radioButton, layoutParams);
        // Preselects the option whose key equals the current value. This runs before the group
        // listener is attached, so the preselection is not reported as a change.
        if (subItem.first.equals(field.getValueAsString())) {
            binding.radioGroup.check(radioButton.getId());
        }
    }

    /**
     * Binds onto an already inflated item view and clears the footer and checkbox listeners first,
     * so a rebind does not keep handlers from an earlier field. Each kind section makes its own
     * widgets visible; other widgets keep whatever visibility they already have.
     */
    public void bindView(FormField<String> field, View itemView) {
        OverlayFormItemBinding binding = OverlayFormItemBinding.bind(itemView);
        binding.getRoot().setVisibility(field.getVisibility());
        binding.footerLayout.setOnClickListener(null);
        binding.checkBox.setOnCheckedChangeListener(null);
        // The checkbox appears only for required fields, and isShowKeyboard gives its checked
        // state. setChecked runs before the listener is attached, so the initial state is not
        // relayed.
        if (field.isRequired()) {
            binding.checkBox.setVisibility(View.VISIBLE);
            binding.checkBox.setChecked(field.isShowKeyboard());
            binding.checkBox.setOnCheckedChangeListener((v, checked) -> onCheckedChange(field, v, checked));
        } else {
            binding.checkBox.setVisibility(View.GONE);
        }
        // When isVisible is true the whole footer is hidden; otherwise the caption shows the
        // label.
        if (field.isVisible()) {
            binding.footerLayout.setVisibility(View.GONE);
        } else {
            binding.captionText.setText(field.getLabel());
        }
        ViewGroup.LayoutParams lp = binding.footerLayout.getLayoutParams();

        // Footer width: getWeight() == 1 means getMaxWidth is in dp, and any other weight means
        // pixels. For example, maxWidth 80 with weight 1 becomes 80dp converted to px, while
        // weight 0 keeps 80px. Zero or negative wraps the content.
        if (field.getMaxWidth() > 0) {
            if (field.getWeight() == 1) { // model is dp
                lp.width = DeviceUtils.dp2px(context, field.getMaxWidth());
            } else { // model is px
                lp.width = field.getMaxWidth();
            }
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }


        binding.footerLayout.setLayoutParams(lp);

        // 编辑输入框
        if (field.getKind() == 1) {
            // Kind 1 is a text box. isShowKeyboard enables it, and a non-empty display hint
            // overrides the hint value.
            binding.valueLayout.setVisibility(View.VISIBLE);
            binding.editText.setVisibility(View.VISIBLE);
            binding.editText.setText(field.getValueAsCharSequence());
            binding.editText.setHint(field.getHintValue());
            binding.editText.setHintTextColor(field.getColor());
            binding.editText.setEnabled(field.isShowKeyboard()); // 用来控制是否可编辑
            // getMaxLength and getMinLength are used as line counts here, not as character limits.
            binding.editText.setMaxLines(field.getMaxLength());
            binding.editText.setMinLines(field.getMinLength());
            binding.editText.setGravity(field.getGravity());
            if (!TextUtils.isEmpty(field.getDisplayHint())) {
                binding.editText.setHint(field.getDisplayHint()); // 用来显示提示信息
            }
            // A maximum of 1 line makes the box single-line. Equal minimum and maximum fix the
            // line count, so 3 and 3 give exactly 3 lines.
            if (field.getMaxLength() == 1) {
                binding.editText.setSingleLine(true);
            }
            if (field.getMinLength() == field.getMaxLength()) {
                binding.editText.setLines(field.getMaxLength());
            }
            FlexboxLayout.LayoutParams wlp = ((FlexboxLayout.LayoutParams) binding.valueLayout.getLayoutParams());
            LinearLayout.LayoutParams elp = (LinearLayout.LayoutParams) binding.editText.getLayoutParams();
            // Width modes: 0 gives the value layout zero base width plus flex grow, so it takes
            // the rest of the row. -1 makes both views match the parent and grow. A positive width
            // fixes both and stops growth, in dp when getColumns() == 1 and in px otherwise, so
            // 120 with columns 1 becomes 120dp. Values below -1 keep the inflated widths.
            if (field.getWidth() == 0) {
                wlp.width = 0;
                elp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wlp.setFlexGrow(1.0F);
            } else if (field.getWidth() == -1) {
                elp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wlp.setFlexGrow(1.0F);
            } else if (field.getWidth() > 0) {
                wlp.setFlexGrow(0.0F);
                if (field.getColumns() == 1) {
                    elp.width = DeviceUtils.dp2px(context, field.getWidth());
                    wlp.width = DeviceUtils.dp2px(context, field.getWidth());
                } else {
                    elp.width = field.getWidth();
                    wlp.width = field.getWidth();
                }
            }
            // Height: -2 wraps the content. A positive height is in dp when getRows() == 1 and in
            // px otherwise. Any other value keeps the inflated height.
            if (field.getHeight() == -2) {
                elp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (field.getHeight() > 0) {
                if (field.getRows() == 1) {
                    elp.height = DeviceUtils.dp2px(context, field.getHeight());
                } else {
                    elp.height = field.getHeight();
                }
            }
            binding.editText.setLayoutParams(elp);
            binding.valueLayout.setLayoutParams(wlp);

            // Stores each edit straight into the field before relaying it, so the callback reads
            // the new value. onFocusChange attaches this watcher only while the box has focus.
            TextWatcher textWatcher = new TextWatcherAdapter() {
                @Override
                public void onTextChanged(CharSequence c, int start, int before, int count) {
                    field.setValue(c);
                    OverlayFormAdapter.this.onEditTextChanged(binding.editText, field);
                }
            };
            binding.editText.setOnFocusChangeListener((v, hasFocus) -> onFocusChange(field, binding, textWatcher, v, hasFocus));
            // Editable fields get the editable text colour; others keep the colour from the
            // layout.
            if (field.isEditable()) {
                binding.editText.setTextColor(getContext().getResources().getColor(ColorRes.editableText));
            }
            binding.editText.setOnClickListener((v) -> onEditClick(field, v));
        } else if (field.getKind() == 5) {
            // Kind 5 is a radio group. The listener is cleared before the buttons are removed and
            // re-added, so rebuilding the group does not report a stale or initial check.
            binding.radioGroup.setVisibility(View.VISIBLE);
            binding.radioGroup.setOnCheckedChangeListener(null);
            binding.radioGroup.removeAllViews();
            if (field.getExtras() != null) {
                field.getExtras().forEach((subItem) -> addRadioOption(binding, field, subItem));

                // Writes the checked button's tag into the field as the key and relays key and
                // label together. A button without a tag yields an empty key.
                binding.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton button = group.findViewById(checkedId);
                        button.setChecked(true);
                        String key = button.getTag() != null ? button.getTag().toString() : "";
                        String text = button.getText() != null ? button.getText().toString() : "";
                        field.setValue(key);
                        OverlayFormAdapter.this.onRadioChanged(group, key, text, field);
                    }
                });
            }
        } else if (field.getKind() == 4) {
            // Kind 4 is a dropdown. It is disabled and drawn at half opacity when isShowKeyboard
            // is false.
            binding.spinnerLayout.setVisibility(View.VISIBLE);
            // 用来控制是否可编辑
            binding.spinner.setEnabled(field.isShowKeyboard());
            if (!field.isShowKeyboard()) {
                binding.spinner.setAlpha(0.5f);
            } else {
                binding.spinner.setAlpha(1f);
            }

            try {
                // On Android 10 and above, reflection reaches the spinner's inner PopupWindow to
                // keep the dropdown on screen and not focusable. Any failure, such as a spinner in
                // dialog mode where the cast fails, is ignored and the default popup is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Reach the spinner's inner PopupWindow through reflection to adjust its placement and focus
                    final Field popup = Spinner.class.getDeclaredField("mPopup");
                    popup.setAccessible(true);
                    ListPopupWindow popupWindow = (ListPopupWindow) popup.get(binding.spinner);
                    Field popupWindowField = ListPopupWindow.class.getDeclaredField("mPopup");
                    popupWindowField.setAccessible(true);
                    PopupWindow pw = (PopupWindow) popupWindowField.get(popupWindow);
                    pw.setIsClippedToScreen(true);
                    pw.setIsLaidOutInScreen(true);
                    pw.setFocusable(false);
                }
            } catch (Exception ign) {
            }

            // Labels follow the order of the extras, so a selected position maps back to the same
            // extras entry. index ends as the last entry whose key equals the current value, or -1
            // when none matches.
            if (field.getExtras() != null && field.getExtras().size() > 0) {
                String[] labels = new String[field.getExtras().size()];
                int index = -1;
                for (int i = 0; i < field.getExtras().size(); i++) {
                    labels[i] = field.getExtras().get(i).second;
                    if (field.getExtras().get(i).first.equals(field.getValueAsString())) {
                        index = i;
                    }
                }
                ArrayAdapter adapter = new ArrayAdapter<String>(context, LayoutRes2.spinnerItem, ResourceIds.spinnerText, labels);
                adapter.setDropDownViewResource(LayoutRes2.spinnerDropdownItem);

                binding.spinner.setAdapter(adapter);
                // The selection is set before the listener is attached. The listener also returns
                // early when the chosen key already equals the value, so the spinner's initial
                // selection callback does not relay a change.
                if (index > -1) {
                    binding.spinner.setSelection(index);
                }
                binding.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        Pair<String, String> subItem = field.getExtras().get(i);
                        if (field.getValue() != null && subItem.first.equals(field.getValue().toString())) {
                            return;
                        }
                        field.setValue(subItem.first);
                        OverlayFormAdapter.this.onSpinnerSelected(binding.spinner, subItem.first, subItem.second, field);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            }

        } else if (field.getKind() == 19) {
            // Kind 19 is a tappable hint text, dimmed and disabled when isShowKeyboard is false.
            binding.hintLayout.setVisibility(View.VISIBLE);
            binding.hintText.setEnabled(field.isShowKeyboard());
            if (!field.isShowKeyboard()) {
                binding.hintText.setAlpha(0.5f);
            } else {
                binding.hintText.setAlpha(1f);
            }
            binding.hintText.setText(field.getText());
            binding.hintText.setOnClickListener((v) -> onLabelClick(field, v));
        } else if (field.getKind() == 7) {
            // Kind 7 is a set of checkboxes. The current value, read as an array, decides which
            // boxes start checked, before any listener is attached.
            ViewGroup containerLayout = binding.labelLayout;
            containerLayout.removeAllViews();
            if (field.getExtras() != null && field.getExtras().size() > 0) {
                Set<String> set = CollectionUtils.asSet(field.getValueAsArray());
                for (Pair<String, String> subItem : field.getExtras()) {
                    CheckBox checkBox = new CheckBox(context);
                    checkBox.setText(subItem.second);
                    checkBox.setTag(subItem.first);
                    checkBox.setTextColor(Color.WHITE);
                    checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    checkBox.setButtonDrawable(DrawableRes2.checkBox);
                    checkBox.setIncludeFontPadding(false);
                    checkBox.setPadding(DeviceUtils.dp2px(getContext(), 4),
                            DeviceUtils.dp2px(getContext(), 6),
                            DeviceUtils.dp2px(getContext(), 4),
                            DeviceUtils.dp2px(getContext(), 6));


                    if (set.contains(subItem.first)) {
                        checkBox.setChecked(true);
                    }
                    // 用来控制是否可编辑
                    checkBox.setEnabled(field.isShowKeyboard());

                    containerLayout.addView(checkBox, ViewGroup.LayoutParams.WRAP_CONTENT, DeviceUtils.dp2px(getContext(), 30));

                    // Each change re-reads the value, adds or removes only this key and stores the
                    // set back as an array, so the other boxes' choices are kept. Because a set is
                    // used, repeated keys collapse to one, and the stored order is the set's
                    // iteration order.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            Set<String> set = CollectionUtils.asSet(field.getValueAsArray());
                            if (checked) {
                                set.add(subItem.first);
                            } else {
                                set.remove(subItem.first);
                            }
                            field.setValueFromArray(set.toArray(new String[0]));
                            OverlayFormAdapter.this.onCheckboxChanged(checkBox, subItem.first, checked, field);
                        }
                    });
                }

            }
        } else if (field.getKind() == 6) {
            // Kind 6 is a title that is selected and shows the subtitle when the value is true,
            // and otherwise shows the tooltip.
            binding.titleText.setVisibility(View.VISIBLE);
            binding.titleText.setSelected(field.getValueAsBoolean());
            binding.titleText.setText(field.getValueAsBoolean() ? field.getSubtitle() : field.getTooltip());
            binding.titleText.setOnClickListener((v) -> onCaptionClick(field, v));
        } else if (field.getKind() == 3 ||
                field.getKind() == 17 ||
                field.getKind() == 18) {
            // Kinds 3, 17 and 18 share a tappable summary text. The value is formatted by its
            // runtime type, using the field format or a default pattern; for example, a LocalTime
            // of 9:05:30 with no format shows 09:05:30. Any other value shows its string form.
            binding.valueLayout.setVisibility(View.VISIBLE);
            binding.summaryText.setVisibility(View.VISIBLE);
            if (field.getValue() instanceof LocalDateTime) {
                LocalDateTime now = (LocalDateTime) field.getValue();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TextUtils.isEmpty(field.getFormat()) ? "yyyy/MM/dd HH:mm" : field.getFormat());
                binding.summaryText.setText(formatter.format(now));
            } else if (field.getValue() instanceof LocalTime) {
                LocalTime now = (LocalTime) field.getValue();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TextUtils.isEmpty(field.getFormat()) ? "HH:mm:ss" : field.getFormat());
                binding.summaryText.setText(formatter.format(now));
            } else if (field.getValue() instanceof LocalDate) {
                LocalDate now = (LocalDate) field.getValue();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TextUtils.isEmpty(field.getFormat()) ? "yyyy/MM/dd" : field.getFormat());
                binding.summaryText.setText(formatter.format(now));
            } else {
                binding.summaryText.setText(field.getValueAsString());
            }
            binding.summaryText.setHint(field.getHintValue());
            binding.summaryText.setEnabled(field.isShowKeyboard());
            binding.summaryText.setMaxLines(field.getMaxLength());
            // A positive width is in dp when getColumns() == 1 and in px otherwise. Zero or a
            // negative value goes to setWidth unchanged.
            if (field.getWidth() > 0) {
                if (field.getColumns() == 1) {
                    binding.summaryText.setWidth(DeviceUtils.dp2px(context, field.getWidth()));
                } else {
                    binding.summaryText.setWidth(field.getWidth());
                }
            } else {
                binding.summaryText.setWidth(field.getWidth());
            }
            binding.summaryText.setOnClickListener((v) -> showPicker(field, binding, v));
        } else if (field.getKind() == 14) {
            // Kind 14 is display-only text with no background. Its line limits and hint work as
            // they do for kind 1.
            binding.valueLayout.setVisibility(View.VISIBLE);
            binding.summaryText.setVisibility(View.VISIBLE);
            binding.summaryText.setBackground(null);
            binding.summaryText.setText(field.getValueAsString());
            binding.summaryText.setEnabled(field.isShowKeyboard());
            binding.summaryText.setMaxLines(field.getMaxLength());
            binding.summaryText.setMinLines(field.getMinLength());
            if (!TextUtils.isEmpty(field.getDisplayHint())) {
                binding.summaryText.setHint(field.getDisplayHint());
            }
            if (field.getMaxLength() == 1) {
                binding.summaryText.setSingleLine(true);
            }
        } else if (field.getKind() == 15) {
            // Kind 15 is an image grid. Its width rule matches the summary text; isChecked enables
            // dragging and isMultiline shows the grid's hint.
            binding.imageManageView.setVisibility(View.VISIBLE);
            FlexboxLayout.LayoutParams ilp = (FlexboxLayout.LayoutParams) binding.imageManageView.getLayoutParams();
            if (field.getWidth() > 0) {
                if (field.getColumns() == 1) {
                    ilp.width = DeviceUtils.dp2px(context, field.getWidth());
                } else {
                    ilp.width = field.getWidth();
                }
            } else {
                ilp.width = field.getWidth();
            }
            binding.imageManageView.setDragEnabled(field.isChecked());
            binding.imageManageView.setHintVisible(field.isMultiline());
            binding.imageManageView.setLayoutParams(ilp);
            // Builds display items from the field's list, wrapping File and Uri entries in
            // MediaItem and taking MediaItem entries as they are. Other entries are skipped, and a
            // value that is not a list gives an empty grid.
            try {
                List<MediaItem> imageList = ListUtils.newArrayList();
                if (field.getValue() instanceof List) {
                    List<?> components = (List<?>) field.getValue();
                    for (Object m : components) {
                        if (m instanceof File) {
                            imageList.add(new MediaItem((File) m));
                        } else if (m instanceof Uri) {
                            imageList.add(new MediaItem((Uri) m));
                        } else if (m instanceof MediaItem) {
                            imageList.add((MediaItem) m);
                        }
                    }
                }
                binding.imageManageView.setColumnCount(field.getLines());
                // isNullable controls editing. When it is false the grid is read-only, and an
                // empty read-only grid is hidden completely.
                binding.imageManageView.setReadOnly(!field.isNullable());
                binding.imageManageView.setImageList(imageList);
                if (imageList.size() == 0 && !field.isNullable()) {
                    binding.imageManageView.setVisibility(View.GONE);
                } else {
                    binding.imageManageView.setVisibility(View.VISIBLE);
                }

            } catch (Exception ignored) {
            }
            binding.imageManageView.setImageManageListener(new FormImageManageView.ImageManageListener() {
                @Override
                public void onAddClick() {
                    // Adding starts a pick with index -1, so the results are appended rather than
                    // replacing an item.
                    launchImagePicker(binding.imageManageView, field, -1);
                }

                @Override
                public void onItemClick(int position, QuickAdapter.ListItemModel model) {
                    Object data = model.getData();
                    if (data instanceof MediaItem) {
                        MediaItem media = (MediaItem) data;
                        OverlayFormAdapter.this.onImageSelected(media, field);
                    }
                }

                @Override
                public void onItemLongPress(int position, QuickAdapter.ListItemModel model) {
                    // Long press opens the action menu only for items whose type is not 7.
                    if (model.getType() != 7) {
                        showImageMenu(binding.imageManageView, field, position);
                    }
                }

                @Override
                public void onDragStarted() {
                    // Starting a drag closes any open action menu, so the menu does not stay
                    // attached to a position that is about to change.
                    hideActionMenu();
                }

                @Override
                public void onDragEnded() {
                }

                @Override
                public void onItemMoved(int fromPosition, int toPosition) {
                    // Keeps the field's list in the grid's order with a remove followed by an
                    // insert. For example, moving 0 to 2 in [a,b,c] gives [b,c,a].
                    if (field.getValue() instanceof List) {
                        List<Object> values = (List<Object>) field.getValue();
                        values.add(toPosition, values.remove(fromPosition));
                    }
                    onNumberChanged(field, fromPosition, toPosition);
                }
            });
        }
        // A clickable field shows the info icon, and tapping the footer opens the caption in a
        // help dialog.
        if (field.isClickable()) {
            binding.iconView.setVisibility(View.VISIBLE);
            binding.footerLayout.setOnClickListener((v) -> showHelp(field, v));
        } else {
            binding.iconView.setVisibility(View.GONE);
        }

        // With isExpandable, the suffix goes into both the error and help texts, and isNullable
        // picks which one is visible. Both taps end in onUnitClick.
        if (field.isExpandable()) {
            if (field.isNullable()) {
                binding.errorText.setVisibility(View.GONE);
                binding.helpText.setVisibility(View.VISIBLE);
            } else {
                binding.errorText.setVisibility(View.VISIBLE);
                binding.helpText.setVisibility(View.GONE);
            }
            binding.errorText.setText(field.getSuffix());
            binding.helpText.setText(field.getSuffix());
            binding.errorText.setOnClickListener((v) -> onUnitClick(field, v));
            binding.helpText.setOnClickListener((v) -> triggerClick(binding, v));
        }
        // isAutoFocus shows the prefix in the value text.
        if (field.isAutoFocus()) {
            binding.valueText.setVisibility(View.VISIBLE);
            binding.valueText.setText(field.getPrefix());
        }
        // getFontSize and getMinWidth are passed as text appearance style resource ids, for the
        // caption and for the value texts.
        if (field.getFontSize() > 0) {
            binding.captionText.setTextAppearance(field.getFontSize());
        }
        if (field.getMinWidth() > 0) {
            binding.editText.setTextAppearance(field.getMinWidth());
            binding.summaryText.setTextAppearance(field.getMinWidth());
        }
    }

    /**
     * Reports the unit for taps on the error text, and through triggerClick for taps on the help
     * text.
     */
    private void onUnitClick(FormField<String> field, View v) {
        onViewLabelChanged(v, field.getUnit());
    }

    /**
     * Validates every registered field. With the default isFieldValid, the result is always true.
     */
    public boolean isValid() {
        return validateMap(this.itemMap);
    }

    /**
     * Stops at the first field that fails, in the map's key order. A null map and null entries
     * count as valid.
     */
    public boolean validateMap(Map<String, FormField<String>> map) {
        if (map == null) {
            return true;
        }
        for (String key : map.keySet()) {
            FormField<String> field = map.get(key);
            if (field != null) {
                if (!isFieldValid(key, field)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Override point for per-field checks; key is the name the field was registered under.
     */
    public boolean isFieldValid(String key, FormField<String> field) {
        return true;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public OverlayFormAdapter withCallback(FormListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Shows the field caption in a cancelable overlay dialog without buttons. It is static, so it
     * takes its context from the view rather than from the adapter.
     */
    public static void showHelp(FormField<String> field, View v) {
        // 弹窗
        new DialogOverlay(v.getContext())
                .setMode(2)
                .setContentText(field.getCaption())
                .setCancelable(true)
                .hideButtons()
                .show();
    }

    /**
     * Kind 999 makes createView return a separator for this item.
     */
    public FormField<String> createEmptyItem() {
        return new FormField<String>().setKind(999);
    }

    /**
     * Registers the result receiver once. It must run before launchImagePicker so results can
     * arrive, and releasePicker undoes it.
     */
    public void bindPicker() {
        if (!pickerRegistered) {
            filePicker = new ImagePickReceiver(getContext());
            filePicker.register();
            filePicker.setListener(new ImagePickReceiver.PickResultListener() {
                // Each returned Uri is copied to a cache file and wrapped as a selected MediaItem.
                // A pickIndex inside the list replaces that slot with the first picked image only;
                // otherwise every picked image is appended. For example, pickIndex 1 on a
                // three-item list replaces item 1, and pickIndex -1 appends them all. The grid
                // gets the same change as the list.
                private void applyResult(Uri[] uris, int index) {
                    if (pendingItem != null) {
                        // When the pick returned nothing or the value is not a list, nothing is
                        // written, but onIndexChanged still fires with the request code.
                        if (uris != null && uris.length > 0 && pendingItem.getValue() instanceof List) {
                            List<MediaItem> imageList = ListUtils.newArrayList();
                            for (Uri uri : uris) {
                                File target = copyUriToFile(uri);
                                MediaItem mediaItem = new MediaItem(target);
                                mediaItem.setSelected(true);
                                imageList.add(mediaItem);
                            }
                            List components = (List) pendingItem.getValue();
                            if (pickIndex >= 0 && pickIndex < components.size()) {
                                components.set(pickIndex, imageList.get(0));
                                if (imageManageView != null) {
                                    imageManageView.replaceImage(pickIndex, imageList.get(0));
                                }
                            } else {
                                components.addAll(imageList);
                                if (imageManageView != null) {
                                    imageManageView.addImages(imageList);
                                }
                            }
                        }
                        onIndexChanged(index, pendingItem);
                    }
                }

                @Override
                public void onResult(String uuid, int requestCode, Uri[] uris) {
                    if (TextUtils.equals(uuid, requestUuid)) {
                        TalkbackplusApplication.getInstance().postToMain(() -> applyResult(uris, requestCode));
                    }
                }
            });
            pickerRegistered = true;
        }
    }

    /**
     * Resets the flag so a later bindPicker registers a fresh receiver.
     */
    public void releasePicker() {
        if (filePicker != null) {
            filePicker.unregister();
        }
        pickerRegistered = false;
    }

    public void onNewIntent(Intent intent) {

    }

    /**
     * By default permission is granted at once; subclasses can return a future that completes
     * later.
     */
    public CompletableFuture<Boolean> checkPermission() {
        return CompletableFuture.completedFuture(true);
    }

    /**
     * The prompt text is built from description and permissionTitle. The confirm button goes to
     * onPermissionDialogConfirm with key.
     */
    public void showPermissionDialog(String key, String description, String permissionTitle) {
        new com.velsatro.widget.DialogOverlay(getContext())
                .setMessageText("提示")
                .setContentText(description + "需要" + permissionTitle + "权限，是否去开启？")
                .setTitleText("取消")
                .setSubtitleText("确定")
                .setSecondaryListener((v) -> this.onPermissionDialogConfirm(key, v))
                .show();
    }

    /**
     * Dismisses the dialog, opens the permission screen for key and then reports action 32768
     * through onResult2.
     */
    private void onPermissionDialogConfirm(String key, View v) {
        ((com.velsatro.widget.DialogOverlay) v).dismissWithAnimation();
        launchPermissionActivity(key);
        onResult2(32768);
    }

    /**
     * Only forgets the registered fields; views already built stay attached to their fields.
     */
    public void clearItems() {
        itemMap.clear();
    }

    /**
     * When AssistantService is running, the intent goes to that service; otherwise it is started
     * from the context, with NEW_TASK because the context may not be an activity. The return value
     * is always true.
     */
    public boolean launchPermissionActivity(String key) {
        Intent intent = new Intent(getContext(), PermissionActivity.class);
        intent.putExtra("handle_permission_key", key);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (AssistantService.isRunning(getContext())) {
            AssistantService.getInstance().handleIntent(intent);
        } else {
            getContext().startActivity(intent);
        }
        return true;
    }

    /**
     * Opens the dialog for the field's kind and presets it when the current value has the matching
     * type. The time picker falls back to the current time; the other two are shown without a
     * preset.
     */
    private void showPicker(FormField<String> field, OverlayFormItemBinding binding, View itemView) {
        if (field.getKind() == 3) {
            DatetimePickerDialog picker = new DatetimePickerDialog(getContext());
            picker.setPrimaryListener((v) -> applyDateTimePick(field, binding, v));
            if (field.getValue() instanceof LocalDateTime) {
                picker.setDateTime((LocalDateTime) field.getValue());
            }
            picker.show();
        } else if (field.getKind() == 17) {
            DatePickerDialog picker = new DatePickerDialog(getContext());
            picker.setPrimaryListener((v) -> applyDatePick(field, binding, v));
            if (field.getValue() instanceof LocalDate) {
                picker.setDate((LocalDate) field.getValue());
            }
            picker.show();
        } else if (field.getKind() == 18) {
            TimePickerDialog picker = new TimePickerDialog(getContext());
            picker.setPrimaryListener((v) -> applyTimePick(field, binding, v));
            if (field.getValue() instanceof LocalTime) {
                picker.setTime((LocalTime) field.getValue());
            } else {
                picker.setTime(LocalTime.now());
            }
            picker.show();
        }
    }

    /**
     * Formats the picked value with the same pattern fallback that bindView uses, so the text
     * stays the same after a rebind. It then stores the value, relays it and closes the dialog.
     */
    private void applyTimePick(FormField<String> field, OverlayFormItemBinding binding, View v) {
        TimePickerDialog picker = (TimePickerDialog) v;
        String pattern = picker.formatTime(TextUtils.isEmpty(field.getFormat()) ? "HH:mm:ss" : field.getFormat());
        binding.summaryText.setText(pattern);
        LocalTime localTime = picker.getLocalTime();
        field.setValue(localTime);
        this.onTimePicked(binding.summaryText, localTime, field);
        picker.dismissWithAnimation();
    }

    /**
     * Same steps as applyTimePick, for a date and time with the pattern yyyy/MM/dd HH:mm as the
     * default.
     */
    private void applyDateTimePick(FormField<String> field, OverlayFormItemBinding binding, View v) {
        DatetimePickerDialog picker = (DatetimePickerDialog) v;
        String pattern = picker.formatWithPattern(TextUtils.isEmpty(field.getFormat()) ? "yyyy/MM/dd HH:mm" : field.getFormat());
        binding.summaryText.setText(pattern);
        LocalDateTime ldt = picker.getLocalDateTime();
        field.setValue(ldt);
        this.onDateTimePicked(binding.summaryText, ldt, field);
        picker.dismissWithAnimation();
    }

    /**
     * Same steps as applyTimePick, for a date with the pattern yyyy/MM/dd as the default.
     */
    private void applyDatePick(FormField<String> field, OverlayFormItemBinding binding, View v) {
        DatePickerDialog picker = (DatePickerDialog) v;
        String pattern = picker.formatDate(TextUtils.isEmpty(field.getFormat()) ? "yyyy/MM/dd" : field.getFormat());
        binding.summaryText.setText(pattern);
        LocalDate ldt = picker.getLocalDate();
        field.setValue(ldt);
        this.onDatePicked(binding.summaryText, ldt, field);
        picker.dismissWithAnimation();
    }

    /**
     * A new uuid for each launch makes the receiver drop results from any earlier pick. Replacing
     * (index > -1) asks for 1 image; adding asks for up to 5.
     */
    public final void launchImagePicker(FormImageManageView manageView, FormField<String> field, int index) {
        requestUuid = UUID.randomUUID().toString();
        Intent intent = new Intent(getContext(), ImagePickProxyActivity.class);
        intent.putExtra("uuid", requestUuid);
        intent.putExtra("max_count", index > -1 ? 1 : 5);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        Context ctx = getContext();
        // An AssistantService context hands the intent to the running service; any other context
        // starts it directly, which NEW_TASK allows outside an activity.
        if (ctx instanceof AssistantService) {
            AssistantService assistantService = (AssistantService) ctx;
            if (AssistantService.isRunning(getContext())) {
                assistantService.handleIntent(intent);
            } else {
                getContext().startActivity(intent);
            }
        } else {
            getContext().startActivity(intent);
        }

        // Called from the UI thread, these fields are set before any posted result can run,
        // because applyResult is queued on the main thread.
        pickIndex = index;
        imageManageView = manageView;
        onFieldFocused(field);
    }

    /**
     * Below Android 10, storage permission is checked first, and the permission dialog is shown
     * instead of saving. Only an existing File entry can be saved. A Uri or MediaItem entry, a
     * missing file, a null gallery Uri or an exception all end in the failure toast.
     */
    public final void saveImage(FormImageManageView manageView, FormField<String> field, int index) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!PermissionUtils.hasStoragePermission(context)) {
                showPermissionDialog("PERMISSION_KEY_STORAGE", "保存到相册", "存储");
                return;
            }
        }
        if (field.getValue() instanceof List) {
            List<?> components = (List<?>) field.getValue();
            Object obj = components.get(index);
            if (obj instanceof File && ((File) obj).exists()) {
                File source = (File) obj;
                try {
                    // A random uuid keeps the gallery titles distinct.
                    String uuid = UUID.randomUUID().toString();
                    String title = "velsatro_scanner_" + uuid;
                    Uri uri = BitmapUtils.copyFileToGallery(context, source, title);
                    if (uri != null) {
                        ToastUtils.showText(getContext(), "保存成功");
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        ToastUtils.showText(getContext(), "保存失败");
    }

    /**
     * Runs the same permission and File checks as saveImage. The file is exposed through
     * FileProviderUtils and sent through a chooser, started from an activity context or handed to
     * the running AssistantService. onResult2(32768) is then reported and no toast is shown.
     */
    public final void shareImage(FormImageManageView manageView, FormField<String> field, int index) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!PermissionUtils.hasStoragePermission(context)) {
                showPermissionDialog("PERMISSION_KEY_STORAGE", "分享", "存储");
                return;
            }
        }
        if (field.getValue() instanceof List) {
            List<?> components = (List<?>) field.getValue();
            Object obj = components.get(index);
            if (obj instanceof File && ((File) obj).exists()) {
                File source = (File) obj;
                try {
                    Uri uri = FileProviderUtils.getUriForFile(context, source);
                    if (uri != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("image/*");
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            activity.startActivity(Intent.createChooser(shareIntent, "分享到"));
                        } else if (AssistantService.isRunning(context)) {
                            AssistantService.getInstance().handleIntent(Intent.createChooser(shareIntent, "分享到"));
                        }
                        onResult2(32768);
                        return;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        ToastUtils.showText(getContext(), "分享失败");
    }

    /**
     * The menu items are built on first use only. The listener is replaced on every call so that
     * it acts on the latest field and index. Replace and delete are added when the field is
     * nullable.
     */
    public final void showImageMenu(FormImageManageView manageView, FormField<String> field, int index) {
        if (actionMenu == null) {
            actionMenu = new PopupListWindow(getContext());
            List<PopupListWindow.PopupItem> list = new ArrayList<>();
            list.add(new PopupListWindow.PopupItem("save", "保存到相册"));
            if (field.isNullable()) {
                list.add(new PopupListWindow.PopupItem("replace", "替换"));
                list.add(new PopupListWindow.PopupItem("delete", "删除"));
            }
            actionMenu.setItems(list);
            actionMenu.setWidth(DeviceUtils.dp2px(getContext(), 140));
            actionMenu.setTextStyle(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        actionMenu.setListener(new PopupListWindow.OnItemSelectListener() {
            @Override
            public void onItemSelected(PopupListWindow.PopupItem item) {
                // Switches on the item title, which holds the keys given above. The menu closes
                // after any choice.
                switch (item.getTitle()) {
                    case "save": {
                        saveImage(manageView, field, index);
                        break;
                    }
                    case "share": {
                        shareImage(manageView, field, index);
                        break;
                    }
                    case "replace": {
                        launchImagePicker(manageView, field, index);
                        break;
                    }
                    case "delete": {
                        removeItemAt(manageView, field, index);
                        break;
                    }
                }
                actionMenu.dismiss();
            }
        });
        actionMenu.show(Gravity.CENTER);
    }

    /**
     * Out-of-range indices are ignored. The list and the grid lose the same index, so they stay
     * aligned, and the removed object is then relayed with its position.
     */
    public final void removeItemAt(FormImageManageView manageView, FormField<String> field, int index) {
        if (field != null && field.getValue() instanceof List) {
            List<?> components = (List<?>) field.getValue();
            if (index < 0 || index >= components.size()) return;
            Object removed = components.remove(index);
            manageView.removeImage(index);
            this.onItemSelected2(removed, index, field);
        }
    }

    public final void hideActionMenu() {
        if (actionMenu != null) {
            actionMenu.dismiss();
        }
    }

    /**
     * Prefers the external cache and falls back to the internal cache when the external one is
     * unavailable. A random name keeps each copy from overwriting an earlier one. The data is
     * streamed in 4 KB chunks, and any exception gives null.
     */
    public final File copyUriToFile(Uri uri) {
        try {
            File externalCacheDir = getContext().getExternalCacheDir();
            if (externalCacheDir == null) {
                externalCacheDir = getContext().getCacheDir();
            }
            File tempFile = new File(externalCacheDir, "form_data_" + UUID.randomUUID().toString());
            try (
                    InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
                    FileOutputStream outputStream = new FileOutputStream(tempFile)
            ) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                return tempFile;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Kind 16 shows the string value split into copyable rows. Its visibility, label, font and
     * width rules match bindView's footer.
     */
    public View createCopyView(FormField<String> field) {
        FormItemCopyDisplayBinding binding = FormItemCopyDisplayBinding.inflate(LayoutInflater.from(context));
        binding.getRoot().setVisibility(field.getVisibility());
        binding.container.setOnClickListener(null);

        if (field.isVisible()) {
            binding.container.setVisibility(View.GONE);
        } else {
            binding.statusText.setText(field.getLabel());
        }
        if (field.getFontSize() > 0) {
            binding.statusText.setTextAppearance(field.getFontSize());
        }
        ViewGroup.LayoutParams lp = binding.container.getLayoutParams();
        if (field.getMaxWidth() > 0) {
            if (field.getWeight() == 1) { // model is dp
                lp.width = DeviceUtils.dp2px(context, field.getMaxWidth());
            } else { // model is px
                lp.width = field.getMaxWidth();
            }
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        binding.container.setLayoutParams(lp);

        List<QuickAdapter.ListItemModel> items = ListUtils.newArrayList();
        // getKeyboard is used as the split regex; when it is empty, the whole text is one item.
        // For example, the value a;b;c with separator ; gives three rows. A value that is empty or
        // not a String gives no rows.
        String keyboard = TextUtils.isEmpty(field.getKeyboard()) ? "" : field.getKeyboard();
        String[] itemArray = null;
        if (field.getValue() instanceof String) {
            String text = (String) field.getValue();
            if (!TextUtils.isEmpty(text)) {
                if (TextUtils.isEmpty(keyboard)) {
                    itemArray = new String[]{text};
                } else {
                    itemArray = text.split(keyboard);
                }
            }
        }
        if (itemArray != null) {
            for (int i = 0; i < itemArray.length; i++) {
                items.add(new QuickAdapter.ListItemModel("" + i, itemArray[i]).setHint(field.getHintValue()));
            }
        }
        // The copy-all label appears only for two or more rows. With no rows, the empty value text
        // shows the hint instead of the list.
        if (items.size() > 1) {
            binding.label.setVisibility(View.VISIBLE);
            binding.label.setOnClickListener((v) -> copyValues(items, keyboard, v));
        }
        if (items.size() == 0) {
            binding.valueText.setVisibility(View.VISIBLE);
            binding.valueText.setHint(field.getHintValue());
        } else {
            QuickAdapter<QuickAdapter.ListItemModel> adapter = new CopyValueAdapter();
            adapter.setData(items);

            binding.list.setVisibility(View.VISIBLE);
            binding.list.setAdapter(adapter);
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            llm.setOrientation(RecyclerView.VERTICAL);
            binding.list.setLayoutManager(llm);
        }
        return binding.getRoot();
    }

    /**
     * Rejoins the rows with the separator used to split them, so a;b;c comes back as a;b;c, and
     * puts the result on the clipboard. Failures are swallowed without a toast.
     */
    private void copyValues(List<QuickAdapter.ListItemModel> items, String keyboard, View v) {
        try {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < items.size(); i++) {
                QuickAdapter.ListItemModel item = items.get(i);
                String value = item.getText();
                if (i > 0) {
                    buffer.append(keyboard);
                }
                buffer.append(value);
            }
            String value = buffer.toString();
            ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("hci_form_value", value);
            clipboard.setPrimaryClip(clip);
            ToastUtils.showText(v.getContext(), "复制成功");
        } catch (Exception ignored) {
        }
    }

    /**
     * Tagged with 999, the same number as the kind it is built for.
     */
    public View createSeparatorView() {
        View separator = new android.view.View(context);
        separator.setBackgroundResource(DrawableRes2.separator);
        separator.setTag(999);
        return separator;
    }

    /**
     * The relay methods below forward their arguments unchanged to callback when it is set.
     * Overriding one in a subclass intercepts that event for every field.
     */
    @Override
    public void onFieldStateChanged(FormField<String> field, boolean checked) {
        if (this.callback != null) {
            this.callback.onFieldStateChanged(field, checked);
        }
    }

    @Override
    public void onSpinnerSelected(Spinner spinner, String value, String text, FormField<String> field) {
        if (this.callback != null) {
            this.callback.onSpinnerSelected(spinner, value, text, field);
        }
    }

    @Override
    public void onTimePicked(View view, LocalTime selectedValue, FormField<String> field) {
        if (this.callback != null) {
            this.callback.onTimePicked(view, selectedValue, field);
        }
    }

    @Override
    public void onCheckboxChanged(CheckBox checkBox, String value, boolean checked, FormField<String> field) {
        if (this.callback != null) {
            this.callback.onCheckboxChanged(checkBox, value, checked, field);
        }
    }

    /**
     * Reached from removeItemAt with the removed object and its former position.
     */
    @Override
    public void onItemSelected2(Object item, int position, FormField<String> field) {
        if (this.callback != null) {
            this.callback.onItemSelected2(item, position, field);
        }
    }

    @Override
    public void onRadioChanged(RadioGroup radioGroup, String value, String text, FormField<String> field) {
        if (this.callback != null) {
            this.callback.onRadioChanged(radioGroup, value, text, field);
        }
    }

    @Override
    public void onEditTextChanged(EditText editText, FormField<String> field) {
        if (this.callback != null) {
            this.callback.onEditTextChanged(editText, field);
        }
    }

    /**
     * Reached when a grid item is tapped and its data is a MediaItem.
     */
    @Override
    public void onImageSelected(MediaItem image, FormField<String> field) {
        if (this.callback != null) {
            this.callback.onImageSelected(image, field);
        }
    }

    @Override
    public void onDismissed() {
        if (this.callback != null) {
            this.callback.onDismissed();
        }
    }

    /**
     * Reached after every pick result, with the pick request code as index.
     */
    @Override
    public void onIndexChanged(int index, FormField<String> field) {
        if (this.callback != null) {
            this.callback.onIndexChanged(index, field);
        }
    }

    /**
     * Reached after a drag move, once the field's list has been reordered.
     */
    @Override
    public void onNumberChanged(FormField<String> field, int from, int to) {
        if (this.callback != null) {
            this.callback.onNumberChanged(field, from, to);
        }
    }

    @Override
    public void onDatePicked(View view, LocalDate selectedValue, FormField<String> field) {
        if (this.callback != null) {
            this.callback.onDatePicked(view, selectedValue, field);
        }
    }

    @Override
    public void onDateTimePicked(View view, LocalDateTime selectedValue, FormField<String> field) {
        if (this.callback != null) {
            this.callback.onDateTimePicked(view, selectedValue, field);
        }
    }

    /**
     * Unlike the other relays, this one also records the field as pendingItem, which the pick
     * result handler writes into. It must therefore run before a pick result arrives, as
     * launchImagePicker ensures.
     */
    @Override
    public void onFieldFocused(FormField<String> field) {
        this.pendingItem = field;
        if (this.callback != null) {
            this.callback.onFieldFocused(field);
        }
    }

    @Override
    public void onResult2(int action) {
        if (this.callback != null) {
            this.callback.onResult2(action);
        }
    }

    @Override
    public void onViewValueChanged(View view, String text) {
        if (this.callback != null) {
            this.callback.onViewValueChanged(view, text);
        }
    }

    @Override
    public void onViewLabelChanged(View view, String text) {
        if (this.callback != null) {
            this.callback.onViewLabelChanged(view, text);
        }
    }

    @Override
    public void onFocusChanged(EditText view, boolean hasFocus) {
        if (this.callback != null) {
            this.callback.onFocusChanged(view, hasFocus);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null when no field is registered under name.
     */
    public FormField<String> getItem(String name) {
        return itemMap.getOrDefault(name, null);
    }

    public Map<String, FormField<String>> getItemMap() {
        return itemMap;
    }

    /**
     * Replaces the registry; isValid, getItem and findItems then read the new map.
     */
    public void setItemMap(Map<String, FormField<String>> itemMap) {
        this.itemMap = itemMap;
    }

    /**
     * Returns the registered fields whose image URL equals keyPrefix. A null map or null key gives
     * an empty list.
     */
    public List<FormField<String>> findItems(String keyPrefix) {
        if (itemMap == null) {
            return ListUtils.newArrayList();
        }
        return itemMap.values().stream().filter(item -> matchesKey(keyPrefix, item)).collect(Collectors.toList());
    }

    public FormListener getCallback() {
        return callback;
    }

}
