package pcg.talkbackplus.overlay;

import java.util.ArrayList;
import java.util.List;

/** The copy monitor's balls on screen: shown as they are added, hidden together. */
public class FloatBallOverlayManager {
    public final List<FloatBallOverlay> balls = new ArrayList<>();

    public void addOverlay(FloatBallOverlay ball) {
        balls.add(ball);
        ball.show();
    }

    public void hideAll() {
        List<FloatBallOverlay> shown = new ArrayList<>(balls);
        balls.clear();
        for (FloatBallOverlay ball : shown) {
            if (ball.isShowing() && ball.listener != null) ball.listener.onLeaveBy(ball, "dismiss");
            ball.dismiss();
        }
    }

    public boolean isAnyShowing() {
        for (FloatBallOverlay ball : balls) {
            if (ball.isShowing()) return true;
        }
        return false;
    }
}
