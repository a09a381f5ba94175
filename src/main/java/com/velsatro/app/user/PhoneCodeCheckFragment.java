/*
 * Handles the SMS code step of phone login. The code field is synced with smsCodeLive in the
 * shared LoginViewModel, and once it holds four or more characters the fragment hides the keyboard
 * and sends the phone from phoneLive with the code and device id. A successful reply stores the
 * uid, broadcasts login success and posts onLoginSuccess, which redirects or sets RESULT_OK and
 * then finishes. A failure clears the loading flag and shows a toast with the exception message.
 */
package com.velsatro.app.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.velsatro.model.ApiResponse2;
import com.velsatro.widget.ToastUtils;

import app.api.ApiClient;
import app.resids.LayoutIds;
import app.resids.ViewIds;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import router.Router;

public class PhoneCodeCheckFragment extends Fragment {

    public LoginViewModel viewModel;

    public EditText codeEdit;
    public ConstraintLayout codeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.fragmentPhoneCodeCheck, container, false);
        // Same activity scope as the other screens, so phone, fromPath and extras are the ones
        // they stored.
        viewModel = ViewModelProviders.of(getActivity()).get(LoginViewModel.class);

        codeEdit = v.findViewById(ViewIds.codeEdit);
        // codeLayout is the loading overlay, which setLoadingVisible shows and hides.
        codeLayout = v.findViewById(ViewIds.loadingLayout);

        viewModel.getSmsCodeLive().observe(getViewLifecycleOwner(), this::setCodeText);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                viewModel.setSmsCode(s.toString());

                // Every edit that leaves four or more characters sends a request, so typing a
                // fifth character sends a second one.
                if (s.length() >= 4) {
                    verifyCode(PhoneCodeCheckFragment.this, s.toString());
                    hideKeyboard();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        viewModel.getLoadingLive().observe(getViewLifecycleOwner(), this::setLoadingVisible);

        return v;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getWindow().peekDecorView();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setCodeText(String text) {
        if (text.equals(codeEdit.getText().toString())) {
            return;
        }
        codeEdit.setText(text);
    }

    private void setLoadingVisible(Boolean value) {
        codeLayout.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public final void requestLogin(String smsCode) {
        // The phone is read from phoneLive, not from pendingPhoneLive.
        String pendingPhone = viewModel.getPhoneLive().getValue();
        viewModel.getLoadingLive().setValue(true);

        // There is no completion step in this chain; the loading flag is cleared only by the
        // posted onLoginSuccess or onLoginFailed.
        ApiClient.getInstance().loginPhone(pendingPhone, smsCode, DeviceUtils.getDeviceId()).thenAccept(res -> {
            onPhoneLoginResult(res);
        }).exceptionally(e -> {
            onLoginError(e);
            return null;
        });
    }

    private void onLoginSuccess() {
        viewModel.getLoadingLive().setValue(false);
        // The loading flag is cleared before this check, so the overlay is hidden even when the
        // fragment is already detached.
        if (getActivity() == null) {
            return;
        }
        ToastUtils.show(getActivity(), "登录成功");

        // With a redirect path the target page is opened; otherwise the caller gets RESULT_OK
        // with any stored extras. The activity finishes either way.
        if (!TextUtils.isEmpty(viewModel.getFromPath())) {
            Router.getInstance()
                    .build(viewModel.getFromPath())
                    .navigation(getActivity());
        } else {
            Intent resultData = new Intent();

            if (viewModel.getExtras() != null) {
                resultData.putExtras(viewModel.getExtras());
            }

            getActivity().setResult(Activity.RESULT_OK, resultData);
        }
        getActivity().finish();
    }

    private Void onLoginError(Throwable e) {
        // The exception is captured in the lambda so its message can be shown on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> onLoginFailed(e));
        // call exceptionally
        return null;
    }

    private void onLoginFailed(Throwable e) {
        viewModel.getLoadingLive().setValue(false);
        Toast.makeText(getActivity(), "登录失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void onPhoneLoginResult(ApiResponse2 res) {
        // The uid is stored before the success handler is posted, so LoginViewModel.isLoggedIn
        // already returns true when the activity restarts.
        LocalConfigManager.putString("uid", res.getUuid());

        // successfully logged in, finish pending login
        new Handler(Looper.getMainLooper()).post(this::onLoginSuccess);

        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent("com.velsatro.scanner.ACTION_LOGIN_SUCCESS");
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Static entry point that the code watcher calls with the enclosing fragment; it only forwards
     * to requestLogin.
     */
    public static void verifyCode(PhoneCodeCheckFragment fragment, String code) {
        fragment.requestLogin(code);
    }
}
