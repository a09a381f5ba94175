/*
 * Gates routes that ask for login: if a route's extra flag is 1 and no uid is stored, the
 * navigation is interrupted and the login route opens instead. Any other route, or a user who
 * already has a uid, passes through unchanged. The login page receives the blocked path as
 * from_path so it can redirect there afterwards, plus an optional title.
 */
package com.velsatro.app.router;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Interceptor;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;

import app.service.AccountManager;

import router.Router;

import userinfo.LoginInterruptException;

@Interceptor(name = "login", priority = 128)
public class LoginInterceptor implements IInterceptor {
    public AccountManager accountManager;

    @Override
    public void init(Context context) {
        this.accountManager = new AccountManager(context.getApplicationContext());
    }

    @Override
    public void process(Postcard postcard, InterceptorCallback callback) {
        // An extra value of 1 marks a route as needing login; every other value, including the
        // default, continues at once.
        if (postcard.getExtra() != 1) {

            callback.onContinue(postcard);
        } else {
            if (!TextUtils.isEmpty(AccountManager.getUid())) {
                callback.onContinue(postcard);
            } else {
                // login
                String title = postcard.getExtras().getString("login_title", "");
                // The original navigation is stopped before the login page is opened, so both
                // screens never open together.
                callback.onInterrupt(new LoginInterruptException("no login"));

                // from_path carries the blocked route to LoginActivity, which stores it in the
                // view model and navigates to it after login succeeds.
                Router.getInstance()
                        .build("/user/login")
                        .withString("title", title)
                        .withString("from_path", postcard.getPath())
                        .navigation();
            }

        }

    }

}
