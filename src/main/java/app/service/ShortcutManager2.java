/*
 * Wraps several DAOs to read and write custom shortcuts, menu shortcuts, favorites and personal
 * pictures, and adds static helpers for extracting a zip archive and locating a working directory.
 * Most lookups catch any exception and return an empty list, null, "" or false instead of
 * throwing. getCustomShortcuts first seeds the custom-shortcut table from a bundled JSON asset
 * when the table is empty. resolveDisplayCode reads a code through the inherited getCode and, for
 * types 7 and 8, writes a label and value back through updateCodeLabel and updateCodeValue.
 * unzipToDirectory flattens one top-level folder of an archive into a cleared directory.
 */
package app.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.Size;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.DisplayCode;
import com.velsatro.db.model.FavoriteShortcut;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.db.model.MyselfPic;
import com.velsatro.model.FlowItem;

import util.ListUtils;
import util.MapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.db.dao.ShortcutSyncDao;
import app.db.dao.AppIconDao;
import app.db.dao.FavoriteShortcutDao;
import app.db.dao.MenuShortcutDao;
import app.db.dao.MenuShortcutDao2;
import app.db.dao.MenuShortcutDao3;
import app.db.dao.MyselfPicDao;

/**
 * Field initializers run after super(context) returns, so each DAO is built with whatever the
 * superclass constructor has left in the inherited context field.
 */
public class ShortcutManager2 extends DisplayCodeService {
    public MenuShortcutDao2 menuShortcutDao = new MenuShortcutDao2(context);
    public AppIconDao configDao = new AppIconDao(context);
    public MenuShortcutDao historyDao = new MenuShortcutDao(context);
    public MenuShortcutDao3 customShortcutDao = new MenuShortcutDao3(context);
    /**
     * A second, separate instance of the same DAO type as customShortcutDao; it is handed out by
     * getShortcutIndex.
     */
    public MenuShortcutDao3 shortcutIndexDao = new MenuShortcutDao3(context);
    public MyselfPicDao myselfPicDao = new MyselfPicDao(context);
    public FavoriteShortcutDao favoriteShortcutDao = new FavoriteShortcutDao(context);
    public ShortcutSyncDao userDao = new ShortcutSyncDao(context);

    public ShortcutManager2(Context context){
        super(context);
    }

    public CustomShortcut getCustomShortcut(long shortcutId){
        return customShortcutDao.findById(shortcutId);
    }

    public List<FavoriteShortcut> getFavoriteShortcuts(){
        return favoriteShortcutDao.findAll();
    }

    /**
     * Joins each favorite to its custom shortcut by custom_shortcut_id, attaches the favorite to
     * it, and skips ids of zero or less and ids with no matching row.
     */
    public List<CustomShortcut> getAllShortcuts(){
        List<FavoriteShortcut> favorites = favoriteShortcutDao.findAll();
        List<CustomShortcut> shortcuts = ListUtils.newArrayList();
        if(favorites != null){
            for(FavoriteShortcut favoriteShortcut : favorites){
                long id = favoriteShortcut.custom_shortcut_id;
                if(id <= 0) continue;
                CustomShortcut customShortcut = customShortcutDao.findMetaById(id);
                if(customShortcut != null){
                    customShortcut.setFavoriteShortcut(favoriteShortcut);
                    shortcuts.add(customShortcut);
                }
            }
        }
        shortcuts.sort(new Comparator<CustomShortcut>() {
            @Override
            public int compare(CustomShortcut n1, CustomShortcut n2) {
                // Ascending by weight: weights 3 and 10 give 3 - 10 = -7, so the weight-3 shortcut
                // comes first.
                return n1.weight - n2.weight;
            }
        });
        return shortcuts;
    }

    public List<MenuShortcut> getMenuShortcutsByCategory(int category){
        try{
            // The category is bound as a string argument, so category 5 is passed as "5".
            return menuShortcutDao.findByWhere("category=?", ListUtils.newArrayList("" + category));
        }catch (Exception e){
            return ListUtils.newArrayList();
        }
    }

    /**
     * Category is always a filter; distcode and alias are added only when non-empty, and only the
     * shortcut_data column is requested.
     */
    public List<MenuShortcut> queryMenuShortcuts(int category, String distCode, String alias){
        Map<String, String> condMap = new HashMap<>();
        condMap.put("category", "" + category);
        if (!TextUtils.isEmpty(distCode)) {
            condMap.put("distcode", distCode);
        }
        if (!TextUtils.isEmpty(alias)) {
            condMap.put("alias", alias);
        }
        try{
            return menuShortcutDao.queryColumns(ListUtils.newArrayList("shortcut_data"), condMap);
        } catch (Exception e) {
            return ListUtils.newArrayList();
        }
    }

    public MenuShortcut getMenuShortcut(long shortcutId){
        try{
            return menuShortcutDao.findById(shortcutId);
        } catch (Exception e) {
            return null;
        }
    }

    public String getMenuShortcutData(long shortcutId){
        try{
            // When findById returns null, the field access throws a NullPointerException, which
            // the catch turns into "".
            return menuShortcutDao.findById(shortcutId).shortcut_data;
        } catch (Exception e) {
            return "";
        }
    }

    public List<CustomShortcut> getCustomShortcuts(){
        // Seeding runs before every listing; it does nothing once the table holds at least one
        // row.
        loadSampleShortcuts();
        return customShortcutDao.listSortedByWeight();
    }

    public String getMyselfPicData(long id){
        try{
            return myselfPicDao.getPicById(id);
        } catch (Exception e) {
            return null;
        }
    }

    public MyselfPic getMyselfPic(long id){
        // The long id is narrowed to int, so an id above the int range keeps only its low 32 bits.
        return myselfPicDao.findLatestById((int)id);
    }

    public CustomShortcut getCustomShortcutById(long id){
        return customShortcutDao.findMetaById(id);
    }

    public MenuShortcutDao3 getShortcutIndex(){
        return shortcutIndexDao;
    }

    public boolean hasMenuShortcut(long id){
        try{
            return menuShortcutDao.findById(id) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same lookup as getMyselfPic, but an exception yields false instead of propagating.
     */
    public boolean hasMyselfPic(long id){
        try{
            return myselfPicDao.findLatestById((int) id) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean renameCustomShortcut(String alias, long id){
        return customShortcutDao.rename(alias, id);
    }

    public boolean insertCustomShortcut(CustomShortcut shortcut){
        return customShortcutDao.insertShortcut(shortcut) != -1;
    }

    public boolean updateCustomShortcutSettings(CustomShortcut shortcut) {
        return customShortcutDao.updateSettings(shortcut);
    }

    /**
     * Returns silently on an empty code, an unknown code, an owner mismatch or any exception,
     * including a non-numeric second key part rejected by Long.parseLong.
     */
    public void resolveDisplayCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }

        try {
            DisplayCode displayCode = getCode(code);
            if (displayCode == null) {
                return;
            }
            String uid = displayCode.getUid();
            // An empty uid means the code has no owner, so it is resolved for any account;
            // otherwise it must equal AccountManager.getUid().
            if (!TextUtils.isEmpty(uid)) {
                if (!uid.equals(AccountManager.getUid())) {
                    return;
                }
            }
            int type = DisplayCode.getFirstKeyPartAsInt(code);
            if (type == 7) {  // custom shortcut
                String numberPart = DisplayCode.getSecondKeyPart(code);
                long shortcutId = Long.parseLong(numberPart);
                CustomShortcut customShortcut = findCustomShortcut(shortcutId);
                if (customShortcut != null) {
                    updateCodeLabel(code, customShortcut.alias);
                    // The label comes from the alias, while the stored value is whatever
                    // getCustomShortcutAlias returns, which is the DAO's getIcon result.
                    String data = getCustomShortcutAlias(shortcutId);
                    updateCodeValue(code, data);
                }
            } else if (type == 8) {  // myself picture
                String numberPart = DisplayCode.getSecondKeyPart(code);
                long picId = Long.parseLong(numberPart);
                MyselfPic myselfPic = getMyselfPic(picId);
                if (myselfPic != null) {
                    updateCodeLabel(code, myselfPic.name);
                    // A null picture payload from getMyselfPicData is still passed to
                    // updateCodeValue.
                    String data = getMyselfPicData(picId);
                    updateCodeValue(code, data);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any failure, such as a missing asset or malformed JSON, is swallowed, and rows inserted
     * before the failure stay in the table.
     */
    public void loadSampleShortcuts(){
        long count = customShortcutDao.countRows();
        if(count >= 1){
            return;
        }
        try (InputStream is = context.getAssets().open("sample_custom_shortcut.json");
             InputStreamReader reader = new InputStreamReader(is)) {
            Type type = new TypeToken<List<CustomShortcut>>() {
            }.getType();
            // If the asset holds no JSON value, Gson returns null and the loop throws, which the
            // catch also absorbs.
            List<CustomShortcut> samples = new Gson().fromJson(reader, type);
            for(CustomShortcut sample : samples){
                // Null elements in the JSON array are skipped rather than inserted.
                if(sample != null) {
                    customShortcutDao.insertShortcut(sample);
                }
            }
        } catch (Exception e) {
        }
    }

    public CustomShortcut findCustomShortcut(long id) {
        return customShortcutDao.findDetailById(id);
    }

    public String getCustomShortcutAlias(long id) {
        try{
            return customShortcutDao.getIcon(id);
        } catch (Exception e) {
            return null;
        }
    }

    public CustomShortcut findCustomShortcutById(long id) {
        return customShortcutDao.findById(id);
    }

    /**
     * Each pair is handed to the DAO as-is; failures are discarded, so callers get no signal that
     * weights were not saved.
     */
    public void updateShortcutWeights(List<Pair<Long, Integer>> list) {
        try{
            customShortcutDao.updateWeights(list);
        } catch (Exception e) {
        }
    }

    /**
     * The three lists are passed through unchanged, and the DAO's boolean result is returned.
     */
    public boolean syncFavoriteShortcuts(List<FavoriteShortcut> toUpdate, List<FavoriteShortcut> addId, List<FavoriteShortcut> deletePermanently) {
        return favoriteShortcutDao.syncFavorites(toUpdate, addId, deletePermanently);
    }

    /**
     * Copies item fields one by one into the favorite; getIconSize must not return null, since
     * this method catches nothing.
     */
    public FavoriteShortcut toFavoriteShortcut(FlowItem flowItem) {
        FavoriteShortcut favoriteShortcut = new FavoriteShortcut();

        // 基础信息
        favoriteShortcut.market_id = flowItem.getId();
        favoriteShortcut.ver = flowItem.getType();
        favoriteShortcut.sub_ver = flowItem.getCategory();
        
        // 屏幕信息
        Size iconSize = flowItem.getIconSize();
        // Width, height and score are joined with commas: a 120x96 icon with score 4 gives
        // "120,96,4".
        favoriteShortcut.screen_info = iconSize.getWidth() + "," + iconSize.getHeight() + "," + flowItem.getScore();
        
        favoriteShortcut.os = flowItem.getCoverUrl();
        favoriteShortcut.phone_model = flowItem.getSubtitle();
        favoriteShortcut.enable_fork = flowItem.isFeatured();
        favoriteShortcut.public_type = flowItem.getSortOrder();
        
        // 发布和版本信息
        favoriteShortcut.publish_status = flowItem.getStatus();
        favoriteShortcut.rpa_version = flowItem.getOwnerName();
        
        // 作者信息
        favoriteShortcut.author_name = flowItem.getTagText();
        favoriteShortcut.author_id = flowItem.getUpdateTime2();
        favoriteShortcut.tag_type = flowItem.getPriority();

        return favoriteShortcut;
    }

    public List<MenuShortcut> getInstalledAppShortcuts() {
        PackageManager pm = context.getPackageManager();
        HashMap<String, String> cond = null;
        // Packages are probed in list order and the first installed one wins; getApplicationInfo
        // throws when a package is absent, which moves the loop on.
        List<String> packageNames = ListUtils.newArrayList("com.tencent.mm", "com.eg.android.AlipayGphone");
        for (String packageName : packageNames) {
            try {
                pm.getApplicationInfo(packageName, 0);
                cond = new HashMap<>();
                cond.put("package_name", packageName);
                break;
            } catch (Exception e) {
            }
        }
        List<MenuShortcut> shortcuts = ListUtils.newArrayList();
        // When neither package is installed cond stays null and an empty list is returned.
        if (cond != null) {
            try {
                Map<String, String> condMap = MapUtils.newHashMap(cond);
                // The installed package name is combined with category "1" as the query
                // conditions.
                condMap.put("category", "1");
                List<MenuShortcut> menuShortcuts = menuShortcutDao.findByConditions(condMap);
                if (menuShortcuts != null) {
                    shortcuts.addAll(menuShortcuts);
                }
            } catch (Exception e) {
            }
        }
        return shortcuts;
    }

    /**
     * Failures are discarded, so a missing id and a database error look the same to the caller.
     */
    public void deleteMyselfPic(int picId) {
        try {
            myselfPicDao.deleteById(picId);
        } catch (Exception e) {
        }
    }

    /**
     * File.delete removes a file or an empty directory only; a non-empty subdirectory stays in
     * place.
     */
    public static void deleteFile(File file){
        file.delete();
    }

    /**
     * Returns false for a null, missing or directory source, an archive without entries, a null
     * destDir, or any exception during extraction.
     */
    public static boolean unzipToDirectory(File srcFile, File destDir) {
        if(srcFile == null){
            return false;
        }
        if (!srcFile.exists() || srcFile.isDirectory()){
            return false;
        }
        try (ZipFile zipFile = new ZipFile(srcFile)) {
            // group entries by their top-level folder
            Map<String, List<ZipEntry>> rootEntries = new ArrayMap<>();
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                // The group key is the first path segment, so "pack/img/a.png" and "pack/b.txt"
                // both fall under "pack".
                String rootName = entry.getName().split("/")[0];
                if (!rootEntries.containsKey(rootName)) {
                    rootEntries.put(rootName, ListUtils.newArrayList(entry));
                } else {
                    rootEntries.get(rootName).add(entry);
                }
            }
            if (rootEntries.size() == 0) {
                return false;
            }
            // Only one group is extracted; ArrayMap does not keep insertion order, so with several
            // top-level folders the chosen one follows its internal key ordering.
            List<ZipEntry> entries = rootEntries.values().iterator().next();
            if (destDir != null){
                if(destDir.exists()){
                    // Only direct children are deleted, so the destination is emptied of files
                    // before extraction but keeps any non-empty subdirectories.
                    File[] children = destDir.listFiles();
                    if(children != null){
                        Arrays.stream(children).forEach(ShortcutManager2::deleteFile);
                    }
                } else {
                    destDir.mkdirs();
                }
            } else {
                return false;
            }
            for (ZipEntry entry : entries){
                if(!entry.isDirectory()){
                    try(InputStream is = zipFile.getInputStream(entry)){
                        // Paths are flattened to their last segment, so "pack/a/x.png" and
                        // "pack/b/x.png" both write destDir/x.png, and the later entry overwrites
                        // the earlier one.
                        String[] parts = entry.getName().split("/");
                        String name = parts[parts.length - 1];
                        // A file named database.dat is never extracted, at whatever depth it sits.
                        if(name.equals("database.dat")){
                            continue;
                        }
                        try(FileOutputStream fos = new FileOutputStream(new File(destDir, name))) {
                            byte[] buffer = new byte[1024];
                            int len;
                            // Copying proceeds in chunks of up to 1024 bytes for as long as the
                            // entry stream reports bytes available, and stops once available()
                            // returns 0.
                            while (is.available() > 0) {
                                len = is.read(buffer, 0, 1024);
                                if(len > 0) {
                                    fos.write(buffer, 0, len);
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves to <external storage>/<package name>/local_process; the directory is not created
     * here.
     */
    public static File getLocalProcessDir(Context context){
        return new File(Environment.getExternalStorageDirectory(), context.getPackageName() + File.separator + "local_process");
    }
}
