/*
 * Public-field snapshot of a device: screen size and density, version and OS strings, phone model,
 * a step count and the list of opened apps.
 */
package com.velsatro.model;

import java.util.List;

public class DeviceReport {
    public ScreenSize screenSize = new ScreenSize();
    public double screenDensity;
    public String rpaVersion;
    public String os;
    public String rom;
    public String ui;
    public String phoneModel;
    public int stepCount;
    public List<OpenAppInfo> openAppInfoList;

    /**
     * Non-static inner class, so an instance needs an enclosing DeviceReport, as in report.new
     * OpenAppInfo().
     */
    public class OpenAppInfo {
        public String packageName;
        public String label;
        public String version;
    }

    public class ScreenSize {
        public int width;
        public int height;
    }
}
