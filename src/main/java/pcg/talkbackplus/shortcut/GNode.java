/*
 * Describes one step in a graph of steps, identified by its index. The success and fail fields
 * hold the index of the step to follow after each outcome, or one of the negative sentinels. Other
 * fields hold wait times, pause and click flags, and a link to attached data through dataIndex and
 * dataId. Most fields are marked @Expose for Gson, but number and createByRecord are not, so a
 * Gson instance that only serializes exposed fields drops them on a round trip. Some setters
 * return the node for chaining and others return void, so a chain has to end before any void
 * setter.
 */
package pcg.talkbackplus.shortcut;

import com.google.gson.annotations.Expose;
import com.velsatro.ReflectModel;

@ReflectModel
public class GNode {

    /**
     * The sentinels are negative so they cannot clash with a real step index, assuming those
     * indexes start at zero.
     */
    public static int INDEX_STOP = -1;
    public static int INDEX_NEXT = -2;

    @Expose
    private int index;
    @Expose
    private int gType;
    /**
     * Both outcomes start at INDEX_STOP, so a newly built node has no follow-on step for either
     * result until setSuccess or setFail is called.
     */
    @Expose
    private int success = INDEX_STOP;
    @Expose
    private int fail = INDEX_STOP;
    /**
     * The two waits have different widths: afterWaitTime is an int, and its setter takes an int,
     * while beforeWaitTime is a long.
     */
    @Expose
    private int afterWaitTime;
    @Expose
    private long beforeWaitTime;
    @Expose
    private boolean forceClick;
    @Expose
    private boolean failPause;
    @Expose
    private boolean successPause;
    @Expose
    private boolean needWaitEnd;
    @Expose
    private boolean extraStep;
    /**
     * The value -1 here and in dataId marks a node with no attached data. Any real index or id
     * must therefore be non-negative to be told apart.
     */
    @Expose
    private int dataIndex = -1;
    @Expose
    private long dataId = -1;
    @Expose
    private int action = 0;
    private int number;
    @Expose
    private String inputConstantText;
    /**
     * Like number, this flag is not exposed, so after a filtered load it reads false no matter
     * what it held before it was saved.
     */
    private boolean createByRecord;

    public int getAction() {
        return action;
    }

    public int getAfterWaitTime() {
        return afterWaitTime;
    }

    public long getBeforeWaitTime() {
        return beforeWaitTime;
    }

    public long getDataId() {
        return dataId;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public int getFail() {
        return fail;
    }

    public int getGType() {
        return gType;
    }

    public int getIndex() {
        return index;
    }

    public String getInputConstantText() {
        return inputConstantText;
    }

    public int getNumber() {
        return number;
    }

    public int getSuccess() {
        return success;
    }

    public boolean isCreateByRecord() {
        return createByRecord;
    }

    public boolean isExtraStep() {
        return extraStep;
    }

    public boolean isFailPause() {
        return failPause;
    }

    public boolean isForceClick() {
        return forceClick;
    }

    public boolean isNeedWaitEnd() {
        return needWaitEnd;
    }

    public boolean isSuccessPause() {
        return successPause;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setAfterWaitTime(int afterWaitTime) {
        this.afterWaitTime = afterWaitTime;
    }

    public void setBeforeWaitTime(long beforeWaitTime) {
        this.beforeWaitTime = beforeWaitTime;
    }

    /**
     * This is one of the chainable setters. setDataId, setExtraStep, setFailPause, setNumber and
     * setSuccessPause also return the node.
     */
    public GNode setCreateByRecord(boolean createByRecord) {
        this.createByRecord = createByRecord;
        return this;
    }

    public GNode setDataId(long dataId) {
        this.dataId = dataId;
        return this;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public GNode setExtraStep(boolean extraStep) {
        this.extraStep = extraStep;
        return this;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public GNode setFailPause(boolean failPause) {
        this.failPause = failPause;
        return this;
    }

    public void setForceClick(boolean forceClick) {
        this.forceClick = forceClick;
    }

    public void setGType(int gType) {
        this.gType = gType;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setInputConstantText(String inputConstantText) {
        this.inputConstantText = inputConstantText;
    }

    public void setNeedWaitEnd(boolean needWaitEnd) {
        this.needWaitEnd = needWaitEnd;
    }

    public GNode setNumber(int number) {
        this.number = number;
        return this;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public GNode setSuccessPause(boolean successPause) {
        this.successPause = successPause;
        return this;
    }
}
