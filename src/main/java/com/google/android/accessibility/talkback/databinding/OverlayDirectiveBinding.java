/*
 * Inflates the overlayDirective layout and gathers references to its ConstraintLayout root and
 * forty-six views inside it. One of those views is wrapped in its own
 * RecycleItemRecommendAppBinding rather than kept as a plain view. Both inflate overloads end in
 * bind, which resolves each id in a fixed order and builds the nested binding from the included
 * view. Only then does bind call the constructor. The constructor takes its arguments under
 * different names from its fields and stores them purely by position, so the parameter list, the
 * field assignments and bind's lookup order have to stay aligned.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import pcg.talkbackplus.directive.AiAssistantButton;

/**
 * Field names often differ from the ids they are filled from. For example, reportBtn holds the
 * view found under statusText and homeBtn the one under closeIcon. To learn which view a field
 * holds, follow its constructor parameter back to the matching lookup in bind.
 */
public final class OverlayDirectiveBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * aiAssistantBtn and aiAssistantVoiceBtn share the type AiAssistantButton. They come from the
   * primaryAssistantButton and secondaryAssistantButton ids, the first two lookups in bind.
   */
  @NonNull
  public final AiAssistantButton aiAssistantBtn;

  @NonNull
  public final AiAssistantButton aiAssistantVoiceBtn;

  @NonNull
  public final ImageView aiAssistantToastIcon;

  @NonNull
  public final TextView aiAssistantToastName;

  @NonNull
  public final LinearLayout aiAssistantToast;

  @NonNull
  public final LinearLayout inputHistoryContainer;

  @NonNull
  public final TextView moreDirectiveBtn;

  @NonNull
  public final RecyclerView inputHistoryList;

  @NonNull
  public final ImageView clearTextBtn;

  @NonNull
  public final RecyclerView myRobotList;

  @NonNull
  public final LinearLayout myRobotPanel;

  @NonNull
  public final ImageView homeBtn;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final FrameLayout myRobotEmptyView;

  @NonNull
  public final TextView recommendAppTitle;

  @NonNull
  public final RecyclerView recommendAppList;

  @NonNull
  public final LinearLayout recommendAppContainer;

  @NonNull
  public final TextView recommendDirectiveTitle;

  @NonNull
  public final TextView reportBtn;

  @NonNull
  public final ImageView resetVoiceBtn;

  @NonNull
  public final RecyclerView recommendDirectiveList;

  @NonNull
  public final LinearLayout recommendDirectiveContainer;

  @NonNull
  public final View mask;

  @NonNull
  public final RecyclerView voiceRecommendAppList;

  @NonNull
  public final ConstraintLayout resultContainer;

  @NonNull
  public final FrameLayout voiceRecommendAppContainer;

  @NonNull
  public final TextView searchContentText;

  @NonNull
  public final TextView specialSearchContent;

  @NonNull
  public final ImageView switchTextBtn;

  @NonNull
  public final LinearLayout specialSearchContainer;

  @NonNull
  public final ImageView switchVoiceBtn;

  /**
   * Holds a nested binding, not a view. Its root is the view found under the recommendAppItem id,
   * and that row's inner views are reached through the nested binding's own fields.
   */
  @NonNull
  public final RecycleItemRecommendAppBinding specialSearchItem;

  @NonNull
  public final ConstraintLayout recommendSearchTag;

  @NonNull
  public final TextView voiceInputText;

  @NonNull
  public final ImageView textInputIndicator;

  @NonNull
  public final ImageView textVoiceIndicator;

  @NonNull
  public final ImageView voiceInputIndicator;

  @NonNull
  public final EditText textInput;

  @NonNull
  public final FrameLayout textInputContainer;

  @NonNull
  public final LinearLayout voiceInputContainer;

  @NonNull
  public final ImageView clearIcon;

  @NonNull
  public final TextView counterText;

  /**
   * Filled from the view under the trailingIcon id, the same id name the six-view binding below
   * uses for its trailingIcon field. Each binding searches only its own root, so the shared name
   * doesn't mix them up.
   */
  @NonNull
  public final ImageView counterIcon;

  @NonNull
  public final ConstraintLayout sendLayout;

  @NonNull
  public final RecyclerView resultList;

  @NonNull
  public final LinearLayout resultRow;

  /**
   * Arguments are matched to fields only by position. For example, titleText becomes
   * aiAssistantToastName, statusText becomes reportBtn, and recommendText becomes voiceInputText.
   * Two neighbouring arguments of the same type could be swapped and still compile, so any edit to
   * this list must be mirrored in the assignments below and in bind's constructor call.
   */
  public OverlayDirectiveBinding(@NonNull ConstraintLayout rootView,
      @NonNull AiAssistantButton primaryAssistantButton,
      @NonNull AiAssistantButton secondaryAssistantButton, @NonNull ImageView leftIcon,
      @NonNull TextView titleText, @NonNull LinearLayout topRow, @NonNull LinearLayout bottomRow,
      @NonNull TextView summaryText, @NonNull RecyclerView appList, @NonNull ImageView arrowImage,
      @NonNull RecyclerView shortcutList, @NonNull LinearLayout shortcutRow,
      @NonNull ImageView closeIcon, @NonNull Barrier barrier, @NonNull FrameLayout contentFrame,
      @NonNull TextView labelText, @NonNull RecyclerView suggestionList,
      @NonNull LinearLayout suggestionRow, @NonNull TextView hintText,
      @NonNull TextView statusText, @NonNull ImageView statusIcon,
      @NonNull RecyclerView directiveList, @NonNull LinearLayout directiveRow,
      @NonNull View separator, @NonNull RecyclerView historyList,
      @NonNull ConstraintLayout footerLayout, @NonNull FrameLayout overlayFrame,
      @NonNull TextView cancelText, @NonNull TextView confirmText, @NonNull ImageView confirmIcon,
      @NonNull LinearLayout actionRow, @NonNull ImageView actionIcon,
      @NonNull RecycleItemRecommendAppBinding recommendAppItem,
      @NonNull ConstraintLayout recommendLayout, @NonNull TextView recommendText,
      @NonNull ImageView recommendIcon, @NonNull ImageView shareIcon,
      @NonNull ImageView deleteIcon, @NonNull EditText inputField,
      @NonNull FrameLayout inputFrame, @NonNull LinearLayout inputRow,
      @NonNull ImageView clearIcon, @NonNull TextView counterText,
      @NonNull ImageView counterIcon, @NonNull ConstraintLayout sendLayout,
      @NonNull RecyclerView resultList, @NonNull LinearLayout resultRow) {
    this.rootView = rootView;
    this.aiAssistantBtn = primaryAssistantButton;
    this.aiAssistantVoiceBtn = secondaryAssistantButton;
    this.aiAssistantToastIcon = leftIcon;
    this.aiAssistantToastName = titleText;
    this.aiAssistantToast = topRow;
    this.inputHistoryContainer = bottomRow;
    this.moreDirectiveBtn = summaryText;
    this.inputHistoryList = appList;
    this.clearTextBtn = arrowImage;
    this.myRobotList = shortcutList;
    this.myRobotPanel = shortcutRow;
    this.homeBtn = closeIcon;
    this.barrier = barrier;
    this.myRobotEmptyView = contentFrame;
    this.recommendAppTitle = labelText;
    this.recommendAppList = suggestionList;
    this.recommendAppContainer = suggestionRow;
    this.recommendDirectiveTitle = hintText;
    this.reportBtn = statusText;
    this.resetVoiceBtn = statusIcon;
    this.recommendDirectiveList = directiveList;
    this.recommendDirectiveContainer = directiveRow;
    this.mask = separator;
    this.voiceRecommendAppList = historyList;
    this.resultContainer = footerLayout;
    this.voiceRecommendAppContainer = overlayFrame;
    this.searchContentText = cancelText;
    this.specialSearchContent = confirmText;
    this.switchTextBtn = confirmIcon;
    this.specialSearchContainer = actionRow;
    this.switchVoiceBtn = actionIcon;
    // Receives a binding that bind has already built, so the included row's views are resolved
    // before this constructor runs.
    this.specialSearchItem = recommendAppItem;
    this.recommendSearchTag = recommendLayout;
    this.voiceInputText = recommendText;
    this.textInputIndicator = recommendIcon;
    this.textVoiceIndicator = shareIcon;
    this.voiceInputIndicator = deleteIcon;
    this.textInput = inputField;
    this.textInputContainer = inputFrame;
    this.voiceInputContainer = inputRow;
    this.clearIcon = clearIcon;
    this.counterText = counterText;
    this.counterIcon = counterIcon;
    this.sendLayout = sendLayout;
    this.resultList = resultList;
    this.resultRow = resultRow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayDirectiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayDirectiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is the layout root that bind needs. The
    // parent, if any, only supplies layout params here.
    View root = inflater.inflate(LayoutRes2.overlayDirective, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayDirectiveBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = ResourceIds.primaryAssistantButton;
      AiAssistantButton primaryAssistantButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryAssistantButton == null) {
        break missingId;
      }

      id = ResourceIds.secondaryAssistantButton;
      AiAssistantButton secondaryAssistantButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryAssistantButton == null) {
        break missingId;
      }

      id = ResourceIds.leftIcon;
      ImageView leftIcon = ViewBindings.findChildViewById(rootView, id);
      if (leftIcon == null) {
        break missingId;
      }

      // The field aiAssistantToastName is looked up under directiveTitleText; both ids must
      // stay in step with the layout.
      id = ResourceIds.directiveTitleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.topRow;
      LinearLayout topRow = ViewBindings.findChildViewById(rootView, id);
      if (topRow == null) {
        break missingId;
      }

      id = ResourceIds.bottomRow;
      LinearLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
      if (bottomRow == null) {
        break missingId;
      }

      id = ResourceIds.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = ResourceIds.appList;
      RecyclerView appList = ViewBindings.findChildViewById(rootView, id);
      if (appList == null) {
        break missingId;
      }

      id = ResourceIds.arrowImage;
      ImageView arrowImage = ViewBindings.findChildViewById(rootView, id);
      if (arrowImage == null) {
        break missingId;
      }

      id = ResourceIds.shortcutList;
      RecyclerView shortcutList = ViewBindings.findChildViewById(rootView, id);
      if (shortcutList == null) {
        break missingId;
      }

      id = ResourceIds.shortcutRow;
      LinearLayout shortcutRow = ViewBindings.findChildViewById(rootView, id);
      if (shortcutRow == null) {
        break missingId;
      }

      id = ResourceIds.closeIcon;
      ImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
      if (closeIcon == null) {
        break missingId;
      }

      // The Barrier is looked up under directiveBarrier, although the field keeps the plain name
      // barrier.
      id = ResourceIds.directiveBarrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      // This contentFrame id (field myRobotEmptyView) is the same name the step editor layout uses for its frameContainer
      // field.
      id = ResourceIds.contentFrame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = ResourceIds.labelText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = ResourceIds.suggestionList;
      RecyclerView suggestionList = ViewBindings.findChildViewById(rootView, id);
      if (suggestionList == null) {
        break missingId;
      }

      id = ResourceIds.suggestionRow;
      LinearLayout suggestionRow = ViewBindings.findChildViewById(rootView, id);
      if (suggestionRow == null) {
        break missingId;
      }

      id = ResourceIds.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = ResourceIds.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ResourceIds.statusIcon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = ResourceIds.directiveList;
      RecyclerView directiveList = ViewBindings.findChildViewById(rootView, id);
      if (directiveList == null) {
        break missingId;
      }

      id = ResourceIds.directiveRow;
      LinearLayout directiveRow = ViewBindings.findChildViewById(rootView, id);
      if (directiveRow == null) {
        break missingId;
      }

      id = ResourceIds.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = ResourceIds.historyList;
      RecyclerView historyList = ViewBindings.findChildViewById(rootView, id);
      if (historyList == null) {
        break missingId;
      }

      id = ResourceIds.footerLayout;
      ConstraintLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = ResourceIds.overlayFrame;
      FrameLayout overlayFrame = ViewBindings.findChildViewById(rootView, id);
      if (overlayFrame == null) {
        break missingId;
      }

      id = ResourceIds.cancelText;
      TextView cancelText = ViewBindings.findChildViewById(rootView, id);
      if (cancelText == null) {
        break missingId;
      }

      id = ResourceIds.confirmText;
      TextView confirmText = ViewBindings.findChildViewById(rootView, id);
      if (confirmText == null) {
        break missingId;
      }

      id = ResourceIds.confirmIcon;
      ImageView confirmIcon = ViewBindings.findChildViewById(rootView, id);
      if (confirmIcon == null) {
        break missingId;
      }

      id = ResourceIds.actionRow;
      LinearLayout actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = ResourceIds.actionIcon;
      ImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
      if (actionIcon == null) {
        break missingId;
      }

      // Fetched as a plain View because only its presence is checked at this step. Its typed
      // children are resolved by RecycleItemRecommendAppBinding.bind on the next line.
      id = ResourceIds.recommendAppItem;
      View recommendAppItem = ViewBindings.findChildViewById(rootView, id);
      if (recommendAppItem == null) {
        break missingId;
      }
      // The nested bind runs in the middle of this sequence. Any exception it throws leaves this
      // method before recommendLayout and the later ids are looked up.
      RecycleItemRecommendAppBinding binding_recommendAppItem = RecycleItemRecommendAppBinding.bind(recommendAppItem);

      id = ResourceIds.recommendLayout;
      ConstraintLayout recommendLayout = ViewBindings.findChildViewById(rootView, id);
      if (recommendLayout == null) {
        break missingId;
      }

      id = ResourceIds.recommendText;
      TextView recommendText = ViewBindings.findChildViewById(rootView, id);
      if (recommendText == null) {
        break missingId;
      }

      id = ResourceIds.recommendIcon;
      ImageView recommendIcon = ViewBindings.findChildViewById(rootView, id);
      if (recommendIcon == null) {
        break missingId;
      }

      id = ResourceIds.shareIcon;
      ImageView shareIcon = ViewBindings.findChildViewById(rootView, id);
      if (shareIcon == null) {
        break missingId;
      }

      id = ResourceIds.deleteIcon;
      ImageView deleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteIcon == null) {
        break missingId;
      }

      // inputField is the only EditText in the layout, and the constructor stores it in textInput.
      id = ResourceIds.inputField;
      EditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = ResourceIds.inputFrame;
      FrameLayout inputFrame = ViewBindings.findChildViewById(rootView, id);
      if (inputFrame == null) {
        break missingId;
      }

      id = ResourceIds.inputRow;
      LinearLayout inputRow = ViewBindings.findChildViewById(rootView, id);
      if (inputRow == null) {
        break missingId;
      }

      id = ResourceIds.clearIcon;
      ImageView clearIcon = ViewBindings.findChildViewById(rootView, id);
      if (clearIcon == null) {
        break missingId;
      }

      id = ResourceIds.counterText;
      TextView counterText = ViewBindings.findChildViewById(rootView, id);
      if (counterText == null) {
        break missingId;
      }

      // Looked up under trailingIcon but passed on as counterIcon. The local name and the field
      // match, while the id does not.
      id = ResourceIds.trailingIcon;
      ImageView counterIcon = ViewBindings.findChildViewById(rootView, id);
      if (counterIcon == null) {
        break missingId;
      }

      id = ResourceIds.sendLayout;
      ConstraintLayout sendLayout = ViewBindings.findChildViewById(rootView, id);
      if (sendLayout == null) {
        break missingId;
      }

      id = ResourceIds.resultList;
      RecyclerView resultList = ViewBindings.findChildViewById(rootView, id);
      if (resultList == null) {
        break missingId;
      }

      id = ResourceIds.resultRow;
      LinearLayout resultRow = ViewBindings.findChildViewById(rootView, id);
      if (resultRow == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. The cast throws
      // ClassCastException if the root isn't a ConstraintLayout, even after every lookup has
      // succeeded.
      return new OverlayDirectiveBinding((ConstraintLayout) rootView, primaryAssistantButton,
          secondaryAssistantButton, leftIcon, titleText, topRow, bottomRow, summaryText, appList,
          arrowImage, shortcutList, shortcutRow, closeIcon, barrier, contentFrame, labelText,
          suggestionList, suggestionRow, hintText, statusText, statusIcon, directiveList,
          directiveRow, separator, historyList, footerLayout, overlayFrame, cancelText,
          confirmText, confirmIcon, actionRow, actionIcon, binding_recommendAppItem, recommendLayout,
          recommendText, recommendIcon, shareIcon, deleteIcon, inputField, inputFrame, inputRow,
          clearIcon, counterText, counterIcon, sendLayout, resultList, resultRow);
    }
    // Reached only through a break, so id holds the first id that wasn't found, and
    // getResourceName converts it into a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
