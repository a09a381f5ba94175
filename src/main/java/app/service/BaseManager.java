package app.service;

import android.content.Context;

/**
 * Base of the stores that work on the app's files and database: holds the application context.
 */
public class BaseManager {
    public Context context;

    public BaseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
