/*
 * Keeps a file list in the variate value as comma-separated, URI-encoded paths relative to a base
 * directory picked by scope. Scope 1 uses a per-user global folder, scope 2 an owner folder from
 * ShortcutManager3, and other scopes have no base, so the load methods return null. Two parallel
 * arrays exist: files is read from and written to the value through setValue. cachedFiles is read
 * from the label and written back through setStringValue. Each load method resolves stored paths
 * into VariateItem wrappers around File and sets its loaded flag. Each save method maps the items
 * back with toRelativePath.
 */
package app.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velsatro.rpa.variate.Variate;

import util.ListUtils;

import java.io.File;
import java.util.List;

import app.api.FileVariateApi;
import app.api.VariateItem;

import app.service.AccountManager;
import app.service.ShortcutManager3;

public class FileVariate extends BaseVariate implements FileVariateApi {
    public FileVariate(int scope, String label, Variate base) {
        super(scope,label,base);
    }

    public FileVariate(int scope, String label) {
        super(scope,label, 16);
    }

    /**
     * Null until loaded or set. The getters below turn null into an empty array.
     */
    public VariateItem<?>[] files;
    public VariateItem<?>[] cachedFiles;

    public boolean filesLoaded = false;
    public boolean cachedLoaded = false;

    public static File getFilesDir(Context context) {
        // Prefers app-specific external storage and falls back to internal files when it returns
        // null.
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            return dir;
        }
        dir = context.getFilesDir();
        return dir;
    }

    public static File getVariateDir(Context context) {
        File variateDir = new File(getFilesDir(context), "variate");
        String uid = AccountManager.getUid();
        // The result is files/variate/<uid>/global, with a folder named default when the uid is
        // empty or null. It is created if missing.
        File userDir = new File(variateDir, TextUtils.isEmpty(uid) ? "default" : uid);
        File dir = new File(userDir, "global");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getVariateFileDir(Context context, int serviceType, String serviceId) {
        return ShortcutManager3.getOwnerDir(context, serviceType, serviceId);
    }

    public VariateItem<?>[] getCachedFiles() {
        // Returns a new empty array rather than null, so callers can loop over it directly.
        return cachedFiles == null ? new VariateItem<?>[0] : this.cachedFiles;
    }

    public VariateItem<?>[] getFiles() {
        return files == null ? new VariateItem<?>[0] : this.files;
    }

    public String toRelativePath(Context context, File fullPath) {
        File baseDir = null;
        if (getScope() == 1) {
            baseDir = getVariateDir(context);
        } else if (getScope() == 2) {
            baseDir = getVariateFileDir(context, getServiceType(), getServiceId());
        }
        if (baseDir != null && !TextUtils.isEmpty(baseDir.getAbsolutePath())) {
            String basePath = baseDir.getAbsolutePath();
            String filePath = fullPath.getAbsolutePath();
            // Only paths under the base are converted, and the +1 drops the separator. For
            // example, base /x/global and file /x/global/a/b.txt give a/b.txt. Other paths, or a
            // scope without a base, give null.
            if (filePath.startsWith(basePath)) {
                return filePath.substring(basePath.length() + 1);
            }
        }
        return null;
    }

    public boolean isCachedLoaded() {
        return cachedLoaded;
    }

    public boolean isFilesLoaded() {
        return filesLoaded;
    }

    public VariateItem<?>[] loadCachedFiles(Context context) {
        String fileLabel = getLabel();
        if (TextUtils.isEmpty(fileLabel)) {
            return null;
        }
        File baseDir = null;
        if (getScope() == 1) {
            baseDir = getVariateDir(context);
        } else if (getScope() == 2) {
            baseDir = getVariateFileDir(context, getServiceType(), getServiceId());
        }
        if (baseDir == null) {
            return null;
        }
        // Each entry is URI-decoded before being joined to the base, which reverses the encoding
        // in the save methods. A relative path a/b,c.txt is stored as a%2Fb%2Cc.txt, so the comma
        // inside it doesn't split the entry.
        String[] paths = fileLabel.split(",");
        cachedFiles = new VariateItem<?>[paths.length];
        for (int i = 0; i < paths.length; i++) {
            File fullPath = new File(baseDir, Uri.decode(paths[i]));
            cachedFiles[i] = new VariateItem<>(fullPath);
        }
        cachedLoaded = true;
        return cachedFiles;
    }

    public void setCachedFiles(VariateItem<?>[] cachedFiles) {
        this.cachedFiles = cachedFiles;
    }

    public void saveCachedFiles(Context context) {
        List<String> relativePaths = ListUtils.newArrayList();
        if (cachedFiles != null) {
            for (VariateItem<?> file : cachedFiles) {
                // Null items and items whose value isn't a File are skipped.
                if (file != null) {
                    Object o = file.getValue();
                    if (o instanceof File) {
                        String path = toRelativePath(context, (File) o);
                        relativePaths.add(path);
                    }
                }
            }
        }
        // With nothing to save, the stored value is cleared rather than set to an empty string.
        if (relativePaths.size() == 0) {
            setStringValue(null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String path : relativePaths) {
            sb.append(Uri.encode(path)).append(",");
        }
        // The list is known to be non-empty here, so there is always a trailing comma to remove.
        sb.deleteCharAt(sb.length() - 1);
        setStringValue(sb.toString());
    }

    @Override
    public int countItems() {
        // Counts entries straight from the stored value without touching the disk. One path gives
        // 1, and an empty or null value gives 0.
        return TextUtils.isEmpty(getValue()) ? 0 : getValue().split(",").length;
    }

    @Override
    public void setFiles(VariateItem<?>[] files) {
        this.files = files;
    }

    public void saveFiles(Context context) {
        List<String> relativePaths = ListUtils.newArrayList();
        if (files != null) {
            for (VariateItem<?> file : files) {
                if (file != null) {
                    Object o = file.getValue();
                    if (o instanceof File) {
                        String path = toRelativePath(context, (File) o);
                        relativePaths.add(path);
                    }
                }
            }
        }
        if (relativePaths.size() == 0) {
            // Goes through setValue, while saveCachedFiles uses setStringValue.
            setValue(null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String path : relativePaths) {
            sb.append(Uri.encode(path)).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        setValue(sb.toString());
    }

    @Override
    public VariateItem<?>[] loadFiles(Context context) {
        String fileLabel = getValue();
        if (TextUtils.isEmpty(fileLabel)) {
            return null;
        }
        File baseDir = null;
        if (getScope() == 1) {
            baseDir = getVariateDir(context);
        } else if (getScope() == 2) {
            baseDir = getVariateFileDir(context, getServiceType(), getServiceId());
        }
        if (baseDir == null) {
            return null;
        }
        String[] paths = fileLabel.split(",");
        // Each load replaces the array, discarding anything passed earlier to setFiles.
        files = new VariateItem<?>[paths.length];
        for (int i = 0; i < paths.length; i++) {
            File fullPath = new File(baseDir, Uri.decode(paths[i]));
            files[i] = new VariateItem<>(fullPath);
        }
        filesLoaded = true;
        return files;
    }
}
