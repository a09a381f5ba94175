/*
 * Shows a list of PreferenceDataItem records as the rows of a settings card in a RecyclerView,
 * picking a layout and a bind method for each item's type. getItemViewType reads the item type,
 * getLayoutId maps that type to a layout, and convert routes to the matching bind method. The bind
 * methods read state from statusMap, the permission view model, ConfigStore and
 * LocalConfigManager. They wire clicks and switches to private dispatch methods, most of which
 * send a TrackerManager UI event before forwarding to the OnCardActionListener. The listener,
 * status map, permission view model and page name are plain fields read at bind or click time, so
 * they should be set before rows are bound.
 */
package pcg.talkbackplus.setting.dashboard;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.GridLayoutManager;

import app.analytics.TrackerManager;
import res.R;
import app.service.ConfigStore;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import com.bumptech.glide.Glide;
import com.google.android.accessibility.talkback.databinding.PreferenceGridBinding;
import com.google.android.accessibility.talkback.databinding.PreferenceTextTwoLinksBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.model.preference.PreferenceDataItem;

import util.ListUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tracking.TrackablePage;

import pcg.talkbackplus.TalkbackplusApplication;

import scanner.viewmodel.PermissionViewModel;

/**
 * Implements TrackablePage so that every tracked event from this adapter carries the page name
 * returned by getTrackerPageName.
 */
public class PreferenceCardAdapter extends QuickAdapter<PreferenceDataItem> implements TrackablePage {

    public final String tag = "PreferenceCardAdapter";
    // 权限状态数据
    public PermissionViewModel permissionViewModel;
    // 监听器
    public OnCardActionListener listener;
    /**
     * Page name used in analytics events; when it is null or empty, getTrackerPageName reports
     * "UNKNOWN" instead.
     */
    public String pageName;
    /**
     * Created lazily by bindDirectionItem from the first bound row's context, then reused for
     * every later spinner row.
     */
    public ConfigStore pocketSettings;

    // 设置项状态，first为值，second为显示文本
    public Map<String, Pair<String, String>> statusMap = new HashMap<>();

    /**
     * Each callback is invoked from one of the dispatch methods below. actionId is usually the
     * item or link key, but some paths pass fixed ids such as "collapse_btn" or
     * "permission_setting".
     */
    public interface OnCardActionListener {

        /**
         * 当item被点击时回调
         */
        void onItemClick(String actionId, PreferenceDataItem item, int position, View view);

        /**
         * 当开关状态改变时回调
         */
        void onSwitchChanged(String switchId, boolean isChecked, PreferenceDataItem item, int position, View view);

        /**
         * 当链接被点击时回调
         */
        void onLinkClick(String actionId, PreferenceDataItem item, int position, PreferenceDataItem.LinkData link, View view);

        /**
         * 当网格item被点击时回调
         */
        void onGridItemClick(String actionId, PreferenceDataItem item, int position, ListItemModel listData, int index);
    }

    /**
     * The list is handed straight to QuickAdapter, which supplies getItemData, getData and
     * getItemCount used throughout.
     */
    public PreferenceCardAdapter(List<PreferenceDataItem> items) {
        super(items);
    }

    public void setPermissionViewModel(PermissionViewModel permissionViewModel) {
        this.permissionViewModel = permissionViewModel;
    }

    public void setListener(OnCardActionListener listener) {
        this.listener = listener;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /**
     * A null map is ignored, so statusMap stays non-null and getStatusPair never has to check it.
     * The given map is stored by reference, so later changes to it show up on the next bind.
     */
    public void setStatusMap(Map<String, Pair<String, String>> map) {
        if (map != null) {
            this.statusMap = map;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // If there is no item at this position, the title layout is used as a fallback type.
        PreferenceDataItem item = getItemData(position);
        if (item != null) {
            return item.getType();
        }
        return PreferenceDataItem.TYPE_TITLE;
    }

    @Override
    public int getLayoutId(int viewType) {
        // Each item type has its own layout, and the bind method chosen in convert expects the
        // view ids of that layout. Any unlisted type gets 0.
        switch (viewType) {
            case PreferenceDataItem.TYPE_BLOCK:
                return R.layout.preference_text;
            case PreferenceDataItem.TYPE_IMAGE:
                return R.layout.preference_image;
            case PreferenceDataItem.TYPE_SETTING:
                return R.layout.preference_switch;
            case PreferenceDataItem.TYPE_NAVIGATION:
                return R.layout.preference_text_clickable;
            case PreferenceDataItem.TYPE_COLLAPSE:
                return R.layout.preference_collapse_text;
            case PreferenceDataItem.TYPE_SPINNER:
                return R.layout.preference_text_simple;
            case PreferenceDataItem.TYPE_TWO_LINK:
                return R.layout.preference_text_two_links;
            case PreferenceDataItem.TYPE_GRID:
                return R.layout.preference_grid;
            case PreferenceDataItem.TYPE_VIDEO:
                return R.layout.preference_video;
            case PreferenceDataItem.TYPE_TITLE:
                return R.layout.preference_title;
            default:
                return 0;
        }
    }

    @Override
    public String getTrackerPageName() {
        // Keeps tracked events from carrying an empty page name.
        if (TextUtils.isEmpty(pageName)) {
            return "UNKNOWN";
        }
        return pageName;
    }

    @Override
    public void convert(VH holder, PreferenceDataItem item, int position) {
        // Uses the same view type as getLayoutId, so each binder runs against the layout it was
        // written for.
        switch (getItemViewType(position)) {
            case PreferenceDataItem.TYPE_BLOCK:
                bindTextItem(holder, item, position);
                break;
            case PreferenceDataItem.TYPE_IMAGE:
                bindImageItem(holder, item, position);
                break;
            case PreferenceDataItem.TYPE_SETTING:
                bindSwitchItem(holder, item, position);
                break;
            case PreferenceDataItem.TYPE_NAVIGATION:
                bindClickableTextItem(holder, item, position);
                break;
            case PreferenceDataItem.TYPE_COLLAPSE:
                bindCollapseItem(holder, item, position);
                break;
            case PreferenceDataItem.TYPE_SPINNER:
                bindDirectionItem(holder, item, position);
                break;
            case PreferenceDataItem.TYPE_TWO_LINK:
                bindTwoLinksItem(holder, item, position);
                break;
            case PreferenceDataItem.TYPE_GRID:
                bindRoundButtonItem(holder, item, position);
                break;
            case PreferenceDataItem.TYPE_VIDEO:
                bindVideoItem(holder, item, position);
                break;
            case PreferenceDataItem.TYPE_TITLE:
                bindTitleItem(holder, item, position);
                break;
            default:
                break;
        }
    }

    /**
     * 绑定文本类型item
     */
    public final void bindTextItem(VH holder, PreferenceDataItem item, int position) {
        // 设置标题
        if (!TextUtils.isEmpty(item.getText())) {
            // Title and description are hidden when empty rather than left alone, because recycled
            // holders would otherwise keep the previous row's text.
            TextView titleText = holder.findView(R.id.titleText);
            titleText.setText(item.getText());
            titleText.setVisibility(View.VISIBLE);
        } else {
            holder.findView(R.id.titleText).setVisibility(View.GONE);
        }

        // 设置描述
        if (!TextUtils.isEmpty(item.getDesc())) {
            TextView descText = holder.findView(R.id.descText);
            descText.setText(item.getDesc());
            descText.setVisibility(View.VISIBLE);
        } else {
            holder.findView(R.id.descText).setVisibility(View.GONE);
        }

        // Link and tip are reset to GONE first, since the holder may be recycled; they are shown
        // again only if this item's properties ask for them.
        View linkContainer = holder.findView(R.id.linkContainer);
        linkContainer.setVisibility(View.GONE);
        TextView tipView = holder.findView(R.id.tipView);
        tipView.setVisibility(View.GONE);
        if (item.getProperties() != null) {
            Map<String, Object> properties = item.getProperties();
            // A missing "show_link" property counts as false. The link key, text and value are
            // captured here, so a later click uses the values as they were when the row was bound.
            if ((boolean) properties.getOrDefault("show_link", false)) {
                linkContainer.setVisibility(View.VISIBLE);
                TextView linkText = holder.findView(R.id.linkText);
                String text = (String) properties.getOrDefault("link_text", "");
                linkText.setText(text);
                String key = (String) properties.getOrDefault("link_key", "");
                String value = (String) properties.getOrDefault("link_value", "");
                // dispatchLinkClick turns these three strings into a LinkData before calling the
                // listener.
                linkContainer.setOnClickListener(v -> dispatchLinkClick(item, key, text, value, position, v));
            }
            if ((boolean) properties.getOrDefault("show_tip_top", false)) {
                tipView.setVisibility(View.VISIBLE);
            }
        }

        // 设置分割线显示
        View dividerView = holder.findView(R.id.dividerView);

        // 获取相邻item的数据
        PreferenceDataItem prevItem = null;
        PreferenceDataItem nextItem = null;

        // The first row has no previous item and the last row has no next item; in both cases the
        // neighbour stays null and counts as a non-text row.
        if (position > 0) {
            prevItem = getItemData(position - 1);
        }

        if (position < getItemCount() - 1) {
            nextItem = getItemData(position + 1);
        }

        // Picks the divider from the neighbours: text blocks on both sides give small, on the
        // previous side only give large, on the next side only give bold, and on neither side give
        // bolder. For example, with three text rows in a row after a title, the first gets bold
        // and the middle gets small.
        if (prevItem != null && prevItem.getType() == PreferenceDataItem.TYPE_BLOCK) {
            // 前一个item存在且同为文本类型
            if (nextItem != null && nextItem.getType() == PreferenceDataItem.TYPE_BLOCK) {
                // 后一个item也存在且同为文本类型
                dividerView.setBackgroundResource(R.drawable.divider_small);
            } else {
                // 前一个item是文本类型，但后一个item不是
                dividerView.setBackgroundResource(R.drawable.divider_large);
            }
        } else {
            // 前一个item不存在或不是文本类型
            if (nextItem != null && nextItem.getType() == PreferenceDataItem.TYPE_BLOCK) {
                // 后一个item存在且同为文本类型
                dividerView.setBackgroundResource(R.drawable.divider_bold);
            } else {
                // 后一个item不存在或不是文本类型
                dividerView.setBackgroundResource(R.drawable.divider_bolder);
            }
            // The 15dp top margin is applied only in this branch, where the previous row is not a
            // text block.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dividerView.getLayoutParams();
            layoutParams.topMargin = DeviceUtils.dpToPx(TalkbackplusApplication.getInstance(), 15f);
            dividerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 绑定折叠文本类型item
     */
    public final void bindCollapseItem(VH holder, PreferenceDataItem item, int position) {
        // The collapse row keeps its expanded state in the item value as the string "true" or
        // "false".
        TextView collapseTitle = holder.findView(R.id.collapseTitle);
        collapseTitle.setText(item.getText());

        // Only the string "true" (case-insensitive) gives true, which turns the arrow by 180
        // degrees. Any other value, including null, leaves it at 0.
        boolean collapseStatus = Boolean.parseBoolean(item.getValue());
        View arrowView = holder.findView(R.id.arrowView);
        if (collapseStatus) {
            arrowView.setRotation(180f);
        } else {
            arrowView.setRotation(0f);
        }

        // The adapter does not flip the value itself; the listener receives "collapse_btn" and
        // must update the item and rebind it.
        holder.itemView.setOnClickListener(v -> dispatchCollapseClick(item, position, v));
    }

    /**
     * 绑定圆形按钮类型item
     */
    public final void bindRoundButtonItem(VH holder, PreferenceDataItem item, int position) {
        // A fresh two-column GridLayoutManager is set on every bind. An inner adapter is attached
        // only when the control is "round_button".
        PreferenceGridBinding binding = PreferenceGridBinding.bind(holder.itemView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(holder.itemView.getContext(), 2);
        binding.recyclerView.setLayoutManager(gridLayoutManager);
        String controlType = item.getControl();
        if ("round_button".equals(controlType)) {
            RoundButtonAdapter adapter = new RoundButtonAdapter();
            adapter.setData(item.getDataList());
            // A click on a grid cell reports both the outer row position and the cell's index
            // inside the grid.
            adapter.setOnItemClickListener((listItemModel, index) -> dispatchGridItemClick(item, position, listItemModel, index));
            binding.recyclerView.setAdapter(adapter);
        }
    }

    public final void bindImageItem(VH holder, PreferenceDataItem item, int position) {
        ImageView imageView = holder.findView(R.id.imageView);
        // Glide loads whatever the item value holds as the image source and binds the request to
        // the ImageView's lifecycle.
        Glide.with(imageView).load(item.getValue()).into(imageView);
    }

    /**
     * 绑定可点击文本类型item
     */
    public final void bindClickableTextItem(VH holder, PreferenceDataItem item, int position) {
        // The whole row is clickable and forwards the item key through dispatchItemClick.
        TextView itemTitle = holder.findView(R.id.itemTitle);
        itemTitle.setText(item.getText());
        holder.itemView.setOnClickListener(v -> dispatchItemClick(item, position, v));
    }

    /**
     * 绑定开关类型item
     */
    public final void bindSwitchItem(VH holder, PreferenceDataItem item, int position) {
        // One layout serves three modes chosen by the control string: "switch", "navigation", or
        // anything else as a plain clickable row.
        TextView itemTitle = holder.findView(R.id.itemTitle);
        TextView valueText = holder.findView(R.id.valueText);
        View navArrow = holder.findView(R.id.navArrow);
        Switch switchView = holder.findView(R.id.switchView);

        itemTitle.setText(item.getText());
        String controlType = item.getControl();
        if ("switch".equals(controlType)) {
            // 显示开关
            valueText.setVisibility(View.GONE);
            navArrow.setVisibility(View.GONE);
            switchView.setVisibility(View.VISIBLE);

            // The first value of the status pair holds the switch value. A missing pair or an
            // empty value means off; otherwise Boolean.parseBoolean is applied, so "true" is on
            // and "1" is off.
            Pair<String, String> status = getStatusPair(item.getKey());
            boolean isChecked = status == null || TextUtils.isEmpty(status.first)
                    ? false
                    : Boolean.parseBoolean(status.first);

            // 更新开关状态
            switchView.setOnCheckedChangeListener(null);
            // The check state is only touched when it differs from the restored state.
            if (switchView.isChecked() != isChecked) {
                switchView.setChecked(isChecked);
            }
            // 设置开关监听
            switchView.setOnCheckedChangeListener((buttonView, checked) ->
                    dispatchSwitchChange(item, position, buttonView, checked));

            // 禁用item点击
            holder.itemView.setOnClickListener(null);
        } else if ("navigation".equals(controlType)) {
            // 显示导航箭头
            valueText.setVisibility(View.VISIBLE);
            // In navigation mode the arrow and the value text are shown, and the switch is hidden
            // with its listener removed.
            navArrow.setVisibility(View.VISIBLE);
            switchView.setVisibility(View.GONE);
            switchView.setOnCheckedChangeListener(null);

            // Text is shown only when both parts of the pair are non-empty. For example, ("1",
            // "On") shows "On", while ("", "On") or no entry shows an empty string.
            Pair<String, String> status = getStatusPair(item.getKey());
            String value = status == null || TextUtils.isEmpty(status.first) || TextUtils.isEmpty(status.second)
                    ? ""
                    : status.second;

            valueText.setText(value);

            // 设置item点击事件
            holder.itemView.setOnClickListener(v -> dispatchNavigationClick(item, position, v));
        } else {
            // 隐藏开关和导航
            valueText.setVisibility(View.GONE);
            // Neither a switch nor a navigation row: all extras are hidden, and a click goes to
            // dispatchDefaultClick, which sends no tracking event.
            navArrow.setVisibility(View.GONE);
            switchView.setVisibility(View.GONE);
            switchView.setOnCheckedChangeListener(null);

            holder.itemView.setOnClickListener(v -> dispatchDefaultClick(item, position, v));
        }
    }

    /**
     * 绑定方向类型item
     */
    public final void bindDirectionItem(VH holder, PreferenceDataItem item, int position) {
        // ConfigStore needs a Context, so it is built on the first bind from the row's own
        // context.
        if (pocketSettings == null) {
            pocketSettings = new ConfigStore(holder.itemView.getContext());
        }
        TextView itemTitle = holder.findView(R.id.itemTitle);
        TextView directionText = holder.findView(R.id.directionText);

        itemTitle.setText(item.getText());
        List<String> data;
        String value;
        // The key "preference_pocket_down" selects the down-threshold array and the stored down
        // value. Every other key uses the up-threshold array and value.
        if ("preference_pocket_down".equals(item.getKey())) {
            data = Arrays.asList(holder.itemView.getContext().getResources().getStringArray(R.array.pocket_hand_down_threshold));
            value = pocketSettings.getDownThreshold();
        } else {
            data = Arrays.asList(holder.itemView.getContext().getResources().getStringArray(R.array.pocket_hand_up_threshold));
            value = pocketSettings.getUpThreshold();
        }
        // A stored value is shown only if some entry of the chosen array contains it as a
        // substring. If no entry matches, the text is not set here. An empty stored value gets a
        // fixed default string for each key instead.
        if (!TextUtils.isEmpty(value)) {
            for (int j = 0; j < data.size(); j++) {
                if (data.get(j).contains(value)) {
                    directionText.setText(value);
                }
            }
        } else {
            // 设置默认值
            if ("preference_pocket_down".equals(item.getKey())) {
                directionText.setText("水平向下60°");
            } else {
                directionText.setText("水平向下10°");
            }
        }

        // Direction clicks go to dispatchDirectionClick, which forwards the item key to
        // onItemClick.
        holder.itemView.setOnClickListener(v -> dispatchDirectionClick(item, position, v));
    }

    /**
     * 绑定两个链接类型item
     */
    public final void bindTwoLinksItem(VH holder, PreferenceDataItem item, int position) {
        // Both link views start hidden so that a recycled row with fewer links does not show stale
        // ones.
        PreferenceTextTwoLinksBinding binding = PreferenceTextTwoLinksBinding.bind(holder.itemView);
        binding.firstText.setVisibility(View.GONE);
        binding.secondText.setVisibility(View.GONE);
        // 设置链接
        List<TextView> views = ListUtils.newArrayList();
        views.add(binding.firstText);
        views.add(binding.secondText);
        List<PreferenceDataItem.LinkData> links = item.getLinkDataList();
        // Link i fills the i-th of the two text views in layout order.
        if (links.size() > 0) {
            for (int i = 0; i < links.size(); i++) {
                TextView linkText = (TextView) views.get(i);
                linkText.setVisibility(View.VISIBLE);
                PreferenceDataItem.LinkData linkData = links.get(i);
                linkText.setText(linkData.getText());
                if (linkData.isShowArrow()) {
                    // setCompoundDrawables draws nothing unless the drawable has bounds, so the
                    // bounds are set to the drawable's intrinsic size first.
                    Drawable rightArrow = AppCompatResources.getDrawable(linkText.getContext(), R.drawable.item_arrow);
                    rightArrow.setBounds(0, 0, rightArrow.getIntrinsicWidth(), rightArrow.getIntrinsicHeight());
                    linkText.setCompoundDrawables(null, null, rightArrow, null);
                } else {
                    // The arrow is cleared explicitly because a recycled view may still hold it
                    // from an earlier link.
                    linkText.setCompoundDrawables(null, null, null, null);
                }
                linkText.setOnClickListener(v -> dispatchLinkDataClick(item, linkData, position, v));
            }
        }
    }

    /**
     * 绑定标题类型item
     */
    public final void bindTitleItem(VH holder, PreferenceDataItem item, int position) {
        // 设置标题
        if (!TextUtils.isEmpty(item.getText())) {
            // Title and description follow the same show-or-hide rule as bindTextItem.
            TextView titleText = holder.findView(R.id.titleText);
            titleText.setText(item.getText());
            titleText.setVisibility(View.VISIBLE);
        } else {
            holder.findView(R.id.titleText).setVisibility(View.GONE);
        }

        // 设置描述
        if (!TextUtils.isEmpty(item.getDesc())) {
            // A plain description wins over the HTML one. The HTML form is rendered with
            // FROM_HTML_MODE_COMPACT, and when both are empty the view is hidden.
            TextView descText = holder.findView(R.id.descText);
            descText.setText(item.getDesc());
            descText.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(item.getDescHtml())) {
            TextView descText = holder.findView(R.id.descText);
            descText.setText(Html.fromHtml(item.getDescHtml(), Html.FROM_HTML_MODE_COMPACT));
            descText.setVisibility(View.VISIBLE);
        } else {
            holder.findView(R.id.descText).setVisibility(View.GONE);
        }

        // The "show_new_tag" property controls the new badge for each bind, so recycled rows are
        // reset as well.
        holder.findView(R.id.newTag).setVisibility(item.getBooleanProperty("show_new_tag") ? View.VISIBLE : View.GONE);
        TextView tvLogin = holder.findView(R.id.permissionHint);
        TextView noOpenText = holder.findView(R.id.noOpenText);
        // Both hints start hidden. At most one is then shown: the "not opened" hint takes
        // precedence over the permission hint.
        tvLogin.setVisibility(View.GONE);
        noOpenText.setVisibility(View.GONE);
        if (item.getProperties() != null) {
            try {
                // When some open key is still off, the "not opened" text is shown, using the
                // "no_open_text" property if it is non-empty and the layout's own text otherwise.
                if (hasUnopenedKeys(item)) {
                    noOpenText.setVisibility(View.VISIBLE);
                    // 可以从 properties 中获取自定义文案
                    String customText = (String) item.getProperty("no_open_text");
                    if (!TextUtils.isEmpty(customText)) {
                        noOpenText.setText(customText);
                    }
                } else if (item.needShowNoPermission()) {
                    // Only the first missing permission is named: its second value is placed in
                    // the hint text, and tapping the hint goes to dispatchPermissionClick. When
                    // nothing is missing, the click handler is removed.
                    List<Pair<String, String>> failData = getPermissionPairs(item);
                    if (failData.size() > 0) {
                        tvLogin.setVisibility(View.VISIBLE);
                        tvLogin.setText("需开启" + failData.get(0).second + "权限");
                        tvLogin.setOnClickListener(v -> dispatchPermissionClick(item, position, v));
                    } else {
                        tvLogin.setOnClickListener(null);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 绑定视频类型item
     */
    public final void bindVideoItem(VH holder, PreferenceDataItem item, int position) {
        VideoView videoView = holder.findView(R.id.videoView);
    }

    /**
     * Rebinds only rows that show permission state, so bindTitleItem fetches fresh pairs from
     * permissionViewModel. Call this after permissions may have changed.
     */
    public void refreshNoPermissionItems() {
        if (getData() != null) {
            for (int i = 0; i < getItemCount(); i++) {
                if (getData().get(i).needShowNoPermission()) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Returns the parent key of the first row, or null for an empty list.
     * PreferenceCardView.getGroupKey uses it to identify the card.
     */
    public String getFirstParentKey() {
        if (getItemCount() > 0) {
            return getItemData(0).getParentKey();
        }
        return null;
    }

    /**
     * Without a permission view model this gives an empty list, so title rows show no permission
     * hint.
     */
    public final List<Pair<String, String>> getPermissionPairs(PreferenceDataItem item) {
        return permissionViewModel != null
                ? permissionViewModel.getGuideItems(item.getParentKey())
                : ListUtils.newArrayList();
    }

    /**
     * Returns null when the id has no entry; the switch and navigation binders treat that as off
     * or blank.
     */
    public Pair<String, String> getStatusPair(String id) {
        return statusMap.getOrDefault(id, null);
    }

    /**
     * True only when the item asks for the check, has at least one open key, and at least one of
     * those keys is false or absent in LocalConfigManager. For example, with keys [a, b], a stored
     * true and b absent, it returns true at b.
     */
    public final boolean hasUnopenedKeys(PreferenceDataItem item) {
        if (!item.needShowNoOpen()) {
            return false;
        }
        List<String> openKeys = item.getOpenKeys();
        if (openKeys == null || openKeys.size() == 0) {
            return false;
        }
        for (String key : openKeys) {
            if (!LocalConfigManager.getBoolean(key, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a parent key to the display name sent as the "skill" tracking parameter. Unknown keys
     * are returned unchanged.
     */
    public String getSkillDisplayName(String key) {
        switch (key) {
            case "waimai_coupon":
                return "外卖红包";
            case "scanner":
                return "万能扫码";
            case "ai":
                return "ai你好";
            case "assistant_panel":
                return "助手面板";
            case "calendar":
                return "日程识别";
            case "gesture_tap":
                return "轻拍直达";
            case "clipboard":
                return "剪贴板口令";
            case "directive":
                return "快捷指令";
            case "pocket":
                return "口袋模式";
            case "scene_package":
                return "使用情境包";
            case "fingerprint":
                return "指纹直达";
            case "custom_shortcut":
                return "自定义流程";
        }
        return key;
    }

    /**
     * Runs only when a listener is set. It tracks the click and then builds a LinkData whose url
     * is the "link_value" property and whose arrow flag is always true.
     */
    private void dispatchLinkClick(PreferenceDataItem item, String key, String linkText, String value, int position, View v) {
        if (listener != null) {
            // 埋点跟踪：链接点击事件
            // 获取当前页面信息
            Map<String, Object> trackParams = new HashMap<>();
            trackParams.put("skill", getSkillDisplayName(item.getParentKey()));
            trackParams.put("item_key", key);
            TrackerManager.trackUiEvent("ScanTracker", "1041", getTrackerPageName(), "click", linkText, trackParams);

            PreferenceDataItem.LinkData linkData = new PreferenceDataItem.LinkData();
            linkData.setKey(key);
            linkData.setText(linkText);
            linkData.setShowArrow(true);
            linkData.setUrl(value);
            listener.onLinkClick(key, item, position, linkData, v);
        }
    }

    /**
     * Maps the current value to a tracked action: "false" gives "setting", "true" gives
     * "collapse", and anything else gives an empty string. The event is tracked even with no
     * listener set.
     */
    private void dispatchCollapseClick(PreferenceDataItem item, int position, View v) {
        String action = "";
        if (item.getValue().equals("false")) {
            action = "setting";
        } else if (item.getValue().equals("true")) {
            action = "collapse";
        }
        // 埋点跟踪：折叠点击事件
        // 获取当前页面信息
        Map<String, Object> trackParams = new HashMap<>();
        trackParams.put("skill", getSkillDisplayName(item.getParentKey()));
        trackParams.put("item_key", item.getKey());
        TrackerManager.trackUiEvent("ScanTracker", "1041", getTrackerPageName(), "click", action, trackParams);

        if (listener != null) {
            listener.onItemClick("collapse_btn", item, position, v);
        }
    }

    /**
     * Tracks the click with the grid cell's key and text, then forwards that cell's key as the
     * actionId.
     */
    private void dispatchGridItemClick(PreferenceDataItem item, int position, ListItemModel listItemModel, int index) {
        // 埋点跟踪：网格项点击事件
        // 获取当前页面信息
        Map<String, Object> trackParams = new HashMap<>();
        trackParams.put("skill", getSkillDisplayName(item.getParentKey()));
        trackParams.put("item_key", listItemModel.getKey());
        TrackerManager.trackUiEvent("ScanTracker", "1041", getTrackerPageName(), "click", listItemModel.getText(), trackParams);

        // 处理网格项点击事件
        listener.onGridItemClick(listItemModel.getKey(), item, position, listItemModel, index);
    }

    /**
     * Tracks the click using the item text as the label, then forwards the item key.
     */
    private void dispatchItemClick(PreferenceDataItem item, int position, View v) {
        if (listener != null) {
            // 埋点跟踪：item点击事件
            // 获取当前页面信息
            Map<String, Object> trackParams = new HashMap<>();
            trackParams.put("skill", getSkillDisplayName(item.getParentKey()));
            trackParams.put("item_key", item.getKey());
            TrackerManager.trackUiEvent("ScanTracker", "1041", getTrackerPageName(), "click", item.getText(), trackParams);
            listener.onItemClick(item.getKey(), item, position, v);
        }
    }

    /**
     * The switch bind detaches the listener before calling setChecked, so this only records
     * changes the user made.
     */
    private void dispatchSwitchChange(PreferenceDataItem item, int position, CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            // The action name comes from the new check state, so turning a switch on is tracked as
            // "turn_on".
            String action = isChecked ? "turn_on" : "turn_off";
            // 埋点跟踪：开关切换事件
            Map<String, Object> trackParams = new HashMap<>();
            trackParams.put("skill", getSkillDisplayName(item.getParentKey()));
            trackParams.put("switch_action", action);
            trackParams.put("item_key", item.getKey());
            TrackerManager.trackUiEvent("ScanTracker", "1041", getTrackerPageName(), "click", item.getText(), trackParams);
            listener.onSwitchChanged(item.getKey(), isChecked, item, position, buttonView);
        }
    }

    /**
     * Same tracking and forwarding as dispatchItemClick, used for navigation-mode switch rows.
     */
    private void dispatchNavigationClick(PreferenceDataItem item, int position, View v) {
        if (listener != null) {
            // 埋点跟踪：导航点击事件
            Map<String, Object> trackParams = new HashMap<>();
            trackParams.put("skill", getSkillDisplayName(item.getParentKey()));
            trackParams.put("item_key", item.getKey());
            TrackerManager.trackUiEvent("ScanTracker", "1041", getTrackerPageName(), "click", item.getText(), trackParams);
            listener.onItemClick(item.getKey(), item, position, v);
        }
    }

    /**
     * Forwards only; no tracking event is sent for plain rows.
     */
    private void dispatchDefaultClick(PreferenceDataItem item, int position, View v) {
        if (listener != null) {
            listener.onItemClick(item.getKey(), item, position, v);
        }
    }

    /**
     * Forwards the item key to onItemClick; no TrackerManager event is sent on this path.
     */
    private void dispatchDirectionClick(PreferenceDataItem item, int position, View v) {
        if (listener != null) {
            Map<String, Object> trackParams = new HashMap<>();
            trackParams.put("skill", getSkillDisplayName(item.getParentKey()));
            trackParams.put("item_key", item.getKey());
            listener.onItemClick(item.getKey(), item, position, v);
        }
    }

    /**
     * The LinkData passed on is the item's own list entry, and its key becomes the actionId.
     */
    private void dispatchLinkDataClick(PreferenceDataItem item, PreferenceDataItem.LinkData data, int position, View v) {
        // 埋点跟踪：链接点击事件
        // 获取当前页面信息
        Map<String, Object> trackParams = new HashMap<>();
        trackParams.put("skill", getSkillDisplayName(item.getParentKey()));
        trackParams.put("item_key", data.getKey());
        TrackerManager.trackUiEvent("ScanTracker", "1041", getTrackerPageName(), "click", data.getText(), trackParams);

        // 处理链接点击事件
        listener.onLinkClick(data.getKey(), item, position, data, v);
    }

    /**
     * Unlike the other dispatchers, "skill" here is the item text rather than a display name from
     * getSkillDisplayName. The listener gets the fixed id "permission_setting".
     */
    private void dispatchPermissionClick(PreferenceDataItem item, int position, View v) {
        if (listener != null) {
            // 埋点跟踪：权限标签点击事件
            Map<String, Object> trackParams = new HashMap<>();
            trackParams.put("skill", item.getText());
            trackParams.put("item_key", item.getKey());
            TrackerManager.trackUiEvent("ScanTracker", "1041", getTrackerPageName(), "click", "auth_badge", trackParams);
            listener.onItemClick("permission_setting", item, position, v);
        }
    }
}
