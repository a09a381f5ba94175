/*
 * Shows a small floating button pinned to the right edge of the screen, which clicks itself once
 * its first layout is done; the click opens the scanner main activity with this component's bundle
 * and then finishes the component. The window parameters are taken from the base component with
 * focus re-enabled, then positioned by onCreateView. The lifecycle overrides only add logging. A
 * separate helper hides the camera loading animation by posting to a handler from an asynchronous
 * task.
 */
package scanner.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.velsatro.db.model.MenuShortcut;
import com.tencent.mm.opensdk.utils.Log;
import com.tencent.scanlib.ui.ScanCodeDetectView;

import app.core.db.dao.DefaultShortcutDao;
import app.db.dao.MenuShortcutDao;
import app.service.ShortcutManager2;
import res.R;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.util.DeviceUtils;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.framework.Component;
import pcg.talkbackplus.view.MenuShortcutView;

import pl.droidsonroids.gif.GifImageView;

public class ScannerComponent extends Component {

    private static final String TAG = "ScannerComponent";
    private List<MenuShortcut> shortcutList;
    private View view;
    private View mContainerView;
    private MenuShortcutView mMenuShortcutView;
    private Handler mHandler;

    private DefaultShortcutDao mDefaultShortcutDao;
    private MenuShortcutDao mMenuShortcutDao;
    private ShortcutManager2 mShortcutService;

    private AssistantService mService;
    private TextView mHintView;
    private View mScanningLine;
    private GifImageView mCameraLoadingView;

    private ScanCodeDetectView scanCodeDetectView;

    public ScannerComponent(Context context) {
        super(context);
    }

    private CompletableFuture<Void> waitUIRendering() {
        // supplyAsync with no executor runs on the common fork-join pool, so
        // runHideCameraLoadingView posts the visibility change back through mHandler instead of
        // touching the view from that pool thread.
        return CompletableFuture.supplyAsync(this::runHideCameraLoadingView);
    }


    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        final WindowManager.LayoutParams layoutParams = super.getLayoutParams();
        //允许窗口获取焦点
        layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return layoutParams;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle bundle) {
        Log.d(TAG, "onCreateView");
        view = inflater.inflate(R.layout.scanner_fab, null);
        view.setOnClickListener(v -> {
            // Starting the activity comes before finish(), so the bundle is read while the
            // component is still alive.
            AssistantService.getInstance().startScannerMainActivity(getBundle());
            Log.d(TAG, "startScannerMainActivity");

            finish();
        });
        // The listener removes itself on the first layout pass, so only one delayed click is
        // scheduled.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                //布局完成后延迟模拟点击
                Log.d(TAG, "onGlobalLayoutListener");
                // The 200 ms delay starts after the first layout, so the click fires once the
                // button has a size and position.
                view.postDelayed(() -> {
                        Log.d(TAG, "performClick");
                        view.performClick();
                        Log.d(TAG, "performClickEnd");
                }, 200);
            }
        });

        // These params already have focus enabled; gravity, size and offsets are then overwritten
        // for this button.
        final WindowManager.LayoutParams layoutParams = getLayoutParams();
        //设置窗口位置
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        final Rect screenSize = getScreenSize();
        //Y值是窗口的上边Y值
        layoutParams.y = (int) (0.618F * ((float) screenSize.height()));
        // X值是窗口右边到屏幕右边的距离
        layoutParams.x = DeviceUtils.dp2px(getContext(), 1.0F);
        // With RIGHT gravity and x at 1 dp, shifting the content a further 4 dp right pushes part
        // of the button past the window's right edge.
        view.setTranslationX(DeviceUtils.dp2px(getContext(), 4.0F));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Returns null only so the method fits the Supplier<Void> that waitUIRendering passes to
     * supplyAsync.
     */
    private Void runHideCameraLoadingView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCameraLoadingView.setVisibility(View.GONE);
            }
        });

        return null;
    }
}
