package com.velsatro.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.velsatro.model.ShareContent;

/**
 * A screen's page name and the content model it shows; applying the model lets a screen reader
 * announce the page by its title and description.
 */
public class PageTracker {
    public Activity activity;
    public String pageName;
    public ShareContent model;

    public PageTracker(Activity activity, String pageName) {
        this.activity = activity;
        this.pageName = pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }

    public void applyModel(View view, ShareContent model) {
        this.model = model;
        if (view == null || model == null) {
            return;
        }
        String text = model.getTitle();
        if (!TextUtils.isEmpty(model.getDesc())) {
            text = TextUtils.isEmpty(text) ? model.getDesc() : text + "，" + model.getDesc();
        }
        view.setContentDescription(text);
    }
}
