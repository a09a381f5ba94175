/*
 * Runs the camera QR scanning screen. A ScanController renders preview into the SurfaceView and
 * reports decoded codes, which go to the shared ScanViewModel; its LiveData outputs come back here
 * as dialogs, a share sheet and torch button changes. Images picked from the album are resolved to
 * a file path and fed to the same controller. onAttach must run first, since it builds the
 * controller, the activity-scoped view models and the result launchers that onCreateView and the
 * click handlers use. Camera preview starts either when the surface appears with flag 1 already
 * granted or later, when that flag arrives through PermissionViewModel.
 */
package scanner.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import res.R;

import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import util.ListUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import actions.AddressHandler;

import app.util.ActionChecker;
import app.util.DeviceUtils;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.view.MenuShortcutView;

import scanner.ScanController;
import scanner.ScanResult;
import scanner.viewmodel.PermissionViewModel;
import scanner.viewmodel.ScanViewModel;

import app.entry.DisplayCodeEntry;

import app.analytics.TrackerManager;

/**
 * As the Handler.Callback, it restarts scanning when a message with code pendingMessage arrives
 * while the fragment is at least STARTED.
 */
public class ScanQrcodeFragment extends Fragment implements ScanController.ScanListener, Handler.Callback {
    public ScannerMainActivity activity;
    public ScanController scanController;
    public PermissionViewModel permissionViewModel;
    public ActivityResultLauncher permissionLauncher;
    public DialogOverlay dialog;
    public ActivityResultLauncher pickImageLauncher;
    public ScanViewModel scanViewModel;
    public Handler handler;
    /**
     * Message code checked in handleMessage and purged from the queue in onDestroy.
     */
    public int pendingMessage=1;
    public View rootView;
    public ViewGroup previewContainer;
    public SurfaceView surfaceView;
    public ConstraintLayout containerLayout;
    public MenuShortcutView shortcutView;
    public ConstraintLayout torchLayout;
    public ImageView torchOnIcon;
    public ImageView torchOffIcon;
    /**
     * Light-sensor verdict (true when the scene reads dark), kept apart from the actual torch
     * state held in the view model; updateTorchUi combines both to decide button visibility.
     */
    public boolean torchOn;
    public TextView torchText;
    public ImageView albumIcon;
    public AnimatorController thumbnailLoader;
    public SensorEventListener sensorListener;
    public SensorManager sensorManager;
    public PopupMenu shareSheet;
    public long lastBackTime =  0;

    /**
     * These static accessors let ScanChoiceListener and the anonymous callbacks reach the
     * fragment's view models and torch logic.
     */
    public static PermissionViewModel getPermissionViewModel(ScanQrcodeFragment fragment) {
        return fragment.permissionViewModel;
    }

    public static ScanViewModel getScanViewModel(ScanQrcodeFragment fragment) {
        return fragment.scanViewModel;
    }

    public static void setTorchFromSensor(ScanQrcodeFragment fragment, boolean isDark) {
        fragment.applyTorchState(isDark);
    }

    private boolean onIdlePreviewRestart(){
        // The preview is started here only when surfaceCreated could not start it (no camera
        // permission yet), so a running preview is not reopened.
        Surface surface = surfaceView == null ? null : surfaceView.getHolder().getSurface();
        if (scanController.imageReader == null && surface != null && surface.isValid()) {
            scanController.startPreview(surface, 1920, 1080);
        }
        scanController.startScanning();
        // Returning false removes this idle handler after its single run, so each qualifying flag
        // change schedules one restart.
        return false;
    }

    /**
     * Only the lowest bit of the granted flags is tested: 3 & 1 = 1 schedules a restart, while 2 &
     * 1 = 0 does nothing. The restart is queued as an idle handler on the main looper, so it runs
     * once the queue has no pending messages.
     */
    private void onCameraStateChanged(Integer state){
        if ((state&1) > 0) {
            handler.getLooper().getQueue().addIdleHandler(this::onIdlePreviewRestart);
        }
    }

    /**
     * Result of the pre-Android 11 runtime request; only the write grant is consulted before
     * opening the picker.
     */
    private void onPermissionResult(Map<String, Boolean> grants) {
        if (grants.get(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pickImage();
        }
    }

    /**
     * The settings screen returns no grant data, so the all-files permission is re-checked
     * directly and the result code is ignored.
     */
    private void onManageStorageResult(ActivityResult res) {
        if (Environment.isExternalStorageManager()) {
            pickImage();
        }
    }

    /**
     * Builds the controller only once per fragment instance and binds this fragment as its scan
     * listener. Both view models are scoped to the host activity, so they are shared with anything
     * else in that activity asking for the same classes.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ScannerMainActivity) {
            activity = (ScannerMainActivity) context;
        }
        if (scanController == null) {
            scanController = new ScanController(context);
            scanController.setScanListener(this);
            scanController.prepare();
        }

        permissionViewModel = new ViewModelProvider(activity).get(PermissionViewModel.class);

        scanViewModel = new ViewModelProvider(activity).get(ScanViewModel.class);
        scanViewModel.setHost(activity);
        // These observers use the fragment's own lifecycle rather than the view's, so they live
        // until the fragment is destroyed; LiveData delivers to them only while it is at least
        // STARTED, after the view exists.
        scanViewModel.getUrlPrompt().observe(this, this::handleUrlResult);
        scanViewModel.getMessage().observe(this, this::handleTextResult);
        scanViewModel.getAppChooser().observe(this, this::handleAppListResult);
        scanViewModel.getSnapshotMessage().observe(this, this::handleAddResult);
        scanViewModel.getLightState().observe(this, this::updateTorchUi);
        // Changes to the granted flags drive the deferred preview start in onCameraStateChanged.
        permissionViewModel.getGrantedFlagsLive().observe(this, this::onCameraStateChanged);

        shareSheet = new PopupMenu(context);

        // Android 11 and later grant storage through the all-files settings screen, so the
        // launcher starts an activity there; older versions request the two storage permissions.
        // openAlbum launches with an Intent or a String array to match. Launchers must be
        // registered before the fragment is created, which onAttach satisfies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onManageStorageResult);
        else
            permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);

        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAlbumResult);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main-looper handler: it delivers pendingMessage to handleMessage, and its queue also
        // hosts the one-shot idle handlers used for preview restart and pause.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_scan_qrcode, container, false);
        previewContainer = rootView.findViewById(R.id.container);

        surfaceView = rootView.findViewById(R.id.surface_view);

        // scanViewModel was set in onAttach; this hands it the float container from the inflated
        // layout.
        if (scanViewModel != null) {
            ViewGroup floatContainer = rootView.findViewById(R.id.float_container);
            scanViewModel.setContainer(floatContainer);
        }

        containerLayout = rootView.findViewById(R.id.bottom_buttons_container);

        shortcutView = rootView.findViewById(R.id.bottom_buttons);

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(RecyclerView.HORIZONTAL);
        shortcutView.setLayoutManager(manager);

        torchLayout = rootView.findViewById(R.id.torch_icon_layout);
        torchLayout.setOnClickListener(this::onTorchClick);

        torchOffIcon = rootView.findViewById(R.id.torch_icon_off);
        torchOnIcon = rootView.findViewById(R.id.torch_icon_on);
        torchText = rootView.findViewById(R.id.torch_text);

        albumIcon = rootView.findViewById(R.id.album_icon);
        // The album thumbnail animation is started in onResume and stopped in the idle pause
        // handler.
        thumbnailLoader = new AnimatorController(activity);
        thumbnailLoader.loadAnimator(albumIcon, R.drawable.album_thumbnail);

        // The activity's action button opens the album through this fragment.
        activity.setActionClickListener(this::onAlbumClick);
        // This observer is bound to the view lifecycle, so it is removed when the view is
        // destroyed.
        scanViewModel.getPreferenceChoice().observe(getViewLifecycleOwner(), this::handleShareState);

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // Preview starts here only when flag 1 is already granted; otherwise
                // onCameraStateChanged starts it once the flag arrives. 1920x1080 is the requested
                // size, and the size in use comes back through onPreviewSize.
                if(scanController != null && getPermissionViewModel(ScanQrcodeFragment.this).hasFlag(1)) {
                    scanController.startPreview(holder.getSurface(), 1920, 1080);
                    scanController.startScanning();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Scanning stops because the surface it draws to is gone; surfaceCreated starts it
                // again when a new surface appears.
                if(scanController != null) {
                    scanController.stopScanning();
                }
            }
        });

        return rootView;
    }

    /**
     * Scales the preview to cover the whole screen without distortion, cropping the overflow.
     * Preview sizes are landscape, so screen width is divided by preview height and screen height
     * by preview width, and the larger scale wins. Example: a 1080x2400 screen and a 1920x1080
     * preview give widthScale 1.0 and heightScale 1.25, so the else branch sets width 1080*1.25 =
     * 1350 and leftMargin -135, centring the 270 extra pixels.
     */
    public void adjustPreviewSize(SurfaceView previewView, int previewWidth, int previewHeight) {
        try {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewView.getLayoutParams();
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point screenSize = new Point();
                display.getRealSize(screenSize);
                float screenWidth = screenSize.x;
                float screenHeight = screenSize.y;

                float widthScale = screenWidth / previewHeight;
                float heightScale = screenHeight / previewWidth;

                if (widthScale > heightScale) {

                    layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = (int) (previewWidth * widthScale);

                    // Only a negative margin is applied, shifting the oversized view up by half
                    // its overflow; a size that already fits leaves the margin as it was.
                    int topMargin = (int) -((layoutParams.height - screenHeight) / 2.0f);
                    if (topMargin < 0) {
                        layoutParams.topMargin = topMargin;
                    }

                } else {
                    layoutParams.width = (int) (previewHeight * heightScale);
                    layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    int leftMargin = (int) -((layoutParams.width - screenWidth) / 2.0f);
                    if (leftMargin < 0) {
                        layoutParams.leftMargin = leftMargin;
                    }
                }
                // The new params are posted to the view's queue so the change is applied on the UI
                // thread.
                previewView.post(() -> previewView.setLayoutParams(layoutParams));
            }
        }
        catch (Exception ignored){

        }
    }

    /**
     * Only flips the view model's light state; the icons and text change when getLightState
     * reports back to updateTorchUi.
     */
    private void onTorchClick(View v){
        if (scanViewModel != null) {
            scanViewModel.toggleLight();
        }
    }

    /**
     * Both branches first make sure storage access exists. Without it they launch the permission
     * flow, whose result handler calls pickImage; with it they log the album click, store
     * page_source as scan in default preferences and pick at once.
     */
    public final void openAlbum(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if(!Environment.isExternalStorageManager()){
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + activity.getPackageName());
                intent.setData(uri);
                permissionLauncher.launch(intent);
            } else{
                Map<String, Object> params = new HashMap<String, Object>();
                TrackerManager.trackUiEvent("ScanTracker", "1003", "scan", "click", "picture", params);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("page_source", "scan");
                editor.apply();
                pickImage();
            }
        }
        else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
            } else {
                Map<String, Object> params = new HashMap<String, Object>();
                TrackerManager.trackUiEvent("ScanTracker", "1003", "scan", "click", "picture", params);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("page_source", "scan");
                editor.apply();
                pickImage();
            }
        }
    }

    /**
     * Sets album_tag before leaving for the picker; onAlbumResult removes it only when the picker
     * returns RESULT_OK. The current scan session is told the screen was left by album.
     */
    public final void pickImage(){
        if(activity == null) return;

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        final SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putBoolean("album_tag", true);
        editor.apply();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");

        if(this.getMainNavigator() != null) {
            this.getMainNavigator().setLeaveBy("album");
        }
        pickImageLauncher.launch(intent);
    }

    public DisplayCodeEntry getMainNavigator() {
        if (this.activity != null) {
            return this.activity.currentScanSession();
        }
        return null;
    }

    /**
     * Returns the DATA column of the first matching row, or null when there is no cursor, no row,
     * or any exception, including a missing column. The cursor is closed by try-with-resources.
     */
    public final String queryFilePath(Uri uri, String selection) {
        try (Cursor cursor = activity.getContentResolver().query(uri, null, selection, null, null)) {
            String filePath = null;
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            return filePath;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Logs how long the user was away, in seconds, from back_time in default preferences (0 when
     * absent) to now; for example, back_time 10000 and now 12500 ms give 2.5. It then resolves the
     * picked URI to a file path, decodes it and scans it once.
     */
    public final void onAlbumResult(ActivityResult result){
        if(result.getResultCode() != Activity.RESULT_OK){
            return;
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        final SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        String appName = defaultSharedPreferences.getString("appName", "Scanner");
        long end_time = Calendar.getInstance().getTimeInMillis();
        long start_time = 0;
        start_time = defaultSharedPreferences.getLong("back_time", start_time);
        double duration = (end_time - start_time) / 1000.0;
        Map<String, Object> cPara = new HashMap<>();
        cPara.put("start_time", start_time);
        cPara.put("end_time", end_time);

        TrackerManager.trackUiEvent(appName+ "-lifecycleTracker", "1000", "ALBUM", "duration", String.valueOf(duration), cPara);

        // album_tag is cleared only on this successful path; a cancelled pick returns above and
        // leaves it set.
        editor.remove("album_tag");
        editor.apply();

        Bitmap bitmap = null;
        Intent intent = result.getData();
        if(intent == null)return;
        Uri uri = intent.getData();
        String path = null;
        // Document URIs carry ids such as "type:number". The media provider needs the number after
        // the colon as the _ID. The downloads provider takes the whole id as a long; a
        // non-numeric id falls back to querying the document URI itself.
        if(DocumentsContract.isDocumentUri(activity, uri)){
            String docId = DocumentsContract.getDocumentId(uri);
            if("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // For docId image:42 the selection becomes _id=42.
                String selection = MediaStore.Images.Media._ID + "=" + docId.split(":")[1];
                path = queryFilePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if("com.android.providers.downloads.documents".equals(uri.getAuthority())){
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    path = queryFilePath(contentUri, null);
                } catch (NumberFormatException e) {
                    path = queryFilePath(uri, null);
                }
            }
        }else if("content".equalsIgnoreCase(uri.getScheme())){
            path = queryFilePath(uri, null);
        }else if("file".equalsIgnoreCase(uri.getScheme())){
            path = uri.getPath();
        }

        // A null path covers document URIs from any other provider, unrecognised schemes and
        // failed lookups, and shows an invalid-image toast.
        if(path == null){
            ToastUtils.showText(activity, "无效的图片");

        }else{
            bitmap = BitmapFactory.decodeFile(path);
            // The decoded bitmap goes to the controller for a one-shot scan; a false result shows
            // a no-QR-code toast.
            boolean res = scanController.scanFrame(bitmap, 0, true);
            if(!res){
                ToastUtils.showText(activity, "未识别到二维码");
            }
        }
    }

    private void onAlbumClick(View v){
        openAlbum();
    }

    /**
     * Runs once when the main looper goes idle after onPause. Setting the light state to false
     * lets the observer reset the torch UI; then the thumbnail animation stops and the light
     * sensor listener is removed.
     */
    private boolean onIdlePause(){
        scanViewModel.getLightState().setValue(false);
        if(thumbnailLoader != null) {
            thumbnailLoader.stop();
        }

        unregisterSensor();
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detection is disabled right away, while the remaining cleanup waits for the idle
        // handler.
        handler.getLooper().getQueue().addIdleHandler(this::onIdlePause);
        if(scanController != null) {
            scanController.setDetectEnabled(false);
        }
    }

    /**
     * Called on every resume, it creates a fresh listener each time; the previous one is
     * unregistered by onIdlePause. Light readings are in lux, and anything under 100 counts as
     * dark: 40 lux marks dark, 250 lux marks bright.
     */
    public final void registerSensor() {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.values[0] < 100) {
                    setTorchFromSensor(ScanQrcodeFragment.this, true);
                } else {
                    setTorchFromSensor(ScanQrcodeFragment.this, false);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
        sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Acts only when the sensor verdict changes, so repeated readings on the same side of the
     * threshold cause no UI work. It re-renders with the current light state, treating a missing
     * value as off.
     */
    public final void applyTorchState(boolean isTorchOn) {
        if (torchOn != isTorchOn) {
            torchOn = isTorchOn;
            updateTorchUi(scanViewModel.getLightState() != null && scanViewModel.getLightState().getValue() != null && scanViewModel.getLightState().getValue());
        }
    }

    /**
     * Ignored unless the fragment is at least STARTED, so a late message cannot start scanning in
     * the background. Returning false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        if (message.what == pendingMessage && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            if (scanController != null) {
                scanController.startScanning();
            }
        }
        return false;
    }

        /**
         * Does nothing until registerSensor has created both the manager and the listener.
         */
        public final void unregisterSensor() {
        if (sensorManager != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Resumes the thumbnail animation, detection and the light sensor. A qrcode extra on the
     * launching intent is then treated as if it had been scanned and reaches the view model as a
     * single ScanResult.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (thumbnailLoader != null) {
            thumbnailLoader.start();
        }
        if(scanController != null){
            scanController.setDetectEnabled(true);
        }
        registerSensor();
        Intent intent = activity.getIntent();
        if (intent != null) {
            String qrcode = intent.getStringExtra("qrcode");
            if (!TextUtils.isEmpty(qrcode)) {
                // Avoid repeated deliveries
                intent.putExtra("qrcode", "");
                ScanResult result = new ScanResult();
                result.setContent(qrcode);
                scanViewModel.onScanResults(ListUtils.listOf(new ScanResult[]{result}));
            }
        }
        TalkbackplusApplication.getInstance().setSuspended(false);
    }

    @Override
    public void onDestroy() {
        // Removes queued pendingMessage messages so none reaches handleMessage after the fragment
        // is gone.
        super.onDestroy();
        if (this.handler != null) {
            this.handler.removeMessages(pendingMessage);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(scanController != null){
            scanController.shutdown();
        }
    }

    /**
     * Skipped while a DialogOverlay is showing for the activity, so a result on screen is not
     * replaced.
     */
    @Override
    public void onCircleDetected(Bitmap bitmap, String qrcode) {
        if(DialogOverlay.hasDialogFor(activity)) return;
        scanViewModel.handleBitmapScan(bitmap, qrcode);
    }

    /**
     * Receives the preview size reported by the controller and resizes the surface to cover the
     * screen.
     */
    @Override
    public void onPreviewSize(Size size) {
        adjustPreviewSize(surfaceView, size.getWidth(), size.getHeight());
    }

    @Override
    public void onCameraError(int msg) {

    }

    /**
     * Results are dropped while a dialog or the share sheet is showing, so the choice the user is
     * making is not overwritten.
     */
    @Override
    public void onScanResults(List<ScanResult> list) {
        if(DialogOverlay.hasDialogFor(activity)) return;
        if (shareSheet != null && shareSheet.isShowing()) return;
        scanViewModel.onScanResults(list);
    }

    /**
     * isTorchOn is the view model's light state, and the controller is paused while it is true.
     * The button shows when the scene reads dark or the torch is on, so it can still be switched
     * off in bright light; otherwise it turns INVISIBLE and keeps its layout space. The label
     * switches between tap-to-turn-off and tap-to-light.
     */
    public final void updateTorchUi(boolean isTorchOn){
        torchOnIcon.setVisibility(isTorchOn ? View.VISIBLE : View.GONE);
        torchOffIcon.setVisibility(isTorchOn ? View.GONE : View.VISIBLE);
        String text = isTorchOn ? "轻触关闭" : "轻触点亮";
        torchText.setText(text);
        scanController.setPaused(isTorchOn);
        torchLayout.setVisibility(torchOn || isTorchOn ? View.VISIBLE : View.INVISIBLE);
    }

    private void handleUrlResult(ScanViewModel.UrlPrompt data) {
        if (data == null) return;
        showUrlDialog(data.title, data.url);
    }

    /**
     * Replaces any dialog stored in the dialog field. The primary button cancels and the secondary
     * confirms. The activity is captured now so the static click handler needs no fragment
     * reference. The URL shows on one line, ellipsized at the end.
     */
    public final void showUrlDialog(String title, String url) {
        if(dialog != null) dialog.dismissWithAnimation();
        Activity currentActivity = activity;
        dialog = new DialogOverlay(activity)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("确定")
                .setMessageText(title)
                .setContentText(url)
                .setPrimaryListener(v -> onUrlCancelClick(url, v))
                .setSecondaryListener(v -> onUrlOpenClick(currentActivity, url, v));
        TextView tv = dialog.getContentTextView();
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setSingleLine();
        dialog.show();
    }

    /**
     * Static click handlers receive the DialogOverlay itself as the view, hence the cast.
     * Cancelling logs a fail event with open_by cancel.
     */
    public static void onUrlCancelClick(String url, View v){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("open_by", "cancel");
        params.put("rule_id", "");
        params.put("preference_name", "url跳转");
        params.put("src", url);
        TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "fail", params);
        DialogOverlay dialog = (DialogOverlay) v;
        dialog.dismissWithAnimation();
    }

    /**
     * Logs success and opens the URL with ACTION_VIEW; the dialog is dismissed even when no
     * activity is available.
     */
    public static void onUrlOpenClick(Activity app, String url, View v){
        if(app != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("open_by", "system_uri");
            params.put("rule_id", "");
            params.put("preference_name", "url跳转");
            params.put("src", url);
            TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "success", params);
            Uri uri = Uri.parse(url);
            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, uri);
            app.startActivity(fallbackIntent);
        }
        DialogOverlay dialog = (DialogOverlay) v;
        dialog.dismissWithAnimation();
    }

    private void handleTextResult(ScanViewModel.Message2 data){
        if(data == null) return;
        showCopyDialog(data);
    }

    /**
     * Falls back to a default title and a copy label when the message leaves them empty, and
     * copies on confirm.
     */
    public final void showCopyDialog(ScanViewModel.Message2 data){
        if(dialog != null) dialog.dismissWithAnimation();
        Activity currentActivity = activity;
        dialog = new DialogOverlay(activity)
                .setMode(1)
                .setMessageText(TextUtils.isEmpty(data.title) ? "识别结果" : data.title)
                .setTitleText("取消")
                .setSubtitleText(TextUtils.isEmpty(data.getAction()) ? "复制" : data.getAction())
                .setContentText(data.content)
                .setPrimaryListener(ScanQrcodeFragment::onCopyCancelClick)
                .setSecondaryListener(v -> onCopyConfirmClick(currentActivity, data, v));
        dialog.show();
    }

    public static void onCopyCancelClick(View v){
        DialogOverlay dialog = (DialogOverlay) v;
        dialog.dismissWithAnimation();
    }

    /**
     * Puts the content on the clipboard as plain text labelled text, then confirms with a toast.
     */
    public static void onCopyConfirmClick(Activity activity, ScanViewModel.Message2 data, View v){
        if(activity != null) {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("text", data.content);
            clipboardManager.setPrimaryClip(clipData);
            ToastUtils.showText(activity, "复制成功");
        }

        DialogOverlay dialog = (DialogOverlay) v;
        dialog.dismissWithAnimation();
    }

    private void handleAppListResult(ScanViewModel.AppChooserState data) {
        if (data == null) return;
        showAppListDialog(data);
    }

    /**
     * Builds custom content: the app list with a 20dp top margin, then the content text at 12sp
     * with 10dp above and 16dp below. Unlike the other dialogs it is not kept in the dialog field,
     * so a later dialog does not dismiss it.
     */
    public final void showAppListDialog(ScanViewModel.AppChooserState data) {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        AppDownloadListView appDownloadListView = new AppDownloadListView(activity);
        linearLayout.addView(appDownloadListView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) appDownloadListView.getLayoutParams();
        layoutParams.setMargins(0, DeviceUtils.dpToPx(activity, 20), 0, 0);
        appDownloadListView.setAppList(data.getApps());
        TextView tv = new TextView(activity);
        tv.setText(data.getContent());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        linearLayout.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) tv.getLayoutParams();
        layoutParams1.setMargins(0, DeviceUtils.dpToPx(activity, 10), 0, DeviceUtils.dpToPx(activity, 16));

        DialogOverlay dialogOverlay = new DialogOverlay(activity)
                .setMode(1)
                .setTitleText("取消").setSubtitleText(data.isUrl() ? "打开链接" : "复制")
                .setMessageText(data.getTitle())
                .setCustomContent(linearLayout)
                .setPrimaryListener(ScanQrcodeFragment::dismissDialogClick)
                .setSecondaryListener(v -> {
                    onAppActionClick(data, v);
                })
                .show();
        // Set after show so the lambda can capture the built overlay; tapping a download opens the
        // app download and closes the dialog.
        appDownloadListView.setDownloadClickListener((packageName, position) -> {
            onAppDownloadClick(dialogOverlay, packageName, position);
        });
    }

    public static void dismissDialogClick(View view) {
        DialogOverlay dialog = (DialogOverlay) view;
        dialog.dismissWithAnimation();
    }

    /**
     * URL content opens with ACTION_VIEW; anything else is copied to the clipboard. Nothing
     * happens, not even dismissal, when the activity is gone.
     */
    private void onAppActionClick(ScanViewModel.AppChooserState data, View view) {
        if (activity == null) {
            return;
        }

        if (data.isUrl()) {
            // 打开链接
            if(activity != null) {
                Uri uri = Uri.parse(data.getContent());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        } else {
            // 复制
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("text", data.getContent());
            clipboardManager.setPrimaryClip(clipData);
            ToastUtils.showText(activity, "复制成功");
        }

        DialogOverlay dialog = (DialogOverlay) view;
        dialog.dismissWithAnimation();
    }

    private void onAppDownloadClick(DialogOverlay dialog, String packageName, int position) {
        ActionChecker.openAppDownload(activity, packageName);
        dialog.dismissWithAnimation();
    }

    private void handleAddResult(ScanViewModel.Message2 data) {
        if (data == null) return;
        showAddDialog(data);
    }

    /**
     * Same pattern as the copy dialog, with add as the default action label.
     */
    public final void showAddDialog(ScanViewModel.Message2 data) {
        if(dialog != null) dialog.dismissWithAnimation();
        Activity currentActivity = activity;
        dialog = new DialogOverlay(activity)
                .setMode(1)
                .setMessageText(TextUtils.isEmpty(data.title) ? "识别结果" : data.title)
                .setTitleText("取消")
                .setSubtitleText(TextUtils.isEmpty(data.getAction()) ? "添加" : data.getAction())
                .setContentText(data.content)
                .setPrimaryListener(ScanQrcodeFragment::onAddCancelClick)
                .setSecondaryListener(v -> onAddConfirmClick(currentActivity, data, v));
        dialog.show();
    }

    public static void onAddCancelClick(View v){
        DialogOverlay dialog = (DialogOverlay) v;
        dialog.dismissWithAnimation();
    }

    /**
     * The captured activity is only checked for null; the content goes to AddressHandler with the
     * fragment's current host activity.
     */
    private void onAddConfirmClick(Activity activity, ScanViewModel.Message2 data, View v) {
        if (activity != null) {
            AddressHandler.handleAddress(data.content, getActivity());
        }

        DialogOverlay dialog = (DialogOverlay) v;
        dialog.dismissWithAnimation();
    }

    /**
     * A visible choice gets a new ScanChoiceListener bound to that choice, so the sheet's select
     * and confirm events report which result they answer. Hiding clears the listener before
     * dismissing, so the sheet keeps no link to the old choice.
     */
    private void handleShareState(ScanViewModel.PreferenceChoice data) {
        if (data == null) return;
        if (data.isVisible()) {
            shareSheet.setListener(new ScanChoiceListener(this, data));
            shareSheet.setData(data.getRawData(), data.getPreferences());
            shareSheet.show(rootView);
        } else {
            shareSheet.setListener(null);
            shareSheet.dismiss();
        }
    }
}
