/*
 * Provides the base for a full-screen overlay view that a ComponentManager keeps on its stack of
 * slots. Each instance holds its context, the bundle given to onCreate, cached window layout
 * params and the window manager its view was added through. The manager sets itself on the
 * component, calls onCreate and then onCreateView, and its view's attach and detach drive
 * onResume, onPause and onDestroy. Navigation calls such as pushComponent, replaceComponent,
 * finish and updateLayoutParams all forward to that manager.
 */
package pcg.talkbackplus.framework;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import pcg.talkbackplus.AssistantService;

public abstract class Component {

    static final String TAG = "OverlayComponent";
    private Context mContext;
    private Bundle mSavedInstanceState;
    /**
     * Set by ComponentManager.attachView to whichever window manager added the view, so that
     * removal later goes through the same one.
     */
    private WindowManager mReferenceWindowManager;

    /**
     * 是否被当前管理器拥有
     */
    public boolean isCurrentManager(ComponentManager manager) {
        // Compares references, so only the exact manager object matches.
        return mComponentManager == manager;
    }

    ComponentManager mComponentManager;
    WindowManager.LayoutParams mLayoutParams;

    public WindowManager getRefWindowManager() {
        return mReferenceWindowManager;
    }

    public void setRefWindowManager(WindowManager mReferenceWindowManager) {
        this.mReferenceWindowManager = mReferenceWindowManager;
    }

    /**
     * mComponentManager stays null until setComponentManager runs, so this and the other
     * forwarding calls below throw NullPointerException before attachment.
     */
    public void pushComponent(Component component, Bundle bundle) {
        mComponentManager.pushComponentInstance(component, bundle);
    }

    public void replaceComponent(Component component, Bundle bundle) {
        mComponentManager.replaceComponentInstance(component, bundle);
    }

    public void pushComponent(Class<? extends Component> component, Bundle bundle) {
        mComponentManager.pushComponentClass(component, bundle);
    }

    public void replaceComponent(Class<? extends Component> component, Bundle bundle) {
        mComponentManager.replaceComponentClass(component, bundle);
    }

    public void clearComponentStack() {
        if (mComponentManager != null)
            mComponentManager.clearComponents();
    }

    /**
     * Only the visible component can pop itself; a finish from a component further down the stack
     * is ignored.
     */
    public void finish() {
        if (!mComponentManager.isTopComponent(this))
            return;

        mComponentManager.popComponent();
    }

    public Bundle getBundle() {
        return mSavedInstanceState;
    }

    public Context getContext() {
        return mContext;
    }

    public int getExpectedOverlayType() {
        return WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        // Built once and cached; attachView later overwrites the type field on this same object
        // each time the view is added.
        if (mLayoutParams == null) {

            // The window type is decided on the first call only: accessibility overlay when the
            // service is enabled and running, otherwise application overlay.
            int windowType = AssistantService.isServiceEnabled(getContext()) && AssistantService.getInstance() != null ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            mLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    0,
                    0,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);

            // Anchors the window at the top-left corner, so any x and y offsets count from that
            // corner.
            mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        }

        return mLayoutParams;
    }

    public Rect getScreenSize() {
        return mComponentManager.getScreenSize();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the view's own handling still runs.
        return false;
    }

    public void onCreate(Bundle savedInstanceState) {
        // Subclasses that override this must call super, or getBundle will return null.
        mSavedInstanceState = savedInstanceState;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Called once per slot, only when the slot has no view yet; the returned view is reused
     * whenever the slot is shown again.
     */
    public abstract View onCreateView(LayoutInflater inflater, Bundle savedInstanceState);

    public void setComponentManager(ComponentManager componentManager) {
        mComponentManager = componentManager;
    }

    public void setLayoutParams(WindowManager.LayoutParams layoutParams) {
        mLayoutParams = layoutParams;
    }

    public void updateLayoutParams(WindowManager.LayoutParams layoutParams) {
        // Succeeds only while this component is at the top of its manager's stack.
        mComponentManager.updateComponentLayoutParams(this, layoutParams);
    }

    public Component(Context context) {
        mContext = context;
    }
}
