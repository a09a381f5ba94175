/*
 * Edits the initial and current file lists of a FileVariate and stores the picked files when the
 * form is committed. bindPicker starts an empty selectedFiles list. Each pick through
 * onItemSelected2 records the picked file there and rewrites the variate's items from the field
 * value via applyFileValues, and number changes and index changes to -1 do the same rewrite.
 * checkPermission then runs saveFiles off the calling thread: it moves type-1 media files into the
 * variate's storage directory, persists both lists and deletes each picked file still at its
 * original path. bindPicker has to run before the first pick, because onItemSelected2 adds to
 * selectedFiles directly.
 */
package app.inputs;

import android.content.Context;
import android.text.TextUtils;

import com.velsatro.widget.ToastUtils;

import java.io.File;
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
 * Form editor that binds picked files into a {@link FileVariate}.
 */
public class FileVariateEditor extends VariateEditorBase {

    /**
     * Files the user picked in this binding; saveFiles deletes those that still exist, and
     * copyVariateFiles removes entries it could not move so they are kept.
     */
    public List<File> selectedFiles;

    public FileVariateEditor(Context context) {
        super(context);
    }

    /**
     * Moves the variate's file items into the variate directory, saves them and then deletes the picked files.
     */
    private Boolean saveFiles() {
        BaseVariate variate = getVariate();
        if (variate instanceof FileVariate) {
            FileVariate fileVariate = (FileVariate) variate;
            File dir = FileVariate.getVariateDir(getContext());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Scope 2 targets a per-service directory built from the variate's service type and
            // id, and scope 1 keeps the base directory. Any other scope leaves no target, which
            // makes saveFiles return false before persisting or deleting anything.
            if (fileVariate.getScope() == 2) {
                dir = FileVariate.getVariateFileDir(getContext(), fileVariate.getServiceType(), fileVariate.getServiceId());
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
            } else if (fileVariate.getScope() != 1) {
                dir = null;
            }
            if (dir == null) {
                return false;
            }
            copyVariateFiles(dir, fileVariate.getCachedFiles());
            copyVariateFiles(dir, fileVariate.getFiles());
            fileVariate.saveCachedFiles(getContext());
            fileVariate.saveFiles(getContext());
        }
        // The picked source files are deleted after the moves above have worked on the items
        // stored on the variate.
        if (selectedFiles != null && selectedFiles.size() > 0) {
            // A moved file no longer exists at its picked path. Only picks that were not moved,
            // such as plain File picks or media items of another type, are deleted here.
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
        // A fresh list on each bind discards picks recorded for an earlier binding.
        selectedFiles = ListUtils.newList();
    }

    @Override
    public boolean isFieldValid(String currentField, FormField<String> field) {
        // Both file fields are required: an empty value shows a prompt for that field and fails
        // before the base checks run.
        if ("initValue".equals(field.getName())) {
            if (TextUtils.isEmpty(field.getValueAsString())) {
                ToastUtils.showText(getContext(), "请选择初始图片");
                return false;
            }
        } else if ("value".equals(field.getName())) {
            if (TextUtils.isEmpty(field.getValueAsString())) {
                ToastUtils.showText(getContext(), "请选择当前图片");
                return false;
            }
        }
        return super.isFieldValid(currentField, field);
    }

    /**
     * Converts the {@link VariateItem} payloads stored in a {@link FileVariate} into picker fields: the initial
     * value unless the scope is 1, and the current value when the time limit is 2 or the scope is 1.
     */
    @Override
    public List<FormField<String>> createFields(BaseVariate variate) {
        List<FormField<String>> fields = ListUtils.newList();
        // Each field's value is the list of raw item values taken from the stored VariateItems;
        // for example, two stored items give a two-element list, and a null array gives an empty
        // one.
        if (variate.getScope() != 1) {
            List<Object> rawValues = ListUtils.newList();
            VariateItem[] values = ((FileVariate) variate).getCachedFiles();
            if (values != null) {
                for (VariateItem value : values) {
                    rawValues.add(value.getValue());
                }
            }
            fields.add(new FormField()
                    .setKind(15)
                    .setName("initValue")
                    .setMaxWidth(getLabelWidth())
                    .setWidth(-1)
                    .setLabel("初始值")
                    .setValue(rawValues)
                    .setLines(3)
                    .setChecked(true));
        }
        if (variate.getTimeLimit() == 2 ||
                variate.getScope() == 1) {
            List<Object> rawValues = ListUtils.newList();
            VariateItem[] values = ((FileVariate) variate).getFiles();
            if (values != null) {
                for (VariateItem value : values) {
                    rawValues.add(value.getValue());
                }
            }
            fields.add(new FormField()
                    .setKind(15)
                    .setName("value")
                    .setMaxWidth(getLabelWidth())
                    .setWidth(-1)
                    .setLabel("当前值")
                    .setValue(rawValues)
                    .setLines(3)
                    .setMultiline(true)
                    .setChecked(true));
        }
        return fields;
    }

    @Override
    public CompletableFuture<Boolean> checkPermission() {
        // supplyAsync runs saveFiles on the common ForkJoinPool, so the file moves and deletes
        // happen off the caller's thread, and the future completes with saveFiles' result.
        return CompletableFuture.supplyAsync(() -> saveFiles());
    }

    /**
     * Converts a list-of-object field into {@link VariateItem} instances and stores them on the variate.
     */
    public final void applyFileValues(FormField<String> field) {
        // Each element of a list value is wrapped in a new VariateItem. A non-list value stores an
        // empty array, and fields with other names change nothing.
        if ("initValue".equals(field.getName())) {
            List<VariateItem> items = ListUtils.newList();
            Object value = field.getValue();
            if (value instanceof List) {
                for (Object val : (List) value) {
                    items.add(new VariateItem(val));
                }
            }
            ((FileVariate) getVariate()).setCachedFiles(items.toArray(new VariateItem[]{}));
        } else if ("value".equals(field.getName())) {
            List<VariateItem> items = ListUtils.newList();
            Object value = field.getValue();
            if (value instanceof List) {
                for (Object val : (List) value) {
                    items.add(new VariateItem(val));
                }
            }
            ((FileVariate) getVariate()).setFiles(items.toArray(new VariateItem[]{}));
        }
    }

    public final void refreshFileValues(FormField<String> field) {
        applyFileValues(field);
    }

    /**
     * Moves the files of media items of type 1 into the given directory and replaces each such item with one that
     * points at the moved file.
     */
    public final void copyVariateFiles(File dir, VariateItem<?>[] variateItems) {
        if (variateItems == null) {
            return;
        }
        for (int i = 0; i < variateItems.length; i++) {
            VariateItem variateItem = variateItems[i];
            if (variateItem == null) {
                continue;
            }
            Object value = variateItem.getValue();
            if (value instanceof MediaItem) {
                MediaItem item = (MediaItem) value;
                if (item.getType() == 1) {
                    File file = item.getFile();
                    // Each moved file gets a unique name, variate_ followed by a random UUID, so
                    // repeated saves into one directory do not collide.
                    File dest = new File(dir, "variate_" + UUID.randomUUID().toString());
                    // The item is pointed at dest only when renameTo succeeds; otherwise the
                    // source file is kept and no longer deleted by saveFiles.
                    if (file.renameTo(dest)) {
                        // The replacement wraps a plain File rather than a MediaItem, so a later
                        // pass over the same array skips it instead of moving it again.
                        variateItems[i] = new VariateItem<>(dest);
                    } else if (selectedFiles != null) {
                        selectedFiles.remove(file);
                    }
                }
            }
        }
    }

    @Override
    public void onNumberChanged(FormField<String> field, int oldNumber, int newNumber) {
        applyFileValues(field);
        super.onNumberChanged(field, oldNumber, newNumber);
    }

    @Override
    public void onIndexChanged(int index, FormField<String> field) {
        // Only index -1 re-reads the field into the variate; other index changes go straight to
        // the base handler.
        if (index == -1) {
            refreshFileValues(field);
        }
        super.onIndexChanged(index, field);
    }

    @Override
    public void onItemSelected2(Object item, int index, FormField<String> field) {
        // MediaItems without a file are not recorded, but the field is re-read into the variate on
        // every pick, whatever the picked item's type.
        if (item instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) item;
            if (mediaItem.getFile() != null) {
                File file = mediaItem.getFile();
                selectedFiles.add(file);
            }
        } else if (item instanceof File) {
            File file = (File) item;
            selectedFiles.add(file);
        }
        refreshFileValues(field);
        super.onItemSelected2(item, index, field);
    }
}
