/*
 * Shows recent input history entries that have non-empty directive text as rows, each with a
 * delete button. Clicking a row passes it to itemClickListener with its position. Deleting removes
 * the entry by its text through ShortcutCatalog, reloads the whole list, and then tells
 * historyListener which entry was deleted.
 */
package pcg.talkbackplus.directive;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import app.resources.LayoutRes2;

import app.service.ShortcutCatalog;

import com.google.android.accessibility.talkback.databinding.RecycleItemInputHistoryBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.DirectiveHistory;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public class InputHistoryAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    public BiConsumer<ListItemModel, Integer> itemClickListener;
    public HistorySelectListener historyListener;
    public ShortcutCatalog historyRepo;
    public Context appContext;

    /**
     * Keeps the application context rather than the given one, and builds historyRepo from it.
     */
    public InputHistoryAdapter(Context context) {
        this.appContext = context.getApplicationContext();
        this.historyRepo = new ShortcutCatalog(appContext);
    }

    private void onDeleteClick(ListItemModel item, View view) {
        // Deletion goes by the row text, which toListItem sets to the directive. The list is
        // reloaded before the listener runs, so the listener sees the updated data.
        historyRepo.deleteHistory(item.getText());
        loadHistory();
        if (historyListener != null) {
            historyListener.onHistorySelected((DirectiveHistory) item.getData());
        }
    }

    private void onItemClick(ListItemModel item, int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.accept(item, position);
        }
    }

    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        RecycleItemInputHistoryBinding vb = RecycleItemInputHistoryBinding.bind(holder.itemView);

        vb.historyText.setText(item.getText());

        vb.deleteButton.setOnClickListener(v -> onDeleteClick(item, v));
        // The position is the bind-time index; it stays current because loadHistory refreshes
        // every row after a delete.
        vb.getRoot().setOnClickListener(v -> onItemClick(item, position, v));
    }

    @Override
    public int getLayoutId(int viewType) {
        return LayoutRes2.recycle_item_input_history;
    }

    /**
     * Returns the filtered entries in repository order, which are the same entries that back the
     * rows. Every call replaces all items and refreshes the whole view.
     */
    public List<DirectiveHistory> loadHistory() {
        List<DirectiveHistory> newRecentHistories = historyRepo.getRecentHistories()
                .stream()
                .filter(InputHistoryAdapter::hasDirective)
                .collect(Collectors.toList());
        List<ListItemModel> newItems = newRecentHistories
                .stream()
                .map(InputHistoryAdapter::toListItem)
                .collect(Collectors.toList());
        setData(newItems);
        notifyDataSetChanged();
        return newRecentHistories;
    }

    public static ListItemModel toListItem(DirectiveHistory dh) {
        // The directive serves as both the item key and the displayed text. The entry itself
        // becomes the data, which onDeleteClick casts back.
        return new ListItemModel(dh.directive, dh.directive).setData(dh);
    }

    public static boolean hasDirective(DirectiveHistory r) {
        return !TextUtils.isEmpty(r.directive);
    }

    public void setHistoryListener(HistorySelectListener listener) {
        historyListener = listener;
    }

    public void setOnItemClickListener(BiConsumer<ListItemModel, Integer> listener) {
        itemClickListener = listener;
    }

    /** Notified with the history entry whose delete button was clicked. */
    public interface HistorySelectListener {
        void onHistorySelected(DirectiveHistory value);
    }
}
