/*
 * Builds shortcut entries for display and manages user directive sets, drawing on several DAOs and
 * services created in the constructor. getAllShortcuts first collects the package names of the
 * stored installed apps. It then concatenates custom, menu, picture and distribute entries in that
 * order, using the package set to drop entries whose required apps are absent. Directive methods
 * group flat Directive rows under UserDirective parents keyed by user_directive_key and sort the
 * parents newest first. Save, update and add stamp keys and times before delegating to
 * DirectiveDao, and the history methods wrap DirectiveHistoryDao, swallowing its errors.
 */
package app.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArraySet;

import com.google.gson.Gson;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.Directive;
import com.velsatro.db.model.DirectiveHistory;
import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.DistributeShortcut;
import com.velsatro.db.model.InstalledApp;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.db.model.MyselfPic;
import com.velsatro.db.model.UserDirective;
import com.velsatro.model.ServiceInfo2;

import util.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.db.dao.DirectiveDao;
import app.db.dao.DirectiveHistoryDao;
import app.db.dao.MenuShortcutDao2;
import app.db.dao.MenuShortcutDao3;
import app.db.dao.MyselfPicDao;
import app.util.FlashlightUtils;

public class ShortcutCatalog {
    public Context context;

    public DirectiveDao directiveStore;

    public MyselfPicDao pictureStore;

    public MenuShortcutDao3 customShortcutStore;

    public MenuShortcutDao2 menuShortcutStore;

    /**
     * Provides both the installed-package filter used by getAllShortcuts and the list returned by
     * getInstalledApps.
     */
    public InstalledAppService installedAppStore;

    public DirectiveHistoryDao historyStore;

    public DistributeService distributeStore;

    public RobotRepository builtinShortcutStore;

    public ShortcutCatalog(Context context) {
        // Only the application context is kept, and every store is built from it.
        this.context = context.getApplicationContext();
        this.directiveStore = new DirectiveDao(this.context);
        this.customShortcutStore = new MenuShortcutDao3(this.context);
        this.menuShortcutStore = new MenuShortcutDao2(this.context);
        this.pictureStore = new MyselfPicDao(this.context);
        this.historyStore = new DirectiveHistoryDao(this.context);
        this.installedAppStore = new InstalledAppService(this.context);
        this.distributeStore = new DistributeService(this.context);
        this.builtinShortcutStore = new RobotRepository(this.context);
    }

    public List<ServiceInfo2> getAllShortcuts() {
        // If loading fails, the set stays empty. Every entry that names a package is then filtered
        // out, while entries with no package still pass.
        Set<String> packageNames = new ArraySet<>();
        try {
            List<InstalledApp> installedApps = this.installedAppStore.getStoredApps();
            if (installedApps != null) {
                for (InstalledApp ii : installedApps) {
                    packageNames.add(ii.package_name);
                }
            }
        } catch (Exception ignore) {}
        List<ServiceInfo2> serviceInfo2List = this.getCustomShortcuts(packageNames);
        serviceInfo2List.addAll(this.getMenuShortcuts(packageNames));
        // Picture entries are not given the package set, so they are never filtered by installed
        // apps.
        serviceInfo2List.addAll(this.getPictureShortcuts());
        serviceInfo2List.addAll(this.getDistributeShortcuts(packageNames));
        return serviceInfo2List;
    }

    /**
     * The reduction step for getUserDirectives. Each parent key is queried at most once, and the
     * result is cached in the map even when it is null, so later directives with a missing parent
     * are skipped without another query. Each directive is appended to its parent's list and
     * linked back to it, and the same map is changed and returned.
     */
    private HashMap<String, UserDirective> groupDirective(HashMap<String, UserDirective> map, Directive directive) {
        UserDirective userDirective;
        if (map.containsKey(directive.user_directive_key)) {
            userDirective = map.get(directive.user_directive_key);
        } else {
            userDirective = this.directiveStore.getUserDirective(directive.user_directive_key);
            map.put(directive.user_directive_key, userDirective);
        }
        if (userDirective == null) {
            return map;
        }
        // A parent loaded from the store may have no list yet; creating one here keeps
        // streamDirectives from meeting null.
        if (userDirective.getDirectiveList() == null) {
            userDirective.setDirectiveList(ListUtils.newArrayList());
        }
        userDirective.getDirectiveList().add(directive);
        directive.setUserDirective(userDirective);
        return map;
    }

    public static Stream<Directive> streamDirectives(UserDirective userDirective) {
        // Expects a non-null list; parents that pass through groupDirective always have one.
        return userDirective.getDirectiveList().stream();
    }

    /**
     * Flattens the grouped sets back into directives, so only directives whose parent exists are
     * returned, grouped by parent with the newest parent first. Any failure gives an empty list.
     */
    public List<Directive> getAllDirectives() {
        try {
            return this.getUserDirectives()
                .stream()
                .filter(Objects::nonNull)
                .flatMap(ud -> streamDirectives(ud))
                .collect(Collectors.toList());
        } catch (Exception ignore) {
            return ListUtils.newArrayList();
        }
    }

    public List<UserDirective> getUserDirectives() {
        try {
            // Example: rows A(k1), B(k2), C(k1) reduce to {k1: [A, C], k2: [B]}, and the parents
            // are then sorted by create_time, newest first. Any exception, including one from the
            // sort, gives an empty list.
            return this.directiveStore
                .getDirectives()
                .stream()
                .reduce(
                    new HashMap<String, UserDirective>(),
                    (map, directive) -> this.groupDirective(map, directive),
                    (map1, map2) -> mergeMaps(map1, map2)
                )
                .values()
                .stream()
                .sorted((d1, d2) -> compareByCreateTime(d1, d2))
                .collect(Collectors.toList());
        } catch (Exception ignore) {
            return ListUtils.newArrayList();
        }
    }

    public long countDirectives() {
        return this.directiveStore.countUserDirectives();
    }

    public static HashMap<String, UserDirective> mergeMaps(HashMap<String, UserDirective> m1, HashMap<String, UserDirective> m2) {
        return null;
    }

    public static int compareByCreateTime(UserDirective o1, UserDirective o2) {
        // The reversed arguments give descending order: a create_time of 200 sorts before 100.
        return Long.compare(o2.create_time, o1.create_time);
    }

    // 保存指令集合

    public long saveDirective(UserDirective addedUserDirective, UserDirective removedUserDirective) {
        // A missing key marks a new set, which gets a random UUID and a creation time. update_time
        // is refreshed on every save.
        if (TextUtils.isEmpty(addedUserDirective.key)) {
            addedUserDirective.key = UUID.randomUUID().toString();
            addedUserDirective.create_time = System.currentTimeMillis();
        }
        addedUserDirective.update_time = System.currentTimeMillis();
        return this.directiveStore.mergeAndSaveUserDirectives(addedUserDirective, removedUserDirective);
    }

    public void removeDirective(String key) {
        try {
            // Only calls setSynced(key, true) on the DAO, and any exception is swallowed.
            this.directiveStore.setSynced(key, true);
        } catch (Exception ignore) {}
    }

    // 更新指令集合
    public long updateDirective(UserDirective userDirective) {
        if (TextUtils.isEmpty(userDirective.key)) {
            // -2 signals a missing key, the same code the delete methods use; other values come
            // from the DAO.
            return -2;
        }
        userDirective.update_time = System.currentTimeMillis();
        return this.directiveStore.updateUserDirective(userDirective);
    }

    public long addDirective(UserDirective userDirective) {
        // Any key already on the object is replaced by a fresh UUID, and both times are stamped
        // from separate clock reads.
        userDirective.key = UUID.randomUUID().toString();
        userDirective.create_time = System.currentTimeMillis();
        userDirective.update_time = System.currentTimeMillis();
        return directiveStore.insertUserDirective(userDirective);
    }

    public long mergeDirectives(List<UserDirective> removedUserDirectives, List<UserDirective> addedUserDirectives) {
        return this.directiveStore.saveAllUserDirectives(removedUserDirectives, addedUserDirectives);
    }

    public void saveHistory(DirectiveHistory history) {
        try {
            // update_time is stamped before the insert. Any failure, including a null history, is
            // swallowed.
            history.update_time = System.currentTimeMillis();
            this.historyStore.insert(history);
        } catch (Exception ignore) {}
    }

    public List<DirectiveHistory> getRecentHistories() {
        try {
            // Capped at six entries; a failure gives an empty list.
            return this.historyStore.findRecent(6);
        } catch(Exception ignore) {
            return ListUtils.newArrayList();
        }
    }

    public void deleteHistory(String key) {
        try {
            // Errors are swallowed, so the caller cannot tell a failed delete from a successful
            // one.
            this.historyStore.deleteByKey(key);
        } catch (Exception ignore) {}
    }

    public long deleteDirectiveByObject(UserDirective userDirective) {
        if(userDirective == null) {
            return -2;
        }
        // A null object and an empty key both return -2 before reaching the DAO.
        return deleteDirectiveByKey(userDirective.key);
    }

    public long deleteDirectiveByKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return -2;
        }
        return this.directiveStore.deleteUserDirective(key);
    }

    // 根据包名过滤
    private ServiceInfo2 toShortcutItem(Gson gson, Set installedPackages, CustomShortcut shortcut) {
        ServiceInfo2 serviceInfo2 = new ServiceInfo2();
        serviceInfo2.setServiceId(shortcut.getServiceId());
        serviceInfo2.setServiceType(shortcut.getServiceType());
        serviceInfo2.setServiceName(shortcut.alias);
        // Both ids go into the extras bundle as longs.
        serviceInfo2.getExtras().putLong("favor_market_id", shortcut.favor_market_id);
        serviceInfo2.getExtras().putLong("process_id", shortcut.process_id);
        if (!TextUtils.isEmpty(shortcut.package_name_array)) {
            try {
                // A new type token is built on each call so that Gson decodes the text as
                // List<String>.
                List<String> packageNameList = gson.fromJson(shortcut.package_name_array, new PackageNameListType(this).getType());
                if (!installedPackages.containsAll(packageNameList)) {
                    return null;
                }

                for (String pn : packageNameList) {
                    serviceInfo2.addPackageName(pn);
                }
            } catch (Exception ignore) {}
        }
        return serviceInfo2;
    }

    // 定制服务
    public List<ServiceInfo2> getCustomShortcuts(Set<String> installedPackages) {
        // A null collection gives an empty list, and nulls from toShortcutItem are filtered out.
        Collection<CustomShortcut> items = this.customShortcutStore.listActive();
        Gson gson = new Gson();
        if (items != null) {
            return items
                .stream()
                .map(x -> this.toShortcutItem(gson, installedPackages, x))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        }
        return ListUtils.newArrayList();
    }

    public List<ServiceInfo2> getMenuShortcuts(Set<String> installedPackages) {
        List<ServiceInfo2> serviceInfo2List = new ArrayList<>();
        try {
            Collection<MenuShortcut> shortcuts = this.menuShortcutStore.findAllSummaries();
            for (MenuShortcut shortcut : shortcuts) {
                // Entries in category 2 are never listed.
                if (shortcut.category == 2) {
                    continue;
                }
                // An entry with no package name is kept whatever is installed.
                if (!TextUtils.isEmpty(shortcut.getPackageName())) {
                    if (!installedPackages.contains(shortcut.getPackageName())) {
                        continue;
                    }
                }
                ServiceInfo2 serviceInfo2 = new ServiceInfo2();
                serviceInfo2.setServiceId(shortcut.getServiceId());
                serviceInfo2.setServiceType(shortcut.getServiceType());
                // The alias wins when it is non-empty; otherwise the shortcut's own name is used.
                serviceInfo2.setServiceName(TextUtils.isEmpty(shortcut.alias) ? shortcut.getShortcutName(): shortcut.alias);
                serviceInfo2.addPackageName(shortcut.getPackageName());
                serviceInfo2.getExtras().putInt("category", shortcut.category);
                serviceInfo2List.add(serviceInfo2);
            }
        } catch(Exception ignore) {}

        // The built-in entries below sit outside the try, so they are appended even if reading the
        // store failed. They all use negative service ids and service type 1.
        ServiceInfo2 serviceInfo2 = new ServiceInfo2();
        serviceInfo2.setServiceType(1);
        serviceInfo2.getExtras().putInt("category", 9);
        serviceInfo2.setServiceId("-1");
        serviceInfo2.setServiceName("浏览器");
        serviceInfo2.addAlias("百度");
        serviceInfo2List.add(serviceInfo2);

        serviceInfo2 = new ServiceInfo2();
        serviceInfo2.setServiceType(1);
        serviceInfo2.getExtras().putInt("category", 9);
        serviceInfo2.setServiceId("-2");
        serviceInfo2.setServiceName("应用市场");
        serviceInfo2.addAlias("应用商店");
        serviceInfo2.addAlias("软件商店");
        serviceInfo2List.add(serviceInfo2);

        // Clock entries and then flashlight entries come last, in that order.
        this.addClockShortcuts(serviceInfo2List);

        this.addFlashlightShortcuts(serviceInfo2List);

        return serviceInfo2List;
    }

    public final void addClockShortcuts(List<ServiceInfo2> serviceInfo2List) {
        // Appends four entries that share service id "-3" and differ only in category (13 to 16)
        // and name.
        ServiceInfo2 serviceInfo2 = new ServiceInfo2();
        serviceInfo2.setServiceType(1);
        serviceInfo2.getExtras().putInt("category", 13);
        serviceInfo2.setServiceId("-3");
        serviceInfo2.setServiceName("闹钟");
        serviceInfo2List.add(serviceInfo2);

        serviceInfo2 = new ServiceInfo2();
        serviceInfo2.setServiceType(1);
        serviceInfo2.getExtras().putInt("category", 14);
        serviceInfo2.setServiceId("-3");
        serviceInfo2.setServiceName("世界时钟");
        serviceInfo2List.add(serviceInfo2);

        serviceInfo2 = new ServiceInfo2();
        serviceInfo2.setServiceType(1);
        serviceInfo2.getExtras().putInt("category", 15);
        serviceInfo2.setServiceId("-3");
        serviceInfo2.setServiceName("秒表");
        serviceInfo2List.add(serviceInfo2);

        serviceInfo2 = new ServiceInfo2();
        serviceInfo2.setServiceType(1);
        serviceInfo2.getExtras().putInt("category", 16);
        serviceInfo2.setServiceId("-3");
        serviceInfo2.setServiceName("计时器");
        serviceInfo2List.add(serviceInfo2);
    }

    // 手电筒服务
    public final void addFlashlightShortcuts(List<ServiceInfo2> serviceInfo2List) {
        // The flashlight state is read when the list is built. This entry's category, 12 when the
        // light is on and 11 when it is off, and its label follow that state.
        ServiceInfo2 serviceInfo2 = new ServiceInfo2();
        serviceInfo2.setServiceType(1);
        serviceInfo2.setServiceId("-2");
        if (FlashlightUtils.isFlashlightOn(this.context)) {
            serviceInfo2.getExtras().putInt("category", 12);
            serviceInfo2.setServiceName("关闭手电筒");
        } else {
            serviceInfo2.getExtras().putInt("category", 11);
            serviceInfo2.setServiceName("打开手电筒");
        }
        serviceInfo2List.add(serviceInfo2);

        serviceInfo2 = new ServiceInfo2();
        serviceInfo2.setServiceType(1);
        serviceInfo2.setServiceId("-2");
        serviceInfo2.setServiceName("手电筒");
        // The generic entry takes its category from a second read of the same state.
        if (FlashlightUtils.isFlashlightOn(this.context)) {
            serviceInfo2.getExtras().putInt("category", 12);
        } else {
            serviceInfo2.getExtras().putInt("category", 11);
        }
        serviceInfo2List.add(serviceInfo2);
    }

    // 图片服务
    public List<ServiceInfo2> getPictureShortcuts() {
        // The service id is the picture id as text, and the service type is 8.
        List<ServiceInfo2> serviceInfo2List = new ArrayList();
        List<MyselfPic> myselfPics = this.pictureStore.findAllLite();
        for (MyselfPic ms : myselfPics) {
            ServiceInfo2 serviceInfo2 = new ServiceInfo2();
            serviceInfo2.setServiceId("" + ms.id);
            serviceInfo2.setServiceName(ms.name);
            serviceInfo2.setServiceType(8);
            serviceInfo2List.add(serviceInfo2);
        }
        return serviceInfo2List;
    }

    public List<ServiceInfo2> getDistributeShortcuts(Set<String> installedPackages) {
        List<ServiceInfo2> serviceInfo2List = new ArrayList<>();
        try {
            // Each distribute becomes one type-4 entry, kept only if at least one of its shortcuts
            // needs no package or needs an installed one. A null or empty shortcut list drops the
            // distribute. For example, shortcuts needing a and b with only b installed give a kept
            // entry carrying b.
            List<Distribute> distributes = this.distributeStore.getDistributesWithShortcuts();
            for (Distribute dd : distributes) {
                ServiceInfo2 serviceInfo2 = new ServiceInfo2();
                serviceInfo2.setServiceId("" + dd.id);
                serviceInfo2.setServiceType(4);
                // A missing name becomes an empty string rather than null.
                serviceInfo2.setServiceName(TextUtils.isEmpty(dd.name) ? "" : dd.name);
                boolean supported = false;
                if(dd.shortcut_list != null && dd.shortcut_list.size() > 0) {
                    for (DistributeShortcut ds : dd.shortcut_list) {
                        //所需的捷径是否安装了
                        if(TextUtils.isEmpty(ds.package_name) || installedPackages.contains(ds.package_name)) {
                            supported = true;
                            if(!TextUtils.isEmpty(ds.package_name)) {
                                serviceInfo2.addPackageName(ds.package_name);
                            }
                        }
                    }
                }
                if(supported) {
                    // The category is added only to entries that are kept.
                    serviceInfo2.getExtras().putInt("category", dd.category);
                    serviceInfo2List.add(serviceInfo2);
                }
            }
        } catch (Exception ignore) {}
        return serviceInfo2List;
    }

    public List<InstalledApp> getInstalledApps() {
        List<InstalledApp> installedApps = this.installedAppStore.getStoredApps();
        // A fresh scan happens only when nothing is stored; a non-empty stored list is returned as
        // is.
        if (installedApps != null && installedApps.size() > 0) {
            return installedApps;
        }
        return this.installedAppStore.scanInstalledApps();
    }
}
