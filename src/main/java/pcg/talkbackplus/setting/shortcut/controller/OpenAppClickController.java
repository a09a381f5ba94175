/*
 * Shows a grid of installed apps inside a shortcut preview page and lets the user pick one.
 * Picking an app writes its package name, label and version into the page's record, then presses
 * the next button. setupPage switches the panels and binds a two-column adapter over the
 * still-empty list. It then posts a spinner and a worker thread; the worker reads the stored apps
 * and posts refreshAppList back to the main thread, which fills the adapter and hides the spinner.
 * The search box filters whatever list the loader last stored.
 */
package pcg.talkbackplus.setting.shortcut.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import app.resources.LayoutRes2;

import app.service.InstalledAppService;

import app.util.ImageLoader;

import app.util.TextWatcherAdapter;

import com.google.android.accessibility.talkback.databinding.RecycleItemOpenAppBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.InstalledApp;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import shortcut.page.PreviewPage;

public class OpenAppClickController extends PreviewPage {
    /**
     * Replaced as a whole by loadInstalledApps on the worker thread; the search filter and
     * refreshAppList read it on the main thread.
     */
    public List<InstalledApp> installedApps = new ArrayList<>();
    public OpenAppAdapter adapter;
    public InstalledAppService appLoader;
    public LoadingDialog loadingDialog;
    public Handler handler;
    public PackageManager packageManager;

    public OpenAppClickController(Context context,
                                  ShortcutPageRecord record,
                                  long shortcutId) {
        super(context, record, shortcutId);
        appLoader = new InstalledAppService(context);
        this.loadingDialog = new LoadingDialog(context);
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void showLoading() {
        getLabelBinding().loadingLayout.getRoot().setVisibility(View.VISIBLE);
        getLabelBinding().loadingLayout.loadingView.startLoading();
    }

    private void refreshAppList() {
        adapter.setData(installedApps);
        adapter.notifyDataSetChanged();
        getLabelBinding().loadingLayout.loadingView.stopLoading();
        getLabelBinding().loadingLayout.getRoot().setVisibility(View.GONE);
    }

    /**
     * Runs on the thread from startLoadingApps, so the adapter is only touched inside the posted
     * refreshAppList.
     */
    private void loadInstalledApps() {
        installedApps = appLoader.getStoredApps();
        handler.post(() -> refreshAppList());
    }

    private void startLoadingApps() {
        new Thread(() -> loadInstalledApps()).start();
    }

    private void onSecondaryClick(View v) {
        getLabelBinding().closeButton.performClick();
    }

    private void onPositiveClick(View v) {
        getLabelBinding().closeButton.performClick();
    }

    /**
     * The record is filled directly in onAppSelected when a row is tapped, so this override writes
     * nothing.
     */
    @Override
    public void saveToRecord() {

    }

    @Override
    public void setupPage() {
        super.setupPage();
        // Posted to the main looper ahead of startLoadingApps, so the spinner is shown before the
        // worker thread begins.
        handler.post(() -> showLoading());
        getLabelBinding().appPanel.setVisibility(View.VISIBLE);
        getLabelBinding().searchPanel.setVisibility(View.VISIBLE);
        getLabelBinding().defaultPanel.setVisibility(View.GONE);
        getLabelBinding().appList.setLayoutManager(new GridLayoutManager(this.getContext(), 2));
        // Built over the list as it is now, normally empty; refreshAppList later swaps in the
        // loaded apps with setData.
        adapter = new OpenAppAdapter(installedApps);
        getLabelBinding().appList.setAdapter(adapter);
        handler.post(() -> startLoadingApps());
        getLabelBinding().searchInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                TextWatcherAdapter.super.afterTextChanged(s);
                List<InstalledApp> filterApps = new ArrayList<>();
                for (int i = 0; i < installedApps.size(); i++) {
                    // Case-sensitive substring match: typing "Ma" keeps "Maps" but drops "maps",
                    // and cleared text matches every label and restores the full list.
                    if (installedApps.get(i).label.contains(s)) {
                        filterApps.add(installedApps.get(i));
                    }
                }
                // Only the adapter's data changes; installedApps keeps the full list, so each edit
                // filters from all apps again.
                adapter.setData(filterApps);
                adapter.notifyDataSetChanged();
            }
        });
        getLabelBinding().secondaryButton.setOnClickListener(this::onSecondaryClick);
        getLabelBinding().positiveButton.setOnClickListener(this::onPositiveClick);
    }

    @Override
    public int getMode() {
        return 8;
    }

    public class OpenAppAdapter extends QuickAdapter<InstalledApp> {
        public OpenAppAdapter(List<InstalledApp> items) {
            super(items);
        }

        /**
         * Fills the outer page's record and then simulates a tap on its next button, so choosing
         * an app both saves the choice and advances the page.
         */
        private void onAppSelected(InstalledApp app, View v) {
            OpenAppClickController.this.getRecord().setPackageName(app.package_name);
            OpenAppClickController.this.getRecord().setApplicationName(app.label);
            OpenAppClickController.this.getRecord().setVersion(app.version_name);
            OpenAppClickController.this.getLabelBinding().nextButton.performClick();
        }

        @Override
        public int getLayoutId(int viewType) {
            return LayoutRes2.recycle_item_open_app;
        }

        @Override
        public void convert(VH holder, InstalledApp model, int position) {
            RecycleItemOpenAppBinding binding = RecycleItemOpenAppBinding.bind(holder.itemView);
            binding.appName.setText(model.label);
            try {
                // Fetched from the outer page's context the first time any row binds, then reused
                // for later rows.
                if (packageManager == null) {
                    packageManager = OpenAppClickController.this.getContext().getPackageManager();
                }
                // Any failure getting the icon is caught and ignored, so the row still shows its
                // label.
                ImageLoader.loadAppIcon(packageManager, model.package_name, binding.appIcon);
            } catch (Exception err) {

            }
            holder.itemView.setOnClickListener(v -> onAppSelected(model, v));
        }
    }
}
