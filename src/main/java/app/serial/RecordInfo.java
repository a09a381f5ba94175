/*
 * Serializable single record with eight fields under tags 0 to 7, and readFrom and writeTo must
 * keep these tags and their order in step. timestamp, flags and enabled are written
 * unconditionally, while the strings and the extras map are written only when non-null.
 */
package app.serial;

import java.util.HashMap;
import java.util.Map;

/**
 * A single record
 */
public final class RecordInfo extends Struct {
    /**
     * Built once at class load with a single "" to "" entry, it serves as the reader's prototype
     * for the extras map at tag 5.
     */
    static public Map<String,String> defaultMap = new HashMap<>();
    static {
    defaultMap.put("","");
    }

    public long timestamp = 0;
    public byte flags = 0;
    public String name = "";
    public String value = "";
    public String token = "";
    public Map<String,String> extras = null;
    public String label = "";
    public boolean enabled = true;

    @Override
    public final void readFrom(DataReader reader) {
        this.timestamp = reader.readLong(this.timestamp, 0, true);
        this.flags = reader.readByte(this.flags, 1, true);
        this.name = reader.readString(2, false);
        this.value = reader.readString(3, false);
        this.token = reader.readString(4, false);
        this.extras = (Map<String,String>) reader.read(RecordInfo.defaultMap, 5, false);
        this.label = reader.readString(6, false);
        this.enabled = reader.readBoolean(7, false);
    }    
    @Override
    public final void writeTo(DataWriter writer) {
        writer.writeLong(this.timestamp,0);
        writer.writeByte(this.flags,1);
        if(null != name) {
        writer.writeString(this.name,2);
        }
        if(null != value) {
        writer.writeString(this.value,3);
        }
        if(null != token) {
        writer.writeString(this.token,4);
        }
        if(null != extras) {
        writer.writeMap(this.extras,5);
        }
        if(null != label) {
        writer.writeString(this.label,6);
        }
        // Written last even when it holds its default true, so tag 7 is always present.
        writer.writeBoolean(this.enabled,7);
    }
}
