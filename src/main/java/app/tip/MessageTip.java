/*
 * Displays one server-provided message: its title, its HTML content and up to two buttons that may
 * open links. SkillTipLoader creates one instance per message and calls setMessage before queuing
 * it. canCreate only checks that data is present, and execute reads the content, title and button
 * JSON from it. Showing the dialog passes false to the ConfigStore message status that
 * SkillTipLoader.hasPendingTips reads. Every button ends the task through finish, whether or not
 * its link opened.
 */
package app.tip;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.service.ConfigStore;
import app.util.ActionChecker;

import com.velsatro.model.MessageTipBean;
import com.velsatro.widget.DialogOverlay;

import java.net.URISyntaxException;
import java.util.List;

import json.JsonUtils;

import tasks.Task;
import tasks.TaskSettings;

public class MessageTip extends Task {
    public DialogOverlay dialog;
    public MessageTipBean.MessageData messageData;
    /**
     * Holds the message status that isShown sets to false.
     */
    public ConfigStore helper;

    public MessageTip(Context context) {
        super(context);
        helper = new ConfigStore(getContext());
    }


    private void onSingleButtonClicked(List<MessageTipBean.Buttons> buttons, View v) {
        // Only a non-null, non-empty link is opened. A malformed URI is printed and the dialog
        // still closes.
        if (buttons.get(0).getLink() != null && !"".equals(buttons.get(0).getLink())) {
            try {
                ActionChecker.openLink(getContext(), buttons.get(0).getLink(), null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * Same handling as the single-button case, bound to the first of two buttons.
     */
    private void onLeftButtonClicked(List<MessageTipBean.Buttons> buttons, View v) {
        if (buttons.get(0).getLink() != null && !"".equals(buttons.get(0).getLink())) {
            try {
                ActionChecker.openLink(getContext(), buttons.get(0).getLink(), null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * Index 1 exists here because this handler is attached only when exactly two buttons were
     * parsed.
     */
    private void onRightButtonClicked(List<MessageTipBean.Buttons> buttons, View v) {
        if (buttons.get(1).getLink() != null && !"".equals(buttons.get(1).getLink())) {
            try {
                ActionChecker.openLink(getContext(), buttons.get(1).getLink(), null);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    @Override
    public void execute() {
        TextView textView = new TextView(getContext());

        // The content is parsed as HTML in legacy mode, so markup in the message becomes styled
        // text.
        textView.setText(Html.fromHtml(messageData.getContent(), Html.FROM_HTML_MODE_LEGACY));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 28 above the text and 36 below it.
        params.setMargins(0, 28, 0, 36);
        textView.setLayoutParams(params);
        textView.setTextColor(getContext().getResources().getColor(ColorRes.tipTextColor, getContext().getTheme()));
        dialog = new DialogOverlay(getContext())
                .setMode(1)
                .setMessageText(messageData.getTitle())
                .setMessageAlignment(2)
                .setContentAlignment(2)
                .setCustomContent(textView);
        // Buttons arrive as a JSON string. A null result, or any count other than 1 or 2, leaves
        // the dialog's buttons as the builder set them.
        List<MessageTipBean.Buttons> buttons = JsonUtils.parseList(messageData.getButtons(),MessageTipBean.Buttons.class);
        if(buttons!=null){
            // With one button, the title slot is hidden and the subtitle slot carries the button's
            // text and action.
            if(buttons.size() ==1){
                dialog.hideFooter()
                        .setTitleVisibility(View.GONE)
                        .setSubtitleText(buttons.get(0).getText())
                        .setSecondaryListener(v -> onSingleButtonClicked(buttons,v));
            }else if(buttons.size()==2){
                dialog.setTitleText(buttons.get(0).getText())
                        .setPrimaryListener(v -> onLeftButtonClicked(buttons,v))
                        .setSubtitleText(buttons.get(1).getText())
                        .setSecondaryListener(v -> onRightButtonClicked(buttons,v));
                // The first button colours the title slot and the second colours the subtitle
                // slot. Types other than negative or positive keep the default colour.
                if(buttons.get(0).getType().equals("negative")){
                    dialog.setTitleColor(ContextCompat.getColor(getContext(),ColorRes.negativeButtonColor));
                }else if(buttons.get(0).getType().equals("positive")){
                    dialog.setTitleColor(ContextCompat.getColor(getContext(),ColorRes.positiveButtonColor));
                }
                if(buttons.get(1).getType().equals("negative")){
                    dialog.setSubtitleColor(ContextCompat.getColor(getContext(),ColorRes.negativeButtonColor));
                }else if(buttons.get(1).getType().equals("positive")){
                    dialog.setSubtitleColor(ContextCompat.getColor(getContext(),ColorRes.positiveButtonColor));
                }
            }
        }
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
        if (dialog != null) {
            if (helper != null) {
                // Passes false to the ConfigStore status that SkillTipLoader.hasPendingTips reads
                // through getMessageStatus.
                helper.setMessageStatus(false);
            }
            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean canCreate() {
        return messageData != null;
    }

    @Override
    public TaskSettings createOptions() {
        int priority;
        // A priority of 0 is treated as absent and falls back to 17. For example, priority 5 gives
        // 5 and priority 0 gives 17.
        if(messageData!=null&&messageData.getPriority() != 0){
            priority = messageData.getPriority();
        }else{
            priority = 17;
        }

        return new TaskSettings.Builder()
                .setTag("messageTip")
                .setPriority(priority)
                .setDelay(0)
                .build();
    }

    public void setMessage(MessageTipBean.MessageData data){
        this.messageData = data;
    }
}
