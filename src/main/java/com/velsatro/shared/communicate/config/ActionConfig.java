/*
 * Holds the settings for an action: the action name, an IMU sampling frequency, the sensor types
 * to use and a priority. Each field has a plain getter and setter, and the class adds these to
 * whatever Config carries.
 */
package com.velsatro.shared.communicate.config;

import com.velsatro.shared.communicate.SensorType;

import java.util.List;

public class ActionConfig extends Config {
    private String action;
    private int imuSamplingFreq;
    private List<SensorType> sensorType;
    private int priority;

    public String getAction() {
        return action;
    }

    public int getImuSamplingFreq() {
        return imuSamplingFreq;
    }

    public int getPriority() {
        return priority;
    }

    public List<SensorType> getSensorType() {
        return sensorType;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setImuSamplingFreq(int imuSamplingFreq) {
        this.imuSamplingFreq = imuSamplingFreq;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getSensorType.
     */
    public void setSensorType(List<SensorType> sensorType) {
        this.sensorType = sensorType;
    }
}
