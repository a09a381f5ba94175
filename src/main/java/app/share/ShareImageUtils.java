package app.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.service.RobotRepository;
import app.util.FileProviderUtils;

import chatdata.ChatMessage;

import com.velsatro.model.RobotProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Shares chat messages as one picture: the assistant's name, then each message (the user's on
 * the right in green, the assistant's on the left in grey), drawn off the main thread into a PNG
 * in the cache folder and offered to any app that takes an image.
 */
public class ShareImageUtils {

    private static final int WIDTH = 1080;
    private static final int MARGIN = 48;

    /** Completes with true once the share sheet was opened. */
    public static CompletableFuture<Boolean> shareChatAsync(Activity activity, long robotId, int robotType,
                                                            List<ChatMessage> messages) {
        return CompletableFuture.supplyAsync(() -> {
            RobotProfile robot = new RobotRepository(activity).getRobotInfo(robotId, robotType);
            Bitmap bitmap = draw(robot == null ? "" : robot.getName(), messages);
            File file = new File(activity.getCacheDir(), "chat_share_" + System.currentTimeMillis() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return FileProviderUtils.getUriForFile(activity, file);
        }).thenApply(uri -> {
            if (uri == null) {
                return false;
            }
            activity.runOnUiThread(() -> FileProviderUtils.shareUri(activity, uri));
            return true;
        });
    }

    static Bitmap draw(String title, List<ChatMessage> messages) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        int textWidth = WIDTH * 3 / 4;
        StaticLayout[] layouts = new StaticLayout[messages.size()];
        int height = MARGIN * 3 + 60;
        for (int i = 0; i < messages.size(); i++) {
            String text = messages.get(i).getContent() == null ? "" : messages.get(i).getContent();
            layouts[i] = StaticLayout.Builder.obtain(text, 0, text.length(), paint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            height += layouts[i].getHeight() + MARGIN * 2;
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.parseColor("#F7F8F7"));
        paint.setColor(Color.BLACK);
        canvas.drawText(title, MARGIN, MARGIN + 50, paint);
        Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
        int y = MARGIN * 2 + 60;
        for (int i = 0; i < messages.size(); i++) {
            boolean user = messages.get(i).getRole() == 1;
            int left = user ? WIDTH - MARGIN - textWidth - MARGIN : MARGIN;
            bubble.setColor(Color.parseColor(user ? "#27C393" : "#E6E6E6"));
            canvas.drawRoundRect(left, y, left + textWidth + MARGIN, y + layouts[i].getHeight() + MARGIN, 24, 24, bubble);
            canvas.save();
            canvas.translate(left + MARGIN / 2f, y + MARGIN / 2f);
            layouts[i].draw(canvas);
            canvas.restore();
            y += layouts[i].getHeight() + MARGIN * 2;
        }
        return bitmap;
    }
}
