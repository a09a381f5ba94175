/*
 * Holds a parcelable snapshot of an Entry so it can be written into a Parcel and rebuilt from one.
 * copyOf reads each Entry getter into a public field, and the getters read those fields back, so a
 * field's name differs from the getter it serves. setParent turns any parent that is not a
 * VirtualEntry into one through copyOf, so a whole ancestor chain ends up parceled.
 */
package pcg.talkbackplus.skill.entry;

import android.os.Parcel;
import android.os.Parcelable;

import app.entry.Entry;

public class VirtualEntry implements Entry, Parcelable {

    public int type;
    /**
     * Backs getId; in the same way subtitle backs getScanId, text getPackageName, checked
     * isTracked, content getAwakeByName and priority getInstanceIdentify.
     */
    public String title;
    public String subtitle;
    public VirtualEntry parent;
    public String text;
    public boolean checked;
    public String eventId;

    public String content;

    public int priority;

    /**
     * The parent goes through setParent, which calls copyOf on it again, so the recursion stops at
     * the first null parent or at an ancestor that is already a VirtualEntry, which is kept by
     * reference.
     */
    public static VirtualEntry copyOf(Entry entry) {
        if (entry == null) {
            return null;
        }

        VirtualEntry virtualEntry = new VirtualEntry();
        virtualEntry.setTitle(entry.getId());
        virtualEntry.setSubtitle(entry.getScanId());
        virtualEntry.setEventId(entry.getEventId());
        virtualEntry.setChecked(entry.isTracked());
        virtualEntry.setType(entry.getType());
        virtualEntry.setText(entry.getPackageName());
        virtualEntry.setParent(entry.getParent());
        virtualEntry.setContent(entry.getAwakeByName());
        virtualEntry.setPriority(entry.getInstanceIdentify());
        return virtualEntry;
    }

    @Override
    public String getId() {
        return title;
    }

    public VirtualEntry setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String getPackageName() {
        return text;
    }

    public VirtualEntry setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    /**
     * Unlike the other setters this returns void, so it cannot be used in a setter chain.
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public int getInstanceIdentify() {
        return priority;
    }

    public VirtualEntry setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    @Override
    public boolean isTracked() {
        return checked;
    }

    public VirtualEntry setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public Entry getParent() {
        return parent;
    }

    public VirtualEntry setParent(Entry parent) {
        if (parent == null) {
            this.parent = null;
            return this;
        }

        // Parents that are not virtual entries are copied so they can be parceled
        if (parent instanceof VirtualEntry) {
            this.parent = (VirtualEntry) parent;
        } else {
            this.parent = copyOf(parent);
        }
        return this;
    }

    @Override
    public String getScanId() {
        return subtitle;
    }

    public VirtualEntry setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    @Override
    public String getAwakeByName() {
        return content;
    }

    public VirtualEntry setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public int getType() {
        return type;
    }

    public VirtualEntry setType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        // Writes the parent chain recursively; a null parent is written as a null marker that
        // readParcelable turns back into null.
        dest.writeParcelable(this.parent, flags);
        dest.writeString(this.text);
        // The flag is stored as byte 1 or 0 and read back as true for any nonzero byte.
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
        dest.writeString(this.eventId);
        dest.writeString(this.content);
        dest.writeInt(this.priority);
    }

    public VirtualEntry() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on
     * only one side shifts every later read.
     */
    public VirtualEntry(Parcel in) {
        this.type = in.readInt();
        this.title = in.readString();
        this.subtitle = in.readString();
        // Passes this class's loader so the nested parent, itself a VirtualEntry, can be found and
        // rebuilt through CREATOR.
        this.parent = in.readParcelable(VirtualEntry.class.getClassLoader());
        this.text = in.readString();
        this.checked = in.readByte() != 0;
        this.eventId = in.readString();
        this.content = in.readString();
        this.priority = in.readInt();
    }

    public static final Parcelable.Creator<VirtualEntry> CREATOR = new Parcelable.Creator<VirtualEntry>() {
        @Override
        public VirtualEntry createFromParcel(Parcel source) {
            return new VirtualEntry(source);
        }

        @Override
        public VirtualEntry[] newArray(int size) {
            return new VirtualEntry[size];
        }
    };
}
