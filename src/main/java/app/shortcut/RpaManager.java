package app.shortcut;

import android.content.Context;
import android.graphics.Bitmap;

import app.accessibility2.AccessibilityHost;
import app.accessibility2.AccessibilityHostImpl;

import com.velsatro.rpa.db.RpaDatabase;

import network.ClientConfig;
import network.LogUploader;

import app.render.WeChatMiniProgramLauncher;

import actions.VariateExtractor;

import app.logging.LogBootstrap;
import app.logging.SkillManager;

import norlalia.TextDetector;
import norlalia.OcrResult;

import app.config.AppConfig;
import app.config.LogConfig;
import app.config.LogManager;

import java.util.ArrayList;
import java.util.UUID;

public class RpaManager {
    public static volatile boolean isInitialized = false;
    public static RpaManager INSTANCE;

    /**
     * 初始化
     */
    public static synchronized void initialize(Context context, LogManager config, ClientConfig logCallback) {
        // A second call is ignored even with a different context or config, so the first arguments
        // stay in effect.
        if (INSTANCE != null) {
            return; // 已经初始化过了
        }

        RpaDatabase.getInstance(context);

        INSTANCE = new RpaManager(context, config, logCallback);

        // 【关键】如果此时系统已经是 Ready 状态，立即开启子系统
        if (isInitialized) {
            // startOnce() already ran while INSTANCE was still null, so it left the start to this
            // call.
            startSubsystems();
        }
    }

    /**
     * 启动
     */
    public static synchronized void startOnce() {
        if (isInitialized) {
            return;
        }

        // 标记系统已就绪
        isInitialized = true;

        // 【关键】如果 RpaManager 已经初始化，立即开启子系统；否则由 initialize() 开启
        if (INSTANCE != null) {
            startSubsystems();
        }
    }

    /**
     * Before initialize() this does nothing, and the event is not kept for later.
     */
    public static synchronized void dispatchEvent(String key, AppConfig config) {
        if (INSTANCE != null) {
            INSTANCE.routeEvent(key, config);
        }
    }

    public static RpaManager getInstance() {
        return INSTANCE;
    }

    public static AccessibilityHost getCurrentStore() {
        if (getInstance() == null) return null;
        return getInstance().getStore();
    }

    public PageStore pageStore;
    public AccessibilityHost store;
    public TextDetector converter;
    public final TextDetector defaultConverter;

    public Context context;
    public LogManager config;
    public ClientConfig logCallback;

    /**
     * Needs INSTANCE to be non-null. Both callers check this while holding the class lock.
     */
    public static void startSubsystems() {
        INSTANCE.setupSubsystems();
    }

    /**
     * Default converter. It ignores the bitmap and returns an empty result with a fresh random id,
     * so OCR finds no text until a real converter is set.
     */
    public static OcrResult emptyResult(Bitmap bitmap) {
        return new OcrResult(new ArrayList<>(), UUID.randomUUID().toString());
    }

    public RpaManager(Context context, LogManager config, ClientConfig logCallback) {
        this.context = context;
        this.pageStore = new DatabasePageStore(context);
        this.logCallback = logCallback;
        this.config = config;
        this.defaultConverter = RpaManager::emptyResult;
        setConverter(defaultConverter);
    }

    /**
     * Double-checked lazy creation. The first read skips the lock once the store exists. The
     * second read, inside the lock, keeps two threads from both creating one.
     */
    public AccessibilityHost getStore() {
        AccessibilityHost instance = store;
        if (instance != null) {
            return instance;
        }
        synchronized (this) {
            instance = store;
            if (instance != null) {
                return instance; // 双重检查，防止竞态条件
            }
            // 懒加载：第一次 getStore() 时才 new
            instance = new AccessibilityHostImpl();
            store = instance;
            return instance;
        }
    }

    public PageStore getPageStore() {
        return pageStore;
    }

    public TextDetector getConverter() {
        return converter;
    }

    /**
     * Passing null restores the empty-result default, so getConverter() never returns null.
     */
    public void setConverter(TextDetector converter) {
        if (converter == null) {
            this.converter = defaultConverter;
        } else {
            this.converter = converter;
        }
        VariateExtractor.converter = this.converter;
    }

    public final void setupSubsystems() {
        // Both subsystems are set up from the config keys "wechat_sdk" and "log", the same keys
        // routeEvent() accepts.
        LogManager cfg = config;
        WeChatMiniProgramLauncher.init(context, cfg.getConfig("wechat_sdk"));
        handleLog(context, cfg.getConfig("log"), logCallback);
    }

    public final void handleLog(Context context, AppConfig baseConfig, ClientConfig logCallback) {
        // Any config that is not a LogConfig, including null, is skipped without error, so the log
        // subsystem stays off.
        if (baseConfig instanceof LogConfig) {
            LogConfig config = (LogConfig) baseConfig;
            LogUploader.init(context, config.getLogUrl(), logCallback);
            SkillManager.register(logCallback);
            LogBootstrap.start(context, logCallback);
        }
    }

    /**
     * Lets a single subsystem be set up again with new config. Keys other than "log" and
     * "wechat_sdk" are ignored.
     */
    public final void routeEvent(String key, AppConfig config) {
        if ("log".equals(key)) {
            handleLog(context, config, logCallback);
        } else if ("wechat_sdk".equals(key)) {
            WeChatMiniProgramLauncher.init(context, config);
        }
    }
}
