/*
 * Binds list rows for variable tips: the variable's name goes in the title and its type label in
 * the subtitle.
 */
package pcg.talkbackplus.shortcut;

import app.resources.StringRes;

import com.google.android.accessibility.talkback.databinding.RecyleItemVariateTipBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.rpa.variate.Variate;

import app.model.BaseVariate;

public class VariateTipListAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        RecyleItemVariateTipBinding binding = RecyleItemVariateTipBinding.bind(holder.itemView);
        Object data = item.getData();
        // Items whose data is not a BaseVariate leave the row as it was bound before.
        if (data instanceof BaseVariate) {
            BaseVariate variate = (BaseVariate) data;
            binding.title.setText(variate.getName());
            binding.subTitle.setText(Variate.getTypeLabel(variate.getType()));
        }
    }

    @Override
    public int getLayoutId(int viewType) {
        // Every view type uses the same layout id.
        return StringRes.recyleItemVariateTip;
    }
}
