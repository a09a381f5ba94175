/*
 * Wraps the app's server endpoints as asynchronous calls on one shared client. Each public method
 * builds a path with query text or a JSON body and hands it to the inherited get, post, put or
 * multipart helpers. It then maps the resulting Response through a private parse step with
 * thenApply, and most of those steps cast what parseBody returns to the type named by a Gson
 * TypeToken or class. The login parsers and logout share the auth token, kept in memory through
 * setToken and in storage under auth_token. The download helpers stream bodies to files, and the
 * APK path also reports progress and checks the signature.
 */
package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.util.Size;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velsatro.db.model.ClipboardRule;
import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.KeyUrlPair;
import com.velsatro.db.model.MatchAction;
import com.velsatro.db.model.MenuShortcutAlias;
import com.velsatro.model.AccessibilityResult;
import com.velsatro.model.ActPrompt;
import com.velsatro.model.ApiResponse;
import com.velsatro.model.ApiResponse2;
import com.velsatro.model.AppInfoHolder;
import com.velsatro.model.BasListResult;
import com.velsatro.model.CalendarInfo;
import com.velsatro.model.CategoryInfo;
import com.velsatro.model.DeviceInfo;
import com.velsatro.model.DisplayCodeInfoBuilder;
import com.velsatro.model.FileDescriptor;
import com.velsatro.model.FlowItem;
import com.velsatro.model.InstructionDto;
import com.velsatro.model.ListResponse;
import com.velsatro.model.LocalAppInfo;
import com.velsatro.model.HomeContent;
import com.velsatro.model.AppUsageStat;
import com.velsatro.model.MessageTipBean;
import com.velsatro.model.PageResult;
import com.velsatro.model.PanelConfig;
import com.velsatro.model.PayQueryResult;
import com.velsatro.model.ChatMessage;
import com.velsatro.model.ResourceVersion;
import com.velsatro.model.RobotInfoImp;
import com.velsatro.model.RobotProfile;
import com.velsatro.model.RpaTemplate;
import com.velsatro.model.ServiceDirective;
import com.velsatro.model.FileUploadResult;
import com.velsatro.model.ShortcutInfo2;
import com.velsatro.model.SocialConfig;
import com.velsatro.model.UserInfo;
import com.velsatro.model.WechatPayOrder;
import com.velsatro.model.preference.SkillLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared instance, the throttle time for scanner token checks and the Context used for
 * config lookups and download directories. The endpoint methods otherwise keep no state of their
 * own beyond the token reached through the inherited getToken and setToken.
 */
public class ApiClient extends BaseApiClient {

    /**
     * Set only by initialize, so getInstance returns null until the first initialize call. A later
     * initialize replaces it with a new client.
     */
    public static ApiClient instance;
    /**
     * Becomes true at the end of initialize, after both the client and LocalConfigManager are
     * ready; nothing in this class resets it.
     */
    public static boolean initialized;
    /**
     * Wall-clock milliseconds of the last scanner token check that was actually sent.
     * checkScannerToken compares against it to skip calls less than one second apart.
     */
    public long lastCheckTokenTime;
    public String sessionId = "";
    /**
     * Used to build ConfigStore in the social calls and to find the app's external files directory
     * in downloadTo.
     */
    public Context context;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Order matters: the client is created first, LocalConfigManager is initialized only if it was
     * not already, and the flag is set last. That way isInitialized reports true only once both
     * are in place. Calling it again builds a fresh client and replaces the shared instance.
     */
    public static void initialize(Context context, String baseUrl, Interceptor authInterceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(5L, TimeUnit.SECONDS);
        instance = new ApiClient(context, baseUrl, authInterceptor, builder);
        if (!LocalConfigManager.isInitialized()) {
            LocalConfigManager.init(context);
        }
        initialized = true;
    }

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * The base URL and interceptor go to the base class; the context is kept here for later file
     * and config lookups.
     */
    public ApiClient(Context context, String baseUrl, Interceptor interceptor, OkHttpClient.Builder builder) {
        super(baseUrl, interceptor);
        this.context = context;
    }

    /**
     * Callback for long downloads with no-op defaults, so callers override only what they need.
     * downloadApkFile calls reset once before the request, and downloadApk calls onProgress with a
     * whole-number percentage after each chunk it writes.
     */
    public abstract static class ProgressCallback<T, E> {
        public void reset() {
        }

        public void onProgress(T result) {
        }
    }

    /**
     * Each of these token subclasses lets Gson read the full generic type, such as List<Object>,
     * at runtime despite erasure. The parse methods pass getType of a new instance to parseBody.
     */
    private static class ObjectListToken extends TypeToken<List<Object>> {
    }

    private static class StringResultToken2 extends TypeToken<ApiResponse<String>> {
    }

    private static class DistributeListToken extends TypeToken<List<Distribute>> {
    }

    private static class RobotListToken extends TypeToken<BasListResult<RobotInfoImp>> {
    }

    private static class BlockCategoryListToken extends TypeToken<List<LocalAppInfo>> {
    }

    private static class RobotResultToken extends TypeToken<ApiResponse<RobotInfoImp>> {
    }

    private static class ClipboardListToken extends TypeToken<List<ClipboardRule>> {
    }

    private static class QrcodeListToken extends TypeToken<List<ShortcutInfo2>> {
    }

    private static class MatchActionListToken extends TypeToken<List<MatchAction>> {
    }

    private static class MenuAliasListToken extends TypeToken<List<MenuShortcutAlias>> {
    }

    private static class ProcessListToken2 extends TypeToken<ListResponse<RpaTemplate>> {
    }

    private static class ProcessListToken3 extends TypeToken<ListResponse<RpaTemplate>> {
    }

    private static class ProcessListToken extends TypeToken<ListResponse<RpaTemplate>> {
    }

    private static class RobotListToken2 extends TypeToken<BasListResult<RobotInfoImp>> {
    }

    private static class RobotResultToken2 extends TypeToken<ApiResponse<RobotInfoImp>> {
    }

    private static class StringListToken extends TypeToken<List<String>> {
    }

    private static class CategoryListToken extends TypeToken<BasListResult<CategoryInfo>> {
    }

    private static class InstructionListToken extends TypeToken<ApiResponse<List<InstructionDto>>> {
    }

    private static class ObjectResultToken extends TypeToken<ApiResponse<Object>> {
    }

    private static class ObjectResultToken2 extends TypeToken<ApiResponse<Object>> {
    }

    private static class ObjectResultToken3 extends TypeToken<ApiResponse<Object>> {
    }

    private static class RecommendResultToken2 extends TypeToken<ApiResponse<List<ChatMessage>>> {
    }

    private static class RecommendResultToken extends TypeToken<ApiResponse<List<ChatMessage>>> {
    }

    private static class RecommendResultToken3 extends TypeToken<ApiResponse<List<ChatMessage>>> {
    }

    private static class ObjectResultToken4 extends TypeToken<ApiResponse<Object>> {
    }

    private static class ObjectResultToken5 extends TypeToken<ApiResponse<Object>> {
    }

    private static class JsonObjectResultToken extends TypeToken<ApiResponse<List<JsonObject>>> {
    }

    private static class InstructionUrlResultToken extends TypeToken<ApiResponse<List<KeyUrlPair>>> {
    }

    private static class BooleanResultToken extends TypeToken<ApiResponse<Boolean>> {
    }

    private static class StringResultToken extends TypeToken<ApiResponse<String>> {
    }

    private static class PromptResultToken extends TypeToken<ApiResponse<List<ActPrompt>>> {
    }

    private ApiResponse<String> parseStringResult(Response response) {
        return (ApiResponse<String>) parseBody(response, new StringResultToken().getType());
    }

    private List<ClipboardRule> parseClipboardRules(Response response) {
        return (List<ClipboardRule>) parseBody(response, new ClipboardListToken().getType());
    }

    /**
     * Resolves to the parsed rule list. No exceptionally stage is attached, so a failed request
     * leaves the returned future failed.
     */
    public CompletableFuture<List<ClipboardRule>> fetchClipboardRules() {
        return get("/tplus/clipboard")
                .thenApply(this::parseClipboardRules);
    }

    /**
     * The phone is appended without URL encoding, so it must already be safe inside a query, for
     * example digits only.
     */
    public CompletableFuture<ApiResponse2> fetchBindCheckNo(String phone) {
        return get("/tplus/get-check-no/bind?phone=" + phone)
                .thenApply(this::parseBindCheckNo);
    }

    private ApiResponse2 parseBindCheckNo(Response response) {
        return (ApiResponse2) parseBody(response, ApiResponse2.class);
    }

    /**
     * Unlike login, this path goes through parseLoginResult, which stores whatever token comes
     * back without checking the response code.
     */
    public CompletableFuture<ApiResponse2> loginPhone(String phone, String checkno, String did) {
        return get("/tplus/login?phone=" + phone + "&checkno=" + checkno + "&did=" + did)
                .thenApply(this::parseLoginResult);
    }

    public CompletableFuture<ApiResponse2> fetchScannerCheckNo(String phone) {
        return get("/tplus/get-check-no/scanner?phone=" + phone)
                .thenApply(this::parseScannerCheckNo);
    }

    private ApiResponse2 parseScannerCheckNo(Response response) {
        return (ApiResponse2) parseBody(response, ApiResponse2.class);
    }

    /**
     * All five values go into the query as raw text. loginWithToken then saves the token only for
     * a code-200 reply with a non-empty token.
     */
    public CompletableFuture<ApiResponse2> login(
            String phone, String checkno, String wechat, String wechatCheckno, String did) {
        return get("/tplus/login?phone=" + phone + "&checkno=" + checkno + "&wechat=" + wechat
                + "&wechat-checkno=" + wechatCheckno + "&did=" + did)
                .thenApply(this::loginWithToken);
    }

    private List<ShortcutInfo2> parseQrcodes(Response response) {
        return (List<ShortcutInfo2>) parseBody(response, new QrcodeListToken().getType());
    }

    public CompletableFuture<List<ShortcutInfo2>> fetchQrcodes() {
        return get("/tplus/qrcode")
                .thenApply(this::parseQrcodes);
    }

    private List<Distribute> parseDistributes(Response response) {
        return (List<Distribute>) parseBody(response, new DistributeListToken().getType());
    }

    public CompletableFuture<List<Distribute>> fetchDistributes() {
        return get("/tplus/distribute")
                .thenApply(this::parseDistributes);
    }

    /**
     * Fills a template's derived fields from its JSON text fields, and only when the screen size
     * text is non-empty. For example, {"width":1080,"height":2400} becomes Size(1080, 2400), and
     * the open-app JSON supplies the package name. An empty screen size text leaves the package
     * name unset even when app info is present. A size object without width or height makes get
     * return null and getAsInt throw.
     */
    public static RpaTemplate enrichProcessInfo(Gson gson, RpaTemplate p) {
        if (!TextUtils.isEmpty(p.getScreenSizeText())) {
            JsonObject sizeObj = gson.fromJson(p.getScreenSizeText(), JsonObject.class);
            if (sizeObj != null) {
                p.setScreenSize(new Size(sizeObj.get("width").getAsInt(), sizeObj.get("height").getAsInt()));
            }

            AppInfoHolder appHolder = gson.fromJson(p.getOpenAppInfo(), AppInfoHolder.class);
            if (appHolder != null) {
                p.setPackageName(appHolder.getPackageName());
            }
        }
        return p;
    }

    /**
     * Same steps as enrichProcessInfo; this is the variant used by parsePagedProcesses2.
     */
    public static RpaTemplate enrichProcessInfo2(Gson gson, RpaTemplate p) {
        if (!TextUtils.isEmpty(p.getScreenSizeText())) {
            JsonObject sizeObj = gson.fromJson(p.getScreenSizeText(), JsonObject.class);
            if (sizeObj != null) {
                p.setScreenSize(new Size(sizeObj.get("width").getAsInt(), sizeObj.get("height").getAsInt()));
            }

            AppInfoHolder appHolder = gson.fromJson(p.getOpenAppInfo(), AppInfoHolder.class);
            if (appHolder != null) {
                p.setPackageName(appHolder.getPackageName());
            }
        }
        return p;
    }

    /**
     * Same steps as enrichProcessInfo; this is the variant used by parsePagedProcesses3.
     */
    public static RpaTemplate enrichProcessInfo3(Gson gson, RpaTemplate p) {
        if (!TextUtils.isEmpty(p.getScreenSizeText())) {
            JsonObject sizeObj = gson.fromJson(p.getScreenSizeText(), JsonObject.class);
            if (sizeObj != null) {
                p.setScreenSize(new Size(sizeObj.get("width").getAsInt(), sizeObj.get("height").getAsInt()));
            }

            AppInfoHolder appHolder = gson.fromJson(p.getOpenAppInfo(), AppInfoHolder.class);
            if (appHolder != null) {
                p.setPackageName(appHolder.getPackageName());
            }
        }
        return p;
    }

    /**
     * Parses one page of templates and returns it wrapped with the same request object, so the
     * caller reads the server's total through request.total.
     */
    private PageResult<FlowItem> parsePagedProcesses(PageResult.PageRequest request, Response response) {
        ListResponse<RpaTemplate> pageResult =
                (ListResponse<RpaTemplate>) parseBody(response, new ProcessListToken().getType());
        // Written into the request created by the fetch method, not into the caller's PageRequest,
        // which is only read for limit and offset.
        request.total = pageResult.getTotal();
        List<RpaTemplate> results;
        // A missing data array gives a PageResult holding a null list rather than an empty one, so
        // consumers must check for null. One Gson instance serves every item on the page.
        if (pageResult.getData() != null) {
            Gson gson = new Gson();
            results = pageResult.getData().stream()
                    .map(item -> enrichProcessInfo(gson, item))
                    .collect(Collectors.toList());
        } else {
            results = null;
        }
        // The response is closed once the page is built; the returned PageResult keeps no
        // reference to it.
        response.close();
        return new PageResult(results, request);
    }

    private PageResult<FlowItem> parsePagedProcesses2(
            PageResult.PageRequest request, Response response) {
        ListResponse<RpaTemplate> pageResult =
                (ListResponse<RpaTemplate>) parseBody(response, new ProcessListToken2().getType());
        request.total = pageResult.getTotal();
        List<RpaTemplate> results;
        if (pageResult.getData() != null) {
            Gson gson = new Gson();
            results = pageResult.getData().stream()
                    .map(item -> enrichProcessInfo2(gson, item))
                    .collect(Collectors.toList());
        } else {
            results = null;
        }
        response.close();
        return new PageResult(results, request);
    }

    private PageResult<FlowItem> parsePagedProcesses3(
            PageResult.PageRequest request, Response response) {
        ListResponse<RpaTemplate> pageResult =
                (ListResponse<RpaTemplate>) parseBody(response, new ProcessListToken3().getType());
        request.total = pageResult.getTotal();
        List<RpaTemplate> results;
        if (pageResult.getData() != null) {
            Gson gson = new Gson();
            results = pageResult.getData().stream()
                    .map(item -> enrichProcessInfo3(gson, item))
                    .collect(Collectors.toList());
        } else {
            results = null;
        }
        response.close();
        return new PageResult(results, request);
    }

    /**
     * Joins the pairs as key=value with & between them, percent-encoding only the values through
     * Uri.encode; keys go in as they are. For example, [("name","a b"),("uid","7")] gives
     * name=a%20b&uid=7. A null or empty list yields an empty string, so a path ending in ? still
     * stays usable.
     */
    public final String buildQuery(List<Pair<String, String>> list) {
        if (list != null && list.size() != 0) {
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < list.size(); index++) {
                if (index != 0) {
                    builder.append("&");
                }
                Pair<String, String> pair = list.get(index);
                builder.append(pair.first);
                builder.append("=");
                builder.append(Uri.encode(pair.second));
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Builds the market search URL in a fixed order: name when query is non-empty, the paging
     * pairs, order_by when given, uid when positive, then is_public as 1 or 0. With a stored token
     * the login list endpoint is used, otherwise the anonymous one. For example, query x, uid 5
     * and public true with a token give
     * /market/get-process-login-list?name=x&<paging>&uid=5&is_public=1.
     */
    public CompletableFuture<PageResult<FlowItem>>  fetchProcessList(
            String query, PageResult.PageRequest pageRequest, String orderBy, long uid, boolean is_public) {
        // This fresh request copies only limit and offset. A null pageRequest therefore falls back
        // to PageRequest's own defaults, and the server total later lands on this copy.
        PageResult.PageRequest targetRequest = new PageResult.PageRequest();
        if (pageRequest != null) {
            targetRequest.limit = pageRequest.limit;
            targetRequest.offset = pageRequest.offset;
        }
        List<Pair<String, String>> params = new ArrayList<>();
        if (!TextUtils.isEmpty(query)) {
            params.add(new Pair<>("name", query));
        }
        params.addAll(targetRequest.toQueryParams());
        if (!TextUtils.isEmpty(orderBy)) {
            params.add(new Pair<>("order_by", orderBy));
        }
        // A uid of zero or less means no owner filter, and the parameter is left out entirely.
        if(uid > 0){
            params.add(new Pair<>("uid", ""+uid));
        }
        if(is_public){
            params.add(new Pair<>("is_public", "1"));
        }else{
            params.add(new Pair<>("is_public", "0"));
        }
        StringBuilder url = new StringBuilder();
        // The token is read while the URL is built, so a token set afterwards does not change
        // which endpoint this request uses.
        if(TextUtils.isEmpty(getToken())){
            url.append("/market/get-process-list?");
        }else{
            url.append("/market/get-process-login-list?");
        }
        url.append(buildQuery(params));
        return get(url.toString())
                .thenApply(r -> parsePagedProcesses2(targetRequest, r));

    }

    /**
     * Builds the URL the same way as fetchProcessList, but always sends process_id first instead
     * of a name filter.
     */
    public CompletableFuture<PageResult<FlowItem>>  fetchProcessList2(
            long processId,
            PageResult.PageRequest pageRequest, String orderBy, long uid, boolean is_public) {
        PageResult.PageRequest targetRequest = new PageResult.PageRequest();
        if (pageRequest != null) {
            targetRequest.limit = pageRequest.limit;
            targetRequest.offset = pageRequest.offset;
        }
        List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("process_id", ""+processId));

        params.addAll(targetRequest.toQueryParams());
        if (!TextUtils.isEmpty(orderBy)) {
            params.add(new Pair<>("order_by", orderBy));
        }
        if(uid > 0){
            params.add(new Pair<>("uid", ""+uid));
        }
        if(is_public){
            params.add(new Pair<>("is_public", "1"));
        }else{
            params.add(new Pair<>("is_public", "0"));
        }
        StringBuilder url = new StringBuilder();
        if(TextUtils.isEmpty(getToken())){
            url.append("/market/get-process-list?");
        }else{
            url.append("/market/get-process-login-list?");
        }
        url.append(buildQuery(params));
        return get(url.toString())
                .thenApply(r -> parsePagedProcesses3(targetRequest, r));

    }

    /**
     * The collect list takes only paging and ordering. It sends no uid or is_public and uses the
     * same endpoint whether or not a token is held.
     */
    public CompletableFuture<PageResult<FlowItem>> fetchCollectList(
            PageResult.PageRequest pageRequest, String orderBy
    ) {
        PageResult.PageRequest targetRequest = new PageResult.PageRequest();
        if (pageRequest != null) {
            targetRequest.limit = pageRequest.limit;
            targetRequest.offset = pageRequest.offset;
        }
        List<Pair<String, String>> params = new ArrayList<>();
        params.addAll(targetRequest.toQueryParams());
        if (!TextUtils.isEmpty(orderBy)) {
            params.add(new Pair<>("order_by", orderBy));
        }

        String query = "/market/get-collect-list?" + buildQuery(params);
        return get(query)
                .thenApply(r -> parsePagedProcesses(targetRequest, r));
    }

    /**
     * Uses the same endpoint as fetchProcessDetail, but enriches the result with screen size and
     * package name, while fetchProcessDetail returns the template exactly as parsed.
     */
    public CompletableFuture<RpaTemplate> fetchProcessInfo(
            long processId) {
        return get("/market/get-process-info?process-id=" + processId)
                .thenApply(this::parseProcessInfo);
    }

    public CompletableFuture<RpaTemplate> fetchProcessDetail(long processId) {
        return get("/market/get-process-info?process-id=" + processId)
                .thenApply(this::parseProcessInfoPlain);
    }

    /**
     * Reads the template through the request-info endpoint and returns it without enrichment.
     */
    public CompletableFuture<RpaTemplate> fetchRequestInfo(
            long processId) {
        return get("/market/get-request-info?process-id=" + processId)
                .thenApply(this::parseRequestInfo);
    }

    /**
     * Uses the without-login path, then enriches the result the same way fetchProcessInfo does.
     */
    public CompletableFuture<RpaTemplate> fetchPublicProcessInfo(long processId) {
        return get("/market/get-process-info/without-login?process-id=" + processId)
                .thenApply(this::parsePublicProcessInfo);
    }

    private RpaTemplate parseProcessInfoPlain(Response response) {
        return (RpaTemplate) parseBody(response, RpaTemplate.class);
    }

    private RpaTemplate parseRequestInfo(Response response) {
        return (RpaTemplate) parseBody(response, RpaTemplate.class);
    }

    private RpaTemplate parsePublicProcessInfo(Response response) {
        return parseProcessInfoResponse(response);
    }

    /**
     * Runs the enrichment steps inline for a single template with its own Gson, and closes the
     * response only after enrichment has finished.
     */
    public final RpaTemplate parseProcessInfoResponse(Response response) {
        RpaTemplate p = (RpaTemplate) parseBody(response, RpaTemplate.class);
        if (!TextUtils.isEmpty(p.getScreenSizeText())) {
            Gson gson = new Gson();
            JsonObject sizeObj = gson.fromJson(p.getScreenSizeText(), JsonObject.class);
            if (sizeObj != null) {
                p.setScreenSize(new Size(sizeObj.get("width").getAsInt(), sizeObj.get("height").getAsInt()));
            }
            AppInfoHolder appHolder = gson.fromJson(p.getOpenAppInfo(), AppInfoHolder.class);
            if (appHolder != null) {
                p.setPackageName(appHolder.getPackageName());
            }
        }
        response.close();
        return p;
    }

    public CompletableFuture<UserInfo> fetchAccount() {
        return get("/tplus/account")
                .thenApply(this::parseAccountInfo);
    }

    private UserInfo parseAccountInfo(Response response) {
        return (UserInfo) parseBody(response, UserInfo.class);
    }

    /**
     * Builds a JSON body with the stored login_id (an empty string when none is stored), name,
     * info and sex. If building fails, the stack trace is printed and an empty body is sent.
     */
    public CompletableFuture<UserInfo> updateAccount(String name, int sex, String info) {
        String data = "";
        JSONObject js = new JSONObject();
        try {
            js.put("login_id", LocalConfigManager.getString("login_id", ""));
            js.put("name", name);
            js.put("info", info);
            js.put("sex", sex);
            data = js.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return put("/tplus/account", data, null)
                .thenApply(this::parseAccountUpdate);
    }

    private UserInfo parseAccountUpdate(Response response) {
        return (UserInfo) parseBody(response, UserInfo.class);
    }

    /**
     * Works entirely on the device: it removes the stored token, clears the in-memory one and
     * returns an already completed future. No request is made.
     */
    public CompletableFuture<Void> logout() {
        CompletableFuture<Void>  result = new CompletableFuture<>();
        LocalConfigManager.remove("auth_token");
        setToken(null);
        result.complete(null);
        return result;
    }

    /**
     * Only orderId reaches the path; for example, orderId A1 requests /pay/0.1/order/A1.
     */
    public CompletableFuture<PayQueryResult> fetchOrder(int type, String orderId) {
        return get("/pay/0.1/order/" + orderId)
                .thenApply(this::parseOrderQuery);
    }

    private PayQueryResult parseOrderQuery(Response response) {
        return (PayQueryResult) parseBody(response, PayQueryResult.class);
    }

    /**
     * The process id and both version numbers go into the query. The body is decoded to a Bitmap,
     * or to null when decoding fails.
     */
    public CompletableFuture<Bitmap> fetchProcessIcon(long id, int fileVersion, int msgVersion) {
        return get("/market/get-process-icon?process_id=" + id
                + "&file_version=" + fileVersion + "&msg_version=" + msgVersion)
                .thenApply(r -> decodeBitmap(r));
    }

    /**
     * Try-with-resources closes the body and its stream once decoding ends. Any exception,
     * including a null body, yields null, and BitmapFactory also returns null for bytes it cannot
     * decode.
     */
    public static Bitmap decodeBitmap(Response response) {
        try (ResponseBody body = response.body(); InputStream stream = body.byteStream()) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hits the same endpoint as fetchProcessData. This variant writes to down_file<processId> in
     * the app's external data directory, replacing any earlier file with that name.
     */
    public CompletableFuture<File> fetchProcessFile(long processId) {
        return get("/market/get-process-data?process_id=" + processId)
                .thenApply(r -> downloadFileById(processId, r));
    }

    /**
     * Writes into the targetFile supplied by the caller rather than a file chosen here.
     */
    public CompletableFuture<File> fetchProcessData(long processId, File targetFile) {
        return get("/market/get-process-data?process_id=" + processId)
                .thenApply(r -> downloadToFileById(processId, targetFile, r));
    }

    private RpaTemplate parseProcessInfo(Response response) {
        return parseProcessInfoResponse(response);
    }

    /**
     * Builds an app entry carrying only its name. The local version stays unset until the
     * installed app is found.
     */
    public static LocalAppInfo toSupportedApp(String name) {
        LocalAppInfo app = new LocalAppInfo();
        app.setName(name);
        return app;
    }

    /**
     * The server sends a bare list of names, and each name becomes a LocalAppInfo with only its
     * name set.
     */
    private List<LocalAppInfo> parseSupportedApps(Response response) {
        List<String> names = (List<String>) parseBody(response, new StringListToken().getType());
        return names.stream().map(name -> toSupportedApp(name))
                .collect(Collectors.toList());
    }

    public CompletableFuture<List<LocalAppInfo>> fetchSupportedApps() {
        return get("/tplus/supported")
                .thenApply(this::parseSupportedApps);
    }

    /**
     * Appends one query clause per app, with the name and local version inside quotes and no URL
     * encoding, and always ends with &. For example, name Maps with version 3 gives
     * query=[app~name:=:'Maps'],[ver:=:'3']&.
     */
    public static void appendAppQuery(StringBuffer buffer, LocalAppInfo app) {
        buffer.append("query=[app~name:=:'" + app.getName() + "'],[ver:=:'" + app.getLocalVer() + "']&");
    }

    /**
     * Each app adds its own query parameter, so the same key repeats. An empty list sends
     * /tplus/annot? with nothing after it.
     */
    public CompletableFuture<HomeContent> fetchAnnotations(List<LocalAppInfo> apps) {
        StringBuffer buffer = new StringBuffer();
        apps.forEach(app -> appendAppQuery(buffer, app));
        return get("/tplus/annot?" + buffer)
                .thenApply(this::parseAnnotations);
    }

    private HomeContent parseAnnotations(Response response) {
        return (HomeContent) parseBody(response, HomeContent.class);
    }

    private ApiResponse<List<ActPrompt>> parseTemplates(Response response) {
        return (ApiResponse<List<ActPrompt>>) parseBody(response, new PromptResultToken().getType());
    }

    public CompletableFuture<ApiResponse<List<ActPrompt>>> fetchTemplates() {
        return get("/gpt/ai_assistant/v1/prompt/template")
                .thenApply(this::parseTemplates);
    }

    private List<LocalAppInfo> parseBlockCategories(Response response) {
        return (List<LocalAppInfo>) parseBody(response, new BlockCategoryListToken().getType());
    }

    private List<MatchAction> parseMatchActions(Response response) {
        return (List<MatchAction>) parseBody(response, new MatchActionListToken().getType());
    }

    private List<MenuShortcutAlias> parseMenuAliases(Response response) {
        return (List<MenuShortcutAlias>) parseBody(response, new MenuAliasListToken().getType());
    }

    private List<Object> parseBbList(Response response) {
        return (List<Object>) parseBody(response, new ObjectListToken().getType());
    }

    /**
     * MessageFormat places the fixed version number at {0} and the device cid from DeviceUtils at
     * {1}.
     */
    public CompletableFuture<List<Object>> fetchBbList() {
        return get(MessageFormat.format("/tplus/bb?version={0}&&cid={1}", Integer.valueOf(97), DeviceUtils.getCid()))
                .thenApply(this::parseBbList);
    }

    /**
     * Marks a parsed RobotInfoImp as type 1 before returning. Data of another RobotProfile type,
     * or no data at all, is returned untouched.
     */
    private ApiResponse<RobotProfile> parseRobotInfo(Response response) {
        ApiResponse<RobotProfile> result =
                (ApiResponse<RobotProfile>) parseBody(response, new RobotResultToken().getType());
        if (result.getData() != null) {
            RobotProfile info = result.getData();
            if (info instanceof RobotInfoImp) {
                ((RobotInfoImp) info).setType(1);
            }
        }
        return result;
    }

    private ApiResponse<List<ChatMessage>> parseRecommendList(Response response) {
        return (ApiResponse<List<ChatMessage>>) parseBody(response, new RecommendResultToken().getType());
    }

    private ApiResponse<List<ChatMessage>> parseRecommendList2(Response response) {
        return (ApiResponse<List<ChatMessage>>) parseBody(response, new RecommendResultToken2().getType());
    }

    private ApiResponse<List<ChatMessage>> parseRecommendList3(Response response) {
        return (ApiResponse<List<ChatMessage>>) parseBody(response, new RecommendResultToken3().getType());
    }

    /**
     * The three recommend fetches differ only in the type value 1, 2 or 3 and in the token class
     * each parser uses.
     */
    public CompletableFuture<ApiResponse<List<ChatMessage>>> fetchRecommendList() {
        return get("/web/v1/recommend/get_list?type=1")
                .thenApply(this::parseRecommendList);
    }

    public CompletableFuture<ApiResponse<List<ChatMessage>>> fetchRecommendList2() {
        return get("/web/v1/recommend/get_list?type=2")
                .thenApply(this::parseRecommendList2);
    }

    public CompletableFuture<ApiResponse<List<ChatMessage>>> fetchRecommendList3() {
        return get("/web/v1/recommend/get_list?type=3")
                .thenApply(this::parseRecommendList3);
    }

    private ApiResponse<List<KeyUrlPair>> parseInstructionUrls(Response response) {
        return (ApiResponse<List<KeyUrlPair>>) parseBody(response, new InstructionUrlResultToken().getType());
    }

    private ApiResponse<RobotProfile> parseRobotInfo2(Response response) {
        ApiResponse<RobotProfile> result =
                (ApiResponse<RobotProfile>) parseBody(response, new RobotResultToken2().getType());
        if (result.getData() != null) {
            RobotProfile info = result.getData();
            if (info instanceof RobotInfoImp) {
                ((RobotInfoImp) info).setType(1);
            }
        }
        return result;
    }

    private ApiResponse<List<JsonObject>> parseExecuteCount(Response response) {
        return (ApiResponse<List<JsonObject>>) parseBody(response, new JsonObjectResultToken().getType());
    }

    /**
     * Type 2 tags entries from the personal list. markRobot's type 1 is used for the full list and
     * for the single-item lookups.
     */
    public static void markPersonalRobot(RobotProfile info) {
        if (info instanceof RobotInfoImp) {
            ((RobotInfoImp) info).setType(2);
        }
    }

    public static void markRobot(RobotProfile info) {
        if (info instanceof RobotInfoImp) {
            ((RobotInfoImp) info).setType(1);
        }
    }

    /**
     * Tags every RobotInfoImp in the personal list as type 2; a null data list is left as it is.
     */
    private BasListResult<RobotProfile> parseRobotList(Response response) {
        BasListResult<RobotProfile> result =
                (BasListResult<RobotProfile>) parseBody(response, new RobotListToken().getType());
        if (result.getData() != null) {
            result.getData().forEach(info -> markPersonalRobot(info));
        }
        return result;
    }

    /**
     * Tags every RobotInfoImp in the full list as type 1; a null data list is skipped.
     */
    private BasListResult<RobotProfile> parseRobotList2(Response response) {
        BasListResult<RobotProfile> result =
                (BasListResult<RobotProfile>) parseBody(response, new RobotListToken2().getType());
        if (result.getData() != null) {
            result.getData().forEach(info -> markRobot(info));
        }
        return result;
    }

    private ApiResponse<List<InstructionDto>> parseInstructionList(Response response) {
        return (ApiResponse<List<InstructionDto>>) parseBody(response, new InstructionListToken().getType());
    }

    private ApiResponse<Object> parseInstructionResult(Response response) {
        return (ApiResponse<Object>) parseBody(response, new ObjectResultToken2().getType());
    }

    /**
     * Returns its own future, completed with the response's success flag, or with false when the
     * request fails. Callers therefore never see an exceptional completion coming from the
     * request.
     */
    public CompletableFuture<Boolean> updateProcessStatus2(long processId, int status) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Map<String, Object> params = new HashMap<>();
        params.put("process_id", processId);
        params.put("status", status);
        post("/market/update-process-status", new Gson().toJson(params), null)
                .thenApply((r) -> {
                    result.complete(r.isSuccessful());
                    return r.isSuccessful();
                }).exceptionally(
                (t) -> {
                    result.complete(false);
                    return false;
                }
        );
        return result;
    }

    /**
     * Runs only when a uid is stored locally. The fetched text goes to logValue, whose body is
     * empty, so the request itself is the whole effect.
     */
    public void syncSkillCount(int type, String serviceId) {
        if (!TextUtils.isEmpty(LocalConfigManager.getString("uid", "")))
        fetchSkillCount(type, serviceId).thenAccept(s -> {
            logValue(s);
        });
    }

    public static void logValue(String s) {
    }

    /**
     * Sends public_type to the same endpoint that updateProcessStatus2 uses for status. The
     * returned future is the post chain itself, so a failed request shows up as an exceptional
     * completion rather than false.
     */
    public CompletableFuture<Boolean> updateProcessStatus(long processId, int publicType) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Map<String, Object> params = new HashMap<>();
        params.put("process_id", processId);
        params.put("public_type", publicType);
        return post("/market/update-process-status", new Gson().toJson(params), null)
                .thenApply((r) -> {
                    result.complete(r.isSuccessful());
                    return r.isSuccessful();
                });
    }

    /**
     * Maps the HTTP status to true or false, and turns any failure along the chain into false.
     */
    public CompletableFuture<Boolean> cancelCollection(long processId){
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Map<String, Object> params = new HashMap<>();
        params.put("process_id", processId);
        return post("/market/cancel-collection-process", new Gson().toJson(params), null)
                .thenApply(Response::isSuccessful)
                .exceptionally(
                        (t) -> {
                            return false;
                        }
                );
    }

    /**
     * Same mapping as cancelCollection, against the collection endpoint.
     */
    public CompletableFuture<Boolean> collectProcess(long processId){
        Map<String, Object> params = new HashMap<>();
        params.put("process_id", processId);
        return post("/market/collection-process", new Gson().toJson(params), null)
                .thenApply(Response::isSuccessful)
                .exceptionally(
                        (t) -> {
                            return false;
                        }
                );
    }

    /**
     * text, change and type are always sent. id, the request time and the whole CalendarInfo under
     * algo are added only when bhv is given, and acc only when acc is given. Gson serializes the
     * CalendarInfo objects as nested JSON, and the reply is ignored.
     */
    public CompletableFuture<Void> uploadSchedule(int type,
                                                  int change, String text,  CalendarInfo bhv, CalendarInfo acc) {
        Gson gson = new Gson();
        Map<String, Object> param = new ArrayMap<>();
        param.put("text", text);
        if (bhv != null) {
            param.put("id", bhv.getUuid());
            param.put("time", bhv.getRequestTime());
            param.put("algo", bhv);
        }
        if (acc != null) {
            param.put("acc", acc);
        }
        param.put("change", change);
        param.put("type", type);
        return post("/tplus/schedule_upload", gson.toJson(param), null)
                .thenApply(ApiClient::discardResponse);
    }

    /**
     * Sends the fixed type 1 with the text, id and time. Unlike uploadSchedule, it has no change
     * field and no nested objects.
     */
    public CompletableFuture<Void> uploadScheduleSimple(String text, String canonicalId, long time) {
        Gson gson = new Gson();
        Map<String, Object> param = new ArrayMap<>();
        param.put("text", text);
        param.put("id", canonicalId);
        param.put("time", time);
        param.put("type", 1);
        return post("/tplus/schedule_upload", gson.toJson(param), null)
                .thenApply(ApiClient::discardSimpleResponse);
    }

    /**
     * Maps any response to null so the chain resolves to Void; the response is neither read nor
     * closed here.
     */
    public static Void discardResponse(Response response) {
        return null;
    }

    public static Void discardSimpleResponse(Response response) {
        return null;
    }

    /**
     * The body holds product_id and pay_way. A JSONException while building it makes the method
     * return an already completed null future without sending anything.
     */
    public CompletableFuture<WechatPayOrder> createOrder(int commId, int payWay) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("product_id", commId);
            jo.put("pay_way", payWay);
            return post("/pay/0.1",jo.toString(), null)
                    .thenApply(this::parsePayOrder);
        } catch (JSONException e) {
            return CompletableFuture.completedFuture(null);
        }
    }

    private WechatPayOrder parsePayOrder(Response response) {
        return (WechatPayOrder) parseBody(response, WechatPayOrder.class);
    }

    public CompletableFuture<ApiResponse<String>> fetchChatRecord() {
        return get("/gpt/chat_record/get")
                .thenApply(this::parseStringResult);
    }

    public CompletableFuture<File> fetchFile(String url, File targetFile) {
        return get(url)
                .thenApply(r -> downloadToFile(targetFile, r));
    }

    public CompletableFuture<ApiResponse> report(String data) {
        return post("/gpt/report", data, null)
                .thenApply(this::parseReport);
    }

    private ApiResponse parseReport(Response response) {
        return (ApiResponse) parseBody(response, ApiResponse.class);
    }

    public CompletableFuture<PanelConfig> fetchSkillDialog(int version) {
        return get("/tplus/skill_dialog?version=" + version)
                .thenApply(this::parseSkillDialog);
    }

    private PanelConfig parseSkillDialog(Response response) {
        return (PanelConfig) parseBody(response, PanelConfig.class);
    }

    /**
     * Completes true as soon as any response arrives, whatever its status. If the request fails,
     * the returned future completes with false.
     */
    public CompletableFuture<Boolean> createApp(String name, String info, String icon) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("uuid", name);
        params.put("icon_name", name);
        params.put("info", info);
        params.put("icon", icon);
        post("/app/0.1", new Gson().toJson(params), null)
                .thenApply((r) -> {
                    r.close();
                    result.complete(true);
                    return true;
                }).exceptionally(
                (t) -> {
                    result.complete(false);
                    return false;
                }
        );
        return result;
    }

    public CompletableFuture<Boolean> deleteProcess(long processId){
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Map<String, Object> params = new HashMap<>();
        params.put("process_id", processId);
        post("/market/delete-process", new Gson().toJson(params), null)
                .thenApply((r) -> {
                    result.complete(r.isSuccessful());
                    return r.isSuccessful();
                }).exceptionally(
                (t) -> {
                    result.complete(false);
                    return false;
                }
        );
        return result;
    }

    public CompletableFuture<List<MatchAction>> fetchMatchActions() {
        return get("/tplus/match_action")
                .thenApply(this::parseMatchActions);
    }

    public CompletableFuture<List<LocalAppInfo>> fetchBlockCategories() {
        return get("/tplus/app-block-category")
                .thenApply(this::parseBlockCategories);
    }

    public CompletableFuture<List<MenuShortcutAlias>> fetchQrcodeAlias() {
        return get("/tplus/qrcode_alias")
                .thenApply(this::parseMenuAliases);
    }

    public CompletableFuture<ResourceVersion> fetchVersionInfo() {
        return get("/tplus/apk/ver-info?type=3")
                .thenApply(this::parseVersionInfo);
    }

    private ResourceVersion parseVersionInfo(Response response) {
        return (ResourceVersion) parseBody(response, ResourceVersion.class);
    }

    /**
     * The content is percent-encoded with Uri.encode before it enters the query, so spaces and
     * symbols arrive intact.
     */
    public CompletableFuture<ApiResponse> checkSensi(String content) {
        return get("/gpt/chat/sensi_check?content=" + Uri.encode(content))
                .thenApply(this::parseSensiCheck);
    }

    private ApiResponse parseSensiCheck(Response response) {
        return (ApiResponse) parseBody(response, ApiResponse.class);
    }

    public CompletableFuture<ApiResponse> addPersonal(String params) {
        return post("/gpt/ai_assistant/v1/personal/add_one", params, null)
                .thenApply(this::parseAddPersonal);
    }

    private ApiResponse parseAddPersonal(Response response) {
        return (ApiResponse) parseBody(response, ApiResponse.class);
    }

    public CompletableFuture<ApiResponse> updatePersonal(String params) {
        return post("/gpt/ai_assistant/v1/personal/update_one", params, null)
                .thenApply(this::parseUpdatePersonal);
    }

    private ApiResponse parseUpdatePersonal(Response response) {
        return (ApiResponse) parseBody(response, ApiResponse.class);
    }

    /**
     * Declared as a raw ApiResponse, although the parse step reads a string-valued envelope.
     */
    public CompletableFuture<ApiResponse> deletePersonal(String id) {
        return get("/gpt/ai_assistant/v1/personal/delete_one?id=" + id)
                .thenApply(this::parseDeletePersonal);
    }

    private ApiResponse<String> parseDeletePersonal(Response response) {
        return (ApiResponse<String>) parseBody(response, new StringResultToken2().getType());
    }

    /**
     * The result is completed by checkCompatible or cancelled by the timer on the main looper,
     * whichever runs first. If the request fails, the thenAccept stage never runs and the timer
     * cancels the future, so callers see a CancellationException rather than false.
     */
    public CompletableFuture<Boolean> checkAccessibility(DeviceInfo info) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // Bound to the main looper so the timeout can be posted here and later removed by
        // checkCompatible, which may run on another thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Gives up on the check when no answer comes within a second
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                result.cancel(true);
            }
        };
        // After 1000 ms, cancel(true) runs unless checkCompatible has removed it; cancelling a
        // future that is already completed has no effect.
        handler.postDelayed(runnable, 1000L);
        get("/tplus/prompt/check-accessibility?brand=" + info.getBrand() + "&os="+info.getOsName()+" "+info.getOsVersion())
                .thenAccept(r -> checkCompatible(handler, runnable, result, r));
        return result;
    }

    /**
     * Gson serializes the whole directive as the body. Delete, update and add differ only in path
     * and in the token class used to parse the reply.
     */
    public CompletableFuture<ApiResponse<Object>> deleteInstruction(ServiceDirective instructionDto) {
        Gson gson = new Gson();
        return post("/instruction/v1/delete_one", gson.toJson(instructionDto), null)
                .thenApply(this::parseDeleteInstruction);
    }

    public CompletableFuture<ApiResponse<Object>> updateInstruction(ServiceDirective instructionDto) {
        Gson gson = new Gson();
        return post("/instruction/v1/update_one", gson.toJson(instructionDto), null)
                .thenApply(this::parseInstructionResult);
    }

    public CompletableFuture<ApiResponse<Object>> addInstruction(ServiceDirective instructionDto) {
        Gson gson = new Gson();
        return post("/instruction/v1/add_one", gson.toJson(instructionDto), null)
                .thenApply(this::parseAddInstruction);
    }

    /**
     * The fixed lan and app values, screen size, brand, OS name and version, visit and
     * acc_exception all go into the query unencoded. The prompt is sent as the request body.
     */
    public CompletableFuture<AccessibilityResult> enableAccessibilityOcr(String prompt, DeviceInfo info,
                                                          boolean visit,
                                                          int width, int height,
                                                          boolean acc_exception) {
        return post("/tplus/prompt/enable-accessibility/ocr?lan=cn&app=拍拍助手&width=" + width + "&height="
                        + height + "&brand=" + info.getBrand() + "&os=" +
                        info.getOsName()+" "+info.getOsVersion() +  "&visit=" + visit + "&acc_exception=" + acc_exception,
                prompt, null)
                .thenApply(this::parseAccessibilityResult);
    }

    private AccessibilityResult parseAccessibilityResult(Response response) {
        return (AccessibilityResult) parseBody(response, AccessibilityResult.class);
    }

    public CompletableFuture<ApiResponse<Object>> reportInstruction(String instruction, String name, String phone,
                                                                    int source) {
        Gson gson = new Gson();
        Map<String, Object> param = new ArrayMap<>();
        param.put("instruction", instruction);
        param.put("phone", phone);
        param.put("name", name);
        param.put("source", source);
        return post("/instruction/report/v1/add_one", gson.toJson(param), null)
                .thenApply(this::parseExecuteReport);
    }

    public CompletableFuture<ApiResponse<Object>> reportExecute(int type) {
        Gson gson = new Gson();
        JsonObject jo = new JsonObject();
        jo.addProperty("type", type);
        return post("/instruction/execute-report", gson.toJson(jo), null)
                .thenApply(this::parseExecuteResult);
    }

    /**
     * Uses getWithHeaders with no extra headers instead of get, and the reply is read as a list of
     * raw JsonObjects.
     */
    public CompletableFuture<ApiResponse<List<JsonObject>>> fetchExecuteCount() {
        return getWithHeaders("/instruction/execute-count", null)
                .thenApply(this::parseExecuteCount);
    }

    public CompletableFuture<ApiResponse<List<KeyUrlPair>>> fetchInstructionUrls() {
        return getWithHeaders("/instruction/v1/url_list", null)
                .thenApply(this::parseInstructionUrls);
    }

    public CompletableFuture<ApiResponse<List<InstructionDto>>> fetchInstructionList() {
        return get("/instruction/v1/get_list")
                .thenApply(this::parseInstructionList);
    }

    public CompletableFuture<BasListResult<RobotProfile>> fetchPersonalList() {
        return get("/gpt/ai_assistant/v1/personal/get_list")
                .thenApply(this::parseRobotList);
    }

    /**
     * Looks up a personal item by id; parseRobotInfo tags the result as type 1.
     */
    public CompletableFuture<ApiResponse<RobotProfile>> fetchAssistantById(long id) {
        return get("/gpt/ai_assistant/v1/personal/get_one?id="+id)
                .thenApply(this::parseRobotInfo);
    }

    /**
     * Looks up an item by id on the non-personal path; parseRobotInfo2 tags it as type 1.
     */
    public CompletableFuture<ApiResponse<RobotProfile>> fetchAssistantDetail(long instruction) {
        return get("/gpt/ai_assistant/v1/get_one?id="+instruction)
                .thenApply(this::parseRobotInfo2);
    }

    /**
     * Requests page 1 with a page size of 10000. Only that page is returned, and every
     * RobotInfoImp in it is tagged as type 1.
     */
    public CompletableFuture<BasListResult<RobotProfile>> fetchPersonalAll() {
        return get("/gpt/ai_assistant/v1/get_list?num="+ 1 + "&size="+10000)
                .thenApply(this::parseRobotList2);
    }

    public CompletableFuture<BasListResult<CategoryInfo>> fetchCategoryList() {
        return get("/gpt/ai_assistant/category/v1/get_list")
                .thenApply(this::parseCategoryList);
    }

    private BasListResult<CategoryInfo> parseCategoryList(Response response) {
        return (BasListResult<CategoryInfo>) parseBody(response, new CategoryListToken().getType());
    }

    /**
     * Sends the file as a multipart part named file and reads the reply as a plain ApiResponse.
     */
    public CompletableFuture<ApiResponse<String>> uploadPortrait(File file) {
        Map<String, Object> param = new HashMap<>();
        param.put("file", file);
        return postMultipart("/gpt/ai_assistant/v1/personal/portrait/upload", param, null)
                .thenApply(this::parseUploadResult);
    }

    /**
     * The stream is closed by try-with-resources and the response in finally, on success and
     * failure alike. Any exception, such as a null body, gives null.
     */
    public static Bitmap decodeImage(Response response) {
        Bitmap bitmap;
        try {
            try (InputStream inputStream = response.body().byteStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            return null;
        } finally {
            response.close();
        }
        return bitmap;
    }

    public CompletableFuture<Bitmap> fetchPortrait(String name) {
        return get("/web/ai_assistant/portrait/v1/get?file_uuid=" + name)
                .thenApply(r -> decodeImage(r));
    }

    /**
     * Removes the timeout first so the timer cannot cancel the future while the body is parsed.
     * The result is the compatible field read as a boolean. A missing field, a non-JSON body or
     * any other exception gives false, and if the timer already cancelled the future, complete has
     * no effect.
     */
    private void checkCompatible(Handler handler, Runnable runnable, CompletableFuture<Boolean> result, Response resp) {
        try {
            handler.removeCallbacks(runnable);
            JsonObject db = (JsonObject) parseBody(resp, JsonObject.class);
            result.complete(db.get("compatible").getAsBoolean());
        } catch (Exception e) {
            result.complete(false);
        }
    }

    private ApiResponse<Object> parseAddInstruction(Response response) {
        return (ApiResponse<Object>) parseBody(response, new ObjectResultToken().getType());
    }

    private ApiResponse<Object> parseDeleteInstruction(Response response) {
        return (ApiResponse<Object>) parseBody(response, new ObjectResultToken3().getType());
    }

    private ApiResponse<Object> parseExecuteResult(Response response) {
        return (ApiResponse<Object>) parseBody(response, new ObjectResultToken5().getType());
    }

    private ApiResponse<Object> parseExecuteReport(Response response) {
        return (ApiResponse<Object>) parseBody(response, new ObjectResultToken4().getType());
    }

    private ApiResponse parseUploadResult(Response response) {
        return (ApiResponse) parseBody(response, ApiResponse.class);
    }

    /**
     * Reads uuid from the JSON body and caches it under default_uuid, so later fetchDefaultUuid
     * calls skip the network. On any failure it returns null and caches nothing.
     */
    private String parseUuid(Response response) {
        try {
            String result = ((JsonObject) parseBody(response, JsonObject.class)).get("uuid").getAsString();
            LocalConfigManager.putString("default_uuid", result);
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An empty cached value counts as absent, so the server is asked again.
     */
    public CompletableFuture<String> fetchDefaultUuid() {
        String uuid = LocalConfigManager.getString("default_uuid", null);
        if (!TextUtils.isEmpty(uuid)) {
            return CompletableFuture.completedFuture(uuid);
        }
        return get("/tplus/register/uuid")
                .thenApply(this::parseUuid);
    }

    private ApiResponse<Boolean> parseSwitch(Response response) {
        return (ApiResponse<Boolean>) parseBody(response, new BooleanResultToken().getType());
    }

    public CompletableFuture<ApiResponse<Boolean>> fetchSwitch() {
        return get("/gpt/switch/get")
                .thenApply(this::parseSwitch);
    }

    /**
     * Saves the token in memory and in storage only when the code is 200 and the token is
     * non-empty; otherwise the current token stays as it was.
     */
    private ApiResponse2 loginWithToken(Response response) {
        ApiResponse2 result = (ApiResponse2) parseBody(response, ApiResponse2.class);
        if (result.getCode() == 200 && !TextUtils.isEmpty(result.getToken())) {
            setToken(result.getToken());
            LocalConfigManager.putString("auth_token", result.getToken());
        }
        return result;
    }

    /**
     * Like loginWithToken but ignores the code: any non-empty token is saved.
     */
    private ApiResponse2 loginWithWx(Response response) {
        ApiResponse2 result = (ApiResponse2) parseBody(response, ApiResponse2.class);
        if (!TextUtils.isEmpty(result.getToken())) {
            setToken(result.getToken());
            LocalConfigManager.putString("auth_token", result.getToken());
        }
        return result;
    }

    /**
     * Passes the returned token to setToken and to storage without checking the code or whether
     * the token is empty.
     */
    private ApiResponse2 parseLoginResult(Response response) {
        ApiResponse2 accountInfo = (ApiResponse2) parseBody(response, ApiResponse2.class);
        setToken(accountInfo.getToken());
        LocalConfigManager.putString("auth_token", accountInfo.getToken());
        return accountInfo;
    }

    /**
     * A status outside 200..299 yields null without reading the body.
     */
    private ApiResponse2 parseLogsResult(Response response) {
        if (response.isSuccessful()) {
            return (ApiResponse2) parseBody(response, ApiResponse2.class);
        }
        return null;
    }

    public CompletableFuture<ApiResponse> fetchChatCount() {
        return get("/gpt/chat_count/get")
                .thenApply(this::parseChatCount);
    }

    private ApiResponse parseChatCount(Response response) {
        return (ApiResponse) parseBody(response, ApiResponse.class);
    }

    public CompletableFuture<Long> fetchPushSwitch() {
        return get("/tplus/push_control_switch")
                .thenApply(this::parsePushSwitch);
    }

    /**
     * The timestamp is taken before the request is sent, so the time recorded on the result is the
     * send time, not the reply time.
     */
    public CompletableFuture<CalendarInfo> extractSchedule(String text, String cid) {
        long t = System.currentTimeMillis();
        JsonObject jo = new JsonObject();
        jo.addProperty("id", cid);
        jo.addProperty("text", text);
        return post("/tplus/schedule_extraction", jo.toString(), null)
                .thenApply(r -> parseCalendarInfo(t, r));
    }

    /**
     * Resolves to the address field. A reply without it makes get return null and the future fail.
     */
    public CompletableFuture<String> extractPlace(String text, String cid) {
        JsonObject jo = new JsonObject();
        jo.addProperty("id", cid);
        jo.addProperty("text", text);
        return post("/tplus/place_extraction", jo.toString(), null)
                .thenApply(this::parsePlace);
    }

    /**
     * Resolves through isNotError, so the result is true, false, or null when the body cannot be
     * read.
     */
    public CompletableFuture<Boolean> bindPhone(String phone, String checkno) {
        return get("/tplus/bind-phone?phone=" + phone + "&checkno=" + checkno)
                .thenApply(r -> isNotError(r));
    }

    /**
     * True for any status from 200 to 299, following OkHttp's isSuccessful.
     */
    public static Boolean isSuccess(Response response) {
        if (response.isSuccessful()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used with exceptionally so that a failed request resolves to false.
     */
    public static Boolean errorToFalse(Throwable t) {
        return false;
    }

    /**
     * Posts the builder as JSON; any parse failure resolves to null.
     */
    public CompletableFuture<DisplayCodeInfoBuilder> fetchDisplayCode(DisplayCodeInfoBuilder data) {
        return post("/tplus/account/display-code", new Gson().toJson(data), null)
                .thenApply(this::parseDisplayCode);
    }

    private DisplayCodeInfoBuilder parseDisplayCode(Response response) {
        try {
            return (DisplayCodeInfoBuilder) parseBody(response, DisplayCodeInfoBuilder.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * If the JSON cannot be built, the body is an empty string and the request still goes out. A
     * non-2xx status gives false, and so does any failure along the chain.
     */
    public CompletableFuture<Boolean> register(String account, String passwd, String email, String name) {
        JSONObject jo = new JSONObject();
        String data = "";
        try {
            jo.put("login_id", account);
            jo.put("pwd", passwd);
            jo.put("email", email);
            jo.put("name", name);
            data = jo.toString();
        } catch (Exception e) {
            data = "";
        }
        return post("/user/register", data, null)
                .thenApply(r -> isSuccess(r))
                .exceptionally(r -> errorToFalse(r));
    }

    /**
     * Returns the raw body text without parsing; for example, order 2 with cid s1 requests
     * /tplus/skill_count?type=2&service_id=s1.
     */
    public CompletableFuture<String> fetchSkillCount(int order, String cid) {
        return get("/tplus/skill_count?type=" + order + "&service_id=" + cid)
                .thenApply(this::parseString);
    }

    private String parseString(Response response) {
        return readBody(response);
    }

    /**
     * Posts the uuid to the break endpoint and discards the reply.
     */
    public CompletableFuture<Void> stopActiveChat(String uuid) {
        Gson gson = new Gson();
        JsonObject jo = new JsonObject();
        jo.addProperty("uuid", uuid);
        return post("/gpt/sse/app/active/break", gson.toJson(jo), null)
                .thenAccept(r -> {
                });
    }

    public CompletableFuture<String> fetchSupportedIcon(String pkg) {
        return get("/tplus/supported/icon/" + pkg)
                .thenApply(this::parseIcon);
    }

    /**
     * Any failure, including a missing icon field, gives an empty string rather than null.
     */
    private String parseIcon(Response response) {
        try {
            return ((JsonObject) parseBody(response, JsonObject.class)).get("icon").getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    public CompletableFuture<AppUsageStat> fetchUserData(long uid, int publicType) {
        return get("/market/user-data?uid=" + uid + "&public_type=" + publicType)
                .thenApply(this::parseUserData);
    }

    private AppUsageStat parseUserData(Response response) {
        return (AppUsageStat) parseBody(response, AppUsageStat.class);
    }

    /**
     * Throws when push_control_switch is absent, which fails the future returned by
     * fetchPushSwitch.
     */
    private Long parsePushSwitch(Response response) {
        JsonObject jo = (JsonObject) parseBody(response, JsonObject.class);
        return jo.get("push_control_switch").getAsLong();
    }

    /**
     * A new ConfigStore is built from the stored context on each call, and its AI tools URL
     * prefixes the path.
     */
    public CompletableFuture<SocialConfig> fetchSocialConfig() {
        return get(new app.service.ConfigStore(context).getAiToolsUrl() + "/social/config")
                .thenApply(this::parseSocialConfig);
    }

    private SocialConfig parseSocialConfig(Response response) {
        return (SocialConfig) parseBody(response, SocialConfig.class);
    }

    /**
     * Closes the response without reading it, so the caller learns only whether the request
     * finished.
     */
    public CompletableFuture<Void> sendFeedback(String sessionId, String text) {
        JsonObject jo = new JsonObject();
        jo.addProperty("sessionId", sessionId);
        jo.addProperty("text", text);
        return post(new app.service.ConfigStore(context).getAiToolsUrl() + "/social/feedback", jo.toString(), null)
                .thenAccept(Response::close);
    }

    /**
     * A synchronous exception while starting the upload gives a completed null future. A non-2xx
     * reply gives null through parseLogsResult.
     */
    public CompletableFuture<ApiResponse2> uploadLogs(File file) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("file", file);
            return postMultipart("/tplus/logs/by-archive", params, null)
                    .thenApply(this::parseLogsResult);
        } catch (Exception e) {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Posts an empty body, with brand, OS text and type carried in the query. The reply is
     * re-serialized with toString, so the caller receives JSON text.
     */
    public CompletableFuture<String> fetchSetting(DeviceInfo info, int type) {
        return post("/tplus/setting?brand=" + info.getBrand() + "&os="+info.getOsName()+" "+info.getOsVersion()
                + "&type="+type, "", null)
                .thenApply(this::parseJsonText);
    }

    private String parseJsonText(Response response) {
        JsonObject db = (JsonObject) parseBody(response, JsonObject.class);
        return db.toString();
    }

    /**
     * getSettings asks for type 1 and getSettingsAlt for type 2, and both go through fetchSetting.
     */
    public CompletableFuture<String> getSettings(DeviceInfo info){
        return fetchSetting(info,1);
    }

    public CompletableFuture<String> getSettingsAlt(DeviceInfo info){
        return fetchSetting(info,2);
    }

    /**
     * Resolves through parseShareCode, which returns either a downloaded file or a parsed market
     * result.
     */
    public CompletableFuture<FileUploadResult> fetchShareCode(String shareCode) {
        return get("/market/analysis-tmp-share-code?share_code=" + shareCode)
                .thenApply(this::parseShareCode);
    }

    /**
     * Sends a plain GET to close the account. Unlike logout, it does not clear the token.
     */
    public CompletableFuture<ApiResponse2> cancelAccount() {
        return get("/tplus/account/close")
                .thenApply(this::parseCloseAccount);
    }

    private ApiResponse2 parseCloseAccount(Response response) {
        return (ApiResponse2) parseBody(response, ApiResponse2.class);
    }

    /**
     * All four values go into the query unencoded. The token is not touched here, unlike loginWx,
     * which saves it.
     */
    public CompletableFuture<ApiResponse2> bindWx(String code, int hasImg, int hasName, String did) {
        return get("/tplus/bind-wx?code=" + code + "&hasImg=" + hasImg +
                        "&hasName=" + hasName +
                        "&did=" + did)
                .thenApply(this::parseBindWx);
    }

    private ApiResponse2 parseBindWx(Response response) {
        return (ApiResponse2) parseBody(response, ApiResponse2.class);
    }

    public CompletableFuture<ApiResponse2> cancelWxBinding() {
        return get("/tplus/cancel-bind-wx")
                .thenApply(this::parseCancelBindWx);
    }

    private ApiResponse2 parseCancelBindWx(Response response) {
        return (ApiResponse2) parseBody(response, ApiResponse2.class);
    }

    /**
     * Reads the whole body, so the body cannot be read again afterwards. A code whose string form
     * contains 500 gives false (for example 500 or 1500), while a missing code or 200 gives true.
     * An IOException gives null rather than false.
     */
    public static Boolean isNotError(Response response) {
        try {
            String data = response.body().string();
            JsonObject jo = new Gson().fromJson(data, JsonObject.class);
            if (jo.get("code") != null &&
                    jo.get("code").getAsString().contains("500")) {
                return false;
            }
            return true;
        } catch (IOException e) {
            return null;
        }
    }

    public CompletableFuture<ApiResponse2> loginWx(String code, String did) {
        return get("/tplus/login/wx?code=" + code + "&did=" + did)
                .thenApply(this::loginWithWx);
    }

    /**
     * Calls less than 1000 ms after the last sent check return an already completed future holding
     * null and send nothing. Otherwise the status goes in a header, any response completes the
     * future with true, and a failure completes it exceptionally.
     */
    public CompletableFuture<Boolean> checkScannerToken(int status) {
        if (System.currentTimeMillis() - lastCheckTokenTime < 1000L) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // Stamped before the request is sent, so the one-second window counts from sending, not
        // from the reply.
        lastCheckTokenTime = System.currentTimeMillis();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("status", Integer.toString(status));
            getWithHeaders("/tplus/scanner/check-token", headers)
                .thenAccept(r -> completeAndClose(result, r))
                .exceptionally((e) -> {
                    result.completeExceptionally(e);
                    return null;
                });
        return result;
    }

    /**
     * Completes with true for any status, then closes the response unread.
     */
    public static void completeAndClose(CompletableFuture<Boolean> result, Response response) {
        result.complete(true);
        response.close();
    }

    /**
     * Delegates to scanUrlAt with both coordinates at 0.0.
     */
    public CompletableFuture<String> scanUrl(String result, String did) {
        return scanUrlAt(result, 0.0, 0.0, did);
    }

    /**
     * The coordinates are sent as JSON numbers along with the url and did, and the reply body
     * comes back as raw text.
     */
    public CompletableFuture<String> scanUrlAt(String url, double lng, double lat, String did) {
        Gson gson = new Gson();
        JsonObject js = new JsonObject();
        js.addProperty("url", url);
        js.addProperty("longitude", lng);
        js.addProperty("latitude", lat);
        js.addProperty("did", did);
        return post("/tplus/scanner", gson.toJson(js), null)
                .thenApply(r -> readBody(r));
    }

    /**
     * Returns the body text, or null when there is no body or reading fails; string() reads the
     * body to the end and closes it.
     */
    public static String readBody(Response response) {
        try {
            if (response.body() != null) {
                return response.body().string();
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public CompletableFuture<JsonArray> fetchGroupMessages() {
        return get("/group_message/get_list")
                .thenApply(this::parseGroupMessages);
    }

    /**
     * The body key is process-id with a hyphen, while the other market bodies here use process_id.
     * The future completes with the status flag, or with false on failure.
     */
    public CompletableFuture<Boolean> reportProcessExecute(long id) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Map<String, Object> params = new HashMap<>();
        params.put("process-id", id);
        post("/market/report-process-execute", new Gson().toJson(params), null)
                .thenApply((r) -> {
                    result.complete(r.isSuccessful());
                    return r.isSuccessful();
                }).exceptionally(
                (t) -> {
                    result.complete(false);
                    return false;
                }
        );
        return result;
    }

    public CompletableFuture<SkillLibrary> fetchSkillLibrary() {
        return get("/tplus/skill_library?version=" + 97)
                .thenApply(this::parseSkillLibrary);
    }

    private SkillLibrary parseSkillLibrary(Response response) {
        return (SkillLibrary) parseBody(response, SkillLibrary.class);
    }

    public CompletableFuture<MessageTipBean> fetchMessageTips() {
        return get("/tplus/message/get_list?versionCode=" + 97)
                .thenApply(this::parseMessageTips);
    }

    private MessageTipBean parseMessageTips(Response response) {
        return (MessageTipBean) parseBody(response, MessageTipBean.class);
    }

    /**
     * Resolves through parseJsonObject, so the result is null when the body carries a code field.
     */
    public CompletableFuture<JsonObject> fetchSkillUseInfo() {
        return get("/tplus/skill_use_info").thenApply(r -> parseJsonObject(r));
    }

    /**
     * Returns the parsed object only when it has no code field. A body carrying code gives null,
     * and so does an IOException.
     */
    public static JsonObject parseJsonObject(Response response) {
        try {
            String result = response.body().string();
            JsonObject jo = new Gson().fromJson(result, JsonObject.class);
            JsonElement code = jo.get("code");
            if (code == null) {
                return jo;
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Branches on content type. If it contains dat or octet-stream, the body is saved as
     * down_file0 in the external data directory and returned as a file; otherwise the JSON is
     * parsed and marked as a market result. Any exception, including a missing content-type
     * header, gives null.
     */
    private FileUploadResult parseShareCode(Response response) {
        try {
            String contentType = getContentType(response);
            if (contentType.contains("dat") || contentType.contains("octet-stream")) {
                File file = downloadTo(response, 0L);
                FileUploadResult result = new FileUploadResult();
                result.file = file;
                return result;
            } else {
                String data = response.body().string();
                FileUploadResult result = new Gson().fromJson(data, FileUploadResult.class);
                result.isMarket = true;
                return result;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Flattens each entry of the data.data array, renaming group_msg_key, group_msg_label,
     * group_msg_value and group_msg_file_uuid to key, label, value and file_uuid. Absent fields
     * are left out, and JSON null becomes an empty string. For example,
     * {"group_msg_key":"a","group_msg_value":null} becomes {"key":"a","value":""}.
     */
    private JsonArray parseGroupMessages(Response response) {
        JsonObject body = (JsonObject) parseBody(response, JsonObject.class);
        // If data is missing or is not an object, or the inner data is not an array, this throws
        // and the returned future fails.
        JsonArray msgs = body.get("data").
                getAsJsonObject().get("data").getAsJsonArray();
        JsonArray result = new JsonArray();
        for (JsonElement e : msgs) {
            JsonObject jo = e.getAsJsonObject();
            JsonObject flattened = new JsonObject();
            if (jo.has("group_msg_key")) {
                JsonElement je = jo.get("group_msg_key");
                flattened.addProperty("key", je instanceof JsonNull ? "" : je.getAsString());
            }
            if (jo.has("group_msg_label")) {
                JsonElement je = jo.get("group_msg_label");
                flattened.addProperty("label", je instanceof JsonNull ? "" : je.getAsString());
            }
            if (jo.has("group_msg_value")) {
                JsonElement je = jo.get("group_msg_value");
                flattened.addProperty("value", je instanceof JsonNull ? "" : je.getAsString());
            }
            if (jo.has("group_msg_file_uuid")) {
                JsonElement je = jo.get("group_msg_file_uuid");
                flattened.addProperty("file_uuid", je instanceof JsonNull ? "" : je.getAsString());
            }
            result.add(flattened);
        }
        return result;
    }

    /**
     * parseFormated runs before the request time is set, and the time used is the one captured in
     * extractSchedule.
     */
    private CalendarInfo parseCalendarInfo(long t, Response response) {
        CalendarInfo result = (CalendarInfo) parseBody(response, CalendarInfo.class);
        result.parseFormated();
        result.setRequestTime(t);
        return result;
    }

    private String parsePlace(Response response) {
        JsonObject jo = (JsonObject) parseBody(response, JsonObject.class);
        return jo.get("address").getAsString();
    }

    /**
     * Reads and writes the baseUrl field inherited from the base class.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Returns null when the header is absent, so callers that call contains on the result must be
     * ready for that.
     */
    public static String getContentType(Response response) {
        return response.header("content-type");
    }

    private File downloadToFile(File targetFile, Response r) {
        return writeStreamToFile(r, -1L, targetFile);
    }

    /**
     * Resets the callback before the request so progress starts over, then hands the response to
     * downloadApk through thenCompose. The returned future therefore finishes only when the file
     * has been written and checked.
     */
    public CompletableFuture<FileDescriptor> downloadApkFile(
            Context context, String ver, File dest, ProgressCallback<Integer, FileDescriptor> callback) {
        if (callback != null) {
            callback.reset();
        }
        return getForDownload("/tplus/apk/v/" + ver + "?type=3")
                .thenCompose(response -> downloadApk(dest, callback, context, response));
    }

    /**
     * Records the status code first, so even a non-APK reply returns a descriptor carrying the
     * code. Only three exact content types are written as an APK. A value with parameters, such as
     * a charset, counts as non-APK and completes with a descriptor whose type is never set.
     */
    public static CompletionStage<FileDescriptor> downloadApk(
            File dest, ProgressCallback<Integer, FileDescriptor> callback, Context context, Response response) {
        CompletableFuture<FileDescriptor> result = new CompletableFuture<>();
        FileDescriptor desc = new FileDescriptor();
        desc.setCode(response.code());
        String contentType = getContentType(response);
        // dest must have a parent path; any missing directories in that chain are created.
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        if ("application/octet-stream".equals(contentType)
                || "application/apk".equals(contentType)
                || "application/vnd.android.package-archive".equals(contentType)) {
            String md5 = response.header("checksum");
            String contentLengthStr = response.header("content-length");
            // Stays zero when the header is absent, which makes progress report a fixed 50. A
            // non-numeric header throws here, outside the try, and fails the future returned by
            // downloadApkFile.
            long totalLength = 0;
            if (contentLengthStr != null) {
                totalLength = Long.parseLong(contentLengthStr);
            }
            // Deleted first because the stream below opens in append mode, which would otherwise
            // add to an old file.
            if (dest.exists()) {
                dest.delete();
            }

            try (InputStream is = response.body().byteStream()) {
                try (FileOutputStream os = new FileOutputStream(dest, true)) {
                    // About 1 MB per read. Each read that returns data is written, counted and
                    // reported before the next read starts.
                    byte[] buff = new byte[1024000];
                    int bytesRemaining = 0;
                    while (true) {
                        int len = is.read(buff);
                        if (len == -1) {
                            break;
                        }
                        // Checked after each read, so an interrupt of the copying thread stops the
                        // copy with an exception and the future completes exceptionally. The
                        // partial file stays on disk.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("download canceled");
                        }
                        os.write(buff, 0, len);
                        bytesRemaining += len;
                        if (callback != null) {
                            // The percentage is rounded up: with a length of 2,000,000 bytes,
                            // after 1,024,000 bytes it is ceil(51.2) = 52. Without a length, every
                            // chunk reports 50.
                            int progress = totalLength > 0 ?
                                    (int) Math.ceil(1.0 * bytesRemaining
                                            / totalLength * 100) : 50;
                            callback.onProgress(progress);
                        }
                    }
                    os.flush();
                    // The signature check runs only after the whole file is flushed. A mismatch
                    // throws DigestException, which completes the future exceptionally and leaves
                    // the file in place.
                    if (!DeviceUtils.verifyApkSignature(context, dest)) {
                        throw new DigestException("安装包签名错误，请尝试从应用商店下载");
                    }
                    // Type 1 marks a completed, verified APK, and the md5 field takes the checksum
                    // header as received, possibly null.
                    desc.setType(1);
                    desc.setMd5Checksum(md5);
                    desc.setUri(dest.getAbsolutePath());
                    result.complete(desc);
                } catch (Exception e) {
                    result.completeExceptionally(e);
                }
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        } else {
            result.complete(desc);
        }
        return result;
    }

    /**
     * The target is down_file<id> under the app's external data directory, and an existing file
     * with that name is deleted first.
     */
    public File downloadTo(Response response, long id) {
        File downloadFile = new File(context.getExternalFilesDir("data"), "down_file" + id);
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
        return writeStreamToFile(response, id, downloadFile);
    }

    private File downloadToFileById(long id, File targetFile, Response response) {
        return writeStreamToFile(response, id, targetFile);
    }

    /**
     * Copies the body in 2048-byte chunks and closes the output in finally. Errors are recorded on
     * a local future, and join rethrows them as a CompletionException, so a failure inside a
     * thenApply stage fails that stage.
     */
    public File writeStreamToFile(Response response, long id, File downloadFile) {
        CompletableFuture<File> result = new CompletableFuture<>();
        FileOutputStream fos = null;
        try {
            InputStream is = response.body().byteStream();
            // This opens in overwrite mode. Callers that pass their own target file, such as
            // fetchFile and fetchProcessData, replace whatever the file already holds, while
            // downloadTo also deletes first.
            fos = new FileOutputStream(downloadFile, false);
            byte[] mBuffer = new byte[2048];
            int len = 0;
            while ((len = is.read(mBuffer)) != -1) {
                fos.write(mBuffer, 0, len);
            }
            fos.flush();
            result.complete(downloadFile);
        } catch (Exception e) {
            result.completeExceptionally(e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                result.completeExceptionally(e);
            }
        }
        // The future is already completed by this point, so join never blocks.
        return result.join();
    }

    /**
     * Reads the content type without using it, then saves the body to down_file<id>.
     */
    private File downloadFileById(long id, Response response) {
        getContentType(response);
        return downloadTo(response, id);
    }

}
