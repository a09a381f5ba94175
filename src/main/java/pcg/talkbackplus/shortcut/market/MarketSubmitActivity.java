/*
 * Collects a request for a new market process: a process description, demand text, contact name
 * and phone, one chosen app and an optional picture. The app comes back from SelectAppListActivity
 * through onActivityResult, which stores its label, package and version and shows them. The picker
 * callback saves a chosen picture to a temporary WebP file. submitDemand validates the required
 * fields, posts them as one multipart request, and closes the screen only when the response body
 * matches its success text; errors are reported through showSubmitError.
 */
package pcg.talkbackplus.shortcut.market;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.resources.ColorRes;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.accessibility.talkback.databinding.MarketShortcutSubmitLayoutBinding;
import com.google.gson.Gson;
import com.velsatro.activity.BaseActivity;
import com.velsatro.model.AppItem;
import com.velsatro.widget.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import app.api.HttpStatusException;

import okhttp3.Response;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.setting.shortcut.ShortcutSimpleEditor;

import nfc.shortcut.ImageFileUtils;

import scanner.ui.MyselfPicAddActivity;

import app.service.ShortcutManager2;

@Route(path = "/market/shortcutSubmit")
public class MarketSubmitActivity extends BaseActivity {

    public MarketShortcutSubmitLayoutBinding binding;
    public String logTag = "MarketSubmitActivity";
    public ArrayList<File> imageFiles = new ArrayList<>();
    public int pickTarget = 0;
    public ShortcutSimpleEditor shortcutEditor;
    public ShortcutManager2 helper;
    /**
     * Picture file sent as the file part. Null means the request goes without one, and clearing
     * the picture resets it to null.
     */
    public File imageFile;
    /**
     * Selection returned from the app picker; an empty selectedLabel counts as no app chosen.
     */
    public String selectedPackage;
    public String selectedLabel;
    public String selectedVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new ShortcutManager2(this);
        binding = MarketShortcutSubmitLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getToolbar().setBackgroundColor(Color.WHITE);
        setTitle("提交需求");
        binding.urlInput.setShowClear(true);
        bindListeners();
    }

    public final void bindListeners() {
        shortcutEditor = new ShortcutSimpleEditor(this)
                .registerLaunchers(this)
                .setCallback(new ShortcutSimpleEditor.EditorCallback() {
                    @Override
                    public void onIconPicked(Bitmap bitmap) {
                        if (bitmap != null) {
                            binding.badgeImage.setVisibility(View.GONE);
                            binding.iconImage.setImageBitmap(bitmap);
                            binding.iconImage.setBackgroundResource(ColorRes.color9);
                            // The drawable just set is read back as a bitmap and saved as a
                            // temporary WebP. A new pick replaces the previous file reference.
                            imageFile = ImageFileUtils.saveBitmapAsWebp(((BitmapDrawable) binding.iconImage.getDrawable()).getBitmap(), "image_submit_temp");
                        }
                    }
                    @Override
                    public void onEditFinished() {
                    }
                });

        binding.actionText.setOnClickListener(view -> {
            // Request code 2 is the one onActivityResult handles to read the chosen app.
            startActivityForResult(new Intent(MarketSubmitActivity.this, SelectAppListActivity.class), 2);
        });
        binding.urlText.setOnClickListener(view -> {
            // Only the label is cleared; package and version keep their old values, but
            // submitDemand will not send until a new app is picked.
            selectedLabel = "";
            binding.actionText.setVisibility(View.VISIBLE);
            binding.urlText.setVisibility(View.GONE);
            binding.itemsLayout.setVisibility(View.INVISIBLE);
        });
        binding.iconLabelText.setOnClickListener(view -> {
            binding.badgeImage.setVisibility(View.VISIBLE);
            binding.iconImage.setBackgroundResource(ColorRes.color11);
            binding.iconImage.setImageBitmap(null);
            // Resets the picture state so that no file part is sent.
            imageFile = null;
            imageFiles.clear();
        });
        binding.footerLayout.setOnClickListener(view -> {
            pickTarget = MyselfPicAddActivity.MODE_PIC;
            shortcutEditor.pickMode = pickTarget;
            shortcutEditor.showPicker();
        });
        binding.sourceText.setOnClickListener(view -> {
            submitDemand();
        });
    }

    public final void submitDemand() {
        // Fields are checked in form order, and the first empty one stops the submit with its own
        // toast. The app choice is checked last.
        if (TextUtils.isEmpty(binding.urlInput.getText().toString())) {
            ToastUtils.showText(this, "请输入名称");
            return;
        } else if(TextUtils.isEmpty(binding.nameInput.getText().toString())) {
            ToastUtils.showText(this, "请输入描述");
            return;
        } else if(TextUtils.isEmpty(binding.keywordInput.getText().toString())) {
            ToastUtils.showText(this, "请输入联系人");
            return;
        } else if(TextUtils.isEmpty(binding.searchInput.getText().toString())) {
            ToastUtils.showText(this, "请输入联系方式");
            return;
        } else if(TextUtils.isEmpty(selectedLabel)) {
            ToastUtils.showText(this, "请选择app");
            return;
        }
        showLoading();
        Map<String, Object> params = new HashMap<>();
        // Inputs map to keys by position, not by view name: urlInput is sent as the process
        // description, nameInput as the demand description, and keywordInput and searchInput as
        // the contact name and phone.
        params.put("process-desc", binding.urlInput.getText().toString());
        AppItem appItem = new AppItem();
        appItem.setLabel(selectedLabel);
        appItem.setPackageName(selectedPackage);
        appItem.setVersion(selectedVersion);
        // The chosen app is sent as a Gson-serialized AppItem string.
        params.put("app", (new Gson()).toJson(appItem));
        params.put("demand-desc", binding.nameInput.getText().toString());
        params.put("contact-name", binding.keywordInput.getText().toString());
        params.put("contact-phone", binding.searchInput.getText().toString());
        if(imageFile != null) {
            params.put("file", imageFile);
        }
        ApiClient.getInstance().postMultipart("/market/submit-demand", params, null).thenAccept(response -> {
            String result = null;
            // A failed body read leaves result null, which showSubmitResult treats like any other
            // non-success text.
            try {
                result = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String finalResult = result;
            TalkbackplusApplication.getInstance().postToMain(() -> {
                showSubmitResult(finalResult);
            });
        }).whenComplete((unused, throwable) -> {
            // This runs on success too. showSubmitError does nothing when throwable is null, and
            // the loading indicator is hidden in every case.
            TalkbackplusApplication.getInstance().postToMain(() -> {
                showSubmitError(throwable);
            });
            hideLoading();
        });
    }

    private void showSubmitError(Throwable throwable) {
        if (throwable != null){
            // Errors arrive wrapped, so the cause is inspected. An HTTP 401 asks the user to log
            // in again; any other status or error shows a generic retry text.
            if (throwable.getCause() instanceof HttpStatusException){
                if (((HttpStatusException) throwable.getCause()).getStatusCode() ==401){
                    ToastUtils.showText(this, "登录已过期，请重新登录");
                }else {
                    ToastUtils.showText(this, "提交失败，请稍后再试");
                }
            }else {
                ToastUtils.showText(this,"提交失败，请稍后再试");
            }
        }
    }

    private void showSubmitResult(String result) {
        try {
            // Only a body exactly equal to the success text is shown and closes the screen. Any
            // other body, including null, leaves the form open with no message.
            if ("提交成功".equals(result)){
                Toast.makeText(getApplicationContext(),result,Toast.LENGTH_SHORT).show();
                finish();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // Any result carrying data replaces the selection. With no data, the previous
                // selection stays and, if non-empty, is shown again.
                if(data != null) {
                    selectedLabel = data.getStringExtra("label");
                    selectedPackage = data.getStringExtra("package_name");
                    selectedVersion = data.getStringExtra("version");
                }
                // A non-empty label swaps the choose button for the change link and fills the
                // three info rows with label, package and version.
                if(!TextUtils.isEmpty(selectedLabel)) {
                    binding.actionText.setVisibility(View.GONE);
                    binding.urlText.setVisibility(View.VISIBLE);
                    binding.itemsLayout.setVisibility(View.VISIBLE);
                    binding.summaryText.setText("APP名称：" + selectedLabel);
                    binding.descriptionText.setText("APP包名：" + selectedPackage);
                    binding.nameText.setText("APP版本：" + selectedVersion);
                }
            break;
            default:
                break;
        }

    }
}
