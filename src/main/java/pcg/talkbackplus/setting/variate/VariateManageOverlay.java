/*
 * Shows a full-screen overlay of variates grouped under collapsible headers, for browsing and
 * managing them or, when launched with a select mode, for picking one and returning it. onCreate
 * reads the launch extras and calls updateView, which sets the labels and rebuilds the rows from
 * the view model through a builder chosen by scope and service type. VariateListAdapter binds
 * header rows (type 1) and variate rows (type 2) and keeps each group's expand state across
 * rebuilds. A touch listener turns sideways drags into a swipe that exposes delete, and short
 * still touches into clicks. Child overlays report back through onResult, which refreshes the
 * list.
 */
package pcg.talkbackplus.setting.variate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes2;

import com.google.android.accessibility.talkback.databinding.OverlayVariateManageBinding;
import com.google.android.accessibility.talkback.databinding.RecycleItemVariateBinding;
import com.google.android.accessibility.talkback.databinding.RecycleItemVariateGroupBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.rpa.variate.Variate;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import app.util.DeviceUtils;

import util.ListUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import chat.WindowCutoutHelper;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.LifecycleOverlay;
import com.velsatro.base.overlay.ResultListener;

import app.model.BaseVariate;

/**
 * Overlay state is filled once from the intent in onCreate. mInSelectMode is the only field the
 * user can flip afterwards, through the two toggle labels that updateView sets up.
 */
public class VariateManageOverlay extends LifecycleOverlay {
    /**
     * Each row is a ListItemModel whose type picks the layout: 1 for a group header, 2 for a
     * variate row. A variate row belongs to the header whose key equals its group key and has to
     * follow that header directly, because toggleGroupExpand only scans forward from the header to
     * find its rows.
     */
    public static class VariateListAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

        public ItemActionListener actionListener;
        /**
         * 0 means plain management: dividers shown, no radio button, and every row at full
         * opacity. 1 shows a radio button per row with that row's checked and enabled flags. Any
         * other nonzero value hides both radio and divider but still dims disabled rows.
         */
        public int selectMode = 0;
        /**
         * Maps a group key to its expanded flag. It outlives setData calls, so a header the user
         * toggled keeps its state when the list is rebuilt. A key that is absent counts as
         * collapsed.
         */
        public Map<String, Boolean> expandedGroups = new ArrayMap<>();

        @Override
        public void convert(VH holder, ListItemModel model, int position) {
            // getItemViewType reads the model's own type, so a model whose type is neither 1 nor 2
            // is left unbound, even though getLayoutId gives it the variate layout.
            if (getItemViewType(position) == 1) {
                bindGroupItem(holder, model, position);
            } else if (getItemViewType(position) == 2) {
                bindVariateItem(holder, model, position);
            }
        }

        public final void bindGroupItem(VH holder, ListItemModel model, int position) {
            RecycleItemVariateGroupBinding binding = RecycleItemVariateGroupBinding.bind(holder.itemView);
            ViewGroup.LayoutParams layoutParams = binding.getRoot().getLayoutParams();
            // A header built with visible set to false collapses to zero height as well as going
            // GONE; the global-only list hides its single header this way. -2 is
            // ViewGroup.LayoutParams.WRAP_CONTENT.
            if (model.isVisible()) {
                layoutParams.height = -2;
                binding.getRoot().setVisibility(View.VISIBLE);
            } else {
                layoutParams.height = 0;
                binding.getRoot().setVisibility(View.GONE);
            }
            binding.getRoot().setLayoutParams(layoutParams);

            binding.text.setText(model.getText());
            // The header text is marked selected exactly when its group is expanded; a missing key
            // reads as not selected.
            binding.text.setSelected(expandedGroups.containsKey(model.getKey()) && expandedGroups.get(model.getKey()));
            // The position captured here is the one at bind time. The click flips the group and
            // refreshes this header together with the rows that follow it.
            binding.text.setOnClickListener(v -> {
                toggleGroupExpand(model, position, v);
            });
        }

        public final void bindVariateItem(VH holder, ListItemModel model, int position) {
            RecycleItemVariateBinding binding = RecycleItemVariateBinding.bind(holder.itemView);

            // The radio is hidden first on every bind because holders are recycled. Only select
            // mode 1 brings it back, with this row's checked and enabled flags.
            binding.radioButton.setVisibility(View.GONE);
            if (selectMode == 1) {
                binding.radioButton.setVisibility(View.VISIBLE);
                binding.radioButton.setChecked(model.isChecked());
                binding.radioButton.setEnabled(model.isEnabled());
            }

            binding.divider.setVisibility(selectMode == 0 ? View.VISIBLE : View.GONE);
            // Outside select mode every row counts as enabled, so the enabled flags set by the
            // list builders only take effect while selecting.
            boolean enabled = selectMode == 0 || model.isEnabled();
            // A row shows only when its group key is present in expandedGroups and maps to true,
            // so a row with no group key is always collapsed. Collapsed rows get zero height and
            // GONE; expanded rows get a fixed 43 dp.
            boolean expand = model.getGroupKey() != null && expandedGroups.containsKey(model.getGroupKey())
                    && expandedGroups.get(model.getGroupKey());
            ViewGroup.LayoutParams layoutParams = binding.getRoot().getLayoutParams();
            if (layoutParams != null) {
                binding.getRoot().setVisibility(expand ? View.VISIBLE : View.GONE);
                layoutParams.height = expand ? DeviceUtils.dpToPx(binding.getRoot().getContext(), 43) : 0;
                binding.getRoot().setLayoutParams(layoutParams);
            }

            binding.stateText.setText(model.getText());
            Object data = model.getData();
            if (data instanceof BaseVariate) {
                BaseVariate variate = (BaseVariate) data;
                binding.summaryText.setText(Variate.getTypeLabel(variate.getType()));
                bindValueText(binding, variate);
            }

            // Rebinding clears any swipe offset, so a recycled holder, or a row refreshed by
            // notifyItemRangeChanged, always comes back closed. resetOtherItemState relies on
            // this, because it only closes holders that are currently on screen.
            binding.contentLayout.setTranslationX(0);
            binding.optionsLayout.setTranslationX(0);

            if (enabled) {
                binding.getRoot().setAlpha(1.0f);
            } else {
                binding.getRoot().setAlpha(0.3f);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return getItemData(position).getType();
        }

        @Override
        public int getLayoutId(int viewType) {
            switch (viewType) {
                case 1:
                    return LayoutRes2.recycle_item_variate_group;
                case 2:
                default:
                    return LayoutRes2.recycle_item_variate;
            }
        }

        /**
         * Clears the value text first so a recycled holder never shows the previous row's value.
         * An empty value, or a type outside 1, 2, 4, 8 and 16, leaves the text blank. Types 1, 2,
         * 4 and 8 show the value array joined as it is. Type 16 replaces every element with the
         * same fixed label, so three images show that label three times inside brackets.
         */
        public final void bindValueText(RecycleItemVariateBinding binding, BaseVariate value) {
            binding.valueText.setText("");

            if (TextUtils.isEmpty(value.getValue())) {
                return;
            }
                String[] array = value.getValueArray();
                switch (value.getType()) {
                    case 1:
                    case 2:
                    case 4:
                    case 8:
                        binding.valueText.setText(joinStringArray(array));
                        break;
                    case 16:
                        String[] imageArray = Arrays.stream(array).map(image -> "图片").toArray(String[]::new);
                        binding.valueText.setText(joinStringArray(imageArray));
                        break;
                    default:
                        break;
                }
        }

        /**
         * Null or empty gives an empty string, and a single element comes back without brackets.
         * More elements are comma-joined inside brackets: {"a"} gives a, and {"a","b","c"} gives
         * [a,b,c]. A null element is appended as the text null.
         */
        public final String joinStringArray(String[] array) {
            if (array==null || array.length == 0){
                return "";
            }
            if (array.length == 1){
                return array[0];
            }
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            for (int i = 0; i < array.length; i++) {
                if (i!= 0){
                    sb.append(",");
                }
                sb.append(array[i]);
            }
            sb.append("]");
            return sb.toString();
        }

        public void setSelectMode(int mode) {
            this.selectMode = mode;
        }

        public void setItemActionListener(ItemActionListener listener) {
            this.actionListener = listener;
        }

        /**
         * Flips the header's flag, then walks forward from the next position while rows carry this
         * header's key, stepping over null models, and stops at the first row of another group.
         * Example: a header at 3 whose rows sit at 4 to 7, with the next header at 8, ends the
         * walk at 8. It then refreshes positions 3 through 7, so each row is rebound with its new
         * height and visibility.
         */
        private void toggleGroupExpand(ListItemModel model, int position, View view) {
            boolean currentState = expandedGroups.containsKey(model.getKey()) && expandedGroups.get(model.getKey());
            expandedGroups.put(model.getKey(), !currentState);
            int end = position + 1;
            while (end < getItemCount()) {
                if (getItemData(end) != null) {
                    String groupKey = getItemData(end).getGroupKey();
                    if (!model.getKey().equals(groupKey)) {
                        break;
                    }
                }
                end++;
            }
            notifyItemRangeChanged(position, end - position);
        }

        @Override
        public void setData(List<ListItemModel> datas) {
            super.setData(datas);
            for (int i = 0; i < getItemCount(); i++) {
                if (getItemData(i).getType() == 1) {
                    if (!expandedGroups.containsKey(getItemData(i).getKey())) {
                        expandedGroups.put(getItemData(i).getKey(), getItemData(i).isExpand());
                    }
                }
            }
        }
    }

    public interface ItemActionListener {

    }

    private OverlayVariateManageBinding mOverlayVariateManageBinding;
    private VariateListAdapter mVariateListAdapter;
    private LinearLayoutManager mLayoutManager;
    private VariateManageViewModel mVariateManageViewModel;
    /**
     * Selects which groups are listed. 1 alone gives the global-only list and 0 lists every group.
     * updateLocalVariateList reads the value as bits: 2 for process, 1 for global and 4 for
     * system.
     */
    private int mScope;
    private String mServiceId;
    /**
     * Nonzero when the caller wants a variate picked. It is passed to the adapter as its select
     * mode while mInSelectMode is true.
     */
    private int mSelectMode;
    private boolean mEditable;
    /**
     * True while rows act as choices rather than opening details. It starts true whenever
     * mSelectMode is positive and is flipped by the two toggle labels in updateView.
     */
    private boolean mInSelectMode = false;
    /**
     * Bit mask of allowed variate types. A row is enabled when its type shares a bit with the
     * mask, and 0 leaves every row's enabled flag untouched. It is read from the intent only in
     * select mode, so it stays 0 otherwise.
     */
    private int mSelectVariateType;
    private int mServiceType;
    private String mTitle;

    /**
     * Group keys that start expanded on first load. It falls back to process alone when the intent
     * gives none.
     */
    private String[] mDefaultExpandGroupArray;

    /**
     * The variate the caller already chose, rebuilt as a BaseVariate so the list builders can
     * compare it with each row through matchesId and pre-check its row.
     */
    private BaseVariate mSelectedVariateProxy;

    public VariateManageOverlay(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setBackHidden(true);

        // The binding and the adapter must exist before updateView runs below, since updateView
        // sets labels and hands rows to the adapter.
        mOverlayVariateManageBinding = OverlayVariateManageBinding.inflate(getLayoutInflater());
        setContentView(mOverlayVariateManageBinding.getRoot());

        mOverlayVariateManageBinding.iconFrame.setOnClickListener(v -> finish());
        mOverlayVariateManageBinding.firstLabel.setOnClickListener(v -> onCreateVariateClick());

        mVariateManageViewModel = new ViewModelProvider(this).get(VariateManageViewModel.class);

        mVariateListAdapter = new VariateListAdapter();
        mOverlayVariateManageBinding.itemList.setAdapter(mVariateListAdapter);
        mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mOverlayVariateManageBinding.itemList.setLayoutManager(mLayoutManager);

        // Without an intent every field keeps its default and updateView is not called here, so
        // the list stays empty until onResult refreshes it.
        if (getIntent() != null) {
            mScope = getIntent().getIntExtra("scope", 0);
            mServiceId = getIntent().getStringExtra("service_id");
            mServiceType = getIntent().getIntExtra("service_type", 0);
            mSelectMode = getIntent().getIntExtra("select_mode", 0);
            // editable defaults to true when the extra is missing.
            mEditable = getIntent().getBooleanExtra("editable", true);
            mTitle = getIntent().getStringExtra("title");

            // Any positive select mode starts the overlay in the picking state.
            if (mSelectMode > 0) {
                mInSelectMode = true;
                Variate variate = getIntent().getParcelableExtra("selected_variate");
                if (variate != null) {
                    mSelectedVariateProxy = BaseVariate.createFromVariate(mServiceType, mServiceId, variate);
                }
                mSelectVariateType = getIntent().getIntExtra("select_variate_type", 0);
            }

            mDefaultExpandGroupArray = getIntent().getStringArrayExtra("default_expand_group");
            if (mDefaultExpandGroupArray == null) {
                mDefaultExpandGroupArray = new String[]{"process"};
            }

            updateView();
        }
        // The window is sized to full width and height whether or not an intent was given.
        updateWindowLayoutParams();

        mOverlayVariateManageBinding.itemList.addOnItemTouchListener(mOnItemTouchListener);

        mVariateListAdapter.setItemActionListener(new VariateOverlayListener(this));
    }

    @Override
    public void onResult(OverlayResult result) {
        super.onResult(result);
        updateView();
    }

    /**
     * For each gesture, decides whether a drag on a variate row is a sideways swipe or a vertical
     * scroll. A swipe is taken over and continued in onTouchEvent; a scroll is left to the list.
     * It also decides whether a release counts as a tap. downRaw is the gesture origin, used for
     * the slope and slop checks; lastRaw is the reference point for the incremental deltas fed to
     * onItemTouchMove.
     */
    private RecyclerView.OnItemTouchListener mOnItemTouchListener = new RecyclerView.SimpleOnItemTouchListener() {

        public float lastRawX;
        public float lastRawY;

        public float downRawX;
        public float downRawY;
        public long downTime;
        // 5 dp in pixels, measured again on each qualifying down.
        public int touchSlop;
        public boolean isTracking;
        public boolean isTap;
        public boolean canSwipe;
        public boolean isHorizontalSwipe;
        public boolean isScrollRejected;
        public boolean pendingReset;
        public RecyclerView.ViewHolder touchedHolder;
        public int touchedPosition;
        // How far left the row may slide, computed on each down from the row as laid out.
        public int swipeMaxOffset;

        // Clears the gesture flags at the end of every gesture. touchedHolder, the position and
        // the coordinates are left as they are and are overwritten on the next qualifying down.
        public final void resetState() {
            isTracking = false;
            isTap = false;
            isHorizontalSwipe = false;
            isScrollRejected = false;
            pendingReset = false;
            canSwipe = false;
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only a down on a variate row starts tracking. A down on a header or on empty
                    // space leaves isTracking false, so the rest of that gesture is ignored here.
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        touchedPosition = rv.getChildAdapterPosition(child);
                        if (mVariateListAdapter.getItemViewType(touchedPosition) == 2) {
                            isTracking = true;
                            downTime = System.currentTimeMillis();
                            downRawX = e.getRawX();
                            downRawY = e.getRawY();
                            lastRawX = downRawX;
                            lastRawY = downRawY;
                            touchedHolder = rv.getChildViewHolder(child);
                            touchSlop = DeviceUtils.dpToPx(child.getContext(), 5);
                            isTap = true;
                            // Example for the offset below: content 360 px wide, with options laid
                            // out from left 360 at width 80, gives 80 + 360 - 360 = 80, exactly
                            // the options width.
                            RecycleItemVariateBinding binding = RecycleItemVariateBinding.bind(child);
                            // swipe only move to expose options view
                            swipeMaxOffset = binding.optionsLayout.getWidth() + binding.optionsLayout.getLeft() - binding.contentLayout.getWidth();
                            Object data = mVariateListAdapter.getItemData(touchedPosition).getData();
                            if (data instanceof BaseVariate) {
                                // Rows with scope 4 never swipe, so they expose no delete option.
                                // Non-BaseVariate data leaves canSwipe false from the last reset.
                                canSwipe = ((BaseVariate) data).getScope() != 4;
                            }
                            // The first real move handled in onTouchEvent closes any other open
                            // row.
                            pendingReset = true;
                        }
                    }
                    // Returning false keeps the down with the list, so vertical scrolling still
                    // works.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!isTracking) {
                        return false;
                    }

                    // Once a gesture is judged steep it stays with the list until release.
                    if (isScrollRejected) {
                        return false;
                    }

                    // A move with no horizontal change skips the slope test and leaves the
                    // horizontal flag as it was. Example: 30 px right and 10 px down gives slope
                    // 0.33, a swipe; 10 px right and 30 px down gives 3, a scroll.
                    if (e.getRawX() - downRawX != 0) {
                        // A mostly horizontal move swipes the item; a steeper one is left to the list.
                        float slope = Math.abs(((e.getRawY() - downRawY) / (e.getRawX() - downRawX)));
                        if (slope < 1) {
                            isHorizontalSwipe = true;
                        } else {
                            isScrollRejected = true;
                            return false;
                        }
                    }

                    // Deltas run from the last point at which the row moved, so a move that
                    // onItemTouchMove refuses is carried over into the next one.
                    float dy = e.getRawY() - lastRawY;
                    float dx = e.getRawX() - lastRawX;
                    if (canSwipe) {
                        // Only advance the reference point when the item actually moved.
                        if (onItemTouchMove(dx, dy, swipeMaxOffset, touchedHolder, touchedPosition)) {
                            lastRawX = e.getRawX();
                            lastRawY = e.getRawY();
                        }
                    }

                    // Leaving the box of touchSlop around the down point ends any chance of a tap,
                    // even if the finger comes back.
                    if (Math.abs(e.getRawX() - downRawX) > touchSlop || Math.abs(e.getRawY() - downRawY) > touchSlop) {
                        isTap = false;
                    }
                    // Returning true hands the rest of the gesture to onTouchEvent. That needs the
                    // row to be swipeable as well as the move to be mostly sideways.
                    return isHorizontalSwipe && canSwipe;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A tap needs isTap still set, a release within 500 ms, and a raw distance
                    // under 20 px on both axes; cancel is handled the same as up here. A gesture
                    // taken over by onTouchEvent ends there instead, so this path only sees
                    // releases the list kept.
                    if (isTap && System.currentTimeMillis() - downTime < 500 && Math.abs(e.getRawX() - downRawX) < 20 && Math.abs(e.getRawY() - downRawY) < 20) {
                        onItemClick(e.getX(), e.getY(), touchedHolder, touchedPosition);
                    }
                    resetState();
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (isScrollRejected) {
                        break;
                    }

                    // Deltas use the same lastRaw reference as the intercept path, so a swipe
                    // continues smoothly after the hand-over.
                    float dy = e.getRawY() - lastRawY;
                    float dx = e.getRawX() - lastRawX;
                    if (canSwipe) {
                        // Only advance the reference point when the item actually moved.
                        if (onItemTouchMove(dx, dy, swipeMaxOffset, touchedHolder, touchedPosition)) {
                            lastRawX = e.getRawX();
                            lastRawY = e.getRawY();
                            if (pendingReset) {
                                // Close any other item left open once this one starts moving.
                                pendingReset = false;
                                resetOtherItemState(touchedPosition, swipeMaxOffset);
                            }
                        }
                    }

                    if (Math.abs(e.getRawX() - downRawX) > touchSlop || Math.abs(e.getRawY() - downRawY) > touchSlop) {
                        isTap = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Whatever offset the drag left, the row snaps fully open or fully closed on
                    // release or cancel.
                    doSwipeAnimate(touchedHolder, touchedPosition, swipeMaxOffset);
                    resetState();
                default:
                    break;
            }
        }
    };

    /**
     * The form receives the current scope, the service and the type mask as limit_variate_type.
     * This overlay is its listener, so onResult rebuilds the list when the form reports back.
     */
    private void onCreateVariateClick() {
        Intent intent = new Intent(getContext(), VariateFormOverlay.class);
        intent.putExtra("is_create", true);
        intent.putExtra("scope", mScope);
        intent.putExtra("limit_variate_type", mSelectVariateType);
        intent.putExtra("service_type", mServiceType);
        intent.putExtra("service_id", mServiceId);
        startOverlay(intent, this);
    }

    /**
     * Both routes receive the same intent and listener.
     */
    private void startOverlay(Intent intent, ResultListener listener) {
        // Route through the application while the assistant service is the active one.
        if (AssistantService.sInstance != null && TalkbackplusApplication.getAssistantService() == AssistantService.sInstance) {
            TalkbackplusApplication.getInstance().sendIntent(intent, listener);
        } else {
            ComponentManager.startOverlay(getContext(), intent, listener);
        }
    }

    /**
     * Tells the content area from the delete option by position. x is shifted by the content's
     * translation so it can be compared with the untranslated bounds, and both layouts share that
     * shift because they move together. Example: options laid out from 360 to 440 px and slid left
     * by 80 appear at 280 to 360. A tap at 300 becomes 380, falls inside the options and asks to
     * delete.
     */
    private void onItemClick(float x, float y, RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuickAdapter.VH) {
            if (mVariateListAdapter.getItemViewType(position) == 2) {
                RecycleItemVariateBinding binding = RecycleItemVariateBinding.bind(holder.itemView);
                x -= binding.contentLayout.getTranslationX();
                Object data = mVariateListAdapter.getItemData(position).getData();
                if (data instanceof BaseVariate) {
                    BaseVariate variate = (BaseVariate) data;
                    if (x >= binding.contentLayout.getLeft() && x < binding.contentLayout.getRight()) {
                        // In select mode a disabled row ignores taps; outside select mode every
                        // row opens.
                        if (!mInSelectMode || mVariateListAdapter.getItemData(position).isEnabled()) {
                            onVariateItemClick(variate, position);
                        }
                    } else if (x >= binding.optionsLayout.getLeft() && x < binding.optionsLayout.getRight()) {
                        onVariateDeleteClick(variate, position);
                    }
                }
            }
        }
    }

    /**
     * In select mode the chosen variate goes back to the caller as the variate extra with
     * RESULT_OK, and the overlay closes. Otherwise the variate's detail overlay opens with the
     * service and the editable flag.
     */
    private void onVariateItemClick(BaseVariate variate, int position) {
        if (mInSelectMode) {
            Intent intent = new Intent();
            intent.putExtra("variate", variate.toVariate());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(getContext(), VariateDetailOverlay.class);
            intent.putExtra("variate", variate.toVariate());
            intent.putExtra("service_id", mServiceId);
            intent.putExtra("service_type", mServiceType);
            intent.putExtra("editable", mEditable);
            startOverlay(intent, this);
        }
    }

    /**
     * Asks for confirmation before deleting, and only the dialog's secondary button deletes. A
     * successful delete shows a toast and rebuilds the list. The dialog closes whether or not the
     * delete succeeded.
     */
    private void onVariateDeleteClick(BaseVariate variate, int position) {
        new DialogOverlay(getContext())
                .setMessageText("提示")
                .setContentText("是否删除该变量")
                .setMode(1)
                .setSecondaryListener((view) -> {
                    if (mVariateManageViewModel.deleteVariate(variate)) {
                        ToastUtils.showText(getContext(), "删除成功");
                        updateView();
                    }
                    ((DialogOverlay) view).dismissWithAnimation();
                })
                .show();
    }

    /**
     * Adds the horizontal delta to the row's current offset and clamps the result to the range
     * from minus swipeMaxOffset to 0, moving content and options together; the vertical delta is
     * ignored. Example with offset 80: at -50, a delta of -40 clamps to -80; at -20, a delta of
     * +60 clamps to 0. Returns false, so the caller keeps its reference point, when picking
     * without edit rights or when the row is not a variate row.
     */
    private boolean onItemTouchMove(float x, float y, int swipeMaxOffset, RecyclerView.ViewHolder holder, int position) {
        if (mInSelectMode && !mEditable) {
            return false;
        }

        if (mVariateListAdapter.getItemViewType(position) == 2) {
            RecycleItemVariateBinding binding = RecycleItemVariateBinding.bind(holder.itemView);
            x = binding.contentLayout.getTranslationX() + x;
            if (x < -swipeMaxOffset) {
                x = -swipeMaxOffset;
            } else if (x > 0) {
                x = 0;
            }
            binding.contentLayout.setTranslationX(x);
            binding.optionsLayout.setTranslationX(x);
            return true;
        }
        return false;
    }

    /**
     * Snaps open when the row was dragged past half the options width, and closed otherwise. The
     * duration is the current offset divided by the full offset, times 200 ms. Example with
     * options 80 px wide and a full offset of 80: at -50, which is past -40, it opens over 125 ms;
     * at -30 it closes over 75 ms. Both layouts get the same animation, so they stay aligned.
     */
    private void doSwipeAnimate(RecyclerView.ViewHolder holder, int position, int swipeMaxOffset) {
        RecycleItemVariateBinding binding = RecycleItemVariateBinding.bind(holder.itemView);
        long duration;
        if (binding.contentLayout.getTranslationX() < -(binding.optionsLayout.getWidth() / 2)) {
            duration = (long) (Math.abs(binding.contentLayout.getTranslationX() / swipeMaxOffset) * 200);
            binding.contentLayout.animate().translationX(-swipeMaxOffset).setDuration(duration).setInterpolator(new LinearInterpolator()).start();
            binding.optionsLayout.animate().translationX(-swipeMaxOffset).setDuration(duration).setInterpolator(new LinearInterpolator()).start();
        } else {
            duration = (long) (Math.abs(binding.contentLayout.getTranslationX() / swipeMaxOffset) * 200);
            binding.contentLayout.animate().translationX(0).setDuration(duration).setInterpolator(new LinearInterpolator()).start();
            binding.optionsLayout.animate().translationX(0).setDuration(duration).setInterpolator(new LinearInterpolator()).start();
        }
    }

    /**
     * Closes every other variate row that currently has a holder on screen. Off-screen rows need
     * no work, since bindVariateItem sets their offset back to 0 whenever they are bound again.
     */
    private void resetOtherItemState(int position, int swipeMaxOffset) {
        int itemCount = mVariateListAdapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (i != position) {
                if (mVariateListAdapter.getItemViewType(i) == 2) { // just for variate item
                    RecyclerView.ViewHolder holder = mOverlayVariateManageBinding.itemList.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        doSwipeResetAnimate(holder, i, swipeMaxOffset);
                    }
                }
            }
        }
    }

    /**
     * Uses the same scaling as the snap but with 100 ms for a full offset. A row already at 0
     * gives 0 ms and is skipped. Example: a fully open row, at -80 of 80, closes in 100 ms.
     */
    private void doSwipeResetAnimate(RecyclerView.ViewHolder holder, int position, int swipeMaxOffset) {
        RecycleItemVariateBinding binding = RecycleItemVariateBinding.bind(holder.itemView);
        long duration;
        duration = (long) (Math.abs(binding.contentLayout.getTranslationX() / swipeMaxOffset) * 100);
        if (duration == 0) {
            return;
        }
        binding.contentLayout.animate().translationX(0).setDuration(duration).setInterpolator(new LinearInterpolator()).start();
        binding.optionsLayout.animate().translationX(0).setDuration(duration).setInterpolator(new LinearInterpolator()).start();
    }

    /**
     * Rebuilds labels and rows from the current fields and can run any number of times: the toggle
     * listeners are replaced on each call, not added.
     */
    private void updateView() {
        // With a select mode the user can switch between picking (mInSelectMode true) and
        // managing. secondLabel leaves picking, emptyText returns to it, and each switch runs
        // updateView again.
        if (mSelectMode > 0) {
            mOverlayVariateManageBinding.secondLabel.setOnClickListener(v -> {
                mInSelectMode = false;
                updateView();
            });
            mOverlayVariateManageBinding.emptyText.setOnClickListener(v -> {
                mInSelectMode = true;
                updateView();
            });
            if (mInSelectMode) {
                // While picking, the switch to managing and the create label show only when
                // editing is allowed.
                mOverlayVariateManageBinding.secondLabel.setVisibility(mEditable ? View.VISIBLE : View.GONE);
                mOverlayVariateManageBinding.emptyText.setVisibility(View.GONE);
                mOverlayVariateManageBinding.firstLabel.setVisibility(mEditable ? View.VISIBLE : View.GONE);
                mVariateListAdapter.setSelectMode(mSelectMode);
            } else {
                mOverlayVariateManageBinding.secondLabel.setVisibility(View.GONE);
                mOverlayVariateManageBinding.emptyText.setVisibility(mEditable ? View.VISIBLE : View.GONE);
                mOverlayVariateManageBinding.firstLabel.setVisibility(mEditable ? View.VISIBLE : View.GONE);
                mVariateListAdapter.setSelectMode(0);
            }
        } else {
            mOverlayVariateManageBinding.secondLabel.setVisibility(View.GONE);
            mOverlayVariateManageBinding.emptyText.setVisibility(View.GONE);
            mOverlayVariateManageBinding.firstLabel.setVisibility(mEditable ? View.VISIBLE : View.GONE);
            mVariateListAdapter.setSelectMode(0);
        }

        // Scope 1 gets the global-only list. Scope 0 and any other value go through
        // updateAllVariateList and differ only in their texts.
        if (mScope == 1 ) {
            mOverlayVariateManageBinding.footerText.setText("全局变量");
            mOverlayVariateManageBinding.firstLabel.setText("新建");
            updateGlobalVariateList();
        } else if (mScope == 0){
            mOverlayVariateManageBinding.footerText.setText("所有变量");
            mOverlayVariateManageBinding.firstLabel.setText("新建变量");
            updateAllVariateList();
        } else {
            mOverlayVariateManageBinding.footerText.setText("变量");
            mOverlayVariateManageBinding.firstLabel.setText("新建变量");
            updateAllVariateList();
        }

        // A non-empty title from the intent replaces the footer text chosen above.
        if (!TextUtils.isEmpty(mTitle)){
            mOverlayVariateManageBinding.footerText.setText(mTitle);
        }
    }

    /**
     * Only service types 7 and 10 have a builder; any other type leaves the adapter's rows as they
     * were.
     */
    private void updateAllVariateList() {
        if(mServiceType == 7){
            updateLocalVariateList();
        }else if (mServiceType == 10) {
            updateMarketProcessVariateList();
        }
    }

    /**
     * Builds a header and its rows for each group, in the order process, global, system. mScope is
     * read as bits, with 0 meaning all, so scope 3 lists process and global. Each header is added
     * even when it has no rows and shows its count, and its expand default comes from
     * mDefaultExpandGroupArray. The process group also needs a non-empty service id, which
     * Long.parseLong must accept or it throws.
     */
    private void updateLocalVariateList() {
        List<QuickAdapter.ListItemModel> total = ListUtils.newArrayList();
        Set<String> expandGroups = new HashSet<>();
        if (mDefaultExpandGroupArray != null) {
            expandGroups.addAll(Arrays.asList(mDefaultExpandGroupArray));
        }

        if ((mScope & 2) > 0 || mScope == 0) {
            if(!TextUtils.isEmpty(mServiceId)) {
                List<QuickAdapter.ListItemModel> process = mVariateManageViewModel.getServiceVariates(Long.parseLong(mServiceId)).stream()
                        .map(variate -> {
                            QuickAdapter.ListItemModel item = new QuickAdapter.ListItemModel(
                                    variate.getName() + "," + variate.getType() + "," + variate.getScope(), variate.getName());
                            item.setData(variate).setType(2).setGroupKey("process");

                            if (mSelectedVariateProxy != null) {
                                // The caller's current choice starts checked when its id matches
                                // the id built for this row.
                                if (mSelectedVariateProxy.matchesId(variate.buildId())) {
                                    item.setChecked(true);
                                }
                            }

                            // Example: mask 6 enables types 2 and 4 and disables type 1. With mask
                            // 0 the enabled flag is not set at all.
                            if (mSelectVariateType > 0) {
                                item.setEnabled((variate.getType() & mSelectVariateType) > 0);
                            }

                            return item;
                        })
                        .collect(Collectors.toList());
                total.add(new QuickAdapter.ListItemModel("process", "流程变量(" + process.size() + ")").setType(1).setExpand(expandGroups.contains("process")));
                total.addAll(process);
            }
        }

        if ((mScope & 1) > 0 || mScope == 0) {
            List<QuickAdapter.ListItemModel> global = mVariateManageViewModel.getGlobalVariates().stream()
                    .map(variate -> {
                        QuickAdapter.ListItemModel item = new QuickAdapter.ListItemModel(
                                variate.getName() + "," + variate.getType() + "," + variate.getScope(), variate.getName());
                        item.setData(variate).setType(2).setGroupKey("global");

                        if (mSelectedVariateProxy != null) {
                            if (mSelectedVariateProxy.matchesId(variate.buildId())) {
                                item.setChecked(true);
                            }
                        }

                        if (mSelectVariateType > 0) {
                            item.setEnabled((variate.getType() & mSelectVariateType) > 0);
                        }

                        return item;
                    })
                    .collect(Collectors.toList());

            total.add(new QuickAdapter.ListItemModel("global", "全局变量(" + global.size() + ")").setType(1).setExpand(expandGroups.contains("global")));
            total.addAll(global);
        }

        if ((mScope & 4) > 0 || mScope == 0) {
            List<QuickAdapter.ListItemModel> system = mVariateManageViewModel.getDefaultVariates().stream()
                    .map(variate -> {
                        QuickAdapter.ListItemModel item = new QuickAdapter.ListItemModel(
                                variate.getName() + "," + variate.getType() + "," + variate.getScope(), variate.getName());
                        item.setData(variate).setType(2).setGroupKey("system");

                        if (mSelectedVariateProxy != null) {
                            if (mSelectedVariateProxy.matchesId(variate.buildId())) {
                                item.setChecked(true);
                            }
                        }

                        if (mSelectVariateType > 0) {
                            item.setEnabled((variate.getType() & mSelectVariateType) > 0);
                        }

                        return item;
                    })
                    .collect(Collectors.toList());

            total.add(new QuickAdapter.ListItemModel("system", "系统变量(" + system.size() + ")").setType(1).setExpand(expandGroups.contains("system")));
            total.addAll(system);
        }

        // Rows replace the adapter data even when total is empty. This builder never changes
        // thirdLabel or the list's visibility.
        mVariateListAdapter.setData(total);
        mVariateListAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches one list for the service and sorts its rows into groups by scope: 2 goes to process,
     * 1 to global and 4 to system, and rows with any other scope are dropped. Empty groups get no
     * header, and the order stays process, global, system. mServiceId must parse as a long.
     */
    private void updateMarketProcessVariateList(){
        List<QuickAdapter.ListItemModel> total = ListUtils.newArrayList();
        Set<String> expandGroups = new HashSet<>();
        if (mDefaultExpandGroupArray != null) {
            expandGroups.addAll(Arrays.asList(mDefaultExpandGroupArray));
        }
        List<BaseVariate> variateList = mVariateManageViewModel.getVariateList(Long.parseLong(mServiceId));
        List<QuickAdapter.ListItemModel> process = ListUtils.newArrayList();
        List<QuickAdapter.ListItemModel> global = ListUtils.newArrayList();
        List<QuickAdapter.ListItemModel> system = ListUtils.newArrayList();
        for (BaseVariate variate: variateList) {
            QuickAdapter.ListItemModel item = new QuickAdapter.ListItemModel(
                    variate.getName() + "," + variate.getType() + "," + variate.getScope(), variate.getName());
            item.setData(variate).setType(2);

            if (mSelectedVariateProxy != null) {
                if (mSelectedVariateProxy.matchesId(variate.buildId())) {
                    item.setChecked(true);
                }
            }

            if (mSelectVariateType > 0) {
                item.setEnabled((mSelectVariateType & variate.getType()) > 0);
            }

            if (variate.getScope()==2){
                item.setGroupKey("process");
                process.add(item);
            } else if (variate.getScope()==1){
                item.setGroupKey("global");
                global.add(item);
            } else if (variate.getScope()==4){
                item.setGroupKey("system");
                system.add(item);
            }
        }
        if (process.size()>0){
            total.add(new QuickAdapter.ListItemModel("process", "流程变量(" + process.size() + ")").setType(1).setExpand(expandGroups.contains("process")));
            total.addAll(process);
        }
        if (global.size()>0){
            total.add(new QuickAdapter.ListItemModel("global", "全局变量(" + global.size() + ")").setType(1).setExpand(expandGroups.contains("global")));
            total.addAll(global);
        }
        if (system.size()>0){
            total.add(new QuickAdapter.ListItemModel("system", "系统变量(" + system.size() + ")").setType(1).setExpand(expandGroups.contains("system")));
            total.addAll(system);
        }

        // When nothing is listed, the empty text replaces the list. The adapter keeps its previous
        // rows, hidden, rather than being cleared.
        if (total.size() == 0) {
            mOverlayVariateManageBinding.thirdLabel.setVisibility(View.VISIBLE);
            mOverlayVariateManageBinding.thirdLabel.setText("暂无变量");
            mOverlayVariateManageBinding.itemList.setVisibility(View.GONE);
        } else {
            mOverlayVariateManageBinding.thirdLabel.setVisibility(View.GONE);
            mOverlayVariateManageBinding.itemList.setVisibility(View.VISIBLE);

            mVariateListAdapter.setData(total);
            mVariateListAdapter.notifyDataSetChanged();
        }
    }

    private void updateGlobalVariateList() {
        List<QuickAdapter.ListItemModel> total = mVariateManageViewModel.getGlobalVariates().stream()
                .map(variate -> {
                    QuickAdapter.ListItemModel item = new QuickAdapter.ListItemModel(
                            variate.getName() + "," + variate.getType() + "," + variate.getScope(), variate.getName());
                    item.setData(variate).setType(2).setGroupKey("global");

                    if (mSelectVariateType > 0) {
                        item.setEnabled((variate.getType() & mSelectVariateType) > 0);
                    }

                    return item;
                })
                .collect(Collectors.toList());

        if (total.size() == 0) {
            mOverlayVariateManageBinding.thirdLabel.setVisibility(View.VISIBLE);
            mOverlayVariateManageBinding.thirdLabel.setText("暂无全局变量");
            mOverlayVariateManageBinding.itemList.setVisibility(View.GONE);
        } else {
            mOverlayVariateManageBinding.thirdLabel.setVisibility(View.GONE);
            mOverlayVariateManageBinding.itemList.setVisibility(View.VISIBLE);

            // The header is inserted after the rows are built, and its count is read before the
            // insertion, so it shows the number of variates only. It is hidden, but its key still
            // seeds the global expand state in setData, and that state decides whether any row
            // shows.
            total.add(0, new QuickAdapter.ListItemModel("global", "全局变量(" + total.size() + ")").setType(1).setVisible(false));
            mVariateListAdapter.setData(total);
            mVariateListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sizes the overlay window to the full screen width and full height at the top left, with the
     * content behind it dimmed by half. The soft keyboard pans the window instead of resizing it.
     * The no-limits and translucent-status flags are cleared. On Android P and later the window
     * may extend into short-edge display cutouts.
     */
    private void updateWindowLayoutParams() {
        WindowManager.LayoutParams params = getWindowLayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        params.width = getScreenWidth();
        params.x = 0;
        params.y = 0;
        params.flags &= ~(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowCutoutHelper.setCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
    }
}
