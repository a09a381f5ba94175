/*
 * Holds the scan app preferences for the setting screens and groups them by their function.
 * loadPreferences reads the stored preferences, and when there are none it saves four defaults. It
 * keeps only packages that have a launcher activity and then calls buildGroups, which posts the
 * group list. Each group's chosen package is read from the store under the group name.
 * selectPreference and clearSelection write or remove that key and post hasSelection. The set of
 * installed packages is built lazily on first use and reused afterwards.
 */
package pcg.talkbackplus.setting;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.velsatro.db.model.ScanPreference;

import util.ListUtils;

import app.service.ScanPreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ScanPreferenceViewModel extends AndroidViewModel {

    public final String tag = "ScanPreferenceViewModel";

    public ScanPreferenceStore preferenceStore;

    /**
     * After loadPreferences runs, this list holds only the preferences whose package is installed.
     */
    public List<ScanPreference> allPreferences;

    /**
     * A LinkedHashMap keeps insertion order: the fixed group comes first, then other functions in
     * the order they first appear.
     */
    public Map<String, PreferenceGroup2> groups;

    /**
     * Starts as an empty list, so observers receive an empty group list before loading finishes.
     */
    public MutableLiveData<List<PreferenceGroup2>> groupsLiveData = new MutableLiveData<>(ListUtils.newArrayList());

    public Set<String> installedPackages;

    public MutableLiveData<Boolean> hasSelection = new MutableLiveData<Boolean>(false);

    public ScanPreferenceViewModel(@NonNull Application application) {
        super(application);
        preferenceStore = new ScanPreferenceStore(application);
    }

    public void loadPreferences() {
        this.allPreferences = preferenceStore.loadScanPreferences();
        // 检查 allPreferences 是否为空
        if (this.allPreferences == null || this.allPreferences.size() == 0) {
            // 如果为空，添加几个默认对象
            List<ScanPreference> defaultPreferences = new ArrayList<>();
            defaultPreferences.add(new ScanPreference().setPackageName("com.tencent.mm").setAppName("微信").setFunction("扫码付款"));
            defaultPreferences.add(new ScanPreference().setPackageName("com.eg.android.AlipayGphone").setAppName("支付宝").setFunction("扫码付款"));
            defaultPreferences.add(new ScanPreference().setPackageName("com.unionpay").setAppName("云闪付").setFunction("扫码付款"));
            defaultPreferences.add(new ScanPreference().setPackageName("com.jingdong.app.mall").setAppName("京东").setFunction("扫码付款"));
            if (defaultPreferences.size() > 0) {
                // The defaults are persisted, so later loads read them back from the store instead
                // of seeding again.
                preferenceStore.saveScanPreferences("", defaultPreferences);
                this.allPreferences = defaultPreferences;
            }
        }
        // Filtering happens after seeding, so defaults whose apps are not installed are dropped
        // from memory but stay in the store.
        this.allPreferences = this.allPreferences.stream()
                .filter(p -> isInstalledPreference(p))
                .collect(Collectors.toList());
        buildGroups();
    }

    public final void buildGroups() {
        if (this.allPreferences == null) {
            return;
        }
        // Groups are built only once; later calls post the same groups again without reading
        // allPreferences.
        if (this.groups == null) {
            this.groups = new LinkedHashMap<>();
            // The fixed group is created up front, so it appears first even when no preference has
            // that function.
            this.groups.put("扫码付款", new PreferenceGroup2()
                    .setGroupName("扫码付款")
                    .setPreferences(ListUtils.newArrayList())
                    .setPackageName(preferenceStore.getKeyValue("扫码付款")));

            this.allPreferences.stream()
                    .filter(p -> isNamedInstalled(p))
                    .forEach(p -> addToGroup(p));
        }
        // Posts a new list, but the group objects inside it are shared, so in-place changes to a
        // group are seen by every screen holding the list.
        groupsLiveData.postValue(new ArrayList<>(this.groups.values()));
    }

    private boolean isNamedInstalled(ScanPreference p) {
        // Preferences with a null or empty function are left out of every group.
        return isInstalledPackage(p.getPackageName()) && !TextUtils.isEmpty(p.getFunction());
    }

    private void addToGroup(ScanPreference p) {
        PreferenceGroup2 group = this.groups.getOrDefault(p.getFunction(), null);
        if (group == null) {
            group = new PreferenceGroup2()
                    .setGroupName(p.getFunction())
                    .setPackageName(p.getPackageName());
            this.groups.put(p.getFunction(), group);
            group.setPreferences(ListUtils.newArrayList());

            // The stored value replaces the package of the first member, so a new group starts
            // with whatever choice was saved, which may be none.
            group.setPackageName(preferenceStore.getKeyValue(p.getFunction()));
        }
        group.getPreferences().add(p);
    }

    public void selectPreference(ScanPreference preference) {
        this.hasSelection.postValue(true);
        // The key is the preference's function, which matches the group name used by getGroup and
        // clearSelection.
        preferenceStore.putKeyValue(preference.getFunction(), preference.getPackageName());
    }

    public void clearSelection(String groupName) {
        this.hasSelection.postValue(false);
        preferenceStore.removeKeyValue(groupName);
    }

    public MutableLiveData<Boolean> getHasSelection() {
        return this.hasSelection;
    }

    public PreferenceGroup2 getGroup(String groupName) {
        // Returns null before buildGroups has run and for any unknown group name.
        if (this.groups == null) {
            return null;
        }
        return this.groups.getOrDefault(groupName, null);
    }

    public MutableLiveData<List<PreferenceGroup2>> getGroupsLiveData() {
        return groupsLiveData;
    }

    private boolean isInstalledPreference(ScanPreference p) {
        return isInstalledPackage(p.getPackageName());
    }

    /**
     * Synchronized so the lazy load runs once across threads; any exception during loading or
     * lookup gives false.
     */
    public synchronized boolean isInstalledPackage(String packageName) {
        try {
            if (installedPackages == null) {
                loadInstalledPackages();
            }
            return installedPackages.contains(packageName);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Only packages with a launcher activity are counted, so an installed app without a launcher
     * entry is treated as not installed.
     */
    public final synchronized void loadInstalledPackages() {
        PackageManager pm = getApplication().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        this.installedPackages = new HashSet<>();

        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo resolveInfo : pkgAppsList) {
            installedPackages.add(resolveInfo.activityInfo.packageName);
        }
    }

    /**
     * One function group: its name, its member preferences and the package chosen for it. The
     * setters return this so calls can be chained.
     */
    public static class PreferenceGroup2 {
        public String groupName;
        public List<ScanPreference> preferences;
        public String packageName;

        public String getGroupName() {
            return groupName;
        }

        public List<ScanPreference> getPreferences() {
            return preferences;
        }

        public String getPackageName() {
            return packageName;
        }

        public PreferenceGroup2 setGroupName(String groupName) {
            this.groupName = groupName;
            return this;
        }

        public PreferenceGroup2 setPreferences(List<ScanPreference> preferences) {
            this.preferences = preferences;
            return this;
        }

        public PreferenceGroup2 setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }
    }

}
