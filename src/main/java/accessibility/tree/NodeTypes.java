/*
 * Maps a node to a numeric role by testing its reported class name against known widget classes
 * with ClassCache. Nodes without a matching class fall back to their actions, range info and
 * collection info. The first matching branch wins, so the order of the checks decides the result
 * for classes that extend one another.
 */
package accessibility.tree;

import android.inputmethodservice.Keyboard;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabWidget;
import android.widget.ToggleButton;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.viewpager.widget.ViewPager;

public class NodeTypes {
    /**
     * Both a null node and an unrecognised node report 0.
     */
    private static final int NODE_TYPE_NULL = 0;
    private static final int NODE_TYPE_UNKNOWN = 0;
    private static final int NODE_TYPE_BUTTON = 1;
    private static final int NODE_TYPE_CHECK_BOX = 2;
    private static final int NODE_TYPE_SPINNER = 3;
    private static final int NODE_TYPE_EDIT_VIEW = 4;
    private static final int NODE_TYPE_GRID_VIEW = 5;
    private static final int NODE_TYPE_IMAGE = 6;
    private static final int NODE_TYPE_IMAGE_BTN = 7;
    private static final int NODE_TYPE_LIST_VIEW = 8;
    private static final int NODE_TYPE_RADIO_BTN = 9;
    private static final int NODE_TYPE_SEEK_BAR = 10;
    private static final int NODE_TYPE_SWITCH = 11;
    private static final int NODE_TYPE_TAB_WIDGET = 12;
    private static final int NODE_TYPE_TOGGLE_BTN = 13;
    private static final int NODE_TYPE_VIEW_GROUP = 14;
    private static final int NODE_TYPE_WEB_VIEW = 15;
    private static final int NODE_TYPE_VIEW_PAGER = 16;
    private static final int NODE_TYPE_CHECK_TEXT = 17;
    private static final int NODE_TYPE_PROGRESS_BAR = 18;
    private static final int NODE_TYPE_SCROLL_VIEW = 30;
    private static final int NODE_TYPE_HORIZONTAL_SCROLL_VIEW = 31;
    private static final int NODE_TYPE_IME_KEY = 32;
    private static final int NODE_TYPE_SPECIAL_NODE = 34;

    public static int getNodeType(AccessibilityNodeInfoCompat nodeInfo) {
        if (nodeInfo == null) {
            return NODE_TYPE_NULL;
        }

        // Special nodes take precedence over every class check.
        if (NodeUtils.isSpecialNode(nodeInfo)) {
            return NODE_TYPE_SPECIAL_NODE;
        }

        CharSequence clsName = nodeInfo.getClassName();
        if (ClassCache.isClassMatch(clsName, ImageView.class)) {
            // ImageButton extends ImageView, so both resolve here and only clickability separates
            // the two numbers.
            return nodeInfo.isClickable()?NODE_TYPE_IMAGE_BTN:NODE_TYPE_IMAGE;
        } else if (ClassCache.isClassMatch(clsName, Switch.class)) {
            return NODE_TYPE_SWITCH;
        } else if (ClassCache.isClassMatch(clsName, ToggleButton.class)) {
            return NODE_TYPE_TOGGLE_BTN;
        } else if (ClassCache.isClassMatch(clsName, RadioButton.class)) {
            return NODE_TYPE_RADIO_BTN;
        } else if (ClassCache.isClassMatch(clsName, CompoundButton.class)) {
            return NODE_TYPE_CHECK_BOX;
        } else if (ClassCache.isClassMatch(clsName, Button.class)) {
            return NODE_TYPE_BUTTON;
        } else if (ClassCache.isClassMatch(clsName, CheckedTextView.class)) {
            return NODE_TYPE_CHECK_TEXT;
        } else if (ClassCache.isClassMatch(clsName, EditText.class)) {
            return NODE_TYPE_EDIT_VIEW;
        } else if (ClassCache.isClassMatch(clsName, SeekBar.class)
                || NodeUtils.hasRangeInfo(nodeInfo)
                && NodeUtils.hasAction(nodeInfo, android.R.id.accessibilityActionSetProgress)) {
            return NODE_TYPE_SEEK_BAR;
        } else if (ClassCache.isClassMatch(clsName, ProgressBar.class)
                || NodeUtils.hasRangeInfo(nodeInfo)
                && !NodeUtils.hasAction(nodeInfo, android.R.id.accessibilityActionSetProgress)) {
            return NODE_TYPE_PROGRESS_BAR;
        } else if (ClassCache.isClassMatch(clsName, Keyboard.Key.class)) {
            return NODE_TYPE_IME_KEY;
        } else if (ClassCache.isClassMatch(clsName, WebView.class)) {
            return NODE_TYPE_WEB_VIEW;
        } else if (ClassCache.isClassMatch(clsName, TabWidget.class)) {
            return NODE_TYPE_TAB_WIDGET;
        } else if (ClassCache.isClassMatch(clsName, HorizontalScrollView.class)
                && nodeInfo.getCollectionInfo() == null) {
            return NODE_TYPE_HORIZONTAL_SCROLL_VIEW;
        } else if (ClassCache.isClassMatch(clsName, ScrollView.class)) {
            return NODE_TYPE_SCROLL_VIEW;
        } else if (ClassCache.isClassMatch(clsName, ViewPager.class)) {
            return NODE_TYPE_VIEW_PAGER;
        } else if (ClassCache.isClassMatch(clsName, Spinner.class)) {
            return NODE_TYPE_SPINNER;
        } else if (ClassCache.isClassMatch(clsName, GridView.class)) {
            // GridView extends AbsListView, so it has to be tested before the list check.
            return NODE_TYPE_GRID_VIEW;
        } else if (ClassCache.isClassMatch(clsName, AbsListView.class)) {
            return NODE_TYPE_LIST_VIEW;
        } else if (NodeUtils.hasAction(nodeInfo, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_PAGE_UP.getId())
                || NodeUtils.hasAction(nodeInfo, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_PAGE_DOWN.getId())
                || NodeUtils.hasAction(nodeInfo, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_PAGE_LEFT.getId())
                || NodeUtils.hasAction(nodeInfo, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_PAGE_RIGHT.getId())) {
            return NODE_TYPE_VIEW_PAGER;
        } else {
            AccessibilityNodeInfoCompat.CollectionInfoCompat collectionInfo = nodeInfo.getCollectionInfo();
            if (collectionInfo != null) {
                // Only a collection with more than one row and more than one column counts as a
                // grid: 3 rows by 2 columns gives a grid, 10 rows by 1 column gives a list.
                if (collectionInfo.getRowCount() > 1 && collectionInfo.getColumnCount() > 1) {
                    return NODE_TYPE_GRID_VIEW;
                } else {
                    return NODE_TYPE_LIST_VIEW;
                }
            } else if (ClassCache.isClassMatch(clsName, ViewGroup.class)) {
                return NODE_TYPE_VIEW_GROUP;
            } else {
                return NODE_TYPE_UNKNOWN;
            }
        }
    }
}
