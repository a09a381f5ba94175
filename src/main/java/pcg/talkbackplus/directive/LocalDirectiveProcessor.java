/*
 * Matches request text against locally stored user directives and shortcuts, and scores each entry
 * with pinyin-aware matching. search uppercases the text once, precomputes its separator-stripped
 * and initials forms, and runs collectMatches with CompletableFuture.supplyAsync. Directives are
 * reduced to the best score per user_directive_key before insertion, while each qualifying
 * shortcut is inserted directly. For every name found literally in the text, an IndexRange
 * candidate anchored by the entry's base score is also recorded.
 */
package pcg.talkbackplus.directive;

import android.content.Context;

import com.velsatro.db.model.Directive;
import com.velsatro.model.ServiceInfo2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import app.skill.AtomicService;
import app.skill.SkillFactory;

import app.service.ShortcutCatalog;

public class LocalDirectiveProcessor extends DirectiveSource {
    /**
     * The field initializer runs after DirectiveSource's constructor, so the inherited context is
     * already set here.
     */
    public ShortcutCatalog directiveStore = new ShortcutCatalog(context);

    private ResultCollector collectMatches(String text,
            DirectiveRequest request,
            String squashedInput,
            String initialsInput,
            ResultCollector collector) {
        List<Directive> directives = directiveStore.getAllDirectives();
        Map<String, AnalyzedService> candidates = new HashMap<>();
        String pattern;

        // Base score: a type 7 directive with neither process_id nor favor_market_id gets 31100,
        // any other gets 31000. Both are above the shortcut bases of 30500 to 30900.
        for (Directive directive : directives) {
            int score;
            if (directive.getServiceType() == 7
                    && directive.getExtras().getLong("process_id", 0L) == 0L
                    && directive.getExtras().getLong("favor_market_id", 0L) == 0L) {
                score = 31100;
            } else {
                score = 31000;
            }

            int bestScore = PinyinMatcher.matchScoreIgnoreCase(
                    directive.directive,
                    text,
                    score,
                    true,
                    true);
            // Input of 打开 (open) or 执行 (execute), optional whitespace, then the name raises the
            // score to the full base.
            pattern = "(打开|执行)\\s*" + directive.directive;
            if (PinyinMatcher.matchesPattern(pattern, text)) {
                bestScore = score;
            }

            // For input type 2, the separator-stripped form (base 10000) and the initials form
            // (base 8500) are also compared. Each can only raise bestScore.
            if (request.getInputType() == 2) {
                String normalizedPinyin = PinyinMatcher.stripSeparators(directive.directive);
                int squashedScore = PinyinMatcher.matchScoreIgnoreCase(
                        normalizedPinyin,
                        squashedInput,
                        10000,
                        true,
                        true);
                if (squashedScore > bestScore) {
                    bestScore = squashedScore;
                }

                int initialsScore = PinyinMatcher.matchScoreIgnoreCase(
                        PinyinMatcher.toInitials(directive.directive),
                        initialsInput,
                        8500,
                        false,
                        false);
                if (initialsScore > bestScore) {
                    bestScore = initialsScore;
                }
            }

            if (request.getInputType() == 1) {
                int originalScore = PinyinMatcher.matchScore(directive.directive, text);
                if (originalScore > bestScore) {
                    bestScore = originalScore;
                }
            }

            // Recorded whatever the score, so substring candidates are independent of the 4000
            // threshold.
            addSubstringMatch(text, directive.directive, score, collector);
            // Keeps the highest score per key. Example: two directives with the same key scoring
            // 5000 and 9000 keep 9000; a third at 3000 falls below the threshold.
            if (bestScore > 4000
                    && (!candidates.containsKey(directive.user_directive_key)
                            || candidates.get(directive.user_directive_key).getScore() < bestScore)) {
                AtomicService service = SkillFactory.getInstance().createDirectiveSkill(directive);
                candidates.put(directive.user_directive_key,
                        new AnalyzedService(service, bestScore, getName()));
            }
        }

        // Insertion waits until the loop ends, so each key yields at most one result.
        candidates.forEach((key, value) -> collector.insertResult(value));

        List<ServiceInfo2> shortcuts = directiveStore.getAllShortcuts();
        for (ServiceInfo2 shortcut : shortcuts) {
            int score;
            // Type 7 with a positive favor_market_id gets 30800, otherwise 30900 (a missing id
            // reads as -1). Type 13 gets 30800, type 1 in category 9 is skipped, and everything
            // else gets 30500.
            if (shortcut.getServiceType() == 7) {
                long marketId = shortcut.getExtras().getLong("favor_market_id", -1L);
                score = marketId > 0L ? 30800 : 30900;
            } else if (shortcut.getServiceType() == 13) {
                score = 30800;
            } else if (shortcut.getServiceType() == 1
                    && shortcut.getExtras().getInt("category") == 9) {
                continue;
            } else {
                score = 30500;
            }

            int bestScore = PinyinMatcher.matchScoreIgnoreCase(
                    shortcut.getServiceName(),
                    text,
                    score,
                    true,
                    true);
            pattern = "(打开|执行)\\s*" + shortcut.getServiceName();
            if (PinyinMatcher.matchesPattern(pattern, text)) {
                bestScore = score;
            }

            if (request.getInputType() == 2) {
                int squashedScore = PinyinMatcher.matchScoreIgnoreCase(
                        PinyinMatcher.stripSeparators(shortcut.getServiceName()),
                        squashedInput,
                        10000,
                        true,
                        true);
                if (squashedScore > bestScore) {
                    bestScore = squashedScore;
                }

                int initialsScore = PinyinMatcher.matchScoreIgnoreCase(
                        PinyinMatcher.toInitials(shortcut.getServiceName()),
                        initialsInput,
                        8500,
                        false,
                        false);
                if (initialsScore > bestScore) {
                    bestScore = initialsScore;
                }
            }

            if (request.getInputType() == 1) {
                int originalScore = PinyinMatcher.matchScore(shortcut.getServiceName(), text);
                if (originalScore > bestScore) {
                    bestScore = originalScore;
                }
            }

            addSubstringMatch(text, shortcut.getServiceName(), score, collector);
            // Shortcuts are not de-duplicated; each one above 4000 becomes its own result.
            if (bestScore > 4000) {
                AtomicService service = SkillFactory.getInstance().createSkillFromInfo(shortcut);
                collector.insertResult(new AnalyzedService(service, bestScore, getName()));
            }
        }

        return collector;
    }

    public LocalDirectiveProcessor(Context context) {
        super(context, "local.process");
    }

    @Override
    public CompletableFuture<ResultCollector> search(DirectiveRequest request) {
        String text = request.getText().toUpperCase();
        String squashedInput = PinyinMatcher.stripSeparators(text);
        String initialsInput = PinyinMatcher.toInitials(text);
        ResultCollector collector = new ResultCollector(request);
        return CompletableFuture.supplyAsync(
                () -> collectMatches(text, request, squashedInput, initialsInput, collector));
    }

    /**
     * Records only the first case-insensitive occurrence, with an exclusive end. Example: keyword
     * "相机" in "打开相机" gives start 2, end 4. Null text or keyword adds nothing.
     */
    public final void addSubstringMatch(String text, String keyword, int score,
            ResultCollector collector) {
        if (text == null || keyword == null) {
            return;
        }
        String upperText = text.toUpperCase();
        String upperKeyword = keyword.toUpperCase();
        int index = upperText.indexOf(upperKeyword);
        if (index < 0) {
            return;
        }
        IndexRange range = new IndexRange();
        range.setStart(index);
        range.setEnd(index + upperKeyword.length());
        range.setAnchor(score);
        collector.addCandidate(range);
    }
}
