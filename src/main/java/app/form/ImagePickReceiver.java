package app.form;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

/**
 * Receives the result broadcast that ImagePickProxyActivity sends for an image pick request (its
 * uuid, result code and picked URIs) and hands it to the listener.
 */
public class ImagePickReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.velsatro.action.IMAGE_PICK_RESULT";

    public interface PickResultListener {
        void onResult(String uuid, int requestCode, Uri[] uris);
    }

    private final Context context;
    private PickResultListener listener;

    public ImagePickReceiver(Context context) {
        this.context = context;
    }

    public void setListener(PickResultListener listener) {
        this.listener = listener;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister() {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {
            // not registered
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (listener == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        Parcelable[] extra = intent.getParcelableArrayExtra("uris");
        Uri[] uris = null;
        if (extra != null) {
            uris = new Uri[extra.length];
            for (int i = 0; i < extra.length; i++) {
                uris[i] = (Uri) extra[i];
            }
        }
        listener.onResult(intent.getStringExtra("uuid"), intent.getIntExtra("result", 0), uris);
    }
}
