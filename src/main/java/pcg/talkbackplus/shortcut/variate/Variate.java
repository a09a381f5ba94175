/*
 * Base type for typed variables: a name, scope, source, description and string value, with each
 * subclass supplying its type code. createFrom builds the matching subclass from a database
 * entity, and toProcessVariate goes back the other way, picking the entity class from the scope.
 * Subclasses narrow setValue to reject malformed text. The Parcelable methods write and read the
 * base fields in one fixed order, and subclasses extend it by appending their own fields.
 */
package pcg.talkbackplus.shortcut.variate;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velsatro.db.model.ProcessGlobalVariate;
import com.velsatro.db.model.ProcessVariate;

import app.common.db.entity.VariateEntity;

public abstract class Variate implements Parcelable {
    public String name;
    public int scope;
    public int source;
    public String description;
    public String value;

    public Variate() {}

    /**
     * Type codes 1 to 5 map to number, string, date, time and image, and any other code returns
     * null. If the subclass rejects the stored text, setValue returns false and the new variate
     * keeps a null value.
     */
    public static Variate createFrom(VariateEntity variable) {
        Variate variate = null;
        switch (variable.getType()) {
            case 1: {// number
                variate = new NumberVariate();
                break;
            }
            case 2: {// string
                variate = new StringVariate();
                ((StringVariate) variate).setSeparatorMode(variable.getSeparatorMode());
                break;
            }
            case 3: { // date
                variate = new DateVariate();
                break;
            }
            case 4: { // time
                variate = new TimeVariate();
                break;
            }
            case 5: { // image
                variate = new ImageVariate();
                break;
            }
        }
        if (variate != null) {
            variate.setName(variable.getName());
            variate.setValue(variable.getValue());
            variate.setSource(variable.getSource());
            // Process entities overwrite the copied source with 2. They set scope 1 for the global
            // entity class and 2 for the per-process class.
            if (variable instanceof ProcessGlobalVariate) {
                variate.setScope(1);
                variate.setSource(2);
            } else if (variable instanceof ProcessVariate) {
                variate.setScope(2);
                variate.setSource(2);
            }
        }
        return variate;
    }

    /**
     * Only scopes 1 and 2 produce an entity; any other scope returns null. The name, type code and
     * raw value are copied.
     */
    public VariateEntity toProcessVariate() {
        VariateEntity variable = null;
        if (getScope() == 1) {
            variable = new ProcessGlobalVariate();
        } else if (getScope() == 2) {
            variable = new ProcessVariate();
        }
        if (variable != null) {
            variable.setName(getName());
            variable.setType(getType());
            variable.setValue(value);
        }
        return variable;
    }

    public String getDescription() {
        return description;
    }

    public abstract int getType();

    public String getValue() {
        return value;
    }

    /**
     * Splits on runs of commas or whitespace, so "a, b c" gives three elements; empty or null
     * gives a zero-length array.
     */
    public String[] getValues() {
        if (TextUtils.isEmpty(getValue())) {
            return new String[0];
        }
        return getValue().split("[,\\s]+");
    }

    public String getName() {
        return name;
    }

    public int getScope() {
        return scope;
    }

    public int getSource() {
        return source;
    }

    public Variate setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Returns a boolean rather than this, so subclasses can report input they reject.
     */
    public boolean setValue(String value) {
        this.value = value;
        return true;
    }

    public Variate setName(String name) {
        this.name = name;
        return this;
    }

    public Variate setScope(int scope) {
        this.scope = scope;
        return this;
    }

    public Variate setSource(int source) {
        this.source = source;
        return this;
    }

    /**
     * Labels for the scope codes that createFrom sets and toProcessVariate reads; unknown codes
     * give an empty string.
     */
    public static String scopeLabel(int scope) {
        switch (scope) {
            case 1: // GLOBAL
                return "全局";
            case 2: // LOCAL
                return "当前流程";
            default:
                return "";
        }
    }

    public static String persistenceLabel(int persistence) {
        switch (persistence) {
            case 1: // TEMPORARY
                return "临时";
            case 2: // LASTING
                return "长期";
            default:
                return "";
        }
    }

    public static String typeLabel(int type) {
        switch (type) {
            case 1: // NUMBER
                return "数值";
            case 2: // STRING
                return "文本";
            case 3: // DATE
                return "日期";
            case 4: // TIME
                return "时间";
            case 5: // IMAGE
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
        dest.writeString(name);
        dest.writeInt(scope);
        dest.writeInt(source);
        dest.writeString(description);
        dest.writeString(value);
    }

    public Variate(Parcel in) {
        name = in.readString();
        scope = in.readInt();
        source = in.readInt();
        description = in.readString();
        value = in.readString();
    }
}
