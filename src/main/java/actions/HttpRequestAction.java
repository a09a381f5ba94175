/*
 * Sends one HTTP GET, POST or PUT described by the page record's parameters, then copies the
 * top-level scalar fields of a JSON object reply into the result bundle. Placeholders in the URL,
 * body and header are filled from the execution parameters first. The header JSON is then turned
 * into a map, and the request is handed to PlainHttpClient, whose future is awaited with a timeout
 * in seconds.
 */
package actions;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import app.accessibility2.AccessibilityHost;
import app.automation.AccessibilityWaiter;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import network.PlainHttpClient;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

public class HttpRequestAction extends AutomationTask {
    public HttpRequestAction(ShortcutPageRecord pageRecord, AccessibilityHost environment, AccessibilityWaiter controller, GNode node) {
        super(pageRecord, environment, controller, node);
    }

    @Override
    public boolean isReady() {
        Gson gson = new Gson();
        String method = getPageRecord().getStringParams("method");
        String url = getPageRecord().getStringParams("url");
        String body = getPageRecord().getStringParams("body");
        String header = getPageRecord().getStringParams("header");
        String t = getPageRecord().getStringParams("timeout");
        // The timeout is in seconds; a missing or unparseable value keeps the default of 10.
        long timeout = 10;
        if (! TextUtils.isEmpty(t)) {
            try {
                timeout = Long.parseLong(t);
            } catch (Exception e) {
                // use default timeout
            }
        }

        url = fillPlaceholders(url, getExecuteParams(), true);
        body = fillPlaceholders(body, getExecuteParams(), false);
        header = fillPlaceholders(header, getExecuteParams(), false);

        Map<String, String> headerMap = new ArrayMap<>();

        // The header must be a JSON object with string values; if parsing throws, the map stays
        // empty.
        if (! TextUtils.isEmpty(header)) {
            try {
                headerMap = gson.fromJson(header, new TypeToken<Map<String, String>>() {}.getType());
            } catch (Exception e) {
                // ignore
            }
        }

        CompletableFuture<Response> resp = null;
        // The method name is matched without regard to case; any other method returns false
        // without sending a request.
        if ("get".equalsIgnoreCase(method)) {
            resp = new PlainHttpClient().get(url, headerMap);
        } else if ("post".equalsIgnoreCase(method)) {
            resp = new PlainHttpClient().post(url, body, headerMap);
        } else if ("put".equalsIgnoreCase(method)) {
            resp = new PlainHttpClient().put(url, body, headerMap);
        }

        if (resp == null) {
            return false;
        }

        try {
            // Any response that arrives within the timeout leads to true, whatever its status
            // code. An error while waiting, reading or parsing is logged and gives false.
            Response response = resp.get(timeout, TimeUnit.SECONDS);

            if (response.body() != null) {
                String text = response.body().string();
                JsonElement element = gson.fromJson(text, JsonElement.class);
                if (element != null && element.isJsonObject()) {
                    JsonObject o = element.getAsJsonObject();
                    Set<Map.Entry<String, JsonElement>> entrySet = o.entrySet();

                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        // Only primitives are copied, as strings: {"id":5,"ok":true,"data":{}}
                        // stores id "5" and ok "true" and skips data. A JSON null is not a
                        // primitive and is skipped too.
                        if (entry.getValue().isJsonPrimitive()) {
                            JsonPrimitive primitive = entry.getValue().getAsJsonPrimitive();
                            getResultBundle().putString(entry.getKey(), primitive.getAsString());
                        }
                    }
                }
            }

            return true;
        } catch (Exception e) {
            addLog("http request exception: " + e.getMessage());
        }

        return false;
    }
}
