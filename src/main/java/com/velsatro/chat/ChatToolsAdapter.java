/*
 * Renders each row of a chat suggestion list in one of two forms, chosen in convert. A row that
 * has secondary entries shows a nested list driven by ChatToolsSecondaryAdapter, with a status
 * icon over it. Any other row shows a StreamPrinterView whose text and icon follow the row's
 * numeric state through bindContent. Clicks and print completions go to the ChatToolsListener
 * together with the row position, and each call first checks that a listener is set. Rows are
 * bound again when they reattach, so changes made while a row was off screen appear without a
 * notify call.
 */
package com.velsatro.chat;

import app.resources.DrawableRes2;

import app.resources.LayoutRes2;

import android.graphics.Color;
import android.graphics.Outline;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.velsatro.base.QuickAdapter;
import com.velsatro.widget.StreamPrinterView;
import com.velsatro.chat.adapter.ChatToolsSecondaryAdapter;
import com.velsatro.chat.databinding.RecycleItemChatToolsBinding;
import com.velsatro.chat.model.SuggestData;
import com.velsatro.chat.model.SuggestSecondaryData;

import app.util.DeviceUtils;

import java.util.List;

public class ChatToolsAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    /**
     * May be null, so every path that calls the listener checks it first.
     */
    public ChatToolsListener listener;

    /**
     * Computes a minimum row height once views are measured: label height plus header height plus
     * 24dp. For example, 40px + 60px + 48px (24dp at density 2) gives 148px. The -1 height is
     * MATCH_PARENT, so secondLayout fills whatever height firstLayout ends up with.
     */
    public static void updateItemHeight(RecycleItemChatToolsBinding binding) {
        int height = binding.secondText.getMeasuredHeight() + binding.firstRelativeLayout.getMeasuredHeight() + DeviceUtils.dip2px(binding.getRoot().getContext(), 24.0f);
        binding.secondLayout.getLayoutParams().height = -1;
        binding.firstLayout.setMinimumHeight(height);
        binding.firstLayout.requestLayout();
    }

    public interface ChatToolsListener {
        void onItemClickListener(SuggestData suggestData, String text);

        void onPrimaryAction(int position);

        void onSubItemClick(int position, int subPosition);

        void onSubItemEdit(int position, int subPosition);

        void onExpand(int position);

        void onCollapse(int position);

        void onRetry(int position);

        void onRefresh(int position);

    }

    @Override
    public int getLayoutId(int viewType) {
        // The same layout is used for every view type.
        return LayoutRes2.recycleItemChatTools;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a view holder is only handed back to the position
        // that created it, and the tag check in bindPrimary mostly sees the same suggest id again.
        return position;
    }

    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        // The binding is built again from the holder's view on every call, which is how the
        // reattach path can rebind an existing holder.
        RecycleItemChatToolsBinding binding = RecycleItemChatToolsBinding.bind(holder.itemView);
        SuggestData data = (SuggestData) item.getData();

        binding.secondText.setClipToOutline(true);
        // Rounds the label's corners with a 10dp radius, taken from the view's current size each
        // time the outline is asked for.
        binding.secondText.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DeviceUtils.dip2px(view.getContext(), 10.0F));
            }
        });
        // Blank style, label text colour and label colour fall back to fixed defaults. A non-blank
        // colour string that Color.parseColor cannot read throws IllegalArgumentException here.
        binding.secondText.setText(TextUtils.isEmpty(data.getStyle()) ? "回复" : data.getStyle().trim());
        binding.secondText.setTextColor(Color.parseColor(TextUtils.isEmpty(data.getLabelTextColor()) ? "#AAAAAA" : data.getLabelTextColor()));
        binding.secondText.setBackgroundColor(Color.parseColor(TextUtils.isEmpty(data.getLabelColor()) ? "#EEEEEE" : data.getLabelColor()));

        if (TextUtils.isEmpty(data.getInputContent())) {
            binding.firstText.setVisibility(View.GONE);
        } else {
            binding.firstText.setText(data.getInputContent());
            binding.firstText.setVisibility(View.VISIBLE);
        }

        // A non-empty secondary list takes the nested-list form; a null or empty list takes the
        // streaming form.
        if (data.getSecondaryData() != null && data.getSecondaryData().size() > 0) {
            bindSecondary(position, binding, data);
        } else {
            bindPrimary(position, binding, data);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull VH holder) {
        super.onViewAttachedToWindow(holder);
        // Every row except a streaming one in state 1 is rebound each time it reattaches, so state
        // that changed while it was off screen shows up without a notify call.
        ListItemModel item = getItemData(holder.getAbsoluteAdapterPosition());
        SuggestData data = (SuggestData) item.getData();
        // A live stream is left alone because rebinding would reach bindContent, and state 1 there
        // calls startPrinting again.
        boolean streaming = data.getState() == 1 && !data.isHistory()
                && (data.getSecondaryData() == null || data.getSecondaryData().isEmpty());
        if (!streaming) {
            convert(holder, item, holder.getAbsoluteAdapterPosition());
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull VH holder) {
        super.onViewDetachedFromWindow(holder);
        // Running recycle cleanup on detach means the next attach starts from a rebind, not from
        // leftover view state.
        onViewRecycled(holder);
    }

    public void setListener(ChatToolsListener listener) {
        this.listener = listener;
    }

    /**
     * True only when every entry is in state 3 or 5. An empty list also gives true, and a null
     * list throws, which is why callers pass a list already known to be non-null.
     */
    public final boolean allSecondaryDone(List<SuggestSecondaryData> data) {
        for (SuggestSecondaryData secondaryData : data) {
            if (secondaryData.getState() != 3 && secondaryData.getState() != 5) {
                return false;
            }
        }
        return true;
    }

    public final void bindSecondary(int position, RecycleItemChatToolsBinding binding, SuggestData data) {
        binding.firstRelativeLayout.setVisibility(View.VISIBLE);
        binding.thirdLayout.setVisibility(View.GONE);
        binding.recyclerView.setVisibility(View.VISIBLE);
        binding.secondRelativeLayout.setVisibility(View.GONE);

        // Posted so the height is computed after layout, when getMeasuredHeight holds real values
        // and not zero.
        binding.firstRelativeLayout.post(() -> updateItemHeight(binding));
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(binding.recyclerView.getContext()));
        // A new adapter is created on every bind, so its callbacks capture this bind's position
        // and data and never a recycled row's.
        ChatToolsSecondaryAdapter adapter = new ChatToolsSecondaryAdapter();
        adapter.setListener(new ChatToolsSecondaryAdapter.SecondaryFeedbackListener() {
            @Override
            public void onLike(int subPosition) {
                if (listener != null) {
                    listener.onSubItemClick(position, subPosition);
                }
            }

            @Override
            public void onDislike(int subPosition) {
                if (listener != null) {
                    listener.onSubItemEdit(position, subPosition);
                }
            }

            @Override
            public void onPrintFinished(int subPosition, String printText) {
                if (listener != null) {
                    // The copy carries the sub-entry's index and the text it printed, and the
                    // parent's other fields travel with it.
                    SuggestData copy = copySuggestData(subPosition, printText, data);
                    listener.onItemClickListener(copy, printText);
                }
            }
        });
        adapter.setData(data.getSecondaryData());
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setNestedScrollingEnabled(false);
        // The header icon shows done only when every secondary entry is in state 3 or 5; otherwise
        // it shows loading.
        if (allSecondaryDone(data.getSecondaryData())) {
            binding.firstImage.setImageResource(DrawableRes2.icDone);
        } else {
            binding.firstImage.setImageResource(DrawableRes2.icLoading);
        }
        binding.firstRelativeLayout.setOnClickListener(view -> onExpandClick(data, position, view));
    }

    public final void bindPrimary(int position, RecycleItemChatToolsBinding binding, SuggestData data) {
        binding.firstRelativeLayout.setVisibility(View.GONE);
        binding.thirdLayout.setVisibility(View.VISIBLE);
        binding.recyclerView.setVisibility(View.GONE);
        binding.secondRelativeLayout.setVisibility(View.VISIBLE);

        // Mode 1 text is drawn in the lighter grey.
        if (data.getMode() == 1) {
            binding.streamPrinterView.setTextColor(Color.parseColor("#AAAAAA"));
        } else {
            binding.streamPrinterView.setTextColor(Color.parseColor("#383737"));
        }
        // The printer view's tag holds the suggest id it last showed. A null tag or the same id
        // runs the full path. A different id means the view is now showing another suggestion, so
        // it jumps straight to the full text and stops printing.
        if (binding.streamPrinterView.getTag() == null || binding.streamPrinterView.getTag().equals(data.getSuggestId())) {
            if (data.isHistory()) {
                binding.streamPrinterView.setText(data.getSuggestContent());
                binding.streamPrinterView.stopPrinting();
                binding.secondImage.setImageResource(DrawableRes2.icDone);
            } else {
                // bindContent is posted and runs after this bind returns, so it reads the row's
                // state as it stands at that moment.
                binding.streamPrinterView.post(() -> bindContent(data, binding));
            }
        } else {
            binding.streamPrinterView.showFullText(data.getSuggestContent());
            binding.streamPrinterView.stopPrinting();
        }
        binding.streamPrinterView.setTag(data.getSuggestId());

        // secondRelativeLayout
        if (data.isHistory()) {
            binding.secondRelativeLayout.setOnClickListener((view) -> onHistoryClick(position, view));
        } else if (data.getState() == 1 || data.getState() == 2 || data.getState() == 4) {
            binding.secondRelativeLayout.setOnClickListener((view) -> onPrimaryClick(position, view));
        } else if (data.getState() == 5) {
            binding.secondRelativeLayout.setOnClickListener((view) -> onRetryClick(position, view));
        } else {
            binding.secondRelativeLayout.setOnClickListener((view) -> onRefreshClick(data, position, view));
        }

        binding.streamPrinterView.setPrinterListener(new StreamPrinterView.PrinterListener() {
            @Override
            public void onPrintEnd() {
                // Completion is reported only for rows not in mode 1 whose state is 3 or 5 when
                // printing ends. The check reads data at that moment, not at bind time.
                if (listener != null && data.getMode() != 1 && (data.getState() == 3 || data.getState() == 5)) {
                    listener.onItemClickListener(data, data.getSuggestContent());
                }
            }
        });
    }


    private void onPrimaryClick(int position, View view) {
        if (listener != null) {
            listener.onPrimaryAction(position);
        }
    }

    /**
     * All entries done sends onExpand; any entry still in progress sends onCollapse.
     */
    private void onExpandClick(SuggestData data, int position, View view) {
        if (listener != null) {
            if (allSecondaryDone(data.getSecondaryData())) {
                listener.onExpand(position);
            } else {
                listener.onCollapse(position);
            }
        }
    }

    private void onHistoryClick(int position, View view) {
        if (listener != null) {
            listener.onRetry(position);
        }
    }

    private void onRetryClick(int position, View view) {
        if (listener != null) {
            listener.onRetry(position);
        }
    }

    /**
     * This matches bindContent, which shows the refresh icon when the count is above 1 and the
     * done icon otherwise.
     */
    private void onRefreshClick(SuggestData data, int position, View view) {
        if (listener != null) {
            if (data.getCount() > 1) {
                listener.onRefresh(position);
            } else {
                listener.onRetry(position);
            }
        }
    }

    /**
     * Maps state to display. 1 streams appendContent with the loading icon. 2 only sets loading
     * and leaves the text as it is. 3 and 5 show the full text at once. 4 clears the view and
     * reprints the whole content. Any other state sets plain text and stops printing. In 3 and the
     * fallback state, a count above 1 picks the refresh icon; for example, count 2 gives refresh
     * and count 1 gives done.
     */
    public static void bindContent(SuggestData data, RecycleItemChatToolsBinding binding) {
        if (data.getState() == 1) {
            binding.streamPrinterView.startPrinting(data.getAppendContent());
            binding.secondImage.setImageResource(DrawableRes2.icLoading);
        } else if (data.getState() == 2) {
            binding.secondImage.setImageResource(DrawableRes2.icLoading);
        } else if (data.getState() == 3) {
            binding.streamPrinterView.showFullText(data.getSuggestContent());
            if (data.getCount() > 1) {
                binding.secondImage.setImageResource(DrawableRes2.icRefresh);
            } else {
                binding.secondImage.setImageResource(DrawableRes2.icDone);
            }
        } else if (data.getState() == 4) {
            binding.streamPrinterView.showFullText("");
            binding.streamPrinterView.startPrinting(data.getSuggestContent());
            binding.secondImage.setImageResource(DrawableRes2.icLoading);
        } else if (data.getState() == 5) {
            binding.streamPrinterView.showFullText(data.getSuggestContent());
            binding.secondImage.setImageResource(DrawableRes2.icDone);
        } else {
            binding.streamPrinterView.setText(data.getSuggestContent());
            binding.streamPrinterView.stopPrinting();
            if (data.getCount() > 1) {
                binding.secondImage.setImageResource(DrawableRes2.icRefresh);
            } else {
                binding.secondImage.setImageResource(DrawableRes2.icDone);
            }
        }
    }

    /**
     * Builds a new SuggestData whose index is the sub-entry position and whose content is the
     * printed text, not the parent's content. Fields not set here keep whatever a new SuggestData
     * starts with.
     */
    public final SuggestData copySuggestData(int position, String printText, SuggestData data) {
        SuggestData d = new SuggestData();
        d.setSuggestContent(printText);
        d.setSuggestId(data.getSuggestId());
        d.setIndex(position);
        d.setStyle(data.getStyle());
        d.setType(data.getType());
        d.setCount(data.getCount());
        d.setDepth(data.getDepth());
        return d;
    }

}
