/*
 * Gives each RecyclerView item the same right and bottom gap. The two public fields are read on
 * every getItemOffsets call, so new values apply the next time offsets are computed.
 */
package com.velsatro;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridLayoutItemRBDecoration extends RecyclerView.ItemDecoration {

    public int spaceRight;
    public int spaceBottom;

    public GridLayoutItemRBDecoration(int spaceRight, int spaceBottom) {
        this.spaceRight = spaceRight;
        this.spaceBottom = spaceBottom;
    }

    /**
     * 设置子条目的间隔
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View itemView, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.right = spaceRight;
        outRect.bottom = spaceBottom;
    }
}
