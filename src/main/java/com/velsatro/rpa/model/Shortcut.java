/*
 * Turns a stored ShortcutBase into a runnable Shortcut and decides whether that shortcut can be
 * launched straight from a schema without accessibility automation. createShortcut copies the
 * common fields, then decodes the base's shortcut data with Gson according to its type code: a
 * schema URL, a list of page records, a mix config with graph and variates, or an alarm/timer
 * intent action. canPerformWithoutAccessibility and performWithoutAccessibility apply the same
 * record-selection rules, so a change to one must be mirrored in the other. Every instance field
 * carries @Expose, so a Gson that excludes unannotated fields, such as the one in ShortcutLog,
 * still writes all of them.
 */
package com.velsatro.rpa.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.velsatro.rpa.variate.Variate;

import java.util.List;

import util.ListUtils;

public class Shortcut {

    private static final String TAG = "Shortcut";
    /**
     * Type codes compared against ShortcutBase.getShortcutType(). createShortcut decodes data only
     * for schema, accessibility, selector, mix and alarm-clock types, and other codes keep just
     * the common fields. TYPE_MIX is 512, outside the 1–14 run, so a range check over the others
     * would not cover it.
     */
    public static final int TYPE_SCHEMA = 1;
    public static final int TYPE_ACCESSIBILITY = 2;
    public static final int TYPE_CONTROLLER = 3;
    public static final int TYPE_APP_HOME = 4;
    public static final int TYPE_CURRENT_PAGE = 5;
    public static final int TYPE_TUTORIAL_SCHEMA = 6;
    public static final int TYPE_PHONE_HOME = 7;
    public static final int TYPE_SELECTOR = 8;
    public static final int TYPE_TEXT = 9;
    public static final int TYPE_OFFLINE_WEB_VIEW = 10;
    public static final int TYPE_MIX_SUB = 11; //(MIX子任务)
    public static final int TYPE_MIX = 512; //(Graph组合任务)
    public static final int TYPE_TURN_ON_FLASHLIGHT = 12;  // 打开手电筒
    public static final int TYPE_TURN_OFF_FLASHLIGHT = 13; // 关闭手电筒
    public static final int TYPE_TURN_ON_ALARM_CLOCK = 14; // 打开闹钟或者计时器

    /**
     * Page records decoded from the shortcut data for accessibility, selector and mix types; for
     * mix, graph nodes point into this list by data id or by index. It stays null for other types.
     */
    @Expose
    private List<ShortcutPageRecord> recordList;

    @Expose
    private int id;
    // 服务Id
    @Expose
    private String serviceId;
    @Expose
    private int serviceType;
    @Expose
    private AccessibilityNodeInfo node;
    @Expose
    private String contentDescription;
    @Expose
    private String schema;
    @Expose
    private String url;
    @Expose
    private String packageName;
    @Expose
    private String appLabel;
    @Expose
    private String activityName;
    @Expose
    private String actionName;
    @Expose
    private String nodeText;
    /**
     * Running failure count, changed through resetFailTime and increaseFailTime, which both return
     * the new value.
     */
    @Expose
    private int failTime;
    @Expose
    private String workDirPath;
    @Expose
    private String ver;
    @Expose
    private String startPackageName;
    @Expose
    private String startActivityName;
    @Expose
    private int type;
    @Expose
    private String scriptContent;
    @Expose
    private int useCount;
    @Expose
    private int weight;
    @Expose
    private boolean appDefault;
    @Expose
    private boolean needBackAppHomeFirst;
    @Expose
    private String shortcutClassName;
    @Expose
    private boolean mAutoSkip;
    /**
     * The only field with a non-default initial value, so a new instance shows click feedback
     * unless it is turned off.
     */
    @Expose
    private boolean mShowClickFeedback = true;

    /**
     * Graph of GNode steps for mix shortcuts, null unless set from a parsed mix config. A single
     * node lets the shortcut run directly when it points to a schema record; more than one node
     * blocks that path.
     */
    @Expose
    private List<GNode> mGraph;

    // for mix variate
    @Expose
    private List<Variate> mVariateList;

    /**
     * Returns null when base is null or when a mix shortcut's data cannot be decoded, so callers
     * must check for null. The runtime class name of base is kept in shortcutClassName, and the
     * type branches below fill only schema, recordList, graph, variateList or the action and node
     * text.
     */
    public static Shortcut createShortcut(ShortcutBase base) {
        if (base == null) {
            return null;
        }
        Shortcut shortcut = new Shortcut();
        shortcut.setId(base.getShortcutId());

        shortcut.setType(base.getShortcutType());
        shortcut.setAppDefault(base.isAppDefault());
        shortcut.setPackageName(base.getPackageName());
        shortcut.setAppLabel(base.getAppName());
        shortcut.setWeight(base.getWeight());
        shortcut.setNeedBackAppHomeFirst(base.needBackAppHomeFirst());
        shortcut.setShortcutClassName(base.getClass().getName());

        shortcut.setAutoSkip(base.isAutoSkip());

        shortcut.setServiceId(base.getServiceId());
        shortcut.setServiceType(base.getServiceType());
        if (base.getShortcutType() == Shortcut.TYPE_SCHEMA) {
            shortcut.setSchema(parseSchema(base.getShortcutData()));
        } else if (base.getShortcutType() == Shortcut.TYPE_ACCESSIBILITY || base.getShortcutType() == Shortcut.TYPE_SELECTOR) {
            shortcut.setRecordList(parseRecordList(base.getShortcutData()));
        } else if (base.getShortcutType() == Shortcut.TYPE_MIX) {
            // Any exception drops the whole shortcut by returning null, including the
            // NullPointerException thrown when empty data makes the parsed config null.
            try {
                MixShortcutConfig mixShortcutConfig = parseMixShortcut(base.getShortcutData());
                shortcut.setRecordList(mixShortcutConfig.getPageRecordList());
                shortcut.setGraph(mixShortcutConfig.getGraph());
            } catch (Exception e) {
                return null;
            }
            // Variates are optional: a parse failure is ignored, variateList stays null and the
            // shortcut is still returned.
            try {
                shortcut.setVariateList(parseVariateList(base.getVariateData()));
            } catch (Exception e) {
                // do nothing
            }
        } else if(base.getShortcutType() == Shortcut.TYPE_TURN_ON_ALARM_CLOCK) {
            // Only data equal to the literal "计时" selects the timer screen with empty node text.
            // Any other value, null or empty included, selects the alarms screen and keeps the
            // data, possibly null, as node text. Both actions are the standard Android alarm-clock
            // intent actions.
            if(!TextUtils.isEmpty(base.getShortcutData()) && base.getShortcutData().equals("计时"))
            {
                shortcut.setActionName("android.intent.action.SHOW_TIMERS");
                shortcut.setNodeText("");
            }
            else
            {
                shortcut.setActionName("android.intent.action.SHOW_ALARMS");
                shortcut.setNodeText(base.getShortcutData());
            }
        }
        // Set after the branches so every shortcut type carries the description.
        shortcut.setContentDescription(base.getContentDescription());
        return shortcut;
    }


    /**
     * Gson returns null for null or empty text and throws on malformed JSON; createShortcut's
     * catch handles both.
     */
    public static MixShortcutConfig parseMixShortcut(String text) {
        Gson gson = new Gson();
        return gson.fromJson(text, MixShortcutConfig.class);
    }


    /**
     * Maps one of the five POSITION_ constants to its display label, e.g. "TOP_EDGE" gives "上边缘".
     * Null and any unmatched value give an empty string rather than null.
     */
    public static String parsePositionToText(String position) {
        if (position == null) {
            return "";
        }
        String result = "";
        switch (position) {
            case POSITION_LEFT_EDGE:
                result = "左边缘";
                break;
            case POSITION_TOP_EDGE:
                result = "上边缘";
                break;
            case POSITION_RIGHT_EDGE:
                result = "右边缘";
                break;
            case POSITION_BOTTOM_EDGE:
                result = "下边缘";
                break;
            case POSITION_CENTER_BAN:
                result = "屏幕中间";
                break;
        }
        return result;
    }

    /**
     * The anonymous TypeToken subclass keeps the generic element type, so Gson builds
     * ShortcutPageRecord objects instead of maps. Null or empty text yields null.
     */
    public static List<ShortcutPageRecord> parseRecordList(String recordListStr) {
        Gson gson = new Gson();
        return gson.fromJson(recordListStr,new TypeToken<List<ShortcutPageRecord>>(){}.getType());
    }

    public static String parseSchema(String action) {
        Gson gson = new Gson();
        try {
            JsonObject jsonObject = gson.fromJson(action, JsonObject.class);
            String url = jsonObject.get("url").getAsString();
            return url;
        } catch (Exception e) {
            return action;
        }
    }

    /**
     * Null input returns null up front; malformed JSON still throws, which createShortcut catches.
     */
    public static List<Variate> parseVariateList(String variateData) {
        if (variateData == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(variateData,new TypeToken<List<Variate>>(){}.getType());
    }


    /**
     * True for a plain schema shortcut. For mix or selector shortcuts with at least one record,
     * one record is chosen, and the result is true only if it is a schema record. With a graph,
     * there must be exactly one node, resolved by data id or index; without one, the list must
     * hold exactly one record. E.g. one node with dataId 0 and dataIndex 2 over a two-record list
     * throws IndexOutOfBoundsException, which is swallowed, so record stays null and the result is
     * false.
     */
    public boolean canPerformWithoutAccessibility() {
        if (getType() == TYPE_SCHEMA) {
            return true;
        } else if ((getType() == TYPE_MIX || getType() == TYPE_SELECTOR)
                && recordList != null && recordList.size() != 0) { // graph
            ShortcutPageRecord record = null;
            // 判断是否是多线条, 如果是多线条则无法直接执行
            if (getGraph() != null && getGraph().size() > 0) {
                if (getGraph().size() > 1) { // 多分支无法直接执行
                    return false;
                }

                try {
                    long dataId = getGraph().get(0).getDataId();
                    // A positive data id means lookup by id; zero or negative falls back to the
                    // node's position index into recordList.
                    if (dataId > 0) {
                        record = MixShortcutConfig.getShortcutPageRecordById(recordList, dataId);
                    } else {
                        int index = getGraph().get(0).getDataIndex();
                        record = recordList.get(index);
                    }

                } catch (Exception ignore) {
                }
            } else { // list
                if (recordList.size() == 1) {
                    record = recordList.get(0);
                }
            }

            if (record != null && record.getShortcutType() == Shortcut.TYPE_SCHEMA) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches through ListUtils.launchSchema when canPerformWithoutAccessibility allows it,
     * repeating the same record selection to pick the schema and package. A schema shortcut uses
     * its own fields; for mix or selector, the chosen record's schema and package replace them.
     * Returns true only after a launch with a non-empty schema; any exception thrown here makes it
     * return false.
     */
    public boolean performWithoutAccessibility(Context context) {
        if (canPerformWithoutAccessibility()) {
            try {
                String schema = getSchema();
                String pkgName = getPackageName();

                if ((getType() == TYPE_MIX || getType() == TYPE_SELECTOR)
                        && recordList != null && recordList.size() != 0) {
                    ShortcutPageRecord record = null;
                    // 判断是否是多线条, 如果是多线条则无法直接执行
                    if (getGraph() != null && getGraph().size() > 0) {
                        if (getGraph().size() > 1) { // 多分支无法直接执行
                            return false;
                        }

                        long dataId = getGraph().get(0).getDataId();
                        if (dataId > 0) {
                            record = MixShortcutConfig.getShortcutPageRecordById(recordList, dataId);
                        } else {
                            int index = getGraph().get(0).getDataIndex();
                            record = recordList.get(index);
                        }
                    } else { // list
                        if (recordList.size() == 1) {
                            record = recordList.get(0);
                        }
                    }

                    if (record != null && record.getShortcutType() == Shortcut.TYPE_SCHEMA) {
                        schema = record.getSchema();
                        pkgName = record.getPackageName();
                    }
                }

                // A null or empty schema returns false even when the checks above passed, e.g. a
                // TYPE_SCHEMA shortcut whose schema was never set.
                if (!TextUtils.isEmpty(schema)) {
                    ListUtils.launchSchema(context, schema, pkgName);
                    return true;
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return false;
    }

    /**
     * Both counter methods return the updated value.
     */
    public int resetFailTime() {
        failTime = 0;
        return failTime;
    }

    public int increaseFailTime() {
        failTime++;
        return failTime;
    }

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    /**
     * String keys decoded by parsePositionToText. As compile-time constants they can serve as
     * switch labels even though they are declared after that method.
     */
    public static final String POSITION_RIGHT_EDGE = "RIGHT_EDGE";
    public static final String POSITION_TOP_EDGE = "TOP_EDGE";
    public static final String POSITION_LEFT_EDGE = "LEFT_EDGE";
    public static final String POSITION_BOTTOM_EDGE = "BOTTOM_EDGE";
    public static final String POSITION_CENTER_BAN = "CENTER_BAN";

    public Shortcut() {
    }

    public AccessibilityNodeInfo getNode() {
        return node;
    }

    public void setNode(AccessibilityNodeInfo node) {
        this.node = node;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public int getFailTime() {
        return failTime;
    }

    public void setFailTime(int failTime) {
        this.failTime = failTime;
    }

    public String getStartPackageName() {
        return startPackageName;
    }

    public void setStartPackageName(String startPackageName) {
        this.startPackageName = startPackageName;
    }

    public String getStartActivityName() {
        return startActivityName;
    }

    public void setStartActivityName(String startActivityName) {
        this.startActivityName = startActivityName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getScriptContent() {
        return scriptContent;
    }

    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public List<ShortcutPageRecord> getRecordList() {
        return recordList;
    }

    public void setRecordList(List<ShortcutPageRecord> recordList) {
        this.recordList = recordList;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public boolean isAppDefault() {
        return appDefault;
    }

    /**
     * This setter and the service id, service type, back-to-home and class-name setters return
     * this for chaining; the other setters return void.
     */
    public Shortcut setAutoSkip(boolean autoSkip) {
        mAutoSkip = autoSkip;
        return this;
    }

    public boolean isAutoSkip() {
        return mAutoSkip;
    }

    public boolean isShowClickFeedback() {
        return mShowClickFeedback;
    }

    public void setShowClickFeedback(boolean showClickFeedback) {
        mShowClickFeedback = showClickFeedback;
    }

    public void setAppDefault(boolean appDefault) {
        this.appDefault = appDefault;
    }

    public boolean isNeedBackAppHomeFirst() {
        return needBackAppHomeFirst;
    }

    public Shortcut setNeedBackAppHomeFirst(boolean needBackAppHomeFirst) {
        this.needBackAppHomeFirst = needBackAppHomeFirst;
        return this;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getShortcutClassName() {
        return shortcutClassName;
    }

    public Shortcut setShortcutClassName(String shortcutClassName) {
        this.shortcutClassName = shortcutClassName;
        return this;
    }

    public String getWorkDirPath() {
        return workDirPath;
    }

    public void setWorkDirPath(String workDirPath) {
        this.workDirPath = workDirPath;
    }

    /**
     * Null for shortcuts that did not come from a mix config; both direct-launch checks then use
     * the list case.
     */
    public List<GNode> getGraph() {
        return mGraph;
    }

    public Shortcut setServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public String getServiceId() {
        return serviceId;
    }

    public Shortcut setServiceType(int serviceType) {
        this.serviceType = serviceType;
        return this;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setGraph(List<GNode> graph) {
        mGraph = graph;
    }

    public void setVariateList(List<Variate> variateList) {
        mVariateList = variateList;
    }

    public List<Variate> getVariateList() {
        return mVariateList;
    }
}
