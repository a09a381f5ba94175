package app.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velsatro.db.model.Directive;
import com.velsatro.db.model.UserDirective;
import com.velsatro.model.ApiResponse;
import com.velsatro.model.InstructionDto;
import com.velsatro.model.ServiceDirective;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import app.api.ApiClient;
import app.db.dao.DirectiveDao;
import app.service.AccountManager;

/**
 * Syncs the user's directives with the account's list on the server. Keys that were in step with
 * the server after the last sync are remembered, so a directive deleted on one side is deleted on
 * the other instead of coming back; a local directive not yet synced is added or updated there.
 */
public class SyncHelper {
    private static final String PREFS = "directive_sync";
    private static volatile boolean syncRunning;

    public static boolean isSyncing() {
        return syncRunning;
    }

    public static void setSyncRunning(boolean running) {
        syncRunning = running;
    }

    /** Fire-and-forget sync after a local change. */
    public static void triggerSync(Context context) {
        syncAll(context);
    }

    public static void requestSync(Context context) {
        if (!isSyncing()) {
            syncAll(context);
        }
    }

    /** Completes with true when the lists were synced, false when not logged in or on failure. */
    public static CompletableFuture<Boolean> syncAll(Context context) {
        return startSync(context).thenApply(list -> list != null).exceptionally(SyncHelper::onSyncFailed);
    }

    private static Boolean onSyncFailed(Throwable th) {
        setSyncRunning(false);
        return false;
    }

    /** Completes with the local directives after the sync, or null when no one is logged in. */
    public static CompletableFuture<List<UserDirective>> startSync(Context context) {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            return CompletableFuture.completedFuture(null);
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        setSyncRunning(true);
        return ApiClient.getInstance().fetchInstructionList()
                .thenApplyAsync(res -> merge(app, res))
                .whenComplete((r, th) -> setSyncRunning(false));
    }

    private static List<UserDirective> merge(Context context, ApiResponse<List<InstructionDto>> res) {
        if (res == null || res.getCode() != 200) {
            throw new IllegalStateException("instruction list failed: " + (res == null ? null : res.getMsg()));
        }
        DirectiveDao dao = new DirectiveDao(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> synced = prefs.getStringSet("keys_" + AccountManager.getUid(), new HashSet<>());
        Map<String, InstructionDto> remote = new LinkedHashMap<>();
        if (res.getData() != null) {
            for (InstructionDto dto : res.getData()) {
                remote.put(dto.getKey(), dto);
            }
        }
        Map<String, UserDirective> local = loadLocal(dao);
        Set<String> nowSynced = new HashSet<>();
        for (UserDirective ud : local.values()) {
            if (ud.is_sync) {
                if (remote.containsKey(ud.key) || !synced.contains(ud.key)) {
                    nowSynced.add(ud.key);
                } else {
                    dao.deleteUserDirective(ud.key);
                }
                continue;
            }
            ServiceDirective sd = ServiceDirective.fromUserDirective(ud);
            ApiResponse<Object> r = (remote.containsKey(ud.key) ? ApiClient.getInstance().updateInstruction(sd)
                    : ApiClient.getInstance().addInstruction(sd)).join();
            if (r != null && r.getCode() == 200) {
                dao.setSynced(ud.key, true);
                nowSynced.add(ud.key);
            }
        }
        for (InstructionDto dto : remote.values()) {
            if (local.containsKey(dto.getKey())) {
                continue;
            }
            if (synced.contains(dto.getKey())) {
                ApiClient.getInstance().deleteInstruction(ServiceDirective.fromInstruction(dto)).join();
            } else if (dao.insertUserDirective(InstructionDto.toUserDirective(dto)) >= 0) {
                nowSynced.add(dto.getKey());
            }
        }
        prefs.edit().putStringSet("keys_" + AccountManager.getUid(), nowSynced).apply();
        return new ArrayList<>(loadLocal(dao).values());
    }

    private static Map<String, UserDirective> loadLocal(DirectiveDao dao) {
        Map<String, UserDirective> map = new LinkedHashMap<>();
        for (Directive d : dao.getDirectives()) {
            UserDirective ud = map.get(d.user_directive_key);
            if (ud == null) {
                ud = dao.getUserDirective(d.user_directive_key);
                if (ud == null) {
                    continue;
                }
                ud.setDirectiveList(new ArrayList<>());
                map.put(ud.key, ud);
            }
            ud.getDirectiveList().add(d);
        }
        return map;
    }
}
