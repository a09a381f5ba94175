/*
 * Shows a settings screen that lists two wake-up entries, keyed "backtap" and "toptap", in a
 * vertical RecyclerView. The list is fixed in onCreate and bound by an anonymous QuickAdapter that
 * fills each row's name view from the item.
 */
package pcg.talkbackplus.setting;

import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class WakeUpModeActivity extends BaseActivity {
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public LinearLayoutManager layoutManager;
    public List<QuickAdapter.ListItemModel> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StringRes.activity_wake_up_mode);
        getToolbar().setTitleText(getString(ResourceIds.wake_up_mode_title));
        items = new ArrayList<>();
        // Each entry pairs a key with a literal display label, and the adapter builds one row per
        // object in items, so adding an entry here adds a row.
        items.add(new QuickAdapter.ListItemModel("backtap", "背部轻拍", 2));
        items.add(new QuickAdapter.ListItemModel("toptap", "顶部轻拍", 2));
        recyclerView = findViewById(ResourceIds.item_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new QuickAdapter<QuickAdapter.ListItemModel>(items) {
            @Override
            public void convert(VH holder, QuickAdapter.ListItemModel item, int position) {
                ((TextView)holder.itemView.findViewById(ResourceIds.name)).setText(item.getValue());
                holder.setText2(ResourceIds.name,item.getText());
            }

            @Override
            public int getLayoutId(int viewType) {
                // Every position uses the same single-line row layout, so viewType is ignored.
                return StringRes.item_quick_1_line_1;
            }
        };
        recyclerView.setAdapter(adapter);
        Switch nfcWakeSwitch = findViewById(ResourceIds.nfc_switch_id);
    }
}
