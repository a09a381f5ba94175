/*
 * Hosts the tap-block scene list. onAttach builds the activity-scoped TapBlockViewModel, a
 * TapSceneConfig and a TapConfigService. createContentView inflates the layout, hands its recycler
 * view to the TapSceneConfig, observes the view model's items and only then calls loadData, so
 * each loaded list flows through applyScenes into submitScenes. Both steps in createContentView
 * rely on the fields set in onAttach.
 */
package pcg.talkbackplus.setting.tap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import app.service.TapConfigService;

import com.velsatro.db.model.BlockTapScene;
import com.velsatro.fragment.BaseFragment;

import util.ListUtils;

import java.util.List;

import scanner.viewmodel.TapBlockViewModel;

public class TapBlockSettingFragment extends BaseFragment {
    public View rootView;
    public TapBlockViewModel viewModel;
    public TapSceneConfig sceneConfig;

    public AppCompatActivity activity;

    public TapConfigService blockRepository;

    /**
     * A null list becomes empty rather than being dropped, because submitScenes ignores null and
     * would then show no rows, not even the add row.
     */
    private void applyScenes(List<TapBlockViewModel.TapBlockItem> items) {
        if (items == null) {
            items = ListUtils.emptyList();
        }
        sceneConfig.submitScenes(items);
    }

    @Override
    public String getTrackerPageName() {
        return "tap_block_setting_page";
    }

    @Override
    public View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes2.fragment_tap_block_setting, container, false);
        BlockTapScene defaultScene = new BlockTapScene();
        defaultScene.scene = "自定义应用";
        defaultScene.id = 0;
        defaultScene.priority = 10;
        defaultScene.status = 2;
        BlockTapScene keyboardScene = new BlockTapScene();
        keyboardScene.scene = "键盘输入";
        keyboardScene.id = -1;
        keyboardScene.priority = 100;
        keyboardScene.status = 2;
        // The recycler view must be handed over before the first items arrive, since submitScenes
        // attaches its adapter to it.
        sceneConfig.setupRecyclerView((RecyclerView) rootView.findViewById(ResourceIds.recycler_scenes));
        viewModel.getItems().observe(getViewLifecycleOwner(), this::applyScenes);
        // Called after observe is registered, so the loaded result reaches applyScenes.
        viewModel.loadData();
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity; any other context makes this cast throw.
        this.activity = (AppCompatActivity) context;
        // Scoped to the activity, so every fragment of that activity that asks for this view model
        // gets the same instance.
        this.viewModel = new ViewModelProvider(activity).get(TapBlockViewModel.class);
        this.sceneConfig = new TapSceneConfig(this.activity);
        this.blockRepository = new TapConfigService(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
