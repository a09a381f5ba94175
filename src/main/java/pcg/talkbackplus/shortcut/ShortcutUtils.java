/*
 * Imports and exports shortcut processes as zip archives, duplicates stored shortcuts, removes
 * recorded steps with their page files, and stores scope-2 variates. All of it sits on the
 * ShortcutManager3 store and on per-shortcut directories under owner type 7. Import groups zip
 * entries by top-level folder, copies each folder's files into a fresh shortcut directory and
 * turns its database.dat into a new CustomShortcut row. Export writes that layout in reverse, with
 * database.dat last in each folder. Before an imported row is stored, its rpa_version is compared
 * with 3.1.0, an update dialog is posted to the main looper, and the calling thread blocks on the
 * answer.
 */
package pcg.talkbackplus.shortcut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.accessibility.utils.databinding.DialogRecommendUpdateRpaVersionBinding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.ServiceVariate;
import com.velsatro.model.FlowItem;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.MixShortcutConfig;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.variate.Variate;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import util.ListUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.util.DeviceUtils;
import app.util.BitmapUtils;
import app.util.ActionChecker;

import app.api.ApiClient;

import pcg.talkbackplus.TalkbackplusApplication;

import app.model.FileVariate;
import app.model.BaseVariate;

import app.api.VariateItem;

import app.service.VariableStoreManager;
import app.service.ShortcutManager3;
import app.service.MarketProcessService;

public class ShortcutUtils {
    public final String TAG = "ShortcutUtils";

    /**
     * Holds the application context rather than the one passed in, so the long-lived shared
     * instance does not keep a shorter-lived context alive.
     */
    public Context appContext;
    /**
     * Shortcut store used by most methods here for rows, variate JSON and directory lookups.
     */
    public ShortcutManager3 shortcutStorage;
    /**
     * Store that executeVariates and duplicateShortcut use to check for and write ServiceVariate
     * records.
     */
    public VariableStoreManager executionLog;
    /**
     * Source of variates when executeVariates is called with service type 10.
     */
    public MarketProcessService variateDao;

    public ShortcutUtils(Context context) {
        this.appContext = context.getApplicationContext();
        this.shortcutStorage = new ShortcutManager3(appContext);
        this.executionLog = new VariableStoreManager(appContext);
        this.variateDao = new MarketProcessService(appContext);
    }

    public static final Object instanceLock = new Object();
    public static ShortcutUtils instance;

    /**
     * Lazily builds the shared instance from the application object. The first check skips the
     * lock once an instance exists, and the second check inside the lock stops two racing first
     * callers from each building one.
     */
    public static ShortcutUtils getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ShortcutUtils(TalkbackplusApplication.getInstance());
            }
        }
        return instance;
    }

    /**
     * Passes the flow item's metadata along and lets an incompatible version abort the import.
     */
    public boolean importWithVersionCheck(Context context, File file, FlowItem flowItem) {
        return importProcessFile(context, file, flowItem, true);
    }

    /**
     * Imports without flow metadata. The version dialog is still shown, but its answer is ignored
     * because showProcessName is false.
     */
    public boolean importWithoutVersionCheck(Context context, File file) {
        return importProcessFile(context, file, null, false);
    }

    /**
     * Returns false for a null or missing file, a directory, an unreadable zip, or a rejected
     * version when showProcessName is set. Otherwise it returns true, even if some folders stopped
     * part way.
     */
    public boolean importProcessFile(Context context, File file, FlowItem flowItem, boolean showProcessName) {
        if (file == null) return false;
        if (!file.exists() || file.isDirectory()) return false;

        try (ZipFile zipFile = new ZipFile(file)) {
            // 组织为结构树 便于处理zip文件
            Map<String, List<ZipEntry>> tree = new ArrayMap<>();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();

                // The first path segment names the group, so "a/database.dat" and "a/x.png" both
                // land under "a", and a root-level file becomes a group of its own.
                String[] items = e.getName().split("/");
                String id = items[0];
                if (!tree.containsKey(id)) tree.put(id, ListUtils.listOf(e));
                else tree.get(id).add(e);
            }

            // Only @Expose-annotated fields of database.dat are read, whereas export writes every
            // field with a plain Gson.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            // Ids are handed out as count + 1 and increased once per top-level zip folder; an id
            // that is already present is passed over until a free one is found.
            long id = shortcutStorage.countCustomShortcuts() + 1;

            for (List<ZipEntry> group : tree.values()) {
                while (shortcutStorage.existsCustomShortcut(id)) id++;
                // A null directory skips the whole group without advancing id, so the next group
                // tries the same free id.
                File dir = ShortcutManager3.getShortcutDir(appContext, id);
                if (dir == null) continue;

                // An existing directory for a free id is emptied first so leftover files cannot
                // mix with the imported ones; only its direct children are passed to deleteFile.
                if (!dir.exists()) dir.mkdirs();
                else {
                    File[] items = dir.listFiles();
                    if (items != null) Arrays.stream(items).forEach(NoHomonymousFile -> deleteFile(NoHomonymousFile));
                }

                for (ZipEntry entry : group) {
                    if (entry.isDirectory()) continue;

                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        // Only the last path segment is kept, so nested entry paths are flattened
                        // into dir.
                        String[] items = entry.getName().split("/");
                        String name = items[items.length - 1];
                        // database.dat becomes the shortcut row and every other entry is copied as
                        // a file. Files listed after database.dat in the zip are still copied, but
                        // the row has already been inserted by then.
                        if (name.equals("database.dat")) {
                            InputStreamReader reader = new InputStreamReader(inputStream);
                            try {
                                CustomShortcut shortcut = gson.fromJson(reader, CustomShortcut.class);
                                // A rejected version aborts only when showProcessName is set, and
                                // then returns false from the whole import while earlier folders
                                // stay stored.
                                if(!confirmVersionCompatible(context, shortcut) && showProcessName) return false;

                                // Process and market links from the archive are cleared and the
                                // reserved id is forced, so the insert never reuses the id stored
                                // in the archive.
                                shortcut.process_id = 0;
                                shortcut.id = id;
                                shortcut.favor_market_id = 0L;

                                // With a flow item, the row takes the item's id, name, type and
                                // category. parent_market_id falls back to the item id when the
                                // publish time is 0, so id 42 with publish time 0 gives 42.
                                if (flowItem != null) {
                                    shortcut.process_id = flowItem.getId();
                                    shortcut.alias = flowItem.getName();
                                    shortcut.file_version = flowItem.getType();
                                    shortcut.msg_version = flowItem.getCategory();
                                    shortcut.parent_market_id = flowItem.getPublishTime() == 0L ? flowItem.getId() : flowItem.getPublishTime();

                                    CompletableFuture<Bitmap> fuBitmap = ApiClient.getInstance().fetchProcessIcon(flowItem.getId(), flowItem.getType(), flowItem.getCategory());
                                    fuBitmap.thenAccept(bitmap -> setShortcutIcon(shortcut, bitmap));
                                    // join blocks until the icon fetch finishes. A failed fetch
                                    // throws here, and the entry catch turns that into skipping
                                    // the rest of this folder.
                                    fuBitmap.join();
                                }

                                // A nonzero process id means this flow may have been imported
                                // before; rows with that process id are deleted so the flow ends
                                // up with one shortcut.
                                long favoriteId = shortcut.process_id;
                                if (favoriteId != 0L) {
                                    shortcutStorage.customDao.deleteByProcessId(favoriteId);
                                }
                                shortcutStorage.insertCustomShortcut(shortcut);
                                // Scope-2 variates of the new shortcut are stored under service
                                // type 7 after the insert, because executeVariates reads them back
                                // from the store by id.
                                executeVariates(7, "" + shortcut.id);
                            } finally {
                                reader.close();
                            }
                        } else {
                            // Copies the entry under its bare name, overwriting any same-named
                            // file written earlier from this folder.
                            File file2copy = new File(dir, name);
                            try (FileOutputStream outputStream = new FileOutputStream(file2copy)) {
                                byte[] buffer = new byte[1024];
                                while (inputStream.available() > 0) {
                                    int length = inputStream.read(buffer, 0, buffer.length);
                                    if (length > 0) outputStream.write(buffer, 0, length);
                                }
                            }
                        }
                    } catch (Exception ignored) { break; } // 单实例解析失败不影响其他实例
                }
                // Advanced after each group so the next group starts from the following id; the
                // while loop above still skips ids that are taken.
                id++;
            }
            return true;
        } catch (Exception ignored) { return false; }// zip解析失败
    }

    public static void setShortcutIcon(CustomShortcut shortcut, Bitmap bitmap) {
        // Stores the bitmap in the icon field as a Base64 WebP string at quality 100.
        shortcut.icon = BitmapUtils.encodeWebpBase64(bitmap, 100);
    }

    /**
     * Writes one archive named process_<millis>.dat, or process_<millis>_bak.dat for tag "bak",
     * into targetFile. Each id gets a folder entry holding that shortcut's files and database.dat.
     * Returns null when any exception escapes.
     */
    public File exportToFile(List<Long> idList, File targetFile, String tag, boolean allIncluded) {
        final String flowFileName = "process_" + System.currentTimeMillis() + (TextUtils.isEmpty(tag) ? "" : "_" + tag) + ".dat";
        final File flowFile = new File(targetFile, flowFileName);
        Gson gson = new Gson();
        // An existing file of the same name is deleted first, so the archive is always written
        // from scratch.
        if (flowFile.exists()) flowFile.delete();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(flowFile))) {
            for (long id : idList) {
                CustomShortcut shortcut = shortcutStorage.getCustomShortcut(id);
                // On the loaded object, the icon field is overwritten with the variates JSON and
                // rpa_version is stamped 3.1.0 before serialising; importers compare that stamp in
                // compareRpaVersion.
                shortcut.icon = shortcutStorage.getVariatesJson(id);
                shortcut.rpa_version = "3.1.0";
                File shortcutDir = ShortcutManager3.getShortcutDir(appContext, shortcut.id);
                // A shortcut without a directory is left out of the archive entirely, database.dat
                // included.
                if (shortcutDir == null || !shortcutDir.exists()) continue;

                // The folder name process_<id>/ only serves as the group key on import, where a
                // new id is assigned.
                String prefix = "process_" + shortcut.id + "/";
                ZipEntry zipEntry = new ZipEntry(prefix);
                zipOutputStream.putNextEntry(zipEntry);

                File[] children = shortcutDir.listFiles();
                // Collects the file names referenced by scope-2 file variates, so that a partial
                // export packs only the variate_ files still in use.
                List<BaseVariate> variateTasks = getVariateTasks(shortcut.id);
                Set<String> variateFileNames = new HashSet<>();
                for (BaseVariate baseVariate : variateTasks) {
                    if (baseVariate.getScope() == 2) {
                        if (!(baseVariate instanceof FileVariate)) continue;
                        FileVariate fileVariate = (FileVariate) baseVariate;
                        fileVariate.loadCachedFiles(appContext);
                        //noinspection rawtypes
                        VariateItem[] cached = fileVariate.getCachedFiles();
                        if (cached != null) {
                            for (VariateItem item : cached) {
                                if (item == null) continue;
                                Object o = item.getValue();
                                if (o instanceof File) {
                                    variateFileNames.add(((File) o).getName());
                                }
                            }
                        }
                    }
                }

                for (File file : children) {
                    // Unless allIncluded is set, three kinds of file are dropped: names containing
                    // layout_, names containing screen_ but not screen_cut_, and variate_ files
                    // not in variateFileNames. For example, screen_3.png is dropped while
                    // screen_cut_3.png is kept.
                    if (!allIncluded && (file.getName().contains("layout_"))) {
                        continue;
                    }
                    if (!allIncluded && (file.getName().contains("screen_") && !file.getName().contains("screen_cut_"))) {
                        continue;
                    }
                    if (!allIncluded && file.getName().startsWith("variate_") && !variateFileNames.contains(file.getName())) {
                        continue;
                    }
                    // A file that fails to read is skipped without aborting the archive.
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        ZipEntry entry = new ZipEntry(prefix + file.getName());
                        zipOutputStream.putNextEntry(entry);

                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = inputStream.read(buffer)) != -1) {
                            zipOutputStream.write(buffer, 0, count);
                        }

                        zipOutputStream.closeEntry();
                    } catch (Exception ignored) {}
                }

                // database.dat is written last in each folder, after the files it refers to.
                ZipEntry entry = new ZipEntry(prefix + "database.dat");
                byte[] shortcutData = gson.toJson(shortcut).getBytes(StandardCharsets.UTF_8);
                zipOutputStream.putNextEntry(entry);
                zipOutputStream.write(shortcutData, 0, shortcutData.length);
                zipOutputStream.closeEntry();
            }

            // finish completes the zip without closing the stream; try-with-resources closes it
            // afterwards.
            zipOutputStream.finish();
            return flowFile;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Copies the source's fields into target, inserts it as a new enabled row, and gives it copies
     * of the source directory's files and of its scope-2 variates. Returns false if the insert
     * yields no positive id or no directory resolves; failed file or variate copies are ignored
     * and the method still returns true.
     */
    public boolean duplicateShortcut(CustomShortcut source, CustomShortcut target) {
        // The alias gets a fixed suffix, and parent_market_id is taken from the source's
        // favor_market_id.
        target.alias = source.alias + "-" + "副本";
        target.app_name = source.app_name;
        target.auto_skip = source.auto_skip;
        target.category = source.category;
        target.distcode = source.distcode;
        target.package_name_array = source.package_name_array;
        target.package_name = source.package_name;
        target.parent_market_id = source.favor_market_id;
        target.last_step_index = source.last_step_index;
        target.step_count = source.step_count;
        target.shortcut_type = source.shortcut_type;
        target.shortcut_name = source.shortcut_name;
        target.shortcut_data = source.shortcut_data;
        target.shortcut_ver = source.shortcut_ver;
        target.variate_list = source.variate_list;
        target.type = source.type;
        target.status = CustomShortcut.STATUS_ENABLED;
        // As in export, the variates JSON is carried in the icon field.
        if (shortcutStorage.hasVariates(source.id))
            target.icon = shortcutStorage.getVariatesJson(source.id);
        // 从CustomShortcut对象中复制值

        long id = shortcutStorage.insertCustomShortcut(target);
        // An id of 0 or below counts as a failed insert, and nothing is copied.
        if (id <= 0) return false;

        target.id = id;
        File outputDir = ShortcutManager3.getOwnerDir(appContext, 7, id + "");
        if (outputDir == null) return false;
        if (!outputDir.exists()) outputDir.mkdirs();
        // outputDir 确保存在

        File inputDir = ShortcutManager3.getOwnerDir(appContext, 7, source.id + "");
        if (inputDir != null && inputDir.exists()) {
            File[] inputFiles = inputDir.listFiles();
            if (inputFiles != null) {
                // Only plain files at the top level are copied; subdirectories are skipped, and a
                // failed copy leaves that file out.
                for (File inputFile : inputFiles) {
                    if (inputFile.isFile()) {
                        // 将该文件复制并写入流程文件夹中
                        File newFile = new File(outputDir, inputFile.getName());
                        try (FileInputStream fis = new FileInputStream(inputFile);
                             FileOutputStream fos = new FileOutputStream(newFile)) {
                            byte[] buffer = new byte[4096];
                            int bytesRead;
                            while ((bytesRead = fis.read(buffer)) > 0) {
                                fos.write(buffer, 0, bytesRead);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        //处理文件,把layout和图片都复制过来

        List<Variate> variates = shortcutStorage.parseVariates(source.variate_list);
        // 对变量进行处理
        List<BaseVariate> variateTasks = ListUtils.newList();
        if (variates != null) {
            for (Variate v : variates) {
                // Each variate is rebuilt under service type 7 for the new id, so its stored
                // record and file directory belong to the duplicate.
                BaseVariate baseVariate = BaseVariate.createFromVariate(7, "" + id, v);
                variateTasks.add(baseVariate);
                if (baseVariate.getScope() != 2)
                    continue;
                // Scope-2 file variates get their cached files copied under fresh variate_<uuid>
                // names. A file that fails to copy leaves a null slot at the same index in
                // newFiles.
                if (baseVariate instanceof FileVariate) {
                    // 需要将变量中的文件复制到变量存储的目录下
                    FileVariate fileVariate = (FileVariate) baseVariate;
                    //noinspection rawtypes
                    VariateItem[] files = fileVariate.loadCachedFiles(appContext);
                    if (files != null) {
                        //noinspection rawtypes
                        VariateItem[] newFiles = new VariateItem[files.length];
                        File dir = FileVariate.getVariateFileDir(appContext, fileVariate.getServiceType(), fileVariate.getServiceId());
                        if (dir != null && !dir.exists()) {
                            dir.mkdirs();
                        }
                        for (int i = 0; i < files.length; i++) {
                            //noinspection rawtypes
                            VariateItem file = files[i];
                            if (file == null) {
                                continue;
                            }
                            Object o = file.getValue();
                            if (o instanceof File) {
                                File f = (File) o;
                                // copy file to dir
                                File target_file = new File(dir, "variate_" + UUID.randomUUID().toString());
                                try {
                                    Files.copy(f.toPath(), target_file.toPath());
                                    newFiles[i] = new VariateItem<File>(target_file);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        fileVariate.setFiles(newFiles);
                        fileVariate.saveFiles(appContext);
                    }
                } else {
                    // Non-file variates have their value reset to their label before storing.
                    baseVariate.setValue(baseVariate.getLabel());
                }
                try {
                    // A failed store is ignored, so one bad variate does not stop the rest.
                    executionLog.storeVariate(baseVariate.getType(), baseVariate.getName(), baseVariate.toStore());
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        return true;
    }

    /**
     * Parses the config, removes the step with the given graph index and its page record,
     * recomputes package names and step_count from what remains, and saves. The row is saved
     * whether or not a node matched, since removeStepFromConfig's result is not checked. Any parse
     * or save exception returns false.
     */
    public boolean removeStep(long id, int index) {
        CustomShortcut shortcut = shortcutStorage.getCustomShortcut(id);
        if (shortcut == null) return false;

        try{
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            MixShortcutConfig data = gson.fromJson(shortcut.getShortcutData(), MixShortcutConfig.class);
            this.removeStepFromConfig(id, index, data.getGraph(), data.getPageRecordList());

            shortcut.setPackageNameList(data.getOpenAppPackageNames());
            shortcut.shortcut_data = gson.toJson(data);
            shortcut.step_count = data.getGraph().size();

            return shortcutStorage.updateShortcut(shortcut);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Removes every pair whose node has the given index; i-- re-reads the slot the next pair
     * shifts into. Only the last matched record's page files are deleted, so indexes [3,5,3] with
     * index 3 leave [5] and delete the files of the third pair's record.
     */
    public boolean removeStepFromPairs(long id, int index, List<Pair<ShortcutPageRecord, GNode>> pages) {
        ShortcutPageRecord record = null;
        GNode node = null;
        try {
            for(int i = 0; i < pages.size(); i++) {
                if (pages.get(i).second.getIndex() == index) {
                    node = pages.get(i).second;
                    record = pages.get(i).first;
                    pages.remove(i);
                    i--;
                }
            }
            if (node == null) return false;
            if (record == null) return false;
            deletePageFiles(id, record.getId());

            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Removes only the first node with the given index, then the first page record whose id equals
     * that node's data id. Both lists are changed in place and the caller must save them. Returns
     * false if either is missing, though a node already removed stays removed.
     */
    public boolean removeStepFromConfig(long id, int index, List<GNode> graph, List<ShortcutPageRecord> pages) {
        ShortcutPageRecord record = null;
        GNode node = null;
        try {
            for(int i = 0; i < graph.size(); i++) {
                if (graph.get(i).getIndex() == index) {
                    node = graph.remove(i);
                    break;
                }
            }
            if (node == null) return false;

            for(int i = 0; i < pages.size(); i++) {
                if (pages.get(i).getId() == node.getDataId()) {
                    record = pages.get(i);
                    pages.remove(i);
                    break;
                }
            }
            if (record == null) return false;
            deletePageFiles(id, record.getId());

            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Deletes the layout, screen and screen-cut files of one page. Returns false only when the
     * shortcut directory is absent, and true even if none of the files existed.
     */
    public boolean deletePageFiles(long shortcutId, long pageId) {
        File dir = ShortcutManager3.getOwnerDir(appContext, 7, shortcutId + "");
        if (dir == null) return false;
        if (!dir.exists()) return false;

        File layout = new File(dir, ShortcutManager3.layoutFileName(pageId));
        if (layout.exists()) layout.delete();
        File screen = new File(dir, ShortcutManager3.screenFileName(pageId));
        if (screen.exists()) screen.delete();
        File screenCut = new File(dir, ShortcutManager3.screenCutFileName(pageId));
        if (screenCut.exists()) screenCut.delete();

        return true;
    }

    /**
     * Blocks the caller until the check resolves: code 1 shows the required-update dialog and
     * fails at once, code 2 waits for the user's choice, and anything else passes. A null context
     * fails with no dialog. The dialogs are posted to the main looper, so a call on the main
     * thread with code 1 or 2 would block it forever.
     */
    public final boolean confirmVersionCompatible(Context context, CustomShortcut shortcut) {
        if (context == null) return false;
        CompletableFuture<Boolean> fuConform = new CompletableFuture<>();
        if (compareRpaVersion(shortcut.rpa_version) == 1) {
            new Handler(Looper.getMainLooper()).post(() -> showRequiredUpdateAndFail(context, fuConform));
        } else if (compareRpaVersion(shortcut.rpa_version) == 2) {
            new Handler(Looper.getMainLooper()).post(() -> forwardUpdateConfirm(context, fuConform));
        } else fuConform.complete(true);
        return fuConform.join();
    }

    /**
     * Rejects a null or empty id list and a null folder, creates the folder if needed, and exports
     * with no tag.
     */
    public File exportProcesses(List<Long> idList, File targetFile, boolean allIncluded) {
        if (idList == null || idList.size() == 0) return null;
        if (targetFile == null) return null;
        if (!targetFile.exists()) targetFile.mkdirs();

       return exportToFile(idList, targetFile, null, allIncluded);
    }

    /**
     * Builds the path only, and the returned file may not exist; null when the shortcut directory
     * is absent.
     */
    public File getAppIconFile(long shortcutId, String fName) {
        File dir = ShortcutManager3.getOwnerDir(appContext, 7, "" + shortcutId);
        if (dir == null) return null;
        if (!dir.exists()) return null;

        return new File(dir, ShortcutManager3.appIconFileName(fName));
    }

    /**
     * Same path-only rule as getAppIconFile, for a page's layout file.
     */
    public File getLayoutFile(long shortcutId, long pageSerialId) {
        File dir = ShortcutManager3.getOwnerDir(appContext, 7, "" + shortcutId);
        if (dir == null) return null;
        if (!dir.exists()) return null;

        return new File(dir, ShortcutManager3.layoutFileName(pageSerialId));
    }

    /**
     * Same path-only rule, for a page's screen file.
     */
    public File getScreenFile(long shortcutId, long pageSerialId) {
        File dir = ShortcutManager3.getOwnerDir(appContext, 7, "" + shortcutId);
        if (dir == null) return null;
        if (!dir.exists()) return null;

        return new File(dir, ShortcutManager3.screenFileName(pageSerialId));
    }

    /**
     * Turns a shortcut's stored variates into tasks under service type 7; a null collection gives
     * an empty list.
     */
    public List<BaseVariate> getVariateTasks(long shortcutId) {
        Collection<Variate> variateList = shortcutStorage.loadVariates(shortcutId);
        if (variateList == null) return ListUtils.newList();
        return variateList.stream()
                .map(variate -> ShortcutUtils.toRpaTask(shortcutId, variate))
                .collect(Collectors.toList());
    }

    public static BaseVariate toRpaTask(long shortcutId, Variate variate) {
        return BaseVariate.createFromVariate(7, shortcutId + "", variate);
    }

    /**
     * Stores each scope-2 variate of the given service that is not yet stored. Type 13 looks the
     * shortcut up first and loads by its id, 10 reads from variateDao, and 7 loads by id directly;
     * any other type does nothing. For these types serviceId must parse as a long, or the parse
     * throws.
     */
    public void executeVariates(int serviceType, String serviceId) {
        List<Variate> variates = null;
        if (serviceType == 13) {
            CustomShortcut cc = shortcutStorage.findShortcut(Long.parseLong(serviceId));
            if (cc != null) {
                variates = shortcutStorage.loadVariates(cc.id);
            }
        } else if (serviceType == 10) {
            variates = variateDao.getVariates(Long.parseLong(serviceId));
        }
            else if (serviceType == 7) {
                variates = shortcutStorage.loadVariates(Long.parseLong(serviceId));
        }
        if (variates == null) return;
        for(Variate v : variates) {
            BaseVariate baseVariate = BaseVariate.createFromVariate(serviceType, serviceId, v);
            if (baseVariate == null) continue;
            if (baseVariate.getScope() != 2)
                continue;
            ServiceVariate storable = baseVariate.toStore();
            if (storable == null) {
                continue;
            }
            // Already-stored variates are skipped, so repeated calls add no duplicate records or
            // file copies.
            if (executionLog.existsVariate(storable)) {
                continue;
            }

            // 是否是一个file类型的变量，如果是copy一份
            if (baseVariate instanceof FileVariate) {
                FileVariate fileVariate = (FileVariate) baseVariate;
                //noinspection unchecked
                VariateItem<File>[] files = (VariateItem<File>[]) fileVariate.loadCachedFiles(appContext);
                if (files != null) {
                    //noinspection unchecked
                    VariateItem<File>[] newFiles = new VariateItem[files.length];
                    File dir = FileVariate.getVariateFileDir(appContext, fileVariate.getServiceType(), fileVariate.getServiceId());
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    for (int i = 0; i < files.length; i++) {
                        //noinspection rawtypes
                        VariateItem file = files[i];
                        if (file == null) {
                            continue;
                        }
                        Object o = file.getValue();
                        if (o instanceof File) {
                            File f = (File) o;
                            File target_file = new File(dir, "variate_" + UUID.randomUUID().toString());
                            try {
                                Files.copy(f.toPath(), target_file.toPath());
                                newFiles[i] = new VariateItem<File>(target_file);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    fileVariate.setFiles(newFiles);
                    fileVariate.saveFiles(appContext);
                }
            } else {
                // Other variates take their label as the stored value.
                baseVariate.setValue(baseVariate.getLabel());
            }
            try {
                executionLog.storeVariate(baseVariate.getType(), baseVariate.getName(), baseVariate.toStore());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rebuilds config's graph and page records from intent extras; a missing graph extra leaves
     * config untouched.
     */
    public static void applyGraphFromIntent(long shortcutId, Intent intent, MixShortcutConfig config) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String recordJson = intent.getStringExtra("shortcut_page_record_data");
        String graphJson = intent.getStringExtra("shortcut_graph");
        intent.getIntExtra("shortcut_page_graph_index", -1);
        ShortcutPageRecord record = gson.fromJson(recordJson, ShortcutPageRecord.class);
        List<GNode> graph = gson.fromJson(graphJson, new TypeToken<List<GNode>>() {}.getType());
        if (graph == null) {
            return;
        }
        // Index-to-node lookup used to check jump targets; negative targets are left as they are.
        SparseArray<GNode> nodes = new SparseArray<>();
        for (GNode node : graph) {
            nodes.put(node.getIndex(), node);
        }
        // 指向不存在节点的跳转改为下一步
        for (GNode node : graph) {
            // Jumps to indexes that are not in the graph are redirected to the next step; both
            // the fail and the success target are checked in the same pass.
            if (node.getFail() > -1 && nodes.indexOfKey(node.getFail()) < 0) {
                node.setFail(GNode.INDEX_NEXT);
            }
            if (node.getSuccess() > -1 && nodes.indexOfKey(node.getSuccess()) < 0) {
                node.setSuccess(GNode.INDEX_NEXT);
            }
        }
        // Page records are then rebuilt in graph order. The intent's record replaces the one with
        // the same id, and nodes without a record are dropped: data ids [4,2,9] with records 2 and
        // 4 give [4,2].
        config.setGraph(graph);
        // The edited record gets its selector configuration loaded before it enters the list.
        if (!record.isChainConfLoaded()) {
            record.loadSelectorConf();
        }
        Map<Long, ShortcutPageRecord> dict = new ArrayMap<>();
        for (ShortcutPageRecord pageRecord : config.getPageRecordList()) {
            Long pageId = pageRecord.getId();
            if (pageRecord.getId() == record.getId()) {
                pageRecord = record;
            }
            dict.put(pageId, pageRecord);
        }
        config.setPageRecordList(graph.stream().map(node -> findPageRecord(dict, node)).filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    /**
     * Returns null when no record has the node's data id; the caller filters those out.
     */
    public static ShortcutPageRecord findPageRecord(Map<Long, ShortcutPageRecord> dict, GNode graph) {
        return dict.get(graph.getDataId());
    }

    /**
     * An empty version counts as compatible and returns 0.
     */
    public static int compareRpaVersion(String v) {
        if (TextUtils.isEmpty(v)) return 0;
        // Per the inline notes, index 0 tells whether the difference is in the major part and
        // index 1 is negative when v is newer than 3.1.0; for example "4.0.0" gives 1 and "3.2.0"
        // gives 2.
        int[] r = DeviceUtils.compareVersionDetail("3.1.0", v);
        if (r[0] != 0 && r[1] < 0) return 1;                // 要求提供强制更新提示，然后流程中断
        else if (r[0] == 0 && r[1] < 0) return 2;           // 要求提供可选版本更新，引导至应用市场
        else return 0;
    }

    /**
     * Shows the optional-update overlay and returns a future that completes false on the primary
     * button and true on the secondary. Tapping the message text opens the app market and does not
     * answer.
     */
    public static CompletableFuture<Boolean> askVersionUpdateConfirm(Context context) {
        CompletableFuture<Boolean> fuConfirm = new CompletableFuture<>();

        DialogRecommendUpdateRpaVersionBinding binding = DialogRecommendUpdateRpaVersionBinding.inflate(LayoutInflater.from(context));
        binding.messageText.setOnClickListener(v -> { openAppMarketOnFailure(context, v); });
        new DialogOverlay(context)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("继续")
                .setMessageText("版本过低提示")
                .setCustomContent(binding.getRoot())
                .setPrimaryListener(v -> ShortcutUtils.onCancelClick(fuConfirm, v))
                .setSecondaryListener(v -> ShortcutUtils.onConfirmClick(fuConfirm, v))
                .show();

        return fuConfirm;
    }

    /**
     * Opens this app's market page, and shows a toast asking for a manual update when that fails.
     */
    public static void openAppMarketOnFailure(Context context, View v) {
        if (!ActionChecker.openAppMarket(context, context.getPackageName())) {
            ToastUtils.showText(context, "打开应用市场失败，请手动进行更新");
        }
    }

    /**
     * The listener's view is cast to DialogOverlay, so it must be the overlay itself.
     */
    public static void onConfirmClick(CompletableFuture<Boolean> fuConfirm, View view) {
        ((DialogOverlay) view).dismissWithAnimation();
        fuConfirm.complete(true);
    }

    public static void onCancelClick(CompletableFuture<Boolean> fuConfirm, View view) {
        ((DialogOverlay) view).dismissWithAnimation();
        fuConfirm.complete(false);
    }

    public static void completeConfirm(CompletableFuture<Boolean> fuConfirm, Boolean confirmed) {
        fuConfirm.complete(confirmed);
    }

    /**
     * Relays the user's answer into the future that confirmVersionCompatible is waiting on.
     */
    public static void forwardUpdateConfirm(Context context, CompletableFuture<Boolean> fuConfirm) {
        askVersionUpdateConfirm(context).thenAccept(confirmed -> completeConfirm(fuConfirm, confirmed));
    }

    /**
     * Completes false right after showing the dialog, without waiting for a button, so the import
     * stops whatever the user picks.
     */
    public static void showRequiredUpdateAndFail(Context context, CompletableFuture<Boolean> fuConfirm) {
        showRequiredUpdateDialog(context);
        fuConfirm.complete(false);
    }

    /**
     * The secondary button opens the market and dismisses; the primary button only dismisses.
     */
    public static void showRequiredUpdateDialog(Context context) {
        new DialogOverlay(context)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("立即更新")
                .setMessageText("版本过低提示")
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setContentText("该流程创建于一个更高版本，需要更新APP到最新版本方可继续。")
                .setPrimaryListener(ShortcutUtils::dismissDialog)
                .setSecondaryListener(v -> openMarketAndDismiss(context, v))
                .show();
    }

    public static void dismissDialog(View v) {
        ((DialogOverlay) v).dismissWithAnimation();
    }

    public static void openMarketAndDismiss(Context context, View v) {
        if (!ActionChecker.openAppMarket(context, context.getPackageName())) {
            ToastUtils.showText(context, "打开应用市场失败，请手动进行更新");
        }
        ((DialogOverlay) v).dismissWithAnimation();
    }

    /**
     * The result of delete is ignored, so files that cannot be deleted stay in place.
     */
    public static void deleteFile(File FName) {
        FName.delete();
    }
}
