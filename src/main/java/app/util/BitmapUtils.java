/*
 * Static helpers that turn bitmaps into compressed bytes, Base64 text or files, render views,
 * drawables and short text into bitmaps, and publish images to the shared image collection through
 * MediaStore. The avatar builders pick a text size and colour and pass them to the circle
 * renderers, which paint a filled disc and centre one or two lines of text using font metrics.
 * Publishing takes three steps: insertImageToGallery creates the MediaStore row, the caller writes
 * the bytes to the returned Uri, and updateMediaEntry finishes the row. copyFileToGallery runs
 * those steps in that order. Many methods swallow exceptions and report failure as null.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class BitmapUtils {
    /**
     * Compresses into an in-memory buffer and returns its bytes. qualityPercent is the 0–100
     * compressor hint, and any failure, including a null bitmap, returns null instead of throwing.
     */
    public static   byte[] toJpegBytes(Bitmap bitmap, int qualityPercent) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, qualityPercent, outputStream);
            return outputStream.toByteArray();
        } catch (Exception e) {

            return null;
        }
    }

    /**
     * Works like toJpegBytes but uses the WEBP encoder, and failures again return null.
     */
    public static byte[] toWebpBytes(Bitmap bitmap, int qualityPercent) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.WEBP, qualityPercent, outputStream);
            return outputStream.toByteArray();
        } catch (Exception e) {

            return null;
        }
    }

    public static Bitmap decodeBase64Bitmap(String text) throws IllegalArgumentException {
        // Drops everything up to and including the first comma, so a data-URI prefix such as
        // "data:image/png;base64," is ignored. With no comma, indexOf gives -1 and substring(0)
        // keeps the whole string. Invalid Base64 surfaces as IllegalArgumentException from the
        // decoder, and bytes that are not an image make decodeByteArray return null.
        text = text.substring(text.indexOf(",") + 1);
        byte[] bytes = Base64.decode(text, Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Encodes as PNG and returns single-line Base64 (NO_WRAP, no line breaks), which
     * decodeBase64Bitmap can read back. The 80 has no effect because PNG is lossless. Unlike the
     * byte helpers, this method catches nothing.
     */
    public static String encodePngBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);

        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * WEBP variant of encodePngBase64; here qualityPercent does change the output size.
     */
    public static String encodeWebpBase64(Bitmap bitmap, int qualityPercent) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.WEBP, qualityPercent, stream);

        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap captureView(View view) {
        Bitmap bitmap = null;
        if (view == null) {
            return null;
        }
        try {
            // A height of zero or less means the view has not been laid out yet. It is then
            // measured with no size limit, laid out at that measured size and drawn at the origin.
            // Layout must come after measure because it uses the measured dimensions.
            if (view.getHeight() <= 0) {
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                view.layout(0, 0, view.getMeasuredWidth(),
                        view.getMeasuredHeight());

                view.draw(canvas);
            } else {
                // An already laid-out view is drawn at its current size. The negative scroll
                // translation puts the visible, scrolled region at the bitmap origin. This branch
                // uses ARGB_4444, while the other uses ARGB_8888.
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                canvas.translate(-view.getScrollX(), -view.getScrollY());
                view.draw(canvas);
            }
        } catch (Exception exception) {
            return null;
        }

        return bitmap;
    }


    /**
     * 创建圆形头像
     */
    public static Bitmap createLetterAvatar(Context context, String text) {
        // Null, empty or whitespace-only text returns null.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            return null;
        }
        text = text.trim();
        Bitmap bitmap = null;
        try {
            int[] colorBgArray = new int[]{Color.parseColor("#27C393"), Color.parseColor("#FFA000"), Color.parseColor("#448AFF")};
            // A char is never negative, so the remainder is 0 to 2 and the colour depends only on
            // the first letter. For example, 'A' is 65, 65 % 3 = 2, so it gets the third colour.
            int index = Math.abs(text.charAt(0) % 3);
            int colorBgRes = colorBgArray[index];

            // Text size and radius are both 24dp, so the avatar is a 48dp square, and only the
            // first character is drawn.
            bitmap = createCircleLetterBitmap(text, colorBgRes, Color.WHITE, DeviceUtils.dpToPx(context, 24), DeviceUtils.dpToPx(context, 24));

        } catch (Exception exception) {

        }

        return bitmap;
    }

    public static Pair<Uri, File> insertImageToGallery(ContentResolver resolver, String fileNameWithoutExt, String imageExt) {
        ContentValues values = new ContentValues();
        // A null extension is treated as jpg, and any extension not listed gets the wildcard image
        // MIME type.
        if (imageExt == null) {
            imageExt = "jpg";
        }
        if ("jpg".equals(imageExt)) {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        } else if ("png".equals(imageExt)) {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        } else if ("webp".equals(imageExt)) {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/webp");
        } else {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        }

        // MediaStore date columns hold seconds, so the millisecond clock is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        values.put(MediaStore.Images.Media.DATE_ADDED, now);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, now);

        try {
            File imgFile = null;
            Uri downloadUri = null;
            String filename = fileNameWithoutExt + "." + imageExt;

            // From Android Q on, the row is created by display name with IS_PENDING set to 1,
            // which hides it from other apps until updateMediaEntry clears it. No File is made in
            // this branch, so the second element of the returned pair is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                Uri insertCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                downloadUri = resolver.insert(insertCollection, values);
            } else {
                // /storage/emulated/0/Pictures 文件夹下创建文件
                File picturePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                imgFile = new File(picturePath, filename);
                // 防止文件重名
                int i = 1;
                // Before Q the path is chosen here. If name.ext is taken, name(1).ext, name(2).ext
                // and so on are tried up to name(999).ext. Each check goes through findMediaUri,
                // which looks at both the file system and MediaStore.
                Uri existUri = findMediaUri(resolver, imgFile.getAbsolutePath());
                while (existUri != null && i < 1000) {
                    filename = fileNameWithoutExt + "(" + i + ")." + imageExt;
                    imgFile = new File(picturePath, filename);
                    existUri = findMediaUri(resolver, imgFile.getAbsolutePath());
                    i++;

                }

                // Every suffixed name up to (999) was taken, so no row is inserted.
                if (existUri != null) {
                    return null;
                }

                values.put(MediaStore.Images.Media.DISPLAY_NAME, imgFile.getName());
                // The DATA column gives MediaStore the absolute path the caller will write to.
                values.put(MediaStore.Images.Media.DATA, imgFile.getAbsolutePath());
                downloadUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            if (downloadUri == null) {
                return null;
            }

            // The caller must open an output stream on the Uri, write the image, and then pass
            // both parts of this pair to updateMediaEntry.
            return new Pair<>(downloadUri, imgFile);
        } catch (Exception e) {

            return null;
        }
    }

    public static Bitmap createTruncatedTextAvatar(Context context, String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            return null;
        }
        text = text.trim();
        int textSize;
        // Shorter text gets a larger font: 18dp for one char, 14dp for two, and 12dp for three or
        // more.
        if (text.length() == 1) {
            textSize = DeviceUtils.dpToPx(context, 18);
        } else if(text.length() == 2) {
            textSize = DeviceUtils.dpToPx(context, 14);
        } else {
            textSize = DeviceUtils.dpToPx(context, 12);
        }

        StringBuilder builder = new StringBuilder();
        // Text longer than six chars is cut to five chars plus an ellipsis, so at most six chars
        // reach createCircleTextBitmap. For example, "abcdefgh" becomes "abcde…".
        if (text.length() <= 6) { // 最多显示6个字
            builder.append(text);
        } else {
            builder.append(text.substring(0, 5));
            builder.append("…");
        }
        Bitmap bitmap = null;
        try {
            bitmap = createCircleTextBitmap(builder.toString(), Color.parseColor("#27C393"),
                    Color.WHITE, textSize, DeviceUtils.dpToPx(context, 24));

        } catch (Exception exception) {

        }

        return bitmap;
    }

    /**
     * 生成指定文字带背景色的圆形bitmap
     */
    public static Bitmap createCircleTextBitmap(String text, int bgColor, int textColor, int txtSize, int radius) {
        Bitmap bitmap = null;
        try {
            // The bitmap is the square that bounds the disc, 2 × radius on each side. Its corners
            // outside the circle stay transparent.
            bitmap = Bitmap.createBitmap((radius * 2), (radius * 2), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            // 底色
            p.setStyle(Paint.Style.FILL);
            p.setColor(bgColor);
            canvas.drawCircle(radius, radius, radius, p);

            if (!TextUtils.isEmpty(text)) {

                // Paint text
                Paint txtPaint = new Paint();
                // 设置文本的对齐方式
                txtPaint.setStyle(Paint.Style.FILL);
                txtPaint.setTextAlign(Paint.Align.CENTER);// 居中显示
                txtPaint.setColor(textColor);
                txtPaint.setTextSize(txtSize);

                // Up to three chars go on one line, and exactly four split 2+2 over two lines.
                // Five or more split after the third char, so the six-char output of
                // createTruncatedTextAvatar becomes 3+3.
                if (text.length() < 4) {
                    // Centres the text vertically on the disc. Ascent is negative, so with ascent
                    // -10 and descent 3 the baseline is radius + 6.5 - 3 = radius + 3.5, and the
                    // glyphs span radius - 6.5 to radius + 6.5.
                    float baseline = radius + (txtPaint.getFontMetrics().descent - txtPaint.getFontMetrics().ascent) / 2
                            - txtPaint.getFontMetrics().descent;
                    canvas.drawText(text, canvas.getWidth() / 2.0f, baseline, txtPaint);
                } else if (text.length() == 4) {
                    // The first line's baseline sits one descent above the centre, so the lowest
                    // parts of its glyphs end exactly at the centre.
                    float baseline = radius - txtPaint.getFontMetrics().descent;
                    canvas.drawText(text.substring(0, 2), canvas.getWidth() / 2.0f, baseline, txtPaint);

                    // This reduces to radius - ascent. With ascent -10 the second line's tops
                    // start at the centre, so the two lines meet there without overlapping.
                    baseline = radius + (txtPaint.getFontMetrics().descent - txtPaint.getFontMetrics().ascent)
                            - txtPaint.getFontMetrics().descent;
                    canvas.drawText(text.substring(2), canvas.getWidth() / 2.0f, baseline, txtPaint);
                } else {
                    float baseline = radius - txtPaint.getFontMetrics().descent;
                    canvas.drawText(text.substring(0, 3), canvas.getWidth() / 2.0f, baseline, txtPaint);

                    baseline = radius + (txtPaint.getFontMetrics().descent - txtPaint.getFontMetrics().ascent)
                            - txtPaint.getFontMetrics().descent;
                    canvas.drawText(text.substring(3), canvas.getWidth() / 2.0f, baseline, txtPaint);
                }

            }
        } catch (Exception exception) {

        }
        // If drawing fails partway, the bitmap is returned with whatever was drawn so far. If
        // bitmap creation itself failed, null is returned.
        return bitmap;
    }

    /**
     * 将bitmap转换为圆角
     *
     * @param bitmap 原bitmap
     * @param pixels 圆角
     * @return 带圆角的bitmap
     */
    public static Bitmap roundCorners(Bitmap bitmap, float pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        canvas.drawARGB(0, 0, 0, 0);
        // The rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels only
        // where that mask is opaque, so the corners come out transparent. The source bitmap is
        // only read, and the result is an ARGB_4444 bitmap of the same size.
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public static Bitmap drawTextBitmap(String text, int bgColor, int textColor, float txtSize, int padding, int paddingB,
                                        int width, int height) {
        Bitmap bitmap = null;
        try {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            Paint paint = new Paint();
            // 设置文本的对齐方式
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);// 居中显示
            paint.setColor(textColor);
            paint.setTextSize(txtSize);

            // The bitmap width is the measured text width plus padding plus width. Its height is
            // the full line height (bottom - top) plus paddingB plus height. Since the text is
            // centred at padding + text width / 2, padding acts as the left margin and width ends
            // up as extra space on the right.
            float txtWitdh = paint.measureText(text);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float txtHeight = fontMetrics.bottom - fontMetrics.top;

            bitmap = Bitmap.createBitmap((int) (txtWitdh + padding + width), (int) (txtHeight + paddingB + height),
                    Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);

            // 底色
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(bgColor);
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), bgPaint);

            // 添加文本
            float baseline = paddingB + txtHeight / 2 + (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;
            canvas.drawText(text, padding + txtWitdh / 2, baseline, paint);

        } catch (Exception exception) {

        }

        return bitmap;
    }

    public static BitmapDrawable createTextDrawable(Context context,String text,int bgColor,int textColor,float txtSize,int padding,int paddingB, int width,int height){
        // Empty text gives a null bitmap and therefore a null drawable. The drawable takes the
        // context's resources so it scales for screen density.
        Bitmap bitmap=drawTextBitmap(text, bgColor, textColor,txtSize,padding,paddingB,width,height);
        if(bitmap == null){
            return null;
        }

        BitmapDrawable drawable = null;

        try {
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }catch (Exception exception){

        }
        return drawable;
    }

    /**
     * 生成指定颜色的圆形bitmap
     */
    public static Bitmap createCircleLetterBitmap(String text, int bgColor, int textColor, int txtSize, int radius) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap((radius * 2), (radius * 2), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            // 底色
            p.setStyle(Paint.Style.FILL);
            p.setColor(bgColor);
            canvas.drawCircle(radius, radius, radius, p);

            if (!TextUtils.isEmpty(text)) {

                // Paint text
                Paint txtPaint = new Paint();
                // 设置文本的对齐方式
                txtPaint.setStyle(Paint.Style.FILL);
                txtPaint.setTextAlign(Paint.Align.CENTER);// 居中显示
                txtPaint.setColor(textColor);
                txtPaint.setTextSize(txtSize);

                // Uses the same vertical centring as the one-line case of createCircleTextBitmap.
                // Only the first char is drawn, whatever the length of the text.
                float baseline = radius + (txtPaint.getFontMetrics().descent - txtPaint.getFontMetrics().ascent) / 2
                        - txtPaint.getFontMetrics().descent;
                canvas.drawText(text.substring(0, 1), canvas.getWidth() / 2.0f, baseline, txtPaint);
            }
        } catch (Exception exception) {

        }
        return bitmap;
    }

    /**
     * Drawable 转 bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // if is bitmapdrawable return
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable that holds a bitmap returns that same bitmap rather than a new one,
            // so the drawable and the caller share it.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Other drawables are rendered at their intrinsic size. Drawables with no intrinsic size,
        // such as a plain colour, become a 1×1 bitmap holding that colour. A null drawable throws
        // NullPointerException here.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // single color bitmap will be create of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw, because a drawable paints only within its bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void updateMediaEntry(Context context, ContentResolver resolver, Uri uri, File imgFile) {
        ContentValues values = new ContentValues();
        // Finishes a row made by insertImageToGallery after its bytes are written. Before Q it
        // records the file size when a File is given and broadcasts a media scan request for the
        // Uri. From Q on it clears IS_PENDING so other apps can see the image.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (imgFile != null) {
                long len = imgFile.length();
                values.put(MediaStore.MediaColumns.SIZE, len);
            }
            resolver.update(uri, values, null, null);

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } else {
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
    }

    public static Uri findMediaUri(ContentResolver resolver, String absPath) {
        // From Q on there is no path lookup and null is always returned. insertImageToGallery
        // calls this method only before Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        } else {
            // 自己确认是否存在
            File file = new File(absPath);
            // A readable file already on disk counts as taken even without a MediaStore row, and
            // its file Uri is returned.
            if (file.canRead() && file.exists()) {
                return Uri.fromFile(file);
            }

            Uri target = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Otherwise, looks for an image row whose DATA column equals the path and turns the
            // first match's _ID into a content Uri. Query failures are swallowed and count as no
            // match.
            try (Cursor cursor = resolver.query(target, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                    MediaStore.Images.Media.DATA + "=?", new String[]{absPath}, null)) {
                if (cursor == null) {
                    return null;
                }
                if (cursor.moveToNext()) {
                    int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    long id = cursor.getLong(index);
                    return ContentUris.withAppendedId(target, id);
                }
            } catch (Exception exception) {

            }

        }

        return null;
    }


    public static File saveJpeg(File file, Bitmap bitmap, int qualityPercent) {

        // Returns the same File on success and null on any failure, such as a path that cannot be
        // written. An existing file is overwritten.
        try (FileOutputStream outStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, qualityPercent, outStream);
            outStream.close();
            return file;
        } catch (Exception e) {

            return null;
        }
    }

    public static File savePng(File file, Bitmap bitmap) {

        try (FileOutputStream outStream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 80 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, outStream);
            outStream.close();
            return file;
        } catch (Exception e) {

            return null;
        }
    }

    public static Uri copyFileToGallery(Context context, File original, String fileNameWithoutExt) {
        if (original == null || !original.exists()) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        if (TextUtils.isEmpty(fileNameWithoutExt)) {
            fileNameWithoutExt = "";
        }
        // The name is split at every dot and only the first two parts are used. For example,
        // "photo.png" gives base "photo" and extension "png", "photo" keeps extension jpg, and
        // "a.b.png" gives extension "b", which maps to the wildcard MIME type.
        String[] fileInfo = original.getName().split("\\.");
        String extName = "jpg";
        if (fileInfo.length >= 2) {
            extName = fileInfo[1];
        }
        // When no name is given, the original file's base name is reused.
        if (TextUtils.isEmpty(fileNameWithoutExt)) {
            fileNameWithoutExt = fileInfo[0];
        }

        // A null result means the row could not be created or, before Q, every numbered name was
        // taken.
        Pair<Uri, File> downloadUri = insertImageToGallery(resolver, fileNameWithoutExt, extName);
        if (downloadUri == null) {
            return null;
        }

        // 从originalPath获取一个inputstream
        // 从targetPath打开一个outputstream
        // 数据复制流程
        try (OutputStream outputStream = resolver.openOutputStream(downloadUri.first);
             FileInputStream inputStream = new FileInputStream(original)) {
            int len;
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read reports the end of the stream. updateMediaEntry
            // runs only after the whole copy has been flushed.
            while ((len = inputStream.read(buffer, 0, buffer.length)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            updateMediaEntry(context, resolver, downloadUri.first, downloadUri.second);
            return downloadUri.first;
        } catch (Exception e) {

            return null;
        }
    }
}
