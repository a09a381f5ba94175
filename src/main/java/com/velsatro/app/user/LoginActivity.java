/*
 * Hosts the login screen and runs the WeChat login flow, while the fragments it shows handle phone
 * and password login through the same activity-scoped LoginViewModel. onCreate copies the intent's
 * title, extras and redirect path into the view model and shows phone input. WeChat login runs in
 * steps: the privacy check, a tracking event, the proxy route launched for request code 1, then
 * the returned code goes to loginWx. A linked phone loads the account; without one, the set-phone
 * route opens for phoneRequestCode, and its OK result also loads the account. Loading stores the
 * uid, broadcasts success, then finishLogin redirects or returns RESULT_OK.
 */
package com.velsatro.app.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.activity.BaseActivity;
import com.velsatro.model.ApiResponse2;
import com.velsatro.model.UserInfo;
import com.velsatro.widget.ToastUtils;

import app.service.AccountManager;
import app.analytics.TrackerManager;
import app.api.ApiClient;
import app.resids.LayoutIds;
import app.resids.ViewIds;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;
import app.util.WeChatHelper;

import app.resources2.AnimationIds;

import java.util.HashMap;
import java.util.Map;

import router.Router;

@Route(path = "/user/login")
public class LoginActivity extends BaseActivity {

    public View closeView;

    public LoginViewModel viewModel;

    public AccountManager accountManager;

    /**
     * Request code for the set-phone route. The WeChat proxy uses the literal 1, so this value
     * must differ for onActivityResult to tell the two results apart.
     */
    public final int phoneRequestCode = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityLogin);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        viewModel = new ViewModelProvider(this).get(LoginViewModel.class);

        View toolbar = getToolbar();

        toolbar.setVisibility(View.GONE);

        accountManager = new AccountManager(getApplicationContext());

        LinearLayout phoneTab = findViewById(ViewIds.phoneLoginTab);
        phoneTab.setOnClickListener(this::onPhoneTabClick);

        LinearLayout loginTab = findViewById(ViewIds.accountLoginTab);
        loginTab.setOnClickListener(this::onLoginTabClick);

        // Both tabs are hidden, so the only way into a fragment is the showPhoneInput call at the
        // end of onCreate.
        loginTab.setVisibility(View.GONE);
        phoneTab.setVisibility(View.GONE);

        // get trigger path
        Intent data = getIntent();
        // from_page is used only as the page label in tracking events; when it is missing or empty
        // the events say UNKNOWN.
        String fromPage = data.getStringExtra("from_page");

        View wxButton = findViewById(ViewIds.wechatLoginButton);
        wxButton.setOnClickListener(view -> {
            onWechatLoginClick(fromPage, view);
        });

        closeView = findViewById(ViewIds.closeButton);
        closeView.setOnClickListener(v -> onCloseClick(fromPage, v));

        TextView titleView = findViewById(ViewIds.titleText);

        View backView = findViewById(ViewIds.backButton);
        backView.setOnClickListener(v -> onBackClick(fromPage, v));

        // add title
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // A missing or empty title falls back to the default login/register caption.
        if (TextUtils.isEmpty(title)) {
            title = "登录/注册";
        }
        titleView.setText(title);

        // The extras are kept so finishLogin can hand them back to the caller as result data when
        // there is no redirect path.
        viewModel.setExtras(intent.getBundleExtra("data"));

        // path to be redirected after login
        viewModel.setFromPath(intent.getStringExtra("from_path"));
        
        // hide close btn
        View cardView = findViewById(ViewIds.loginCard);
        // The close button stays hidden until the card's entry animation ends. getAnimation
        // returns the animation started on the line below, so the listener attaches to it.
        closeView.setVisibility(View.GONE);
        cardView.startAnimation(AnimationUtils.loadAnimation(this, AnimationIds.loginCardEnter));
        cardView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                closeView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // This uses the same replace transaction as the phone tab, so phone input is the first
        // screen.
        showPhoneInput();
    }

    private void onPhoneTabClick(View v) {
        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new PhoneInputFragment()).commit();
    }

    private void onLoginTabClick(View v) {
        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new LoginFragment()).commit();
    }

    private void onWechatLoginClick(String fromPage, View v) {
        // A null privacy value counts as not accepted. The view model starts it at false, so
        // WeChat login is refused until something sets it true.
        if (viewModel.getPrivacyAcceptedLive().getValue() != null && viewModel.getPrivacyAcceptedLive().getValue()) {
            // privacyAccepted
        } else {
            ToastUtils.show(this, "您需要同意《用户协议》与《隐私政策》");
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // page_source defaults to FIRST_START when it was never saved, and it is sent as the from
        // field of the tracking event.
        String pageSource = preferences.getString("page_source", "FIRST_START");

        Map<String, Object> content = new HashMap<>();
        content.put("choice", "login_wechat");
        content.put("from", pageSource);

        if (!TextUtils.isEmpty(fromPage)) {
            TrackerManager.trackUiEvent("ScanTracker", "1002", fromPage, "click", "window_login", content);
        } else {
            TrackerManager.trackUiEvent("ScanTracker", "1002", "UNKNOWN", "click", "window_login", content);
        }
        startWechatLogin(this);
    }

    /**
     * Close and back record the same event with choice close, then finish without setting a
     * result.
     */
    private void onCloseClick(String fromPage, View v) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String pageSource = preferences.getString("page_source", "FIRST_START");

        Map<String, Object> content = new HashMap<>();
        content.put("choice", "close");

        if (!TextUtils.isEmpty(fromPage)) {
            TrackerManager.trackUiEvent("ScanTracker", "1002", fromPage, "click", "window_login", content);
        } else {
            TrackerManager.trackUiEvent("ScanTracker", "1002", "UNKNOWN", "click", "window_login", content);
        }

        finish();
    }

    private void onBackClick(String fromPage, View v) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String pageSource = preferences.getString("page_source", "FIRST_START");

        Map<String, Object> content = new HashMap<>();
        content.put("choice", "close");

        if (!TextUtils.isEmpty(fromPage)) {
            TrackerManager.trackUiEvent("ScanTracker", "1002", fromPage, "click", "window_login", content);
        } else {
            TrackerManager.trackUiEvent("ScanTracker", "1002", "UNKNOWN", "click", "window_login", content);
        }

        finish();
    }

    /**
     * Runs when loadAccount completes. The uid is stored first, and finishLogin is posted to the
     * main looper because the callback may not run on the UI thread.
     */
    private void onUserInfoLoaded(UserInfo userInfo) {
        LocalConfigManager.putString("uid", userInfo.getUid());

        new Handler(Looper.getMainLooper()).post(this::finishLogin);

        Intent intent = new Intent("com.velsatro.scanner.ACTION_LOGIN_SUCCESS");
        // setPackage limits the success broadcast to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * With a redirect path the target route opens and no result is set; otherwise the caller gets
     * RESULT_OK with the stored extras. The activity finishes in both cases.
     */
    private void finishLogin() {
        if (!TextUtils.isEmpty(viewModel.getFromPath())) {
            // have redirect path
            Router.getInstance()
                    .build(viewModel.getFromPath())
                    .navigation(this);
        } else {
            // no redirect path
            Intent resultData = new Intent();

            if (viewModel.getExtras() != null) {
                resultData.putExtras(viewModel.getExtras());
            }

            setResult(RESULT_OK, resultData);
        }

        LoginActivity.this.finish();
    }

    public void showPhoneInput() {
        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new PhoneInputFragment()).commit();
    }

    /**
     * Overridden so that every exit also hides the close button and uses no exit transition, since
     * both animation resources are 0.
     */
    @Override
    public void finish() {
        super.finish();
        closeView.setVisibility(View.GONE);
        overridePendingTransition(0, 0);
    }

    /**
     * When the user returns to this screen after being logged in elsewhere, for example through
     * the set-phone flow, the screen closes itself.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        if (viewModel.isLoggedIn()) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Case 1 is the WeChat proxy result: it needs RESULT_OK and a non-null intent, and its
        // code extra goes to loginWithCode. Case phoneRequestCode is the set-phone result, which
        // only needs RESULT_OK.
        switch (requestCode) {
            case 1:
                if (resultCode != RESULT_OK) {
                    return;
                }
                if (data == null) {
                    return;
                }
                loginWithCode(data.getStringExtra("code"));
                break;
            case phoneRequestCode:
                if (resultCode != RESULT_OK) {
                    return;
                }
                loadUserAndFinish();
                break;
        }
    }

    /**
     * A failure in the request, or one thrown inside onPhoneLoginResult, reaches exceptionally and
     * shows the failure toast. whenComplete comes after the recovery step, so hideLoading runs on
     * both success and failure.
     */
    public final void loginWithCode(String code) {
        showLoading();
        ApiClient.getInstance().loginWx(code, DeviceUtils.getDeviceId()).thenAccept(res -> {
            // login complete
            onPhoneLoginResult(res);
        }).exceptionally(e -> {
            onLoginError(e);
            return null;
        }).whenComplete((res, e) -> {
            onLoginComplete(res, e);
        });
    }

    private void onPhoneLoginResult(ApiResponse2 res) {
        // A non-empty phone means the WeChat account is already linked. Otherwise the wechat and
        // checkno values are passed to the set-phone route, and its result comes back through
        // onActivityResult.
        if (res.getPhone() != null && res.getPhone().length() > 0) {
            // exist user
            loadUserAndFinish();
        } else {
            // not exist user
            Bundle bundle = new Bundle();
            bundle.putBoolean("from_wx", true);
            bundle.putString("wechat", res.getWechat());
            bundle.putString("checkno", res.getCheckno());
            Router.getInstance()
                    .build("/user/setPhone")
                    .with(bundle)
                    .navigation(this, phoneRequestCode);
        }
    }

    /**
     * Static so that any activity can start it; the proxy result with request code 1 is delivered
     * to sourceActivity's own onActivityResult. It shows a toast and returns early if WeChat is
     * not installed.
     */
    public static void startWechatLogin(Activity sourceActivity) {
        if (!WeChatHelper.getInstance().isWeChatInstalled()) {
            ToastUtils.show(sourceActivity, "您还未安装微信客户端");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("scope", "snsapi_userinfo");
        bundle.putString("state", "login");
        bundle.putBoolean("request_wechat_login", true);

        Router.getInstance()
                .build("/wechat/proxy")
                .withAction(Intent.ACTION_VIEW)
                .with(bundle)
                .navigation(sourceActivity, 1);
    }

    /**
     * Only success is handled here: if loadAccount fails, the activity neither finishes nor shows
     * an error.
     */
    public void loadUserAndFinish() {
        accountManager.loadAccount().thenAccept(userInfo -> {
            onUserInfoLoaded(userInfo);
        });
    }

    private void showLoginFailed() {
        ToastUtils.show(this, "登录失败");
    }

    /**
     * Returns null to match what exceptionally expects; the toast is posted to the main looper
     * because the failure may arrive on another thread.
     */
    private Void onLoginError(Throwable e) {
        new Handler(Looper.getMainLooper()).post(this::showLoginFailed);
        // call exceptionally
        return null;
    }

    private void onLoginComplete(Void response, Throwable e) {
        hideLoading();
    }
}
