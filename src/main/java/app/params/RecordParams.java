/*
 * Base for typed views over a record's parameter map: every read and write goes to the wrapped
 * record. A null record turns reads into their defaults, null for strings, and turns writes into
 * no-ops.
 */
package app.params;

import com.velsatro.rpa.model.ShortcutPageRecord;

public abstract class RecordParams {
    /**
     * Public and unchecked, so it may be null or replaced after construction; each accessor checks
     * it on every call.
     */
    public ShortcutPageRecord record;

    public RecordParams(ShortcutPageRecord record) {
        this.record = record;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (record != null) {
            return record.getBooleanParams(key, defaultValue);
        }
        return defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        if (record != null) {
            return record.getDoubleParams(key, defaultValue);
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        if (record != null) {
            return record.getIntegerParams(key, defaultValue);
        }
        return defaultValue;
    }

    public String getString(String key) {
        if (record != null) {
            return record.getStringParams(key);
        }
        return null;
    }

    public void putParam(String key, Object value) {
        if (record != null) {
            record.putParams(key, value);
        }
    }
}
