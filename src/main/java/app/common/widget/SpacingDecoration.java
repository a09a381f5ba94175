package app.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Keeps every row of a list inside the given padding (written from SettingFragment). */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    public final Rect padding = new Rect();

    public SpacingDecoration(Context context) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(padding);
    }
}
