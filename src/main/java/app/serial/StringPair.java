/*
 * Pair of strings serialized under tags 0 and 1: writeTo always writes both fields, and readFrom
 * reads them back in that order, passing true for each.
 */
package app.serial;

public final class StringPair extends Struct implements Cloneable {
    // tag 0
    public String first = "";
    // tag 1
    public String second = "";
    @Override
    public final void display(StringBuilder builder, int level) {

    }
    @Override
    public final void readFrom(DataReader reader) {
        this.first = reader.readString(0, true);
        this.second = reader.readString(1, true);
    }
    @Override
    public final void writeTo(DataWriter writer) {
        writer.writeString(this.first, 0);
        writer.writeString(this.second, 1);
    }    

}
