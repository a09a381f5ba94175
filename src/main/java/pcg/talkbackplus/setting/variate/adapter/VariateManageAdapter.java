/*
 * Binds a flat list of items to one of two row layouts, a group header or a single entry,
 * depending on each item's type. getLayoutId picks the layout from the view type, and convert
 * tests the item's own type against the same value 1, so the binding class it uses matches the
 * view that was inflated.
 */
package pcg.talkbackplus.setting.variate.adapter;

import com.google.android.accessibility.talkback.databinding.RecycleItemVariateBinding;
import com.google.android.accessibility.talkback.databinding.RecycleItemVariateGroupBinding;
import com.velsatro.QuickAdapter;

import app.resources.LayoutRes2;

public class VariateManageAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

    @Override
    public int getLayoutId(int viewType) {
        return viewType == 1 ? LayoutRes2.recycle_item_variate_group : LayoutRes2.recycle_item_variate;
    }

    @Override
    public void convert(QuickAdapter.VH holder, QuickAdapter.ListItemModel itemData, int position) {
        // This must use the same type value as getLayoutId, or the bind call would run against a
        // view built from the other layout.
        if (itemData.getType() == 1) {
            RecycleItemVariateGroupBinding binding = RecycleItemVariateGroupBinding.bind(holder.itemView);
            binding.text.setText(itemData.getText());
            // The selected state follows the item's expanded flag, so the header text can look
            // different when its group is open.
            binding.text.setSelected(itemData.isExpand());
            binding.text.setOnClickListener(view -> {});
        } else {
            RecycleItemVariateBinding binding = RecycleItemVariateBinding.bind(holder.itemView);
            binding.stateText.setText(itemData.getText());
            binding.summaryText.setText(itemData.getDesc());
        }
    }
}
