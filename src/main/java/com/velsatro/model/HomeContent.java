/*
 * Bundle of five public lists named homepage, nickname, special, fsad and popout, each typed by
 * its record class.
 */
package com.velsatro.model;

import java.util.List;

public class HomeContent {
    public List<HomepageItem> homepage;
    public List<AppEntry> nickname;
    public List<SkillRecord> special;
    public List<RunRecord> fsad;
    public List<AppPathRecord> popout;
}
