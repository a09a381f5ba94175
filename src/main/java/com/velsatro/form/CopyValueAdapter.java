/*
 * Binds list items to a copy row: an item with text shows the primary view, puts the text into the
 * secondary view and copies that text to the system clipboard when the primary view is tapped,
 * while an item with empty text hides the primary view. copyToClipboard is static, so other code
 * can reuse it with any item and view.
 */
package com.velsatro.form;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.google.android.accessibility.utils.databinding.RecycleItemFormCopyBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.widget.ToastUtils;

import app.resources.LayoutRes2;

public class CopyValueAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    @Override
    public int getLayoutId(int i) {
        return LayoutRes2.recycle_item_form_copy;
    }

    /**
     * Puts model.getText() on the clipboard as plain text labelled "hci_form_value", using the
     * view's context, then shows a toast. Any exception from the copy or the toast is swallowed,
     * so a failure shows nothing.
     */
    public static void copyToClipboard(ListItemModel model, View v) {
        try {
            ClipboardManager cmb = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("hci_form_value", model.getText());
            cmb.setPrimaryClip(clip);
            ToastUtils.showText(v.getContext(), "复制成功");
        } catch (Exception e) {
        }
    }

    @Override
    public void convert(VH vh, ListItemModel listItemModel, int i) {
        RecycleItemFormCopyBinding binding = RecycleItemFormCopyBinding.bind(vh.itemView);
        // Null or empty text hides the row's primary view. This branch leaves the secondary text,
        // hint and listener as they are.
        if (TextUtils.isEmpty(listItemModel.getText())) {
            binding.primaryText.setVisibility(View.GONE);
        } else {
            binding.primaryText.setVisibility(View.VISIBLE);
            binding.secondaryText.setText(listItemModel.getText());
            // The hint is replaced only when the item has a non-empty one.
            if (!TextUtils.isEmpty(listItemModel.getHint())) binding.secondaryText.setHint(listItemModel.getHint());
            // The lambda captures this item, so a tap copies the text bound at this position.
            binding.primaryText.setOnClickListener(v -> {
                copyToClipboard(listItemModel, v);
            });
        }
    }
}
