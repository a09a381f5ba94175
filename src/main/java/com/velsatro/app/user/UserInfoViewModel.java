/*
 * Holds the user profile shared by the user-center fragments as lazily created LiveData, seeded
 * from the account that AccountManager has stored. loadProfile fetches a fresh account and posts
 * it to that LiveData. updateProfile posts a new profile, and persists it only when it is newer
 * than the stored one.
 */
package com.velsatro.app.user;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.velsatro.model.UserInfo;

import java.util.concurrent.CompletableFuture;

import app.service.AccountManager;

public class UserInfoViewModel extends AndroidViewModel {
    public MutableLiveData<UserInfo> profileLiveData;

    public AccountManager repository;

    public UserInfoViewModel(Application application) {
        super(application);

        repository = new AccountManager(application.getApplicationContext());
    }

    /**
     * Double-checked lazy creation. The first call seeds the LiveData with the stored account,
     * which may be null.
     */
    public MutableLiveData<UserInfo> getProfileLiveData() {
        if (profileLiveData == null) {
            synchronized (this) {
                if (profileLiveData == null) {
                    profileLiveData = new MutableLiveData<>(repository.readStoredAccount());
                }
            }
        }
        return profileLiveData;
    }

    public AccountManager getRepository() {
        return repository;
    }

    /**
     * Posts the loaded account to the LiveData and passes it on unchanged; on failure nothing is
     * posted and the returned future fails.
     */
    public CompletableFuture<UserInfo> loadProfile() {
        return repository
                .loadAccount()
                .thenApply(userInfo -> {
                    getProfileLiveData().postValue(userInfo);
                    return userInfo;
                });
    }

    // 刷新个人信息
    public void updateProfile(UserInfo userInfo){
        // 存储一份新的个人信息
        UserInfo tempUser =  repository.readStoredAccount();
        // Persists only when nothing is stored or the new time is greater. For example, stored
        // time 100 against new time 90 skips saving.
        if(userInfo != null && (tempUser == null ||userInfo.getTime() > tempUser.getTime())){
            repository.persistAccount(userInfo);
        }
        // Posts in every case, including null or older data, so observers always see the value
        // that was passed in.
        getProfileLiveData().postValue(userInfo);
    }
}
