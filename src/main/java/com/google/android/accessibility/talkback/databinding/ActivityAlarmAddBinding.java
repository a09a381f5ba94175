/*
 * Binds an alarm editing form whose root is a ScrollView. bind looks up twenty-eight required
 * children by resource id, nesting one null check per lookup, and passes them with the root to the
 * constructor; inflate creates the view tree from LayoutRes2.activityAlarmAdd and then delegates
 * to bind, so both routes share the same checks. The children are three RadioGroups, eight
 * RadioButtons, ten TextViews, three RelativeLayouts, a LinearLayout, a Spinner, an ImageView and
 * an EditTextView. Every field is final and set once, and a failed lookup throws instead of
 * producing a partly filled binding.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.widget.EditTextView;

public final class ActivityAlarmAddBinding implements ViewBinding {
    /**
     * Fields are declared in a different order from the constructor parameters and bind's lookups;
     * only the constructor body decides which view lands in which field.
     */
    @NonNull
    public final Spinner soundSpinner;
    /**
     * The view given to bind, cast to ScrollView; getRoot returns it.
     */
    @NonNull
    public final ScrollView rootView;
    @NonNull
    public final RadioButton disabledRadio;
    @NonNull
    public final RadioGroup groupThree;
    @NonNull
    public final RadioGroup groupTwo;
    @NonNull
    public final TextView captionText;
    @NonNull
    public final TextView endTimeLabel;
    /**
     * bind casts the view found under this id to EditTextView, so the layout must declare that
     * class, or a subclass of it, there.
     */
    @NonNull
    public final EditTextView nameInput;
    @NonNull
    public final TextView noteText;
    @NonNull
    public final RadioButton enabledRadio;
    @NonNull
    public final LinearLayout extraLayout;
    @NonNull
    public final ImageView iconImage;
    @NonNull
    public final RadioGroup groupOne;
    @NonNull
    public final RelativeLayout timeLayout;
    @NonNull
    public final TextView labelOne;
    @NonNull
    public final TextView repeatLabel;
    @NonNull
    public final TextView labelTwo;
    @NonNull
    public final RadioButton radioOption2;
    @NonNull
    public final RadioButton radioOption5;
    @NonNull
    public final RadioButton radioOption3;
    @NonNull
    public final RadioButton radioOption6;
    @NonNull
    public final RadioButton radioOption1;
    @NonNull
    public final RadioButton radioOption4;
    @NonNull
    public final RelativeLayout volumeLayout;
    @NonNull
    public final RelativeLayout repeatLayout;
    @NonNull
    public final TextView startTimeLabel;
    @NonNull
    public final TextView titleLabel;
    @NonNull
    public final TextView unitText;
    @NonNull
    public final TextView valueText;

    public ActivityAlarmAddBinding(@NonNull ScrollView rootView,
            @NonNull RelativeLayout timeLayout,
            @NonNull TextView startTimeLabel,
            @NonNull TextView endTimeLabel,
            @NonNull TextView repeatLabel,
            @NonNull RelativeLayout repeatLayout,
            @NonNull TextView titleLabel,
            @NonNull RadioButton radioOption1,
            @NonNull RadioButton radioOption2,
            @NonNull RadioButton radioOption3,
            @NonNull RadioGroup groupOne,
            @NonNull RadioGroup groupTwo,
            @NonNull RadioGroup groupThree,
            @NonNull RadioButton radioOption4,
            @NonNull RadioButton radioOption5,
            @NonNull RadioButton radioOption6,
            @NonNull TextView labelOne,
            @NonNull TextView labelTwo,
            @NonNull EditTextView nameInput,
            @NonNull ImageView iconImage,
            @NonNull TextView captionText,
            @NonNull LinearLayout extraLayout,
            @NonNull Spinner soundSpinner,
            @NonNull RelativeLayout volumeLayout,
            @NonNull TextView valueText,
            @NonNull TextView unitText,
            @NonNull TextView noteText,
            @NonNull RadioButton enabledRadio,
            @NonNull RadioButton disabledRadio) {
        // Assignments mirror the parameter list one to one; since every field is final, this
        // constructor is the only place a field can be set, and a binding's views never change
        // afterwards.
        this.rootView = rootView;
        this.timeLayout = timeLayout;
        this.startTimeLabel = startTimeLabel;
        this.endTimeLabel = endTimeLabel;
        this.repeatLabel = repeatLabel;
        this.repeatLayout = repeatLayout;
        this.titleLabel = titleLabel;
        this.radioOption1 = radioOption1;
        this.radioOption2 = radioOption2;
        this.radioOption3 = radioOption3;
        this.groupOne = groupOne;
        this.groupTwo = groupTwo;
        this.groupThree = groupThree;
        this.radioOption4 = radioOption4;
        this.radioOption5 = radioOption5;
        this.radioOption6 = radioOption6;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.nameInput = nameInput;
        this.iconImage = iconImage;
        this.captionText = captionText;
        this.extraLayout = extraLayout;
        this.soundSpinner = soundSpinner;
        this.volumeLayout = volumeLayout;
        this.valueText = valueText;
        this.unitText = unitText;
        this.noteText = noteText;
        this.enabledRadio = enabledRadio;
        this.disabledRadio = disabledRadio;
    }

    /**
     * Returns the ScrollView root fixed at construction, the view that callers show or attach.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return this.rootView;
    }

    /**
     * Looks children up one at a time in a fixed order and stops at the first null. viewId always
     * holds the id being tried, so when the chain falls through to the throw it names that first
     * missing child, and children later in the order are never looked up. Example: if both
     * soundSpinner and noteText are absent, the exception names soundSpinner's id, because
     * noteText comes after it.
     */
    @NonNull
    public static ActivityAlarmAddBinding bind(@NonNull View view) {
        // Each lookup searches under view by id and casts the result to the field's type, so a
        // view with the right id but the wrong class throws ClassCastException instead of the
        // missing-view exception.
        int viewId = ResourceIds.timeLayout;
        RelativeLayout timeLayout = (RelativeLayout) ViewBindings.findChildViewById(view, viewId);
        if (timeLayout != null) {
            viewId = ResourceIds.startTimeLabel;
            TextView startTimeLabel = (TextView) ViewBindings.findChildViewById(view, viewId);
            if (startTimeLabel != null) {
                viewId = ResourceIds.endTimeLabel;
                TextView endTimeLabel = (TextView) ViewBindings.findChildViewById(view, viewId);
                if (endTimeLabel != null) {
                    viewId = ResourceIds.repeatLabel;
                    TextView repeatLabel = (TextView) ViewBindings.findChildViewById(view, viewId);
                    if (repeatLabel != null) {
                        viewId = ResourceIds.repeatLayout;
                        RelativeLayout repeatLayout = (RelativeLayout) ViewBindings.findChildViewById(view, viewId);
                        if (repeatLayout != null) {
                            viewId = ResourceIds.titleLabel;
                            TextView titleLabel = (TextView) ViewBindings.findChildViewById(view, viewId);
                            if (titleLabel != null) {
                                // Options one to three are looked up before the groups and four to
                                // six after them; this sequence only fixes which missing id is
                                // reported first, and the constructor call keeps the same order.
                                viewId = ResourceIds.radioOption1;
                                RadioButton radioOption1 = (RadioButton) ViewBindings.findChildViewById(view, viewId);
                                if (radioOption1 != null) {
                                    viewId = ResourceIds.radioOption2;
                                    RadioButton radioOption2 = (RadioButton) ViewBindings.findChildViewById(view, viewId);
                                    if (radioOption2 != null) {
                                        viewId = ResourceIds.radioOption3;
                                        RadioButton radioOption3 = (RadioButton) ViewBindings.findChildViewById(view, viewId);
                                        if (radioOption3 != null) {
                                            // Groups are found by id like any other child; bind
                                            // does not check which radio options sit inside which
                                            // group.
                                            viewId = ResourceIds.groupOne;
                                            RadioGroup groupOne = (RadioGroup) ViewBindings.findChildViewById(view, viewId);
                                            if (groupOne != null) {
                                                viewId = ResourceIds.groupTwo;
                                                RadioGroup groupTwo = (RadioGroup) ViewBindings.findChildViewById(view, viewId);
                                                if (groupTwo != null) {
                                                    viewId = ResourceIds.groupThree;
                                                    RadioGroup groupThree = (RadioGroup) ViewBindings.findChildViewById(view, viewId);
                                                    if (groupThree != null) {
                                                        viewId = ResourceIds.radioOption4;
                                                        RadioButton radioOption4 = (RadioButton) ViewBindings.findChildViewById(view, viewId);
                                                        if (radioOption4 != null) {
                                                            viewId = ResourceIds.radioOption5;
                                                            RadioButton radioOption5 = (RadioButton) ViewBindings.findChildViewById(view, viewId);
                                                            if (radioOption5 != null) {
                                                                viewId = ResourceIds.radioOption6;
                                                                RadioButton radioOption6 = (RadioButton) ViewBindings.findChildViewById(view, viewId);
                                                                if (radioOption6 != null) {
                                                                    viewId = ResourceIds.labelOne;
                                                                    TextView labelOne = (TextView) ViewBindings.findChildViewById(view, viewId);
                                                                    if (labelOne != null) {
                                                                        viewId = ResourceIds.labelTwo;
                                                                        TextView labelTwo = (TextView) ViewBindings.findChildViewById(view, viewId);
                                                                        if (labelTwo != null) {
                                                                            viewId = ResourceIds.nameInput;
                                                                            // Any view under this id that is not an EditTextView
                                                                            // fails the cast with ClassCastException.
                                                                            EditTextView nameInput = (EditTextView) ViewBindings.findChildViewById(view, viewId);
                                                                            if (nameInput != null) {
                                                                                viewId = ResourceIds.iconImage;
                                                                                ImageView iconImage = (ImageView) ViewBindings.findChildViewById(view, viewId);
                                                                                if (iconImage != null) {
                                                                                    viewId = ResourceIds.captionText;
                                                                                    TextView captionText = (TextView) ViewBindings.findChildViewById(view, viewId);
                                                                                    if (captionText != null) {
                                                                                        viewId = ResourceIds.extraLayout;
                                                                                        LinearLayout extraLayout = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                                                                                        if (extraLayout != null) {
                                                                                            viewId = ResourceIds.soundSpinner;
                                                                                            // bind only finds the Spinner; it sets no adapter,
                                                                                            // items or selection.
                                                                                            Spinner soundSpinner = (Spinner) ViewBindings.findChildViewById(view, viewId);
                                                                                            if (soundSpinner != null) {
                                                                                                viewId = ResourceIds.volumeLayout;
                                                                                                RelativeLayout volumeLayout = (RelativeLayout) ViewBindings.findChildViewById(view, viewId);
                                                                                                if (volumeLayout != null) {
                                                                                                // The lookups from here on are indented at the same
                                                                                                // level as volumeLayout's, but each is still nested
                                                                                                // inside the previous check, so the same
                                                                                                // first-failure rule holds.
                                                                                                viewId = ResourceIds.valueText;
                                                                                                TextView valueText = (TextView) ViewBindings.findChildViewById(view, viewId);
                                                                                                if (valueText != null) {
                                                                                                viewId = ResourceIds.unitText;
                                                                                                TextView unitText = (TextView) ViewBindings.findChildViewById(view, viewId);
                                                                                                if (unitText != null) {
                                                                                                viewId = ResourceIds.noteText;
                                                                                                TextView noteText = (TextView) ViewBindings.findChildViewById(view, viewId);
                                                                                                if (noteText != null) {
                                                                                                // enabledRadio and disabledRadio are the final two
                                                                                                // lookups, so they are reached only after every
                                                                                                // other child was found.
                                                                                                viewId = ResourceIds.enabledRadio;
                                                                                                RadioButton enabledRadio = (RadioButton) ViewBindings.findChildViewById(view, viewId);
                                                                                                if (enabledRadio != null) {
                                                                                                viewId = ResourceIds.disabledRadio;
                                                                                                RadioButton disabledRadio = (RadioButton) ViewBindings.findChildViewById(view, viewId);
                                                                                                if (disabledRadio != null) {
                                                                                                // The root cast to ScrollView happens only after all
                                                                                                // twenty-eight lookups succeed; a root of another
                                                                                                // type therefore fails here with ClassCastException,
                                                                                                // not with the missing-view exception.
                                                                                                return new ActivityAlarmAddBinding((ScrollView) view,
                                                                                                        timeLayout, startTimeLabel, endTimeLabel,
                                                                                                        repeatLabel, repeatLayout, titleLabel, radioOption1, radioOption2,
                                                                                                        radioOption3, groupOne, groupTwo, groupThree, radioOption4,
                                                                                                        radioOption5, radioOption6, labelOne, labelTwo, nameInput,
                                                                                                        iconImage, captionText, extraLayout, soundSpinner, volumeLayout,
                                                                                                        valueText, unitText, noteText, enabledRadio, disabledRadio);
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName converts the recorded
        // viewId to its resource name for the message. Because this is thrown from bind, inflate
        // callers see it too.
        throw new NullPointerException("Missing required view with ID: ".concat(
                view.getResources().getResourceName(viewId)));
    }

    /**
     * Inflates with no parent and does not attach; the caller must add the returned binding's root
     * to a hierarchy.
     */
    @NonNull
    public static ActivityAlarmAddBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attach set to false so bind receives the inflated root itself; when
     * requested, the root is added to parent afterwards.
     */
    @NonNull
    public static ActivityAlarmAddBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent lets the inflater use it as the inflation root, while false keeps the
        // returned view as the layout's own root.
        View root = inflater.inflate(LayoutRes2.activityAlarmAdd, parent, false);
        if (attachToParent) {
            // attachToParent true requires a non-null parent, since addView is called on it
            // directly.
            parent.addView(root);
        }
        // bind runs on the freshly inflated tree, so a layout resource missing any required child
        // throws from here.
        return bind(root);
    }
}
