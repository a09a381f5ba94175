/*
 * Holds animation values as public static, non-final ints: the numbered fields are literal values,
 * while the named fields copy from the generated R.anim class when this class initializes.
 */
package app.resources2;

import com.velsatro.scanner.R;

public final class AnimationIds {
    public static int ANIMATION_1 = 2130771980;
    public static int ANIMATION_2 = 2130771999;
    public static int ANIMATION_3 = 2130772000;

    // Named resources, read from the generated R.
    public static int dialogEnter = R.anim.dialog_enter;
    public static int dialogExit = R.anim.dialog_exit;
    public static int enter = R.anim.enter;
    public static int exit = R.anim.exit;
    public static int formShow = R.anim.form_show;
    public static int loginCardEnter = R.anim.login_card_enter;
    public static int popup_in = R.anim.popup_in;
    public static int scanAnimation = R.anim.scan_animation;

}
