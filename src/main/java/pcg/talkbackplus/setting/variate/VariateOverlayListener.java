/*
 * Keeps a reference to the VariateManageOverlay it was given and adds no behaviour.
 */
package pcg.talkbackplus.setting.variate;

public final class VariateOverlayListener implements VariateManageOverlay.ItemActionListener {
    public final VariateManageOverlay overlay;

    public VariateOverlayListener(VariateManageOverlay overlay) {
        this.overlay = overlay;
    }
}
