/*
 * Turns the text of a request into scored in-app search candidates. search trims the text and runs
 * buildDirectives asynchronously. buildDirectives starts the online analysis, gathers the
 * app-search shortcut services whose packages are installed, then waits up to 5 seconds for the
 * online results. Each service either matches one of its aliases through a list of regular
 * expressions, which inserts two candidates, or falls back to a generic search phrase scored from
 * online confidence, package rank and local usage. Every candidate goes into the one
 * ResultCollector that is returned.
 */
package pcg.talkbackplus.directive;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.velsatro.db.model.InstalledApp;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.model.ServiceInfo2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.api.ApiClient;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.skill.AtomicService;
import app.skill.SkillFactory;

import app.service.ShortcutCatalog;
import app.service.InstalledAppService;

public class AppSearchAnalyzer extends DirectiveSource  {

    public final ShortcutCatalog appRepository;

    public final InstalledAppService directiveRepository;

    public final AppUsageReporter usageStatsHelper;
    /**
     * getPackageRank adds these values to 5000, so listed packages rank 5033 to 5050 and unlisted
     * ones 5000.
     */
    public static final HashMap<String, Integer> APP_RANK_SCORES = new HashMap<String, Integer>() {{
        put("com.tencent.mm", 50);
        put("com.ss.android.ugc.aweme", 49);
        put("com.baidu.searchbox", 48);
        put("com.taobao.taobao", 47);
        put("com.jingdong.app.mall", 46);
        put("com.xunmeng.pinduoduo", 45);
        put("com.ss.android.article.news", 44);
        put("com.sankuai.meituan", 43);
        put("com.autonavi.minimap", 42);
        put("com.eg.android.AlipayGphone", 41);
        put("tv.danmaku.bili", 40);
        put("com.sina.weibo", 39);
        put("com.kugou.android", 38);
        put("com.qiyi.video", 37);
        put("com.tencent.qqmusic", 36);
        put("com.baidu.BaiduMap", 35);
        put("com.netease.cloudmusic", 34);
        put("com.zhihu.android", 33);
    }};

    public AppSearchAnalyzer(Context context) {
        super(context, "local.search");
        this.appRepository = new ShortcutCatalog(context);
        this.directiveRepository = new InstalledAppService(context);
        this.usageStatsHelper = new AppUsageReporter(context);
    }

    private void logAppSearch(ServiceInfo2 serviceInfo2) {
        new StringBuilder().append("app search:").append(getServicePackage(serviceInfo2));
    }

    private ResultCollector buildDirectives(DirectiveRequest request, String text) {

        // Suffixes stripped from an alias before matching; each later position lowers the match
        // score by 10.
        List<String> endwords = Arrays.asList("", "极速版","火山版","国际版", "大字版", "概念版", "创作者版",
                "横屏版","经典版","爱看版");
        // online prediction
        CompletableFuture<Map<String, Pair<Integer, String>>> taskBartender = fetchOnlineAnalysis(request);

        // local prediction
        List<ServiceInfo2> appServices = getAppServices();
        appServices.forEach(x -> logAppSearch(x));// log it
        ResultCollector res = new ResultCollector(request);
        // Usage counts keyed by service id, used below to adjust fallback scores.
        Map<String, Bundle> app_use_count = usageStatsHelper.getUsageCounts();

        Map<String, Pair<Integer, String>> mapOnline = null;
        try {
            // The online request has been running while local services were gathered. A timeout or
            // failure leaves mapOnline null, which switches the fallback to the local package
            // rank.
            mapOnline = taskBartender.get(5000, TimeUnit.MILLISECONDS);
        }catch (Exception ignored) {
        }



        for (ServiceInfo2 serviceInfo2 : appServices) {
            boolean match = false;
            for (String alias : serviceInfo2.getAlias()) {
                for (int idx = 0; idx < endwords.size(); idx++) {
                    if (alias.endsWith(endwords.get(idx))) {
                        // the stripped name is carried over to the following suffix checks
                        alias = alias.replace(endwords.get(idx), "").toUpperCase();
                        String tmpName = alias;
                        // The score falls by 10 per suffix position and, in tryRegexMatch, by 1
                        // per pattern, so suffix 2 with pattern 1 gives 30000 - 20 - 1 = 29979.
                        int tscore = 30000 - idx * 10;
                        List<String> regex_list = new ArrayList<>();

                        regex_list.add("(?:打开|执行)?\\s*" + tmpName + "\\s*(?:搜索|搜一下|搜下|搜搜|搜(?!索))\\s*(\\S+)");
                        regex_list.add("(?:在|使用|用)?\\s*" + tmpName + "\\s*(?:里|里面|去)?\\s*(?:搜索|搜一下|搜下|搜搜|搜(?!索))\\s*(\\S+)");
                        // Input type 2 adds patterns with the search term before the app name, the
                        // name at the end of the text, and the name as transformed by
                        // PinyinMatcher.stripSeparators and toInitials.
                        if (request.getInputType() == 2) {
                            regex_list.add("\\s*(\\S+?)(?:用|在)?" + tmpName + "(?:里|里面|去)?\\s*(?:搜索|搜一下|搜下|搜搜|搜(?!索))");
                            regex_list.add("\\s*(\\S+)\\s*(?:搜索|搜一下|搜下|搜搜|搜(?!索))\\s*" + tmpName);
                            regex_list.add("^(?!\\s*打开\\s*" + tmpName + ")(.+)" + tmpName);
                            regex_list.add("\\s*(\\S+)\\s*" + PinyinMatcher.stripSeparators(tmpName));
                            regex_list.add("\\s*(\\S+)\\s*" +  PinyinMatcher.toInitials(tmpName));
                        }
                        for (int ddx = 0; ddx < regex_list.size(); ddx++) {
                            // The break only leaves this pattern loop. The remaining suffixes of
                            // the alias are still tried, and the alias loop ends once match is
                            // set.
                            if (tryRegexMatch(serviceInfo2, res, regex_list.get(ddx), text, tscore - ddx)) {
                                match = true;
                                break;
                            }

                        }

                    }
                }
                if (match)
                    break;
            }

            // Fallback for services with no alias match. A generic search phrase sets
            // search_content to the captured term and scores 7000, or 30000 for the service whose
            // key is -1; without such a phrase the whole text is used at 5000.
            if (!match) {
                String re = "(?:(?:(?:我要|我想|帮我|给我)?(?:搜索|搜一下|搜下|搜搜))|(?:帮我搜|我想搜|给我搜|我要搜))\\s*(\\S+)";
                String tmp_search_text = PinyinMatcher.matchGroup(re, text);
                int score = 5000;
                String appPackage = getServicePackage(serviceInfo2);
                if (tmp_search_text != null) {
                    serviceInfo2.getExtras().putString("search_content", tmp_search_text);
                    if (appPackage != null && appPackage.equals("-1"))  {
                        score = 30000;
                    }
                    else
                        score = 7000;
                }
                else {
                    serviceInfo2.getExtras().putString("search_content", text);
                    score = 5000;
                }
                // The skill is built before the online step, so an online search_content is
                // written into its extras rather than into serviceInfo2.
                AtomicService scanService = SkillFactory.getInstance().createSkillFromInfo(serviceInfo2);

                // Online confidence replaces the score only when it is higher. The package rank is
                // consulted only when the online map is null; a map that lacks this package leaves
                // the score unchanged.
                if (mapOnline != null) {
                    if (appPackage != null && mapOnline.containsKey(appPackage)) {
                        Pair<Integer, String> tmpPred = mapOnline.get(appPackage);
                        if (tmpPred != null && tmpPred.first > score) {
                            score = mapOnline.get(appPackage).first;
                            scanService.getExtras().putString("search_content", mapOnline.get(appPackage).second);
                        }
                    }
                }
                else if (getServiceScore(serviceInfo2) > score) {
                    score = getServiceScore(serviceInfo2);
                }
                AnalyzedService analyzedService = new AnalyzedService(scanService, score, getName());
                // Scores above 20000 are kept as they are. Others gain 10 per recorded use and
                // lose 1 per half hour since last use, lose 336 when never used, and never drop
                // below 4000; 5040 with 3 uses, last 2 hours ago, becomes 5040 + 30 - 4 = 5066.
                if (!analyzedService.isHighPriority()) {
                    // adjust by use count and by half-hours since the last use
                    if (app_use_count.containsKey(serviceInfo2.getServiceId())) {
                        Date currentDate = new Date();
                        long currentTimestamp = currentDate.getTime();
                        Bundle bundle = app_use_count.get(serviceInfo2.getServiceId());
                        score += (int)((long)10 * bundle.getLong("count") -
                                (int)((currentTimestamp - bundle.getLong("recentUseTime")) / (30 * 60 * 1000.)));

                    }
                    else {
                        score = score - 48*7;
                    }
                    if (score < 4000) score = 4000;
                    // Needed because score was changed after the AnalyzedService was built.
                    analyzedService.setScore(score);
                }
                new StringBuilder().append("service:").append(scanService.getServiceName())
                        .append(",").append(analyzedService.getScore());
                res.insertResult(analyzedService);
            }
        }
        return res;
    }

    /**
     * Returns true when the pattern captures. It then inserts the captured term at tscore and the
     * whole text at 10000 as a lower-ranked alternative.
     */
    public final boolean tryRegexMatch(ServiceInfo2 serviceInfo2,
                                  ResultCollector res,
                                  String pattern,
                                  String text, int tscore) {
        // Matching runs on the uppercased text to fit the uppercased alias, while the range is cut
        // from the original text so the term keeps its case.
        Pair<Integer, Integer> match_res = PinyinMatcher.matchGroupRange(pattern, text.toUpperCase());

        String tmp_search_text  = null;
        if (match_res != null) {
            tmp_search_text = text.substring(match_res.first, match_res.second);
        }
        if (tmp_search_text != null) {
            // A blank capture falls back to the full text.
            if (tmp_search_text.trim().length() ==  0)
                tmp_search_text = text;

            serviceInfo2.getExtras().putString("search_content", tmp_search_text);
            AtomicService scanService_tmp = SkillFactory.getInstance().createSkillFromInfo(serviceInfo2);
            AnalyzedService analyzedService_tmp = new AnalyzedService(scanService_tmp, tscore, getName());
            res.insertResult(analyzedService_tmp);


            scanService_tmp = SkillFactory.getInstance().createSkillFromInfo(serviceInfo2);

            scanService_tmp.getExtras().putString("search_content", text);
            analyzedService_tmp = new AnalyzedService(scanService_tmp, 10000, getName());
            res.insertResult(analyzedService_tmp);
            return true;
        }
        return false;

    }

    /**
     * Keeps only app-search shortcuts whose packages are all installed, plus those with a negative
     * service id.
     */
    public final List<ServiceInfo2> getAppServices() {
        Set<String> names = appRepository.getInstalledApps().stream()
                .map(AppSearchAnalyzer::packageNameOf)
                .collect(Collectors.toSet());

        return appRepository.getMenuShortcuts(names).stream()
                .filter(o -> isInstalledAppService(names, o))
                .collect(Collectors.toList());
    }

    public final int getServiceScore(ServiceInfo2 service) {
        // Service ids must parse as a long, or Long.parseLong throws NumberFormatException.
        // Negative-id services get 5051, one above the highest package rank.
        if (Long.parseLong(service.getServiceId()) < 0) {
            return 5051;
        }
        return service.getPackageNames().stream().findFirst()
                .map(AppSearchAnalyzer::getPackageRank)
                .orElse(5000);
    }

    /**
     * && binds tighter than ||, so a negative service id passes regardless of its package names.
     */
    public static boolean isInstalledAppService(Set<String> installedPackages, ServiceInfo2 service) {
        return service.getExtras().getInt("category", -1) == MenuShortcut.CATEGORY_APP_SEARCH
                && (service.getPackageNames() != null && installedPackages.containsAll(service.getPackageNames())
                || Long.parseLong(service.getServiceId()) < 0);
    }

    public static String packageNameOf(InstalledApp app) {
        return app.package_name;
    }

    public static Integer getPackageRank(String p) {
        return 5000 + APP_RANK_SCORES.getOrDefault(p, 0);
    }

    private void putServiceByKey(Map<String, ServiceInfo2> map, ServiceInfo2 service) {//把service的package名和service本身往新的map中存储
        map.put(getServicePackage(service), service);
    }

    /**
     * Key that links a service to the online results. It is null unless the type is 1 and the
     * category is 9 (a missing category reads as 1); it is the id itself for negative ids, and
     * otherwise the first package name.
     */
    public final String getServicePackage(ServiceInfo2 service) {
        if (service.getServiceType() != 1) {
            return null;
        }
        if (service.getExtras().getInt("category", 1) != 9) {
            return null;
        }
        if (Long.parseLong(service.getServiceId()) < 0){
            return service.getServiceId();
        }
        if (service.getPackageNames() == null) {
            return null;
        }
        return service.getPackageNames().stream().findFirst().orElse(null);
    }

    /**
     * Returns null for a missing response or body, which buildDirectives treats as no online data.
     * Only entries whose service_id matches a local service key are kept, as confidence plus an
     * optional search_content that defaults to empty. A parse error stops the loop and returns the
     * entries read so far.
     */
    private Map parseOnlineResults(Response res) {
        Map<String, ServiceInfo2> key2service = new HashMap<>();
        getAppServices().stream().forEach(x -> putServiceByKey(key2service, x));//把service的package名和service本身往新的map中存储
        if (res == null)
            return null;
        if (res.body() == null) return null;
        Map<String, Pair<Integer, String>> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(res.body().string());
            JSONArray analyzeArray = jsonObject.getJSONArray("analyze");
            for (int i = 0; i < analyzeArray.length(); i++) {
                JSONObject analyzeObject = analyzeArray.getJSONObject(i);
                if (key2service.containsKey(analyzeObject.getString("service_id"))) {
                    int confidence = analyzeObject.getInt("confidence");
                    String extras = "";
                    if (analyzeObject.has("extras")) {
                        JSONObject extrasObject = analyzeObject.getJSONObject("extras");
                        if (extrasObject.has("search_content")) {
                            extras = extrasObject.getString("search_content");
                        }
                    }
                    map.put(analyzeObject.getString("service_id"), new Pair<>(confidence, extras));
                    new StringBuilder().append("online res:").append(analyzeObject.getString("service_id")).append(",")
                            .append(confidence).append(",").append(extras);
                }
            }
        }
        catch (Exception e) {
        }
        return map;
    }

    @Override
    public CompletableFuture<ResultCollector> search(DirectiveRequest request) {
        String text = request.getText().trim();
        // The text is trimmed once here, before the work moves to the common fork-join pool.
        return CompletableFuture.supplyAsync(() -> this.buildDirectives(request, text));
    }

    public CompletableFuture<Map<String, Pair<Integer, String>>> fetchOnlineAnalysis(
            DirectiveRequest request) {
        request.getText();
        // Posts the request JSON to the configured tools URL with /appsearch appended; the
        // response is reduced to a map keyed by service key.
        return ApiClient.getInstance().post(new app.service.ConfigStore(ApiClient.getInstance().context).getAiToolsUrl() + "/appsearch", request.toJsonString(), null)
                .thenApply(x -> parseOnlineResults(x));
    }

}
