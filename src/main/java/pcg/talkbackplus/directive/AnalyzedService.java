/*
 * Pairs an AtomicService with an integer ranking score and the id of the analyzer that produced
 * it. Scores above 20000 count as high priority, and setScore returns the same object so a score
 * can be adjusted after construction.
 */
package pcg.talkbackplus.directive;

import app.skill.AtomicService;
import com.velsatro.db.model.MenuShortcut;

public class AnalyzedService {
    public int score = 0;

    public String analyzerId = "default";

    public AtomicService service;  // not nullable!

    public AnalyzedService(AtomicService service, int score, String analyzerId) {
        this.service = service;
        // Only the first analyzer to wrap a given service writes its id into the extras; later
        // wrappers change just the analyzerId field.
        if (!this.service.getExtras().containsKey("analyzer_id"))
            this.service.getExtras().putString("analyzer_id", analyzerId);
        this.score = score;
        this.analyzerId = analyzerId;
    }

    public AtomicService getService() {
        return service;
    }

    public int getScore() {
        return score;
    }

    public boolean isMenuShortcut() {
        return service.getType() == 1
                && service.getExtras().getInt("category", -1) == MenuShortcut.CATEGORY_APP_SEARCH;
    }

    public boolean isHighPriority() {
        return score > 20000;
    }

    public boolean isUrgent() {
        return score > 20000;
    }

    public AnalyzedService setScore(int newScore) {
        this.score = newScore;
        return this;
    }
}
