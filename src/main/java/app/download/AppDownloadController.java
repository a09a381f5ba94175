/*
 * Drives the in-app update flow from the UI side. checkForUpdate fetches version info
 * asynchronously and posts it to the main thread. handleUpdateInfo then records it and chooses a
 * forced dialog, a normal dialog or no prompt. Accepting a dialog calls startDownload, which asks
 * DownloadService to download, registers ProgressReceiver and shows a ProgressDialog. Progress,
 * success, failure and cancel broadcasts come back through onBroadcast and update or close that
 * dialog. The dialog is created only when the context is an Activity, and the receiver is
 * registered only alongside it, so the broadcast handlers can rely on progressDialog being set.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.AppUtils;
import app.events.DataSyncManager;
import app.service.AppUpdateStore;
import app.update.ForceUpdateDialog;
import app.update.NormalUpdateDialog;
import app.util.DeviceUtils;

import com.velsatro.download.DownloadService;
import com.velsatro.model.ResourceVersion;
import com.velsatro.widget.ProgressDialog;
import com.velsatro.widget.ToastUtils;

import tasks.TaskDispatcher;

import java.io.File;
import java.util.Arrays;

public class AppDownloadController implements Handler.Callback {

    public final String TAG = "AppDownloadController";

    public Context context;
    /**
     * Bound to the main looper; handleMessage declines every message, so this handler is only used
     * to post runnables onto the UI thread.
     */
    public Handler handler;
    /**
     * Fixed id sent with the download request; broadcasts carrying any other id are ignored by
     * onBroadcast.
     */
    public final long downloadId = 2020L;
    public ProgressDialog progressDialog;
    public int progressValue;
    /**
     * Set when the user hides the dialog; onDetach then leaves the download running instead of
     * cancelling it.
     */
    public boolean cancelled;
    public LocalBroadcastManager broadcastManager;
    public ProgressReceiver receiver;

    public AppDownloadController(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper(), this);
        // The receiver holds the application context rather than the Activity, and routes every
        // broadcast it gets to onBroadcast.
        this.receiver = new ProgressReceiver(context.getApplicationContext(), (c, i) -> this.onBroadcast(c, i));
        this.broadcastManager = LocalBroadcastManager.getInstance(this.context);
    }

    // 提示app正在后台下载
    public static void showBackgroundToast(Activity activity) {
        ToastUtils.showText(activity, "app正在后台下载");
    }

    private void retryDownload(ResourceVersion resource) {
        startDownload(resource);
    }

    // 处理获取到的App版本信息，根据状态标志判断是否需要更新，并决定弹出什么样的对话框以及执行什么动作
    private void handleUpdateInfo(AppUpdateStore appUpdateStore, ResourceVersion resource, Activity activity, boolean forced) {
        // The info is stored before the activity check, so a null result or a finishing activity
        // still updates the store.
        appUpdateStore.saveUpdateInfo(resource);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // A null result means there is nothing to offer; the toast appears only when forced.
            if (resource == null) {
                appUpdateStore.setNewVersionFlag(false);
                if (forced) {
                    Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            try {
                // A compareVersion result of zero or more, comparing the fixed string with the
                // offered version, is treated as already up to date.
                if (DeviceUtils.compareVersion("3.3.1", resource.getVer()) >= 0) {
                    appUpdateStore.setNewVersionFlag(false);
                    if (forced) {
                        Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            } catch (Exception e) {
                // If the comparison throws, the flag is cleared, but the status bits below are
                // still evaluated and may set it again.
                appUpdateStore.setNewVersionFlag(false);
            }
            int status = resource.getStatus();
            TaskDispatcher dispatcher = new TaskDispatcher();
            // 非forced且状态含标志4时，弹出ForceUpdateDialog
            if (!forced && (status & 4) != 0) {
                appUpdateStore.setNewVersionFlag(true);
                ForceUpdateDialog forceUpdateDialog = new ForceUpdateDialog(this.context);
                forceUpdateDialog.setVersion(resource.getVer());
                // Retry in the forced dialog starts the download through DownloadRetryCallback;
                // ignore does nothing.
                forceUpdateDialog.setListener(new DownloadRetryCallback(this, resource));
                dispatcher.addTask(forceUpdateDialog);
            // 不含标志2和4，且（非forced或不含标志8）时，不提示更新
            } else if ((status & 2) == 0 && (!forced || (status & 8) == 0) && (status & 4) == 0) {
                appUpdateStore.setNewVersionFlag(false);
            // 其余情况弹出通常的更新对话框
            } else {
                appUpdateStore.setNewVersionFlag(true);
                NormalUpdateDialog normalUpdateDialog = new NormalUpdateDialog(this.context);
                normalUpdateDialog.setForced(forced);
                normalUpdateDialog.setVersion(resource.getVer());
                // Confirming the normal dialog starts the same download as the forced dialog's
                // retry.
                normalUpdateDialog.setListener(() -> {
                    this.retryDownload(resource);
                });
                dispatcher.addTask(normalUpdateDialog);
            }
        }
    }

    // 将接收到的App版本更新信息分发给相应的处理逻辑，并在UI线程上执行这些操作
    private void dispatchUpdateInfo(AppUpdateStore appUpdateStore, Activity activity, boolean forced, ResourceVersion resource) {
        // Posting keeps handleUpdateInfo on the main thread even if the future completes on
        // another thread.
        handler.post(() -> {
            this.handleUpdateInfo(appUpdateStore, resource, activity, forced);
        });
    }

    // 当检查App更新时发生异常，此方法用于显示错误提示信息
    public static void showCheckErrorToast(Activity activity) {
        Toast.makeText(activity, "检查app更新异常，请稍后再试", Toast.LENGTH_SHORT).show();
    }

    /**
     * Errors are dropped unless forced; returning null lets the exceptionally stage complete
     * normally.
     */
    private Void onCheckError(boolean forced, Activity activity, Throwable throwable) {
        if (forced) {
            handler.post(() -> AppDownloadController.showCheckErrorToast(activity));
        }
        return null;
    }

    // 当用户在ProgressDialog显示时点击取消
    private void onCancelClick(View v) {
        cancelDownload();
    }

    // 当用户在ProgressDialog显示时点击“确定”
    private void onHideClick(View v) {
        hideDialog();
    }

    private void onBroadcast(Context c, Intent intent) {
        // Cancel broadcasts carry an array of ids under a different extra, so they are handled
        // before the single-id check.
        if ("com.velsatro.scanner.ACTION_DOWNLOAD_CANCELED".equals(intent.getAction())) {
            onDownloadsCanceled(intent.getLongArrayExtra("ids"));
            return;
        }

        // A missing id reads as 0, which fails the id check.
        long id = intent.getLongExtra("id", 0L);
        // if id is not regarding app downloads, return
        if (!isDownloadId(id)) {
            return;
        }

        // handle broadcast messages
        String action = intent.getAction();
        switch(action) {
            case "com.velsatro.scanner.ACTION_DOWNLOAD_SUCCESS":
                // when the download task is successfully finished
                onDownloadSuccess(intent.getStringExtra("file"));
                break;
            case "com.velsatro.scanner.ACTION_DOWNLOAD_PROGRESS":
                // when the download task reports progress
                updateProgress(intent.getIntExtra("progress", 0));
                break;
            case "com.velsatro.scanner.ACTION_DOWNLOAD_FAILED":
                showError(intent.getStringExtra("error_code"), intent.getStringExtra("error_msg"));
        }

    }

    private boolean isDownloadId(long id) {
        return id == downloadId;
    }

    public void updateProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    /**
     * Unregisters first so that no later broadcast touches the dialog, then marks the dialog
     * complete and passes the file path to AppUtils.installApk. The cast needs an Activity
     * context, which is always the case once startDownload has registered the receiver.
     */
    public void onDownloadSuccess(String apkFile) {
        if (receiver != null) {
            receiver.unregister();
        }
        // update progress
        progressDialog.setProgress(100);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);

        // show success info and install app
        progressDialog.setSuccessText("下载成功");
        AppUtils.installApk((Activity) context, new File(apkFile));
        // Dismissed as soon as installApk returns, so the success text shows only briefly.
        progressDialog.dismiss();
    }

    public void hideDialog() {
        // Marks the download as left running rather than stopped; onDetach checks this flag.
        cancelled = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // impl Callback for handleMessage
    @Override
    public boolean handleMessage(@NonNull Message message) {
        return false;
    }

    public void checkForUpdate(boolean forced) {
        // Without an Activity there is nowhere to show dialogs, so the whole check is skipped.
        if (!(this.context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) this.context;
        AppUpdateStore appUpdateStore = new AppUpdateStore(this.context);
        // Locks the same class monitor that AppDownloadTask.isRunning and the running-flag writes
        // use.
        synchronized (AppDownloadTask.class) {
            // Only a forced check is stopped by a running download; a non-forced check continues
            // and may still show a dialog.
            if (AppDownloadTask.isRunning() && forced) {
                // Compares thread ids to decide whether the toast can be shown directly or must be
                // posted to the main looper.
                if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                    ToastUtils.showText(activity, "app正在后台下载");
                } else {
                    handler.post(() -> {
                        AppDownloadController.showBackgroundToast(activity);
                    });
                }
                return;
            }
        }
        // Both the result and any error are handled asynchronously, so this method returns before
        // either arrives.
        DataSyncManager.checkVersionUpdate(context.getApplicationContext()).thenAccept((resource) -> {
            dispatchUpdateInfo(appUpdateStore, activity, forced, resource);
        }).exceptionally((throwable) -> {
            return onCheckError(forced, activity, throwable);
        });
    }

    // 下载App
    public void startDownload(ResourceVersion resource) {
        Activity activity = null;
        // With a non-Activity context, nothing is sent and no dialog appears.
        if (this.context instanceof Activity) {
            activity = (Activity) this.context;
        }
        // send download request
        this.progressValue = 0;
        if (activity != null) {
            Intent downloadIntent = new Intent(context, DownloadService.class);
            downloadIntent.setAction("com.velsatro.scanner.ACTION_DOWNLOAD_SCANNER_APP");
            // This id ties the service's later broadcasts back to this controller through
            // isDownloadId.
            downloadIntent.putExtra("id", downloadId);
            downloadIntent.putExtra("ver", resource.getVer());
            downloadIntent.putExtra("md5", resource.getMd5Checksum());
            activity.startForegroundService(downloadIntent);
            if (receiver != null) {
                // Registered before the dialog is shown; register does nothing if already
                // registered, so a repeated download does not register twice.
                receiver.register();
            }

            // show progress dialog
            this.progressDialog = (new ProgressDialog(activity))
                    .setMessage("下载APP")
                    .setProgress(0)
                    .setCancelListener((v) -> onCancelClick(v))
                    .setConfirmListener((v) -> onHideClick(v));
            this.progressDialog.show();
        }
    }


    // 关闭进度对话框并广播取消下载的请求
    public void cancelDownload() {
        // stop showing progress
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Sent through the local broadcast manager, so only receivers registered in this process
        // can see it.
        Intent intent = new Intent("com.velsatro.scanner.ACTION_CANCEL_DOWNLOAD");
        intent.setClassName(context.getPackageName(), ControlReceiver.class.getName());
        intent.putExtra("id", downloadId);
        broadcastManager.sendBroadcast(intent);
    }

    public void onDownloadsCanceled(long[] ids) {
        if (ids == null || this.progressDialog == null) {
            return;
        }
        // Example: an array holding only other downloads' ids leaves correctIds empty, and the
        // dialog stays open.
        long[] correctIds = Arrays.stream(ids).filter((id) -> isDownloadId(id)).toArray();
        if (correctIds.length <= 0) {
            return;
        }

        progressDialog.dismiss();
    }

    public void onDetach() {
        // Stops listening for broadcasts, then cancels the download unless the user chose to hide
        // the dialog.
        if (receiver != null) {
            receiver.unregister();
        }
        if (!cancelled) {
            cancelDownload();
        }
    }

    public void showError(String errorCode, String msg) {
        if (receiver != null) {
            receiver.unregister();
        }

        // Resets progress to zero, makes the dialog dismissable, hides its container and shows msg
        // as the error text.
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.hideContainer();
        progressDialog.setErrorText(msg);
    }
}
