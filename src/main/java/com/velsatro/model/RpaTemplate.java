/*
 * Holds one RPA template's data and serves it through the FlowItem interface. Several overridden
 * getters read fields with unrelated names: getIconStatus returns run_count, getTagType returns
 * collect_num, getCreateTime returns origin_id and getExpireTime returns publish_time. Client-side
 * state lives beside that data: a Bitmap icon and an int that resolveTagType stores and
 * getPublicType reads back. setIconStatus treats its argument as a change to collect_num, so
 * getTagType reflects it. The Size and app-list setters return this for chaining.
 */
package com.velsatro.model;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.List;

public class RpaTemplate implements FlowItem {
    String author_name;
    long author_uid;
    private Bitmap bitmapIcon;
    int collect_num;
    int comment_count;
    public int executeCount;
    public int favourCount;
    int file_version;
    String icon;
    private int iconStatus;
    int iconType;
    public boolean isAuthor;
    private boolean isCollectionResult;
    int msg_version;
    private int label;
    List<String> keyWords;
    public String key_word;
    List<AppItem> openAppInfoList;
    private String open_app_info;
    long origin_id;
    String os;
    String rom;
    long parent_id;
    String phone_model;
    long process_id;
    float screen_density;
    private String screen_size;
    private String rpa_version;
    String rpa_desc;

    /**
     * These three flags start at 1 unless the loaded data gives another value.
     */
    int public_type = 1;
    int enable_fork = 1;
    int hide_step_pic = 1;
    String rpa_name;
    int rpa_status;
    int run_count;
    int step_count;
    long update_time;

    /**
     * A Size object kept apart from the screen_size text; setScreenSize writes it and getIconSize
     * reads it.
     */
    Size screenSize;

    public String undercarriage_reason;

    String statusInfo;
    long publish_time;
    long sourceAuthorId;
    String packageName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    String sourceAuthorName;

    /**
     * Returns the value last passed to resolveTagType, or 0 before any call.
     */
    @Override
    public int getPublicType() {
        return this.iconStatus;
    }

    /**
     * Stores level unchanged and returns it, so the caller gets its own argument back.
     */
    @Override
    public int resolveTagType(int level) {
        this.iconStatus = level;
        return level;
    }

    /**
     * True only when enable_fork is exactly 1, which is its starting value.
     */
    @Override
    public boolean isFeatured() {
        return this.enable_fork == 1;
    }

    public RpaTemplate setScreenSize(Size screenSize) {
        this.screenSize = screenSize;
        return this;
    }

    public String getOpenAppInfo() {
        return open_app_info;
    }

    @Override
    public int getTagType() {
        return collect_num;
    }

    @Override
    public int getIconStatus() {
        return run_count;
    }

    @Override
    public void setBitmapIcon(Bitmap bitmapIcon) {
        this.bitmapIcon = bitmapIcon;
    }

    /**
     * Adds the argument as a delta and floors at zero: with collect_num 3, -1 gives 2; with
     * collect_num 0, -1 gives max(0, -1) = 0.
     */
    @Override
    public void setIconStatus(int favored) {
        collect_num = Math.max(0, collect_num + favored);
    }

    @Override
    public int getPriority() {
        return label;
    }

    @Override
    public long getCreateTime() {
        return origin_id;
    }

    @Override
    public Bitmap getBitmapIcon() {
        return bitmapIcon;
    }

    @Override
    public String getDescription() {
        return rpa_desc;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public int getIconType() {
        return this.iconType;
    }

    @Override
    public long getId() {
        return process_id;
    }

    @Override
    public String getName() {
        return rpa_name;
    }

    @Override
    public int getStatus() {
        return rpa_status;
    }

    @Override
    public int getStepCount() {
        return step_count;
    }

    public long getUpdateTime() {
        return update_time;
    }

    @Override
    public List<AppItem> getAppInfoList() {
        return openAppInfoList;
    }

    public String getScreenSizeText() {
        return screen_size;
    }

    @Override
    public long getUpdateTime2() {
        return author_uid;
    }

    public long getSourceAuthorId() {
        return sourceAuthorId;
    }

    @Override
    public String getCoverUrl() {
        return os;
    }

    @Override
    public int getCategory() {
        return msg_version;
    }

    /**
     * Returns public_type, which starts at 1.
     */
    @Override
    public int getSortOrder() {
        return public_type;
    }

    public String getSourceAuthorName() {
        return sourceAuthorName;
    }

    @Override
    public int getType() {
        return file_version;
    }

    @Override
    public String getOwnerName() {
        return rpa_version;
    }

    @Override
    public String getTagText() {
        return author_name;
    }

    @Override
    public float getScore() {
        return screen_density;
    }

    @Override
    public String getSubtitle() {
        return phone_model;
    }

    @Override
    public long getPublishTime() {
        return parent_id;
    }

    public boolean isCollectionResult() {
        return isCollectionResult;
    }

    @Override
    public Size getIconSize() {
        return screenSize;
    }

    public void setCollectionResult(boolean collectionResult) {
        isCollectionResult = collectionResult;
    }

    @Override
    public long getExpireTime() {
        return publish_time;
    }

    public RpaTemplate setOpenAppInfoList(List<AppItem> items) {
        openAppInfoList = items;
        return this;
    }
}
