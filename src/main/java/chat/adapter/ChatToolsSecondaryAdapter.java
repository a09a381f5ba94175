/*
 * Binds streamed reply rows, each shown in a StreamPrinterView that either types text out or shows
 * it at once depending on the item's state, plus like and dislike icons. States 3 and 5 are the
 * only ones that enable voting and completion taps, and mode 1 draws gray text and disables them
 * too. A full bind hands the item to updateContent. A bind carrying the chat_tools_payload_end
 * payload only refreshes the vote icons and their handlers. Votes and completion taps are
 * forwarded by position to a SecondaryActionListener.
 */
package chat.adapter;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;

import res.R;

import chat.model.SuggestSecondaryData;

import com.google.android.accessibility.talkback.databinding.ItemChatToolsSecondaryBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.widget.StreamPrinterView;

import java.util.List;

public class ChatToolsSecondaryAdapter extends QuickAdapter<SuggestSecondaryData> {

    public SecondaryActionListener listener;

    /**
     * Returning the position gives every row its own view type, so a view is only ever reused for
     * the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getLayoutId(int type) {
        return R.layout.item_chat_tools_secondary;
    }

    @Override
    public void convert(VH holder, final SuggestSecondaryData data, int position) {

        // Also keeps the view out of the recycled pool, so a running typing animation is never
        // handed to another item.
        holder.setIsRecyclable(false);

        final ItemChatToolsSecondaryBinding binding = ItemChatToolsSecondaryBinding.bind(holder.itemView);

        // Only the last row hides its trailing spacer.
        if (holder.getAbsoluteAdapterPosition() == getItemCount() - 1) {
            binding.spacerView.setVisibility(View.GONE);
        } else {
            binding.spacerView.setVisibility(View.VISIBLE);
        }

        if (data.getMode() == 1) {
            binding.printerView.setTextColor(Color.parseColor("#AAAAAA"));
        } else {
            binding.printerView.setTextColor(Color.parseColor("#383737"));
        }
        // 视图曾显示其他条目时直接显示完整内容
        if (binding.printerView.getTag() != null && !binding.printerView.getTag().equals(data.getIndex())) {
            binding.printerView.resetAndSetText(data.getContent());
            binding.printerView.hideImageView();
        } else {
            // Posting runs updateContent on a later turn of the UI thread rather than inside this
            // bind.
            binding.printerView.post(() -> updateContent(data, binding));
        }

        binding.printerView.setTag(data.getIndex());

        updateActionButtons(data,position,binding);

        binding.printerView.setPrinterListener(new StreamPrinterView.PrinterListener() {
            @Override
            public void onClick() {
                // Completion taps count only in state 3 or 5 outside mode 1, matching when the
                // vote icons are live; the position is the one captured at bind time.
                if (listener != null && (data.getState() == 3 || data.getState() == 5) && data.getMode() != 1) {
                    listener.onPrintCompleted(position, data.getContent());
                }
            }
        });
    }


    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        // Non-empty payloads without the end marker are dropped, leaving the row as it was.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else if (payloads.contains("chat_tools_payload_end")) {
            ItemChatToolsSecondaryBinding binding = ItemChatToolsSecondaryBinding.bind(holder.itemView);
            SuggestSecondaryData itemData = getData().get(position);
            // Only the icons and their click handlers are refreshed; the printer view keeps its
            // text and animation.
            updateActionButtons(itemData,position,binding);
        }
    }

    public interface SecondaryActionListener {

        void onLike(int position);

        void onDislike(int position);

        void onPrintCompleted(int position, String text);

    }

    public void setListener(SecondaryActionListener listener) {
        this.listener = listener;
    }

    private void onDislikeClick(SuggestSecondaryData data,ItemChatToolsSecondaryBinding binding, int position, View v) {
        if (listener != null){
            // Each item takes a single vote: once either flag is set, both like and dislike taps
            // are ignored.
            if (!data.isHasClickDislike() && !data.isHasClickLike()) {
                data.setHasClickDislike(true);
                // Same icons as the dislike-only branch of updateActionButtons, so a later rebind
                // draws the same result.
                binding.iconLeft.setImageResource(R.drawable.ic_like_dislike);
                binding.iconRight.setImageResource(R.drawable.ic_dislike_empty);
                listener.onDislike(position);
            }
        }
    }

    private void onLikeClick(SuggestSecondaryData data,ItemChatToolsSecondaryBinding binding, int position, View v) {
        if (listener != null){
            if (!data.isHasClickDislike() && !data.isHasClickLike()) {
                data.setHasClickLike(true);
                // Same icons as the like-only branch of updateActionButtons.
                binding.iconRight.setImageResource(R.drawable.ic_dislike_empty_dislike);
                binding.iconLeft.setImageResource(R.drawable.ic_like_empty);
                listener.onLike(position);
            }
        }
    }

    public static void updateContent(SuggestSecondaryData data,@NonNull ItemChatToolsSecondaryBinding binding) {
        // State 1 appends only the new fragment from getAppendContent to what is already printing.
        if (data.getState() == 1) {
            binding.printerView.startPrinting(data.getAppendContent());
        } else if (data.getState() == 2) {
            // 此状态不更新内容
        } else if (data.getState() == 3) {
            binding.printerView.resetAndSetText(data.getContent());
        } else if (data.getState() == 4) {
            binding.printerView.resetAndSetText("");
            binding.printerView.startPrinting(data.getContent());
        } else if (data.getState() == 5) {
            binding.printerView.resetAndSetText(data.getContent());
        } else {
            binding.printerView.setText(data.getContent());
            binding.printerView.hideImageView();
        }
    }

    public final void updateActionButtons(SuggestSecondaryData data, int position, ItemChatToolsSecondaryBinding binding) {
        // A tap on bubbleLayout reports a dislike and one on toolsLayout a like, both only in
        // states 3 and 5 outside mode 1.
        if ((data.getState() == 3 || data.getState() == 5) && data.getMode() != 1) {
            // 同步设置图标状态
            if (data.isHasClickDislike() && !data.isHasClickLike()) {
                binding.iconLeft.setImageResource(R.drawable.ic_like_dislike);
                binding.iconRight.setImageResource(R.drawable.ic_dislike_empty);
            } else if (!data.isHasClickDislike() && data.isHasClickLike()) {
                binding.iconLeft.setImageResource(R.drawable.ic_like_empty);
                binding.iconRight.setImageResource(R.drawable.ic_dislike_empty_dislike);
            } else if (data.isHasClickDislike() && data.isHasClickLike()) {
                binding.iconLeft.setImageResource(R.drawable.ic_like_dislike);
                binding.iconRight.setImageResource(R.drawable.ic_dislike_empty_dislike);
            } else {
                binding.iconLeft.setImageResource(R.drawable.ic_like_no_click);
                binding.iconRight.setImageResource(R.drawable.ic_dislike_no_click);
            }


            binding.bubbleLayout.setOnClickListener(v -> onDislikeClick(data,binding, position, v));
            binding.toolsLayout.setOnClickListener(v -> onLikeClick(data,binding, position, v));
        } else {
            binding.iconLeft.setImageResource(R.drawable.ic_like_empty);
            binding.iconRight.setImageResource(R.drawable.ic_dislike_empty);
            // This branch clears the layout listeners set above, so a row that is not finished
            // ignores taps.
            binding.bubbleLayout.setOnClickListener(null);
            binding.toolsLayout.setOnClickListener(null);
        }
    }
}
