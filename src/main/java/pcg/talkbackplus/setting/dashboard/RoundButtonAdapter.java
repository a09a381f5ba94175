/*
 * Binds each list item into a rounded dashboard button row: it toggles the trailing arrow, sets
 * the title, loads at most one icon, applies normal or highlighted colours and background, and
 * forwards row taps to the listener set through setOnItemClickListener. Icon sources are tried in
 * a fixed priority order, and item type 7 selects the highlighted style.
 */
package pcg.talkbackplus.setting.dashboard;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import app.resources.ColorRes;
import app.resources.DrawableRes2;
import app.resources.LayoutRes2;

import app.util.ImageLoader2;

import com.google.android.accessibility.talkback.databinding.RecycleItemDashboardRoundButtonBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.QuickAdapter.ListItemModel;

public class RoundButtonAdapter extends QuickAdapter<ListItemModel> {

  /**
   * Stays null until setOnItemClickListener is called; taps on rows are silently dropped while it
   * is null.
   */
  public ItemAction<ListItemModel> listener;

  @Override
  public int getLayoutId(int viewType) {
    return LayoutRes2.recycle_item_dashboard_round_button;
  }

  @Override
  public void convert(VH vh, ListItemModel data, int position) {
    RecycleItemDashboardRoundButtonBinding binding =
        RecycleItemDashboardRoundButtonBinding.bind(vh.itemView);

    binding.rightIcon.setVisibility(data.isShowRightIcon() ? View.VISIBLE : View.GONE);
    binding.title.setText(data.getText());

    // Only the first available source is loaded: base64 string, then URL, then a positive resource
    // id. An item carrying both a base64 string and a URL shows the base64 icon, and a resource id
    // of 0 or below counts as no icon.
    boolean hasIcon = false;
    if (!TextUtils.isEmpty(data.getBase64Icon())) {
      hasIcon = true;
      ImageLoader2.getInstance().loadUrlTransformed(data.getBase64Icon(), binding.icon);
    } else if (!TextUtils.isEmpty(data.getUrlIcon())) {
      hasIcon = true;
      ImageLoader2.getInstance().loadUrlTransformed(data.getUrlIcon(), binding.icon);
    } else if (data.getIcon() > 0) {
      hasIcon = true;
      ImageLoader2.getInstance().loadResourceIfValid(data.getIcon(), binding.icon);
    }

    // Both branches set visibility because rows are recycled; without the GONE branch an icon-less
    // item could keep the icon area of the previous item bound to that view.
    if (hasIcon) {
      binding.iconLayout.setVisibility(View.VISIBLE);
    } else {
      binding.iconLayout.setVisibility(View.GONE);
    }

    // The position is captured at bind time, so the listener receives the index the row had when
    // last bound.
    binding.getRoot().setOnClickListener(v -> onItemClick(data, position, v));
    // Any exception thrown while styling is swallowed, so the row keeps whatever colours and
    // background it had before this bind.
    try {
      // Items of type 7 use the highlighted style
      if (data.getType() == 7) {
        int color = binding.getRoot().getContext().getColor(ColorRes.highlight_text);
        binding.title.setTextColor(color);
        DrawableCompat.setTint(binding.rightIcon.getBackground(), color);
        binding
            .getRoot()
            .setBackground(
                AppCompatResources.getDrawable(
                    binding.getRoot().getContext(), DrawableRes2.round_button_highlight_bg));
      } else {
        // The normal style is reapplied explicitly so a recycled row that last showed a type 7
        // item loses its highlight colour and background.
        int color = binding.getRoot().getContext().getColor(ColorRes.primary_text);
        binding.title.setTextColor(color);
        DrawableCompat.setTint(binding.rightIcon.getBackground(), color);
        binding
            .getRoot()
            .setBackground(
                AppCompatResources.getDrawable(
                    binding.getRoot().getContext(), DrawableRes2.round_button_bg));
      }
    } catch (Exception ignore) {
    }
  }

  private void onItemClick(ListItemModel data, int position, View view) {
    if (listener != null) {
      listener.onItemAction(data, position);
    }
  }

  public void setOnItemClickListener(ItemAction<ListItemModel> listener) {
    this.listener = listener;
  }
}
