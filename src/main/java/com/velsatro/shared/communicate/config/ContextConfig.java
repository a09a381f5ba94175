/*
 * Holds the settings for a context: the context name, an IMU sampling frequency, the sensor types
 * to use and a priority. Each field has a plain getter and setter, and the class adds these to
 * whatever Config carries.
 */
package com.velsatro.shared.communicate.config;

import com.velsatro.shared.communicate.SensorType;

import java.util.List;

public class ContextConfig extends Config {
    private String context;
    private int imuSamplingFreq;
    private List<SensorType> sensorType;
    private int priority;

    public String getContext() {
        return context;
    }

    public int getImuSamplingFreq() {
        return imuSamplingFreq;
    }

    public List<SensorType> getSensorType() {
        return sensorType;
    }

    public int getPriority() {
        return priority;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setImuSamplingFreq(int imuSamplingFreq) {
        this.imuSamplingFreq = imuSamplingFreq;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getSensorType.
     */
    public void setSensorType(List<SensorType> sensorType) {
        this.sensorType = sensorType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
