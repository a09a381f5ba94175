/*
 * Static helpers that write images into the device gallery under DCIM, in a folder named after the
 * app's package. saveBitmap picks the path by API level. Below Android 10 it writes a JPEG file
 * directly and asks the media scanner to index it. From Android 10 it inserts a pending MediaStore
 * row, streams the JPEG into it and then publishes it. saveImageFile decodes a file into a bitmap
 * for saveBitmap, downloadImage fetches a URL into app storage before handing the file to
 * saveImageFile, and the last helper launches another app's activity with a scan shortcut extra.
 */
package chat;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;

import app.api.ApiClient;

import pcg.talkbackplus.AssistantService;

public class ImageSaver {

    /**
     * 尝试将一个bitmap保存为Mediastore图片
     *
     * @param context 上下文
     * @param bitmap  位图
     * @return 是否保存成功
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        // A null bitmap, such as the result of a failed decode in saveImageFile, is reported as
        // failure without touching storage.
        if (bitmap == null) return false;
        // The RELATIVE_PATH and IS_PENDING columns used by the MediaStore path exist only from
        // Android 10, so older devices write the file themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return saveToExternalStorage(context, bitmap);
        } else {
            return saveToMediaStore(context, bitmap);
        }
    }

    /**
     * 保存bitmap 到 MediaStore (适用于 Android 10 及以上)
     *
     * @param context 上下文
     * @param bitmap  需要保存的位图
     * @return 保存是否成功
     */
    public static boolean saveToMediaStore(Context context, Bitmap bitmap) {
        // Falls back to the internal images collection when external storage is not mounted.
        Uri imageUri = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.INTERNAL_CONTENT_URI;

        ContentValues contentValues = createImageValues(context);
        // insert returns null when the provider refuses the row; no entry exists then, so there is
        // nothing to delete.
        Uri insertUri = context.getContentResolver().insert(imageUri, contentValues);

        if (insertUri == null) {
            return false;
        }

        OutputStream fos = null;
        try {
            fos = context.getContentResolver().openOutputStream(insertUri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            // 图片保存完毕后更新 MediaStore
            contentValues.clear();
            // Clearing first means update writes only IS_PENDING = 0, which publishes the finished
            // image; the columns given at insert stay as they were.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(insertUri, contentValues, null, null);
            return true;
        } catch (Exception e) {
            // 删除已插入的资源
            context.getContentResolver().delete(insertUri, null, null);
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存bitmap 到 ExternalStorage (适用于 Android 9 及以下)
     *
     * @param context 上下文
     * @param bitmap  需要保存的位图
     * @return 保存是否成功
     */
    public static boolean saveToExternalStorage(Context context, Bitmap bitmap) {
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Despite its name this is the target file, e.g. DCIM/<package>/<millis>.jpg, so its
        // parent is the per-app folder.
        File appDir = new File(dcimDir, context.getPackageName() + File.separator + System.currentTimeMillis() + ".jpg");

        BufferedOutputStream bos = null;
        boolean compressSuccessful;

        try {
            // mkdirs creates the package folder on first use; an existing file with the same name
            // is simply overwritten by the stream.
            if (!appDir.exists()) {
                appDir.getParentFile().mkdirs();
                appDir.createNewFile();
            }
            bos = new BufferedOutputStream(new FileOutputStream(appDir));
            // The compress result becomes the return value unless an IOException replaces it with
            // false.
            compressSuccessful = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            // 保存完成后回收位图
            if (!bitmap.isRecycled()) {
                // On this path the caller's bitmap is unusable after saving, whereas the
                // MediaStore path leaves it intact.
                bitmap.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
            compressSuccessful = false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String[] mimeTypes = {"image/*"};
        // The scan runs even after a failed write, so whatever file exists is indexed;
        // onScanCompleted ignores the result.
        MediaScannerConnection.scanFile(context, new String[]{appDir.getAbsolutePath()}, mimeTypes,
                ImageSaver::onScanCompleted);

        return compressSuccessful;
    }

    /**
     * MediaScannerConnection 扫描完成后的回调
     *
     * @param path 扫描的文件路径
     * @param uri  扫描文件的URI
     */
    public static void onScanCompleted(String path, Uri uri) {
        // This callback can be used to handle actions after the file has been scanned into MediaStore
    }

    /**
     * 创建图片保存的 ContentValues
     *
     * @param context 上下文
     * @return ContentValues 用于插入图片信息到 MediaStore
     */
    public static ContentValues createImageValues(Context context) {
        ContentValues values = new ContentValues();
        // Each call names the image after the current milliseconds, e.g. <millis>.jpg, inside
        // DCIM/<package>.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + context.getPackageName());
        // IS_PENDING = 1 keeps the new row hidden from other apps until saveToMediaStore sets it
        // back to 0 after writing.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
        return values;
    }


    /**
     * 保存图片到相册
     *
     * @param context     上下文
     * @param imagePath   文件路径
     * @return ture|false
     */

    public static boolean saveImageFile(Context context, String imagePath) {
        boolean saveImageToGallery = false;
        try {
            // decodeFile returns null for a missing or undecodable file, which saveBitmap turns
            // into false; any other exception is printed and also yields false.
            Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);
            saveImageToGallery = ImageSaver.saveBitmap(context, imageBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saveImageToGallery;
    }

    /**
     * 下载图片并保存到相册
     *
     * @param context  上下文
     * @param imageURL 图片地址
     * @return 是否保存成功
     */
    public static CompletableFuture<Boolean> downloadImage(Context context, String imageURL) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();

        // Prefers the app-specific external directory and falls back to internal files when
        // external storage is unavailable.
        File cacheDir = context.getExternalFilesDir("img_download"); // App文件
        if (cacheDir == null) {
            cacheDir = new File(context.getFilesDir(), "img_download");   // 内部路径
        }

        // The .png name applies only to the downloaded copy; the gallery copy is re-encoded as
        // JPEG by saveBitmap.
        final File img_file = new File(cacheDir, "img_" + System.currentTimeMillis() + ".png");

        // Results are forwarded into a separate future so callers always receive true or false;
        // this code never completes it exceptionally.
        ApiClient.getInstance().fetchFile(imageURL, img_file)
                .thenApply(downloadedFile -> {
                    // A null or missing file counts as a failed download.
                    if (downloadedFile != null && downloadedFile.exists()) {
                        // 下载成功，保存到相册
                        boolean saveSuccess = saveImageFile(context, downloadedFile.getAbsolutePath());
                        future.complete(saveSuccess);
                    } else {
                        // 下载失败
                        future.complete(false);
                    }
                    return null;
                })
                .exceptionally(ex -> {
                    // 下载过程中发生异常
                    future.complete(false);
                    return null;
                });

        return future;
    }

    /**
     * 打开微信扫一扫
     *
     * @param context 上下文
     */
    public static void launchWeChatScanner(Context context) {
        try {
            Intent intent = new Intent();
            // The explicit component targets one activity of another package; if it cannot be
            // started, the exception is swallowed by the empty catch.
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
            intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
            // NEW_TASK is required because the given context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // When AssistantService reports itself enabled, the intent is handed to its instance
            // instead of being started from the given context.
            if (AssistantService.isServiceEnabled(context)) {
                AssistantService.getInstance().handleIntent(intent);
            } else {
                context.startActivity(intent);
            }

        } catch (Exception e) {
        }
    }


}
