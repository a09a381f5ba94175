/*
 * Shows a string as a wrapping grid of single-character chips that the user can select by tapping
 * or by dragging across them. setSourceText strips whitespace, turns each remaining character into
 * a WordItem, and on its first call builds the Flexbox layout, the adapter and the touch listener;
 * many other methods return early until then. Selection lives in the selected flags of the
 * adapter's list. The touch listener drives toggleItemSelection and the begin, extend and clear
 * drag methods, while setRangeSelected and setSelectedPositions change selection from code. Each
 * of these repaints attached chips through refreshItems and notifies the SelectionListener; the
 * code-driven ones do so only when a flag changed and callBack is true.
 */
package com.velsatro.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.velsatro.QuickAdapter;

import app.resources.DrawableRes2;

import app.util.DeviceUtils;

import util.CollectionUtils;
import util.ListUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SplitWordSelectView extends RecyclerView {
    /**
     * One character of the stripped source text plus its selection flag; the flags in the
     * adapter's list are what every selection method reads and writes.
     */
    public static class WordItem {
        public String text;
        public boolean selected;

        public WordItem(String text) {
            this.text = text;
        }

        public WordItem() {

        }
    }

    /**
     * Builds each chip as a plain TextView in code rather than from a layout resource, and
     * restyles it on every bind from the item's flag and the two tint colors.
     */
    public static class MyAdapter extends QuickAdapter<WordItem> {

        public MyAdapter(List<WordItem> data) {
            super(data);
        }

        @Override
        public void convert(VH holder, WordItem item, int position) {
            if (holder.itemView instanceof TextView) {
                // The holder is marked non-recyclable, so RecyclerView will not put this view back
                // in its pool for reuse.
                holder.setIsRecyclable(false);

                TextView wvCard = (TextView) holder.itemView;

                int padding = DeviceUtils.dpToPx(wvCard.getContext(), 6f);
                wvCard.setPadding(padding, padding, padding, padding);

                wvCard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                wvCard.setTextColor(Color.BLACK);
                wvCard.setBackgroundResource(DrawableRes2.text_background_translucent);

                wvCard.setText(item.text);

                // Selection is shown both as the view's selected state and as a background tint;
                // refreshItems repeats these two steps for chips already on screen, because it
                // changes flags without rebinding.
                wvCard.setSelected(item.selected);
                DrawableCompat.setTint(wvCard.getBackground(), item.selected ? selectedColor : unselectedColor);
            }
        }

        /**
         * Tint for selected chips; setSelectedColor2 replaces it, and the outer view passes its
         * own selectedColor here when it creates the adapter.
         */
        public int selectedColor = Color.parseColor("#BBEADB");

        public int unselectedColor = Color.parseColor("#edecec");


        @Override
        public int getLayoutId(int viewType) {
            return 0;  //没用
        }

        @Override
        public View getLayoutView(ViewGroup viewGroup, int viewType) {
            // RecyclerView assigns an item's layout params only when it adds the view, so the 10dp
            // right and bottom margins are set in a posted task; if the params are still absent or
            // are not Flexbox params, the exception is swallowed and the chip keeps default
            // margins.
            View view = new TextView(viewGroup.getContext());
            view.post(()->{
                try {
                    FlexboxLayoutManager.LayoutParams oldLp = (FlexboxLayoutManager.LayoutParams) view.getLayoutParams();
                    oldLp.rightMargin = DeviceUtils.dpToPx(view.getContext(), 10);
                    oldLp.bottomMargin = DeviceUtils.dpToPx(view.getContext(), 10);
                    view.setLayoutParams(oldLp);
                } catch (Exception ignored) {

                }
            });
            return view;
        }

        public void setSelectedColor2(int selectedColor) {
            this.selectedColor = selectedColor;
        }

        public int getSelectedColor() {
            return selectedColor;
        }

        public int getUnselectedColor() {
            return unselectedColor;
        }
    }

    public final String TAG = "SplitWordSelectView";
    /**
     * Source text with all whitespace removed, so a character index in it is also the adapter
     * position of that character's chip.
     */
    public String text;
    public MyAdapter adapter;
    public FlexboxLayoutManager layoutManager;
    public SelectionListener callback;
    /**
     * Current auto-scroll direction as one of the DIRECTION_ constants; applyScrollDirection
     * compares against it, so repeating the same value does nothing.
     */
    public int scrollDirection;

    public ValueAnimator scrollAnimator;

    public SplitWordSelectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplitWordSelectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Positions are indices into the adapter list, which match character indices in text; the set
     * is empty before setSourceText or when nothing is selected.
     */
    public Set<Integer> getSelectedPositionSet() {
        Set<Integer> positions = CollectionUtils.newSet();
        if (this.adapter != null) {
            List<WordItem> items = this.adapter.getData();
            if (items != null) {
                for (int i = 0; i < items.size(); ++i) {
                    if (items.get(i).selected) {
                        positions.add(i);
                    }
                }
            }
        }
        return positions;
    }

    /**
     * Selected characters are joined in list order with nothing between them, so selecting
     * positions 0 and 2 of "abc" yields "ac".
     */
    public String getSelectedText() {
        StringBuffer sb = new StringBuffer();
        if (this.adapter != null) {
            List<WordItem> items = this.adapter.getData();
            if (items != null) {
                items.forEach(r-> {
                    if (r.selected) {
                        sb.append(r.text);
                    }
                });
            }
        }
        return sb.toString();
    }

    /**
     * Returns the whitespace-stripped text, not the exact string passed to setSourceText.
     */
    public String getText() {
        return text;
    }

    public int getWordCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    public void clearSelection() {
        clearSelection(true);
    }

    public void clearSelection(boolean callBack) {
        setRangeSelected(0, getWordCount(), false, callBack);
    }

    public boolean isAllSelected() {
        // Like the other accessors this returns a default when setSourceText has not run yet.
        if (adapter != null && adapter.getItemCount() > 0) {
          // An empty list gives false here rather than the true that allMatch returns for an empty
          // stream.
          return adapter.getData().stream().allMatch(r-> r.selected);
        }
        return false;
    }

    public void refreshAllItems() {
        if(adapter == null) return;
        refreshItems(0, adapter.getItemCount());
    }

    /**
     * Only chips currently attached are repainted: findViewByPosition returns null for off-screen
     * positions, and those take their state from convert when bound.
     */
    public void refreshItems(int startPosition, int count) {
        if(adapter == null) return;
        for (int i = startPosition; i < startPosition + count; i++) {
            WordItem item = (WordItem) adapter.getItemData(i);
            View child = layoutManager.findViewByPosition(i);
            if (item != null && child instanceof TextView) {
                TextView v = (TextView) child;
                v.setSelected(item.selected);
                DrawableCompat.setTint(v.getBackground(), item.selected ? adapter.getSelectedColor() : adapter.getUnselectedColor());
            }
        }
    }

    public final int DIRECTION_NONE = 0;
    public final int DIRECTION_UP = 1;
    public final int DIRECTION_DOWN = 2;

    /**
     * Starts the shared animator for UP or DOWN and cancels it for anything else. Its 0 to 60
     * values are never read; each update only acts as a tick that scrolls 5 pixels in the current
     * direction, repeating until cancelled.
     */
    public final void applyScrollDirection(int direction) {
        if (scrollDirection != direction) {
            if (scrollAnimator == null) {
                scrollAnimator = ValueAnimator.ofInt(0, 60).setDuration(1000);
                scrollAnimator.setTarget(this);
                scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
                scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (scrollDirection == DIRECTION_UP) {
                            scrollBy(0, -5);
                        } else if (scrollDirection == DIRECTION_DOWN) {
                            scrollBy(0, 5);
                        }
                    }
                });
                scrollAnimator.setInterpolator(new LinearInterpolator());
            }
            if (direction == DIRECTION_UP || direction == DIRECTION_DOWN) {
                scrollAnimator.start();
            } else {
                scrollAnimator.cancel();
            }

            // The update listener reads this field on every tick, so switching from UP to DOWN
            // reverses the scroll without building a new animator.
            scrollDirection = direction;
        }
    }


    /**
     * Item toggled when the drag began; its flag after that toggle decides whether the drag
     * selects or deselects, and null means no drag is active.
     */
    public WordItem anchorItem;
    /**
     * Position where the current drag began, or -1 when none.
     */
    public int dragStartPosition = -1;
    /**
     * Position reached by the previous drag step; it widens the span extendDragSelection rewrites
     * so chips the finger moved back over are cleared.
     */
    public int anchorPosition;
    /**
     * Kept on the view so a color set before setSourceText still reaches the adapter when it is
     * created.
     */
    public int selectedColor = Color.parseColor("#BBEADB");

    /**
     * Flips one chip for a tap, repaints only that position and always notifies the listener.
     */
    public final void toggleItemSelection(int position) {
        if(adapter == null) return;
        WordItem item = (WordItem) adapter.getItemData(position);
        if (item == null) {
            return;
        }
        item.selected = !item.selected;
        refreshItems(position, 1);
        if(callback != null) {
            callback.onSelectionChanged(this);
        }
    }

    /**
     * Toggles the chip under the finger and remembers it as anchorItem, so dragging from an
     * unselected chip selects and dragging from a selected one deselects. If the position has no
     * item, anchorItem becomes null and later extendDragSelection calls do nothing.
     */
    public final void beginDragSelection(int startPosition) {
        if(adapter == null) return;
        WordItem item = (WordItem) adapter.getItemData(startPosition);
        anchorItem = item;
        if (item == null) {
            return;
        }
        item.selected = !item.selected;

        dragStartPosition = startPosition;
        anchorPosition = startPosition;
        refreshItems(startPosition, 1);
        if(callback != null) {
            callback.onSelectionChanged(this);
        }
    }

    /**
     * Rewrites every position between the lowest and highest of the drag start, the previous
     * position and the new one: those between start and new position take the anchor's flag, the
     * rest become unselected. Example: start 5 selecting, previous 8, now 6; the loop covers 5 to
     * 8, leaving 5 and 6 selected and 7 and 8 cleared.
     */
    public final void extendDragSelection(int position) {
        if(adapter == null || anchorItem == null) return;
        int startIndex;
        int endIndex;
        boolean selectValue = anchorItem.selected;
        startIndex = Math.min(dragStartPosition, Math.min(position, anchorPosition));
        endIndex = Math.max(dragStartPosition, Math.max(position, anchorPosition));
        for (int i = startIndex; i <= endIndex; i++) {
            if (position < dragStartPosition) {
                WordItem item = (WordItem) adapter.getItemData(i);
                item.selected = (i >= position && i <= dragStartPosition) && selectValue;
            } else if (position > dragStartPosition) {
                WordItem item = (WordItem) adapter.getItemData(i);
                item.selected = (i >= dragStartPosition && i <= position) && selectValue;
            } else if (position == dragStartPosition) {
                WordItem item = (WordItem) adapter.getItemData(i);
                item.selected = (i == dragStartPosition) && selectValue;
            }
        }

        anchorPosition = position;
        // Repaints the whole rewritten span, including positions that were just cleared.
        refreshItems(startIndex, endIndex - startIndex + 1);
        if(callback != null) {
            callback.onSelectionChanged(this);
        }
    }

    /**
     * Makes extendDragSelection ignore calls until beginDragSelection runs again; anchorPosition
     * is left as is and is reset by that next begin.
     */
    public final void clearDragState() {
        anchorItem = null;
        dragStartPosition = -1;
    }

    public void setSelectedChangeListener(SelectionListener callback) {
        this.callback = callback;
    }

    /**
     * Chips already on screen keep their old tint until they are rebound or repainted through
     * refreshItems.
     */
    public void setSelectedColor(int color) {
        selectedColor = color;
        if(this.adapter != null){
            this.adapter.setSelectedColor2(color);
        }
    }

    /**
     * Only the first occurrence is selected: for text "abcab" and feedback "ab", positions 0 and 1
     * are selected but not 3 and 4. Because text has no whitespace, feedback containing whitespace
     * never matches.
     */
    public void setSelectedText(String feedback) {
        if (text == null || feedback == null) {
            return;
        }
        int start = text.indexOf(feedback);
        if (start > -1) {
            setRangeSelected(start, feedback.length(), true, true);
            post(this::scrollToSelected);
        }
    }

    public void setSourceText(String inputText) {
        // Whitespace is removed before splitting, so spaces and line breaks never become chips.
        text = inputText != null ? inputText.replaceAll("\\s", ""): null;
        List<WordItem> items;
        if (!TextUtils.isEmpty(text)) {
            // Splitting on the empty string gives one element per char, so "ab c" becomes the
            // chips "a", "b" and "c".
            items = ListUtils.toList(text.split("")).stream()
                    .map(WordItem::new).collect(Collectors.toList());
        } else {
            items = ListUtils.newList();
        }

        // The first call builds the layout, adapter and listener once; later calls only swap the
        // list, which drops any selection since new items start unselected.
        if (adapter == null) {
            layoutManager = new FlexboxLayoutManager(getContext());
            layoutManager.setFlexDirection(FlexDirection.ROW);
            layoutManager.setFlexWrap(FlexWrap.WRAP);
            layoutManager.setJustifyContent(JustifyContent.CENTER);
            setLayoutManager(layoutManager);

            adapter = new MyAdapter(items);
            adapter.setSelectedColor2(selectedColor);
            setAdapter(adapter);
            setItemAnimator(null);

            // Returns true only for moves classed as horizontal, keeping RecyclerView from
            // scrolling during a drag selection, and false otherwise so vertical swipes still
            // scroll the list.
            setOnTouchListener(new OnTouchListener() {
                private float downX;
                private float downY;
                private int direction;
                private long downTime;
                private int lastPosition = -1;
                private int startPosition = -1;
                private boolean active;
                private boolean skipNextMove;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            active = true;
                            downTime = System.currentTimeMillis();
                            direction = 0;
                            lastPosition = -1;
                            startPosition = -1;
                            downX = event.getRawX();
                            downY = event.getRawY();
                            skipNextMove = true; // 第一个MOVE事件忽略
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!active) {
                                break;
                            }
                            if (skipNextMove) {
                                skipNextMove = false;
                                break;
                            }
                            // wait for a few milliseconds to determine direction
                            if (direction == 0 && System.currentTimeMillis() - downTime > 50) {
                                float deltaY = Math.abs(event.getRawY() - downY);
                                float deltaX = Math.abs(event.getRawX() - downX);
                                // Classed once per gesture, after about 50 ms: horizontal (1) when
                                // vertical travel is under 3 pixels, or the slope deltaY/deltaX is
                                // under 0.8 with over 3 pixels sideways; otherwise vertical (2).
                                // Example: 20 across and 10 down gives 0.5, a drag selection; 10
                                // across and 20 down gives 2.0, a scroll.
                                if (deltaY < 3 || (deltaX > 3 && deltaY / deltaX < 0.8)) {
                                    direction = 1;
                                } else {
                                    direction = 2;
                                }
                            }
                            if (direction == 1) {
                                // findChildViewUnder expects coordinates relative to this view, so
                                // getX and getY are used here, while raw screen coordinates only
                                // measure travel.
                                View view = findChildViewUnder(event.getX(), event.getY());
                                if (view != null) {
                                    int position = getChildLayoutPosition(view);
                                    // The first chip touched starts the drag; later moves extend
                                    // it only on reaching a different chip, so resting on one chip
                                    // does not rewrite the range again.
                                    if (startPosition < 0) {
                                        startPosition = position;
                                        beginDragSelection(position);
                                    } else if (lastPosition != position) {
                                        extendDragSelection(position);
                                    }
                                    lastPosition = position;
                                }

                                // A 60-pixel band at the bottom or top edge starts auto-scroll
                                // down or up (2 and 1 match DIRECTION_DOWN and DIRECTION_UP);
                                // anywhere else stops it.
                                if (event.getY() > getHeight() - 60) {
                                    applyScrollDirection(2);
                                } else if (event.getY() < 60) {
                                    applyScrollDirection(1);
                                } else {
                                    applyScrollDirection(0);
                                }
                                return true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // A tap is a release or cancel within 150 ms that moved under 10
                            // pixels on both axes; it toggles the chip only if no drag step ran,
                            // since lastPosition stays -1 until one does.
                            if (System.currentTimeMillis() - downTime < 150 &&
                                    Math.abs(downX - event.getRawX()) < 10 &&
                                    Math.abs(downY - event.getRawY()) < 10) {
                                View view = findChildViewUnder(event.getX(), event.getY());
                                if (view != null) {
                                    int position = getChildLayoutPosition(view);
                                    if (lastPosition == -1) {
                                        toggleItemSelection(position);
                                    }
                                }
                            }
                            // Every release or cancel stops auto-scroll and ends the drag, so the
                            // next ACTION_DOWN starts from clean gesture state.
                            applyScrollDirection(DIRECTION_NONE);
                            clearDragState();
                            active = false;
                            lastPosition = -1;
                            startPosition = -1;
                            direction = 0;
                            break;
                    }
                    return false;
                }
            });
        } else {
            adapter.setData(items);
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * scroll to first selected item
     */
    public void scrollToSelected() {
        // Scrolls only when the first selected chip lies outside the visible range; any exception,
        // such as a call before setSourceText while layoutManager is null, is ignored.
        try {
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            for (int i = 0; i < adapter.getItemCount(); ++i) {
                WordItem item = adapter.getItemData(i);
                if (item != null && item.selected) {
                    if (i >= first && i <= last) {
                        break;
                    }
                    scrollToPosition(i);
                    break;
                }
            }
        } catch (Exception ignored) {

        }
    }

    public void selectAll() {
        selectAll(true);
    }

    public void selectAll(boolean callBack) {
        setRangeSelected(0, getWordCount(), true, callBack);
    }

    /**
     * Flips only items whose flag differs and stops there if none did; the listener hears of the
     * change before the range is repainted. Positions go straight to data.get, so the range must
     * lie within the list.
     */
    public final void setRangeSelected(int startPosition, int count, boolean selected, boolean callBack) {
        if (adapter == null) {
            return;
        }
        List<WordItem> data = adapter.getData();
        if (data == null) {
            return;
        }

        boolean changed = false;
        for (int i = startPosition; i < startPosition + count; i++) {
            WordItem item = data.get(i);
            if (item.selected != selected) {
                item.selected = selected;
                changed = true;
            }
        }
        if (changed) {
            if (callback != null && callBack) {
                callback.onSelectionChanged(this);
            }
            refreshItems(startPosition, count);
        }
    }

    /**
     * Positions in the set are selected and every other item is cleared; a null set clears
     * everything, and numbers outside 0 to size - 1 have no effect.
     */
    public void setSelectedPositions(Set<Integer> positions, boolean callBack) {
        if (adapter == null) {
            return;
        }

        List<WordItem> data = adapter.getData();
        if (data == null) {
            return;
        }

        boolean changed = false;
        for (int i = 0; i < data.size(); i++) {
            WordItem item = data.get(i);
            boolean selected = positions != null && positions.contains(i);
            if (item.selected != selected) {
                item.selected = selected;
                changed = true;
            }
        }
        if (changed) {
            if (callback != null && callBack) {
                callback.onSelectionChanged(this);
            }
            refreshAllItems();
        }
    }

    /**
     * Called after selection changes; during a drag it fires on every extend step, even one that
     * left every flag as it was.
     */
    public interface SelectionListener {
        void onSelectionChanged(SplitWordSelectView view);
    }
}
