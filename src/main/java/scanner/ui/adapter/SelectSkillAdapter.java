/*
 * Lists ListItemModel entries for picking a skill, in two layouts. Items of type 6 show a title
 * and a tappable value. All other items show a skill row with an icon, a name, a description and a
 * check mark. The row's data is treated as an AtomicService: a MenuShortcutSkill gets its app's
 * package icon, and a DisplayInfo gets its icon through IconBinder. Taps go to two optional
 * ItemAction callbacks with the item's position looked up at tap time. Row taps reach
 * itemClickListener unless the item is already checked, and value taps reach valueClickListener.
 */
package scanner.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.QuickAdapter;
import com.velsatro.widget.ToastUtils;

import java.util.List;

import app.util.ImageLoader;

import pcg.talkbackplus.skill.MenuShortcutSkill;

import app.skill.AtomicService;
import app.skill.DisplayInfo;

import scanner.ui.IconBinder;

public class SelectSkillAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

    /**
     * Gets taps on skill rows; null means row taps are ignored, except the toast for an
     * already-checked item.
     */
    public ItemAction<ListItemModel> itemClickListener;
    /**
     * Gets taps on the value text of type-6 rows; null means those taps are ignored.
     */
    public ItemAction<ListItemModel> valueClickListener;

    public SelectSkillAdapter() {
        super();
    }

    public SelectSkillAdapter(List<ListItemModel> data) {
        super(data);
    }

    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        // Type-6 items use the value layout and skip all the skill-row binding below.
        if (getItemViewType(position) == 6) {
            bindValueItem(holder, item, position);
            return;
        }

        TextView titleView = (TextView) holder.itemView.findViewById(ResourceIds.name);
        TextView descView = (TextView) holder.itemView.findViewById(ResourceIds.status);
        ImageView iconView = (ImageView) holder.itemView.findViewById(ResourceIds.icon);
        // The data must be an AtomicService or null, otherwise the cast throws ClassCastException.
        // If it matches neither branch below, the icon view is left as it was, possibly showing a
        // recycled image.
        AtomicService service = (AtomicService) item.getData();
        if (service instanceof MenuShortcutSkill) {
            MenuShortcutSkill menuShortcut = (MenuShortcutSkill) service;
            ImageLoader.loadAppIcon(iconView.getContext(), menuShortcut.getPackageName(), iconView);
        } else if (service instanceof DisplayInfo) {
            IconBinder.applyIconSettings(iconView, (DisplayInfo) service);
        }

        View divider = holder.itemView.findViewById(ResourceIds.divider);
        ImageView checkImageView = (ImageView) holder.itemView.findViewById(ResourceIds.check_icon);
        // Only enabled items show the check icon, checked or unchecked; disabled items hide it and
        // show their description instead.
        checkImageView.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
        if (item.isChecked()) {
            checkImageView.setImageResource(DrawableRes2.ic_checked);
        } else {
            checkImageView.setImageResource(DrawableRes2.ic_unchecked);
        }

        // The divider is hidden on every skill row.
        divider.setVisibility(View.GONE);

        titleView.setText(item.getText());
        // The description appears only on disabled items. Enabled rows get an empty string so a
        // recycled row does not keep old text.
        if (!item.isEnabled()) {
            descView.setText(item.getDesc());
        } else {
            descView.setText("");
        }
        // A disabled view does not deliver taps to its OnClickListener, so disabled items never
        // reach onItemClicked.
        holder.itemView.setEnabled(item.isEnabled());

        holder.itemView.setOnClickListener(ss -> {
            onItemClicked(item, ss);
        });
    }

    private void onItemClicked(ListItemModel item, View v) {
        // Picking an item that is already checked only shows a toast; the listener is not called.
        if (item.isChecked()) {
            ToastUtils.showText(v.getContext(), "该项已被选择");
            return;
        }

        if (itemClickListener != null) {
            // The position is looked up from the item when tapped rather than taken from the bind,
            // so it follows later changes to the list.
            itemClickListener.onItemAction(item, getDataPosition(item));
        }
    }

    public void setItemClickListener(ItemAction<ListItemModel> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void onValueClicked(ListItemModel item, View v) {
        if (valueClickListener != null) {
            valueClickListener.onItemAction(item, getDataPosition(item));
        }
    }

    public void setValueClickListener(ItemAction<ListItemModel> valueClickListener) {
        this.valueClickListener = valueClickListener;
    }

    public final void bindValueItem(VH holder, ListItemModel item, int position) {
        TextView titleView = (TextView) holder.itemView.findViewById(ResourceIds.title);
        TextView descView = (TextView) holder.itemView.findViewById(ResourceIds.value);
        titleView.setText(item.getText());
        descView.setText(item.getValue());
        descView.setOnClickListener(v -> {
            onValueClicked(item, v);
        });
    }

    @Override
    public int getItemViewType(int position) {
        // The item type is the view type; 6 must stay in step with convert and getLayoutId.
        return getData().get(position).getType();
    }

    @Override
    public int getLayoutId(int viewType) {
        if (viewType == 6) {
            return LayoutRes2.item_setting_value;
        } else {
            return LayoutRes2.item_select_skill;
        }
    }
}
