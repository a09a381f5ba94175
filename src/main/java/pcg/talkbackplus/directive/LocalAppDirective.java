/*
 * Scores every installed app against the request text and returns those above 4000 as open-app
 * services, plus markers where an app label occurs in the text. search normalises the text once,
 * then matchInstalledApps runs in a CompletableFuture on the default async pool. Each app keeps
 * the highest score from an exact-label rule, an initials rule and fuzzy pinyin or label matching.
 */
package pcg.talkbackplus.directive;

import android.content.Context;

import com.velsatro.db.model.InstalledApp;
import com.velsatro.model.ServiceInfo2;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.service.ShortcutCatalog;
import app.skill.AtomicService;
import app.skill.SkillFactory;

public class LocalAppDirective extends DirectiveSource {

    public ShortcutCatalog appProvider;

    public LocalAppDirective(Context context) {
        super(context, "local.openapp");
        appProvider = new ShortcutCatalog(context);
    }

    private ResultCollector matchInstalledApps(DirectiveRequest request, List<String> suffixes, String upperText, String text, String textInitials) {
        ResultCollector collector = new ResultCollector(request);
        for (InstalledApp app: appProvider.getInstalledApps()) {

            int prefixScore = 0;

            for (int i = 0; i < suffixes.size(); ++i) {
                // match exact
                if (
                        (upperText + suffixes.get(i)).equalsIgnoreCase(app.label) ||
                                (upperText + suffixes.get(i)).equalsIgnoreCase("打开" + app.label)
                ) {
                    // Earlier suffixes score higher, so when the text names a base app, that app
                    // (30600) outranks an installed variant whose label is the text plus the
                    // second suffix (30599).
                    prefixScore = 30600 - i;
                    break;
                }
            }

            int initialsScore = prefixScore;
            // The < 10000 guard keeps an exact suffix match from being lowered by the weaker
            // initials rule.
            if ((PinyinMatcher.toInitials(app.label).equals(upperText.trim().toUpperCase())
                    || PinyinMatcher.stripSeparators(app.label).equals(upperText.trim().toUpperCase()))
                    && initialsScore < 10000) {
                initialsScore = 10000;
            }

            // For input type 2 the fuzzy full-form and initials scores replace the current score
            // only when higher, so the best rule wins.
            if (request.getInputType() == 2) {
                int score = PinyinMatcher.matchScoreIgnoreCase(PinyinMatcher.stripSeparators(app.label), text, 10000, true, false);
                if (score > initialsScore) {
                    initialsScore = score;
                }
                // compare with initials
                score = PinyinMatcher.matchScoreIgnoreCase(PinyinMatcher.toInitials(app.label), textInitials, 8500, false, false);
                if (score > initialsScore) {
                    initialsScore = score;
                }
            }
            // match label
            if (request.getInputType() == 1) {
                int score = PinyinMatcher.matchScore(app.label, upperText);
                if (score > initialsScore) {
                    initialsScore = score;
                }

                score = PinyinMatcher.matchScore("打开" + app.label, upperText);
                if (score > initialsScore) {
                    initialsScore = score;
                }
            }
            // Runs for every app whatever its score, so a marker is recorded whenever the label
            // appears inside the text.
            addMarker(upperText, app.label, 30600, collector);
            // Same cut-off as OnlineDirective.parseResponse; type 11 with the package name as id
            // is the app form that source also checks against installed packages.
            if (initialsScore > 4000) {
                ServiceInfo2 serviceInfo = new ServiceInfo2()
                        .setServiceType(11)
                        .setServiceId(app.package_name)
                        .setServiceName(app.label);
                AtomicService atomicService = SkillFactory
                        .getInstance()
                        .createSkillFromInfo(serviceInfo);
                AnalyzedService service = new AnalyzedService(
                        atomicService, initialsScore, getName());
                collector.insertResult(service);
            }
        }
        return collector;
    }

    @Override
    public CompletableFuture<ResultCollector> search(DirectiveRequest request) {
        // Position i lowers an exact match to 30600 - i, so the empty suffix must stay first.
        List<String> suffixes = Arrays.asList("", "极速版", "火山版", "国际版", "大字版", "概念版", "创作者版", "横屏版", "经典版", "爱看版");
        String upperText = request.getText().toUpperCase().trim();
        String text = PinyinMatcher.stripSeparators(upperText);
        String textInitials = PinyinMatcher.toInitials(upperText);
        return CompletableFuture.supplyAsync(() ->
                matchInstalledApps(request, suffixes, upperText, text, textInitials)
        );
    }

    /**
     * Records the first case-insensitive occurrence of appName as an end-exclusive range; for text
     * OPEN QQ and label qq that is 5 to 7. Null input or no occurrence adds nothing.
     */
    public final void addMarker(String text, String appName, int offset, ResultCollector collector) {
        if (text == null || appName == null) {
            return;
        }
        text = text.toUpperCase();
        appName = appName.toUpperCase();
        int start = text.indexOf(appName);
        if (start < 0) {
            return;
        }
        int end = start + appName.length();
        IndexRange range = new IndexRange();
        range.setStart(start);
        range.setEnd(end);
        range.setAnchor(offset);
        collector.addCandidate(range);
    }
}
