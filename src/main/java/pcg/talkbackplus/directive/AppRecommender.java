/*
 * Ranks installed apps for recommendation and collects the usage history that feeds the ranking.
 * buildRecommendations scores every stored app from two usage summaries plus a fixed package
 * weight, then returns OpenAppSkill objects with the best first. onAccessibilityEvent keeps a
 * stack of foreground packages and, once one settles, records how long each earlier package was
 * shown. onSkillExecuted records shortcut runs and stores app launches in launchDeadlines, which
 * the event handler consumes when it next pushes that package.
 */
package pcg.talkbackplus.directive;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;

import com.velsatro.db.model.InstalledApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import app.service.InstalledAppService;

import pcg.talkbackplus.skill.MenuShortcutSkill;
import pcg.talkbackplus.skill.OpenAppSkill;

import common.TimedEntry;

import app.skill.AtomicService;

public class AppRecommender {

    /**
     * Milliseconds a package must stay in front to count. Younger entries are dropped when another
     * package appears, and the stack is flushed only once its top is older than this.
     */
    private static final int idleSwapWindow = 2000;

    /**
     * The weight divided by 10 is added to an app's score, so listed packages gain 2.0 to 5.0
     * points and others gain nothing.
     */
    public HashMap<String, Long> APP_PRIORITY_WEIGHTS = new HashMap<String, Long>() {{
        put("com.tencent.mm", 50L);
        put("com.ss.android.ugc.aweme", 49L);
        put("com.taobao.taobao", 48L);
        put("com.eg.android.AlipayGphone", 47L);
        put("com.baidu.searchbox", 46L);
        put("com.tencent.mobileqq", 45L);
        put("com.smile.gifmaker", 44L);
        put("com.kuaishou.nebula", 43L);
        put("com.ss.android.ugc.aweme.lite", 42L);
        put("com.jingdong.app.mall", 41L);
        put("com.ss.android.article.news", 40L);
        put("com.sankuai.meituan", 39L);
        put("com.autonavi.minimap", 38L);
        put("com.xingin.xhs", 37L);
        put("com.alibaba.android.rimet", 36L);
        put("com.tencent.mtt", 35L);
        put("tv.danmaku.bili", 34L);
        put("com.dragon.read", 33L);
        put("com.sina.weibo", 32L);
        put("com.kugou.android", 31L);
        put("com.qiyi.video", 30L);
        put("com.ss.android.article.lite", 29L);
        put("com.tencent.qqmusic", 28L);
        put("com.baidu.BaiduMap", 27L);
        put("com.UCMobile", 26L);
        put("com.netease.cloudmusic", 25L);
        put("com.tencent.news", 24L);
        put("com.ximalaya.ting.android", 23L);
        put("com.ss.android.article.video", 22L);
        put("com.zhihu.android", 21L);
        put("cn.xuexi.android", 20L);
    }};


    public Context context;

    public AppUsageReporter usageStatsHelper;

    public InstalledAppService installedApps;

    /**
     * Each entry holds the package, the time it came to the front and its back flag, which is
     * later passed on as the usage type.
     */
    public Stack<TimedEntry<String, Long, Integer>> eventStack;

    /**
     * Launch times are stored under the skill's service id, then read and removed by
     * onAccessibilityEvent under the event's package name.
     */
    public Map<String, Long> launchDeadlines;

    public AppRecommender(Context context) {
        this.context = context;
        this.usageStatsHelper = new AppUsageReporter(context);
        this.installedApps = new InstalledAppService(context);
        eventStack = new Stack<>();
        launchDeadlines = new HashMap<>();
    }

    public Map<String, Long> pendingScores = new HashMap<>();
    /**
     * Appends one app with a Bundle holding the usage bundles, both partial scores and the final
     * score, which become the skill's extras. Apps absent from both usage maps are still added
     * near -1e10 so they sort last. The scanner package, input methods and apps whose usage entry
     * is null are skipped.
     */
    private void scoreApp(
            Map<String, Bundle> currentTimePhaseBundles,
            long currentTimestamp,
            Map<String, Bundle> totalTimePhaseBundles,
            List<Pair<InstalledApp, Bundle>> resultsTmp,
            InstalledApp appInfo)
    {

        if (appInfo.package_name.equals("com.velsatro.scanner"))
            return;
        if (appInfo.is_ime)
            return;
        Bundle recommendInfo = new Bundle();
        double currentTimePhaseScore = -1e10;
        if (currentTimePhaseBundles.containsKey(appInfo.package_name)) {
            Bundle currentTimePhaseBundle = currentTimePhaseBundles.get(appInfo.package_name);
            recommendInfo.putBundle("currentTimePhaseBundle", currentTimePhaseBundle);

            if (currentTimePhaseBundle == null) {
                return;
            }
            new StringBuilder().append("time bundle:").append(currentTimePhaseBundle);
            // One point per user, 1.5 per click and one per 10 minutes of use, minus one per 5
            // minutes since last use; 3 users, 2 clicks, 20 minutes used and last use 10 minutes
            // ago give 3 + 3 + 2 - 2 = 6.
            currentTimePhaseScore = (double)currentTimePhaseBundle.getLong("userCount") + (double)currentTimePhaseBundle.getLong("clickCount")  * 1.5 +
                    (double)currentTimePhaseBundle.getLong("sumTime") / (10 * 60 * 1000.) -
                    (currentTimestamp - currentTimePhaseBundle.getLong("recentUseTime")) / (5 * 60 * 1000.);
            recommendInfo.putDouble("currentTimePhaseScore", currentTimePhaseScore);

        }
        double totalTimePhaseScore = -1e10;
        if (totalTimePhaseBundles.containsKey(appInfo.package_name)) {
            Bundle totalTimePhaseBundle = totalTimePhaseBundles.get(appInfo.package_name);
            recommendInfo.putBundle("totalTimePhaseBundle", totalTimePhaseBundle);
            new StringBuilder().append("tot bundle:").append(totalTimePhaseBundle);
            if (totalTimePhaseBundle == null) {
                return;
            }
            // The usage part is divided by 48 before the recency penalty, so totals weigh far
            // less; 96 usage points with last use 5 minutes ago give 2 - 1 = 1.
            totalTimePhaseScore = (((double)totalTimePhaseBundle.getLong("userCount") + (double)totalTimePhaseBundle.getLong("clickCount") * 1.5 +
                    (double)totalTimePhaseBundle.getLong("sumTime")  / (10 * 60 * 1000.)) / 48.) -
                    (currentTimestamp - totalTimePhaseBundle.getLong("recentUseTime")) / (5 * 60 * 1000.);
            recommendInfo.putDouble("totalTimePhaseScore", totalTimePhaseScore);
        }
        double tot_score = currentTimePhaseScore;
        // -1e10 marks a missing phase. With both phases present they blend 60/40; otherwise max
        // picks the one that is present.
        if (currentTimePhaseScore > -1e10 && totalTimePhaseScore > -1e10) {
            tot_score = currentTimePhaseScore * 0.60 + totalTimePhaseScore * 0.4;
        }
        else {
            tot_score = Math.max(currentTimePhaseScore, totalTimePhaseScore);
        }

        if (APP_PRIORITY_WEIGHTS.containsKey(appInfo.package_name)) {
            tot_score += ((double)APP_PRIORITY_WEIGHTS.get(appInfo.package_name)) / 10.0;
        }
        recommendInfo.putDouble("score",tot_score );

        new StringBuilder().append("package:").append(appInfo.package_name).append("\t").append("score1:").append(currentTimePhaseScore)
                .append(", score2:").append(totalTimePhaseScore).append(",").append("tot_score:").append(tot_score);
        resultsTmp.add(new Pair<>(appInfo, recommendInfo));
    }

    /**
     * Sorts descending by stored score, so the best app comes first.
     */
    public static int compareByScore(Pair<InstalledApp, Bundle> o1, Pair<InstalledApp, Bundle> o2) {
        return Double.compare(o2.second.getDouble("score"), o1.second.getDouble("score"));
    }
    /**
     * The label becomes the service name, the package becomes the service id, and the whole score
     * Bundle goes into the extras.
     */
    public static OpenAppSkill toOpenAppSkill(Pair<InstalledApp, Bundle> o) {
        new StringBuilder().append("in recommend:").append(o.first.label).append(", ").append(o.first.package_name).append("::").append(o.second);
        OpenAppSkill skill = new OpenAppSkill();
        skill.setServiceName(o.first.label);
        skill.setServiceId(o.first.package_name);
        skill.getExtras().putAll(o.second);
        return skill;
    }

    private List<OpenAppSkill> buildRecommendations() {

        List<Pair<InstalledApp, Bundle>> resultsTmp = new ArrayList<>();
        // One timestamp is taken for the whole pass, so every recency penalty is measured from the
        // same instant.
        long currentTimestamp = currentTime();
        Map<String, Bundle> currentTimePhaseBundles = usageStatsHelper.getUsageSince(currentTimestamp);
        Map<String, Bundle> totalTimePhaseBundles = usageStatsHelper.getUsageTotals();
        installedApps.getStoredApps().forEach(x -> scoreApp(currentTimePhaseBundles,
                currentTimestamp, totalTimePhaseBundles, resultsTmp, x));

        return resultsTmp.stream().sorted((o1, o2) -> compareByScore(o1, o2))
                .map(AppRecommender::toOpenAppSkill).collect(Collectors.toList());
    }

    public final long currentTime() {
        return new Date().getTime();
    }

    public CompletableFuture<List<OpenAppSkill>> getRecommendationsAsync() {
        // No executor is given, so this runs on the common fork-join pool.
        return CompletableFuture.supplyAsync(this::buildRecommendations);
    }

    public void onAccessibilityEvent(AccessibilityEvent ev) {
        // Only window state and content changes are used; system UI, the android package and
        // events without a package are ignored.
        if (ev.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
                ev.getEventType() != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            return;
        String currentEventPackage = ev.getPackageName() != null ? ev.getPackageName().toString() : null;
        if (currentEventPackage == null)
            return;
        if (currentEventPackage.equals("com.android.systemui"))
            return;
        if (currentEventPackage.equals("android"))
            return;

        long currentTimestamp = currentTime();
        if (eventStack.empty()) {
            int backFlag = 0;
            // A pending launch entry is consumed on push: the flag is 0 while its stored time is
            // not before now, and 1 otherwise.
            if (launchDeadlines.containsKey(currentEventPackage)) {
                backFlag = launchDeadlines.get(currentEventPackage) >= currentTimestamp ? 0 : 1;
                launchDeadlines.remove(currentEventPackage);
            }

            eventStack.push(new TimedEntry<>(currentEventPackage, currentTimestamp, backFlag));
        }else {
            // drop apps that were only shown briefly before this one
            while (!eventStack.empty() && currentTimestamp - eventStack.peek().getStart() < idleSwapWindow) {
                // A matching package stops the popping so it keeps its start time; with A at 0 s
                // and B at 10 s, an event for C at 10.5 s pops B and pushes C.
                if (eventStack.peek().getKey().equals(currentEventPackage))
                    break;
                eventStack.pop();
            }
            // An entry is pushed only if the top differs, so repeated events do not restart an
            // app's clock.
            if (eventStack.empty() || !eventStack.peek().getKey().equals(currentEventPackage)){
                int backFlag = 0;
                if (launchDeadlines.containsKey(currentEventPackage)) {
                    backFlag = launchDeadlines.get(currentEventPackage) >= currentTimestamp ? 0 : 1;
                    launchDeadlines.remove(currentEventPackage);
                }
                eventStack.push(new TimedEntry<>(currentEventPackage, currentTimestamp, backFlag));
            }
            // once the top app has stayed long enough, record the usage of the apps below it
            if (currentTimestamp - eventStack.peek().getStart() > idleSwapWindow) {
                // A freshly pushed top is 0 ms old, so the flush runs on a later event for the
                // same package. Each lower entry is recorded from its start to the start of the
                // entry above; with A at 0 s and B at 10 s, an event for B at 13 s records A for 0
                // to 10 s and leaves only B.
                TimedEntry<String, Long, Integer> tmpTopPackage = eventStack.pop();
                long popTime = tmpTopPackage.getStart();
                while(!eventStack.isEmpty()) {
                    usageStatsHelper.recordAppUsage(eventStack.peek().getKey(), eventStack.peek().getStart(), popTime, (int)eventStack.peek().getEnd(), "");
                    popTime = eventStack.pop().getStart();
                }
                eventStack.push(tmpTopPackage);
            }

        }

    }

    /**
     * Type-1 skills with category 9 must be MenuShortcutSkill for the cast; they are recorded as
     * zero-length usage of type 2, with the extras plus the package name as text. Type-11 skills
     * only store their launch time. A missing category reads as 0.
     */
    public void onSkillExecuted(AtomicService skill) {
        long currentTimestamp = currentTime();

        if (skill.getType() == 1 &&
                skill.getExtras().getInt("category") == 9) {
            Bundle bundle = new Bundle();
            bundle.putAll(skill.getExtras());
            bundle.putString("packageName", ((MenuShortcutSkill) skill).getPackageName());
            usageStatsHelper.recordAppUsage(skill.getServiceId(), currentTimestamp,
                    currentTimestamp, 2, bundle.toString());
        }
        else if (skill.getType() == 11) {
            launchDeadlines.put(skill.getServiceId(), currentTimestamp);
        }
    }
}
