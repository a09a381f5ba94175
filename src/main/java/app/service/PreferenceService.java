/*
 * Keeps the dashboard preference tree, a list of PreferenceGroup entries, read from JSON and
 * cached in memory, with a flat list of every config item kept alongside it. The tree is loaded
 * from the first source that yields a non-empty list: a bundled asset, a copy saved in the config
 * directory, then a raw resource. syncPreferences fetches a newer library from ApiClient, writes
 * it to the config file, then reloads and seeds missing stored values through LocalConfigManager.
 * The getters load lazily, so the first getGroups or getItems call also starts a sync when the
 * stored sync version is below 97.
 */
package app.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsatro.model.preference.PreferenceDataItem;
import com.velsatro.model.preference.PreferenceGroup;
import com.velsatro.model.preference.SkillLibrary;

import app.resources.ResourceIds;

import util.ListUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

public class PreferenceService {
    public Context context;
    public final String fileName = "dashboard_preference_data.json";
    public final String logTag = "PreferenceService";
    /**
     * Top-level groups with debugger groups removed; null until loadGroups has run.
     */
    public List<PreferenceGroup> groups;
    /**
     * Every config item under the kept children, each tagged with its child's key; filled by the
     * same loadGroups call as groups.
     */
    public List<PreferenceDataItem> items;

    public PreferenceService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reads both defaults from the item's properties map, so a missing map or missing entry gives
     * "" rather than null.
     */
    public Pair<String, String> getDefaultValue(PreferenceDataItem itemToFind) {
        Map<String, Object> properties = itemToFind.getProperties();
        if (null == properties) {
            return new Pair<>("", "");
        }
        String defaultValue = (String) properties.getOrDefault("default_value", "");
        String defaultValueText = (String) properties.getOrDefault("default_value_text", "");
        return new Pair<>(defaultValue, defaultValueText);
    }

    /**
     * Linear search over the cached items, which may trigger a full load; an empty key or no match
     * gives ("", "").
     */
    public Pair<String, String> getDefaultValueForKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return new Pair<>("", "");
        }

        List<PreferenceDataItem> items = getItems();
        if (items != null) {
            for (PreferenceDataItem item : items) {
                if (key.equals(item.getKey())) {
                    return getDefaultValue(item);
                }
            }
        }
        return new Pair<>("", "");
    }

    /**
     * Finds the highest N among root asset names of the form preference_data_item_N.json, e.g.
     * preference_data_item_12.json gives 12. Names whose middle part is not an integer are
     * skipped, and any failure, or no match, leaves 0.
     */
    public final int findLatestAssetVersion() {
        int latest = 0;
        try {
            String[] files = context.getAssets().list("");
            if (files != null) {
                for (String f : files) {
                    if (f.startsWith("preference_data_item_")) {
                        String vStr = f.replace("preference_data_item_", "")
                                .replace(".json", "");
                        try {
                            int v = Integer.parseInt(vStr);
                            latest = Math.max(latest, v);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return latest;
    }

    public final File getConfigDir() {
        try {
            // getExternalFilesDir can return null when shared storage is unavailable, so
            // app-internal storage is used instead.
            File dir = context.getExternalFilesDir("config");
            if (dir == null) {
                dir = new File(context.getFilesDir(), "config");
            }
            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            return dir;
        } catch (Exception e) {
            // Callers treat null as "no config directory" and fall back or report failure.
            return null;
        }
    }

    public List<PreferenceGroup> getGroups() {
        return groups == null ? loadGroups() : groups;
    }

    /**
     * loadGroups sets items as a side effect, which is why its return value is ignored here.
     */
    public List<PreferenceDataItem> getItems() {
        if (items == null) {
            loadGroups();
        }
        return items;
    }

    /**
     * Seeds LocalConfigManager only for type 7 items that have no non-empty stored value, so user
     * choices are never overwritten. For example, an unset key with default_value "1" gets "1",
     * while an item whose default is empty stays unset.
     */
    public void applyDefaultValues(List<PreferenceDataItem> items) {
        if (null != items) {
            for (PreferenceDataItem item : items) {
                if (item.getType() != 7) {
                    continue;
                }
                String saved = LocalConfigManager.getString(item.getKey(), null);

                // tap-to-open keys keep their stored state on supported devices
                boolean isTTO = DeviceUtils.isSupportedDevice()
                        && ("preference_tap_tap_open".equals(item.getKey()) || "preference_top_tap_open".equals(item.getKey()));

                if (isTTO || !TextUtils.isEmpty(saved)) {
                    continue;
                }

                Pair<String, String> pair = getDefaultValue(item);

                if (TextUtils.isEmpty(pair.first)) {
                    continue;
                }

                LocalConfigManager.putString(item.getKey(), pair.first);
            }
        }
    }

    public final List<PreferenceGroup> loadDefaultGroups() {
        // Version 97 is the same threshold loadGroups compares both stored versions against.
        return loadGroupsFromAssets(97);
    }

    /**
     * Any failure, such as a missing asset or bad JSON, yields null so loadGroups can move on to
     * the next source.
     */
    public final List<PreferenceGroup> loadGroupsFromAssets(int version) {
        try (InputStream is = context.getAssets().open("preference_data_item_" + version + ".json");
             Reader reader = new InputStreamReader(is)) {
            Gson gson = new Gson();
            return gson.fromJson(reader, new TypeToken<List<PreferenceGroup>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public List<PreferenceGroup> loadGroups() {
        // The sync marker is written before the request is made, so a reload triggered when the
        // sync finishes does not start another sync.
        int syncVer = LocalConfigManager.getInt("sync_dashboard_preference_ver", 0);
        int dashboardVer = LocalConfigManager.getInt("dashboard_preference_ver", 0);
        if (syncVer < 97) {
            // Runs on a fresh instance, and its completion callbacks reload that instance's state,
            // not this one's; this call continues synchronously with whatever sources exist now.
            new PreferenceService(context).syncPreferences();
        }
        List<PreferenceGroup> newGroups = null;
        // 1) Prefer version 97 asset if applicable
        if (dashboardVer < 97) {
            newGroups = loadDefaultGroups();
            if (newGroups == null || newGroups.size() == 0) {
                // 2) Fallback: scan assets for the latest preference_data_item_*.json
                int latest = findLatestAssetVersion();
                // The scanned asset is used only if it is newer than the stored version, e.g.
                // stored 0 and newest asset 120 loads version 120.
                if (latest > dashboardVer) {
                    newGroups = loadGroupsFromAssets(latest);
                }
            }
        }
        // 3) Fallback: saved file in the config directory
        if (newGroups == null || newGroups.size() == 0) {
            List<PreferenceGroup> oldGroups = loadGroupsFromFile();
            if (oldGroups != null && oldGroups.size() != 0) {
                newGroups = oldGroups;
            }
        }
        // 4) Fallback: raw resource
        if (newGroups == null || newGroups.size() == 0) {
            newGroups = loadGroupsFromRaw();
        }

        // If every source returned null, the stream call throws and the catch below returns an
        // empty list without touching the cached fields.
        try {
            // drop debugger groups
            this.groups = newGroups.stream()
                    .filter(PreferenceService::isNotDebugger)
                    .collect(Collectors.toList());
            List<PreferenceDataItem> items = new ArrayList<>();

            // Iterates the unfiltered list, so debugger groups still have their children pruned
            // even though they are no longer in groups.
            for (PreferenceGroup group : newGroups) {
                if (group.getChildren() == null) continue;
                List<PreferenceGroup> childrenWithoutDebugger = new ArrayList<>();
                for (PreferenceGroup child : group.getChildren()) {
                    // skip the fingerprint item on unsupported devices
                    if (("fingerprint".equals(child.getKey())) && !DeviceUtils.isSupportedDevice()) {
                        continue;
                    }
                    if (!child.isDebugger()) {
                        childrenWithoutDebugger.add(child);
                        child.setParentKey(group.getKey());
                        if (child.getConfigs() != null) {
                            for (PreferenceDataItem item : child.getConfigs()) {
                                item.setParentKey(child.getKey());
                                items.add(item);
                            }
                        }
                    }
                }
                // Replaces each group's children in place with only the kept, non-debugger ones.
                group.setChildren(childrenWithoutDebugger);
            }
            this.items = items;
            return this.groups;
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public static boolean isNotDebugger(PreferenceGroup g) {
        return !g.isDebugger();
    }

    /**
     * Reads the copy written by saveGroupsToFile; a missing directory, missing file or parse error
     * all give null.
     */
    public final List<PreferenceGroup> loadGroupsFromFile() {
        try {
            File configDir = getConfigDir();
            if (configDir == null) {
                return null;
            }
            File path = new File(configDir, fileName);
            if (!path.exists()) {
                return null;
            }
            try (InputStream is = new FileInputStream(path);
                 Reader reader = new InputStreamReader(is)) {
                Gson gson = new Gson();
                return gson.fromJson(reader, new TypeToken<List<PreferenceGroup>>() {
                }.getType());
            } catch (Exception e) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Last-resort source; null here leads loadGroups to return an empty list.
     */
    public final List<PreferenceGroup> loadGroupsFromRaw() {
        try (InputStream is = context.getResources().openRawResource(ResourceIds.defaultPreferenceData);
             Reader reader = new InputStreamReader(is)) {
            Gson gson = new Gson();
            return gson.fromJson(reader, new TypeToken<List<PreferenceGroup>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored dashboard version is advanced only after the content was actually written, so a
     * failed write leaves the next load on the asset path. The content is returned either way for
     * the future chain.
     */
    private List applyLibrary(SkillLibrary library) {
        boolean writeSuccess;
        if (library.getContent() != null &&
                library.getContent().size() > 0) {
            writeSuccess = saveGroupsToFile(library.getContent());
        } else {
            writeSuccess = false;
        }
        if (writeSuccess) {
            LocalConfigManager.putInt("dashboard_preference_ver", library.getVersion());
        }
        return library.getContent();
    }

    /**
     * Both arguments are ignored: the reload and default seeding run whether the fetch succeeded
     * or failed.
     */
    private void onSyncComplete(List<PreferenceGroup> groups, Throwable error) {
        loadGroups();
        applyDefaultValues(items);
    }

    public boolean saveGroupsToFile(List<PreferenceGroup> groups) {
        try {
            File configDir = getConfigDir();
            if (configDir == null) {
                return false;
            }
            Gson gson = new Gson();
            // The whole file is overwritten with UTF-8 JSON in the same list shape the loaders
            // parse.
            String jsonString = gson.toJson(groups);
            File path = new File(configDir, fileName);
            try (FileOutputStream fos = new FileOutputStream(path)) {
                fos.write(jsonString.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public CompletableFuture<List<PreferenceGroup>> syncPreferences() {
        LocalConfigManager.putInt("sync_dashboard_preference_ver", 97);
        CompletableFuture<SkillLibrary> future = ApiClient.getInstance().fetchSkillLibrary();
        // applyLibrary runs when the fetch completes; a failed fetch skips it and passes the
        // exception on to whenComplete.
        CompletableFuture<List<PreferenceGroup>> listFuture = future.thenApply((SkillLibrary l) -> applyLibrary(l));
        listFuture.whenComplete((List<PreferenceGroup> l, Throwable e) -> onSyncComplete(l, e));
        // Returns the mapped future, not the whenComplete stage, so callers may observe completion
        // before the reload finishes.
        return listFuture;
    }
}
