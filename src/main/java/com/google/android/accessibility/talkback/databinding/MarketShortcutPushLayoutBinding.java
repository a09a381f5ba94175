/*
 * Gives typed access to the views of a layout rooted at a RelativeLayout that holds four check
 * boxes, several icons and labels, and three EditTextView inputs. inflate inflates
 * LayoutRes2.marketShortcutPushLayout without attaching it, may add it to a parent, and passes the
 * root to bind. bind resolves each child by resource ID in a fixed order and throws at the first
 * one absent. Otherwise it builds the binding from the root and all eighteen children. Fields are
 * final and set once in the constructor, so an instance never changes which views it refers to.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.widget.EditTextView;

public final class MarketShortcutPushLayoutBinding implements ViewBinding {
    /**
     * The inflated root itself, cast from the view given to bind rather than looked up by ID.
     */
    @NonNull
    public final RelativeLayout root;

    @NonNull
    public final CheckBox checkPush;

    @NonNull
    public final CheckBox checkEmail;

    @NonNull
    public final CheckBox checkSms;

    @NonNull
    public final CheckBox checkAll;

    @NonNull
    public final ImageView iconPush;

    @NonNull
    public final TextView labelPush;

    @NonNull
    public final ImageView iconFirst;

    @NonNull
    public final ImageView iconSecond;

    @NonNull
    public final RelativeLayout layoutContent;

    @NonNull
    public final TextView textTitle;

    @NonNull
    public final TextView textSubtitle;

    @NonNull
    public final TextView textHint;

    @NonNull
    public final EditTextView inputFirst;

    /**
     * Filled from the constructor's inputSecond parameter, which bind resolves under
     * ResourceIds.inputSecond; code that reads the second input goes through this field.
     */
    @NonNull
    public final EditTextView nameInput;

    @NonNull
    public final TextView textLabelSecond;

    @NonNull
    public final EditTextView inputThird;

    @NonNull
    public final TextView textFirstNote;

    @NonNull
    public final TextView textSecondNote;

    /**
     * Copies each argument into its field unchanged. The one pairing whose names differ is
     * inputSecond, which is stored as nameInput.
     */
    public MarketShortcutPushLayoutBinding(@NonNull RelativeLayout root,
            @NonNull CheckBox checkPush, @NonNull CheckBox checkEmail, @NonNull CheckBox checkSms,
            @NonNull CheckBox checkAll, @NonNull ImageView iconPush, @NonNull TextView labelPush,
            @NonNull ImageView iconFirst, @NonNull ImageView iconSecond,
            @NonNull RelativeLayout layoutContent, @NonNull TextView textTitle,
            @NonNull TextView textSubtitle, @NonNull TextView textHint,
            @NonNull EditTextView inputFirst, @NonNull EditTextView inputSecond,
            @NonNull TextView textLabelSecond, @NonNull EditTextView inputThird,
            @NonNull TextView textFirstNote, @NonNull TextView textSecondNote) {
        this.root = root;
        this.checkPush = checkPush;
        this.checkEmail = checkEmail;
        this.checkSms = checkSms;
        this.checkAll = checkAll;
        this.iconPush = iconPush;
        this.labelPush = labelPush;
        this.iconFirst = iconFirst;
        this.iconSecond = iconSecond;
        this.layoutContent = layoutContent;
        this.textTitle = textTitle;
        this.textSubtitle = textSubtitle;
        this.textHint = textHint;
        this.inputFirst = inputFirst;
        this.nameInput = inputSecond;
        this.textLabelSecond = textLabelSecond;
        this.inputThird = inputThird;
        this.textFirstNote = textFirstNote;
        this.textSecondNote = textSecondNote;
    }

    /**
     * Returns the RelativeLayout root, the view a caller adds to a hierarchy after inflating
     * without a parent.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return root;
    }

    /**
     * Inflates with no parent and no attachment, so the caller must add getRoot() to a hierarchy
     * later.
     */
    @NonNull
    public static MarketShortcutPushLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MarketShortcutPushLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the returned view as the layout root. The caller's flag is
        // applied by the addView below, which needs parent to be non-null when attachToParent is
        // true.
        View root = inflater.inflate(LayoutRes2.marketShortcutPushLayout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MarketShortcutPushLayoutBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one is reported by its ID.
        int id;
        // A break leaves this block with id set to the child that was not found. The lookups run
        // in the order written, so the first absent ID in that order is the one reported.
        missingId: {
            id = ResourceIds.checkPush;
            CheckBox checkPush = ViewBindings.findChildViewById(rootView, id);
            if (checkPush == null) {
                break missingId;
            }

            id = ResourceIds.checkEmail;
            CheckBox checkEmail = ViewBindings.findChildViewById(rootView, id);
            if (checkEmail == null) {
                break missingId;
            }

            id = ResourceIds.checkSms;
            CheckBox checkSms = ViewBindings.findChildViewById(rootView, id);
            if (checkSms == null) {
                break missingId;
            }

            id = ResourceIds.checkAll;
            CheckBox checkAll = ViewBindings.findChildViewById(rootView, id);
            if (checkAll == null) {
                break missingId;
            }

            // iconPush is looked up under ResourceIds.icon, the same constant the detail binding
            // uses for its iconEnd, so this layout must give that ID to the matching ImageView.
            id = ResourceIds.icon;
            ImageView iconPush = ViewBindings.findChildViewById(rootView, id);
            if (iconPush == null) {
                break missingId;
            }

            id = ResourceIds.labelPush;
            TextView labelPush = ViewBindings.findChildViewById(rootView, id);
            if (labelPush == null) {
                break missingId;
            }

            id = ResourceIds.iconFirst;
            ImageView iconFirst = ViewBindings.findChildViewById(rootView, id);
            if (iconFirst == null) {
                break missingId;
            }

            id = ResourceIds.iconSecond;
            ImageView iconSecond = ViewBindings.findChildViewById(rootView, id);
            if (iconSecond == null) {
                break missingId;
            }

            id = ResourceIds.layoutContent;
            RelativeLayout layoutContent = ViewBindings.findChildViewById(rootView, id);
            if (layoutContent == null) {
                break missingId;
            }

            id = ResourceIds.textTitle;
            TextView textTitle = ViewBindings.findChildViewById(rootView, id);
            if (textTitle == null) {
                break missingId;
            }

            id = ResourceIds.textSubtitle;
            TextView textSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (textSubtitle == null) {
                break missingId;
            }

            // textHint is resolved from ResourceIds.textPushHint, so the layout must carry that ID
            // on this TextView.
            id = ResourceIds.textPushHint;
            TextView textHint = ViewBindings.findChildViewById(rootView, id);
            if (textHint == null) {
                break missingId;
            }

            id = ResourceIds.inputFirst;
            EditTextView inputFirst = ViewBindings.findChildViewById(rootView, id);
            if (inputFirst == null) {
                break missingId;
            }

            id = ResourceIds.inputSecond;
            EditTextView inputSecond = ViewBindings.findChildViewById(rootView, id);
            if (inputSecond == null) {
                break missingId;
            }

            id = ResourceIds.textLabelSecond;
            TextView textLabelSecond = ViewBindings.findChildViewById(rootView, id);
            if (textLabelSecond == null) {
                break missingId;
            }

            id = ResourceIds.inputThird;
            EditTextView inputThird = ViewBindings.findChildViewById(rootView, id);
            if (inputThird == null) {
                break missingId;
            }

            id = ResourceIds.textFirstNote;
            TextView textFirstNote = ViewBindings.findChildViewById(rootView, id);
            if (textFirstNote == null) {
                break missingId;
            }

            id = ResourceIds.textSecondNote;
            TextView textSecondNote = ViewBindings.findChildViewById(rootView, id);
            if (textSecondNote == null) {
                break missingId;
            }

            // Throws ClassCastException if rootView is not a RelativeLayout. The arguments follow
            // the constructor order, where swapping two views of the same type would still
            // compile.
            return new MarketShortcutPushLayoutBinding((RelativeLayout) rootView, checkPush, checkEmail,
                    checkSms, checkAll, iconPush, labelPush, iconFirst, iconSecond, layoutContent,
                    textTitle, textSubtitle, textHint, inputFirst, inputSecond, textLabelSecond,
                    inputThird, textFirstNote, textSecondNote);
        }
        // Reached only by a break, with id holding the first child not found. For example, if all
        // four check boxes resolve but the icon does not, the message names the resource behind
        // ResourceIds.icon.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id)
        );
    }
}
