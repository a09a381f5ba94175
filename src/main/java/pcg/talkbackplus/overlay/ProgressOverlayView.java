package pcg.talkbackplus.overlay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The progress window of an automation run: AutomationLoadingComponent, shown through the
 * ComponentManager and fed through its step and finish broadcasts.
 */
public class ProgressOverlayView {
    private final Context context;
    private final Bundle content = new Bundle();

    public ProgressOverlayView(Context context) {
        this.context = context;
    }

    /** Starts the window's content afresh: no step and no text yet. */
    public void attachContent() {
        content.clear();
    }

    /** Shows the window with the last text posted as its tip. */
    public void addToWindow() {
        AutomationLoadingComponent.show(content.getString("tip_text", ""));
    }

    public void postProgress(int step, int total, String tipText) {
        content.putInt("step", step);
        content.putInt("total", total);
        content.putString("tip_text", tipText);
        send(AutomationLoadingComponent.ACTION_NEXT_STEP);
    }

    /** Shows the result's text; the window closes itself a second later. */
    public void finishWithMessage(int result, String tipText) {
        content.putInt("result", result);
        content.putString("tip_text", tipText);
        send(AutomationLoadingComponent.ACTION_FINISH_AUTOMATION);
    }

    private void send(String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtras(content));
    }
}
