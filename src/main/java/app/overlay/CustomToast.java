package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Toasts from any thread (the automation steps run off the main thread). */
public class CustomToast {
    public static void makeText(Context context, CharSequence text, long duration) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text,
                duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    public static void show(Context context, CharSequence text) {
        makeText(context, text, 0);
    }
}
