/*
 * Stores block-tap settings in two places. Three on/off flags live in the "tap_config_service"
 * preferences: back tap and top tap default to on, and the initialized flag defaults to off.
 * Per-app and per-scene values live in two DAOs. updateScene writes a scene's value and then
 * pushes it to the apps in that scene. initBlockTapData seeds scene -1, fetches the category
 * groups, replaces the stored scenes with them, and only then sets the initialized flag.
 */
package app.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsatro.db.model.BlockTapAppSelected;
import com.velsatro.db.model.BlockTapScene;
import com.velsatro.model.AppGroup;

import app.prefs.PreferenceHelper;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.api.ApiClient;

import app.db.dao.BlockTapAppSelectedDao;
import app.db.dao.BlockTapSceneDao;

public class TapConfigService {

    public Context context;
    public SharedPreferences preferences;
    public BlockTapAppSelectedDao appSelectedStore;
    public BlockTapSceneDao sceneStore;

    private static class PreferenceTag {
        public static final String BACK_TAP = "preference_backtap";
        public static final String TOP_TAP = "preference_toptap";
        public static final String IS_INIT_BLOCK_TAP_DATA = "is_init_block_tap_data";
    }

    public TapConfigService(Context _context) {
        this.context = _context.getApplicationContext();
        this.preferences = PreferenceHelper.getPreferences(context, "tap_config_service");
        this.appSelectedStore = new BlockTapAppSelectedDao(context);
        this.sceneStore = new BlockTapSceneDao(context);
    }

    public boolean isBackTapEnabled() {
        return preferences.getBoolean(PreferenceTag.BACK_TAP, true);
    }

    public boolean isTopTapEnabled() {
        return preferences.getBoolean(PreferenceTag.TOP_TAP, true);
    }

    public boolean isInitialized() {
        return preferences.getBoolean(PreferenceTag.IS_INIT_BLOCK_TAP_DATA, false);
    }

    /**
     * Returns the DAO's default-filtered list, not necessarily every stored row.
     */
    public List<BlockTapAppSelected> getAppSelectedList() {
        return appSelectedStore.findAllDefault();
    }

    /**
     * Lookup errors are swallowed and reported as null, the same as a missing app.
     */
    public BlockTapAppSelected getAppSelected(String appName) {
        try {
            return appSelectedStore.findByAppName(appName);
        } catch (Exception ignored) {
        }
        return null;
    }

    public List<BlockTapScene> getScenes() {
        return sceneStore.queryAll(BlockTapScene.class);
    }

    public BlockTapScene getScene(int scene) {
        try {
            return sceneStore.findScene(scene);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Upserts one item at a time with no transaction, so a failure part way leaves earlier items
     * saved. A null list throws.
     */
    public void saveAppSelectedList(List<BlockTapAppSelected> list) {
        list.forEach(item -> saveAppSelected(item));
    }

    private void saveAppSelected(BlockTapAppSelected app) {
        appSelectedStore.upsertApp(app.package_name, app.app_name, app.value);
    }

    public int countAppSelected(String packageName) {
        return appSelectedStore.getValueByPackage(packageName);
    }

    public int countScenes(int scene) {
        return sceneStore.loadSelectedValue(scene);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public void setBackTapEnabled(boolean isOpen) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(PreferenceTag.BACK_TAP, isOpen);
        editor.apply();
    }

    public void setTopTapEnabled(boolean isOpen) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean(PreferenceTag.TOP_TAP, isOpen);
        editor.apply();
    }

    public void setInitialized(boolean open) {
        this.preferences.edit().putBoolean(PreferenceTag.IS_INIT_BLOCK_TAP_DATA, open).apply();
    }

    public void updateAppSelectedValue(String packageName, int value) {
        appSelectedStore.updateValueByPackage(packageName, value);
    }

    /**
     * The scene row is written before the apps are updated, so a failure in the second call leaves
     * the scene changed but the apps not.
     */
    public void updateScene(int scene, int value) {
        sceneStore.saveSelectedValue(scene, value);
        appSelectedStore.updateValueByScene(scene, value);
    }

    /**
     * The flag is set only after the scenes are replaced. If saveTapItems throws, the future fails
     * and isInitialized stays false, so the next call retries.
     */
    private List finishInit(List list) {
        this.saveTapItems(list);
        this.setInitialized(true);
        return list;
    }

    public CompletableFuture<List<AppGroup>> initBlockTapData() {
        try {
            // A negative stored value for scene -1 is replaced with 2, which also updates that
            // scene's apps. Errors here are ignored so the category fetch still runs.
            if (countScenes(-1) < 0) {
                updateScene(-1, 2);
            }
        } catch (Exception ignored) {
        }

        return ApiClient.getInstance().fetchBlockCategories().thenApply(item -> finishInit(item));
    }

    public void deleteAppSelected(String packageName) {
        appSelectedStore.deleteByPackage(packageName);
    }

    public void saveTapItems(List<AppGroup> newGroups) {
        sceneStore.replaceScenes(newGroups);
    }
}
