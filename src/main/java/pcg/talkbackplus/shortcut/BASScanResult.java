/*
 * Holds the result of one scan: rule, function, description, app, URL, page records, graph,
 * script, raw data and bitmap. createShortcut turns part of this data into a Shortcut. Some
 * setters return this so calls can be chained, while others return void.
 */
package pcg.talkbackplus.shortcut;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.velsatro.ReflectModel;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.util.List;

@ReflectModel
public class BASScanResult {
    /**
     * Eight public constants numbered 0 to 7. They are static but not final, so any code can
     * reassign them.
     */
    public static int TYPE_UNDEFINED = 0;
    public static int TYPE_DEFAULT = 1;
    public static int TYPE_OPEN_APP_SCAN = 2;
    public static int TYPE_UNINSTALL = 3;
    public static int TYPE_URI = 4;
    public static int TYPE_UNSAFE_URL = 5;
    public static int TYPE_FORBIDDEN_URL = 6;
    public static int TYPE_TEXT = 7;

    private String url;

    public String getRuleID() {
        return rule_id;
    }

    private String rule_id;

    public long getQsId() {
        return qs_id;
    }

    @Expose
    private long qs_id;


    public String getFunction() {
        return function;
    }

    private String function;

    public String getDescription() {
        return description;
    }

    private String description;

    public String getPackageName() {
        return packageName;
    }

    private String packageName;

    public String getAppLabel() {
        return appLabel;
    }

    private String appLabel;

    private List<ShortcutPageRecord> pageRecordList;

    public List<GNode> getGraph() {
        return graph;
    }

    public void setGraph(List<GNode> graph) {
        this.graph = graph;
    }

    private List<GNode> graph;

    public Bitmap getRawBitmap() {
        return rawBitmap;
    }

    private Bitmap rawBitmap;

    public int getType() {
        return type;
    }

    @Expose
    private int type;

    public String getUrl() {
        return url;
    }

    public List<ShortcutPageRecord> getPageRecordList() {
        return pageRecordList;
    }

    public void setPageRecordList(List<ShortcutPageRecord> pageRecordList) {
        this.pageRecordList = pageRecordList;
    }

    public int getShortcutType() {
        return shortcutType;
    }

    public void setShortcutType(int shortcutType) {
        this.shortcutType = shortcutType;
    }

    private int shortcutType;

    /**
     * The type is kept only when it equals Shortcut.TYPE_OFFLINE_WEB_VIEW; every other value,
     * including 0, becomes TYPE_MIX. Only graph, page records, URL, script content, package name
     * and app label are passed on. Rule id, qs id, function, description, raw data, bitmap and the
     * type field are not used.
     */
    public Shortcut createShortcut() {
        Shortcut shortcut = new Shortcut();
        shortcut.setType(shortcutType == Shortcut.TYPE_OFFLINE_WEB_VIEW ? shortcutType : Shortcut.TYPE_MIX);
        shortcut.setGraph(getGraph());
        shortcut.setRecordList(getPageRecordList());
        shortcut.setUrl(url);
        shortcut.setScriptContent(scriptContent);
        shortcut.setPackageName(packageName);
        shortcut.setAppLabel(appLabel);
        return shortcut;
    }

    public String getScriptContent() {
        return scriptContent;
    }

    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }

    private String scriptContent;

    /**
     * Returns this, like setRuleID, setQsId, setFunction, setDescription, setAppLabel and
     * setRawBitmap. setType, setUrl and setPackageName return void and cannot be chained.
     */
    public BASScanResult setRawData(String data) {
        this.rawData = data;
        return this;
    }

    public String getRawData() {
        return rawData;
    }

    private String rawData;

    public BASScanResult setRuleID(String ruleID) {
        this.rule_id = ruleID;
        return this;
    }

    public BASScanResult setQsId(long qsID) {
        this.qs_id = qsID;
        return this;
    }

    public BASScanResult setFunction(String function) {
        this.function = function;
        return this;
    }

    public BASScanResult setDescription(String description) {
        this.description = description;
        return this;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BASScanResult setAppLabel(String appLabel) {
        this.appLabel = appLabel;
        return this;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public BASScanResult setRawBitmap(Bitmap bitmap) {
        this.rawBitmap = bitmap;
        return this;
    }
}
