/*
 * A clickable text span that draws in a settable link color and, when clicked, first runs an
 * optional listener and then opens a page chosen by the stored pageKey on the stored activity. The
 * color defaults to #25B9FF and there is no underline. The setters return the span so it can be
 * set up in a chain before it is attached to text. A click opens a page only when pageKey matches
 * one of the four keys handled in handleLinkClick.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.velsatro.activity.WebViewActivity;

import java.util.HashMap;
import java.util.Map;

import app.analytics.TrackerManager;

/**
 * 重写点击事件
 */
public class AgreementSpan extends ClickableSpan {
    public Context context;
    public View.OnClickListener clickListener;
    public int linkColor;
    public boolean underline;

    public Activity activity;
    public String pageKey;
    public String pageId;

    public AgreementSpan(@NonNull Context context) {
        this.context = context;
        this.linkColor = Color.parseColor("#25B9FF"); // 设置默认颜色
    }

    /**
     * The "_intro" keys only open the agreement or privacy page. The plain keys also send a "1002"
     * click event with the current pageId and the chosen item before opening the same page. A null
     * or unknown key does nothing, and every path returns this span.
     */
    public AgreementSpan handleLinkClick(String key, Activity activity) {
        if (key == null) {
            return this;
        }
        if (key.equals("agreement_intro")) {
            WebViewActivity.sendUserAgreementsIntent(activity);
        }
        if (key.equals("privacy_intro")) {
            WebViewActivity.startPrivacyPolicy(activity);
        }

        if (key.equals("agreement")) {
            Map<String, Object> map = new HashMap<>();
            map.put("choice", "agreement"); // 点击协议
            TrackerManager.trackUiEvent("ScanTracker", "1002", pageId, "click", "window_login", map);
            WebViewActivity.sendUserAgreementsIntent(activity);
        }
        if (key.equals("privacy")) {
            Map<String, Object> map = new HashMap<>();
            map.put("choice", "privacy"); // 点击隐私政策
            TrackerManager.trackUiEvent("ScanTracker", "1002", pageId, "click", "window_login", map);
            WebViewActivity.startPrivacyPolicy(activity);
        }
        return this;
    }

    public AgreementSpan setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public AgreementSpan setLinkColor(int linkColor) {
        this.linkColor = linkColor;
        return this;
    }

    public AgreementSpan setPageId(String pageId) {
        this.pageId = pageId;
        return this;
    }

    public AgreementSpan setPageKey(String pageKey) {
        this.pageKey = pageKey;
        return this;
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (clickListener != null) {
            clickListener.onClick(widget);
        }
        // This runs after the custom listener, so one click fires both.
        handleLinkClick(pageKey, activity);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(linkColor);
        // underline has no setter here, so it stays false unless it is assigned directly.
        ds.setUnderlineText(underline);
    }
}
