package pcg.talkbackplus.guide;

import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.activity.BaseActivity;
import com.velsatro.scanner.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.resources.ResourceIds;
import app.util.LocalConfigManager;
import event.Event;
import router.Router;

/**
 * Back-tap training: while this screen is in front, taps are handed to it (TapBaseEntry) instead of
 * launching; after enough taps the training is done ("need_train" cleared). Opened from the
 * first-run flow ("introduce": then the main tabs follow) and from the settings.
 */
@Route(path = "/setting/tapGuide")
public class TapGuideActivity extends BaseActivity {

  public static final int TAPS_TO_TRAIN = 3;

  public int taps;
  public boolean introduce;
  public TextView countText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    trackerName = "tap_guide";
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tap_guide);
    introduce = getIntent().getBooleanExtra("introduce", false);
    countText = findViewById(R.id.tap_guide_count);
    findViewById(R.id.tap_guide_skip).setOnClickListener(v -> finishTraining());
    showCount();
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onTap(Event<Bundle> event) {
    String message = event.getMessage();
    if (!"MESSAGE_ON_TAP_TAP".equals(message) && !"MESSAGE_ON_TOP_TAP".equals(message)) return;
    taps++;
    showCount();
    if (taps >= TAPS_TO_TRAIN) finishTraining();
  }

  public void showCount() {
    countText.setText(getString(R.string.tap_guide_count, taps, TAPS_TO_TRAIN));
  }

  public void finishTraining() {
    LocalConfigManager.putBoolean2("need_train", false);
    if (introduce) {
      Router.getInstance().build("/main/tab")
          .withInt("destination", ResourceIds.mainHomeDestination)
          .navigation(this);
    }
    finish();
  }
}
