package scanner.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.velsatro.db.model.CustomShortcut;
import com.velsatro.model.ActionKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Consumer;

import app.resources.ResourceIds;
import app.service.GestureConfigService;
import app.service.ShortcutManager3;
import scanner.viewmodel.DisplayShortcutViewModel;

/** The launch-action picker: the page that the view model opens returns the picked action, which the gesture screen stores for its trigger. */
@RunWith(RobolectricTestRunner.class)
public class LaunchManageActivityTest {
    private static final String PAGE = "preference_tap_tap_open";

    /** Opens the picker for the tap trigger, lets open() reach a page, clicks the page's first row and hands the result to the gesture screen. */
    private ActionKey pick(Consumer<LaunchManageActivity> open) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LaunchManageActivity.class)
                .putExtra("title", "背部二拍打开").putExtra("page", PAGE).putExtra("function", 2);
        LaunchManageActivity picker = Robolectric.buildActivity(LaunchManageActivity.class, intent).setup().get();
        open.accept(picker);
        ShadowLooper.idleMainLooper();
        Fragment page = picker.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
        RecyclerView list = findList(page.getView());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        EnergySettingActivity gestures = Robolectric.buildActivity(EnergySettingActivity.class).setup().get();
        gestures.handleLaunchResult(Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return new GestureConfigService(app).getConfigByKey(PAGE);
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static DisplayShortcutViewModel model(LaunchManageActivity picker) {
        return new ViewModelProvider(picker).get(DisplayShortcutViewModel.class);
    }

    @Test
    public void pickingOneOfMyShortcutsStoresItsKey() {
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "签到";
        shortcut.status = 2;
        long id = new ShortcutManager3(RuntimeEnvironment.getApplication()).insertCustomShortcut(shortcut);

        ActionKey stored = pick(p -> model(p).navigateToCustomShortcut(2, null, p.getNavController2(), ResourceIds.custom_shortcut_page));
        assertEquals(7, stored.getActionType());
        assertEquals("" + id, stored.getActionId());
    }

    /** The function page's "not used" row, offered only for tap triggers, returns type -1. */
    @Test
    public void pickingNotUsedOnTheFunctionPageStoresTypeMinusOne() {
        ActionKey stored = pick(p -> model(p).navigateTo(p.getNavController2(), ResourceIds.default_page));
        assertEquals(-1, stored.getActionType());
        assertEquals("0", stored.getActionId());
    }
}
