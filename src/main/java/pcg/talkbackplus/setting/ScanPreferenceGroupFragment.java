/*
 * Builds a settings screen with two switch lists (tap gestures, and clipboard, copy-monitor and
 * display-code features), a list of preference groups and two lists driven by config objects, all
 * backed by activity-scoped view models and small preference stores. onAttach creates the stores
 * and view models. The first onCreateView builds the adapters, registers observers and the
 * permission launcher, and caches the view. onResume handles the return from a microphone
 * permission request and queues a one-shot idle refresh of permission and distribute data. Turning
 * a feature switch on can open a DialogOverlay whose buttons set that switch back off or keep it
 * on, and each switch listener stores the value and sends a tracking event. onStart and onStop
 * bracket each visit: onStart stores a start timestamp in default SharedPreferences and onStop
 * uses it to report the visit's duration.
 */
package pcg.talkbackplus.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.TrackerManager;
import app.accessibility3.GestureHelper;
import app.permission.PermissionSettings;
import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.service.CopyMonitorStore;
import app.service.ShortcutTipPreference;
import app.service.TapConfigService;
import app.service.VoiceControlSettings;
import app.util.DeviceUtils;
import app.util.HtmlAssetUtils;
import app.util.ImageLoader;
import app.util.PermissionUtils;
import app.util.RomInfo;

import com.velsatro.QuickAdapter;
import com.velsatro.activity.SinglePageActivity;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.HorizontalDividerDecoration;

import util.ListUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tracking.TrackablePage;

import pcg.talkbackplus.setting.tap.TapSceneConfig;

import scanner.viewmodel.DistributeViewModel;
import scanner.viewmodel.PermissionViewModel;
import scanner.viewmodel.TapBlockViewModel;

/**
 * Keeps its state in public fields that lifecycle callbacks, adapter binds and dialog callbacks
 * all share. Most fields are filled in onAttach or in the first onCreateView and are never cleared
 * afterwards.
 */
public class ScanPreferenceGroupFragment extends Fragment implements TrackablePage {
    @Override
    public String getTrackerPageName() {
        // This page name labels every trackUiEvent call below, and onStop writes the same literal
        // as page_source.
        return "preference_page";
    }

    public AppCompatActivity activity;
    public ScanPreferenceViewModel scanPreferenceViewModel;
    public PermissionViewModel permissionViewModel;
    public PermissionSettings permissionStore;

    /**
     * Wall-clock time at which the microphone request was started. onResume measures how soon it
     * ran after this against a 150 ms window.
     */
    public long openStartTime;
    /**
     * Set only when showVoicePermissionDialog starts a microphone request, and cleared by the next
     * onResume, so only the resume that follows the request runs the grant or deny handling.
     */
    public Boolean awaitingPermissionReturn = false;
    public PermissionUtils voicePermissionHelper;

    /**
     * Launches the system request for several permissions at once; the result map goes to
     * onPermissionResult.
     */
    public ActivityResultLauncher<String[]> permissionLauncher;
    public DistributeViewModel distributeViewModel;
    public TapBlockViewModel tapBlockViewModel;
    public DistributeConfig distributeConfig;
    public TapSceneConfig tapSceneConfig;
    public RecyclerView.Adapter gestureAdapter;
    public RecyclerView.Adapter featureAdapter;
    public TextView titleText;
    public Switch gestureSwitch;
    /**
     * Each switch field holds the view last bound for its key and stays null until that row has
     * been bound. Dialog callbacks and onResume change the switch's checked state through these
     * fields, so they rely on the row having been bound.
     */
    public Switch displayCodeSwitch;
    public Switch clipboardSwitch;
    public Switch copyMonitorSwitch;
    /**
     * A new adapter replaces this one on every emission from the group list; onResume refreshes it
     * only once one exists.
     */
    public GroupAdapter groupAdapter;
    public LinearLayoutManager layoutManager;
    public RecyclerView groupRecycler;
    public TapConfigService tapPrefs;
    public VoiceControlSettings displayCodePrefs;
    public CopyMonitorStore copyMonitorPrefs;
    public ShortcutTipPreference clipboardPrefs;

    public TextView emptyText;
    public RecyclerView gestureRecycler;
    public RecyclerView featureRecycler;
    /**
     * Snapshots of the store values taken when the view is first built. Values are the strings
     * "true" or "false", and toggling a switch does not update them.
     */
    public List<QuickAdapter.ListItemModel> gestureItems;
    public List<QuickAdapter.ListItemModel> featureItems;
    
    /**
     * The inflated layout, kept across view recreation because onDestroyView leaves it set.
     */
    public View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity, or this cast throws.
        activity = (AppCompatActivity) context;
        // The view models are scoped to the activity, so they outlive this fragment's view and are
        // shared with any other code that gets them from the same activity.
        scanPreferenceViewModel = new ViewModelProvider(activity).get(ScanPreferenceViewModel.class);
        tapPrefs = new TapConfigService(context);
        displayCodePrefs = new VoiceControlSettings(context);
        clipboardPrefs = new ShortcutTipPreference(context);
        copyMonitorPrefs = new CopyMonitorStore(context);
        voicePermissionHelper = new PermissionUtils();
        permissionStore = new PermissionSettings(activity.getApplicationContext());

        permissionViewModel = new ViewModelProvider(activity)
                .get(PermissionViewModel.class);
        distributeViewModel = new ViewModelProvider(activity)
                .get(DistributeViewModel.class);
        tapBlockViewModel = new ViewModelProvider(activity)
                .get(TapBlockViewModel.class);
        // These two config objects each own one of the config-driven lists. onCreateView attaches
        // their RecyclerViews through setupRecyclerView.
        distributeConfig = new DistributeConfig(activity);
        tapSceneConfig = new TapSceneConfig(activity);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached for the fragment's lifetime. A second onCreateView call, for
        // example after returning from the back stack, reuses it without rebuilding adapters; only
        // the view-lifecycle observers are registered again for the new view.
        if (rootView != null) {
            permissionViewModel.getGrantedFlagsLive().observe(getViewLifecycleOwner(), integer -> onPermissionStateChanged(integer.intValue()));
            distributeViewModel.getItemsLiveData().observe(getViewLifecycleOwner(), items -> refreshDistributeList((List) items));
            tapBlockViewModel.getScenes().observe(getViewLifecycleOwner(), scenes -> checkTapSceneList((List) scenes));
            return rootView;
        }
        // Inflating with a null parent means the layout_ attributes on the root element are not
        // resolved against a container.
        rootView = inflater.inflate(StringRes.fragmentScanPreferenceGroup, null);

        gestureItems = new ArrayList<>();


        // The two local names are crossed, but the items still get matching values: the backtap
        // item receives isBackTapEnabled and the toptap item receives isTopTapEnabled.
        String backTapValue = tapPrefs.isTopTapEnabled() ? "true" : "false";
        String topTapValue = tapPrefs.isBackTapEnabled() ? "true" : "false";
        gestureItems.add(new QuickAdapter.ListItemModel("backtap", "背部轻拍", topTapValue));
        gestureItems.add(new QuickAdapter.ListItemModel("toptap", "顶部轻拍", backTapValue));


        // Binds each gesture row. The item key picks which store setter the switch drives, and the
        // titleText and gestureSwitch fields are overwritten on every bind.
        gestureAdapter = new QuickAdapter<QuickAdapter.ListItemModel>(gestureItems) {
            @Override
            public int getLayoutId(int viewType) {
                return StringRes.itemGestureSwitch;
            }

            @Override
            public void convert(QuickAdapter.VH holder, QuickAdapter.ListItemModel data, int position) {
                titleText = holder.itemView.findViewById(ResourceIds.gestureItemTitle);
                titleText.setText(data.getText());

                gestureSwitch = holder.itemView.findViewById(ResourceIds.gestureItemSwitch);
                // Clearing the listener first stops the setChecked below from firing a listener
                // that an earlier row left on a recycled view.
                gestureSwitch.setOnCheckedChangeListener(null);
                boolean isChecked = data.getValue().equals("true");

                if (data.getKey().equals("backtap")) {
                    // Binding also writes the row's value back into the store, so after each bind
                    // the store holds the value the item carries.
                    gestureSwitch.setChecked(isChecked);
                    tapPrefs.setBackTapEnabled(isChecked);
                } else if (data.getKey().equals("toptap")) {
                    gestureSwitch.setChecked(isChecked);
                    tapPrefs.setTopTapEnabled(isChecked);
                }

                if (data.getKey().equals("backtap")) {
                    // Each toggle stores the new state, then reports turn_on or turn_off under
                    // this row's event id.
                    gestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            tapPrefs.setBackTapEnabled(isChecked);

                            if (isChecked) {
                                TrackerManager.trackUiEvent("ScanTracker", "1015", getTrackerPageName(), "click", "turn_on", new HashMap<>());
                            } else {
                                TrackerManager.trackUiEvent("ScanTracker", "1015", getTrackerPageName(), "click", "turn_off", new HashMap<>());
                            }
                        }
                    });
                } else if (data.getKey().equals("toptap")) {
                    gestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            tapPrefs.setTopTapEnabled(isChecked);
                            if (isChecked) {
                                TrackerManager.trackUiEvent("ScanTracker", "1014", getTrackerPageName(), "click", "turn_on", new HashMap<>());
                            } else {
                                TrackerManager.trackUiEvent("ScanTracker", "1014", getTrackerPageName(), "click", "turn_off", new HashMap<>());
                            }
                        }
                    });
                }

            }
        };


        featureItems = new ArrayList<>();

        // Read once, when the view is first built; later binds use these strings, not fresh store
        // reads.
        String displayCodeValue = displayCodePrefs.isDisplayCodeEnabled() ? "true" : "false";
        String clipboardValue = clipboardPrefs.isShortcutTipOnCopy() ? "true" : "false";
        String copyMonitorValue = copyMonitorPrefs.isCopyMonitorEnabled() ? "true" : "false";
        featureItems.add(new QuickAdapter.ListItemModel("Clipboard", "剪切板中口令或链接识别和跳转", clipboardValue));
        featureItems.add(new QuickAdapter.ListItemModel("copyMonitor", "传送门（复制口令或链接后提示跳转）", copyMonitorValue));
        featureItems.add(new QuickAdapter.ListItemModel("displayCode", "语音打开展示码", displayCodeValue));
        // Binds the three feature rows. Each key has its own switch field, so the dialog callbacks
        // can find the switch for their feature even after other rows are bound.
        featureAdapter = new QuickAdapter<QuickAdapter.ListItemModel>(featureItems) {
            @Override
            public int getLayoutId(int viewType) {
                return StringRes.itemFeatureSwitch;
            }

            @Override
            public void convert(QuickAdapter.VH holder, QuickAdapter.ListItemModel data, int position) {
                titleText = holder.itemView.findViewById(ResourceIds.featureItemTitle);
                titleText.setText(data.getText());

                boolean isChecked = data.getValue().equals("true");

                if (data.getKey().equals("displayCode")) {
                    displayCodeSwitch = holder.itemView.findViewById(ResourceIds.featureItemSwitch);
                    // Same pattern as the gesture rows: detach the listener, set the state and
                    // store it, then attach the live listener.
                    displayCodeSwitch.setOnCheckedChangeListener(null);
                    displayCodeSwitch.setChecked(isChecked);
                    displayCodePrefs.setDisplayCodeEnabled(isChecked);

                    displayCodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            displayCodePrefs.setDisplayCodeEnabled(isChecked);
                            if (isChecked) {
                                TrackerManager.trackUiEvent("ScanTracker", "1027", getTrackerPageName(), "click", "turn_on", new HashMap<>());
                            } else {
                                TrackerManager.trackUiEvent("ScanTracker", "1027", getTrackerPageName(), "click", "turn_off", new HashMap<>());
                            }

                            // The count is read before the increment below, so it is 0 only on the
                            // first toggle ever recorded. Example: the first switch-on sees 0 and
                            // opens the explanation dialog, and the count becomes 1. Switching off
                            // makes it 2. The next switch-on sees 2 and goes straight to the
                            // permission check.
                            int count = displayCodePrefs.getDisplayCodeTimes();

                            if (count == 0 && isChecked) {
                                openVoiceDialog(ScanPreferenceGroupFragment.this);
                            } else  if (isChecked) {
                                checkVoicePermission(ScanPreferenceGroupFragment.this);
                            }

                            // The count goes up on every toggle, on or off.
                            displayCodePrefs.incrementDisplayCodeTimes();
                        }
                    });
                } else if (data.getKey().equals("Clipboard")) {
                    clipboardSwitch = holder.itemView.findViewById(ResourceIds.featureItemSwitch);
                    clipboardSwitch.setOnCheckedChangeListener(null);
                    clipboardSwitch.setChecked(isChecked);
                    clipboardPrefs.setShortcutTipOnCopy(isChecked);

                    clipboardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            clipboardPrefs.setShortcutTipOnCopy(isChecked);
                            if (isChecked) {
                                TrackerManager.trackUiEvent("ScanTracker", "1033", getTrackerPageName(), "click", "turn_on", new HashMap<>());
                                // Turning the switch on asks for confirmation. The dialog's cancel
                                // button sets the switch back off, which runs this listener again
                                // with false and reports turn_off.
                                openClipboardDialog(ScanPreferenceGroupFragment.this);

                            } else {
                                TrackerManager.trackUiEvent("ScanTracker", "1033", getTrackerPageName(), "click", "turn_off", new HashMap<>());
                            }
                        }
                    });

                } else if (data.getKey().equals("copyMonitor")) {
                    copyMonitorSwitch = holder.itemView.findViewById(ResourceIds.featureItemSwitch);
                    copyMonitorSwitch.setOnCheckedChangeListener(null);
                    copyMonitorSwitch.setChecked(isChecked);
                    copyMonitorPrefs.setCopyMonitorEnabled(isChecked);

                    copyMonitorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            copyMonitorPrefs.setCopyMonitorEnabled(isChecked);
                            if (isChecked) {
                                TrackerManager.trackUiEvent("ScanTracker", "1034", getTrackerPageName(), "click", "turn_on", new HashMap<>());
                                // Same confirmation flow as the clipboard row, using the
                                // copy-monitor dialog and its own event id.
                                openFloatballDialog(ScanPreferenceGroupFragment.this);
                            } else {
                                TrackerManager.trackUiEvent("ScanTracker", "1034", getTrackerPageName(), "click", "turn_off", new HashMap<>());
                            }
                        }
                    });

                }

                // After the display-code row has been bound once, this runs after every feature
                // row bind. setChecked(false) fires the listener only when the switch was on; in
                // that case the listener stores false, reports turn_off and raises the count.
                if (displayCodeSwitch != null) {
                    if (!voicePermissionHelper.hasAudioPermission(activity)) {
                        displayCodeSwitch.setChecked(false);
                    }
                }
            }
        };


        // Both the observer and the launcher are registered here, inside the first onCreateView.
        // registerForActivityResult must be called before the fragment is started, and the
        // cached-view early return keeps the launcher from being registered twice.
        permissionViewModel.getGrantedFlagsLive().observe(getViewLifecycleOwner(), integer -> onPermissionStateChanged(integer.intValue()));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onPermissionResult(result));

        gestureRecycler = (RecyclerView) rootView.findViewById(ResourceIds.gestureList);
        // A LayoutManager can serve only one RecyclerView, so each list gets a new instance. The
        // shared field ends up holding the feature list's instance.
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        gestureRecycler.setLayoutManager(layoutManager);
        gestureRecycler.setAdapter(gestureAdapter);


        groupRecycler = (RecyclerView) rootView.findViewById(ResourceIds.groupList);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        groupRecycler.setLayoutManager(layoutManager);

        // Observed with the activity as owner, not the view lifecycle. Because this line runs only
        // on the first onCreateView, the observer is registered once and lives as long as the
        // activity. The group list gets its adapter only when the first emission arrives.
        scanPreferenceViewModel.getGroupsLiveData().observe(activity,
                groups -> updateGroupAdapter((List) groups));


        featureRecycler = (RecyclerView) rootView.findViewById(ResourceIds.featureList);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        featureRecycler.setLayoutManager(layoutManager);
        featureRecycler.setAdapter(featureAdapter);


        // A 24 dp inset on each side, converted to pixels for the current screen density; at
        // density 3.0 that is 72 px.
        int leftPaddingDp = DeviceUtils.dpToPx(getContext(), 24);
        int rightPaddingDp = DeviceUtils.dpToPx(getContext(), 24);
        // One decoration instance draws the 3 px divider in all three lists.
        HorizontalDividerDecoration itemDecoration = new HorizontalDividerDecoration(getContext());
        itemDecoration.setPadding(leftPaddingDp, 0, rightPaddingDp, 0);
        itemDecoration.setDividerHeight(3);

        this.gestureRecycler.addItemDecoration(itemDecoration);
        this.groupRecycler.addItemDecoration(itemDecoration);
        this.featureRecycler.addItemDecoration(itemDecoration);

        // The distribute title view. refreshDistributeList shows it only when there are items.
        this.emptyText = (TextView) rootView.findViewById(ResourceIds.distributeTitle);
        distributeViewModel.getItemsLiveData().observe(
                getViewLifecycleOwner(),
                items -> refreshDistributeList((List) items));

        // DistributeConfig takes over this list; refreshDistributeList later feeds it items
        // through updateAppList.
        distributeConfig.setupRecyclerView((RecyclerView) rootView.findViewById(ResourceIds.distributeList));

        tapBlockViewModel.getScenes().observe(
                getViewLifecycleOwner(),
                scenes -> checkTapSceneList((List) scenes));

        tapSceneConfig.setupRecyclerView((RecyclerView) rootView.findViewById(ResourceIds.tapSceneList));

        // Starts loading the tap scenes that the observer above receives.
        tapBlockViewModel.loadData();


        return rootView;



    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-runs convert on every group row, so status text and app icons reflect the current
        // item data each time the page resumes.
        if (groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
        }

        // An IdleHandler runs when the main message queue has nothing pending. Each resume queues
        // one, and it runs once.
        Looper.getMainLooper().getQueue().addIdleHandler(() -> onMainQueueIdle());

        // Reached on the first resume after showVoicePermissionDialog started a request. The flag
        // is cleared at once so later resumes skip this block.
        if (awaitingPermissionReturn) {
            awaitingPermissionReturn = false;
            if (voicePermissionHelper.hasAudioPermission(activity)) {
                Map<String, Object> permissionAuth = new HashMap<>();
                // is_reopen is 1 when the audio permission was already marked as changed. On the
                // first grant seen it is 0, and the permission is marked so the next grant reports
                // 1.
                if (permissionStore.hasPermissionChanged("PERMISSION_KEY_AUDIO_RECORD")) {
                    permissionAuth.put("is_reopen", 1);
                } else {
                    permissionAuth.put("is_reopen", 0);
                    permissionStore.markPermissionChanged("PERMISSION_KEY_AUDIO_RECORD");
                }
                permissionAuth.put("auth", "microphone");

                TrackerManager.trackUiEvent("ScanTracker", "1012", getTrackerPageName(), "auth_change", "on", permissionAuth);

                // Checking the switch fires its listener only if it was off; the voice-control-on
                // tip dialog follows either way.
                displayCodeSwitch.setChecked(true);

                TextView textView = new TextView(activity);
                textView.setTextColor(Color.BLACK);
                textView.setPadding(GestureHelper.dpToPx(activity, 12), GestureHelper.dpToPx(activity, 20), GestureHelper.dpToPx(activity, 12), 0);
                textView.setLineSpacing(0, 1.2f);

                // 加载并渲染HTML
                String htmlText = HtmlAssetUtils.readAsset(activity, "voice_control_open_tip.html");
                // Compact mode separates block elements with single line breaks, and the list
                // separator flag does the same for list items.
                Spanned formattedText = Html.fromHtml(htmlText,Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_MODE_COMPACT);
                textView.setText(formattedText);

                textView.setTextSize(16);

                DialogOverlay overlay = new DialogOverlay(getActivity())
                        .setMode(2)
                        .setTitleText("知道了")
                        .setMessageText("语音控制已开启")
                        .setCustomContent(textView)
                        .setContentAlignment(2)
                        .setPrimaryListener((v) -> closeOverlay(v));

                overlay.show();
            } else {
                // A denied request always leaves the display-code switch off, whatever state it
                // was in.
                displayCodeSwitch.setChecked(false);
                // The denial dialog appears only if this resume came less than 150 ms after the
                // request started. Example: a request at 10,000 ms and a resume at 10,100 ms give
                // 100 < 150, so the dialog shows. A resume at 12,000 ms only unchecks the switch.
                if (System.currentTimeMillis() - openStartTime < 150) {
                    TextView textView = new TextView(activity);
                    textView.setTextColor(Color.BLACK);
                    textView.setPadding(GestureHelper.dpToPx(activity, 12), GestureHelper.dpToPx(activity, 20), GestureHelper.dpToPx(activity, 12), 0);
                    textView.setLineSpacing(0, 1.2f);

                    // 加载并渲染HTML
                    String htmlText = HtmlAssetUtils.readAsset(activity, "goto_permission_tip_voice.html");
                    Spanned formattedText = Html.fromHtml(htmlText,Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_MODE_COMPACT);

                    textView.setText(formattedText);
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    textView.setTextSize(16);

                    DialogOverlay overlay = new DialogOverlay(getActivity())
                            .setMode(1)
                            .setTitleText("取消")
                            .setSubtitleText("立即开启")
                            .setMessageText("权限未开启")
                            .setCustomContent(textView)
                            .setPrimaryListener((v) -> onVoiceCancel(v))
                            .setSecondaryListener((v) -> onVoiceGrant(v));

                    overlay.show();
                }
            }
        }
    }

    /**
     * Asks again through the activity-result launcher. The answer arrives in onPermissionResult,
     * not in onResume, because awaitingPermissionReturn is not set here.
     */
    private void onVoiceGrant(View v) {
        requestPermissions(new String[] { "android.permission.RECORD_AUDIO" });
        DialogOverlay dialogOverlay = (DialogOverlay)v;
        dialogOverlay.dismissWithAnimation();
    }

    /**
     * Declining leaves the display-code switch off; if it was on, its listener stores false.
     */
    private void onVoiceCancel(View v) {
        displayCodeSwitch.setChecked(false);
        DialogOverlay dialogOverlay = (DialogOverlay)v;
        dialogOverlay.dismissWithAnimation();
    }

    /**
     * Relies on the view passed to the listener being the overlay itself; otherwise the cast
     * throws.
     */
    public static void closeOverlay(View v) {
        DialogOverlay dialogOverlay = (DialogOverlay)v;
        dialogOverlay.dismissWithAnimation();
    }

    /**
     * Starts the microphone request when the permission is missing and leaves the outcome to
     * onResume, through awaitingPermissionReturn and openStartTime. When the permission is already
     * held the flag stays false, and the block below shows the voice-control-on tip.
     */
    public final void showVoicePermissionDialog() {
        if (!voicePermissionHelper.hasAudioPermission(activity)) {
            awaitingPermissionReturn = true;
            openStartTime = System.currentTimeMillis();
            voicePermissionHelper.requestAudioPermission(activity);
        }
        if (!awaitingPermissionReturn) {
            awaitingPermissionReturn = false;
            if (!voicePermissionHelper.hasAudioPermission(activity)) {
                displayCodeSwitch.setChecked(false);
 
                TextView textView = new TextView(activity);
                textView.setTextColor(Color.BLACK);
                textView.setPadding(GestureHelper.dpToPx(activity, 12), GestureHelper.dpToPx(activity, 20), GestureHelper.dpToPx(activity, 12), 0);
                textView.setLineSpacing(0, 1.2f);

                // 加载并渲染HTML
                String htmlText = HtmlAssetUtils.readAsset(activity, "goto_permission_tip_voice.html");
                Spanned formattedText = Html.fromHtml(htmlText,Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_MODE_COMPACT);

                textView.setText(formattedText);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                textView.setTextSize(16);


                DialogOverlay overlay = new DialogOverlay(getActivity())
                        .setMode(1)
                        .setTitleText("取消")
                        .setSubtitleText("立即开启")
                        .setMessageText("权限未开启" )
                        .setCustomContent(textView)
                        .setPrimaryListener((v) -> onPermissionCancel(v))
                        .setSecondaryListener((v) -> onPermissionGrant(v));

                overlay.show();
            } else {
                // Both callers run after the switch was turned on, so it is normally already
                // checked here and this call fires no listener.
                displayCodeSwitch.setChecked(true);
                TextView textView = new TextView(activity);
                textView.setTextColor(Color.BLACK);
                textView.setPadding(GestureHelper.dpToPx(activity, 12), GestureHelper.dpToPx(activity, 20), GestureHelper.dpToPx(activity, 12), 0);
                textView.setLineSpacing(0, 1.2f);

                // 加载并渲染HTML
                String htmlText = HtmlAssetUtils.readAsset(activity, "voice_control_open_tip.html");
                Spanned formattedText = Html.fromHtml(htmlText,Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_MODE_COMPACT);
                textView.setText(formattedText);


                textView.setTextSize(16);

                DialogOverlay overlay = new DialogOverlay(getActivity())
                        .setMode(2)
                        .setTitleText("知道了")
                        .setMessageText("语音控制已开启")
                        .setCustomContent(textView)
                        .setContentAlignment(2)
                        .setPrimaryListener((v) -> closeOpenTipOverlay(v));

                overlay.show();
            }
        }

    }

    /**
     * Declining unchecks the switch, which stores the off state through its listener.
     */
    private void onPermissionCancel(View v) {
        displayCodeSwitch.setChecked(false);
        DialogOverlay dialogOverlay = (DialogOverlay)v;
        dialogOverlay.dismissWithAnimation();
    }

    /**
     * Launches the request through the activity-result launcher; the result goes to
     * onPermissionResult.
     */
    private void onPermissionGrant(View v) {
        requestPermissions(new String[] { "android.permission.RECORD_AUDIO" });
    }

    /**
     * A null or empty list hides the title and passes an empty list to the config. Any other list
     * shows the title and is passed on as it is.
     */
    private void refreshDistributeList(List items) {
        if (items == null || items.size() == 0) {
            emptyText.setVisibility(View.GONE);
            distributeConfig.updateAppList(ListUtils.emptyList());
        } else {
            emptyText.setVisibility(View.VISIBLE);
            distributeConfig.updateAppList(items);
        }
    }

    public static void checkTapSceneList(List scenes) {
        if (scenes == null) {
            ListUtils.emptyList();
        }
    }

    /**
     * Each emission builds a new adapter and swaps it in, instead of changing the old adapter's
     * data.
     */
    private void updateGroupAdapter(List<ScanPreferenceViewModel.PreferenceGroup2> groups) {
        groupAdapter = new GroupAdapter(groups);
        groupRecycler.setAdapter(groupAdapter);
    }

    /**
     * Binds one row per preference group. A row shows the group name and either a status text or
     * the icon of the app set for that group, and a tap opens the group's detail page.
     */
    public class GroupAdapter extends QuickAdapter<ScanPreferenceViewModel.PreferenceGroup2> {
        public GroupAdapter(List<ScanPreferenceViewModel.PreferenceGroup2> items) {
            super(items);
        }

        @Override
        public int getLayoutId(int viewType) {
            return StringRes.itemPreferenceGroup;
        }

        @Override
        public void convert(QuickAdapter.VH holder, ScanPreferenceViewModel.PreferenceGroup2 item, int position) {
            TextView nameTag = holder.itemView.findViewById(ResourceIds.groupItemName);
            ImageView icon = holder.itemView.findViewById(ResourceIds.groupItemIcon);

            TextView decText = holder.itemView.findViewById(ResourceIds.groupItemStatus);
            ImageView decImage = holder.itemView.findViewById(ResourceIds.groupItemAppIcon);

            nameTag.setText(item.getGroupName());
            // The left margin of the name is set to 0 on every bind, matching the icon before it,
            // which is hidden below.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)nameTag.getLayoutParams();
            params.leftMargin = 0;
            nameTag.setLayoutParams(params);
            icon.setImageResource(IdRes2.groupIcon);
            icon.getLayoutParams().height = GestureHelper.dpToPx(activity.getApplication(), 24);
            icon.setVisibility(View.GONE);

            // A group with no package name shows a placeholder status text. Otherwise the text is
            // hidden and the icon of the app with that package is loaded into the status image.
            if (TextUtils.isEmpty(item.getPackageName())) {
                decText.setVisibility(View.VISIBLE);
                decText.setText("未设置");
                decImage.setVisibility(View.GONE);
            } else {
                decText.setVisibility(View.GONE);
                decImage.setVisibility(View.VISIBLE);
                ImageLoader.loadAppIcon(activity, item.getPackageName(), decImage);
            }

            // The click handler captures this row's item, so a recycled view always opens the
            // group it currently shows.
            holder.itemView.setOnClickListener(v -> onGroupClick(item, v));
        }

        private void onGroupClick(ScanPreferenceViewModel.PreferenceGroup2 group, View v) {
            ScanPreferenceGroupFragment.this.navigateToGroupPage(group);
        }
    }

    /**
     * Navigates only when the host is a SinglePageActivity; any other host ignores the click. The
     * detail destination gets the group name in the group_name argument.
     */
    public final void navigateToGroupPage(ScanPreferenceViewModel.PreferenceGroup2 group) {
        if (activity instanceof SinglePageActivity) {
            SinglePageActivity activity = (SinglePageActivity)this.activity;
            Bundle args = new Bundle();
            args.putString("group_name", group.getGroupName());
            activity.getNavController2().navigate(ResourceIds.groupDetail, args);
        }
    }

    /**
     * Runs after the main queue drains, so the permission status sync and the distribute reload
     * wait until pending UI work has run.
     */
    private boolean onMainQueueIdle() {
        if (permissionViewModel != null) {
                     permissionViewModel.syncAllStatus(this);
        }
        if (distributeViewModel != null) {
            distributeViewModel.load();
        }
        // Returning false removes the IdleHandler after this run, so it does not fire again on
        // each later idle.
        return false;
    }

    /**
     * The flag value is not used; any change leads to a full status refresh.
     */
    public void onPermissionStateChanged(int grantedFlags) {
     
        permissionViewModel.refreshStatuses();
    }

    /**
     * Builds two bitmasks by OR-ing each permission's flag into either the granted or the denied
     * mask. Example: if the permissions with flags 1 and 4 are granted and the one with flag 2 is
     * denied, granted is 5 and denied is 2.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        int grantedMask = 0;
        int deniedMask = 0;
        for (String permission : result.keySet()) {
            permissionViewModel.toPermissionKey(permission);
            if(result.get(permission)){

                grantedMask |= permissionViewModel.getPermissionFlag(permission);
            } else {
                deniedMask |= permissionViewModel.getPermissionFlag(permission);
            }
        }
        // Both masks are handed to the view model in a single update after the loop.
        permissionViewModel.updateFlags(grantedMask, deniedMask);

        // The ROM checks are tried in this order, and exactly one handler runs.
        if (RomInfo.isPrimaryRom()) {
            PermissionUtils.handlePrimaryRom(activity);
        } else if (RomInfo.isSecondaryRom()) {
            PermissionUtils.handleSecondaryRom(activity);
        } else {
            PermissionUtils.handleDefaultRom(activity);
        }
    }


    /**
     * Needs permissionLauncher, which is set in the first onCreateView.
     */
    public void requestPermissions(String... permissions) {
        permissionLauncher.launch(permissions);
    }

    /**
     * One map is shared by this dialog's cancel and confirm callbacks. Each records its choice in
     * the map before sending the event, and a new map is made each time the dialog is shown.
     */
    public final void showClipboardControlDialog() {

        Map<String, Object> map = new HashMap<>();

        TextView textView = new TextView(activity);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(GestureHelper.dpToPx(activity, 12), GestureHelper.dpToPx(activity, 20), GestureHelper.dpToPx(activity, 12), 0);
        textView.setLineSpacing(0, 1.2f);

        // 加载并渲染HTML
        String htmlText = HtmlAssetUtils.readAsset(activity, "clipboard_control_tip.html");
        Spanned formattedText = Html.fromHtml(htmlText,Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_MODE_COMPACT);

        textView.setText(formattedText);

        textView.setTextSize(16);

        DialogOverlay overlay = new DialogOverlay(getActivity())
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("立即开启")
                .setMessageText("开启提示")
                .setCustomContent(textView)
                .setPrimaryListener((v) -> onClipboardCancel(map, v))
                .setSecondaryListener((v) -> onClipboardConfirm(map, v));

        overlay.show();
    }

    /**
     * Unchecking runs the clipboard switch listener with false, which stores the off state and
     * reports turn_off, before this dialog event is sent.
     */
    private void onClipboardCancel(Map<String, Object> map, View v) {
        clipboardSwitch.setChecked(false);
        DialogOverlay dialogOverlay = (DialogOverlay)v;
        dialogOverlay.dismissWithAnimation();
        
        // 输出日志
        map.put("choice", "cancel");
        TrackerManager.trackUiEvent("ScanTracker", "1002", getTrackerPageName(), "click", "window_clipboard_control", map);
    }

    /**
     * The dialog opens from the switch's turn-on listener, so the switch is already on and
     * setChecked(true) fires no listener.
     */
    private void onClipboardConfirm(Map<String, Object> map, View v) {
        clipboardSwitch.setChecked(true);
        
        // 输出日志
        map.put("choice", "confirm");
        TrackerManager.trackUiEvent("ScanTracker", "1002", getTrackerPageName(), "click", "window_clipboard_control", map);
        
        DialogOverlay dialogOverlay = (DialogOverlay)v;
        dialogOverlay.dismissWithAnimation();
    }

    /**
     * Same structure as the clipboard dialog, but for the copy-monitor switch, with its own tip
     * asset and event name.
     */
    public final void showFloatballControlDialog() {

        Map<String, Object> map = new HashMap<>();

        TextView textView = new TextView(activity);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(GestureHelper.dpToPx(activity, 12), GestureHelper.dpToPx(activity, 20), GestureHelper.dpToPx(activity, 12), 0);
        textView.setLineSpacing(0, 1.2f);

        // 加载并渲染HTML
        String htmlText = HtmlAssetUtils.readAsset(activity, "floatball_control_tip.html");
        Spanned formattedText = Html.fromHtml(htmlText,Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_MODE_COMPACT);

        textView.setText(formattedText);


        textView.setTextSize(16);

        DialogOverlay overlay = new DialogOverlay(getActivity())
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("立即开启")
                .setMessageText("开启提示")
                .setCustomContent(textView)
                .setPrimaryListener((v) -> onPortalCancel(map, v))
                .setSecondaryListener((v) -> onPortalConfirm(map, v));

        overlay.show();
    }

    /**
     * Unchecking runs the copy-monitor listener with false, which stores the off state.
     */
    private void onPortalCancel(Map<String, Object> map, View v) {
        copyMonitorSwitch.setChecked(false);
        DialogOverlay dialogOverlay = (DialogOverlay)v;
        dialogOverlay.dismissWithAnimation();
        
        // 输出日志
        map.put("choice", "cancel");
        TrackerManager.trackUiEvent("ScanTracker", "1002", getTrackerPageName(), "click", "window_portal_control", map);
    }

    /**
     * The switch is already on here, so this confirms the state without firing its listener.
     */
    private void onPortalConfirm(Map<String, Object> map, View v) {
        copyMonitorSwitch.setChecked(true);

        // 输出日志
        map.put("choice", "confirm");
        TrackerManager.trackUiEvent("ScanTracker", "1002", getTrackerPageName(), "click", "window_portal_control", map);

        DialogOverlay dialogOverlay = (DialogOverlay)v;
        dialogOverlay.dismissWithAnimation();
    }

    /**
     * Shown only on the first switch-on of display code, when the toggle count is still 0.
     */
    public final void showVoiceControlDialog() {
        Map<String, Object> map = new HashMap<>();

        TextView textView = new TextView(activity);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(GestureHelper.dpToPx(activity, 12), GestureHelper.dpToPx(activity, 20), GestureHelper.dpToPx(activity, 12), 0);
        textView.setLineSpacing(0, 1.2f);

        // 加载并渲染HTML
        String htmlText = HtmlAssetUtils.readAsset(activity, "voice_control_tip.html");
        Spanned formattedText = Html.fromHtml(htmlText,Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_MODE_COMPACT);

        textView.setText(formattedText);


        textView.setTextSize(16);

        DialogOverlay overlay = new DialogOverlay(getActivity())
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("立即开启")
                .setMessageText("展示码语音控制开启提示")
                .setCustomContent(textView)
                .setPrimaryListener((v) -> onVoiceControlCancel(map, v))
                .setSecondaryListener((v) -> onVoiceControlConfirm(map, v));

        overlay.show();
    }

    /**
     * Cancelling sets the display-code switch back off through its listener, which also raises the
     * toggle count again.
     */
    private void onVoiceControlCancel(Map<String, Object> map, View v) {
        displayCodeSwitch.setChecked(false);
        
        // 输出日志
        map.put("choice", "cancel");
        TrackerManager.trackUiEvent("ScanTracker", "1002", getTrackerPageName(), "click", "window_voice_control", map);
        
        DialogOverlay dialogOverlay = (DialogOverlay)v;
        dialogOverlay.dismissWithAnimation();
    }

    /**
     * Continues into the permission flow. That flow may start a request whose outcome onResume
     * handles after this dialog is dismissed.
     */
    private void onVoiceControlConfirm(Map<String, Object> map, View v) {
        showVoicePermissionDialog();
        
        // 输出日志
        map.put("choice", "confirm");
        TrackerManager.trackUiEvent("ScanTracker", "1002", getTrackerPageName(), "click", "window_voice_control", map);
        
        DialogOverlay dialogOverlay = (DialogOverlay)v;
        dialogOverlay.dismissWithAnimation();
    }

    /**
     * Static forwarders called from the anonymous adapters, which pass the fragment instance in
     * explicitly.
     */
    public static void openClipboardDialog(ScanPreferenceGroupFragment scanPreferenceGroupFragment) {
        scanPreferenceGroupFragment.showClipboardControlDialog();
    }

    /**
     * Same cast-and-dismiss as closeOverlay, used for the tip shown when the permission is already
     * held.
     */
    public static void closeOpenTipOverlay(View vError) {
        DialogOverlay dialogOverlay = (DialogOverlay)vError;
        dialogOverlay.dismissWithAnimation();
    }

    public static void openFloatballDialog(ScanPreferenceGroupFragment scanPreferenceGroupFragment) {
        scanPreferenceGroupFragment.showFloatballControlDialog();
    }

    public static void openVoiceDialog(ScanPreferenceGroupFragment scanPreferenceGroupFragment) {
        scanPreferenceGroupFragment.showVoiceControlDialog();
    }

    public static void checkVoicePermission(ScanPreferenceGroupFragment scanPreferenceGroupFragment) {
        scanPreferenceGroupFragment.showVoicePermissionDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        

        // Reads the start time that onStart wrote to the default shared preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // 计算并输出日志
        long startTime = prefs.getLong("preActivity_start_time", 0);
        Long endTime = Calendar.getInstance().getTimeInMillis();
        // A missing start time defaults to 0, so the duration would span the whole epoch time.
        // Example: a start of 1,000,000 ms and an end of 1,045,500 ms give 45.5 seconds.
        Double durationSeconds = (endTime - startTime) / 1000.0;
        Map<String, Object> map = new HashMap<>();
        map.put("start_time", startTime);
        map.put("end_time", endTime);
        TrackerManager.trackUiEvent("ScanTracker", "1000", getTrackerPageName(), "duration", durationSeconds.toString(), map);
        
        // 保存当前页面名称
        editor.putString("page_source", "preference_page");
        
        // 清理开始时间
        editor.remove("preActivity_start_time");
        
        // apply saves asynchronously; the page source and the removal of the start time are
        // committed together.
        editor.apply();
    }

    @Override
    public void onStart() {
        // A new timestamp is stored on every start, so each visit is measured from its own onStart
        // to its onStop.
        super.onStart();
          // 记录开始时间
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("preActivity_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * rootView stays set here, so the next onCreateView returns the same view and only registers
     * its observers again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
