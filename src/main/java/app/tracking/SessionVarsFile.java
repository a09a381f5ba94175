/*
 * Reads a Java-serialized HashMap of session values from an app-private file. Instead of throwing,
 * it returns null when the file is missing or unreadable, or when it holds a class that cannot be
 * found.
 */
package app.tracking;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SessionVarsFile {
    public static final String TAG = "a";

    @SuppressWarnings({"deprecation", "TryFinallyCanBeTryWithResources"})
    @Nullable
    static public Map<String, Object> readMap(final String filename, Context context) {
        try {
            Logger.debug(TAG, "Attempting to retrieve " +
                    "map from: %s", filename);

            FileInputStream fis = context.openFileInput(filename);
            ObjectInputStream is = new ObjectInputStream(fis);

            // A stored object that is not a HashMap raises ClassCastException, which reaches the
            // caller, since only IOException and ClassNotFoundException are caught.
            @SuppressWarnings("unchecked") HashMap<String, Object> map = (HashMap<String, Object>)is.readObject();
            is.close();

            Logger.debug(TAG, " + Retrieved map from file: %s", map);
            return map;
        } catch(IOException | ClassNotFoundException e) {
            Logger.error(TAG, " + Exception getting vars map: %s", e.getMessage());
            return null;
        }
    }
}
