/*
 * Callback interface through which a form reports user actions: focus changes, text edits,
 * spinner, radio and checkbox picks, date and time picks, and media selection. Each callback comes
 * with the FormField involved where there is one. Every method has an empty default body, so an
 * implementer overrides only the events it handles and the rest do nothing.
 */
package app.form3;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public interface FormListener {
    /**
     * Passes the EditText itself rather than a FormField, unlike most callbacks here.
     */
    default void onFocusChanged(EditText editText, boolean hasFocus){ }

    default void onViewClicked(View view, int selection) {}

    default void onResult2(int requestCode) { }


    default void onItemSelected2(Object item, int selection, FormField<String> field) { }

    default void onDateTimePicked(View view, LocalDateTime dateTime, FormField<String> field) {}

    /**
     * Receives a MediaItem, whose type code tells whether its file, URI or bitmap is set.
     */
    default void onImageSelected(MediaItem mediaItem, FormField<String> field) {}

    default void onSpinnerSelected(Spinner spinner, String selection, String label, FormField<String> field) {}

    default void onEditTextChanged(EditText editText, FormField<String> field) {}

    default void onCheckboxChanged(CheckBox checkbox, String selection, boolean state, FormField<String> field) {}

    default void onDatePicked(View view, LocalDate date, FormField<String> field) {}

    default void onTimePicked(View view, LocalTime time, FormField<String> field) {}

    default void onRadioChanged(RadioGroup group, String selection, String label, FormField<String> field) {}

    default void onDismissed() {}

    default void onFieldFocused(FormField<String> field) {}

    default void onViewLabelChanged(View view, String label) {}

    default void onViewValueChanged(View view, String value) {}

    default void onNumberChanged(FormField<String> field, int id, int number) {}

    default void onFieldStateChanged(FormField<String> field, boolean inProgress) {

    }
    default void onIndexChanged(int current, FormField<String> field) {

    }
}
