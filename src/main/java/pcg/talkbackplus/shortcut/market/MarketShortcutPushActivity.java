/*
 * Lets the user publish a recorded shortcut to the market as a new process, or update one already
 * published, from a form with name, description, keywords, visibility and icon. onCreate resolves
 * the local CustomShortcut and processId, then either fetches the market record to prefill the
 * form or binds listeners at once. publishShortcut validates the name and branches on processId:
 * zero posts a new publish, nonzero runs updateShortcut. Both paths build one multipart map from
 * putShortcutJson, putShortcutFile, putIcon and putBasicFields. Both end by handing the process id
 * back to the caller through setResult and finish.
 */
package pcg.talkbackplus.shortcut.market;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.resources.ColorRes;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.accessibility.talkback.databinding.MarketShortcutPushLayoutBinding;
import com.google.gson.Gson;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.model.DeviceReport;
import com.velsatro.model.RpaTemplate;
import com.velsatro.rpa.model.MixShortcutConfig;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import app.util.RomInfo;
import app.util.TextWatcherAdapter;
import app.util.DeviceUtils;
import app.util.ImageLoader2;
import app.util.BitmapUtils;
import app.util.TextChecks;

import market.MarketShortcutListAdapter;

import app.api.ApiClient;

import app.exception.ApiException;

import okhttp3.Response;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.setting.shortcut.ShortcutSimpleEditor;
import pcg.talkbackplus.shortcut.ShortcutUtils;

import app.accessibility3.GestureHelper;

import nfc.shortcut.ImageFileUtils;

import scanner.ui.MyselfPicAddActivity;

import app.service.ShortcutManager3;

@Route(path = "/market/shortcutPush")
public class MarketShortcutPushActivity extends BaseActivity {

    public MarketShortcutPushLayoutBinding binding;
    /**
     * Which view a picked image goes to: MODE_ICON fills the publish icon, MODE_PIC the content
     * picture. Each of the two click listeners sets it before the picker opens.
     */
    public int pickTarget = 0;
    public String logTag = "PushActivity";
    public CustomShortcut shortcut;
    public ShortcutManager3 shortcutStore;
    public long shortcutId;
    public ArrayList<File> imageFiles = new ArrayList<>();
    public RpaTemplate marketItem;
    /**
     * Market process id of this shortcut. A value of 0 means it has not been published, which
     * makes publishShortcut create a record rather than update one.
     */
    public long processId;

    /**
     * Flags raised by the text watchers and the picker callback. Edits made before bindListeners
     * attaches the watchers are not recorded, but the alias that bindListeners sets afterwards
     * does raise nameChanged and infoChanged.
     */
    public boolean infoChanged = false;
    public boolean nameChanged = false;
    public boolean iconChanged = false;
    public boolean backgroundChanged = false;
    public ShortcutSimpleEditor shortcutEditor;
    /**
     * Holds one future per update request, each completed when its request finishes;
     * updateShortcut waits on all of them before finishing. Entries are not removed here, so a
     * later update also waits on earlier futures, which are already complete.
     */
    public List<CompletableFuture<Boolean>> pendingUpdates = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shortcutStore = new ShortcutManager3(this);
        // An "id" extra selects a local shortcut directly, and its process_id decides between
        // publish and update. Without it, the "process_id" extra is used and the local copy is
        // looked up by market id, falling back to a blank CustomShortcut when none exists.
        shortcutId = getIntent().getLongExtra("id", 0L);
        if (shortcutId != 0L) {
            shortcut = shortcutStore.getCustomShortcut(shortcutId);
            processId = shortcut.process_id;
        } else {
            processId = getIntent().getLongExtra("process_id", 0L);
            shortcut = shortcutStore.getCustomShortcutByMarket(processId);
            if(shortcut == null) {
                shortcut = new CustomShortcut();
            }
        }
        binding = MarketShortcutPushLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getToolbar().setBackgroundColor(Color.WHITE);
        setTitle("流程发布");
        binding.nameInput.setShowClear(true);
        shortcutEditor = new ShortcutSimpleEditor(this)
                .registerLaunchers(this)
                .setCallback(new ShortcutSimpleEditor.EditorCallback() {
                    @Override
                    public void onIconPicked(Bitmap bitmap) {
                        if (bitmap != null) {
                            if (pickTarget == MyselfPicAddActivity.MODE_ICON) {
                                binding.iconPush.setImageBitmap(bitmap);
                                // The icon is stored on the shortcut as a Base64 WebP string at
                                // quality 100. The same bitmap stays in iconPush, which putIcon
                                // later saves as the upload file.
                                shortcut.icon = BitmapUtils.encodeWebpBase64(bitmap, 100);
                                iconChanged = true;
                            } else if (pickTarget == MyselfPicAddActivity.MODE_PIC) {
                                binding.iconSecond.setVisibility(View.GONE);
                                binding.iconFirst.setImageBitmap(bitmap);
                                binding.layoutContent.setBackgroundResource(ColorRes.color9);
                                // Each content picture pick saves another temporary WebP file and
                                // appends it to imageFiles, so repeated picks add more entries.
                                imageFiles.add(ImageFileUtils.saveBitmapAsWebp(((BitmapDrawable) binding.iconFirst.getDrawable()).getBitmap(), "image_temp"));
                                backgroundChanged = true;
                            }
                        }
                    }

                    @Override
                    public void onEditFinished() {
                    }

                });
        // an existing market process is loaded first; its listeners are bound afterwards
        if (processId != 0L) {
            loadShortcutDetails();
        } else {
            bindListeners();
        }
    }

    /**
     * Fetches the market record for processId. Listeners are bound on the main thread from
     * onDetailsLoaded whether or not the fetch succeeded.
     */
    public final void loadShortcutDetails() {
        ApiClient.getInstance().fetchRequestInfo(processId)
                .thenAccept(r -> {
                    onDetailsReceived(r);
                })
                .whenComplete((unused, throwable) -> {
                    onDetailsLoaded(unused, throwable);
                });
    }

    /**
     * Defers populateForm through postToMain, so the view updates run there rather than on the
     * thread that completes the future.
     */
    private void onDetailsReceived(RpaTemplate r) {
        TalkbackplusApplication.getInstance().postToMain(() -> {
            populateForm(r);
        });
    }

    private void onDetailsLoaded(Void unused, Throwable throwable) {
        TalkbackplusApplication.getInstance().postToMain(() -> {
            bindListeners();
        });
    }

    private void populateForm(RpaTemplate r) {
        // A null record, or one with id 0, leaves the form blank and marketItem null, so
        // putShortcutJson cannot fall back to its step count.
        if (r == null) return;
        if (r.getId() != 0L) {
            marketItem = r;
            binding.nameInput.setText(r.getName());
            binding.inputFirst.setText(r.getDescription());
            binding.inputThird.setText(r.key_word);
            // The checkbox is ticked for publicType 0, matching putBasicFields, which sends 0 when
            // it is checked and 1 otherwise.
            binding.checkAll.setChecked(r.getPublicType() == 0);
            MarketShortcutListAdapter.loadProcessIcon(binding.iconPush, r);
            setTitle("流程更新发布");
            binding.textTitle.setText("信息更新后会立即同步至市场，请谨慎修改。已收藏用户不受影响。");
        }
    }

    public final void bindListeners() {
        binding.nameInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Every name change reloads the preview icon from the typed text and marks both
                // the name and the info as changed.
                MyselfPicAddActivity.loadIconInto(MarketShortcutPushActivity.this, binding.iconPush, editable.toString());
                nameChanged = true;
                infoChanged = true;
            }

        });
        binding.inputFirst.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                infoChanged = true;
            }
        });
        binding.inputThird.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                infoChanged = true;
            }
        });
        binding.labelPush.setOnClickListener(view -> {
            pickTarget = MyselfPicAddActivity.MODE_ICON;
            shortcutEditor.pickMode = pickTarget;
            shortcutEditor.showPicker();
        });
        binding.layoutContent.setOnClickListener(view -> {
            pickTarget = MyselfPicAddActivity.MODE_PIC;
            shortcutEditor.pickMode = pickTarget;
            shortcutEditor.showPicker();
        });
        binding.textSecondNote.setOnClickListener(view -> {
            publishShortcut();
        });

        // The alias is set after the name watcher is attached, so it fires the watcher. The icon
        // chosen next then replaces the preview: the stored variates string is loaded as a URL
        // when non-empty, otherwise a letter avatar is built from the alias.
        if (!TextUtils.isEmpty(shortcut.alias)) {
            binding.nameInput.setText(shortcut.alias);
            String rpaIcon = shortcutStore.getVariatesJson(shortcut.id);
            if(TextUtils.isEmpty(rpaIcon)) {
                ImageLoader2.getInstance().loadBitmapTransformed(BitmapUtils.createLetterAvatar(this, shortcut.alias), binding.iconPush);
            } else {
                ImageLoader2.getInstance().loadUrlTransformed(rpaIcon, binding.iconPush);
            }
        }
    }

    public final void publishShortcut() {
        // Checks run in order and stop at the first failure: empty name, then the space check,
        // then the emoji check, each with its own toast.
        if (TextUtils.isEmpty(binding.nameInput.getText().toString())) {
            ToastUtils.showText(this, "请输入名称");
            return;
        } else if (TextChecks.isEmptyOrContainsSpace(binding.nameInput.getText().toString())) {
            ToastUtils.showText(this, "发布流程名称不能包含空格符或换行符");
            return;
        } else if (TextChecks.containsEmoji(binding.nameInput.getText().toString())) {
            ToastUtils.showText(this, "发布流程名称中不能包含表情符");
            return;
        }
        // On both paths the response or completion handlers hide this loading indicator again.
        showLoading();
        if(processId != 0L) {
            updateShortcut();
        } else {
            // Every part goes into one map. putShortcutFile adds nothing when the shortcut has no
            // local id, and putIcon adds nothing when the preview has no drawable.
            Map<String, Object> params = new HashMap<>();
            putShortcutJson(params);
            putShortcutFile(params);
            putIcon(params);
            putBasicFields(params);
            ApiClient.getInstance().postMultipart("/market/publish", params, null)
                    .thenAccept(response -> {
                        handlePublishResponse(response);
                    }).whenComplete((unused, throwable) -> {
                        onPublishDone(unused, throwable);
                    });
        }
    }

    private void handlePublishResponse(Response response) {
        hideLoading();
        try {
            // The body is parsed as the new process id. A non-numeric body or a read error lands
            // in the catch, which posts a failure toast instead of finishing.
            long processId = Long.valueOf(response.body().string());
            shortcut.process_id = processId;
            shortcut.alias = binding.nameInput.getText().toString();
            // The local shortcut keeps the new process id and the published name, so opening this
            // screen again by its id takes the update path.
            shortcutStore.updateCustom(shortcut);
            Intent intent = new Intent();
            intent.putExtra("process_id", processId);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            String message = e.getMessage();
            TalkbackplusApplication.getInstance().postToMain(() -> {
                showPublishFailedResponse();
            });
        }
    }

    private void showPublishFailedResponse() {
        Toast.makeText(getApplication(), "发布失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs after every publish, including success. On success throwable is null and nothing is
     * done here.
     */
    private void onPublishDone(Void unused, Throwable throwable) {
        if (throwable == null) return;
        // Failures arrive wrapped in a CompletionException, so the cause is unwrapped. An
        // ApiException with code 510 shows the server's own message; anything else shows a generic
        // failure text.
        if (throwable.getCause() != null && throwable.getCause() instanceof ApiException) {
            ApiException e = (ApiException) throwable.getCause();
            TalkbackplusApplication.getInstance().postToMain(() -> {
                showPublishError(e);
            });
        } else {
            TalkbackplusApplication.getInstance().postToMain(() -> {
                showPublishFailedDefault();
            });
        }
        hideLoading();
    }

    private void showPublishError(ApiException e) {
        Toast.makeText(getApplication(), e.getCode() == 510 ? e.getMessage() : "发布失败", Toast.LENGTH_SHORT).show();
    }

    private void showPublishFailedDefault() {
        Toast.makeText(getApplication(), "发布失败", Toast.LENGTH_SHORT).show();
    }

    public final void updateShortcut() {
        Map<String, Object> params = new HashMap<>();
        putShortcutFile(params);
        // Same parts as a new publish, plus process_id naming the market record to update.
        params.put("process_id", processId);
        putBasicFields(params);
        putShortcutJson(params);
        putIcon(params);
        sendUpdateRequest(params);
        // Waits for every registered update future. Because onUpdatePublished completes them
        // whether or not the request failed, the activity finishes with processId in both cases.
        CompletableFuture.allOf(pendingUpdates.toArray(new CompletableFuture[0])).whenComplete((unused, throwable) -> {
            onUpdatesFinished(unused, throwable);
        });
    }

    private void onUpdatesFinished(Void unused, Throwable throwable) {
        finishWithProcessId(processId);
    }

    public final void putBasicFields(Map<String, Object> params) {
        params.put("name", binding.nameInput.getText().toString());
        params.put("description", binding.inputFirst.getText().toString());
        params.put("keyWord", binding.inputThird.getText().toString());
        params.put("parentMarketId", shortcut.parent_market_id);
        params.put("sourceMarketId", shortcut.origin_market_id);
        int publicType = binding.checkAll.isChecked() ? 0 : 1;
        params.put("publicType", publicType);
        params.put("enableFork", 1);    // 默认可fork
        params.put("hideStepPic", 1);
    }

    public final void putShortcutFile(Map<String, Object> params) {
        // A shortcut with id 0 has no local record to export, so no file part is sent.
        if (shortcut.id == 0L) return;
        File directory = ShortcutManager3.getDataFile(this, "push_data");
        List<Long> l = new ArrayList<>();
        l.add(shortcut.id);
        // Exports a one-element list holding only this shortcut into the push_data directory; the
        // returned file becomes the upload part.
        File file = ShortcutUtils.getInstance()
                .exportProcesses(l, directory, false);
        params.put("file", file);
    }

    public final void finishWithProcessId(long processId) {
        Intent intent = new Intent();
        intent.putExtra("process_id", processId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Acts only when the server returned no icon for the package. It then reads the app's locally
     * cached icon from the shortcut's owner directory and sends it with the package name and label
     * via createApp. The boolean result goes to onAppIconFetched, which has an empty body.
     */
    private void cacheAppIconIfMissing(DeviceReport.OpenAppInfo appInfo, String iconBase64) {
        if (TextUtils.isEmpty(iconBase64)) {
            File rootDir = ShortcutManager3.getOwnerDir(this.getApplicationContext(), 7, "" + shortcut.id);
            // Nothing is sent when the directory is absent.
            if(rootDir != null && rootDir.exists()) {
                File file = new File(rootDir, ShortcutManager3.appIconFileName(appInfo.packageName));
                String encodeBitmap64 = ImageFileUtils.encodeFileBase64(file.getAbsolutePath());
                ApiClient.getInstance().createApp(appInfo.packageName, appInfo.label, encodeBitmap64)
                        .thenAccept(result -> {
                            onAppIconFetched(result);
                        });
            }
        }
    }

    private void onAppIconFetched(Boolean result) {

    }

    /**
     * Asks the server for an icon for the app's package. The returned string, possibly empty,
     * decides in cacheAppIconIfMissing whether a local icon is uploaded. It runs asynchronously
     * and does not hold back the publish request.
     */
    public final void fetchAppInfo(DeviceReport.OpenAppInfo appInfo) {
        ApiClient.getInstance().fetchSupportedIcon(appInfo.packageName).thenAccept(result -> {
            cacheAppIconIfMissing(appInfo, result);
        });
    }

    public final void putShortcutJson(Map<String, Object> params) {
        DeviceReport deviceReport = new DeviceReport();
        int stepCount = shortcut.step_count;
        // A local step_count of 0 falls back to the market record's count when marketItem is
        // loaded.
        if (stepCount == 0 && marketItem != null) {
            stepCount = marketItem.getStepCount();
        }
        deviceReport.stepCount = stepCount;
        deviceReport.screenSize.width = GestureHelper.getScreenWidth(this);
        deviceReport.screenSize.height = GestureHelper.getScreenHeight(this);
        deviceReport.screenDensity = GestureHelper.getScreenDensity(this);
        deviceReport.rpaVersion = "3.1.0";
        deviceReport.phoneModel = DeviceUtils.getDeviceModel();
        deviceReport.os = DeviceUtils.getOsVersion();
        deviceReport.rom = RomInfo.getRomName() + " " + RomInfo.getRomVersion();
        ArrayList<DeviceReport.OpenAppInfo> openAppList = new ArrayList<>();
        // Parses the shortcut's stored JSON into page records. A null parse result skips the app
        // scan and sends the report without an app list.
        MixShortcutConfig actionConfig = (new Gson()).fromJson(shortcut.getShortcutData(), MixShortcutConfig.class);
        if (actionConfig != null) {
            List<ShortcutPageRecord> recordList = actionConfig.getPageRecordList();
            for (ShortcutPageRecord record : recordList) {
                // action 9: the page record opens an app
                if (record.getAction() == ShortcutPageRecord.ACTION_OPEN_APP) {
                    DeviceReport.OpenAppInfo openAppInfo = new DeviceReport().new OpenAppInfo();
                    openAppInfo.packageName = record.getPackageName();
                    openAppInfo.version = record.getVersion();
                    openAppInfo.label = record.getApplicationName();
                    openAppList.add(openAppInfo);
                    // Each app-opening step starts its own icon check, so a shortcut that opens
                    // the same app twice adds two entries and triggers two checks.
                    fetchAppInfo(openAppInfo);
                }
            }
        }
        // An empty list is not assigned, so the report keeps its default app list when no step
        // opens an app.
        if (openAppList.size() > 0) {
            deviceReport.openAppInfoList = openAppList;
        }
        params.put("json", (new Gson()).toJson(deviceReport));
    }

    public final void putIcon(Map<String, Object> params) {
        // The preview drawable is saved to a temporary WebP file for the icon part; when the view
        // has no drawable, the request carries no icon.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) binding.iconPush.getDrawable();
        if (bitmapDrawable != null) {
            File file = ImageFileUtils.saveBitmapAsWebp(bitmapDrawable.getBitmap(), "icon_temp");
            params.put("icon", file);
        }
    }

    public final void sendUpdateRequest(Map<String, Object> params) {
        // The future is registered before the request starts, so the allOf that updateShortcut
        // builds right after this call returns already includes it.
        CompletableFuture<Boolean> updateFuture = new CompletableFuture<>();
        pendingUpdates.add(updateFuture);
        ApiClient.getInstance().postMultipart("/market/update-process-info", params, null)
                .thenAccept(response -> {
                    handleUpdateResponse(updateFuture, response);
                }).whenComplete((unused, throwable) -> {
                    onUpdatePublished(updateFuture, unused, throwable);
                });
    }

    /**
     * Runs after every update, including success. On success throwable is null, so only the
     * loading indicator is hidden.
     */
    private void onUpdatePublished(CompletableFuture<Boolean> updateFuture, Void unused, Throwable throwable) {
        // Completing first releases updateShortcut's wait on success and failure alike. When
        // handleUpdateResponse has already completed the future, this call has no effect.
        updateFuture.complete(true);
        if (throwable == null) {
            hideLoading();
            return;
        }
        if (throwable.getCause() != null && throwable.getCause() instanceof ApiException) {
            ApiException e = (ApiException) throwable.getCause();
            TalkbackplusApplication.getInstance().postToMain(() -> {
                showUpdateError(e);
            });
        } else {
            TalkbackplusApplication.getInstance().postToMain(() -> {
                showUpdateFailed();
            });
        }
        hideLoading();
    }

    private void showUpdateFailed() {
        Toast.makeText(getApplication(), "更新失败", Toast.LENGTH_SHORT).show();
    }

    private void showUpdateError(ApiException e) {
        Toast.makeText(getApplication(), e.getCode() == 510 ? e.getMessage() : "更新失败", Toast.LENGTH_SHORT).show();
    }

    private void handleUpdateResponse(CompletableFuture<Boolean> updateFuture, Response response) {
        try {
            // The response body is not read. Any response reaching here counts as success, and the
            // current name is saved as the local alias.
            shortcut.alias = binding.nameInput.getText().toString();
            shortcutStore.updateCustom(shortcut);
            updateFuture.complete(true);
        } catch (Exception e) {
            String message = e.getMessage();
            TalkbackplusApplication.getInstance().postToMain(() -> {
                showUpdateFailedDefault();
            });
        }
    }

    private void showUpdateFailedDefault() {
        Toast.makeText(getApplication(), "更新失败", Toast.LENGTH_SHORT).show();
    }

}
