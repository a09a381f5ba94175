/*
 * Shows a report screen with a two-column grid of five selectable reasons and a text field capped
 * at 200 characters with a live counter. selectedStates maps each grid position to whether it is
 * selected. A click sets every entry to false through ResetSelectionConsumer, marks the clicked
 * position, shows its name in a toast and rebinds the grid, so at most one reason is highlighted.
 */
package pcg.talkbackplus.shortcut.market;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.accessibility.talkback.databinding.RecycleItemReportBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.widget.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.util.TextWatcherAdapter;

import app.util.DeviceUtils;

@Route(path = "/market/report")
public class MarketReportActivity extends BaseActivity {
    public RecyclerView recyclerView;
    public EditText inputField;
    public TextView counterView;
    public ArrayList<ReportItem> items = new ArrayList<>();
    public HashMap<Integer, Boolean> selectedStates = new HashMap<>();
    public ReportAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.activityMarketReport);
        setTitle("举报");

        recyclerView = findViewById(ResourceIds.reportRecyclerView);
        inputField = findViewById(ResourceIds.reportInput);
        counterView = findViewById(ResourceIds.reportInputCount);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        int horizontalSpacing = DeviceUtils.dpToPx(this, 10.0F);
        // The spacing is given in dp and converted to pixels for the device.
        recyclerView.addItemDecoration(new SpacesItemDecoration(horizontalSpacing));

        // Every position gets a false entry before the adapter binds, because convert unboxes
        // selectedStates.get(position) and a missing key would yield null.
        for (int i = 0; i < 5; i++){
            ReportItem item = new ReportItem();
            item.name = "name" + i;
            items.add(item);
            selectedStates.put(i, false);
        }
        adapter = new ReportAdapter(items);
        recyclerView.setAdapter(adapter);
        inputField.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Limit the input to 200 characters and show the count
                if (s.length() <= 200) {
                    counterView.setText(s.length() + "/200");
                } else {
                    // Setting the cut text calls afterTextChanged again with 200 characters, which
                    // then updates the counter. For example, pasting up to 205 characters leaves
                    // 200 and shows 200/200, with the cursor moved back to the end.
                    inputField.setText(s.subSequence(0, 200));
                    inputField.setSelection(inputField.getText().length());
                }
            }
        });
    }

    public class ReportItem {
        public String name;
    }


    public class ReportAdapter extends QuickAdapter<ReportItem> {

        public ReportAdapter(ArrayList<ReportItem> data) {
            super(data);
        }

        @Override
        public void convert(VH holder, ReportItem data, int position) {
            RecycleItemReportBinding v = RecycleItemReportBinding.bind(holder.itemView);
            v.text.setText(data.name);
            // The highlight comes from the map by position, so rebinding reflects the latest
            // click.
            v.text.setSelected(selectedStates.get(position));

            holder.itemView.setOnClickListener(view -> onItemClicked(position, data, v, view));
        }

        private void onItemClicked(int position, ReportItem data, RecycleItemReportBinding v, View view) {
            // Clearing every entry first leaves only the clicked position true;
            // notifyDataSetChanged then rebinds the rest to drop the old highlight.
            selectedStates.forEach(new ResetSelectionConsumer(MarketReportActivity.this));
            selectedStates.put(position, true);
            ToastUtils.showText(MarketReportActivity.this, data.name);
            v.text.setSelected(true);
            notifyDataSetChanged();
        }

        @Override
        public int getLayoutId(int viewType) {
            return LayoutRes2.recycleItemReport;
        }
    }

}
