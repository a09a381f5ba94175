/*
 * Lets the user enter a phone number and SMS code, request the code and submit a binding, with one
 * of two submit calls chosen by the intent's from_wx extra. Text watchers push each edit into
 * LoginViewModel and set phoneValid and codeValid, which together gate the submit button; the view
 * model's LiveData is observed back into the same fields. Every network result or error is posted
 * to a main-looper Handler before it touches views or shows a toast. After a code is sent,
 * SendCodeTimer locks the send button for a one-minute countdown.
 */
package com.velsatro.app.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.velsatro.model.ApiResponse2;
import com.velsatro.model.UserInfo;
import com.velsatro.widget.ActionBar;
import com.velsatro.widget.ToastUtils;

import java.util.HashMap;

import app.analytics.TrackerManager;

import app.api.ApiClient;

import app.exception.ApiException;

import app.service.AccountManager;

import app.resids.LayoutIds;
import app.resids.ViewIds;

import app.util.DeviceUtils;
import app.util.LocalConfigManager;
import app.util.PhoneValidator;

import app.resources.DrawableRes2;

/**
 * 绑定手机和修改手机
 */
@Route(path = "/user/setPhone")
public class UpdatePhoneActivity extends AppCompatActivity {

    /**
     * Holds the phone and code as LiveData; submitPhoneBinding and sendVerificationCode read their
     * values from here rather than from the EditTexts.
     */
    public LoginViewModel loginViewModel;

    // views
    public ActionBar actionBar;
    public EditText phoneEditText;
    public EditText codeEditText;
    public TextView codeErrorHint;
    public TextView phoneErrorHint;
    public TextView codeSentHint;
    /**
     * Created once in onCreate and started again after each successful code request.
     */
    public SendCodeTimer sendCodeTimer;
    public Button sendCodeButton;
    public Button submitButton;

    // status flags
    public boolean phoneValid = false;
    public boolean codeValid = false;

    public AccountManager accountManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = new AccountManager(this);
        setContentView(LayoutIds.activity_update_phone);
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        actionBar = findViewById(ViewIds.action_bar);
        phoneEditText = findViewById(ViewIds.et_phone);
        codeEditText = findViewById(ViewIds.et_code);
        sendCodeButton = findViewById(ViewIds.btn_send_code);
        submitButton = findViewById(ViewIds.btn_submit);
        codeErrorHint = findViewById(ViewIds.code_error);
        phoneErrorHint = findViewById(ViewIds.phone_error);
        codeSentHint = findViewById(ViewIds.send_error);

        // 60000 ms in total with a tick every 1000 ms, so the send button counts down one second
        // at a time for a minute.
        sendCodeTimer = new SendCodeTimer(60000, 1000);


        actionBar.setHeaderBackClickListener(this::onHeaderBackClicked);
        actionBar.setTitleText("修改绑定手机");
        sendCodeButton.setOnClickListener(this::onSendCodeClicked);
        submitButton.setClickable(false);
        submitButton.setOnClickListener(this::onSubmitClicked);
        // The equality checks in setPhoneText and setCodeText stop a loop: setText fires the
        // watcher, which sets the LiveData again, which would call setText again.
        loginViewModel.getPhoneLive().observe(this, this::setPhoneText);
        loginViewModel.getSmsCodeLive().observe(this, this::setCodeText);

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginViewModel.setPhone(s.toString());

                // Only the length counts here: exactly 11 characters turns on the phone half of
                // the submit gate.
                phoneValid = s.length() == 11;

                updateSubmitButton();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginViewModel.setSmsCode(s.toString());

                // Four or more characters count as a complete code.
                codeValid = s.length() >= 4;

                updateSubmitButton();

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public void onBackPressed() {
        // When opened with from_wx set, leaving without binding logs the account out first; the
        // header back button takes this same path.
        if (getIntent().getBooleanExtra("from_wx", false)) {
            accountManager.logout();
        }
        finish();
    }

    private void onHeaderBackClicked(View v) {
        onBackPressed();
    }

    private void onSendCodeClicked(View v) {
        sendVerificationCode();
    }

    private void onSubmitClicked(View v) {
        submitPhoneBinding();
        // The event is sent after submitPhoneBinding returns, whether or not its checks passed.
        TrackerManager.trackUiEvent("ScanTracker", "1045", "user_center", "click", "edit_phone", new HashMap<>());
    }

    private void setPhoneText(String phone) {
        if (phone.equals(phoneEditText.getText().toString())) return;
        phoneEditText.setText(phone);
    }

    private void setCodeText(String code) {
        if (code.equals(codeEditText.getText().toString())) return;
        codeEditText.setText(code);
    }

    /**
     * Checks the code before the phone, with null read as empty: code "12" shows only the code
     * hint, while code "1234" with the 10-digit phone "1380000000" gives status 0 and the phone
     * hint.
     */
    public final void submitPhoneBinding() {
        String code = loginViewModel.getSmsCodeLive().getValue();
        if (code == null) code = "";
        if (code.length() < 4) {
            updateHintVisibility(1);
            return;
        }
        String phone = loginViewModel.getPhoneLive().getValue();
        if (phone == null) phone = "";
        if (phone.length() != 11) {
            updateHintVisibility(0);
            return;
        }


        // from_wx picks the login call that carries the wechat and checkno extras, otherwise the
        // plain bind call is used; hints are cleared and the keyboard hidden as soon as the
        // request starts, before any result arrives.
        if (getIntent().getBooleanExtra("from_wx", false)) {
            bindPhoneWithWechat(phone, code);
        } else {
            checkPhoneBound(phone, code);
        }
        updateHintVisibility(-1);
        hideKeyboard();
    }

    /**
     * The bind call yields a Boolean; the result and any error each go to their own handler.
     */
    public final void checkPhoneBound(String phone, String code) {
        ApiClient.getInstance().bindPhone(phone, code).thenAccept(r -> {
            onBindCheckResult(phone, r);
        }).exceptionally(t -> {
            onBindCheckError(t);
            return null;
        });
    }

    /**
     * The background drawable follows the clickable state, so the button looks disabled whenever
     * either flag is false.
     */
    public final void updateSubmitButton() {
        if (codeValid && phoneValid) {
            submitButton.setClickable(true);
            submitButton.setBackgroundResource(DrawableRes2.bg_button_enabled);
        } else {
            submitButton.setClickable(false);
            submitButton.setBackgroundResource(DrawableRes2.bg_button_disabled);
        }
    }

    /**
     * 0: phone invalid
     * 1: code invalid
     * 2: sending the code failed
     * -1: reset all hint text
     */
    public final void updateHintVisibility(int status) {
        // All three hints are hidden first, so at most one is visible afterward; -1 or any value
        // not listed leaves them all hidden.
        phoneErrorHint.setVisibility(View.INVISIBLE);
        codeErrorHint.setVisibility(View.INVISIBLE);
        codeSentHint.setVisibility(View.INVISIBLE);

        switch (status) {
            case 0:
                // Status 0 shows the view with id phone_error, held in phoneErrorHint.
                phoneErrorHint.setVisibility(View.VISIBLE);
                break;
            case 1:
                // Status 1 shows the view with id code_error, held in codeErrorHint.
                codeErrorHint.setVisibility(View.VISIBLE);
                break;
            case 2:
                codeSentHint.setVisibility(View.VISIBLE);
                break;
            default:
        }
    }


    /**
     * Posts to the main looper because the toast and finish must run on the main thread.
     */
    private void onBindCheckResult(String phone, Boolean result) {
        Handler handler = new Handler(Looper.getMainLooper());
        new StringBuilder().append("手机号绑定结果: [").append(result).append("]");
        handler.post(() -> onBindResult(result, phone));
    }

    private Void onBindCheckError(Throwable t) {
        handleError(t);
        return null;
    }

    private void onBindResult(Boolean result, String phone) {
        // true means bound: the stored account copy gets the new phone and is saved back under
        // my_account as JSON; false shows that the number belongs to another account.
        if (result) {
            ToastUtils.showText(this, "手机号绑定成功");
            UserInfo userInfo = accountManager.readStoredAccount();
            if (userInfo != null) {
                userInfo.setPhone(phone);
            }
            LocalConfigManager.putString("my_account", new Gson().toJson(userInfo));
            finish();
        } else {
            showPhoneBoundToast();
        }
    }


    public final void bindPhoneWithWechat(String phone, String code) {
        // Both extras come from the launching intent and are passed with the device id to the
        // login call.
        String wechatOpenid = getIntent().getStringExtra("wechat");
        String wechatCheckno = getIntent().getStringExtra("checkno");
        ApiClient.getInstance().login(phone, code, wechatOpenid, wechatCheckno, DeviceUtils.getDeviceId())
                .thenAccept(r -> {
                    onBindResponse(r);
                }).exceptionally(t -> {
            onBindResponseError(t);
            return  null;
        });
    }

    private void onBindResponse(ApiResponse2 response) {
        Handler handler = new Handler(Looper.getMainLooper());
        new StringBuilder().append("手机号绑定结果: [").append(response.getCode()).append("]");
        handler.post(() -> handleBindResponse(response));
    }

    private Void onBindResponseError(Throwable t) {
        handleError(t);
        return null;
    }

    private void handleBindResponse(ApiResponse2 response) {
        // Only code 200 counts as success; the returned uuid is stored under uid before the
        // account is reloaded, and RESULT_OK reports the binding to the caller.
        if (response.getCode() == 200) {
            LocalConfigManager.putString("uid", response.getUuid());
            accountManager.loadAccount();
            ToastUtils.showText(this, "手机号绑定成功");
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            // A display message from the server is preferred over the generic failure text.
            if (!TextUtils.isEmpty(response.getDisplayMessage())) {
                ToastUtils.showText(this, response.getDisplayMessage());
            } else {
                ToastUtils.showText(this, "手机号绑定失败");
            }
        }
    }

    /**
     * Shared by both submit paths; the toast is posted to the main looper.
     */
    public final void handleError(Throwable t) {
        t.toString();
        new Handler(Looper.getMainLooper()).post(() -> showSetPhoneError(t));
    }

    private void showCodeRetryHint() {
        updateHintVisibility(2);
    }

    private void showSetPhoneError(Throwable t) {
        String hint = "手机号绑定出错";
        String errorMsg = t.getMessage();
        // Errors reaching exceptionally are usually wrapped in a CompletionException, so the cause
        // is checked: an ApiException's message wins, then a message containing Duplicate entry
        // maps to the already-bound text, otherwise the generic text stays.
        if (t.getCause() instanceof ApiException) {
            hint = t.getCause().getMessage();
        } else if (!TextUtils.isEmpty(errorMsg) && errorMsg.contains("Duplicate entry")) {
            hint = "该手机号已被绑定";
        }
        ToastUtils.showText(UpdatePhoneActivity.this, hint);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null before the window's decor exists, and then there is no
        // keyboard to hide.
        View v = getWindow().peekDecorView();
        if (null != v) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public final void sendVerificationCode() {
        // Focus and hints are cleared and the keyboard hidden before validation, so a rejected
        // number still leaves the keyboard closed with only the phone hint shown.
        phoneEditText.clearFocus();
        updateHintVisibility(-1);
        hideKeyboard();
        String phone = loginViewModel.getPhoneLive().getValue();
        if (phone == null) phone = "";
        // PhoneValidator decides here, not the 11-character length rule that submit uses.
        if (!PhoneValidator.isValidPhone(phone)) {
            updateHintVisibility(0);
            return;
        }

        ApiClient.getInstance().fetchBindCheckNo(phone).thenAccept(r -> {
            onCodeSent(r);
        }).exceptionally(t -> {
            onCodeSendFailure(t);
            return null;
        });
    }

    private void onCodeSent(ApiResponse2 res) {
        new Handler(Looper.getMainLooper()).post(this::showCodeSentToast);
        // uptimeMillis counts from boot, so the stored time only compares with values taken during
        // the same boot.
        LocalConfigManager.putLong("LAST_SUCCESS_SEND_MSG_TIME", SystemClock.uptimeMillis());
        sendCodeTimer.start();
    }

    private Void onCodeSendFailure(Throwable t) {
        // Failure shows status 2, the send-error hint, and the countdown is not started.
        new Handler(Looper.getMainLooper()).post(this::showCodeRetryHint);
        return null;
    }

    private void showCodeSentToast() {
        ToastUtils.showText(this, "验证码发送成功，请注意查收");
    }

    public final void showPhoneBoundToast() {
        ToastUtils.showText(this, "该手机号已经被其他帐号绑定");
    }

    public class SendCodeTimer extends CountDownTimer {
        public SendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The button stays unclickable while ticking; for example 42300 ms left shows 42,
            // because integer division drops the fraction.
            sendCodeButton.setClickable(false);
            sendCodeButton.setText("重新发送(" + millisUntilFinished / 1000 + ")");
            sendCodeButton.setTextColor(Color.parseColor("#AEAEAE"));
        }

        @Override
        public void onFinish() {
            // Restores the text, clickability and color once the minute is up.
            sendCodeButton.setText("重新发送");
            sendCodeButton.setClickable(true);
            sendCodeButton.setTextColor(Color.parseColor("#27C393"));
        }
    }


}
