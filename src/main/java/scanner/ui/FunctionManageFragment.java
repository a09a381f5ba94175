/*
 * Builds the action-picker list for one page and turns a tap into either a navigation step or a
 * finished result. populateList reads the title, page key and requested group codes from the host
 * activity's intent and the tree key from the fragment arguments. It then assembles ListItemModel
 * rows group by group, checking the row that matches the config stored for that page. The
 * adapter's click callback feeds dispatchAction, which routes types 1, 7, 8 and 4 to navigation
 * through the view model and returns any other type to the caller through setResult and finish.
 * onAttach must run before populateList, because it sets the activity, view model and config store
 * that the list uses.
 */
package scanner.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.resources.ResourceIds;

import app.service.GestureConfigService;

import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.activity.SinglePageActivity;
import com.velsatro.model.ActionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import scanner.adapter.ActionAdapter;
import scanner.viewmodel.DisplayShortcutViewModel;

public class FunctionManageFragment extends Fragment {

    /**
     * Set by the cast in onAttach; the navigation helpers below cast it again to
     * SinglePageActivity, so the host must be that type for those paths.
     */
    public AppCompatActivity activity;

    public RecyclerView recyclerView;

    public ActionAdapter adapter;

    public DisplayShortcutViewModel viewModel;

    public GestureConfigService shortcutStore;

    /**
     * Refreshed from the intent on each populateList call and echoed back in the result intent, so
     * the caller knows which page was configured.
     */
    public String page;

    /**
     * Built only once and kept across onStart calls, so checked states reflect the stored config
     * as it was when the list was first built.
     */
    public List<ListItemModel> itemList;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an AppCompatActivity.
        this.activity = (AppCompatActivity) context;
        // Scoped to the activity, so fragments in the same host share one DisplayShortcutViewModel
        // instance.
        viewModel = new ViewModelProvider(activity).get(DisplayShortcutViewModel.class);
        shortcutStore = new GestureConfigService(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(StringRes.v3_fragment_function_list, container, false);
        recyclerView = rootView.findViewById(ResourceIds.recyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        return rootView;
    }

    private void onBackClicked(View view) {
        goBack();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this fragment creates a new adapter and sets the
        // title and back handler again.
        populateList();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void populateList() {
        Intent intent = activity.getIntent();
        // A missing intent is replaced with an empty one, so every extra below reads as null and
        // the defaults apply.
        if (intent == null) {
            intent = new Intent();
        }
        String title = intent.getStringExtra("title");
        String page = intent.getStringExtra("page");
        int[] groupTypeArr = intent.getIntArrayExtra("groupTypeArr");
        // With no group codes the list falls back to group 1001 alone; isMultiGroup is then false,
        // so no header rows are added.
        if (groupTypeArr == null || groupTypeArr.length == 0) {
            groupTypeArr = new int[]{1001};
        }

        // Header rows of type 1 appear only when more than one group is requested; for example,
        // {1002, 1003} adds a header before each of those two groups.
        boolean isMultiGroup = groupTypeArr.length > 1;
        this.page = page;

        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Tree key later passed to buildChildItems; it is "root" when there are no arguments or no
        // "key" entry.
        String key = bundle.getString("key", "root");

        if (itemList == null) {
            itemList = new ArrayList<>();
            ActionKey config = null;
            // Without a page key no stored config is read, so no row below starts checked.
            if (!TextUtils.isEmpty(page)) {
                config = shortcutStore.getConfigByKey(page);
            }
            // Boxed so contains() can test membership; groups appear in the order of the blocks
            // below, not in the order of the array.
            List<Integer> groupTypeList = Arrays.stream(groupTypeArr).boxed().collect(Collectors.toList());

            // only offered on the tap-open preference pages
            if (groupTypeList.contains(1001)
                    && ("preference_tap_tap_open".equals(page)
                    || "preference_top_tap_open".equals(page))) {
                // Checked only when the stored config has action type -1.
                itemList.add(new ListItemModel("0", getString(ResourceIds.talkbackplus_not_use_tap))
                        .setGroupId(-1)
                        .setChecked(config != null && config.getActionType() == -1)
                        .setIcon(IdRes2.v3_ic_cancel));
            }

            // assistant functions
            if (groupTypeList.contains(1002)) {
                if (isMultiGroup) {
                    itemList.add(new ListItemModel("group_assistant", "助手功能")
                            .setType(1));
                }
                // Both rows in this group use group id 0 and action type 0; the stored action id,
                // 1 or 0, decides which of the two is checked.
                itemList.add(new ListItemModel("1", getString(ResourceIds.talkbackplus_side_item_talkback_open))
                        .setGroupId(0)
                        .setChecked(config != null
                                && config.getActionType() == 0
                                && config.matchesActionId(1L))
                        .setIcon(IdRes2.v3_ic_talkback_open));
                itemList.add(new ListItemModel("0", getString(ResourceIds.talkbackplus_side_item_talkback_close))
                        .setGroupId(0)
                        .setChecked(config != null && config.getActionType() == 0 && config.matchesActionId(0L))
                        .setIcon(IdRes2.v3_ic_talkback_close));
            }

            // display codes
            if (groupTypeList.contains(1003)) {
                // Children come from the view model for the current tree key; a null or empty
                // result leaves out both the group and its header.
                List<ListItemModel> itemChildren = viewModel.buildChildItems(key, 4, config);
                if (itemChildren != null && itemChildren.size() > 0) {
                    if (isMultiGroup) {
                        itemList.add(new ListItemModel("group_display_code", "二维码")
                                .setType(1));
                    }
                    // Each child passes through decorateItem before insertion, which overwrites
                    // its group id and icon.
                    itemList.addAll(itemChildren.stream().map(each -> decorateItem(each)).collect(Collectors.toList()));
                }
            }

            // 流程
            if (groupTypeList.contains(1004)) {
                if (isMultiGroup) {
                    itemList.add(new ListItemModel("custom_shortcut", "流程")
                            .setType(1));
                }
                // Rows in this group never set a checked state, whatever the stored config holds.
                itemList.add(new ListItemModel("2", "我的流程")
                        .setGroupId(7)
                        .setIcon(IdRes2.v3_ic_theme));
                itemList.add(new ListItemModel("1", "外卖红包")
                        .setGroupId(4)
                        .setIcon(IdRes2.v3_ic_takeout));
                itemList.add(new ListItemModel("3", "收藏")
                        .setGroupId(7)
                        .setIcon(IdRes2.v3_ic_folder));
            }

            if (groupTypeList.contains(1100)) {
                // A blank header-type row, added only when group 1100 is requested.
                itemList.add(new ListItemModel("empty", " ").setType(1));
            }
        }

        // A new adapter is created on every call, even when itemList is reused.
        adapter = new ActionAdapter(getActivity(), itemList);
        adapter.setOnItemClickListener((type, actionId, item) -> handleAction(type, actionId, item));
        recyclerView.setAdapter(adapter);
        activity.setTitle(title);
        // The back button is looked up in the activity's own layout, so the host layout must
        // contain title_back.
        activity.findViewById(ResourceIds.title_back).setOnClickListener(v -> {
            onBackClicked(v);
        });
    }

    /**
     * Key "8" gets group id 8 and every other key gets 1; the key is also parsed as an int for the
     * icon lookup, so a non-numeric key throws NumberFormatException.
     */
    private ListItemModel decorateItem(ListItemModel item) {
        if (item.getKey().equals("8")) {
            item.setGroupId(8);
        } else {
            item.setGroupId(1);
        }
        item.setIcon(viewModel.iconResFor(Integer.parseInt(item.getKey()) ));
        return item;
    }

    private void handleAction(int jumpType, int jumpId, ListItemModel item) {
        dispatchAction(jumpType, jumpId);
    }

    /**
     * Types 1, 7, 8 and 4 navigate inside the host; any other type finishes the activity with
     * RESULT_OK and an intent carrying the page, the type and the id as a string. For example,
     * type 0 with id 1 returns launch_action_type 0 and launch_action_id "1".
     */
    public final void dispatchAction(int type, int actionId) {
        if (type == 1) {
            openNextPage(actionId);
        } else if (type == 7) {
            openNextGroup(actionId);
        } else if (type == 8) {
            openDefaultAction(actionId);
        } else if (type == 4) {
            openCouponPage(actionId);
        } else {
            // No result is set once the host is destroyed.
            if (activity != null && !activity.isDestroyed()) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("page", page);
                resultIntent.putExtra("launch_action_type", type);
                resultIntent.putExtra("launch_action_id", String.valueOf(actionId));
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            }
        }
    }

    /**
     * actionId is not passed on; the destination is the fixed camera route.
     */
    public final void openDefaultAction(int actionId) {
        viewModel.navigateTo(
                ((SinglePageActivity) activity).getNavController2(),
                ResourceIds.action_defaultFuncFragment_to_CameraFragment
        );
    }

    public final void openNextPage(int jumpId) {
        viewModel.navigateToPageOrGroup(
                jumpId,
                null,
                false,
                ((SinglePageActivity) activity).getNavController2());
    }

    public final void openNextGroup(int jumpId) {
        viewModel.navigateToCustomShortcut(
                jumpId,
                null,
                    ((SinglePageActivity) activity).getNavController2(),
                ResourceIds.action_customShortcutFragment_to_CameraFragment);
    }

    public final void openCouponPage(int jumpId) {
        // A fresh node carrying only a title is handed to the detail navigation along with the
        // jump id.
        DisplayShortcutViewModel.DisplayCodeTreeNode node = new DisplayShortcutViewModel.DisplayCodeTreeNode();
        node.setTitle("外卖红包");
        viewModel.navigateToCategoryDetail(
                jumpId,
                node,
                ((SinglePageActivity) activity).getNavController2()
        );
    }

    public final void goBack() {
        activity.onBackPressed();
    }
}
