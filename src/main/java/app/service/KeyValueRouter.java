/*
 * Routes string keys to one of two stores by prefix. A key whose part before the first underscore
 * is "s" goes to the AppIconDao store, and any other key goes to the LocalAppIconDao store. In
 * each case only the part after that underscore is passed on. exists, save and load all resolve
 * through resolveProvider and then delegate; save and load turn any failure into 0 or an empty
 * string.
 */
package app.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import app.db.dao.AppIconDao;
import app.db.dao.KeyValueStore;
import app.db.dao.LocalAppIconDao;

public class KeyValueRouter implements KeyValueStore, StringTransformer {
    public Context context;
    public AppIconDao localProvider;
    public LocalAppIconDao remoteProvider;

    public KeyValueRouter(Context context) {
        this.context = context.getApplicationContext();
        this.localProvider = new AppIconDao(this.context);
        this.remoteProvider = new LocalAppIconDao(this.context);
    }

    @Override
    public boolean exists(String key) {
        Pair<String, KeyValueStore> pair = this.resolveProvider(key);
        // A null or empty key resolves to null and reports false.
        if (pair == null) return false;
        return pair.second.exists(pair.first);
    }

    // 转化为key
    @Override
    public String transform(String key) {
        // For example, "s_abc" gives "abc" and "a_b_c" gives "b_c"; a key with no underscore is
        // returned unchanged.
        if (TextUtils.isEmpty(key)) return "";
        String [] arr = key.split("_", 2);
        return arr.length > 1 ? arr[1] : key;
    }

    @Override
    public long save(String key, String value) {
        try {
            Pair<String, KeyValueStore> pair = this.resolveProvider(key);
            // A null or empty key saves nothing and returns 0.
            if (pair == null) return 0L;
            return pair.second.save(pair.first, value);
        } catch (Exception ignore) {
        }
        return 0L;
    }

    @Override
    public String load(String key) {
        try {
            Pair<String, KeyValueStore> pair = this.resolveProvider(key);
            if (pair == null) return "";
            return pair.second.load(pair.first);
        } catch (Exception ignore) {}
        return "";
    }

    /**
     * Only the first underscore splits, because the limit is 2. For example, "s_icon_1" gives
     * ("icon_1", localProvider), "x_icon" gives ("icon", remoteProvider), "_abc" gives ("abc",
     * remoteProvider), and "icon" keeps the whole key for remoteProvider.
     */
    public final Pair<String, KeyValueStore> resolveProvider(String key) {
        if (TextUtils.isEmpty(key)) return null;
        String [] arr = key.split("_", 2);
        if (arr.length > 1) {
            if ("s".equals(arr[0])) {
                return new Pair<>(arr[1], this.localProvider);
            } else {
                return new Pair<>(arr[1], this.remoteProvider);
            }
        } else {
            return new Pair<>(key, this.remoteProvider);
        }
    }
}
