/*
 * Adapts a flat list of items into header rows and selectable action rows, using each item's type
 * as its view type, where type 1 marks a header. Action rows parse the item key into an ActionKey,
 * map it through getIconResId to an icon, and show a checked or unchecked image only for type 6.
 * Row clicks are forwarded with the bound position to the listener, if one is set. An action row
 * directly above a header gets a larger bottom margin.
 */
package pcg.talkbackplus.view.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;

import com.bumptech.glide.Glide;
import com.velsatro.QuickAdapter;
import com.velsatro.model.ActionKey;

import app.util.DeviceUtils;

public class LaunchActionSelectAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    /**
     * Held from construction but not read in the shown methods; convert uses each row view's own
     * context instead.
     */
    public Context context;
    /**
     * May stay null; notifyItemClick then drops clicks.
     */
    public ItemAction<ListItemModel> itemClickListener;

    public LaunchActionSelectAdapter(Context context) {
        this.context = context;
    }

    public void setItemClickListener(ItemAction<ListItemModel> action) {
        itemClickListener = action;
    }

    @Override
    public int getLayoutId(int i) {
        // The value 1 selects the header layout; every other value selects the row layout.
        if (i == 1){
            return StringRes.string118;
        }
        return StringRes.string123;
    }

    @Override
    public void convert(VH holder, ListItemModel item, int i) {
        if (getItemViewType(i) == 1) {
            ((TextView) holder.findView(ResourceIds.headerTitle)).setText(item.getText());
        } else {
            Context context = holder.itemView.getContext();
            TextView titleView = holder.itemView.findViewById(ResourceIds.titleText);
            TextView descView = holder.itemView.findViewById(ResourceIds.descText);
            ImageView iconView = holder.itemView.findViewById(ResourceIds.iconView);
            ActionKey actionKey = ActionKey.parse(item.getKey());
            Glide.with(iconView).load(getIconResId(actionKey)).into(iconView);
            titleView.setText(item.getText());
            descView.setText(item.getDesc());

            ImageView checkView = holder.findView(ResourceIds.checkView);
            View placeholderView = holder.findView(ResourceIds.placeholderView);
            // Non-checkable rows show the placeholder instead, so the text stays aligned with
            // checkable rows.
            if (item.getType() == 6) {
                checkView.setVisibility(View.VISIBLE);
                placeholderView.setVisibility(View.GONE);
                Glide.with(checkView).load(item.isChecked() ? IdRes2.id65 : IdRes2.id71).into(checkView);
            } else {
                checkView.setVisibility(View.GONE);
                placeholderView.setVisibility(View.VISIBLE);
            }

            // The lambda captures the position from bind time, not the adapter's current position.
            holder.itemView.setOnClickListener(v -> notifyItemClick(item, i, v));
            try {
                // Extra bottom space before the next header row
                int margin = 0;
                // The bounds check keeps the last row from reading past the end, so it keeps a
                // margin of 0.
                if (i < getItemCount()-1 && getItemData(i+1).getType() == 1) {
                    margin = DeviceUtils.dpToPx(context, 16.0F);
                }
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                // Set on every bind, including to 0, because a recycled holder would otherwise
                // keep a margin from an earlier row.
                lp.bottomMargin = margin;
                holder.itemView.setLayoutParams(lp);
            } catch (Exception e) {

            }

        }
    }

    // Returns the icon drawable for the given action key, or 0 when there is none.
    public static int getIconResId(ActionKey actionKey) {
        // A null key gives 0 here, the same as any unmatched type or id further down.
        if (actionKey == null) {
            return 0;
        }
        if (actionKey.getActionType() == ActionKey.ACTION_TYPE_NONE) {
            return IdRes2.id147;
        }
        if (actionKey.getActionType() == ActionKey.ACTION_TYPE_ASSISTANT) {
            // An assistant key matching neither id 1 nor 0 falls through to return 0.
            if (actionKey.matchesActionId(1L)) {
                return IdRes2.id155;
            } else if (actionKey.matchesActionId(0L)) {
                return IdRes2.id159;
            }
        } else if (actionKey.getActionType() == ActionKey.ACTION_TYPE_MENU_SHORTCUT) {
            // The id must be numeric, since parseInt throws NumberFormatException on other text
            // and that is not caught here; for example "6" returns the same icon as "4", and "7"
            // matches no case and returns 0.
            switch (Integer.parseInt(actionKey.getActionId())) {
                case 5:
                    return IdRes2.id37;
                case 4:
                case 6:
                    return IdRes2.id73;
                case 8:
                    return IdRes2.id67;
                case 1:
                    return IdRes2.id55;
                case 2:
                    return IdRes2.id49;
                case 3:
                    return IdRes2.id61;
                case 10:
                    return IdRes2.id159;
            }
        } else if (actionKey.getActionType() == ActionKey.ACTION_TYPE_APP_SKILL) {
            // Only app skill id 1 has an icon; any other numeric id gives 0.
            if (Integer.parseInt(actionKey.getActionId()) == 1) {
                return IdRes2.id167;
            }
        } else if (actionKey.getActionType() == ActionKey.ACTION_TYPE_CUSTOM_SHORTCUT) {
            switch (Integer.parseInt(actionKey.getActionId())) {
                case 2:
                    return IdRes2.id143;
                case 3:
                    return IdRes2.id135;
                case 4:
                    return IdRes2.id139;
            }
        } else if (actionKey.getActionType() == ActionKey.ACTION_TYPE_MYSELF_PIC) {
            return IdRes2.id67;
        } else if (actionKey.getActionType() == ActionKey.ACTION_TYPE_MARKET_SHORTCUT) {
            return IdRes2.id139;
        } else if (actionKey.getActionType() == ActionKey.ACTION_TYPE_OPEN_APP) {
            return IdRes2.id151;
        }
        return 0;
    }

    private void notifyItemClick(ListItemModel item, int position, View v) {
        // With no listener set, the click is ignored.
        if (itemClickListener != null) {
            itemClickListener.onItemAction(item, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Whatever type an item carries becomes its view type, so any item with type 1 is bound as
        // a header.
        return getItemData(position).getType();
    }
}
