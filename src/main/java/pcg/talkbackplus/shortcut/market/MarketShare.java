/*
 * Fetches a share code for a market process and shows it in a ShareShortCutDialog.
 * shareWithCallback shows the loading indicator and requests the code. Once the response body is
 * read, it queues showShareDialog as a main-thread idle handler so the dialog is built on the UI
 * thread. The context must be a BaseActivity, because both paths cast it.
 */
package pcg.talkbackplus.shortcut.market;

import android.content.Context;
import android.os.Looper;

import com.velsatro.activity.BaseActivity;
import com.velsatro.widget.ToastUtils;

import app.api.ApiClient;

public class MarketShare{

    public interface ShareCallback{
        void onClosed();
    }

    public static void share(Context context, long process){
        shareWithCallback(context, process, false, null);
    }

    public static void shareWithCallback(Context context, long process, boolean showCloseButton, ShareCallback callback){
        BaseActivity activity = (BaseActivity)context;
        activity.showLoading();
        ApiClient.getInstance()
                .get3("/market/share-market-process?process_id=" + process)
                .thenApply(r -> {
                    try{
                        String shareCode = r.body().string();
                        // The body is read inside the callback, and the dialog waits for the main
                        // looper's next idle moment. The queued handler runs only once, because
                        // returning false from showShareDialog tells the MessageQueue to drop it.
                        Looper.getMainLooper().getQueue().addIdleHandler(() -> showShareDialog(context, shareCode, showCloseButton, callback));
                    }catch (Exception e){
                        e.getMessage();
                    }
                    return null;
                })
                .whenComplete((r, e) -> {
                    activity.hideLoading();
                });

    }

    public static void showCopySuccess(Context context){
        ToastUtils.showText(context, "复制成功");
    }

    public static boolean showShareDialog(Context context, String shareCode, boolean showCloseButton, ShareCallback callback){
        ((BaseActivity)context).hideLoading();
        ShareShortCutDialog dialog = new ShareShortCutDialog(context);
        dialog.setTitle(shareCode);
        dialog.setContent("分享市场流程");
        dialog.setShowCloseButton(showCloseButton);
        dialog.setListener(callback);
        dialog.setCopyCallback(() -> showCopySuccess(context));
        dialog.show();
        return false;
    }
}
