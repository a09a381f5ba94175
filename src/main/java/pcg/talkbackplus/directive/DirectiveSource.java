/*
 * Base for a named directive provider: subclasses answer a DirectiveRequest asynchronously with a
 * future ResultCollector.
 */
package pcg.talkbackplus.directive;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

public abstract class DirectiveSource {
    public String name;
    public Context context;

    public DirectiveSource(Context ctx, String source) {
        context = ctx;
        name = source;
    }

    public abstract CompletableFuture<ResultCollector> search(DirectiveRequest input);

    public String getName() { return name; }
}
