/*
 * List adapter for the directive screen that binds two row kinds, chosen by each model's type:
 * type 5 is the count footer and any other type is a directive row. A directive row shows its
 * phrases with all but the first in grey, a type label, the service name and a sync marker. Tap,
 * delete button and long-press popup all report through the listeners the activity sets, with the
 * item's current data position. Labels for custom shortcuts (type 7) need a lookup in
 * ShortcutManager2.
 */
package pcg.talkbackplus.directive.manage;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;

import app.resources.LayoutRes2;

import com.google.android.accessibility.talkback.databinding.RecycleItemDirectiveBottomTipBinding;
import com.google.android.accessibility.talkback.databinding.RecycleItemMyDirectiveBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.UserDirective;
import com.velsatro.widget.PopupListWindow;

import java.util.ArrayList;
import java.util.List;

import app.service.ShortcutManager2;

public class MyDirectiveAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

    public Context context;

    public ItemAction<ListItemModel> onItemClickListener;

    public ItemAction<ListItemModel> onDeleteListener;

    public ShortcutManager2 repository;

    public PopupListWindow popupMenu;

    public MyDirectiveAdapter(Context context) {
        // Keeps the application context rather than the passed one; it also backs the
        // ShortcutManager2 that describeType queries.
        this.context = context.getApplicationContext();
        this.repository = new ShortcutManager2(this.context);
    }

    @Override
    public int getLayoutId(int type) {
        if (type == 5) {
            return LayoutRes2.recycle_item_directive_bottom_tip;
        }
        return LayoutRes2.recycle_item_my_directive;
    }

    @Override
    public int getItemViewType(int position) {
        // The model's type drives both the view type and, through getLayoutId, the row layout.
        return getItemData(position).getType();
    }

    @Override
    public void convert(VH holder, ListItemModel listItem, int position) {
        if (getItemViewType(position) == 5) {
            RecycleItemDirectiveBottomTipBinding mBinding = RecycleItemDirectiveBottomTipBinding.bind(holder.itemView);
            mBinding.tipText.setText(listItem.getText());
            // The footer counts as an item, so its text appears only with at least 8 directives
            // plus the footer. With 7 directives there are 8 items and it stays hidden.
            if (getItemCount() > 8) {
                mBinding.tipText.setVisibility(View.VISIBLE);
            } else {
                mBinding.tipText.setVisibility(View.GONE);
            }
            return;
        }
        RecycleItemMyDirectiveBinding mBinding = RecycleItemMyDirectiveBinding.bind(holder.itemView);
        if (listItem.getData() instanceof UserDirective) {
            UserDirective userDirective = (UserDirective) listItem.getData();
            if (userDirective.getDirectiveList() != null) {
                // Phrases are joined with two spaces, and the text is grey from the end of the
                // first phrase onward. For phrases "ab" and "cde" the text is "ab  cde", and the
                // span covers offsets 2 to 7, separator included.
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < userDirective.getDirectiveList().size(); i++) {
                    if (i != 0) {
                        stringBuffer.append("  ");
                    }
                    stringBuffer.append(userDirective.getDirectiveList().get(i).directive);
                }
                SpannableString spannableString = new SpannableString(stringBuffer.toString());
                if (userDirective.getDirectiveList().size() > 1) {
                    int start = userDirective.getDirectiveList().get(0).directive.length();
                    int end = spannableString.length();
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#AAAAAA")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mBinding.directiveText.setText(spannableString);
            }
            mBinding.serviceTypeText.setText(getTypeLabel(userDirective));
            mBinding.serviceNameText.setText(userDirective.service_name);
            mBinding.messageIcon.setVisibility(userDirective.is_sync ? View.VISIBLE : View.GONE);
            mBinding.tipLayout.setOnClickListener(MyDirectiveAdapter::onTipClick);

            // Listeners are set again on every bind so they capture the item now shown in this
            // reused row.
            mBinding.getRoot().setOnLongClickListener(v -> onItemLongClick(listItem, v));
            mBinding.deleteButton.setOnClickListener(v -> onDeleteClick(listItem, mBinding, v));
            mBinding.getRoot().setOnClickListener(v -> onItemClick(listItem, v));
        }
    }

    public static void onTipClick(View view) {
    }

    public final String getTypeLabel(UserDirective userDirective) {
        return describeType(repository, userDirective.service_type, userDirective.service_id);
    }

    /**
     * A type of 0 or less gives the unknown label, 10 the market-flow label, 13 the favourite
     * label, 11 "APP", and any other positive type the assistant-skill label. Type 7 parses
     * serviceId as a long and looks up the custom shortcut. A missing shortcut or a
     * favor_market_id of 0 or less gives the my-flow label; otherwise the label is favourite. Any
     * exception, such as from a non-numeric or null id, falls back to the unknown label.
     */
    public static String describeType(ShortcutManager2 repository, int serviceType, String serviceId) {
        if (serviceType <= 0) {
            return "未知类型";
        }
        try {
            switch (serviceType) {
                case 10:
                    return "市场流程";
                case 13:
                    return "收藏";
                case 7:
                    CustomShortcut customShortcut = repository.getCustomShortcutById(Long.parseLong(serviceId));
                    if (customShortcut == null || customShortcut.favor_market_id <= 0) {
                        return "我的流程";
                    }
                    return "收藏";
                case 11:
                    return "APP";
            }
            return "助手技能";
        } catch (Exception e) {
            return "未知类型";
        }
    }

    private boolean onItemLongClick(ListItemModel listItem, View v) {
        // The position is taken from the data at press time, not from the bind position.
        showPopupMenu(v, listItem, getDataPosition(listItem));
        return true;
    }

    private void onDeleteClick(ListItemModel listItem, RecycleItemMyDirectiveBinding binding, View view) {
        if (onDeleteListener != null) {
            onDeleteListener.onItemAction(listItem, getDataPosition(listItem));
        }
        binding.tipLayout.setVisibility(View.GONE);
    }

    private void onItemClick(ListItemModel listItem, View view) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemAction(listItem, getDataPosition(listItem));
        }
    }

    public void setOnItemClickListener(ItemAction<ListItemModel> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnDeleteListener(ItemAction<ListItemModel> onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    /**
     * The popup window is created once and reused. Its single delete entry and its listener are
     * set again on each show, so a selection acts on the row that was long-pressed. The menu is
     * dismissed whatever is chosen, and delete fires only when a delete listener is set.
     */
    public final void showPopupMenu(View anchor, ListItemModel listItem, int position) {
        if (popupMenu == null) {
            popupMenu = new PopupListWindow(anchor.getContext());
        }
        List<PopupListWindow.PopupItem> items = new ArrayList<>();
        items.add(new PopupListWindow.PopupItem("delete", "删除"));
        popupMenu.setItems(items);
        popupMenu.setListener(new PopupListWindow.OnItemSelectListener() {
            @Override
            public void onItemSelected(PopupListWindow.PopupItem item) {
                if (onDeleteListener != null && "delete".equals(item.getTitle())) {
                    onDeleteListener.onItemAction(listItem, position);
                }
                popupMenu.dismiss();
            }
        });
        popupMenu.show(Gravity.BOTTOM);
    }

}
