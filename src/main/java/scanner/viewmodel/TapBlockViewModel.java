/*
 * Holds the state for a screen that lists tap-block scenes and the apps selected for blocking,
 * backed by TapConfigService. loadData makes sure the service's data is initialized, then
 * loadScenes combines the stored scenes plus one built-in scene, sorted by descending priority,
 * with the stored app selections into one list of TapBlockItem rows posted to items. Saving,
 * updating or removing selected apps goes straight to the service without reposting items, so the
 * lists reflect those writes only after loadScenes or refreshSelectedApps runs again.
 * refreshSelectedApps posts the raw selection list on its own to selectedApps.
 */
package scanner.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.service.TapConfigService;

import com.velsatro.db.model.BlockTapAppSelected;
import com.velsatro.db.model.BlockTapScene;

import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TapBlockViewModel extends AndroidViewModel {

    /**
     * Each LiveData starts with an empty list, so observers get an empty list rather than null
     * before the first load.
     */
    public MutableLiveData<List<BlockTapScene>> scenes = new MutableLiveData<>(ListUtils.newList());

    public MutableLiveData<List<BlockTapAppSelected>> selectedApps = new MutableLiveData<>(ListUtils.newList());

    public MutableLiveData<List<TapBlockItem>> items = new MutableLiveData<>(ListUtils.newList());

    public TapConfigService repository;

    /**
     * One row of the combined list, either a scene or a selected app, told apart by which fields
     * are filled. Scene rows keep the scene id (the built-in scene uses -1); app rows have id 0
     * and carry the package, app name and value. A null argument leaves every field at its default
     * of null or 0.
     */
    public static class TapBlockItem {

        public TapBlockItem(BlockTapScene scene) {
            if (scene != null) {
                id = scene.id;
                sceneName = scene.scene;
                info = scene.info;
            }
        }

        public TapBlockItem(BlockTapAppSelected selectedApp) {
            if (selectedApp != null) {
                id = 0;
                packageName = selectedApp.package_name;
                appName = selectedApp.app_name;
                value = selectedApp.value;
            }
        }

        public TapBlockItem() {}

        public int id;
        public String appName;
        public String packageName;
        public String info;
        public String sceneName;
        public int value;

        public String getAppName() {
            return appName;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getId() {
            return id;
        }

        public String getInfo() {
            return info;
        }

        public String getSceneName() {
            return sceneName;
        }

        public int getValue() {
            return value;
        }
    }

    public TapBlockViewModel(@NonNull Application app) {
        super(app);
        repository = new TapConfigService(app.getApplicationContext());
    }

    /**
     * Orders higher priority first: for item priority 5 and anotherItem priority 100 it returns
     * 100 - 5 = 95, so the priority-100 scene sorts ahead.
     */
    public static int compareByPriority(BlockTapScene item, BlockTapScene anotherItem) {
        return anotherItem.priority - item.priority;
    }

    /**
     * Builds a selection tied to no scene (scene_id 0) with value 1 and appends it, so the given
     * list must be mutable.
     */
    public static void addSelectedApp(List<BlockTapAppSelected> appSelectedList, String packageName, String appName) {
        BlockTapAppSelected selectedApp = new BlockTapAppSelected();
        selectedApp.scene_id = 0;
        selectedApp.app_name = appName;
        selectedApp.package_name = packageName;
        selectedApp.value = 1;
        appSelectedList.add(selectedApp);
    }

    public final void loadScenes() {
        // This list is added to and sorted in place, so getScenes must return a mutable list.
        List<BlockTapScene> sceneList = repository.getScenes();

        // 添加键盘输入场景
        BlockTapScene keyboardScene = new BlockTapScene();
        keyboardScene.scene = "键盘输入";
        keyboardScene.info = "键盘唤出在前台时";
        keyboardScene.id = -1;
        keyboardScene.priority = 100;
        keyboardScene.status = 2;
        sceneList.add(keyboardScene);

        sceneList.sort(TapBlockViewModel::compareByPriority);
        List<BlockTapAppSelected> appSelectedList = repository.getAppSelectedList();
        // Scene rows come first in priority order, followed by app rows in the order the service
        // returns them.
        List<TapBlockItem> itemList = ListUtils.newList();
        for (BlockTapScene scene: sceneList) {
            itemList.add(new TapBlockItem(scene));
        }
        for (BlockTapAppSelected selectedApp: appSelectedList) {
            itemList.add(new TapBlockItem(selectedApp));
        }
        // postValue may be called from any thread, so loadScenes can run off the main thread;
        // observers receive the value on the main thread, and only the latest of several quick
        // posts.
        setItems(itemList);
    }

    /**
     * Each map entry becomes one selection (key as package name, value as app name); a null map is
     * ignored, while an empty map passes an empty list to the service.
     */
    public void saveSelectedApps(Map<String, String> packages) {
        if (packages == null) {
            return;
        }

        List<BlockTapAppSelected> appSelectedList = new ArrayList<>();

        packages.forEach((packageName, appName) -> {
            addSelectedApp(appSelectedList, packageName, appName);
        });

        repository.saveAppSelectedList(appSelectedList);
    }

    public void updateAppValue(String packageName, int value) {
        repository.updateAppSelectedValue(packageName, value);
    }

    public void removeApp(String packageName) {
        repository.deleteAppSelected(packageName);
    }

    public void setItems(List<TapBlockItem> list) {
        items.postValue(list);
    }

    public void setSelectedApps(List<BlockTapAppSelected> list) {
        selectedApps.postValue(list);
    }

    public MutableLiveData<List<BlockTapScene>> getScenes() {
        return scenes;
    }

    public MutableLiveData<List<TapBlockItem>> getItems() {
        return items;
    }

    public MutableLiveData<List<BlockTapAppSelected>> getSelectedApps() {
        return selectedApps;
    }

    public void refreshSelectedApps() {
        setSelectedApps(repository.getAppSelectedList());
    }

    public void loadData() {
        // Until the service reports itself initialized, loading waits for initBlockTapData to
        // complete; otherwise it loads at once.
        if (!repository.isInitialized()) {
            repository.initBlockTapData().thenAccept(this::refreshAfterUpdate);
        } else {
            loadScenes();
        }
    }

    /**
     * The list delivered on completion is ignored; scenes are read again from the service.
     */
    private void refreshAfterUpdate(List scenes) {
        loadScenes();
    }
}
