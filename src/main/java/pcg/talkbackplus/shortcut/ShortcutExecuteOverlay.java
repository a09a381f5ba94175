package pcg.talkbackplus.shortcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.accessibility.talkback.databinding.OverlayShortcutExecuteBinding;
import com.google.gson.Gson;
import com.velsatro.base.overlay.LifecycleOverlay;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.util.ArrayList;
import java.util.List;

import app.automation.PlaybackController;
import app.shortcut.ShortcutRunner;
import pcg.talkbackplus.AssistantService;

/**
 * Plays the shortcut an Intent hands in ("shortcut_data": the shortcut's JSON, "params": its
 * parameters, "start_position" and "execute_count": the part of its graph to run) on the running
 * accessibility service, shows its progress in the automation indicator, and finishes with the
 * playback's result code (0 done) as its result.
 */
public class ShortcutExecuteOverlay extends LifecycleOverlay {
    public OverlayShortcutExecuteBinding binding;
    public Shortcut shortcut;
    public ShortcutRunner runner;

    public ShortcutExecuteOverlay(Context context) {
        super(context);
    }

    /** What the indicator adds after "执行中断": the text of the step's target, when it has one. */
    public static String checkFailText(ShortcutPageRecord record) {
        String text = record == null ? null : record.getMainText();
        return TextUtils.isEmpty(text) ? "" : "，未找到“" + text + "”";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binding = OverlayShortcutExecuteBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Intent intent = getIntent();
        AssistantService service = AssistantService.getInstance();
        if (intent != null) {
            shortcut = new Gson().fromJson(intent.getStringExtra("shortcut_data"), Shortcut.class);
        }
        if (shortcut == null || service == null) {
            end(1);
            return;
        }
        Bundle params = intent.getBundleExtra("params");
        selectSteps(shortcut, intent.getIntExtra("start_position", 0), intent.getIntExtra("execute_count", -1));
        List<GNode> graph = shortcut.getGraph();
        int steps = graph != null && !graph.isEmpty() ? graph.size()
                : (shortcut.getRecordList() == null ? 0 : shortcut.getRecordList().size());
        binding.indicatorView.showRunning(Math.max(steps, 1));
        runner = new ShortcutRunner(service);
        runner.execute(shortcut, params, new PlaybackController.PlaybackListener() {
            @Override
            public void onStep(int code, ShortcutLog.AutomationInfo info, ShortcutPageRecord record, GNode node) {
                runInMainThread(() -> {
                    binding.indicatorView.updateStatus(code, info, record, node);
                    if (node != null && graph != null && graph.contains(node)) {
                        binding.indicatorView.updateStep(graph.indexOf(node) + 1);
                    }
                });
            }

            @Override
            public void onError(int statusCode, String extra, List<ShortcutLog.AutomationInfo> infos) {
                runInMainThread(() -> end(statusCode));
            }
        });
    }

    /** Keeps the graph's steps from start on, at most count of them (all when count is negative). */
    public static void selectSteps(Shortcut shortcut, int start, int count) {
        List<GNode> graph = shortcut.getGraph();
        if (graph == null || graph.isEmpty() || (start <= 0 && count < 0)) {
            return;
        }
        int from = Math.min(Math.max(start, 0), graph.size());
        int to = count < 0 ? graph.size() : Math.min(graph.size(), from + count);
        shortcut.setGraph(new ArrayList<>(graph.subList(from, to)));
    }

    public void end(int resultCode) {
        if (binding != null) {
            binding.indicatorView.showStatus(resultCode);
        }
        setResult(resultCode, null);
        finish();
    }

    @Override
    public void onFinish() {
        if (runner != null && runner.isRunning()) {
            runner.stop();
        }
        super.onFinish();
    }
}
