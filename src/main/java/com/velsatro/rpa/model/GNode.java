/*
 * Describes one step of an automation graph: its index, the step to go to on success or failure,
 * the action and data record it uses, and the waits and pause flags around it. Steps refer to each
 * other by integer index rather than by object reference, and the negative constants are special
 * targets instead of a numbered step. Expose marks the fields Gson serializes when it is set to
 * honour that annotation. number, parentNode and createByRecord carry no mark, so that mode leaves
 * them out.
 */
package com.velsatro.rpa.model;

import com.google.gson.annotations.Expose;

public class GNode {
    /**
     * Sentinel targets for success and fail; every new node starts with both set to INDEX_STOP.
     */
    public static int INDEX_NEXT = -2;
    public static int INDEX_STOP = -1;

    @Expose
    private int index;
    @Expose
    private int success = INDEX_STOP;
    @Expose
    private int fail = INDEX_STOP;
    @Expose
    private int gType;
    /**
     * dataIndex and dataId default to -1 when nothing sets or parses them. MixShortcutConfig
     * matches dataId against ShortcutPageRecord ids.
     */
    @Expose
    private int dataIndex = -1;
    @Expose
    private long dataId = -1;
    @Expose
    private int action = 0;
    @Expose
    private long beforeWaitTime; // 前置等待时间
    /**
     * Stays at -1 unless a caller or the JSON sets an upper bound for the before wait.
     */
    @Expose
    private long beforeWaitTimeMax = -1; // 最多等
    /**
     * Held as int, unlike the long before-wait fields, so its setter takes an int.
     */
    @Expose
    private int afterWaitTime;   // 后置等待时间
    @Expose
    private boolean successPause;
    @Expose
    private boolean failPause;
    @Expose
    private boolean extraStep;
    @Expose
    private boolean needWaitEnd;
    @Expose
    private boolean forceClick;
    /**
     * Key used by getGNodeByGraphNumber, separate from the index that getGNodeByGraphIndex
     * matches.
     */
    private int number;
    /**
     * Direct object link to another GNode, unlike success and fail, which refer to nodes by index.
     */
    private GNode parentNode;
    private boolean createByRecord;
    @Expose
    private String inputConstantText;

    public int getAction() {
        return action;
    }

    public int getAfterWaitTime() {
        return afterWaitTime;
    }

    public long getBeforeWaitTime() {
        return beforeWaitTime;
    }

    public long getBeforeWaitTimeMax() {
        return beforeWaitTimeMax;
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

    public GNode getParentNode() {
        return parentNode;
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

    public void setBeforeWaitTimeMax(long beforeWaitTimeMax) {
        this.beforeWaitTimeMax = beforeWaitTimeMax;
    }

    /**
     * Setters that return this allow chaining. The others return void, so a chain has to end
     * before one of them is called.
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

    public GNode setParentNode(GNode parentNode) {
        this.parentNode = parentNode;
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
