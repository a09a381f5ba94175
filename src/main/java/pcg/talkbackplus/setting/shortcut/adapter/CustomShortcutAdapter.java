/*
 * Binds a list of shortcut rows and a promotional row into a list adapter, and routes row taps and
 * popup menu choices to a ShortcutActionListener. Each ListItemModel's type picks the layout and
 * the binding path in convert: type 1 is a shortcut row, type 2 a promotional text row. In
 * my_shortcut mode a linked shortcut's publish status is read from the marketResults cache, else
 * from the repository, and refreshed through two chained ApiClient calls whose results are posted
 * to the main thread, cached, saved and followed by a rebind of that row. setMode should be called
 * before rows bind, since both convert and showMenu branch on mode.
 */
package pcg.talkbackplus.setting.shortcut.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;

import com.google.android.accessibility.talkback.databinding.RecycleItemCustomShortcutBinding;
import com.google.gson.Gson;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.PublishShortcut;
import com.velsatro.model.FlowItem;
import com.velsatro.widget.PopupListWindow;
import com.velsatro.widget.PopupListWindow.PopupItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.ImageLoader;

import market.main.MarketHomeActivity;

import app.api.ApiClient;

import app.service.ShortcutManager3;

/**
 * Holds public mutable state shared by all rows: the listener, a lazily created repository, the
 * current mode, one reused popup window and the publish-status cache.
 */
public class CustomShortcutAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    /**
     * Only onSelect must be implemented; every other callback defaults to doing nothing. Each
     * callback receives the shortcut and its index in the adapter data as looked up by getPosition
     * when the tap happened.
     */
    public interface ShortcutActionListener {
        default void onOpen(CustomShortcut customShortcut, int position) {}
        void onSelect(CustomShortcut customShortcut, int position);
        default void onDesktop(CustomShortcut customShortcut, int position) {}
        default void onDelete(CustomShortcut customShortcut, int position) {}
        default void onDebug(CustomShortcut customShortcut, int position) {}
        default void onCancelFavor(CustomShortcut customShortcut, int position) {}
        default void onShare(CustomShortcut customShortcut, int position) {}
        default void onUpdate(CustomShortcut customShortcut, int position) {}
        default void onPublish(CustomShortcut customShortcut, int position) {}
        default void onCopy(CustomShortcut customShortcut, int position) {}
    }

    public final String tag = "CustomShortcutAdapter";
    public ShortcutActionListener listener;
    public ShortcutManager3 repository;
    /**
     * Compared against ResourceIds.favorite_shortcut and ResourceIds.my_shortcut; any other value
     * shows no status texts and opens an empty popup menu.
     */
    public int mode;
    public PopupListWindow popupMenu;
    /**
     * Keyed by market id: convert reads it with shortcut.process_id, while the network callbacks
     * write it with the id returned by the server. Can be replaced through setMarketResults.
     */
    public Map<Long, FlowItem> marketResults = new ArrayMap<>();
    /**
     * The futures from ApiClient may complete on another thread, so cache writes, repository
     * writes and view changes are posted to the main looper through this handler.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public CustomShortcutAdapter(List<ListItemModel> data) {
        super(data);
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the model, so the data list alone decides which layout and binding
        // path each row gets.
        ListItemModel model = getItemData(position);
        return model.getType();
    }

    @Override
    public int getLayoutId(int viewType) {
        // Every type other than 1 gets the promotional layout.
        if (viewType != 1) {
            return LayoutRes2.recycle_item_myproject_vip;
        }
        return LayoutRes2.recycle_item_custom_shortcut;
    }

    /**
     * Looks the item up by list equality at call time, so the index follows insertions and
     * removals made after the row was bound; returns -1 when the data is null or the item is
     * absent.
     */
    public int getPosition(ListItemModel item) {
        if (getData() == null) { return -1; }
        return getData().indexOf(item);
    }

    @Override
    public void convert(VH vh, ListItemModel listItemModel, int position) {
        int viewType = getItemViewType(position);

        // The promotional row shows the hint string rendered as legacy HTML and opens the market
        // home screen when tapped.
        if (viewType == 2) {
            TextView textView = vh.itemView.findViewById(ResourceIds.vip_text);
            textView.setText(Html.fromHtml(vh.itemView.getContext().getResources().getString(StringRes.vip_hint), Html.FROM_HTML_MODE_LEGACY));
            textView.setOnClickListener(v -> {
                Context context = vh.itemView.getContext();
                context.startActivity(new Intent(context, MarketHomeActivity.class));
            });
            return;
        }

        // Shortcut item handling
        if (getItemViewType(position) == 1) {
            // Type 1 rows must carry a CustomShortcut as their data, or this cast throws.
            CustomShortcut shortcut = (CustomShortcut) listItemModel.getData();
            RecycleItemCustomShortcutBinding binding = RecycleItemCustomShortcutBinding.bind(vh.itemView);

            Context context = binding.getRoot().getContext();
            binding.fourthText.setText(shortcut.alias);
            // These status views are hidden first because row views are reused; each mode branch
            // below turns on only the ones it fills.
            binding.fifthText.setVisibility(View.GONE);
            binding.firstText.setVisibility(View.GONE);
            binding.thirdText.setVisibility(View.GONE);

            // Created from the first bound row's context and kept for every later row and for
            // showMenu.
            if (repository == null) {
                repository = new ShortcutManager3(context);
            }

            // Favorite mode: fifthText marks a newer version, and thirdText shows the tag text
            // only when tag_type is positive.
            if (this.mode == ResourceIds.favorite_shortcut) {
                if (shortcut.getFavoriteShortcut() != null
                        && shortcut.getFavoriteShortcut().has_new_version) {
                    binding.fifthText.setVisibility(View.VISIBLE);
                }
                if (shortcut.getFavoriteShortcut() != null
                        && shortcut.getFavoriteShortcut().tag_type > 0) {
                    binding.thirdText.setVisibility(View.VISIBLE);
                    binding.thirdText.setText(FlowItem.StatusTexts.describeTagType(shortcut.getFavoriteShortcut().tag_type));
                }
            } else if (this.mode == ResourceIds.my_shortcut) {
                // Only a positive process_id links a shortcut to a market record. On a cache miss
                // the row first shows the locally stored publish record, then asks the server; on
                // a hit it shows the cached item and makes no request.
                if (shortcut.process_id > 0) {
                    binding.firstText.setVisibility(View.VISIBLE);
                    FlowItem tempFlowItem = marketResults.get(shortcut.process_id);
                    if (tempFlowItem == null) {
                        PublishShortcut result = repository.getPublishShortcut(shortcut.process_id);
                        if (result != null) {
                            // Request status 1 or 4 is shown as is; any other request status shows
                            // the publish status instead, so request_status 2 with publish_status
                            // 3 displays the text for 3.
                            if (result.request_status != 1 && result.request_status != 4) {
                                binding.firstText.setText(FlowItem.StatusTexts.describeSubmitStatus(result.publish_status));
                            } else {
                                binding.firstText.setText(FlowItem.StatusTexts.describeSubmitStatus(result.request_status));
                            }

                            if (result.tag_type > 0) {
                                binding.thirdText.setVisibility(View.VISIBLE);
                                binding.thirdText.setText(FlowItem.StatusTexts.describeTagType(result.tag_type));
                            }
                        }
                        // The first request asks for request info; only when that does not yield
                        // status 1 or 4 does a second request ask for the process record.
                        ApiClient.getInstance().fetchRequestInfo(shortcut.process_id).thenAccept(
                          response -> {
                            mainHandler.post(() -> {
                                // Any response with a positive id is saved as a request record,
                                // whatever its status, before the status picks which path follows.
                                if (response != null && response.getId() > 0) {
                                    PublishShortcut request = new PublishShortcut();
                                    request.market_id = response.getId();
                                    request.custom_shortcut_id = shortcut.id;
                                    request.request_status = response.getStatus();
                                    request.tag_type = response.getPriority();
                                    repository.publishShortcut(request);
                                }
                                // Status 1 or 4 is cached and the row rebound so the cached branch
                                // displays it; a null response, a non-positive id or another
                                // status falls through to the process lookup.
                                if (response != null && response.getId() > 0 &&
                                        (response.getStatus() == 1 || response.getStatus() == 4)) {
                                    marketResults.put(response.getId(), response);
                                    this.notifyItemChanged(position);
                                } else {
                                    ApiClient.getInstance().fetchProcessInfo(shortcut.process_id).thenAccept(
                                      flowItem -> {
                                        mainHandler.post(() -> {
                                            // A process record with a positive id is cached, saved
                                            // as a publish record and the row rebound. Otherwise
                                            // the link is dropped: the cache entry is removed, the
                                            // status text hidden and the local publish record
                                            // deleted.
                                            if (flowItem != null && flowItem.getId() > 0) {
                                                marketResults.put(flowItem.getId(), flowItem);
                                                PublishShortcut publish = new PublishShortcut();
                                                publish.market_id = flowItem.getId();
                                                publish.custom_shortcut_id = shortcut.id;
                                                publish.publish_status = flowItem.getStatus();
                                                publish.tag_type = flowItem.getPriority();
                                                repository.publishShortcut(publish);
                                                this.notifyItemChanged(position);
                                            } else {
                                                marketResults.remove(shortcut.process_id);
                                                binding.firstText.setVisibility(View.GONE);
                                                repository.unpublishShortcut(shortcut.id);
                                            }
                                        });
                                    });
                                }
                            });
                        });
                    } else {
                        binding.firstText.setText(FlowItem.StatusTexts.describeSubmitStatus(tempFlowItem.getStatus()));
                        if (tempFlowItem.getPriority() > 0) {
                            binding.thirdText.setVisibility(View.VISIBLE);
                            binding.thirdText.setText(FlowItem.StatusTexts.describeTagType(tempFlowItem.getPriority()));
                        }
                    }
                }
            }

            // This handler, like the row tap below, resolves the index through getPosition when
            // clicked rather than using the bound position.
            binding.thirdImage.setOnClickListener(v -> onSelectClick(shortcut, listItemModel, v));

            // Icon views are rebuilt on each bind, because a reused row still holds the previous
            // shortcut's icons.
            binding.container.removeAllViews();
            List<String> packages = shortcut.getPackageNameList();
            // At most three icons are shown: the loop stops after adding index 2, so a shortcut
            // listing five packages shows icons for the first three only.
            for (int i = 0; i < packages.size(); i++) {
                String pkg = packages.get(i);
                // A stored icon file for this shortcut and package is preferred; without one the
                // installed app's icon comes from PackageManager, and if that lookup throws the
                // 16dp view stays blank.
                File icon = ShortcutManager3.getAppIconFile(context, 7, shortcut.id + "", pkg);

                ImageView image = new ImageView(context);
                binding.container.addView(image,
                        DeviceUtils.dpToPx(context, 16f),
                        DeviceUtils.dpToPx(context, 16f));
                if (icon != null && icon.exists()) {
                    ImageLoader.getInstance().loadFile(icon, image);
                } else {
                    try {
                        PackageManager pm = binding.getRoot().getContext().getPackageManager();
                        Drawable defaultIcon = pm.getApplicationInfo(pkg, 0).loadIcon(pm);
                        ImageLoader.getInstance().loadDrawable(defaultIcon, image);
                    } catch (Exception e) {
                        // no app icon available, leave the image empty
                    }
                }

                if (i == 2) { break; }
            }
            // The container is hidden when the shortcut lists no packages.
            binding.container.setVisibility(packages.size() > 0 ? View.VISIBLE : View.GONE);
            binding.secondImage.setOnClickListener(v -> onMoreClick(shortcut, listItemModel, v));
            // Shows step_count inside a fixed sentence.
            binding.secondText.setText("共" + shortcut.step_count + "个步骤");

            // An empty icon falls back to a letter avatar built from the alias. Otherwise the
            // icon string is loaded as an image.
            String template = repository.getVariatesJson(shortcut.id);
            if (TextUtils.isEmpty(template)) {
                ImageLoader.getInstance().loadBitmapTransformed(BitmapUtils.createLetterAvatar(context, shortcut.alias), binding.firstImage);
            } else {
                ImageLoader.getInstance().loadUrlTransformed(template, binding.firstImage);
            }

            binding.getRoot().setOnClickListener(v -> onOpenClick(shortcut, listItemModel, v));
        }
    }

    /**
     * Select and open taps do nothing when no listener is set; the more button still opens the
     * menu.
     */
    private void onSelectClick(CustomShortcut shortcut, ListItemModel listItemModel, View v) {
        if (listener != null) {
            int position = getPosition(listItemModel);
            listener.onSelect(shortcut, position);
        }
    }

    private void onMoreClick(CustomShortcut shortcut, ListItemModel listItemModel, View v) {
        int position = getPosition(listItemModel);
        showMenu(v, shortcut, position);
    }

    private void onOpenClick(CustomShortcut shortcut, ListItemModel listItemModel, View v) {
        if (listener != null) {
            int position = getPosition(listItemModel);
            listener.onOpen(shortcut, position);
        }
    }

    /**
     * Builds the entries from mode and the shortcut's state, then shows the popup; on selection
     * each entry's key is matched to one listener call. In my_shortcut mode the publish entry
     * appears with one label when process_id is 0 and with another when check_change is 1, and is
     * absent otherwise.
     */
    public final void showMenu(View v, CustomShortcut shortcut, int position) {
        // The popup is created once with the first anchor's context and reused, so setItems and
        // setListener replace the previous shortcut's entries and handler on each call.
        if (popupMenu == null) { popupMenu = new PopupListWindow(v.getContext()); }
        List<PopupItem> items = new ArrayList<>();
        if (this.mode == ResourceIds.my_shortcut) {
            items.add(new PopupItem("copy", "创建副本"));
            items.add(new PopupItem("debug", "调试"));
            items.add(new PopupItem("delete", "删除"));
            items.add(new PopupItem("desktop", "创建桌面快捷方式"));
            items.add(new PopupItem("share", "分享"));
            if (shortcut.process_id == 0) {
                items.add(new PopupItem("publish", "发布"));
            } else if (shortcut.check_change == 1) {
                items.add(new PopupItem("publish", "更新发布"));
            }
        } else if (this.mode == ResourceIds.favorite_shortcut) {
            // In favorite mode copying needs enable_fork and updating needs has_new_version on the
            // favorite record; a null favorite record leaves both out.
            if (shortcut.getFavoriteShortcut() != null
                    && shortcut.getFavoriteShortcut().enable_fork) {
                items.add(new PopupItem("copy", "创建副本"));
            }
            items.add(new PopupItem("desktop", "创建桌面快捷方式"));
            items.add(new PopupItem("cancel_favor", "取消收藏"));
            items.add(new PopupItem("share", "分享"));
            if (shortcut.getFavoriteShortcut() != null
                    && shortcut.getFavoriteShortcut().has_new_version) {
                items.add(new PopupItem("update", "更新"));
            }
        }
        popupMenu.setItems(items);
        popupMenu.setListener(new PopupListWindow.OnItemSelectListener() {
            @Override
            public void onItemSelected(PopupListWindow.PopupItem item) {
                // Without a listener a choice only closes the menu.
                if (listener != null) {
                    if ("delete".equals(item.getTitle())) {
                        listener.onDelete(shortcut, position);
                    } else if ("desktop".equals(item.getTitle())) {
                        listener.onDesktop(shortcut, position);
                    } else if ("debug".equals(item.getTitle())) {
                        listener.onDebug(shortcut, position);
                    } else if ("save".equals(item.getTitle())) {
                        CustomShortcut temp = repository.getCustomShortcut(shortcut.id);
                        temp.icon = repository.getVariatesJson(shortcut.id);
                        String json = new Gson().toJson(temp);
                        File shortcutDir = ShortcutManager3.getShortcutDir(v.getContext(), shortcut.id);
                        File dataFile = new File(shortcutDir, "save_data.txt");
                        try (FileOutputStream fos = new FileOutputStream(dataFile)) {
                            fos.write(json.getBytes(StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            // export failures are ignored
                        }
                    } else if ("cancel_favor".equals(item.getTitle())) {
                        listener.onCancelFavor(shortcut, position);
                    } else if ("copy".equals(item.getTitle())) {
                        listener.onCopy(shortcut, position);
                    } else if ("update".equals(item.getTitle())) {
                        listener.onUpdate(shortcut, position);
                    } else if ("share".equals(item.getTitle())) {
                        listener.onShare(shortcut, position);
                    } else if ("publish".equals(item.getTitle())) {
                        listener.onPublish(shortcut, position);
                    }
                }
                // The menu is dismissed after every choice, including keys that match no branch.
                popupMenu.dismiss();
            }
        });
        popupMenu.show(Gravity.BOTTOM);
    }

    public void setListener(ShortcutActionListener listener) {
        this.listener = listener;
    }

    public void setMode(int mode) { this.mode = mode; }

    /**
     * Replaces the map object itself, so later convert calls and pending network callbacks read
     * and write the new map.
     */
    public void setMarketResults(Map<Long, FlowItem> results) { this.marketResults = results; }
}
