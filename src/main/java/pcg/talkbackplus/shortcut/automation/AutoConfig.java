package pcg.talkbackplus.shortcut.automation;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsatro.ReflectModel;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import util.ListUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

@ReflectModel
public class AutoConfig {
    public static final String TAG = "AutoConfig";

    private Config data;
    private String os;
    private String ver;

    public Config getData() {
        return data;
    }

    /**
     * Parses the raw resource as a JSON array of AutoConfig. Any read or parse failure is
     * swallowed and yields an empty list; a resource holding JSON null returns null instead.
     */
    public static List<AutoConfig> loadFromResource(Context contxt , int id) {
        Gson gson = new Gson();
        InputStream is = contxt.getResources().openRawResource(id);
        try {
            InputStreamReader reader = new InputStreamReader(is);
            return gson.fromJson(reader, new TypeToken<List<AutoConfig>>(){}.getType());
        } catch (Exception e) {

        } finally {
            // Closing in finally releases the stream on both the success and the failure path; a
            // close failure is ignored.
            try {
                is.close();
            } catch (Exception e) {

            }
        }
        return ListUtils.emptyList();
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
        this.os = OS;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    /**
     * Gson fills graph and pageRecordList by field name, so renaming these fields breaks parsing
     * of existing JSON.
     */
    @ReflectModel
    public static class Config {
        private List<GNode> graph;
        private List<ShortcutPageRecord> pageRecordList;

        public List<GNode> getGraph() {
            return graph;
        }

        public List<ShortcutPageRecord> getPageRecordList() {
            return pageRecordList;
        }

        public void setGraph(List<GNode> graph) {
            this.graph = graph;
        }

        public void setPageRecordList(List<ShortcutPageRecord> pageRecordList) {
            this.pageRecordList = pageRecordList;
        }
    }
}
