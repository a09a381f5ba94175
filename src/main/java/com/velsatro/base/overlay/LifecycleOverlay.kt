/*
 * Runs a window-manager overlay through the AndroidX lifecycle so it can host ViewModels and saved
 * state the way an activity does. startOverlay hands performCreate to runInMainThread.
 * performCreate dispatches ON_CREATE, calls onCreate, then waits on beforeOnStart before
 * dispatching ON_START and ON_RESUME and adding the decor view to the window manager. finish runs
 * pause, stop and destroy in that order on the main thread, and each step is guarded by the
 * current state. The decor is removed either after the out animator ends or at once. The decor
 * view, its window params and the lifecycle registry are the state all these paths share.
 */
package com.velsatro.base.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

import java.util.concurrent.CompletableFuture

import app.util.DeviceUtils

abstract class LifecycleOverlay(context: Context) : BaseOverlay(context),
    LifecycleOwner,
    ViewModelStoreOwner,
    HasDefaultViewModelProviderFactory,
    SavedStateRegistryOwner {

    private val TAG = "LifecycleOverlay"

    private val PARAMS_ALIVE_ON_SCREEN_OFF = "alive_on_screen_off"

    /**
     * Created on first access with this overlay as owner; lifecycle returns this same registry, so
     * the events dispatched here are what observers see.
     */
    private val mLifecycleRegistry: LifecycleRegistry by lazy {
        LifecycleRegistry(this)
    }

    override val lifecycle: Lifecycle by lazy {
        mLifecycleRegistry
    }

    /**
     * performCreate restores it with a null bundle before ON_CREATE, so an overlay never starts
     * with earlier saved state.
     */
    private val mSavedStateRegistryController: SavedStateRegistryController by lazy {
        SavedStateRegistryController.create(this)
    }

    override val savedStateRegistry: SavedStateRegistry by lazy {
        mSavedStateRegistryController.savedStateRegistry
    }

    override val viewModelStore: ViewModelStore by lazy {
        ViewModelStore()
    }

    /**
     * Casts the application context to Application; the factory serves ViewModels that use this
     * overlay as their saved-state owner.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory by lazy {
        SavedStateViewModelFactory(
            this@LifecycleOverlay.context.applicationContext as Application,
            this
        )
    }

    /**
     * Read in onCreate from the intent's boolean extra; stays false when there is no intent or no
     * extra.
     */
    var isAliveOnScreenOff: Boolean = false

    /**
     * When the new intent has extras with no class loader, this class's loader is set so custom
     * Parcelable extras can be read; a null intent is stored as is.
     */
    var intent: Intent? = null
        set(value) {
            field = value
            value?.apply {
                getExtras()?.apply {
                    if (classLoader == null) {
                        setExtrasClassLoader(this@LifecycleOverlay.javaClass.classLoader)
                    }
                }
            }
        }

    /**
     * Reason passed to finish(leaveBy); stays null after a plain finish.
     */
    var leaveBy: String? = null
        private set

    /**
     * Set in moveToDestroy; the attach listener checks it to pull a decor that attaches after
     * destruction.
     */
    var isDestroyed = false
        private set

    var isNeedDestroy = false
        //应唤起方要求需要销毁
        private set

    private var mOverlayOutAnimator: Animator? = null

    fun setOverlayOutAnimator(overlayOutAnimator: Animator?) {
        mOverlayOutAnimator = overlayOutAnimator
    }

    private var mWindowLayoutParams: WindowManager.LayoutParams? = null

    /**
     * Set only by finishImmediate; it makes destroy skip the out animator and remove the decor
     * with removeViewImmediate.
     */
    private var mFinishImmediate = false

    var decor: View? = null // Contentview
        private set

    /**
     * Filled by updateScreenSize from the default display's real metrics; they stay 0 if that call
     * throws before any successful read.
     */
    var screenWidth: Int = 0
        private set
    var screenHeight: Int = 0
        private set
    var screenRotation: Int = 0
        private set

    var isBackHidden = false

    /**
     * Overrides should call super so the screen size and the screen-off flag get loaded.
     */
    open fun onCreate() {
        updateScreenSize()
        intent?.let {
            isAliveOnScreenOff = it.getBooleanExtra(PARAMS_ALIVE_ON_SCREEN_OFF, false)
        }
    }

    open fun onStart() {}

    open fun onStop() {}

    open fun onDestroy() {}

    /**
     * Overrides should call super to keep screenWidth, screenHeight and screenRotation current.
     */
    open fun onScreenRotationChange(rotation: Int) {
        updateScreenSize()
    }

    override fun onFinish() {
    }

    fun onPause() {

    }

    open fun finish(leaveBy: String?) {
        this.leaveBy = leaveBy
        finish()
    }

    fun onResume() {

    }

    /**
     * Inflates with no parent, so the layout's root attributes are not applied; the window params
     * come from getWindowLayoutParams instead.
     */
    fun setContentView(@LayoutRes layoutResID: Int) {
        setContentView(
            layoutInflater.inflate(
                layoutResID,
                null,
                false
            )
        )
    }

    fun setContentView(view: View) {
        setContentView(view, null)
    }

    /**
     * Returns early once DESTROYED, so a finish after destruction does nothing.
     */
    override fun finish() {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        super.finish()
        performDestroy()
    }

    /**
     * Null params make getWindowLayoutParams build defaults later; the listener lets a decor that
     * attaches after destruction be removed.
     */
    fun setContentView(view: View, windowLayoutParams: WindowManager.LayoutParams?) {
        mWindowLayoutParams = windowLayoutParams
        decor = view
        decor?.addOnAttachStateChangeListener(mDecorAttachChangeListener)
    }

    /**
     * Builds the defaults only once and forces height to MATCH_PARENT; params passed to
     * setContentView are kept as given.
     */
    private fun genLayoutParamsIfNeed() {
        if (mWindowLayoutParams == null) {
            mWindowLayoutParams = createDefaultLayoutParams().apply {
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
    }

    open fun getWindowLayoutParams(): WindowManager.LayoutParams? {
        genLayoutParamsIfNeed()
        return mWindowLayoutParams
    }

    /**
     * Runs whenever the state is at least CREATED, so an overlay finished before beforeOnStart
     * completed has no attached decor and only gets ON_DESTROY and onDestroy.
     */
    private fun moveToDestroy() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            isDestroyed = true
            if (decor?.isAttachedToWindow == true) {
                // With an out animator the decor is removed in its end listener; with none, apply
                // on null yields null and the elvis branch removes it at once.
                if (!mFinishImmediate) {
                    mOverlayOutAnimator?.apply {
                        addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                removeDecor()
                            }
                        })
                        start()
                    } ?: {
                        removeDecor()
                    }.invoke()
                } else {
                    removeDecor()
                }
            }
            // Dispatched right away, even while the out animation still runs, so observers see
            // DESTROYED before the view leaves the screen.
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            viewModelStore.clear()
            "onDestroy $this".logv(TAG)
            onDestroy()
        }
    }

    /**
     * Guarded by state, so calling it on an overlay that never resumed does nothing.
     */
    private fun moveToPause() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            "onPause $this".logv(TAG)
            onPause()
        }
    }

    private fun moveToStop() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            "onStop $this".logv(TAG)
            onStop()
        }
    }

    /**
     * Proceeds only from INITIALIZED, so a second startOverlay on the same overlay does nothing.
     */
    private fun performCreate() {
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED) return
        mSavedStateRegistryController.performRestore(null)
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        "onCreate $this".logv(TAG)
        onCreate()
        performStart()
    }

    private fun performDestroy() {
        "perform destroy $this".logv(TAG)
        // An exception in pause, stop or destroy is logged and the later steps in the block are
        // skipped.
        runInMainThread {
            try {
                moveToPause()
                moveToStop()
                moveToDestroy()
            } catch (e: Exception) {
                "perform destroy error".logfe(TAG, e)
            }
        }
    }

    private fun performPause() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            "onPause $this".logv(TAG)
            onPause()
        }
    }

    private fun performResume() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            "onResume $this".logv(TAG)
            onResume()
        }

    }

    /**
     * For example, if finish runs while the beforeOnStart future is pending, the state goes from
     * CREATED to DESTROYED; when the future completes, the recheck below fails and the view is
     * never added.
     */
    private fun performStart() {
        if (lifecycle.currentState == Lifecycle.State.CREATED) {
            val canStart = beforeOnStart()
            canStart.whenComplete { allowed, error ->
                runInMainThread {
                    if (lifecycle.currentState != Lifecycle.State.CREATED) {
                        return@runInMainThread
                    }
                    // Only a true result with no error starts, resumes and adds the decor; false,
                    // null or an error finishes the overlay and logs the error if there is one.
                    if (error == null && allowed == true) {
                        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                        "onStart $this".logv(TAG)
                        onStart()
                        performResume()
                        // Added after ON_RESUME, so onStart and onResume run before the view is on
                        // screen; decor must be set by this point.
                        windowManager.addView(decor, getWindowLayoutParams())
                    } else {
                        finish()
                        error?.apply {
                            "beforeOnStart error".logfe(TAG, this)
                        }
                    }
                }
            }
        }
    }

    private fun performStop() {
        runInMainThread {
            try {
                moveToPause()
                moveToStop()
            } catch (e: Exception) {
                "perform stop error".logfe(TAG, e)
            }
        }
    }

    /**
     * By default start is allowed at once; overrides can delay it, or refuse it by completing with
     * false or exceptionally.
     */
    open fun beforeOnStart(): CompletableFuture<Boolean> {
        return CompletableFuture.completedFuture(true)
    }

    /**
     * Throws if no content view has been set, because decor is asserted non-null.
     */
    fun <T : View?> findViewById(@IdRes id: Int): T? {
        val rootView = decor
        return rootView!!.findViewById(id)
    }

    /**
     * Any exception is swallowed and the previous values are kept.
     */
    private fun updateScreenSize() {
        try {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getRealMetrics(metrics)
            screenWidth = metrics.widthPixels
            screenHeight = metrics.heightPixels
            screenRotation = windowManager.defaultDisplay.rotation
        } catch (e: Exception) {
        }
    }

    private val mDecorAttachChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            "onViewAttachedToWindow ${this@LifecycleOverlay}".logv(TAG)
            if (isDestroyed) {
                removeDecor()
            }
        }

        // Unregistering here means a decor added again later is not watched until setContentView
        // registers it once more.
        override fun onViewDetachedFromWindow(v: View) {
            v.removeOnAttachStateChangeListener(this)
            "onViewDetachedFromWindow ${this@LifecycleOverlay}".logv(TAG)
        }
    }

    /**
     * Removes the decor only while it is attached; exceptions from the window manager are ignored.
     */
    private fun removeDecor() {
        try {
            if (decor?.isAttachedToWindow == true) {
                if (mFinishImmediate) {
                    windowManager.removeViewImmediate(decor)
                } else {
                    windowManager.removeView(decor)
                }
            }
        } catch (e: Exception) {
        }
    }

    fun markWillDestroy() {
        isNeedDestroy = true
    }

    companion object {
        @JvmStatic
        fun startOverlay(overlay: LifecycleOverlay) {
            // performCreate runs inside runInMainThread, the same way the later lifecycle steps
            // are posted.
            overlay.runInMainThread {
                overlay.performCreate()
            }
        }
    }

    /**
     * 隐藏 Window，并且应用快速移除
     */
    fun finishImmediate() {
        // finish then runs the usual destroy path with this flag set.
        mFinishImmediate = true
        finish()
    }

    /**
     * Adds FLAG_NOT_TOUCHABLE and hides the decor. For example, flags 0x8 become 0x18. The params
     * are pushed to the view only while it is attached; otherwise they take effect at the next
     * addView.
     */
    fun hideWindow() {
        getWindowLayoutParams()!!.apply {
            flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            decor?.visibility = View.GONE
            if (decor?.isAttachedToWindow == true) {
                decor?.layoutParams = this
            }
        }
    }

    fun showWindow() {
        getWindowLayoutParams()?.let {
            // Clears only the not-touchable bit, so 0x18 becomes 0x8 and other flags survive.
            it.flags = it.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
            decor?.visibility = View.VISIBLE
            if (decor?.isAttachedToWindow == true) {
                decor?.layoutParams = it
            }
        }
    }

    /**
     * Removes the decor without changing the lifecycle state; failures, such as a view that is not
     * attached, are ignored.
     */
    fun windowRemoveView() {
        try {
            windowManager.removeView(decor)
        } catch (e: Exception) {
        }
    }

    /**
     * On Q and above, returns the cutout's safe insets, or an empty Rect when the display has no
     * cutout; below Q, returns a fixed top inset of 28 dp converted to pixels.
     */
    fun getSafeRect(): Rect {
        val sdkInt = Build.VERSION.SDK_INT
        // Context.display exists only from R, so older versions read the window manager's default
        // display.
        val display = if (sdkInt >= Build.VERSION_CODES.R) {
            context.display
        } else {
            windowManager.defaultDisplay
        }
        var safeRect = Rect()
        if (sdkInt >= Build.VERSION_CODES.Q) {
            display!!.cutout?.apply {
                safeRect = Rect(
                    safeInsetLeft,
                    safeInsetTop,
                    safeInsetRight,
                    safeInsetBottom
                )
            }
        } else {
            safeRect = Rect(0, DeviceUtils.dpToPx(context,28f), 0, 0)
        }
        return safeRect
    }
}
