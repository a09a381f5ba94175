/*
 * Runs a camera preview inside a quick panel overlay. It hands the preview surface to a bound
 * remote scanning service and turns what the service finds into dialogs and a preference popup. On
 * lifecycle start it binds the service when the camera is permitted and a local flag is set, while
 * the shortcut bar's texture callbacks create the preview surface. Whichever of the service
 * connection and the surface arrives second really starts the scan, because sendSurface only
 * reaches the service once one is held. Results pass through ScanViewModel, whose LiveData outputs
 * are observed here and shown as dialogs that copy, open, add or open a store page. A 15-second
 * main-thread timeout, texture destruction or service callbacks stop the scan and unbind.
 */
package scanner.ui;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import accessibility.IScanCallback;
import accessibility.IScanService;

import actions.AddressHandler;

import app.analytics.TrackerManager;

import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import app.entry.Entry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import pcg.talkbackplus.view.MenuShortcutView;

import app.resources2.AnimationIds;

import scanner.ScanResult;
import scanner.ScannerService;
import scanner.viewmodel.ScanViewModel;

import app.util.ActionChecker;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

/**
 * Acts both as the overlay's lifecycle observer and as the callback of its own main-thread
 * handler, so timeout messages land in handleMessage. The public static accessors let the
 * anonymous service and texture callbacks and ScanActionListener reach its fields.
 */
public class QuickPanelScan implements LifecycleEventObserver, Handler.Callback {

    /**
     * What-code of the timeout message; ON_DESTROY removes messages by the literal 1, which
     * matches it.
     */
    private static final int TIMEOUT_MESSAGE = 1;
    /**
     * Milliseconds after a preview surface is created before handleMessage marks the scan timed
     * out and stops it.
     */
    private static final int TIMEOUT_DURATION = 15000;
    
    /**
     * Size passed to startScan from both call sites; the service's onProgress later reports the
     * frame size that is actually used for the texture transform.
     */
    public final int previewWidth = 1280;
    public final int previewHeight = 960;
    /**
     * Mode passed to every DialogOverlay built here.
     */
    public final int defaultMode = 1;
    
    public QuickPanelOverlay overlay;
    public Context appContext;
    public ScanViewModel viewModel;
    /**
     * Bound to the main looper, so posted transforms and the timeout run on the UI thread while
     * service callbacks arrive on binder threads.
     */
    public Handler handler;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; stopRemoteScan and
     * sendSurface return early while it is null.
     */
    public IScanService scanService;
    
    /**
     * Latest URL, copy or recognized-result dialog; each of those show methods dismisses it before
     * replacing it.
     */
    public DialogOverlay dialog;
    public PopupMenu controller;
    public ShortcutBar shortcutBar;
    /**
     * Scan animation bound to cameraView; created when the preview view is ready and stopped on
     * release or when the view goes away.
     */
    public AnimatorController scanPopup;
    
    public View cameraView;
    /**
     * Camera frame size reported by onProgress; until it is set, updateTextureTransform does
     * nothing.
     */
    public Size previewSize;
    /**
     * Set by the timeout message and by texture destruction; while it is true, a newly available
     * texture stops the scan instead of starting it.
     */
    public boolean timedOut;
    /**
     * Surface wrapping the current preview texture; released and replaced each time a new texture
     * becomes available.
     */
    public Surface previewSurface;
    public TextureView textureView;
    /**
     * Set when the service reports a status, then passed to the shortcut bar and cleared by
     * stopScanning.
     */
    public boolean closeRequested;
    
    public final ServiceConnection serviceConnection;
    /**
     * Tracks an outstanding bindService, so unbindScanner unbinds at most once per bind.
     */
    private boolean scannerBound;
    public final MenuShortcutView.CameraPreviewListener cameraTextureListener;
    
    public static void setTimedOut(QuickPanelScan scanController, boolean value) {
        scanController.timedOut = value;
    }
    
    public static void setPreviewSize(QuickPanelScan scanController, Size size) {
        scanController.previewSize = size;
    }
    
    public static void setPreviewSurface(QuickPanelScan scanController, Surface surface) {
        scanController.previewSurface = surface;
    }
    
    public static void setCameraView(QuickPanelScan scanController, View view) {
        scanController.cameraView = view;
    }
    
    public static void setScanService(QuickPanelScan scanController, IScanService service) {
        scanController.scanService = service;
    }
    
    public static void applyTransform(QuickPanelScan scanController) {
        scanController.updateTextureTransform();
    }
    
    public static void releaseScan(QuickPanelScan scanController) {
        scanController.releaseResources();
    }
    
    public static void startScanFor(QuickPanelScan scanController, int width, int height) {
        scanController.startScan(width, height);
    }
    
    /**
     * Calls release() on the remote service to end the scan; remote failures are swallowed because
     * this runs during teardown on a background thread.
     */
    private void stopRemoteScan() {
        if (scanService == null) {
            return;
        }
        
        try {
            scanService.release();
        } catch (Exception e) {
            // Ignored
        }
    }
    
    public static void setTextureView(QuickPanelScan scanController, TextureView textureView) {
        scanController.textureView = textureView;
    }
    
    public static boolean isTimedOut(QuickPanelScan scanController) {
        return scanController.timedOut;
    }
    
    public static Context getAppContext(QuickPanelScan scanController) {
        return scanController.appContext;
    }
    
    public static Handler getHandler(QuickPanelScan scanController) {
        return scanController.handler;
    }
    
    public static Surface getPreviewSurface(QuickPanelScan scanController) {
        return scanController.previewSurface;
    }
    
    public static QuickPanelOverlay getOverlay(QuickPanelScan scanController) {
        return scanController.overlay;
    }
    
    public static PopupMenu getController(QuickPanelScan scanController) {
        return scanController.controller;
    }
    
    public static View getCameraView(QuickPanelScan scanController) {
        return scanController.cameraView;
    }
    
    public static IScanService getScanService(QuickPanelScan scanController) {
        return scanController.scanService;
    }
    
    public static ScanViewModel getViewModel(QuickPanelScan scanController) {
        return scanController.viewModel;
    }
    
    // Stretches the preview vertically to the camera aspect ratio and centers it.
    public final void updateTextureTransform() {
        // Both a texture and a reported preview size are needed, so the transform is applied from
        // onPreviewTextureReady and again after each onProgress, and the earlier of the two may
        // return here.
        if (textureView == null || previewSize == null) {
            return;
        }
        
        int textureWidth = textureView.getWidth();
        // Integer arithmetic gives the height the preview would need at full texture width and the
        // camera aspect ratio; for a 1080-wide texture and a 1280x960 preview this is
        // 1080*1280/960 = 1440.
        int textureHeight = textureView.getWidth() * previewSize.getWidth() / previewSize.getHeight();
        // Half the overflow, so equal parts are cut from top and bottom: (1440 - 1080) / 2 = 180
        // in that example.
        int translation = (textureHeight - textureWidth) / 2;
        
        Matrix matrix = new Matrix();
        // X stays at 1 and y is scaled by preview width over preview height, for example 1280/960
        // ≈ 1.333.
        matrix.setScale(1.0F, (float)previewSize.getWidth() / previewSize.getHeight());
        // Applied after the scale, so the shift is in view pixels, moving the stretched image up
        // by 180 in the example.
        matrix.postTranslate(0, (float) -translation);
        textureView.setTransform(matrix);
    }
    
    /**
     * The scannerBound flag set here is what lets unbindScanner later undo this bind.
     */
    public final void bindScanner() {
        Intent intent = new Intent(appContext, ScannerService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callbacks below arrive on
        // the main thread.
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        scannerBound = true;
    }
    
    public QuickPanelScan(QuickPanelOverlay overlay) {
        // The connection stores the service proxy, starts the scan if the preview surface already
        // exists, and registers a callback for frame size, results and stop events; a failed
        // registration is swallowed.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                QuickPanelScan.setScanService(QuickPanelScan.this, IScanService.ScanServiceStub.asInterface(service));
                // If the texture is not ready yet, onSurfaceTextureAvailable starts the scan once
                // it is.
                if (QuickPanelScan.getPreviewSurface(QuickPanelScan.this) != null) {
                    QuickPanelScan.startScanFor(QuickPanelScan.this, previewWidth, previewHeight);
                }
                
                try {
                    QuickPanelScan.getScanService(QuickPanelScan.this).registerCallback(new IScanCallback.ScanCallbackStub() {
                        @Override
                        public void onProgress(int width, int height) throws RemoteException {
                            // Runs on a binder thread, so only the size is stored here and the
                            // transform is posted to the main handler.
                            QuickPanelScan.setPreviewSize(QuickPanelScan.this, new Size(width, height));
                            QuickPanelScan.getHandler(QuickPanelScan.this).post(this::applyTransformOnUi);
                        }
                        
                        @Override
                        public void onDeviceFound(String imagePath, String metadata) throws RemoteException {
                            // Finds are dropped while any dialog overlay or the preference popup
                            // is showing, so a result already on screen is not replaced by the
                            // next frame.
                            if (DialogOverlay.hasShowingDialogs()) {
                                return;
                            }
                            
                            if (QuickPanelScan.getController(QuickPanelScan.this) == null) {
                                // Continue
                            } else if (QuickPanelScan.getController(QuickPanelScan.this).isShowing()) {
                                return;
                            }
                            
                            if (QuickPanelScan.getViewModel(QuickPanelScan.this) == null) {
                                return;
                            }
                            
                            QuickPanelScan.getViewModel(QuickPanelScan.this).handleBitmapScan(null, imagePath);
                        }
                        
                        @Override
                        public void onScanResults(List<ScanResult> results) throws RemoteException {
                            // Same gating as onDeviceFound before the result list is forwarded to
                            // the view model.
                            if (DialogOverlay.hasShowingDialogs()) {
                                return;
                            }
                            
                            if (QuickPanelScan.getController(QuickPanelScan.this) == null) {
                                // Continue
                            } else if (QuickPanelScan.getController(QuickPanelScan.this).isShowing()) {
                                return;
                            }
                            
                            if (QuickPanelScan.getViewModel(QuickPanelScan.this) == null) {
                                return;
                            }
                            
                            QuickPanelScan.getViewModel(QuickPanelScan.this).onScanResults(results);
                        }
                        
                        @Override
                        public void onScanFinished() throws RemoteException {
                            // Stops through stopScanning without touching closeRequested, so the
                            // shortcut bar sees false unless a status arrived earlier.
                            QuickPanelScan.this.stopScanning();
                        }
                        
                        @Override
                        public void onScanStatus(int status) throws RemoteException {
                            // Any status value marks the stop as a close request before
                            // stopScanning passes that flag to the shortcut bar.
                            closeRequested = true;
                            QuickPanelScan.this.stopScanning();
                        }
                        
                        private void applyTransformOnUi() {
                            QuickPanelScan.applyTransform(QuickPanelScan.this);
                        }
                    });
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                QuickPanelScan.setScanService(QuickPanelScan.this, null);
            }
        };
        // Texture callbacks from the shortcut bar drive the preview: view readiness creates the
        // animation, texture readiness applies the transform, availability starts the scan and its
        // timeout, and destruction marks the scan timed out and releases it.
        this.cameraTextureListener = new MenuShortcutView.CameraPreviewListener() {
            @Override
            public void onPreviewViewReady(View view) {
                // A null view means the preview view was removed, so only the running animation is
                // stopped.
                if (view == null) {
                    if (scanPopup != null) {
                        scanPopup.stop();
                    }
                    return;
                }
                
                // A new animator is created for each non-null view and bound to it through the
                // cameraView field.
                scanPopup = new AnimatorController(QuickPanelScan.getAppContext(QuickPanelScan.this));
                QuickPanelScan.setCameraView(QuickPanelScan.this, view);
                scanPopup.loadAnimator(QuickPanelScan.getCameraView(QuickPanelScan.this), AnimationIds.scanAnimation);
            }
            
            @Override
            public void onPreviewTextureReady(TextureView textureView) {
                QuickPanelScan.setTextureView(QuickPanelScan.this, textureView);
                QuickPanelScan.applyTransform(QuickPanelScan.this);
            }
            
            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {}
            
            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Marking the scan timed out keeps a later texture from restarting it; release
                // then runs off the main thread.
                QuickPanelScan.setTimedOut(QuickPanelScan.this, true);
                QuickPanelScan.releaseScan(QuickPanelScan.this);
                // Returning false means the TextureView does not release the SurfaceTexture
                // itself.
                return false;
            }
            
            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {}
            
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // The surface from an earlier texture is released before it is replaced below.
                if (QuickPanelScan.getPreviewSurface(QuickPanelScan.this) != null) {
                    QuickPanelScan.getPreviewSurface(QuickPanelScan.this).release();
                }
                
                // After a timeout or a destroy, a new texture stops the scan and unbinds instead
                // of restarting it.
                if (QuickPanelScan.isTimedOut(QuickPanelScan.this)) {
                    QuickPanelScan.this.stopScanning();
                    return;
                }
                
                // Clear surface
                Surface tempSurface = new Surface(surface);
                Canvas canvas = tempSurface.lockCanvas(new Rect(0, 0, width, height));
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF000000);
                canvas.drawRect(new Rect(0, 0, width, height), paint);
                tempSurface.unlockCanvasAndPost(canvas);
                tempSurface.release();
                
                // Create new surface
                QuickPanelScan.setPreviewSurface(QuickPanelScan.this, new Surface(surface));
                // If the service is not connected yet, sendSurface returns and onServiceConnected
                // starts the scan instead.
                QuickPanelScan.startScanFor(QuickPanelScan.this, previewWidth, previewHeight);
                
                // The 15-second timeout is counted from surface creation; when it fires,
                // handleMessage stops the scan.
                if (QuickPanelScan.getHandler(QuickPanelScan.this) != null) {
                    QuickPanelScan.getHandler(QuickPanelScan.this)
                            .sendMessageDelayed(
                                    Message.obtain(QuickPanelScan.getHandler(QuickPanelScan.this), TIMEOUT_MESSAGE),
                                    TIMEOUT_DURATION);
                }
            }
        };
        this.closeRequested = false;
        
        this.overlay = overlay;
        this.appContext = overlay.getContext();
        // Activities and accessibility services are kept as they are, and other contexts are
        // swapped for the application context; later startActivity calls add
        // FLAG_ACTIVITY_NEW_TASK whenever the context is not an Activity, as Android requires.
        if (!(this.appContext instanceof Activity) && !(this.appContext instanceof AccessibilityService)) {
            this.appContext = this.appContext.getApplicationContext();
        }
        
        // Main-looper handler with this class as its callback, so handleMessage receives the
        // timeout.
        this.handler = new Handler(Looper.getMainLooper(), this);
        // Registering here makes onStateChanged bind on start and unbind on stop or destroy.
        overlay.getLifecycle().addObserver(this);
        
        // The view model comes from the overlay's ViewModelStore and gets the overlay as its host.
        viewModel = new ViewModelProvider(overlay).get(ScanViewModel.class);
        viewModel.setHost(overlay);
        // Each LiveData output maps to one dialog; the observers follow the overlay's lifecycle,
        // and the handlers ignore null values.
        viewModel.getUrlPrompt().observe(overlay, prompt -> QuickPanelScan.this.onUrlChanged(prompt));
        viewModel.getMessage().observe(overlay, message -> QuickPanelScan.this.onPlainResult(message));
        viewModel.getAppChooser().observe(overlay, state -> QuickPanelScan.this.onDownloadList(state));
        viewModel.getSnapshotMessage().observe(overlay, message -> QuickPanelScan.this.onRecognizedResult(message));
        
        // The popup must exist before the preference observer below, because LiveData may deliver
        // a value and call onScanStateChanged as soon as the observer is added.
        this.controller = new PopupMenu(appContext);
        viewModel.getPreferenceChoice().observe(overlay, choice -> QuickPanelScan.this.onScanStateChanged(choice));
    }
    
    private void onUrlChanged(ScanViewModel.UrlPrompt prompt) {
        if (prompt == null) {
            return;
        }
        
        showUrlDialog(prompt.title, prompt.url);
    }
    
    private void onPlainResult(ScanViewModel.Message2 message) {
        if (message == null) {
            return;
        }
        
        showCopyDialog(message);
    }
    
    private void onDownloadList(ScanViewModel.AppChooserState state) {
        if (state == null) {
            return;
        }
        
        showDownloadDialog(state);
    }
    
    private void onRecognizedResult(ScanViewModel.Message2 message) {
        if (message == null) {
            return;
        }
        
        showRecognizedDialog(message);
    }
    
    private void onScanStateChanged(ScanViewModel.PreferenceChoice choice) {
        if (choice == null) {
            return;
        }
        
        // A visible choice installs a fresh ScanActionListener for this choice, loads its
        // preferences and raw data and shows the popup; a hidden one clears the listener before
        // dismissing.
        if (choice.isVisible()) {
            controller.setListener(new ScanActionListener(this, choice));
            controller.setData(choice.getPreferences(), choice.getRawData());
            controller.show(null);
        } else {
            controller.setListener(null);
            controller.dismiss();
        }
    }
    
    private void sendSurface(int width, int height) {
        if (scanService == null) {
            return;
        }
        
        try {
            // Reached through CompletableFuture from startScan, so the binder call runs off the
            // main thread; failures are dropped.
            scanService.setSurface(previewSurface, width, height);
        } catch (Exception e) {
            // Ignored
        }
    }
    
    /**
     * Logs a success event with the URL, opens it with an ACTION_VIEW intent, finishes the
     * overlay, then dismisses the dialog passed as view; when appContext is null, only the
     * dismissal happens.
     */
    private void onOpenUriClick(String url, View view) {
        if (appContext != null) {
            Map<String, Object> trackingData = new HashMap<>();
            trackingData.put("open_by", "system_uri");
            trackingData.put("rule_id", "");
            trackingData.put("preference_name", "url跳转");
            trackingData.put("src", url);
            TrackerManager.trackUiEvent(
                    "ScanTracker",
                    "1011",
                    "scan",
                    "scan",
                    "success",
                    trackingData);
            
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            if (!(appContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            appContext.startActivity(intent);
            
            QuickPanelOverlay overlay = this.overlay;
            if (overlay != null) {
                // Finished with the same reason string as the other actions that leave the panel.
                overlay.finish("jump");
            }
        }
        ((DialogOverlay) view).dismissWithAnimation();
    }
    
    /**
     * For URL states the scanned text is opened in a viewer; otherwise it is copied to the
     * clipboard with a toast. Either way the overlay finishes and the dialog closes.
     */
    private void onAppActionClick(ScanViewModel.AppChooserState state, View view) {
        if (appContext == null) {
            return;
        }
        
        if (state.isUrl()) {
            // Handle weblink
            if (appContext != null) {
                Uri uri = Uri.parse(state.getScannedText());
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                if (!(appContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                appContext.startActivity(intent);
            }
        } else {
            // Clipboard copy
            ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService("clipboard");
            ClipData clip = ClipData.newPlainText("text", state.getScannedText());
            clipboard.setPrimaryClip(clip);
            ToastUtils.showText(appContext, "复制成功");
        }
        
        QuickPanelOverlay overlay = this.overlay;
        if (overlay != null) {
            overlay.finish("jump");
        }
        ((DialogOverlay) view).dismissWithAnimation();
    }
    
    /**
     * Opens the store page for the chosen package through ActionChecker, closes the download
     * dialog and finishes the overlay.
     */
    private void onDownloadClicked(DialogOverlay dialog, String packageName, int position) {
        ActionChecker.openAppStore(appContext, packageName);
        dialog.dismissWithAnimation();
        
        QuickPanelOverlay overlay = this.overlay;
        if (overlay != null) {
            overlay.finish("jump");
        }
    }
    
    /**
     * Hands the recognized content and the overlay to AddressHandler; unlike the copy action, this
     * does not finish the overlay.
     */
    private void onAddClick(ScanViewModel.Message2 message, View view) {
        if (appContext != null) {
            AddressHandler.handle(message.content, appContext, overlay);
        }
        ((DialogOverlay) view).dismissWithAnimation();
    }
    
    private void onCopyClick(ScanViewModel.Message2 message, View view) {
        if (appContext != null) {
            ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService("clipboard");
            ClipData clip = ClipData.newPlainText("text", message.content);
            clipboard.setPrimaryClip(clip);
            ToastUtils.showText(appContext, "复制成功");
        }
        
        QuickPanelOverlay overlay = this.overlay;
        if (overlay != null) {
            overlay.finish("jump");
        }
        ((DialogOverlay) view).dismissWithAnimation();
    }
    
    /**
     * Needs no instance state: it logs a fail event with the URL, then dismisses the dialog.
     */
    public static void onCancelClick(String url, View view) {
        Map<String, Object> trackingData = new HashMap<>();
        trackingData.put("open_by", "cancel");
        trackingData.put("rule_id", "");
        trackingData.put("preference_name", "url跳转");
        trackingData.put("src", url);
        TrackerManager.trackUiEvent(
                "ScanTracker",
                "1011",
                "scan",
                "scan",
                "fail",
                trackingData);
        ((DialogOverlay) view).dismissWithAnimation();
    }
    
    public static void dismissDialog(View view) {
        ((DialogOverlay) view).dismissWithAnimation();
    }
    
    public static void dismissAddDialog(View view) {
        ((DialogOverlay) view).dismissWithAnimation();
    }
    
    public static void dismissCopyDialog(View view) {
        ((DialogOverlay) view).dismissWithAnimation();
    }
    
    /**
     * Attaching the texture listener lets the bar's preview callbacks drive scanning; a null bar
     * is stored but gets no listener.
     */
    public void attachShortcutBar(ShortcutBar shortcutBar) {
        this.shortcutBar = shortcutBar;
        if (shortcutBar != null) {
            shortcutBar.setCameraTextureListener(cameraTextureListener);
        }
    }
    
    public final boolean hasCameraPermission() {
        // 0 is PackageManager.PERMISSION_GRANTED; both startScan and ON_START check this.
        return ContextCompat.checkSelfPermission(appContext, "android.permission.CAMERA") == 0;
    }
    
    public final void releaseResources() {
        // The remote release runs on the common pool, so teardown from the texture callback does
        // not wait on the binder call; the animation stops at once.
        CompletableFuture.runAsync(() -> stopRemoteScan());
        
        if (scanPopup != null) {
            scanPopup.stop();
        }
    }
    
    /**
     * Reports closeRequested to the bar and resets it, then unbinds; without a bar the flag stays
     * set until the next stop.
     */
    public void stopScanning() {
        if (shortcutBar != null) {
            shortcutBar.onScannerStopped(closeRequested);
            closeRequested = false;
        }
        disconnectScanner();
    }
    
    public final void startScan(int width, int height) {
        if (!hasCameraPermission()) {
            return;
        }
        
        // The surface handoff runs asynchronously, so the camera view and animation may appear
        // before the service has the surface.
        CompletableFuture.runAsync(() -> sendSurface(width, height));
        
        // The animator and its view both come from onPreviewViewReady; before that, only the
        // surface is sent.
        if (scanPopup != null && cameraView != null) {
            cameraView.setVisibility(View.VISIBLE);
            scanPopup.start();
        }
    }
    
    public void submitResults(Entry entry) {
        if (viewModel != null) {
            viewModel.setEntry(entry);
        }
    }
    
    /**
     * Replaces any current dialog with one that shows the title and the URL on a single ellipsized
     * line; the primary listener logs a cancel and the secondary opens the URL.
     */
    public final void showUrlDialog(String title, String url) {
        if (dialog != null) {
            dialog.dismissWithAnimation();
        }
        
        // Assigning inside the chain keeps the field on the new dialog while its content view is
        // pulled out for styling before show.
        TextView contentTextView = (dialog = new DialogOverlay(appContext)
                .setMode(defaultMode)
                .setTitleText("取消")
                .setSubtitleText("确定")
                .setMessageText(title)
                .setContentText(url)
                .setPrimaryListener(view -> QuickPanelScan.onCancelClick(url, view))
                .setSecondaryListener(view -> QuickPanelScan.this.onOpenUriClick(url, view)))
                .getContentTextView();
        
        contentTextView.setEllipsize(TextUtils.TruncateAt.END);
        contentTextView.setSingleLine();
        dialog.show();
    }
    
    /**
     * Builds a vertical container holding the app list with a small hint below it, shown in a
     * dialog whose secondary action opens or copies the scanned text.
     */
    public final void showDownloadDialog(ScanViewModel.AppChooserState state) {
        LinearLayout container = new LinearLayout(appContext);
        container.setOrientation(LinearLayout.VERTICAL);
        
        AppDownloadListView listView = new AppDownloadListView(appContext);
        container.addView(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) listView.getLayoutParams()).setMargins(0, 
                DeviceUtils.dpToPx(appContext, 20.0F), 0, 0);
        listView.setAppList(state.getApps());
        
        TextView hintView = new TextView(appContext);
        hintView.setText(state.getContent());
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        container.addView(hintView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) hintView.getLayoutParams())
                .setMargins(0, DeviceUtils.dpToPx(appContext, 10.0F), 0, 
                        DeviceUtils.dpToPx(appContext, 16.0F));
        
        // This dialog is a local and not the dialog field, so later show methods do not dismiss
        // it; the download listener below captures it.
        DialogOverlay dialog = new DialogOverlay(appContext)
                .setMode(defaultMode)
                .setTitleText("取消")
                .setSubtitleText(state.isUrl() ? "打开链接" : "复制")
                .setMessageText(state.getTitle())
                .setCustomContent(container)
                .setPrimaryListener(view -> QuickPanelScan.dismissDialog(view))
                .setSecondaryListener(view -> QuickPanelScan.this.onAppActionClick(state, view))
                .show();
        
        // Set after show, because the lambda needs the finished dialog in order to close it.
        listView.setDownloadClickListener((packageName, position) ->
                QuickPanelScan.this.onDownloadClicked(dialog, packageName, position));
    }
    
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Only the timeout message is handled; returning false lets the Handler fall through to
        // its own handleMessage.
        if (msg.what == TIMEOUT_MESSAGE) {
            timedOut = true;
            stopScanning();
        }
        return false;
    }
    
    /**
     * Falls back to a default title and action label when the message's own are empty; the
     * secondary button passes the content to onAddClick.
     */
    public final void showRecognizedDialog(ScanViewModel.Message2 message) {
        if (dialog != null) {
            dialog.dismissWithAnimation();
        }
        
        dialog = new DialogOverlay(appContext)
                .setMode(defaultMode)
                .setMessageText(TextUtils.isEmpty(message.title) ? "识别结果" : message.title)
                .setTitleText("取消")
                .setSubtitleText(TextUtils.isEmpty(message.getAction()) ? "添加" : message.getAction())
                .setContentText(message.content)
                .setPrimaryListener(view -> QuickPanelScan.dismissAddDialog(view))
                .setSecondaryListener(view -> QuickPanelScan.this.onAddClick(message, view))
                .show();
    }
    
    /**
     * Built like showRecognizedDialog, but with a copy default label and onCopyClick as the
     * action.
     */
    public final void showCopyDialog(ScanViewModel.Message2 message) {
        if (dialog != null) {
            dialog.dismissWithAnimation();
        }
        
        dialog = new DialogOverlay(appContext)
                .setMode(defaultMode)
                .setMessageText(TextUtils.isEmpty(message.title) ? "识别结果" : message.title)
                .setTitleText("取消")
                .setSubtitleText(TextUtils.isEmpty(message.getAction()) ? "复制" : message.getAction())
                .setContentText(message.content)
                .setPrimaryListener(view -> QuickPanelScan.dismissCopyDialog(view))
                .setSecondaryListener(view -> QuickPanelScan.this.onCopyClick(message, view))
                .show();
    }
    
    public void disconnectScanner() {
        unbindScanner();
    }
    
    public final void unbindScanner() {
        // Unbinding is skipped when no bind is outstanding; unbind errors are ignored.
        if (!scannerBound) {
            return;
        }
        
        scannerBound = false;
        try {
            appContext.unbindService(serviceConnection);
        } catch (Exception e) {
            // Ignored
        }
    }
    
    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        // Permission decides both whether to bind and what the shortcut bar is told; with
        // permission but the flag off, the bar is told permitted while nothing binds.
        if (event.equals(Lifecycle.Event.ON_START)) {
            if (hasCameraPermission()) {
                if (LocalConfigManager.getBoolean("preference_panel_open_scanner", false)) {
                    bindScanner();
                }
                shortcutBar.setCameraPermitted(true);
            } else {
                shortcutBar.setCameraPermitted(false);
            }
            return;
        }
        
        // Stop only unbinds; the timed-out flag and the preview surface are left as they are.
        if (event.equals(Lifecycle.Event.ON_STOP)) {
            unbindScanner();
            return;
        }
        
        if (event.equals(Lifecycle.Event.ON_DESTROY)) {
            unbindScanner();
            // With the overlay gone, later actions skip overlay.finish.
            overlay = null;
            if (handler != null) {
                // Removes pending messages with what 1, the timeout, so it cannot fire after
                // destroy.
                handler.removeMessages(1);
            }
        }
    }
}
