/*
 * Adds a fixed gap on the right of each item, but only when the list uses a GridLayoutManager.
 * With spacing 8, every grid cell gets 8 pixels on its right; other layout managers keep the zero
 * offsets set by the superclass call.
 */
package pcg.talkbackplus.shortcut.market;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    public int spacing;

    public SpacesItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if(parent.getLayoutManager() instanceof GridLayoutManager){
            outRect.right = spacing;
        }
    }
}
