/*
 * Fetches a group list from the API and acts on its matching entry: the save button downloads that
 * entry's QR image, and the copy button puts its value on the clipboard and opens an external app.
 * Both buttons share fetchGroupInfo, and a boolean tells the callback which action to run. The
 * fetch and the download complete asynchronously. Their results are moved onto the UI thread by
 * posting to a view or to mainHandler before any view, toast or clipboard work. When a listener is
 * set, it is told to close the panel after a successful action or when storage access is missing.
 */
package chat.panel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsatro.widget.ToastUtils;
import chat.ChatPanelListener;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import chat.ImageSaver;

import app.api.ApiClient;

import app.util.PermissionUtils;

import pcg.talkbackplus.AssistantService;

import java.util.concurrent.CompletableFuture;

public class ChatMoreTypeTabPanel extends LinearLayout {
    public TextView saveQrButton;
    public TextView copyGroupButton;
    /**
     * Bound to the main looper in initViews, so postToast and postSaveResult can be called from
     * background future callbacks.
     */
    public Handler mainHandler;

    public ChatPanelListener buttonListener;

    public ChatMoreTypeTabPanel(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ChatMoreTypeTabPanel(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Must run before any click, because it creates mainHandler and finds both buttons, which the
     * later handlers use without null checks.
     */
    public final void initViews(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutRes2.chat_more_panel, this);
        saveQrButton = findViewById(ResourceIds.save_qr_button);
        copyGroupButton = findViewById(ResourceIds.copy_group_button);

        saveQrButton.setOnClickListener(v -> onSaveQrClick(v));
        copyGroupButton.setOnClickListener(v -> onCopyGroupClick(v));
    }

    public void setButtonListener(ChatPanelListener listener) {
        this.buttonListener = listener;
    }

    private void onSaveQrClick(View v) {
        // Saving needs storage access first; copying does not, so the copy click goes straight to
        // the fetch.
        if (checkStoragePermission()) {
            fetchGroupInfo(true);
        }
    }

    private void onCopyGroupClick(View v) {
        fetchGroupInfo(false);
    }

    public final boolean checkStoragePermission() {
        // From API 30 the check is all-files access through Environment.isExternalStorageManager,
        // and below that PermissionUtils decides. Either failure shows the tip and returns false,
        // so no fetch starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                showStoragePermissionTip();
                return false;
            }
        } else {
            if (!PermissionUtils.hasStoragePermission(getContext())) {
                showStoragePermissionTip();
                return false;
            }
        }
        return true;
    }

    public final void showStoragePermissionTip() {
        postToast("请开启存储权限");
        // The toast is posted first, then the listener closes the panel, then the storage request
        // is made; with no listener only the toast and the request happen.
        if (buttonListener != null) {
            buttonListener.onFinishPanel();
        }
        PermissionUtils.requestManageStorage(getContext());
    }

    public final void fetchGroupInfo(final boolean isSaveQr) {
        // If the future completes exceptionally, thenAccept skips its callback and nothing is
        // shown to the user.
        getRpaChatGroup().thenAccept(groupInfo -> postGroupInfo(isSaveQr, groupInfo));
    }

    public CompletableFuture<JsonArray> getRpaChatGroup() {
        return ApiClient.getInstance().fetchGroupMessages();
    }

    private void postGroupInfo(boolean isSaveQr, JsonArray groupInfo) {
        // The future may complete on a background thread, so the handling is posted to the
        // button's UI queue before it touches views or the clipboard.
        copyGroupButton.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty array does nothing. Each element is read as a JSON object with a
                // string key, and every element whose key matches the hard-coded value is handled,
                // so duplicate entries are handled more than once.
                if (groupInfo != null && groupInfo.size() > 0) {
                    for (JsonElement element : groupInfo) {
                        JsonObject object = element.getAsJsonObject();
                        if ("weixin".equals(object.get("key").getAsString())) {
                            if (isSaveQr) {
                                String qrcodeUrl = null;
                                // qrcode_url wins when present and non-empty. Otherwise a relative
                                // path is built from file_uuid: file_uuid abc gives
                                // /group_message/pic/download?file_uuid=abc. With neither field,
                                // qrcodeUrl stays null.
                                if (object.has("qrcode_url")) {
                                    qrcodeUrl = object.get("qrcode_url").getAsString();
                                }
                                if (TextUtils.isEmpty(qrcodeUrl)) {
                                    if (object.has("file_uuid")) {
                                        qrcodeUrl = "/group_message/pic/download?file_uuid=" + object.get("file_uuid").getAsString();
                                    }
                                }
                                ImageSaver.downloadImage(getContext(), qrcodeUrl)
                                        .thenApply(aBoolean -> postSaveResult(aBoolean));
                            } else {
                                // The clip label is the prefix plus the key, and the clip text is
                                // the value field. Only a successful copy shows the toast, opens
                                // the app and closes the panel.
                                if (copyToClipboard(object.get("key").getAsString(), object.get("value").getAsString())) {
                                    showCopiedToast();
                                    openWeChat();
                                    if (buttonListener != null) {
                                        buttonListener.onFinishPanel();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns null only to fit the function that thenApply expects. The result display is posted
     * to mainHandler because the download future may complete off the UI thread.
     */
    private Object postSaveResult(Boolean aBoolean) {
        mainHandler.post(() -> showSaveResult(aBoolean));
        return null;
    }

    private void showSaveResult(Boolean aBoolean) {
        // Success shows the saved toast, starts the scanner through ImageSaver and closes the
        // panel; failure only shows the failure toast.
        if (aBoolean) {
            postToast("二维码已下载到相册");
            ImageSaver.launchWeChatScanner(getContext());
            if (buttonListener != null) {
                buttonListener.onFinishPanel();
            }
        } else {
            postToast("二维码下载失败");
        }
    }

    public final boolean copyToClipboard(String type, String value) {
        // Any exception, such as a missing clipboard service, returns false, so the caller skips
        // the toast, the app launch and the panel close.
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("hci_join_group_" + type, value);
            clipboard.setPrimaryClip(clip);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public final void openWeChat() {
        try {
            String WECHAT_PKG = "com.tencent.mm";
            // When the assistant service runs it launches the app; otherwise the context does. A
            // missing app gives a null intent, and the exception that follows is swallowed.
            if (AssistantService.getInstance() != null) {
                AssistantService.getInstance().launchIntent(getContext().getPackageManager().getLaunchIntentForPackage(WECHAT_PKG));
            } else {
                getContext().startActivity(getContext().getPackageManager().getLaunchIntentForPackage(WECHAT_PKG));
            }
        } catch (Exception e) {
            // do not handle ex
        }
    }

    /**
     * Can be called from any thread, because the toast is always shown through the main-looper
     * handler.
     */
    public final void postToast(String text) {
        mainHandler.post(() -> showToast(text));
    }

    private void showToast(String text) {
        ToastUtils.showText(getContext(), text);
    }

    public final void showCopiedToast() {
        postToast("微信号已复制");
    }

}
