/*
 * Builds the edit form for a picture-match step and saves the step's picture into a file variable.
 * The primary views hold a type field, a source spinner whose values "1" and "2" are written to
 * the page record, an optional variable picker and the picture field. The secondary views stack
 * shared setting sections. Saving runs in order: onViewLabelChanged captures the crop bitmap or
 * screenshot file, onVariateSelectedHook wraps that capture and picks a store mode, and
 * saveVariate copies the pictures into the variable's directory and persists them.
 */
package app.form2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Spinner;

import app.form3.FormField;
import app.form3.MediaItem;
import app.service.MarketProcessService;
import app.service.ShortcutManager3;
import app.service.VariableStoreManager;
import app.util.BitmapUtils;

import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.ServiceVariate;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.variate.Variate;
import com.velsatro.widget.PopupListWindow;
import com.velsatro.widget.ToastUtils;

import pcg.talkbackplus.shortcut.record.ShortcutPageRenderer;

import util.ListUtils;

import app.api.VariateItem;

import app.model.BaseVariate;
import app.model.FileVariate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class PictureFormAdapter extends ScrollFromAdapter {
    public final String tag = "PictureFormAdapter";
    public VariableStoreManager variateSaver;
    public ShortcutManager3 shortcutManager;
    public MarketProcessService processService;
    /**
     * pickedFile and pickedBitmap hold the picture captured by onViewLabelChanged until
     * onVariateSelectedHook reads it; each capture sets one of them and clears the other.
     */
    public File pickedFile;
    public Bitmap pickedBitmap;
    /**
     * 变量选择项
     */
    public FormField<String> pickedVariate;
    /**
     * 保存方式选择弹窗
     */
    public PopupListWindow listDialog;

    /**
     * Creates the service helpers from the same context; saveVariate uses variateSaver and
     * shortcutManager to persist results.
     */
    public PictureFormAdapter(Context context) {
        super(context);
        variateSaver = new VariableStoreManager(context);
        shortcutManager = new ShortcutManager3(context);
        processService = new MarketProcessService(context);
    }

    /**
     * Registers named fields before creating their view, so later lookups such as
     * getItem("pic_match_use") in isFieldValid find them; unnamed fields, like the type label, are
     * only rendered.
     */
    private View buildItemView(FormField field) {
        if (!TextUtils.isEmpty(field.getName())) {
            registerItem(field.getName(), field);
        }
        return createView(field);
    }

    /**
     * 图片来源及图片表单项
     */
    public List<FormField<String>> buildPicMatchItems(int maxWidth) {
        // Returns the source spinner, then the variable picker only in variable mode, then the
        // picture field; maxWidth is applied to every field in the list.
        List<FormField<String>> list = ListUtils.newArrayList();
        //图片来源
        list.add(new FormField<String>().setKind(4).setMaxWidth(maxWidth).setWidth(100).setName("pic_match_use")
                .setLabel("来源")
                .setValue(getPageRecord().getPicMatchUse())
                .setExtras(ListUtils.listOf(new Pair[]{new Pair<>("1", "截图"), new Pair<>("2", "变量")})));
        //图片变量选择
        if (getPageRecord().getPicMatchUse() == ShortcutPageRecord.PIC_MATCH_USE_VARIATE) {
            // The variable picker is built once and kept in pickedVariate, so rebuilding the list
            // after a source change reuses the same field and the key chosen in it instead of
            // reading the record again.
            FormField<String> variateItem = pickedVariate;
            if (variateItem == null) {
                variateItem = createVariateItem(maxWidth, "变量", "selectVariate", getPageRecord().getPicMatchVariateKey());
                pickedVariate = variateItem;
            }
            list.add(variateItem);
        }
        //图片
        FormField<String> pic = new FormField<String>()
                .setLabel("图片").setName("pic_item").setKind(9).setMaxWidth(maxWidth).setWidth(100)
                .setUnit("choose_pic").setSuffix("重选").setWrapContent(false)
                .setGroup("save_to_variate").setNullable(true).setSecondary("保存至变量");
        // In screenshot mode the picture is read-only and comes from the crop bitmap when one
        // exists, otherwise from the saved screenshot file; when neither exists the value stays
        // null and the field is neither expandable nor nullable.
        if (getPageRecord().getPicMatchUse() == ShortcutPageRecord.PIC_MATCH_USE_SCREEN_CUT) {
            MediaItem picItem = null;
            if (getPageRecord().getCropBitmap() != null) {
                //使用裁剪的图片
                picItem = new MediaItem(getPageRecord().getCropBitmap());
            } else {
                //使用截图文件
                File picFile = createPicFile();
                if (picFile != null) {
                    picItem = new MediaItem(picFile);
                }
            }
            pic.setValue(picItem).setExpandable(picItem != null).setNullable(picItem != null).setReadOnly(true);
        } else if (getPageRecord().getPicMatchUse() == ShortcutPageRecord.PIC_MATCH_USE_VARIATE) {
            // In variable mode the picture shows a type-4 MediaItem named after the variable key,
            // set only when that key still resolves to a variable; the field stays editable and is
            // not expandable.
            String variateKey = getPageRecord().getPicMatchVariateKey();
            BaseVariate variate = findVariateByKey(variateKey, false);
            if (variate != null) {
                MediaItem picItem = new MediaItem(4);
                picItem.setName(variateKey);
                pic.setValue(picItem);
            }
            pic.setExpandable(false).setNullable(false).setReadOnly(false);
        }
        list.add(pic);
        return list;
    }

    /**
     * 当前步骤的截图文件
     */
    public final File createPicFile() {
        // Looks up the screenshot by shortcut type, shortcut id and page record id; callers treat
        // a null result as having no screenshot.
        return ShortcutManager3.findScreenCutFile(getContext(), getType(), getShortcutId(), getPageRecord().getId());
    }

    /**
     * 保存至变量
     *
     * @param addItem   要保存的图片项
     * @param variate   目标变量
     * @param storeMode 1 覆盖 2 插入组尾 3 插入组头
     */
    public final void saveVariate(VariateItem<?> addItem, FileVariate variate, int storeMode) {
        // Variables with time limit 1 use the cached file list and all others the regular file
        // list; each list is loaded from storage only if not loaded yet, so the merge below starts
        // from the current contents.
        try {
            if (variate.getTimeLimit() == 1) {
                if (!variate.isCachedLoaded()) {
                    variate.loadCachedFiles(getContext());
                }
            } else {
                if (!variate.isFilesLoaded()) {
                    variate.loadFiles(getContext());
                }
            }
            VariateItem<?>[] oldFiles;
            if (variate.getTimeLimit() == 1) {
                oldFiles = variate.getCachedFiles();
            } else {
                oldFiles = variate.getFiles();
            }
            // A missing list is treated as empty, so append and prepend then produce a one-element
            // array.
            if (oldFiles == null) oldFiles = new VariateItem[0];
            VariateItem<?>[] newFiles;
            // Mode 1 replaces everything with the new item; the other modes allocate one extra
            // slot. Example: old [a, b] gives [a, b, new] in mode 2 and [new, a, b] in mode 3.
            if (storeMode == 1) {
                newFiles = new VariateItem[]{addItem};
            } else {
                newFiles = new VariateItem[oldFiles.length + 1];
            }
            if (storeMode == 2) {
                //插入组尾
                System.arraycopy(oldFiles, 0, newFiles, 0, oldFiles.length);
                newFiles[oldFiles.length] = addItem;
            } else if (storeMode == 3) {
                //插入组头
                System.arraycopy(oldFiles, 0, newFiles, 1, oldFiles.length);
                newFiles[0] = addItem;
            }
            // The shared variable directory is created even when the per-service directory is the
            // one used.
            File parentDir = FileVariate.getVariateDir(getContext());
            if (!parentDir.exists()) parentDir.mkdirs();
            //图片保存至Variates
            File saveDir = null;
            // Scope 2 stores files in the directory of the variable's service and scope 1 in the
            // shared directory; any other scope, or a null service directory, shows a toast and
            // returns before anything is copied or saved.
            if (variate.getScope() == 2) {
                saveDir = FileVariate.getVariateFileDir(getContext(), variate.getServiceType(), variate.getServiceId());
                if (saveDir != null && !saveDir.exists()) {
                    saveDir.mkdirs();
                }
            } else if (variate.getScope() == 1) {
                saveDir = parentDir;
            }
            if (saveDir == null) {
                //保存到变量失败，未找到指定目录
                ToastUtils.showText(getContext(), "保存到变量失败，未找到指定目录");
                return;
            }
            //copy文件到variates目录
            copyVariates(saveDir, newFiles);
            // For time limit 1 the cached list is saved, then the owning shortcut's variable list
            // is rewritten: serviceId is parsed as the shortcut id, the first variable with a
            // matching key gets this variable's label as its default value, and a CustomShortcut
            // holding only the id and the variable JSON is saved.
            if (variate.getTimeLimit() == 1) {
                variate.setCachedFiles(newFiles);
                variate.saveCachedFiles(getContext());
                //更新快捷指令中该变量的默认值
                long itemId = Long.parseLong(variate.getServiceId());
                List<Variate> variates = shortcutManager.loadVariates(itemId);
                for (Variate v : variates) {
                    if (v.getKey().equals(variate.getKeyString())) {
                        v.setDefaultValue(variate.getLabel());
                        break;
                    }
                }
                CustomShortcut shortcutRecord = new CustomShortcut();
                shortcutRecord.id = itemId;
                shortcutRecord.variate_list = shortcutManager.variatesToJson(variates);
                shortcutManager.saveShortcutRecord(shortcutRecord);
            } else {
                // Other variables save their file list and then their store record through
                // VariableStoreManager, keyed by type and name.
                variate.setFiles(newFiles);
                variate.saveFiles(getContext());
                //保存至数据库
                ServiceVariate variateRecord = variate.toStore();
                variateSaver.updateStore(variate.getType(), variate.getName(), variateRecord);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isFieldValid(String group, FormField<String> item) {
        // The variable picker is checked only when the source spinner holds 2: an empty key or a
        // key that no longer resolves shows a toast and fails; in every other case it passes.
        if ("selectVariate".equals(item.getName())) {
            if (getItem("pic_match_use").getValueAsInt() == 2) { //使用变量
                if (TextUtils.isEmpty(item.getValueAsString())) {
                    ToastUtils.showText(getContext(), "请选择图片变量");
                    return false;
                } else if (findVariateByKey(item.getValueAsString(), true) == null) {
                    ToastUtils.showText(getContext(), "图片变量失效，请重新选择");
                    return false;
                }
            }
            return true;
        } else if ("pic_item".equals(item.getName())) {
            if (getPageRecord().getPicMatchUse() == ShortcutPageRecord.PIC_MATCH_USE_SCREEN_CUT) {
                //使用截图
                Object value = item.getValue();
                if (value instanceof MediaItem) {
                    MediaItem pic = (MediaItem) value;
                    if (pic.getType() == 1) {
                        if (pic.getFile() == null || !pic.getFile().exists()) {
                            ToastUtils.showText(getContext(), "请重新选择截图");
                            return false;
                        }
                    } else if (pic.getType() == 3) {
                        if (pic.getBitmap() == null) {
                            ToastUtils.showText(getContext(), "请重新选择截图");
                            return false;
                        }
                    }
                } else {
                    ToastUtils.showText(getContext(), "请选择截图");
                    return false;
                }
            }
            return true;
        }
        // Fields not handled here fall back to the parent's rules.
        return super.isFieldValid(group, item);
    }

    /**
     * Writes each MediaItem entry of type 1 (file) or type 3 (bitmap) to a new file named variate_
     * plus a random UUID in saveDir and replaces the entry with a VariateItem for that file; this
     * runs over the whole merged array, so existing items of those types are copied again. Null
     * entries and other values stay as they are, and a null array does nothing.
     */
    public final void copyVariates(File saveDir, VariateItem<?>[] files) {
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            VariateItem<?> item = files[i];
            if (item == null) continue;
            Object value = item.getValue();
            if (value instanceof MediaItem) {
                MediaItem pic = (MediaItem) value;
                if (pic.getType() == 1) {
                    File srcFile = pic.getFile();
                    File destFile = new File(saveDir, "variate_" + UUID.randomUUID().toString());
                    //复制拷贝
                    try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(destFile)) {
                        // Copies in 4096-byte chunks; try-with-resources closes both streams even
                        // when a read or write fails.
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } catch (Exception e) {
                    }
                    files[i] = new VariateItem<>(destFile);
                } else if (pic.getType() == 3) {
                    //保存bitmap
                    File destFile = new File(saveDir, "variate_" + UUID.randomUUID().toString());
                    // Bitmaps are stored as JPEG at quality 100.
                    BitmapUtils.saveJpeg(destFile, pic.getBitmap(), 100);
                    files[i] = new VariateItem<>(destFile);
                }
            }
        }
    }

    @Override
    public void onSpinnerSelected(Spinner spView, String group, String label, FormField<String> item) {
        // Changing the source writes the new value to the page record and calls onDismissed; the
        // next buildPicMatchItems call reads that value to decide which fields appear. Other
        // spinners go to the parent.
        if ("pic_match_use".equals(item.getName())) {
            getPageRecord().setPicMatchUse(item.getValueAsInt());
            onDismissed();
        } else {
            super.onSpinnerSelected(spView, group, label, item);
        }
    }

    @Override
    public List<View> createPrimaryViews(ShortcutPageRecord record) {
        ArrayList<FormField<?>> items = ListUtils.newArrayList();
        // The type field shows the picture action with the keyboard suppressed, and every field
        // here uses a maximum width of 50.
        items.add(new FormField<>()
                .setKind(1).setMaxWidth(50).setWidth(100).setShowKeyboard(false)
                .setLabel("类型")
                .setValue(ShortcutPageRecord.actionToString(ShortcutPageRecord.ACTION_PICTURE)));
        items.addAll(buildPicMatchItems(50));
        return items.stream().map(it -> buildItemView(it)).collect(Collectors.toList());
    }

    @Override
    public List<View> createSecondaryViews(ShortcutPageRecord record) {
        // Sections are stacked with a separator after each one except the last; a scroll section
        // is added only for the constant or find scroll type, at width 64 or 86 respectively, and
        // is left out for any other type.
        List<View> views = ListUtils.newArrayList();
        views.addAll(createViews(buildPicProperties()));
        views.add(createSeparatorView());
        views.addAll(createViews(buildClickItems()));
        views.add(createSeparatorView());
        views.addAll(createViews(buildRetryItems()));
        views.add(createSeparatorView());
        if (record.getScrollType() == ShortcutPageRecord.SCROLL_TYPE_CONSTANT) {
            views.addAll(createViews(buildScrollCountItems(64, record)));
            views.add(createSeparatorView());
        } else if (record.getScrollType() == ShortcutPageRecord.SCROLL_TYPE_FIND) {
            views.addAll(createViews(buildScrollSettingItems(86, record)));
            views.add(createSeparatorView());
        }
        views.addAll(createViews(buildFailExecuteItems()));
        return views;
    }

    @Override
    public void onFieldClickHook(View v, FormField<String> item) {
        // Tapping the picture is routed to onViewLabelChanged with group choose_pic, which this
        // class does not handle, so it reaches the parent's handler.
        if ("pic_item".equals(item.getName())) {
            onViewLabelChanged(v, "choose_pic");
        } else {
            super.onFieldClickHook(v, item);
        }
    }

    @Override
    public void onVariateSelectedHook(String group, BaseVariate v) {
        // A picked file variable receives the captured picture, with pickedFile preferred over
        // pickedBitmap; with neither captured a toast is shown and nothing is saved.
        if ("save_to_variate".equals(group)) {
            if (v instanceof FileVariate) {
                FileVariate variate = (FileVariate) v;
                //将图片保存到变量
                VariateItem<?> picItem = null;
                if (pickedFile != null) {
                    picItem = new VariateItem<>(new MediaItem(pickedFile));
                } else if (pickedBitmap != null) {
                    picItem = new VariateItem<>(new MediaItem(pickedBitmap));
                } else {
                    ToastUtils.showText(getContext(), "图片失效");
                    return;
                }
                //变量已有内容时选择保存方式
                if (variate.countItems() > 0) {
                    // The popup is created once and reused, with its items and listener replaced
                    // on each use.
                    if (listDialog == null) listDialog = new PopupListWindow(getContext());
                    List<PopupListWindow.PopupItem> popupItems = new ArrayList<>();
                    popupItems.add(new PopupListWindow.PopupItem("1", "覆盖"));
                    popupItems.add(new PopupListWindow.PopupItem("3", "插入组头"));
                    popupItems.add(new PopupListWindow.PopupItem("2", "插入组尾"));
                    listDialog.setItems(popupItems);
                    // The picture item is copied into a final local so the anonymous listener can
                    // capture it.
                    VariateItem<?> finalPicItem = picItem;
                    listDialog.setListener(new PopupListWindow.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(PopupListWindow.PopupItem p) {
                            saveVariate(finalPicItem, variate, Integer.parseInt(p.getTitle()));
                            listDialog.dismiss();
                        }
                    });
                    listDialog.show(Gravity.BOTTOM);
                } else {
                    saveVariate(picItem, variate, 1);
                }
            }
        } else if ("selectVariate".equals(group)) {
            // Picking a variable for matching stores its key in the page record, then calls
            // onDismissed just as a source change does.
            getPageRecord().setPicMatchVariateKey(v.getKeyString());
            onDismissed();
        }
    }

    @Override
    public void onViewLabelChanged(View v, String group) {
        // Saving to a variable needs a non-empty cut path in the page record; the crop bitmap is
        // captured when present, otherwise the screenshot file, and the other field is cleared so
        // onVariateSelectedHook uses only this capture.
        if ("save_to_variate".equals(group)) {
            if (TextUtils.isEmpty(getPageRecord().getPicMatchCutPath())) {
                ToastUtils.showText(getContext(), "请先选择图片");
                return;
            }
            if (getPageRecord().getCropBitmap() != null) {
                pickedBitmap = getPageRecord().getCropBitmap();
                pickedFile = null;
            } else {
                pickedFile = createPicFile();
                pickedBitmap = null;
            }
            openVariatePicker(group, 16, 3);
        } else if ("selectVariate".equals(group)) {
            openVariatePicker(group, 16, 0);
        } else {
            super.onViewLabelChanged(v, group);
        }
    }

    @Override
    public Bitmap buildBitmap(Context context, int width, int height) {
        // The preview is drawn by ShortcutPageRenderer with the picture bounds for this step.
        return ShortcutPageRenderer.drawPicBounds(context, getType(), getShortcutId(), getPageRecord(), width, height);
    }

}
