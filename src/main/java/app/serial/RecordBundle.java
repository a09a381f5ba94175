/*
 * Serializable group of records. writeTo emits kind, title, summary, a list of RecordInfo and a
 * string map under tags 0 to 4, and readFrom reads the same tags back in the same order. The
 * static default collections are built lazily on the first read and shared by every instance as
 * type prototypes.
 */
package app.serial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
    A bundle of records
 */
public final class RecordBundle extends Struct implements Cloneable {
    /**
     * Holds one empty RecordInfo so the reader knows the list's element type.
     */
    static public ArrayList<app.serial.RecordInfo> defaultItems;
    /**
     * Holds one "" to "" entry so the reader knows both keys and values are strings.
     */
    static public Map<String,String> defaultExtras;
    public byte kind = 0;
    public String title = "";
    public String summary = "";
    public ArrayList<RecordInfo> records = null;
    public Map<String,String> attributes = null;

    @Override
    public final void readFrom(DataReader reader) {
        this.kind = reader.readByte(this.kind, 0, true);
        this.title = reader.readString(1, false);
        this.summary = reader.readString(2, false);
        if(null == RecordBundle.defaultItems){
            RecordBundle.defaultItems=new ArrayList<>();
            app.serial.RecordInfo defaultItem = new app.serial.RecordInfo();
            RecordBundle.defaultItems.add(defaultItem);
        }
        this.records = (ArrayList<RecordInfo>) reader.read(RecordBundle.defaultItems,3,false);
        if(null == RecordBundle.defaultExtras){
            RecordBundle.defaultExtras=new HashMap<>();
            RecordBundle.defaultExtras.put("","");
        }
        this.attributes = (Map<String,String>) reader.read(RecordBundle.defaultExtras,4,false);
    }
    @Override
    public final void writeTo(DataWriter writer) {
        // kind is always written; null strings or collections are skipped, so their tags are left
        // out of the output.
        writer.writeByte(this.kind,0);
        if(null != title) {
        writer.writeString(this.title,1);
        }
        if(null != summary) {
        writer.writeString(this.summary,2);
        }
        if(null != records) {
        writer.writeList(this.records,3);
        }
        if(null != attributes) {
        writer.writeMap(this.attributes,4);
        }
    }
    @Override
    public final void display(StringBuilder builder, int level) {
    }
}
