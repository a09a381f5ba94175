/*
 * Lists the app skills of one category whose target app is installed, so the user can pick a
 * launch action. onAttach reads the category from the arguments and creates the DistributeService,
 * and onStart schedules refreshSkillList for when the main queue is idle. refreshSkillList keeps
 * the stored distributes that have an installed package, turns each into a row holding an
 * AppSkill, and appends a feedback row. Tapping a skill calls the base class's launchAction with
 * action type 4; tapping the feedback row's value opens feedback.
 */
package scanner.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.db.model.DisplayCode;
import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.DistributeShortcut;
import com.velsatro.model.ActionKey;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import util.ListUtils;

import pcg.talkbackplus.skill.AppSkill;

import scanner.ui.adapter.SelectSkillAdapter;

import app.entry.Entry;

import app.service.DistributeService;

public class LaunchActionAppSkillFragment extends LaunchActionSelectBaseFragment {

    public RecyclerView recyclerView;

    public DistributeService skillRepo;

    /**
     * Stays -1 unless the arguments set it; category 1 also sets the source to
     * "select_takeout_coupons".
     */
    public int category = -1;

    public SelectSkillAdapter skillAdapter;

    public SwipeRefreshLayout refreshLayout;

    public LaunchActionAppSkillFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            category = bundle.getInt("category", -1);
            if (category == 1) {
                setSource("select_takeout_coupons");
            }
        }
        // Created once per fragment instance from the application context; later attaches reuse
        // it.
        if (skillRepo == null) {
            skillRepo = new DistributeService(context.getApplicationContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(StringRes.v3_fragment_follow_recommend, container, false);
        refreshLayout = view.findViewById(ResourceIds.swipeLayout);
        recyclerView = view.findViewById(ResourceIds.recyclerView);
        // Pull-to-refresh is disabled; the list reloads only through refreshSkillList.
        refreshLayout.setEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(getHostActivity());
        recyclerView.setLayoutManager(manager);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new StringBuilder().append("onDestroyed i:").append(this.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        new StringBuilder().append("onResume ").append(this.toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        new StringBuilder().append("onStart ").append(this.toString());
        // Loading waits until the main queue is idle, and onIdleRefresh returns false, so it runs
        // once per onStart.
        Looper.getMainLooper().getQueue().addIdleHandler(() -> onIdleRefresh());
    }

    private boolean onIdleRefresh() {
        refreshSkillList();
        return false;
    }

    public final void refreshSkillList() {
        Collection<Distribute> collection = skillRepo.getDistributesByType(category);
        if (collection == null) {
            // A null result is replaced with an empty list, leaving only the feedback row.
            collection = ListUtils.emptyList();
        }
        PackageManager packageManager = getHostActivity().getPackageManager();
        List<ListItemModel> distributeList = collection.stream()
                .filter(d -> hasInstalledShortcut(packageManager, d))
                .map(this::buildSkillItem)
                .collect(Collectors.toList());

        // The feedback row is appended after filtering, so it always comes last and the list is
        // never empty.
        ListItemModel headerModel = new ListItemModel("report_item", "未找到想要的码？")
                .setValue("立即反馈")
                .setType(6);
        distributeList.add(headerModel);

        // The adapter and its listeners are created once; later refreshes replace the data and
        // reattach the adapter to a recreated list view.
        if (skillAdapter == null) {
            skillAdapter = new SelectSkillAdapter(distributeList);
            recyclerView.setAdapter(skillAdapter);
            skillAdapter.setItemClickListener((item, position) -> {
                onSkillClicked(item, position);
            });
            skillAdapter.setValueClickListener((item, position) -> onReportItemClicked(item, position));
        } else {
            skillAdapter.setData(distributeList);
            if (recyclerView.getAdapter() != skillAdapter) {
                recyclerView.setAdapter(skillAdapter);
            }
            skillAdapter.notifyDataSetChanged();
        }
    }

    private void onReportItemClicked(ListItemModel item, int position) {
        openFeedback();
    }

    private ListItemModel buildSkillItem(Distribute distribute) {
        // An empty txt falls back to name.
        String title = TextUtils.isEmpty(distribute.txt) ? distribute.name : distribute.txt;
        // The key joins type 4 with the distribute id; onSkillSelected later takes the second part
        // of this key back out with DisplayCode.getSecondKeyPart.
        String key = ActionKey.join(4, distribute.id + "", null);
        ListItemModel item = new ListItemModel(key, title);
        AppSkill skill = new AppSkill((Entry) null);
        skill.setSkillId(distribute.id);
        skill.setDisplayText(title);
        skill.setDistribute(distribute);
        item.setData(skill);

        // The row being replaced is shown checked; any other key already in use is disabled and
        // marked in use. When both conditions hold, the checked branch wins.
        if (key.equals(getReplaceKey())) {
            item.setChecked(true);
        } else if (isKeyUsed(key)) {
            item.setEnabled(false).setDesc("使用中");
        }
        return item;
    }

    private void onSkillClicked(ListItemModel item, int position) {
        onSkillSelected(item, position);
    }

    public final void onSkillSelected(ListItemModel item, int position) {
        AppSkill skill = (AppSkill) item.getData();
        // The skill's service name becomes the action id passed to launchAction.
        String actionId = skill.getServiceName();
        launchAction(4, DisplayCode.getSecondKeyPart(item.getKey()), actionId, position);
    }

    /**
     * Returns true when at least one shortcut's package is installed; a null distribute, a null
     * list or an empty list gives false.
     */
    public static boolean hasInstalledShortcut(PackageManager packageManager, Distribute distribute) {
        if (distribute != null && distribute.shortcut_list != null && distribute.shortcut_list.size() != 0) {
            return distribute.shortcut_list.stream().anyMatch(distributeShortcut -> isPackageInstalled(packageManager, distributeShortcut));
        } else {
            return false;
        }
    }

    public static boolean isPackageInstalled(PackageManager packageManager, DistributeShortcut distributeShortcut) {
        try {
            // A package that is not installed makes getApplicationInfo throw; any exception here
            // counts as not installed.
            packageManager.getApplicationInfo(distributeShortcut.package_name, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
