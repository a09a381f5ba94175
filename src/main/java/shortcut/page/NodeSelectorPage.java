/*
 * Lets the user pick a control on a recorded screen and keeps it in the page record as a selector
 * chain. setupPage loads the element tree from a cached JSON layout file or captures it from the
 * active window, finds the smallest element under the recorded click point, outlines it, and takes
 * the record's first chain as the current one. Each move of the touch point rebuilds the chain
 * from the element under it, swaps it in for the old chain in the record, and refreshes the match
 * text. saveToRecord writes the chain, element path, a one-node graph and the click point back to
 * the record.
 */
package shortcut.page;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.accessibility.talkback.databinding.ContentNodeMatchInfoBinding;
import com.google.gson.Gson;
import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.model.selector.AbsoluteNodeSelector;
import com.velsatro.rpa.model.selector.SelectorChain;

import app.render.ElementSelectorUtils;
import util.ListUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.shortcut.record.ShortcutPagePreview;
import pcg.talkbackplus.shortcut.record.ShortcutRecorder;
import app.service.ShortcutManager3;

/**
 * Page for selecting a UI control by clicking through detected nodes.
 */
public class NodeSelectorPage extends PreviewPage {
    @Override
    public int getMode() {
        // attachBinding hands this mode to the preview view through setMode.
        return 1;
    }
    public final String TAG = "NodeSelectorController";
    /**
     * Element under the last moved touch point. Only onPositionChanged sets it, so it stays null
     * when the point is never moved, and saveToRecord then leaves the record's element path alone.
     */
    public ElementInfo selectedElement;
    public SelectorChain selectorChain;
    /**
     * Touch point in preview coordinates. setupPage takes it from the record, each move updates
     * it, and saveToRecord writes it back.
     */
    public float clickX;
    public float clickY;
    /**
     * Set once a cached layout parses. After that captureElementFromWindow does nothing, so a live
     * capture never replaces the cached tree.
     */
    public boolean loadedFromFile;

    public ContentNodeMatchInfoBinding matchInfoBinding;

    public NodeSelectorPage(Context context, ShortcutPageRecord shortcutPageRecord,
                            long serviceId) {
        super(context, shortcutPageRecord, serviceId);

    }

    /**
     * Static accessors used by the touch listener in setupPage; each acts on the page passed in.
     */
    public static SelectorChain readSelectorChain(NodeSelectorPage page) {
        return page.selectorChain;
    }

    public static void setSelectedElement(NodeSelectorPage page, ElementInfo element) {
        page.selectedElement = element;
    }

    public static void setClickX(NodeSelectorPage page, float x) {
        page.clickX = x;
    }

    public static void setClickY(NodeSelectorPage page, float y) {
        page.clickY = y;
    }

    public static void setSelectorChain(NodeSelectorPage page, SelectorChain chain) {
        page.selectorChain = chain;
    }

    public static void refreshElementFromWindow(NodeSelectorPage page) {
        page.captureElementFromWindow();
    }

    public static void refreshMatchInfo(NodeSelectorPage page) {
        page.updateMatchInfoText();
    }

    @Override
    public void setupPage() {
        super.setupPage();
        // Inflated after super.setupPage because that call empties pageListLayout; inflating
        // earlier would have this view removed again.
        matchInfoBinding =
                ContentNodeMatchInfoBinding.inflate(
                        LayoutInflater.from(getLabelBinding().getRoot().getContext()),
                        getLabelBinding().pageListLayout, true);
        File layoutFile;
        // A round id above zero picks the layout file; otherwise the record's own id does.
        // captureElementFromWindow uses the same rule when it saves.
        if (getRecord().getRoundId() > 0) {
            layoutFile = new File(getCacheDir(),
                    ShortcutManager3.layoutFileName(getRecord().getRoundId()));
        } else {
            layoutFile = new File(getCacheDir(),
                    ShortcutManager3.layoutFileName(getRecord().getId()));
        }
        if (layoutFile.exists()) {
            // A read or parse failure is swallowed, including a file that parses to null. No live
            // capture follows, so the tree can remain null.
            try (FileInputStream fis = new FileInputStream(layoutFile);
                 InputStreamReader isr = new InputStreamReader(fis)) {
                Gson gson = new Gson();
                ElementInfo loadedInfo = gson.fromJson(isr, ElementInfo.class);
                loadedInfo.refreshParentAndLevel();
                setElementInfo(loadedInfo);
                loadedFromFile = true;
            } catch (Exception e) {
                //ignored
            }
        } else {
            captureElementFromWindow();
        }
        ElementInfo clickedElementInfo = null;
        // Without a tree, the record's click point is neither shown nor matched, clickX and clickY
        // keep their earlier values, and no outline is drawn.
        if (getElementInfo() != null) {
            PointF clickPos = getRecord().getClickPos();

            getLabelBinding().pagePreview.setTouchPosition(clickPos.x, clickPos.y);
            clickedElementInfo = findElementAt(clickPos.x, clickPos.y);
            clickX = clickPos.x;
            clickY = clickPos.y;

        }
        Rect nodeRect = clickedElementInfo == null ? null
                : clickedElementInfo.bounds.toGraphicsRect();
        getLabelBinding().pagePreview.setNodeRect(nodeRect);
        // The selector configuration is loaded once per record, before its chain list is read.
        if (!getRecord().isChainConfLoaded()) {
            getRecord().loadSelectorConf();
        }
        // The first stored chain becomes current. With none stored, the chain is null and
        // updateMatchInfoText shows its empty state.
        if (getRecord().getSelectorChainList() != null
                && getRecord().getSelectorChainList().size() > 0) {
            selectorChain = getRecord().getSelectorChainList().get(0);
        } else {
            selectorChain = null;
        }
        updateMatchInfoText();
        getLabelBinding().pagePreview.setLabelListener(new ShortcutPagePreview.LabelListener() {
            @Override
            public void onTouch(MotionEvent event) {
                // A press recaptures the live window tree. This does nothing when a cached layout
                // was loaded or the service is off.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    refreshElementFromWindow(NodeSelectorPage.this);
                }
            }

            @Override
            public void onPositionChanged(float x, float y) {
                // The element is null when there is no tree or nothing lies under the point; it is
                // passed to buildSelectorChain as is.
                ElementInfo clickedElement = findElementAt(x, y);
                SelectorChain selectorChain = ElementSelectorUtils.buildSelectorChain(clickedElement);
                // The old chain leaves the record before the new one takes its place in the field.
                // saveToRecord then finds the new chain missing from the list and adds it.
                getRecord().removeChain(readSelectorChain(NodeSelectorPage.this));
                setSelectorChain(NodeSelectorPage.this, selectorChain);
                setSelectedElement(NodeSelectorPage.this, clickedElement);
                setClickX(NodeSelectorPage.this, x);
                setClickY(NodeSelectorPage.this, y);
                Rect elBounds = clickedElement == null ? null : clickedElement.bounds.toGraphicsRect();
                getLabelBinding().pagePreview.setNodeRect(elBounds);
                refreshMatchInfo(NodeSelectorPage.this);
            }
        });
        // ensure only label tab is visible
        getLabelBinding().cropView.setVisibility(View.GONE);
        getLabelBinding().colorPointView.setVisibility(View.GONE);
        getLabelBinding().cornerMagnifier.setVisibility(View.GONE);
        getLabelBinding().magnifier.setVisibility(View.GONE);
    }

    /**
     * Coordinates are cut to ints, so 540.7, 1200.9 is looked up as 540, 1200 against the record's
     * screen size. Returns null when no tree is loaded.
     */
    public ElementInfo findElementAt(float x, float y) {
        if (getElementInfo() == null) {
            return null;
        }
        int screenWidth = getRecord().getScreenWidth();
        int screenHeight = getRecord().getScreenHeight();
        return ElementSelectorUtils.findSmallestElement(getElementInfo(), screenWidth, screenHeight,
                (int) x, (int) y);
    }

    /**
     * Builds a tree from the active window's root node only when the accessibility service is
     * enabled and no cached layout was loaded; a null root changes nothing. The new tree replaces
     * the current one and is saved under the round id when that is above zero, otherwise under the
     * record id.
     */
    public final void captureElementFromWindow() {
        boolean enable = AssistantService.isServiceEnabled(getContext());
        if (enable && (!loadedFromFile)) {
            AssistantService assistantService = AssistantService.getInstance();
            AccessibilityNodeInfo rootNode = assistantService.getRootInActiveWindow();
            if (rootNode != null) {
                ElementInfo root = new ElementInfo(rootNode, true, false, 0);
                this.setElementInfo(root);
                if (getRecord().getRoundId() > 0) {
                    ShortcutRecorder.saveElementInfo(getContext(), root,
                            getServiceId(), getRecord().getRoundId());
                } else {
                    ShortcutRecorder.saveElementInfo(getContext(), root,
                            getServiceId(), getRecord().getId());
                }
            }
        }
    }

    /**
     * Shows the fields of the chain's last AbsoluteNodeSelector. A chain without one is treated
     * like no chain: the fallback label is shown and all four fields are cleared.
     */
    public final void updateMatchInfoText() {
        if (selectorChain != null) {
            AbsoluteNodeSelector absoluteNodeSelector =
                    selectorChain.getLastSelectorByType(AbsoluteNodeSelector.class);
            if (absoluteNodeSelector != null) {
                // A non-empty custom name is appended to the label in angle brackets.
                if (TextUtils.isEmpty(selectorChain.customName)) {
                    getLabelBinding().confirmText.setText("\u70b9\u51fb\u63a7\u4ef6");
                } else {
                    getLabelBinding().confirmText.setText("\u70b9\u51fb\u63a7\u4ef6<"
                            + selectorChain.customName + ">");
                }
                if (matchInfoBinding != null) {
                    String matchText = absoluteNodeSelector.getMatchText();
                    String matchDesc = absoluteNodeSelector.getMatchContentDesc();
                    String resourceId = absoluteNodeSelector.matchResourceIdText;
                    String className = absoluteNodeSelector.matchClassNameText;
                    // Null match values are shown as empty text.
                    matchInfoBinding.footerText.setText(matchText == null ? "" : matchText);
                    matchInfoBinding.valueText.setText(matchDesc == null ? "" : matchDesc);
                    matchInfoBinding.hintText.setText(resourceId == null ? "" : resourceId);
                    matchInfoBinding.subtitleText.setText(className == null ? "" : className);
                }
                return;
            }
        }
        getLabelBinding().confirmText.setText("\u65e0");
        if (matchInfoBinding != null) {
            matchInfoBinding.footerText.setText("");
            matchInfoBinding.hintText.setText("");
            matchInfoBinding.subtitleText.setText("");
            matchInfoBinding.valueText.setText("");
        }
    }

    @Override
    public void saveToRecord() {
        // The chain is added even when it is null, unless the list already holds it, as it does
        // when the chain was taken from the record and not moved. The graph's single node points
        // at the chain, or at the last one in the list when there is none.
        if (getRecord().getSelectorChainList() == null || !getRecord().getSelectorChainList().contains(selectorChain)) {
            getRecord().addSelectorChain(selectorChain);
        }
        // The element path changes only when a control was picked by moving the point in this
        // session.
        if (selectedElement != null) {
            getRecord().setElementPath(selectedElement.getElementPath());
        }
        GNode gNode = new GNode();
        // With an empty list, the node's data index is left unset. Otherwise it is the chain's
        // position in the list, or the last index when the chain is null.
        if (getRecord().getSelectorChainList().size() > 0) {
            gNode.setDataIndex(selectorChain == null ? getRecord().getSelectorChainList().size() - 1
                    : getRecord().getSelectorChainList().indexOf(selectorChain));
        }
        // Any earlier graph is replaced by this single node.
        getRecord().setGraph(ListUtils.listOf(new GNode[]{gNode}));
        getRecord().setClickControlName(selectorChain != null ? selectorChain.customName : "");
        getRecord().setClickPos(clickX, clickY);
        getRecord().restoreSelectorConf();
    }
}
