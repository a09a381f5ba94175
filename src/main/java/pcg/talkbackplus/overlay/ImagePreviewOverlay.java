package pcg.talkbackplus.overlay;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.accessibility.talkback.databinding.OverlayLargeImagePreviewBinding;

import java.io.File;

/**
 * Shows one image file full screen above the other windows; a tap on it closes the preview.
 */
public class ImagePreviewOverlay {
    private final Context context;
    private final WindowManager windowManager;
    private OverlayLargeImagePreviewBinding binding;

    public ImagePreviewOverlay(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void showImage(File file) {
        if (file == null || !file.exists() || binding != null) {
            return;
        }
        binding = OverlayLargeImagePreviewBinding.inflate(LayoutInflater.from(context));
        binding.image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        binding.image.setOnClickListener(v -> dismiss());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                context instanceof AccessibilityService ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                0, PixelFormat.TRANSLUCENT);
        windowManager.addView(binding.getRoot(), params);
    }

    public void dismiss() {
        if (binding != null && binding.getRoot().isAttachedToWindow()) {
            binding.image.setImageBitmap(null);
            windowManager.removeView(binding.getRoot());
        }
        binding = null;
    }
}
