package app.config;

/**
 * Settings of the WeChat SDK (key "wechat_sdk"): the app id WeChatMiniProgramLauncher registers.
 */
public class SdkConfig implements AppConfig {
    public String wxAppId;

    public SdkConfig(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getWxAppId() {
        return wxAppId;
    }
}
