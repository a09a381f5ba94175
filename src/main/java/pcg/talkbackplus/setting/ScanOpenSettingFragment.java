/*
 * Lists the scan preference groups held by the activity-scoped view model and opens a group's
 * detail page when a row is tapped. onAttach fetches the view model from the host activity, so it
 * must run before createContentView, which observes the groups LiveData and builds a new adapter
 * on every posted list. Each row shows the group name and, as its summary, the app name of the
 * group preference whose package matches the group's chosen package. Tapping a row logs a UI event
 * and then navigates, passing the group name as an argument, but only when the host is a
 * SinglePageActivity.
 */
package pcg.talkbackplus.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import res.R;

import app.analytics.TrackerManager;

import com.velsatro.QuickAdapter;
import com.velsatro.activity.SinglePageActivity;
import com.velsatro.db.model.ScanPreference;
import com.velsatro.fragment.BaseFragment;

import java.util.HashMap;
import java.util.List;

public class ScanOpenSettingFragment extends BaseFragment {

    /**
     * Host activity, set in onAttach; used as context for the layout manager and as lifecycle
     * owner for the groups observer.
     */
    public AppCompatActivity activity;

    public ScanOpenAdapter adapter;

    public RecyclerView recyclerView;

    public LinearLayoutManager layoutManager;

    /**
     * Obtained from a provider scoped to the host activity, so it is the same instance the
     * activity loads and the other setting fragments read.
     */
    public ScanPreferenceViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list, container, false);

        recyclerView = view.findViewById(R.id._simple_list_recycler_view);
        // Relies on activity having been set in onAttach, which the fragment lifecycle calls
        // before the view is created.
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The observer is tied to the activity's lifecycle rather than the fragment view's, so it
        // stays active as long as the activity is alive.
        viewModel.getGroupsLiveData().observe(activity, groups -> {
            showGroups(groups);
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity; any other host makes this cast throw
        // ClassCastException.
        this.activity = (AppCompatActivity) context;
        viewModel = new ViewModelProvider(activity).get(ScanPreferenceViewModel.class);
    }

    private void showGroups(List<ScanPreferenceViewModel.PreferenceGroup2> groups) {
        // The adapter is rebuilt from scratch on each emission instead of being updated in place.
        adapter = new ScanOpenAdapter(groups);
        recyclerView.setAdapter(adapter);
    }

    public final void navigateToGroup(ScanPreferenceViewModel.PreferenceGroup2 group) {
        // With any other host the click only logs the event and nothing is opened.
        if (activity instanceof SinglePageActivity) {
            SinglePageActivity singlePageActivity = (SinglePageActivity) activity;
            Bundle bundle = new Bundle();
            // ScanPreferenceAppFragment reads this "group_name" argument back and uses it to look
            // the group up in the shared view model.
            bundle.putString("group_name", group.getGroupName());
            singlePageActivity.getNavController2().navigate(R.id.groupDetail, bundle);
        }
    }

    public class ScanOpenAdapter extends QuickAdapter<ScanPreferenceViewModel.PreferenceGroup2> {

        public ScanOpenAdapter(List<ScanPreferenceViewModel.PreferenceGroup2> items) {
            super(items);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_setting_common;
        }

        @Override
        public void convert(VH holder, ScanPreferenceViewModel.PreferenceGroup2 group, int position) {
            TextView title = holder.itemView.findViewById(R.id._setting_title);
            ImageView icon = holder.itemView.findViewById(R.id._setting_icon);
            TextView summary = holder.itemView.findViewById(R.id._setting_summary);
            ImageView more = holder.itemView.findViewById(R.id._setting_more);

            title.setText(group.getGroupName());
            icon.setVisibility(View.GONE);
            more.setVisibility(View.GONE);

            // A null or empty chosen package means no app has been picked, so the fixed "not set"
            // text is shown.
            if (TextUtils.isEmpty(group.getPackageName())) {
                summary.setText("未设置");
            } else {
                // Find the preference whose package is the one chosen for this group
                ScanPreference preference = null;
                if (group.getPreferences() != null) {
                    for (ScanPreference sp : group.getPreferences()) {
                        if (group.getPackageName().equals(sp.package_name)) {
                            preference = sp;
                            break;
                        }
                    }
                }
                // When the chosen package matches none of the group's preferences, for example
                // because that app was filtered out as not installed, the summary is left blank.
                if (preference != null) {
                    summary.setText(preference.app_name);
                } else {
                    summary.setText("");
                }
            }

            holder.itemView.setOnClickListener(v -> {
                onItemClick(group, v);
            });

            // Picks the rounded background by position: a single row gets bg_item_one; with three
            // rows, positions 0, 1 and 2 get top, middle and bottom; with two rows, top and
            // bottom.
            if (getItemCount() == 1) {
                holder.itemView.setBackgroundResource(R.drawable.bg_item_one);
            } else {
                if (position == 0) {
                    holder.itemView.setBackgroundResource(R.drawable.bg_item_top);
                } else if (position == getItemCount() - 1) {
                    holder.itemView.setBackgroundResource(R.drawable.bg_item_bottom);
                } else {
                    holder.itemView.setBackgroundResource(R.drawable.bg_item_middle);
                }
            }
        }

        private void onItemClick(ScanPreferenceViewModel.PreferenceGroup2 group, View v) {
            TrackerManager.trackUiEvent("ScanTracker", "1048", "scan_default_APP",
                    "click", group.getGroupName(), new HashMap<>());
            navigateToGroup(group);
        }
    }

}
