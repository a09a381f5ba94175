package chat;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.resources.ColorRes;
import app.resources.ResourceIds;

import chat.adapter.SuggestConfigListAdapter;
import chat.adapter.SuggestSettingAdapter;
import chat.model.SuggestConfigListData;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.accessibility.talkback.databinding.ActivitySuggestSettingBinding;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsatro.GridLayoutItemRBDecoration;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.ChatSuggestConfig;
import com.velsatro.model.SuggestContentBean;
import com.velsatro.widget.ToastUtils;

import app.suggest.ChatSuggestManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import app.util.DeviceUtils;
import app.util.FeatureGate;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;

import app.api.ApiClient;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import scanner.ui.EnergySettingActivity;

/**
 * Settings screen for chat reply suggestions: an app list ("group_app"), grouped style buttons
 * ("group_default") and hint links that copy a WeChat id or save a group QR code.
 */
@Route(path = "/chat/suggest_setting")
public class SuggestSetting extends BaseActivity {
    /**
     * Shared by every instance because it is static, so the one-hour window in fetchGroupList
     * spans screens; 0 forces a network request on first use.
     */
    public static long lastFetchTime = 0;

    public ActivitySuggestSettingBinding binding;
    public SuggestSettingAdapter suggestAdapter;
    public SuggestConfigListAdapter configListAdapter;
    public ChatSuggestManager dataManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySuggestSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        dataManager = new ChatSuggestManager(this);

        Window window = getWindow();
        window.setStatusBarColor(Color.parseColor("#F7F8F7"));
        getToolbar().setVisibility(View.VISIBLE);
        getToolbar().setBackgroundColor(Color.parseColor("#F7F8F7"));
        getToolbar().setTitleText("回复设置");
        if (FeatureGate.isEnabled()) {
            binding.headerLayout.setVisibility(View.VISIBLE);
        } else {
            binding.headerLayout.setVisibility(View.GONE);
        }
        setupWeixinHint();
        setupEnergyTip();
        initSuggestList();
        setupConfigList();
        loadData();
    }

    /**
     * A stored state of 0 means selected; any other value shows the item unchecked.
     */
    public static QuickAdapter.ListItemModel toListItemModel(ChatSuggestConfig config) {
        return new QuickAdapter.ListItemModel(config.config_item_id, config.config_item_name)
                .setChecked(config.config_item_state == 0);
    }


    /**
     * Returns the cached list, possibly null, inside the hour; otherwise requests the network and
     * resolves to the cached list on failure. The cache is parsed up front even when it is then unused.
     */
    public CompletableFuture<JsonArray> fetchGroupList() {
        Gson gson = new Gson();
        JsonArray cached = null;
        try {
            String json = LocalConfigManager.getString("rpa_chat_group_list", "");
            // A corrupt cached value is swallowed and leaves cached as null.
            if (!TextUtils.isEmpty(json)) cached = gson.fromJson(json, JsonArray.class);
        } catch (Exception ignored) {}
        // Serve the cached list when the last request was less than an hour ago
        if (System.currentTimeMillis() - lastFetchTime < 60 * 60 * 1000L) {
            return CompletableFuture.completedFuture(cached);
        }
        // Stamped only once a request succeeds, so a failed request can be retried at once and
        // the last cached list is served meanwhile.
        final JsonArray stale = cached;
        return ApiClient.getInstance().fetchGroupMessages()
                .thenApply(resp -> {
                    lastFetchTime = System.currentTimeMillis();
                    return cacheGroupList(gson, resp);
                })
                .exceptionally(e -> stale);
    }

    /**
     * Stores non-empty results; a null or empty response writes "" so the next cache read yields
     * null.
     */
    public static JsonArray cacheGroupList(Gson gson, JsonArray data) {
        if (data != null && data.size() > 0) {
            LocalConfigManager.putString("rpa_chat_group_list", gson.toJson(data));
        } else {
            LocalConfigManager.putString("rpa_chat_group_list", "");
        }
        return data;
    }

    public static JsonArray clearGroupCache(Throwable e) {
        LocalConfigManager.putString("rpa_chat_group_list", "");
        return null;
    }

    /**
     * Shows the app list from local data at once, then fetches server config and rebuilds the
     * style groups.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void loadData() {
        List<QuickAdapter.ListItemModel> items = buildAppItems();
        if (items != null) {
            suggestAdapter.setData(items);
            suggestAdapter.notifyDataSetChanged();
        }
        // whenComplete runs on success and failure alike, so the style groups are rebuilt from
        // local data even when the fetch fails; a null content object makes thenAccept fail but
        // the refresh still runs.
        ApiClient.getInstance().fetchSocialConfig()
                .thenAccept(content -> onContentLoaded(content.getContent()))
                .whenComplete((v, e) -> runOnUiThread(this::refreshConfigList));
    }

    private void onContentLoaded(SuggestContentBean data) {
        if (data == null) return;
        applyContent(data);
    }

    private void refreshConfigList() {
        configListAdapter.setData(buildConfigGroups());
        configListAdapter.notifyDataSetChanged();
    }

    /**
     * Groups "group_default" configs by group name, keeping first-seen order inside a group and
     * taking the group index from the first item of each group. HashMap order is random, so the
     * sort by group index fixes the display order; groups with equal index keep an undefined
     * order.
     */
    public final List<SuggestConfigListData> buildConfigGroups() {
        List<SuggestConfigListData> groups = new ArrayList<>();
        List<ChatSuggestConfig> configs = dataManager.getConfigList("group_default");
        if (configs != null) {
            Map<String, SuggestConfigListData> groupMap = new HashMap<>();
            for (int i = 0; i < configs.size(); i++) {
                if (groupMap.containsKey(configs.get(i).config_item_group_name)) {
                    SuggestConfigListData group = groupMap.get(configs.get(i).config_item_group_name);
                    // Only reached if a null value was stored under that name; the new group is
                    // not put back into the map, so its buttons are dropped.
                    if (group == null) group = new SuggestConfigListData();
                    if (group.getConfigButtons() == null) {
                        group.setConfigButtons(new ArrayList<>());
                    }
                    group.getConfigButtons().add(
                            new QuickAdapter.ListItemModel(configs.get(i).config_item_id, configs.get(i).config_item_name)
                                    .setChecked(configs.get(i).config_item_state == 0));
                } else {
                    SuggestConfigListData group = new SuggestConfigListData();
                    group.setConfigGroupIndex(configs.get(i).config_item_group_index);
                    group.setConfigGroupName(configs.get(i).config_item_group_name);
                    List<QuickAdapter.ListItemModel> left = new ArrayList<>();
                    left.add(new QuickAdapter.ListItemModel(configs.get(i).config_item_id, configs.get(i).config_item_name)
                            .setChecked(configs.get(i).config_item_state == 0));
                    group.setConfigButtons(left);
                    groupMap.put(configs.get(i).config_item_group_name, group);
                }
            }
            for (String key : groupMap.keySet()) {
                groups.add(groupMap.get(key));
            }
            groups.sort(Comparator.comparingInt(SuggestConfigListData::getConfigGroupIndex));
        }
        return groups;
    }

    /**
     * Returns null, not an empty list, when no app configs exist; loadData then keeps the
     * adapter's current data.
     */
    public final List<QuickAdapter.ListItemModel> buildAppItems() {
        Collection<ChatSuggestConfig> configs = dataManager.getConfigList("group_app");
        return configs != null
                ? configs.stream().map(SuggestSetting::toListItemModel).collect(Collectors.toList())
                : null;
    }

    /**
     * Rebuilds stored style configs from server tabs while keeping the user's selection. Previous
     * selections come from the stored list or, on first run, from the server's default requests;
     * everything is then deleted and re-added with state 0 when the pair was previously present,
     * else 1.
     */
    public final void applyContent(SuggestContentBean next) {
        List<ChatSuggestConfig> configs = dataManager.getDefaultConfigList();
        if (configs == null) {
            configs = new ArrayList<>();
        }

        // First run: no stored groups, so the server defaults, by type and style, seed the
        // selection.
        if (dataManager.getConfigList("group_default") == null) {
            if (next.getDefaultRequests() != null) {
                for (int i = 0; i < next.getDefaultRequests().size(); i++) {
                    ChatSuggestConfig item = new ChatSuggestConfig();
                    item.config_item_group_name = next.getDefaultRequests().get(i).getType();
                    item.config_item_name = next.getDefaultRequests().get(i).getStyle();
                    configs.add(item);
                }
            }
        } else {
            for (int i = 0; i < configs.size(); i++) {
                if (TextUtils.isEmpty(configs.get(i).config_item_group_name)) {
                    // Older entries without a group name are treated as the "风格" group so
                    // containsConfig can match them and never hits a null name.
                    configs.get(i).config_item_group_name = "风格";
                }
            }
        }
        // Must happen after the old list was read into configs, or previous selections would be
        // lost.
        dataManager.removeDefaultConfigs();

        if (next.getTabs() != null) {
            for (int i = 0; i < next.getTabs().size(); i++) {
                if (next.getTabs().get(i) == null) continue;
                // Only tabs of type "buttons" produce configs; a tab with a null type throws here.
                if (next.getTabs().get(i).getButtons() != null
                        && next.getTabs().get(i).getType().equals("buttons")) {
                    for (int j = 0; j < next.getTabs().get(i).getButtons().size(); j++) {
                        boolean isExist = containsConfig(configs,
                                next.getTabs().get(i).getName(),
                                next.getTabs().get(i).getButtons().get(j));
                        int state = isExist ? 0 : 1;
                        // The tab position i becomes the group index used for sorting in
                        // buildConfigGroups.
                        dataManager.addDefaultConfig(i, next.getTabs().get(i).getName(), next.getTabs().get(i).getButtons().get(j), state);
                    }
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match on both group and item name; a null name in the list throws.
     */
    public final boolean containsConfig(List<ChatSuggestConfig> configs, String groupName, String itemName) {
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).config_item_group_name.equals(groupName)
                    && configs.get(i).config_item_name.equals(itemName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Android 11 and up need all-files access; older versions use the runtime storage permission.
     * Returns false after starting the request, so the caller must be triggered again once
     * granted.
     */
    public final boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                PermissionUtils.requestManageStorage(this);
                return false;
            }
        } else {
            if (!PermissionUtils.hasStoragePermission(this)) {
                PermissionUtils.requestStoragePermission(this);
                return false;
            }
        }
        return true;
    }

    /**
     * The download result arrives off the main thread; toasts and starting the scanner need the UI
     * thread.
     */
    private void onQrResult(boolean success) {
        runOnUiThread(() -> {
            if (success) {
                showToast("二维码已下载到相册");
                ImageSaver.launchWeChatScanner(this);
            } else {
                showToast("二维码下载失败");
            }
        });
    }

    public final boolean copyToClipboard(String key, String value) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("hci_join_group_" + key, value));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void showCopiedToast() {
        showToast("微信号已复制");
    }

    public final void showToast(String msg) {
        // While the assistant runs, its own message channel is used; a plain toast is the
        // fallback.
        if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().showMessage(msg);
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public final void openWeChat() {
        try {
            // Without WeChat the launch intent is null and startActivity throws; the exception is
            // swallowed.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            startActivity(launchIntent);
        } catch (Exception ignored) {}
    }

    public final void initSuggestList() {
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        binding.firstList.setLayoutManager(layoutManager);
        binding.firstList.addItemDecoration(new GridLayoutItemRBDecoration(DeviceUtils.dpToPx(this, 8.0F), DeviceUtils.dpToPx(this, 8.0F)));
        suggestAdapter = new SuggestSettingAdapter();
        // Each tap toggles the app config in storage directly; the adapter state is not read back.
        suggestAdapter.setMultiSelect(true);
        suggestAdapter.setListener((text, isSelected) -> onSuggestionSelected(text, isSelected));
        binding.firstList.setAdapter(suggestAdapter);
    }

    private void onSuggestionSelected(String text, boolean isSelected) {
        dataManager.toggleAppConfig(text);
    }

    public final void setupConfigList() {
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        binding.secondList.setLayoutManager(layoutManager);
        binding.secondList.addItemDecoration(new GridLayoutItemRBDecoration(DeviceUtils.dpToPx(this, 8.0F), DeviceUtils.dpToPx(this, 8.0F)));
        configListAdapter = new SuggestConfigListAdapter();
        configListAdapter.setListener(new SuggestConfigListAdapter.GroupListener() {
            @Override
            public void onLimitReached() {
                // The adapter enforces the per-group limit of 3; this only tells the user.
                ToastUtils.showText(SuggestSetting.this, "最多可选3个");
            }

            @Override
            public void onItemChanged(String groupName, String itemName, boolean isSelected) {
                dataManager.toggleDefaultConfig(itemName, groupName);
            }
        });
        binding.secondList.setAdapter(configListAdapter);
    }

    public final void setupEnergyTip() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("小提示：").append("\n");
        ssb.append("1.为了能回复最新的消息，请在触发时，保持对话在最新的位置。").append("\n");
        ssb.append("2.如果感到耗电多，请到");
        int linkStart = ssb.length();
        ssb.append(getString(ResourceIds.energySettingTitle));
        int linkEnd = ssb.length();
        ssb.append("页面关闭非必要功能");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, ColorRes.accent));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(ContextCompat.getColor(SuggestSetting.this, android.R.color.transparent));
                }
                Intent intent = new Intent(SuggestSetting.this, EnergySettingActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(SuggestSetting.this, ColorRes.accent));
                ds.setUnderlineText(false);
            }
        };
        // EXCLUSIVE_INCLUSIVE: text later appended at the end of the link would also become
        // clickable.
        ssb.setSpan(clickableSpan, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(colorSpan, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        binding.subtitleText.setText(ssb);
        binding.subtitleText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public final void setupWeixinHint() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(ResourceIds.joinGroupHint));
        int linkStart = ssb.length();
        ssb.append(getString(ResourceIds.joinGroupLink));
        int linkEnd = ssb.length();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, ColorRes.accent));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Transparent highlight avoids the default tinted flash on the tapped link.
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(ContextCompat.getColor(SuggestSetting.this, android.R.color.transparent));
                }
                // Footer link copies the WeChat id; the title tap below instead saves the QR code,
                // which needs storage access first.
                reloadSuggestionsFrom(SuggestSetting.this, false);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(SuggestSetting.this, ColorRes.accent));
                ds.setUnderlineText(false);
            }
        };
        ssb.setSpan(clickableSpan, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(colorSpan, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        binding.footerText.setText(ssb);
        binding.footerText.setMovementMethod(LinkMovementMethod.getInstance());
        binding.titleText.setOnClickListener(v -> {
            if (checkStoragePermission()) {
                reloadSuggestionsFrom(SuggestSetting.this, true);
            }
        });
    }

    public final void loadAndApply(boolean refresh) {
        // The callback may run on a network thread; posting to the view moves handling to the UI
        // thread.
        fetchGroupList().thenAccept(resp -> binding.footerText.post(() -> handleWeixinEntries(resp, refresh)));
    }

    // refresh: save the group QR code; otherwise copy the WeChat id and open WeChat
    private void handleWeixinEntries(JsonArray data, boolean isRefresh) {
        if (data != null && data.size() > 0) {
            for (JsonElement element : data) {
                JsonObject obj = element.getAsJsonObject();
                // Only the "weixin" entry is acted on; each entry must have a string "key" or this
                // throws.
                if ("weixin".equals(obj.get("key").getAsString())) {
                    if (isRefresh) {
                        String url = null;
                        if (obj.has("qrcode_url")) {
                            url = obj.get("qrcode_url").getAsString();
                        }
                        // A relative download path built from file_uuid is the fallback when no QR
                        // URL is given; url stays null if neither exists.
                        if (TextUtils.isEmpty(url) && obj.has("file_uuid")) {
                            url = "/group_message/pic/download?file_uuid=" + obj.get("file_uuid").getAsString();
                        }
                        ImageSaver.downloadImage(this, url).thenApply(res -> {
                            onQrResult(res);
                            return null;
                        });
                    } else {
                        if (copyToClipboard(obj.get("key").getAsString(), obj.get("value").getAsString())) {
                            showCopiedToast();
                            openWeChat();
                        }
                    }
                }
            }
        }
    }

    public static void reloadSuggestionsFrom(SuggestSetting s, boolean refresh) {
        s.loadAndApply(refresh);
    }
}
