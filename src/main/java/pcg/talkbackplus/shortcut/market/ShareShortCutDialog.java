/*
 * Dialog that shows a share code both as text and as an image made by CodeBitmapEncoder. It has
 * buttons to copy the code, share the image as a file and, optionally, close. Callers set the
 * title, content, close-button flag and callbacks through the setters before show(), because
 * onCreate reads those fields when the dialog is first created. Values set later do not reach the
 * views.
 */
package pcg.talkbackplus.shortcut.market;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

import java.io.File;
import java.io.FileOutputStream;

import app.util.CodeBitmapEncoder;
import app.util.FileProviderUtils;

public class ShareShortCutDialog extends Dialog {
    public TextView contentView, titleView, closeButton, extraView, copyButton, saveButton;
    public MarketShare.ShareCallback listener;
    public String title, content;
    public boolean showCloseButton;
    public ImageView imageView;
    public CopyCallback copyCallback;

    public ShareShortCutDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.dialog_share_shortcut);
        contentView = findViewById(IdRes2.content_view);
        titleView = findViewById(IdRes2.title_view);
        closeButton = findViewById(IdRes2.close_button);
        titleView.setText(title);
        contentView.setText(content);
        extraView = findViewById(IdRes2.extra_tip_view);
        copyButton = findViewById(IdRes2.copy_button);
        saveButton = findViewById(IdRes2.save_image_button);
        imageView = findViewById(IdRes2.share_image_view);
        // The title is also the encoded payload, so the image matches the text the copy button
        // copies.
        Bitmap bitmap = CodeBitmapEncoder.encode(title);
        imageView.setImageBitmap(bitmap);

        // The close button is only ever made visible here; when the flag is false it keeps
        // whatever visibility the layout gives it.
        if(showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
        }
        setupWindow();
        bindClickListeners();
    }

    public final void bindClickListeners(){
        copyButton.setOnClickListener(this::copyContent);
        saveButton.setOnClickListener(this::saveImage);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void copyContent(View v){
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied value is the displayed title, and "text" is just the clip's label.
        // copyCallback is called directly, so it has to be set before the user can press copy.
        ClipData clipData = ClipData.newPlainText("text", titleView.getText().toString());
        clipboardManager.setPrimaryClip(clipData);
        copyCallback.onCopied();
    }

    private void saveImage(View v){
        imageView.setDrawingCacheEnabled(true);
        // The bitmap comes from the view's drawing cache, so it is the image as rendered rather
        // than the encoder's bitmap.
        Bitmap bmp = imageView.getDrawingCache();
        File dir = getContext().getExternalCacheDir();
        // Every save writes the same file name in the external cache directory, replacing the
        // previous image.
        File file = new File(dir, "share_image.jpg");
        try {
            FileOutputStream stream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            // The authority is the package name plus .providers.FileProvider and must match the
            // app's declared provider. Otherwise getUriForFile throws, and the catch only prints
            // the trace.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".providers.FileProvider", file);
            FileProviderUtils.shareUri(getContext(), uri);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void onCloseClicked(View v){
        hide();
        if(listener != null){
            listener.onClosed();
        }
    }

    public final void setupWindow(){
        Window window = getWindow();
        // With no decor padding and MATCH_PARENT width, the layout spans the full window width,
        // and the transparent background leaves all drawing to the layout.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
    }

    public void setListener(MarketShare.ShareCallback listener) {
        this.listener = listener;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCopyCallback(CopyCallback copyCallback) {
        this.copyCallback = copyCallback;
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    public interface CopyCallback{
        void onCopied();
    }
}
