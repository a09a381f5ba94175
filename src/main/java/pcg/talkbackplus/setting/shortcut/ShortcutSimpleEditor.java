package pcg.talkbackplus.setting.shortcut;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.velsatro.db.model.CustomShortcut;
import com.velsatro.widget.ToastUtils;

import java.io.InputStream;

import app.service.ShortcutManager3;
import app.util.BitmapUtils;

/**
 * Edits a custom shortcut's name and icon (showEditor), and picks an image from the gallery for
 * its callers (showPicker; pickMode tells them what the picked image is for).
 */
public class ShortcutSimpleEditor {

    public interface EditorCallback {
        void onIconPicked(Bitmap bitmap);

        void onEditFinished();
    }

    public final Context context;
    public EditorCallback callback;
    public ActivityResultLauncher<String> pickLauncher;
    public int pickMode;
    /** The shortcut whose editor is open; a picked image becomes its icon. */
    public CustomShortcut editing;

    public ShortcutSimpleEditor(Context context) {
        this.context = context;
    }

    public ShortcutSimpleEditor setCallback(EditorCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Must run before the caller is started, as every result launcher. */
    public ShortcutSimpleEditor registerLaunchers(ActivityResultCaller caller) {
        pickLauncher = caller.registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);
        return this;
    }

    public void showPicker() {
        if (pickLauncher != null) {
            pickLauncher.launch("image/*");
        }
    }

    public void onImagePicked(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                ToastUtils.showText(context, "图片读取失败");
            }
        }
        if (bitmap != null && editing != null) {
            editing.icon = BitmapUtils.encodeWebpBase64(bitmap, 100);
            new ShortcutManager3(context).updateCustom(editing);
            if (callback != null) {
                callback.onEditFinished();
            }
        }
        editing = null;
        if (callback != null) {
            callback.onIconPicked(bitmap);
        }
    }

    /** A dialog to rename the shortcut or pick a new icon; saving calls onEditFinished. */
    public void showEditor(long shortcutId) {
        ShortcutManager3 manager = new ShortcutManager3(context);
        CustomShortcut shortcut = manager.getCustomShortcut(shortcutId);
        if (shortcut == null) {
            ToastUtils.showText(context, "流程不存在");
            return;
        }
        editing = shortcut;
        EditText nameInput = new EditText(context);
        nameInput.setSingleLine(true);
        nameInput.setText(shortcut.alias);
        new AlertDialog.Builder(context)
                .setTitle("编辑流程")
                .setView(nameInput)
                .setNeutralButton("更换图标", (d, w) -> showPicker())
                .setNegativeButton("取消", (d, w) -> editing = null)
                .setOnCancelListener(d -> editing = null)
                .setPositiveButton("保存", (d, w) -> {
                    String name = nameInput.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.showText(context, "名称不能为空");
                        return;
                    }
                    shortcut.alias = name;
                    if (shortcut.status == CustomShortcut.STATUS_DRAFT) {
                        // a stopped recording (a draft) is listed once it is named
                        shortcut.status = CustomShortcut.STATUS_ENABLED;
                        manager.customDao.updateSettings(shortcut);
                    }
                    manager.updateCustom(shortcut);
                    editing = null;
                    if (callback != null) {
                        callback.onEditFinished();
                    }
                })
                .show();
    }
}
