/*
 * Holds server endpoints, scanner SDK credentials and general app settings in three preference
 * files that the constructor opens under the application context. saveServerConfig merges a
 * server-supplied ServerConfig into the server file field by field. It hands a new base URL
 * straight to ApiClient, and after the commit it re-initialises ScannerApiClient. The URL getters
 * fall back to built-in defaults when a key was never saved or the server preferences object is
 * null. Angle thresholds are kept as strings and become radians through parseDegrees, with a
 * separate default for each threshold when parsing fails.
 */
package app.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velsatro.model.ScannerSDK;
import com.velsatro.model.ServerConfig;

import app.prefs.PreferenceHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.ApiClient;
import app.api.ScannerApiClient;

/**
 * 配置存储适配器
 * 基于应用私有存储
 */
public class ConfigStore extends FileConfigService {
    /**
     * Built-in defaults that the getters below return whenever no value has been saved under the
     * matching key.
     */
    private static final String SERVER_URL = "http://203.0.113.10:12884";
    private static final String PUSH_SERVER_IP = "203.0.113.10";
    private static final int PUSH_SERVER_PORT = 9966;
    private static final String REPORT_URL = "http://203.0.113.10:27318/suggest/index";
    private static final String ATW_WS_URL = "http://203.0.113.10:12000";
    private static final String LOG_BASE_URL = "http://203.0.113.10:9096";
    private static final String AI_TOOLS_URL = "http://203.0.113.10:29003";
    private static final String SENSOR_URL = "http://203.0.113.10:6008";
    public Context context;
    /**
     * Server endpoint file: saveServerConfig writes it and the URL getters read it.
     */
    public SharedPreferences preferences;
    /**
     * Scanner credential file, written only by saveScannerSdk.
     */
    public SharedPreferences sdk;
    /**
     * General settings file: thresholds, message status and the switch_status bitmask.
     */
    public SharedPreferences app;

    /**
     * Only a non-empty id or key overwrites the stored value, so an empty field keeps the previous
     * one; commit writes synchronously.
     */
    public void saveScannerSdk(ScannerSDK scanner) {
        if (scanner == null) return;
        SharedPreferences.Editor editor = sdk.edit();
        if (!TextUtils.isEmpty(scanner.getId())) {
            editor.putString("q_barcode_id", scanner.getId());
        }
        if (!TextUtils.isEmpty(scanner.getKey())) {
            editor.putString("q_barcode_key", scanner.getKey());
        }
        editor.commit();
    }


    public void saveServerConfig(ServerConfig serverConfig) {
        if (serverConfig == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        // The URL must be non-empty and start with http, which also admits https. It is applied to
        // ApiClient at once, before the editor is committed.
        if (!TextUtils.isEmpty(serverConfig.getSERVER_URL()) &&
            serverConfig.getSERVER_URL().startsWith("http")) {
            editor.putString("SERVER_URL", serverConfig.getSERVER_URL());
            // 保存到ApiClient
            ApiClient.getInstance().setBaseUrl(serverConfig.getSERVER_URL());
        }
        // IP and port are written only together and only when the port is positive, so a
        // half-valid pair leaves both old values in place.
        if (!TextUtils.isEmpty(serverConfig.getPUSH_SERVER_IP()) && serverConfig.getPUSH_SERVER_PORT() > 0) {
            editor.putString("PUSH_SERVER_IP", serverConfig.getPUSH_SERVER_IP()).putInt("PUSH_SERVER_PORT",
                    serverConfig.getPUSH_SERVER_PORT());
        }
        // Tick and ratio are likewise stored only as a pair, and only when both are positive.
        if (serverConfig.getPUSH_ALIVE_TICK() > 0 && serverConfig.getCHECK_TOKEN_RATIO() > 0) {
            editor.putInt("PUSH_ALIVE_TICK", serverConfig.getPUSH_ALIVE_TICK())
                    .putInt("CHECK_TOKEN_RATIO", serverConfig.getCHECK_TOKEN_RATIO());
        }
        if (!TextUtils.isEmpty(serverConfig.getREPORT_URL())) {
            editor.putString("REPORT_URL", serverConfig.getREPORT_URL());
        }
        // This URL and the three below are written only when they differ from the current
        // effective value. For example, a value equal to the built-in default adds no key while
        // nothing is stored yet.
        if (!TextUtils.isEmpty(serverConfig.getATW_WS_URL()) && !serverConfig.getATW_WS_URL().equals(getAtwWsUrl())) {
            editor.putString("ATW_WS_URL", serverConfig.getATW_WS_URL());
        }
        if (!TextUtils.isEmpty(serverConfig.getSENSOR_URL()) && !serverConfig.getSENSOR_URL().equals(getSensorUrl())) {
            editor.putString("SENSOR_URL", serverConfig.getSENSOR_URL());
        }
        if (!TextUtils.isEmpty(serverConfig.getLOG_BASE_URL()) && !serverConfig.getLOG_BASE_URL().equals(getLogBaseUrl())) {
            editor.putString("LOG_BASE_URL", serverConfig.getLOG_BASE_URL());
        }
        if (!TextUtils.isEmpty(serverConfig.getAI_TOOLS_URL()) && !serverConfig.getAI_TOOLS_URL().equals(getAiToolsUrl())) {
            editor.putString("AI_TOOLS_URL", serverConfig.getAI_TOOLS_URL());
        }
        // commit is synchronous, so every write has finished before the re-initialisation that
        // follows.
        editor.commit();
        // the scanner settings' client takes the saved address, as at the start
        ScannerApiClient.init(context);
    }

    /**
     * 当switch_status的第二个bit为0时，返回true
     */
    public boolean isSwitchFlag2Clear() {
        // Example: status 5 (binary 101) has bit 1 clear and gives true; status 2 (binary 10)
        // gives false.
        long switchStatus = getSwitchStatus();
        // 检查第二个bit（bit 1，从0开始计数）
        return (switchStatus & (1L << 1)) == 0;
    }

    /**
     * 当switch_status的第一个bit为0时，返回true
     */
    public boolean isSwitchFlag1Clear() {
        // Example: status 4 (binary 100) gives true and status 5 gives false; with no saved key
        // the status reads 0, so both flag checks are true by default.
        long switchStatus = getSwitchStatus();
        // 检查第一个bit（bit 0，从0开始计数）
        return (switchStatus & (1L << 0)) == 0;
    }

    public String getAtwWsUrl() {
        // A null preferences object gives the default instead of throwing; the other URL getters
        // except getReportUrl follow the same rule.
        return preferences == null ? ATW_WS_URL : preferences.getString("ATW_WS_URL", ATW_WS_URL);
    }

    public String getAiToolsUrl() {
        return preferences == null ? AI_TOOLS_URL : preferences.getString("AI_TOOLS_URL", AI_TOOLS_URL);
    }
    public String getDownThreshold() {
        return app.getString("downthreshold", "");
    }
    /**
     * A stored "45°" parses to 45 and returns about 0.785 rad. An empty or unmatched string gives
     * -1 from parseDegrees, which falls back to 60 degrees, about 1.047 rad.
     */
    public float getDownThresholdRadians() {
        int angle = parseDegrees(getDownThreshold());
        
        if(angle  < 0 )
            angle = 60;

        // Convert degrees to radians
        return (float) Math.toRadians(angle);
    }
    public String getLogBaseUrl() {
        return preferences == null ? LOG_BASE_URL : preferences.getString("LOG_BASE_URL", LOG_BASE_URL);
    }

    public boolean getMessageStatus() {
        return app.getBoolean("message_status", false);
    }

    public String getPushServerIp() {
        return preferences == null ? PUSH_SERVER_IP :
                preferences.getString("PUSH_SERVER_IP", PUSH_SERVER_IP);
    }

    public int getPushServerPort() {
        // Both branches give 9966, the same value as PUSH_SERVER_PORT.
        return preferences == null ? Integer.parseInt("9966") :
                preferences.getInt("PUSH_SERVER_PORT", Integer.parseInt(String.valueOf(PUSH_SERVER_PORT)));
    }

    public String getReportUrl() {
        return preferences.getString("REPORT_URL", REPORT_URL);
    }
    public String getSensorUrl() {
        return preferences == null ? SENSOR_URL :
                preferences.getString("SENSOR_URL", SENSOR_URL);
    }

    public String getServerUrl() {
        return preferences == null ? SERVER_URL :
                preferences.getString("SERVER_URL", SERVER_URL);
    }

    /**
     * 获取switch_status整数字段
     * 用于控制各种功能的开关状态
     */
    public long getSwitchStatus() {
        return app.getLong("switch_status", 0L);
    }

    /**
     * Parsed like the down threshold, but an unmatched value falls back to 10 degrees, about
     * 0.1745 rad.
     */
    public float getUpThresholdRadians() {
        int angle = parseDegrees(getUpThreshold());
        
        if(angle  < 0 )
            angle = 10;     // default 10

        // Convert degrees to radians
        return (float) Math.toRadians(angle);
    }

    public String getUpThreshold() {
        return app.getString("upThreshold", "");
    }

    /**
     * The whole string must be optional non-digits, then digits, then a trailing degree sign. "up
     * 30°" gives 30, while "30", "30°C" and "1.5°" give -1. A digit run beyond int range makes
     * Integer.parseInt throw NumberFormatException.
     */
    public final int parseDegrees(String value) {
        // 定义正则模式：匹配数字后跟度数符号
        Pattern pattern = Pattern.compile("^\\D*(\\d+)\u00B0$");
        Matcher matcher = pattern.matcher(value);
        
        // 尝试查找匹配项
        if (matcher != null && matcher.find()) {
            String angleStr = matcher.group(1);
            int angle = Integer.parseInt(angleStr);
            return angle;
        }
        return -1;
    }

    /**
     * The string is stored as given; getDownThresholdRadians parses it only when read.
     */
    public void setDownThreshold(String threshold) {
        app.edit().putString("downthreshold", threshold).apply();
    }

    public void setMessageStatus(boolean flag) {
        app.edit().putBoolean("message_status", flag).apply();
    }

    /**
     * 设置switch_status整数字段
     * 用于控制各种功能的开关状态
     */
    public void setSwitchStatus(long status) {
        // Replaces the whole bitmask, so changing one flag means reading getSwitchStatus and
        // writing back the combined value.
        app.edit().putLong("switch_status", status).apply();
    }

    public void setUpThreshold(String threshold) {
        app.edit().putString("upThreshold", threshold).apply();
    }

    /**
     * Only the application context is kept, so the store does not hold on to the caller's context;
     * all three files come from PreferenceHelper under it.
     */
    public ConfigStore(Context context) {
        super(context);
        this.context = context.getApplicationContext();
        this.preferences = PreferenceHelper.getPreferences(this.context, "server_config");
        this.sdk = PreferenceHelper.getPreferences(this.context, "sdk_config");
        this.app = PreferenceHelper.getPreferences(this.context, "my_app_config");
    }
}
