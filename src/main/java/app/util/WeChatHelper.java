/*
 * Wraps the WeChat OpenSDK behind one shared instance. init builds it from a context and registers
 * the app id once; before that, getInstance returns null. Share methods wrap content in a
 * WXMediaMessage and send it as a SendMessageToWX request to the given scene. The auth, intent and
 * mini-program calls go straight through the same IWXAPI.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatHelper {
    public static WeChatHelper instance;

    public static boolean registered = false;

    public static String getAppId() {
        return "YOUR_WECHAT_APP_ID";
    }

    public static String getPartnerId() {
        return "YOUR_WECHAT_PARTNER_ID";
    }

    public Context context;
    public IWXAPI api;

    /**
     * Synchronized so concurrent first calls create and register only one instance; later calls
     * return early and ignore their context.
     */
    public synchronized static void init(Context context) {
        if (registered && instance != null) {
            return;
        }
        instance = new WeChatHelper(context);
        instance.register();
        registered = true;
    }

    public static WeChatHelper getInstance() {
        return instance;
    }

    public WeChatHelper(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Must run before any other instance method, because they all dereference api, which stays
     * null until here; true asks the SDK to check the app signature.
     */
    public final void register() {
        api = WXAPIFactory.createWXAPI(context, getAppId(), true);
        api.registerApp(getAppId());
    }

    public void shareWebpage(String title, String content, String webpageUrl, Bitmap thumb, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        if (thumb != null) {
            // The thumbnail is JPEG-encoded at quality 90; with a null bitmap the message is sent
            // without one.
            msg.thumbData = BitmapUtils.toJpegBytes(thumb, 90);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The prefix plus the current millis makes each request's transaction string distinct per
        // type and per millisecond.
        req.transaction = "share_url_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    public void shareImage(Uri imageUri, int scene) {
        WXImageObject imgObj = new WXImageObject();
        // The URI's string form is passed as a file path.
        imgObj.imagePath = imageUri.toString();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "share_image_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    public boolean isWeChatInstalled() {
        return api.isWXAppInstalled();
    }

    public boolean sendAuth(String scope, String state) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = state;
        // Returns the SDK's result of sending the request, not the outcome of authorization.
        return api.sendReq(req);
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        return api.handleIntent(intent, eventHandler);
    }

    public void launchMiniProgram(String originalId, String path) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = originalId;
        // A null or empty path leaves req.path unset.
        if (!TextUtils.isEmpty(path)) req.path = path;
        // 0: release version of the mini program
        req.miniprogramType = 0;
        api.sendReq(req);
    }
}
