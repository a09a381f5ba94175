/*
 * Fetches scanner settings from the main server as a lazily created singleton. init builds the
 * client from the configured server URL. fetchScannerSetting sends an asynchronous GET and turns
 * the reply into a ScannerSetting, or null when it can't be parsed.
 */
package app.api;

import android.content.Context;

import com.velsatro.model.ScannerSetting;

import java.util.concurrent.CompletableFuture;

import okhttp3.Response;

public class ScannerApiClient extends BaseApiClient {


    public Context appContext;

    public static ScannerApiClient instance;

    public ScannerApiClient(Context context, String baseUrl) {
        super(baseUrl);
        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns null until init has run.
     */
    public static ScannerApiClient getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new ScannerApiClient(context, new app.service.ConfigStore(context).getServerUrl());
    }

    public CompletableFuture<ScannerSetting> fetchScannerSetting() {
        return get3("/tplus/setting/app/scanner")
                .thenApply(this::parseScannerSetting);
    }

    /**
     * completeResponse already closes the response and returns null on read or parse failure. This
     * catch turns any other runtime exception into null as well.
     */
    private ScannerSetting parseScannerSetting(Response response) {
        try{
            return completeResponse(response, ScannerSetting.class);
        }catch (Exception e){
            return null;
        }

    }
}
