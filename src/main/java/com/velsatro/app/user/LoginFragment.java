/*
 * Username and password login. Each EditText writes into the activity-scoped LoginViewModel on
 * every change, and the view model's LiveData writes back only when its value differs, which keeps
 * the two in sync without looping. A click sends both values to the login API. On success it
 * stores the uid, starts loading the account without waiting for it, broadcasts, and then
 * redirects or returns a result just as LoginActivity does. On failure it shows an error toast and
 * clears the loading overlay.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.velsatro.model.ApiResult;
import com.velsatro.widget.ToastUtils;

import app.service.AccountManager;
import app.api.ApiClient;
import app.resids.LayoutIds;
import app.resids.ViewIds;
import app.util.LocalConfigManager;

import router.Router;

public class LoginFragment extends Fragment {

    public LoginViewModel viewModel;

    public EditText usernameEdit;
    public EditText passwordEdit;
    public ConstraintLayout loadingLayout;
    public Button loginButton;
    public TextView registerText;

    public AccountManager accountManager;

    public void hideKeyboard() {
        // The keyboard is dismissed through the decor view's window token; if the window has no
        // decor view yet, nothing happens.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getWindow().peekDecorView();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = new AccountManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.fragmentLogin, container, false);
        // Scoped to the activity, so fromPath and extras are the ones LoginActivity stored from
        // its intent.
        viewModel = new ViewModelProvider(getActivity()).get(LoginViewModel.class);

        usernameEdit = v.findViewById(ViewIds.usernameEdit);
        passwordEdit = v.findViewById(ViewIds.passwordEdit);
        loginButton = v.findViewById(ViewIds.loginButton);
        loadingLayout = v.findViewById(ViewIds.loadingLayout);
        registerText = v.findViewById(ViewIds.registerText);

        // The username observer is tied to the activity's lifecycle, while the password and
        // loading observers are tied to this fragment's view.
        viewModel.getUsernameLive().observe(getActivity(), this::setUsernameText);
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke updates the view model. setUsernameText's equality check stops
                // that update from calling setText again and re-entering this watcher.
                viewModel.setUsername(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        viewModel.getPasswordLive().observe(getViewLifecycleOwner(), this::setPasswordText);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                viewModel.setPassword(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        viewModel.getLoadingLive().observe(getViewLifecycleOwner(), this::setLoadingVisible);
        loginButton.setOnClickListener(this::onLoginClick);
        registerText.setOnClickListener(this::onRegisterClick);

        return v;
    }

    private void setUsernameText(String text) {
        // LiveData created without a value does not notify observers, and the watchers always
        // store non-null strings, so text is not null here.
        if (text.equals(usernameEdit.getText().toString())) {
            return;
        }
        usernameEdit.setText(text);
    }

    private void setPasswordText(String text) {
        if (text.equals(passwordEdit.getText().toString())) {
            return;
        }
        passwordEdit.setText(text);
    }

    private void setLoadingVisible(Boolean value) {
        // Unboxing is safe because loadingLive is only ever set to true or false.
        loadingLayout.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private void onLoginClick(View v) {
        usernameEdit.clearFocus();
        passwordEdit.clearFocus();
        hideKeyboard();

        // The loading overlay is turned on before the request; it is turned off in onLoginSuccess
        // or onLoginFailed.
        viewModel.getLoadingLive().setValue(true);
        // Either value is null if its field was never edited, and it is passed to the API as it
        // is.
        String username = viewModel.getUsernameLive().getValue();
        ApiClient.getInstance().login(username, viewModel.getPasswordLive().getValue()).thenAccept(res -> {
            onLoginResult(res);
        }).exceptionally(e -> {
            onLoginError(e);
            return null;
        });
    }

    private void onLoginResult(ApiResult res) {
        // The uid is stored at once; loadAccount is started but its result is not waited for.
        LocalConfigManager.putString("uid", res.getUuid());
        accountManager.loadAccount();

        // Posted to the main looper because LiveData.setValue in onLoginSuccess must run on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(this::onLoginSuccess);

        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent("com.velsatro.scanner.ACTION_LOGIN_SUCCESS");
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
    }

    private void onLoginSuccess() {
        viewModel.getLoadingLive().setValue(false);
        // The fragment may already be detached when the posted runnable runs, so it stops after
        // clearing the loading flag.
        if (getActivity() == null) {
            return;
        }
        ToastUtils.show(getActivity(), "登录成功");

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

        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private Void onLoginError(Throwable e) {
        new Handler(Looper.getMainLooper()).post(this::onLoginFailed);
        // call exceptionally
        return null;
    }

    private void onLoginFailed() {
        // The message is the same for every failure cause, including network errors.
        ToastUtils.show(getActivity(), "用户名或密码错误");
        viewModel.getLoadingLive().setValue(false);
    }

    private void onRegisterClick(View v) {
        // A plain intent is used rather than the router, so the login screen stays on the back
        // stack under the register screen.
        Intent intent = new Intent(getActivity(), RegisterActivity.class);
        getActivity().startActivity(intent);
    }
}
