package projection;

/** Told when the shared screen projection is ready, and when it is about to stop. */
public interface ProjectionCallback {
    void onStart(ProjectionHolder holder);

    void onDestroy();
}
