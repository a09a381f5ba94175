/*
 * Holds one request's search output. Services are kept ranked by score, with the newer timestamp
 * first on ties. Text-range candidates are returned longest first with overlapping ranges removed.
 * withResults swaps in the caller's list as given.
 */
package pcg.talkbackplus.directive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ResultCollector {
    public DirectiveRequest input;

    public List<AnalyzedService> results;
    public List<IndexRange> candidates;

    public ResultCollector(DirectiveRequest input) {
        this.input = input;

        results = new ArrayList<>();
        candidates = new ArrayList<>();
    }

    /**
     * Adds elem only if it overlaps no range already in list; with input sorted longest first, a
     * longer range beats any shorter one it overlaps.
     */
    public static void addIfUnique(List<IndexRange> list, IndexRange elem) {
        boolean ok = true;
        for (int i = 0; i < list.size(); i++) {
            if (elem.overlaps(list.get(i))) {
                ok = false;
                break;
            }
        }
        if (ok) {
            list.add(elem);
        }
    }

    /**
     * Lower score bound shared by results and candidate anchors.
     */
    private static int MIN_ANCHOR_SCORE = 4000;

    /**
     * A candidate is kept only if its anchor is at least 20000; for example, 15000 passes the
     * first bound but is still dropped.
     */
    public void addCandidate(IndexRange r) {
        if (r.getAnchor() < MIN_ANCHOR_SCORE) return;

        if (r.getAnchor() < 20000) return;

        candidates.add(r);
    }

    /**
     * Inserts before the first entry it outranks, otherwise appends; for example, scores [9000,
     * 5000] plus a new 7000 become [9000, 7000, 5000].
     */
    public void insertResult(AnalyzedService service) {
        if (service.getScore() < MIN_ANCHOR_SCORE) return;

        boolean ok = false;
        for (int i = 0; i < results.size(); i++) {
            if (isHigherRanked(service, results.get(i))) {
                results.add(i, service);
                ok = true;
                break;
            }
        }

        if (!ok) {
            results.add(service);
        }

        // Trims from the tail toward 200 entries but stops at a tail entry that is a menu
        // shortcut, so the list can stay above 200.
        int maxResults = 200;
        while(results.size() > maxResults && !results.get(results.size() - 1).isMenuShortcut()){
            results.remove(results.size() - 1);
        }
    }

    /**
     * Higher score wins; on equal scores the "timestamp" extras are parsed as longs and the newer
     * one wins, and if either is missing or unparsable a counts as higher.
     */
    public final boolean isHigherRanked(AnalyzedService a, AnalyzedService b) {
        if (a.getScore() > b.getScore()) return true;
        if (a.getScore() < b.getScore()) return false;

        if (a.getScore() == b.getScore()) {
            try{
            long ai = Long.parseLong(a.getService().getStringExtra("timestamp", null));
            long bi = Long.parseLong(b.getService().getStringExtra("timestamp", null));
            return ai > bi;
            } catch (Exception e) {
                return true;
            }
        }

        return a.getScore() > b.getScore();
    }

    public DirectiveRequest getInput() { return input; }

    /**
     * Builds a new list; candidates itself stays in insertion order.
     */
    public List<IndexRange> getSortedCandidates() {
        List<IndexRange> copy = new ArrayList<>();

        candidates.stream()
                .sorted(Comparator.comparingInt(IndexRange::getLength).reversed())
                .forEach(e -> addIfUnique(copy, e));

        return copy;
    }

    public List<AnalyzedService> getResults() { return results; }

    /**
     * Returns the request's session, while getInputLabel returns its text.
     */
    public String getInputText(){
        return input.getSession();
    }

    public String getInputLabel() {
        return input.getText();
    }

    public ResultCollector withResults(List<AnalyzedService> values) {
        results = values;
        return this;
    }
}
