/*
 * Pulls configuration from remote API clients and mirrors it into the local SQLite database and
 * RpaManager's page store. Most sync entry points first call fillInstalledVersions to narrow the
 * server's supported-app list to apps installed on the device. They pass that list to
 * fetchAnnotations and hand the returned HomeContent to a persist method, which deletes a table
 * and reinserts rows mapped field by field from the remote records, all inside one transaction.
 * Popout and first-screen records go to the page store instead of SQL. Menu shortcut downloads are
 * serialized by the static downloading flag, which is set under the class lock and cleared in the
 * completion callback.
 */
package app.events;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.velsatro.db.model.AppIcon;
import com.velsatro.db.model.AppNickName;
import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.HomeRule;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.db.model.MenuShortcutAlias;
import com.velsatro.db.model.ShortcutHome;
import com.velsatro.db.model.SpecialRule;
import com.velsatro.model.AppEntry;
import com.velsatro.model.AppPathRecord;
import com.velsatro.model.HomeContent;
import com.velsatro.model.HomepageItem;
import com.velsatro.model.HomepageRule;
import com.velsatro.model.LocalAppInfo;
import com.velsatro.model.ResourceVersion;
import com.velsatro.model.RunRecord;
import com.velsatro.model.ScannerSetting;
import com.velsatro.model.ShortcutInfo2;
import com.velsatro.model.SkillRecord;

import app.shortcut.RpaManager;

import com.velsatro.db.model.FirstScreen;
import com.velsatro.db.model.Popout;

import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import app.api.ApiClient;
import app.api.ScannerApiClient;

import app.db.AppDatabaseHelper;

import app.db.dao.AppIconDao;
import app.db.dao.MenuShortcutDao;

import exceptions.SyncException;

import app.service.ScanPreferenceStore;

import app.resources.ResourceIds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

/**
 * All members are static; the synchronized sync methods hold the class lock only while building
 * the future chain, not while the asynchronous request or database writes run.
 */
public class DataSyncManager {

  /**
   * True from a successful start in downloadMenuShortcuts until onMenuShortcutDownloaded runs;
   * those methods and isDownloadingMenuShortcuts access it under the DataSyncManager.class lock.
   */
  public static boolean downloading;

  /**
   * Runs the icon refresh asynchronously on the default supplyAsync executor; an exception from
   * refreshIcons completes the returned future exceptionally instead of reaching the caller.
   */
  public static CompletableFuture<List<AppIcon>> scanAppIcons(
      Context context) {
    return CompletableFuture.supplyAsync(
        () -> {
          AppIconDao appIconDao = new AppIconDao(context);
          appIconDao.refreshIcons();

          List<AppIcon> icons = new ArrayList<>();
          return icons;
        });
  }

  /**
   * thenCompose makes the result wait for both the installed-app filtering and the annotation
   * request with nickname persistence.
   */
  public static synchronized CompletableFuture<HomeContent> syncNicknames(
      Context context) {
    return fillInstalledVersions(context).thenCompose(it -> applyNicknames(context, it));
  }

  /**
   * Same chain as syncNicknames, but only the first-screen records in the page store are replaced.
   */
  public static synchronized CompletableFuture<HomeContent> syncFsadData(
      Context context) {
    return fillInstalledVersions(context).thenCompose(DataSyncManager::applyFsadData);
  }

  /**
   * Full refresh: homepages, rules, popouts, first screens, nicknames and special rules all come
   * from one annotation response.
   */
  public static synchronized CompletableFuture<HomeContent> syncAllData(
      Context context) {
    return fillInstalledVersions(context).thenCompose(it -> applyAllData(context, it));
  }

  /**
   * The annotation request is made for the installed supported apps only, and every section of its
   * response is written by persistAllData.
   */
  public static CompletionStage<HomeContent> applyAllData(Context context, List<LocalAppInfo> localApps) {
    return ApiClient.getInstance().fetchAnnotations(localApps).thenApply(homeContent -> persistAllData(localApps, context, homeContent));
  }

  /**
   * Homepage, rule, nickname and special-rule tables are cleared and refilled in a single
   * transaction, so a failing insert rolls all of them back. Popout and first-screen updates go to
   * the page store inside the same try block but have their own catch, so their failures are
   * discarded and never undo the SQL. A null homepage, nickname or special list makes forEach
   * throw, which ends the transaction without committing and fails the future.
   */
  public static HomeContent persistAllData(
      List<LocalAppInfo> localApps, Context context, HomeContent homeContent) {
    Iterable<HomepageItem> homepageList = homeContent.homepage;
    Collection<AppPathRecord> popoutList = homeContent.popout;
    Collection<RunRecord> fsadList = homeContent.fsad;
    Iterable<AppEntry> nicknameList = homeContent.nickname;
    Iterable<SkillRecord> specialList = homeContent.special;
    Map<Integer, String> idToNameMap = new ArrayMap<>();
    localApps.forEach((LocalAppInfo i) -> idToNameMap.put(i.getId(), i.getName()));
    // endTransaction in the finally block commits only if setTransactionSuccessful was reached;
    // otherwise it rolls back and the exception propagates.
    SQLiteDatabase wds = AppDatabaseHelper.getMainInstance(context).getWritableDatabase();
    wds.beginTransaction();
    try {
      // Both homepage tables are wiped before reinsertion, so homepages and rules the server no
      // longer returns disappear together.
      wds.delete(BaseModel.getTableName(ShortcutHome.class), null, null);
      wds.delete(BaseModel.getTableName(HomeRule.class), null, null);
      homepageList.forEach(
          (HomepageItem page) -> {
            ShortcutHome homepage = new ShortcutHome();
            homepage.id = page.id;
            homepage.app_id = page.app_id;
            homepage.status = page.status;
            homepage.ver = page.ver;
            homepage.time = page.time;
            homepage.data = page.data;
            homepage.type = page.type;
            homepage.package_name = page.app_name;
            // Stored as package/activity; for example app_name pkg and activity .Main give
            // pkg/.Main, while an empty or null activity stores null.
            homepage.activity_name =
                TextUtils.isEmpty(page.activity) ? null : page.app_name + "/" + page.activity;

            BaseModel.SqlStatement sqlStatement = homepage.createInsertSql();
            wds.execSQL(sqlStatement.sql, sqlStatement.params);
            // Rules are optional per homepage, and a null list inserts none. Each rule keeps the
            // homepage_id sent by the server rather than taking the parent's id.
            if (page.rules != null) {
              page.rules.forEach(
                  (HomepageRule rule) -> {
                    HomeRule homeRule = new HomeRule();
                    homeRule.type = rule.type;
                    homeRule.data = rule.data;
                    homeRule.homepage_id = rule.homepage_id;
                    homeRule.id = rule.id;
                    homeRule.time = rule.time;

                    BaseModel.SqlStatement sqlStatement1 = homeRule.createInsertSql();
                    wds.execSQL(sqlStatement1.sql, sqlStatement1.params);
                  });
            }
          });
      // Popouts are converted with toPopoutItem and handed to the page store; any exception,
      // including a null popout list, is discarded so the SQL sections still run and commit.
      try {
        RpaManager.getInstance()
            .getPageStore()
            .updatePopouts(
                    popoutList.stream()
                        .map(item -> toPopoutItem(item))
                        .collect(Collectors.toList()));
      } catch (Exception ignore) {

      }
      // First screens are handled the same way, and their failures are discarded too.
      try {
        RpaManager.getInstance()
            .getPageStore()
            .updateFirstScreens(
                    fsadList.stream()
                        .map(item -> toFirstScreen(item))
                        .collect(Collectors.toList()));
      } catch (Exception ignore) {

      }
      // The nickname table is fully replaced; the inserts here match insertAppNickname.
      wds.delete(BaseModel.getTableName(AppNickName.class), null, null);
      nicknameList.forEach(
          (AppEntry nick) -> {
            AppNickName nickName = new AppNickName();
            nickName.id = nick.id;
            nickName.app_id = nick.app_id;
            nickName.package_name = nick.pack;
            nickName.nickname = nick.name;
            nickName.weight = nick.weight;

            BaseModel.SqlStatement sqlStatement2 = nickName.createInsertSql();
            wds.execSQL(sqlStatement2.sql, sqlStatement2.params);
          });
      // The special-rule table is fully replaced with the same field mapping as persistSpecial.
      wds.delete(BaseModel.getTableName(SpecialRule.class), null, null);
      specialList.forEach(
          (SkillRecord special) -> {
            SpecialRule specialRule = new SpecialRule();
            specialRule.id = special.id;
            specialRule.app_id = special.app_id;
            specialRule.activity = special.activity;
            specialRule.info = special.info;
            specialRule.package_name = special.app_name;
            specialRule.status = special.status;
            specialRule.time = special.time;
            specialRule.type = special.type;
            specialRule.ver = special.ver;
            specialRule.keywords = special.keywords;

            BaseModel.SqlStatement sqlStatement3 = specialRule.createInsertSql();
            wds.execSQL(sqlStatement3.sql, sqlStatement3.params);
          });
      // Reached only after every insert has succeeded, so the commit covers all four tables at
      // once.
      wds.setTransactionSuccessful();
    } finally {
      wds.endTransaction();
    }
    return homeContent;
  }

  /**
   * Refreshes only the popout records, through the same installed-app filtering and annotation
   * request.
   */
  public static synchronized CompletableFuture<HomeContent> syncPopoutData(
      Context context) {
    return fillInstalledVersions(context).thenCompose(DataSyncManager::applyPopoutData);
  }

  public static CompletionStage applyPopoutData(List<LocalAppInfo> localApps) {
    return ApiClient.getInstance().fetchAnnotations(localApps).thenApply(homeContent -> persistPopout(homeContent));
  }

  /**
   * Unlike persistAllData, a null popout list or a page store failure propagates here and fails
   * the future.
   */
  public static HomeContent persistPopout(HomeContent homeContent) {
    List<Popout> popouts =
        homeContent.popout.stream()
            .map(item -> toPopoutEntry(item))
            .collect(Collectors.toList());
    RpaManager.getInstance().getPageStore().updatePopouts(popouts);
    return homeContent;
  }

  public static synchronized CompletableFuture<HomeContent> syncHomepageData(
      Context context) {
    // Refreshes only the homepages and their rules, then notifies listeners.
    return fillInstalledVersions(context).thenCompose(it -> applyHomepageData(context, it));
  }

  public static CompletionStage applyHomepageData(Context context, List<LocalAppInfo> localApps) {
    return ApiClient.getInstance().fetchAnnotations(localApps).thenApply(homeContent -> persistHomepage(localApps, context, homeContent));
  }

  /**
   * Performs the same homepage and rule replacement as persistAllData, but as its own transaction
   * followed by a broadcast.
   */
  public static HomeContent persistHomepage(List<LocalAppInfo> localApps, Context context, HomeContent homeContent) {
    Iterable<HomepageItem> shortcutHomes = homeContent.homepage;
    Map<Integer, String> map = new ArrayMap();
    localApps.forEach((LocalAppInfo local) -> map.put(local.getId(), local.getName()));

    SQLiteDatabase wds = AppDatabaseHelper.getMainInstance(context).getWritableDatabase();
    wds.beginTransaction();
    try {
      wds.delete(BaseModel.getTableName(ShortcutHome.class), null, null);
      wds.delete(BaseModel.getTableName(HomeRule.class), null, null);
      shortcutHomes.forEach(
          (HomepageItem home) -> {
            ShortcutHome homepage = new ShortcutHome();
            homepage.id = home.id;
            homepage.app_id = home.app_id;
            homepage.status = home.status;
            homepage.ver = home.ver;
            homepage.time = home.time;
            homepage.data = home.data;
            homepage.type = home.type;
            homepage.package_name = home.app_name;
            homepage.activity_name =
                TextUtils.isEmpty(home.activity) ? null : home.app_name + "/" + home.activity;

            BaseModel.SqlStatement statement4 = homepage.createInsertSql();
            wds.execSQL(statement4.sql, statement4.params);
            if (home.rules != null) {
              home.rules.forEach(
                  (HomepageRule rule) -> {
                    HomeRule homeRule = new HomeRule();
                    homeRule.type = rule.type;
                    homeRule.data = rule.data;
                    homeRule.homepage_id = rule.homepage_id;
                    homeRule.id = rule.id;
                    homeRule.time = rule.time;

                    BaseModel.SqlStatement statement5 = homeRule.createInsertSql();
                    wds.execSQL(statement5.sql, statement5.params);
                  });
            }
          });
      wds.setTransactionSuccessful();
    } finally {
      wds.endTransaction();
    }
    // The broadcast is sent after endTransaction, so receivers read committed rows. It is skipped
    // if the transaction threw, and it reaches only receivers holding the named permission.
    Intent intent = new Intent();
    intent.setAction("com.velsatro.assistant.action.on_shortcut_home_update");
    context.sendBroadcast(intent, "com.velsatro.scanner.app.permission.OWNER");
    return homeContent;
  }

  public static synchronized CompletableFuture<HomeContent> syncSpecialRules(
      Context context) {
    // Refreshes only the special rules.
    return fillInstalledVersions(context).thenCompose(it -> fetchSpecialRules(context, it));
  }

  public static CompletionStage fetchSpecialRules(Context context, List<LocalAppInfo> localApps) {
    return ApiClient.getInstance().fetchAnnotations(localApps).thenApply(homeContent -> persistSpecial(localApps, context, homeContent));
  }

  /**
   * The special-rule table is cleared and refilled in one transaction; a failing insert rolls back
   * the delete as well.
   */
  public static HomeContent persistSpecial(List<LocalAppInfo> localApps, Context context, HomeContent homeContent) {
    Iterable<SkillRecord> records = homeContent.special;
    Map<Integer, String> idToNameMap = new ArrayMap<>();
    localApps.forEach((LocalAppInfo i) -> idToNameMap.put(i.getId(), i.getName()));
    SQLiteDatabase wds = AppDatabaseHelper.getMainInstance(context).getWritableDatabase();
    wds.beginTransaction();
    try {
      wds.delete(BaseModel.getTableName(SpecialRule.class), null, null);
      records.forEach(
          (SkillRecord record) -> {
            SpecialRule rule = new SpecialRule();
            rule.id = record.id;
            rule.app_id = record.app_id;
            rule.activity = record.activity;
            rule.info = record.info;
            rule.package_name = record.app_name;
            rule.status = record.status;
            rule.time = record.time;
            rule.type = record.type;
            rule.ver = record.ver;
            rule.keywords = record.keywords;

            BaseModel.SqlStatement statement6 = rule.createInsertSql();
            wds.execSQL(statement6.sql, statement6.params);
          });
      wds.setTransactionSuccessful();
    } finally {
      wds.endTransaction();
    }
    return homeContent;
  }

  /**
   * The future completes with null when the installed versionName equals the remote ver, and with
   * the remote info otherwise. With neither Wi-Fi nor cellular connected it fails at once without
   * a request. A failed lookup of the app's own package info is also returned as a failed future
   * rather than thrown.
   */
  public static CompletableFuture<ResourceVersion> checkVersionUpdate(Context context) {
    try {
      if (!DeviceUtils.isWifiConnected() && !DeviceUtils.isCellularConnected()) {
        CompletableFuture<ResourceVersion> future = new CompletableFuture<>();
        future.completeExceptionally(new Throwable("网络不可用"));
        return future;
      }
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      final String localVer = packageInfo.versionName;
      return ApiClient.getInstance()
          .fetchVersionInfo()
          .thenApply(
              remote -> {
                // For example, local 2.1.0 and remote 2.1.0 give null, while remote 2.2.0 returns
                // the remote object. A null remote passes through as null.
                if (remote != null && localVer.equals(remote.getVer())) {
                  return null;
                }
                return remote;
              });
    } catch (Exception e) {
      CompletableFuture<ResourceVersion> future = new CompletableFuture<>();
      future.completeExceptionally(e);
      return future;
    }
  }

  /**
   * Keeps the server-listed apps that are installed, in server order, and sets the local version
   * and label on the server's own LocalAppInfo objects. Matching compares getName with each
   * installed package name. The scan is linear, so its cost is the remote count times the
   * installed count.
   */
  public static CompletableFuture<List<LocalAppInfo>> fillInstalledVersions(
      Context context) {
    // 1. request supported apps
    return ApiClient.getInstance()
        .fetchSupportedApps()
        .thenApply(
            remoteAppList -> {
              PackageManager packageManager = context.getPackageManager();
              List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
              List<LocalAppInfo> newAppList = new ArrayList<>();

              // An empty server list skips the package scan and yields an empty result.
              if (remoteAppList.size() > 0) {
                int appNum = remoteAppList.size();
                for (int i = 0; i < appNum; ++i) {
                  LocalAppInfo remoteAppInfo = remoteAppList.get(i);

                  // 1. get package name of supported app
                  String packageName = remoteAppInfo.getName();

                  // 2. check if the app is installed
                  String version = null;
                  String label = null;
                  // The first installed package whose name matches wins; the label comes from the
                  // package manager's application label.
                  for (int j = 0; j < packageInfoList.size(); j++) {
                    if (packageName.equals(packageInfoList.get(j).packageName)) {
                      PackageInfo localPackageInfo = packageInfoList.get(j);
                      version = localPackageInfo.versionName;
                      label =
                          localPackageInfo.applicationInfo.loadLabel(packageManager).toString();
                      break;
                    }
                  }

                  // Apps not found, or found with a null versionName, are left out of the result.
                  if (version != null) {
                    remoteAppInfo.setLocalVer(version);
                    remoteAppInfo.setLabel(label);
                    newAppList.add(remoteAppInfo);
                  }
                }
              }
              return newAppList;
            });
  }

  public static CompletableFuture<ScannerSetting> fetchScannerSetting(Context context) {
    return ScannerApiClient.getInstance()
        .fetchScannerSetting()
        .thenApply(setting -> applyExclusionApps(context, setting));
  }

  /**
   * Removes stored scan preferences for the excluded apps named by the server, then passes the
   * setting on unchanged for later stages.
   */
  public static ScannerSetting applyExclusionApps(Context context, ScannerSetting setting) {
    new ScanPreferenceStore(context).deleteScanPreferences(setting.getExclusion_apps());
    return setting;
  }

  /**
   * Reading under the class lock ensures the value last written by the start and finish paths is
   * seen.
   */
  public static boolean isDownloadingMenuShortcuts() {
    synchronized (DataSyncManager.class) {
      return downloading;
    }
  }

  /**
   * Only one download may run at a time: a call made while downloading returns an already failed
   * future with SyncException instead of waiting. The flag is set under the lock before the
   * request starts, and whenComplete clears it after both success and failure.
   */
  public static CompletableFuture<List<ShortcutInfo2>> downloadMenuShortcuts(
      Context context) {
    synchronized (DataSyncManager.class) {
      if (downloading) {
        CompletableFuture<List<ShortcutInfo2>> future = new CompletableFuture<>();
        future.completeExceptionally(new SyncException("menuShortcutData is downloading"));
        return future;
      }
      downloading = true;
    }
    return ApiClient.getInstance()
        .fetchQrcodes()
        .thenApply(c -> replaceMenuShortcuts(context, c))
        .whenComplete((c, t) -> onMenuShortcutDownloaded(context, c, t));
  }

  /**
   * If the request or alias processing fails, exceptionally falls back to loadBundledMenuAliases,
   * and its return value becomes the future's result.
   */
  public static CompletableFuture<List<MenuShortcutAlias>> loadMenuShortcutAliases(
      Context context) {
    return ApiClient.getInstance()
        .fetchQrcodeAlias()
        .thenApply(c -> processMenuAliases(context, c))
        .exceptionally(e -> loadBundledMenuAliases(context, e));
  }

  /**
   * An empty list leaves the stored shortcuts untouched rather than clearing the table; otherwise
   * all rows are replaced in one transaction.
   */
  public static List<ShortcutInfo2> replaceMenuShortcuts(
      Context context, List<ShortcutInfo2> data) {
    if (data.size() == 0) {
      return data;
    }
    SQLiteDatabase wds = AppDatabaseHelper.getMainInstance(context).getWritableDatabase();
    wds.beginTransaction();
    try {
      wds.delete(BaseModel.getTableName(MenuShortcut.class), null, null);
      data.forEach(
          info -> {
            MenuShortcut shortcut = new MenuShortcut();
            shortcut.id = info.id;
            shortcut.shortcut_id = info.shortcut_id;
            shortcut.category = info.category;
            shortcut.alias = info.alias;
            shortcut.shortcut_ver = info.shortcut_ver;
            shortcut.shortcut_data = info.shortcut_data;
            shortcut.shortcut_name = info.shortcut_name;
            shortcut.shortcut_type = info.shortcut_type;
            shortcut.app_name = info.app_name;
            shortcut.distcode = info.distcode;
            shortcut.icon = info.icon;
            shortcut.package_name = info.packageName;
            shortcut.weight = info.weight;

            // Rows written by this download are stored with type 1 regardless of the server data.
            shortcut.type = 1;

            BaseModel.SqlStatement statement7 = shortcut.createInsertSql();
            wds.execSQL(statement7.sql, statement7.params);
          });
      wds.setTransactionSuccessful();
    } finally {
      wds.endTransaction();
    }
    return data;
  }

  /**
   * Runs as the whenComplete callback. The flag is cleared first so a new download can start even
   * if the code below throws. The success marker and broadcast happen only when no error occurred,
   * and this includes an empty download that changed nothing.
   */
  public static void onMenuShortcutDownloaded(
      Context context, List<ShortcutInfo2> data, Throwable throwable) {
    synchronized (DataSyncManager.class) {
      downloading = false;
    }
    if (throwable == null) {
      LocalConfigManager.putBoolean2("menu_shortcut_download", true);
      Intent intent = new Intent();
      intent.setAction("com.velsatro.assistant.action.on_menu_shortcut_update");
      context.sendBroadcast(intent, "com.velsatro.scanner.app.permission.OWNER");
    }
  }

  /**
   * The caller owns the database and any open transaction; this method only maps one entry and
   * inserts it.
   */
  public static void insertAppNickname(SQLiteDatabase database, AppEntry appEntry) {
    AppNickName appNickName = new AppNickName();
    appNickName.id = appEntry.id;
    appNickName.app_id = appEntry.app_id;
    appNickName.package_name = appEntry.pack;
    appNickName.nickname = appEntry.name;
    appNickName.weight = appEntry.weight;

    BaseModel.SqlStatement sqlStatement = appNickName.createInsertSql();
    database.execSQL(sqlStatement.sql, sqlStatement.params);
  }

  /**
   * The nickname table is replaced in one transaction by delegating each row to insertAppNickname;
   * a null nickname list throws and rolls back the delete.
   */
  public static HomeContent persistNicknames(
      List<LocalAppInfo> localApps, Context context, HomeContent homeContent) {
    Iterable<AppEntry> nicknameList = homeContent.nickname;

    Map<Integer, String> idToNameMap = new ArrayMap();
    localApps.forEach((LocalAppInfo i) -> idToNameMap.put(i.getId(), i.getName()));
    SQLiteDatabase database = AppDatabaseHelper.getMainInstance(context).getWritableDatabase();
    database.beginTransaction();
    try {
      database.delete(BaseModel.getTableName(AppNickName.class), null, null);
      nicknameList.forEach((AppEntry appEntry) -> insertAppNickname(database, appEntry));
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
    return homeContent;
  }

  /**
   * Fetches annotations for the installed supported apps and keeps only the nickname section.
   */
  public static CompletionStage applyNicknames(Context context, List<LocalAppInfo> localApps) {
    return ApiClient.getInstance()
        .fetchAnnotations(localApps)
        .thenApply(it -> persistNicknames(localApps, context, it));
  }

  /**
   * An empty response keeps the stored aliases, and saveMenuShortcutAliases repeats the same empty
   * check.
   */
  public static List<MenuShortcutAlias> processMenuAliases(
      Context context, List<MenuShortcutAlias> data) {
    if (data.size() == 0) {
      return data;
    }
    saveMenuShortcutAliases(context, data);
    return data;
  }

  public static void insertMenuShortcutAlias(
      SQLiteDatabase database, MenuShortcutAlias alias) {
    // Only id, shortcut_id, name and weight are copied into the inserted row, so other fields on
    // the incoming alias are not written.
    MenuShortcutAlias item = new MenuShortcutAlias();
    item.id = alias.id;
    item.shortcut_id = alias.shortcut_id;
    item.name = alias.name;
    item.weight = alias.weight;

    BaseModel.SqlStatement sqlStatement = item.createInsertSql();
    database.execSQL(sqlStatement.sql, sqlStatement.params);
  }

  /**
   * Replaces the whole alias table in one transaction; an empty list returns before the delete, so
   * existing rows survive.
   */
  public static void saveMenuShortcutAliases(
      Context context, List<MenuShortcutAlias> data) {
    if (data.size() == 0) {
      return;
    }
    SQLiteDatabase database = AppDatabaseHelper.getMainInstance(context).getWritableDatabase();
    database.beginTransaction();
    try {
      database.delete(BaseModel.getTableName(MenuShortcutAlias.class), null, null);
      data.forEach(
          (alias) -> {
            insertMenuShortcutAlias(database, alias);
          });
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Copies the fields one by one from the remote record into a page-store Popout, mapping
   * snake_case names such as entrypath to entryPath.
   */
  public static Popout toPopoutItem(AppPathRecord entry) {
    Popout item = new Popout();
    item.id = entry.id;
    item.appId = entry.app_id;
    item.status = entry.status;
    item.ver = entry.ver;
    item.time = entry.time;
    item.entryPath = entry.entrypath;
    item.exitPath = entry.exitpath;
    item.appName = entry.app_name;
    item.type = entry.type;
    return item;
  }

  /**
   * Produces the same mapping as toPopoutItem; persistPopout uses this one.
   */
  public static Popout toPopoutEntry(AppPathRecord entry) {
    Popout item = new Popout();
    item.id = entry.id;
    item.appId = entry.app_id;
    item.status = entry.status;
    item.ver = entry.ver;
    item.time = entry.time;
    item.entryPath = entry.entrypath;
    item.exitPath = entry.exitpath;
    item.appName = entry.app_name;
    item.type = entry.type;
    return item;
  }

  /**
   * Copies a remote run record into a FirstScreen, including activity, wait time, depth and info,
   * which Popout lacks.
   */
  public static FirstScreen toFirstScreen(RunRecord entry) {
    FirstScreen item = new FirstScreen();
    item.id = entry.id;
    item.appId = entry.app_id;
    item.status = entry.status;
    item.ver = entry.ver;
    item.time = entry.time;
    item.entryPath = entry.entrypath;
    item.exitPath = entry.exitpath;
    item.appName = entry.app_name;
    item.type = entry.type;
    item.activity = entry.activity;
    item.waitTime = entry.waittime;
    item.depth = entry.depth;
    item.info = entry.info;
    return item;
  }

  // Like toFirstScreen.
  public static FirstScreen convertRunRecord(RunRecord record) {
    FirstScreen screen = new FirstScreen();
    screen.id = record.id;
    screen.appId = record.app_id;
    screen.status = record.status;
    screen.ver = record.ver;
    screen.time = record.time;
    screen.appName = record.app_name;
    screen.type = record.type;
    screen.entryPath = record.entrypath;
    screen.exitPath = record.exitpath;
    screen.info = record.info;
    screen.waitTime = record.waittime;
    screen.activity = record.activity;
    screen.depth = record.depth;
    return screen;
  }

  /**
   * Unlike the guarded call in persistAllData, a page store failure or a null fsad list propagates
   * here and fails the future.
   */
  public static HomeContent persistFsad(HomeContent homeContent) {
    List<FirstScreen> screens =
        homeContent.fsad.stream()
            .map(DataSyncManager::convertRunRecord)
            .collect(Collectors.toList());
    RpaManager.getInstance().getPageStore().updateFirstScreens(screens);
    return homeContent;
  }

  public static CompletionStage applyFsadData(List<LocalAppInfo> localApps) {
    return ApiClient.getInstance()
        .fetchAnnotations(localApps)
        .thenApply(DataSyncManager::persistFsad);
  }

  /**
   * The throwable is not inspected. The bundled JSON resource is loaded only when the menu
   * shortcut table has no rows, and the parsed aliases are then saved. Every path returns null, so
   * the loadMenuShortcutAliases future completes with null, and parse, I/O or save errors are
   * swallowed.
   */
  public static List<MenuShortcutAlias> loadBundledMenuAliases(
      Context context, Throwable throwable) {
    MenuShortcutDao dao = new MenuShortcutDao(context);
    // trigger on get exception, and there is no record
    if (dao.countRows() == 0L) {
      // load from raw resource
      try (InputStream inputStream = context.getResources().openRawResource(ResourceIds.mobile_qrcode)) {
        // Try-with-resources closes the reader first and then the raw stream, on both normal and
        // exceptional exit.
        try (Reader reader = new InputStreamReader(inputStream)) {
          Gson gson = new Gson();
          List<MenuShortcutAlias> aliases =
              gson.fromJson(reader, new MenuShortcutAliasListToken().getType());
          saveMenuShortcutAliases(context, aliases);
          return null;
        }
      } catch (Exception ignored) {
      }
    }
    return null;
  }
}
