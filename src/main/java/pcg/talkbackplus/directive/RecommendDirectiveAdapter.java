/*
 * Binds ChatMessage items into list rows showing the message text and an optional right icon, and
 * reports row clicks to itemClickListener with the message and its position.
 */
package pcg.talkbackplus.directive;

import android.view.View;

import app.resources.StringRes;

import com.google.android.accessibility.talkback.databinding.RecycleItemRecommendDirectiveBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.model.ChatMessage;

public class RecommendDirectiveAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    public ItemAction<ChatMessage> itemClickListener;

    @Override
    public int getLayoutId(int type) {
        return StringRes.recycle_item_recommend_directive;
    }

    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        RecycleItemRecommendDirectiveBinding binding = RecycleItemRecommendDirectiveBinding.bind(holder.itemView);
        // Data must be a ChatMessage or null, or the cast throws.
        ChatMessage chatMessage = (ChatMessage) item.getData();
        binding.icon.setVisibility(item.isShowRightIcon() ? View.VISIBLE : View.GONE);
        // For a null message the text and click listener are left as the recycled row had them.
        if (chatMessage != null) {
            binding.text.setText(chatMessage.getText());
            binding.getRoot().setOnClickListener((v) -> {
                onItemClick(chatMessage, position, v);
            });
        }
    }

    private void onItemClick(ChatMessage item, int position, View v) {
        // Clicks are dropped when no listener is set.
        if (itemClickListener != null) {
            itemClickListener.onItemAction(item, position);
        }
    }

    public void setItemClickListener(ItemAction<ChatMessage> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
