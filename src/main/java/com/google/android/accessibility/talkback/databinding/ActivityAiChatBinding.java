/*
 * Binds a chat screen layout whose root is a ConstraintLayout: bind looks up eleven required
 * children by resource id under a given view and hands them, with the root, to the constructor,
 * while inflate builds the layout from LayoutRes2.activityAiChat and then calls bind. The input
 * panel child is wrapped by PanelChatInputBinding.bind, so this binding nests that one. All fields
 * are final and set once, and a missing child makes bind throw instead of returning a partial
 * binding.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class ActivityAiChatBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout chatContainer;
    @NonNull
    public final RelativeLayout selectActionBar;
    @NonNull
    public final PanelChatInputBinding inputLayout;
    @NonNull
    public final ImageView helpButton;
    @NonNull
    public final LinearLayout copyButton;
    @NonNull
    public final RecyclerView messageList;
    @NonNull
    public final ConstraintLayout rootView;
    @NonNull
    public final ImageView actionButton;
    @NonNull
    public final LinearLayout forwardButton;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final RelativeLayout topBar;
    @NonNull
    public final TextView titleText;

    public ActivityAiChatBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout chatContainer,
            @NonNull PanelChatInputBinding inputPanel,
            @NonNull ImageView leftImage,
            @NonNull ImageView rightImage,
            @NonNull LinearLayout leftPanel,
            @NonNull LinearLayout rightPanel,
            @NonNull RelativeLayout topBar,
            @NonNull RelativeLayout bottomBar,
            @NonNull RecyclerView messageList,
            @NonNull TextView titleText,
            @NonNull TextView subtitleText) {
        this.rootView = rootView;
        this.chatContainer = chatContainer;
        this.inputLayout = inputPanel;
        this.helpButton = leftImage;
        this.actionButton = rightImage;
        this.copyButton = leftPanel;
        this.forwardButton = rightPanel;
        this.topBar = topBar;
        this.selectActionBar = bottomBar;
        this.messageList = messageList;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityAiChatBinding bind(@NonNull View view) {
        // viewId is reassigned before every lookup so that, on failure, it still holds the id of
        // the first child that was not found; later lookups are skipped.
        int viewId = ResourceIds.chatContainer;
        // Each result is cast to its expected widget type; a view with the right id but another
        // class throws ClassCastException here rather than the missing-view exception.
        ConstraintLayout chatContainer = (ConstraintLayout) ViewBindings.findChildViewById(view, viewId);
        if (chatContainer != null) {
            viewId = ResourceIds.inputPanel;
            View inputPanelView = ViewBindings.findChildViewById(view, viewId);
            if (inputPanelView != null) {
                // The found panel view goes to PanelChatInputBinding.bind before the remaining
                // lookups, so anything that call throws surfaces from here.
                PanelChatInputBinding inputPanel = PanelChatInputBinding.bind(inputPanelView);
                viewId = ResourceIds.leftImage;
                ImageView leftImage = (ImageView) ViewBindings.findChildViewById(view, viewId);
                if (leftImage != null) {
                    viewId = ResourceIds.rightImage;
                    ImageView rightImage = (ImageView) ViewBindings.findChildViewById(view, viewId);
                    if (rightImage != null) {
                        viewId = ResourceIds.leftPanel;
                        LinearLayout leftPanel = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                        if (leftPanel != null) {
                            viewId = ResourceIds.rightPanel;
                            LinearLayout rightPanel = (LinearLayout) ViewBindings.findChildViewById(view, viewId);
                            if (rightPanel != null) {
                                viewId = ResourceIds.topBar;
                                RelativeLayout topBar = (RelativeLayout) ViewBindings.findChildViewById(view, viewId);
                                if (topBar != null) {
                                    viewId = ResourceIds.bottomBar;
                                    RelativeLayout bottomBar = (RelativeLayout) ViewBindings.findChildViewById(view, viewId);
                                    if (bottomBar != null) {
                                        viewId = ResourceIds.messageList;
                                        RecyclerView messageList = (RecyclerView) ViewBindings.findChildViewById(view, viewId);
                                        if (messageList != null) {
                                            viewId = ResourceIds.titleText;
                                            TextView titleText = (TextView) ViewBindings.findChildViewById(view, viewId);
                                            if (titleText != null) {
                                                viewId = ResourceIds.subtitleText;
                                                TextView subtitleText = (TextView) ViewBindings.findChildViewById(view, viewId);
                                                if (subtitleText != null) {
                                                    // The root is cast to ConstraintLayout only after
                                                    // all eleven lookups succeed, so a root of another
                                                    // type fails with ClassCastException at this point.
                                                    return new ActivityAiChatBinding((ConstraintLayout) view, chatContainer,
                                                            inputPanel, leftImage, rightImage, leftPanel, rightPanel,
                                                            topBar, bottomBar, messageList, titleText, subtitleText);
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
        // Reached only when a lookup returns null; getResourceName turns viewId into its resource
        // name, so if titleText is missing the message names titleText's id and subtitleText is
        // never looked up.
        throw new NullPointerException("Missing required view with ID: ".concat(
                view.getResources().getResourceName(viewId)));
    }

    @NonNull
    public static ActivityAiChatBinding inflate(@NonNull LayoutInflater inflater) {
        // The caller must add the returned root to a view hierarchy itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAiChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is never passed to the inflater; parent only serves as the inflation
        // root, and attaching is done by addView below when requested.
        View root = inflater.inflate(LayoutRes2.activityAiChat, parent, false);
        if (attachToParent) {
            // Needs a non-null parent whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }
}
