package cloud;

import android.content.Context;

import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.FavoriteShortcut;
import com.velsatro.model.FlowItem;
import com.velsatro.model.PageResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import app.api.ApiClient;
import app.service.ShortcutManager3;
import pcg.talkbackplus.TalkbackplusApplication;

/**
 * The account's favourite market shortcuts: the server's collect list against the local favourite
 * table and the shortcuts downloaded for it.
 */
public class CloudService {
    private static CloudService instance;

    private final ShortcutManager3 store;

    private CloudService(Context context) {
        store = new ShortcutManager3(context);
    }

    public static synchronized CloudService getInstance() {
        if (instance == null) {
            instance = new CloudService(TalkbackplusApplication.getInstance());
        }
        return instance;
    }

    /** Downloads the market shortcut and stores it as a favourite; null when it could not be stored. */
    public CompletableFuture<CustomShortcut> downloadShortcut(FlowItem item) {
        return store.importMarketShortcut(item);
    }

    private CompletableFuture<List<FlowItem>> fetchCollectList() {
        PageResult.PageRequest request = new PageResult.PageRequest();
        request.limit = 10000;
        return ApiClient.getInstance().fetchCollectList(request, "collect_time").thenApply(res -> res.data);
    }

    /** The server's favourites, as favourite rows (not stored). */
    public CompletableFuture<List<FavoriteShortcut>> fetchFavoriteShortcuts() {
        return fetchCollectList().thenApply(items -> {
            List<FavoriteShortcut> list = new ArrayList<>();
            for (FlowItem item : items) {
                list.add(store.createFavoriteShortcut(item));
            }
            return list;
        });
    }

    /** The server's favourites as local shortcuts, downloading those not stored here yet. */
    public CompletableFuture<List<CustomShortcut>> fetchFavorites() {
        return fetchCollectList().thenCompose(items -> {
            List<CompletableFuture<CustomShortcut>> parts = new ArrayList<>();
            for (FlowItem item : items) {
                CustomShortcut local = store.getFavoriteShortcut(item.getId()) != null
                        ? store.getCustomShortcutByMarket(item.getId()) : null;
                parts.add(local != null ? CompletableFuture.completedFuture(local)
                        : downloadShortcut(item).exceptionally(th -> null));
            }
            return CompletableFuture.allOf(parts.toArray(new CompletableFuture[0])).thenApply(v -> {
                List<CustomShortcut> list = new ArrayList<>();
                for (CompletableFuture<CustomShortcut> part : parts) {
                    if (part.join() != null) list.add(part.join());
                }
                return list;
            });
        });
    }

    /** Keeps only the given favourites: local favourites the account no longer has are removed. */
    public CompletableFuture<Void> saveFavorites(List<CustomShortcut> favorites) {
        return CompletableFuture.runAsync(() -> {
            Set<Long> keep = new HashSet<>();
            for (CustomShortcut s : favorites) {
                keep.add(s.favor_market_id);
            }
            List<FavoriteShortcut> deleted = new ArrayList<>();
            for (FavoriteShortcut f : store.favoriteDao.findAll()) {
                if (!keep.contains(f.market_id)) deleted.add(f);
            }
            store.favoriteDao.syncFavorites(null, null, deleted);
        });
    }

    /**
     * Refreshes the stored favourites from a fetched collect list; one whose market version moved
     * past the downloaded one is marked as having a new version.
     */
    public void updateCollectList(List<?> items) {
        List<FavoriteShortcut> updated = new ArrayList<>();
        for (Object o : items) {
            FlowItem item = (FlowItem) o;
            FavoriteShortcut old = store.getFavoriteShortcut(item.getId());
            if (old == null) continue;
            FavoriteShortcut f = store.createFavoriteShortcut(item);
            f.custom_shortcut_id = old.custom_shortcut_id;
            f.has_new_version = !Objects.equals(old.ver, f.ver) || !Objects.equals(old.sub_ver, f.sub_ver);
            f.ver = old.ver;
            f.sub_ver = old.sub_ver;
            f.last_check_time = System.currentTimeMillis();
            updated.add(f);
        }
        store.favoriteDao.syncFavorites(null, updated, null);
    }
}
