/*
 * Per-user app stats; only run_count and collect_num are readable, through getRunCount and
 * getCollectNum.
 */
package com.velsatro.model;

public class AppUsageStat {
    private long userId;
    private String name;
    private int run_count;
    private int collect_num;

    public int getRunCount() {
        return run_count;
    }

    public int getCollectNum() {
        return collect_num;
    }
}
