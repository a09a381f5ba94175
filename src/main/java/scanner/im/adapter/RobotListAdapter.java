/*
 * Shows a mixed list of group headers (type 1) and robot entries, picking the layout per entry
 * from getItemViewType. Entries are styled by their neighbours: bindItem asks getItemViewType
 * about the positions before and after, so a run of consecutive type 2 entries is drawn as one
 * rounded card with dividers between its rows. Taps on entries holding a ChatRobotSkill go to the
 * listener set through setItemClickListener, with the bound position.
 */
package scanner.im.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringRes;

import app.util.DeviceUtils;

import com.google.android.accessibility.talkback.databinding.RecycleItemRobotListGroupBinding;
import com.google.android.accessibility.talkback.databinding.RecycleItemRobotListItemBinding;
import com.velsatro.SimpleDiffAdapter;

import pcg.talkbackplus.skill.ChatRobotSkill;

import scanner.ui.IconBinder;

public class RobotListAdapter extends SimpleDiffAdapter {
    public Context context;
    public ItemAction<ListItemModel> itemClickListener;
    /**
     * Radius in pixels, computed once from 14dp in the constructor.
     */
    public float cornerRadius;

    public RobotListAdapter(Context context) {
        super();
        this.context = context;
        cornerRadius = DeviceUtils.dpToPx(context, 14.0F);
    }

    private void onItemClick(ListItemModel data, int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemAction(data, position);
        }
    }

    @Override
    public int getLayoutId(int type) {
        if (type == 1) {
            return StringRes.recycle_item_robot_list_group;
        } else {
            return StringRes.recycle_item_robot_list_item;//item
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions report 0. This lets bindItem probe position - 1 and position + 1
        // at the ends of the list without bounds checks, and there they count as not an entry, so
        // the ends get rounded corners.
        if (position < getItemCount() && position >= 0) {
            ListItemModel data = getItemData(position);
            return data.getType();
        } else {
            return 0;
        }
    }

    @Override
    public void convert(VH helper, ListItemModel item, int position) {
        if (item.getType() == 1) {
            RecycleItemRobotListGroupBinding binding = RecycleItemRobotListGroupBinding.bind(helper.itemView);
            binding.text.setText(item.getText());
        } else {
            bindItem(helper, item, position);
        }

    }

    public final void bindItem(VH helper, ListItemModel item, int position) {
        RecycleItemRobotListItemBinding binding = RecycleItemRobotListItemBinding.bind(helper.itemView);
        if (item.getData() instanceof ChatRobotSkill) {
            ChatRobotSkill skill = (ChatRobotSkill) item.getData();
            // A missing tag becomes empty so the concatenated subtitle does not read "null".
            String tag = skill.getRobotTag();
            if (tag == null) {
                tag = "";
            }
            binding.subtitle.setText(skill.getDisplayText() + tag);
            binding.title.setText(skill.getDescription());
            IconBinder.applyIconSettings(binding.icon, skill);
            binding.getRoot().setOnClickListener(v -> onItemClick(item, position, v));
        }

        Drawable background = binding.contentLayout.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) background;
            // setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, and slots left at zero stay square. Example: header, entry, entry,
            // header gives the first entry rounded top corners only and the second rounded bottom
            // corners only.
            float[] corners = new float[8];
            if (getItemViewType(position - 1) != 2) {
                corners[0] = cornerRadius;
                corners[1] = cornerRadius;
                corners[2] = cornerRadius;
                corners[3] = cornerRadius;
            }
            if (getItemViewType(position + 1) != 2) {
                corners[4] = cornerRadius;
                corners[5] = cornerRadius;
                corners[6] = cornerRadius;
                corners[7] = cornerRadius;
            }
            // mutate keeps the radius change from spreading to other views that share this
            // background's drawable state.
            drawable.mutate();
            drawable.setCornerRadii(corners);
            binding.contentLayout.setBackground(drawable);
        }

        // The divider shows only when the next row continues the same run of entries.
        if (getItemViewType(position + 1) != 2) {
            binding.divider.setVisibility(View.GONE);
        } else {
            binding.divider.setVisibility(View.VISIBLE);
        }
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 0;
        // Only the last row gets a 50dp bottom margin; every other row is reset to 0 because rows
        // are recycled.
        if (position == getItemCount() - 1) {
            lp.bottomMargin = DeviceUtils.dpToPx(context, 50.0F);
        }
        binding.getRoot().setLayoutParams(lp);
    }

    public void setItemClickListener(ItemAction<ListItemModel> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

}
