/*
 * Lists SuggestSecondaryData suggestions, each drawn by a StreamPrinterView that types out its
 * text, plus a pair of thumb-down and thumb-up buttons for feedback. convert sets the divider and
 * text colour, drives the printer through updateContent according to the item's state, and reports
 * onPrintFinished when printing ends for an item in state 3 or 5 that is not in mode 1.
 * bindFeedbackButtons enables the thumbs only in that same case. The like and dislike handlers
 * accept one vote per item and report it through SecondaryFeedbackListener. A payload update
 * rebinds only the thumbs, leaving the printer as it is.
 */
package com.velsatro.chat.adapter;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;

import com.velsatro.base.QuickAdapter;
import com.velsatro.widget.StreamPrinterView;
import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import com.velsatro.chat.databinding.ItemChatToolsSecondaryBinding;
import com.velsatro.chat.model.SuggestSecondaryData;

import java.util.List;

/**
 * 二级面板的建议列表，支持流式打印与点赞/点踩反馈
 */
public class ChatToolsSecondaryAdapter extends QuickAdapter<SuggestSecondaryData> {

    public SecondaryFeedbackListener listener;

    public void setListener(SecondaryFeedbackListener listener) {
        this.listener = listener;
    }

    public interface SecondaryFeedbackListener {
        void onLike(int position);
        void onDislike(int position);
        void onPrintFinished(int position, String content);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView never hands a holder bound for one
        // position to another position through its recycled pool.
        return position;
    }

    @Override
    public int getLayoutId(int position) {
        return LayoutRes2.secondaryItemLayout;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full bind through convert; a list holding the end payload
        // rebinds only the feedback icons and handlers; any other payload leaves the row
        // unchanged.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else if (payloads.contains("chat_tools_payload_end")) {
            // 局部刷新：只更新反馈按钮
            ItemChatToolsSecondaryBinding binding = ItemChatToolsSecondaryBinding.bind(holder.itemView);
            bindFeedbackButtons((SuggestSecondaryData) getData().get(position), position, binding);
        }
    }

    @Override
    public void convert(VH holder, SuggestSecondaryData item, int position) {

        // Rows are kept out of recycling, which together with the per-position view types keeps
        // each printer tied to one item.
        holder.setIsRecyclable(false);

        ItemChatToolsSecondaryBinding binding = ItemChatToolsSecondaryBinding.bind(holder.itemView);

        // handle divider line
        if (holder.getAbsoluteAdapterPosition() == getItemCount() -1) {
            binding.dividerView.setVisibility(View.GONE);
        } else {
            binding.dividerView.setVisibility(View.VISIBLE);
        }

        if (item.getMode() == 1) {
            // 用户生成的消息
           binding.printerView.setTextColor(Color.parseColor("#AAAAAA"));
        } else {
            // ai生成的消息
            binding.printerView.setTextColor(Color.parseColor("#383737"));
        }

        // tag属于其它条目时直接显示完整内容，否则按状态更新打字机
        if (binding.printerView.getTag() != null && !binding.printerView.getTag().equals(item.getIndex())) {
            binding.printerView.resetText(item.getContent());
            binding.printerView.stopPrint();
        } else {
            // Posting delays updateContent until the printer's message queue runs it, after the
            // current bind has finished.
            binding.printerView.post(
                () -> updateContent(item, binding)
            );
        }
        // The tag records which item this printer last showed, for the check above on the next
        // bind.
        binding.printerView.setTag(Integer.valueOf(item.getIndex()));

        bindFeedbackButtons(item,position,binding);

        binding.printerView.setPrinterListener(new StreamPrinterView.PrinterListener() {
            @Override
            public void onPrintEnd() {
                // item and position here are the ones captured when the row was bound.
                if (listener != null &&
                        (item.getState() == 3 || item.getState() == 5)
                        && (item.getMode() != 1)) {
                    listener.onPrintFinished(position, item.getContent());
                }
            }
        });
    }

    /**
     * Maps the item's state onto printer calls. State 1 appends only the new chunk from
     * getAppendContent, and state 2 leaves the printer alone. States 3 and 5 reset to the full
     * content, while state 4 clears the text and then appends the full content. Any other state
     * sets the text outright and stops printing.
     */
    public static void updateContent(SuggestSecondaryData item, ItemChatToolsSecondaryBinding binding) {
        if (item.getState() == 1) {
            binding.printerView.appendText(item.getAppendContent());
        } else if (item.getState() != 2) {
            if (item.getState() == 3) {
                binding.printerView.resetText(item.getContent());
            } else if (item.getState() == 4) {
                binding.printerView.resetText("");
                binding.printerView.appendText(item.getContent());
            } else if (item.getState() == 5) {
                binding.printerView.resetText(item.getContent());
            } else {
                binding.printerView.setText(item.getContent());
                binding.printerView.stopPrint();
            }
        }
    }

    public final void bindFeedbackButtons(SuggestSecondaryData data, int position, ItemChatToolsSecondaryBinding binding) {

        // Feedback is live only for states 3 and 5 outside mode 1, the same test that gates
        // onPrintFinished.
        if ((data.getState() == 3 || data.getState() == 5)
                && (data.getMode() != 1)
        ) {
            // 点击的状态需要保持，不能清空或者重置
            if (data.isHasClickDislike() && !data.isHasClickLike()) {
                binding.leftIcon.setImageResource(DrawableRes2.thumbDownSelected);
                binding.rightIcon.setImageResource(DrawableRes2.thumbUpDefault);
            } else if (!data.isHasClickDislike() && data.isHasClickLike()) {
                binding.leftIcon.setImageResource(DrawableRes2.thumbDownDefault);
                binding.rightIcon.setImageResource(DrawableRes2.thumbUpSelected);
            } else if (data.isHasClickDislike() && data.isHasClickLike()) {
                binding.leftIcon.setImageResource(DrawableRes2.thumbDownSelected);
                binding.rightIcon.setImageResource(DrawableRes2.thumbUpSelected);
            } else {
                binding.leftIcon.setImageResource(DrawableRes2.thumbDownNeutral);
                binding.rightIcon.setImageResource(DrawableRes2.thumbUpNeutral);
            }

            // The start panel handles thumb-down and the end panel thumb-up; both handlers capture
            // data, binding and position from this bind.
            binding.startPanel.setOnClickListener(v -> {
                onDislikeClicked(data,binding,position,v);
            });

            binding.endPanel.setOnClickListener(v -> {
                onLikeClicked(data,binding,position,v);
            });
        } else {
            binding.leftIcon.setImageResource(DrawableRes2.thumbDownDefault);
            binding.rightIcon.setImageResource(DrawableRes2.thumbUpDefault);

            // 将事件进行移除
            binding.leftIcon.setOnClickListener(null);
            binding.rightIcon.setOnClickListener(null);
        }
    }

    private void onLikeClicked(SuggestSecondaryData data, ItemChatToolsSecondaryBinding binding, int position, View v) {
        // Only the first vote counts: once either flag is set, both handlers do nothing. For
        // example, a like followed by a dislike leaves hasClickLike true and sends only onLike.
        if (listener != null && !data.isHasClickDislike() && !data.isHasClickLike()) {
            data.setHasClickLike(true);
            binding.rightIcon.setImageResource(DrawableRes2.thumbUpSelected);
            binding.leftIcon.setImageResource(DrawableRes2.thumbDownDefault);
            listener.onLike(position);
        }
    }

    private void onDislikeClicked(SuggestSecondaryData data, ItemChatToolsSecondaryBinding binding, int position, View v) {
        if (listener != null && !data.isHasClickDislike() && !data.isHasClickLike()) {
            data.setHasClickDislike(true);
            binding.leftIcon.setImageResource(DrawableRes2.thumbDownSelected);
            binding.rightIcon.setImageResource(DrawableRes2.thumbUpDefault);
            listener.onDislike(position);
        }
    }

}
