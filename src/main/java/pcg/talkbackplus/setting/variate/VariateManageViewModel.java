/*
 * Loads, fills, saves and deletes the variables attached to shortcuts. getVariateList takes a
 * shortcut's variable definitions from MarketProcessService and gives each one a value chosen by
 * its scope. getServiceVariates takes the variables that ShortcutUtils reports, keeps the scope-2
 * ones and fills their stored values. saveVariate and deleteVariate rewrite the shortcut record's
 * JSON variable list through ShortcutManager3, and deleteVariate also updates
 * VariableStoreManager. The four helpers are built once in the constructor and shared by every
 * call.
 */
package pcg.talkbackplus.setting.variate;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.GlobalVariateStore;
import com.velsatro.db.model.ServiceVariateStore;
import com.velsatro.rpa.variate.Variate;

import util.ListUtils;

import app.model.BaseVariate;
import app.model.VariateFactory;

import app.service.MarketProcessService;
import app.service.ShortcutManager3;
import app.service.VariableStoreManager;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import pcg.talkbackplus.shortcut.ShortcutUtils;

public class VariateManageViewModel extends AndroidViewModel {

    public final String tag = "VariateManageViewModel";
    public VariableStoreManager variateStore;
    public ShortcutManager3 recordStore;
    public VariateFactory variateProvider;
    public MarketProcessService variateLoader;

    public VariateManageViewModel(@NonNull Application application) {
        super(application);
        this.variateStore = new VariableStoreManager(application);
        this.recordStore = new ShortcutManager3(application);
        this.variateProvider = new VariateFactory();
        this.variateLoader = new MarketProcessService(application);
    }

    /**
     * Builds the entry with service type 10 and the shortcut id as text, then picks where its
     * value comes from by scope. Scope 2 looks up the secondary service store by type, name and
     * shortcut id. Scope 1 looks up the global store by name and type. Scope 4 takes the value of
     * a fresh default from VariateFactory. For any other scope, or when a lookup finds nothing,
     * the value that createFromVariate gave is kept.
     */
    private BaseVariate resolveVariate(long shortcutId, Variate source) {
        BaseVariate variate = BaseVariate.createFromVariate(10, String.valueOf(shortcutId), source);
        if (variate.getScope() == 2) {
            ServiceVariateStore store = variateStore.findSecondaryServiceVariate(
                    variate.getType(), variate.getName(), shortcutId);
            if (store != null) {
                variate.setValue(store.getValue());
            }
        } else if (variate.getScope() == 1) {
            GlobalVariateStore store = variateStore.getGlobalVariate(
                    variate.getName(), variate.getType());
            if (store != null) {
                variate.setValue(store.getValue());
            }
        } else if (variate.getScope() == 4) {
            BaseVariate defaultVariate = variateProvider.createVariate(
                    variate.getType(), variate.getName());
            if (defaultVariate != null) {
                variate.setValue(defaultVariate.getValue());
            }
        }
        return variate;
    }

    /**
     * Used as the filter in fillServiceVariates, so a null entry is dropped there instead of
     * failing.
     */
    public static boolean isServiceVariate(BaseVariate variate) {
        if (variate == null) {
            return false;
        }
        return variate.getScope() == 2;
    }

    /**
     * Uses the primary service lookup, not the secondary one used by resolveVariate. It changes
     * the passed object in place and returns that same object.
     */
    private BaseVariate fillServiceValue(long shortcutId, BaseVariate variate) {
        ServiceVariateStore store = variateStore.findPrimaryServiceVariate(
                variate.getType(), variate.getName(), shortcutId);
        if (store != null) {
            variate.setValue(store.getValue());
        }
        return variate;
    }

    /**
     * Service type 0 and an empty service id mark the entry as not tied to any shortcut;
     * getGlobalVariates maps each stored row through this method.
     */
    public static BaseVariate toVariateEntry(GlobalVariateStore store) {
        return BaseVariate.createFromStore(0, "", store);
    }

    /**
     * Only variables with service type 7 are saved; any other type returns false before anything
     * is read. The match uses the name in tag, not the variate's own name. So with a list [x, B],
     * tag "x" and a variate named "y" of the same type and scope, the list becomes [y, B].
     */
    public boolean saveVariate(String tag, BaseVariate variate) {
        if (variate.getServiceType() != 7) return false;
        CustomShortcut record = new CustomShortcut();
        List<Variate> variates;
        try {
            // The service id must parse as a long; a non-numeric id throws here and the method
            // returns false.
            record.id = Long.parseLong(variate.getServiceId());
            variates = recordStore.loadVariates(record.id);
            // store the definition without its current value
            variate = variate.copy();
            variate.setValue(null);
        } catch (Exception e) {
            return false;
        }

        // A shortcut with no stored list starts from an empty one, so the variate is simply
        // appended.
        if (variates == null) variates = ListUtils.newList();

        boolean updated = false;
        // Only the first entry with the same type and scope whose name equals tag is replaced;
        // later duplicates stay as they are.
        for (int i = 0; i < variates.size(); i++) {
            Variate it = variates.get(i);
            BaseVariate compareModel = BaseVariate.createFromVariate(variate.getServiceType(), variate.getServiceId(), it);
            if (compareModel.getType() == variate.getType() && compareModel.getName().equals(tag) &&
                    compareModel.getScope() == variate.getScope()) {
                variates.set(i, variate.toVariate());
                updated = true;
                break;
            }
        }
        if (!updated) variates.add(variate.toVariate());
        // A Gson built with excludeFieldsWithoutExposeAnnotation writes only @Expose fields. The
        // saved record carries just the id and this list, and the method returns whatever
        // saveShortcutRecord returns.
        record.variate_list = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(variates);
        return recordStore.saveShortcutRecord(record);
    }

    public boolean deleteVariate(BaseVariate variate) {
        if (variate == null) return false;
        try {
            // Scope-4 variables are never deleted, and the method returns false for them.
            if (variate.getScope() == 4) {
                return false;
            }

            // For scope 2, the first matching entry is removed from the shortcut's list and the
            // list is saved. If nothing matches, the shortcut record is not written.
            if (variate.getScope() == 2) {
                List<Variate> variates = recordStore.loadVariates(Long.parseLong(variate.getServiceId()));
                for (int i = 0; i < variates.size(); i++) {
                    Variate it = variates.get(i);
                    BaseVariate compareModel = BaseVariate.createFromVariate(variate.getServiceType(), variate.getServiceId(), it);
                    if (compareModel.getType() == variate.getType() && compareModel.getName().equals(variate.getName()) &&
                            compareModel.getScope() == variate.getScope()) {
                        variates.remove(i);
                        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                        CustomShortcut record = new CustomShortcut();
                        record.id = Long.parseLong(variate.getServiceId());
                        record.variate_list = gson.toJson(variates);
                        recordStore.saveShortcutRecord(record);
                        break;
                    }
                }
            }

            // Runs for every scope except 4, including scope 2 even when no list entry matched.
            variateStore.updateValue(variate.toStore());

            // Scope-1 variables also get updateUseValue, keyed by type and name.
            if (variate.getScope() == 1) {
                variateStore.updateUseValue(variate.getType(), variate.getName());
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null store rows are dropped before mapping, so the list never holds null entries.
     */
    public List<BaseVariate> getGlobalVariates() {
        return variateStore.getAllGlobalVariates().stream()
                .filter(Objects::nonNull).map(VariateManageViewModel::toVariateEntry)
                .collect(Collectors.toList());
    }

    /**
     * A null collection, or any exception while loading or resolving, yields an empty list instead
     * of null.
     */
    public List<BaseVariate> getVariateList(long shortcutId) {
        try {
            Collection<Variate> variates = variateLoader.getVariates(shortcutId);
            if (variates != null) {
                return variates.stream().filter(Objects::nonNull)
                        .map(it -> resolveVariate(shortcutId, it))
                        .collect(Collectors.toList());
            }
        } catch (Exception e) {

        }
        return ListUtils.newList();
    }

    /**
     * Any exception from ShortcutUtils or the filling step gives an empty list.
     */
    public List<BaseVariate> getServiceVariates(long shortcutId) {
        try {
            List<BaseVariate> records = ShortcutUtils.getInstance().getVariateTasks(shortcutId);
            return fillServiceVariates(shortcutId, records);
        } catch (Exception e) {

        }
        return ListUtils.newList();
    }

    /**
     * A null input gives an empty list. Entries that are not scope 2 are dropped, and the rest are
     * filled in place and returned in their original order.
     */
    public List<BaseVariate> fillServiceVariates(long shortcutId, List<BaseVariate> records) {
        if (records == null) return ListUtils.newList();

        return  records.stream()
                .filter(VariateManageViewModel::isServiceVariate)
                .map(it -> fillServiceValue(shortcutId, it))
                .collect(Collectors.toList());
    }

    public List<BaseVariate> getDefaultVariates() {
        return variateProvider.createDefaults();
    }
}
