/*
 * Loads Distribute records from DistributeService and wraps each as a DistributeItem whose checked
 * flag is read from the flag stored for its id. The list is then posted to itemsLiveData. load
 * uses the stored records when the service reports it is initialized. Otherwise it waits for
 * fetchDistributes and keeps only records whose status is 2 or more. Before each post, publish
 * unchecks every checked item whose status is not 2, both in the item and in storage, and reports
 * each such switch-off through trackSwitch.
 */
package scanner.viewmodel;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.velsatro.db.model.Distribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.analytics.TrackerManager;

import app.service.DistributeService;

import tracking.TrackablePage;

import pcg.talkbackplus.TalkbackplusApplication;

public class DistributeViewModel extends AndroidViewModel {

    public DistributeService repository;
    /**
     * Holds null until the first publish, so observers must accept a null list.
     */
    public MutableLiveData<List<DistributeItem>> itemsLiveData = new MutableLiveData<>(null);
    public MutableLiveData<List<DistributeItem>> updatesLiveData = new MutableLiveData<>(null);

    public DistributeViewModel(@NonNull Application application) {
        super(application);
        repository = new DistributeService(application);
    }

    private DistributeItem toItem(Distribute d) {
        return new DistributeItem(d).setChecked(repository.isDistributeFlagSet(d.id));
    }

    public static boolean isActive(Distribute d) {
        // A status of 2 or more counts as active. Only the fetched path filters by it; the stored
        // path publishes every record.
        return d.status >= 2;
    }

    private DistributeItem createItem(Distribute d) {
        return new DistributeItem(d).setChecked(repository.isDistributeFlagSet(d.id));
    }

    private void loadActiveItems(List<Distribute> l) {
        publish(l.stream().filter(d -> isActive(d))
                .map(d -> createItem(d))
                .collect(Collectors.toList()));
    }

    private void turnOff(DistributeItem distributeItem) {
        // Only status 2 keeps a checked flag. For example, a checked item with status 3 or 1 is
        // unchecked, saved as unset and tracked as "off".
        if (distributeItem.isChecked() && distributeItem.getStatus() != 2) {
            distributeItem.setChecked(false);
            repository.setDistributeFlag(distributeItem.getId(), false);
            trackSwitch(false, distributeItem, null);
        }
    }

    public void load() {
        List<DistributeItem> items = repository.getAllDistributes()
                .stream().map(d -> toItem(d)).collect(Collectors.toList());
        if (!repository.isInitialized()) {
            // The fetch finishes asynchronously, and publish uses postValue, so the result can be
            // posted from a background thread.
            repository.fetchDistributes().thenAccept(l -> loadActiveItems(l));
        } else {
            publish(items);
        }
    }

    public void publish(List<DistributeItem> distributes) {
        // Items are changed in place before posting, so observers only ever see the flags after
        // this clean-up.
        distributes.forEach(d -> turnOff(d));
        getItemsLiveData().postValue(distributes);
    }

    public void trackSwitch(boolean value, DistributeItem item, TrackablePage page) {
        // Any exception during tracking is caught and dropped, so a tracking failure never stops
        // publish from posting the list.
        try {
            String status = value ? "on" : "off";
            Map<String, Object> map = new HashMap<>();
            map.put("application", item.getName());
            String pageName;
            // The page name comes from the given page first, then from the current activity's
            // tracker name, then from its class name, and finally the word "unknown".
            if (page != null) {
                pageName = page.getTrackerPageName();
            } else {
                Activity top = TalkbackplusApplication.getInstance().getCurrentActivity();
                if (top instanceof TrackablePage) {
                    pageName = ((TrackablePage) top).getTrackerPageName();
                } else if (top != null) {
                    pageName = top.getClass().getName();
                } else {
                    pageName = "unknown";
                }
            }
            TrackerManager.trackUiEvent("ScanTracker", "1024", pageName, "click", status, map);
        } catch (Exception e) {
        }
    }

    public MutableLiveData<List<DistributeItem>> getItemsLiveData() {
        return itemsLiveData;
    }


    /**
     * A null-tolerant view of a Distribute: with no record, the getters return 0, an empty name
     * and status 0.
     */
    public static class DistributeItem {

        public boolean checked;
        public Distribute distribute;

        public DistributeItem(Distribute distribute) {
            this.distribute = distribute;
        }

        public int getId() {
            return distribute != null ? distribute.id : 0;
        }

        public String getName() {
            return distribute != null ? distribute.name : "";
        }

        public int getStatus() {
            return distribute != null ? distribute.status : 0;
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Returns this, so it can be chained right after the constructor, as toItem and createItem
         * do.
         */
        public DistributeItem setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }
    }
}
