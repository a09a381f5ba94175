/*
 * Static UI helpers that show a system toast and a modal dialog saying the daily character quota
 * is used up; the dialog's primary button closes it through dismissDialog.
 */
package app.chat3;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

public class LoginNavigator {


    public static void showToast(Context context, String text) {
        ToastUtils.showSystemToast(context, text);
    }

    public static void dismissDialog(View view) {
        // The primary listener must pass the DialogOverlay itself as the view, otherwise this cast
        // throws ClassCastException.
        DialogOverlay dialogOverlay = (DialogOverlay) view;
        dialogOverlay.dismissWithAnimation();
    }

    public static void showWordLimitDialog(Context context){
        // A null context shows nothing rather than failing inside the dialog constructor.
        if (context == null) {
            return;
        }
        DialogOverlay chatLimitDialog = new DialogOverlay(context)
                .setMode(1)
                .setTitleText("好的")
                .setTitleColor(Color.parseColor("#27C393"))
                .setSubtitleVisibility(View.GONE)
                .hideFooter()
                .setMessageText("今日字数已用完")
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setContentText("休息一下，明天可以继续呦~")
                .setPrimaryListener(view -> dismissDialog(view));
        chatLimitDialog.show();
    }

}
