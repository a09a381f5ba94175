/*
 * Binds each list entry that wraps a ChatRobotSkill into a row with its title, icon and at most
 * one badge, and forwards taps to an optional listener set through setItemClickListener. convert
 * runs for every bound position and rebuilds the badge state, click handlers and layout params
 * each time, so a recycled view does not keep another item's state.
 */
package scanner.im.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes2;
import app.resources.StringRes;

import app.util.DeviceUtils;

import com.google.android.accessibility.talkback.databinding.RecycleItemMyRobotBinding;
import com.velsatro.SimpleDiffAdapter;
import com.velsatro.db.model.RobotUseData2;

import pcg.talkbackplus.skill.ChatRobotSkill;

import scanner.ui.IconBinder;

public class MyRobotAdapter extends SimpleDiffAdapter {
    public Context context;
    public ItemAction<ListItemModel> itemClickListener;

    public MyRobotAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Looks the item's position up through getDataPosition when tapped instead of using the
     * position seen at bind time, so the listener gets the index the data holds at click time.
     */
    private void onItemClick(ListItemModel data, View view) {
        if (itemClickListener != null) {
            int pos = getDataPosition(data);
            itemClickListener.onItemAction(data, pos);
        }
    }

    /**
     * Returning false leaves long presses unconsumed.
     */
    private boolean onItemLongClick(ListItemModel data, View view) {
        return false;
    }

    @Override
    public int getLayoutId(int type) {
        return StringRes.recycle_item_my_robot;
    }

    @Override
    public void convert(VH helper, ListItemModel item, int position) {
        RecycleItemMyRobotBinding binding = RecycleItemMyRobotBinding.bind(helper.itemView);

        if (item.getData() instanceof ChatRobotSkill) {
            ChatRobotSkill skill = (ChatRobotSkill) item.getData();
            binding.title.setText(skill.getDisplayText());

            // Cleared before IconBinder runs so a recycled row starts without the previous skill's
            // image.
            binding.icon.setImageDrawable(null);
            IconBinder.applyIconSettings(binding.icon, skill);

            RobotUseData2 useData = skill.getRobot().getRobotUseData();
            // The badge starts hidden. The category badge is chosen only for a category 1 robot at
            // position 0; otherwise the sticky badge shows when the use data asks for it.
            binding.badge.setVisibility(View.GONE);
            if (skill.getRobot().getCategory() == 1 && position == 0) {
                binding.badge.setVisibility(View.VISIBLE);
                binding.badge.setImageResource(IdRes2.badge_category);
            } else if (useData != null && useData.isNeedSticky()) {
                binding.badge.setVisibility(View.VISIBLE);
                binding.badge.setImageResource(IdRes2.badge_sticky);
            }

        }
        binding.getRoot().setOnClickListener(v -> onItemClick(item, v));
        binding.getRoot().setOnLongClickListener(v -> onItemLongClick(item, v));

        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        // Rows get 12dp on each side, widened to 22dp on the outer edge of the first and last
        // rows; a one-item list gets 22dp on both sides.
        lp.leftMargin = DeviceUtils.dpToPx(context, 12.0F);
        lp.rightMargin = DeviceUtils.dpToPx(context, 12.0F);
        if (position == 0) {
            lp.leftMargin = DeviceUtils.dpToPx(context, 22.0F);
        }
        if (position == getItemCount() - 1) {
            lp.rightMargin = DeviceUtils.dpToPx(context, 22.0F);
        }
        binding.getRoot().setLayoutParams(lp);


    }

    public void setItemClickListener(ItemAction<ListItemModel> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
