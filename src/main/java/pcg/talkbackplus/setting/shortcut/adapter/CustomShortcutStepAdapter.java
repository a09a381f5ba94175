/*
 * Turns a saved custom shortcut into a RecyclerView list of its steps, followed by one end footer
 * row. loadShortcut parses the shortcut's JSON into a MixShortcutConfig and maps each graph node
 * to the page record it refers to. convert then fills each step row with a title, detail text,
 * thumbnail icon and wait time, all chosen by the step's type. Thumbnails and previews are read or
 * built from images stored under the shortcut id, so the shortcut field must be set before rows
 * with images are bound. A tap on a row goes to the StepListener's onItemClick, and a tap on the
 * icon builds a larger preview for onPreviewLoaded.
 */
package pcg.talkbackplus.setting.shortcut.adapter;

import android.content.Context;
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

import res.R;
import com.google.android.accessibility.talkback.databinding.RecycleItemCustomShortcutStepBinding;
import com.google.gson.Gson;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.widget.MyTextView;

import util.ListUtils;
import com.common.cache.ShortcutCacheManager;
import app.util.DeviceUtils;
import app.util.ImageLoader;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import app.shortcut.record.ShortcutPageRecord;
import app.shortcut.record.image.StepImageHelper;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.shortcut.GNode;
import com.velsatro.rpa.model.MixShortcutConfig;

/**
 * Items have type 1 (a step, carrying its ShortcutPageRecord as data) or type 2 (the end footer);
 * getItemViewType returns this type, and createView and convert branch on it.
 */
public class CustomShortcutStepAdapter extends QuickAdapter<QuickAdapter.Item> {

    public final String TAG = "CustomShortcutStepAdapter";

    /**
     * Receives row taps and preview bitmaps; while it is null, taps and preview requests do
     * nothing.
     */
    public StepListener listener;

    /**
     * Parsed from the shortcut JSON by loadShortcut and stays null until a shortcut is loaded.
     */
    public MixShortcutConfig config;

    public Context context;
    public ShortcutCacheManager cacheManager;

    /**
     * Its id selects every stored image, photo and app icon file that is looked up while binding
     * rows and building previews.
     */
    public CustomShortcut shortcut;

    public interface StepListener {
        void onItemClick(View view, ShortcutPageRecord step, int index);
        void onPreviewLoaded(int index, Bitmap previewImg);
    }

    public CustomShortcutStepAdapter(Context context) {
        this(context, null);
    }

    /**
     * Keeps the application context rather than the caller's. A null shortcut leaves the list
     * empty, without even the footer row.
     */
    public CustomShortcutStepAdapter(Context context, CustomShortcut shortcut) {
        this.context = context.getApplicationContext();;
        this.cacheManager = new ShortcutCacheManager(this.context);

        if (shortcut != null) {
            loadShortcut(shortcut);
        } else {
            setData(ListUtils.emptyList());
        }
    }

    public MixShortcutConfig getConfig() {
        return this.config;
    }

    /**
     * Replaces the content with one type-1 item per graph node, in graph order, plus a trailing
     * footer. For example, a graph of three nodes yields four items, with the footer at position
     * 3.
     */
    public void loadShortcut(CustomShortcut shortcut) {
        this.shortcut = shortcut;
        config = new Gson().fromJson(shortcut.shortcut_data, MixShortcutConfig.class);
        List<Item> stepItemList = config.getGraph().stream()
                .map(this::toStepItem)
                .collect(Collectors.toList());
        // Because the footer is added last, the steps take positions 0 to n-1, and each row shows
        // position + 1 as its number.
        stepItemList.add(new Item("end", "end").setType(2));
        // The old list is read before it is replaced, so the change notification is sent only when
        // getData already returned a list, not on a first fill.
        List<Item> list = this.getData();
        this.setData(stepItemList);
        if (list != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Finds the page record that the node points to by its data id and copies the node's
     * before-wait time onto it, so the row shows the graph's timing. The item key is the record id
     * as a string.
     */
    private Item toStepItem(GNode node) {
        ShortcutPageRecord step = MixShortcutConfig.getShortcutPageRecordById(config.getPageRecordList(), node.getDataId());
        step.setBeforeWaitTime(node.getBeforeWaitTime());
        return new Item("" + step.getId(), "").setType(1).setData(step);
    }

    public void setListener(CustomShortcutStepAdapter.StepListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the step row layout for type 1 and builds the footer in code for any other type.
     */
    @Override
    public View createView(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == 1) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item_custom_shortcut_step, parent, false);
        } else {
            // footer row shown after the last step
            FrameLayout endView = new FrameLayout(parent.getContext());
            endView.setBackgroundResource(R.drawable.shortcut_step_end_background);
            endView.setPadding(DeviceUtils.dp2px(context, 8), DeviceUtils.dp2px(context, 8), DeviceUtils.dp2px(context, 8), DeviceUtils.dp2px(context, 8));
            MyTextView textView = new MyTextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setTextColor(Color.BLACK);
            textView.setText(R.string.shortcut_step_end);
            endView.addView(textView);
            // The margins and full width are set in a posted runnable so that RecyclerView has
            // already attached the view and given it the RecyclerView.LayoutParams that the cast
            // expects.
            endView.post(() -> {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) endView.getLayoutParams();
                params.leftMargin = DeviceUtils.dp2px(endView.getContext(), 20);
                params.rightMargin = DeviceUtils.dp2px(endView.getContext(), 20);
                params.topMargin = DeviceUtils.dp2px(endView.getContext(), 6);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                endView.setLayoutParams(params);
            });
            return endView;
        }
    }

    /**
     * Returns the step row layout whatever the viewType is.
     */
    @Override
    public int getLayoutId(int viewType) {
        return R.layout.recycle_item_custom_shortcut_step;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public void convert(VH holder, Item item, int position) {
        // Only step items are bound here; the footer row has no data that depends on its position.
        if (item.getType() == 1) {
            ShortcutPageRecord step = (ShortcutPageRecord) item.getData();
            RecycleItemCustomShortcutStepBinding binding = RecycleItemCustomShortcutStepBinding.bind(holder.itemView);
            // Rows are recycled, so the icon's background, bitmap and tag and the detail text are
            // reset first; otherwise a previous step's image or text could stay on a row whose
            // type sets none.
            binding.icon.setBackgroundColor(Color.parseColor("#FFFFFF"));
            binding.icon.setImageBitmap(null);
            // Tagging the icon with this step lets the asynchronous thumbnail below check that the
            // view still shows the same step.
            binding.icon.setTag(R.id.icon, step);
            binding.index.setText("" + (position + 1));
            binding.detail.setText("");
            // The title and detail depend on the step type, and for types 1 and 10 also on the
            // operation type: 1 shows the target text in angle brackets, and 2 shows
            // StepImageHelper's description of the image target. For type 1 only, an empty target
            // text gives an empty detail.
            if (step.getType() == 9) {
               binding.title.setText(context.getString(R.string.step_title_type_9));
               binding.detail.setText(step.getLabel());
            } else if (step.getType() == 1) {
                int operationType = step.getOperationType();
                if (operationType == 1) {
                    binding.title.setText(context.getString(R.string.step_title_type_1_mode_1));
                    String characterName = step.getTargetText();
                    binding.detail.setText(TextUtils.isEmpty(characterName) ? "" : "<" + step.getTargetText() + ">");
                } else if (operationType == 2) {
                    binding.title.setText(context.getString(R.string.step_title_type_1_mode_2));
                    binding.detail.setText(StepImageHelper.describeTarget(step));
                }
            } else if (step.getType() == 10) {
                int operationType = step.getOperationType();
                if (operationType == 1) {
                    binding.title.setText(context.getString(R.string.step_title_type_10_mode_1));
                    binding.detail.setText("<" + step.getTargetText() + ">");
                } else if (operationType == 2) {
                    binding.title.setText(context.getString(R.string.step_title_type_10_mode_2));
                    binding.detail.setText(StepImageHelper.describeTarget(step));
                }
            } else if (step.getType() == 6) {
                binding.title.setText(context.getString(R.string.step_title_type_6));
                // The thumbnail is 48dp wide, and its height is scaled by the step's
                // height-to-width ratio. For example, a 1080x540 step gives a ratio of 0.5 and a
                // 48dp by 24dp bitmap.
                float ratio = (float) step.getHeight() / (float) step.getWidth();
                Bitmap bitmap = StepImageHelper.createImageBitmap(context, this.shortcut.id, step, DeviceUtils.dp2px(context,48), (int) (DeviceUtils.dp2px(context,48) * ratio));
                ImageLoader.getInstance().loadBitmap(bitmap, binding.icon);
            } else if (step.getType() == 14) {
                binding.title.setText(context.getString(R.string.step_title_type_14));
                // When the photo file is null or does not exist, the fallback photo file for the
                // same step is loaded instead.
                File photo = ShortcutCacheManager.getPhotoFile(this.context, this.shortcut.id, step.getId());
                if (photo == null || !photo.exists()) {
                    photo = ShortcutCacheManager.getPhotoFallbackFile(this.context, this.shortcut.id, step.getId());
                }
                ImageLoader.getInstance().loadPhoto(photo, binding.icon);
            } else if (step.getType() == 15) {
                binding.title.setText(context.getString(R.string.step_title_type_15));
            } else if (step.getType() == 16) {
                binding.title.setText(context.getString(R.string.step_title_type_16));
            } else if (step.getType() == 7) {
                binding.title.setText(ShortcutPageRecord.getTypeName(7));
                binding.detail.setText("");
                File file = ShortcutCacheManager.getImageFile(this.context, this.shortcut.id, step.getId());
                ImageLoader.getInstance().loadFile(file, binding.icon);
            } else if (step.getType() == 17) {
                binding.title.setText(ShortcutPageRecord.getTypeName(17));
                binding.detail.setText(ShortcutPageRecord.describeParams(step.getParams()));
                File file = ShortcutCacheManager.getImageFile(this.context, this.shortcut.id, step.getId());
                ImageLoader.getInstance().loadFile(file, binding.icon);
            } else if (step.isBasicAction()) {
                binding.title.setText(ShortcutPageRecord.getTypeName(step.getType()));
                binding.detail.setText("");
            } else if (step.getType() == 18) {
                binding.title.setText(context.getString(R.string.step_title_type_18));
            } else if (step.getType() == 20) {
                binding.title.setText(context.getString(R.string.step_title_type_20));
            } else if (step.getType() == 8) {
                binding.title.setText(context.getString(R.string.step_title_type_8));
            } else if (step.getType() == 23) {
                binding.title.setText(context.getString(R.string.step_title_type_23));
                // A type-23 step whose round_end flag is true shows the same title as a type-24
                // step.
                if (step.getBoolean("round_end", false))
                    binding.title.setText(context.getString(R.string.step_title_round_end));
            } else if (step.getType() == 24) {
                binding.title.setText(context.getString(R.string.step_title_round_end));
            }
            // The stored app icon is looked up by the shortcut's package name, while the fallback
            // loads the installed app's icon by the step's package name; either way both image
            // views get the same icon. If the lookup throws, for example because the package is
            // not installed, both views stay blank.
            if (step.getType() == 9) {
                binding.appIcon.setVisibility(View.VISIBLE);
                File file = ShortcutCacheManager.getAppIconFile(this.context, this.shortcut.id, this.shortcut.getPackageName());
                if (file != null && file.exists()) {
                    ImageLoader.getInstance().loadFile(file, binding.appIcon);
                    ImageLoader.getInstance().loadFile(file, binding.icon);
                } else {
                    try {
                        PackageManager pm = binding.getRoot().getContext().getPackageManager();
                        Drawable drawable = pm.getApplicationInfo(step.getPackageName(), 0).loadIcon(pm);
                        ImageLoader.getInstance().loadDrawable(drawable, binding.appIcon);
                        ImageLoader.getInstance().loadDrawable(drawable, binding.icon);
                    } catch (Exception e) {
                    }
                }
            } else {
                binding.appIcon.setVisibility(View.GONE);
            }
            if (step.getType() == 1 || step.getType() == 10) {
                // build the icon off the main thread, then show it on the main thread
                float ratio = (float) step.getHeight() / (float) step.getWidth();
                // Runs createIconBitmap on the common fork-join pool, then hands the result to the
                // main thread, because binding.icon may only be touched there. A failure inside
                // createIconBitmap skips thenAccept, so the icon keeps the blank state set above.
                // The holder can be rebound before the bitmap arrives, so a late result is shown
                // only if the icon is still bound to this step.
                CompletableFuture.supplyAsync(() -> createIconBitmap(step, ratio)).thenAccept(bitmap -> {
                    TalkbackplusApplication.getInstance().postToMain(() -> {
                        if (binding.icon.getTag(R.id.icon) == step) {
                            ImageLoader.getInstance().loadBitmap(bitmap, binding.icon);
                        }
                    });
                });
            } else if (step.getType() == 15 || step.getType() == 16) {
                // Region thumbnails for types 15 and 16 are built synchronously during binding, at
                // the same 48dp ratio-scaled size.
                float ratio = (float) step.getHeight() / (float) step.getWidth();
                Bitmap bitmap = StepImageHelper.createRegionBitmap(context, this.shortcut.id, step, DeviceUtils.dp2px(context,48), (int) (DeviceUtils.dp2px(context,48) * ratio));
                ImageLoader.getInstance().loadBitmap(bitmap, binding.icon);
            } else if (step.getType() == 18) {
                // Shows the step's color as the icon background, replacing the white set at the
                // start of binding.
                binding.icon.setBackgroundColor(step.getColor());
            }
            // The step's wait time is shown in milliseconds, e.g. "500ms".
            binding.duration.setText(step.getWaitTime() + "ms");

            // A tap on the icon requests a preview, and a tap anywhere else on the row reports the
            // step to the listener; both pass the position captured when the row was bound.
            binding.icon.setOnClickListener(v -> onStepInnerClick(item, position, v));
            holder.itemView.setOnClickListener(v -> onStepRowClick(item, position, v));
        }
    }

    /**
     * Runs on the common fork-join pool and reads the context and shortcut fields. It builds the
     * 48dp target thumbnail with the same ratio sizing used for the other types.
     */
    private Bitmap createIconBitmap(ShortcutPageRecord step, float ratio) {
        return StepImageHelper.createTargetBitmap(context, shortcut.id, step,
                DeviceUtils.dp2px(context,48), (int) (DeviceUtils.dp2px(context,48) * ratio));
    }

    /**
     * The tapped view is not used; the preview depends only on the item and its position.
     */
    private void onStepInnerClick(Item item, int position, View view) {
        loadPreview(item, position);
    }

    /**
     * Reports the tapped row view, its step record and its bind position.
     */
    private void onStepRowClick(Item item, int position, View view) {
        if (listener != null) {
            listener.onItemClick(view, (ShortcutPageRecord) item.getData(), position);
        }
    }

    /**
     * Builds the preview on the calling thread, so an icon tap does this work on the main thread.
     * Nothing is built while no listener is set.
     */
    public final void loadPreview(Item item, int position) {
        if (listener != null) {
            ShortcutPageRecord step = (ShortcutPageRecord) item.getData();
            Bitmap bitmap = null;
            float ratio = (float) step.getHeight() / (float) step.getWidth();
            // Types 6, 15, 16, 1 and 10 are rendered 320dp wide, with the height scaled by the
            // step's ratio. Types 14 and 17 decode their stored files at full size. Any other type
            // leaves the bitmap null.
            switch (step.getType()) {
                case 6:
                    bitmap = StepImageHelper.createImageBitmap(context, shortcut.id, step, DeviceUtils.dp2px(context, 320), (int) (DeviceUtils.dp2px(context, 320) * ratio));
                    break;
                case 14:
                    File photo = ShortcutCacheManager.getPhotoFile(this.context, shortcut.id, step.getId());
                    if (photo != null && photo.exists()) {
                        // decodeFile returns null for a file that cannot be decoded, and a null
                        // result skips the callback below.
                        bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
                    }
                    break;
                case 17:
                    File imageFile = ShortcutCacheManager.getImageFile(this.context, shortcut.id, step.getId());
                    if (imageFile != null && imageFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    }
                    break;
                case 15:
                case 16:
                    bitmap = StepImageHelper.createRegionBitmap(context, shortcut.id, step, DeviceUtils.dp2px(context, 320), (int) (DeviceUtils.dp2px(context, 320) * ratio));
                    break;
                case 1:
                    bitmap = StepImageHelper.createTargetBitmap(context, shortcut.id, step, DeviceUtils.dp2px(context, 320), (int) (DeviceUtils.dp2px(context, 320) * ratio));
                    break;
                case 10:
                    bitmap = StepImageHelper.createTargetBitmap(context, shortcut.id, step, DeviceUtils.dp2px(context, 320), (int) (DeviceUtils.dp2px(context, 320) * ratio));
                    break;
            }
            // The listener is called only when an image was actually produced, so steps without a
            // preview are silently ignored.
            if (bitmap != null) {
                listener.onPreviewLoaded(position, bitmap);
            }
        }
    }
}
