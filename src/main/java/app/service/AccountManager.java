/*
 * Keeps the signed-in account in a static in-memory cache, backed by two persisted local config
 * entries: a uid and a JSON copy of the account. getCurrentAccount treats an empty uid as signed
 * out; otherwise it parses the stored JSON on first use and keeps the result. loadAccount fetches
 * from the API and writes the result to both the cache and the store. logout clears the session
 * locally, then tells the API and posts a logout event on the default EventBus, and
 * loadUserProfile runs that same logout once its API call completes.
 */
package app.service;

import android.content.Context;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import com.google.gson.Gson;
import com.velsatro.model.ApiResponse2;
import com.velsatro.model.UserInfo;

import java.util.concurrent.CompletableFuture;

import app.api.ApiClient;
import event.Event;
import app.util.LocalConfigManager;

public class AccountManager {
    public Context context;

    public Gson gson;

    /**
     * Shared by all instances and static callers. Null means not yet loaded or cleared, not
     * necessarily signed out, since getCurrentAccount reloads it from storage.
     */
    public static UserInfo currentAccount;

    public AccountManager(Context context) {
        this.context = context;
        this.gson = new Gson();
    }

    /**
     * With uid empty, getCurrentAccount returns null even if the cache were set again later,
     * because it checks the uid before the cache.
     */
    public static void clearSession() {
        currentAccount = null;
        LocalConfigManager.putString("uid", "");
        LocalConfigManager.putString("my_account", "");
        LocalConfigManager.putBoolean2("hasImg", false);
    }

    public static String getUid() {
        return LocalConfigManager.getString("uid", "");
    }

    public static UserInfo getCurrentAccount() {
        // The uid check comes first, so a cached account is never returned once uid is cleared.
        if (TextUtils.isEmpty(getUid())) {
            return null;
        }
        if (currentAccount != null)
            return currentAccount;
        try {
            // Gson yields null for an empty string, so with no stored JSON the cache stays null
            // and the next call tries again. Malformed JSON lands in the catch and also gives
            // null.
            currentAccount = new Gson().fromJson(LocalConfigManager
                .getString("my_account", ""), UserInfo.class);
            return currentAccount;
        } catch (Exception ignore) {}
        return null;
    }

    public CompletableFuture<ApiResponse2> loadUserProfile() {
        // The future completes with the API response after logout has run. If the request fails,
        // thenApply is skipped and the session is not cleared.
        return ApiClient.getInstance().cancelAccount().thenApply(this::handleLoadUserProfileResponse);
    }


    // 获取用户信息
    public CompletableFuture<UserInfo> loadAccount() {
        // The cache write happens inside thenApply, so it runs only when the fetch succeeds, on
        // whatever thread completes the future.
        return ApiClient
            .getInstance()
            .fetchAccount()
            .thenApply(this::cacheAccount);
    }

    // 获取存储的用户信息
    public UserInfo readStoredAccount() {
        try {
            String accountStr = LocalConfigManager.getString("my_account", "");
            // Parses a fresh copy on each call and does not read or set the static cache.
            return this.gson.fromJson(accountStr, UserInfo.class);
        } catch (Exception ignore) {}
        return null;
    }

    // 注销
    public void logout() {
        clearSession();
        // Local state is cleared before the API call and the event, so event listeners already see
        // getCurrentAccount return null.
        ApiClient.getInstance().logout();
        EventBus.getDefault().post(new Event<>("MESSAGE_ON_LOGOUT"));
    }

    // 修改存储的用户信息
    public void persistAccount(UserInfo info) {
        // Updates only the stored JSON; currentAccount is not changed here.
        LocalConfigManager.putString("my_account", this.gson.toJson(info));
    }


    private UserInfo cacheAccount(UserInfo result) {
        readStoredAccount();
        // The static cache is set before storage is written, and both receive the fetched object.
        currentAccount = result;
        LocalConfigManager.putString("my_account", this.gson.toJson(result));
        return result;
    }

    private ApiResponse2 handleLoadUserProfileResponse(ApiResponse2 res) {
        this.logout();
        return res;
    }
}
