/*
 * Binds custom_shortcut_page_label through bind alone: it looks up each child of the given root by
 * ID, wraps the loading_indicator subtree in its own WidgetDialogLoadingBinding, and hands the
 * results to the constructor. The constructor stores them under field names that often differ from
 * both the IDs and its parameter names, so the ID for a field is best traced through the
 * constructor's assignments. All fields are final and set once, so a built instance holds non-null
 * views. The root must be a ConstraintLayout, and any missing child ends binding with an exception
 * that names its resource.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

import com.google.android.accessibility.utils.databinding.WidgetDialogLoadingBinding;

import pcg.talkbackplus.shortcut.record.ShortcutPagePreview;
import pcg.talkbackplus.view.cropviewlibrary.view.CropView;
import pcg.talkbackplus.view.cropviewlibrary.view.PointColorView;

/**
 * View binding for custom_shortcut_page_label.xml.
 */
public final class CustomShortcutPageLabelBinding implements ViewBinding {
  @NonNull public final ConstraintLayout root;

  /**
   * Filled from button_layout through the buttonLayout argument.
   */
  @NonNull public final LinearLayout appPanel;

  @NonNull public final PointColorView colorPointView;

  @NonNull public final TextView confirmText;

  /**
   * Filled from crop_container through the overlayLayout argument.
   */
  @NonNull public final FrameLayout container;

  @NonNull public final CropView cropView;

  /**
   * A TextView bound from counter_text through the counterText argument; its type is TextView, not
   * a button class.
   */
  @NonNull public final TextView nextButton;

  /**
   * Comes from first_image; the enclosing first_image_layout RelativeLayout becomes magnifier.
   */
  @NonNull public final ImageView magnifierImage;

  @NonNull public final RelativeLayout magnifier;

  @NonNull public final TextView hintText;

  /**
   * The EditText found under label_input.
   */
  @NonNull public final EditText searchInput;

  /**
   * A nested binding over the loading_indicator view rather than the view itself; the view is
   * reached through that binding's getRoot.
   */
  @NonNull public final WidgetDialogLoadingBinding loadingLayout;

  @NonNull public final LinearLayout pageListLayout;

  @NonNull public final ShortcutPagePreview pagePreview;

  @NonNull public final ConstraintLayout previewLayout;

  /**
   * The RecyclerView found under recycler_view.
   */
  @NonNull public final RecyclerView appList;

  /**
   * Comes from second_image; second_image_layout becomes cornerMagnifier.
   */
  @NonNull public final ImageView cornerMagnifierImage;

  @NonNull public final RelativeLayout cornerMagnifier;

  @NonNull public final TextView titleText;

  /**
   * This field and the four below are typed as plain View, so callers must cast them to use any
   * subclass behaviour.
   */
  @NonNull public final View searchPanel;

  @NonNull public final View defaultPanel;

  @NonNull public final View secondaryButton;

  @NonNull public final View positiveButton;

  @NonNull public final View closeButton;

  /**
   * Arguments arrive in bind's lookup order, not field order, and several are renamed on
   * assignment; keep both lists in step when adding a view, because Java matches arguments only by
   * position and same-typed views such as the TextViews can be swapped without a compile error.
   */
  public CustomShortcutPageLabelBinding(@NonNull ConstraintLayout root,
      @NonNull TextView confirmText, @NonNull LinearLayout buttonLayout,
      @NonNull ConstraintLayout previewLayout, @NonNull CropView cropView,
      @NonNull ImageView firstImage, @NonNull RelativeLayout firstImageLayout,
      @NonNull ImageView secondImage, @NonNull RelativeLayout secondImageLayout,
      @NonNull WidgetDialogLoadingBinding loadingIndicator, @NonNull FrameLayout overlayLayout,
      @NonNull TextView counterText, @NonNull TextView hintText,
      @NonNull ShortcutPagePreview pagePreview, @NonNull PointColorView colorPointView,
      @NonNull RecyclerView recyclerView, @NonNull LinearLayout pageListLayout,
      @NonNull EditText labelInput, @NonNull TextView titleText, @NonNull View searchPanel,
      @NonNull View defaultPanel, @NonNull View secondaryButton, @NonNull View positiveButton,
      @NonNull View closeButton) {
    this.root = root;
    this.appPanel = buttonLayout;
    this.colorPointView = colorPointView;
    this.confirmText = confirmText;
    this.container = overlayLayout;
    this.cropView = cropView;
    this.nextButton = counterText;
    this.magnifierImage = firstImage;
    this.magnifier = firstImageLayout;
    this.hintText = hintText;
    this.searchInput = labelInput;
    this.loadingLayout = loadingIndicator;
    this.pageListLayout = pageListLayout;
    this.pagePreview = pagePreview;
    this.previewLayout = previewLayout;
    this.appList = recyclerView;
    this.cornerMagnifierImage = secondImage;
    this.cornerMagnifier = secondImageLayout;
    this.titleText = titleText;
    this.searchPanel = searchPanel;
    this.defaultPanel = defaultPanel;
    this.secondaryButton = secondaryButton;
    this.positiveButton = positiveButton;
    this.closeButton = closeButton;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * Binds the twenty-four required children in order and reports the first ID that is missing; this
   * class offers no inflate method.
   */
  @NonNull
  public static CustomShortcutPageLabelBinding bind(@NonNull View rootView) {
    // Tracks the latest lookup so the throw after the block can name the ID that failed.
    int id;
    // Lookups run in constructor order and the first null breaks out, so later IDs are never
    // checked; a layout missing both preview_layout and crop_view reports only preview_layout.
    missingId: {
      id = ResourceIds.confirm_text;
      TextView confirmText = ViewBindings.findChildViewById(rootView, id);
      if (confirmText == null) {
        break missingId;
      }

      id = ResourceIds.button_layout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = ResourceIds.preview_layout;
      ConstraintLayout previewLayout = ViewBindings.findChildViewById(rootView, id);
      if (previewLayout == null) {
        break missingId;
      }

      id = ResourceIds.crop_view;
      CropView cropView = ViewBindings.findChildViewById(rootView, id);
      if (cropView == null) {
        break missingId;
      }

      id = ResourceIds.first_image;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = ResourceIds.first_image_layout;
      RelativeLayout firstImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstImageLayout == null) {
        break missingId;
      }

      id = ResourceIds.second_image;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = ResourceIds.second_image_layout;
      RelativeLayout secondImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondImageLayout == null) {
        break missingId;
      }

      id = ResourceIds.loading_indicator;
      View loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }
      // The nested bind runs as soon as loading_indicator is found, so anything it throws surfaces
      // before crop_container and the later IDs are looked up.
      WidgetDialogLoadingBinding binding_loadingIndicator =
          WidgetDialogLoadingBinding.bind(loadingIndicator);

      id = ResourceIds.crop_container;
      // crop_container is stored as container.
      FrameLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
      if (overlayLayout == null) {
        break missingId;
      }

      id = ResourceIds.counter_text;
      // counter_text is stored as nextButton.
      TextView counterText = ViewBindings.findChildViewById(rootView, id);
      if (counterText == null) {
        break missingId;
      }

      id = ResourceIds.hint_text;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = ResourceIds.page_preview;
      ShortcutPagePreview pagePreview = ViewBindings.findChildViewById(rootView, id);
      if (pagePreview == null) {
        break missingId;
      }

      id = ResourceIds.color_point_view;
      PointColorView colorPointView = ViewBindings.findChildViewById(rootView, id);
      if (colorPointView == null) {
        break missingId;
      }

      id = ResourceIds.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.page_list_layout;
      LinearLayout pageListLayout = ViewBindings.findChildViewById(rootView, id);
      if (pageListLayout == null) {
        break missingId;
      }

      id = ResourceIds.label_input;
      // label_input is stored as searchInput.
      EditText labelInput = ViewBindings.findChildViewById(rootView, id);
      if (labelInput == null) {
        break missingId;
      }

      id = ResourceIds.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.search_panel;
      View searchPanel = ViewBindings.findChildViewById(rootView, id);
      if (searchPanel == null) {
        break missingId;
      }

      id = ResourceIds.default_panel;
      View defaultPanel = ViewBindings.findChildViewById(rootView, id);
      if (defaultPanel == null) {
        break missingId;
      }

      id = ResourceIds.secondary_button;
      View secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = ResourceIds.positive_button;
      View positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      id = ResourceIds.close_button;
      View closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; otherwise a ClassCastException
      // replaces the missing-ID error.
      return new CustomShortcutPageLabelBinding((ConstraintLayout) rootView, confirmText,
          buttonLayout, previewLayout, cropView, firstImage, firstImageLayout, secondImage,
          secondImageLayout, binding_loadingIndicator, overlayLayout, counterText, hintText,
          pagePreview, colorPointView, recyclerView, pageListLayout, labelInput, titleText,
          searchPanel, defaultPanel, secondaryButton, positiveButton, closeButton);
    }
    // getResourceName gives the package, type and entry name of the failed ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
