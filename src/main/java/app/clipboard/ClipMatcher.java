/*
 * Matches copied clipboard text against stored rules and turns the rules' linked actions into
 * result entries. matchActions reads the clip's label and first text item; findActions then keeps
 * the rules whose regex occurs in that text, records the last processed rule's id, pattern, value
 * and info on the instance, and gathers their actions sorted by priority. findFirstMatch or
 * findAllMatches filter those actions by package checks, fill each action's data from the clip
 * text, and wrap each in a map with keys rid, patternStr and ma. These steps share mutable fields
 * (clipText, label, pattern, ruleId), so they depend on being called in that order on one
 * instance.
 */
package app.clipboard;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.velsatro.db.model.ClipboardRule;
import com.velsatro.db.model.ClipboardRuleConfig;
import com.velsatro.db.model.MatchAction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.accessibility3.ClipboardHelper;

import listener.ConsentManager;

import scanner.viewmodel.DisplayShortcutViewModel;

import app.service.ShortcutTipPreference;
import app.service.ClipboardRuleService;
import app.service.CopyMonitorStore;

public class ClipMatcher {
    public Context context;
    public ClipboardHelper clipboardHelper;
    public ClipboardRuleService ruleDatabase;
    public ShortcutTipPreference settingsStore;
    public CopyMonitorStore shortcutStore;
    /**
     * Text of the last clip read by matchActions. It starts as the empty string and is read by the
     * type 4 and type 8 branches.
     */
    public String clipText;
    /**
     * Clip description label. matchesPackageType compares against it, and the first action that
     * passes that check clears it to null.
     */
    public String label;
    /**
     * pattern and ruleId come from the last rule processed in findActions and are copied into
     * every result map. An unsupported action type resets them.
     */
    public String pattern;
    /**
     * value is left unchanged when a matching rule's value is null or empty, so it can carry over
     * from an earlier rule or call.
     */
    public String value;
    public String info;
    public int ruleId;

    public Handler mainHandler;

    /**
     * Filled with the same fixed package-to-label table on every matchesPackageType call. One
     * package maps to null and so can never match.
     */
    public Map<String,Object> packageMimeTypes;

    // 带启动器入口的应用包名
    public Set<String> launcherPackages = null;

    /**
     * Sorts actions by descending priority: an action with a lower priority sorts after one with a
     * higher priority, and null entries go last.
     */
    public class ActionPriorityComparator implements Comparator{
        @Override
        public int compare(Object obj1, Object obj2){
            if(obj1 == null && obj2 != null){
                return 1;
            }else if(obj1 != null && obj2 == null){
                return -1;
            }else if(obj1 != null && obj2 != null && ((MatchAction) obj1).priority < ((MatchAction) obj2).priority){
                return 1;
            }
            return -1;
        }
    }

    /**
     * Sorts rules by ascending priority with nulls first. In findActions this puts the
     * highest-priority rule last, so its id and pattern are the ones left on the instance.
     */
    public class RulePriorityComparator implements Comparator{
        @Override
        public int compare(Object obj1, Object obj2){
            if(obj1 == null && obj2 != null){
                return -1;
            }else if(obj1 != null && obj2 == null){
                return 1;
            }else if(obj1 != null && obj2 != null && ((ClipboardRule) obj1).priority < ((ClipboardRule) obj2).priority){
                return -1;
            }
            return 1;
        }
    }

    /**
     * Gives the same descending order as ActionPriorityComparator, applied to the MatchAction
     * stored under key ma in each result map.
     */
    public class MapActionPriorityComparator implements Comparator{
        @Override
        public int compare(Object obj1, Object obj2){
            if(obj1 == null && obj2 != null){
                return 1;
            }else if(obj1 != null && obj2 == null){
                return -1;
            }
            else if(obj1 != null && obj2 != null && ((MatchAction) ((Map)obj1).get("ma")).priority < ((MatchAction) ((Map)obj2).get("ma")).priority){
                return 1;
            }
            return -1;
        }
    }

    /**
     * Builds the rule store, clipboard helper and preference stores from the given context.
     * clipText starts empty, so getClipText is non-null before the first read.
     */
    public ClipMatcher(Context context){
        this.packageMimeTypes = new HashMap<>();
        this.clipText="";
        this.context = context;
        this.ruleDatabase = new ClipboardRuleService(this.context);
        this.clipboardHelper = new ClipboardHelper(this.context);
        this.settingsStore = new ShortcutTipPreference(this.context);
        this.shortcutStore = new CopyMonitorStore(this.context);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Reads only the first item. Returns null for a null or empty clip, a null item, or an item
     * whose getText is null, such as a URI-only item.
     */
    public static String extractText(final ClipData clip) {
        if (clip != null && clip.getItemCount() > 0) {
            final ClipData.Item item = clip.getItemAt(0);
            if (item != null) {
                final CharSequence charSequence = item.getText();
                if (charSequence != null) {
                    return charSequence.toString();
                }
            }
        }
        return null;
    }

    /**
     * Adds the rule when its pattern is found anywhere in the text (find, not a full match) and
     * its id is not 0. The pattern is compiled on every call, and an invalid pattern throws
     * PatternSyntaxException.
     */
    public static void addIfMatches(final String clipText, final ArrayList array, final ClipboardRule clipboardRule) {
        final int id = clipboardRule.id;
        if (Pattern.compile(clipboardRule.match_pattern).matcher(clipText).find() && id != 0) {
            array.add(clipboardRule);
        }
    }

    /**
     * Returns null when the clip is null, the copy-tip preference is off, or the clip has no text.
     * Otherwise it returns what findActions gives, which may also be null.
     */
    public List<MatchAction> matchActions(final ClipData clipboard) {
        List<MatchAction> matchAction = null;
        if (clipboard == null) {
            return null;
        }
        if (!this.settingsStore.isShortcutTipOnCopy()) {
            return null;
        }
        // The label is only overwritten when present, so a clip without one leaves the previous
        // label in place for matchesPackageType.
        if (clipboard.getDescription() != null && clipboard.getDescription().getLabel() != null) {
             this.setLabel(clipboard.getDescription().getLabel().toString());
        }
        this.clipText = extractText(clipboard);
        if (this.clipText == null) {
            return null;
        }
        matchAction = this.findActions(this.clipText);
        return matchAction;
    }

    /**
     * True only when the package is in the fixed table and its mapped string equals the current
     * label. For example, the package mapped to text returns true only while label is exactly
     * text; a null label never matches.
     */
    public boolean matchesPackageType(final String key) {
        this.packageMimeTypes.put("com.baidu.netdisk", "text/plain");
        this.packageMimeTypes.put("com.ss.android.ugc.aweme", "UrlShorter");
        this.packageMimeTypes.put("com.smile.gifmaker", null);
        this.packageMimeTypes.put("com.xunmeng.pinduoduo", "text");
        this.packageMimeTypes.put("com.taobao.taobao", "com.ut.share.copy.data.com.taobao.taobao");
        this.packageMimeTypes.put("com.tmall.wireless", "com.ut.share.copy.data.com.tmall.wireless");
        final Object value = this.packageMimeTypes.get(key);
        return value != null && value instanceof String && ((String)value).equals(this.getLabel());
    }

    public String getClipText() {
        return this.clipText;
    }

    /**
     * ClipboardManager returns null here when the clipboard holds no clip.
     */
    public ClipData readPrimaryClip() {
        return this.clipboardHelper.getClipboardManager().getPrimaryClip();
    }

    /**
     * Builds the action list for every rule whose pattern occurs in clipText. Returns null rather
     * than an empty list when no matching rule has configs.
     */
    public List<MatchAction> findActions(final String clipText) {
        final List<ClipboardRule> allRules = this.ruleDatabase.getAllRules();
        final ArrayList<ClipboardRule> matchingRules = new ArrayList<ClipboardRule>();
        if (allRules != null && allRules.size() > 0) {
            allRules.forEach(clipboardRule -> addIfMatches(clipText, matchingRules, clipboardRule));
        }
        List<ClipboardRuleConfig> ruleConfigs = new ArrayList<>();
        // Each iteration overwrites info, pattern and ruleId. Because the order is ascending, the
        // highest-priority matching rule wins.
        Collections.sort(matchingRules, new RulePriorityComparator());
        if (matchingRules.size() > 0) {
            for (final ClipboardRule matchingRule : matchingRules) {
                if (matchingRule != null) {
                    if (matchingRule.value != null && !"".equals(matchingRule.value)) {
                        this.setValue(matchingRule.value);
                    }
                    this.setInfo(matchingRule.info);
                    this.setPattern(matchingRule.match_pattern);
                    this.setRuleId(matchingRule.id);
                    // Configs of all matching rules are pooled into one list, so actions from
                    // several rules are combined before sorting.
                    if (this.ruleDatabase.getRuleConfigs(matchingRule.id) != null) {
                        ruleConfigs.addAll(this.ruleDatabase.getRuleConfigs(matchingRule.id));
                    }
                }
            }
        }
        final ArrayList<MatchAction> actions = new ArrayList<MatchAction>();
        if (ruleConfigs.size() > 0) {
            for (final ClipboardRuleConfig clipboardRuleConfig : ruleConfigs) {
                // Configs whose action id is not found in the store are dropped.
                final MatchAction matchAction = this.ruleDatabase.getMatchAction(clipboardRuleConfig.match_action_id);
                if (null == matchAction) {
                    continue;
                }
                // The fetched action gets the match pattern of the rule that owns this config.
                for (final ClipboardRule rule : matchingRules) {
                    if (rule.id == clipboardRuleConfig.rule_id) {
                        matchAction.match_pattern = rule.match_pattern;
                    }
                }
                actions.add(matchAction);
            }
            // Highest priority first, so findFirstMatch sees the top action first.
            Collections.sort(actions, new ActionPriorityComparator());
            return actions;
        }
        return null;
    }

    public ClipboardRule getRuleById(final int n) {
        return this.ruleDatabase.getRule(n);
    }

    public String getLabel() {
        return this.label;
    }

    public String getPattern() {
        return this.pattern;
    }

    public int getRuleId() {
        return this.ruleId;
    }

    /**
     * Returns the first entry that survives the same filtering and data filling as findAllMatches,
     * in list order, or null when none qualifies. The list must be non-null. Each MatchAction's
     * data is rewritten in place, so the stored template is not kept on that object.
     */
    public Map<String, Object> findFirstMatch(final List<MatchAction> list, final DisplayShortcutViewModel displayShortcutViewModel, final boolean ignoreViewModel) {
        final List<Map<String, Object>> matches = new ArrayList<Map<String, Object>>();
        // Captured once before the loop, so a reset in the final else branch affects later calls,
        // not the maps built here.
        final int ruleId = this.getRuleId();
        final String pattern = this.getPattern();
        for (final MatchAction matchAction : list) {
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("rid", ruleId);
            map.put("patternStr", pattern);
            // Actions whose package maps to the current clip label are skipped. The label is then
            // cleared, so once one action passes, later actions are no longer compared against the
            // old label.
            if (null != matchAction && !this.matchesPackageType(matchAction.package_name)) {
                if (this.getLabel() != null) {
                    this.setLabel(null);
                }
                // An action with an empty package name always passes. Otherwise the package needs
                // a launcher entry, checked through the view model when one is used.
                if (ignoreViewModel || displayShortcutViewModel == null) {
                    if (!"".equals(matchAction.package_name) && !this.isLauncherPackage(matchAction.package_name)) {
                        continue;
                    }
                }
                else if (!"".equals(matchAction.package_name) && !displayShortcutViewModel.isLauncherPackage(matchAction.package_name)) {
                    continue; }
                // Type 1 actions are added with their stored data unchanged.
                if (matchAction.type == 1) {
                    map.put("ma", matchAction);
                    matches.add(map);
                }
                else if (matchAction.type == 4 && this.getClipText() != null) {
                    final Matcher matcher = Pattern.compile(matchAction.extract_pattern).matcher(this.getClipText());
                    if (matcher.find()) {
                        matchAction.data = matcher.group(0);
                    }
                    map.put("ma", matchAction);
                    matches.add(map);
                }
                else if (matchAction.type == 8) {
                    // Modes 0 and 1 keep data up to the first character with code 36 and append
                    // the first extract_pattern match, raw or URL-encoded; with no match data is
                    // unchanged. Mode 2 uses the whole clip text, 3 keeps data as stored, 4 and 6
                    // append the whole clip text raw or URL-encoded, and 5 appends
                    // ConsentManager.convert's result.
                    final int para_extraction_mode = matchAction.para_extraction_mode;
                    if (para_extraction_mode == 0) {
                        final Matcher matcher2 = Pattern.compile(matchAction.extract_pattern).matcher(this.getClipText());
                        if (matcher2.find()) {
                            final int index = matchAction.data.indexOf(36);
                            matchAction.data = matchAction.data.substring(0, index) + matcher2.group(0);
                        }
                    }
                    else if (para_extraction_mode == 1) {
                        final Matcher matcher3 = Pattern.compile(matchAction.extract_pattern).matcher(this.getClipText());
                        if (matcher3.find()) {
                            final int index2 = matchAction.data.indexOf(36);
                            try {
                                // URLEncoder applies form encoding with UTF-8. For example, a b&c
                                // becomes a+b%26c.
                                matchAction.data = matchAction.data.substring(0, index2) + URLEncoder.encode(matcher3.group(0), "UTF-8");
                            }
                            catch (UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                            }
                            matcher3.group(0);
                        }
                    }
                    else if (para_extraction_mode == 2) {
                        matchAction.data = this.getClipText();
                    }
                    else if (para_extraction_mode != 3) {
                        if (para_extraction_mode == 4) {
                            final int index3 = matchAction.data.indexOf(36);
                            matchAction.data = matchAction.data.substring(0, index3)+ this.getClipText();
                        }
                        else if (para_extraction_mode == 5) {
                            final int index4 = matchAction.data.indexOf(36);
                            // Only the prefix before the first code-36 character of data is kept;
                            // what follows in the stored data is replaced.
                            final String converted = ConsentManager.convert(this.getClipText());
                            matchAction.data = matchAction.data.substring(0, index4) + converted;
                        }
                        else if (para_extraction_mode == 6) {
                            final int index5 = matchAction.data.indexOf(36);
                            try {
                                matchAction.data = matchAction.data.substring(0, index5) + URLEncoder.encode(this.getClipText(), "UTF-8");
                            }
                            catch (UnsupportedEncodingException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    }
                    // Every type 8 action is added, whatever its mode, including modes that leave
                    // data unchanged.
                    map.put("ma", matchAction);
                    matches.add(map);
                }
                else {
                    // Any other type, or type 4 with null clip text, is not added and clears
                    // ruleId and pattern for later calls.
                    this.setRuleId(0);
                    this.setPattern(null);
                }
            }
        }
        // No sorting here: the first qualifying action in the caller's order is returned.
        if (matches.size() > 0) {
            return matches.get(0);
        }
        return null;
    }


    /**
     * Same filtering and in-place data filling as findFirstMatch, but it keeps every qualifying
     * entry and sorts them by action priority, highest first. Returns null instead of an empty
     * list.
     */
    public List<Map<String, Object>> findAllMatches(final List<MatchAction> list, final DisplayShortcutViewModel displayShortcutViewModel, final boolean ignoreViewModel) {
        final List<Map<String, Object>> matches = new ArrayList<Map<String, Object>>();
        final int ruleId = this.getRuleId();
        final String pattern = this.getPattern();
        for (final MatchAction matchAction : list) {
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("rid", ruleId);
            map.put("patternStr", pattern);
            // Every map in the result holds the same rid and patternStr, taken at entry, even when
            // actions came from different rules.
            if (null != matchAction && !this.matchesPackageType(matchAction.package_name)) {
                if (this.getLabel() != null) {
                    this.setLabel(null);
                }
                if (ignoreViewModel || displayShortcutViewModel == null) {
                    if (!"".equals(matchAction.package_name) && !this.isLauncherPackage(matchAction.package_name)) {
                        continue;
                    }
                }
                else if (!"".equals(matchAction.package_name) && !displayShortcutViewModel.isLauncherPackage(matchAction.package_name)) {
                    continue;
                }
                if (matchAction.type == 1) {
                    map.put("ma", matchAction);
                    matches.add(map);
                }
                else if (matchAction.type == 4 && this.getClipText() != null) {
                    final Matcher matcher = Pattern.compile(matchAction.extract_pattern).matcher(this.getClipText());
                    if (matcher.find()) {
                        matchAction.data = matcher.group(0);
                    }
                    map.put("ma", matchAction);
                    matches.add(map);
                }
                else if (matchAction.type == 8) {
                    final int para_extraction_mode = matchAction.para_extraction_mode;
                    if (para_extraction_mode == 0) {
                        final Matcher matcher2 = Pattern.compile(matchAction.extract_pattern).matcher(this.getClipText());
                        if (matcher2.find()) {
                            final int index = matchAction.data.indexOf(36);
                            matchAction.data = matchAction.data.substring(0, index) + matcher2.group(0);
                        }
                    }
                    else if (para_extraction_mode == 1) {
                        final Matcher matcher3 = Pattern.compile(matchAction.extract_pattern).matcher(this.getClipText());
                        if (matcher3.find()) {
                            final int index2 = matchAction.data.indexOf(36);
                            try {
                                matchAction.data = matchAction.data.substring(0, index2) + URLEncoder.encode(matcher3.group(0), "UTF-8");
                            }
                            catch (UnsupportedEncodingException ex) {
                                ex.printStackTrace();
                            }
                            matcher3.group(0);
                        }
                    }
                    else if (para_extraction_mode == 2) {
                        matchAction.data = this.getClipText();
                    }
                    else if (para_extraction_mode != 3) {
                        if (para_extraction_mode == 4) {
                            final int index3 = matchAction.data.indexOf(36);
                            matchAction.data = matchAction.data.substring(0, index3) + this.getClipText();
                        }
                        else if (para_extraction_mode == 5) {
                            final int index4 = matchAction.data.indexOf(36);
                            final String converted = ConsentManager.convert(this.getClipText());
                            matchAction.data = matchAction.data.substring(0, index4) + converted;
                        }
                        else if (para_extraction_mode == 6) {
                            final int index5 = matchAction.data.indexOf(36);
                            try {
                                matchAction.data = matchAction.data.substring(0, index5) + URLEncoder.encode(this.getClipText(), "UTF-8");
                            }
                            catch (UnsupportedEncodingException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    }
                    map.put("ma", matchAction);
                    matches.add(map);
                }
                else {
                    this.setRuleId(0);
                    this.setPattern(null);
                }
            }
        }
        // 按优先级对 matches 进行排序
        Collections.sort(matches, new MapActionPriorityComparator());

        if (matches.size() > 0) {
            return matches;
        }
        return null;
    }
    
    /** 判定包名是否带有启动器入口 */
    public synchronized boolean isLauncherPackage(final String pkg) {
        // The package list is reloaded on every call, so each action checked triggers a fresh
        // package manager query and sees current installs.
        loadLauncherPackages();
        return launcherPackages.contains(pkg);
    }

    /**
     * 每次调用都重新查询系统中带启动器入口的应用包名。
     */
    public final synchronized void loadLauncherPackages() {
        // Replaces the set with a new one instead of clearing it. Both methods are synchronized on
        // this instance, so a reader never sees a partly filled set.
        PackageManager pm = context.getPackageManager();

        // Matches activities declared with the MAIN action and LAUNCHER category, the ones a home
        // screen shows as icons.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        launcherPackages = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            launcherPackages.add(info.activityInfo.packageName);
        }
    }

    // Setters
    public void setClipText(final String clipText) {
        // Lets callers supply text without matchActions, for example before calling findFirstMatch
        // directly.
        this.clipText = clipText;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setPattern(final String pattern) {
        this.pattern = pattern;
    }

    public void setRuleId(final int ruleId) {
        // findActions sets this; findFirstMatch and findAllMatches read it at entry and reset it
        // to 0 for unsupported action types.
        this.ruleId = ruleId;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setInfo(final String info) {
        this.info = info;
    }

}
