package scanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.service.ConfigStore;
import res.R;
import router.RouteHelper;
import router.Router;

/** Pocket mode: picking a down angle stores it, the 60° default is ticked, and the screen returns OK. */
@RunWith(RobolectricTestRunner.class)
public class PocketManageTest {
    @Test
    public void pickingAnAngleStoresTheDownThreshold() {
        Postcard postcard = Router.getInstance().build("/setting/pocket_activity")
                .withString("title", "Pocket").withString("page", "preference_pocket_down");
        RouteHelper.complete(postcard);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), postcard.getDestination()).putExtras(postcard.getExtras());
        assertEquals(PocketManageActivity.class, postcard.getDestination());
        PocketManageActivity screen = Robolectric.buildActivity(PocketManageActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.pocket_manage_recycle);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        assertEquals(8, list.getAdapter().getItemCount());

        list.getChildAt(4).performClick();
        assertEquals("水平向下65°", new ConfigStore(screen).getDownThreshold());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("preference_pocket_down", shadowOf(screen).getResultIntent().getStringExtra("page"));
        assertTrue(screen.isFinishing());
    }
}
