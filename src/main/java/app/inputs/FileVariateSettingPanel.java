/*
 * Sets up a FileVariate's initial files in a settings panel and turns them into stored initial and
 * current values on commit. buildExtraViews creates the model if needed, loads its stored files
 * once and shows them in a single initial-value picker. Picks and index changes to -1 rewrite the
 * model's cached items through applyFileValues, and picked files are recorded in selectedFiles.
 * checkPermission runs saveFiles asynchronously: it moves each initial file into the variate
 * directory, makes a separate copy to serve as the current value, persists both lists and deletes
 * picked files left at their original paths.
 */
package app.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.velsatro.widget.ToastUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import app.model.BaseVariate;
import app.model.FileVariate;

import app.form3.FormField;

import app.form3.MediaItem;

import app.api.VariateItem;

import util.ListUtils;

/**
 * 文件变量设置面板：{@link #buildExtraViews()} 依次添加变量名称/类别控件、文件选择框、高级开关以及范围/时间控件。
 */
public class FileVariateSettingPanel extends VariateSettingPanel {

    /**
     * Filled by onItemSelected2 and reset by bindPicker, which must run before the first pick.
     * Entries whose move failed are removed, so those originals survive the final delete loop.
     */
    public List<File> selectedFiles;

    public FileVariateSettingPanel(Context context, int variableCategory) {
        super(context, variableCategory);
    }

    /**
     * 把初始值中的文件移入变量目录，并复制一份作为当前值，保存后删除仍留在原处的已选取文件。
     */
    private Boolean saveFiles() {
        BaseVariate variate = getVariateModel();
        if (variate instanceof FileVariate) {
            FileVariate fileVariate = (FileVariate) variate;
            File dir = FileVariate.getVariateDir(getContext());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Only scope 2 uses the per-service directory; scope 1 files go to the base directory,
            // and files in other scopes stay where they are.
            File variateDir = null;
            if (fileVariate.getScope() == 2) {
                variateDir = FileVariate.getVariateFileDir(getContext(), fileVariate.getServiceType(), fileVariate.getServiceId());
            }
            if (variateDir != null && !variateDir.exists()) {
                variateDir.mkdirs();
            }
            VariateItem[] items = fileVariate.getCachedFiles();
            if (items != null) {
                VariateItem[] newItems = new VariateItem[items.length];
                for (int i = 0; i < items.length; i++) {
                    VariateItem item = items[i];
                    File cachedFile = null;
                    if (item != null) {
                        Object o = item.getValue();
                        // MediaItems of type 1 and plain File values both count as files. Anything
                        // else leaves cachedFile null and its slot in the new current-value array
                        // empty.
                        if (o instanceof MediaItem) {
                            MediaItem mi = (MediaItem) o;
                            if (mi.getType() == 1) {
                                cachedFile = mi.getFile();
                            }
                        } else if (items[i] != null) {
                            Object o2 = items[i].getValue();
                            if (o2 instanceof File) {
                                cachedFile = (File) o2;
                            }
                        }
                    }
                    if (cachedFile != null) {
                        File dest = null;
                        File cp = null;
                        // Two fresh UUID-based names are drawn for each file: dest receives the
                        // moved original and cp its copy, so the initial and current values never
                        // share one file.
                        if (fileVariate.getScope() == 1) {
                            dest = new File(dir, "variate_" + UUID.randomUUID().toString());
                            cp = new File(dir, "variate_" + UUID.randomUUID().toString());
                        } else if (fileVariate.getScope() == 2) {
                            dest = new File(variateDir, "variate_" + UUID.randomUUID().toString());
                            cp = new File(variateDir, "variate_" + UUID.randomUUID().toString());
                        }
                        if (dest != null) {
                            // move file into the variate directory
                            if (!cachedFile.renameTo(dest)) {
                                // keep the file in place when it cannot be moved
                                if (selectedFiles != null) {
                                    selectedFiles.remove(cachedFile);
                                }
                                // Pointing dest at the unmoved source lets the copy below still
                                // run from the original location.
                                dest = cachedFile;
                            }
                            // The cached item now points at the stored file.
                            items[i] = new VariateItem<>(dest);
                            // copy file
                            try {
                                // Files.copy throws if cp already exists or the source cannot be
                                // read. The exception is swallowed, which leaves newItems[i] null,
                                // so that slot has no current value.
                                Files.copy(dest.toPath(), cp.toPath());
                                newItems[i] = new VariateItem<>(cp);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // The current value is replaced wholesale by the copies, index for index with the
                // initial items. For example, initial items [photo, text] in scope 1 give current
                // values [copy of photo, null].
                fileVariate.setFiles(newItems);
            }
            // Both lists are saved even when there were no cached items. The method resolves to
            // true in every case, including for a model that is not a FileVariate.
            fileVariate.saveCachedFiles(getContext());
            fileVariate.saveFiles(getContext());
        }
        if (selectedFiles != null && selectedFiles.size() > 0) {
            for (File file : selectedFiles) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return true;
    }

    @Override
    public void bindPicker() {
        super.bindPicker();
        selectedFiles = ListUtils.newList();
    }

    @Override
    public boolean isFieldValid(String currentField, FormField<String> field) {
        if ("initValue".equals(field.getName())) {
            if (TextUtils.isEmpty(field.getValueAsString())) {
                ToastUtils.showText(getContext(), "请选择图片");
                return false;
            }
        }
        return super.isFieldValid(currentField, field);
    }

    @Override
    public CompletableFuture<Boolean> checkPermission() {
        return CompletableFuture.supplyAsync(() -> saveFiles());
    }

    @Override
    public List<View> buildExtraViews() {
        FileVariate fileVariate;
        if (getVariateModel() == null) {
            fileVariate = new FileVariate(getRow(), getVariateName());
            setVariateModel(fileVariate);
        } else {
            fileVariate = (FileVariate) getVariateModel();
        }
        List<View> extraViews = ListUtils.newList();
        extraViews.addAll(createNameAndTypeViews(74));

        // Stored files are loaded once before the cached items are read, so the picker is filled
        // from what loadFiles read.
        if (!fileVariate.isFilesLoaded()) {
            fileVariate.loadFiles(getContext());
        }
        // initValue (cached files)
        List<Object> rawValues = ListUtils.newList();
        VariateItem[] values = fileVariate.getCachedFiles();
        if (values != null) {
            for (VariateItem value : values) {
                rawValues.add(value.getValue());
            }
        }
        extraViews.add(createView(new FormField<String>()
                .setKind(15)
                .setName("initValue")
                .setMaxWidth(74)
                .setWidth(0)
                .setLabel("初始值")
                .setValue(rawValues)
                .setChecked(true)));

        extraViews.add(createAdvancedToggle());

        extraViews.addAll(createScopeAndTimeViews(74));

        return extraViews;
    }

    @Override
    public void onIndexChanged(int index, FormField<String> sender) {
        // Only index -1 re-reads the field into the model; other indexes go straight to the base
        // handler.
        if (index == -1) {
            applyFileValues(sender);
        }
        super.onIndexChanged(index, sender);
    }

    @Override
    public void onItemSelected2(Object item, int number, FormField<String> sender) {
        if (item instanceof MediaItem) {
            MediaItem mi = (MediaItem) item;
            if (mi.getFile() != null) {
                File file = mi.getFile();
                selectedFiles.add(file);
            }
        } else if (item instanceof File) {
            File file = (File) item;
            selectedFiles.add(file);
        }
        applyFileValues(sender);
        super.onItemSelected2(item, number, sender);
    }

    public final void applyFileValues(FormField<String> field) {
        // Only the initial-value field is handled. Each element of a list value becomes a
        // VariateItem, and a non-list value stores an empty array.
        if ("initValue".equals(field.getName())) {
            List<VariateItem> items = ListUtils.newList();
            Object value = field.getValue();
            if (value instanceof List) {
                for (Object val : (List) value) {
                    items.add(new VariateItem(val));
                }
            }
            ((FileVariate) getVariateModel()).setCachedFiles(items.toArray(new VariateItem[]{}));
        }
    }
}
