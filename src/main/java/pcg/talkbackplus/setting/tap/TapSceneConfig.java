/*
 * Builds and drives the tap-block list: a vertical RecyclerView whose rows are view-model items
 * converted into list rows, followed by one add row. Each scene row carries a radio group for mode
 * 0, 1 or 2. Per-app rows (id 0) also get a delete button, and other scenes get an info icon. User
 * changes go straight to TapConfigService, keyed by scene id or by package name, and are reported
 * through TrackerManager. setupRecyclerView has to run before submitScenes, which attaches the
 * adapter it creates to that recycler view.
 */
package pcg.talkbackplus.setting.tap;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.accessibility3.GestureHelper;

import app.analytics.TrackerManager;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import app.service.TapConfigService;

import com.velsatro.QuickAdapter;
import com.velsatro.activity.SinglePageActivity;
import com.velsatro.widget.DialogOverlay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import scanner.viewmodel.TapBlockViewModel;

public class TapSceneConfig implements LifecycleEventObserver {

    public final String TAG = "TapSceneConfig";
    public Context context;
    public TapConfigService blockRepository;


    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Set to true once an ON_DESTROY event reaches onStateChanged.
     */
    public boolean destroyed;
    /**
     * Stays null until the first submitScenes, and is reset to null by setupRecyclerView.
     */
    public SceneAdapter adapter;
    public Handler handler;

    public TapSceneConfig(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.blockRepository = new TapConfigService(
                this.context.getApplicationContext()
        );
    }


    /**
     * Holds rows of type 2, each wrapping a TapBlockItem, and type 3, the trailing add row.
     */
    public class SceneAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
        public SceneAdapter(List<ListItemModel> items) {
            super(items);
        }

        /**
         * Turns the checked radio id into mode 0, 1 or 2 and logs it with the row's label; an id
         * matching none of the three logs nothing, yet updateBlockMode is still called with mode
         * 0.
         */
        private void onModeChecked(TapBlockViewModel.TapBlockItem item, RadioGroup r, int checkedId) {

            // Per-app rows (id 0) are labelled by app name and others by scene name, matching the
            // label shown in convert.
            String scene = item.getId() == 0 ? item.getAppName() : item.getSceneName();

            int mode = 0;
            Map<String, Object> params = new HashMap<>();
            if (checkedId == ResourceIds.radio_mode_no_block) {
                mode = 0;
                params.put("action", "unblock");
                TrackerManager.trackUiEvent("ScanTracker", "1046", "block_settings", "click", scene, params);
            }
            else if (checkedId == ResourceIds.radio_mode_block) {
                mode = 1;
                params.put("action", "block");
                TrackerManager.trackUiEvent("ScanTracker", "1046", "block_settings", "click", scene, params);
            }
            else if (checkedId == ResourceIds.radio_mode_notice) {
                mode = 2;
                params.put("action", "notice");
                TrackerManager.trackUiEvent("ScanTracker", "1046", "block_settings", "click", scene, params);
            }
            updateBlockMode(r, mode, item);
        }

        private void onDeleteClick(TapBlockViewModel.TapBlockItem item, int index, View v) {
            deleteScene(item, index);
            Map<String, Object> params = new HashMap<>();
            params.put("action", "delete");
            TrackerManager.trackUiEvent("ScanTracker", "1046", "block_settings", "click", item.getAppName(), params);
        }

        private void onInfoClick(TapBlockViewModel.TapBlockItem item, View v) {
            Map<String, Object> params = new HashMap<>();
            params.put("action", "info");
            TrackerManager.trackUiEvent("ScanTracker", "1046", "block_settings", "click", item.getSceneName(), params);
            showInfoDialog(item);
        }

        private void onAddClick(View v) {
            openScenePage();
        }

        @Override
        public void convert(VH holder, ListItemModel model, int position) {
            if (model.getType() == 2) {
                TapBlockViewModel.TapBlockItem item = (TapBlockViewModel.TapBlockItem) model.getData();
                TextView label = holder.findView(ResourceIds.txt_scene_label);
                RadioGroup g = holder.findView(ResourceIds.radio_mode_container);
                ImageView imgInfo = holder.findView(ResourceIds.img_scene_info);
                View btnClear = holder.findView(ResourceIds.btn_clear_scene);
                label.setText(item.getId() == 0 ? item.getAppName() : item.getSceneName());
                g.setVisibility(View.VISIBLE);
                // Per-app rows keep their mode in the item value; scene rows read it on each bind
                // from countScenes on the repository for their id.
                int mode = item.getId() == 0 ?
                        item.getValue() :
                        blockRepository.countScenes(item.getId());
                // A mode outside 0 to 2 selects the no-block button.
                int viewId = getModeViewId(holder, mode);
                // check() runs before the listener is attached, so a rebind does not fire
                // onModeChecked or write the mode back. The stale listener from the previous bind
                // is cleared first.
                g.setOnCheckedChangeListener(null);
                g.check(viewId);
                holder.itemView.setOnClickListener(null);
                g.setOnCheckedChangeListener((radioGroup, checkedId) -> onModeChecked(item, radioGroup, checkedId));
                // Per-app rows can be deleted but have no info icon; scene rows cannot be deleted
                // and show the info icon only when their info text is non-empty.
                if (item.getId() == 0) {
                    imgInfo.setVisibility(View.GONE);
                    btnClear.setVisibility(View.VISIBLE);
                    // Listeners of the branch not taken are cleared, because a recycled type-2
                    // holder may still hold the other kind of row's callbacks.
                    imgInfo.setOnClickListener(null);
                    btnClear.setOnClickListener(v -> onDeleteClick(item, position, v));
                } else {
                    imgInfo.setVisibility(TextUtils.isEmpty(item.getInfo()) ? View.GONE: View.VISIBLE);
                    btnClear.setVisibility(View.GONE);
                    imgInfo.setOnClickListener(v -> onInfoClick(item, v));
                    btnClear.setOnClickListener(null);
                }
            } else if (model.getType() == 3) {
                // The whole add row opens the app selection page.
                holder.itemView.setOnClickListener(this::onAddClick);
            }
        }

        // Maps a block mode (0 unblock, 1 block, 2 notice) to its radio button id.
        public int getModeViewId(VH holder, int mode) {
            int viewId = ResourceIds.radio_mode_no_block;
            switch (mode) {
                case 0: {
                    viewId = ResourceIds.radio_mode_no_block;
                } break;
                case 1: {
                    viewId = ResourceIds.radio_mode_block;
                } break;
                case 2: {
                    viewId = ResourceIds.radio_mode_notice;
                } break;
            }
            return viewId;
        }

        @Override
        public int getItemViewType(int position) {
            // The row type doubles as the view type, so getLayoutId sees 2 for scene rows and 3
            // for the add row.
            return getItemData(position).getType();
        }

        @Override
        public int getLayoutId(int viewType) {
            if (viewType == 2) {
                return LayoutRes2.item_tap_scene;
            } else {
                return LayoutRes2.item_tap_scene_add;
            }
        }
    }

    /**
     * Renders the item's info as compact HTML in a black TextView with 12 dp top and bottom
     * padding and 1.2 line spacing. It then shows that view in a DialogOverlay with the scene name
     * as message text. Any exception while building or showing it is caught, and no dialog
     * appears.
     */
    public void showInfoDialog(TapBlockViewModel.TapBlockItem item) {
        try {
            TextView content = new TextView(context);
            content.setTextColor(Color.BLACK);
            content.setPadding(0, GestureHelper.dpToPx(context, 12), 0, GestureHelper.dpToPx(context, 12));
            content.setLineSpacing(0, 1.2f);
            content.setText(
                    Html.fromHtml(item.getInfo(), Html.FROM_HTML_MODE_COMPACT)
            );
            DialogOverlay dialogOverlay = new DialogOverlay(context);
            dialogOverlay
                    .setMode(2)
                    .setMessageAlignment(2)
                    .setMessageText(item.getSceneName())
                    .setTitleText("我知道了")
                    .setCustomContent(
                            content
                    ).show();
        } catch (Exception err) {
        }
    }

    /**
     * Configures a vertical list with the default item animator and drops any previous adapter, so
     * the next submitScenes creates a fresh adapter and attaches it to this recycler view.
     */
    public void setupRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.layoutManager = new LinearLayoutManager(context);
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        this.recyclerView.setItemAnimator(itemAnimator);
        this.adapter = null;
    }

    /**
     * Maps each item through toListItem and appends the add row, so three items give four rows
     * with the add row last. The first call after setupRecyclerView creates and attaches the
     * adapter, and later calls replace its data and redraw every row. A null list leaves the
     * current rows as they are.
     */
    public void submitScenes(List<TapBlockViewModel.TapBlockItem> items) {
        if (items == null) return;
        List<QuickAdapter.ListItemModel> sceneItems = items.stream()
                .map(TapSceneConfig::toListItem)
                .collect(Collectors.toList());
        sceneItems.add(new QuickAdapter.ListItemModel("add", "添加应用")
                .setType(3));
        if (adapter == null) {
            adapter = new SceneAdapter(sceneItems);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setData(sceneItems);
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * The row key is the item id as text, e.g. "7"; the title is the scene name, or the app name
     * when the scene name is empty.
     */
    public static QuickAdapter.ListItemModel toListItem(TapBlockViewModel.TapBlockItem item) {
        return new QuickAdapter.ListItemModel(item.getId()+"", TextUtils.isEmpty(item.getSceneName()) ?
                item.getAppName() : item.getSceneName())
                .setType(2)
                .setData(item);
    }

    public void openScenePage() {
        // Navigation happens only when the context is a SinglePageActivity; otherwise the add row
        // does nothing.
        if (context instanceof SinglePageActivity) {
            ((SinglePageActivity) context).getNavController2().navigate(ResourceIds.tap_block_app_select_page);
        }
    }

    /**
     * Deletes the app entry from the repository by package name, then removes the row at position
     * from the adapter's data and redraws the list. If the repository call throws, the exception
     * is caught and the row is left in place.
     */
    public void deleteScene(TapBlockViewModel.TapBlockItem item, int position) {
        try {
            blockRepository.deleteAppSelected(item.getPackageName());
            adapter.getData().remove(position);
            adapter.notifyDataSetChanged();
        } catch (Exception err) {

        }
    }


    /**
     * Scene rows update the stored mode by scene id. Per-app rows update it by package name and
     * also log an event carrying the package name and the mode as an action word.
     */
    public void updateBlockMode(RadioGroup r, int mode, TapBlockViewModel.TapBlockItem item) {
        try {
            if (item.getId() != 0) {
                blockRepository.updateScene(item.getId(), mode);
            } else {
                blockRepository.updateAppSelectedValue(item.getPackageName(), mode);
                String action = "unblock";
                // Mode 1 maps to block and 2 to notice; 0 and any other value stay unblock.
                switch (mode) {
                    case 1: {
                        action = "block";
                    } break;
                    case 2: {
                        action = "notice";
                    } break;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("package_name", item.getPackageName());
                params.put("action", action);
                TrackerManager.trackUiEvent("ScanTracker", "1019", "preference_page", "click", item.getAppName(), params);
            }
        } catch (Exception err) {

        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event.equals(Lifecycle.Event.ON_DESTROY)) {
            destroyed = true;
        }
    }
}
