package com.velsatro.rpa.model.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.ShortcutPageRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import pcg.talkbackplus.AssistantService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectorChainTest {

    private static AccessibilityNodeInfo node(String className, String text, Rect bounds) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        node.setEnabled(true);
        return node;
    }

    @Test
    public void recordedChainFindsTheButtonInsideTheListInTheServiceWindow() {
        AssistantService service = Robolectric.setupService(AssistantService.class);
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800));
        AccessibilityNodeInfo header = node("android.widget.Button", "Send", new Rect(0, 0, 400, 100));
        AccessibilityNodeInfo list = node("android.widget.ListView", null, new Rect(0, 100, 400, 800));
        AccessibilityNodeInfo button = node("android.widget.Button", "Send", new Rect(0, 200, 400, 300));
        shadowOf(root).addChild(header);
        shadowOf(root).addChild(list);
        shadowOf(list).addChild(button);
        shadowOf(service).setRootInActiveWindow(root);

        // chain 1 picks the list; chain 2 starts from chain 1 (by reference) and picks "Send" in it
        String json = "{\"targetChainId\":2,\"chainList\":["
                + "{\"id\":1,\"name\":\"SelectorChain\",\"selectors\":[{\"type\":\"AbsoluteNodeSelector\",\"id\":11,"
                + "\"mode\":\"MODE_SELF_SATISFY\",\"props\":{\"classNameMatters\":true,\"matchClassNameText\":\"ListView\"}}]},"
                + "{\"id\":2,\"name\":\"SelectorChain\",\"selectors\":[{\"type\":\"SelectorChainRefSelector\",\"id\":21,\"refSelectorChainId\":1},"
                + "{\"type\":\"AbsoluteNodeSelector\",\"id\":22,\"mode\":\"MODE_SELF_SATISFY\","
                + "\"props\":{\"textMatters\":true,\"matchText\":\"Send\",\"shouldTextFullMatch\":true}}]}]}";
        ShortcutPageRecord record = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(json, ShortcutPageRecord.class);
        record.loadSelectorConf();

        SelectorChain chain = record.getTargetSelectorChain();
        List<ElementInfo> found = chain.getNode(new ElementInfo(service.getRootNode(), true, true, 0));
        assertEquals(1, found.size());
        assertEquals(button, found.get(0).getAccessibilityNodeInfo());
    }

    @Test
    public void subTreeSelectorAddsTheAncestorsOfEachMatchUpToItsDistance() {
        AssistantService service = Robolectric.setupService(AssistantService.class);
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800));
        AccessibilityNodeInfo list = node("android.widget.LinearLayout", null, new Rect(0, 0, 400, 800));
        AccessibilityNodeInfo row = node("android.widget.LinearLayout", null, new Rect(0, 0, 400, 100));
        AccessibilityNodeInfo first = node("android.widget.Button", "Send", new Rect(0, 0, 400, 100));
        AccessibilityNodeInfo second = node("android.widget.Button", "Send", new Rect(0, 200, 400, 300));
        shadowOf(root).addChild(list);
        shadowOf(list).addChild(row);
        shadowOf(row).addChild(first);
        shadowOf(list).addChild(second);
        shadowOf(service).setRootInActiveWindow(root);

        // the nodes holding a "Send" button at most two levels down
        String json = "{\"targetChainId\":1,\"chainList\":[{\"id\":1,\"name\":\"SelectorChain\",\"selectors\":["
                + "{\"type\":\"AbsoluteNodeSelector\",\"id\":11,\"mode\":\"MODE_SUB_TREE_CONTAINS\","
                + "\"props\":{\"subDistance\":\"2\",\"textMatters\":true,\"matchText\":\"Send\",\"shouldTextFullMatch\":true}}]}]}";
        ShortcutPageRecord record = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(json, ShortcutPageRecord.class);
        record.loadSelectorConf();

        List<ElementInfo> found = record.getTargetSelectorChain().getNode(new ElementInfo(service.getRootNode(), true, true, 0));
        List<AccessibilityNodeInfo> nodes = new java.util.ArrayList<>();
        for (ElementInfo e : found) nodes.add(e.getAccessibilityNodeInfo());
        assertEquals(5, nodes.size());
        assertTrue(nodes.contains(root)); // two levels above the second button
    }

    @Test
    public void editableConditionPicksTheEditableFieldNotTheClickableButton() {
        AssistantService service = Robolectric.setupService(AssistantService.class);
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800));
        AccessibilityNodeInfo field = node("android.widget.EditText", null, new Rect(0, 0, 400, 100));
        field.setEditable(true);
        AccessibilityNodeInfo button = node("android.widget.Button", "Send", new Rect(0, 200, 400, 300));
        button.setClickable(true);
        shadowOf(root).addChild(field);
        shadowOf(root).addChild(button);
        shadowOf(service).setRootInActiveWindow(root);

        String json = "{\"targetChainId\":1,\"chainList\":[{\"id\":1,\"name\":\"SelectorChain\",\"selectors\":["
                + "{\"type\":\"AbsoluteNodeSelector\",\"id\":11,\"mode\":\"MODE_SELF_SATISFY\","
                + "\"props\":{\"editableMatters\":true,\"shouldEditable\":true}}]}]}";
        ShortcutPageRecord record = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(json, ShortcutPageRecord.class);
        record.loadSelectorConf();

        List<ElementInfo> found = record.getTargetSelectorChain().getNode(new ElementInfo(service.getRootNode(), true, true, 0));
        assertEquals(1, found.size());
        assertEquals(field, found.get(0).getAccessibilityNodeInfo());
    }

    @Test
    public void savingTheRecordKeepsTheLevelSelectorsIdentifier() {
        String json = "{\"targetChainId\":1,\"chainList\":[{\"id\":1,\"name\":\"SelectorChain\",\"selectors\":["
                + "{\"type\":\"LevelNodeSelector\",\"id\":12,\"levelType\":1}]}]}";
        ShortcutPageRecord record = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson(json, ShortcutPageRecord.class);
        record.loadSelectorConf();
        record.restoreSelectorConf();

        JsonObject saved = record.getChainList().get(0).getAsJsonArray("selectors").get(0).getAsJsonObject();
        assertEquals(12L, saved.get("id").getAsLong());
    }
}
