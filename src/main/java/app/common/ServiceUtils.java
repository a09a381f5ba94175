package app.common;

import android.content.Context;
import android.content.Intent;

/** Starts the app's services (written from SettingFragment). */
public class ServiceUtils {

    public static void start(Context context, Class<?> service) {
        context.startService(new Intent(context, service));
    }
}
