/*
 * Lists installed apps as selectable launch actions, with a search field that filters them by
 * label. Loading begins once the main thread is idle after onStart and runs off the main thread.
 * loadAppList takes the stored apps or scans for them, filters by keyword, turns each app into an
 * item keyed with action type 11, and posts the list back to the main thread. The adapter field
 * also serves as a guard: while it is non-null, loadAppList does nothing, so a search clears it to
 * force a reload. Tapping an app passes its package name to launchAction.
 */
package scanner.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.service.InstalledAppService;
import app.skill.AtomicService;
import app.util.TextWatcherAdapter;

import com.google.android.accessibility.talkback.databinding.FragmentLaunchActionInstalledAppBinding;
import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.db.model.DisplayCode;
import com.velsatro.db.model.InstalledApp;
import com.velsatro.model.ActionKey;
import com.velsatro.widget.ToastUtils;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.skill.OpenAppSkill;

import scanner.ui.adapter.SelectSkillAdapter;

public class LaunchActionInstalledAppFragment extends LaunchActionSelectBaseFragment {
    public InstalledAppService appRepository;
    public String keyword;
    public SelectSkillAdapter adapter;

    public FragmentLaunchActionInstalledAppBinding binding;

    public Activity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;

        this.appRepository = new InstalledAppService(context.getApplicationContext());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSource("select_open_app");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        binding = FragmentLaunchActionInstalledAppBinding.inflate(inflater, container, false);
        binding.installedAppSearchInput.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));
        // A new view starts with no adapter, so the next loadAppList call builds one and loads.
        adapter = null;
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The idle handler runs once the main message queue has no pending work.
        Looper.getMainLooper()
                .getQueue()
                .addIdleHandler(() -> loadAppsWhenIdle());
    }

    private boolean loadAppsWhenIdle() {
        loadAppList();
        // Returning false removes the idle handler after this single run.
        return false;
    }

    public final void loadAppList() {
        // A load has already been started for the current adapter; only a search or a new view
        // clears the field.
        if (adapter != null) {
            return;
        }

        adapter = new SelectSkillAdapter();
        adapter.setItemClickListener((item, position) -> onAppClicked(item, position));
        showLoading();

        // getInstalledApps and onAppsLoaded run on a background thread, and UI work is posted to
        // the main thread. exceptionally also catches failures thrown while filtering or mapping
        // in onAppsLoaded.
        CompletableFuture
                .supplyAsync(() -> getInstalledApps())
                .thenAccept(items -> onAppsLoaded(items))
                .exceptionally(e -> onLoadError(e));
    }

    private List getInstalledApps() {
        List<InstalledApp> list = appRepository.getStoredApps();
        // An empty stored list falls back to a full scan of installed apps.
        if (list == null || list.size() == 0) {
            list = appRepository.scanInstalledApps();
        }
        return list;
    }

    private boolean matchesKeyword(InstalledApp app) {
        // Plain String.contains, so matching is case-sensitive: the keyword "Map" matches "Maps"
        // but not "maps".
        return app.label.contains(this.keyword);
    }

    private void onAppsLoaded(List list) {
        // An empty keyword keeps every app.
        if (!TextUtils.isEmpty(keyword)) {
            list = (List) list.stream()
                    .filter(app -> matchesKeyword((InstalledApp) app))
                    .collect(Collectors.toList());
        }
        List _list = (List) list.stream()
                .map(app -> toListItem((InstalledApp) app))
                .collect(Collectors.toList());

        TalkbackplusApplication.getInstance()
                .postToMain(() -> showApps(_list));
    }

    private Void onLoadError(Throwable e) {
        TalkbackplusApplication.getInstance()
                .postToMain(() -> showLoadError());

        return null;
    }

    private void showLoadError() {
        hideLoading();
        ToastUtils.showText(getHostActivity(), "加载app列表失败");
    }

    private ListItemModel toListItem(InstalledApp app) {
        OpenAppSkill skill = new OpenAppSkill();
        skill.setServiceId(app.package_name);
        skill.setServiceName(app.label);

        String key = ActionKey.join(11, skill.getServiceId(), null);
        ListItemModel item = new ListItemModel(key, skill.getServiceName());
        // The key being replaced stays selectable and is shown checked. Any other key already in
        // use is disabled and labeled as in use.
        if (key.equals(this.getReplaceKey())) {
            item.setChecked(true);
        } else if (isKeyUsed(key)) {
            item.setEnabled(false)
                    .setDesc("使用中");
        }
        item.setData(skill);
        return item;
    }

    private void showApps(List items) {
        // The adapter and layout manager are attached again each time, because a search reload
        // builds a new adapter.
        LinearLayoutManager llmAll = new LinearLayoutManager(getHostActivity());
        llmAll.setOrientation(LinearLayoutManager.VERTICAL);
        binding.installedAppRecyclerView.setAdapter(adapter);
        binding.installedAppRecyclerView.setLayoutManager(llmAll);

        adapter.setData(items);
        adapter.notifyDataSetChanged();

        hideLoading();
    }

    public final void onAppClicked(ListItemModel model, int position) {
        Activity a = getHostActivity();
        if (a == null) {
            return;
        }

        AtomicService s = (AtomicService) model.getData();
        // toListItem keys are type 11 joined with the package name, so the second key part is the
        // package name.
        launchAction(11, DisplayCode.getSecondKeyPart(model.getKey()),
                s.getServiceName(), position);
    }

    private void onSearchFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            // The watcher is attached only while the field has focus, so text changes without
            // focus trigger no reload.
            binding.installedAppSearchInput.addTextChangedListener(this.searchWatcher);
        } else {
            binding.installedAppSearchInput.removeTextChangedListener(this.searchWatcher);
        }
    }

    // Reloads the filtered list 200 ms after the last keystroke
    public TextWatcher searchWatcher = new TextWatcherAdapter() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            keyword = s != null ? s.toString() : "";
            // Example: three letters typed 100 ms apart cancel the first two scheduled reloads, so
            // only one runs.
            getHandler().removeCallbacks(searchRunnable);
            getHandler().postDelayed(searchRunnable, 200);
        }
    };

    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the adapter lifts the guard in loadAppList, so the list reloads with the
            // new keyword.
            adapter = null;
            loadAppList();
        }
    };

    @Override
    public Activity getHostActivity() {
        return activity;
    }
}
