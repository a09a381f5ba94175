/*
 * Downloads the app package on its own thread through ApiClient and reports through the
 * DownloadListener inherited from DownloadTask. setVersion must run before start, because it sets
 * the temporary file in the cache dir and the final apk path in the download dir that download
 * uses. Client callbacks set the static running flag and forward start and progress events. On
 * completion the task saves the file and version to preferences, renames the temp file to the apk
 * and posts a notification that opens the main activity to install it. On failure it clears
 * running and reports either a cancel or an error.
 */
package app.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.velsatro.model.FileDescriptor;

import app.resources.DrawableRes2;

import app.api.ApiClient;
import app.events.AppUtils;

import java.io.File;
import java.util.concurrent.CompletionException;

// App下载任务
public class AppDownloadTask extends DownloadTask {
    /**
     * Shared by all instances and read by AppDownloadController; writes happen under the class
     * lock, and volatile makes reads visible across threads.
     */
    public static volatile boolean running = false;

    public final String TAG = "ScannerAppDownloadTask";
    public Thread worker = null;
    public String fileName;
    public String version;
    public File downloadDir;
    public File cacheDir;
    public File apkFile;
    public File tempFile;

    public AppDownloadTask(Context context) {
        super(context);

        // 优先App私有外部存储空间apk_download，次选App私有内部存储空间apk_download
        this.downloadDir = context.getExternalFilesDir("apk_download");
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // internal fallback.
        if (this.downloadDir == null) {
            this.downloadDir = new File(context.getFilesDir(), "apk_download");
        }
        // 优先App私有外部存储空间cache，次选App私有内部存储空间cache
        this.cacheDir = context.getExternalCacheDir();
        if (this.cacheDir == null) {
            this.cacheDir = context.getCacheDir();
        }
    }

    // 返回apk下载任务当前是否正在进行中
    public synchronized static boolean isRunning() {
        // Being static synchronized, this locks AppDownloadTask.class, the same monitor the
        // running writes use.
        return AppDownloadTask.running;
    }

    // 当apk下载任务已完成
    private void onDownloadComplete(FileDescriptor descriptor) {
        synchronized (AppDownloadTask.class) {
            // Cleared before any file work, so a new forced check is no longer blocked even if
            // later steps throw.
            AppDownloadTask.running = false;
        }

        SharedPreferences sharedPreferences = AppUtils.getPreferences(this.context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("file", descriptor.getUri());
        editor.putString("ver", this.version);
        // commit writes synchronously, so the values are stored before the rename and the
        // notification.
        editor.commit();

        // Both directories are created first because renameTo fails when the target's parent
        // directory is missing.
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs();
        }
        if (!this.downloadDir.exists()) {
            this.downloadDir.mkdirs();
        }

        // 将临时文件重命名为apk文件
        this.tempFile.renameTo(this.apkFile);
        showCompleteNotification(this.apkFile.getAbsolutePath(), this.version);
        if (this.listener != null) {
            // version carries the apk file name rather than the version string, and file is the
            // download directory rather than the apk itself.
            DownloadUpdate update = new DownloadUpdate().setProgress(100).setTask(this).setVersion(this.apkFile.getName()).setFile(this.downloadDir);
            this.listener.onComplete(update);
        }
    }

    // 当apk下载任务失败
    private Void onDownloadFailed(Throwable e) {
        synchronized (AppDownloadTask.class) {
            AppDownloadTask.running = false;
        }
        // Unwraps the CompletionException that the future stage wraps around the original failure.
        this.error = e instanceof CompletionException ? e.getCause() : e;
        // An InterruptedException cause is reported through onCancel; any other failure goes
        // through onError, both with progress 0.
        if (e.getCause() instanceof InterruptedException) {

            if (this.listener != null) {
                DownloadUpdate update = (new DownloadUpdate()).setTask(this).setVersion(this.apkFile.getName()).setProgress(0);
                this.listener.onCancel(update);
            }
        } else if (this.listener != null) {
            DownloadUpdate update = (new DownloadUpdate()).setTask(this).setVersion(this.apkFile.getName()).setProgress(0);
            this.listener.onError(update);
        }
        return null;
    }

    // worker进入此函数（实际下载过程）
    private void runDownload() {
        // Raises only this worker thread's priority, since this runs inside the thread created by
        // start.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        this.download();
    }

    @Override
    public void prepare() {

    }

    // 开始执行新线程，实际上做的是worker进入runDownload函数（实际下载过程）
    @Override
    public void start() {
        // Each call creates a new thread and replaces worker, so cancel reaches only the most
        // recent one.
        this.worker = new Thread(() -> {
            runDownload();
        });
        this.worker.start();
    }

    @Override
    public void cancel() {
        // Interrupting is the only cancel signal; a finished or never-started worker is left
        // alone.
        if (this.worker != null && this.worker.isAlive()) {
            this.worker.interrupt();
        }
    }

    // 下载完成后发出通知，点击通知可安装下载的apk
    public final void showCompleteNotification(String apkFile, String version) {
        Bundle bundle = new Bundle();
        bundle.putString("file", apkFile);
        bundle.putString("ver", version);
        Intent intent = new Intent();
        // An explicit component in this package means the notification always opens that activity,
        // with the update bundle and install_app set.
        intent.setComponent(new ComponentName(this.context.getPackageName(), "scanner.ui.ScannerMainActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("update_info", bundle);
        intent.putExtra("install_app", true);
        // FLAG_ONE_SHOT allows the intent to be sent only once, and FLAG_IMMUTABLE keeps its
        // extras fixed; the fixed tag and id given to notify make each completion notification
        // replace the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        ((NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("ScannerAppDownloadTask", 166, (new NotificationCompat.Builder(this.context, "SYSTEM_MESSAGE")).setContentTitle("更新通知").setAutoCancel(true).setContentIntent(pendingIntent).setContentText("安装包下载完成,点击立即安装").setSmallIcon(DrawableRes2.notificationIcon).build());
    }

    // 推动后台进行下载
    public void download() {
        // version and tempFile must already be set by setVersion, or the client receives nulls.
        ApiClient.getInstance().downloadApkFile(getContext(), version, tempFile, new ApiClient.ProgressCallback<Integer, FileDescriptor>() {
            // impl ProgressCallback
            @Override
            public void reset() {
                super.reset();
                if (listener != null) {
                    // indicate start downloading
                    DownloadUpdate update = (new DownloadUpdate()).setProgress(0).setTask(AppDownloadTask.this).setVersion(apkFile.getName());
                    listener.onStart(update);
                }
                synchronized (AppDownloadTask.class) {
                    // running becomes true only when the client calls reset, not when start is
                    // called, so a forced check made before that is not blocked.
                    AppDownloadTask.running = true;
                }
            }

            @Override
            public void onProgress(Integer integer) {
                super.onProgress(integer);
                if (listener != null) {
                    // indicate the process of downloading
                    DownloadUpdate update = (new DownloadUpdate()).setProgress(integer).setTask(AppDownloadTask.this).setVersion(apkFile.getName());
                    listener.onProgress(update);
                }
            }
        }).thenAccept(descriptor -> {
            onDownloadComplete(descriptor);
        }).exceptionally((e) -> {
            return onDownloadFailed(e);
        });
    }

    public void setVersion(String version) {
        this.version = version;
        // Example: version 3.4 gives app_3.4_<millis>.tmp in the cache dir and app_3.4.apk in the
        // download dir; the timestamp keeps each temp file distinct, while the apk path stays the
        // same for a given version.
        this.tempFile = new File(this.cacheDir, "app_" + version + "_" + System.currentTimeMillis() + ".tmp");
        this.apkFile = new File(this.downloadDir, "app_" + version + ".apk");
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
