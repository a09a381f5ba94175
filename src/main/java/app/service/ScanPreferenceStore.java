/*
 * Stores scan preferences and per-function app selections through three DAO objects, each built
 * from the application context. Saving stamps the first entry's function onto the whole list,
 * inserts entries not already stored, and optionally records which package is selected for that
 * function. The key/value methods are a thin layer over the selection DAO that ignore empty keys
 * and swallow its exceptions.
 */
package app.service;

import android.content.Context;
import android.text.TextUtils;

import com.velsatro.db.model.ScanPreference;

import java.util.List;

import app.db.dao.ScanPreferenceDeleter;
import app.db.dao.ScanPreferenceDao;
import app.db.dao.ScanPreferenceSelectDao;

public class ScanPreferenceStore {
    public Context context;
    public ScanPreferenceDao preferenceDao;
    public ScanPreferenceDeleter deleter;
    public ScanPreferenceSelectDao selectDao;

    public ScanPreferenceStore(Context context) {
        this.context = context.getApplicationContext();
        preferenceDao = new ScanPreferenceDao(this.context.getApplicationContext());
        deleter = new ScanPreferenceDeleter(this.context.getApplicationContext());
        selectDao = new ScanPreferenceSelectDao(this.context.getApplicationContext());
    }

    /**
     * The function of the first element applies to the whole batch; if it is empty, nothing is
     * inserted and no selection is saved.
     */
    public void saveScanPreferences(String appPackageName, List<ScanPreference> scanPreferenceList) {
        if (null == scanPreferenceList || scanPreferenceList.size() == 0) {
            return;
        }

        String function = scanPreferenceList.get(0).getFunction();
        if (!TextUtils.isEmpty(function)) {
            scanPreferenceList.forEach(v -> assignKey(function, v));
            // Only preferences not already stored are inserted, per the DAO method.
            preferenceDao.insertMissingPreferences(scanPreferenceList);

            // A selection is recorded only when a package name is given, so an empty name keeps
            // any earlier choice.
            if (!TextUtils.isEmpty(appPackageName)) {
                selectDao.saveSelection(function, appPackageName);
            }
        }
    }

    public static void assignKey(String key, ScanPreference preference) {
        preference.setFunction(key);
    }

    public List<ScanPreference> loadScanPreferences() {
        return preferenceDao.queryAll(ScanPreference.class);
    }

    /**
     * Looks up the selected package saved under this function key by saveScanPreferences or
     * putKeyValue.
     */
    public String getKeyValue(String key) {
        return selectDao.findPackageName(key);
    }

    /**
     * Null or empty id lists return early, so the deleter is never called with nothing to replace.
     */
    public void deleteScanPreferences(List<String> ids) {
        if (null != ids && ids.size() != 0) {
            deleter.replaceAll(ids);
        }
    }

    public void removeKeyValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        try {
            selectDao.deleteByFunction(key);
        } catch (Exception ignore) {
        }
    }

    public void putKeyValue(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        try {
            selectDao.saveSelection(key, value);
        } catch (Exception ignore) {
        }

    }
}
