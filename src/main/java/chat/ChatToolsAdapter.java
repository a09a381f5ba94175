package chat;

import android.graphics.Color;
import android.graphics.Outline;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import res.R;

import app.util.DeviceUtils;

import chat.adapter.ChatToolsSecondaryAdapter;
import chat.model.SuggestData;
import chat.model.SuggestSecondaryData;

import com.google.android.accessibility.talkback.databinding.RecycleItemChatToolsBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.widget.StreamPrinterView;

import java.util.List;

/**
 * Each row shows either a list of secondary suggestions or one primary suggestion that may be
 * streamed in; states 1, 2 and 4 are in progress and 3 and 5 are finished.
 */
public class ChatToolsAdapter extends QuickAdapter<ChatToolsAdapter.SuggestItem> {
    public SuggestActionListener listener;

    /** A row, whose data is the suggestion it shows. */
    public static class SuggestItem extends ListItemModel {
        public SuggestItem(String key, String text) {
            super(key, text);
        }

        @Override
        public SuggestData getData() {
            return (SuggestData) super.getData();
        }

        @Override
        public SuggestItem setData(Object data) {
            super.setData(data);
            return this;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public void setListener(SuggestActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId(int i) {
        return R.layout.recycle_item_chat_tools;
    }

    /**
     * Ready means every entry is in state 3 or 5; an empty list counts as ready.
     */
    public final boolean allSecondaryReady(List<SuggestSecondaryData> secondaryData) {
        for (SuggestSecondaryData secondaryDatum : secondaryData) {
            if (secondaryDatum.getState() != 3 && secondaryDatum.getState() != 5) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void convert(VH vh, SuggestItem data, int position) {
        RecycleItemChatToolsBinding mBinding = RecycleItemChatToolsBinding.bind(vh.itemView);
        SuggestData suggestData = (SuggestData) data.getData();

        mBinding.secondText.setClipToOutline(true);
        // A new outline provider is set on every bind to round the label corners by 10 dp.
        mBinding.secondText.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        DeviceUtils.dpToPx(view.getContext(), 10.0F));
            }
        });

        mBinding.secondText.setText(TextUtils.isEmpty(suggestData.getStyle())
                ? "回复" : suggestData.getStyle().trim());
        // Color.parseColor throws on a malformed colour string, so the label colours must be valid
        // hex.
        mBinding.secondText.setTextColor(Color.parseColor(TextUtils.isEmpty(suggestData.getLabelTextColor())
                ? "#AAAAAA" : suggestData.getLabelTextColor()));
        mBinding.secondText.setBackgroundColor(Color.parseColor(TextUtils.isEmpty(suggestData.getLabelColor())
                ? "#EEEEEE" : suggestData.getLabelColor()));

        if (TextUtils.isEmpty(suggestData.getInputContent())) {
            mBinding.firstText.setVisibility(View.GONE);
        } else {
            mBinding.firstText.setText(suggestData.getInputContent());
            mBinding.firstText.setVisibility(View.VISIBLE);
        }

        // Rows with a non-empty secondary list take the secondary layout; others take the primary
        // one.
        if (suggestData.getSecondaryData() != null && suggestData.getSecondaryData().size() > 0) {
            bindSecondary(position, mBinding, suggestData);
        } else {
            bindPrimary(position, mBinding, suggestData);
        }
    }

    public final void bindSecondary(int position, RecycleItemChatToolsBinding mBinding, SuggestData suggestData) {
        mBinding.firstRelativeLayout.setVisibility(View.VISIBLE);
        mBinding.thirdLayout.setVisibility(View.GONE);
        mBinding.recyclerView.setVisibility(View.VISIBLE);
        mBinding.secondRelativeLayout.setVisibility(View.GONE);
        // Posted so measured heights exist when adjustItemHeight reads them.
        mBinding.firstRelativeLayout.post(() -> adjustItemHeight(mBinding));

        mBinding.recyclerView.setLayoutManager(new LinearLayoutManager(mBinding.recyclerView.getContext()));
        ChatToolsSecondaryAdapter secondaryAdapter = new ChatToolsSecondaryAdapter();
        secondaryAdapter.setListener(new ChatToolsSecondaryAdapter.SecondaryActionListener() {
            @Override
            public void onLike(int secondPosition) {
                if (listener != null) {
                    listener.onSecondarySelected(position, secondPosition);
                }
            }

            @Override
            public void onDislike(int secondPosition) {
                if (listener != null) {
                    listener.onSecondaryAction(position, secondPosition);
                }
            }

            @Override
            public void onPrintCompleted(int secondPosition, String suggestContent) {
                if (listener != null) {
                    SuggestData newSuggestData = createSuggestData(secondPosition, suggestContent, suggestData);
                    // The finished secondary text is wrapped in a copy carrying the parent's id,
                    // style, type, count and depth, with the secondary index.
                    listener.onItemClickListener(newSuggestData, suggestContent);
                }
            }
        });

        secondaryAdapter.setData(suggestData.getSecondaryData());
        mBinding.recyclerView.setAdapter(secondaryAdapter);
        mBinding.recyclerView.setNestedScrollingEnabled(false);
        if (allSecondaryReady(suggestData.getSecondaryData())) {
            mBinding.firstImage.setImageResource(R.drawable.icon_6);
        } else {
            mBinding.firstImage.setImageResource(R.drawable.icon_9);
        }
        // The same readiness test picks both the icon and whether a tap collapses or expands.
        mBinding.firstRelativeLayout.setOnClickListener(v -> onSecondaryToggle(suggestData, position, v));
    }

    public final void bindPrimary(int position, RecycleItemChatToolsBinding mBinding, SuggestData suggestData) {
        mBinding.firstRelativeLayout.setVisibility(View.GONE);
        mBinding.thirdLayout.setVisibility(View.VISIBLE);
        mBinding.recyclerView.setVisibility(View.GONE);
        mBinding.secondRelativeLayout.setVisibility(View.VISIBLE);

        if (suggestData.getMode() == 1) {
            mBinding.streamPrinterView.setTextColor(Color.parseColor("#AAAAAA"));
        } else {
            mBinding.streamPrinterView.setTextColor(Color.parseColor("#383737"));
        }
        // The view is reused for another suggestion when its tag holds a different id
        if (mBinding.streamPrinterView.getTag() == null || mBinding.streamPrinterView.getTag().equals(suggestData.getSuggestId())) {
            if (suggestData.isHistory()) {
                mBinding.streamPrinterView.setText(suggestData.getSuggestContent());
                mBinding.streamPrinterView.hideImageView();
                mBinding.secondImage.setImageResource(R.drawable.icon_6);
            } else {
                // Posted so streaming starts after the view is laid out.
                mBinding.streamPrinterView.post(() -> bindSuggestContent(suggestData, mBinding));
            }
        } else {
            mBinding.streamPrinterView.resetAndSetText(suggestData.getSuggestContent());
            mBinding.streamPrinterView.hideImageView();
        }
        // The tag is written after the check so the next bind can tell whether the id changed.
        mBinding.streamPrinterView.setTag(suggestData.getSuggestId());
        // History wins over state; states 1, 2 and 4 retry and state 5 acts as a primary click.
        if (suggestData.isHistory()) {
            mBinding.secondRelativeLayout.setOnClickListener(v -> onHistoryClick(position, v));
        } else if (suggestData.getState() == 1 || suggestData.getState() == 2 || suggestData.getState() == 4) {
            mBinding.secondRelativeLayout.setOnClickListener(v -> onRetryClick(position, v));
        } else if (suggestData.getState() == 5) {
            mBinding.secondRelativeLayout.setOnClickListener(v -> onStateFiveClick(position, v));
        } else {
            mBinding.secondRelativeLayout.setOnClickListener(v -> onSuggestClick(suggestData, position, v));
        }
        mBinding.streamPrinterView.setPrinterListener(new StreamPrinterView.PrinterListener() {
            @Override
            public void onClick() {
                // Tapping the printer passes the content on only for finished suggestions (state 3
                // or 5) not in mode 1.
                if (listener != null && suggestData.getMode() != 1 && (suggestData.getState() == 3 || suggestData.getState() == 5)) {
                    listener.onItemClickListener(suggestData, suggestData.getSuggestContent());
                }
            }
        });
    }

    public final SuggestData createSuggestData(int index, String suggestContent, SuggestData suggestData) {
        SuggestData data = new SuggestData();
        data.setSuggestContent(suggestContent);
        data.setSuggestId(suggestData.getSuggestId());
        data.setIndex(index);
        data.setStyle(suggestData.getStyle());
        data.setType(suggestData.getType());
        data.setCount(suggestData.getCount());
        data.setDepth(suggestData.getDepth());
        return data;
    }

    private void onSecondaryToggle(SuggestData suggestData, int position, View view) {
        if (listener != null) {
            if (allSecondaryReady(suggestData.getSecondaryData())) {
                listener.onCollapse(position);
            } else {
                listener.onExpand(position);
            }
        }
    }

    /**
     * Example: a 40 px label, 100 px header and 24 dp at 3x density (72 px) give a minimum height
     * of 212 px.
     */
    private static void adjustItemHeight(RecycleItemChatToolsBinding mBinding) {
        int secondaryTextHeight = mBinding.secondText.getMeasuredHeight();
        int secondaryRelativeLayoutHeight = mBinding.firstRelativeLayout.getMeasuredHeight();
        int additionalHeight = DeviceUtils.dpToPx(mBinding.getRoot().getContext(), 24.0F);
        int totalHeight = secondaryTextHeight + secondaryRelativeLayoutHeight + additionalHeight;
        mBinding.secondLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        mBinding.firstLayout.setMinimumHeight(totalHeight);
        mBinding.firstLayout.requestLayout();
    }

    private static void bindSuggestContent(SuggestData itemData, RecycleItemChatToolsBinding binding) {
        if (itemData.getState() == 1) {
            // State 1 appends only the new chunk; state 4 clears and prints the whole content from
            // the start.
            binding.streamPrinterView.startPrinting(itemData.getAppendContent());
            binding.secondImage.setImageResource(R.drawable.icon_9);
        } else if (itemData.getState() == 2) {
            binding.secondImage.setImageResource(R.drawable.icon_9);
        } else if (itemData.getState() == 3) {
            binding.streamPrinterView.resetAndSetText(itemData.getSuggestContent());
            // A count above 1 shows the multi-choice icon; a tap then goes to onMultiClick.
            if (itemData.getCount() > 1) {
                binding.secondImage.setImageResource(R.drawable.icon_3);
            } else {
                binding.secondImage.setImageResource(R.drawable.icon_6);
            }
        } else if (itemData.getState() == 4) {
            binding.streamPrinterView.resetAndSetText("");
            binding.streamPrinterView.startPrinting(itemData.getSuggestContent());
            binding.secondImage.setImageResource(R.drawable.icon_9);
        } else if (itemData.getState() == 5) {
            binding.streamPrinterView.resetAndSetText(itemData.getSuggestContent());
            binding.secondImage.setImageResource(R.drawable.icon_6);
        } else {
            // Unknown states show the full text without streaming.
            binding.streamPrinterView.setText(itemData.getSuggestContent());
            binding.streamPrinterView.hideImageView();
            if (itemData.getCount() > 1) {
                binding.secondImage.setImageResource(R.drawable.icon_3);
            } else {
                binding.secondImage.setImageResource(R.drawable.icon_6);
            }
        }
    }

    private void onHistoryClick(int position, View view) {
        if (listener != null) {
            listener.onPrimaryClick(position);
        }
    }

    private void onRetryClick(int position, View view) {
        if (listener != null) {
            listener.onRetry(position);
        }
    }

    private void onStateFiveClick(int position, View view) {
        if (listener != null) {
            listener.onPrimaryClick(position);
        }
    }

    private void onSuggestClick(SuggestData itemData, int position, View view) {
        if (listener != null) {
            if (itemData.getCount() > 1) {
                listener.onMultiClick(position);
            } else {
                listener.onPrimaryClick(position);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull VH holder) {
        super.onViewAttachedToWindow(holder);
        // Rebinding on attach refreshes rows whose data changed while off screen; primary rows
        // streaming in state 1 are skipped so an appended chunk is not printed twice.
        SuggestItem item = getItemData(holder.getAbsoluteAdapterPosition());
        if (!item.getData().isHistory() && item.getData().getState() == 1
                && (item.getData().getSecondaryData() == null || item.getData().getSecondaryData().isEmpty())) {
            return;
        }
        convert(holder, item, holder.getAbsoluteAdapterPosition());
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull VH holder) {
        super.onViewDetachedFromWindow(holder);
        // Detached holders are treated as recycled.
        onViewRecycled(holder);
    }

    public interface SuggestActionListener {
        void onSecondaryAction(int position, int secondPosition);

        void onRetry(int position);

        void onSecondarySelected(int position, int secondPosition);

        void onExpand(int position);

        void onCollapse(int position);

        void onPrimaryClick(int position);

        void onMultiClick(int position);

        void onItemClickListener(SuggestData data, String content);
    }
}
