/*
 * Stores distributes fetched from the API, their shortcuts, and per-id boolean flags in three
 * DAOs, while inheriting all display-code handling. fetchDistributes saves each response through
 * saveDistributes, which also marks the flag store initialized. Each list query loads distributes
 * and then attaches each item's shortcut summaries. A failure for one item leaves its
 * shortcut_list as loaded, and a failure of the main query yields an empty list.
 */
package app.service;

import android.content.Context;
import android.util.Pair;

import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.DistributeShortcut;

import util.ListUtils;

import app.api.ApiClient;
import app.db.dao.DistributeConfigDao;
import app.db.dao.DistributeDao;
import app.db.dao.DistributeShortcutDao;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Adds distribute and shortcut storage on top of the display code stores; appContext holds the same
 * application context as the inherited field.
 */
public class DistributeService extends DisplayCodeService {
    /**
     * Hides the inherited tag field; which value is read depends on the static type of the
     * reference.
     */
    public final String tag = "DistributeService";
    public Context appContext;

    public DistributeDao distributeStore;
    public DistributeShortcutDao shortcutStore;
    public DistributeConfigDao flagStore;

    public DistributeService(Context context) {
        super(context);
        this.appContext = context.getApplicationContext();
        this.distributeStore = new DistributeDao(this.appContext);
        this.shortcutStore = new DistributeShortcutDao(this.appContext);
        this.flagStore = new DistributeConfigDao(this.appContext);
    }

    /**
     * Raw types let the fetched list be saved and then returned unchanged as the future's result.
     */
    private List saveAndReturn(List dtos) {
        saveDistributes(dtos);
        return dtos;
    }

    public String getDistributeName(int id) {
        try {
            return distributeStore.getSkillNameById(id);
        } catch (Exception e) {
            return null;
        }
    }

    public List<Distribute> getAllDistributes() {
        try {
            return distributeStore.queryType1Distributes();
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public boolean hasDistribute(int id) {
        // There is no try/catch here, so store exceptions reach the caller; the same holds for the
        // flag methods and getShortcut.
        return distributeStore.existsIconById(id);
    }

    public boolean isDistributeFlagSet(int id) {
        // Flags are keyed by the id's decimal string (id 12 uses key "12"), sharing one key space
        // with "is_init".
        return flagStore.isChecked("" + id);
    }

    public boolean isInitialized() {
        return flagStore.isChecked("is_init");
    }

    public void saveDistributes(List<Distribute> distributes) {
        try {
            // The init flag is set only if replaceAll does not throw; if it does, the exception is
            // swallowed and the flag stays as it was.
            distributeStore.replaceAll(distributes);
            if (!isInitialized()) {
                flagStore.setChecked("is_init", true);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public void setDistributeFlag(int id, boolean value) {
        flagStore.setChecked("" + id, value);
    }

    public void reorderDistributes(List<Pair<Integer, Integer>> order) {
        // Intentionally empty.
    }

    public CompletableFuture<List<Distribute>> fetchDistributes() {
        // The save runs inside thenApply, but saveDistributes swallows its errors, so the future
        // still completes with the fetched list.
        return ApiClient.getInstance().fetchDistributes().thenApply(r -> saveAndReturn(r));
    }

    public List<Distribute> queryDistributes(String key) {
        try {
            List<Distribute> distributes = distributeStore.queryType3ByPackage(key);
            for (Distribute distribute : distributes) {
                try {
                    // A failure here leaves this item's shortcut_list as the query returned it and
                    // moves on to the next item.
                    distribute.shortcut_list = shortcutStore.findSummaryByDistributeId(distribute.id);
                } catch (Exception e) {
                    // ignore
                }
            }
            return distributes;
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public List<Distribute> getDistributesWithShortcuts() {
        try {
            // Same enrichment as queryDistributes, over queryType2Distributes.
            List<Distribute> distributes = distributeStore.queryType2Distributes();
            for (Distribute distribute : distributes) {
                try {
                    distribute.shortcut_list = shortcutStore.findSummaryByDistributeId(distribute.id);
                } catch (Exception e) {
                    // ignore
                }
            }
            return distributes;
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public List<Distribute> getDistributesByType(int type) {
        try {
            // Filters by the given category type and enriches each result with its shortcut
            // summaries.
            List<Distribute> distributes = distributeStore.queryType2ByCategory(type);
            for (Distribute distribute : distributes) {
                try {
                    distribute.shortcut_list = shortcutStore.findSummaryByDistributeId(distribute.id);
                } catch (Exception e) {
                    // ignore
                }
            }
            return distributes;
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public List<Distribute> searchDistributes(String key) {
        try {
            // Same enrichment as queryDistributes, but over queryType2ByPackage with the given
            // key.
            List<Distribute> distributes = distributeStore.queryType2ByPackage(key);
            for (Distribute distribute : distributes) {
                try {
                    distribute.shortcut_list = shortcutStore.findSummaryByDistributeId(distribute.id);
                } catch (Exception e) {
                    // ignore
                }
            }
            return distributes;
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    /**
     * Exceptions become null, as in getDistributeName and getDistributeTitle.
     */
    public Distribute getDistribute(int id) {
        try {
            return distributeStore.findById(id);
        } catch (Exception e) {
            return null;
        }
    }

    public DistributeShortcut getShortcut(int distributeId, int shortcutId) {
        return shortcutStore.findByDistributeAndShortcut(distributeId, shortcutId);
    }

    public List<DistributeShortcut> getShortcuts(int id) {
        try {
            return shortcutStore.findByDistributeId(id);
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public String getDistributeTitle(int id) {
        try {
            return distributeStore.getIconById(id);
        } catch (Exception e) {
            return null;
        }
    }
}
