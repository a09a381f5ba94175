/*
 * Caches clipboard rules, rule-to-config links and match actions from the API in local DAO stores,
 * with a preference flag per store marking that it has been filled once. fetchRules and
 * fetchMatchActions save each response before passing it on, and saveRules also remembers each
 * rule's config ids in memory. flushRuleConfigs expands those remembered ids into link rows, so it
 * must run after saveRules for the links to reflect the fetched rules.
 */
package app.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsatro.db.model.ClipboardRule;
import com.velsatro.db.model.ClipboardRuleConfig;
import com.velsatro.db.model.MatchAction;

import app.prefs.PreferenceHelper;

import app.api.ApiClient;
import app.db.dao.ClipboardRuleDao;
import app.db.dao.ClipboardRuleDao2;
import app.db.dao.MatchActionDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class ClipboardRuleService {
    public Context context;

    public ClipboardRuleDao2 ruleStore;
    public ClipboardRuleDao ruleConfigStore;
    public MatchActionDao matchActionStore;
    public SharedPreferences prefs;

    /**
     * Maps each rule id to that rule's config_ids; filled by saveRules and never cleared in this
     * class, and a repeated rule id keeps the last array seen.
     */
    public Map<Integer, int[]> ruleConfigIds = new HashMap<>();

    public ClipboardRuleService(Context context) {
        this.context = context.getApplicationContext();
        this.ruleStore = new ClipboardRuleDao2(this.context);
        this.ruleConfigStore = new ClipboardRuleDao(this.context);
        this.matchActionStore = new MatchActionDao(this.context);
        this.prefs = PreferenceHelper.getPreferences(this.context, "clipboard_check");
    }

    private void cacheRuleConfigIds(ClipboardRule rule) {
        this.ruleConfigIds.put(rule.id, rule.config_ids);
    }

    /**
     * Appends one ClipboardRuleConfig per config id: rule 5 with {2, 9} adds rows (5, 2) and (5,
     * 9). configIds must not be null, since the for-each loop would throw.
     */
    public static void addRuleConfigs(List configs, Integer ruleId, int[] configIds) {
        for (int configId : configIds) {
            ClipboardRuleConfig cfg = new ClipboardRuleConfig();
            cfg.rule_id = ruleId;
            cfg.match_action_id = configId;
            configs.add(cfg);
        }
    }

    public List<ClipboardRule> getAllRules() {
        return ruleStore.findAll();
    }

    /**
     * Any exception from the store yields null.
     */
    public ClipboardRule getRule(int id) {
        try {
            return ruleStore.findById(id);
        } catch (Exception e) {
            return null;
        }
    }

    public List<ClipboardRuleConfig> getRuleConfigs(int ruleId) {
        return ruleConfigStore.findByRuleId(ruleId);
    }

    public MatchAction getMatchAction(int id) {
        return matchActionStore.findById(id);
    }

    public final boolean isRuleConfigInitialized() {
        return prefs.getBoolean("is_init_clipboard_rule_config", false);
    }

    public final boolean isRuleInitialized() {
        return prefs.getBoolean("is_init_clipboard_rule", false);
    }

    public final boolean isMatchActionInitialized() {
        return prefs.getBoolean("is_init_matchaction", false);
    }

    public final void saveRuleConfigs(List<ClipboardRuleConfig> configs) {
        ruleConfigStore.replaceAll(configs);
        // The flag is set after the first save even if the list is empty, and is written only
        // while still false, to avoid redundant edits.
        if (!isRuleConfigInitialized()) {
            prefs.edit().putBoolean("is_init_clipboard_rule_config", true).apply();
        }
    }

    public final void saveRules(List<ClipboardRule> rules) {
        rules.forEach(rule -> cacheRuleConfigIds(rule));
        ruleStore.replaceAll(rules);
        if (!isRuleInitialized()) {
            prefs.edit().putBoolean("is_init_clipboard_rule", true).apply();
        }
    }

    public final void saveMatchActions(List<MatchAction> actions) {
        matchActionStore.replaceAll(actions);
        if (!isMatchActionInitialized()) {
            prefs.edit().putBoolean("is_init_matchaction", true).apply();
        }
    }

    public void flushRuleConfigs() {
        // Without a prior saveRules call the map is empty, so an empty list goes to
        // saveRuleConfigs and the init flag is still set.
        List<ClipboardRuleConfig> configs = new ArrayList<>();
        this.ruleConfigIds.forEach((id, configIds) -> addRuleConfigs(configs, id, configIds));
        saveRuleConfigs(configs);
    }

    public CompletableFuture<List<ClipboardRule>> fetchRules() {
        // thenApply runs the save on whichever thread completes the API future, and an exception
        // while saving fails the returned future.
        return ApiClient.getInstance().fetchClipboardRules().thenApply(r -> syncRulesAndReturn(r));
    }

    public CompletableFuture<List<MatchAction>> fetchMatchActions() {
        return ApiClient.getInstance().fetchMatchActions().thenApply(r -> syncMatchActionsAndReturn(r));
    }

    private List syncRulesAndReturn(List rules) {
        saveRules(rules);
        return rules;
    }

    private List syncMatchActionsAndReturn(List actions) {
        saveMatchActions(actions);
        return actions;
    }
}
