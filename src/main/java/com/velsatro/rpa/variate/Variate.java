package com.velsatro.rpa.variate;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

/**
 * A variate of a shortcut as the shortcut's JSON carries it: a key that steps name it by, its
 * type (app.model: 1 number, 2 string, 4 date, 8 time, 16 file), its value, its default value and
 * extras (app.model keeps "scope" and "timeLimit" there). Parcelable, as the variate screens hand it
 * on in intents.
 */
public class Variate implements Parcelable {
    @Expose
    public String key;
    @Expose
    public String name;
    @Expose
    public int type;
    @Expose
    public int scope;
    @Expose
    public String value;
    @Expose
    public String defaultValue;
    @Expose
    public Map<String, Object> extras;

    public Variate() {
    }

    public Variate(int type) {
        this.type = type;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return true;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public void putExtra(String name, Object value) {
        if (extras == null) {
            extras = new java.util.HashMap<>();
        }
        extras.put(name, value);
    }

    /** An extra as int; Gson reads JSON numbers into a map as Double. */
    public int getInt(String name, int defaultValue) {
        Object v = extras == null ? null : extras.get(name);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getScope() {
        return scope;
    }

    public String getValue() {
        return value;
    }

    public boolean setValue(String value) {
        this.value = value;
        return true;
    }

    /** The name of a type code as the variate screens show it. */
    public static String getTypeLabel(int type) {
        switch (type) {
            case 1:
                return "数值";
            case 2:
                return "文本";
            case 4:
                return "日期";
            case 8:
                return "时间";
            case 16:
                return "图片";
            default:
                return "";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(scope);
        dest.writeString(value);
        dest.writeString(defaultValue);
        dest.writeMap(extras);
    }

    public static final Creator<Variate> CREATOR = new Creator<Variate>() {
        @Override
        public Variate createFromParcel(Parcel in) {
            Variate v = new Variate(0);
            v.key = in.readString();
            v.name = in.readString();
            v.type = in.readInt();
            v.scope = in.readInt();
            v.value = in.readString();
            v.defaultValue = in.readString();
            HashMap<String, Object> map = new HashMap<>();
            in.readMap(map, Variate.class.getClassLoader());
            v.extras = map.isEmpty() ? null : map;
            return v;
        }

        @Override
        public Variate[] newArray(int size) {
            return new Variate[size];
        }
    };
}
