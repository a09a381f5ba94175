/*
 * Shows the stored alarm history records from AlarmHistoryRepository in a vertical list under a
 * titled toolbar, or an empty-state text when there are none.
 */
package scanner.ui;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.resources.ColorRes;

import com.google.android.accessibility.talkback.databinding.ActivityAlarmHistoryBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.AlarmHistory;

import app.db.dao.AlarmHistoryRepository;

import scanner.ui.adapter.AlarmHistoryAdapter;

public class AlarmHistoryActivity extends BaseActivity {
    public ActivityAlarmHistoryBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityAlarmHistoryBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        getToolbar().setVisibility(View.VISIBLE);
        getToolbar().setBackgroundResource(ColorRes.color9);
        getToolbar().setTitleText("定时记录");

        initList();
    }

    public final void initList() {
        binding.historyList.setLayoutManager(new LinearLayoutManager(this));
        QuickAdapter<AlarmHistory> adapter = new AlarmHistoryAdapter();

        AlarmHistoryRepository repository = new AlarmHistoryRepository(this);
        // A null or empty findAll result shows the empty text instead of the list, and no adapter
        // is attached; findAll is called separately for the check and for the data.
        if (repository.findAll() == null || repository.findAll().size() == 0) {
            binding.emptyText.setVisibility(View.VISIBLE);
            binding.historyList.setVisibility(View.GONE);
        } else {
            binding.emptyText.setVisibility(View.GONE);
            binding.historyList.setVisibility(View.VISIBLE);

            adapter.setData(repository.findAll());
            binding.historyList.setAdapter(adapter);
        }
    }
}
