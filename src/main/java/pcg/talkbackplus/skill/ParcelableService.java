package pcg.talkbackplus.skill;

import android.os.Parcel;
import android.os.Parcelable;

import app.skill.AtomicService;

/**
 * A skill that can be handed to another screen in an Intent (the directive overlay passes the
 * chosen skill to the binding overlay). It writes the base skill's state; subclasses write theirs
 * after it and read it back in the same order.
 */
public abstract class ParcelableService extends AtomicService implements Parcelable {

  public ParcelableService() {
    super();
  }

  public ParcelableService(Parcel in) {
    super();
    this.eventId = in.readString();
    this.type = in.readInt();
    this.describe = in.readString();
    this.result = in.readString();
    this.extras = in.readBundle(getClass().getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(eventId);
    dest.writeInt(type);
    dest.writeString(describe);
    dest.writeString(result);
    dest.writeBundle(extras);
  }
}
