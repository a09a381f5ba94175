/*
 * Shows a floating panel near the top of the screen that offers to bind the given input text as a
 * directive for the given service. onCreate reads the intent extras, sizes the window and builds
 * the highlighted text; onStart either shows a one-time guide toast below the panel or schedules
 * the timed dismissal. Touches on the panel drag it upward or toggle binding through the left
 * image, and both a far enough drag and the timer slide it off screen through setPanelTop before
 * finishing. onFinish writes the binding through bindDirective only when it was toggled on, then
 * requests a sync and submits the entry record.
 */
package pcg.talkbackplus.directive;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import app.resources.ColorRes;
import app.resources.IdRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.OverlayDirectiveBindingBinding;
import com.google.android.accessibility.talkback.databinding.ToastDirectiveFirstBindingBinding;
import com.velsatro.db.model.Directive;
import com.velsatro.db.model.UserDirective;

import app.events.SyncHelper;

import util.ListUtils;

import app.util.DeviceUtils;
import app.util.EventTrackable;
import app.util.LocalConfigManager;

import app.service.AccountManager;
import app.service.ShortcutCatalog;
import app.service.ShortcutManager2;

import app.entry.DirectiveBindingEntry;
import app.entry.Entry;

import app.skill.SkillDescriptor;

import scanner.ui.IconBinder;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.directive.manage.MyDirectiveAdapter;
import com.velsatro.base.overlay.BaseOverlay;
import com.velsatro.base.overlay.LifecycleOverlay;
import com.velsatro.base.overlay.ResultListener;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.skill.ParcelableService;

import java.util.List;

/**
 * getEventId always returns null and setEventId ignores its argument.
 */
public class DirectiveBindingOverlay extends LifecycleOverlay implements EventTrackable {
    private final String TAG = DirectiveBindingOverlay.class.getSimpleName();

    private String mServiceId;
    private String mDisplayName;
    private int mServiceType;
    private String mInputText;
    private int mInputType;
    private ParcelableService mService;

    private ShortcutCatalog mDirectiveService;
    private ShortcutManager2 mShortcutService;

    /**
     * Becomes true only through setBindBtnActivated. onFinish reads it both to decide whether to
     * write the directive and to record the bind state in the entry.
     */
    private boolean mActivated;
    /**
     * Milliseconds before the panel slides away on its own. It starts at 3000 and drops to 2000
     * after any tap on the bind image.
     */
    private int mDismissDelay;
    private Handler mHandler;
    /**
     * Resting y of the window in pixels. Drags may only move the panel above it, and the dismiss
     * threshold is measured from it.
     */
    private int mPanelTop;
    private int mPanelHeight;
    /**
     * Each pair holds start and end character offsets into mInputText for a span to colour in
     * initView.
     */
    private List<Pair<Integer, Integer>> mMarkInputList = ListUtils.newList();
    /**
     * Non-null from onStart until the guide reports a result. While it is set, dragging is
     * disabled, onStart does not schedule the timed dismissal, and bind taps end the guide instead
     * of restarting the timer.
     */
    private GuideToastOverlay mGuideOverlay;
    /**
     * Set when the exit animation starts and never cleared, so the timed runnable cannot start a
     * second exit animation.
     */
    private boolean mInOutAnimation;
    private OverlayDirectiveBindingBinding mOverlayDirectiveBindingBinding;
    private DirectiveBindingEntry mDirectiveBindingOverlayEntry;

    public DirectiveBindingOverlay(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mOverlayDirectiveBindingBinding = OverlayDirectiveBindingBinding.inflate(getLayoutInflater());
        setContentView(mOverlayDirectiveBindingBinding.getRoot());
        mShortcutService = new ShortcutManager2(getContext());
        mDirectiveService = new ShortcutCatalog(getContext());
        mHandler = new Handler(Looper.getMainLooper());
        WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
        // The panel sits 40dp below the top, is 52dp tall and keeps a 20dp margin on each side.
        // For example, on a 1080px screen at density 3 the margin is 60px, so x is 60 and the
        // width is 960.
        layoutParams.y = DeviceUtils.dpToPx(getContext(), 40);
        mPanelTop = layoutParams.y;
        layoutParams.height = DeviceUtils.dpToPx(getContext(), 52);
        mPanelHeight = layoutParams.height;
        layoutParams.width = getScreenWidth() - DeviceUtils.dpToPx(getContext(), 20) * 2;
        layoutParams.x = DeviceUtils.dpToPx(getContext(), 20);
        layoutParams.dimAmount = 0.2f;
        mOverlayDirectiveBindingBinding.getRoot().setOnTouchListener(mPanelTouchListener);
        mDismissDelay = 3 * 1000;

        Intent intent = getIntent();
        if (intent != null) {
            mServiceId = intent.getStringExtra("service_id");
            mServiceType = intent.getIntExtra("service_type", 0);
            mDisplayName = intent.getStringExtra("display_name");
            mInputText = intent.getStringExtra("input_text");
            mInputType = intent.getIntExtra("input_type", 0);
            // The entry wraps the incoming Entry when present, or null otherwise, and then
            // receives the service fields so onFinish can submit them.
            Entry entry = intent.getParcelableExtra("entry");
            if (entry != null) {
                mDirectiveBindingOverlayEntry = new DirectiveBindingEntry(getContext(), entry);
            } else {
                mDirectiveBindingOverlayEntry = new DirectiveBindingEntry(getContext(), null);
            }
            // Marked ranges come as flat [start, end] pairs
            int[] markArray = intent.getIntArrayExtra("mark_input_array");
            if (markArray != null) {
                // An odd-length array drops its last element. For example, [2, 5, 8] yields only
                // the pair (2, 5).
                for (int i = 0; i < markArray.length; i += 2) {
                    if (i + 1 >= markArray.length) {
                        break;
                    }
                    mMarkInputList.add(new Pair<>(markArray[i], markArray[i + 1]));
                }
            }
            mService = intent.getParcelableExtra("service");

            mDirectiveBindingOverlayEntry.setServiceType(mServiceType);
            mDirectiveBindingOverlayEntry.setServiceName(mDisplayName);
            mDirectiveBindingOverlayEntry.setServiceId(mServiceId);
            mDirectiveBindingOverlayEntry.setText(mInputText);
        } else {
            // Without an intent, the entry still exists so onFinish can submit it, but it carries
            // no service fields.
            mDirectiveBindingOverlayEntry = new DirectiveBindingEntry(getContext(), null);
        }

        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This flag is written only when the guide finishes with true, so a guide that is
        // cancelled on finish appears again next time.
        if (!LocalConfigManager.getBoolean2("has_toast_directive_binding", false)) {
            mGuideOverlay = new GuideToastOverlay(getContext());
            // A RESULT_OK result, from a tap on the toast or the bind image, restarts the dismiss
            // timer. Any result clears mGuideOverlay, which re-enables dragging.
            mGuideOverlay.addResultListenerList(new ResultListener() {
                @Override
                public void onResult(OverlayResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        mHandler.removeCallbacks(mDismissPanelRunnable);
                        mHandler.postDelayed(mDismissPanelRunnable, mDismissDelay);
                    }
                    mGuideOverlay = null;
                }
            });
            mHandler.postDelayed(() -> {
                // The toast is placed at mPanelTop + mPanelHeight, directly under the panel.
                mGuideOverlay.show(mPanelTop + mPanelHeight);
            }, 100);
        }
        // The timer only starts here when no guide was created; otherwise the guide's result
        // listener starts it.
        if (mGuideOverlay == null) {
            mHandler.postDelayed(mDismissPanelRunnable, mDismissDelay);
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // The directive store is changed only when binding is on. The entry below records the bind
        // state either way.
        if (mActivated) {
            bindDirective();
            SyncHelper.requestSync(getContext());
        }
        if (mGuideOverlay != null) {
            // Finishing with false cancels the guide without setting the shown flag.
            mGuideOverlay.finishWithResult(false);
        }
        if (mDirectiveBindingOverlayEntry != null) {
            mDirectiveBindingOverlayEntry.setBind(mActivated);
            mDirectiveBindingOverlayEntry.submit(null);
        }
    }

    private void initView() {
        if (!TextUtils.isEmpty(mInputText)) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(mInputText);
            for (Pair<Integer, Integer> p: mMarkInputList) {
                // Spans whose end is past the text are skipped, as are pairs whose start exceeds
                // their end. For example, with "open camera" (11 chars), (5, 11) colours "camera",
                // while (5, 12) is ignored.
                if (p.second > mInputText.length()) {
                    continue;
                }
                if (p.first <= p.second) {
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(getContext().getColor(ColorRes.markedInputText)), p.first, p.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            mOverlayDirectiveBindingBinding.firstText.setText(spannableStringBuilder);
        }
        String desc = MyDirectiveAdapter.describeType(mShortcutService, mServiceType, mServiceId);
        mOverlayDirectiveBindingBinding.thirdText.setText(desc);
        mOverlayDirectiveBindingBinding.secondText.setText(mDisplayName);
        // An icon is bound only when the parcelled service is a SkillDescriptor.
        if (mService instanceof SkillDescriptor) {
            IconBinder.bindIcon(mOverlayDirectiveBindingBinding.rightImage, (SkillDescriptor) mService);
        }
    }

    // Dragging the panel up far enough dismisses it; a tap on the bind button toggles binding.
    private View.OnTouchListener mPanelTouchListener = new View.OnTouchListener() {
        // Raw coordinates of the down point and of the last applied move. draggedFromHandle stays
        // true only for a press on the left image that moves 10px or less.
        float lastRawX, lastRawY, downRawX, downRawY;
        boolean touching, draggedFromHandle;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    lastRawX = downRawX = event.getRawX();
                    lastRawY = downRawY = event.getRawY();
                    Rect outRect = new Rect();
                    // The touch position is turned into window coordinates by adding the root
                    // view's window location, then tested against the left image's visible
                    // rectangle. Returning true keeps the following MOVE and UP events coming.
                    mOverlayDirectiveBindingBinding.leftImage.getGlobalVisibleRect(outRect);
                    int[] rootInWindow = new int[2];
                    view.getLocationInWindow(rootInWindow);
                    if (outRect.contains((int) event.getX() + rootInWindow[0],
                            (int) event.getY() + rootInWindow[1])) {
                        draggedFromHandle = true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // deltaY is measured from the last move that was actually applied. A move is
                    // applied only if it keeps y at or above mPanelTop, so the panel can only be
                    // pulled upward.
                    float deltaY = event.getRawY() - lastRawY;
                    if (mGuideOverlay == null) {
                        WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
                        if (layoutParams.y + deltaY <= mPanelTop) {
                            lastRawX = event.getRawX();
                            lastRawY = event.getRawY();
                            layoutParams.y += deltaY;
                            getWindowManager().updateViewLayout(getDecor(), layoutParams);
                        }

                    }
                    // Moving more than 10px in either axis from the down point turns a press on
                    // the image into a drag rather than a tap.
                    if (Math.abs(event.getRawX() - downRawX) > 10
                            || Math.abs(event.getRawY() - downRawY) > 10) {
                        draggedFromHandle = false;
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
                    // A release more than 10dp above rest dismisses the panel; otherwise it snaps
                    // back. For example, at density 3 with mPanelTop 120, a release at y 80 gives
                    // -40, which is below -30, so the panel dismisses.
                    if (layoutParams.y - mPanelTop < -DeviceUtils.dpToPx(getContext(), 10)) {
                        mHandler.removeCallbacks(mDismissPanelRunnable);
                        // totalDelta is the full distance from rest to two panel heights above the
                        // top, so the 300ms scales with the remaining distance. With top 120 and
                        // height 156, from 80 to -312 the distance is 392 of 432, so the animation
                        // takes about 272ms.
                        animateOut(layoutParams.y, -mPanelHeight * 2, mPanelTop + mPanelHeight * 2,300);
                    } else {
                        if (draggedFromHandle) {
                            // Only a release that stayed near a press on the left image counts as
                            // a tap on the bind button.
                            onBindBtnClick();
                        }
                        layoutParams.y = mPanelTop;
                        getWindowManager().updateViewLayout(getDecor(), layoutParams);
                    }
                    touching = false;
                    draggedFromHandle = false;
            }
            return false;
        }
    };

    private Runnable mDismissPanelRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the run if a drag release already started the exit.
            if (mInOutAnimation) return;
            // Starting from rest covers the whole totalDelta, so this exit always takes the full
            // 300ms.
            animateOut(mPanelTop, -mPanelHeight * 2, mPanelTop + mPanelHeight * 2, 300);
        }
    };

    private void setBindBtnActivated(boolean activated) {
        // Without a logged-in user, the panel is finished and nothing is toggled.
        if (!checkLoginAndNav()) {
            finish();
            return;
        }
        mActivated = activated;
        int padding;
        // The activated icon uses 2dp padding and the inactive icon uses 8dp.
        if (activated) {
            padding = DeviceUtils.dpToPx(getContext(), 2);
            mOverlayDirectiveBindingBinding.leftImage.setImageResource(IdRes2.icBindActivated);
            mOverlayDirectiveBindingBinding.leftImage.setPadding(padding, padding, padding, padding);
        } else {
            mOverlayDirectiveBindingBinding.leftImage.setImageResource(IdRes2.icBindInactive);
            padding = DeviceUtils.dpToPx(getContext(), 8);
        }
        mOverlayDirectiveBindingBinding.leftImage.setPadding(padding, padding, padding, padding);
    }

    private void onBindBtnClick() {
        mDismissDelay = 2000;
        setBindBtnActivated(!mActivated);
        // While the guide is open, a tap ends it with OK, and the guide's result listener then
        // reschedules the dismissal with the shorter delay.
        if (mGuideOverlay != null) {
            mGuideOverlay.finishWithResult(true);
        } else {
            mHandler.removeCallbacks(mDismissPanelRunnable);
            mHandler.postDelayed(mDismissPanelRunnable, mDismissDelay);
        }
    }

    // Duration scales with the distance travelled relative to totalDelta
    private void animateOut(int from, int to, int totalDelta, int duration) {
        mInOutAnimation = true;
        // The "panelTop" property makes the animator drive setPanelTop, so that method's name must
        // keep matching this string.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "panelTop", from, to);
        animator.setDuration((int) ((float) Math.abs(to - from) / totalDelta * duration));
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Finishing at the end of the animation is what runs onFinish and the binding
                // logic.
                finish();
            }
        });
        animator.start();
    }

    public void setPanelTop(int value) {
        try {
            // Any exception from moving the window is ignored, so a late animation frame cannot
            // crash the overlay.
            WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
            layoutParams.y = value;
            getWindowManager().updateViewLayout(getDecor(), layoutParams);
        } catch (Exception e) {

        }
    }

    /**
     * The toast has its own window, added directly through the WindowManager in show. The shown
     * flag records whether that view is attached.
     */
    public static class GuideToastOverlay extends BaseOverlay {
        public boolean shown;

        public ToastDirectiveFirstBindingBinding binding;

        public GuideToastOverlay(Context context) {
            super(context);
        }

        private void onToastTapped(View view) {
            finishWithResult(true);
        }

        public void finishWithResult(boolean result) {
            // Only true marks the guide as seen and reports RESULT_OK. False reports
            // RESULT_CANCELED and leaves the flag unset.
            if (result) {
                LocalConfigManager.putBoolean2("has_toast_directive_binding", true);
                setResult(Activity.RESULT_OK, new Intent());
            } else {
                setResult(Activity.RESULT_CANCELED, new Intent());
            }
            finish();
        }

        @Override
        public void finish() {
            // Calls made before show, or repeated calls, return early, so removeView runs once per
            // added view.
            if (!shown) return;
            shown = false;
            getWindowManager().removeView(binding.getRoot());
            super.finish();
        }

        public void show(int top) {
            binding = ToastDirectiveFirstBindingBinding.inflate(getLayoutInflater());
            String text = getContext().getString(ResourceIds.directiveBindTitle);
            // Bolds the four characters starting at the first occurrence of the fixed phrase in
            // the title string.
            int target = text.indexOf("指令绑定");
            StyleSpan bold = new StyleSpan(1);
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(bold, target, target + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            binding.bodyText.setText(spannableString);
            WindowManager.LayoutParams layoutParams = createDefaultLayoutParams();
            // The toast is centred horizontally at the given top offset, sized to its content, and
            // faded in over 300ms.
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.y = top;
            layoutParams.x = 0;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindowManager().addView(binding.getRoot(), layoutParams);
            shown = true;
            binding.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToastTapped(v);
                }
            });
            Animator animator = ObjectAnimator.ofFloat(binding.getRoot(), "alpha", 0f, 1f);
            animator.setDuration(300);
            animator.start();
        }

    }

    private boolean checkLoginAndNav() {
        // An empty uid finishes the panel with "nav_login". If the assistant service is enabled,
        // it also asks that service to open TabHostActivity with open_login set. The method then
        // returns false.
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            finish("nav_login");
            if (AssistantService.isServiceEnabled(getContext())) {
                Intent intent = new Intent(getContext(), TabHostActivity.class);
                intent.putExtra("open_login", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AssistantService.getInstance().handleIntent(intent);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates a fresh record for the current service with a single directive, the input text, at
     * weight 1.
     */
    private void createNewDirective() {
        UserDirective userDirective = new UserDirective();
        userDirective.service_id = mServiceId;
        userDirective.service_name = mDisplayName;
        userDirective.service_type = mServiceType;
        Directive directive = new Directive();
        directive.weight = 1;
        directive.directive = mInputText;
        userDirective.setDirectiveList(ListUtils.listOf(directive));
        mDirectiveService.addDirective(userDirective);
    }

    // Moves the input text to the directive of the current service, creating it if needed.
    private void bindDirective() {
        // After the scan, directiveFromService is the last record whose service_id matches, and
        // directiveFromInput is the last record holding a directive equal to the input text.
        List<UserDirective> list = mDirectiveService.getUserDirectives();
        UserDirective directiveFromInput = null;
        UserDirective directiveFromService = null;
        if (list != null && list.size() > 0) {
            for (UserDirective d: list) {
                if (d.service_id.equals(mServiceId)) {
                    directiveFromService = d;
                }
                if (d.getDirectiveList() != null && mInputText != null) {
                    for (int i = 0; i < d.getDirectiveList().size(); i++) {
                        if (d.getDirectiveList().get(i).directive.equals(mInputText)) {
                            directiveFromInput = d;
                        }
                    }
                }
            }
        }

        // If both records exist and differ, the text moves from the old record to the service's
        // record, and the old record is deleted when the text was its only directive. If both are
        // the same record, nothing changes.
        if (directiveFromInput != null && directiveFromService != null) {
            if (!directiveFromInput.service_id.equals(directiveFromService.service_id)) {
                if (directiveFromInput.getDirectiveList().size() > 1) {
                    removeInputName(directiveFromInput);
                } else {
                    mDirectiveService.deleteDirectiveByObject(directiveFromInput);
                }
                addInputName(directiveFromService);
            }
        } else if (directiveFromInput != null) {
            if (directiveFromInput.getDirectiveList().size() > 1) {
                removeInputName(directiveFromInput);
                createNewDirective();
            } else {
                directiveFromInput.service_id = mServiceId;
                directiveFromInput.service_name = mDisplayName;
                directiveFromInput.service_type = mServiceType;
                mDirectiveService.mergeDirectives(null, ListUtils.listOf(directiveFromInput));
            }
        } else if (directiveFromService != null) {
            addInputName(directiveFromService);
        } else {
            createNewDirective();
        }
    }

    /**
     * Every existing directive's weight goes up by one before the new text is appended at weight
     * 1. For example, weights [1, 2] become [2, 3, 1]. The whole record is then merged back.
     */
    private void addInputName(UserDirective userDirective) {
        if (userDirective.getDirectiveList() == null) {
            userDirective.setDirectiveList(ListUtils.newList());
        }
        for (int i = 0; i < userDirective.getDirectiveList().size(); i++) {
            userDirective.getDirectiveList().get(i).weight++;
        }
        Directive directive = new Directive();
        directive.weight = 1;
        directive.directive = mInputText;
        userDirective.getDirectiveList().add(directive);
        mDirectiveService.mergeDirectives(null, ListUtils.listOf(userDirective));
    }

    private void removeInputName(UserDirective userDirective) {
        // Every directive equal to the text is removed, and each other directive's weight goes up
        // by one. After a removal, i-- makes the loop recheck the element that shifted into the
        // same index. For example, in ["a", "x", "b"], "a" and "b" are bumped and "x" is removed.
        for (int i = 0; i < userDirective.getDirectiveList().size(); i++) {
            Directive d = userDirective.getDirectiveList().get(i);
            if (d.directive.equals(mInputText)) {
                userDirective.getDirectiveList().remove(i);
                i--;
            } else {
                d.weight++;
            }
        }
        mDirectiveService.mergeDirectives(null, ListUtils.listOf(userDirective));
    }

    @Override
    public String getEventId() {
        return null;
    }

    @Override
    public void setEventId(String eventId) {

    }
}
