/*
 * Holds typed references to the views of one inflated detail layout whose root is a
 * NestedScrollView, so callers reach each child through a final field instead of repeated ID
 * lookups. An instance is made through inflate, which inflates
 * LayoutRes2.marketShortcutDetailLayout without attaching it, may add it to a parent, and hands
 * the root to bind. bind resolves each required child by resource ID and stops at the first one
 * absent. When all are found it passes them and the root to the constructor in declaration order.
 * Every field is final and set once, and getRoot returns the same root view the binding was built
 * around.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.widget.ExpandText;

/**
 * Implements ViewBinding so generic code can get the layout root through getRoot. bind never
 * constructs an instance while a looked-up child is missing, so each field it fills holds a found
 * view.
 */
public final class MarketShortcutDetailLayoutBinding implements ViewBinding {
    /**
     * The layout root itself: bind casts the passed root view to this type rather than searching
     * for it, so it is the one field that is not one of the looked-up children.
     */
    @NonNull
    public final NestedScrollView scrollView;

    @NonNull
    public final TextView textName;

    @NonNull
    public final LinearLayout layoutHeader;

    @NonNull
    public final LinearLayout layoutBody;

    @NonNull
    public final TextView textSummary;

    @NonNull
    public final TextView textDetail;

    @NonNull
    public final TextView textLabel;

    @NonNull
    public final LinearLayout layoutSection;

    @NonNull
    public final TextView textHint;

    @NonNull
    public final TextView textValue;

    @NonNull
    public final LinearLayout layoutOptions;

    /**
     * A custom ExpandText widget; the assignment in bind casts the found view to this type, so a
     * view of another class at this ID would fail there with a ClassCastException.
     */
    @NonNull
    public final ExpandText expandDescription;

    @NonNull
    public final TextView textExpandHint;

    @NonNull
    public final LinearLayout layoutSwitch;

    @NonNull
    public final ImageView iconStart;

    /**
     * Filled from the lookup under ResourceIds.icon, not from an ID named after this field, so the
     * view that lands here depends on which ImageView in the layout carries that ID.
     */
    @NonNull
    public final ImageView iconEnd;

    @NonNull
    public final TextView textStatus;

    @NonNull
    public final LinearLayout layoutPanel;

    @NonNull
    public final TextView textCaption;

    @NonNull
    public final TextView textFooter;

    @NonNull
    public final TextView textTag;

    @NonNull
    public final TextView textBadge;

    @NonNull
    public final TextView textNote;

    @NonNull
    public final LinearLayout layoutList;

    @NonNull
    public final TextView textMeta;

    @NonNull
    public final LinearLayout layoutExtra;

    @NonNull
    public final TextView textAction;

    @NonNull
    public final TextView textAdvice;

    @NonNull
    public final LinearLayout layoutRow;

    @NonNull
    public final TextView textCounter;

    @NonNull
    public final LinearLayout layoutFooter;

    @NonNull
    public final RecyclerView recyclerItems;

    @NonNull
    public final TextView textLeft;

    @NonNull
    public final TextView textCenter;

    @NonNull
    public final TextView textRight;

    @NonNull
    public final LinearLayout layoutBottom;

    public MarketShortcutDetailLayoutBinding(@NonNull NestedScrollView scrollView,
            @NonNull TextView textName, @NonNull LinearLayout layoutHeader,
            @NonNull LinearLayout layoutBody, @NonNull TextView textSummary,
            @NonNull TextView textDetail, @NonNull TextView textLabel,
            @NonNull LinearLayout layoutSection, @NonNull TextView textHint,
            @NonNull TextView textValue, @NonNull LinearLayout layoutOptions,
            @NonNull ExpandText expandDescription, @NonNull TextView textExpandHint,
            @NonNull LinearLayout layoutSwitch, @NonNull ImageView iconStart,
            @NonNull ImageView iconEnd, @NonNull TextView textStatus,
            @NonNull LinearLayout layoutPanel, @NonNull TextView textCaption,
            @NonNull TextView textFooter, @NonNull TextView textTag,
            @NonNull TextView textBadge, @NonNull TextView textNote,
            @NonNull LinearLayout layoutList, @NonNull TextView textMeta,
            @NonNull LinearLayout layoutExtra, @NonNull TextView textAction,
            @NonNull TextView textAdvice, @NonNull LinearLayout layoutRow,
            @NonNull TextView textCounter, @NonNull LinearLayout layoutFooter,
            @NonNull RecyclerView recyclerItems, @NonNull TextView textLeft,
            @NonNull TextView textCenter, @NonNull TextView textRight,
            @NonNull LinearLayout layoutBottom) {
        this.scrollView = scrollView;
        this.textName = textName;
        this.layoutHeader = layoutHeader;
        this.layoutBody = layoutBody;
        this.textSummary = textSummary;
        this.textDetail = textDetail;
        this.textLabel = textLabel;
        this.layoutSection = layoutSection;
        this.textHint = textHint;
        this.textValue = textValue;
        this.layoutOptions = layoutOptions;
        this.expandDescription = expandDescription;
        this.textExpandHint = textExpandHint;
        this.layoutSwitch = layoutSwitch;
        this.iconStart = iconStart;
        this.iconEnd = iconEnd;
        this.textStatus = textStatus;
        this.layoutPanel = layoutPanel;
        this.textCaption = textCaption;
        this.textFooter = textFooter;
        this.textTag = textTag;
        this.textBadge = textBadge;
        this.textNote = textNote;
        this.layoutList = layoutList;
        this.textMeta = textMeta;
        this.layoutExtra = layoutExtra;
        this.textAction = textAction;
        this.textAdvice = textAdvice;
        this.layoutRow = layoutRow;
        this.textCounter = textCounter;
        this.layoutFooter = layoutFooter;
        this.recyclerItems = recyclerItems;
        this.textLeft = textLeft;
        this.textCenter = textCenter;
        this.textRight = textRight;
        this.layoutBottom = layoutBottom;
    }

    /**
     * Returns the NestedScrollView root, the view to add to a hierarchy when inflate was called
     * without a parent.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return scrollView;
    }

    /**
     * Shorthand for inflating with no parent and no attachment; with a null parent LayoutInflater
     * applies no parent layout parameters to the root, and the caller must add getRoot() to a
     * hierarchy itself.
     */
    @NonNull
    public static MarketShortcutDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MarketShortcutDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates against parent so it can supply layout parameters, but with attachToRoot false
        // so the returned view is the layout root rather than the parent, which is the view bind
        // expects; attaching happens by hand below.
        View root = inflater.inflate(LayoutRes2.marketShortcutDetailLayout, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after attachment, so if bind throws, the root has already been added to
        // parent.
        return bind(root);
    }

    /**
     * Accepts any view whose tree holds the required IDs, whether it came from inflate or was
     * inflated elsewhere; children are found through ViewBindings.findChildViewById, which yields
     * null for an ID it cannot locate.
     */
    @NonNull
    public static MarketShortcutDetailLayoutBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one is reported by its ID.
        int id;
        // break missingId jumps past the return to the throw after this block, with id still
        // holding the ID that failed. For example, if textName resolves but layoutHeader does not,
        // id equals ResourceIds.layoutHeader at the break and the message names that resource. The
        // lookup order decides which ID is reported when several are absent.
        missingId: {
            id = ResourceIds.textName;
            TextView textName = ViewBindings.findChildViewById(rootView, id);
            if (textName == null) {
                break missingId;
            }

            id = ResourceIds.layoutHeader;
            LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
            if (layoutHeader == null) {
                break missingId;
            }

            id = ResourceIds.layoutBody;
            LinearLayout layoutBody = ViewBindings.findChildViewById(rootView, id);
            if (layoutBody == null) {
                break missingId;
            }

            id = ResourceIds.textSummary;
            TextView textSummary = ViewBindings.findChildViewById(rootView, id);
            if (textSummary == null) {
                break missingId;
            }

            id = ResourceIds.textDetail;
            TextView textDetail = ViewBindings.findChildViewById(rootView, id);
            if (textDetail == null) {
                break missingId;
            }

            id = ResourceIds.textLabel;
            TextView textLabel = ViewBindings.findChildViewById(rootView, id);
            if (textLabel == null) {
                break missingId;
            }

            id = ResourceIds.layoutSection;
            LinearLayout layoutSection = ViewBindings.findChildViewById(rootView, id);
            if (layoutSection == null) {
                break missingId;
            }

            id = ResourceIds.textHint;
            TextView textHint = ViewBindings.findChildViewById(rootView, id);
            if (textHint == null) {
                break missingId;
            }

            id = ResourceIds.textValue;
            TextView textValue = ViewBindings.findChildViewById(rootView, id);
            if (textValue == null) {
                break missingId;
            }

            id = ResourceIds.layoutOptions;
            LinearLayout layoutOptions = ViewBindings.findChildViewById(rootView, id);
            if (layoutOptions == null) {
                break missingId;
            }

            // The ExpandText lookup relies on the layout declaring that class at this ID, since
            // the result is cast to ExpandText on assignment.
            id = ResourceIds.expandDescription;
            ExpandText expandDescription = ViewBindings.findChildViewById(rootView, id);
            if (expandDescription == null) {
                break missingId;
            }

            id = ResourceIds.textExpandHint;
            TextView textExpandHint = ViewBindings.findChildViewById(rootView, id);
            if (textExpandHint == null) {
                break missingId;
            }

            id = ResourceIds.layoutSwitch;
            LinearLayout layoutSwitch = ViewBindings.findChildViewById(rootView, id);
            if (layoutSwitch == null) {
                break missingId;
            }

            id = ResourceIds.iconStart;
            ImageView iconStart = ViewBindings.findChildViewById(rootView, id);
            if (iconStart == null) {
                break missingId;
            }

            // The ImageView stored as iconEnd is searched under ResourceIds.icon, so the layout
            // must give that ID to this view or bind throws naming it.
            id = ResourceIds.icon;
            ImageView iconEnd = ViewBindings.findChildViewById(rootView, id);
            if (iconEnd == null) {
                break missingId;
            }

            id = ResourceIds.textStatus;
            TextView textStatus = ViewBindings.findChildViewById(rootView, id);
            if (textStatus == null) {
                break missingId;
            }

            id = ResourceIds.layoutPanel;
            LinearLayout layoutPanel = ViewBindings.findChildViewById(rootView, id);
            if (layoutPanel == null) {
                break missingId;
            }

            id = ResourceIds.textCaption;
            TextView textCaption = ViewBindings.findChildViewById(rootView, id);
            if (textCaption == null) {
                break missingId;
            }

            id = ResourceIds.textFooter;
            TextView textFooter = ViewBindings.findChildViewById(rootView, id);
            if (textFooter == null) {
                break missingId;
            }

            id = ResourceIds.textTag;
            TextView textTag = ViewBindings.findChildViewById(rootView, id);
            if (textTag == null) {
                break missingId;
            }

            id = ResourceIds.textBadge;
            TextView textBadge = ViewBindings.findChildViewById(rootView, id);
            if (textBadge == null) {
                break missingId;
            }

            id = ResourceIds.textNote;
            TextView textNote = ViewBindings.findChildViewById(rootView, id);
            if (textNote == null) {
                break missingId;
            }

            id = ResourceIds.layoutList;
            LinearLayout layoutList = ViewBindings.findChildViewById(rootView, id);
            if (layoutList == null) {
                break missingId;
            }

            id = ResourceIds.textMeta;
            TextView textMeta = ViewBindings.findChildViewById(rootView, id);
            if (textMeta == null) {
                break missingId;
            }

            id = ResourceIds.layoutExtra;
            LinearLayout layoutExtra = ViewBindings.findChildViewById(rootView, id);
            if (layoutExtra == null) {
                break missingId;
            }

            id = ResourceIds.textAction;
            TextView textAction = ViewBindings.findChildViewById(rootView, id);
            if (textAction == null) {
                break missingId;
            }

            id = ResourceIds.textAdvice;
            TextView textAdvice = ViewBindings.findChildViewById(rootView, id);
            if (textAdvice == null) {
                break missingId;
            }

            id = ResourceIds.layoutRow;
            LinearLayout layoutRow = ViewBindings.findChildViewById(rootView, id);
            if (layoutRow == null) {
                break missingId;
            }

            id = ResourceIds.textCounter;
            TextView textCounter = ViewBindings.findChildViewById(rootView, id);
            if (textCounter == null) {
                break missingId;
            }

            id = ResourceIds.layoutFooter;
            LinearLayout layoutFooter = ViewBindings.findChildViewById(rootView, id);
            if (layoutFooter == null) {
                break missingId;
            }

            // The RecyclerView is only located here; nothing in this class sets an adapter or
            // layout manager, so the caller configures it before it can show items.
            id = ResourceIds.recyclerItems;
            RecyclerView recyclerItems = ViewBindings.findChildViewById(rootView, id);
            if (recyclerItems == null) {
                break missingId;
            }

            id = ResourceIds.textLeft;
            TextView textLeft = ViewBindings.findChildViewById(rootView, id);
            if (textLeft == null) {
                break missingId;
            }

            id = ResourceIds.textCenter;
            TextView textCenter = ViewBindings.findChildViewById(rootView, id);
            if (textCenter == null) {
                break missingId;
            }

            id = ResourceIds.textRight;
            TextView textRight = ViewBindings.findChildViewById(rootView, id);
            if (textRight == null) {
                break missingId;
            }

            // The last required child: reaching the return below means all 35 lookups succeeded.
            id = ResourceIds.layoutBottom;
            LinearLayout layoutBottom = ViewBindings.findChildViewById(rootView, id);
            if (layoutBottom == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is not a NestedScrollView. The
            // arguments must follow the constructor's parameter order, and since many share a
            // type, a swapped pair would still compile.
            return new MarketShortcutDetailLayoutBinding((NestedScrollView) rootView, textName,
                    layoutHeader, layoutBody, textSummary, textDetail, textLabel, layoutSection,
                    textHint, textValue, layoutOptions, expandDescription, textExpandHint, layoutSwitch,
                    iconStart, iconEnd, textStatus, layoutPanel, textCaption, textFooter, textTag,
                    textBadge, textNote, layoutList, textMeta, layoutExtra, textAction, textAdvice,
                    layoutRow, textCounter, layoutFooter, recyclerItems, textLeft, textCenter,
                    textRight, layoutBottom);
        }
        // Reached only through a break. getResourceName turns the numeric id into its
        // package:type/name form for the message, and a NullPointerException is thrown, so callers
        // that want to catch a missing view must catch that type.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id)
        );
    }
}
