/*
 * Sends the request to a remote /process endpoint and turns the JSON reply into scored services
 * and text markers in a ResultCollector. search posts request.toJsonString() to the configured AI
 * tools URL and maps the response through parseResponse, which filters entries by confidence and,
 * for app entries, by whether the package is among the stored installed apps. Optional extras
 * objects become Android Bundles through jsonToBundle, which recurses into nested objects and
 * hands arrays to addArrayToBundle. Any parse failure yields null rather than a partial collector.
 */
package pcg.talkbackplus.directive;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.velsatro.db.model.InstalledApp;
import com.velsatro.model.ServiceInfo2;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.service.InstalledAppService;
import app.skill.AtomicService;
import app.skill.SkillFactory;

import okhttp3.Response;

public class OnlineDirective extends DirectiveSource {

    /**
     * Supplies the package names used to drop app results for apps not installed; queried again
     * for every response.
     */
    public InstalledAppService appProvider;

    public OnlineDirective(Context context) {
        super(context, "online.process");
        appProvider = new InstalledAppService(context);
    }

    /**
     * Used as a method reference to turn stored apps into a set of package names.
     */
    public static String getPackageName(InstalledApp app) {
        return app.package_name;
    }

    /**
     * Null here means no result from this source: it is returned for a missing response or body
     * and for any parse or conversion failure.
     */
    private ResultCollector parseResponse(
            DirectiveRequest request, Response response) {
        if (response == null) {
            return null;
        }
        if (response.body() == null) {
            return null;
        }
        ResultCollector collector = new ResultCollector(request);
        Set<String> installedApps = appProvider.getStoredApps().stream().map(OnlineDirective::getPackageName).collect(Collectors.toSet());

        try {
            // string() consumes the OkHttp body, so it is read once; a missing analyze or markers
            // array or a missing field throws and lands in the catch below.
            JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
            JsonArray analyze = body.getAsJsonArray("analyze");
            for (int i = 0; i < analyze.size(); ++i) {
                JsonObject jsonObject = analyze.get(i).getAsJsonObject();
                int score = jsonObject.get("confidence").getAsInt();
                // Entries at or below 4000 are skipped, the same cut-off LocalAppDirective uses.
                if (score <= 4000) {
                    continue;
                }
                // app results count only when the app is installed
                if (jsonObject.get("service_type").getAsInt() == 11 && !installedApps.contains(jsonObject.get("service_id").getAsString())) {
                    continue;
                }
                ServiceInfo2 serviceInfo = new ServiceInfo2()
                        .setServiceType(jsonObject.get("service_type").getAsInt())
                        .setServiceId(jsonObject.get("service_id").getAsString())
                        .setServiceName(jsonObject.get("name").getAsString());
                // Extras keep their JSON types in the Bundle; a conversion failure aborts the
                // whole response, not just this entry.
                if (jsonObject.has("extras")) {
                    JsonObject extras = jsonObject.get("extras").getAsJsonObject();
                    Bundle params = jsonToBundle(extras);
                    serviceInfo.getExtras().putAll(params);
                }
                AtomicService atomicService = SkillFactory.getInstance().createSkillFromInfo(serviceInfo);
                collector.insertResult(new AnalyzedService(atomicService, score, getName()));
            }

            // Markers are read after all services, so a malformed marker also discards services
            // already inserted; startPos and endPos form the range and confidence its anchor.
            JsonArray markerArray = body.get("markers").getAsJsonArray();
            for (int i = 0; i < markerArray.size(); ++i) {
                JsonObject jsonObject = markerArray.get(i).getAsJsonObject();
                IndexRange range = new IndexRange();
                range.setStart(jsonObject.get("startPos").getAsInt());
                range.setEnd(jsonObject.get("endPos").getAsInt());
                range.setAnchor(jsonObject.get("confidence").getAsInt());
                collector.addCandidate(range);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return collector;
    }

    @Override
    public CompletableFuture<ResultCollector> search(DirectiveRequest request) {
        request.getText();
        return ApiClient.getInstance().post(
                new app.service.ConfigStore(ApiClient.getInstance().context).getAiToolsUrl() + "/process",
                request.toJsonString(),null
        ).thenApply(response -> parseResponse(request, response));
    }

    /**
     * Stores a JSON array as one typed Bundle array, choosing the type from the first element
     * only; an empty array stores nothing, leaving the key absent, and a non-primitive first
     * element throws.
     */
    public final void addArrayToBundle(Bundle bundle, String key, JsonArray array) throws Exception {
        if (array.size() <= 0) {
            return;
        }
        JsonElement element = array.get(0);
        if (!element.isJsonPrimitive()) {
            throw new Exception("Element in json array is not primitive");
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            boolean[] barray = new boolean[array.size()];
            for (int i = 0; i < array.size(); ++i) {
                barray[i] = array.get(i).getAsBoolean();
            }
            bundle.putBooleanArray(key, barray);
        } else if (primitive.isString()) {
            String[] barray = new String[array.size()];
            for (int i = 0; i < array.size(); ++i) {
                barray[i] = array.get(i).getAsString();
            }
            bundle.putStringArray(key, barray);
        } else if (primitive.isNumber()) {
            // Gson's parser keeps numbers read from text as a lazily parsed Number rather than
            // Integer, Float, Double or Long, so arrays from a parsed reply normally reach the
            // final else branch.
            Number number = primitive.getAsNumber();
            if (number instanceof Integer) {
                int[] barray = new int[array.size()];
                for (int i = 0; i < array.size(); ++i) {
                    barray[i] = array.get(i).getAsInt();
                }
                bundle.putIntArray(key, barray);
            } else if (number instanceof Float) {
                float[] barray = new float[array.size()];
                for (int i = 0; i < array.size(); ++i) {
                    barray[i] = array.get(i).getAsFloat();
                }
                bundle.putFloatArray(key, barray);
            } else if (number instanceof Double) {
                double[] barray = new double[array.size()];
                for (int i = 0; i < array.size(); ++i) {
                    barray[i] = array.get(i).getAsDouble();
                }
                bundle.putDoubleArray(key, barray);
            } else if (number instanceof Long) {
                long[] barray = new long[array.size()];
                for (int i = 0; i < array.size(); ++i) {
                    barray[i] = array.get(i).getAsLong();
                }
                bundle.putLongArray(key, barray);
            } else {
                // try an unknown number, try from int to long and double
                try {
                    // Every element must parse as int, else all are parsed as long, else all
                    // become doubles: for [1, 5000000000] the int loop fails on the second value
                    // and a long array is stored; for [1, 2.5] both integer loops fail and the
                    // stored doubles are 1.0 and 2.5.
                    element.getAsInt();
                    int[] barray = new int[array.size()];
                    for (int i = 0; i < array.size(); ++i) {
                        barray[i] = Integer.parseInt(array.get(i).getAsString());
                    }
                    bundle.putIntArray(key, barray);
                } catch (NumberFormatException e1) {
                    try {
                        element.getAsLong();
                        long[] barray = new long[array.size()];
                        for (int i = 0; i < array.size(); ++i) {
                            barray[i] = Long.parseLong(array.get(i).getAsString());
                        }
                        bundle.putLongArray(key, barray);
                    } catch (NumberFormatException e2) {
                        double[] barray = new double[array.size()];
                        for (int i = 0; i < array.size(); ++i) {
                            barray[i] = array.get(i).getAsDouble();
                        }
                        bundle.putDoubleArray(key, barray);
                    }
                }
            }
        }
    }

    /**
     * Converts a JSON object key by key: booleans, strings and numbers become single typed values,
     * arrays go through addArrayToBundle and nested objects become nested Bundles by recursion;
     * any exception reaches the caller.
     */
    public final Bundle jsonToBundle(JsonObject jsonObject) throws Exception {
        Bundle bundle = new Bundle();
        for (String key: jsonObject.keySet()) {
            JsonElement element = jsonObject.get(key);
            if (element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    bundle.putBoolean(key, primitive.getAsBoolean());
                } else if (primitive.isString()) {
                    bundle.putString(key, primitive.getAsString());
                } else if (primitive.isNumber()) {
                    Number number = primitive.getAsNumber();
                    if (number instanceof Integer) {
                        bundle.putInt(key, (Integer) number);
                    } else if (number instanceof Float) {
                        bundle.putFloat(key, (Float) number);
                    } else if (number instanceof Double) {
                        bundle.putDouble(key, (Double) number);
                    } else if (number instanceof Long) {
                        bundle.putLong(key, (Long) number);
                    } else {
                        // try an unknown number, try from int to long and double
                        try {
                            // Tries the narrowest type first: 42 becomes an int, 3000000000 fails
                            // int and becomes a long, and 1.5 fails both and is stored as a
                            // double.
                            int val = Integer.parseInt(primitive.getAsString());
                            bundle.putInt(key, val);
                        } catch (NumberFormatException e1) {
                            try {
                                long val = Long.parseLong(primitive.getAsString());
                                bundle.putLong(key, val);
                            } catch (NumberFormatException e2) {
                                try {
                                    double val = primitive.getAsDouble();
                                    bundle.putDouble(key, val);
                                } catch (Exception e3) {
                                    throw new Exception("convert json object to bundle failed!");
                                }
                            }
                        }
                    }
                }
            } else if (element.isJsonNull()) {
                // A JSON null keeps the key present in the Bundle with a null String value rather
                // than omitting it.
                bundle.putString(key, null);
            } else if (element.isJsonArray()) {
                addArrayToBundle(bundle, key, element.getAsJsonArray());
            } else if (element.isJsonObject()) {
                bundle.putBundle(key, jsonToBundle(element.getAsJsonObject()));
            }
        }
        return bundle;
    }
}
