/*
 * Merges result collectors from several directive sources into one running result for the newest
 * request and sends a de-duplicated copy to the listener after each merge. addResult runs under a
 * lock because sources may finish on different threads, and drops arrivals older than the request
 * being merged. setListener must be called before results arrive.
 */
package pcg.talkbackplus.directive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ResultMerger {
    /**
     * Replaced, not cleared, when a newer request arrives, so dedupeResult copies never see old
     * entries.
     */
    public ResultCollector mergedResult;

    public InputDispatcher.ResultCallback listener;

    public String sessionId = null;
    public long timestamp = 0;
    public final Lock lock = new ReentrantLock();

    /**
     * Keys a service by id and type and adds it only on first sight, so of two services with the
     * same key the earlier one in iteration order is kept.
     */
    public static void addIfNew(HashSet<String> tset, List<AnalyzedService> sets, AnalyzedService element) {
        String id = element.getService().getServiceId() + "-" + element.getService().getType();
        if (!tset.contains(id)) {
            sets.add(element);
        }
        tset.add(id);
    }

    public void addResult(ResultCollector result) {
        if (result == null) {
            return;
        }
        String sessId = result.getInput().getSession();
        long curTimestamp = result.getInput().getTimestamp();
        // diagnostic text, built but not emitted
        new StringBuilder().append("add result with sessionId").append(sessId).append(", timestamp").append(curTimestamp);
        new StringBuilder().append("current sessionId").append(sessionId).append(", current timestamp").append(timestamp);
        lock.lock();
        try {
            // A different session is accepted only if strictly newer: after session A at 100,
            // session B stamped 90 is dropped, while B at 120 starts a fresh merge.
            if (sessionId == null || !sessionId.equals(sessId)) {
                if (curTimestamp <= timestamp) {
                    return;
                }
                sessionId = sessId;
                mergedResult = new ResultCollector(result.getInput());
                timestamp = curTimestamp;
            }
            // Within one session an older timestamp is dropped, a newer one restarts the merge,
            // and an equal one adds to it, so two sources answering the same request at 100 land
            // in one result.
            if (curTimestamp < timestamp) {
                return;
            }
            if (curTimestamp > timestamp) {
                sessionId = sessId;
                mergedResult = new ResultCollector(result.getInput());
                timestamp = curTimestamp;
            }
            for (AnalyzedService service: result.getResults()) {
                mergedResult.insertResult(service);
            }
            for (IndexRange range: result.getSortedCandidates()) {
                mergedResult.addCandidate(range);
            }
            timestamp = curTimestamp;


            for (AnalyzedService s: mergedResult.getResults()) {
                new StringBuilder().append(s.getService().getServiceName()).append("-").append(s.getScore()).append(" type:").append(s.getService().getType()).append(",id:").append(s.getService().getServiceId()).append(", PARAMS:").append(s.getService().getExtras().toString());
            }


            new StringBuilder().append("MARKERS: ").append(mergedResult.getSortedCandidates().size());
            for (IndexRange range: mergedResult.getSortedCandidates()) {
                new StringBuilder().append("<").append(range.getStart()).append("-").append(range.getEnd()).append(">:").append(result.getInput().getText().substring(range.getStart(), range.getEnd()));
            }
            // The listener runs while the lock is held; any exception, including a null listener,
            // is printed and swallowed, and finally always releases the lock.
            listener.onResult(dedupeResult(mergedResult));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds the copy sent out, leaving mergedResult whole so later sources still add to it;
     * markers go into a fresh list.
     */
    public final ResultCollector dedupeResult(ResultCollector result) {
        ResultCollector dedupe = new ResultCollector(result.getInput());
        HashSet<String> tset = new HashSet<>();
        ArrayList<AnalyzedService> finals = new ArrayList<>();
        result.getResults().forEach(o -> ResultMerger.addIfNew(tset, finals, o));
        dedupe.withResults(finals);
        dedupe.candidates = new ArrayList<>(result.getSortedCandidates());
        return dedupe;
    }

    public void setListener(InputDispatcher.ResultCallback listener) {
        this.listener = listener;
    }
}
