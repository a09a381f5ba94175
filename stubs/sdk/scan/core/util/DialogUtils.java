/* Stand-in for the QBar scan kit's dialogs (not served): a spinner with the config's message. */
package sdk.scan.core.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import sdk.scan.core.dialog.LoadingDialogConfig;

public class DialogUtils {
    public static Dialog createLoadingDialog(Context context, LoadingDialogConfig config, boolean cancelable) {
        LinearLayout content = new LinearLayout(context);
        content.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setText(config.message);
        content.addView(message);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(content);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
