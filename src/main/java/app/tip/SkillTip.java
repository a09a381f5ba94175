/*
 * Shows a skill dialog described by a PanelConfig: a title, HTML content and one or two buttons.
 * Each button either opens a link or hands a directive string to the caller. SkillTipLoader sets
 * the data and a DirectiveCallback, then queues the task. canCreate demands a non-empty button
 * list, execute builds the dialog from it, and isShown simply displays it. Constructing an
 * instance already records 97 under last_show_skilltip_version, which makes
 * SkillTipLoader.notShownThisVersion false from then on.
 */
package app.tip;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.util.ActionChecker;
import app.util.LocalConfigManager;

import com.velsatro.model.PanelButton;
import com.velsatro.model.PanelConfig;
import com.velsatro.widget.DialogOverlay;

import java.net.URISyntaxException;
import java.util.List;

import tasks.Task;
import tasks.TaskSettings;

public class SkillTip extends Task {
    public DialogOverlay dialog;
    public PanelConfig data;
    /**
     * Receives a button's directiveMatch when that button has no link. It may stay null, in which
     * case such clicks only close the dialog.
     */
    public DirectiveCallback listener;

    public SkillTip(Context context) {
        super(context);
        // Stored at construction rather than at display. Once written, the test 97 > 97 in
        // SkillTipLoader.notShownThisVersion fails.
        LocalConfigManager.putInt("last_show_skilltip_version", 97);
    }

    private void onSingleButtonClicked(List<PanelButton> buttons, View v) {
        // A link takes precedence over the directive, and an empty link falls through to the
        // listener.
        if (buttons.get(0).link != null && !"".equals(buttons.get(0).link)) {
            try {
                ActionChecker.openLink(getContext(), buttons.get(0).link, null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            if (listener != null) {
                listener.onDirective(buttons.get(0).directiveMatch);
            }
        }
        finish();
    }

    private void onLeftButtonClicked(List<PanelButton> buttons, View v) {
        if (buttons.get(0).link != null && !"".equals(buttons.get(0).link)) {
            try {
                ActionChecker.openLink(getContext(), buttons.get(0).link, null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            if (listener != null) {
                listener.onDirective(buttons.get(0).directiveMatch);
            }
        }
        finish();
    }

    private void onRightButtonClicked(List<PanelButton> buttons, View v) {
        // Handles the second button, which is attached only when exactly two buttons exist.
        if (buttons.get(1).link != null && !"".equals(buttons.get(1).link)) {
            try {
                ActionChecker.openLink(getContext(), buttons.get(1).link, null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            if (listener != null) {
                listener.onDirective(buttons.get(1).directiveMatch);
            }
        }
        finish();
    }

    @Override
    public void execute() {
        TextView textView = new TextView(getContext());
        // Precondition: data and data.content are non-null, as canCreate requires.
        textView.setText(Html.fromHtml(data.content.content, Html.FROM_HTML_MODE_LEGACY));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 28, 0, 36);
        textView.setLayoutParams(params);
        textView.setTextColor(getContext().getResources().getColor(ColorRes.tipTextColor, getContext().getTheme()));
        dialog = new DialogOverlay(getContext())
                .setMode(1)
                .setMessageText(data.content.title)
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setCustomContent(textView);
        List<PanelButton> buttons = data.content.buttons;
        // One button fills the subtitle slot with the title slot hidden, and two buttons map in
        // order to the title and subtitle slots. Three or more buttons pass canCreate but get no
        // button setup here.
        if (buttons.size() == 1) {
            dialog.hideFooter()
                    .setTitleVisibility(View.GONE)
                    .setSubtitleText(buttons.get(0).text)
                    .setSecondaryListener(v -> onSingleButtonClicked(buttons, v));
        } else if (buttons.size() == 2) {
            dialog.setTitleText(buttons.get(0).text)
                    .setPrimaryListener(v -> onLeftButtonClicked(buttons, v))
                    .setSubtitleText(buttons.get(1).text)
                    .setSecondaryListener(v -> onRightButtonClicked(buttons, v));
            // Type strings other than negative or positive leave the slot's default colour.
            if (buttons.get(0).type.equals("negative")) {
                dialog.setTitleColor(ContextCompat.getColor(getContext(), ColorRes.negativeButtonColor));
            } else if (buttons.get(0).type.equals("positive")) {
                dialog.setTitleColor(ContextCompat.getColor(getContext(), ColorRes.positiveButtonColor));
            }
            if (buttons.get(1).type.equals("negative")) {
                dialog.setSubtitleColor(ContextCompat.getColor(getContext(), ColorRes.negativeButtonColor));
            } else if (buttons.get(1).type.equals("positive")) {
                dialog.setSubtitleColor(ContextCompat.getColor(getContext(), ColorRes.positiveButtonColor));
            }
        }
    }

    public void setListener(DirectiveCallback listener) {
        this.listener = listener;
    }


    @Override
    public void finish() {
        if (dialog != null) {
            dialog.dismissWithAnimation();
        }
        super.finish();
    }

    @Override
    public boolean isShown() {
        // No flag is written here; repeat display is governed by the version key the constructor
        // stores.
        if (dialog != null) {
            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean canCreate() {
        // Rejects null data, null content, a null button list and an empty list, so execute can
        // read buttons.get(0).
        if (data != null && data.content != null && data.content.buttons != null && data.content.buttons.size() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public TaskSettings createOptions() {
        // Priority 9 is the smallest value among these tips, and there is no delay.
        return new TaskSettings.Builder()
                .setTag("skillTip")
                .setPriority(9)
                .setDelay(0)
                .build();
    }

    public void setData(PanelConfig data) {
        this.data = data;
    }

    public interface DirectiveCallback {
        void onDirective(String directive);
    }
}
