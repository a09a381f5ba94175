package router;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.Postcard;

/**
 * Resolves a route's postcard (destination class, extras) without starting it, for callers that
 * start the activity themselves to get a result back.
 */
public class RouteHelper {

    public static void complete(Postcard postcard) {
        Router.getInstance();
        LogisticsCenter.completion(postcard);
    }
}
