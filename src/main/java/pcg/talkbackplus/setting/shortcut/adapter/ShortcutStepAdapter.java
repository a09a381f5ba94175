/*
 * Shows the steps of a recorded shortcut as a RecyclerView list: one row per step, then a closing
 * "end" row. The shortcut's JSON is parsed into a MixShortcutConfig, and each graph node becomes a
 * row that carries its page record. When a row is bound, its action picks a title, a detail text
 * and a thumbnail, which comes from files under the owner directory (found from userId and
 * dataDir) or is drawn by ShortcutPageRenderer. Row clicks and larger preview bitmaps go to an
 * optional StepListener. userId and dataDir should be set before rows bind, because every file
 * lookup reads them.
 */
package pcg.talkbackplus.setting.shortcut.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes2;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.RecycleItemCustomShortcutStepBinding;
import com.google.gson.Gson;
import com.velsatro.QuickAdapter;
import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.QuickAdapter.VH;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.MixShortcutConfig;
import com.velsatro.rpa.model.ShortcutBase;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.MyTextView;

import util.ListUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import app.util.DeviceUtils;
import app.util.ImageLoader2;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.shortcut.record.ShortcutPageRenderer;

import app.render.ElementSelectorUtils;

import app.service.ShortcutManager3;

/**
 * Items are ListItemModel objects of type 1 (a step whose data is a ShortcutPageRecord) or type 2
 * (the single end marker, which carries no data).
 */
public class ShortcutStepAdapter extends QuickAdapter<ListItemModel> {

    public final String TAG = "CustomShortcutStepAdapter";
    public ShortcutManager3 fileHelper;

    public Context context;

    /**
     * May be null; every call to it is guarded, so with no listener, clicks and previews do
     * nothing.
     */
    public StepListener listener;

    /**
     * Last shortcut given to loadShortcut; its getShortcutData() JSON is the source of
     * shortcutConfig.
     */
    public ShortcutBase shortcutBase;
    /**
     * Used together with dataDir to resolve the owner directory and screenshot files; defaults to
     * 0 until setUserId is called.
     */
    public int userId;
    public String dataDir;

    /**
     * Parsed form of shortcutBase's data; its graph order sets the row order, and its page record
     * list supplies each row's record.
     */
    public MixShortcutConfig shortcutConfig;

    /**
     * Starts with an empty list; rows appear only after a later loadShortcut call.
     */
    public ShortcutStepAdapter(Context context) {
        this(context, null);
    }

    /**
     * Keeps the application context, so the adapter holds no Activity; a non-null shortcut is
     * loaded right away, otherwise the list is empty.
     */
    public ShortcutStepAdapter(Context context, ShortcutBase shortcutBase) {
        this.context = context.getApplicationContext();
        fileHelper = new ShortcutManager3(this.context);
        if (shortcutBase != null) {
            loadShortcut(shortcutBase);
        } else {
            setData(ListUtils.emptyList());
        }
    }

    public String getDataDir() {
        return this.dataDir;
    }

    public int getUserId() {
        return this.userId;
    }

    public MixShortcutConfig getShortcutConfig() {
        return shortcutConfig;
    }

    /**
     * Rebuilds the whole list: each graph node maps in order to a type-1 row, then one type-2
     * "end" row is appended, so a graph with 3 nodes gives 4 rows. notifyDataSetChanged runs only
     * if getData() was non-null before the swap.
     */
    public void loadShortcut(ShortcutBase shortcutBase) {
        this.shortcutBase = shortcutBase;
        this.shortcutConfig = new Gson().fromJson(shortcutBase.getShortcutData(), MixShortcutConfig.class);
        List<ListItemModel> data = shortcutConfig.getGraph().stream().map(graph -> createListItem(graph)).collect(Collectors.toList());
        data.add(new ListItemModel("end", "end").setType(2));
        List<ListItemModel> oldData = getData();
        setData(data);
        if (oldData != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the page record whose id equals the node's dataId and copies the node's wait time onto
     * that record, so convert can show it; the row key is the record id as a string.
     */
    private ListItemModel createListItem(GNode graph) {
        ShortcutPageRecord record = MixShortcutConfig.getShortcutPageRecordById(shortcutConfig.getPageRecordList(), graph.getDataId());
        record.setBeforeWaitTime(graph.getBeforeWaitTime());
        return new ListItemModel("" + record.getId(), "").setType(1).setData(record);
    }

    /**
     * Type 1 selects the inflated step layout in getLayoutView; any other type gets the end
     * banner.
     */
    @Override
    public int getItemViewType(int position) {
        return getItemData(position).getType();
    }

    @Override
    public int getLayoutId(int viewType) {
        // Always the step layout id; the end row's view is built in code by getLayoutView.
        return LayoutRes2.recycle_item_custom_shortcut_step;
    }

    /**
     * Step rows are inflated with attachToRoot false, so RecyclerView adds them itself; the end
     * row is a padded FrameLayout holding a 14sp black text.
     */
    @Override
    public View getLayoutView(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == 1) return LayoutInflater.from(context).inflate(LayoutRes2.recycle_item_custom_shortcut_step, parent, false);

        FrameLayout fl = new FrameLayout(parent.getContext());
        fl.setBackgroundResource(IdRes2.shortcut_step_end_background);
        fl.setPadding(DeviceUtils.dpToPx(context, 8), DeviceUtils.dpToPx(context, 8),
                DeviceUtils.dpToPx(context, 8), DeviceUtils.dpToPx(context, 8));
        MyTextView tv = new MyTextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(Color.BLACK);
        tv.setText(ResourceIds.shortcut_step_end_text);
        fl.addView(tv);

        // Deferred with post so that it runs after RecyclerView has added the view and given it
        // layout params, which applyItemMargins casts and changes.
        fl.post(() -> applyItemMargins(fl));

        return fl;
    }

    @Override
    public void convert(VH holder, ListItemModel item, int i) {
        // Only step rows are bound; the end row's content is fixed when its view is built.
        if (item.getType() == 1) {
            File ownerDir = ShortcutManager3.getOwnerDir(context, getUserId(), getDataDir());
            ShortcutPageRecord record = (ShortcutPageRecord) item.getData();
            RecycleItemCustomShortcutStepBinding binding = RecycleItemCustomShortcutStepBinding.bind(holder.itemView);
            // Views are reused, so the icon, bitmap and detail are reset first; otherwise a row
            // could keep an image or text from the step it showed before. The index is i + 1, so
            // numbering starts at 1.
            binding.icon.setBackgroundColor(Color.parseColor("#FFFFFF"));
            binding.icon.setImageBitmap(null);
            binding.index.setText((i + 1) + "");
            binding.detail.setText("");
            // Picks the title and detail for each action. isGlobalAction is tested after the
            // actions above it and before the ones below it, so an action that an earlier branch
            // handles never reaches it.
            if (record.getAction() == ShortcutPageRecord.ACTION_OPEN_APP) {
                binding.title.setText(context.getString(ResourceIds.step_open_app));
                binding.detail.setText(record.getApplicationName());
            } else if (record.getAction() == ShortcutPageRecord.ACTION_CLICK) {
                if (record.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
                    binding.title.setText(context.getString(ResourceIds.step_action_1_control));
                    String controlName = record.getClickControlName();
                    // A control name shows as "<name>"; an empty or null name leaves the detail
                    // blank.
                    binding.detail.setText(TextUtils.isEmpty(controlName) ? "" : "<" + record.getClickControlName() + ">");
                } else if (record.getClickMode() == ShortcutPageRecord.CLICK_MODE_POS) {
                    binding.title.setText(context.getString(ResourceIds.step_action_1_position));
                    binding.detail.setText(ElementSelectorUtils.formatClickPosition(record));
                }
            } else if (record.getAction() == ShortcutPageRecord.ACTION_LONG_CLICK) {
                if (record.getClickMode() == ShortcutPageRecord.CLICK_MODE_CONTROL) {
                    binding.title.setText(context.getString(ResourceIds.step_action_10_control));
                    binding.detail.setText("<" + record.getClickControlName() + ">");
                } else if (record.getClickMode() == ShortcutPageRecord.CLICK_MODE_POS) {
                    binding.title.setText(context.getString(ResourceIds.step_action_10_position));
                    binding.detail.setText(ElementSelectorUtils.formatClickPosition(record));
                }
            } else if (record.getAction() == ShortcutPageRecord.ACTION_DISPATCH_GESTURE) {
                binding.title.setText(context.getString(ResourceIds.step_action_6));
                // Thumbnail height follows the recorded screen's aspect ratio: a 1080x2400 screen
                // gives ratio 2.22, so at density 3 the 48dp width is 144px and the height is
                // 320px. The gesture drawing is done here on the binding thread.
                float ratio = (float)record.getScreenHeight() / record.getScreenWidth();
                Bitmap bitmap = ShortcutPageRenderer.drawGestureStrokes(context, getUserId(), getDataDir(), record, DeviceUtils.dpToPx(context, 48), (int) (DeviceUtils.dpToPx(context, 48) * ratio));
                ImageLoader2.getInstance().loadBitmap(bitmap, binding.icon);
            } else if (record.getAction() == ShortcutPageRecord.ACTION_PICTURE) {
                binding.title.setText(context.getString(ResourceIds.step_action_14));
                // Picture steps show their screen-cut file from the owner directory, loaded
                // through the loader's no-cache path.
                File file = new File(ownerDir, ShortcutManager3.screenCutFileName(record.getId()));
                ImageLoader2.getInstance().loadFileWithoutCache(file, binding.icon);
            } else if (record.getAction() == ShortcutPageRecord.ACTION_AREA_RANDOM) {
                binding.title.setText(context.getString(ResourceIds.step_action_15));
            } else if (record.getAction() == ShortcutPageRecord.ACTION_AREA_ORDER) {
                binding.title.setText(context.getString(ResourceIds.step_action_16));
            } else if (record.getAction() == ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT) {
                binding.title.setText(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_INPUT_CONSTANT_TEXT));
                binding.detail.setText("");
                File file = new File(ownerDir, ShortcutManager3.screenFileName(record.getId()));
                ImageLoader2.getInstance().loadFile(file, binding.icon);
            } else if (record.getAction() == ShortcutPageRecord.ACTION_CONDITION) {
                binding.title.setText(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_CONDITION));
                binding.detail.setText(ShortcutPageRecord.conditionToString(record.getConditionType()));
                File file = new File(ownerDir, ShortcutManager3.screenFileName(record.getId()));
                ImageLoader2.getInstance().loadFile(file, binding.icon);
            } else if (record.isGlobalAction()) {
                binding.title.setText(ShortcutPageRecord.actionToString(record.getAction()));
                binding.detail.setText("");
            } else if (record.getAction() == ShortcutPageRecord.ACTION_COLOR_CLICK) {
                binding.title.setText(context.getString(ResourceIds.step_action_18));
            } else if (record.getAction() == ShortcutPageRecord.ACTION_OPEN_LINK) {
                binding.title.setText(context.getString(ResourceIds.step_action_20));
            } else if (record.getAction() == ShortcutPageRecord.ACTION_SHOW_DIALOG) {
                binding.title.setText(context.getString(ResourceIds.step_action_8));
            } else if (record.getAction() == ShortcutPageRecord.ACTION_ROUND) {
                binding.title.setText(context.getString(ResourceIds.step_round_start));
                if (record.getBooleanParams("round_end", false)) {
                    binding.title.setText(context.getString(ResourceIds.step_round_end));
                }
            } else if (record.getAction() == ShortcutPageRecord.ACTION_ROUND_END) {
                binding.title.setText(context.getString(ResourceIds.step_round_end));
            } else if (record.getAction() == ShortcutPageRecord.ACTION_CONTENT_EXTRACT) {
                binding.title.setText(context.getString(ResourceIds.step_action_27));
            } else if (record.getAction() == ShortcutPageRecord.ACTION_VARIATE_OERPATE) {
                binding.title.setText(context.getString(ResourceIds.step_action_28));
            }
            // Open-app rows prefer an icon file saved in the owner directory; failing that, the
            // icon of the installed package is used. If that lookup throws, for example because
            // the package isn't installed, both icons stay blank as reset above.
            if (record.getAction() == ShortcutPageRecord.ACTION_OPEN_APP) {
                binding.appIcon.setVisibility(View.VISIBLE);
                File file = new File(ownerDir, ShortcutManager3.appIconFileName(record.getPackageName()));
                if (file.exists()) {
                    ImageLoader2.getInstance().loadFile(file, binding.appIcon);
                    ImageLoader2.getInstance().loadFile(file, binding.icon);
                } else {
                    try {
                        PackageManager pm = binding.getRoot().getContext().getPackageManager();
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(record.getPackageName(), 0);
                        Drawable icon = applicationInfo.loadIcon(pm);
                        ImageLoader2.getInstance().loadDrawable(icon, binding.appIcon);
                        ImageLoader2.getInstance().loadDrawable(icon, binding.icon);
                    } catch (Exception exception) {
                    }
                }
            } else {
                binding.appIcon.setVisibility(View.GONE);
            }
            // Click thumbnails are drawn on a background thread and then handed back through
            // postBitmapIfBound, because the row may be rebound to another step before drawing
            // ends. Area thumbnails below are drawn synchronously instead.
            if (record.getAction() == ShortcutPageRecord.ACTION_CLICK || record.getAction() == ShortcutPageRecord.ACTION_LONG_CLICK) {
                float ratio = (float)record.getScreenHeight() / record.getScreenWidth();
                // Render off the main thread, then show the result on the main thread
                CompletableFuture.supplyAsync(() -> renderBitmap(record, ratio)).thenAccept(bitmap -> postBitmapIfBound(holder, item, binding, bitmap));
            } else if (record.getAction() == ShortcutPageRecord.ACTION_AREA_RANDOM || record.getAction() == ShortcutPageRecord.ACTION_AREA_ORDER) {
                float ratio = (float) record.getScreenHeight() / record.getScreenWidth();
                Bitmap bitmap = ShortcutPageRenderer.drawSelectionBounds(context, getUserId(), getDataDir(), record, DeviceUtils.dpToPx(context, 48), (int) (DeviceUtils.dpToPx(context, 48) * ratio));
                ImageLoader2.getInstance().loadBitmap(bitmap, binding.icon);
            } else if (record.getAction() == ShortcutPageRecord.ACTION_COLOR_CLICK) {
                // Color-click rows show the target color as the icon background, which replaces
                // the white set at the start of binding.
                binding.icon.setBackgroundColor(record.getClickColor());
            }
            // Shows the wait before the step, copied from the graph node in createListItem, in
            // milliseconds.
            binding.duration.setText(record.getBeforeWaitTime() + "ms");
            // Both listeners capture the bind-time position i, which is what the preview and
            // onItemClick report.
            binding.icon.setOnClickListener(v -> handleContentClick(item, i, v));
            holder.itemView.setOnClickListener(v -> handleItemClick(item, i, v));
        }
    }

    /**
     * The icon click opens the large preview; the view argument is not used.
     */
    private void handleContentClick(ListItemModel item, int i, View v) {
        openPreview(item, i);
    }

    /**
     * Passes the clicked view, the step's record and its bind-time position to the listener.
     */
    private void handleItemClick(ListItemModel item, int i, View v) {
        if (listener != null) {
            listener.onItemClick(v, (ShortcutPageRecord) item.getData(), i);
        }
    }

    /**
     * Runs the check on the main thread: the bitmap is shown only if the holder still has a
     * position and that position still holds the same item object (identity, not equality), so a
     * recycled row never shows another step's image.
     */
    private void postBitmapIfBound(VH holder, ListItemModel item, RecycleItemCustomShortcutStepBinding binding, Bitmap bitmap) {
        TalkbackplusApplication.getInstance().postToMain(() -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && getItemData(pos) == item) {
                showBitmap(bitmap, binding);
            }
        });
    }

    /**
     * Same 48dp width and aspect-ratio height as the synchronous thumbnails; runs on the
     * CompletableFuture worker thread.
     */
    private Bitmap renderBitmap(ShortcutPageRecord record, float ratio) {
        return ShortcutPageRenderer.drawTargetElement(context, getUserId(), getDataDir(), record, DeviceUtils.dpToPx(context, 48), (int) (DeviceUtils.dpToPx(context, 48) * ratio));
    }

    public static void showBitmap(Bitmap bitmap, RecycleItemCustomShortcutStepBinding binding) {
        ImageLoader2.getInstance().loadBitmap(bitmap, binding.icon);
    }

    /**
     * Posts to the main thread with no bound check, unlike postBitmapIfBound, so the binding gets
     * the bitmap even if its row now shows another step.
     */
    public static void postBitmap(RecycleItemCustomShortcutStepBinding binding, Bitmap bitmap) {
        TalkbackplusApplication.getInstance().postToMain(() -> showBitmap(bitmap, binding));
    }

    // Builds a large preview image of the step and hands it to the listener
    public final void openPreview(ListItemModel items, int position) {
        // Builds the preview on the calling thread at 320dp wide, with the height set by the
        // screen ratio. Actions not listed in the switch leave the bitmap null, and no callback
        // fires.
        if (listener != null) {
            ShortcutPageRecord record = (ShortcutPageRecord) items.getData();
            float ratio = (float) record.getScreenHeight() / record.getScreenWidth();
            Bitmap bitmap = null;
            switch (record.getAction()) {
                case ShortcutPageRecord.ACTION_CLICK:
                case ShortcutPageRecord.ACTION_LONG_CLICK:
                    bitmap = ShortcutPageRenderer.drawTargetElement(context, getUserId(), getDataDir(), record, DeviceUtils.dpToPx(context, 320), (int) (DeviceUtils.dpToPx(context, 320) * ratio));
                    break;
                case ShortcutPageRecord.ACTION_AREA_RANDOM:
                case ShortcutPageRecord.ACTION_AREA_ORDER:
                    bitmap = ShortcutPageRenderer.drawSelectionBounds(context, getUserId(), getDataDir(), record, DeviceUtils.dpToPx(context, 320), (int) (DeviceUtils.dpToPx(context, 320) * ratio));
                    break;
                case ShortcutPageRecord.ACTION_PICTURE:
                    // Picture and condition previews decode the stored file at full size; a
                    // missing file leaves the bitmap null.
                    File cutFile = ShortcutManager3.findScreenCutFile(context, getUserId(), getDataDir(), record.getId());
                    if (cutFile != null && cutFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(cutFile.getAbsolutePath());
                    }
                    break;
                case ShortcutPageRecord.ACTION_DISPATCH_GESTURE:
                    bitmap = ShortcutPageRenderer.drawGestureStrokes(context, getUserId(), getDataDir(), record, DeviceUtils.dpToPx(context, 320), (int) (DeviceUtils.dpToPx(context, 320) * ratio));
                    break;
                case ShortcutPageRecord.ACTION_CONDITION:
                    File screenFile = ShortcutManager3.getScreenFile(context, getUserId(), getDataDir(), record.getId());
                    if (screenFile != null && screenFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(screenFile.getAbsolutePath());
                    }
                    break;
            }
            // The listener hears only about bitmaps that were actually produced.
            if (bitmap != null)
                listener.onBitmapReady(position, bitmap);
        }
    }

    /**
     * Needs the view to already hold RecyclerView.LayoutParams; it sets 20dp side margins, a 6dp
     * top margin and full width, then reassigns the params so the change takes effect.
     */
    public static void applyItemMargins(FrameLayout fl) {
        ViewGroup.MarginLayoutParams margin = (RecyclerView.LayoutParams) fl.getLayoutParams();
        margin.leftMargin = DeviceUtils.dpToPx(fl.getContext(), 20);
        margin.rightMargin = DeviceUtils.dpToPx(fl.getContext(), 20);
        margin.topMargin = DeviceUtils.dpToPx(fl.getContext(), 6);
        margin.width = ViewGroup.LayoutParams.MATCH_PARENT;
        fl.setLayoutParams(margin);
    }

    /**
     * Replacing the listener affects later clicks only; there is no rebind.
     */
    public void setListener(StepListener listener) {
        this.listener = listener;
    }

    /**
     * Does not rebind rows; rows already shown keep the images they loaded from the old directory.
     */
    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Like setDataDir, takes effect only for rows bound afterwards.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * onItemClick fires on a row tap; onBitmapReady fires only from openPreview, with a non-null
     * bitmap.
     */
    public interface StepListener {
        void onItemClick(View v, ShortcutPageRecord record, int position);

        void onBitmapReady(int position, Bitmap bitmap);
    }
}
