package app.shortcut;

import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;

import com.velsatro.rpa.model.Shortcut;

import app.automation.PlaybackController;

/**
 * 快捷路径执行控制接口，提供统一的启动与控制方法。
 */
public interface AutomationController {

    /**
     * 处理无障碍事件。
     *
     * @param event 无障碍事件
     */
    boolean onAccessibilityEvent(AccessibilityEvent event);

    /**
     * 执行快捷路径
     *
     * @param shortcut 待执行的快捷方式，可能为 {@code null}
     * @param params  执行参数，可能为 {@code null}
     * @param listener 执行结果监听器，可为 {@code null}
     */
    void execute(Shortcut shortcut, Bundle params, PlaybackController.PlaybackListener listener);

    /**
     * 当前是否在执行中
     *
     * @return 正在执行返回 {@code true}，否则返回 {@code false}
     */
    boolean isRunning();

    /**
     * 启动快捷路径执行器
     */
    void start();

    /**
     * 暂停快捷路径执行器
     */
    void pause();

    /**
     * 停止快捷路径执行器
     */
    void stop();
}
