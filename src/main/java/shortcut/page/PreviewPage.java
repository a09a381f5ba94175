/*
 * Base for the shortcut page editors. It keeps the page record, service id, cache directory and
 * label view binding, and supplies the shared screenshot setup, rotation and scaling, a draggable
 * preview panel and a variable picker. setupPage reads the binding, so attachBinding must run
 * first. The subclasses shown call super.setupPage before adding their own views, because it
 * empties pageListLayout, and each fills in saveToRecord. Picker results leave through
 * dispatchResult to the callback.
 */
package shortcut.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.accessibility.talkback.databinding.CustomShortcutPageLabelBinding;
import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.rpa.variate.Variate;

import java.io.File;

import app.model.BaseVariate;
import app.service.ShortcutManager3;
import app.util.DeviceUtils;
import app.util.PathOutliner;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.ResultListener;
import pcg.talkbackplus.setting.variate.VariateManageOverlay;

public abstract class PreviewPage {
    /**
     * Current display rotation, in the same units as the record's screen rotation;
     * rotateScreenshot and rotateEditor turn the views by the difference between the two.
     */
    public int rotation;
    public ShortcutPageRecord record;
    public long serviceId;
    public Context context;
    public String label;
    /**
     * Receives picker results; when it is null, dispatchResult drops them.
     */
    public shortcut.page.ResultListener callback;
    public File cacheDir;
    /**
     * When true, setupPage tells the preview not to use the screenshot.
     */
    public boolean screenshotDisabled;
    public CustomShortcutPageLabelBinding labelBinding;
    /**
     * Element tree of the screen, set through setElementInfo; null until a subclass loads or
     * captures one.
     */
    public ElementInfo elementInfo;

    public PreviewPage(Context context, ShortcutPageRecord shortcutPageRecord, long serviceId) {
        this.record = shortcutPageRecord;
        this.serviceId = serviceId;
        this.context = context;
    }

    /**
     * Sizes the preview to the recorded screen and turns it by the record's rotation minus the
     * current one, for example 90 when recorded at 90 degrees and shown at 0. Scaling is posted to
     * the root so it runs after layout, when the root's size is known.
     */
    public final void rotateScreenshot() {
        int nRotate = PathOutliner.toDegrees(this.getRecord().getScreenRotation()) - PathOutliner.toDegrees(this.rotation);
        ViewGroup.LayoutParams layoutParams = this.labelBinding.pagePreview.getLayoutParams();
        layoutParams.width = this.getRecord().getScreenWidth();
        layoutParams.height = this.getRecord().getScreenHeight();
        this.labelBinding.pagePreview.setLayoutParams(layoutParams);
        this.labelBinding.pagePreview.setRotation(nRotate);
        ConstraintLayout constraintLayout = this.labelBinding.getRoot();
        constraintLayout.post(new Runnable() {

            @Override
            public void run() {
                scaleScreenshot(nRotate, layoutParams);
            }
        });
    }

    /**
     * Same steps as rotateScreenshot, applied to the crop view.
     */
    public final void rotateEditor() {
        int nRotate = PathOutliner.toDegrees(this.getRecord().getScreenRotation()) - PathOutliner.toDegrees(this.rotation);
        ViewGroup.LayoutParams layoutParams = this.labelBinding.cropView.getLayoutParams();
        layoutParams.width = this.getRecord().getScreenWidth();
        layoutParams.height = this.getRecord().getScreenHeight();
        this.labelBinding.cropView.setLayoutParams(layoutParams);
        this.labelBinding.cropView.setRotation(nRotate);
        ConstraintLayout constraintLayout = this.labelBinding.getRoot();
        constraintLayout.post(new Runnable() {

            @Override
            public void run() {
                scaleEditor(nRotate, layoutParams);
            }
        });
    }

    /**
     * Scales the view to fill the root. When the turn is a quarter turn (degrees % 180 != 0), the
     * root's width and height are swapped. For example, a 1080x2400 record in a 2400x1080 root
     * rotated by 90 gets a scale of 1080/1080 on X and 2400/2400 on Y.
     */
    private void scaleScreenshot(int degrees, ViewGroup.LayoutParams layoutParams) {
        int width = this.labelBinding.getRoot().getWidth();
        int height = this.labelBinding.getRoot().getHeight();
        float scaleX = (float)(degrees % 180 != 0 ? height : width) / layoutParams.width;
        float scaleY = (float)(degrees % 180 != 0 ? width : height) / layoutParams.height;
        this.labelBinding.pagePreview.setScaleX(scaleX);
        this.labelBinding.pagePreview.setScaleY(scaleY);
    }

    /**
     * Same scale rule as scaleScreenshot, applied to the crop view.
     */
    private void scaleEditor(int degrees, ViewGroup.LayoutParams layoutParams) {
        int width = this.labelBinding.getRoot().getWidth();
        int height = this.labelBinding.getRoot().getHeight();
        float scaleX = (float)(degrees % 180 != 0 ? height : width) / layoutParams.width;
        float scaleY = (float)(degrees % 180 != 0 ? width : height) / layoutParams.height;
        this.labelBinding.cropView.setScaleX(scaleX);
        this.labelBinding.cropView.setScaleY(scaleY);
    }

    /**
     * Points the preview at the record id's screenshot, or at the round id's when that file does
     * not exist; with no cache directory, no screenshot is set. It then rotates both views, starts
     * touch handling and empties pageListLayout for the subclass.
     */
    public void setupPage() {
        File file;
        if (this.getCacheDir() != null) {
            file = new File(this.getCacheDir(), ShortcutManager3.screenFileName(this.getRecord().getId()));
            if (!file.exists()) {
                file = new File(this.getCacheDir(), ShortcutManager3.screenFileName(this.getRecord().getRoundId()));
            }
            this.labelBinding.pagePreview.setScreenshot(file);
        }
        this.labelBinding.pagePreview.setUseScreenshot(!this.screenshotDisabled);
        this.rotateScreenshot();
        this.rotateEditor();
        this.labelBinding.pagePreview.initInteraction();
        this.labelBinding.pageListLayout.removeAllViews();
    }

    public abstract int getMode();

    public abstract void saveToRecord();

    public Context getContext() {
        return this.context;
    }

    public long getServiceId() {
        return this.serviceId;
    }

    public CustomShortcutPageLabelBinding getLabelBinding() {
        return this.labelBinding;
    }

    public ElementInfo getElementInfo() {
        return this.elementInfo;
    }

    public ShortcutPageRecord getRecord() {
        return this.record;
    }

    public String getLabel() {
        return this.label;
    }

    public File getCacheDir() {
        return this.cacheDir;
    }

    /**
     * The rotation is stored even when nothing is bound or the root is not attached; in those
     * cases the constraint changes are skipped. Otherwise the preview panel is pinned to the
     * parent's left and right edges and sits 60 dp above its bottom, with its top, start and end
     * constraints cleared.
     */
    public void applyRotation(int rotation) {
        this.rotation = rotation;
        if (this.labelBinding == null) return;
        if (!this.labelBinding.getRoot().isAttachedToWindow()) return;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this.labelBinding.getRoot());
        constraintSet.clear(this.labelBinding.previewLayout.getId(), ConstraintSet.TOP);
        constraintSet.clear(this.labelBinding.previewLayout.getId(), ConstraintSet.BOTTOM);
        constraintSet.clear(this.labelBinding.previewLayout.getId(), ConstraintSet.RIGHT);
        constraintSet.clear(this.labelBinding.previewLayout.getId(), ConstraintSet.START);
        constraintSet.clear(this.labelBinding.previewLayout.getId(), ConstraintSet.END);
        constraintSet.connect(this.labelBinding.previewLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        constraintSet.connect(this.labelBinding.previewLayout.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        constraintSet.connect(this.labelBinding.previewLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, DeviceUtils.dpToPx(this.getContext(), 60.0f));
        constraintSet.applyTo(this.labelBinding.getRoot());
    }

    public void dispatchResult(String key, BaseVariate baseVariate) {
        if (this.callback == null) return;
        this.callback.onResult(key, baseVariate);
    }

    /**
     * Sets the preview mode from getMode and makes the preview panel draggable inside the root.
     */
    public void attachBinding(CustomShortcutPageLabelBinding customShortcutPageLabelBinding) {
        this.labelBinding = customShortcutPageLabelBinding;
        this.labelBinding.pagePreview.setMode(this.getMode());
        this.labelBinding.previewLayout.setOnTouchListener(new View.OnTouchListener(){
            // Drag state from the last press: the start finger and panel positions, the root
            // bounds, and the constraint set that later moves reuse.
            public boolean dragging;
            public float startRawX;
            public float startRawY;
            public Rect startRect;
            public Rect parentRect;
            public ConstraintSet constraints;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // Swaps the panel's constraints for left and top margins equal to its current
                    // position, so that moves can shift them. Returning true keeps the rest of the
                    // gesture coming to this listener.
                    case MotionEvent.ACTION_DOWN: {
                        this.dragging = true;
                        this.startRawX = motionEvent.getRawX();
                        this.startRawY = motionEvent.getRawY();
                        Rect rect = new Rect();
                        PreviewPage.this.labelBinding.previewLayout.getGlobalVisibleRect(rect);
                        this.startRect = rect;
                        this.parentRect = new Rect();
                        PreviewPage.this.labelBinding.getRoot().getGlobalVisibleRect(this.parentRect);
                        this.constraints = new ConstraintSet();
                        this.constraints.clone(PreviewPage.this.labelBinding.getRoot());
                        this.constraints.clear(PreviewPage.this.labelBinding.previewLayout.getId(), ConstraintSet.BOTTOM);
                        this.constraints.clear(PreviewPage.this.labelBinding.previewLayout.getId(), ConstraintSet.RIGHT);
                        this.constraints.clear(PreviewPage.this.labelBinding.previewLayout.getId(), ConstraintSet.START);
                        this.constraints.clear(PreviewPage.this.labelBinding.previewLayout.getId(), ConstraintSet.END);
                        this.constraints.connect(PreviewPage.this.labelBinding.previewLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, rect.left);
                        this.constraints.connect(PreviewPage.this.labelBinding.previewLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, rect.top);
                        this.constraints.applyTo(PreviewPage.this.labelBinding.getRoot());
                        return true;
                    }
                    case MotionEvent.ACTION_UP: 
                    // The panel stays where the last move left it.
                    case MotionEvent.ACTION_CANCEL: {
                        this.dragging = false;
                        return false;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // The new position is the start position plus the finger's travel since
                        // the press.
                        int x = (int)(motionEvent.getRawX() - this.startRawX + this.startRect.left);
                        int y = (int)(motionEvent.getRawY() - this.startRawY + this.startRect.top);
                        int right = this.startRect.right;
                        int left = this.startRect.left;
                        int bottom = this.startRect.bottom;
                        int top = this.startRect.top;
                        // Clamps so the right and bottom edges stay inside the root: in a
                        // 1080-wide root, a 400-wide panel moved to x = 800 is set back to 680.
                        if (x + right - left > this.parentRect.right - this.parentRect.left) {
                            x = this.parentRect.right - this.parentRect.left - (right - left);
                        }
                        if (y + bottom - top > this.parentRect.bottom - this.parentRect.top) {
                            y = this.parentRect.bottom - this.parentRect.top - (bottom - top);
                        }
                        this.constraints.connect(PreviewPage.this.labelBinding.previewLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, x);
                        this.constraints.connect(PreviewPage.this.labelBinding.previewLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, y);
                        this.constraints.applyTo(PreviewPage.this.labelBinding.getRoot());
                        return false;
                    }
                }
                return false;
            }
        });
    }

    public void setElementInfo(ElementInfo elementInfo) {
        this.elementInfo = elementInfo;
    }

    public void setScreenshotDisabled(boolean disabled) {
        this.screenshotDisabled = disabled;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCallback(shortcut.page.ResultListener callback) {
        this.callback = callback;
    }

    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void show() {
        this.labelBinding.getRoot().setVisibility(View.VISIBLE);
    }

    /**
     * Opens the variable picker overlay. A chosen variable comes back through
     * callback.onResult under returnKey. Cancelling, or any result code other than -1
     * (RESULT_OK), sends nothing.
     */
    public void openVariatePicker(String returnKey, int variateType, int scope, BaseVariate baseVariate) {
        // Extras carry the scope, variateType, this service id as text and the groups to expand. A
        // given variable is converted with toVariate and sent as the preselection.
        Intent intent = new Intent(this.getContext(), VariateManageOverlay.class);
        intent.putExtra("scope", scope);
        intent.putExtra("service_type", 7);
        intent.putExtra("service_id", this.serviceId + "");
        intent.putExtra("select_mode", 1);
        intent.putExtra("default_expand_group", new String[]{"process", "global", "system"});
        intent.putExtra("select_variate_type", variateType);
        if (baseVariate != null) {
            intent.putExtra("selected_variate", baseVariate.toVariate());
        }
        ResultListener resultListener = new ResultListener(){

            @Override
            public void onResult(OverlayResult overlayResult) {
                if (overlayResult.getResultCode() != Activity.RESULT_OK) {
                    return;
                }
                try {
                    // The class loader lets the parcelled Variate be read back. Any exception, or
                    // a missing variable, ends the handling without a result.
                    overlayResult.getData().setExtrasClassLoader(Variate.class.getClassLoader());
                    Variate variate = (Variate)overlayResult.getData().getParcelableExtra("variate");
                    if (variate != null) {
                        // Converted back to a BaseVariate for this service and delivered under
                        // returnKey.
                        BaseVariate baseVariate = BaseVariate.createFromVariate(7, PreviewPage.this.serviceId + "", variate);
                        PreviewPage.this.dispatchResult(returnKey, baseVariate);
                    }
                }
                catch (Exception exception) {}
            }
        };
        // While the assistant is running, the intent goes through the application; otherwise
        // ComponentManager shows the overlay. Both paths use the same listener.
        if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getInstance().sendIntent(intent, resultListener);
            return;
        }
        ComponentManager.showOverlayForResult(this.getContext(), intent, resultListener);
    }
}
