package app.accessibility3;

import android.content.Context;

import java.io.IOException;

import app.util.LocalConfigManager;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The API client's auth interceptor: when the server answers 401 the stored token is no longer
 * valid, so it is dropped and the user counts as logged out until the next login.
 */
public class InitCallback implements Interceptor {
    public final Context context;

    public InitCallback(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 401 && LocalConfigManager.isInitialized()) {
            LocalConfigManager.remove("auth_token");
        }
        return response;
    }
}
