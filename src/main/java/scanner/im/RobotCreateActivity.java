/*
 * Screen for creating or editing a robot profile with a name, prompt, temperature and portrait.
 * onCreate reads the intent extras and either fills the form from RobotRepository or draws a text
 * avatar from the typed name. Tapping the avatar runs a chain of permission check, image picker,
 * path resolution, crop tool and bitmap load, which sets portraitBitmap and clears portraitUuid.
 * Saving validates the inputs and uploads any pending portrait to get its UUID. It then serialises
 * a RobotConfig with Gson and sends it as an update or an add, and after a 406 response it offers
 * a resubmit with the force flag set.
 */
package scanner.im;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.resources.ResourceIds;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.accessibility.talkback.databinding.ActivityRobotCreateBinding;
import com.google.gson.Gson;
import com.velsatro.activity.BaseActivity;
import com.velsatro.model.RobotConfig;
import com.velsatro.model.RobotProfile;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import app.util.PermissionUtils;
import app.util.LengthInputFilter;
import app.util.TextWatcherAdapter;
import app.util.ImageLoader;
import app.util.BitmapUtils;
import app.util.TextChecks;

import app.api.ApiClient;

import pcg.talkbackplus.TalkbackplusApplication;

import scanner.im.view.RobotTemplateDialog;

import app.exception.ApiException;

import nfc.shortcut.ImageFileUtils;

import app.service.SettingsStore;
import app.service.RobotRepository;

@Route(path = "/im/robot_create")
public class RobotCreateActivity extends BaseActivity {

    public ActivityRobotCreateBinding binding;
    /**
     * True when the intent carried robot_edit. It chooses update over add and makes the config
     * carry robotId.
     */
    public boolean editMode;
    public long robotId;
    /**
     * Server ID of the portrait. Empty or null means the current portraitBitmap, if any, still has
     * to be uploaded. A non-empty value also stops loadAvatar from redrawing the text avatar.
     */
    public String portraitUuid;
    public Bitmap portraitBitmap;
    public RobotRepository robotRepository;
    public SettingsStore settings;
    /**
     * Set once a picked image loads; from then on, name edits no longer replace the avatar.
     */
    public boolean customPortrait;

    public ActivityResultLauncher<Intent> manageStorageLauncher;
    public ActivityResultLauncher<Intent> pickImageLauncher;
    public ActivityResultLauncher<String[]> permissionLauncher;
    public ActivityResultLauncher<Intent> cropLauncher;
    public int robotType;

    public DialogOverlay overlayDialog;

    /**
     * FileProvider URI the crop tool writes to. It is cleared at start, so a crop result is only
     * read after cropPortrait has set it.
     */
    public Uri cropOutputUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityRobotCreateBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        robotRepository = new RobotRepository(this);
        settings = new SettingsStore(this);
        getToolbar().setVisibility(View.GONE);
        // Launchers are registered here because activity result launchers must be registered
        // before the activity starts. The edit-mode load runs before setupInputListeners, so
        // filling numberInput does not fire the watcher.
        registerLaunchers(this);
        initRobotInfoIfEdit();
        setupInputListeners();
        setClickListeners();
    }

    public final void initRobotInfoIfEdit() {
        cropOutputUri = null;
        if (getIntent() != null) {
            // Missing extras give id -1, create mode and type 1.
            robotId = getIntent().getLongExtra("id", -1);
            editMode = getIntent().getBooleanExtra("robot_edit", false);
            robotType = getIntent().getIntExtra("robot_type", 1);
        }
        // Edit mode fills the form from storage; create mode draws the avatar from the empty-name
        // placeholder key.
        if (editMode) {
            binding.footerText.setText(getString(ResourceIds.save_add_robot));
            loadRobotInfo();
        } else {
            binding.footerText.setText(getString(ResourceIds.save_create_robot));
            loadDefaultAvatar();
        }
    }

    public final void setupInputListeners() {
        // Hides the clear icon when the name is empty and redraws the text avatar for the new
        // name. loadAvatar skips the redraw once a portrait exists.
        binding.numberInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    binding.leftIcon.setVisibility(View.GONE);
                } else {
                    binding.leftIcon.setVisibility(View.VISIBLE);
                }
                loadAvatar(s.toString());
            }
        });
        binding.emailInput.setFilters(new InputFilter[]{new LengthInputFilter(1)});
    }

    public final void registerLaunchers(ActivityResultCaller caller) {
        // Android 11 and later use the all-files-access settings screen, while earlier versions
        // ask for read and write runtime permissions. So exactly one of manageStorageLauncher and
        // permissionLauncher is non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manageStorageLauncher = caller.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onManageStorageResult);
        } else {
            permissionLauncher = caller.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);
        }
        pickImageLauncher = caller.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPickImageResult);
        cropLauncher = caller.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // The crop tool writes into cropOutputUri instead of returning data, so the image
                // is read back from that URI.
                if (result.getResultCode() == RESULT_OK && cropOutputUri != null) {
                    loadImageFromUri(cropOutputUri);
                }
            }
        });
    }

    private void onManageStorageResult(ActivityResult result) {
        // Checks access again on the main thread once the settings screen returns, and only then
        // opens the picker. If access is still missing, nothing happens.
        TalkbackplusApplication.getInstance().postToMain(() -> {
            if (Environment.isExternalStorageManager()) {
                launchImagePicker();
            }
        });
    }

    private void onPermissionsResult(Map<String, Boolean> result) {
        // Opens the picker only if the storage permissions are now held; a refusal leaves the
        // screen as it was.
        if (PermissionUtils.hasStoragePermission(this)) {
            launchImagePicker();
        }
    }

    private void onPickImageResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            handlePickResult(result.getData());
        }
    }

    public void loadImageFromUri(Uri imageUri) {
        Bitmap bitmap = null;
        // A failed open or decode leaves the bitmap null, and the current avatar stays unchanged.
        try (InputStream in = getContentResolver().openInputStream(imageUri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            // Marking a custom portrait and clearing the UUID makes onSave upload this bitmap, and
            // it stops the text avatar from replacing it.
            customPortrait = true;
            portraitUuid = "";
            // Only the width is checked, and the result is always 360 by 360. A crop that honours
            // the 150 by 150 size stays under the limit and is kept as is.
            if (bitmap.getWidth() > 360) {
                int outputX = 360;
                int outputY = 360;
                bitmap = Bitmap.createScaledBitmap(bitmap, outputX, outputY, false);
            }
            portraitBitmap = bitmap;
            ImageLoader.getInstance().loadBitmapTransformed(portraitBitmap, binding.centerIcon);
        }
    }

    public final void setClickListeners() {
        binding.titleText.setOnClickListener(this::onBackClick);
        binding.leftIcon.setOnClickListener(this::onClearNameClick);
        binding.subtitleText.setOnClickListener(this::onPickAvatarClick);
        binding.statusText.setOnClickListener(this::onTemplateButtonClick);
        binding.rightIcon.setOnClickListener(this::onTemplateLinkClick);
        // subtitleText starts the portrait chain, statusText and rightIcon both open templates,
        // and descriptionText saves.
        binding.descriptionText.setOnClickListener(this::onSubmitClick);
    }

    public final void loadRobotInfo() {
        RobotProfile robot = robotRepository.getRobotInfo(robotId, robotType);
        if (robot != null) {
            if (!TextUtils.isEmpty(robot.getName())) {
                binding.numberInput.setText(robot.getName());
            }
            // portraitUuid is set before loadAvatar runs, so a profile that has a portrait UUID
            // never gets a text avatar drawn over it.
            portraitUuid = robot.getPortraitUUID();
            String robotIconUuid = robotRepository.getRobotIconUuid(robotId, robotType);
            if (TextUtils.isEmpty(robotIconUuid)) {
                loadAvatar(robot.getName());
            } else {
                ImageLoader.getInstance().loadUrlTransformed(robotIconUuid, binding.centerIcon);
            }

            if (!TextUtils.isEmpty(robot.getPrompt())) {
                binding.nameInput.setText(robot.getPrompt());
            }
            // Temperature is stored in tenths. 7 shows as 0.7, while 0 and 10 show as the whole
            // numbers 0 and 1 instead of 0.0 and 1.0.
            int temperature = robot.getTemperature();
            if ( temperature == 0 || temperature == 10){
                temperature /= 10;
                binding.emailInput.setText(String.valueOf(temperature));
            } else {
                float temperatureFloat= (float) temperature/ 10;
                binding.emailInput.setText(String.valueOf(temperatureFloat));
            }
        }
    }


    public final void loadDefaultAvatar() {
        loadAvatar("");
    }

    /**
     * Draws a text avatar unless a portrait UUID or a custom portrait exists. The last key is kept
     * in the view tag, so an unchanged key skips the redraw. An empty name uses a fixed
     * placeholder key.
     */
    public final void loadAvatar(String name) {
        if (!TextUtils.isEmpty(portraitUuid)) return;
        if (customPortrait) return;

        String key = TextUtils.isEmpty(name) ? "无" : name;
        String oldKey = null;
        Object tag = binding.centerIcon.getTag();
        if (tag instanceof String) {
            oldKey = tag.toString();
        }
        if (!TextUtils.isEmpty(oldKey) && key.equals(oldKey)) {
            return;
        }
        Bitmap defaultBitmap = BitmapUtils.createTruncatedTextAvatar(this, key);
        ImageLoader.getInstance().loadBitmapTransformed(defaultBitmap, binding.centerIcon);
        binding.centerIcon.setTag(key);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onClearNameClick(View view) {
        binding.numberInput.setText("");
    }

    private void onPickAvatarClick(View view) {
        requestStoragePermission();
    }

    private void onTemplateButtonClick(View view) {
        loadTemplates();
    }

    private void onTemplateLinkClick(View view) {
        loadTemplates();
    }

    private void onSubmitClick(View view) {
        onSave();
    }

    /**
     * Checks run in order, and the first failure shows a toast and stops: empty name, whitespace,
     * emoji, other special characters, then temperature. An empty temperature passes here and
     * becomes 0.7 in saveRobot. Text that is not a number becomes -1 and is rejected, as is 1.5.
     */
    public final void onSave() {
        String robotNumber = binding.numberInput.getText().toString();
        if (TextUtils.isEmpty(robotNumber)) {
            ToastUtils.showText(this, "请输入助理名称");
            return;
        }
        if (TextChecks.isEmptyOrContainsSpace(robotNumber)){
            ToastUtils.showText(this, "助理名称不能包含空格符或换行符");
            return;
        }
        if (TextChecks.containsEmoji(robotNumber)){
            ToastUtils.showText(this, "助理名称中不能出现特殊符号和emoji");
            return;
        }
        if (!TextChecks.hasNoSpecialChars(robotNumber)) {
            ToastUtils.showText(this, "助理名称中不能出现特殊符号和emoji");
            return;
        }

        String startText = binding.emailInput.getText().toString();
        if (!TextUtils.isEmpty(startText)){
            double start;
            try {
                start = Double.parseDouble(startText);
            } catch (NumberFormatException e) {
                start = -1;
            }
            if (start > 1 || start < 0){
                ToastUtils.showText(this, "温度超出0~1的范围，请重新输入");
                return;
            }
        }

        showLoading();
        // A bitmap without a UUID is a newly picked portrait. It is saved to a file named by the
        // current time and uploaded, and the returned UUID is stored before saveRobot. A later
        // onSave therefore does not upload it again.
        if (portraitBitmap != null && TextUtils.isEmpty(portraitUuid)) {
            String name = System.currentTimeMillis() + ".jpg";
            File file = ImageFileUtils.saveBitmapAsWebp(portraitBitmap, name);
            ApiClient.getInstance().uploadPortrait(file).thenAccept(response -> {
                portraitUuid = response.getData();
                saveRobot(false);
            }).exceptionally(e -> {
                hideLoading();
                ToastUtils.showText(this, "头像上传失败，请重试");
                return null;
            });
        } else {
            saveRobot(false);
        }
    }

    /**
     * forceSubmit is false when called from onSave and true only from the 406 dialog.
     */
    public final void saveRobot(boolean forceSubmit) {
        RobotConfig robotConfig = new RobotConfig();
        if (editMode) {
            robotConfig.setId((int) robotId);
        }
        String name = binding.numberInput.getText().toString().trim();
        robotConfig.setName(binding.numberInput.getText().toString().trim());
        robotConfig.setPortraitId(portraitUuid);
        robotConfig.setPrompt(binding.nameInput.getText().toString().trim());

        String text = binding.emailInput.getText().toString().trim();
        // An empty temperature defaults to 0.7, which is stored as 7. The int cast truncates, so
        // 0.35 gives 3.
        String temperatureStr = TextUtils.isEmpty(text) ? "0.7" : text;
        double temperature = Double.parseDouble(temperatureStr);
        // 温度以十分之一为单位保存
        robotConfig.setTemperature((int) (temperature * 10));

        robotConfig.setForceSubmit(forceSubmit);
        String robotJson = new Gson().toJson(robotConfig);
        if (editMode) {
            ApiClient.getInstance().updatePersonal(robotJson).thenAccept(response -> {
                // After a successful update the stored sync time is reset to 0 and the robot is
                // fetched again. The activity then returns RESULT_OK with the id.
                settings.putLong("last_sync_robot_list_time", 0L);
                robotRepository.fetchRobotWithPortrait(robotId,robotType).whenComplete((s,e)->{
                    hideLoading();
                    Intent output = new Intent();
                    output.putExtra("id", robotId);
                    setResult(RESULT_OK, output);
                    finish();
                    runOnUiThread(()->{
                        showConfigApplied();
                    });
                });
            }).whenComplete((aVoid, throwable) -> {
                hideLoading();
                if (throwable == null) {
                    return;
                }
                if (throwable.getCause() != null && throwable.getCause() instanceof ApiException) {
                    ApiException apiException = (ApiException) throwable.getCause();
                    // 406：允许强制重新提交
                    if (apiException.getStatusCode() == 406){
                        runOnUiThread(this::showStoragePermissionDialog);
                    }else {
                        runOnUiThread(this::showNetworkError);
                    }
                } else {
                    runOnUiThread(this::showNetworkErrorRetry);
                }
            });
        } else {
            ApiClient.getInstance().addPersonal(robotJson).thenAccept(response -> {
                settings.putLong("last_sync_robot_list_time", 0L);
                hideLoading();
                Intent intent = new Intent();
                // The id is parsed through a string, so numeric data such as 42.0 becomes 42.
                long id = Double.valueOf("" + response.getData()).longValue();
                intent.putExtra("id", id);
                setResult(RESULT_OK, intent);
                finish();
                runOnUiThread(()-> {showCreatedToast(name);});
            }).whenComplete((aVoid, throwable) -> {
                hideLoading();
                if (throwable == null) {
                    return;
                }
                if (throwable.getCause() != null && throwable.getCause() instanceof ApiException) {
                    ApiException apiException = (ApiException) throwable.getCause();
                    // 406：允许强制重新提交
                    if (apiException.getStatusCode() == 406){
                        runOnUiThread(this::showStoragePermissionDialog);
                    }else {
                        runOnUiThread(this::showNetworkErrorCreate);
                    }
                } else {
                        runOnUiThread(this::showNetworkErrorCreateRetry);
                    }

                });
        }
    }

    private void showConfigApplied() {
        ToastUtils.showSystemToast(this, "配置已生效");
    }

    private void showCreatedToast(String name) {
        ToastUtils.showSystemToast(this, "助理「" + name + "」创建成功");
    }

    private void showNetworkErrorCreate() {
        ToastUtils.showText(this, "网络异常请重试");
    }

    private void showNetworkErrorCreateRetry() {
        ToastUtils.showText(this, "网络异常请重试");
    }

    private void showNetworkError() {
        ToastUtils.showText(this, "网络异常请重试");
    }

    private void showNetworkErrorRetry() {
        ToastUtils.showText(this, "网络异常请重试");
    }

    /**
     * Writes the bitmap to icon.webp in the app's external shortcut_icon_tmp folder, replacing any
     * earlier copy. It then asks a crop tool to cut a 1:1, 150 by 150 image back into that same
     * file. The URI is shared through FileProvider with read and write grants and kept in
     * cropOutputUri for the crop callback.
     */
    public final void cropPortrait(Bitmap bitmap) {
        File dir = getExternalFilesDir("shortcut_icon_tmp");
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "icon.webp");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
        } catch (Exception e) {
        }

        // If writing failed and no file exists, no crop starts.
        if (file.exists()) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".providers.FileProvider", file), "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 150);
            intent.putExtra("outputY", 150);
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.WEBP.toString());
            intent.putExtra("noFaceDetection", false);
            cropOutputUri = FileProvider.getUriForFile(this, getPackageName() + ".providers.FileProvider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            cropLauncher.launch(intent);
        }
    }

    private void applyTemplatePrompt(String template) {
        binding.nameInput.setText(template);
    }

    /**
     * Fetches prompt templates. A non-empty list opens a dialog on the UI thread whose choice
     * replaces the prompt text; an empty or null list shows a toast.
     */
    public final void loadTemplates() {
        ApiClient.getInstance().fetchTemplates().thenAccept(response -> {
            if (response.getData() != null && ((List) response.getData()).size() > 0) {
                runOnUiThread(() -> {
                    RobotTemplateDialog dialog = new RobotTemplateDialog(RobotCreateActivity.this, (List) response.getData());
                    dialog.setOnTemplateSelectedListener(s -> applyTemplatePrompt(s));
                    dialog.show();
                });
            } else {
                ToastUtils.showText(RobotCreateActivity.this, "暂无可用模板");
            }
        });
    }

    /**
     * Opens the picker at once when access is already held. Otherwise it asks for access and
     * returns, and the result callbacks open the picker once access is granted.
     */
    public final void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                if (manageStorageLauncher != null) {
                    PermissionUtils.requestManageStoragePermission(this, manageStorageLauncher);
                }
                return;
            }
        } else {
            int read = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            int write = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (read != PackageManager.PERMISSION_GRANTED || write != PackageManager.PERMISSION_GRANTED) {
                if (permissionLauncher != null) {
                    permissionLauncher.launch(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    });
                }
                return;
            }
        }
        launchImagePicker();
    }

    public final void launchImagePicker() {
        if (pickImageLauncher != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            pickImageLauncher.launch(intent);
        }
    }

    @SuppressLint("Range")
    public final String queryDataColumn(Uri uri, String selection) {
        String imagePath = null;
        try (Cursor cursor = getContentResolver().query(uri, null, selection, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    imagePath = cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {

        }
        return imagePath;
    }


    /**
     * Resolves the picked URI to a file path, decodes it and passes the bitmap to cropPortrait.
     */
    public final void handlePickResult(Intent data) {
        if (data != null) {
            Uri uri = data.getData();
            String imagePath = null;
            if (DocumentsContract.isDocumentUri(this, uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // Media document IDs take the form type:number, so image:42 gives the
                    // selection _id=42 against external images.
                    String id = documentId.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    imagePath = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    try {
                        // Download IDs must be numeric to be appended to the public downloads URI.
                        // A non-numeric ID leaves the path null and falls through to the copy.
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                        imagePath = queryDataColumn(contentUri, null);
                    } catch (NumberFormatException e) {
                    }
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                imagePath = queryDataColumn(uri, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                imagePath = uri.getPath();
            }
            // When no path was found, the content is copied into app storage and that copy is
            // decoded.
            if (TextUtils.isEmpty(imagePath)) {
                imagePath = copyUriToFile(uri, this);
            }
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

            cropPortrait(bitmap);
        }
    }

    /**
     * The file is named after the provider's display name. Only the last path segment is kept, so
     * the copy stays inside getFilesDir(). The buffer is the reported available byte count, capped
     * at 1 MiB, or 1 MiB when no bytes are reported as available.
     */
    public final String copyUriToFile(Uri uri, Context context) {
        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = new File(returnCursor.getString(nameIndex)).getName();
        File file = new File(context.getFilesDir(), name);
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(file);
            int read = 0;
            int available = inputStream.available();
            int maxBufferSize = available > 0 ? Math.min(available, 1 * 1024 * 1024) : 1 * 1024 * 1024;
            byte[] buffers = new byte[maxBufferSize];

            // Copies until read returns -1. The available count only sizes the buffer; for
            // example, 200 KB available gives a 200 KB buffer.
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }

            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
        }
        return file.getPath();
    }

    /**
     * Shown after a 406 response. The secondary button closes it, and the primary button repeats
     * saveRobot with forceSubmit true.
     */
    public final void showStoragePermissionDialog(){
        overlayDialog = new DialogOverlay(this)
                .setMode(1)
                .setTitleText(getString(ResourceIds.robot_save_failed_title))
                .setSubtitleText(getString(ResourceIds.robot_save_failed_subtitle))
                .setMessageText(getString(ResourceIds.robot_save_failed_content))
                .setContentText(getString(ResourceIds.goto_storage_manager))
                .setSecondaryListener(v -> overlayDialog.dismissWithAnimation())
                .setPrimaryListener(v -> saveRobot(true))
                .show();
    }

}
