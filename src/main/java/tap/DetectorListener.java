package tap;

/** What a tap detector reports to TapController. */
public interface DetectorListener {
    /** The phone kept moving for longer than a tap lasts. */
    void onSustainedMotion(BaseSensorDetector detector);

    /** A tap gesture is recognised and confirmed: its action is due. */
    void onTapDetected(BaseSensorDetector detector);

    /** The phone lay still for the detector's window after a recognised tap. */
    void onStatic();

    /** The recogniser matched a gesture ("TapTap" or "TopTap"), before confirmation. */
    void onGestureRecognized(BaseSensorDetector detector, String sourceName);
}
