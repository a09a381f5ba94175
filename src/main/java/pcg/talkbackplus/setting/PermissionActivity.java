/*
 * Shows a settings page that lists the app's required, other and advanced permissions in three
 * RecyclerViews and lets the user grant each one by tapping its row. Row state comes from
 * PermissionViewModel. reloadItems refreshes its statuses, rebuilds all three item lists and
 * pushes them into the adapters. It runs when the view model's granted-flag LiveData changes, when
 * the core service connects, when a settings screen returns, and on each resume. Runtime
 * permissions go through an Activity Result launcher whose callback folds the answers into granted
 * and denied bit masks for the view model. Accessibility, battery, notification listening,
 * background popups and all-files access go to settings screens, a guide controller or a
 * broadcast. Idle handlers on the main looper defer the retry dialogs, and onStart/onStop time the
 * visit for analytics.
 */
package pcg.talkbackplus.setting;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorRes;
import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.ResourceIds;
import app.resources.StringRes;

import app.analytics.TrackerManager;

import app.util.DeviceUtils;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;
import app.util.RomInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.QuickAdapter;
import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.widget.ActionBar;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.HorizontalDividerDecoration;

import guide.AccessibilityGuideController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tracking.TrackablePage;

import org.greenrobot.eventbus.ThreadMode;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import scanner.ui.EnergySettingActivity;
import scanner.viewmodel.PermissionViewModel;

import event.Event;

/**
 * Reachable through the router path /setting/permission. Implements TrackablePage to supply
 * auth_page, the page name that every tracking call here passes.
 */
@Route(path = "/setting/permission")
public class PermissionActivity extends AppCompatActivity implements TrackablePage {

    /**
     * Custom top bar. onCreate repurposes its right-side text as a link to EnergySettingActivity,
     * and its back button logs a click and finishes.
     */
    public ActionBar actionBar;
    public TextView headerActionText;

    /**
     * One list per section. The advanced list is set to GONE in onCreate and nothing here makes it
     * visible again, so its rows are built but not shown.
     */
    public RecyclerView requiredRecycler;
    public RecyclerView otherRecycler;
    public RecyclerView advancedRecycler;
    /**
     * Each adapter binds rows by item type. Type 2 is a plain status row, 3 a bold section title
     * and 4 a permission row whose text and colour follow its checked state. Type 5, which only
     * the required builder produces, is a link to a guide page.
     */
    public QuickAdapter<ListItemModel> requiredAdapter;
    public QuickAdapter<ListItemModel> otherAdapter;
    public QuickAdapter<ListItemModel> advancedAdapter;
    public LinearLayoutManager requiredLayoutManager;
    public LinearLayoutManager otherLayoutManager;
    public LinearLayoutManager advancedLayoutManager;

    /**
     * Current row models, replaced as a whole by reloadItems. They are still null when the
     * adapters are constructed in onCreate and are first filled by the first reload.
     */
    public List<ListItemModel> requiredItems;
    public List<ListItemModel> otherItems;
    public List<ListItemModel> advancedItems;

    /**
     * Source of every flag, status text and per-key state shown on the page. Scoped to this
     * activity through ViewModelProvider.
     */
    public PermissionViewModel viewModel;

    public boolean initFlag = true;

    /**
     * Drives the accessibility guide and shows confirm dialogs. onCreate creates it, but every
     * onStart releases it and replaces it with a new instance wired to permissionCallback, so only
     * those instances carry the listener.
     */
    public AccessibilityGuideController permissionHelper;
    /**
     * Read from the is_block extra. When true, the system back press sends the task to the
     * background instead of finishing this page.
     */
    public boolean blocked = false;
    /**
     * Set by permissionCallback once a guide starts or finishes. checkPermissionsOnResume offers a
     * retry only when it is set, the accessibility service is not running and the failed-dialog
     * count is still 0.
     */
    public boolean permissionFailed = false;

    /**
     * Both must be registered in onCreate, because the Activity Result API rejects registration
     * once the activity has reached STARTED. permissionLauncher serves every runtime request made
     * through requestPermissions.
     */
    public ActivityResultLauncher<String[]> permissionLauncher;
    public ActivityResultLauncher<String[]> secondaryPermissionLauncher;
    /**
     * Registered only on Android 11 (R) and later and null below that. buildOtherItems adds the
     * PERMISSION_KEY_STORAGE_MANAGER row, the only user of this launcher, only on R and later.
     */
    public ActivityResultLauncher<Intent> storageManagerLauncher;
    public ActivityResultLauncher<Intent> settingsLauncher;

    /**
     * Key of the permission this page was opened for, read from the handle_permission_key extra on
     * every reload. The matching row pulses and shows a pointer until it is granted; when the key
     * is null no row matches, because equals(null) is false.
     */
    public String pendingPermissionKey;
    /**
     * Kept so that a later resume does not stack a second dialog while the previous one is still
     * attached to a window.
     */
    public DialogOverlay retryDialog;
    public DialogOverlay batteryRetryDialog;
    /**
     * Wall-clock time of the last runtime request. onPermissionResult compares it with the moment
     * the result arrives.
     */
    public long lastRequestTime;

    /**
     * Both guide events post to the main looper with a 500 ms delay and set the same flag. Either
     * starting or finishing the guide therefore arms the retry check for the next idle pass after
     * a resume.
     */
    public AccessibilityGuideController.GuideListener permissionCallback = new AccessibilityGuideController.GuideListener() {
        @Override
        public void onGuideStarted() {
            new Handler(Looper.getMainLooper()).postDelayed(this::markStarted, 500);
        }

        @Override
        public void onGuideFinished() {
            new Handler(Looper.getMainLooper()).postDelayed(this::markFinished, 500);
        }

        private void markStarted() {
            PermissionActivity.this.permissionFailed = true;
        }

        private void markFinished() {
            PermissionActivity.this.permissionFailed = true;
        }
    };

    /**
     * Builds the views, the three adapters and the result launchers, then subscribes to the view
     * model and EventBus. The lists stay empty until the first reloadItems call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(getColor(ColorRes.status_bar));

        setContentView(StringRes.activity_permission);

        actionBar = findViewById(ResourceIds.action_bar);
        actionBar.setTitleText(getString(ResourceIds.permission_page_title));
        headerActionText = actionBar.findViewById(ResourceIds.header_right_text);
        // Clears the background and forces black 14sp text so the header's right text reads as a
        // plain link.
        headerActionText.setBackground(null);
        headerActionText.setTextSize(14f);
        headerActionText.setTextColor(Color.parseColor("#000000"));
        headerActionText.setText(getString(ResourceIds.energy_setting));
        headerActionText.setVisibility(View.VISIBLE);
        headerActionText.setOnClickListener(this::openEnergySetting);

        requiredRecycler = findViewById(ResourceIds.required_permission_list);
        otherRecycler = findViewById(ResourceIds.other_permission_list);
        advancedRecycler = findViewById(ResourceIds.advanced_permission_list);
        advancedRecycler.setVisibility(View.GONE);

        // Each list gets its own vertical LinearLayoutManager, because a layout manager can be
        // attached to only one RecyclerView at a time.
        requiredLayoutManager = new LinearLayoutManager(this);
        requiredLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        requiredRecycler.setLayoutManager(requiredLayoutManager);

        otherLayoutManager = new LinearLayoutManager(this);
        otherLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        otherRecycler.setLayoutManager(otherLayoutManager);

        advancedLayoutManager = new LinearLayoutManager(this);
        advancedLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        advancedRecycler.setLayoutManager(advancedLayoutManager);

        requiredAdapter = new QuickAdapter<ListItemModel>(requiredItems) {
            // Returning the item type as the view type makes RecyclerView reuse a holder only for
            // rows of the same type.
            @Override
            public int getItemViewType(int position) {
                return getItemData(position).getType();
            }

            @Override
            public void convert(VH holder, ListItemModel item, int position) {
                // Guide rows carry only a link text and open the matching guide page. They skip
                // the status, highlight and tracking logic below.
                if (item.getType() == 5) {
                    TextView guideText = holder.itemView.findViewById(ResourceIds.guide_text);
                    guideText.setText(item.getText());
                    holder.itemView.setOnClickListener(view -> handleGuideClick(item, position, view));
                } else {
                    // An icon value of 0 is treated as no icon, and the image view is left as it
                    // was.
                    if (item.getIcon() != 0) holder.setImageRes(ResourceIds.item_icon, item.getIcon());
                    TextView status = holder.itemView.findViewById(ResourceIds.item_status);
                    ImageView flag = holder.itemView.findViewById(ResourceIds.item_pointer);

                    TextView title = holder.itemView.findViewById(ResourceIds.item_title);
                    TextView desc = holder.itemView.findViewById(ResourceIds.item_desc);
                    View divider = holder.itemView.findViewById(ResourceIds.item_divider);
                    View flow = holder.itemView.findViewById(ResourceIds.item_highlight);
                    title.setText(item.getText());

                    // Status is made visible first because holders are recycled. The type 3 branch
                    // further down hides it again for titles.
                    status.setVisibility(View.VISIBLE);
                    // Reuses the animation already attached to the highlight view so that
                    // rebinding a row does not stack a second one.
                    Animation animation = flow.getAnimation();

                    // Highlight the item that this page was opened for until it is granted
                    if (item.getKey().equals(pendingPermissionKey) && !item.isChecked()) {
                        flag.setImageResource(IdRes2.permission_pointer);
                        flag.setVisibility(View.VISIBLE);
                        // Shifts the pointer 11 dp down, converted to pixels for this screen's
                        // density.
                        flag.setTranslationY(DeviceUtils.dpToPx(PermissionActivity.this, 11.0f));
                        flow.setVisibility(View.VISIBLE);
                        if (animation == null) {
                            // Fades alpha from 1.0 to 0.15 over 1000 ms and back, repeating
                            // forever, so one full pulse takes 2 seconds.
                            animation = new AlphaAnimation(1.0F, 0.15F);
                            animation.setDuration(1000L);
                            animation.setRepeatCount(Animation.INFINITE);
                            animation.setRepeatMode(Animation.REVERSE);
                            flow.setAnimation(animation);
                        }
                        animation.start();
                    } else {
                        flag.setVisibility(View.GONE);
                        flow.setVisibility(View.GONE);
                        // Stops the pulse on a recycled holder whose new item is not the pending
                        // one or has just been granted.
                        if (animation != null) animation.cancel();
                    }
                    // Descriptions are parsed as legacy HTML, so markup inside description strings
                    // renders as styled text.
                    if (TextUtils.isEmpty(item.getDesc())) {
                        desc.setVisibility(View.GONE);
                    } else {
                        desc.setVisibility(View.VISIBLE);
                        desc.setText(Html.fromHtml(item.getDesc(), Html.FROM_HTML_MODE_LEGACY));
                    }
                    // Logs event 1007 with a 1-based position, so adapter position 0 is sent as
                    // pos 1, before dispatching to onItemClick.
                    holder.itemView.setOnClickListener(view -> {
                        Map<String, Object> params = new HashMap<>();
                        params.put("pos", position + 1);
                        TrackerManager.trackUiEvent(
                                "ScanTracker",
                                "1007",
                                getTrackerPageName(),
                                "click",
                                item.getText(),
                                params
                        );
                        onItemClick(item, position);
                    });
                    // This call must come after setOnClickListener, which itself marks the view
                    // clickable. Granted rows end up unclickable, so only rows still missing their
                    // permission react to taps.
                    holder.itemView.setClickable(!item.isChecked());
                    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) status.getLayoutParams();
                    // Sets the status margin from 0 dp on every bind so that a recycled holder
                    // carries over no earlier margin.
                    lp.rightMargin = DeviceUtils.dpToPx(getApplicationContext(), 0.0f);
                    // Type 2 rows show the view model's status text as is, always in the off
                    // colour, whatever their checked state.
                    if (item.getType() == 2) {
                        status.setTextColor(getResources().getColor(ColorRes.permission_status_off, null));
                        status.setVisibility(View.VISIBLE);
                        status.setText(TextUtils.isEmpty(item.getValue()) ? "" : item.getValue());
                    } else if (item.getType() == 4) {
                        // An unchecked permission row falls back to the literal 未开启 when the view
                        // model gives no status text, and shows its divider.
                        if (!item.isChecked()) {
                            status.setTextColor(getResources().getColor(ColorRes.permission_status_off, null));
                            status.setText(TextUtils.isEmpty(item.getValue()) ? "未开启" : item.getValue().trim());
                            divider.setVisibility(View.VISIBLE);
                        } else {
                            // A checked row shows its trimmed status text in the on colour.
                            status.setText(item.getValue().trim());
                            status.setTextColor(getResources().getColor(ColorRes.permission_status_on, null));
                        }
                    } else if (item.getType() == 3) {
                        // Section titles are bold 16sp with no divider or status. They are made
                        // unclickable even though a listener was set above.
                        divider.setVisibility(View.GONE);
                        title.setTextSize(16f);
                        title.setTypeface(Typeface.DEFAULT_BOLD);
                        holder.itemView.setClickable(false);
                        status.setVisibility(View.GONE);
                    }
                }
            }

            // Picks the layout by adapter position rather than by item type. Position 3 inflates
            // the title layout, position 5 the guide layout, and every other position the standard
            // permission row.
            @Override
            public int getLayoutId(int position) {
                if (position == 3) return StringRes.item_permission_title;
                if (position == 5) return StringRes.item_permission_guide;
                return StringRes.item_permission;
            }

            // Ignores the clicked view and forwards to openGuidePage, which picks the guide from
            // the item key.
            private void handleGuideClick(ListItemModel item, int position, View view) {
                openGuidePage(item, position);
            }
        };
        requiredRecycler.setAdapter(requiredAdapter);

        // Binds rows with the same type 2, 3 and 4 handling as the required list but has no
        // guide-row branch. Only position 3 gets the title layout.
        otherAdapter = new QuickAdapter<ListItemModel>(otherItems) {
            @Override
            public int getItemViewType(int position) {
                return getItemData(position).getType();
            }

            @Override
            public void convert(VH holder, ListItemModel item, int position) {
                if (item.getIcon() != 0) holder.setImageRes(ResourceIds.item_icon, item.getIcon());

                TextView status = holder.itemView.findViewById(ResourceIds.item_status);
                ImageView flag = holder.itemView.findViewById(ResourceIds.item_pointer);

                TextView title = holder.itemView.findViewById(ResourceIds.item_title);
                TextView desc = holder.itemView.findViewById(ResourceIds.item_desc);
                View divider = holder.itemView.findViewById(ResourceIds.item_divider);
                View flow = holder.itemView.findViewById(ResourceIds.item_highlight);
                title.setText(item.getText());


                status.setVisibility(View.VISIBLE);
                Animation animation = flow.getAnimation();

                // Same highlight rule as the required list: only the pending key's row, and only
                // while it is unchecked, gets the pointer and the pulsing highlight.
                if (item.getKey().equals(pendingPermissionKey) && !item.isChecked()) {
                    flag.setImageResource(IdRes2.permission_pointer);
                    flag.setVisibility(View.VISIBLE);
                    flag.setTranslationY(DeviceUtils.dpToPx(PermissionActivity.this, 11.0f));
                    flow.setVisibility(View.VISIBLE);
                    if (animation == null) {
                        animation = new AlphaAnimation(1.0F, 0.15F);
                        animation.setDuration(1000L);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setRepeatMode(Animation.REVERSE);
                        flow.setAnimation(animation);
                    }
                    animation.start();
                } else {
                    flag.setVisibility(View.GONE);
                    flow.setVisibility(View.GONE);
                    if (animation != null) animation.cancel();
                }
                if (TextUtils.isEmpty(item.getDesc())) {
                    desc.setVisibility(View.GONE);
                } else {
                    desc.setVisibility(View.VISIBLE);
                    desc.setText(Html.fromHtml(item.getDesc(), Html.FROM_HTML_MODE_LEGACY));
                }
                holder.itemView.setOnClickListener(view -> {
                    Map<String, Object> params = new HashMap<>();
                    params.put("pos", position + 1);
                    TrackerManager.trackUiEvent(
                            "ScanTracker",
                            "1007",
                            getTrackerPageName(),
                            "click",
                            item.getText(),
                            params
                    );
                    onItemClick(item, position);
                });
                // Placed after setOnClickListener for the same reason as in the required list:
                // granted rows become unclickable.
                holder.itemView.setClickable(!item.isChecked());
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) status.getLayoutParams();
                lp.rightMargin = DeviceUtils.dpToPx(getApplicationContext(), 0.0f);
                if (item.getType() == 2) {
                    status.setTextColor(getResources().getColor(ColorRes.permission_status_off, null));
                    status.setVisibility(View.VISIBLE);
                    status.setText(TextUtils.isEmpty(item.getValue()) ? "" : item.getValue());
                } else if (item.getType() == 4) {
                    if (!item.isChecked()) {
                        status.setTextColor(getResources().getColor(ColorRes.permission_status_off, null));
                        status.setText(TextUtils.isEmpty(item.getValue()) ? "未开启" : item.getValue().trim());
                        divider.setVisibility(View.VISIBLE);
                    } else {
                        status.setText(item.getValue().trim());
                        status.setTextColor(getResources().getColor(ColorRes.permission_status_on, null));
                    }
                } else if (item.getType() == 3) {
                    divider.setVisibility(View.GONE);
                    title.setTextSize(16f);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.itemView.setClickable(false);
                    status.setVisibility(View.GONE);
                }
            }

            @Override
            public int getLayoutId(int position) {
                if (position == 3) return StringRes.item_permission_title;
                return StringRes.item_permission;
            }
        };
        otherRecycler.setAdapter(otherAdapter);

        // Bound like the other list, but its RecyclerView was set to GONE above, so these rows are
        // not shown on this page.
        advancedAdapter = new QuickAdapter<ListItemModel>(advancedItems) {
            @Override
            public int getItemViewType(int position) {
                return getItemData(position).getType();
            }

            @Override
            public void convert(VH holder, ListItemModel item, int position) {
                if (item.getIcon() != 0) holder.setImageRes(ResourceIds.item_icon, item.getIcon());

                TextView status = holder.itemView.findViewById(ResourceIds.item_status);
                ImageView flag = holder.itemView.findViewById(ResourceIds.item_pointer);

                TextView title = holder.itemView.findViewById(ResourceIds.item_title);
                TextView desc = holder.itemView.findViewById(ResourceIds.item_desc);
                View divider = holder.itemView.findViewById(ResourceIds.item_divider);
                View flow = holder.itemView.findViewById(ResourceIds.item_highlight);
                title.setText(item.getText());

                status.setVisibility(View.VISIBLE);
                Animation animation = flow.getAnimation();

                // The pending-key highlight also applies here, so a pending key that names an
                // advanced permission marks a row in this hidden list.
                if (item.getKey().equals(pendingPermissionKey) && !item.isChecked()) {
                    flag.setImageResource(IdRes2.permission_pointer);
                    flag.setVisibility(View.VISIBLE);
                    flag.setTranslationY(DeviceUtils.dpToPx(PermissionActivity.this, 11.0f));
                    flow.setVisibility(View.VISIBLE);
                    if (animation == null) {
                        animation = new AlphaAnimation(1.0F, 0.15F);
                        animation.setDuration(1000L);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setRepeatMode(Animation.REVERSE);
                        flow.setAnimation(animation);
                    }
                    animation.start();
                } else {
                    flag.setVisibility(View.GONE);
                    flow.setVisibility(View.GONE);
                    if (animation != null) animation.cancel();
                }
                if (TextUtils.isEmpty(item.getDesc())) {
                    desc.setVisibility(View.GONE);
                } else {
                    desc.setVisibility(View.VISIBLE);
                    desc.setText(Html.fromHtml(item.getDesc(), Html.FROM_HTML_MODE_LEGACY));
                }
                holder.itemView.setOnClickListener(view -> {
                    Map<String, Object> params = new HashMap<>();
                    params.put("pos", position + 1);
                    TrackerManager.trackUiEvent(
                            "ScanTracker",
                            "1007",
                            getTrackerPageName(),
                            "click",
                            item.getText(),
                            params
                    );
                    onItemClick(item, position);
                });
                holder.itemView.setClickable(!item.isChecked());
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) status.getLayoutParams();
                lp.rightMargin = DeviceUtils.dpToPx(getApplicationContext(), 0.0f);
                if (item.getType() == 2) {
                    status.setTextColor(getResources().getColor(ColorRes.permission_status_off, null));
                    status.setVisibility(View.VISIBLE);
                    status.setText(TextUtils.isEmpty(item.getValue()) ? "" : item.getValue());
                } else if (item.getType() == 4) {
                    if (!item.isChecked()) {
                        status.setTextColor(getResources().getColor(ColorRes.permission_status_off, null));
                        status.setText(TextUtils.isEmpty(item.getValue()) ? "未开启" : item.getValue().trim());
                        divider.setVisibility(View.VISIBLE);
                    } else {
                        status.setText(item.getValue().trim());
                        status.setTextColor(getResources().getColor(ColorRes.permission_status_on, null));
                    }
                } else if (item.getType() == 3) {
                    divider.setVisibility(View.GONE);
                    title.setTextSize(16f);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.itemView.setClickable(false);
                    status.setVisibility(View.GONE);
                }
            }

            @Override
            public int getLayoutId(int position) {
                if (position == 3) return StringRes.item_permission_title;
                return StringRes.item_permission;
            }
        };
        advancedRecycler.setAdapter(advancedAdapter);

        int horizontalPadding = DeviceUtils.dpToPx(getApplicationContext(), 24.0f);
        int verticalPadding = DeviceUtils.dpToPx(getApplicationContext(), 24.0f);
        HorizontalDividerDecoration divider = new HorizontalDividerDecoration(getApplicationContext());
        divider.setPadding(horizontalPadding, 0, verticalPadding, 0);

        // ViewModelProvider scoped to this activity returns the same PermissionViewModel across
        // configuration changes. Observing with the activity as owner delivers changes only while
        // the page is at least started, and the observer is removed on destroy.
        viewModel = new ViewModelProvider(this).get(PermissionViewModel.class);
        viewModel.getGrantedFlagsLive().observe(this, this::onDataChanged);
        // The header back button goes through onHeaderBackClick and ignores the blocked flag that
        // onBackPressed honours.
        actionBar.setHeaderBackClickListener(view -> onHeaderBackClick(view));

        getIntent();
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false when the extra is absent, so the back press behaves normally.
            blocked = intent.getBooleanExtra("is_block", false);
        }
        // First guide controller. onStart releases it and replaces it before the page is shown.
        permissionHelper = new AccessibilityGuideController(PermissionActivity.this, PermissionActivity.this);
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionResult
        );
        secondaryPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onSecondaryPermissionResult
        );
        // The all-files access screen exists only from Android 11, so the launcher for it is
        // registered only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            storageManagerLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onStorageManagerResult
            );
        }
        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSettingsResult
        );
        // Covers both the main-thread app messages and the sticky battery-retry event. EventBus
        // delivers a matching sticky event as soon as the subscriber registers, so a retry posted
        // before this page opened is still handled. Paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Logs a back click with an empty parameter map and finishes.
     */
    private void onHeaderBackClick(View view) {
        Map<String, Object> params = new HashMap<>();

        TrackerManager.trackUiEvent(
                "ScanTracker",
                "1007",
                getTrackerPageName(),
                "click",
                "back",
                params
        );
        finish();
    }

    /**
     * Target of the header's right text, set up in onCreate.
     */
    private void openEnergySetting(View view) {
        Intent intent = new Intent(PermissionActivity.this, EnergySettingActivity.class);
        startActivity(intent);
    }

    /**
     * Splits the launcher's result map into two bit masks, ORing each permission's flag into
     * either the granted or the denied mask, and passes both to the view model in one call. For
     * example, CAMERA granted and RECORD_AUDIO denied give a granted mask holding only CAMERA's
     * flag and a denied mask holding only RECORD_AUDIO's flag.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        int grantedFlags = 0;
        int deniedFlags = 0;
        for (String permission : result.keySet()) {
            viewModel.toPermissionKey(permission);
            // Keys come from the result map's own keySet, so each lookup finds an entry.
            if (result.get(permission)) {
                grantedFlags |= viewModel.getPermissionFlag(permission);
            } else {
                deniedFlags |= viewModel.getPermissionFlag(permission);
            }
        }
        viewModel.updateFlags(grantedFlags, deniedFlags);
        // A result this soon after the request means no prompt was shown; open the settings page instead
        if (System.currentTimeMillis() - lastRequestTime < 500) {
            // Example: a request at 10 000 ms answered at 10 200 ms gives 200 < 500, so settings
            // open. MIUI and Vivo each have a dedicated PermissionUtils call, and every other ROM
            // uses openAppDetailsSettings.
            if (RomInfo.isMiui()) {
                PermissionUtils.openMiuiPermissionSettings(this);
            } else if (RomInfo.isVivo()) {
                PermissionUtils.openVivoPermissionSettings(this);
            } else {
                PermissionUtils.openAppDetailsSettings(this);
            }
        }
    }

    /**
     * Builds the same granted and denied masks as onPermissionResult. It also writes each
     * permission's state under its page key through applyPermissionResults, and then moves the
     * view model on to its next handler key. It has no quick-answer fallback to settings.
     */
    private void onSecondaryPermissionResult(Map<String, Boolean> result) {
        int grantedFlags = 0;
        int deniedFlags = 0;
        for (String permission : result.keySet()) {
            viewModel.toPermissionKey(permission);
            if (result.get(permission)) {
                grantedFlags |= viewModel.getPermissionFlag(permission);
            } else {
                deniedFlags |= viewModel.getPermissionFlag(permission);
            }
        }
        applyPermissionResults(result);
        viewModel.updateFlags(grantedFlags, deniedFlags);
        viewModel.setCurrentPermission(viewModel.getNextHandlerKey());
    }

    /**
     * Ignores the returned ActivityResult and reads the outcome from
     * Environment.isExternalStorageManager. Flag 16 goes into the granted mask when access is held
     * and into the denied mask otherwise.
     */
    private void onStorageManagerResult(ActivityResult result) {
        if (Environment.isExternalStorageManager()) {
            viewModel.updateFlags(16, 0);
        } else {
            viewModel.updateFlags(0, 16);
        }
    }

    /**
     * Runs when a background-popup settings screen started through settingsLauncher returns. It
     * re-reads every status, since the change was made outside the app.
     */
    private void onSettingsResult(ActivityResult result) {
        reloadItems();
    }

    /**
     * Positive button of the background-location dialog. It sends the request through the same
     * launcher as every other runtime permission.
     */
    private void requestBackgroundLocation(DialogInterface dialog, int which) {
        requestPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Negative button of the background-location dialog.
     */
    public static void dismissDialogCallback(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Idle-handler body. Returning false removes the handler from the queue, so each posted retry
     * event checks for the dialog once.
     */
    private boolean retryBatteryCheck() {
        showBatteryRetryDialog();
        return false;
    }

    /**
     * Retry button of the accessibility dialog. It restarts the guide, logs event 1049 with
     * confirm and sets the failed-dialog count to 1, so the == 0 test in checkPermissionsOnResume
     * fails while the count stays there. The received view is cast to DialogOverlay before
     * dismissing.
     */
    private void onRetryConfirm(View view) {
        enableAccessibility();
        TrackerManager.trackUiEvent(
                "ScanTracker",
                "1049",
                "permission",
                "click",
                "confirm",
                null
        );
        viewModel.setAccFailedDialogCount(1);
        ((DialogOverlay) view).dismissWithAnimation();
    }

    /**
     * Cancel button of the accessibility dialog. It logs cancel and also sets the count to 1, so
     * cancelling suppresses later retry offers just as retrying does.
     */
    private void onRetryCancel(View view) {
        TrackerManager.trackUiEvent(
                "ScanTracker",
                "1049",
                "permission",
                "click",
                "cancel",
                null
        );
        viewModel.setAccFailedDialogCount(1);
        ((DialogOverlay) view).dismissWithAnimation();
    }

    /**
     * Runs once when the main thread goes idle after onResume, because returning false removes the
     * idle handler. It recomputes the granted flags and rebuilds the lists. It then may offer an
     * accessibility retry, shows the battery retry dialog if due, and finally asks the view model
     * to sync all statuses.
     */
    private boolean checkPermissionsOnResume() {
        viewModel.computeGrantedFlags();
        refreshView();
        if (viewModel.getAccFailedDialogCount() == 0 && permissionFailed && !isAccessibilityEnabled()) {
            // When a retry dialog is already on screen the method returns here, which also skips
            // the battery dialog and the status sync for this resume.
            if (retryDialog != null && retryDialog.isAttachedToWindow()) {
                return false;
            }
            // The title label is cancel (取消) and the subtitle label is retry (重试). The secondary
            // listener retries and the primary listener cancels.
            retryDialog = new DialogOverlay(this)
                    .setMessageText("未设置成功")
                    .setContentText("无障碍权限未设置成功，是否重试")
                    .setTitleText("取消")
                    .setSubtitleText("重试")
                    .setSecondaryListener(this::onRetryConfirm)
                    .setPrimaryListener(this::onRetryCancel)
                    .show();
        }
        showBatteryRetryDialog();
        if (viewModel != null) {
            viewModel.syncAllStatus(this);
        }
        return false;
    }

    /**
     * Retry button of the battery dialog. Unlike requestBatterySetting, it stores battery_tag_init
     * and battery_start_time only when the service is running, and it adds the page name as the
     * page extra. The broadcast is limited to this package and to receivers that hold the named
     * permission.
     */
    private void retryBatterySetting(View view) {
        Intent autoPermissionIntent = new Intent();
        autoPermissionIntent.setAction("com.velsatro.scanner.ACTION_AUTO_PERMISSION_BATTERY");
        autoPermissionIntent.setPackage(getPackageName());
        autoPermissionIntent.putExtra("page", getTrackerPageName());
        if (!isAccessibilityEnabled()) {
            showMessage("需要先开启无障碍才能进行电源设置");
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("battery_tag_init", true);
            edit.putLong("battery_start_time", Calendar.getInstance().getTimeInMillis());
            edit.apply();
            sendBroadcast(autoPermissionIntent, "com.velsatro.scanner.broadcast.permission.BATTERY");
        }
        ((DialogOverlay) view).dismissWithAnimation();
    }

    /**
     * Primary button of the battery dialog. It casts the received view to DialogOverlay and
     * dismisses it with its animation.
     */
    public static void dismissOverlay(View view) {
        ((DialogOverlay) view).dismissWithAnimation();
    }

    /**
     * Maps a framework permission name to its page key before storing the granted state. Names
     * that mapPermissionToKey does not know are stored under an empty key.
     */
    private void applyPermissionEntry(Map.Entry<String, Boolean> entry) {
        viewModel.updatePermissionState(mapPermissionToKey(entry.getKey()), entry.getValue());
    }

    /**
     * Builds the required section in this order: title, an optional background-popup row,
     * accessibility, battery, and two guide links. The background-popup check is ROM specific:
     * MIUI counts state 1 as on, Vivo counts state 0 as on, and other ROMs get no row.
     */
    public final List<ListItemModel> buildRequiredItems() {
        List<ListItemModel> items = new ArrayList<>();
        items.add(new ListItemModel("TITLE", "必要权限", 3));
        if (RomInfo.isMiui()) {
            int state = PermissionUtils.getMiuiBackgroundPopupState(this);
            // A MIUI query result of -1 leaves the background-popup row out entirely.
            if (state != -1) {
                items.add(new ListItemModel("PERMISSION_KEY_BACKGROUND_ALERT", "后台弹出界面", 4).setChecked(state == 1).setValue(viewModel.getStatusText("PERMISSION_KEY_BACKGROUND_ALERT")).setDesc(getString(ResourceIds.background_alert_desc)));
            }
        } else if (RomInfo.isVivo()) {
            items.add(new ListItemModel("PERMISSION_KEY_BACKGROUND_ALERT", "后台弹出界面", 4).setChecked(PermissionUtils.getVivoBackgroundPopupState(this) == 0).setValue(viewModel.getStatusText("PERMISSION_KEY_BACKGROUND_ALERT")).setDesc(getString(ResourceIds.background_alert_desc)));
        }
        // Accessibility counts as granted only while the assistant service reports STATE_RUNNING.
        boolean running = isAccessibilityEnabled();
        items.add(new ListItemModel("PERMISSION_KEY_ACCESSIBILITY", "无障碍权限", 4).setDesc(getString(ResourceIds.accessibility_permission_desc)).setValue(viewModel.getStatusText("PERMISSION_KEY_ACCESSIBILITY")).setChecked(running));
        // The battery row is type 2 and no checked state is set on it, so its status is always
        // drawn in the off colour and only its text changes.
        items.add(new ListItemModel("PERMISSION_KEY_POWER", "电池优化", 2).setValue(viewModel.getStatusText("PERMISSION_KEY_POWER")));
        // Guide rows are type 5. They are bound by the guide branch and open their page through
        // handleGuideClick rather than onItemClick.
        items.add(new ListItemModel("accessibility_guide", getString(ResourceIds.accessibility_guide_link), 5));
        items.add(new ListItemModel("battery_setting_guide", getString(ResourceIds.battery_setting_guide_link), 5));
        return items;
    }

    /**
     * Checked state comes from bits of the view model's granted mask: 32 for microphone, 1 for
     * camera, 2 for location, and 12 (bits 4 and 8) for storage before Android 11. On Android 11
     * and later the storage row is read from isExternalStorageManager, and its key makes taps open
     * the all-files access screen.
     */
    public final List<ListItemModel> buildOtherItems() {
        List<ListItemModel> items = new ArrayList<>();
        items.add(new ListItemModel("TITLE", "其他权限", 3));
        items.add(new ListItemModel("PERMISSION_KEY_AUDIO_RECORD", "麦克风", 4).setChecked(hasFlag(32)).setValue(viewModel.getStatusText("PERMISSION_KEY_AUDIO_RECORD")).setDesc(getString(ResourceIds.audio_record_desc)));
        items.add(new ListItemModel("PERMISSION_KEY_CAMERA", "相机", 4).setChecked(hasFlag(1)).setValue(viewModel.getStatusText("PERMISSION_KEY_CAMERA")).setDesc(getString(ResourceIds.camera_desc)));
        items.add(new ListItemModel("PERMISSION_KEY_GPS", "定位", 4).setChecked(hasFlag(2)).setValue(viewModel.getStatusText("PERMISSION_KEY_GPS")).setDesc(getString(ResourceIds.gps_desc)));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            items.add(new ListItemModel("PERMISSION_KEY_STORAGE", "存储", 4).setChecked(hasFlag(12)).setValue(viewModel.getStatusText("PERMISSION_KEY_STORAGE")).setDesc(getString(ResourceIds.storage_desc)));
        } else {
            items.add(new ListItemModel("PERMISSION_KEY_STORAGE_MANAGER", "存储", 4).setChecked(Environment.isExternalStorageManager()).setValue(viewModel.getStatusText("PERMISSION_KEY_STORAGE_MANAGER")).setDesc(getString(ResourceIds.storage_desc)));
        }
        return items;
    }

    /**
     * Background location (bit 128) is always listed. Activity recognition (64), Bluetooth
     * scanning (256, Android 12 and later only) and notification listening (1024) are added only
     * while preference_use_scene_package reads true, with true passed as the second argument.
     */
    public final List<ListItemModel> buildAdvancedItems() {
        List<ListItemModel> items = new ArrayList<>();
        items.add(new ListItemModel("TITLE", "高级功能权限", 3));
        items.add(new ListItemModel("PERMISSION_KEY_BACKGROUND_LOCATION", "后台定位", 4).setChecked(hasFlag(128)).setValue(viewModel.getStatusText("PERMISSION_KEY_BACKGROUND_LOCATION")).setDesc("用于提供推荐服务"));
        if (LocalConfigManager.getBoolean2("preference_use_scene_package", true)) {
            items.add(new ListItemModel("PERMISSION_KEY_ACTIVITY_RECOGNITION", "运动数据", 4).setChecked(hasFlag(64)).setValue(viewModel.getStatusText("PERMISSION_KEY_ACTIVITY_RECOGNITION")).setDesc(getString(ResourceIds.activity_recognition_desc)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                items.add(new ListItemModel("PERMISSION_KEY_BLUETOOTH", "蓝牙扫描", 4).setChecked(hasFlag(256)).setValue(viewModel.getStatusText("PERMISSION_KEY_BLUETOOTH")).setDesc("用于提供推荐服务"));
            }
            items.add(new ListItemModel("PERMISSION_KEY_LISTEN_NOTIFICATION", "监听消息通知", 4).setChecked(hasFlag(1024)).setValue(viewModel.getStatusText("PERMISSION_KEY_LISTEN_NOTIFICATION")).setDesc("用于识别用户情境"));
        }
        return items;
    }


    /**
     * Delegates to the view model's granted mask, so the value is as current as the last
     * computeGrantedFlags or updateFlags call.
     */
    public final boolean hasFlag(int flag) {
        return viewModel.hasFlag(flag);
    }

    /**
     * Reads the view model's per-key state and returns false when no view model exists yet.
     */
    public boolean isGranted(String permissionKey) {
        if (viewModel != null) {
            return viewModel.getPermissionState(permissionKey).isGranted();
        }
        return false;
    }

    /**
     * Returns false while the main component API is unavailable. Otherwise it returns true only
     * for STATE_RUNNING.
     */
    public final boolean isAccessibilityEnabled() {
        if (TalkbackplusApplication.getMainComponentApi() == null) return false;
        return TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING;
    }

    @Override
    public String getTrackerPageName() {
        return "auth_page";
    }

    /**
     * Entry point for the accessibility row and for the retry dialog. It returns without action if
     * the service already runs.
     */
    public void enableAccessibility() {
        openAccessibilitySettings(true);
    }

    /**
     * Reached through the core-service-connected EventBus message. The accessibility state can
     * change at that moment, so every list is rebuilt.
     */
    public void onCoreServiceConnected() {
        reloadItems();
    }

    /**
     * Counts every tap per key, then dispatches by key. Runtime permissions go through
     * requestPermissions and come back through onPermissionResult. The rest open settings screens,
     * the accessibility guide or the battery broadcast, and keys without a case only get the count
     * bump.
     */
    public void onItemClick(ListItemModel item, int position) {
        viewModel.incrementSettingCount(item.getKey());
        String permissionKey = item.getKey();
        switch (permissionKey) {
            case "PERMISSION_KEY_POWER":
                requestBatterySetting();
                break;
            case "PERMISSION_KEY_ACCESSIBILITY":
                enableAccessibility();
                break;
            case "PERMISSION_KEY_SYSTEM_ALERT":
                PermissionUtils.openOverlaySettings(this);
                break;
            case "PERMISSION_KEY_BACKGROUND_ALERT":
                requestBackgroundAlert();
                break;
            case "PERMISSION_KEY_LISTEN_NOTIFICATION":
                openNotificationListenerSettings();
                break;
            case "PERMISSION_KEY_STORAGE_MANAGER":
                PermissionUtils.openStorageManagerSettings(this, storageManagerLauncher);
                break;
            case "PERMISSION_KEY_AUDIO_RECORD":
                requestPermissions(Manifest.permission.RECORD_AUDIO);
                break;
            case "PERMISSION_KEY_GPS":
                requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case "PERMISSION_KEY_ACTIVITY_RECOGNITION":
                requestPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
                break;
            case "PERMISSION_KEY_BACKGROUND_LOCATION":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Background location can only be granted after foreground location
                    if (!isGranted("PERMISSION_KEY_GPS")) {
                        requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    // Checked again straight away. The fine-location request above is answered
                    // asynchronously, so the dialog appears only when location already reads as
                    // granted at this point.
                    if (isGranted("PERMISSION_KEY_GPS")) {
                        // Tells the user to pick the always-allow option on the location
                        // permission page. The positive button then launches the
                        // background-location request.
                        new AlertDialog.Builder(PermissionActivity.this)
                                .setTitle("请求权限")
                                .setMessage("请在应用权限管理页面的定位权限中选择“始终允许”\n需要先授予定位权限")
                                .setPositiveButton("好", (dialog, which) -> requestBackgroundLocation(dialog, which))
                                .setNegativeButton("取消", (dialog, which) -> dismissDialogCallback(dialog, which))
                        .create().show();
                    }
                } else {
                    // Before Android 11, the background-location permission is requested directly,
                    // with no prior check of foreground location.
                    requestPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                break;
            case "PERMISSION_KEY_CAMERA":
                requestPermissions(Manifest.permission.CAMERA);
                break;
            case "PERMISSION_KEY_BLUETOOTH":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 split Bluetooth into scan, advertise and connect permissions. All
                    // three are requested together, and older versions request nothing, which
                    // matches the row being built only on Android 12 and later.
                    requestPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
                }
                break;
            case "PERMISSION_KEY_STORAGE":
                // Before Android 11 storage is two runtime permissions requested together.
                // mapPermissionToKey maps both to the same storage key.
                requestPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case "PERMISSION_KEY_READ_PHONE_STATE":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    requestPermissions(Manifest.permission.READ_PHONE_STATE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * LiveData observer. The new flag value is ignored and every list is rebuilt from the view
     * model.
     */
    public void onDataChanged(int flag) {
        reloadItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StringBuilder sb = new StringBuilder();
        sb.append("onActivityResult: ").append(requestCode).append(" ").append(resultCode);
    }

    /**
     * Delivered on the main thread by EventBus. Only the core-service-connected message triggers a
     * reload; other event types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppMessage(Event event) {
        if ("MESSAGE_ON_CORE_SERVICE_CONNECTED".equals(event.getType())) {
            onCoreServiceConnected();
        }
    }

    /**
     * A blocked page cannot be left with back: the task moves behind other apps and this activity
     * stays alive.
     */
    @Override
    public void onBackPressed() {
        if (blocked) {
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Unregisters the subscriber registered in onCreate, so EventBus keeps no reference to a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky subscriber on EventBus's default posting thread. It does not touch views on that
     * thread; it queues retryBatteryCheck as an idle handler on the main looper, so the dialog is
     * built on the main thread once it is idle. The sticky event is not removed here, so every
     * later registration receives it again.
     */
    @Subscribe(sticky = true)
    public void onNetworkEventBusMessage(Event<Network> event) {
        switch (event.getType()) {
            case "MESSAGE_ON_SHOW_AUTO_BATTERY_RETRY_DIALOG":
                Looper.getMainLooper().getQueue().addIdleHandler(this::retryBatteryCheck);
                break;
        }
    }

    /**
     * Replaces the stored intent so the next reloadItems reads the new handle_permission_key. The
     * onResume that follows triggers that reload through checkPermissionsOnResume.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Defers the permission check to the first idle moment after resume, so the page finishes
     * showing before lists are rebuilt and dialogs appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        Looper.getMainLooper().getQueue().addIdleHandler(this::checkPermissionsOnResume);
    }

    /**
     * Stores the visit start time for the duration logged in onStop. It also swaps in a new guide
     * controller each time the page becomes visible, releasing the previous one first.
     */
    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("permission_start_time", Calendar.getInstance().getTimeInMillis());
        edit.apply();

        // The null check passes whenever onCreate has run, which always precedes onStart, so the
        // swap happens on every start.
        if (permissionHelper != null) {
            permissionHelper.release();
            permissionHelper = new AccessibilityGuideController(this, this);
            permissionHelper.setGuideListener(permissionCallback);
        }
    }

    /**
     * Logs the visible time in seconds, for example start 1 000 ms and end 4 500 ms give 3.5. A
     * missing start key falls back to 0. It then stores this page's name as page_source and
     * removes the start key so that the next visit cannot reuse it.
     */
    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor edit = sharedPreferences.edit();

        long startTime = sharedPreferences.getLong("permission_start_time", 0);
        long endTime = Calendar.getInstance().getTimeInMillis();

        Double duration = ((double) endTime - startTime) / 1000.0;

        Map<String, Object> params = new HashMap<>();
        params.put("start_time", startTime);
        params.put("end_time", endTime);

        TrackerManager.trackUiEvent(
                "ScanTracker",
                "1000",
                getTrackerPageName(),
                "duration",
                duration.toString(),
                params
        );

        edit.putString("page_source", getTrackerPageName());
        edit.remove("permission_start_time");
        edit.apply();
    }

    /**
     * Chooses the guide by item key. Keys other than accessibility_guide and battery_setting_guide
     * do nothing.
     */
    public final void openGuidePage(ListItemModel item, int position) {
        if ("accessibility_guide".equals(item.getKey())) {
            WebViewActivity.startAccessibilityGuide(this);
        } else if ("battery_setting_guide".equals(item.getKey())) {
            WebViewActivity.startBatteryGuide(this);
        }
    }

    /**
     * Any exception from startActivity, such as ActivityNotFoundException when no screen handles
     * the action, is caught and printed, so the tap does nothing instead of crashing.
     */
    public final void openNotificationListenerSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both storage permissions share one key, and BLUETOOTH and BLUETOOTH_SCAN share the Bluetooth
     * key. Any other name, including BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT, maps to an empty
     * string.
     */
    public String mapPermissionToKey(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return "PERMISSION_KEY_CAMERA";
            case Manifest.permission.RECORD_AUDIO:
                return "PERMISSION_KEY_AUDIO_RECORD";
            case Manifest.permission.ACTIVITY_RECOGNITION:
                return "PERMISSION_KEY_ACTIVITY_RECOGNITION";
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return "PERMISSION_KEY_STORAGE";
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return "PERMISSION_KEY_GPS";
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                return "PERMISSION_KEY_BACKGROUND_LOCATION";
            case Manifest.permission.BLUETOOTH:
            case Manifest.permission.BLUETOOTH_SCAN:
                return "PERMISSION_KEY_BLUETOOTH";
            default:
                return "";
        }
    }

    /**
     * Only MIUI and Vivo have a screen here; elsewhere the call does nothing, and
     * buildRequiredItems adds no such row there. Results come back through settingsLauncher, which
     * reloads the lists.
     */
    public void requestBackgroundAlert() {
        if (RomInfo.isMiui()) {
            PermissionUtils.openMiuiBackgroundPopupSettings(this, settingsLauncher);
        } else if (RomInfo.isVivo()) {
            PermissionUtils.openVivoBackgroundPopupSettings(this, settingsLauncher);
        }
    }

    /**
     * This varargs overload is separate from Activity.requestPermissions(String[], int). The time
     * is stamped right after launch, before the result callback that onPermissionResult compares
     * it with runs.
     */
    public void requestPermissions(String... permissions) {
        permissionLauncher.launch(permissions);
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Does nothing while no AssistantService instance exists. It shows the battery retry dialog
     * when the view model reports something pending and onboarding not done, unless an earlier
     * dialog is still attached. After showing it, the method sets the onboarding flag and turns
     * the helper off.
     */
    public final void showBatteryRetryDialog() {
        if (AssistantService.getInstance() == null) {
            return;
        }
        boolean anyPending = viewModel.isAnyPending();
        boolean onboardingDone = viewModel.isOnboardingDone();
        if (anyPending && !onboardingDone) {
            if (batteryRetryDialog == null || !batteryRetryDialog.isAttachedToWindow()) {
                batteryRetryDialog = new DialogOverlay(this)
                        .setContentText("自动电池优化失败,是否重试")
                        .setTitleText("取消")
                        .setSubtitleText("重试")
                        .setSecondaryListener(this::retryBatterySetting)
                        .setPrimaryListener(PermissionActivity::dismissOverlay)
                        .show();
                viewModel.setOnboardingFlag(true);
                viewModel.setHelperOn(false);
            }
        }
    }

    /**
     * Shown through the guide controller with the title 权限, and skipped without notice when no
     * controller exists.
     */
    public final void showMessage(String message) {
        if (permissionHelper != null) {
            permissionHelper.showConfirmDialog("权限", message);
        }
    }

    /**
     * Returns at once when the service already runs. Otherwise it marks the guide as started on
     * the component API, when available, with auth_page as the source page, and then starts the
     * guide anchored on the required list.
     */
    public final void openAccessibilitySettings(boolean isAccessibilityIntent) {
        if (isAccessibilityEnabled()){
            return;
        }
        if (permissionHelper != null) {
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().setGuideStarted(true);
                TalkbackplusApplication.getMainComponentApi().setGuideSourcePage("auth_page");
            }
            permissionHelper.startGuide(requiredRecycler);
        }
    }

    /**
     * Stores battery_tag_init and the start time before checking the service, so both are saved
     * even when only the message is shown and no broadcast is sent.
     */
    public void requestBatterySetting() {
        Intent autoPermissionIntent = new Intent();
        autoPermissionIntent.setAction("com.velsatro.scanner.ACTION_AUTO_PERMISSION_BATTERY");
        autoPermissionIntent.setPackage(getPackageName());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("battery_tag_init", true);
        edit.putLong("battery_start_time", Calendar.getInstance().getTimeInMillis());
        edit.apply();
        if (!isAccessibilityEnabled()) {
            showMessage("需要先开启无障碍才能进行电源设置");
        } else {
            sendBroadcast(autoPermissionIntent, "com.velsatro.scanner.broadcast.permission.BATTERY");
        }
    }

    /**
     * Order matters. Statuses are refreshed first because every builder reads getStatusText and
     * hasFlag from the view model, and the pending key is read before building so that binding can
     * highlight its row. Each adapter then gets its new list and a full notifyDataSetChanged.
     */
    public void reloadItems() {
        viewModel.refreshStatuses();
        Intent intent = getIntent();
        if (intent != null) {
            pendingPermissionKey = intent.getStringExtra("handle_permission_key");
        }
        requiredItems = buildRequiredItems();
        otherItems = buildOtherItems();
        advancedItems = buildAdvancedItems();

        requiredAdapter.setData(requiredItems);
        requiredAdapter.notifyDataSetChanged();
        otherAdapter.setData(otherItems);
        otherAdapter.notifyDataSetChanged();
        advancedAdapter.setData(advancedItems);
        advancedAdapter.notifyDataSetChanged();
    }

    /**
     * Applies each entry through applyPermissionEntry in the map's iteration order. A later entry
     * that maps to the same key overwrites the earlier one.
     */
    public void applyPermissionResults(Map<String, Boolean> result) {
        result.entrySet().forEach(this::applyPermissionEntry);
    }

    /**
     * Called by checkPermissionsOnResume after computeGrantedFlags, so the rebuilt lists see the
     * new mask.
     */
    public void refreshView() {
        reloadItems();
    }

    /**
     * Static accessor for the pending key, returning null when the intent carried no
     * handle_permission_key.
     */
    public static String getPendingPermissionKey(PermissionActivity activity) {
        return activity.pendingPermissionKey;
    }

    /**
     * Static bridge to openGuidePage with the same item and position.
     */
    public static void handleItemClick(PermissionActivity activity, ListItemModel item, int position) {
        activity.openGuidePage(item, position);
    }

}
