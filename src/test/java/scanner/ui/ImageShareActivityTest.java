package scanner.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import app.resources.IdRes2;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

/** Image share: a long picture previewed in slices and saved to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ImageShareActivityTest {

    /** The app's toast (a dialog over the screen). */
    static String toast() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView text = d == null ? null : d.findViewById(IdRes2.text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void longImageIsPreviewedInSlicesAndSavedToTheGallery() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageShareActivity.class).putExtra("share_file", file);
        ImageShareActivity screen = Robolectric.buildActivity(ImageShareActivity.class, intent).setup().get();
        assertEquals(3, screen.previewAdapter.getItemCount()); // 720-pixel slices

        View save = screen.binding.secondRecyclerView.findViewHolderForAdapterPosition(0).itemView;
        save.performClick();
        long end = System.currentTimeMillis() + 5000;
        while (toast() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("保存图片成功", toast());
        ShadowContentResolver.InsertStatement saved = shadowOf(screen.getContentResolver()).getInsertStatements().get(0);
        assertEquals("long.png", saved.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }
}
