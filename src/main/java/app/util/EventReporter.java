/*
 * Sends log events to a remote log service and, when an upload fails, writes the same event to
 * local storage instead. init has to run first so that the stored appId is available.
 * reportCustomMessage and reportException build a data map, add the process id, the thread id and
 * the Android log priority, and pass it all to reportEvent. The future that reportEvent returns
 * completes when the upload completes.
 */
package app.util;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import app.api.LogApiClient;

import app.log.LogManager;

public class EventReporter {
    public static Context context;
    public static String appId;

    public static void init(Context context, String appId) {
        EventReporter.context = context;
        EventReporter.appId = appId;
    }

    public static CompletableFuture<Void> reportEvent(String appId, int type, String tag, int pid, long tid, Map<String, Object> data) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // A null data map becomes an empty one, so both the upload and the local fallback get a
        // map.
        Map<String, Object> finalData = data == null ? new ArrayMap<>() : data;
        // This is built before the upload so the failure handler can write it locally without
        // rebuilding it.
        Map uploadData = LogManager.buildLogMap(type, tag, appId, finalData);
        // The upload carries both the appId stored by init and the appId passed in.
        LogApiClient.getInstance().uploadLog(DeviceUtils.getDeviceId(), EventReporter.appId, type, pid, tid, tag, appId, System.currentTimeMillis(), finalData)
                .thenAccept(future::complete).exceptionally(error -> {
                    LogManager.write(type, uploadData);
                    future.completeExceptionally(error);
                    return null;
                });
        return future;
    }

    /**
     * 上传自定义信息日志
     *
     * @param appId            埋点ID
     * @param eventName        事件名称
     * @param customLogMessage 自定义日志内容
     * @param data             自定义埋点
     * @return 上传结果
     */
    public static CompletableFuture<Void> reportCustomMessage(String appId, String eventName, String customLogMessage, Map<String, Object> data) {
        try {
            Map finalData = data == null ? new HashMap() : data;
            // When the caller passes a map, custom_message is added to that same map, so the
            // caller sees the new key.
            finalData.put("custom_message", customLogMessage);
            return reportEvent(appId, Log.INFO, eventName, android.os.Process.myPid(), Thread.currentThread().getId(), finalData);
        } catch (Exception ignored) {
        }
        // If building the event throws, this returns null, not a failed future.
        return null;
    }

    /**
     * 上传异常日志
     *
     * @param appId            埋点ID
     * @param eventName        事件名称
     * @param customLogMessage 自定义日志内容
     * @param throwable        异常对象
     * @param thread           异常所在线程
     * @param data             自定义埋点
     * @return 上传结果
     */
    public static CompletableFuture<Void> reportException(String appId, String eventName, String customLogMessage, Throwable throwable, Thread thread, Map<String, Object> data) {
        try {
            Map finalData = new HashMap();
            if (throwable != null) {
                finalData.put("error_stack", Log.getStackTraceString(throwable));
                finalData.put("error_message", throwable.getMessage());
            }
            finalData.put("custom_message", customLogMessage);

            if (data != null) {
                for (Object key : data.keySet()) {
                    // Caller entries are copied last, so a key such as custom_message in data
                    // replaces the value set above.
                    finalData.put(key, data.getOrDefault(key, null));
                }
            }
            // The id of the given thread is used when one is passed; otherwise the id of the
            // current thread.
            return reportEvent(appId, Log.ERROR, eventName, android.os.Process.myPid(), thread != null ? thread.getId() : Thread.currentThread().getId(), finalData);
        } catch (Exception ignored) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            // Unlike reportCustomMessage, a failure while building the event comes back as a
            // failed future.
            future.completeExceptionally(ignored);
            return future;
        }
    }
}
