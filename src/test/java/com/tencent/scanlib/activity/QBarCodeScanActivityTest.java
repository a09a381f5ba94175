package com.tencent.scanlib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.scanlib.kit.QBarCodeKit;
import com.tencent.scanlib.model.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/** The library scan screen: a picture picked from the album is decoded and its code handed to the kit's callback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QBarCodeScanActivityTest {

    @Test
    public void decodesTheQrCodeOfAnAlbumPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BitMatrix matrix = new QRCodeWriter().encode("https://example.org/pay?id=42", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File picture = new File(app.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AtomicReference<ScanResult> decoded = new AtomicReference<>();
        QBarCodeKit.setCallback(decoded::set);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);

        // the kit's licence check is passed by whoever starts the screen; the test begins behind it
        Intent start = new Intent(app, QBarCodeScanActivity.class).putExtra("auth_result_code", 0);
        QBarCodeScanActivity screen = Robolectric.buildActivity(QBarCodeScanActivity.class, start).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) root.getChildAt(2)).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.PICK", pick.getAction());

        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        for (int i = 0; i < 100 && decoded.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("QR_CODE", decoded.get().getTypeName());
        assertEquals("https://example.org/pay?id=42", decoded.get().getData());
        assertTrue(screen.isFinishing());
    }
}
