/*
 * Adapter over ListItemModel rows that swaps its list through updateItems. It calls
 * notifyDataSetChanged only when hasChanged finds a difference.
 */
package com.velsatro;

import util.ListUtils;

import java.util.List;

public abstract class SimpleDiffAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

    /**
     * A size mismatch or a type mismatch at any index counts as changed. Rows whose keys match
     * skip the data check; otherwise the two data objects must be the same reference. Both lists
     * and every type must be non-null.
     */
    public final boolean hasChanged(List<ListItemModel> newItems, List<ListItemModel> oldItems) {
        if (newItems.size() != oldItems.size()) {
            return true;
        }
        for (int i = 0; i < newItems.size(); i++) {
            ListItemModel oldItem = newItems.get(i);
            ListItemModel newItem = oldItems.get(i);
            if (!oldItem.getType().equals(newItem.getType())) {
                return true;
            }
            if (oldItem.getKey() != null && oldItem.getKey().equals(newItem.getKey())) {
                continue;
            }
            if (newItem.getKey() != null && newItem.getKey().equals(oldItem.getKey())) {
                continue;
            }
            if (oldItem.getData() != newItem.getData()) {
                return true;
            }
        }
        return false;
    }

    public void updateItems(List<ListItemModel> items) {
        if (items == null) {
            items = ListUtils.newList();
        }
        // Compares before setData, because afterwards getData would return the new list.
        boolean updated = hasChanged(items, getData());
        setData(items);
        if (updated) {
            notifyDataSetChanged();
        }
    }
}
