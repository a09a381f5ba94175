/*
 * Lists custom shortcuts so the user can choose one as a launch action. Once the main thread is
 * idle after each start, it loads either the sorted shortcuts (type 2) or all custom shortcuts
 * (type 3) from ShortcutManager3. Each shortcut is wrapped in a skill and turned into a list item
 * keyed by ActionKey.join. An item is checked if it matches the replace key, or disabled and
 * labelled as in use. A tap passes the item's action id and alias to launchAction, with function
 * code 13 for type 3 and 7 otherwise; the value click opens feedback.
 */
package scanner.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.QuickAdapter;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.DisplayCode;
import com.velsatro.model.ActionKey;

import util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

import pcg.talkbackplus.skill.CustomShortcutSkill;
import pcg.talkbackplus.skill.EntryService;
import pcg.talkbackplus.skill.FavorProcessSkill;

import app.skill.AtomicService;

import scanner.ui.adapter.SelectSkillAdapter;

import app.service.ShortcutManager3;

public class LaunchCustomShortcutFragment extends LaunchActionSelectBaseFragment {

    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    public SelectSkillAdapter adapter;
    public ShortcutManager3 shortcutManager;
    /**
     * 0 means not yet read from the arguments; 2 and 3 pick the data source, and any other value
     * gives an empty list.
     */
    public int shortcutType = 0;
    public TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StringBuilder().append("onCreate i:").append(toString());
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes2.fragment_launch_custom_shortcut, container, false);
        refreshLayout = root.findViewById(ResourceIds.refresh_layout);
        recyclerView = root.findViewById(ResourceIds.recycler_view);
        emptyView = root.findViewById(ResourceIds.empty_view);

        // Pull-to-refresh is turned off; the list is rebuilt on each start instead.
        refreshLayout.setEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getHostActivity());
        recyclerView.setLayoutManager(layoutManager);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new StringBuilder().append("onDestroyed i:").append(toString());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Runs after the base onAttach, so the base fields are already set. The manager is built
        // on the application context.
        shortcutManager = new ShortcutManager3(context.getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        new StringBuilder().append("onStart ").append(toString());

        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // The arguments are read only while the type is still 0, so the value is kept across later
        // starts.
        if (shortcutType == 0) {
            shortcutType = args.getInt("custom_shortcut_type", 0);
        }
        // The source is set before the list is built, so tracking and the saved page source use
        // it.
        if (shortcutType == 3) {
            setSource("favor_process");
        } else {
            setSource("local_process");
        }

        // Build the list once the main thread is idle
        Looper.getMainLooper().getQueue().addIdleHandler(this::loadShortcutsOnIdle);
    }

    /**
     * Returning false removes the idle handler after a single run; each onStart adds a new one.
     */
    private boolean loadShortcutsOnIdle() {
        refreshShortcutList();
        return false;
    }

    public final void refreshShortcutList() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        List<CustomShortcut> shortcuts = null;
        if (shortcutType == 2) {
            shortcuts = shortcutManager.listSortedShortcuts();
        } else if (shortcutType == 3) {
            shortcuts = shortcutManager.getAllCustomShortcuts();
        }
        if (shortcuts == null) {
            shortcuts = ListUtils.emptyList();
        }

        List<QuickAdapter.ListItemModel> items = shortcuts.stream()
                .map(this::buildListItem)
                .collect(Collectors.toList());
        // The first call creates the adapter and wires its listeners. Later calls swap the data
        // and redraw the whole list.
        if (adapter == null) {
            adapter = new SelectSkillAdapter(items);

            recyclerView.setAdapter(adapter);
            adapter.setItemClickListener(this::onItemSelected);
            adapter.setValueClickListener(this::onItemFeedback);
        } else {
            adapter.setData(items);
            adapter.notifyDataSetChanged();
        }
        // The empty view follows the shortcut count, including when the type matches neither
        // source.
        if (shortcuts.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * For type 3 the service id is favor_market_id; otherwise it is the shortcut id. The key is
     * then built from the skill's type and that id.
     */
    private QuickAdapter.ListItemModel buildListItem(CustomShortcut shortcut) {
        EntryService skill;
        if (shortcutType == 3) {
            FavorProcessSkill favorProcessSkill = new FavorProcessSkill();
            skill = favorProcessSkill;
            favorProcessSkill.setShortcutStore(shortcutManager);
            favorProcessSkill.setCustomShortcut(shortcut);
            skill.setServiceId("" + shortcut.favor_market_id);
        } else {
            CustomShortcutSkill customShortcutSkill = new CustomShortcutSkill();
            skill = customShortcutSkill;
            customShortcutSkill.setShortcut(shortcut);
            customShortcutSkill.setShortcutStorage(shortcutManager);
            skill.setServiceId("" + shortcut.id);
        }
        skill.setServiceName(shortcut.alias);

        String key = ActionKey.join(skill.getType(), skill.getServiceId(), null);
        QuickAdapter.ListItemModel item = new QuickAdapter.ListItemModel(key, skill.getDisplayText());
        item.setData(skill);

        // The replace-key match is checked first, so the item being replaced stays enabled and
        // checked rather than being marked as in use.
        if (key.equals(getReplaceKey())) {
            item.setChecked(true);
        } else if (isKeyUsed(key)) {
            item.setEnabled(false).setDesc("使用中");
        }

        return item;
    }

    private void onItemSelected(QuickAdapter.ListItemModel item, int position) {
        launchSelectedItem(item, position);
    }

    private void onItemFeedback(QuickAdapter.ListItemModel item, int position) {
        openFeedback();
    }

    public final void launchSelectedItem(QuickAdapter.ListItemModel item, int position) {
        if (getHostActivity() == null) {
            return;
        }
        AtomicService service = (AtomicService) item.getData();
        String alias = service.getServiceName();
        // Only the second part of the item key is passed on; launchAction rebuilds the full key
        // from the function code and this id.
        String key = DisplayCode.getSecondKeyPart(item.getKey());
        launchAction(getFunctionCode(shortcutType), key, alias, position);
    }

    /**
     * For example, type 3 gives 13, while type 2, or any other value, gives 7.
     */
    public final int getFunctionCode(int type) {
        switch (type) {
            case 3:
                return 13;
            default:
                return 7;
        }
    }
}
