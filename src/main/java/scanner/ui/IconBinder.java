/*
 * Puts the icon described by a DisplayInfo onto an ImageView through the ImageLoader2 singleton.
 * The icon type picks the loader, and the circle-background flag picks between the plain and the
 * transformed form of each loader. The post helpers move a bitmap onto the main thread through the
 * application's postToMain, which type 7 needs because its bitmap arrives from a future.
 */
package scanner.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.IdRes2;

import app.util.DeviceUtils;
import app.util.ImageLoader2;

import app.skill.DisplayInfo;
import app.skill.SkillDescriptor;

import pcg.talkbackplus.TalkbackplusApplication;

/**
 * 将不同类型的图标设置到 ImageView 上。
 */
public class IconBinder {


    public static void setBitmap(Bitmap bitmap, @NonNull ImageView imageView) {
        ImageLoader2.getInstance().loadBitmap(bitmap, imageView);
    }

    /**
     * Defers setBitmap through the application instance, so a caller on a background thread, such
     * as the future callback for type 7, can use it.
     */
    public static void postBitmap(@NonNull ImageView imageView, final Bitmap bitmap) {
        TalkbackplusApplication.getInstance().postToMain(() -> setBitmap(bitmap, imageView));
    }

    public static void setCircularBitmap(Bitmap bitmap, @NonNull ImageView imageView) {
        ImageLoader2.getInstance().loadBitmapTransformed(bitmap, imageView);
    }

    /**
     * The same deferral as postBitmap, but with the transformed loader used for circle-background
     * icons.
     */
    public static void postCircularBitmap(@NonNull ImageView imageView, final Bitmap bitmap) {
        TalkbackplusApplication.getInstance().postToMain(() -> setCircularBitmap(bitmap, imageView));
    }

    /**
     * 静态方法，直接将 DisplayInfo 的图标绑定到目标 ImageView。
     * 内部调用 applyIconSettings，复用所有图标逻辑和效果；
     * 描述对象不是 DisplayInfo 时不做任何处理。
     *
     * @param imageView 目标控件
     * @param descriptor 描述对象
     */
    public static void bindIcon(@NonNull ImageView imageView,
                                @NonNull SkillDescriptor descriptor) {
        // Descriptors that are not DisplayInfo leave the view untouched, whereas a null
        // DisplayInfo passed to applyIconSettings clears the image.
        if (descriptor instanceof DisplayInfo) {
            applyIconSettings(imageView, (DisplayInfo) descriptor);
        }
    }

    /**
     * 根据 DisplayInfo 配置 ImageView 的图标样式和数据源。
     *
     * @param imageView 目标控件
     * @param displayInfo 显示配置信息
     */
    public static void applyIconSettings(@NonNull ImageView imageView,
                                         @Nullable DisplayInfo displayInfo) {
        // Clearing the drawable keeps the view from showing an earlier icon when there is nothing
        // to bind.
        if (displayInfo == null) {
            imageView.setImageDrawable(null);
            return;
        }
        // 图标类型无效
        int iconType = displayInfo.getIconType();
        // A type of zero or below clears the image and returns before the background and padding
        // are touched, so those keep whatever values they had.
        if (iconType <= 0) {
            imageView.setImageDrawable(null);
            return;
        }

        // 配置背景圆环效果
        if (displayInfo.needCircleBackground()) {
            // The background is cleared first and the padding, converted from dp, is applied on
            // all four sides, so the icon sits inset inside the circle.
            imageView.setBackground(null);
            int padding = DeviceUtils.dpToPx(imageView.getContext(),
                    displayInfo.getCircleBackgroundPaddingDp());
            imageView.setPadding(padding, padding, padding, padding);

            if (displayInfo.needShowBackgroundRing()) {
                imageView.setBackgroundResource(IdRes2.circle_background_ring);
            } else {
                // Resource 0 leaves no background, so the padded icon shows without the ring.
                imageView.setBackgroundResource(0);
            }
        } else {
            // Resetting the padding to zero undoes any inset left from an earlier
            // circle-background binding of this view.
            imageView.setBackground(null);
            imageView.setPadding(0, 0, 0, 0);
        }

        // 根据图标类型加载图片
        if (!displayInfo.needCircleBackground()) {
            // Types 1 to 7 select base64, URL, drawable, resource, bitmap, file and asynchronous
            // bitmap sources. Any other positive type loads nothing and leaves the previous image
            // in place.
            switch (displayInfo.getIconType()) {
                case 1:
                    // Base64 icons get no placeholder (0) and no fallback supplier, unlike URL
                    // icons, which fall back to getOptionalIcon.
                    ImageLoader2.getInstance().loadWithFallback(displayInfo.getBase64Icon(),
                            imageView, 0, null);
                    break;
                case 2:
                    ImageLoader2.getInstance().loadWithFallback(displayInfo.getUrlIcon(),
                            imageView, displayInfo.getIconPlaceholderRes(), displayInfo::getOptionalIcon);
                    break;
                case 3:
                    ImageLoader2.getInstance().loadDrawable(displayInfo.getDrawableIcon(),
                            imageView);
                    break;
                case 4:
                    ImageLoader2.getInstance().loadResource(displayInfo.getResIcon(), imageView);
                    break;
                case 5:
                    ImageLoader2.getInstance().loadBitmap(displayInfo.getBitmapIcon(),
                            imageView);
                    break;
                case 6:
                    ImageLoader2.getInstance().loadFile(displayInfo.getFileIcon(), imageView);
                    break;
                case 7:
                    // thenAccept may run on whatever thread completes the future, so the bitmap is
                    // handed to postBitmap rather than set directly.
                    displayInfo.getBitmapIconAsync().thenAccept(
                            bitmap -> postBitmap(imageView, bitmap));
                    break;
                default:
                    break;
            }
        } else {
            // In the circle branch each type uses its transformed loader. Type 1 passes the base64
            // string to loadUrlTransformed, and type 4 goes through loadResourceIfValid.
            switch (displayInfo.getIconType()) {
                case 1:
                    ImageLoader2.getInstance().loadUrlTransformed(displayInfo.getBase64Icon(),
                            imageView);
                    break;
                case 2:
                    ImageLoader2.getInstance().loadWithFallbackTransformed(displayInfo.getUrlIcon(),
                            imageView, displayInfo.getIconPlaceholderRes(), displayInfo::getOptionalIcon);
                    break;
                case 3:
                    ImageLoader2.getInstance().loadDrawableTransformed(displayInfo.getDrawableIcon(),
                            imageView
                    );
                    break;
                case 4:
                    ImageLoader2.getInstance().loadResourceIfValid(displayInfo.getResIcon(),
                            imageView);
                    break;
                case 5:
                    ImageLoader2.getInstance().loadBitmapTransformed(displayInfo.getBitmapIcon(),
                            imageView);
                    break;
                case 6:
                    ImageLoader2.getInstance().loadFileTransformed(displayInfo.getFileIcon(),
                            imageView
                    );
                    break;
                case 7:
                    displayInfo.getBitmapIconAsync().thenAccept(
                            bitmap -> postCircularBitmap(imageView, bitmap));
                    break;
                default:
                    break;
            }
        }
    }


}
