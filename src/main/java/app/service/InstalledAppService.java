/*
 * Keeps a local table of installed apps built from PackageManager data. scanInstalledApps rebuilds
 * the whole table from packages that have a launch intent. getInstalledApp reads one entry and, on
 * a miss, builds it from PackageManager and saves it. Package lookups swallow failures and report
 * null, false or an empty list.
 */
package app.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.velsatro.db.model.InstalledApp;

import util.ListUtils;

import app.db.dao.InstalledAppDao;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class InstalledAppService {
    public final String tag = "AppService";
    public Context context;

    public InstalledAppDao installedAppStore;

    public InstalledAppService(Context context) {
        this.context = context.getApplicationContext();
        this.installedAppStore = new InstalledAppDao(this.context);
    }

    private InstalledApp buildInstalledApp(PackageManager pm, PackageInfo packageInfo) {
        try {
            // Packages with no launch intent return null here and are filtered out by
            // scanInstalledApps.
            Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
            if (launchIntent != null) {
                InstalledApp info = new InstalledApp();
                info.package_name = packageInfo.packageName;
                info.version_name = packageInfo.versionName;
                info.label = packageInfo.applicationInfo.loadLabel(pm).toString();
                info.is_ime = isInputMethod(pm, packageInfo.packageName);
                return info;
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    public void saveInstalledApp(InstalledApp app) {
        try {
            installedAppStore.save(app);
        } catch (Exception e) {
            // ignore
        }
    }

    public InstalledApp getInstalledApp(String packageName) {
        // The store lookup is outside the try, so its exceptions reach the caller.
        InstalledApp stored = installedAppStore.findByPackageName(packageName);
        if (stored != null) {
            return stored;
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // Built without a launch-intent check and without is_ime, which keeps its default,
            // unlike entries from scanInstalledApps.
            InstalledApp info = new InstalledApp();
            info.package_name = packageName;
            info.version_name = packageInfo.versionName;
            info.label = packageInfo.applicationInfo.loadLabel(pm).toString();
            saveInstalledApp(info);
            return info;
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    public List<InstalledApp> getStoredApps() {
        return installedAppStore.findAll();
    }

    public final boolean isInputMethod(PackageManager pm, String packageName) {
        try {
            // GET_SERVICES is needed for packageInfo.services to be filled; without it the array
            // is null and this returns false.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SERVICES);
            ServiceInfo[] services = packageInfo.services;
            if (services != null) {
                for (int i = 0; i < services.length; i++) {
                    String permission = services[i].permission;
                    if (permission != null) {
                        // An app counts as an input method if any of its services requires
                        // BIND_INPUT_METHOD, the permission the system uses to bind keyboards.
                        if (permission.equals("android.permission.BIND_INPUT_METHOD")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    public void removeInstalledApp(String packageName) {
        try {
            installedAppStore.deleteById(packageName);
        } catch (Exception ignored) { }
    }

    public List<InstalledApp> scanInstalledApps() {
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> all = pm.getInstalledPackages(65536);

            // Each package is mapped independently and nulls are removed, so one failing package
            // does not abort the scan.
            List<InstalledApp> apps = all.stream().map(packageInfo -> buildInstalledApp(pm, packageInfo)).filter(Objects::nonNull).collect(Collectors.toList());

            // The stored table is replaced only after the full list is built; an exception before
            // this point returns an empty list and leaves the stored rows untouched.
            installedAppStore.replaceAll(apps);
            return apps;
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }
}
