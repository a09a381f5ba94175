package com.velsatro.app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.api.ApiClient;
import app.resids.ViewIds;
import app.service.AccountManager;
import app.util.LocalConfigManager;
import backend.BackendServer;
import com.velsatro.widget.DialogOverlay;
import router.Router;

/** Login (also asked for by the user centre's route), user centre and change of phone against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private static final String PHONE = "13800138000";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn() {
        ApiClient.getInstance().fetchScannerCheckNo(PHONE).join();
        LocalConfigManager.putString("uid", ApiClient.getInstance().loginPhone(PHONE, server.lastCheckNo(PHONE), "d").join().getUuid());
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void phoneCheckNumberSignsInAndBroadcastsLoginSuccess() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, ViewIds.et_phone, PHONE);
        login.findViewById(ViewIds.btn_send_code).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(login.findViewById(ViewIds.et_phone).isShown()); // refused until the terms are accepted
        ((CheckBox) login.findViewById(ViewIds.privacyCheck)).setChecked(true);
        login.findViewById(ViewIds.btn_send_code).performClick();
        ShadowLooper.idleMainLooper();

        type(login, ViewIds.codeEdit, server.lastCheckNo(PHONE));
        assertFalse(AccountManager.getUid().isEmpty());
        assertEquals(PHONE, ApiClient.getInstance().fetchAccount().join().getPhone());
        assertTrue(login.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.velsatro.scanner.ACTION_LOGIN_SUCCESS".equals(i.getAction())));
    }

    @Test
    public void phoneSignInWithoutARedirectGivesTheCallerOkAndItsExtras() {
        android.os.Bundle asked = new android.os.Bundle();
        asked.putString("next", "publish");
        Intent request = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("data", asked);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        type(login, ViewIds.et_phone, PHONE);
        ((CheckBox) login.findViewById(ViewIds.privacyCheck)).setChecked(true);
        login.findViewById(ViewIds.btn_send_code).performClick();
        ShadowLooper.idleMainLooper();

        type(login, ViewIds.codeEdit, server.lastCheckNo(PHONE));
        assertTrue(login.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("publish", shadowOf(login).getResultIntent().getStringExtra("next"));
    }

    @Test
    public void userCentreRouteOpensTheLoginUntilSignedIn() throws Exception {
        AccountManager.clearSession();
        Router.getInstance();
        // the interceptor opens the login with ARouter's application, which ARouter keeps from the first test
        Field context = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
        Router.getInstance().build("/user/center").navigation(RuntimeEnvironment.getApplication());
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("/user/center", login.getStringExtra("from_path"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        signIn();
        Router.getInstance().build("/user/center").navigation(RuntimeEnvironment.getApplication());
        assertEquals(UserCenterActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userCentreShowsTheProfileAndSavesANewName() throws Exception {
        signIn();
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(PHONE, ((TextView) centre.findViewById(ViewIds.tv_phone)).getText().toString());

        centre.findViewById(ViewIds.iv_edit).performClick();
        type(centre, ViewIds.et_nickname, "Ann");
        centre.findViewById(ViewIds.tv_confirm).performClick();
        TextView name = centre.findViewById(ViewIds.tv_nickname);
        for (int i = 0; i < 100 && !"Ann".contentEquals(name.getText()); i++) { // the update is sent in the background
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Ann", name.getText().toString());
        assertEquals("Ann", ApiClient.getInstance().fetchAccount().join().getName());
    }

    @Test
    public void changingThePhoneBindsTheCheckedNumber() {
        signIn();
        UpdatePhoneActivity screen = Robolectric.buildActivity(UpdatePhoneActivity.class).setup().get();
        type(screen, ViewIds.et_phone, "13900139000");
        screen.findViewById(ViewIds.btn_send_code).performClick();
        type(screen, ViewIds.et_code, "0000");
        screen.findViewById(ViewIds.btn_submit).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing()); // a wrong check number binds nothing

        type(screen, ViewIds.et_code, server.lastCheckNo("13900139000"));
        screen.findViewById(ViewIds.btn_submit).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals("13900139000", ApiClient.getInstance().fetchAccount().join().getPhone());
    }

    @Test
    public void closingTheAccountFromTheMoreMenuAsksForConfirmation() {
        signIn();
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        centre.getHeaderBar().moreItemsContainer.performClick();
        View closeAccount = ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        closeAccount.performClick(); // "注销账户"
        ShadowLooper.idleMainLooper();
        ShadowWindowManagerImpl wm = Shadow.extract(centre.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(wm.getViews().stream().anyMatch(v -> v instanceof DialogOverlay));
    }
}
