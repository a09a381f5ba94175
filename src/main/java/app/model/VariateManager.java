/*
 * Loads and saves variates for a running service, choosing for each variate between the system
 * factory, an in-memory cache and the persistent store. Temporary variates (time limit 1) live in
 * variatesById, keyed by buildId, and onStart and onStop clear them, so they last for one run;
 * other variates go through VariableStoreManager. Every future is returned already completed, so
 * all work, file copies and store writes included, runs on the calling thread. The typed load and
 * save methods only filter or widen arrays and delegate to loadVariates and saveAll.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.velsatro.db.model.ServiceVariate;
import com.velsatro.rpa.variate.Variate;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import app.api.FileVariateApi;
import app.api.NumberVariateApi;
import app.api.StringVariateApi;
import app.api.VariateItem;
import app.api.VariateProvider;
import app.api.VariateResult;
import exception.ProcessException;
import app.util.BitmapUtils;

import app.service.VariableStoreManager;

public class VariateManager implements VariateProvider {

    public VariableStoreManager store;
    /**
     * A later persist with the same key replaces the earlier entry.
     */
    public Map<String, BaseVariate> variatesById;
    public VariateFactory converter;
    public Context context;

    public VariateManager(Context context) {
        // Only the application context is kept, so a shorter-lived context passed in is not
        // retained.
        this.context = context.getApplicationContext();
        this.store = new VariableStoreManager(this.context);
        this.converter = new VariateFactory();
        this.variatesById = new HashMap<>();
    }

    /**
     * The result keeps the source's length and order, and entries that are not file variates stay
     * null rather than being removed, so indexes still match the request. selectC and selectD do
     * the same for number and string variates.
     */
    public static FileVariateApi[] selectB(VariateResult[] source) {
        FileVariateApi[] result = new FileVariateApi[source.length];
        for (int i = 0; i < source.length; i++) {
            VariateResult var = source[i];
            if (var instanceof FileVariateApi) {
                result[i] = (FileVariateApi) var;
            }
        }
        return result;
    }

    public static NumberVariateApi[] selectC(VariateResult[] source) {
        NumberVariateApi[] result = new NumberVariateApi[source.length];
        for (int i = 0; i < source.length; i++) {
            VariateResult var = source[i];
            if (var instanceof NumberVariateApi) {
                result[i] = (NumberVariateApi) var;
            }
        }
        return result;
    }

    public static StringVariateApi[] selectD(VariateResult[] source) {
        StringVariateApi[] result = new StringVariateApi[source.length];
        for (int i = 0; i < source.length; i++) {
            VariateResult var = source[i];
            if (var instanceof StringVariateApi) {
                result[i] = (StringVariateApi) var;
            }
        }
        return result;
    }

    @Override
    public CompletableFuture<Variate[]> saveBArray(FileVariateApi[] variates) {
        if (variates == null || variates.length == 0) {
            return CompletableFuture.completedFuture(new Variate[0]);
        }
        VariateResult[] variateResults = new VariateResult[variates.length];
        for (int i=0; i<variates.length; i++) {
            variateResults[i] = variates[i];
        }
        return saveAll(variateResults);
    }

    @Override
    public CompletableFuture<VariateResult[]> loadVariates(int serviceType, String serviceId, Variate[] variates) {
        if (variates == null || variates.length == 0) {
            return CompletableFuture.completedFuture(new VariateResult[0]);
        }
        VariateResult[] result = new VariateResult[variates.length];
        // Branch order matters: system scope comes first, then time limit, then stored scope, so a
        // temporary variate never reads the store whatever its scope.
        for (int i = 0; i < variates.length; i++) {
            BaseVariate v = BaseVariate.createFromVariate(serviceType, serviceId, variates[i]);
            // system scope
            if (v.getScope() == 4) {
                result[i] = converter.createVariate(v.getType(), v.getName());
                continue;
            }
            ServiceVariate storeVar = null;
            // temporary variates are kept in memory for the current run
            if (v.getTimeLimit() == 1) {
                // The first load of a key in a run goes through prepareFiles, which resets and
                // caches the variate. Later loads return the most recently prepared or saved
                // instance for that key.
                BaseVariate tempVar = variatesById.get(v.buildId());
                if (tempVar == null) {
                    prepareFiles(v);
                    result[i] = v;
                } else {
                    result[i] = tempVar;
                }
                continue;
            } else if (v.getScope() == 1) {
                storeVar = store.getGlobalVariate(v.getName(), v.getType());
            } else if (v.getScope() == 2) {
                if (v.getServiceType() == 7) {
                    // Only service types 7 and 10 have a per-service lookup, and for other types
                    // storeVar stays null. The service id must be numeric or parseLong throws.
                    storeVar = store.findPrimaryServiceVariate(v.getType(), v.getName(), Long.parseLong(v.getServiceId()));
                } else if (v.getServiceType() == 10) {
                    storeVar = store.findSecondaryServiceVariate(v.getType(), v.getName(), Long.parseLong(v.getServiceId()));
                }
            }
            if (storeVar != null) {
                v.setValue(storeVar.getValue());
            } else {
                // When nothing is stored, the label becomes the starting value.
                v.setValue(v.getLabel());
            }
            result[i] = v;
        }
        return CompletableFuture.completedFuture(result);
    }

    /**
     * Replaces each Bitmap item in the given array with an item pointing at a PNG written under
     * parent with a random variate_ name. Null items and items holding other values are left
     * unchanged.
     */
    public final void saveBitmaps(File parent, VariateItem<?>[] files) {
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            VariateItem<?> file = files[i];
            if (file == null) {
                continue;
            }
            Object obj = file.getValue();
            if (obj instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) obj;
                if (bitmap == null) {
                    continue;
                }
                File tempFile = new File(parent, "variate_" + UUID.randomUUID().toString());
                BitmapUtils.savePng(tempFile, bitmap);
                files[i] = new VariateItem(tempFile);
            }
        }
    }

    public final boolean persistVariate(BaseVariate v) {
        if (v == null) {
            return false;
        }
        // The cache entry is put before anything is written, so it stays even if storing fails
        // below.
        if (v.getTimeLimit() == 1) {
            variatesById.put(v.buildId(), v);
        }
        if (v instanceof FileVariate) {
            FileVariate fileVar = (FileVariate) v;
            VariateItem<?>[] files = fileVar.getFiles();
            // Bitmaps go to the service's own file directory for scope 2 and the shared variate
            // directory for scope 1. Other scopes write no bitmaps, but saveFiles still runs.
            if (v.getScope() == 2) {
                saveBitmaps(FileVariate.getVariateFileDir(context, v.getServiceType(), v.getServiceId()), files);
            } else if (v.getScope() == 1) {
                saveBitmaps(FileVariate.getVariateDir(context), files);
            }
            fileVar.saveFiles(context);
        }
        // toStore gives null for scopes other than 1 and 2, and that null is passed to
        // storeVariate. Any exception from storing returns false.
        com.velsatro.db.model.ServiceVariate storeVar = v.toStore();
        try {
            store.storeVariate(v.getType(), v.getName(), storeVar);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Gives a temporary variate its starting state for the run and then persists it, which also
     * caches it. A file variate works on fresh copies of its cached files placed next to each
     * original, so this run's changes leave the originals intact; a file that fails to copy stays
     * null at its index. Any other variate has its value reset to its label.
     */
    public final void prepareFiles(BaseVariate v) {
        if (v.getTimeLimit() != 1) {
            return;
        }
        // 16 is the file variate type
        if (v.getType() == 16) {
            // The cast relies on the BaseVariate factories creating type 16 only as FileVariate.
            FileVariate fileVar = (FileVariate) v;
            VariateItem<File>[] files = (VariateItem<File>[]) fileVar.loadCachedFiles(context);
            if (files != null) {
                VariateItem<File>[] newFiles = new VariateItem[files.length];
                for (int i = 0; i < files.length; i++) {
                    VariateItem<File> file = files[i];
                    if (file == null) {
                        continue;
                    }
                    Object obj = file.getValue();
                    if (obj instanceof File) {
                        File originFile = (File) obj;
                        File parent = originFile.getParentFile();
                        File tempFile = new File(parent, "variate_" + UUID.randomUUID().toString());
                        try {
                            Files.copy(originFile.toPath(), tempFile.toPath());
                            newFiles[i] = new VariateItem(tempFile);
                        } catch (Exception e) {
                            // a file that cannot be copied is left out
                        }
                    }
                }
                fileVar.setFiles(newFiles);
                fileVar.saveFiles(context);
            }
        } else {
            v.setValue(v.getLabel());
        }
        persistVariate(v);
    }

    @Override
    public CompletableFuture<StringVariateApi[]> loadAsD(int serviceType, String serviceId, Variate[] variates) {
        return loadVariates(serviceType, serviceId, variates).thenApply(VariateManager::selectD);
    }

    @Override
    public CompletableFuture<Variate[]> saveDArray(StringVariateApi[] variates) {
        if (variates == null || variates.length == 0) {
            return CompletableFuture.completedFuture(new Variate[0]);
        }
        VariateResult[] variateResults = new VariateResult[variates.length];
        for (int i=0; i<variates.length; i++) {
            variateResults[i] = variates[i];
        }
        return saveAll(variateResults);
    }

    @Override
    public void onStart() {
        // Clears the temporary variates, so each run starts again from labels and fresh file
        // copies.
        variatesById.clear();
    }

    @Override
    public void onStop() {
        variatesById.clear();
    }

    @Override
    public CompletableFuture<NumberVariateApi[]> loadAsC(int serviceType, String serviceId, Variate[] variates) {
        return loadVariates(serviceType, serviceId, variates).thenApply(VariateManager::selectC);
    }

    @Override
    public CompletableFuture<Variate[]> saveAll(VariateResult[] variates) {
        // Saves in order and stops at the first failure, returning a future completed with
        // ProcessException; variates saved before that point stay saved. An entry that is not a
        // BaseVariate reaches persistVariate as null and fails the same way.
        if (variates == null) {
            return CompletableFuture.completedFuture(new Variate[0]);
        }
        Variate[] result = new Variate[variates.length];
        for (int i=0; i<variates.length; i++) {
            VariateResult var = variates[i];
            BaseVariate baseVar = null;
            if (var instanceof BaseVariate) {
                baseVar = (BaseVariate) var;
            }
            if (!persistVariate(baseVar)) {
                CompletableFuture<Variate[]> future = new CompletableFuture<>();
                future.completeExceptionally(new ProcessException("保存变量失败"));
                return future;
            }
            // Each returned record is the wrapped instance with its key stamped by toVariate.
            result[i] = baseVar.toVariate();
        }
        return CompletableFuture.completedFuture(result);
    }

    @Override
    public CompletableFuture<FileVariateApi[]> loadAsB(int serviceType, String serviceId, Variate[] variates) {
        return loadVariates(serviceType, serviceId, variates).thenApply(VariateManager::selectB);
    }

    @Override
    public CompletableFuture<Variate[]> saveCArray(NumberVariateApi[] variates) {
        if (variates == null || variates.length == 0) {
            return CompletableFuture.completedFuture(new Variate[0]);
        }
        VariateResult[] variateResults = new VariateResult[variates.length];
        for (int i=0; i<variates.length; i++) {
            variateResults[i] = variates[i];
        }
        return saveAll(variateResults);
    }
}
