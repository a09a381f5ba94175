/*
 * Holds the login state shared by LoginActivity and its fragments, all of which get it from the
 * activity's ViewModelProvider. Form fields, the loading flag and privacy acceptance are LiveData
 * that the screens observe and write. The redirect path and caller extras are plain fields, set
 * once from the activity's intent and read when login finishes. The constructor builds its
 * services from the application context.
 */
package com.velsatro.app.user;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.velsatro.model.ApiResponse2;

import app.service.AccountManager;
import app.service.SettingsStore;
import app.service.ShortcutManager2;

public class LoginViewModel extends AndroidViewModel {

    public MutableLiveData<String> usernameLive = new MutableLiveData<>();
    public MutableLiveData<String> passwordLive = new MutableLiveData<>();
    /**
     * It starts with no value, so observers first fire when a screen sets it true.
     */
    public MutableLiveData<Boolean> loadingLive = new MutableLiveData<>();
    public MutableLiveData<String> phoneLive = new MutableLiveData<>();
    public MutableLiveData<String> smsCodeLive = new MutableLiveData<>();
    /**
     * This is kept apart from phoneLive; PhoneCodeCheckFragment reads phoneLive for the number it
     * submits.
     */
    public MutableLiveData<String> pendingPhoneLive = new MutableLiveData<>();

    public MutableLiveData<Long> timestampLive = new MutableLiveData<>();

    /**
     * It starts at false so that LoginActivity's privacy check refuses WeChat login until the
     * value is set true.
     */
    public MutableLiveData<Boolean> privacyAcceptedLive = new MutableLiveData<>(false);

    /**
     * fromPath and extras are not observed; they survive activity recreation with the view model
     * and are read only when login succeeds.
     */
    public String fromPath;

    public Bundle extras;

    public AccountManager accountManager;

    public SettingsStore smsManager;

    public ShortcutManager2 wxManager;

    /**
     * The services get the application context because the view model can outlive a recreated
     * activity.
     */
    public LoginViewModel(@NonNull Application application) {
        super(application);
        accountManager = new AccountManager(application.getApplicationContext());
        smsManager = new SettingsStore(application.getApplicationContext());
        wxManager = new ShortcutManager2(application.getApplicationContext());
    }

    /**
     * A null or empty uid means logged out; LoginActivity.onRestart uses this to close itself.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(AccountManager.getUid());
    }

    public MutableLiveData<String> getUsernameLive() {
        return usernameLive;
    }

    public void setUsername(String username) {
        usernameLive.setValue(username);
    }

    public MutableLiveData<String> getPasswordLive() {
        return passwordLive;
    }

    public void setPassword(String password) {
        passwordLive.setValue(password);
    }

    public MutableLiveData<Boolean> getLoadingLive() {
        return loadingLive;
    }

    public MutableLiveData<String> getPhoneLive() {
        return phoneLive;
    }

    public void setPhone(String phone) {
        phoneLive.setValue(phone);
    }

    /**
     * Deprecated and empty, so calling it does nothing.
     */
    @Deprecated
    public void handlePhoneLogin(ApiResponse2 res) {

    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public MutableLiveData<String> getPendingPhoneLive() {
        return pendingPhoneLive;
    }

    public void setPendingPhone(String phone) {
        pendingPhoneLive.setValue(phone);
    }

    public String getFromPath() {
        return fromPath;
    }

    public void setFromPath(String fromPath) {
        this.fromPath = fromPath;
    }

    public MutableLiveData<String> getSmsCodeLive() {
        return smsCodeLive;
    }

    public void setSmsCode(String code) {
        smsCodeLive.setValue(code);
    }

    public MutableLiveData<Boolean> getPrivacyAcceptedLive() {
        return privacyAcceptedLive;
    }
}
