/*
 * Runs downloads one at a time in an Android service. Start intents become tasks, and listener
 * callbacks plus pause, resume and cancel requests are turned into Messages that are handled in
 * order on one worker thread with its own Looper. processQueue is the state machine: it starts,
 * keeps or replaces currentTask from taskQueue, and stops the service once nothing is left.
 * Results go out as local broadcasts aimed at ProgressReceiver, using the task's totalSize value
 * as its id, and progress also drives a foreground notification. onCreate must run first, since it
 * starts the thread that creates the handler every other path posts to.
 */
package com.velsatro.download

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.download.AppDownloadTask
import app.download.ControlReceiver
import app.download.DownloadListener
import app.download.DownloadTask
import app.download.DownloadUpdate
import app.download.ProgressReceiver
import res.R
import java.io.File
import java.util.HashSet
import java.util.concurrent.ConcurrentLinkedQueue

class DownloadService : Service(), Handler.Callback {

    private val TAG = "DownloadService"

    /**
     * Message codes for handleMessage. MSG_ADD, MSG_SUCCESS, MSG_FAILED and MSG_PROGRESS carry a
     * task or DownloadUpdate in obj. MSG_PAUSE, MSG_RESUME and MSG_CANCEL carry a Long id, where 0
     * means whichever task is current, or every task for cancel.
     */
    private val MSG_ADD = 1
    private val MSG_SUCCESS = 2
    private val MSG_FAILED = 3
    private val MSG_PAUSE = 4
    private val MSG_RESUME = 5
    private val MSG_PROGRESS = 6
    private val MSG_CANCEL = 7

    /**
     * Shared by startForeground, later notify calls, the cancel in onDestroy and the request code
     * of the cancel button's PendingIntent.
     */
    private val NOTIFICATION_ID = 200

    /**
     * Tasks waiting behind currentTask. A task leaves it when processQueue polls it or
     * cancelDownloads removes it.
     */
    private lateinit var taskQueue: ConcurrentLinkedQueue<DownloadTask>
    /**
     * The task being downloaded, paused or just finished. processQueue replaces it once its status
     * is none of 2, 3 or 4, and cancel-all clears it.
     */
    private var currentTask: DownloadTask? = null
    /**
     * Bound to the worker thread's Looper. It stays null until that thread runs runHandlerLoop, so
     * code posting right after onCreate may still see null.
     */
    private var handler: Handler? = null
    private lateinit var cancelReceiver: ControlReceiver
    private var notificationManager: NotificationManager? = null
    private var workerThread: Thread? = null

    /**
     * Time of the last forwarded progress update, used to throttle onProgress to about one message
     * per second.
     */
    private var lastProgressTime: Long = 0

    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Runs on workerThread. It prepares a Looper, binds the handler to it and blocks in loop()
     * until onDestroy quits that Looper, so all handler messages run one after another on this
     * thread.
     */
    private fun runHandlerLoop() {
        Looper.prepare()
        handler = Handler(Looper.myLooper()!!, this)
        Looper.loop()
    }

    /**
     * Used by the delayed retry in onStartCommand. If the handler is still null when it runs, the
     * ?. call sends nothing and the task is never queued.
     */
    private fun sendAddMessage(task: AppDownloadTask) {
        handler?.sendMessage(Message.obtain(handler, MSG_ADD, task))
    }

    /**
     * Start-only service: returning null refuses binding.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        taskQueue = ConcurrentLinkedQueue()
        workerThread = Thread(Runnable { runHandlerLoop() })
        workerThread!!.start()
        // Pause, resume and cancel broadcasts are forwarded to the handler thread with the id
        // extra boxed as a Long. A missing id reads as 0, which the handlers treat as any task.
        cancelReceiver = object : ControlReceiver(this@DownloadService) {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getLongExtra("id", 0)
                when (intent.action) {
                    "com.velsatro.scanner.ACTION_PAUSE_DOWNLOAD" -> {
                        handler!!.sendMessage(Message.obtain(handler, MSG_PAUSE, id))
                    }
                    "com.velsatro.scanner.ACTION_RESUME_DOWNLOAD" -> {
                        handler!!.sendMessage(Message.obtain(handler, MSG_RESUME, id))
                    }
                    "com.velsatro.scanner.ACTION_CANCEL_DOWNLOAD" -> {
                        handler!!.sendMessage(Message.obtain(handler, MSG_CANCEL, id))
                    }
                }
            }
        }
        cancelReceiver.register()
        broadcastManager = LocalBroadcastManager.getInstance(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelReceiver.unregister()
        notificationManager?.cancel(NOTIFICATION_ID)
        // Quitting the Looper ends loop() in runHandlerLoop so workerThread can finish, and
        // messages still queued are dropped.
        handler?.looper?.quit()
    }

    /**
     * Only the scanner-app download action does anything. Its id extra falls back to the current
     * time, so two intents without one get distinct ids unless they arrive in the same
     * millisecond.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                "com.velsatro.scanner.ACTION_DOWNLOAD_SCANNER_APP" -> {
                    val id = intent.getLongExtra("id", System.currentTimeMillis())
                    val ver = intent.getStringExtra("ver")
                    val md5 = intent.getStringExtra("md5")
                    if (!TextUtils.isEmpty(ver)) {
                        val downloadTask = AppDownloadTask(applicationContext)
                        // The id is stored in totalSize and md5 in fileName. Broadcasts, pause,
                        // resume and cancel all match tasks by totalSize.
                        downloadTask.totalSize = id
                        downloadTask.fileName = md5
                        downloadTask.setVersion(ver) // the setter also names the temp and apk files
                        // Callbacks only post Messages, so every state change they cause happens
                        // on the handler thread.
                        downloadTask.listener = object : DownloadListener {
                            override fun onError(update: DownloadUpdate) {
                                handler!!.sendMessage(Message.obtain(handler, MSG_FAILED, update))
                            }

                            override fun onProgress(update: DownloadUpdate) {
                                val current = System.currentTimeMillis()
                                // Throttle example: if the last forward was at 10,000 ms, an
                                // update at 10,600 ms is dropped and one at 11,001 ms passes.
                                // Start, completion and errors are not throttled.
                                if (current - lastProgressTime > 1000) {
                                    handler!!.sendMessage(Message.obtain(handler, MSG_PROGRESS, update))
                                    lastProgressTime = System.currentTimeMillis()
                                }
                            }

                            override fun onComplete(update: DownloadUpdate) {
                                handler!!.sendMessage(Message.obtain(handler, MSG_SUCCESS, update))
                            }

                            // No message is sent here; cancelDownloads and the pause handler set
                            // the status themselves.
                            override fun onCancel(update: DownloadUpdate) {
                            }

                            override fun onStart(update: DownloadUpdate) {
                                // onStart is routed as progress so the first notification
                                // appears before any bytes arrive.
                                handler!!.sendMessage(Message.obtain(handler, MSG_PROGRESS, update))
                            }
                        }
                        // Read once into a local so the null check and the send use the same
                        // handler.
                        val workerHandler = handler
                        if (workerHandler != null) {
                            workerHandler.sendMessage(Message.obtain(workerHandler, MSG_ADD, downloadTask))
                        } else {
                            // the worker thread may not have created its handler yet
                            Handler(Looper.getMainLooper()).postDelayed({ sendAddMessage(downloadTask) }, 500)
                        }
                    } else {
                        // No version was given, so processQueue is rerun on the handler thread,
                        // which stops the service when nothing is queued or running. If the
                        // handler is null, nothing is posted.
                        handler?.post {
                            processQueueLater()
                        }
                    }
                }
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY
    }

    /**
     * Dispatches on the current task's status. Queued (2) and paused (4) tasks are started and
     * marked 3, and a downloading task (3) is left alone. Any other status, such as 5, 6 or -1,
     * falls through to poll the next task.
     */
    fun processQueue() {
        // status 2: queued, 3: downloading, 4: paused
        currentTask?.let {
            if (it.statusCode == 2) {
                it.start()
                it.statusCode = 3
                return
            }
            if (it.statusCode == 3) {
                return
            }
            if (it.statusCode == 4) {
                it.start()
                it.statusCode = 3
                return
            }
        }
        val task = taskQueue.poll()
        if (task != null) {
            currentTask = task
            // The recursive call sees the new task's status 2 and starts it; enqueue sets 2 before
            // calling here.
            processQueue()
        } else {
            if (currentTask == null || !(currentTask!!.statusCode == 3 || currentTask!!.statusCode == 4)) {
                // With an empty queue and no task running or paused, the service stops itself.
                stopSelf()
            }
        }
    }

    /**
     * Marks the task failed (6) before processQueue so the next queued task replaces it. It then
     * reports a fixed error_code together with the message of the task's error.
     */
    fun notifyFailed(update: DownloadUpdate) {
        // download failed
        update.task.statusCode = 6
        processQueue()

        val msg = "1"
        val intent = Intent("com.velsatro.scanner.ACTION_DOWNLOAD_FAILED")
        intent.setClassName(packageName, ProgressReceiver::class.java.name)
        intent.putExtra("id", update.task.totalSize)
        intent.putExtra("error_code", msg)
        intent.putExtra("error_msg", update.task.error.message)
        broadcastManager.sendBroadcast(intent)
    }

    /**
     * Called for every MSG_PROGRESS, including the unthrottled one from onStart; progress is
     * passed through unchanged.
     */
    fun broadcastProgress(update: DownloadUpdate) {
        val intent = Intent("com.velsatro.scanner.ACTION_DOWNLOAD_PROGRESS")
        intent.setClassName(packageName, ProgressReceiver::class.java.name)
        intent.putExtra("id", update.task.totalSize)
        intent.putExtra("progress", update.progress)
        broadcastManager.sendBroadcast(intent)
    }

    /**
     * Also lazily fetches notificationManager, which showForegroundNotification later dereferences
     * with !!, so this must run first. A null update shows the preparing text with empty details
     * and leaves the progress bar unset.
     */
    fun buildNotification(update: DownloadUpdate?): Notification {
        if (notificationManager == null) notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val customRemoteView = RemoteViews(packageName, R.layout.notification_template_view)
        if (update != null) {
            customRemoteView.setTextViewText(R.id.text, "正在下载")
            customRemoteView.setTextViewText(R.id.des_text, formatProgressText(update))
            customRemoteView.setTextViewText(R.id.version, update.version)
            customRemoteView.setInt(R.id.progress_bar,"setProgress",update.progress)
        } else {
            customRemoteView.setTextViewText(R.id.text, "准备下载")
            customRemoteView.setTextViewText(R.id.des_text, "")
            customRemoteView.setTextViewText(R.id.version, "")
        }
        // The cancel intent has no id extra, so a receiver reading it with default 0, as the one
        // in onCreate does, cancels every task. FLAG_ONE_SHOT lets it fire only once.
        val pIntent = PendingIntent.getBroadcast(this, NOTIFICATION_ID, Intent("com.velsatro.scanner.ACTION_CANCEL_DOWNLOAD"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)
        customRemoteView.setOnClickPendingIntent(R.id.cancel_download_btn, pIntent)
        val builder = NotificationCompat.Builder(this, "NORMAL_SERVICE")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.notification_icon)
            .setCustomContentView(customRemoteView)
        val notification = builder.build()
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
        return notification
    }

    /**
     * Set once startForeground has run. Later updates go through notify with the same id, which
     * replaces the notification in place.
     */
    private var foregroundStarted: Boolean = false
    fun showForegroundNotification(update: DownloadUpdate) {
        val notification = buildNotification(update)
        if (!foregroundStarted) {
            startForeground(NOTIFICATION_ID, notification)
            foregroundStarted = true
        } else {
            notificationManager!!.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * A paused task (4) keeps its last value, so 42 while paused shows "42%". Success (5) shows
     * 100%, and anything else, including queued, shows 0%.
     */
    fun formatProgressText(update: DownloadUpdate): String {
        return when (update.task.statusCode) {
            3, 4 -> {
                "${update.progress}%"
            }
            5 -> {
                "100%"
            }
            else -> {
                "0%"
            }
        }
    }

    /**
     * A positive id cancels matching queued tasks, while 0 empties the whole queue. The current
     * task is cancelled only when canRetry() returns true and the id is 0 or matches. Ids are
     * collected in a set, so duplicates collapse before the broadcast.
     */
    fun cancelDownloads(id: Long) {
        val cancelledIds: MutableSet<Long> = HashSet()
        when {
            id > 0 -> {
                // Each removed task is marked -1 before it is dropped from the queue.
                taskQueue.removeIf { task: DownloadTask ->
                    if (task.totalSize == id) {
                        task.statusCode = -1
                        cancelledIds.add(id)
                        return@removeIf true
                    }
                    false
                }
            }
            else -> {
                while (taskQueue.size > 0) {
                    val task = taskQueue.poll()
                    if (task != null) {
                        task.statusCode = -1
                        cancelledIds.add(task.totalSize)
                    }
                }
            }
        }
        if (currentTask != null && currentTask!!.canRetry()) {
            if (id == 0L || currentTask!!.totalSize == id) {
                currentTask!!.cancel()
                currentTask!!.statusCode = -1
                cancelledIds.add(currentTask!!.totalSize)
            }
        }
        // Cancel-all drops currentTask and stops the service; processQueue then finds nothing and
        // calls stopSelf again.
        if (id == 0L) {
            currentTask = null
            stopSelf()
        }
        // For a single-id cancel, this starts the next queued task if the current one was just
        // cancelled.
        processQueue()
        val intent = Intent("com.velsatro.scanner.ACTION_DOWNLOAD_CANCELED")
        intent.setClassName(packageName, ProgressReceiver::class.java.name)
        // Copies the set into a LongArray for the ids extra, in HashSet iteration order rather
        // than cancel order.
        val cancelledId = LongArray(cancelledIds.size)
        var index = 0
        cancelledIds.forEach { taskId -> cancelledId[index++] = taskId }
        intent.putExtra("ids", cancelledId)
        broadcastManager.sendBroadcast(intent)
    }

    /**
     * Only one AppDownloadTask may wait in the queue: a new one is dropped if one of exactly that
     * class is already queued. The running task is not checked, so a second one arriving
     * mid-download is still queued. Other task classes are never treated as duplicates.
     */
    fun enqueue(task: DownloadTask) {
        var duplicated = false
        for (candidate in taskQueue) {
            if (candidate::class.java == task::class.java) {
                if (task::class.java == AppDownloadTask::class.java) {
                    duplicated = true
                    break
                }
            }
        }
        if (!duplicated) {
            taskQueue.offer(task)
            task.statusCode = 2
            processQueue()
        }
    }

    /**
     * Marks success (5) so processQueue moves on, then broadcasts the path formed by joining
     * update.file with update.version.
     */
    fun notifySuccess(update: DownloadUpdate) {
        // download success
        update.task.statusCode = 5
        processQueue()

        val intent = Intent("com.velsatro.scanner.ACTION_DOWNLOAD_SUCCESS")
        intent.setClassName(packageName, ProgressReceiver::class.java.name)
        intent.putExtra("id", update.task.totalSize)
        intent.putExtra("file", File(update.file, update.version).absolutePath)
        broadcastManager.sendBroadcast(intent)
    }

    private fun processQueueLater() {
        processQueue()
    }

    /**
     * Runs on the worker thread for each message. Returning false lets Handler fall through to its
     * own handleMessage, which does nothing for a plain Handler.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_ADD -> {
                enqueue(msg.obj as DownloadTask)
            }
            MSG_SUCCESS -> {
                notifySuccess(msg.obj as DownloadUpdate)
            }
            MSG_FAILED -> {
                notifyFailed(msg.obj as DownloadUpdate)
            }
            MSG_PAUSE -> {
                // Pause affects only a downloading task whose canRetry() is true. cancel() halts
                // the transfer, and status 4 lets a later resume restart it.
                val id = msg.obj as? Long ?: 0L
                currentTask?.let {
                    if (it.statusCode == 3 && it.canRetry() && (id == 0L || it.totalSize == id)) {
                        it.cancel()
                        it.statusCode = 4
                    }
                }
            }
            MSG_RESUME -> {
                val id = msg.obj as? Long ?: 0L
                // Resume acts only on a paused current task whose id matches or is 0; processQueue
                // restarts it through the status 4 branch.
                if (currentTask?.statusCode == 4 && (id == 0L || currentTask!!.totalSize == id)) {
                    processQueue()
                }
            }
            MSG_CANCEL -> {
                cancelDownloads(msg.obj as? Long ?: 0L)
            }
            MSG_PROGRESS -> {
                // Progress is always broadcast, but the notification updates only while
                // downloading. Any exception is swallowed so the handler thread keeps looping.
                try {
                    broadcastProgress(msg.obj as DownloadUpdate)
                    if ((msg.obj as DownloadUpdate).task.statusCode == 3) {
                        showForegroundNotification(msg.obj as DownloadUpdate)
                    }
                } catch (_: Exception) {
                }
            }
        }
        return false
    }
}
