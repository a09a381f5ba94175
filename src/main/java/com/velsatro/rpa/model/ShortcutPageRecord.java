/*
 * Holds one recorded automation step: the page it was captured on, the path of UI elements from
 * the target outward, an action code, wait and retry settings, optional child steps and flow-graph
 * nodes, and selector chains. Most per-action options live in the params map. putParams writes
 * them, and typed getters read them back, accepting either the value as put or the Double, string
 * or list forms that a JSON round trip leaves behind. Selector chains are kept as raw JsonObjects
 * in chainList. loadSelectorConf must run before the chain getters return anything, because it
 * rebuilds the chain objects, their id map and the target and scroll chains. restoreSelectorConf
 * writes edited chains back into chainList. Static helpers map the integer codes to display labels
 * and parse "start-end" number ranges.
 */
package com.velsatro.rpa.model;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.velsatro.rpa.model.selector.AbsoluteNodeSelector;
import com.velsatro.rpa.model.selector.NodeSelector;
import com.velsatro.rpa.model.selector.OperationSelector;
import com.velsatro.rpa.model.selector.SelectorChain;
import com.velsatro.rpa.model.selector.SelectorChainRefSelector;

import util.ListUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShortcutPageRecord implements Cloneable {
    static final String TAG = "ShortcutPageRecord";

    @Expose
    String packageName; // 包名
    @Expose
    String activityName; // 页面名

    public static Bitmap screenshotBitmap;
    Bitmap cropBitmap;
    /**
     * Index 0 is the target element and each later entry is its parent, as updateElementPathParent
     * links them. getText, getContentDesc and getMainText read the last entry.
     */
    @Expose
    List<ElementInfo> elementPath;
    @Expose
    private long eventTime; // 事件时间
    @Expose
    int action; // 动作类型
    @Expose
    private int eventType;
    @Expose
    private AlertInfo alertInfo;

    @Expose
    private String schema;

    @Expose
    private Map<String, Object> params;
    @Expose
    private List<GestureStrokeConfig> gestureStrokeConfigList;
    @Expose
    private String inputConstantText;
    @Expose
    long _id;

    /**
     * Keys in params under which getArea and its setters keep point lists. In memory the value is
     * a float[][]; after JSON loading it is a list of coordinate lists.
     */
    public static final String SELECT_AREA = "select_area";
    public static final String CLICK_AREA = "click_area";
    public static final String PICTURE_FLOATS = "picture_floats";
    public static final String PICTURE_AREA = "picture_area";
    public static final String COLOR_AREA = "color_area";

    public static final int POS_GLOBAL = -1;
    public static final int POS_INNER = 0;
    public static final int POS_UP = 1;
    public static final int POS_RIGHT = 2;
    public static final int POS_DOWN = 3;
    public static final int POS_LEFT = 4;

    public static final int CLICK_MODE_CONTROL = 1;
    public static final int CLICK_MODE_POS = 2;

    public static final String PICTURE_PROGRESS = "picture_progress";
    public static final String COLOR_PROGRESS = "color_progress";

    public static final int INPUT_MODE_CONSTANT = 1;
    public static final int INPUT_MODE_CLIPBOARD = 2;
    public static final int INPUT_MODE_TEXT_WITH_PARAMS = 3;
    public static final int INPUT_MODE_VARIATE = 4;

    /**
     * These action codes continue after ACTION_PICTURE = 14. AREA_RANDOM is 2 * 7 + 1 = 15 and
     * each following code adds one, so ACTION_SPLIT_SCREEN is 22 and ACTION_ROUND_END is 24.
     */
    public static final int ACTION_AREA_RANDOM = 2 * 7 + 1;
    public static final int ACTION_AREA_ORDER = ACTION_AREA_RANDOM + 1;

    public static final int ACTION_CONDITION = ACTION_AREA_ORDER + 1;
    public static final int ACTION_COLOR_CLICK = ACTION_CONDITION + 1;
    public static final int ACTION_QUICK_SETTING = ACTION_COLOR_CLICK + 1;
    public static final int ACTION_OPEN_LINK = ACTION_QUICK_SETTING + 1;
    public static final int ACTION_NOTIFICATION = ACTION_OPEN_LINK + 1;
    public static final int ACTION_SPLIT_SCREEN = ACTION_NOTIFICATION + 1;

    public static final int ACTION_ROUND = ACTION_SPLIT_SCREEN + 1;
    public static final int ACTION_ROUND_END = ACTION_ROUND + 1;

    public static final int ACTION_LIST_SCROLL = ACTION_ROUND_END + 1;
    /**
     * ACTION_LIST_SCROLL is 25, so this is 27. The skipped 26 goes to ACTION_ROUND_CONDITION
     * below, and ACTION_VARIATE_OERPATE and ACTION_FULL_PAGE_FIND follow as 28 and 29.
     */
    public static final int ACTION_CONTENT_EXTRACT = ACTION_LIST_SCROLL + 2;

    public static final int ACTION_ROUND_CONDITION = ACTION_LIST_SCROLL + 1;
    public static final int ACTION_VARIATE_OERPATE = ACTION_CONTENT_EXTRACT + 1;

    public static final int ACTION_FULL_PAGE_FIND = ACTION_VARIATE_OERPATE + 1;


    /**
     * Values of the condition_type param. CONDITION_NONE (0) is declared further down and is the
     * default that getConditionType returns.
     */
    public static final int CONDITION_NODE_SELECTOR = 1;
    public static final int CONDITION_COLOR = 2;
    public static final int CONDITION_PICTURE = 3;
    public static final int CONDITION_VARIATE_COMPARE = 4;


    public static final int PIC_MATCH_USE_SCREEN_CUT = 1;
    public static final int PIC_MATCH_USE_VARIATE = 2;

    /**
     * These use the same numbers 1 to 4 as the CONDITION_ values, and roundConditionToString maps
     * them to the same label strings that conditionToString uses.
     */
    public static final int ROUND_CONDITION_NODE = 1;
    public static final int ROUND_CONDITION_COLOR = 2;
    public static final int ROUND_CONDITION_PIC = 3;
    public static final int ROUND_CONDITION_COMPARE_VARIATE = 4;


    public static final int SCROLL_TYPE_CONSTANT = 1;
    public static final int SCROLL_TYPE_FIND = 2;

    /**
     * Values of the round_type param read by getRoundType, which defaults to ROUND_NUMBER.
     * needScreenRecord inspects conditions only for ROUND_CONDITION.
     */
    public static final int ROUND_NUMBER = 0;
    public static final int ROUND_CONDITION = 1;

    @Expose
    int shortcutType; // 指令类型，1 表示单步指令

    /**
     * Flow-graph nodes. hasGraph treats null and an empty list alike.
     */
    @Expose
    private List<GNode> graph; // 流程图
    @Expose
    private long shortcutId;

    @Expose
    private long roundId = 0L;

    @Expose
    private int entryNodeIndex = 0;
    @Expose
    private int roundCount = 1;

    /**
     * Base action codes 0 to 14. The higher codes declared above continue from 15.
     */
    public static final int ACTION_RECENTS = 4;
    public static final int ACTION_BACK = 2;
    public static final int ACTION_HOME = 3;
    public static final int ACTION_NONE = 0;
    public static final int ACTION_CLICK = 1;
    public static final int ACTION_FIND = 5;
    public static final int ACTION_DISPATCH_GESTURE = 6;
    public static final int ACTION_INPUT_CONSTANT_TEXT = 7;
    public static final int ACTION_SHOW_DIALOG = 8;
    public static final int ACTION_OPEN_APP = 9;
    public static final int ACTION_LONG_CLICK = 10;
    public static final int ACTION_READ_CLIPBOARD = 11;
    public static final int ACTION_HTTP_REQUEST = 12;
    public static final int ACTION_SCREENSHOT = 13;
    public static final int ACTION_PICTURE = 14;


    /**
     * Stored as a long, though setPreOutTime takes an int.
     */
    @Expose
    private long preOutTime;

    @Expose
    private boolean needWaitEnd = true;

    @Expose
    private long beforeWaitTime = 0L; //动作执行前等待时间

    @Expose
    private long afterWaitTime = 0L; //动作执行后等待时间

    @Expose
    private boolean forceClick = false;

    @Expose
    int screenWidth;
    @Expose
    int screenHeight;
    @Expose
    int screenRotation;

    @Expose
    String applicationName;
    @Expose
    String version;
    @Expose
    private boolean firstOpen;

    /**
     * Values of the open_mode param. getOpenMode defaults to APP_OPEN_MODE_CLEAR_TASK, so
     * isOpenAppHome is true for a record that never set a mode.
     */
    public static final int APP_OPEN_MODE_NORMAL = 1;
    public static final int APP_OPEN_MODE_CLEAR_TASK = 2;
    public static final int APP_OPEN_MODE_MULTI_TASK = 3;

    /**
     * Values held in actionCause, which starts at CAUSE_NONE.
     */
    public static final int CAUSE_NONE = 0;
    public static final int CAUSE_VIEW_CLICK = 1;
    public static final int CAUSE_VIEW_SELECT = 2;
    public static final int CAUSE_VIEW_TOUCH_INTERACTION = 3;
    public static final int CAUSE_GESTURE_DOWN_RIGHT = 4;

    @Expose
    private boolean roundAnd = true; //默认是AND

    @Expose
    private int actionCause = CAUSE_NONE;

    /**
     * Maps a condition_type value to a fixed label. Any value outside 0 to 4 gives an empty string
     * rather than null, so callers can display the result directly.
     */
    public static String conditionToString(int conditionType) {
        switch (conditionType) {
            case CONDITION_NONE:
                return "\u65e0\u6761\u4ef6";
            case CONDITION_NODE_SELECTOR:
                return "\u51fa\u73b0\u63a7\u4ef6";
            case CONDITION_COLOR:
                return "\u51fa\u73b0\u989c\u8272";
            case CONDITION_PICTURE:
                return "\u51fa\u73b0\u56fe\u7247";
            case CONDITION_VARIATE_COMPARE:
                return "\u5224\u65ad\u53d8\u91cf";
            default:
                return "";
        }
    }

    /**
     * Codes 1 to 4 get the same labels as in conditionToString. There is no entry for 0, so it
     * returns an empty string, as unknown codes do.
     */
    public static String roundConditionToString(int conditionType) {
        switch (conditionType) {
            case ROUND_CONDITION_NODE:
                return "\u51fa\u73b0\u63a7\u4ef6";
            case ROUND_CONDITION_COLOR:
                return "\u51fa\u73b0\u989c\u8272";
            case ROUND_CONDITION_PIC:
                return "\u51fa\u73b0\u56fe\u7247";
            case ROUND_CONDITION_COMPARE_VARIATE:
                return "\u5224\u65ad\u53d8\u91cf";
            default:
                return "";
        }
    }

    /**
     * Only ROUND_NUMBER (0) and ROUND_CONDITION (1) have labels. Anything else returns an empty
     * string.
     */
    public static String roundToString(int round) {
        switch (round) {
            case ROUND_NUMBER:
                return "\u56fa\u5b9a\u6b21\u6570";
            case ROUND_CONDITION:
                return "\u6ee1\u8db3\u6761\u4ef6";
            default:
                return "";
        }
    }

    public static final int CONDITION_NONE = 0;

    /**
     * Creates both collections lazily, then appends to the list and keys the map by identifier.
     * Adding a chain whose identifier is already present leaves two list entries, while the map
     * keeps only the newer one. A null chain is ignored.
     */
    public void addSelectorChain(SelectorChain selectorChain) {
        if (selectorChain == null) return;
        if (selectorChainList == null) {
            selectorChainList = new ArrayList<>();
        }
        if (idToSelectorChain == null) {
            idToSelectorChain = new ArrayMap<>();
        }
        selectorChainList.add(selectorChain);
        idToSelectorChain.put(selectorChain.identifier, selectorChain);
    }

    /**
     * Accepts "start-end" with end >= start, or a single non-negative number. For example,
     * "100-300" gives true, "300-100" false and "50" true. Empty or null text, or any non-numeric
     * part, returns false. A leading minus fails too, because "-5" splits into an empty first part
     * that cannot be parsed. "50-" splits to just ["50"], so it is judged as a single value.
     */
    public static boolean isTimeRangeValid(String timeRange) {
        try {
            if (!TextUtils.isEmpty(timeRange)) {
                String[] times = timeRange.split("-");

                long start = Long.parseLong((times[0]).trim());
                if (times.length > 1) {
                    long end = Long.parseLong((times[1]).trim());
                    return end >= start;
                } else {
                    return start >= 0;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses the same way as isTimeRangeValid but returns the numbers: two elements for
     * "start-end", one for a single value, and an empty array for empty or unparsable input. No
     * ordering check is made ("300-100" gives {300, 100}), so callers must test the length and
     * order themselves.
     */
    public static long[] getTimeRange(String timeRange) {
        try {
            if (!TextUtils.isEmpty(timeRange)) {
                String[] times = timeRange.split("-");

                long start = Long.parseLong((times[0]).trim());
                if (times.length > 1) {
                    long end = Long.parseLong((times[1]).trim());
                    return new long[]{start, end};
                } else {
                    return new long[]{start};
                }
            }
        } catch (Exception e) {
            return new long[]{};
        }
        return new long[]{};
    }

    /**
     * Returns labels for the action codes. ACTION_NONE, ACTION_FIND, ACTION_READ_CLIPBOARD,
     * ACTION_HTTP_REQUEST, ACTION_ROUND_CONDITION and ACTION_FULL_PAGE_FIND have no case, so they
     * return an empty string like unknown codes.
     */
    public static String actionToString(int action) {
        switch (action) {
            case ACTION_CLICK:
                return "\u70b9\u51fb";
            case ACTION_HOME:
                return "\u4e3b\u9875";
            case ACTION_BACK:
                return "\u8fd4\u56de";
            case ACTION_LONG_CLICK:
                return "\u957f\u6309";
            case ACTION_DISPATCH_GESTURE:
                return "\u5c4f\u5e55\u6ed1\u52a8";
            case ACTION_PICTURE:
                return "\u56fe\u7247\u5339\u914d\u70b9\u51fb";
            case ACTION_INPUT_CONSTANT_TEXT:
                return "\u6587\u672c\u8f93\u5165";
            case ACTION_SCREENSHOT:
                return "\u622a\u5c4f";
            case ACTION_SHOW_DIALOG:
                return "\u5f39\u51fa\u63d0\u793a";
            case ACTION_OPEN_APP:
                return "\u6253\u5f00APP";
            case ACTION_RECENTS:
                return "\u591a\u4efb\u52a1";
            case ACTION_QUICK_SETTING:
                return "\u63a7\u5236\u4e2d\u5fc3";
            case ACTION_NOTIFICATION:
                return "\u901a\u77e5\u680f";
            case ACTION_OPEN_LINK:
                return "\u6253\u5f00\u94fe\u63a5";
            case ACTION_CONDITION:
                return "\u6761\u4ef6\u63a7\u5236";
            case ACTION_COLOR_CLICK:
                return "\u989c\u8272\u5339\u914d\u70b9\u51fb";
            case ACTION_AREA_ORDER:
                return "\u533a\u57df\u70b9\u51fb\uff08\u987a\u5e8f\uff09";
            case ACTION_AREA_RANDOM:
                return "\u533a\u57df\u70b9\u51fb\uff08\u968f\u673a\uff09";
            case ACTION_SPLIT_SCREEN:
                return "\u5206\u5c4f";
            case ACTION_ROUND:
                return "\u5faa\u73af";
            case ACTION_ROUND_END:
                return "\u5faa\u73af\u7ed3\u675f";
            case ACTION_LIST_SCROLL:
                return "\u5217\u8868\u6eda\u52a8";
            case ACTION_CONTENT_EXTRACT:
                return "\u5185\u5bb9\u63d0\u53d6";
            case ACTION_VARIATE_OERPATE:
                return "\u53d8\u91cf\u64cd\u4f5c";
            default:
                return "";
        }
    }

    /**
     * Only the two CLICK_MODE constants have labels, so getClickMode's default of 0 maps to an
     * empty string.
     */
    public static String clickModeToString(int clickMode) {
        switch (clickMode) {
            case CLICK_MODE_CONTROL:
                return "\u63a7\u4ef6";
            case CLICK_MODE_POS:
                return "\u4f4d\u7f6e";
            default:
                return "";
        }
    }

    /**
     * INPUT_MODE_TEXT_WITH_PARAMS (3) has no case here, so it returns an empty string like unknown
     * modes.
     */
    public static String inputModeToString(int inputMode) {
        switch (inputMode) {
            case INPUT_MODE_CONSTANT:
                return "\u56fa\u5b9a\u6587\u6848";
            case INPUT_MODE_CLIPBOARD:
                return "\u526a\u5207\u677f\u7c98\u8d34";
            case INPUT_MODE_VARIATE:
                return "\u53d8\u91cf";
            default:
                return "";
        }
    }

    /**
     * Labels the EXECUTE_ACTION_ codes declared further down, which parseStepToExecuteType
     * produces. Unknown values give an empty string.
     */
    public static String executeActionToString(int executeAction) {
        switch (executeAction) {
            case EXECUTE_ACTION_NEXT:
                return "\u4e0b\u4e00\u6b65";
            case EXECUTE_ACTION_STOP:
                return "\u505c\u6b62";
            case EXECUTE_ACTION_PAUSE:
                return "\u6682\u505c";
            case EXECUTE_ACTION_NAV:
                return "\u8df3\u8f6c\u6b65\u9aa4";
            default:
                return "";
        }
    }

    /**
     * Labels only the two EXECUTE_FAIL_ACTION_ codes. getExecuteFailAction can also return
     * EXECUTE_ACTION_NAV (4), which falls to the empty-string default here.
     */
    public static String failActionToString(int failAction) {
        switch (failAction) {
            case EXECUTE_FAIL_ACTION_NEXT:
                return "\u5c1d\u8bd5\u4e0b\u4e00\u6b65";
            case EXECUTE_FAIL_ACTION_STOP:
                return "\u7ed3\u675f";
            default:
                return "";
        }
    }

    /**
     * Turns a graph step index into an execute code. skipNext overrides everything and yields
     * PAUSE. Otherwise the GNode.INDEX_STOP and GNode.INDEX_NEXT sentinels map to STOP and NEXT,
     * and any other value is treated as a jump target, giving NAV.
     */
    public static int parseStepToExecuteType(int step, boolean skipNext) {
        if (skipNext)
            return EXECUTE_ACTION_PAUSE;
        int exeAction = 0;
        if (step == GNode.INDEX_STOP) {
            exeAction = EXECUTE_ACTION_STOP;
        } else if (step == GNode.INDEX_NEXT) {
            exeAction = EXECUTE_ACTION_NEXT;
        } else {
            exeAction = EXECUTE_ACTION_NAV;
        }

        return exeAction;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public List<ElementInfo> getElementPath() {
        return elementPath;
    }

    /** Links each element of the recorded path (target first) to the next one, its parent. */
    public void updateElementPathParent() {
        if (elementPath == null) return;
        // The loop stops at size - 1, so the outermost element keeps whatever parent it already
        // had. For a path of three entries, entry 0 points to entry 1 and entry 1 to entry 2.
        for (int i = 0; i < elementPath.size() - 1; i++) {
            elementPath.get(i).setParent(elementPath.get(i + 1));
        }
    }

    /** Numbers the recorded path from its top element (level 0) down to the target. */
    public void updateElementPathLevel() {
        if (elementPath == null) return;
        // The level is the distance from the last entry. For a path of three, index 0 (the target)
        // gets 2, index 1 gets 1 and the outermost entry gets 0.
        for (int i = 0; i < elementPath.size(); i++) {
            elementPath.get(i).level = elementPath.size() - 1 - i;
        }
    }

    public void setElementPath(List<ElementInfo> elementPath) {
        this.elementPath = elementPath;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public AlertInfo getAlertInfo() {
        return alertInfo;
    }

    public ShortcutPageRecord setAlertInfo(AlertInfo alertInfo) {
        this.alertInfo = alertInfo;
        return this;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    /**
     * The target is the first path entry. Returns null for a missing or empty path.
     */
    public ElementInfo getTargetEle() {
        List<ElementInfo> path = getElementPath();
        if (path != null && path.size() > 0) {
            return path.get(0);
        }
        return null;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public ShortcutPageRecord setScreenRotation(int screenRotation) {
        this.screenRotation = screenRotation;
        return this;
    }

    public int getScreenRotation() {
        return screenRotation;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Reads text from the last path entry, the outermost element, through
     * getNotOnlyNumberTextRecursion. If that is empty and the path has at least two entries, it
     * asks that entry for sibling text relative to the entry just before it (index size - 2).
     * Returns null only for a missing or empty path; otherwise the result may still be empty.
     */
    public String getText() {
        List<ElementInfo> eleList = getElementPath();
        if (eleList != null && eleList.size() > 0) {
            ElementInfo ele = eleList.get(eleList.size() - 1);
            String txt = ele.getNotOnlyNumberTextRecursion();

            if (TextUtils.isEmpty(txt)) {
                int index = eleList.size() - 1;
                if (eleList.size() > 1) {
                    txt = eleList.get(index).getSiblingText(eleList.get(index - 1));
                }
            }
            return txt;
        } else {
            return null;
        }
    }

    /**
     * Uses the same last entry as getText but has no sibling fallback, so an empty description is
     * returned as is.
     */
    public String getContentDesc() {
        List<ElementInfo> eleList = getElementPath();
        if (eleList != null && eleList.size() > 0) {
            ElementInfo ele = eleList.get(eleList.size() - 1);
            return ele.getNotOnlyNumberContentDescriptionRecursion();
        } else {
            return null;
        }
    }

    /**
     * 获取目标元素的主要文本，若为空则从同层级其他元素中查找
     */
    public String getMainText() {
        List<ElementInfo> eleList = getElementPath();
        if (eleList != null && eleList.size() > 0) {
            ElementInfo ele = eleList.get(eleList.size() - 1);
            String txt = ele.getMainText();
            // Uses the same fallback as getText. With a path of three, entry 2 is asked for
            // sibling text relative to entry 1.
            if (TextUtils.isEmpty(txt)) {
                int index = eleList.size() - 1;
                if (eleList.size() > 1) {
                    txt = eleList.get(index).getSiblingText(eleList.get(index - 1));
                }
            }
            return txt;
        } else {
            return null;
        }
    }


    /**
     * True for seven action codes: back, home, recents, screenshot, quick setting, notification
     * and split screen. Every other code, including ACTION_NONE, gives false.
     */
    public boolean isGlobalAction() {
        return action == ACTION_BACK || action == ACTION_HOME || action == ACTION_RECENTS || action == ACTION_SCREENSHOT || action == ACTION_QUICK_SETTING || action == ACTION_NOTIFICATION || action == ACTION_SPLIT_SCREEN;
    }

    /**
     * 获取第一条选择器链中的最后一个 AbsoluteNodeSelector
     */
    public AbsoluteNodeSelector getLastAbsoluteNodeSelector(){
        // Searches only the first chain in the list. It finds anything only after
        // selectorChainList has been filled by loadSelectorConf or addSelectorChain; otherwise it
        // returns null.
        if(getSelectorChainList() == null || getSelectorChainList().size() == 0){
            return null;
        }
        SelectorChain chain = getSelectorChainList().get(0);
        if(chain == null){
            return null;
        }else{
            return chain.getLastSelectorByType(AbsoluteNodeSelector.class);
        }
    }

    /**
     * Checks every path entry without stopping early. A class name that contains "WebView"
     * anywhere, matched case-sensitively, is enough.
     */
    public boolean hasWebView() {
        List<ElementInfo> infoList = getElementPath();
        boolean hasWebView = false;
        if (infoList != null) {
            for (ElementInfo info : infoList) {
                if (info.className.contains("WebView")) {
                    hasWebView = true;
                }
            }
        }
        return hasWebView;
    }

    public boolean hasGraph() {
        if (graph == null) {
            return false;
        }
        return graph.size() > 0;
    }

    public boolean isIncludeNotImportantViews() {
        return includeNotImportantViews;
    }

    public void setIncludeNotImportantViews(boolean inludeNoImportantViews) {
        this.includeNotImportantViews = inludeNoImportantViews;
    }

    public List<GNode> getGraph() {
        return graph;
    }

    public void setGraph(List<GNode> graph) {
        this.graph = graph;
    }

    public List<SelectorChain> getSelectorChainList() {
        return selectorChainList;
    }

    public void setSelectorChainList(List<SelectorChain> selectorChainList) {
        this.selectorChainList = selectorChainList;
    }

    public long getPreOutTime() {
        return preOutTime;
    }

    public boolean isNeedWaitEnd() {
        return needWaitEnd;
    }

    public void setNeedWaitEnd(boolean needWaitEnd) {
        this.needWaitEnd = needWaitEnd;
    }

    /**
     * Takes an int and widens it into the long field.
     */
    public void setPreOutTime(int preOutTime) {
        this.preOutTime = preOutTime;
    }

    public long getBeforeWaitTime() {
        return beforeWaitTime;
    }

    /**
     * Returns this so setters can be chained. setAlertInfo, setScreenRotation and setExecuteParams
     * do the same.
     */
    public ShortcutPageRecord setBeforeWaitTime(long beforeWaitTime) {
        this.beforeWaitTime = beforeWaitTime;
        return this;
    }

    public long getAfterWaitTime() {
        return afterWaitTime;
    }

    public Bitmap getCropBitmap() {
        return cropBitmap;
    }

    public void setCropBitmap(Bitmap cropBitmap) {
        this.cropBitmap = cropBitmap;
    }


    public boolean isRoundAnd() {
        return roundAnd;
    }

    public void setRoundAnd(boolean roundAnd) {
        this.roundAnd = roundAnd;
    }

    public String getInputConstantText() {
        return inputConstantText;
    }

    public void setInputConstantText(String inputConstantText) {
        this.inputConstantText = inputConstantText;
    }

    public List<ShortcutPageRecord> getShortcutPageRecordList() {
        return shortcutPageRecordList;
    }

    public void setShortcutPageRecordList(List<ShortcutPageRecord> shortcutPageRecordList) {
        this.shortcutPageRecordList = shortcutPageRecordList;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * Makes a shallow copy through Object.clone, so the copy shares the params map, lists,
     * selector chains, bitmap and Bundle with the original, and changes through either are seen by
     * both. The class implements Cloneable, so super.clone does not throw and the catch branch is
     * not reached.
     */
    @Override
    public Object clone() {
        ShortcutPageRecord record = null;
        try {
            record = (ShortcutPageRecord) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return record;
    }

    /**
     * Stored in params under clear_input. Returns false when the key is unset or the stored value
     * does not read as true.
     */
    public boolean shouldClearInput() {
        return getBooleanParams("clear_input", false);
    }

    /**
     * 设置是否清空输入框中原有的内容
     */
    public void setClearInput(boolean clearInput) {
        putParams("clear_input", clearInput);
    }

    /**
     * A null node, or a fail index equal to GNode.INDEX_NEXT, gives EXECUTE_FAIL_ACTION_NEXT;
     * INDEX_NEXT is tested before the non-negative range. Otherwise a fail index of 0 or more is a
     * jump target and returns EXECUTE_ACTION_NAV (4), a value outside the two fail codes. Any
     * lower value means stop.
     */
    public int getExecuteFailAction(GNode node) {
        if (node == null)
            return EXECUTE_FAIL_ACTION_NEXT;
        else if (node.getFail() == GNode.INDEX_NEXT)
            return EXECUTE_FAIL_ACTION_NEXT;
        else if (node.getFail() > -1)
            return EXECUTE_ACTION_NAV;
        else
            return EXECUTE_FAIL_ACTION_STOP;
    }

    public boolean isUseSelectorInputNode() {
        return getBooleanParams("use_selector_input_node", false);
    }

    public void setUseSelectorInputNode(boolean useSelectorInputNode){
        putParams("use_selector_input_node", useSelectorInputNode);
    }

    /**
     * Reads through getDoubleParams and truncates, so an Integer 3 put in memory and the Double
     * 3.0 left by JSON loading both read as 3. When unset, returns INPUT_MODE_CONSTANT.
     */
    public int getInputMode() {
        return (int) getDoubleParams("input_mode", INPUT_MODE_CONSTANT);
    }

    public void setInputMode(int inputMode) {
        putParams("input_mode", inputMode);
    }

    public boolean needScroll() {
        return getBooleanParams("need_scroll", false);
    }

    public void setNeedScroll(boolean needScroll) {
        putParams("need_scroll", needScroll);
    }

    /**
     * Defaults to 10 when unset.
     */
    public int getMaxScrollCount() {
        return getIntegerParams("max_scroll_count", 10);
    }

    public void setMaxScrollCount(int maxScrollCount) {
        putParams("max_scroll_count", maxScrollCount);
    }

    public int getScrollCount() {
        return getIntegerParams("scroll_count", 0);
    }

    public void setScrollCount(int scrollCount) {
        putParams("scroll_count", scrollCount);
    }

    public void setScrollType(int scrollType) {
        putParams("scroll_type", scrollType);
    }

    /**
     * Defaults to SCROLL_TYPE_FIND (2), not the first constant.
     */
    public int getScrollType() {
        return getIntegerParams("scroll_type", SCROLL_TYPE_FIND);
    }

    public void setRoundType(int roundType) {
        putParams("round_type", roundType);
    }

    public int getRoundType() {
        return (int) getDoubleParams("round_type", ROUND_NUMBER);
    }

    /**
     * One round-loop condition: a type code plus its own options map. The map is created empty, so
     * callers can put into it without a null check.
     */
    public static class RoundCondition {
        @Expose
        public int type;
        @Expose
        public Map<String, Object> params;

        public RoundCondition() {
            params = new ArrayMap<>();
        }
    }

    /**
     * Defaults to 0, which is neither CLICK_MODE_CONTROL nor CLICK_MODE_POS.
     */
    public int getClickMode() {
        return (int) getDoubleParams("click_mode", 0);
    }

    public void setClickMode(int clickMode) {
        putParams("click_mode", clickMode);
    }

    /**
     * The floats are stored as given. After JSON loading they come back as Double, which
     * getClickPos reads through getDoubleParams.
     */
    public void setClickPos(float x, float y) {
        putParams("click_x", x);
        putParams("click_y", y);
    }

    /**
     * Missing coordinates default to 0, so an unset position reads as (0, 0) rather than null.
     */
    public PointF getClickPos() {
        try {
            float x = (float) getDoubleParams("click_x", 0);
            float y = (float) getDoubleParams("click_y", 0);
            return new PointF(x, y);
        } catch (Exception e) {
            return null;
        }
    }

    public void setClickControlName(String controlName) {
        putParams("click_control_name", controlName);
    }

    public String getClickControlName() {
        return getStringParams("click_control_name");
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Clamps lazily: a value below 200, such as 100 loaded from JSON, is raised to 200 and written
     * back to the field on the first read. The field starts at 500.
     */
    public long getRetryInterval() {
        if (this.retryInterval < 200) {
            this.retryInterval = 200;
        }
        return this.retryInterval;
    }

    /**
     * Applies the same 200 floor as the getter, so 50 is stored as 200 and 800 as 800.
     */
    public void setRetryInterval(long retryInterval) {
        if (retryInterval < 200)
            this.retryInterval = 200;
        else
            this.retryInterval = retryInterval;
    }

    /**
     * Returns the stored float[][] as is when it was put in memory. After JSON loading the value
     * is a list of coordinate lists holding Double numbers, so each point is rebuilt from its
     * first two entries; for example, [[0.1, 0.2], [0.5, 0.6]] becomes a float[2][2]. The result
     * is null for a null params map, a missing key, any other value type, or a malformed point
     * (too short, or not Double), because the exception is caught.
     */
    public float[][] getArea(String key) {
        try {
            Object value = params.get(key);
            if (value instanceof float[][]) {
                return (float[][]) value;
            }
            // 反序列化得到的是坐标列表，需转换为 float 数组
            if (value instanceof ArrayList) {
                Object[] points = ((ArrayList) value).toArray();
                float[][] area = new float[points.length][];
                for (int i = 0; i < points.length; i++) {
                    ArrayList point = (ArrayList) points[i];
                    float[] xy = {(float) ((Double) point.get(0)).doubleValue(),
                            (float) ((Double) point.get(1)).doubleValue()};
                    for (int j = 0; j < 8; j++) {
                        area[i] = xy;
                    }
                }
                return area;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    public float[][] getClickArea() {
        return getArea(CLICK_AREA);
    }


    public void setClickArea(float[][] area) {
        putParams(CLICK_AREA, area);
    }

    public void setSelectArea(float[][] area) {
        putParams(SELECT_AREA, area);
    }

    public float[][] getPicArea() {
        return getArea(PICTURE_AREA);
    }

    public void setPicArea(float[][] area) {
        putParams(PICTURE_AREA, area);
    }

    public float[][] getPicFloats() {
        return getArea(PICTURE_FLOATS);
    }

    public void setPicFloats(float[][] area) {
        putParams(PICTURE_FLOATS, area);
    }

    public String getPicMatchVariateKey() {
        return getStringParams("pic_match_variate_key");
    }

    public void setPicMatchVariateKey(String key) {
        putParams("pic_match_variate_key", key);
    }

    public String getPicMatchCutPath() {
        return getStringParams("cut_file");
    }

    public void setPicMatchCutPath(String path) {
        putParams("cut_file", path);
    }

    public void setPicMatchUse(int use) {
        putParams("pic_match_use", use);
    }

    /**
     * Defaults to PIC_MATCH_USE_SCREEN_CUT when unset.
     */
    public int getPicMatchUse() {
        return (int) getDoubleParams("pic_match_use", PIC_MATCH_USE_SCREEN_CUT);
    }

    public float[][] getColorArea() {
        return getArea(COLOR_AREA);
    }

    public void setColorArea(float[][] area) {
        putParams(COLOR_AREA, area);
    }

    public void setColorProgress(int progress) {
        putParams(COLOR_PROGRESS, progress);
    }

    /**
     * Both progress values default to 90 when unset. They are read with getIntegerParams, which
     * truncates a Double from JSON, so 85.0 becomes 85.
     */
    public int getColorProgress() {
        return getIntegerParams(COLOR_PROGRESS, 90);
    }

    public void setPicProgress(int progress) {
        putParams(PICTURE_PROGRESS, progress);
    }

    public int getPicProgress() {
        return getIntegerParams(PICTURE_PROGRESS, 90);
    }

    public int getConditionType() {
        return (int) getDoubleParams("condition_type", CONDITION_NONE);
    }

    public void setConditionType(int type) {
        putParams("condition_type", type);
    }

    /**
     * Read with getIntegerParams, which passes a Double from JSON through intValue, so the int
     * that was stored comes back. An unset color reads as 0.
     */
    public int getClickColor() {
        return getIntegerParams("click_color", 0);
    }

    public void setClickColor(int color) {
        putParams("click_color", color);
    }

    public PointF getClickColorPos() {
        try {
            float x = (float) getDoubleParams("click_color_x", 0);
            float y = (float) getDoubleParams("click_color_y", 0);
            return new PointF(x, y);
        } catch (Exception e) {
            return null;
        }
    }

    public void setClickColorPos(float x, float y) {
        putParams("click_color_x", x);
        putParams("click_color_y", y);
    }

    /**
     * Intervals under 200 are stored as the int 200 and others as the given long. getClickInterval
     * reads both forms, and the Double from JSON, through getDoubleParams.
     */
    public void setClickInterval(long interval) {
        if (interval < 200) {
            putParams("click_interval", 200);
        } else {
            putParams("click_interval", interval);
        }
    }

    /**
     * Defaults to 1000 when unset. The double is truncated to a long.
     */
    public long getClickInterval() {
        return (long) getDoubleParams("click_interval", 1000);
    }

    public void setClickCount(int clickCount) {
        putParams("click_count", clickCount);
    }

    /**
     * Defaults to one click.
     */
    public int getClickCount() {
        return (int) getDoubleParams("click_count", 1);
    }

    public void setClickPressTime(String pressTime) {
        putParams("click_press_time", pressTime);
    }

    /**
     * Parses click_press_time like getTimeRange but always returns two values: "50" gives {50,
     * 50}, "50-120" gives {50, 120}, and an empty, missing or unparsable value gives {80, 80}. It
     * does not check that start <= end.
     */
    public long[] getClickPressTime() {
        String pressTime = getStringParams("click_press_time");
        try {
            if (!TextUtils.isEmpty(pressTime)) {
                String[] times = pressTime.split("-");

                long start = Long.parseLong((times[0]).trim());
                if (times.length > 1) {
                    long end = Long.parseLong((times[1]).trim());
                    return new long[]{start, end};
                } else {
                    return new long[]{start, start};
                }
            }
        } catch (Exception e) {
        }
        return new long[]{80, 80};
    }

    /**
     * Produces the stored text form from the parsed pair: {50, 120} gives "50-120" and {80, 80}
     * gives "80", so an unset value displays as "80".
     */
    public String getClickPressTimeString() {
        long[] pressTime = getClickPressTime();
        if (pressTime[0] != pressTime[1]) {
            return pressTime[0] + "-" + pressTime[1];
        }
        return "" + pressTime[0];
    }

    public int getExactResultCount() {
        return exactResultCount;
    }

    public void setExactResultCount(int exactResultCount) {
        this.exactResultCount = exactResultCount;
    }

    /**
     * Collects every variable key this step refers to and removes duplicates. It gathers the use
     * and picture-match keys from params, the text-variable key of each AbsoluteNodeSelector whose
     * textVariateMatters is set, the data of alert expressions whose type is 2, and, recursively,
     * the keys of every child record. Chain keys are found only after selectorChainList has been
     * filled by loadSelectorConf or addSelectorChain.
     */
    public Set<String> getAllVariateKeys() {
        Set<String> keys = new HashSet<>();

        String key = getUseVariateKey();
        if (!TextUtils.isEmpty(key)) {
            keys.add(key);
        }
        key = getPicMatchVariateKey();
        if (!TextUtils.isEmpty(key)) {
            keys.add(key);
        }

        if (getSelectorChainList() != null) {
            for (SelectorChain chain : getSelectorChainList()) {
                if (chain.selectors != null) {
                    for (NodeSelector nodeSelector : chain.selectors) {
                        if (nodeSelector instanceof AbsoluteNodeSelector) {
                            AbsoluteNodeSelector selector = (AbsoluteNodeSelector) nodeSelector;
                            if (selector.textVariateMatters && !TextUtils.isEmpty(selector.matchTextVariateKey)) {
                                keys.add(selector.matchTextVariateKey);
                            }
                        }
                    }
                }
            }
        }

        if (getAlertInfo() != null) {
            List<ExpressionInfo> exps = getAlertInfo().getExpressionContent();
            if (exps != null && exps.size() > 0) {
                for (ExpressionInfo exp : exps) {
                    if (exp.getType() == 2) {
                        keys.add(exp.getData());
                    }
                }
            }
        }

        // Child keys are merged after this record's own keys. Each child applies the same rules,
        // using its own chain list.
        if (getShortcutPageRecordList() != null) {
            for (ShortcutPageRecord r : getShortcutPageRecordList()) {
                keys.addAll(r.getAllVariateKeys());
            }
        }

        return keys;
    }

    public void setUseVariateKey(String key) {
        putParams("use_variate_key", key);
    }

    public String getUseVariateKey() {
        return getStringParams("use_variate_key");
    }

    /**
     * Codes produced by parseStepToExecuteType and labelled by executeActionToString.
     */
    public static final int EXECUTE_ACTION_NEXT = 1;

    public static final int EXECUTE_ACTION_STOP = 2;

    public static final int EXECUTE_ACTION_PAUSE = 3;

    public static final int EXECUTE_ACTION_NAV = 4;

    /**
     * The fail codes share the numbers 1 and 2 with EXECUTE_ACTION_NEXT and EXECUTE_ACTION_STOP,
     * so a bare value does not tell which set it came from.
     */
    public static final int EXECUTE_FAIL_ACTION_NEXT = 1;

    public static final int EXECUTE_FAIL_ACTION_STOP = 2;

    /**
     * Persisted form of the selector chains as raw JSON. loadSelectorConf parses it into
     * selectorChainList, and restoreSelectorConf rebuilds it from that list.
     */
    @Expose
    private List<JsonObject> chainList;
    /**
     * Identifiers that loadSelectorConf looks up in idToSelectorChain to resolve the target, main
     * scroll and wrap scroll chains. setMainScrollChain stores 0 when the main chain is cleared.
     */
    @Expose
    private long targetChainId;
    @Expose
    private long mainScrollChainId;
    @Expose
    private long wrapScrollChainId;
    /**
     * Nested child records, starting as an empty list rather than null. getAllVariateKeys descends
     * into each entry.
     */
    @Expose
    private List<ShortcutPageRecord> shortcutPageRecordList = new ArrayList<>();
    private List<SelectorChain> selectorChainList;
    private Map<Long, SelectorChain> idToSelectorChain;
    private SelectorChain mainScrollChain;
    private SelectorChain targetSelectorChain;
    private SelectorChain wrapScrollChain;

    @Expose
    private int afterInputTextNodeIndex = -1;
    @Expose
    private int relativePos;
    @Expose
    private int preNodeIndex = -1;

    @Expose
    private long retryInterval = 500; // 重试间隔
    @Expose
    private int retryCount = 0;
    @Expose
    private int exactResultCount = -1;
    @Expose
    private boolean needScrollToStart = true;

    @Expose
    private boolean includeNotImportantViews;


    public boolean isNeedScrollToStart() {
        return needScrollToStart;
    }

    public void setNeedScrollToStart(boolean needScrollToStart) {
        this.needScrollToStart = needScrollToStart;
    }

    public boolean isFirstOpen() {
        return firstOpen;
    }

    /**
     * Defaults to APP_OPEN_MODE_CLEAR_TASK when unset.
     */
    public int getOpenMode() {
        return (int) getDoubleParams("open_mode", APP_OPEN_MODE_CLEAR_TASK);
    }

    public void setOpenMode(int mode) {
        putParams("open_mode", mode);
    }

    public void setFirstOpen(boolean firstOpen) {
        this.firstOpen = firstOpen;
    }

    public void setChainList(List<JsonObject> chainList) {
        this.chainList = chainList;
    }

    public List<JsonObject> getChainList() {
        return chainList;
    }

    /**
     * True for picture and color click actions, and for condition actions whose condition_type is
     * picture or color. A round action counts only when its round_type is ROUND_CONDITION, and
     * even then it is judged by condition_type, not by a separate round-condition key.
     */
    public boolean needScreenRecord() {
        if (action == ACTION_PICTURE || action == ACTION_COLOR_CLICK) {
            return true;
        } else if (action == ACTION_CONDITION) {
            return getConditionType() == CONDITION_PICTURE || getConditionType() == CONDITION_COLOR;
        } else if (action == ACTION_ROUND && getRoundType() == ROUND_CONDITION) {
            return getConditionType() == CONDITION_PICTURE || getConditionType() == CONDITION_COLOR;
        }
        return false;
    }

    /**
     * Rebuilds the runtime chains from chainList. Both collections are cleared in place first, so
     * a caller still holding the map from getIdToSelectorChain sees the reset. Each JsonObject
     * goes through NodeSelector.obtain, and only SelectorChain results are kept. A duplicate
     * identifier leaves both chains in the list but only the later one in the map.
     */
    public void loadSelectorConf() {
        if (idToSelectorChain == null) idToSelectorChain = new ArrayMap<>();
        if (selectorChainList == null) selectorChainList = new ArrayList<>();
        idToSelectorChain.clear();
        selectorChainList.clear();
        if (chainList != null) {
            chainList.forEach(i -> {
                NodeSelector selector = NodeSelector.obtain(i);
                if (selector != null && selector instanceof SelectorChain) {
                    SelectorChain chain = (SelectorChain) selector;
                    idToSelectorChain.put(chain.identifier, chain);
                    selectorChainList.add(chain);
                }
            });
        }
        // Reference and operation selectors are resolved only after every chain is in the map, so
        // a chain can refer to one that appears later in chainList. A selector of either kind
        // found past index 0 is still resolved, but scanning of that chain then stops, leaving its
        // later selectors unresolved.
        for (SelectorChain i : idToSelectorChain.values()) {
            int j = -1;
            for (NodeSelector selector : i.selectors) {
                j++;
                if (selector instanceof SelectorChainRefSelector) {
                    ((SelectorChainRefSelector)selector).assignSelectorChain(idToSelectorChain);
                    if (j >= 1) {
                        String error = String.format("RefSelectorNotFirst Idx = %d", j);
                        break;
                    }
                } else if (selector instanceof OperationSelector) {
                    ((OperationSelector)selector).assignSelectorChain(idToSelectorChain);
                    if (j >= 1){
                        String error = String.format("OpSelectorNotFirst Idx = %d", j);
                        break;
                    }
                }
            }
        }
        // An identifier that matches no loaded chain leaves the corresponding field null.
        targetSelectorChain = idToSelectorChain.getOrDefault(targetChainId, null);
        mainScrollChain = idToSelectorChain.getOrDefault(mainScrollChainId, null);
        wrapScrollChain = idToSelectorChain.getOrDefault(wrapScrollChainId, null);
        setChainConfLoaded(true);
    }

    private boolean chainConfLoaded;

    public void setChainConfLoaded(boolean chainConfLoaded) {
        this.chainConfLoaded = chainConfLoaded;
    }

    public boolean isChainConfLoaded() {
        return chainConfLoaded;
    }

    public SelectorChain getTargetSelectorChain() {
        return targetSelectorChain;
    }

    public List<GestureStrokeConfig> getGestureStrokeConfigList() {
        return gestureStrokeConfigList;
    }

    public void setGestureStrokeConfigList(List<GestureStrokeConfig> gestureStrokeConfigList) {
        this.gestureStrokeConfigList = gestureStrokeConfigList;
    }

    /**
     * Exports each non-null chain in selectorChainList and replaces chainList with the new list,
     * so edits made through the chain objects reach the persisted form only after this runs. With
     * no chain list the result is an empty list rather than null.
     */
    public void restoreSelectorConf() {
        List<JsonObject> list = ListUtils.newList();
        if (selectorChainList != null) {
            for (SelectorChain i : selectorChainList) {
                if (i != null) {
                    list.add(i.export());
                }
            }
        }
        chainList = list;
    }

    /**
     * Removes the chain from both collections unless some chain still has a
     * SelectorChainRefSelector pointing at its identifier; a referenced chain stays without any
     * signal. Both collections must exist, as they do after loadSelectorConf or addSelectorChain.
     * The target and scroll ids are left unchanged.
     */
    public void removeChain(SelectorChain chain) {
        if (chain != null && !chainHasRef(chain)) {
            idToSelectorChain.remove(chain.identifier);
            selectorChainList.remove(chain);
        }
    }

    /**
     * Drops the current main scroll chain from both collections unless another chain refers to it,
     * then registers the new chain and its id. Passing null only clears the field and sets the id
     * to 0. Both collections must already exist.
     */
    public void setMainScrollChain(SelectorChain chain) {
        if (mainScrollChain != null && !chainHasRef(mainScrollChain)) {
            idToSelectorChain.remove(mainScrollChain.identifier);
            selectorChainList.remove(mainScrollChain);
        }
        if (chain != null) {
            mainScrollChain = chain;
            mainScrollChainId = chain.identifier;
            selectorChainList.add(chain);
            idToSelectorChain.put(chain.identifier, chain);
        } else {
            mainScrollChain = null;
            mainScrollChainId = 0;
        }
    }

    /**
     * Checks the selectors of every chain in the list, including the chain itself, for a reference
     * to its identifier. Only SelectorChainRefSelector counts, not OperationSelector.
     */
    private boolean chainHasRef(SelectorChain chain) {
        if (selectorChainList != null && chain != null) {
            for (SelectorChain c : selectorChainList) {
                if (c.selectors != null) {
                    for (NodeSelector selector : c.selectors) {
                        if (selector instanceof SelectorChainRefSelector && ((SelectorChainRefSelector) selector).refSelectorChainId == chain.identifier) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public Map<Long, SelectorChain> getIdToSelectorChain() {
        return idToSelectorChain;
    }

    public SelectorChain getMainScrollChain() {
        return mainScrollChain;
    }

    public SelectorChain getWrapScrollChain() {
        return wrapScrollChain;
    }

    public boolean isForceClick() {
        return forceClick;
    }

    public void setForceClick(boolean forceClick) {
        this.forceClick = forceClick;
    }

    /**
     * Modes 2 and 3 count. Only APP_OPEN_MODE_NORMAL (1) or an unknown value gives false.
     */
    public boolean isOpenAppHome() {
        return getOpenMode() == APP_OPEN_MODE_MULTI_TASK || getOpenMode() == APP_OPEN_MODE_CLEAR_TASK;
    }

    public Bundle getExecuteParams() {
        if (executeParams == null) {
            executeParams = new Bundle();
        }
        return executeParams;
    }

    public ShortcutPageRecord setExecuteParams(Bundle params) {
        this.executeParams = params;
        return this;
    }

    public int getActionCause() {
        return actionCause;
    }

    public void setActionCause(int actionCause) {
        this.actionCause = actionCause;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isOneStepShortcut() {
        return shortcutType == 1;
    }

    public int getShortcutType() {
        return shortcutType;
    }

    public void setShortcutType(int shortcutType) {
        this.shortcutType = shortcutType;
    }

    public long getRoundId() {
        return roundId;
    }

    public void setRoundId(long roundId) {
        this.roundId = roundId;
    }

    public int getEntryNodeIndex() {
        return entryNodeIndex;
    }

    public void setEntryNodeIndex(int entryNodeIndex) {
        this.entryNodeIndex = entryNodeIndex;
    }

    public int getRoundCount() {
        return roundCount;
    }

    public void setRoundCount(int roundCount) {
        this.roundCount = roundCount;
    }

    public long getShortcutId() {
        return shortcutId;
    }

    public void setShortcutId(long shortcutId) {
        this.shortcutId = shortcutId;
    }

    public long getId() {
        return _id;
    }

    public void setId(long _id) {
        this._id = _id;
    }

    public int getAfterInputTextNodeIndex() {
        return afterInputTextNodeIndex;
    }

    public void setAfterInputTextNodeIndex(int afterInputTextNodeIndex) {
        this.afterInputTextNodeIndex = afterInputTextNodeIndex;
    }

    public int getRelativePos() {
        return relativePos;
    }

    public void setRelativePos(int relativePos) {
        this.relativePos = relativePos;
    }

    public int getPreNodeIndex() {
        return preNodeIndex;
    }

    public void setPreNodeIndex(int preNodeIndex) {
        this.preNodeIndex = preNodeIndex;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Creates the map lazily and stores values as given (Integer, Float, Long, Boolean, String or
     * float[][]). The typed getters below must therefore also cope with the different types a JSON
     * load produces for the same key.
     */
    public void putParams(String key, Object value) {
        if (this.params == null) {
            this.params = new ArrayMap<>();
        }
        this.params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Returns a Double as is; any other non-null value is parsed from its toString, so Integer 3
     * gives 3.0 and "2.5" gives 2.5. Missing keys, null values and unparsable text give the
     * default. Most int-valued params in this class are read through here and then cast.
     */
    public double getDoubleParams(String key, double defaultValue) {
        if (this.params != null && this.params.containsKey(key)) {
            Object value = this.params.get(key);
            if (value instanceof Double) {
                return (Double) value;
            } else if (value == null) {
                return defaultValue;
            }
            try {
                return Double.parseDouble(value.toString());
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    /**
     * Returns a Long directly. Other values go through toString and Long.parseLong, so Integer 7
     * gives 7, and any text parseLong rejects gives the default.
     */
    public long getLongParams(String key, long defaultValue) {
        if (this.params != null && this.params.containsKey(key)) {
            Object value = this.params.get(key);
            if (value instanceof Long) {
                return (Long) value;
            } else if (value == null) {
                return defaultValue;
            }
            try {
                return Long.parseLong(value.toString());
            } catch (Exception e) {
            }
        }

        return defaultValue;
    }

    /**
     * Returns a Float directly. A Double such as 0.5 from JSON is parsed from its text "0.5".
     */
    public float getFloatParams(String key, float defaultValue) {
        if (this.params != null && this.params.containsKey(key)) {
            Object value = this.params.get(key);
            if (value instanceof Float) {
                return (Float) value;
            } else if (value == null) {
                return defaultValue;
            }
            try {
                return Float.parseFloat(value.toString());
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    /**
     * Accepts an Integer, truncates a Double through intValue (2.9 gives 2) and otherwise parses
     * toString. So a Long 5 gives 5, while text that parseInt rejects, such as "5.0", gives the
     * default.
     */
    public int getIntegerParams(String key, int defaultValue) {
        if (this.params != null && this.params.containsKey(key)) {
            Object value = this.params.get(key);
            if (value instanceof Integer) {
                return (Integer) value;
            } else if (value instanceof Double) {
                return ((Double) value).intValue();
            } else if (value == null) {
                return defaultValue;
            }
            try {
                return Integer.parseInt(value.toString());
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    /**
     * Turns any non-null value into text, so a number loaded as Double 3.0 comes back as "3.0". A
     * missing key or null value gives null.
     */
    public String getStringParams(String key) {
        String defaultValue = null;
        if (this.params != null && this.params.containsKey(key)) {
            Object value = this.params.get(key);
            if (value != null)
                return value.toString();
        }
        return defaultValue;
    }

    /**
     * Returns a Boolean directly. Other values go through Boolean.parseBoolean, which never throws
     * and is true only for "true" in any case, so "yes" or 1 gives false rather than the default.
     */
    public boolean getBooleanParams(String key, boolean defaultValue) {
        if (this.params != null && this.params.containsKey(key)) {
            Object value = this.params.get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            } else if (value == null) {
                return defaultValue;
            }
            try {
                return Boolean.parseBoolean(value.toString());
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    private Bundle executeParams;

}
