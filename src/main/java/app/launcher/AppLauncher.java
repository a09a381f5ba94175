package app.launcher;

import android.content.Intent;

import pcg.talkbackplus.AssistantService;

/**
 * Opens an app from the accessibility service: the given package, or else the first of the
 * candidates that is installed with a launcher entry.
 */
public class AppLauncher {
    public AssistantService service;

    public AppLauncher(AssistantService service) {
        this.service = service;
    }

    /** Returns false when none of the packages can be launched. */
    public boolean launch(String packageName, String[] candidates) {
        if (tryLaunch(packageName)) {
            return true;
        }
        if (candidates != null) {
            for (String candidate : candidates) {
                if (tryLaunch(candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean tryLaunch(String packageName) {
        if (packageName == null || packageName.trim().isEmpty()) {
            return false;
        }
        Intent intent = service.getPackageManager().getLaunchIntentForPackage(packageName.trim());
        if (intent == null) {
            return false;
        }
        service.launchIntent(intent, false);
        return true;
    }
}
