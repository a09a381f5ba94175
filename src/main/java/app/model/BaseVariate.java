/*
 * Wraps a Variate record together with the service it belongs to, and gives the typed subclasses
 * one API for reading, splitting, keying and persisting it. Scope and time limit are entries in
 * the Variate's extras rather than fields, so re-wrapping or copying the Variate carries them
 * along. buildId, parse and matchesId share the key format "type,name,scope", and toVariate stamps
 * that key onto the record before handing it out. restoreFromStore and toStore translate to and
 * from the global or per-service store records.
 */
package app.model;

import app.accessibility.StringUtils;
import app.api.VariateResult;

import android.util.ArrayMap;

import com.velsatro.db.model.GlobalVariateStore;
import com.velsatro.db.model.ServiceVariate;
import com.velsatro.db.model.ServiceVariateStore;
import com.velsatro.rpa.variate.Variate;

import java.util.Map;

public abstract class BaseVariate implements VariateResult {

    public Variate variate;
    public int serviceType;
    public String serviceId;

    public BaseVariate(int serviceType, String serviceId, int variateType) {
        variate = new Variate(variateType);
        this.serviceType = serviceType;
        this.serviceId = serviceId;
    }

    /**
     * Wraps the given record by reference, so changes made through this object are seen by every
     * other holder of that Variate.
     */
    public BaseVariate(int serviceType, String serviceId, Variate variate) {
        if (variate == null) {
            throw new NullPointerException("variate is null");
        }
        this.variate = variate;
        this.serviceType = serviceType;
        this.serviceId = serviceId;
    }

    /**
     * Splits on runs of commas and whitespace, so "a, b  c" gives three items; a null value gives
     * an empty array rather than null.
     */
    public String[] getValueArray() {
        if (variate.getValue() == null) {
            return new String[0];
        }
        return variate.getValue().split("[,\\s]+");
    }

    public String getKeyString() {
        return buildId();
    }

    public String getName() {
        return variate.getName();
    }

    public String getValue() {
        return variate.getValue();
    }

    /**
     * Scope is read from the extras and is 0 when never set; toStore and VariateManager act on 1,
     * 2 and 4 only.
     */
    public int getScope() {
        return variate.getInt("scope", 0);
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public int getServiceType() {
        return this.serviceType;
    }

    /**
     * An unset time limit reads as 1, which VariateManager treats as temporary and keeps in memory
     * instead of reading the store.
     */
    public int getTimeLimit() {
        return variate.getInt("timeLimit", 1);
    }

    /**
     * Returns the wrapped instance itself, not a snapshot, after writing buildId into its key.
     */
    public Variate toVariate() {
        if (variate != null) {
            variate.setKey(buildId());
        }
        return variate;
    }

    /**
     * Rebuilds a bare variate from a buildId key: "2,count,1" gives a StringVariate named count
     * with scope 1, with no value and no service. A null key, fewer than three parts or an unknown
     * type code gives null, and a non-numeric type or scope throws NumberFormatException.
     */
    public static BaseVariate parse(String keyString) {
        if (keyString == null) {
            return null;
        }
        String[] ss = keyString.split(",");
        if (ss.length < 3) {
            return null;
        }

        int type = Integer.parseInt(ss[0]);
        BaseVariate result = BaseVariate.createByType(0, "", type);
        if (result != null) {
            result.setName(ss[1]);
            result.setScope(Integer.parseInt(ss[2]));
        }
        return result;
    }

    /**
     * The key holds no service id or type; a null name becomes empty text, as in "1,,2".
     */
    public String buildId() {
        return getType() + "," + StringUtils.nullToEmpty(getName()) + "," + getScope();
    }

    public boolean matchesId(String id) {
        if (id == null) {
            return false;
        }
        return buildId().equals(id);
    }

    public static BaseVariate createFromStore(int serviceType, String serviceId, ServiceVariate storeVar) {
        BaseVariate v = createByType(serviceType, serviceId, storeVar.getVariateType());
        if (v != null) {
            v.restoreFromStore(storeVar);
        }
        return v;
    }

    /**
     * Picks the subclass from the record's type code (1, 2, 4, 8 or 16); any other code returns
     * null.
     */
    public static BaseVariate createFromVariate(int serviceType, String serviceId, Variate variate) {
        int type = variate.getType();
        BaseVariate v = null;
        switch (type) {
            case 1:
                v = new NumberVariate(serviceType, serviceId, variate);
                break;
            case 2:
                v = new StringVariate(serviceType, serviceId, variate);
                break;
            case 4:
                v = new DateVariate(serviceType, serviceId, variate);
                break;
            case 8:
                v = new TimeVariate(serviceType, serviceId, variate);
                break;
            case 16:
                v = new FileVariate(serviceType, serviceId, variate);
                break;
        }
        return v;
    }

    public static BaseVariate createByType(int serviceType, String serviceId, int type) {
        BaseVariate v = null;
        switch (type) {
            case 1:
                v = new NumberVariate(serviceType, serviceId);
                break;
            case 2:
                v = new StringVariate(serviceType, serviceId);
                break;
            case 4:
                v = new DateVariate(serviceType, serviceId);
                break;
            case 8:
                v = new TimeVariate(serviceType, serviceId);
                break;
            case 16:
                v = new FileVariate(serviceType, serviceId);
                break;
        }
        return v;
    }

    @Override
    public int getType() {
        return variate.getType();
    }

    /**
     * Scope follows the record's class: a global record gives scope 1 and supplies the label, and
     * a service record gives scope 2 and overwrites this object's service type and id. Time limit
     * is set to 2 in every case, so a restored variate counts as stored rather than temporary.
     */
    public void restoreFromStore(ServiceVariate storeVar) {
        variate.setName(storeVar.getName());
        variate.setValue(storeVar.getValue());
        if (storeVar instanceof GlobalVariateStore) {
            GlobalVariateStore globalVar = (GlobalVariateStore) storeVar;
            setScope(1);
            variate.setDefaultValue(globalVar.getEmptyText());
        } else if (storeVar instanceof ServiceVariateStore) {
            ServiceVariateStore serviceVar = (ServiceVariateStore) storeVar;
            setScope(2);
            this.setServiceType(serviceVar.getServiceType());
            this.setServiceId(serviceVar.getServiceId());
        }
        setTimeLimit(2);
    }

    /**
     * A null value throws inside the try and yields null, and a value made only of separators
     * splits to nothing and also yields null.
     */
    @Override
    public String getFirstItem() {
        String result = null;
        try {
            String[] items = getValue().split("[,\\s]+");
            if (items.length == 0) {
                return null;
            }
            result = items[0];
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes the default value that getLabel reads back; the current value is left as it is.
     */
    public boolean setStringValue(String value) {
        return variate.setDefaultValue(value);
    }

    @Override
    public boolean setValue(String value) {
        return variate.setValue(value);
    }

    /**
     * Uses the same separators as getValueArray, so "1, 2 3" counts 3.
     */
    @Override
    public int countItems() {
        if (StringUtils.isEmptyString(getValue())) {
            return 0;
        }
        return getValue().split("[,\\s]+").length;
    }

    public void setName(String name) {
        variate.setName(name);
    }

    public BaseVariate setScope(int scope) {
        variate.putExtra("scope", scope);
        return this;
    }

    public BaseVariate setServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public BaseVariate setServiceType(int serviceType) {
        this.serviceType = serviceType;
        return this;
    }

    public BaseVariate setTimeLimit(int timeLimit) {
        variate.putExtra("timeLimit", timeLimit);
        return this;
    }

    /**
     * Any scope other than 1, 2 or 4, including the default 0, gives empty text.
     */
    public static String scopeName(int scope) {
        switch (scope) {
            case 1:
                return "全局";
            case 2:
                return "当前流程";
            case 4:
                return "系统";
            default:
                return "";
        }
    }

    public static String timeLimitName(int timeLimit) {
        switch (timeLimit) {
            case 1:
                return "临时";
            case 2:
                return "长期";
            default:
                return "";
        }
    }

    /**
     * The copy gets its own Variate with the same type, label, name, value and key. Its extras go
     * into a new map, so changing scope or time limit on the copy leaves the original alone,
     * though the extra values themselves are shared. The copy keeps this object's service and is
     * null for an unknown type.
     */
    public BaseVariate copy() {
        Variate tempVariate = new Variate(getType());
        tempVariate.setDefaultValue(getLabel());
        tempVariate.setName(getName());
        tempVariate.setValue(getValue());
        tempVariate.setKey(getKeyString());
        if (getExtras() != null) {
            tempVariate.setExtras(new ArrayMap<>());
            tempVariate.getExtras().putAll(getExtras());
        }

        return BaseVariate.createFromVariate(getServiceType(), getServiceId(), tempVariate);
    }

    /**
     * Only scopes 1 and 2 map to store records, and only the service record carries service id and
     * type. Scope 4 or the default 0 returns null.
     */
    public ServiceVariate toStore() {
        ServiceVariate result = null;
        int scope = this.getScope();
        switch (scope) {
            case 1:
                GlobalVariateStore gVarStore = new GlobalVariateStore();
                gVarStore.setName(getName());
                gVarStore.setValue(getValue());
                gVarStore.setVariateType(getType());
                result = gVarStore;
                break;
            case 2:
                ServiceVariateStore sVarStore = new ServiceVariateStore();
                sVarStore.setName(getName());
                sVarStore.setValue(getValue());
                sVarStore.setVariateType(getType());
                sVarStore.setServiceId(getServiceId());
                sVarStore.setServiceType(getServiceType());
                result = sVarStore;
        }
        return result;
    }

    public String getLabel() {
        return variate.getDefaultValue();
    }

    public Map<String, Object> getExtras() {
        if(variate == null){
            return null;
        }
        return variate.getExtras();
    }

    public String[] getLabelArray() {
        if (variate.getDefaultValue() == null) {
            return new String[0];
        }
        return variate.getDefaultValue().split("[,\\s]+");
    }

}
