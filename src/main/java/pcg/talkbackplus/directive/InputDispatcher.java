/*
 * Fans each input change out to four directive sources and hands every completed ResultCollector
 * to a ResultMerger, whose listener receives the results. Searches start in list order, but their
 * futures complete independently, so collectors reach the merger in completion order, on whichever
 * thread completes each one. A failed future goes to logException and adds nothing.
 */
package pcg.talkbackplus.directive;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class InputDispatcher {
    public List<DirectiveSource> sources;
    public final Context context;
    public final ResultMerger resultDispatcher;

    public InputDispatcher(Context context) {
        this.context = context;
        resultDispatcher = new ResultMerger();

        initSources();
    }

    /**
     * Replaces the whole list, so calling it again rebuilds every source; list order is the order
     * in which searches start.
     */
    public void initSources() {
        sources = new ArrayList<>();

        sources.add(new LocalDirectiveProcessor(context));
        sources.add(new AppSearchAnalyzer(context));
        sources.add(new OnlineDirective(context));
        sources.add(new LocalAppDirective(context));
    }

    public void onInputChanged(DirectiveRequest input) {
        String text = "input change:" + input.getText();

        if (resultDispatcher == null) return;

        for (DirectiveSource s : sources) {
            CompletableFuture<ResultCollector> future = s.search(input);
            future.thenAccept(collector -> resultDispatcher.addResult(collector))
                    .exceptionally(ex -> logException(ex));
        }
    }

    public static Void logException(Throwable ex) {
        ex.getMessage();
        return null;
    }

    public void onInputStarted(DirectiveRequest input) {
        String text = "input start:" + input.getText();
    }


    /**
     * The listener is stored on the merger, so it takes effect for any collector added after this
     * call.
     */
    public void setResultCallback(ResultCallback listener) {
        if (resultDispatcher != null) {
            resultDispatcher.setListener(listener);
        }
    }

    public interface ResultCallback {
        void onResult(ResultCollector result);
    }
}
