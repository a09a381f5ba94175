package pcg.talkbackplus.setting;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsatro.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Skill usage details: one row a skill with its use count, from the stats response that
 * SkillCountClickListener passes as JSON text under the "data" extra.
 */
public class SkillUseCountActivity extends BaseActivity {

    /** One skill's use count; the stats response keys it by "type_serviceId". */
    public static class UsageItem {
        public final String name;
        public final int count;

        public UsageItem(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    /** Every numeric entry of the stats response but the saved time ("time"). */
    public static List<UsageItem> parseUsageCounts(Context context, JsonObject object) {
        List<UsageItem> items = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            if (!"time".equals(e.getKey()) && e.getValue().isJsonPrimitive()
                    && e.getValue().getAsJsonPrimitive().isNumber()) {
                items.add(new UsageItem(e.getKey(), e.getValue().getAsInt()));
            }
        }
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getStringExtra("data");
        List<String> rows = new ArrayList<>();
        if (data != null) {
            for (UsageItem item : parseUsageCounts(this, JsonParser.parseString(data).getAsJsonObject())) {
                rows.add(item.name + "  " + item.count + "次");
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
        setTitle("功能使用次数");
    }
}
