/*
 * Downloads marketplace processes and records them in the user's database. A download first
 * fetches the icon, then the data archive into a shared download directory. It then reads the
 * process metadata from the archive's database.dat, upserts the row inside a transaction, and
 * extracts the archive into a per-user data directory. The transaction commits only if extraction
 * succeeds. saveProcess updates the metadata alone and marks stored data stale when the item's
 * type no longer matches the saved file version. Variate lists are stored as JSON and parsed with
 * Gson.
 */
package app.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.MarketProcess;
import com.velsatro.model.FlowItem;
import com.velsatro.rpa.variate.Variate;

import util.ListUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.util.BitmapUtils;

import app.api.ApiClient;

import app.db.AppDatabaseHelper;

import app.db.dao.MarketProcessDao;

import app.file.FileRemover;

public class MarketProcessService extends DisplayCodeService {

    public MarketProcessDao processStore;

    public MarketProcessService(Context context) {
        super(context);
        processStore = new MarketProcessDao(getContext());
    }

    /**
     * Tags the item 1 when an icon arrived and 2 when the fetch completed with null; the bitmap
     * passes through unchanged.
     */
    public static Bitmap recordIconResult(FlowItem flowItem, Bitmap _icon) {
        if (_icon != null) {
            flowItem.resolveTagType(1);
        } else {
            flowItem.resolveTagType(2);
        }
        return _icon;
    }

    /**
     * Turns a failed icon fetch into a null bitmap, so the download still proceeds without an
     * icon. On this path recordIconResult is skipped, so the item gets no tag.
     */
    public static Bitmap iconError(Throwable _error) {
        return null;
    }

    /**
     * Returns null without touching the database when the archive has no readable database.dat or
     * no data directory resolves. On those early returns the archive is also left on disk.
     */
    private MarketProcess saveDownloadedProcess(FlowItem flowItem, File file) {
        MarketProcess process = null;
        if (file != null && file.exists()) {
            MarketProcess downloadedProcess = readProcessFromZip(file);
            if (downloadedProcess == null) {
                return process;
            }

            File downloadDir = getProcessDataDir(context);
            String fileName = null;
            File childFile = null;
            if (downloadDir != null) {
                // A fresh name per download, such as "17_<uuid>" for item 17, so extraction never
                // writes into the directory the current row still points at.
                fileName = flowItem.getId() + "_" + UUID.randomUUID().toString();
                childFile = new File(downloadDir, fileName);
            }
            if (childFile == null) {
                return process;
            }

            downloadedProcess.copyFrom(flowItem);
            downloadedProcess.data_file_path = fileName;
            downloadedProcess.data_download = true;
            downloadedProcess.setMarketInfo(flowItem);
            // Starts from the item's public type and drops to 0 if the icon cannot be encoded as
            // PNG base64.
            downloadedProcess.icon_status = flowItem.getPublicType();
            if (flowItem.getBitmapIcon() != null) {
                try {
                    downloadedProcess.icon = BitmapUtils.encodePngBase64(flowItem.getBitmapIcon());
                } catch (Exception e) {
                    downloadedProcess.icon_status = 0;
                }
            }

            SQLiteDatabase db = AppDatabaseHelper.getUserInstance(context).getWritableDatabase();
            File oldFile = null;
            db.beginTransaction();
            try {
                boolean success = false;
                // Reusing the existing row's id and weight turns this into an update and keeps the
                // user's ordering. The old data directory is remembered for deletion.
                MarketProcess oldProcess = processStore.findByProcessId(flowItem.getId());
                if (oldProcess != null) {
                    downloadedProcess.id = oldProcess.id;
                    downloadedProcess.weight = oldProcess.weight;
                    if (!TextUtils.isEmpty(oldProcess.data_file_path)) {
                        oldFile = new File(downloadDir, oldProcess.data_file_path);
                    }
                }

                if (downloadedProcess.id <= 0) {
                    BaseModel.SqlStatement statement = downloadedProcess.createInsertSql();
                    downloadedProcess.id = db.insert(
                            BaseModel.getTableName(MarketProcess.class),
                            null,
                            statement.contentValues);
                } else {
                    db.update(BaseModel.getTableName(MarketProcess.class),
                            downloadedProcess.createContentValues(),
                            "id=?", new String[]{"" + downloadedProcess.id});
                }

                // The row was written before extraction. If extraction returns false,
                // endTransaction rolls the insert or update back, and process stays null.
                boolean result = ShortcutManager3.extractProcessArchive(file, childFile);
                if (result) {
                    success = true;
                    db.setTransactionSuccessful();
                    process = downloadedProcess;
                }

                // The old data is removed only after a successful extraction, so a failed download
                // leaves the previous version usable.
                if (success && oldFile != null && oldFile.exists()) {
                    FileRemover.deleteRecursively(oldFile);
                }
            } catch (Exception ignored) {
                return null;
            } finally {
                // The finally block runs on the exception path too, so the downloaded archive is
                // deleted whether the save succeeded or not.
                db.endTransaction();
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        return process;
    }

    /**
     * Stores the icon on the item so saveDownloadedProcess can encode it. The data fetch writes
     * into the given file, and the API's result file is what gets saved.
     */
    private CompletionStage<MarketProcess> continueDownload(FlowItem flowItem, File file, Bitmap _icon) {
        flowItem.setBitmapIcon(_icon);
        return ApiClient.getInstance().fetchProcessData(flowItem.getId(), file)
                .thenApply(apiFile -> saveDownloadedProcess(flowItem, apiFile));
    }

    /**
     * Resolves to <external files>/process_data/market_process/<uid>, or under the internal files
     * directory when external storage is unavailable. An empty uid maps to "common". The mkdirs
     * result is not checked, and null comes back only on an exception.
     */
    public static File getProcessDataDir(Context context) {
        try {
            File baseDir = context.getExternalFilesDir("process_data");
            if (baseDir == null) {
                baseDir = context.getFilesDir();
            }
            File dir = new File(baseDir, "market_process");
            String uid = AccountManager.getUid();
            if (TextUtils.isEmpty(uid)) {
                uid = "common";
            }
            dir = new File(dir, uid);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike the data directory this one is shared by all users. Archives are deleted after
     * processing, so it only holds in-flight downloads.
     */
    public static File getDownloadDir(Context context) {
        try {
            File baseDir = context.getExternalFilesDir("process_data");
            if (baseDir == null) {
                baseDir = context.getFilesDir();
            }
            File dir = new File(baseDir, "market_process_download");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        } catch (Exception e) {
            return null;
        }
    }

    public MarketProcess getProcess(long processId) {
        return processStore.findByProcessId(processId);
    }

    /**
     * Null signals a lookup or parse failure, while an empty list means no variate data is stored.
     */
    public List<Variate> getVariates(long processId) {
        try {
            String variateJson = processStore.findVariateData(processId);
            return parseVariates(variateJson);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null string yields an empty list, and malformed JSON yields null.
     */
    public List<Variate> parseVariates(String variateJson) {
        Gson gson = new Gson();
        try {
            if (variateJson == null) {
                return ListUtils.newList();
            }
            return gson.fromJson(variateJson, new TypeToken<List<Variate>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public MarketProcess readProcessFromZip(File file) {
        if (file != null && file.exists() && file.isFile()) {
            try (ZipFile zf = new ZipFile(file)) {
                // Entries are grouped by their first path segment. The groups are then searched in
                // the map's iteration order, which need not follow the archive's entry order.
                Map<String, List<ZipEntry>> entryMap = new ArrayMap<>();
                Enumeration<? extends ZipEntry> es = zf.entries();
                while (es.hasMoreElements()) {
                    ZipEntry e = es.nextElement();
                    String[] paths = e.getName().split("/");
                    String topName = paths[0];
                    if (!entryMap.containsKey(topName)) {
                        entryMap.put(topName, ListUtils.newListOf(e));
                    } else {
                        entryMap.get(topName).add(e);
                    }
                }
                // Only @Expose fields are read, so other fields in database.dat stay at their
                // defaults. The first database.dat found at any depth wins.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                for (List<ZipEntry> l : entryMap.values()) {
                    for (ZipEntry e : l) {
                        if (!e.isDirectory()) {
                            try (InputStream is = zf.getInputStream(e)) {
                                String[] paths = e.getName().split("/");
                                String fileName = paths[paths.length - 1];
                                if (fileName.equals("database.dat")) {
                                    MarketProcess process;
                                    try (Reader reader = new InputStreamReader(is)) {
                                        process = gson.fromJson(reader, MarketProcess.class);
                                        // 从zip文件中读取的process，清空id与版本
                                        process.process_id = 0;
                                        process.id = 0;
                                        process.file_version = 0;
                                        process.msg_version = 0;
                                    }
                                    return process;
                                }
                            } catch (Exception ignored) {
                                // a failing entry ends the scan of its top-level group
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Upserts the row from market metadata without downloading anything. Any exception rolls the
     * transaction back silently.
     */
    public void saveProcess(FlowItem flowItem) {
        SQLiteDatabase db = AppDatabaseHelper.getUserInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            File oldFile = null;
            MarketProcess process = processStore.findByProcessId(flowItem.getId());
            if (process == null) {
                process = new MarketProcess();
            } else {
                // A type differing from the stored file version means the downloaded data is
                // outdated. The row is marked not downloaded and its data path cleared, and the
                // old directory is queued for deletion.
                if (process.file_version != flowItem.getType()) {
                    if (!TextUtils.isEmpty(process.data_file_path)) {
                        File processDataDir = getProcessDataDir(context);
                        if (processDataDir != null) {
                            oldFile = new File(processDataDir, process.data_file_path);
                        }
                    }
                    process.data_download = false;
                    process.data_file_path = "";
                    process.icon_status = 0;
                }
                if (process.msg_version != flowItem.getCategory()) {
                    process.icon_status = 0;
                }
            }
            process.copyFrom(flowItem);
            process.setMarketInfo(flowItem);
            process.icon_status = flowItem.getPublicType();
            if (process.id <= 0) {
                BaseModel.SqlStatement statement = process.createInsertSql();
                process.id = db.insert(
                        BaseModel.getTableName(MarketProcess.class),
                        null,
                        statement.contentValues);
            } else {
                db.update(BaseModel.getTableName(MarketProcess.class),
                        process.createContentValues(),
                        "id=?", new String[]{"" + process.id});
            }
            db.setTransactionSuccessful();
            // Deletion happens after the transaction is marked successful, so the files are
            // removed only when the row update is set to commit.
            if (oldFile != null && oldFile.exists()) {
                FileRemover.deleteRecursively(oldFile);
            }
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The archive name, such as "17_<millis>", stays unique across repeated downloads of the same
     * item. Download failures handled inside saveDownloadedProcess complete with null. A failed
     * data fetch completes the future exceptionally.
     */
    public CompletableFuture<MarketProcess> downloadProcess(FlowItem flowItem) {
        File downloadDir = getDownloadDir(context);
        if (downloadDir == null) {
            return CompletableFuture.completedFuture(null);
        }

        File file = new File(downloadDir, flowItem.getId() + "_" + System.currentTimeMillis());
        return ApiClient.getInstance().fetchProcessIcon(flowItem.getId(), flowItem.getType(), flowItem.getCategory())
                .thenApply(bitmap -> recordIconResult(flowItem, bitmap))
                .exceptionally(e -> iconError(e))
                .thenCompose(bitmap -> continueDownload(flowItem, file, bitmap));
    }

    public String getProcessJson(long processId) {
        return processStore.getIcon(processId);
    }
}
