/*
 * Holds one stroke of a gesture as path text with a start time and a duration, fields that Gson
 * maps by name. The class only stores them and does not parse or check the path.
 */
package com.velsatro.rpa.model;

import com.google.gson.annotations.Expose;

public class GestureStrokeConfig {
    @Expose
    private String pathData;
    @Expose
    private long startTime;
    @Expose
    private long duration;

    public long getDuration() {
        return duration;
    }

    public String getPathData() {
        return pathData;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPathData(String pathData) {
        this.pathData = pathData;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
