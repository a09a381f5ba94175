/*
 * Contract for a flow item that exposes metadata, status, tag and icon data. It also declares the
 * int codes those getters use and a nested StatusTexts helper that turns status and tag codes into
 * display text. Implementations supply the values, while StatusTexts reads only the constants
 * declared here. A new code therefore has to be added both as a constant and to the matching
 * switch before it gets any text.
 */
package com.velsatro.model;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.List;

public interface FlowItem extends IconSource {
    int PUBLIC_TYPE_PRIVATE = 0;
    int PUBLIC_TYPE_OPEN = 1;

    int STATUS_SUBMIT = 1; // 提交审核
    int STATUS_PUBLISH = 2; // 审核通过
    int STATUS_INVALID = 3; // 已失效
    int STATUS_REJECT = 4; // 审核被驳回
    int STATUS_OFF = 5; // 下架
    int STATUS_DELETE = 6; // 删除
    int STATUS_CANCEL = 7; // 取消

    int TAG_TYPE_NONE = 0;
    int TAG_TYPE_OFFICIAL = 1;
    int TAG_TYPE_RECOMMEND = 2;

    int ICON_STATUS_UNKNOWN = 0;
    int ICON_STATUS_EXIST = 1;
    int ICON_STATUS_NOT_EXIST = 2;

    long getId();
    String getName();
    Size getIconSize();
    String getCoverUrl();
    int getStepCount();
    String getDescription();
    String getSubtitle();
    String getOwnerName();
    boolean isFeatured();
    int getCategory();
    float getScore();
    long getCreateTime();
    long getUpdateTime2();
    int getStatus();
    int getSortOrder();
    List<AppItem> getAppInfoList();
    long getPublishTime();
    long getExpireTime();
    int getType();
    int getTagType();
    String getTagText();
    int getPriority();
    int getPublicType();
    int getIconStatus();
    void setIconStatus(int iconStatus);
    void setBitmapIcon(Bitmap bitmapIcon);
    Bitmap getBitmapIcon();

    /**
     * A class nested in an interface is implicitly public and static, so callers use
     * FlowItem.StatusTexts without any instance.
     */
    class StatusTexts{
        /**
         * Maps a status code to text and leaves the empty string for any unmatched code.
         * STATUS_PUBLISH has no case here, so a published flow yields "", as do 0 and 8.
         */
        static public String describeFlowStatus(int flowStatus){
            String statusTxt = "";
            switch (flowStatus) {
                case STATUS_CANCEL:
                    statusTxt = "流程已取消";
                    break;
                case STATUS_DELETE:
                    statusTxt = "流程已删除";
                    break;
                case STATUS_REJECT:
                    statusTxt = "流程未通过审核";
                    break;
                case STATUS_OFF:
                    statusTxt = "流程已下架";
                    break;
                case STATUS_INVALID:
                    statusTxt = "流程不存在";
                    break;
                case STATUS_SUBMIT:
                    statusTxt = "流程审核中";
                    break;
            }
            return statusTxt;
        }
        /**
         * Like describeFlowStatus, but it covers all seven status codes, including STATUS_PUBLISH,
         * with shorter labels; any other value, such as 0, gives "".
         */
        public static String describeSubmitStatus(int submitStatus) {
            String statusTxt = "";
            switch (submitStatus) {
                case STATUS_SUBMIT:
                    statusTxt = "审核中";
                    break;
                case STATUS_PUBLISH:
                    statusTxt = "已发布";
                    break;
                case STATUS_REJECT:
                    statusTxt = "未通过";
                    break;
                case STATUS_INVALID:
                    statusTxt = "已失效";
                    break;
                case STATUS_OFF:
                    statusTxt = "已下架";
                    break;
                case STATUS_DELETE:
                    statusTxt = "已删除";
                    break;
                case STATUS_CANCEL:
                    statusTxt = "已取消";
                    break;
            }
            return statusTxt;
        }
        /**
         * TAG_TYPE_NONE and any unknown value fall through to the empty string; only OFFICIAL and
         * RECOMMEND produce text.
         */
        static public String describeTagType(int tagType){
            String tagText = "";
            switch (tagType){
                case TAG_TYPE_OFFICIAL:
                    tagText = "官方";
                    break;
                case TAG_TYPE_RECOMMEND:
                    tagText = "优选";
                    break;
            }
            return tagText;
        }
    }

    /**
     * Implementations derive a tag type from the given type value; the mapping is left entirely to
     * them.
     */
    int resolveTagType(int type);
}
