/*
 * Shows SettingItem rows in two layouts chosen by each item's type. Type 0 gives a title with a
 * Switch. Any other type gives a title, a subheading and a coloured status label that shows
 * whether the item is on. Taps go to an optional ItemActionListener: switch taps call
 * onSwitchChanged, and row taps on text items call onItemSelected, each with the item and the
 * position captured at bind time. With no listener set, taps do nothing.
 */
package scanner.ui.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import app.util.DeviceUtils;

import com.velsatro.QuickAdapter;
import com.velsatro.model.SettingItem;
import com.velsatro.widget.MyTextView;

public class EnergySettingAdapter extends QuickAdapter<SettingItem> {

    /**
     * Public, and also set through setListener; while it is null, both click handlers return
     * without doing anything.
     */
    public ItemActionListener listener;

    @Override
    public void convert(VH holder, SettingItem item, int position) {
        if (getItemViewType(position) == 0) {
            bindSwitchItem(holder, item, position);
        } else {
            bindTextItem(holder, item, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used directly as the view type, so it must agree with getLayoutId,
        // where 0 means the switch layout and any other value means the text layout.
        return getItemData(position).getType();
    }

    @Override
    public int getLayoutId(int viewType) {
        if (viewType == 0) {
            return LayoutRes2.item_setting_switch;
        } else {
            return LayoutRes2.item_setting_text;
        }
    }

    public final void bindSwitchItem(VH holder, final SettingItem item, final int position) {
        TextView title = (TextView) holder.findView(ResourceIds.title);
        title.setText(item.getTitle());
        Switch vSwitch = (Switch) holder.findView(ResourceIds.switch_view);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vSwitch.getLayoutParams();
        // The margin is set again on every bind: 4 dp is converted to pixels through DeviceUtils
        // for this view's context.
        params.rightMargin = DeviceUtils.dpToPx(vSwitch.getContext(), 4.0F);
        vSwitch.setLayoutParams(params);
        vSwitch.setVisibility(View.VISIBLE);
        // setChecked does not trigger the OnClickListener below. The tap handler passes the item
        // without updating its switchState, so the listener gets the value from before the tap.
        vSwitch.setChecked(item.isSwitchState());
        vSwitch.setOnClickListener(v -> {
            onSwitchClicked(item, position, v);
        });
    }

    public final void bindTextItem(VH holder, final SettingItem item, final int position) {
        View arrow = holder.findView(ResourceIds.arrow);
        // The arrow is hidden on every text row, so these rows never show it.
        arrow.setVisibility(View.GONE);
        MyTextView title = (MyTextView) holder.findView(ResourceIds.name);
        title.setText(item.getTitle());
        TextView subheading = (TextView) holder.findView(ResourceIds.subheading);
        subheading.setText(item.getSubheading());
        subheading.setVisibility(View.VISIBLE);
        MyTextView score = (MyTextView) holder.findView(ResourceIds.status);
        // switchState picks one of two fixed colour and label pairs, so the status text always
        // shows one of two states.
        if (item.isSwitchState()) {
            score.setTextColor(Color.parseColor("#27C393"));
            score.setText("开启中");
        } else {
            score.setTextColor(Color.parseColor("#797979"));
            score.setText("未开启");
        }

        // The whole row is clickable, so a tap anywhere on it reports the item and the position it
        // was bound at.
        holder.itemView.setOnClickListener(v -> {
            onItemClicked(item, position, v);
        });
    }

    private void onSwitchClicked(SettingItem d, int position, View v) {
        if (listener != null) {
            listener.onSwitchChanged(d, position);
        }
    }

    private void onItemClicked(SettingItem d, int position, View v) {
        if (listener != null) {
            listener.onItemSelected(d, position);
        }
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public interface ItemActionListener {

        void onSwitchChanged(SettingItem d, int position);

        void onItemSelected(SettingItem d, int position);
    }
}
