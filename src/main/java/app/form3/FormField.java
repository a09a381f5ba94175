/*
 * Describes one form field as a mutable set of display, layout and input settings plus a single
 * untyped value. The getValueAs methods convert the value on read; when it is missing or
 * unconvertible they fall back to an empty array, false, a MIN_VALUE sentinel or null.
 * setValueFromArray stores arrays as JSON text so that getValueAsArray can read them back. Setters
 * return the field itself so calls can be chained, and the rendered View is held only weakly.
 */
package app.form3;

import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.List;

public class FormField<T> {

    public int kind;
    public String name;
    public String label;
    public String error;
    public String format;
    public String hint;
    public String unit;
    public String suffix;
    public String prefix;
    public String caption;
    public String keyboard;
    public String tooltip;
    public String secondary;
    public String imageUrl;
    public String subtitle;
    public String group;




    public int gravity;
    public int minWidth;
    public int minLength;
    public int maxWidth;
    public int maxLength;
    public int weight;
    public int columns;
    public int rows;
    public int lines;
    public int visibility;
    public int fontSize;
    public int color;

    public CharSequence text;

    public boolean editable;
    public boolean required;
    public boolean checked;
    public boolean readOnly;
    public boolean visible;
    public boolean multiline;
    public boolean showKeyboard;
    public boolean clickable;

    public boolean expandable;

    public int width;
    public int height;
    public boolean nullable;

    /**
     * Untyped: any object may be stored here, and the getValueAs methods interpret it on read.
     */
    public Object value;
    /**
     * Held weakly so the field does not keep a rendered View, and through it its Context, alive;
     * the garbage collector may clear it.
     */
    public WeakReference<View> view;

    public boolean autoFocus;
    public boolean wrapContent;
    public List<Pair<String, String>> extras;

    /**
     * Created on first use by getValueAsArray or setValueFromArray, then reused by both.
     */
    public Gson gson;


    /**
     * Defaults are wrap-content width, height and maximum width; a length range from 1 up to
     * Integer.MAX_VALUE; two lines; font size 16; one column, one row and weight 1. Booleans other
     * than wrapContent and showKeyboard start false, and strings start null.
     */
    public FormField(){
        width = LinearLayout.LayoutParams.WRAP_CONTENT;
        height = LinearLayout.LayoutParams.WRAP_CONTENT;
        maxLength = Integer.MAX_VALUE;
        minLength = 1;
        lines = 2;
        visibility = 0;
        // parseColor reads the string as an ARGB hex color and throws IllegalArgumentException for
        // a malformed one, so any change here must keep that format.
        color = Color.parseColor("#80FFFFFF");
        fontSize = 16;
        wrapContent = true;
        showKeyboard = true;
        weight = 1;
        columns = 1;
        rows = 1;
        maxWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
    }
    /**
     * The hint getters chain through getHintValue and getHintText to the single hint field, so all
     * three return the same string.
     */
    public String getDisplayHint() {
        return getHintValue();
    }

    public String getHintValue() {
        return getHintText();
    }

    /**
     * Only a String value is parsed, as a JSON array of strings; for example, "[\"a\",\"b\"]"
     * gives {"a", "b"}. A null or non-String value, or text Gson cannot parse into a String array,
     * gives an empty array, so the result is never null.
     */
    public String[] getValueAsArray() {
        if (gson == null) {
            gson = new Gson();
        }
        if (value != null && value instanceof String) {
            try {
                String[] parsed = gson.fromJson(((String) value), new TypeToken<String[]>() {
                }.getType());
                // Gson returns null for the JSON text "null" and for empty input; that null is
                // turned into an empty array here.
                return parsed != null ? parsed : new String[]{};
            } catch (Exception e) {
                return new String[]{};
            }
        }
        return new String[]{};
    }

    /**
     * A Boolean is returned as is. Anything else goes through toString and Boolean.parseBoolean,
     * which accepts only "true" in any letter case: "TRUE" gives true, while "yes" or the Integer
     * 1 give false. Null gives false.
     */
    public boolean getValueAsBoolean() {
        if (value instanceof Boolean) {
            return (boolean) value;
        } else if (value != null) {
            return Boolean.parseBoolean(value.toString());
        }
        return false;
    }

    /**
     * Stores the array as the JSON text that getValueAsArray parses, so {"a", "b"} round-trips. A
     * null array clears the value.
     */
    public FormField<T> setValueFromArray(String[] value) {
        if (gson == null) {
            gson = new Gson();
        }
        if (value != null) {
            this.value = gson.toJson(value);
        } else {
            this.value = null;
        }
        return this;
    }

    /**
     * A CharSequence value, such as styled text, is returned unchanged. Any other value is turned
     * into a String, and null stays null.
     */
    public CharSequence getValueAsCharSequence() {
        if (value instanceof CharSequence) {
            return (CharSequence) value;
        }
        return getValueAsString();
    }

    /**
     * An Integer is returned directly, and any other value is parsed from its toString. So a Long
     * 5 gives 5, while "12.5" or a number beyond int range gives Integer.MIN_VALUE, as does null.
     */
    public int getValueAsInt() {
        if (value instanceof Integer) {
            return (int) value;
        } else if (value != null) {
            try {
                return Integer.parseInt(value.toString());
            } catch (Exception e) {
                return Integer.MIN_VALUE;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Mirrors getValueAsInt for long. Only a Long is returned directly, so an Integer 7 is read
     * through its text as 7; null or unparsable text gives Long.MIN_VALUE.
     */
    public long getValueAsLong() {
        if (value instanceof Long) {
            return (Long) value;
        } else if (value != null) {
            try {
                return Long.parseLong(value.toString());
            } catch (Exception e) {
                return Long.MIN_VALUE;
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Returns null for a null value rather than the text "null" that String.valueOf would give.
     */
    public String getValueAsString() {
        if (value != null) {
            return String.valueOf(value);
        }
        return null;
    }

    // region Getters
    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }

    public String getError() {
        return error;
    }

    public int getKind() {
        return kind;
    }

    public String getFormat() {
        return format;
    }

    public int getWeight() {
        return weight;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getLines() {
        return lines;
    }

    public int getVisibility() {
        return visibility;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getColor() {
        return color;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getGravity() {
        return gravity;
    }

    public String getHintText() {
        return hint;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getCaption() {
        return caption;
    }

    public String getUnit() {
        return unit;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getGroup() {
        return group;
    }

    public String getKeyboard() {
        return keyboard;
    }

    public CharSequence getText() {
        return text;
    }

    public List<Pair<String, String>> getExtras() {
        return extras;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isMultiline() {
        return multiline;
    }

    public boolean isWrapContent() {
        return wrapContent;
    }

    public boolean isShowKeyboard() {
        return showKeyboard;
    }

    public boolean isClickable() {
        return clickable;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isExpandable() {
        return expandable;
    }

    /**
     * Returns null both when no view was ever set and when the weakly held one has been collected,
     * so callers must check.
     */
    public View getView() {
        if (view != null)
            return view.get();

        return null;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }
    // endregion


    // region Setters
    public FormField<T> setName(String name) {
        this.name = name;
        return this;
    }

    public FormField<T> setLabel(String label) {
        this.label = label;
        return this;
    }

    public FormField<T> setValue(Object value) {
        this.value = value;
        return this;
    }

    public FormField<T> setError(String error) {
        this.error = error;
        return this;
    }

    public FormField<T> setKind(int kind) {
        this.kind = kind;
        return this;
    }

    public FormField<T> setFormat(String format) {
        this.format = format;
        return this;
    }

    public FormField<T> setMinLength(int minLength) {
        this.minLength = minLength;
        return this;
    }

    public FormField<T> setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public FormField<T> setLines(int lines) {
        this.lines = lines;
        return this;
    }

    public FormField<T> setVisibility(int visibility) {
        this.visibility = visibility;
        return this;
    }

    public FormField<T> setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        return this;
    }

    public FormField<T> setFontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public FormField<T> setWidth(int width) {
        this.width = width;
        return this;
    }

    public FormField<T> setHeight(int height) {
        this.height = height;
        return this;
    }

    public FormField<T> setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public FormField<T> setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * setDisplayHint and setHintAlias both end in setHint, so all three write the same hint field.
     */
    public FormField<T> setDisplayHint(String hint) {
        return setHintAlias(hint);
    }

    public FormField<T> setHintAlias(String hint) {
        return setHint(hint);
    }

    public FormField<T> setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public FormField<T> setSecondary(String secondary) {
        this.secondary = secondary;
        return this;
    }

    public FormField<T> setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public FormField<T> setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public FormField<T> setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public FormField<T> setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    public FormField<T> setTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public FormField<T> setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public FormField<T> setGroup(String group) {
        this.group = group;
        return this;
    }

    public FormField<T> setKeyboard(String keyboard) {
        this.keyboard = keyboard;
        return this;
    }

    public FormField<T> setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public FormField<T> setExtras(List<Pair<String, String>> extras) {
        this.extras = extras;
        return this;
    }

    public FormField<T> setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public FormField<T> setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public FormField<T> setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public FormField<T> setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public FormField<T> setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public FormField<T> setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public FormField<T> setMultiline(boolean multiline) {
        this.multiline = multiline;
        return this;
    }

    public FormField<T> setWrapContent(boolean wrapContent) {
        this.wrapContent = wrapContent;
        return this;
    }

    public FormField<T> setShowKeyboard(boolean showKeyboard) {
        this.showKeyboard = showKeyboard;
        return this;
    }

    public FormField<T> setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public FormField<T> setNullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    public FormField<T> setExpandable(boolean expandable) {
        this.expandable = expandable;
        return this;
    }

    public FormField<T> setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }

    /**
     * Unlike the other setters it returns nothing, so it cannot be chained. Each call wraps the
     * view in a new weak reference.
     */
    public void setView(View view) {
        this.view = new WeakReference<>(view);
    }
    // endregion
}
