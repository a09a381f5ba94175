/*
 * A RecyclerView holding one settings card. getGroupKey returns the parent key of the card's first
 * row when its adapter is a PreferenceCardAdapter, and null otherwise.
 */
package pcg.talkbackplus.setting.dashboard;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 设置卡片视图，用于展示设置项的卡片
 */
public class PreferenceCardView extends RecyclerView {

    public PreferenceCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public String getGroupKey() {
        if (getAdapter() instanceof PreferenceCardAdapter) {
            return ((PreferenceCardAdapter) getAdapter()).getFirstParentKey();
        }
        return null;
    }
}
