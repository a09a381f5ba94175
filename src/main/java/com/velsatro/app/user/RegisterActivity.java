package com.velsatro.app.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.velsatro.activity.BaseActivity;
import com.velsatro.widget.ToastUtils;

import app.api.ApiClient;
import app.resids.LayoutIds;
import app.resids.ViewIds;

/**
 * Account sign-up opened from the password login form (written from LoginFragment's register
 * link): posts the account through ApiClient.register and goes back to the form on success.
 */
public class RegisterActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityRegister);
        setTitle("注册");
        findViewById(ViewIds.registerButton).setOnClickListener(v -> register(text(ViewIds.usernameEdit),
                text(ViewIds.passwordEdit), text(ViewIds.emailEdit), text(ViewIds.et_name)));
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    public final void register(String account, String password, String email, String name) {
        if (account.isEmpty() || password.isEmpty()) {
            ToastUtils.show(this, "请输入账号和密码");
            return;
        }
        ApiClient.getInstance().register(account, password, email, name).thenAccept(ok ->
                new Handler(Looper.getMainLooper()).post(() -> {
                    ToastUtils.show(this, ok ? "注册成功" : "注册失败");
                    if (ok) finish();
                }));
    }
}
