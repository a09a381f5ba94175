package app.render;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.config.AppConfig;
import app.config.SdkConfig;

public final class WeChatMiniProgramLauncher {

    public SdkConfig config;
    public Context context;
    public IWXAPI wxApi;

    public static WeChatMiniProgramLauncher instance;
    public static boolean initialized;

    public WeChatMiniProgramLauncher(Context context, SdkConfig config) {
        this.context = context;
        this.config = config;
    }

    public static WeChatMiniProgramLauncher getInstance() {
        return instance;
    }

    /**
     * This is synchronized so that concurrent first calls build only one instance. A config that
     * is not an SdkConfig leaves config null, so no API gets registered.
     */
    public synchronized static void init(Context context, AppConfig config) {
        if (initialized && instance != null) {
            return;
        }
        SdkConfig sdkConfig = null;
        if (config instanceof SdkConfig) {
            sdkConfig = (SdkConfig) config;
        }
        instance = new WeChatMiniProgramLauncher(context, sdkConfig);
        instance.registerWxApi();
        initialized = true;
    }

    /**
     * wxApi is null when no app id was configured, and then sendReq throws NullPointerException.
     * An empty path is left unset rather than assigned.
     */
    public void launchMiniProgram(String userName, String path) {
        WXLaunchMiniProgram.Req miniReq = new WXLaunchMiniProgram.Req();
        miniReq.userName = userName;
        if (!TextUtils.isEmpty(path)) {
            miniReq.path = path;
        }
        miniReq.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        wxApi.sendReq(miniReq);
    }

    public final void registerWxApi() {
        if (config == null || TextUtils.isEmpty(config.getWxAppId())) {
            wxApi = null;
            return;
        }
        // The same app id is used both to create and to register the API.
        wxApi = WXAPIFactory.createWXAPI(context, config.getWxAppId(), true);
        wxApi.registerApp(config.getWxAppId());
    }

}
