/*
 * Read access to a robot's sticky time, last-use time and sticky flag.
 */
package com.velsatro.db.model;

public interface RobotUseData2 {
    long getStickyTime();

    long getLastUseTime();

    boolean isNeedSticky();
}
