/*
 * Base for skills launched from an Entry. It keeps the entry, parcels it after the parent's data
 * as a VirtualEntry copy, and adds the entry's name and instance identity to tracking reports when
 * an entry is set.
 */
package pcg.talkbackplus.skill;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.entry.Entry;

import pcg.talkbackplus.skill.entry.VirtualEntry;

public abstract class EntryService extends ParcelableService {
  public String label;
  public Entry entry;

  public EntryService() {
    super();
  }

  public EntryService(Entry entry) {
    super();
    this.entry = entry;
  }

  public EntryService(Parcel parcelIn) {
    super(parcelIn);
    // Must mirror writeToParcel: the entry is read right after the superclass data, so subclass
    // fields follow it.
    this.entry = parcelIn.readParcelable(VirtualEntry.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(VirtualEntry.copyOf(entry), flags);
  }

  public Entry getEntry() {
    return entry;
  }

  public void setEntry(Entry entry) {
    this.entry = entry;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  @Override
  public String getEventId() {
    if (entry != null) {
      return entry.getEventId();
    }
    // Without an entry, a new random UUID is made on each call, so repeated calls give different
    // ids.
    return UUID.randomUUID().toString();
  }

  @Override
  public void reportTrack(Map<String, Object> params) {
    if (params == null) {
      params = new HashMap<>();
    }
    if (getEntry() != null) {
      params.put("entry", getEntry().getName());
      params.put("entry_identify", getEntry().getInstanceIdentify());
    }
    super.reportTrack(params);
  }
}
