package scanner.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.QuickAdapter;

import java.util.List;

/**
 * Rows of FunctionManageFragment: type 1 items are section headers, the others are actions. A
 * click on an action hands on its group id as the jump type and its numeric key as the jump id.
 */
public class ActionAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

    public interface OnItemClickListener {
        void onItemClick(int type, int actionId, ListItemModel item);
    }

    public Context context;
    public OnItemClickListener listener;

    public ActionAdapter(Context context, List<ListItemModel> items) {
        super(items);
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return Integer.valueOf(ListItemModel.TYPE_GROUP).equals(getItemData(position).getType()) ? 1 : 0;
    }

    @Override
    public int getLayoutId(int viewType) {
        return viewType == 1 ? StringRes.string118 : StringRes.string123;
    }

    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        if (getItemViewType(position) == 1) {
            ((TextView) holder.findView(ResourceIds.headerTitle)).setText(item.getText());
            return;
        }
        ((TextView) holder.findView(ResourceIds.titleText)).setText(item.getText());
        ((TextView) holder.findView(ResourceIds.descText)).setText(item.getDesc());
        ImageView iconView = holder.findView(ResourceIds.iconView);
        if (item.getIcon() != null) {
            iconView.setImageResource(item.getIcon());
        }
        holder.findView(ResourceIds.checkView).setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item.getGroupId(), Integer.parseInt(item.getKey()), item);
            }
        });
    }
}
