package app.render;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** Opens a schema or deep link, in the given app when a package is named. */
public class SchemaLauncher {
    public static void launch(Context context, String schema, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema));
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
