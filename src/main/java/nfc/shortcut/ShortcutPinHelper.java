package nfc.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.widget.Toast;

import java.util.TreeSet;

import scanner.LauncherActivity;

/**
 * Asks the home screen to pin a shortcut that opens the launcher with
 * action com.velsatro.scanner.ACTION_SHORTCUT and extra shortcut_id (LauncherActivity.handleShortcut).
 */
public class ShortcutPinHelper {

    public static boolean pinShortcut(Activity activity, String id, String name, Icon icon) {
        return pinShortcutWithExtras(activity, id, name, icon, null);
    }

    public static boolean requestPinShortcut(Activity activity, String id, String name, Icon icon) {
        return pinShortcutWithExtras(activity, id, name, icon, null);
    }

    public static boolean pinShortcutWithExtras(Activity activity, String id, String name, Icon icon, Bundle extras) {
        if (activity == null) {
            return false;
        }
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            Toast.makeText(activity, "当前桌面不支持添加快捷方式", Toast.LENGTH_SHORT).show();
            return false;
        }
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.setAction("com.velsatro.scanner.ACTION_SHORTCUT");
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("shortcut_id", id);
        // a pin with its own extras (each chat robot) is its own home-screen shortcut, e.g. "chat_robot_31_1"
        String infoId = id;
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) infoId += "_" + extras.get(key);
        }
        ShortcutInfo info = new ShortcutInfo.Builder(activity, infoId)
                .setShortLabel(name)
                .setIcon(icon)
                .setIntent(intent)
                .build();
        return manager.requestPinShortcut(info, null);
    }
}
