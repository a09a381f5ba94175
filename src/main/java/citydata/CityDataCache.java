/*
 * Lazily builds one shared city data table from the asset file named by getFileName, and hands it
 * out through getInstance.
 */
package citydata;

import android.content.Context;

import app.assets.AssetTable;

/**
 * <p>功能描述：城市数据缓存</p>
 *
 */
public final class CityDataCache extends AssetTable {

    public static volatile CityDataCache instance;

    public CityDataCache(Context context) {
        super(context);
    }

    public static CityDataCache getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (instance == null) {
            synchronized (CityDataCache.class) {
                // Checked again under the lock so two threads that both passed the outer check
                // don't each build one; contexts passed after the first are ignored.
                if (instance == null) {
                    instance = new CityDataCache(context);
                }
            }
        }
        return instance;
    }

    @Override
    public String getFileName() {
        return "cncity.txt";
    }
}
