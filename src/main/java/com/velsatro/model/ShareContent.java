/*
 * Share payload with a title, name, description, thumbnail bitmap, url and type code, filled
 * through chained setters after the constructor sets the type and title.
 */
package com.velsatro.model;

import android.graphics.Bitmap;

public class ShareContent {
    private String title;
    private String name;
    private String desc;
    private String thumbnailUrl;
    private Bitmap thumbnail;
    private String url;
    private int type;

    /**
     * TYPE_URL is the only type constant declared.
     */
    public static final int TYPE_URL = 1;

    /**
     * Sets the type first and then the title by chaining the two setters. Everything else starts
     * null until set, as in new ShareContent(ShareContent.TYPE_URL, t).setUrl(u).
     */
    public ShareContent(int type, String title) {
        setType(type).setTitle(title);
    }

    public String getDesc() {
        return desc;
    }

    public String getName() {
        return name;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public ShareContent setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public ShareContent setName(String name) {
        this.name = name;
        return this;
    }

    public ShareContent setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public ShareContent setTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareContent setType(int type) {
        this.type = type;
        return this;
    }

    public ShareContent setUrl(String url) {
        this.url = url;
        return this;
    }
}
