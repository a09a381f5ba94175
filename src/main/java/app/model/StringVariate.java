/*
 * Keeps a list of strings in one variate value, joined by a separator whose type is stored as the
 * splitString extra: 0 for none, 1 for newline, 2 for "@@". saveStrings writes the list into
 * either the current or the default value, and loadStrings reads it back. restoreFromStore and
 * toStore copy the separator type to and from a GlobalVariateStore. Type code 2 is passed to the
 * base.
 */
package app.model;

import android.text.TextUtils;

import com.velsatro.db.model.GlobalVariateStore;
import com.velsatro.db.model.ServiceVariate;
import com.velsatro.rpa.variate.Variate;

import app.api.StringVariateApi;

public class StringVariate extends BaseVariate implements StringVariateApi {
    public StringVariate(int scope, String label, Variate base) {
        super(scope,label,base);
    }

    public StringVariate(int scope, String label) {
        super(scope,label, 2);
    }

    public static String separatorName(int separatorType) {
        String result;
        // Display names for the separator types. Any unknown type gives an empty name.
        switch (separatorType) {
            case 0:
                result = "无";
                break;
            case 1:
                result = "换行符";
                break;
            case 2:
                result = "@@";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    public final void saveStrings(String[] strings, boolean doSetDefaultValue) {
        String splitString = "";
        int splitType = getSeparatorType();
        // With type 0 or an unknown type the separator stays empty, so items are joined with
        // nothing between them. loadStrings then returns the whole value as a single item.
        if (splitType == 1) {
            splitString = "\n";
        } else if (getSeparatorType() == 2) {
            splitString = "@@";
        }

        if (strings != null && strings.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strings.length; i++) {
                sb.append(strings[i]);
                if (i < strings.length - 1) {
                    sb.append(splitString);
                }
            }
            // With separator type 2, the list ["a","b"] becomes "a@@b". A null or empty array
            // stores "".
            splitString = sb.toString();
        } else {
            splitString = "";
        }
        if (doSetDefaultValue) {
            toVariate().setDefaultValue(splitString);
        } else {
            toVariate().setValue(splitString);
        }
    }

    public final String[] loadStrings(boolean isDefaultValue) {
        String value;
        if (isDefaultValue) {
            value = toVariate().getDefaultValue();
        } else {
            value = toVariate().getValue();
        }
        // A null or empty value gives zero items, not one empty item.
        if (TextUtils.isEmpty(value)) {
            return new String[0];
        }

        String splitString = null;
        if (getSeparatorType() == 1) {
            splitString = "\n";
        } else if (getSeparatorType() == 2) {
            splitString = "@@";
        }
        String[] result;
        if (splitString != null) {
            // split takes a regex, but "@@" and "\n" have no special characters, so they match
            // literally. Trailing empty items are dropped: "a@@b@@" gives two items.
            result = value.split(splitString);
        } else {
            result = new String[]{value};
        }

        return result;
    }

    @Override
    public String[] getValueArray() {
        return readStrings();
    }

    @Override
    public void restoreFromStore(ServiceVariate var) {
        super.restoreFromStore(var);
        // Only global stores carry the separator type. For other stores, the type already in the
        // extras is kept.
        if (var instanceof GlobalVariateStore) {
            GlobalVariateStore globalVariateStore = (GlobalVariateStore) var;
            setSeparatorType(globalVariateStore.getSplitString());
        }
    }

    @Override
    public ServiceVariate toStore() {
        ServiceVariate serviceVariate = super.toStore();
        if (serviceVariate instanceof GlobalVariateStore) {
            GlobalVariateStore globalVariateStore = (GlobalVariateStore) serviceVariate;
            globalVariateStore.setSplitString(getSeparatorType());
        }
        return serviceVariate;
    }

    public String[] getSavedStrings() {
        return loadStrings(true);
    }

    public int getSeparatorType() {
        // Defaults to 0, meaning no separator, when the extra is absent.
        return toVariate().getInt("splitString", 0);
    }

    public void setSeparatorType(int separatorType) {
        toVariate().putExtra("splitString", separatorType);
    }

    @Override
    public String getFirstItem() {
        String[] strings = readStrings();
        // Returns an empty string when there are no items.
        return strings != null && strings.length > 0 ? strings[0] : "";
    }

    @Override
    public void setStrings(String[] strings) {
        saveStrings(strings, false);
    }

    @Override
    public int countItems() {
        String[] arr = readStrings();
        return arr == null ? 0 : arr.length;
    }

    @Override
    public String[] readStrings() {
        return loadStrings(false);
    }

    @Override
    public String[] getLabelArray() {
        return getSavedStrings();
    }
}
