package component;

/**
 * What the accessibility side (the ":acc" process) offers to the code running there, as its
 * callers use it.
 */
public interface AccApplicationApi {
    int getTaskCount();

    int getMode();

    long getTime();

    void start();

    String getTopActivityName();
}
