/*
 * Parcelable calendar event whose type string chooses which typed field holds the formatted time:
 * a Time for timedelta, a string list for timespan, and one string for timestamp or daystamp. The
 * same value is also kept as a Gson JsonElement in formated. buildFormated derives formated from
 * the typed field and parseFormated does the reverse, each only when valid is true and type is
 * non-null. formated is never parceled; the Parcel constructor rebuilds it through buildFormated.
 * copy() round-trips the object through a Parcel to get a separate instance.
 */
package com.velsatro.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class CalendarInfo implements Parcelable {
    public static final int FEEDBACK_TYPE_INVALID = 1;
    public static final int FEEDBACK_TYPE_NO_ENTER = 2;
    public static final int FEEDBACK_TYPE_CANCEL = 3;
    public static final int FEEDBACK_TYPE_TO_SYSTEM = 4;
    public static final int FEEDBACK_TYPE_ADD = 5;
    /**
     * Values matched in the buildFormated and parseFormated switches; any other type leaves both
     * formated and the typed fields unchanged.
     */
    public static final String TYPE_TIME_DELTA = "timedelta";
    public static final String TYPE_TIME_SPAN = "timespan";
    public static final String TYPE_TIMESTAMP = "timestamp";
    public static final String TYPE_DAY_STAMP = "daystamp";
    /**
     * Used by copy() and by Android to rebuild instances through the Parcel constructor.
     */
    public static final Creator<CalendarInfo> CREATOR = new Creator<CalendarInfo>(){
        @Override
        public CalendarInfo createFromParcel(Parcel in){
            return new CalendarInfo(in);
        }
        @Override
        public CalendarInfo[] newArray(int size){
            return new CalendarInfo[size];
        }
    };
    private long requestTime;
    private String uuid;
    private List<String> original;
    private String subject;
    /**
     * Within this class only the Parcel constructor assigns it. While it is false, buildFormated
     * and parseFormated return at once.
     */
    private boolean valid;
    private String type;
    private String address;
    // for TYPE_TIME_DELTA
    private Time formatedTime;
    // for TYPE_TIME_SPAN
    private List<String> formatedList;
    // for TYPE_TIMESTAMP
    // for TYPE_DAY_STAMP
    private String formatedStr;
    private String repeat;
    private Time advance;
    private Time period;
    private String rawText;

    /**
     * Not written to the parcel; rebuilt from the typed fields after reading.
     */
    private JsonElement formated;

    public String dialog_people;

    public CalendarInfo() {
        requestTime = 0;
        this.valid = false;
    }

    /**
     * Reads in exactly the order writeToParcel writes, starting original, subject, type,
     * formatedStr; moving one read shifts every later field. buildFormated comes last because it
     * needs valid, type and the typed fields already read.
     */
    public CalendarInfo(Parcel in) {
        original = in.createStringArrayList();
        subject = in.readString();
        type = in.readString();
        formatedStr = in.readString();
        formatedList = in.createStringArrayList();
        formatedTime = in.readParcelable(Time.class.getClassLoader());
        advance = in.readParcelable(Time.class.getClassLoader());
        repeat = in.readString();
        period = in.readParcelable(Time.class.getClassLoader());
        valid = in.readByte() != 0;
        address = in.readString();
        uuid = in.readString();
        rawText = in.readString();
        requestTime = in.readLong();
        dialog_people = in.readString();

        buildFormated();
    }

    /**
     * Picks the source field by type. For example, type "timespan" with formatedList ["a","b"]
     * sets formated to the JSON array ["a","b"], and a null source field sets formated to null. A
     * Gson exception is swallowed and leaves the previous formated.
     */
    public final void buildFormated() {
        if (!valid) {
            return ;
        }
        if (type == null) {
            return ;
        }
        Gson gson = new Gson();
        try {
            switch (type) {
                case CalendarInfo.TYPE_TIME_DELTA:
                    formated = formatedTime != null ? gson.toJsonTree(formatedTime) : null;
                    break;
                case CalendarInfo.TYPE_TIME_SPAN:
                    formated = formatedList != null
                            ? gson.toJsonTree(formatedList, new TypeToken<List<String>>(){}.getType()) : null;
                    break;
                case CalendarInfo.TYPE_TIMESTAMP:
                case CalendarInfo.TYPE_DAY_STAMP:
                    formated = formatedStr != null ? gson.toJsonTree(formatedStr) : null;
                    break;
                default:
                    break;
            }
        } catch (Exception e){

        }
    }

    /**
     * Rewinding to position 0 is needed because writing leaves the position at the end, where
     * reading would find nothing. recycle returns the parcel to the pool once the copy is built.
     */
    public CalendarInfo copy() {
        Parcel parcel = Parcel.obtain();
        this.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CalendarInfo item = CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return item;
    }

    /**
     * Date-time parts as plain ints, with second as a nullable Integer so an absent second
     * survives parceling. Only day, minute, month and year have setters here.
     */
    public static class Time implements Parcelable{
        public static final Creator<Time> CREATOR = new Creator<Time>() {
            @Override
            public Time createFromParcel(Parcel in) {
                return new Time(in);
            }

            @Override
            public Time[] newArray(int size) {
                return new Time[size];
            }
        };

        private int year;
        private int month;
        private int day;
        private int hour;
        private int minute;
        private Integer second;

        public int getDay() {
            return day;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        public int getMonth() {
            return month;
        }

        public Integer getSecond() {
            return second;
        }

        public int getYear() {
            return year;
        }

        public Time setDay(int day) {
            this.day = day;
            return this;
        }

        public Time setMinute(int minute) {
            this.minute = minute;
            return this;
        }

        public Time setMonth(int month) {
            this.month = month;
            return this;
        }

        public Time setYear(int year) {
            this.year = year;
            return this;
        }

        public Time(){

        }

        /**
         * Must mirror writeToParcel's order: year, month, day, hour, minute, then second.
         */
        public Time(Parcel in) {
            year = in.readInt();
            month = in.readInt();
            day = in.readInt();
            hour = in.readInt();
            minute = in.readInt();
            second = (Integer) in.readValue(Integer.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.year);
            parcel.writeInt(this.month);
            parcel.writeInt(this.day);
            parcel.writeInt(this.hour);
            parcel.writeInt(this.minute);
            // writeValue records null distinctly, so readValue restores a null second rather than
            // 0.
            parcel.writeValue(this.second);
        }
    }

    public CalendarInfo setAddress(String address) {
        this.address = address;
        return this;
    }

    public CalendarInfo setAdvance(Time advance) {
        this.advance = advance;
        return this;
    }

    /**
     * Sets only the JSON form; call parseFormated to refresh the typed fields from it.
     */
    public CalendarInfo setFormated(JsonElement formated) {
        this.formated = formated;
        return this;
    }

    /**
     * Leaves formated unchanged; call buildFormated to bring it in line.
     */
    public CalendarInfo setFormatedList(List<String> formatedList) {
        this.formatedList = formatedList;
        return this;
    }

    public CalendarInfo setPeriod(Time period) {
        this.period = period;
        return this;
    }

    public CalendarInfo setRawText(String rawText) {
        this.rawText = rawText;
        return this;
    }

    public CalendarInfo setRepeat(String repeat) {
        this.repeat = repeat;
        return this;
    }

    public CalendarInfo setRequestTime(long requestTime) {
        this.requestTime = requestTime;
        return this;
    }

    public CalendarInfo setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public CalendarInfo setType(String type) {
        this.type = type;
        return this;
    }

    public CalendarInfo setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Fills the typed field for the current type from formated. A mismatched JSON shape nulls the
     * field: for type "timespan", formated ["a","b"] gives formatedList [a,b], but a JSON object
     * gives null. Returns early when formated is null, and a Gson exception is swallowed.
     */
    public void parseFormated() {
        if (!valid) {
            return ;
        }
        if (formated == null) {
            return ;
        }
        if (type == null) {
            return ;
        }
        Gson gson = new Gson();
        try {
            switch (type) {
                case CalendarInfo.TYPE_TIME_DELTA:
                    formatedTime = formated.isJsonObject() ? gson.fromJson(formated, Time.class) : null;
                    break;
                case CalendarInfo.TYPE_TIME_SPAN:
                    formatedList = formated.isJsonArray() ?
                            gson.fromJson(formated, new TypeToken<List<String>>(){}.getType()) : null;
                    break;
                case CalendarInfo.TYPE_TIMESTAMP:
                case CalendarInfo.TYPE_DAY_STAMP:
                    // getAsString turns any primitive into text, so the number 5 becomes "5".
                    formatedStr = formated.isJsonPrimitive() ? formated.getAsString() : null;
                    break;
                default:
                    break;
            }
        } catch (Exception e){

        }
    }

    public String getAddress() {
        return address;
    }

    public Time getAdvance() {
        return advance;
    }

    public JsonElement getFormated() {
        return formated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<String> getFormatedList() {
        return formatedList;
    }

    public String getFormatedStr() {
        return formatedStr;
    }

    public Time getFormatedTime() {
        return formatedTime;
    }

    public Time getPeriod() {
        return period;
    }

    public String getRawText() {
        return rawText;
    }

    public String getRepeat() {
        return repeat;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public String getSubject() {
        return subject;
    }

    public String getType2() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * The field order here is the contract the Parcel constructor reads back. formated is omitted
     * on purpose and rebuilt on read.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(this.original);
        parcel.writeString(this.subject);
        parcel.writeString(this.type);
        parcel.writeString(this.formatedStr);
        parcel.writeStringList(this.formatedList);
        // writeParcelable accepts null, and readParcelable then returns null for that slot.
        parcel.writeParcelable(this.formatedTime, i);
        parcel.writeParcelable(this.advance, i);
        parcel.writeString(this.repeat);
        parcel.writeParcelable(this.period, i);
        parcel.writeByte((byte) (this.valid ? 1 : 0));
        parcel.writeString(this.address);
        parcel.writeString(this.uuid);
        parcel.writeString(this.rawText);
        parcel.writeLong(this.requestTime);
        parcel.writeString(this.dialog_people);
    }

}
