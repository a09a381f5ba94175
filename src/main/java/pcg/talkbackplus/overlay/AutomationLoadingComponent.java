/*
 * Shows a full-screen overlay that reports automation progress sent by broadcast. show() replaces
 * the current component with this one and carries a tip text. On each resume the tip text is set,
 * the progress bar is reset to zero, the receiver is registered once, and the guide text fades in
 * two seconds later. A next-step broadcast moves the bar to step/total percent. A finish broadcast
 * fills the bar, hides it and the guide text, shows the final tip, and finishes the component one
 * second later. All view changes are posted to a main-looper handler, and onDestroy unregisters
 * the receiver and pops the manager's current component.
 */
package pcg.talkbackplus.overlay;

import android.accessibilityservice.AccessibilityService;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velsatro.widget.CircleProgressBar;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import java.util.TimerTask;

import pcg.talkbackplus.framework.Component;
import pcg.talkbackplus.framework.ComponentManager;

public class AutomationLoadingComponent extends Component {
    //tag
    private static final String TAG = "AutomationLoadingComponent";
    //action
    public static final String ACTION_START_AUTOMATION = "AutomationLoadingComponent_ACTION_START_AUTOMATION";
    public static final String ACTION_NEXT_STEP = "AutomationLoadingComponent_ACTION_NEXT_STEP";
    public static final String ACTION_FINISH_AUTOMATION = "AutomationLoadingComponent_ACTION_FINISH_AUTOMATION";
    //bundle的key
    public static final String BUNDLE_AUTOMATION_STEPS = "BUNDLE_AUTOMATION_STEPS";
    /**
     * Default step total; onResume copies it into lastSteps and cacheLastSteps.
     */
    private int mSteps = 2;
    private int lastSteps = mSteps;
    private int cacheLastSteps = mSteps;
    private Context mContext;
    private WindowManager mWindowManager;
    private Handler mainHandler;
    private CircleProgressBar mProgressView;
    private TextView mTipView;
    private TextView mGuideTextView;
    public ObjectAnimator mObjectAnimator;
    private AutomationReceiver mAutomationBroadcastReceiver;

    public AutomationLoadingComponent(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        // The WindowManager is fetched lazily; onCreateView calls this method once just to set it
        // up.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(metrics);
        // Inside an accessibility service the overlay uses the accessibility overlay type. Any
        // other context needs the application overlay type, which requires the
        // draw-over-other-apps permission.
        int type = (mContext instanceof AccessibilityService) ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY :
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(type,824, PixelFormat.TRANSPARENT);
        // Real metrics include the system bars, so the overlay covers the whole physical screen
        // from the top-left corner.
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle bundle) {
        View view = inflater.inflate(LayoutRes2.automation_loading,null);
        mainHandler = new Handler(Looper.getMainLooper());
        mGuideTextView = view.findViewById(ResourceIds.guide_text);
        // Called only for its side effect of setting mWindowManager; the returned params are
        // discarded.
        getLayoutParams();
        mProgressView = view.findViewById(ResourceIds.progress_view);
        mTipView = view.findViewById(ResourceIds.tip_text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getBundle();
        if (bundle != null) {
            // A missing key gives an empty tip, not null.
            String tipText = bundle.getString("tip_text","");
            mTipView.setText(tipText);
        }
        cacheLastSteps = lastSteps = mSteps;
        // Paired with the unregister in onDestroy; the receiver is created on the first resume
        // only and stays registered until destroy.
        if (mAutomationBroadcastReceiver == null) {
            registerReceiver();
        }
        // Each resume starts the bar from zero, even if a previous run reached 100.
        mProgressView.setProgress(0);
        // Fades the guide text from transparent to opaque over 500 ms after a 2000 ms delay. The
        // animator is kept so that completion can cancel it.
        mainHandler.postDelayed(()->{
            mObjectAnimator = ObjectAnimator.ofFloat(mGuideTextView,"alpha",0f,1f);
            mObjectAnimator.setDuration(500).start();
        },2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        ComponentManager componentManager = ComponentManager.getInstance();
        if (componentManager != null) {
            // After destroy, the manager's current component is popped so the component stack
            // moves on.
            componentManager.popComponent();
        }
    }

    private void registerReceiver() {
        mAutomationBroadcastReceiver = new AutomationReceiver(mContext, new AutomationCallback() {
            @Override
            public void onStart() {
                return;
            }

            @Override
            public void onProgress(int step, int steps, String tipText) {
                updateProgress(step,steps,tipText);
            }

            @Override
            public void onComplete(int result, String tipText) {
                onCompleteAutomation(result,tipText);
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_START_AUTOMATION);
        intentFilter.addAction(ACTION_NEXT_STEP);
        intentFilter.addAction(ACTION_FINISH_AUTOMATION);
        mContext.registerReceiver(mAutomationBroadcastReceiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        mContext.unregisterReceiver(mAutomationBroadcastReceiver);
    }

    private synchronized void updateProgress(int currentSteps,int steps,String tipText) {
        mainHandler.post(()->{
            // The float cast keeps the division from truncating: step 1 of total 3 gives 33.33,
            // stored as 33. A total of 0 makes the quotient Infinity or NaN, which the int cast
            // turns into Integer.MAX_VALUE or 0.
            mProgressView.setProgress((int)(((float)currentSteps)/steps*100));
            mTipView.setText(tipText);
        });
    }

    private synchronized void onCompleteAutomation(int status, String tipText) {
        mainHandler.post(()->{
            mProgressView.setProgress(100);
            mProgressView.setVisibility(View.INVISIBLE);
            mTipView.setText(tipText);
            mGuideTextView.setVisibility(View.GONE);
            if (mObjectAnimator != null) {
                mObjectAnimator.cancel();
            }
        });
        // Queued after the UI update above, so the final tip stays on screen for about one second
        // before finish.
        mainHandler.postDelayed(this::finish,1000);
    }

    /**
     * When run, this reports completion with status 2 and a failure tip through the same path as a
     * finish broadcast.
     */
    private TimerTask finishTask = new TimerTask() {
        @Override
        public void run() {
            onCompleteAutomation(2,"配置失败");
        }
    };

    /**
     * Works only when a ComponentManager exists and its current component is not already this
     * class. If the overlay is already showing, the new tip text is dropped.
     */
    public static void show(String tipText) {
        if (ComponentManager.getInstance() != null) {
            ComponentManager componentManager = ComponentManager.getInstance();
            if (componentManager.getCurrentComponent() == null || componentManager.getCurrentComponent() != null && !componentManager.getCurrentComponent().getClass().equals(AutomationLoadingComponent.class)) {
                Bundle bundle = new Bundle();
                bundle.putString("tip_text",tipText);
                componentManager.popComponent();
                // The push is posted to the main looper, so it runs after the pop above has
                // completed.
                new Handler(Looper.getMainLooper()).post(()->{
                    componentManager.pushComponentClass(AutomationLoadingComponent.class,bundle);
                });
            }
        }
    }

    public class AutomationReceiver extends BroadcastReceiver {
        public Context context;
        public AutomationCallback callback;

        public AutomationReceiver(Context context,AutomationCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (callback != null) {
                Bundle bundle = intent.getExtras();
                // These cases match the three actions in the filter built in registerReceiver.
                switch (intent.getAction()) {
                    case ACTION_START_AUTOMATION:
                        Log.d(TAG,ACTION_START_AUTOMATION);
                        callback.onStart();
                        break;
                    case ACTION_NEXT_STEP:
                        Log.d(TAG,ACTION_NEXT_STEP);
                        // Step and finish broadcasts without extras are ignored.
                        if (bundle != null) {
                            // Missing step or total values default to 0 through getInt.
                            int currentSteps = bundle.getInt("step");
                            int steps = bundle.getInt("total");
                            String tipText = bundle.getString("tip_text");
                            callback.onProgress(currentSteps,steps,tipText);
                        }
                        break;
                    case ACTION_FINISH_AUTOMATION:
                        Log.d(TAG,ACTION_FINISH_AUTOMATION);
                        if (bundle != null) {
                            // A missing result becomes -1, which tells it apart from any status a
                            // sender sets.
                            int result = bundle.getInt("result",-1);
                            String tipText = bundle.getString("tip_text");
                            callback.onComplete(result,tipText);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Bridges the receiver to the component; onProgress and onComplete post their UI work to the
     * main handler.
     */
    public interface AutomationCallback {
        void onStart();
        void onProgress(int step,int steps,String tipText);
        void onComplete(int result,String tipText);
    }
}
