/*
 * Shows a possibly very tall image file as a vertical stack of strips and offers three options:
 * save to the gallery, or share to one of two targets. onCreate wires both lists and reads the
 * file from the intent, onStart hands the file to LongImageSliceAdapter for decoding, and option
 * taps pass through setupShareOptions to saveToAlbum or shareImage. Saving runs on a background
 * thread and reports back through mainHandler on the main looper. The file is deleted in
 * onDestroy, so it lasts only as long as this screen.
 */
package scanner.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes2;
import app.resources.StringRes;

import com.bumptech.glide.Glide;
import com.google.android.accessibility.talkback.databinding.ActivityImageShareBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.activity.BaseActivity;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.FileProviderUtils;
import app.util.PermissionUtils;

import app.resources.ResourceIds;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ImageShareActivity extends BaseActivity {

    public ActivityImageShareBinding binding;

    /**
     * Image passed in as a Serializable File extra; it is deleted in onDestroy.
     */
    public File shareFile;

    public LongImageSliceAdapter previewAdapter;

    public ShareOptionAdapter shareAdapter;

    public Handler mainHandler;

    /**
     * Counts storage permission requests made from the dialog; after the first request, confirming
     * the dialog only shows a settings hint.
     */
    public int permissionRequests = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityImageShareBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        getToolbar().setTitleText("图片分享预览");
        getToolbar().setBackgroundColor(0xffffffff);

        mainHandler = new Handler(Looper.getMainLooper());

        List<ListItemModel> optionList = new ArrayList<>();
        optionList.add(new ListItemModel("save_photo", "保存图片").setIcon(IdRes2.v3_ic_save_photo));
        optionList.add(new ListItemModel("wechat_friend", "微信好友").setIcon(IdRes2.v3_ic_wechat_friend));
        optionList.add(new ListItemModel("wechat_timeline", "朋友圈").setIcon(IdRes2.v3_ic_wechat_timeline));

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        binding.secondRecyclerView.setLayoutManager(manager);
        shareAdapter = new ShareOptionAdapter(this);
        shareAdapter.setData(optionList);
        binding.secondRecyclerView.setAdapter(shareAdapter);

        if (getIntent() != null) {
            Intent intent = getIntent();
            // Stays null when the extra is absent; onStart and each option tap check for that.
            shareFile = (File) intent.getSerializableExtra("share_file");
        }

        previewAdapter = new LongImageSliceAdapter(this);
        binding.firstRecyclerView.setAdapter(previewAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        binding.firstRecyclerView.setLayoutManager(layoutManager);
        // Clipping together with the outline provider gives the content a 24 dp corner radius,
        // computed from the view's current size each time the outline is asked for.
        binding.contentLayout.setClipToOutline(true);
        binding.contentLayout.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DeviceUtils.dpToPx(ImageShareActivity.this, 24));
            }
        });

        setupShareOptions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The file exists only for this screen; a new launch must supply a new file.
        if (shareFile != null && shareFile.exists()) {
            shareFile.delete();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (shareFile == null || !shareFile.exists()) {
            // The toast waits until the main queue is idle; returning false removes the idle
            // handler after one run.
            Looper.getMainLooper().getQueue().addIdleHandler(() -> {
                ToastUtils.showText(this, "图片不存在");
                return false;
            });
        } else {
            // Runs on every onStart, so returning to the activity reads the bounds and rebuilds
            // the strip list again.
            loadPreviewSlices();
        }
    }

    /**
     * Adapter for the horizontal option row: each item shows its icon resource through Glide with
     * its text beneath, and forwards taps to itemClickListener.
     */
    public static class ShareOptionAdapter extends QuickAdapter<ListItemModel> {

        public Context context;

        public ItemAction<ListItemModel> itemClickListener;

        public ShareOptionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getLayoutId(int viewType) {
            return StringRes.v3_image_share_item;
        }

        @Override
        public void convert(VH holder, ListItemModel item, int position) {
            ImageView iconView = (ImageView) holder.findView(ResourceIds.icon);
            TextView titleView = (TextView) holder.findView(ResourceIds.title);
            Glide.with(context)
                    .load(item.getIcon())
                    .into(iconView);
            titleView.setText(item.getText());
            // The position captured at bind time is the one passed to the listener.
            holder.itemView.setOnClickListener(v -> onItemClicked(item, position, v));
        }

        private  void onItemClicked(ListItemModel item, int position, View view) {
            // Taps are ignored until a listener is set.
            if (itemClickListener != null) {
                itemClickListener.onItemAction(item, position);
            }
        }

        public void setItemClickListener(ItemAction<ListItemModel> itemClickListener) {
            this.itemClickListener = itemClickListener;
        }
    }

    /**
     * Any exception from loading is swallowed, which leaves the preview empty.
     */
    public final void loadPreviewSlices() {
        try {
            if (shareFile != null) {
                previewAdapter.loadImage(shareFile);
            }
        } catch (Exception e) {
        }
    }

    public final void setupShareOptions() {
        shareAdapter.setItemClickListener((item, position) -> {
            // The file is checked on every tap, not only at start.
            if (shareFile == null || !shareFile.exists()) {
                ToastUtils.showText(this, "图片不存在");
                return;
            }
            // Keys other than the three options do nothing.
            switch (item.getKey()) {
                case "save_photo":
                    saveToAlbum();
                    break;
                case "wechat_friend":
                    shareImage(0);
                    break;
                case "wechat_timeline":
                    shareImage(1);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The wechat_friend key maps to target 0 and wechat_timeline to target 1, as chosen in
     * setupShareOptions.
     */
    public final void shareImage(int target) {
        FileProviderUtils.shareToWeChat(FileProviderUtils.getShareUri(this, shareFile), target);
    }

    public final void saveToAlbum() {
        // Storage permission is checked only below API 29 (Q); from Q on, the save goes ahead
        // without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionUtils.hasStoragePermission(this)) {
            showPermissionDialog();
            return;
        }
        showLoading();

        // The copy runs on the common fork-join pool; hiding the loader and showing the toast are
        // posted back to the main thread, because views and toasts must be touched there.
        CompletableFuture.runAsync(() -> saveImageToGallery())
                .whenComplete((aVoid, throwable) -> onSaveComplete(aVoid, throwable));
    }

    private void onSaveComplete(Void aVoid, Throwable throwable) {
        // whenComplete runs on the worker thread, so the UI update is posted to mainHandler.
        mainHandler.post(() -> onSaveFinished(throwable));
    }

    private void onSaveFinished(Throwable throwable) {
        hideLoading();
        // throwable is non-null only when saveImageToGallery throws; a null result from the copy
        // shows its failure toast through showSaveResult instead.
        if (throwable != null) {
            ToastUtils.showText(this, "保存图片失败");
        }
    }

    private void saveImageToGallery() {
        // A null return from copyFileToGallery counts as failure.
        boolean success = BitmapUtils.copyFileToGallery(this, shareFile, null) != null;
        mainHandler.post(() -> showSaveResult(success));
    }

    private void showSaveResult(boolean success) {
        ToastUtils.showText(this, success ? "保存图片成功" : "保存图片失败");
    }

    public final void showPermissionDialog() {
        new DialogOverlay(this).setMessageText("提示")
                .setContentText("保存相册需要读写存储权限,是否去开启？")
                .setTitleText("取消")
                .setSubtitleText("确定")
                .setSecondaryListener(v -> {
                    // After one request has been made, confirming only shows a settings hint and
                    // closes the dialog.
                    if (permissionRequests > 0) {
                        ToastUtils.showText(this, "请在设置中开启读写存储权限");
                        ((DialogOverlay) v).dismissWithAnimation();
                    } else {
                        PermissionUtils.requestStoragePermission(this);
                        permissionRequests ++;
                        ((DialogOverlay) v).dismissWithAnimation();
                    }
                }).show();
    }

    /**
     * Splits the image into strips at most 720 source pixels tall and decodes each strip on bind,
     * so the whole image is never held as one bitmap. For example, a height of 2000 gives
     * ceil(2000/720) = 3 strips: 0–720, 720–1440 and 1440–2000.
     */
    public static class LongImageSliceAdapter extends QuickAdapter<Pair<Integer, Integer>> {

        private static final int SLICE_HEIGHT = 720;

        public Context context;

        public int screenWidth;

        public BitmapRegionDecoder regionDecoder;

        public int imageWidth;

        public int imageHeight;

        public File imageFile;

        public LongImageSliceAdapter(Context context) {
            this.context = context;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // Full display width in pixels, used to size every strip.
            screenWidth = displayMetrics.widthPixels;
        }


        @Override
        public void convert(VH holder, Pair<Integer, Integer> item, int position) {
            // The item view is the bare ImageView built in getLayoutView, so this cast holds.
            ImageView imageView = (ImageView) holder.itemView;
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setBackgroundColor(0xffffffff);
            Bitmap bitmap = decodeSlice(item, position);
            imageView.setImageBitmap(bitmap);
            RecyclerView.LayoutParams layoutParams = buildLayoutParams(bitmap, position);
            imageView.setLayoutParams(layoutParams);
        }

        /**
         * Scales each strip to the screen width minus 10 dp on each side while keeping its aspect
         * ratio. For example, a screen width of 1080 with 30 px padding gives width 1020, so a
         * 1440×720 strip becomes 1020×510. The first strip gets a 16 dp top margin and the last a
         * 40 dp bottom margin.
         */
        private RecyclerView.LayoutParams buildLayoutParams(Bitmap bitmap, int position) {
            int padding = DeviceUtils.dpToPx(context, 10);
            int displayWidth = screenWidth - 2 * padding;
            int displayHeight = (int) ((float) displayWidth / bitmap.getWidth() * bitmap.getHeight());
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(displayWidth, displayHeight);
            if (position == 0) {
                layoutParams.topMargin = DeviceUtils.dpToPx(context, 16);
            }

            if (position == getItemCount() - 1) {
                layoutParams.bottomMargin = DeviceUtils.dpToPx(context, 40);
            }

            layoutParams.leftMargin = padding;
            layoutParams.rightMargin = padding;
            return layoutParams;
        }

        public final Bitmap decodeSlice(Pair<Integer, Integer> item, int position) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four and drops alpha, halving each
            // strip's memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The region spans the full width, from row item.first up to row item.second.
            return regionDecoder.decodeRegion(new Rect(0, item.first, imageWidth, item.second), options);
        }

        /**
         * Opens the file twice: the first stream is read only for dimensions through
         * inJustDecodeBounds and is consumed by that, so the region decoder gets a fresh stream.
         */
        public void loadImage(File file) {
            imageFile = file;
            try (InputStream inputStream = Files.newInputStream(file.toPath())) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
            } catch (Exception e) {

            }
            try (InputStream inputStream = Files.newInputStream(file.toPath())) {
                regionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);
                // Float division and ceil count a partial last strip; a height of 0 from a failed
                // bounds read gives 0 strips and an empty list.
                int total = (int) Math.ceil((float) imageHeight / SLICE_HEIGHT);
                List<Pair<Integer, Integer>> sliceList = new ArrayList<>();
                for (int i = 0; i < total; i++) {
                    // The last strip ends at the image height instead of at a full multiple of
                    // 720.
                    if (i == total - 1) {
                        sliceList.add(new Pair<>(i * SLICE_HEIGHT, imageHeight));
                    } else {
                        sliceList.add(new Pair<>(i * SLICE_HEIGHT, (i + 1) * SLICE_HEIGHT));
                    }
                }
                setData(sliceList);
                notifyDataSetChanged();
            } catch (Exception e) {

            }
        }

        @Override
        public int getLayoutId(int viewType) {
            return 0;
        }

        @Override
        public View getLayoutView(ViewGroup parent, int viewType) {
            // Rows are plain ImageViews built in code; convert sizes each one.
            return new ImageView(parent.getContext());
        }
    }
}
