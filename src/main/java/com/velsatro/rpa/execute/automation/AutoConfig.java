/*
 * Reads a raw resource holding a JSON array and turns it with Gson into AutoConfig entries, each
 * pairing a Config (a graph of GNode steps plus page records) with os and ver strings. Gson fills
 * the private fields by name, so the JSON keys must be data, os and ver, with graph and
 * pageRecordList inside data.
 */
package com.velsatro.rpa.execute.automation;

import android.content.Context;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import util.ListUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

@Keep
public class AutoConfig {
    public static final String TAG = "AutoConfig";
    /**
     * Payload of one entry; either list stays null when its JSON key is absent.
     */
    @Keep
    public static class Config {
        private List<GNode> graph;
        private List<ShortcutPageRecord> pageRecordList;

        public List<GNode> getGraph() {
            return graph;
        }

        public void setGraph(List<GNode> graph) {
            this.graph = graph;
        }

        public List<ShortcutPageRecord> getPageRecordList() {
            return pageRecordList;
        }

        public void setPageRecordList(List<ShortcutPageRecord> pageRecordList) {
            this.pageRecordList = pageRecordList;
        }
    }

    private Config data;
    private String os;
    private String ver;

    /**
     * openRawResource runs outside the try, so a missing resource id throws to the caller instead
     * of giving an empty list. Malformed JSON gives an empty list, and an empty resource gives
     * null from Gson.
     */
    public static List<AutoConfig> loadFromResource(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        try {
            InputStreamReader reader = new InputStreamReader(inputStream);
            Gson gson = new Gson();
            return gson.fromJson(reader, new TypeToken<List<AutoConfig>>() {
            }.getType());
        } catch (Exception e) {
            return ListUtils.emptyList();
        } finally {
            try {
                inputStream.close();
            } catch (Exception ignored) {

            }
        }
    }


    public Config getData() {
        return data;
    }

    public String getOS() {
        return os;
    }

    public String getVer() {
        return ver;
    }

    public void setData(Config data) {
        this.data = data;
    }

    public void setOS(String OS) {
        os = OS;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
