/*
 * Shows the progress of an automated run as a status icon, a current/total step counter and a
 * title line. showRunning sets the running flag, the step total and an endlessly spinning icon,
 * and updateStep then rewrites the counter only while that flag is set. showStatus clears the
 * flag, stops the spin and swaps in a final icon. updateStatus fills the title with either a label
 * from getStatusText or a delay countdown from setTime, and setNode runs its own timed countdown
 * in the same title view.
 */
package pcg.talkbackplus.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.resources.DrawableRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.WidgetAutomationIndicatorBinding;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;

import pcg.talkbackplus.shortcut.ShortcutExecuteOverlay;

public class AutomationIndicatorView extends FrameLayout {
    public final String tag="AutomationIndicatorView";
    public Animation spinAnimation ;
    /**
     * Set by showRunning and cleared by showStatus; updateStep does nothing while it is false, so
     * counter updates after a final status are dropped.
     */
    public boolean running;
    public int totalSteps;
    public Handler mainHandler ;
    public WidgetAutomationIndicatorBinding binding;

    public AutomationIndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public AutomationIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr,0);
    }

    public AutomationIndicatorView(Context context, AttributeSet attrs, int defStyleAttr,int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Inflates with attach set to true, so the layout's children become children of this view
        // and the findViewById lookups below can find them.
        binding = WidgetAutomationIndicatorBinding.inflate((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), this, true);
        mainHandler=new Handler(Looper.getMainLooper());
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Cancels the rotation when the view leaves the window, so an infinite spin does
                // not outlive the view.
                if (spinAnimation != null) {
                    spinAnimation.cancel();
                }
            }
        });
    }
    public void showRunning(int totalSteps) {
        this.running = true;
        this.totalSteps = totalSteps;
        ImageView icon = findViewById(ResourceIds.status_icon);
        TextView text = findViewById(ResourceIds.step_text);
        icon.setImageResource(DrawableRes2.ic_automation_running);
        text.setText("1/" + totalSteps);
        setVisibility(View.VISIBLE);
        // Cancels any earlier spin before the field is replaced, so a second showRunning leaves no
        // old animation running.
        if(spinAnimation != null) {
            spinAnimation.cancel();
        }
        // Pivots at half the icon's own width and height, so the icon turns about its centre; with
        // the settings below it makes one linear turn every 800 ms, repeated without end.
        spinAnimation = new RotateAnimation(
                0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        icon.setAnimation(spinAnimation);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setDuration(800);
        spinAnimation.start();
    }

    // Stops the spinner and shows the icon for the final state; 0 marks a completed run.
    public void showStatus(int status) {
        this.running = false;
        ImageView icon = findViewById(ResourceIds.status_icon);
        TextView text = findViewById(ResourceIds.step_text);
        // Only code 0 rewrites the counter, to total over total (5/5 when totalSteps is 5); every
        // other code leaves the last counter value in place.
        if(status == 0) {
            text.setText(totalSteps + "/" + totalSteps );
            icon.setImageResource(DrawableRes2.ic_automation_done);
            if(spinAnimation != null) {
                spinAnimation.cancel();
                icon.setAnimation(null);
            }
        } else if(status == 7) {
            if(spinAnimation != null) {
                spinAnimation.cancel();
                icon.setAnimation(null);
            }
            icon.setImageResource(DrawableRes2.ic_automation_paused);
        } else if(status == 2) {
            if(spinAnimation != null) {
                spinAnimation.cancel();
                icon.setAnimation(null);
            }
            icon.setImageResource(DrawableRes2.ic_automation_stopped);
        } else {
            if(spinAnimation != null) {
                spinAnimation.cancel();
                icon.setAnimation(null);
            }
            icon.setImageResource(DrawableRes2.ic_automation_failed);
        }
    }


    /**
     * Maps a step code to a fixed label through a chain of comparisons; codes 6 and 101 append
     * ShortcutExecuteOverlay.checkFailText for the record, and an unmatched code returns an empty
     * string, which clears the title when updateStatus passes it on.
     */
    public final String getStatusText(int step, ShortcutLog.AutomationInfo automationInfo, ShortcutPageRecord record, GNode curNode) {
         if (step == 7) {
            return "等待输入";
        } else if (step == 1 || step == 10) {
            return "执行中...";
        } else if (step == 13 || step == 14) {
             return "执行中...";
        } else if (step == 2) {
            if ((automationInfo!=null) && (automationInfo.extra!=null)) {
                try {
                    // The count is cast to Integer; a value of another type throws, the exception
                    // is swallowed and the plain label is returned. A count of 3 is added in
                    // parentheses after the label.
                    int times = (int) automationInfo.extra.getOrDefault("retry_count", 0);
                    if (times > 0) return "步骤重试中...(" + times + ")";
                }catch (Exception ignored) {
                }
            }
            return "步骤重试中...";
        } else if (step == 102) {
            return "已停止";
        } else if (step == 4) {
            return "正在暂停...";
        } else if (step == 5) {
            return "已暂停";
        } else if (step == 6 || step == 101) {
            return "执行中断" + ShortcutExecuteOverlay.checkFailText(record);
        } else if (step == 100) {
            return "执行完毕";
        } else if (step == 3) {
            return "尝试下一步...";
        } else if (step == 104) {
            return "滑动查找";
        }
        return "";
    }

    public void updateStatus(int step, ShortcutLog.AutomationInfo automationInfo, ShortcutPageRecord record, GNode curNode) {
        // A wait longer than one second shows the delay countdown instead of the status text.
        if ((automationInfo!=null)&&(automationInfo.extra!=null)&&(automationInfo.extra.get("time")!=null) && ((long) automationInfo.extra.get("time")>1000)){
            // Only step 11 switches to the countdown; other steps with a long wait still take the
            // label path below.
            if (step == 11) {
                setTime(automationInfo);
                return;
            }
        }
        // Steps 11, 13 and 14 return without touching the title, so the previous text stays; this
        // covers step 11 when no wait above one second is given.
        if (step == 11 || step == 13 || step == 14) {
            return;
        }
        binding.titleText.setText (getStatusText(step, automationInfo, record, curNode));
    }

    public void updateStep(int currentStep) {
        if(!running) return;
        TextView text = findViewById(ResourceIds.step_text);
        text.setText(currentStep + "/" + totalSteps);
    }

    public WidgetAutomationIndicatorBinding getmWidgetAutomationIndicatorBinding() {
        return binding;
    }

    public void setNode(GNode node){
        // Every call starts a new timer ticking each 100 ms over the node's wait time, with no
        // reference kept to cancel it. Each tick shows elapsed over total seconds: a 3000 ms wait
        // with 1200 ms left shows 1.8 over 3.0.
        new CountDownTimer(node.getBeforeWaitTime(), 100) {
            public void onTick(long millisUntilFinished) {
                binding.titleText.setText("前序时延 "+String.format("%.1f", (node.getBeforeWaitTime()-millisUntilFinished)/1000.0f)+"/"+String.format("%.1f",node.getBeforeWaitTime()/1000.0f)+" 秒 ");
            }
            public void onFinish() {
            }
        }.start();
    }
    public void setTextVisible(int visibility) {
        TextView text = findViewById(ResourceIds.step_text);
        text.setVisibility(visibility);
    }

    /**
     * Shows left_time over time, both read as Long milliseconds with one decimal: 2500 and 4000
     * give 2.5 over 4.0. left_time must be present, since a missing value fails when unboxed.
     */
    public void setTime(ShortcutLog.AutomationInfo automationInfo){
        binding.titleText.setText ("前序时延 "+ String.format("%.1f", (float)(((long) automationInfo.extra.get("left_time"))/1000.0f)) +"/"+ String.format("%.1f", (float)(((long) automationInfo.extra.get("time"))/1000.0f)) + " 秒 ");
    }
}
