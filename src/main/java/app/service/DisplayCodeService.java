/*
 * Manages display codes in two DisplayCodeDao stores: a local one used by all reads and edits, and
 * a sync one (built with true). uploadAllCodes copies local rows into the sync store, and
 * mergePendingCodes restores them from it. Every store call is wrapped so exceptions are swallowed
 * and callers get null, false, "" or an empty list instead.
 */
package app.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.velsatro.db.model.DisplayCode;

import util.ListUtils;

import app.db.dao.DisplayCodeDao;
import app.util.LocalConfigManager;

import java.util.List;

public class DisplayCodeService {
    public final String tag = "DisplayCodeService";
    public Context context;

    public DisplayCodeDao syncStore;
    public DisplayCodeDao localStore;

    public DisplayCodeService(Context context) {
        this.context = context.getApplicationContext();
        this.syncStore = new DisplayCodeDao(this.context, true);
        this.localStore = new DisplayCodeDao(this.context, false);
    }

    private void saveToSync(DisplayCode code) {
        try {
            syncStore.insertCode(code);
        } catch (Exception e) {
            // ignore
        }
    }

    private void saveToLocal(DisplayCode code) {
        try {
            localStore.insertCode(code);
        } catch (Exception e) {
            // ignore
        }
    }

    public void saveCode(DisplayCode code) {
        try {
            // Codes of service type 7, 10 or 13 get the current account uid; codes of other types
            // keep whatever uid they carry.
            if (code.getServiceType() == 7
                    || code.getServiceType() == 10
                    || code.getServiceType() == 13) {
                code.uid = AccountManager.getUid();
            }
            localStore.replaceCode(code);
        } catch (Exception e) {
            // ignore
        }
    }

    public void uploadAllCodes() {
        try {
            // Each row is inserted on its own, so a failed insert is skipped without stopping the
            // rest.
            localStore.findAll().forEach(code -> saveToSync(code));
        } catch (Exception e) {
            // ignore
        }
    }

    public void deleteCode(String code) {
        try {
            localStore.deleteById(code);
        } catch (Exception e) {
            // ignore
        }
    }

    public Context getContext() {
        return context;
    }

    public String getCodeContent(String code) {
        try {
            // Returns the stored value, or "" on any exception.
            return localStore.getIcon(code);
        } catch (Exception e) {
            return "";
        }
    }

    public List<DisplayCode> getCodesForUser() {
        try {
            // An empty stored uid is still passed to findAllByUid rather than short-circuited.
            String uid = LocalConfigManager.getString("uid", "");
            return localStore.findAllByUid(uid);
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    public DisplayCode getCode(String code) {
        try {
            return localStore.findByKey(code);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasCode(String code) {
        try {
            return localStore.hasIconForKey(code);
        } catch (Exception e) {
            return false;
        }
    }

    public void mergePendingCodes() {
        try {
            boolean needMerge = LocalConfigManager.getBoolean2("need_merge_display_code", false);
            if (!needMerge) {
                return;
            }
            // The flag is cleared before the uid and sync-store checks, so an empty uid or an
            // empty sync store still consumes the merge request.
            LocalConfigManager.putBoolean2("need_merge_display_code", false);

            String uid = LocalConfigManager.getString("uid", "");
            if (TextUtils.isEmpty(uid)) {
                return;
            }

            List<DisplayCode> all = syncStore.findAll();
            if (all == null || all.size() == 0) {
                return;
            }

            // Local rows are wiped only once the sync store has at least one row; each sync row is
            // then copied back individually.
            localStore.deleteAll();
            all.forEach(code -> saveToLocal(code));
        } catch (Exception ignored) { }
    }

    public void replaceCode(String code, DisplayCode newCode) {
        try {
            // The old key is deleted first; saveCode swallows its own errors, so a failed save
            // leaves the old code gone.
            localStore.deleteById(code);
            saveCode(newCode);
        } catch (Exception e) {
            // ignore
        }
    }

    public void updateCodeValue(String code, String icon) {
        try {
            localStore.updateIcon(code, icon);
        } catch (Exception e) {
            // ignore
        }
    }

    public void updateCodeLabel(String code, String text) {
        try {
            localStore.updateDisplayText(code, text);
        } catch (Exception e) {
            // ignore
        }
    }

    public void updateCodeOrders(List<Pair<String, Integer>> orders) {
        try {
            localStore.updateWeights(orders);
        } catch (Exception e) {
            // ignore
        }
    }
}
