/*
 * Shows one level of a tree of launch actions in a list, lets the user drill into child levels,
 * and then either navigates to a detail page or returns the chosen action to the calling activity.
 * onAttach gets the activity-scoped DisplayShortcutViewModel and a GestureConfigService, and
 * onCreateView prepares the RecyclerView. onStart calls setupPage to fill the list and stores a
 * start time, which onStop turns into a duration event. A click goes through onItemClicked, which
 * logs the choice and then opens the node's children or hands off to handleActionSelected, where
 * the action type picks a navigation target or a result.
 */
package scanner.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.TrackerManager;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.service.GestureConfigService;

import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.activity.SinglePageActivity;
import com.velsatro.model.ActionKey;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pcg.talkbackplus.view.adapter.LaunchActionSelectAdapter;

import scanner.viewmodel.DisplayShortcutViewModel;
import scanner.viewmodel.DisplayShortcutViewModel.DisplayCodeTreeNode;

public class LaunchActionFragment extends Fragment {
    /**
     * The ViewModelProvider in onAttach is scoped to the activity, so this instance is the same
     * one other fragments of that activity get.
     */
    public DisplayShortcutViewModel displayShortcutViewModel;
    public AppCompatActivity activity;
    public LaunchActionSelectAdapter adapter;
    public GestureConfigService shortcutRepository;
    public RecyclerView recyclerView;
    public String pagePath;
    /**
     * Built only when null, so later onStart calls reuse the same list instead of asking the view
     * model again.
     */
    public List<ListItemModel> items;
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity; the cast throws ClassCastException for any other
        // context.
        activity = (AppCompatActivity) context;
        displayShortcutViewModel = new ViewModelProvider(activity).get(DisplayShortcutViewModel.class);
        shortcutRepository = new GestureConfigService(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(StringRes.fragment_launch_action, container, false);
        recyclerView = rootView.findViewById(ResourceIds.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // setupPage uses recyclerView, which onCreateView has already set by the time onStart
        // runs.
        setupPage();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Read back and removed in onStop to measure how long the page was shown.
        editor.putLong("sdis_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long startTime=sharedPreferences.getLong("sdis_start_time",0);
        long endTime=Calendar.getInstance().getTimeInMillis();
        // Milliseconds to seconds: a start of 10000 and an end of 13500 give 3.5.
        Double duration=(endTime-startTime)/1000.0;
        Map<String, Object> properties = new HashMap<>();
        properties.put("start_time",startTime);
        properties.put("end_time",endTime);
        TrackerManager.trackUiEvent("ScanTracker", "1000", "select_dis_code","duration",
                duration.toString(),properties);
        editor.putString("page_source", "select_dis_code");
        editor.remove("sdis_start_time");
        editor.apply();
    }

    public final void setupPage() {
        // Title, page path and function come from the activity's intent. A missing intent is
        // replaced by an empty one, so these lookups return null or the default 0.
        Intent args = activity.getIntent();
        if (args == null) {
            args = new Intent();
        }
        String title = args.getStringExtra("title");
        pagePath = args.getStringExtra("page");
        int function = args.getIntExtra("function", 0);
        Bundle extras = getArguments();
        if (extras == null) {
            extras = new Bundle();
        }
        // Fragment arguments pick the tree level, and the root level is used when there is no key.
        // A title argument overrides the title from the intent.
        String key = extras.getString("key", "root");
        if (extras.getString("title") != null) {
            title = extras.getString("title");
        }
        // Only the first call builds the list. The adapter below is recreated on every call but is
        // bound to the same list.
        if (this.items == null) {
            ActionKey actionKey = null;
            // A null or empty page path skips the stored config lookup, so buildChildItems
            // receives a null ActionKey.
            if (!TextUtils.isEmpty(pagePath)) {
                actionKey = this.shortcutRepository.getConfigByKey(this.pagePath);
            }
            this.items = new ArrayList<>();
            List<ListItemModel> items = this.displayShortcutViewModel.buildChildItems(key, function, actionKey);
            if (items != null && items.size() > 0) {
                this.items.addAll(items);
            }
        }
        adapter = new LaunchActionSelectAdapter(activity);
        adapter.setItemClickListener((item, position) -> onItemClicked(item, position));
        adapter.setData(this.items);
        recyclerView.setAdapter(adapter);
        activity.setTitle(title);
    }

    private void onItemClicked(ListItemModel itemModel, int position) {
        // The item key holds both the action type and the id. They are parsed first so the click
        // log can compare them with the previous choice.
        ActionKey actionKey = ActionKey.parse(itemModel.getKey());
        int type = actionKey.getActionType();
        String id = actionKey.getActionId();
        SharedPreferences sharedPreferences;
        try{
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The previous choice is read before being overwritten. Clicking the same type and id
            // again logs unchange; any other click logs the item's text.
            int a_type=sharedPreferences.getInt("Action_type",0);
            String a_id=sharedPreferences.getString("Action_id","");
            editor.putInt("Action_type", type);
            editor.putString("Action_id", id);
            editor.apply();
            if(a_id.equals(id) && a_type==type){
                TrackerManager.trackUiEvent("ScanTracker", "1037", "set_fingerprint","click","unchange", new HashMap<>());
            }
            else{
                TrackerManager.trackUiEvent("ScanTracker", "1037", "set_fingerprint","click",itemModel.getText(), new HashMap<>());
            }
        }
        catch(Exception e){}
        // Item data must be a DisplayCodeTreeNode. A node with at least one child opens its next
        // level, so only leaf nodes reach handleActionSelected.
        DisplayCodeTreeNode node = (DisplayCodeTreeNode) itemModel.getData();
        if (node.getChildren() != null && node.getChildren().size() > 0) {
            openChildNodes(node.getKey(), node);
            return;
        }
        handleActionSelected(actionKey, node);
    }

    public final void openChildNodes(String key, DisplayCodeTreeNode node) {
        // This and every open helper below cast the host to SinglePageActivity to get its nav
        // controller; the cast throws ClassCastException for another host.
        displayShortcutViewModel.navigateToKeyDetail(key, node, ((SinglePageActivity) activity).getNavController2());
    }

    public final void handleActionSelected(ActionKey actionKey, DisplayCodeTreeNode node) {
        // Types 1, 7, 8, 11, 4 and 10 navigate inside the host and return. Any other type is sent
        // back to the caller as a result.
        int actionType = actionKey.getActionType();
        if (actionType == 1) {
            // Types 1, 7 and 4 need a numeric id; Integer.parseInt throws NumberFormatException
            // otherwise.
            openLocatedNode(Integer.parseInt(actionKey.getActionId()), node);
            return;
        }
        if(actionType == 7){
            openShortcutNode(Integer.parseInt(actionKey.getActionId()), node);
            return;
        }
        if(actionType == 8){
            openDefaultPage();
            return;
        }
        if(actionType == 11){
            // For type 11 the id is a package name, matching the keys the installed-app list
            // builds with ActionKey.join(11, packageName, null).
            openBySource(actionKey.getActionId());
            return;
        }
        if(actionType == 4){
            openCodeNode(Integer.parseInt(actionKey.getActionId()), node);
            return;
        }
        if(actionType == 10){
            // Type 10 reads the id as a long service id.
            openById(actionKey.getLongActionId());
            return;
        }
        Activity activity = this.activity;
        // Only this fallback path checks that the activity is still alive before it sets a result
        // and finishes.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        Intent data = new Intent();
        // The caller receives the page path from the intent plus the chosen type and raw id, and
        // then this activity closes.
        data.putExtra("page", pagePath);
        data.putExtra("launch_action_type", actionType);
        data.putExtra("launch_action_id", actionKey.getActionId());
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    public final void openDefaultPage(){
        this.displayShortcutViewModel.navigateTo(((SinglePageActivity) activity).getNavController2(), ResourceIds.default_page);
    }

    public final void openLocatedNode(int parentCode, DisplayCodeTreeNode node) {
        this.displayShortcutViewModel.navigateToPageOrGroup(parentCode, node, node.isNeedLocation(), ((SinglePageActivity) activity).getNavController2());
    }

    public final void openShortcutNode(int parentCode, DisplayCodeTreeNode node){
        this.displayShortcutViewModel.navigateToCustomShortcut(parentCode, node, ((SinglePageActivity) activity).getNavController2(), ResourceIds.custom_shortcut_page);
    }

    public final void openCodeNode(int parentCode, DisplayCodeTreeNode node) {
        this.displayShortcutViewModel.navigateToCategoryDetail(parentCode, node, ((SinglePageActivity) activity).getNavController2());
    }

    public final void openBySource(String packageName){
        this.displayShortcutViewModel.navigateToPackage(packageName, ((SinglePageActivity) activity).getNavController2());
    }

    public final void openById(long serviceId) {
        this.displayShortcutViewModel.navigateToMarketProcess(serviceId, ((SinglePageActivity) activity).getNavController2());
    }
}
