/*
 * Base type for services and skills that report tracking events and take a numeric type from their
 * class annotation. Three parameter maps feed trackPrimary, trackResult and trackExtra. Each of
 * these adds an "id" from its own getter, then reportTrack merges the shared fields (track id,
 * type, service id and name, describe) and hands the map to pushTrackData. The maps are instance
 * fields reused across calls, so values put earlier stay in later reports. Extras live in a lazily
 * created Bundle that toServiceJson serialises together with type, id and name.
 */
package app.skill;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import app.log.LogManager;
import app.util.EventTrackable;

public abstract class AtomicService implements EventTrackable, ServiceLifecycle {

    public String eventId;
    /**
     * Parameters sent by trackPrimary; putEventParam adds to this map, and its entries persist
     * between reports.
     */
    public Map<String, Object> eventParams = new HashMap<>();
    /**
     * Parameters sent by trackResult; a "result" entry put here takes precedence over getResult().
     */
    public Map<String, Object> resultParams = new HashMap<>();
    /**
     * Parameters sent by trackExtra, whose id comes from getTrackId(), which defaults to getId().
     */
    public Map<String, Object> extraParams = new HashMap<>();

    /**
     * Zero means not yet resolved; getType fills it from the ServiceType annotation on first use.
     */
    public int type;
    public String describe;
    public String result;

    public Bundle extras;

    /**
     * Converts a Bundle to JSON, keeping numbers, strings, booleans, characters and nested
     * Bundles. Any other value, such as an array, list or Parcelable, is dropped without error,
     * and a null bundle yields null. For example, {a=1, b={c=true}} becomes
     * {"a":1,"b":{"c":true}}.
     */
    public final JsonObject toJsonObject(Bundle bundle) {
        if (bundle != null) {
            JsonObject jsonObject = new JsonObject();
            for (String key : bundle.keySet()) {
                Object object = bundle.get(key);
                if (object instanceof Number) { // Byte、Short、Integer、Long、Float、Double.
                    jsonObject.addProperty(key, (Number) object);
                } else if (object instanceof String) {
                    jsonObject.addProperty(key, (String) object);
                } else if (object instanceof Boolean) {
                    jsonObject.addProperty(key, (Boolean) object);
                } else if (object instanceof Character) {
                    jsonObject.addProperty(key, (Character) object);
                } else if (object instanceof Bundle) {
                    // Nested Bundles become nested JSON objects through recursion, so the JSON
                    // depth follows the Bundle nesting.
                    JsonObject sub = toJsonObject((Bundle) object);
                    if (sub != null) {
                        jsonObject.add(key, sub);
                    }
                }
            }
            return jsonObject;
        } else {
            return null;
        }
    }

    public String getDescribe() {
        return describe;
    }

    public String getId() {
        return null;
    }

    public String getSecondaryId() {
        return null;
    }

    public String getTrackId() {
        return getId();
    }

    /**
     * Lazily creates the extras Bundle under the instance lock so that concurrent first calls
     * share one Bundle. Later calls return that same object, so callers can mutate it directly, as
     * SkillFactory.fillSkill does.
     */
    public Bundle getExtras() {
        if(extras!=null){
            return extras;
        }
        synchronized (this) {
            if (extras == null) {
                extras = new Bundle();
            }
        }
        return extras;
    }

    public String getResult() {
        return result;
    }

    public String getServiceId() {
        return null;
    }

    public void setServiceId(String serviceId) {
    }

    public String getServiceName() {
        return null;
    }

    public void setServiceName(String serviceName) {
    }

    /**
     * Falls back to defaultValue when the key is missing, or when an overriding getExtras returns
     * null.
     */
    public String getStringExtra(String key, String defaultValue){
        BaseBundle data = getExtras();
        if(data!=null){
            return data.getString(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Builds a summary of type, service id, service name and extras. With the base getExtras,
     * "extras" is always present, possibly as an empty object.
     */
    public JsonObject toServiceJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("serviceType", getType());
        jsonObject.addProperty("serviceId", getServiceId());
        jsonObject.addProperty("serviceName", getServiceName());
        Bundle bundle = getExtras();
        if (bundle != null) {
            jsonObject.add("extras", toJsonObject(bundle));
        }
        return jsonObject;
    }

    public String getDisplayText() {
        return null;
    }

    /**
     * Reads the annotation only from this exact class through getDeclaredAnnotation, so a subclass
     * of an annotated service gets no type unless it is annotated itself. A found value is cached
     * in type; an unannotated class keeps 0 and repeats the lookup on every call.
     */
    public int getType() {
        if (type == 0) {
            try {
                ServiceType serviceType = getClass().getDeclaredAnnotation(ServiceType.class);
                if (serviceType != null) {
                    type = serviceType.type();
                }
            } catch (Exception e) {
                LogManager.logError("AtomicService",e,"get service info fail");
            }
        }
        return type;
    }

    public void trackPrimary() {
        if(!TextUtils.isEmpty(getId())) {
            eventParams.put("id", getId());
        }
        reportTrack(eventParams);
    }

    /**
     * "result" is filled from getResult() only when the key is absent, so an explicit
     * putResultParam("result", ...) wins and stays until overwritten.
     */
    public void trackResult() {
        if(!TextUtils.isEmpty(getSecondaryId())) {
            resultParams.put("id", getSecondaryId());
        }
        if(!resultParams.containsKey("result")) {
            resultParams.put("result", getResult());
        }
        reportTrack(resultParams);
    }

    public void trackExtra(){
        if(!TextUtils.isEmpty(getTrackId())) {
            extraParams.put("id", getTrackId());
        }
        reportTrack(extraParams);
    }

    public AtomicService putEventParam(String key, Object value) {
        this.eventParams.put(key, value);
        return this;
    }

    public AtomicService putResultParam(String key, Object value) {
        this.resultParams.put(key, value);
        return this;
    }

    public AtomicService putExtraParam(String key, Object value) {
        this.extraParams.put(key, value);
        return this;
    }

    public AtomicService setDescribe(String describe) {
        this.describe = describe;
        return this;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public AtomicService setResult(String result) {
        this.result = result;
        return this;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    /**
     * A null map is replaced by a new one; otherwise the caller's map is modified in place.
     * track_id and service_type are overwritten on every call, while service id and name are added
     * only when non-null. describe is added only when the caller has not supplied one and
     * getDescribe() is non-empty.
     */
    public void reportTrack(Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("track_id", getEventId());
        params.put("service_type", getType());
        if(getServiceId()!=null) {
            params.put("service_id", getServiceId());
        }
        if(getServiceName()!=null) {
            params.put("service_name", getServiceName());
        }
        if(!params.containsKey("describe") && !TextUtils.isEmpty(getDescribe())) {
            params.put("describe", getDescribe());
        }
        pushTrackData("ScanTracker", params);
    }
}
