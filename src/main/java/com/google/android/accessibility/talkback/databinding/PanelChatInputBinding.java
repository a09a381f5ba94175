/*
 * Holds the views of a chat input panel whose root is a RelativeLayout: a text field, voice and
 * send icons, a voice listening widget, a loading view and several nested panels. Only bind is
 * offered, so the caller must already hold the view tree and pass its root. bind finds ten child
 * ids in order, casts the root itself to serve as both rootView and inputContainer, and builds the
 * binding; a missing id ends in a NullPointerException naming it.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

import com.velsatro.widget.EditTextView;
import com.velsatro.widget.LoadingView;

import pcg.talkbackplus.voice.VoiceListenWidget;

/**
 * Unlike the overlay bindings, this class has no inflate methods and references no layout
 * resource.
 */
public final class PanelChatInputBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final EditTextView inputEdit;

  @NonNull
  public final ImageView voiceButton;

  @NonNull
  public final ImageView sendButton;

  /**
   * A VoiceListenWidget from voice_listener, stored as voiceCapsule.
   */
  @NonNull
  public final VoiceListenWidget voiceCapsule;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LoadingView loadingView;

  /**
   * Holds the same object as rootView whenever the instance comes from bind.
   */
  @NonNull
  public final RelativeLayout inputContainer;

  @NonNull
  public final RelativeLayout secondPanel;

  @NonNull
  public final RelativeLayout thirdPanel;

  @NonNull
  public final RelativeLayout voiceListenPanel;

  /**
   * rootView and inputContainer are separate parameters, but bind() passes the same view for both.
   */
  public PanelChatInputBinding(@NonNull RelativeLayout rootView, @NonNull TextView labelText,
      @NonNull EditTextView editText, @NonNull ImageView iconVoice,
      @NonNull ImageView iconSend, @NonNull VoiceListenWidget voiceListener,
      @NonNull LinearLayout linearLayout, @NonNull LoadingView loadingView,
      @NonNull RelativeLayout panelLayout, @NonNull RelativeLayout secondPanel,
      @NonNull RelativeLayout thirdPanel, @NonNull RelativeLayout voiceListenPanel) {
    this.rootView = rootView;
    this.labelText = labelText;
    this.inputEdit = editText;
    this.voiceButton = iconVoice;
    this.sendButton = iconSend;
    this.voiceCapsule = voiceListener;
    this.linearLayout = linearLayout;
    this.loadingView = loadingView;
    this.inputContainer = panelLayout;
    this.secondPanel = secondPanel;
    this.thirdPanel = thirdPanel;
    this.voiceListenPanel = voiceListenPanel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must be a RelativeLayout containing all ten ids; the class is checked by a cast part
   * way through the lookups, not at the end.
   */
  @NonNull
  public static PanelChatInputBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Example: if label_text and edit_text resolve but icon_voice does not, id holds icon_voice at
    // the break; the root cast further down never runs, so the caller sees a NullPointerException.
    missingId: {
      id = ResourceIds.label_text;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // edit_text must be an EditTextView, which is stored as inputEdit.
      id = ResourceIds.edit_text;
      EditTextView editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = ResourceIds.icon_voice;
      ImageView iconVoice = ViewBindings.findChildViewById(rootView, id);
      if (iconVoice == null) {
        break missingId;
      }

      id = ResourceIds.icon_send;
      ImageView iconSend = ViewBindings.findChildViewById(rootView, id);
      if (iconSend == null) {
        break missingId;
      }

      // voice_listener must hold a VoiceListenWidget.
      id = ResourceIds.voice_listener;
      VoiceListenWidget voiceListener = ViewBindings.findChildViewById(rootView, id);
      if (voiceListener == null) {
        break missingId;
      }

      id = ResourceIds.linear_layout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = ResourceIds.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      // The root view itself is also exposed as a panel.
      RelativeLayout panelLayout = (RelativeLayout) rootView;

      // The root cast above runs before this lookup, so a root that is not a RelativeLayout fails
      // with a ClassCastException even if second_panel, third_panel or voice_listen_panel are
      // missing too.
      id = ResourceIds.second_panel;
      RelativeLayout secondPanel = ViewBindings.findChildViewById(rootView, id);
      if (secondPanel == null) {
        break missingId;
      }

      id = ResourceIds.third_panel;
      RelativeLayout thirdPanel = ViewBindings.findChildViewById(rootView, id);
      if (thirdPanel == null) {
        break missingId;
      }

      id = ResourceIds.voice_listen_panel;
      RelativeLayout voiceListenPanel = ViewBindings.findChildViewById(rootView, id);
      if (voiceListenPanel == null) {
        break missingId;
      }

      // panelLayout is passed twice, first as rootView and again in the inputContainer slot.
      return new PanelChatInputBinding(panelLayout, labelText, editText, iconVoice, iconSend,
          voiceListener, linearLayout, loadingView, panelLayout, secondPanel, thirdPanel,
          voiceListenPanel);
    }
    // getResourceName turns the numeric id into its full name, or throws
    // Resources.NotFoundException if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
