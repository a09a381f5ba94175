/*
 * One marked chat message taken from the screen. It keeps the element it came from, its text, who
 * sent it, the texts around it, a role type and a page index. When an AppRecognizer is given to
 * the constructor, setElementInfo derives the text through it. Otherwise the text is copied from
 * the element's own text field. loadAllTextList then joins the surrounding texts and this text, in
 * order, into a caller's list.
 */
package com.velsatro.chat.model;

import android.view.accessibility.AccessibilityNodeInfo;

import com.velsatro.rpa.model.ElementInfo;

import util.ListUtils;

import java.util.List;

import m3.AppRecognizer;

public class MessageMarkData {
    private String text;
    private boolean isSelf;//是否是自己发送的
    private List<String> beforeTextList;//之前消息的文本
    private List<String> afterTextList;//之后消息的文本
    private ElementInfo elementInfo;
    private int markRoleType;
    private int pageIndex;
    /**
     * Stays null with the no-argument constructor. That choice decides which path setElementInfo
     * uses to fill text.
     */
    private AppRecognizer mAppRecognizer = null;

    public MessageMarkData(){}

    public MessageMarkData(AppRecognizer appRecognizer){
        mAppRecognizer = appRecognizer;
    }

    /**
     * Returns null when no element has been set, instead of failing. Otherwise it hands over
     * whatever node the ElementInfo holds.
     */
    public AccessibilityNodeInfo getAccessibilityNodeInfo() {
        if(elementInfo == null){
            return null;
        }
        return elementInfo.getAccessibilityNodeInfo();
    }

    /**
     * Replaces a null list with ListUtils.emptyList() on first read and keeps it, so callers never
     * get null back. It may still be a shared or fixed list, so adding to it is not advised.
     */
    public List<String> getAfterTextList() {
        if (afterTextList == null) {
            afterTextList = ListUtils.emptyList();
        }
        return afterTextList;
    }

    /**
     * Same lazy fallback as getAfterTextList. A null passed to setBeforeTextList is reset on the
     * next read.
     */
    public List<String> getBeforeTextList() {
        if (beforeTextList == null) {
            beforeTextList = ListUtils.emptyList();
        }
        return beforeTextList;
    }

    public ElementInfo getElementInfo() {
        return elementInfo;
    }

    public int getMarkRoleType() {
        return markRoleType;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getText() {
        return text;
    }

    public boolean isSelf(){
        return isSelf;
    }

    /**
     * Fills out with the texts before this one, then this text, then the texts after it, in that
     * order. For example, before ["a","b"], text "c" and after ["d"] give ["a","b","c","d"]. A
     * null out is ignored. Any earlier contents of out are cleared first. A null text is added as
     * a null entry.
     */
    public void loadAllTextList(List<String> out){
        if(out == null){
            return;
        }
        out.clear();
        out.addAll(getBeforeTextList());
        out.add(getText());
        out.addAll(getAfterTextList());
    }

    public void setAfterTextList(List<String> afterTextList) {
        this.afterTextList = afterTextList;
    }

    public void setBeforeTextList(List<String> beforeTextList) {
        this.beforeTextList = beforeTextList;
    }

    /**
     * Also overwrites text, so calling setText before this loses that value. Without a recognizer,
     * elementInfo must be non-null, since its text field is read directly.
     */
    public void setElementInfo(ElementInfo elementInfo) {
        this.elementInfo = elementInfo;
        if (mAppRecognizer != null) {
            this.text = mAppRecognizer.recognize(elementInfo);
        } else {
            this.text = elementInfo.text;
        }
    }

    public void setMarkRoleType(int markRoleType) {
        this.markRoleType = markRoleType;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setSelf(boolean self){
        isSelf = self;
    }

    /**
     * Overrides whatever text setElementInfo derived. Call order decides which value remains.
     */
    public void setText(String text) {
        this.text = text;
    }
}
