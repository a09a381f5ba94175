/*
 * Parcelable holder of server endpoints and numbers: URL strings, a push server IP and port, and
 * integer tick and ratio values. CREATOR rebuilds instances through the Parcel constructor, which
 * reads fields in exactly the order writeToParcel writes them. The only constructor takes a
 * Parcel, so code cannot write new ServerConfig() without one. Most setters return this for
 * chaining, but setCHECK_TOKEN_RATIO, setPUSH_ALIVE_TICK and setSENSOR_URL return void, so a chain
 * must end at them.
 */
package com.velsatro.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsatro.ReflectModel;

@ReflectModel
public class ServerConfig implements Parcelable {
    String SERVER_URL;
    String PUSH_SERVER_IP;
    /**
     * Primitive ints read from the parcel, so a missing value arrives as whatever the parcel holds
     * at that position, not as null.
     */
    int PUSH_SERVER_PORT;
    int PUSH_ALIVE_TICK;
    int CHECK_TOKEN_RATIO;
    String REPORT_URL;
    String ATW_WS_URL;
    String SENSOR_URL;
    String LOG_BASE_URL;
    String AI_TOOLS_URL;

    /**
     * Order is two strings, three ints, then five strings. A new field must sit at the same
     * position here and in writeToParcel, or every later read takes the wrong value.
     */
    public ServerConfig(Parcel in) {
        SERVER_URL = in.readString();
        PUSH_SERVER_IP = in.readString();
        PUSH_SERVER_PORT = in.readInt();
        PUSH_ALIVE_TICK = in.readInt();
        CHECK_TOKEN_RATIO = in.readInt();
        REPORT_URL = in.readString();
        ATW_WS_URL = in.readString();
        SENSOR_URL = in.readString();
        LOG_BASE_URL = in.readString();
        AI_TOOLS_URL = in.readString();
    }

    public String getAI_TOOLS_URL() {
        return AI_TOOLS_URL;
    }

    public String getATW_WS_URL() {
        return ATW_WS_URL;
    }

    public int getCHECK_TOKEN_RATIO() {
        return CHECK_TOKEN_RATIO;
    }

    public String getLOG_BASE_URL() {
        return LOG_BASE_URL;
    }

    public int getPUSH_ALIVE_TICK() {
        return PUSH_ALIVE_TICK;
    }

    public String getPUSH_SERVER_IP() {
        return PUSH_SERVER_IP;
    }

    public int getPUSH_SERVER_PORT() {
        return PUSH_SERVER_PORT;
    }

    public String getREPORT_URL() {
        return REPORT_URL;
    }

    public String getSENSOR_URL() {
        return SENSOR_URL;
    }

    public String getSERVER_URL() {
        return SERVER_URL;
    }

    public ServerConfig setAI_TOOLS_URL(String AI_TOOLS_URL) {
        this.AI_TOOLS_URL = AI_TOOLS_URL;
        return this;
    }

    public ServerConfig setATW_WS_URL(String ATW_WS_URL) {
        this.ATW_WS_URL = ATW_WS_URL;
        return this;
    }

    /**
     * Returns void, unlike the chaining setters, so it cannot be followed by another setter in one
     * expression.
     */
    public void setCHECK_TOKEN_RATIO(int CHECK_TOKEN_RATIO) {
        this.CHECK_TOKEN_RATIO = CHECK_TOKEN_RATIO;
    }

    public ServerConfig setLOG_BASE_URL(String LOG_BASE_URL) {
        this.LOG_BASE_URL = LOG_BASE_URL;
        return this;
    }

    /**
     * Also returns void, so a setter chain has to end here.
     */
    public void setPUSH_ALIVE_TICK(int PUSH_ALIVE_TICK) {
        this.PUSH_ALIVE_TICK = PUSH_ALIVE_TICK;
    }

    public ServerConfig setPUSH_SERVER_IP(String PUSH_SERVER_IP) {
        this.PUSH_SERVER_IP = PUSH_SERVER_IP;
        return this;
    }

    public ServerConfig setPUSH_SERVER_PORT(int PUSH_SERVER_PORT) {
        this.PUSH_SERVER_PORT = PUSH_SERVER_PORT;
        return this;
    }

    public ServerConfig setREPORT_URL(String REPORT_URL) {
        this.REPORT_URL = REPORT_URL;
        return this;
    }

    /**
     * Another void setter; call it as a separate statement.
     */
    public void setSENSOR_URL(String SENSOR_URL) {
        this.SENSOR_URL = SENSOR_URL;
    }

    public ServerConfig setSERVER_URL(String SERVER_URL) {
        this.SERVER_URL = SERVER_URL;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in step with the Parcel constructor: SERVER_URL and PUSH_SERVER_IP, then port,
     * tick and ratio, then the five remaining URLs. writeString accepts null, so unset URLs come
     * back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(SERVER_URL);
        dest.writeString(PUSH_SERVER_IP);
        dest.writeInt(PUSH_SERVER_PORT);
        dest.writeInt(PUSH_ALIVE_TICK);
        dest.writeInt(CHECK_TOKEN_RATIO);
        dest.writeString(REPORT_URL);
        dest.writeString(ATW_WS_URL);
        dest.writeString(SENSOR_URL);
        dest.writeString(LOG_BASE_URL);
        dest.writeString(AI_TOOLS_URL);
    }

    /**
     * Android uses this to recreate instances from a parcel; newArray only allocates an empty
     * array of the given size.
     */
    public static final Creator<ServerConfig> CREATOR = new Creator<ServerConfig>(){
        @Override
        public ServerConfig createFromParcel(Parcel in) {
            return new ServerConfig(in);
        }

        @Override
        public ServerConfig[] newArray(int size) {
            return new ServerConfig[size];
        }
    };
}
