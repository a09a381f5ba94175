package network;

import android.content.Context;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.util.AesUtils;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 日志上传客户端：负责将本地日志 / 压缩包回传到远端。
 * 设计要点：
 *  - 继承自 AuthHttpClient，复用基础网络能力与统一请求头
 *  - 通过 init 创建全局实例（instance），getInstance 获取
 *  - 对外提供两类上传：content 加密的 JSON 日志上传（uploadLog）与 zip 包上传（uploadZip）
 *  - 异步 CompletableFuture 包装，方便上层链式处理或 fire-and-forget
 *  - 上传成功后手动关闭 response
 */
public class LogUploader extends AuthHttpClient {
    public Context context;
    public Gson gson;
    /**
     * The static field is neither volatile nor synchronized, so init and getInstance on different
     * threads have no visibility guarantee.
     */
    public static LogUploader instance = null;

    /**
     * 构造：
     *  - 使用 ApplicationContext 避免持有 Activity 导致的泄漏
     *  - 构建上传专用的 OkHttpClient（连接超时 1 秒）
     *  - 不注册拦截器
     */
    public LogUploader(Context context, String baseUrl, ClientConfig config) {
        // A 1 second connect timeout makes log uploads fail fast on a slow network.
        super(
                baseUrl,
                null,
                new OkHttpClient.Builder().connectTimeout(1, TimeUnit.SECONDS),
                config
        );
        // Only the application context is kept, so a passed Activity is not held.
        this.context = context.getApplicationContext();
        // 关闭 HTML 转义
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    /**
     * 获取单例：仅在初始化完成后调用。
     * 若未调用 init 直接访问会得到 null，调用方需确保初始化顺序。
     */
    public static LogUploader getInstance() {
        return instance;
    }

    /**
     * 初始化单例：
     *  - 每次初始化会覆盖旧实例（调用方需避免重复 init）
     */
    public static void init(Context context, String baseUrl, ClientConfig configs) {
        instance = new LogUploader(context, baseUrl, configs);
    }

    /**
     * 获取基础 URL。
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * 上传日志（content 字段加密）。
     * 流程：组装 Map -> Gson 序列化为 JSON -> postJson 异步 -> 成功后关闭响应。
     *
     * @param devSerial 设备序列号（唯一标识）
     * @param env 环境标识
     * @param level 日志等级
     * @param pid 进程 ID
     * @param tid 线程 ID
     * @param tag 日志标签（模块或业务分类）
     * @param logType 日志类型
     * @param timestamp 日志产生时间戳
     * @param content 任意键值内容，最终会被 gson 序列化
     * @return CompletableFuture<Void> 上传结束通知（出现异常时返回已完成的 future）
     */
    public CompletableFuture<Void> uploadLog(
            String devSerial,
            String env,
            int level,
            int pid,
            long tid,
            String tag,
            String logType,
            long timestamp,
            Map<String, Object> content
    ) {
        try {
            Map<String, Object> logData = new ArrayMap<>();
            logData.put("dev_serial", devSerial);
            logData.put("env", env);
            logData.put("timestamp", timestamp);
            logData.put("level", level);
            logData.put("pid", pid);
            logData.put("tid", tid);
            logData.put("tag", tag);
            logData.put("log_type", logType);
            logData.put("version_name", getConfig().getVersionName());
            logData.put("commit_hash", getConfig().getCommitHash());
            // encrypt 字段标识 content 已加密
            logData.put("encrypt", 1);
            logData.put("uid", getConfig().getUid());
            try {
                // 对序列化后的 content 加密，再写入字段。
                // 若加密失败，忽略异常，不写入 content 字段。
                logData.put("content", AesUtils.encryptAes(gson.toJson(content)));
            } catch (Exception e) {
            }
            String payloadJson = gson.toJson(logData);
            // 组装最终完整地址
            String url = getBaseUrl() + "/log/0.1/upload/bas_android";
            // Only success runs thenApply; on a failed future no response is returned, and the
            // failure passes through.
            return postJson(url, payloadJson, null)
                    .thenApply(response -> {
                        // 主动 close 释放底层连接与缓冲
                        response.close();
                        return null;
                    });
        } catch (Exception e) {
            // 日志上传不影响主流程：出现异常时返回已完成 future
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * 上传日志压缩包（zip）。
     * 使用 multipart/form-data：字段名固定为 file。
     *
     * @param file 待上传的压缩后日志文件
     * @return CompletableFuture<Void> 上传完成通知
     */
    public CompletableFuture<Void> uploadZip(File file) {
        try {
            Map<String, Object> logData = new ArrayMap<>();
            // The form key "file" is the field name the upload path reads; a File value makes it a
            // file part.
            logData.put("file", file);
            // 与普通日志不同：使用 multipart
            String url = getBaseUrl() + "/log/0.1/upload/bas_android_zip";
            return postMultipart(url, logData, null)
                    .thenApply(response -> {
                        // 同样及时关闭响应
                        response.close();
                        return null;
                    });
        } catch (Exception e) {
            return CompletableFuture.completedFuture(null);
        }
    }

}
