package pcg.talkbackplus.setting;

import android.view.ViewGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import scanner.viewmodel.DistributeViewModel;
import scanner.viewmodel.DistributeViewModel.DistributeItem;

/**
 * The distribution list of the scan settings: one switch a distribution, its state stored through
 * the activity's DistributeViewModel.
 */
public class DistributeConfig {
    public final FragmentActivity activity;
    public final List<DistributeItem> items = new ArrayList<>();
    public final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Switch row = new Switch(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DistributeItem item = items.get(position);
            Switch row = (Switch) holder.itemView;
            row.setOnCheckedChangeListener(null);
            row.setText(item.getName());
            row.setChecked(item.isChecked());
            row.setOnCheckedChangeListener((b, checked) -> onSwitch(item, checked));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };

    public DistributeConfig(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    public void updateAppList(List<DistributeItem> list) {
        items.clear();
        items.addAll(list);
        adapter.notifyDataSetChanged();
    }

    private void onSwitch(DistributeItem item, boolean checked) {
        DistributeViewModel viewModel = new ViewModelProvider(activity).get(DistributeViewModel.class);
        item.setChecked(checked);
        viewModel.repository.setDistributeFlag(item.getId(), checked);
        viewModel.trackSwitch(checked, item, null);
    }
}
