/*
 * Manages locally stored shortcuts in two layers: rows in the custom, favorite and publish tables,
 * reached through three DAOs, and files in a per-shortcut directory under an app-specific tree
 * keyed by account uid and shortcut id. Static helpers build file names and resolve an owner
 * directory from an owner type and id; the layout, screen, screen-cut and app-icon getters return
 * a path only once that directory exists. Importing a market item runs as one async chain: fetch
 * the icon (a failure is tolerated), fetch the archive, read the shortcut record from its
 * database.dat, upsert the favorite and custom rows inside one SQLite transaction, then extract
 * the archive into the shortcut's directory. The transaction commits only when extraction
 * succeeds. Deletion removes rows by id and clears that directory's files.
 */
package app.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Size;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.FavoriteShortcut;
import com.velsatro.db.model.MarketProcess;
import com.velsatro.db.model.PublishShortcut;
import com.velsatro.model.FlowItem;
import com.velsatro.rpa.variate.Variate;

import app.api.ApiClient;
import app.db.dao.FavoriteShortcutDao;
import app.db.dao.MenuShortcutDao3;
import app.db.dao.ShortcutSyncDao;
import app.db.AppDatabaseHelper;
import app.util.BitmapUtils;
import util.ListUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import store.ShortcutLocalStore;

public class ShortcutManager3 extends DisplayCodeService implements ShortcutLocalStore {

    /**
     * Field initializers run after the super(context) call returns, so these DAOs see the context
     * as DisplayCodeService left it.
     */
    public MenuShortcutDao3 customDao = new MenuShortcutDao3(context);
    public FavoriteShortcutDao favoriteDao = new FavoriteShortcutDao(context);
    public ShortcutSyncDao publishDao = new ShortcutSyncDao(context);

    public ShortcutManager3(Context context) {
        super(context);
    }

    /**
     * Names are built from the id alone, so files of different owners are told apart only by their
     * directory; for example, layoutFileName(42) gives "layout_42.json".
     */
    public static String layoutFileName(long data) {
        return "layout_" + data + ".json";
    }

    public static String screenFileName(long data) {
        return "screen_" + data + ".webp";
    }

    public static String screenCutFileName(long data) {
        return "screen_cut_" + data + ".webp";
    }

    public static String appIconFileName(String data) {
        return "app_icon_" + data + ".webp";
    }

    /**
     * Resolves <external "shortcut_record" dir>/shortcut_record/<uid or "common">, and falls back
     * to the internal files dir when getExternalFilesDir returns null. Only the shortcut_record
     * level is created here, not the uid folder. Any exception yields null.
     */
    public static File getShortcutRecordDir(Context context) {
        try {
            File cropExternal = context.getExternalFilesDir("shortcut_record");
            if (cropExternal == null)
                cropExternal = context.getFilesDir();

            File recordDir = new File(cropExternal, "shortcut_record");
            if (!recordDir.exists())
                recordDir.mkdirs();

            // An empty or null uid puts every such session in the shared "common" folder.
            String uid = AccountManager.getUid();
            return new File(recordDir, TextUtils.isEmpty(uid) ? "common" : uid);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns <record dir>/shortcut_<id> without creating it. Only the parent uid folder is
     * created when it is missing. The extraction step creates the shortcut folder itself.
     */
    public static File getShortcutDir(Context context, long id) {
        try {
            File cropExternal = getShortcutRecordDir(context);
            if (cropExternal == null)
                return null;

            if (!cropExternal.exists())
                cropExternal.mkdirs();

            return new File(cropExternal, "shortcut_" + id);

        } catch (Exception e) {
            return null;
        }
    }

    // Owner types: 7 = custom shortcut id, 10 = market process id, 13 = favorite market id
    public static File getOwnerDir(Context context, int ownerType, String ownerId) {
        long id;
        try {
            // A non-numeric ownerId throws NumberFormatException, which is caught and gives null.
            // An owner type other than 7, 10 or 13 falls through to the final null.
            if (ownerType == 7) {
                id = Long.parseLong(ownerId);
                return ShortcutManager3.getShortcutDir(context, id);

            } else if (ownerType == 10) {
                MarketProcessService marketProcessService = new MarketProcessService(context);
                MarketProcess process = marketProcessService.getProcess(Long.parseLong(ownerId));
                if (process == null) {
                    return null;
                }
                // data_file_path is resolved against the process data dir, and no existence check
                // is made here.
                return new File(MarketProcessService.getProcessDataDir(context), process.data_file_path);

            } else if (ownerType == 13) {
                // The method is static, so a fresh manager with its own DAOs is built for the
                // lookup. findShortcut matches on favor_market_id, and the folder is then taken
                // from the matched row's own id.
                ShortcutManager3 shortcutManager = new ShortcutManager3(context);
                CustomShortcut shortcut = shortcutManager.findShortcut(Long.parseLong(ownerId));
                if (shortcut == null)
                    return null;

                return ShortcutManager3.getShortcutDir(context, shortcut.id);
            }

        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public static File getDataFile(Context context, String ownerId) {
        // No owner lookup and no existence check. If getExternalFilesDir returns null, File(null,
        // ownerId) treats ownerId as a path relative to the working directory.
        return new File(context.getExternalFilesDir("data"), ownerId);
    }

    public static File getLayoutFile(Context context, int ownerType, String ownerId, long layoutId) {
        // getOwnerDir catches its own exceptions, so this only yields null when the owner can't be
        // resolved or its directory doesn't exist yet. Before an archive is installed there is no
        // layout path at all.
        File ownerDir = ShortcutManager3.getOwnerDir(context, ownerType, ownerId);
        if (ownerDir != null && ownerDir.exists()) {
            return new File(ownerDir, layoutFileName(layoutId));
        }
        return null;
    }

    public static File getScreenFile(Context context, int ownerType, String ownerId, long screenId) {
        File ownerDir = ShortcutManager3.getOwnerDir(context, ownerType, ownerId);
        if (ownerDir != null && ownerDir.exists()) {
            return new File(ownerDir, screenFileName(screenId));
        }
        return null;
    }

    public static File getScreenCutFile(Context context, long ownerId, long screenId) {
        try {
            // The owner type is always 7, so ownerId is read as a custom shortcut row id.
            File ownerDir = ShortcutManager3.getOwnerDir(context, 7, String.valueOf(ownerId));
            if (ownerDir != null && ownerDir.exists()) {
                return new File(ownerDir, screenCutFileName(screenId));
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static File getAppIconFile(Context context, int ownerType, String ownerId, String screenId) {
        File ownerDir = ShortcutManager3.getOwnerDir(context, ownerType, ownerId);
        if (ownerDir != null && ownerDir.exists()) {
            return new File(ownerDir, appIconFileName(screenId));
        }
        return null;
    }

    public static CompletableFuture<Boolean> saveScreenCut(Context context, long ownerId, long screenId, Bitmap bitmap) {
        // Runs synchronously on the calling thread, so the future is already complete when it is
        // returned.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        File file = getScreenCutFile(context, ownerId, screenId);
        // When no screen-cut path can be resolved, file is null. The FileOutputStream constructor
        // then throws NullPointerException, which completes the future exceptionally rather than
        // escaping.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
            future.complete(true);
        } catch (Exception ex) {
            future.completeExceptionally(ex);
        }
        return future;
    }

    public static Pattern getProcessFilePattern() {
        // Requires "process_", thirteen digits with a non-zero first digit, optional word
        // characters, then ".dat". For example, "process_1234567890123_a.dat" matches, but
        // "process_0234567890123.dat" does not. The pattern is compiled again on each call.
        return Pattern.compile("^process_[1-9][0-9]{12}\\w*\\.dat$");
    }

    /**
     * Extracts only the first top-level group of entries, grouped by the first path segment,
     * flattened into targetDir by file name. Existing files in targetDir are deleted first.
     * database.dat is skipped, because readShortcutFromArchive reads it separately. Returns false
     * if an entry fails part way, and extraction stops at that entry.
     */
    public static boolean extractProcessArchive(File srcFile, File targetDir) {
        if (srcFile == null || !srcFile.exists() || srcFile.isDirectory())
            return false;

        try (ZipFile zipFile = new ZipFile(srcFile)) {
            // An entry with no slash is grouped under its own full name. Every entry, directories
            // included, is grouped before anything is written.
            Map<String, List<ZipEntry>> map = new ArrayMap<>();
            Enumeration<? extends ZipEntry> es = zipFile.entries();
            while (es.hasMoreElements()) {
                ZipEntry entry = es.nextElement();
                String prefix = entry.getName().split("/")[0];
                if (!map.containsKey(prefix)) {
                    map.put(prefix, ListUtils.asMutableList(entry));
                } else {
                    map.get(prefix).add(entry);
                }
            }
            if (map.size() == 0)
                return false;

            // The group taken is the first in ArrayMap's iteration order, which need not match the
            // archive's order. The other groups are ignored.
            List<ZipEntry> entries = map.values().iterator().next();
            if (targetDir == null)
                return false;

            // Only direct children are deleted, and File.delete fails on non-empty subdirectories,
            // so nested folders survive. The wipe happens before any copying, so a failed
            // extraction leaves the folder partly filled.
            if (targetDir.exists()) {
                File[] find = targetDir.listFiles();
                if (find != null)
                    Arrays.stream(find).forEach(ShortcutManager3::deleteFile);
            } else {
                targetDir.mkdirs();
            }

            File dirFile;
            for (ZipEntry entry : entries) {
                if (entry.isDirectory())
                    continue;
                try (InputStream inputStream = zipFile.getInputStream(entry)) {
                    String[] split = entry.getName().split("/");
                    // Paths are flattened to their last segment. Two entries with the same file
                    // name in different subfolders write the same target, and the later one wins.
                    String fileName = split[split.length - 1];
                    if (fileName.equals("database.dat"))
                        continue;
                    dirFile = new File(targetDir, fileName);
                    try (FileOutputStream fout = new FileOutputStream(dirFile)) {
                        byte[] buffer = new byte[1024];
                        int read;
                        while (inputStream.available() > 0) {
                            read = inputStream.read(buffer, 0, 1024);
                            if (read > 0)
                                fout.write(buffer, 0, read);
                        }
                    }
                } catch (Exception ex) {
                    // stop extracting at the first entry that fails
                    return false;
                }
            }

        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * The boolean from delete is ignored, so a failed delete is silent.
     */
    public static void deleteFile(File file) {
        file.delete();
    }

    /**
     * Built under the shared external storage root rather than an app-scoped dir, and it is not
     * created here.
     */
    public static File getLocalProcessDir(Context context) {
        return new File(
                Environment.getExternalStorageDirectory(),
                context.getPackageName() + File.separator + "local_process"
        );
    }

    public long insertCustomShortcut(CustomShortcut mMenuShortcut) {
        // Passes through the DAO's insert result; saveCustomShortcut treats values above zero as
        // success.
        return customDao.insertShortcut(mMenuShortcut);
    }

    public boolean saveShortcutRecord(CustomShortcut mMenuShortcut) {
        // Writes through customDao.updateVariateList and returns its boolean.
        return customDao.updateVariateList(mMenuShortcut);
    }

    // load sample_custom_shortcut.json
    public void loadSampleShortcuts() {
        // Seeding runs only while the DAO reports no inserted id above zero. Null list entries are
        // skipped. Any IO or parse failure, including a JSON null that makes the loop throw, is
        // swallowed, so the table keeps whatever was inserted before the failure.
        if (customDao.lastInsertedId() < 1) {
            try (InputStream inputStream = context.getAssets().open("sample_custom_shortcut.json");
                 Reader reader = new InputStreamReader(inputStream)) {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<CustomShortcut>>() {
                }.getType();
                List<CustomShortcut> menuShortcuts = gson.fromJson(reader, listType);
                for (CustomShortcut ms : menuShortcuts) {
                    if (ms != null)
                        customDao.insertShortcut(ms);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public List<CustomShortcut> listSortedShortcuts() {
        // Called on every listing, so the first listing seeds the table and later ones only pay
        // for the id check.
        loadSampleShortcuts();
        return customDao.listSortedByWeight();
    }

    public String variatesToJson(List<Variate> list) {
        Gson gson = new Gson();
        // A null list returns null rather than the JSON text "null".
        if (list == null)
            return null;
        try {
            return gson.toJson(list);
        } catch (Exception ex) {
            return null;
        }
    }

    public List<Variate> parseVariates(String json) {
        Gson gson = new Gson();
        try {
            // A null json gives an empty mutable list while malformed json gives null, so callers
            // must handle both.
            if (json == null)
                return ListUtils.newArrayList();
            Type listType = new TypeToken<List<Variate>>() {
            }.getType();
            return gson.fromJson(json, listType);
        } catch (Exception ex) {
            return null;
        }
    }

    public String loadVariatesJson(long customShortcutId) {
        try {
            return customDao.getVariateList(customShortcutId);
        } catch (Exception e) {
            return null;
        }
    }

    public List<Variate> loadVariates(long customShortcutId) {
        try {
            // The stored string goes straight to parseVariates, so a null column comes back as an
            // empty list and a failed DAO call as null.
            String json = customDao.getVariateList(customShortcutId);
            return parseVariates(json);
        } catch (Exception e) {
            return null;
        }
    }

    /** The shortcut's stored icon (its callers show or copy it as the icon). */
    public String getVariatesJson(long customShortcutId) {
        try {
            // If findMetaById returns null, the field access throws NullPointerException, which is
            // caught and gives null.
            return customDao.findMetaById(customShortcutId).icon;
        } catch (Exception e) {
            return null;
        }
    }

    public List<Variate> getVariates(long customShortcutId) {
        try {
            // The argument is matched against favor_market_id by findShortcut, and variates are
            // then loaded by the found row's own id. If nothing matches, the null dereference is
            // caught and the result is null.
            CustomShortcut shortcut = findShortcut(customShortcutId);
            return loadVariates(shortcut.id);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasVariates(long customShortcutId) {
        try {
            // Delegates to customDao.hasIcon; any DAO failure reads as false.
            return customDao.hasIcon(customShortcutId);
        } catch (Exception e) {
            return false;
        }
    }

    public CustomShortcut readShortcutFromArchive(File zipFile) {
        if (zipFile == null || !zipFile.exists() || !zipFile.isFile())
            return null;

        try (ZipFile zFile = new ZipFile(zipFile)) {
            Map<String, List<ZipEntry>> map = new ArrayMap<>();
            Enumeration<? extends ZipEntry> es = zFile.entries();
            while (es.hasMoreElements()) {
                ZipEntry entry = es.nextElement();
                String prefix = entry.getName().split("/")[0];
                if (!map.containsKey(prefix)) {
                    map.put(prefix, ListUtils.asMutableList(entry));
                } else {
                    map.get(prefix).add(entry);
                }
            }

            // Only @Expose-annotated fields are read from database.dat.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            // Every group is searched, and the first database.dat found in any folder wins. A read
            // failure breaks only the current group's loop, so scanning continues with the next
            // group. If no group yields a record, the result is null.
            for (List<ZipEntry> entries : map.values()) {
                for (ZipEntry zipEntry: entries) {
                    if (zipEntry.isDirectory()) continue;
                    try (InputStream inputStream = zFile.getInputStream(zipEntry)) {
                        String[] split = zipEntry.getName().split("/");
                        String fileName = split[split.length - 1];
                        if (fileName.equals("database.dat")) {
                            try (Reader reader = new InputStreamReader(inputStream)) {
                                CustomShortcut shortcut = gson.fromJson(
                                        reader,
                                        CustomShortcut.class
                                );
                                // Ids, versions and the market link are zeroed so the record is
                                // new until a caller assigns them. importShortcut restores id and
                                // favor_market_id when the item was imported before.
                                shortcut.process_id = 0;
                                shortcut.id = 0;
                                shortcut.file_version = 0;
                                shortcut.msg_version = 0;
                                shortcut.favor_market_id = 0;
                                return shortcut;
                            }
                        }
                    } catch (Exception ex) {
                        // skip the rest of this group and try the next one
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    public boolean installShortcutFile(File zipFile, long shortcutId) {
        // The target is shortcut_<id> under the current account's folder, and extraction wipes its
        // present files first.
        File targetDir = getShortcutDir(context, shortcutId);
        if (targetDir == null)
            return false;

        return extractProcessArchive(zipFile, targetDir);
    }

    public boolean hasFavoriteShortcut(long id) {
        // Matches on favor_market_id, so the argument is a market id, not a row id.
        return customDao.findByFavorMarketId(id) != null;
    }

    public boolean existsCustomShortcut(long id) {
        return customDao.existsById(id);
    }

    public CustomShortcut findShortcut(long id) {
        // Despite the parameter name, this matches on favor_market_id, and the active filter is
        // applied inside the DAO.
        return customDao.findFirstActiveByFavorMarketId(id);
    }

    public void deleteShortcut(long id) {
        // The same id goes to favoriteDao.deleteById and to the favor_market_id lookups below.
        favoriteDao.deleteById(id);
        // The custom row is fetched before it is deleted so its own id is still known and can
        // locate the file folder. Only the folder's direct children are removed; the folder itself
        // remains.
        CustomShortcut customShortcut = customDao.findFirstActiveByFavorMarketId(id);
        if (customShortcut != null) {
            customDao.deleteByFavorMarketId(id);
            File dir = getShortcutDir(context, customShortcut.id);
            if (dir != null && dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file: files) file.delete();
                }
            }
        }
    }

    public List<CustomShortcut> findCustomShortcutsByName(String alias) {
        try {
            // A DAO failure becomes an empty list rather than an exception.
            return customDao.searchByAlias(alias);
        } catch (Exception ex) {
            return ListUtils.newArrayList();
        }
    }

    public CustomShortcut findCustomShortcut(long customShortcutId) {
        return customDao.findById(customShortcutId);
    }

    public CustomShortcut getCustomShortcut(long customShortcutId) {
        return customDao.findById(customShortcutId);
    }

    public CustomShortcut getCustomShortcutByMarket(long marketId) {
        return customDao.findByFavorMarketId(marketId);
    }

    public FavoriteShortcut getFavoriteShortcut(long marketId) {
        return favoriteDao.findByMarketId(marketId);
    }

    public boolean updateCustom(CustomShortcut customShortcut) {
        return customDao.updateAliasAndIcon(customShortcut);
    }

    public long countCustomShortcuts() {
        // Returns the DAO's last inserted id, not a count of rows.
        return customDao.lastInsertedId();
    }

    public CustomShortcut getLatestCustomShortcut() {
        long lastId = customDao.lastInsertedId();
        // Returns the newest row only when its status is 0; otherwise the result is whatever
        // findByIdAndStatus gives for no match.
        return customDao.findByIdAndStatus(lastId, 0);
    }

    public List<CustomShortcut> getAllCustomShortcuts() {
        // Joins each favorite with a positive custom_shortcut_id to its detail row and attaches
        // the favorite to it. Favorites with no linked or no found row are skipped, and a null
        // favorites list gives an empty result.
        List<FavoriteShortcut> favors = favoriteDao.findAll();
        List<CustomShortcut> ret = ListUtils.newArrayList();
        if (favors != null) {
            for (FavoriteShortcut favoriteShortcut: favors) {
                if (favoriteShortcut.custom_shortcut_id <= 0) continue;
                CustomShortcut customShortcut = customDao.findDetailById(favoriteShortcut.custom_shortcut_id);
                if (customShortcut != null) {
                    customShortcut.setFavoriteShortcut(favoriteShortcut);
                    ret.add(customShortcut);
                }
            }
        }
        // Sorts ascending by weight; for example, weights 3, 1, 2 come out as 1, 2, 3.
        ret.sort(new Comparator<CustomShortcut>() {
            @Override
            public int compare(CustomShortcut shortcut1, CustomShortcut shortcut2) {
                return shortcut1.weight - shortcut2.weight;
            }
        });
        return ret;
    }

    public boolean modifyCustomShortcut(CustomShortcut customShortcut) {
        // Only the DAO's process-id update runs here, so other changed fields are not written.
        return customDao.updateProcessId(customShortcut);
    }

    public boolean saveCustomShortcut(CustomShortcut customShortcut) {
        // An insert result of zero or below counts as failure.
        return customDao.insertShortcut(customShortcut) > 0;
    }

    public boolean updateShortcut(CustomShortcut shortcut) {
        return customDao.updateShortcut(shortcut);
    }

    public void publishShortcut(PublishShortcut item) {
        publishDao.save(item);
    }

    public void unpublishShortcut(long shortcutId) {
        try {
            // The current process_id is read before it is zeroed, because the publish row is keyed
            // by that old value. A missing row throws and is swallowed, so nothing changes. The
            // two writes are not in one transaction, so a failed publish delete leaves process_id
            // already zeroed.
            CustomShortcut customShortcut = customDao.findById(shortcutId);
            long processId = customShortcut.process_id;
            customShortcut.process_id = 0;
            customDao.updateProcessId(customShortcut);
            publishDao.deleteByMarketId(processId);

        } catch (Exception ignored) {
        }
    }

    public PublishShortcut getPublishShortcut(long processId) {
        return publishDao.findByMarketId(processId);
    }

    public static File findScreenCutFile(Context context, int ownerType, String ownerId, long screenId) {
        // Resolves the same screen-cut name as getScreenCutFile, but for any owner type.
        File ownerDir = getOwnerDir(context, ownerType, ownerId);
        if (ownerDir != null && ownerDir.exists()) {
            return new File(ownerDir, screenCutFileName(screenId));
        }
        return null;
    }

    public FavoriteShortcut createFavoriteShortcut(FlowItem item) {
        // Copies FlowItem values into favorite columns one by one; custom_shortcut_id is left at
        // its default for importShortcut to fill in.
        FavoriteShortcut favoriteShortcut = new FavoriteShortcut();
        favoriteShortcut.market_id = item.getId();
        favoriteShortcut.ver = item.getType();
        favoriteShortcut.sub_ver = item.getCategory();
        Size size = item.getIconSize();
        // Packs icon width, height and score as "w,h,score", so a 120x120 icon with score 4.5
        // gives "120,120,4.5". A null icon size throws here.
        favoriteShortcut.screen_info = size.getWidth() + "," + size.getHeight() + "," + item.getScore();
        favoriteShortcut.os = item.getCoverUrl();
        favoriteShortcut.phone_model = item.getSubtitle();
        favoriteShortcut.enable_fork = item.isFeatured();
        favoriteShortcut.public_type = item.getSortOrder();
        favoriteShortcut.publish_status = item.getStatus();
        favoriteShortcut.rpa_version = item.getOwnerName();
        favoriteShortcut.author_name = item.getTagText();
        favoriteShortcut.author_id = item.getUpdateTime2();
        favoriteShortcut.tag_type = item.getPriority();
        return favoriteShortcut;
    }

    private void importShortcut(CompletableFuture<CustomShortcut> future,
                                FlowItem flowItem, File zipShortcutFile) {
        // The future gets null when the archive is missing, unreadable, or fails to extract. An
        // exception from the database work propagates instead, and importMarketShortcut's chain
        // then completes the future exceptionally.
        if (zipShortcutFile != null && zipShortcutFile.exists()) {
            CustomShortcut customShortcut = readShortcutFromArchive(zipShortcutFile);
            if (customShortcut == null) {
                future.complete(null);
                return;
            }
            // An encoding failure is ignored, which leaves the icon that came from the archive.
            if (flowItem.getBitmapIcon() != null) {
                try {
                    customShortcut.icon = BitmapUtils.encodePngBase64(flowItem.getBitmapIcon());
                } catch (Exception ex) {
                }
            }
            customShortcut.alias = flowItem.getName();
            CustomShortcut retShortcut = null;
            // All row writes share this transaction. endTransaction in finally rolls them back
            // unless setTransactionSuccessful has run, and that happens only after extraction
            // succeeds.
            SQLiteDatabase database = AppDatabaseHelper.getUserInstance(context).getWritableDatabase();
            database.beginTransaction();
            try {
                FavoriteShortcut oldFavor = favoriteDao.findByMarketId(flowItem.getId());
                FavoriteShortcut flavor = createFavoriteShortcut(flowItem);
                // A new favorite is inserted before its custom row exists, and the link is written
                // at the update below once the id is known. An existing favorite keeps its link,
                // so re-importing updates the same custom row and keeps its weight.
                if (oldFavor == null) {
                    ContentValues values = flavor.createContentValues();
                    database.insert(BaseModel.getTableName(FavoriteShortcut.class), null, values);
                } else {
                    flavor.custom_shortcut_id = oldFavor.custom_shortcut_id;
                }
                CustomShortcut oldShortcut = flavor.custom_shortcut_id > 0 ?
                        customDao.findById(flavor.custom_shortcut_id) : null;
                if (oldShortcut != null) {
                    customShortcut.id = oldShortcut.id;
                    customShortcut.weight = oldShortcut.weight;
                }
                customShortcut.favor_market_id = flowItem.getId();
                // readShortcutFromArchive zeroed the id, so it stays zero and leads to an insert
                // unless an earlier import's row was found, in which case that row is updated by
                // id.
                if (customShortcut.id <= 0) {
                    BaseModel.SqlStatement sqlStatement = customShortcut.createInsertSql();
                    customShortcut.id = database.insert(BaseModel.getTableName(CustomShortcut.class), null, sqlStatement.contentValues);
                } else {
                    ContentValues values = customShortcut.createContentValues();
                    database.update(BaseModel.getTableName(CustomShortcut.class), values, "id=?", new String[]{"" + customShortcut.id});
                }
                flavor.custom_shortcut_id = customShortcut.id;
                // Updating by market_id covers both the favorite just inserted and an existing
                // one.
                database.update(BaseModel.getTableName(FavoriteShortcut.class), flavor.createContentValues(),
                        "market_id=?", new String[]{"" + flavor.market_id});
                // Extraction replaces the folder's files during the transaction. A failed
                // extraction rolls back the rows but not the files already deleted or written.
                boolean installed = installShortcutFile(zipShortcutFile, customShortcut.id);
                if (installed) {
                    database.setTransactionSuccessful();
                    retShortcut = customShortcut;
                }

            } finally {
                database.endTransaction();

            }
            future.complete(retShortcut);

        } else {
            future.complete(null);
        }
    }

    public CompletableFuture<CustomShortcut> importMarketShortcut(FlowItem flowItem) {
        CompletableFuture<CustomShortcut> future = new CompletableFuture<>();
        // A failed icon fetch becomes a null bitmap, so the import continues without an icon. A
        // failure in the archive fetch or in importShortcut reaches failFuture. The returned
        // future is separate from this chain and is completed only inside importShortcut or
        // failFuture.
        ApiClient.getInstance().fetchProcessIcon(flowItem.getId(), flowItem.getType(), flowItem.getCategory())
                .exceptionally(ShortcutManager3::onIconError)
                .thenCompose(iconBitmap -> attachIcon(flowItem, iconBitmap))
                .thenAccept(file -> importShortcut(future, flowItem, file))
                .exceptionally(ex -> failFuture(future, ex));
        return future;
    }

    public static CompletionStage<File> attachIcon(FlowItem flowItem, Bitmap iconBitmap) {
        // Stores the bitmap on the item, which importShortcut later reads to set the shortcut's
        // icon.
        flowItem.setBitmapIcon(iconBitmap);
        return ApiClient.getInstance().fetchProcessFile(flowItem.getId());
    }

    public static Bitmap onIconError(Throwable ex) {
        // The null result serves as the recovered value for the exceptionally stage.
        return null;
    }

    public static Void failFuture(CompletableFuture<CustomShortcut> future, Throwable ex) {
        // Returns Void null only to satisfy the function type that exceptionally expects.
        future.completeExceptionally(ex);
        return null;
    }

    public boolean setShortcutEnabled(long customShortcutId, boolean enabled) {
        // Delegates to customDao.updateCheckChange and returns its boolean.
        return customDao.updateCheckChange(customShortcutId, enabled);
    }

    public boolean deleteShortcutData(long shortcutId) {
        try {
            // Takes a custom row id, unlike deleteShortcut, which takes a market id. It also
            // removes the folder itself: dataDir.delete only succeeds once the folder is empty, so
            // a leftover subdirectory keeps it in place. Failed file deletes still return true;
            // only an exception gives false.
            customDao.deleteById(shortcutId);

            File dataDir = getShortcutDir(context, shortcutId);
            if (dataDir != null && dataDir.exists()) {
                String[] names = dataDir.list();
                if (names != null) {
                    for (String name: names) {
                        File file = new File(dataDir, name);
                        if (file.exists()) file.delete();
                    }
                }
                dataDir.delete();
            }

            return true;

        } catch (Exception ex) {
            return false;
        }
    }
}
