/*
 * Binds menu items into a RecyclerView through QuickAdapter. Each item's view type picks both the
 * row layout and the bind method, and convert sets edge margins and visibility before dispatching
 * to it. App rows show a name, an icon loaded by package name and a background image drawn by
 * applyIcon, which picks a loader from the icon type and the circle-background flag. Preview rows
 * hand their texture and cover views to a camera preview listener, and the static helpers move
 * bitmaps from asynchronous icon sources onto the main thread.
 */
package pcg.talkbackplus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import app.skill.AtomicService;
import app.skill.DisplayInfo;

import app.service.ShortcutManager2;

import app.util.DeviceUtils;
import app.util.ImageLoader;
import app.util.ImageLoader2;

import com.velsatro.QuickAdapter;

import util.CollectionUtils;

import java.util.List;
import java.util.Set;

import pcg.talkbackplus.TalkbackplusApplication;

import app.menu.MenuItem;

public class MenuShortcutAdapter extends QuickAdapter<MenuItem> {

    public static final int DEFAULT_LAYOUT_ID = LayoutRes2.item_menu_shortcut_app;
    public int layoutId = DEFAULT_LAYOUT_ID;

    public OnItemSelectedListener clickListener;
    public Context context;

    public ShortcutManager2 iconHelper;

    /**
     * Positions to show; null means every position is shown, and others stay in the layout but
     * invisible.
     */
    public Set<Integer> visiblePositions;

    public MenuShortcutView.CameraPreviewListener surfaceListener;

    public interface OnItemSelectedListener {
        void onItemSelected(MenuItem item, int position);
    }

    public MenuShortcutAdapter(Context context, List<MenuItem> list,
                               List<Integer> visibleItemPos,
                               OnItemSelectedListener listener) {
        super(list);
        clickListener = listener;
        this.context = context;
        // Held as a set so convert can test each position with contains.
        this.visiblePositions = CollectionUtils.toSet(visibleItemPos);
        iconHelper = new ShortcutManager2(context);
    }

    @Override
    public void convert(QuickAdapter.VH holder, MenuItem data, int position) {
        // If the layout params are missing or of another type, the exception is swallowed and
        // binding goes on with the old margins.
        try {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // The outer edges of the first and last rows get 20 dp and every other edge 1 dp: with
            // three items, position 0 has 20 dp left and 1 dp right, position 2 the reverse. With
            // one item only the left edge gets 20 dp, since the checks are exclusive.
            int h = DeviceUtils.dpToPx(context, 20);
            int v = DeviceUtils.dpToPx(context, 1);
            params.leftMargin = v;
            params.rightMargin = v;
            if (position == 0) {
                params.leftMargin = h;
            } else if (position == getItemCount() - 1) {
                params.rightMargin = h;
            }
            holder.itemView.setLayoutParams(params);
        } catch (Exception ignored) {
        }

        // Hidden positions use INVISIBLE rather than GONE, so they keep their slot and
        // neighbouring rows do not shift.
        if (visiblePositions == null || visiblePositions.contains(position)) {
            holder.itemView.setVisibility(View.VISIBLE);
            // View types outside 0 to 3 get no bind call and keep whatever the recycled view last
            // showed.
            if (getItemViewType(position) == 0) {
                bindAppItem(holder, data, position);
            } else if (getItemViewType(position) == 1) {
                bindPreviewItem(holder, data, position);
            } else if (getItemViewType(position) == 2) {
                bindEmptyItem(holder, data, position);
            } else if (getItemViewType(position) == 3) {
                bindSpacerItem(holder, data, position);
            }
        } else {
            holder.itemView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null item falls back to type 0, the app row.
        MenuItem item = getItemData(position);
        if (item != null) {
            return item.getViewType();
        }
        return 0;
    }

    @Override
    public int getLayoutId(int viewType) {
        if (viewType == 0) return DEFAULT_LAYOUT_ID;
        if (viewType == 1) return LayoutRes2.item_menu_shortcut_preview;
        if (viewType == 2) return LayoutRes2.item_menu_shortcut_empty;
        if (viewType == 3) return LayoutRes2.item_menu_shortcut_spacer;
        return DEFAULT_LAYOUT_ID;
    }

    /**
     * The last texture view handed to the preview listener, shared by all holders of this adapter.
     */
    public TextureView textureView;

    public final void bindSpacerItem(QuickAdapter.VH holder, MenuItem data, int position) {
    }

    public final void bindEmptyItem(QuickAdapter.VH holder, MenuItem data, int position) {
    }

    public final void bindPreviewItem(QuickAdapter.VH holder, MenuItem data, int position) {
        View hint = holder.itemView.findViewById(ResourceIds.pb_guide);
        if (hint != null) {
            // With hint text the guide view is hidden and the text written into the hint label;
            // without it the guide view is shown and the label left as it was.
            if (data.hasHintText()) {
                hint.setVisibility(View.GONE);
                TextView hintText = holder.itemView.findViewById(ResourceIds.pb_hint_text);
                hintText.setText(data.getHintText());
            } else {
                hint.setVisibility(View.VISIBLE);
            }
        }
        if (surfaceListener != null) {
            TextureView t = holder.itemView.findViewById(ResourceIds.pb_camera_preview);
            View mask = holder.itemView.findViewById(ResourceIds.pb_cover);

            // Rebind the camera preview only when the holder's texture view changed.
            if (textureView != t) {
                textureView = t;
                // The listener gets the texture view and its cover before it is registered for
                // surface callbacks on that view.
                surfaceListener.onPreviewTextureReady(t);
                surfaceListener.onPreviewViewReady(mask);
                t.setSurfaceTextureListener(surfaceListener);
            }
        }
    }

    public final void bindAppItem(QuickAdapter.VH holder, MenuItem data, int position) {
        AtomicService atomicService = data.getService();
        // Services that are not DisplayInfo leave the row untouched, so a recycled row keeps its
        // earlier name and icons.
        if (!(atomicService instanceof DisplayInfo)) return;
        DisplayInfo displayInfo = (DisplayInfo) atomicService;

        String packageName = displayInfo.getPackageName();
        TextView text = holder.findView(ResourceIds.txt_name);
        text.setText(displayInfo.getDisplayText());
        ImageView icon = holder.findView(ResourceIds.img_icon);

        ImageView iconBack = holder.findView(ResourceIds.img_bg);
        // The background image comes from the item's icon source, while the foreground icon is
        // loaded from the package name and hidden when there is none.
        applyIcon(displayInfo, iconBack);

        if (!TextUtils.isEmpty(packageName)) {
            icon.setVisibility(View.VISIBLE);
            ImageLoader.loadAppIcon(context, packageName, icon);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    public void setSurfaceListener(MenuShortcutView.CameraPreviewListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    public static void showBitmap(Bitmap bitmap, ImageView view) {
        ImageLoader2.getInstance().loadBitmap(bitmap, view);
    }

    /**
     * Posts the load through the application to the main thread, so a bitmap from an asynchronous
     * source touches the view only there; showBitmapDirectOnMainThread does the same through an
     * identical loader call.
     */
    public static void showBitmapOnMainThread(ImageView view, Bitmap bitmap) {
        TalkbackplusApplication.getInstance().postToMain(() -> showBitmap(bitmap, view));
    }

    public static void showBitmapDirect(Bitmap bitmap, ImageView view) {
        ImageLoader2.getInstance().loadBitmap(bitmap, view);
    }

    public static void showBitmapDirectOnMainThread(ImageView view, Bitmap bitmap) {
        TalkbackplusApplication.getInstance().postToMain(() -> showBitmapDirect(bitmap, view));
    }

    // Icon types: 1 base64, 2 url, 3 drawable, 4 resource, 5 bitmap, 6 file, 7 bitmap loaded asynchronously.
    public final void applyIcon(DisplayInfo info, ImageView imageView) {
        // Types of 0 or below return at once and leave padding, background and image from an
        // earlier bind; a positive type missing from the switches still gets padding and
        // background but no image.
        if (info.getIconType() <= 0) return;
        if (info.needCircleBackground()) {
            // The item's padding in dp is converted to pixels and insets the image inside the
            // circle; the ring is drawn or the background set to 0, so a recycled view drops an
            // old ring.
            int padding = DeviceUtils.dpToPx(imageView.getContext(), info.getCircleBackgroundPaddingDp());
            imageView.setPadding(padding, padding, padding, padding);
            if (info.needShowBackgroundRing()) {
                imageView.setBackgroundResource(DrawableRes2.bg_circle_ring);
            } else {
                imageView.setBackgroundResource(0);
            }
            switch (info.getIconType()) {
                case 3: {
                    ImageLoader2.getInstance().loadCircleDrawable(info.getDrawableIcon(), imageView);
                    break;
                }
                case 4: {
                    ImageLoader2.getInstance().loadCircleRes(info.getResIcon(), imageView);
                    break;
                }
                case 5: {
                    ImageLoader2.getInstance().loadCircleBitmap(info.getBitmapIcon(), imageView);
                    break;
                }
                case 7: {
                    // The bitmap arrives after this method returns and is then posted to the main
                    // thread, so the image appears later than with the other types.
                    info.getBitmapIconAsync()
                            .thenAccept(bitmap -> showBitmapOnMainThread(imageView, bitmap));
                    break;
                }
                case 2: {
                    ImageLoader2.getInstance().loadCircleUrl(info.getUrlIcon(), imageView, () -> info.getOptionalIcon());
                    break;
                }
                case 1: {
                    ImageLoader2.getInstance().loadCircleBase64(info.getBase64Icon(), imageView);
                    break;
                }
                case 6: {
                    ImageLoader2.getInstance().loadCircleFile(info.getFileIcon(), imageView);
                    break;
                }
            }
        } else {
            // Clears the background and padding the circle branch may have set on a recycled view.
            imageView.setBackground(null);
            imageView.setPadding(0, 0, 0, 0);
            switch (info.getIconType()) {
                case 3: {
                    ImageLoader2.getInstance().loadDrawable(info.getDrawableIcon(), imageView);
                    break;
                }
                case 4: {
                    ImageLoader2.getInstance().loadRes(info.getResIcon(), imageView);
                    break;
                }
                case 5: {
                    ImageLoader2.getInstance().loadBitmap(info.getBitmapIcon(), imageView);
                    break;
                }
                case 7: {
                    info.getBitmapIconAsync()
                            .thenAccept(bitmap -> showBitmapDirectOnMainThread(imageView, bitmap));
                    break;
                }
                case 2: {
                    // URL icons get the item's placeholder resource and the optional-icon
                    // supplier; base64 icons below use the same loader with 0 and null in those
                    // two places.
                    ImageLoader2.getInstance().load(info.getUrlIcon(), imageView, info.getIconPlaceholderRes(), () -> info.getOptionalIcon());
                    break;
                }
                case 1: {
                    ImageLoader2.getInstance().load(info.getBase64Icon(), imageView, 0, null);
                    break;
                }
                case 6: {
                    ImageLoader2.getInstance().loadFile(info.getFileIcon(), imageView);
                    break;
                }
            }
        }
    }
}
