/*
 * Lets the user switch the side launch of directives on or off and reach its bar style screen,
 * with numbered tips and an optional demo link above. onCreateView builds the tips once and then
 * calls refreshItems, which reads the stored switch, rebinds both rows, and shows the demo title
 * only when a demo address is configured. Flipping the toggle goes through applyToggle, which
 * saves the flag, posts a dashboard update event and opens or closes the side entry through the
 * directive manager. It then calls refreshItems again, so the style row's enabled state follows
 * the switch. The style row starts DirectiveSidebarSetting through settingLauncher.
 */
package pcg.talkbackplus.directive.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.resources.StringRes;

import org.greenrobot.eventbus.EventBus;

import com.google.android.accessibility.talkback.databinding.FragmentDirectiveSidebarLaunchSettingBinding;
import com.google.android.accessibility.utils.databinding.RecycleItemSettingNoImageBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.service.DirectiveConfigService;
import com.velsatro.widget.OffsetBitmapDrawable;

import guide.AccessibilityGuideController;

import app.util.DeviceUtils;
import app.util.BitmapUtils;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;

import tracking.TrackablePage;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import event.Event;

import app.service.WebUrlConfig;

public class DirectiveSidebarLaunchSettingFragment extends Fragment implements TrackablePage {

    public FragmentDirectiveSidebarLaunchSettingBinding binding;

    public DirectiveConfigService configService;

    public AccessibilityGuideController sidebarController;
    public Activity activity;

    public ActivityResultLauncher<Intent> settingLauncher;

    public WebUrlConfig settingsReader;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is kept for tips, intents and permission checks. The config service and the
        // url reader are built on the application context, while the guide controller gets the
        // activity and this fragment.
        activity = (Activity) context;
        configService = new DirectiveConfigService(context.getApplicationContext());

        sidebarController = new AccessibilityGuideController(activity, this);
        settingsReader = new WebUrlConfig(context.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate, because the activity result API needs registration before the
        // fragment is started.
        settingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            DirectiveSidebarLaunchSettingFragment::onSidebarResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentDirectiveSidebarLaunchSettingBinding.inflate(inflater, container, false);

        // Tips are added once for each created view, while refreshItems may run many times and
        // only rebinds the two fixed rows.
        showTips();
        refreshItems();

        return binding.getRoot();
    }

    public static void onSidebarResult(ActivityResult result) {
    }

    public final void refreshItems() {
        boolean checked = LocalConfigManager.getBoolean("preference_broadside_open_directive", false);
        QuickAdapter.ListItemModel broadside = new QuickAdapter.ListItemModel(
                "preference_broadside_open_directive", "开启侧边唤起").setType(4).setChecked(checked).setEnabled(true);
        bindItem(binding.settingItem, broadside);

        configService.getUnlockSideBarConfig();
        QuickAdapter.ListItemModel style = new QuickAdapter.ListItemModel(
                "sidebar_style", "侧边条位置与样式设置").setEnabled(checked);
        bindItem(binding.secondSettingItem, style);

        // The demo title is hidden when no address is configured under normal_sidebar, so tapping
        // a visible title always has an address to open.
        String url = settingsReader.getWebUrl("normal_sidebar");
        if(TextUtils.isEmpty(url))
            binding.title.setVisibility(View.GONE);
        else {
            binding.title.setVisibility(View.VISIBLE);
            binding.title.setOnClickListener(v -> openUsageDemo(url, v));
        }

    }

    /**
     * Opens the demo page in the in-app web view under a fixed title, started directly from the
     * host activity rather than through settingLauncher.
     */
    private void openUsageDemo(String url, View view) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", "使用演示");
        activity.startActivity(intent);
    }

    @Override
    public String getTrackerPageName() {
        return "directive_normal_sidebar_setting";
    }

    /**
     * Fills a row from the model. An empty description hides the description line. Type 4 rows
     * show a toggle with no status text or divider, and other rows show the value and a divider
     * and call openSidebarStyle on tap.
     */
    public final void bindItem(RecycleItemSettingNoImageBinding binding, QuickAdapter.ListItemModel item) {
        binding.summaryText.setText(item.getText());
        if(!TextUtils.isEmpty(item.getDesc())) {
            binding.titleText.setVisibility(View.VISIBLE);
            binding.titleText.setText(item.getDesc());
        }else
            binding.titleText.setVisibility(View.GONE);


        if(item.getType() == 4) {
            binding.valueText.setVisibility(View.GONE);
            binding.divider.setVisibility(View.GONE);
            binding.toggle.setVisibility(View.VISIBLE);
            binding.toggle.setChecked(item.isChecked());
            binding.toggle.setEnabled(item.isEnabled());
            // The listener is attached after setChecked, so loading the stored state on the first
            // bind does not count as a user change and does not run applyToggle.
            binding.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(item, buttonView, isChecked));
        } else {
            binding.valueText.setVisibility(View.VISIBLE);
            binding.divider.setVisibility(View.VISIBLE);

            binding.valueText.setText(item.getValue());
            binding.getRoot().setOnClickListener(v->onItemClick(item, v));
        }

        binding.getRoot().setEnabled(item.isEnabled());
        // Disabled rows are also faded to 30 percent opacity, so with the switch off the style row
        // looks dimmed and does not respond to taps.
        binding.getRoot().setAlpha(item.isEnabled() ? 1f : 0.3f);
    }

    private void onItemClick(QuickAdapter.ListItemModel item, View v) {
        openSidebarStyle(item);
    }
    private void onSwitchChanged(QuickAdapter.ListItemModel item, CompoundButton buttonView, boolean isChecked) {
        applyToggle(item, isChecked);
    }

    /**
     * Only the broadside key has side effects; any other key just records the checked state before
     * the rows are redrawn.
     */
    public final void applyToggle(QuickAdapter.ListItemModel item, boolean isChecked) {
        item.setChecked(isChecked);
        if("preference_broadside_open_directive".equals(item.getKey())) {
            LocalConfigManager.putBoolean(item.getKey(), isChecked);
            EventBus.getDefault().post(new Event<>("MESSAGE_ON_UPDATE_DASHBOARD_DATA", item.getKey()));
            if(isChecked) {
                // Switching on while the assistant service is not running shows the guide's
                // permission prompt instead of opening the side entry; when the service is
                // running, the entry opens at once. In either case a separate dialog follows if
                // PermissionUtils reports the permission missing.
                if (TalkbackplusApplication.getInstance().getAssistantMode() != AssistantService.STATE_RUNNING) {
                    if (sidebarController != null)
                        sidebarController.showPermissionPrompt();
                } else {
                    TalkbackplusApplication.getInstance().getDirectiveManager().openBroadsideDirective();
                }
                if (!PermissionUtils.hasPermission(activity))
                    TalkbackplusApplication.getInstance().getDirectiveManager().showPermissionDialog(activity);
            } else {
                // The 2 and the reason string are handed on as they stand: 2 closes the broadside bar.
                TalkbackplusApplication.getInstance().getDirectiveManager().sendTextToOverlayType(2, "close_sidebar_switch");
            }
        }

        // Rebinding after the stored flag has changed updates the style row's enabled state. The
        // toggle already shows the new value, so the setChecked call on it fires no second change.
        refreshItems();
    }

    /**
     * Builds one grey 12sp TextView for each newline-separated line of the tips string and appends
     * them to the container, each with a 4dp bottom margin and full width.
     */
    public final void showTips() {
        String text = activity.getString(StringRes.sidebar_launch_tips);
        String[] contents = text.split("\n");
        if(contents.length > 0) {
            for(int i = 0; i < contents.length; i++) {
                String line = contents[i];
                TextView tv = new TextView(activity);
                tv.setTextColor(Color.parseColor("#AAAAAA"));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                tv.setLineSpacing(DeviceUtils.dpToPx(activity, 4.0F), 1.0f);
                tv.setText(line);
                // The first line goes unnumbered, and line i after it gets a drawn prefix of i
                // followed by a dot, so three lines read as a heading, then 1., then 2.
                if(i > 0) {
                    BitmapDrawable textDrawable = BitmapUtils.createTextDrawable(activity, i + ".", 0,
                            tv.getCurrentTextColor(), tv.getTextSize(), 0, 0, 0, 0);
                    // If the number image cannot be made, the line is shown plain, with no prefix
                    // and no bold part.
                    if(textDrawable != null) {
                        Drawable drawable = new OffsetBitmapDrawable(activity.getResources(), textDrawable.getBitmap());
                        drawable.setBounds(0, 0, textDrawable.getIntrinsicWidth(), textDrawable.getIntrinsicHeight());
                        tv.setCompoundDrawables(drawable, null, null, null);
                        tv.setCompoundDrawablePadding(DeviceUtils.dpToPx(activity, 2.0F));

                        // Only the first occurrence of the first fixed phrase is made bold; the
                        // second phrase is looked for only when the first is absent from the line.
                        int indexOf = line.indexOf("OPPO手机");
                        if(indexOf > -1) {
                            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                            SpannableString spannable = new SpannableString(line);
                            spannable.setSpan(boldStyle, indexOf, indexOf + "OPPO手机".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            tv.setText(spannable);
                        } else {
                            indexOf = line.indexOf("“高手模式”");
                            if(indexOf > -1) {
                                StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
                                SpannableString spannable = new SpannableString(line);
                                spannable.setSpan(boldStyle, indexOf, indexOf + "“高手模式”".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                tv.setText(spannable);
                            }
                        }
                    }
                }

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.bottomMargin = DeviceUtils.dpToPx(activity, 4.0F);
                binding.container.addView(tv, lp);
            }
        }
    }

    /**
     * Only the sidebar_style row opens the style screen, which is told the switch key through the
     * key extra.
     */
    public final void openSidebarStyle(QuickAdapter.ListItemModel item) {
        if("sidebar_style".equals(item.getKey())) {
            Intent intent = new Intent(activity, DirectiveSidebarSetting.class);
            intent.putExtra("key", "preference_broadside_open_directive");
            settingLauncher.launch(intent);
        }
    }
}
