/*
 * Keeps listeners per event name through weak references, so a listener that is garbage collected
 * stops receiving events without being unregistered. register, dispatch and unregister synchronize
 * on the class, which guards both shared maps. listenerRefs maps each listener to its current
 * reference, so registering it again invalidates the older reference and the listener is only
 * called for its latest event. Dispatch removes dead references from an event's list as it reaches
 * them.
 */
package listener;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ListenerRegistry {

    @NonNull
    public static final Map<String, List<ListenerRef>> listeners = new HashMap<>();
    public static final WeakHashMap<Listener, ListenerRef> listenerRefs = new WeakHashMap<>();

    public static synchronized void register(@NonNull String event, @NonNull Listener listener) {
        ListenerRef ref = new ListenerRef(listener);
        ListenerRef oldRef = listenerRefs.put(listener, ref);
        if (oldRef != null) oldRef.invalidate();
        List<ListenerRef> references = listeners.get(event);
        if (references == null) {
            references = new LinkedList<>();
            listeners.put(event, references);
        }
        references.add(ref);
    }

    public static synchronized boolean dispatch(@NonNull String event, @NonNull Map<String, Object> result) {
        List<ListenerRef> references = listeners.get(event);
        if (references == null || references.isEmpty()) {
            return false;
        }
        // Iterating a copy lets the loop remove dead references from the real list without a
        // ConcurrentModificationException.
        Iterator<ListenerRef> iterator = new ArrayList<>(references).iterator();
        while (iterator.hasNext()) {
            ListenerRef reference = iterator.next();
            if (!reference.isAlive()) {
                synchronized (ListenerRegistry.class) {
                    references.remove(reference);
                }
                continue;
            }
            @SuppressWarnings("ConstantConditions") Listener listener = reference.get();
            // Each listener gets its own copy, so changes by one are not seen by the next.
            // Listeners run under the class lock. Registering for this same event from onEvent
            // changes the list, not the snapshot being iterated.
            listener.onEvent(new HashMap<>(result));
        }
        // False once every reference has died: a single collected listener is removed and the list
        // becomes empty, though the empty list stays in the map.
        return !references.isEmpty();
    }

    public static class ListenerRef extends WeakReference<Listener> {

        public boolean alive = true;

        public ListenerRef(Listener referent) {
            super(referent);
        }

        public synchronized void invalidate() {
            this.alive = false;
            this.clear();
        }

        public synchronized boolean isAlive() {
            return this.alive && this.get() != null;
        }
    }

    /**
     * The stale reference stays in its event list until dispatch finds it dead and removes it.
     */
    public synchronized static boolean unregister(@NonNull Listener listener) {
        ListenerRef reference = listenerRefs.remove(listener);
        if (reference != null) {
            reference.invalidate();
            return true;
        }
        return false;
    }

    public static abstract class Listener {
        public abstract void onEvent(@NonNull Map<String, Object> result);
    }
}
