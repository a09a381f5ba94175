/*
 * Measures the screen and broadcasts its width, height and density under a fixed action, then
 * closes itself. On API 28 and higher the broadcast also carries the display cut-out's safe
 * insets. Below API 28 it finishes without sending anything.
 */
package pcg.talkbackplus.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;

import res.R;

public class SafeScreenActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_screen);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Intent intent = new Intent();
        intent.setAction("com.velsatro.scanner.action.request_safe_screen_result");
        intent.putExtra("width", metrics.widthPixels);
        intent.putExtra("height", metrics.heightPixels);
        intent.putExtra("densityDpi", metrics.densityDpi);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // 适配api28以上，通过DisplayCutout.getSafeInsetTop()获取安全区域距离屏幕左、上、右、下的距离
            new Handler().postDelayed(() -> {
                // This runs one second after onCreate, giving the window time to attach;
                // getRootWindowInsets returns null for a view that is not attached.
                reportSafeInsets(intent);
            }, 1000);
        } else {
            finish();
        }
    }

    private void reportSafeInsets(Intent intent) {
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        // Without insets nothing is broadcast; without a cut-out the broadcast carries only the
        // size and density extras.
        if (insets != null) {
            DisplayCutout displayCutout = insets.getDisplayCutout();
            if (displayCutout != null) {
                intent.putExtra("safeInsetTop", displayCutout.getSafeInsetTop());
                intent.putExtra("safeInsetLeft", displayCutout.getSafeInsetLeft());
                intent.putExtra("safeInsetRight", displayCutout.getSafeInsetRight());
                intent.putExtra("safeInsetBottom", displayCutout.getSafeInsetBottom());
            }
            sendBroadcast(intent);
        }
        // The activity finishes in every case once the insets have been read.
        finish();
    }
}
