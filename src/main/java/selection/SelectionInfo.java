package selection;

import popup.PopupMenu;

/**
 * One message's text selection and the menu shown for it, so the chat screen can close both.
 */
public class SelectionInfo {
    public final TextSelectPopup popup;
    public final PopupMenu menu;

    public SelectionInfo(TextSelectPopup popup, PopupMenu menu) {
        this.popup = popup;
        this.menu = menu;
    }

    /** Closes the menu and clears the selection. */
    public void hideMenu() {
        if (menu.isShowing()) {
            menu.dismiss();
        }
        popup.close();
    }
}
