package pcg.talkbackplus.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.accessibility.talkback.databinding.DialogOverlayAlarmBinding;
import com.velsatro.base.overlay.LifecycleOverlay;

/**
 * The prompt that alarm.AlarmRunner shows before a timed shortcut runs: the shortcut's name
 * ("name" extra), "终止" (result key "button1") and "执行" (key "button2"). With a
 * "countDownTime" extra (ms) it counts down and then runs the shortcut as "执行" does; a screen
 * that goes off finishes it with key "onScreenOff".
 */
public class DialogOverlayAlarm extends LifecycleOverlay {
    public DialogOverlayAlarmBinding binding;
    public long remaining;
    public final Runnable tick = this::onTick;

    public DialogOverlayAlarm(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binding = DialogOverlayAlarmBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Intent intent = getIntent();
        String name = intent == null ? null : intent.getStringExtra("name");
        remaining = intent == null ? 0 : intent.getLongExtra("countDownTime", 0);
        binding.titleText.setText("定时任务");
        binding.messageText.setText("即将执行流程：" + (name == null ? "" : name));
        binding.firstLayout.setOnClickListener(v -> finishWithKey("button1"));
        binding.secondLayout.setOnClickListener(v -> finishWithKey("button2"));
        binding.actionText.setText("执行");
        if (remaining > 0) onTick();
    }

    private void onTick() {
        if (remaining <= 0) {
            finishWithKey("button2");
            return;
        }
        binding.subtitleText.setText((remaining + 999) / 1000 + " 秒后执行");
        remaining -= 1000;
        runInMainThread(tick, 1000);
    }

    @Override
    public void finish(String leaveBy) {
        if ("screen_off".equals(leaveBy)) {
            finishWithKey("onScreenOff");
        } else {
            super.finish(leaveBy);
        }
    }

    public void finishWithKey(String key) {
        getMainHandler().removeCallbacks(tick);
        setResult(key.equals("button2") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtra("key", key));
        finish();
    }
}
