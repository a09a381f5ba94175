/*
 * Listener whose stop callback starts the fragment's countdown display; its start callback does
 * nothing.
 */
package pcg.talkbackplus.directive.setting;

import pcg.talkbackplus.directive.DirectiveListener;

public class CountdownCallback implements DirectiveListener {
    public final DirectiveUnlockLaunchSettingFragment fragment;
    public CountdownCallback(DirectiveUnlockLaunchSettingFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onStart() {

    }
    @Override
    public void onStop(){
        fragment.showCountdown();
    }
}
