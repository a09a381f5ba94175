/*
 * Binds recommended skills into list rows. Each row shows a title, an icon and, for app-search
 * menu shortcuts only, a shortcut tag, with an optional per-position left margin. A click hands
 * the row's data to itemClickListener as an AtomicService.
 */
package pcg.talkbackplus.directive;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringRes;

import com.google.android.accessibility.talkback.databinding.RecycleItemRecommendAppBinding;
import com.velsatro.QuickAdapter;

import com.velsatro.db.model.MenuShortcut;
import java.util.function.ToIntFunction;

import app.util.DeviceUtils;

import pcg.talkbackplus.skill.MenuShortcutSkill;
import pcg.talkbackplus.skill.OpenAppSkill;

import scanner.ui.IconBinder;

import app.skill.AtomicService;
import app.skill.DisplayInfo;

public class RecommendAppAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    public ItemAction<AtomicService> itemClickListener;

    /**
     * Called with the row position; a negative result keeps the row's current layout params.
     */
    public ToIntFunction<Integer> marginProvider;

    @Override
    public int getLayoutId(int type) {
        return StringRes.recycle_item_recommend_app;
    }

    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        RecycleItemRecommendAppBinding binding = RecycleItemRecommendAppBinding.bind(holder.itemView);
        // Rows are recycled, so the tag is hidden first and only bindMenuShortcut shows it again.
        binding.shortcutTag.setVisibility(View.GONE);
        // a non-negative value from the provider becomes the item's left margin
        if (marginProvider != null) {
            // Any margin from the provider also fixes the row width at 50 dp with wrapping height.
            // A recycled row keeps those params when a later call returns negative, and exceptions
            // from the provider are swallowed.
            try {
                int margin = marginProvider.applyAsInt(position);
                if (margin >= 0) {
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(DeviceUtils.dpToPx(holder.itemView.getContext(), 50), RecyclerView.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = margin;
                    binding.getRoot().setLayoutParams(params);
                }
            }
            catch (Exception ignored) {}
        }
        // Menu shortcuts in other categories and OpenAppSkill items show just their display text;
        // other data types leave the title as it was bound before.
        if (item.getData() instanceof MenuShortcutSkill) {
            MenuShortcutSkill skill = (MenuShortcutSkill) item.getData();
            if (skill.getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
                bindMenuShortcut(binding, skill, position);
            }
            else {
                binding.title.setText(skill.getDisplayText());
            }
        }
        else if (item.getData() instanceof OpenAppSkill) {
            bindOpenApp(binding, (OpenAppSkill) item.getData(), position);
        }

        // Cleared so a recycled row does not show the previous icon when the data carries no
        // DisplayInfo.
        binding.icon.setImageDrawable(null);
        if (item.getData() instanceof DisplayInfo) {
            IconBinder.applyIconSettings(binding.icon, (DisplayInfo) item.getData());
        }
        binding.getRoot().setOnClickListener((v) -> onItemClick(item, position, v));
    }

    public final void bindMenuShortcut(RecycleItemRecommendAppBinding binding, MenuShortcutSkill item, int position) {
        binding.shortcutTag.setVisibility(View.VISIBLE);
        binding.title.setText(item.getDisplayText());
    }

    public final void bindOpenApp(RecycleItemRecommendAppBinding binding, OpenAppSkill item, int position) {
        binding.shortcutTag.setVisibility(View.GONE);
        binding.title.setText(item.getDisplayText());
    }

    private void onItemClick(ListItemModel item, int position, View v) {
        if (itemClickListener != null) {
            // The cast assumes every item's data is an AtomicService; other data fails here on
            // click.
            itemClickListener.onItemAction((AtomicService) item.getData(), position);
        }
    }

    public void setItemClickListener(ItemAction<AtomicService> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setMarginProvider(ToIntFunction<Integer> marginProvider) {
        this.marginProvider = marginProvider;
    }
}
