package tracking;

/** A screen that analytics events name: its page name goes with the events sent from it. */
public interface TrackablePage {
    String getTrackerPageName();
}
