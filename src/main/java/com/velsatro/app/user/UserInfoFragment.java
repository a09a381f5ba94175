/*
 * Shows the signed-in user's profile and handles edits to it: the nickname, gender via a popup,
 * phone via a routed screen, WeChat bind and unbind, logout, and account closing from the header
 * bar's "more" popup. Profile data lives in an activity-scoped UserInfoViewModel whose LiveData is
 * observed into showProfile, so UserNameFragment's updates reach this screen as well.
 * refreshProfile runs on every resume and on swipe-to-refresh. Network calls return
 * CompletableFutures, and each callback is posted to the main looper before it touches views. The
 * host activity is captured in onAttach and the view model is set in onCreateView, so onResume
 * depends on both having run.
 */
package com.velsatro.app.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velsatro.model.ApiResponse2;
import com.velsatro.model.UserInfo;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import app.analytics.TrackerManager;
import app.api.ApiClient;
import app.resids.DrawableIds;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;
import app.service.AccountManager;
import app.util.DeviceUtils;
import app.util.ImageLoader2;
import app.util.LocalConfigManager;

import app.resources.DrawableRes2;

import router.Router;

import userinfo.EditUserInfoPopup;

public class UserInfoFragment extends Fragment {

    public Button logoutButton;
    public ImageView avatarImage;

    /**
     * Kept in a field so that onDestroy can dismiss the account-closing dialog if it is still
     * showing.
     */
    public DialogOverlay dialog;

    public TextView nicknameText;
    public EditText nicknameEdit;
    public TextView confirmNameButton;
    public View editNameButton;
    public View editLayout;

    public TextView wechatText;
    public TextView genderText;
    public TextView phoneText;

    public LinearLayout containerLayout;
    public LinearLayout wechatRow;
    public LinearLayout genderRow;
    public LinearLayout phoneRow;

    /**
     * Obtained from the host activity's ViewModelProvider, so every fragment of that activity
     * asking for UserInfoViewModel receives this same instance.
     */
    public UserInfoViewModel viewModel;

    public AccountManager userSession;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Set in onAttach by casting the context, and null until then; the header bar, dialogs and
     * toasts all go through it.
     */
    public UserCenterActivity activity;

    public ImageView menuIcon;
    /**
     * Created on the first showMorePopup call and reused after that.
     */
    public PopupWindow popupWindow;
    public View anchorView;

    /**
     * Runs after onCreateView, so viewModel and refreshLayout are already set; the header "more"
     * button is reinstalled here because onPause removes it.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 刷新个人信息
        refreshProfile();
        initMoreItems();
    }

    /**
     * Points the header bar's more-items button at showMorePopup; does nothing if no host activity
     * is attached.
     */
    private void initMoreItems(){
        if(activity != null) {
            activity.getHeaderBar().setmMoreDotImg(DrawableRes2.more_dot);
            activity.getHeaderBar().setMoreItemsVisibility(View.VISIBLE);
            activity.getHeaderBar().setMoreItemsClickListener(view -> {
                showMorePopup();
            });
        }
    }

    /**
     * Hides the header's more-items button and clears its listener so that a tap cannot reach this
     * fragment while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(activity != null) {
            activity.getHeaderBar().setMoreItemsVisibility(View.GONE);
            activity.getHeaderBar().setMoreItemsClickListener(null);
        }
    }

    /**
     * 初始化更多弹窗列表
     */
    public View createMorePopupView(){
        // Builds a vertical layout holding a single text item whose click starts account closing;
        // the item is 120 x 40 dp, with 10 dp margins and 6 dp elevation.
        LinearLayout rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);
        TextView closeButton = new TextView(activity);
        closeButton.setText("\u6ce8\u9500\u8d26\u6237");
        closeButton.setBackgroundColor(Color.WHITE);
        closeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setElevation(DeviceUtils.dpToPx(activity, 6));
        closeButton.setOnClickListener(this::onCloseAccountClick);
        // The margins are set only after addView, because the child gets its
        // LinearLayout.LayoutParams when it is added; before that, getLayoutParams would return
        // null.
        rootView.addView(closeButton, DeviceUtils.dpToPx(activity, 120),  DeviceUtils.dpToPx(activity,40));
        ((LinearLayout.LayoutParams)closeButton.getLayoutParams()).setMargins(DeviceUtils.dpToPx(activity, 10),  DeviceUtils.dpToPx(activity,10),  DeviceUtils.dpToPx(activity,10),  DeviceUtils.dpToPx(activity,10));
        return rootView;
    }

    /**
     * 展示个人信息
     */
    public final void showProfile(UserInfo account) {
        // A null profile leaves every view unchanged. The nickname line shows the name if it is
        // non-blank, and otherwise the masked phone from maskPhone.
        if (account != null) {
            account.toString();
            // 修改昵称
            if (account.getName() != null && account.getName().trim().length() > 0) {
                nicknameText.setText(account.getName());
            } else {
                nicknameText.setText(maskPhone(account.getPhone()));
            }
            // 修改性别
            switch (account.getSex()) {
                // Only sex codes 1 and 2 have their own labels; 0 and any other value fall through
                // to the default label.
                case 1:
                    genderText.setText("\u7537");
                    break;
                case 2:
                    genderText.setText("\u5973");
                    break;
                default:
                    genderText.setText("\u4fdd\u5bc6");
                    break;
            }

            // 修改手机号
            String phone = account.getPhone();
            // A blank or null phone keeps whatever phoneText already shows, such as the value
            // onProfileLoaded read from stored account data.
            if (phone != null && phone.trim().length() > 0) {
                phoneText.setText(phone);
            }

            // The portrait goes into menuIcon, not avatarImage, keyed by the profile's portrait
            // MD5.
            ImageLoader2.getInstance().loadAccountPortrait(account.getPortraitMd5(), menuIcon);
        }
    }

    /**
     * Returns a fixed "not bound" label when the phone is empty or has fewer than 7 characters;
     * otherwise returns a label built from the last four characters.
     */
    public final String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone) || phone.length() < 7) {
            return "\u672a\u7ed1\u5b9a";
        }

        // For example, "1234567" has length 7, so substring(3) gives "4567", which is appended to
        // the prefix.
        return "\u7528\u6237" + phone.substring(phone.length() - 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the result that carries the "code" extra sent to bindWx.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return;
                }
               String wechatCode = data.getStringExtra("code");

                UserInfo profile = viewModel.getProfileLiveData().getValue();
                // Sends 1 when the cached profile has a non-empty name and 0 otherwise, including
                // when no profile is cached yet.
                int username = profile != null && !TextUtils.isEmpty(profile.getName()) ? 1 : 0;

                // Reads the "hasImg" flag from local config, defaulting to false, and sends it as
                // 1 or 0.
                int mHasImg = LocalConfigManager.getBoolean("hasImg",false) ? 1 : 0;

                // The future's callbacks may run off the main thread, so both outcomes are posted
                // to the main looper before they touch views or show toasts.
                ApiClient.getInstance().bindWx(wechatCode, mHasImg, username, DeviceUtils.getDeviceId())
                        .thenAccept(bindWxResponse ->{
                            new Handler(Looper.getMainLooper()).post(() -> {
                                onBindSuccess();
                            });
                        }).exceptionally(e -> {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                onBindError(e);
                            });
                            return null;
                        });
            }
        }
    }

    // -------------------------------

    private void onCloseAccountClick(View view) {
        // Logs the click event first, then opens the confirmation dialog; no account is closed
        // until that dialog is confirmed.
        TrackerManager.trackUiEvent(
                "ScanTracker", "1045", "user_center",
                "click", "close_account",
                new HashMap<>());
        showCloseAccountDialog();
    }

    private void onBindSuccess(){
        ToastUtils.showText(getActivity(), "\u7ed1\u5b9a\u6210\u529f");
        // onWechatRowClick compares against this exact text to choose between the unbind and bind
        // dialogs.
        wechatText.setText("\u5df2\u7ed1\u5b9a");
    }

    private void onBindError(Throwable throwable){
        ToastUtils.showText(getActivity(), "\u7ed1\u5b9a\u5931\u8d25" + throwable.getMessage());
    }

    // -------------------------------

    /**
     * 注销账户
     */
    public void unregisterAccount() {
        // Both outcomes are posted to the main looper. Success shows a toast and finishes the host
        // activity; failure only shows a toast.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        viewModel.getRepository().loadUserProfile().thenAccept(accountResponse ->
                mainHandler.post(() -> onUnregisterSuccess())
        ).exceptionally(e -> {
            mainHandler.post(() -> onUnregisterError());
            return null;
        });
    }

    private void onUnregisterSuccess() {
        ToastUtils.showText(activity, "\u6ce8\u9500\u8d26\u53f7\u6210\u529f");
        activity.finish();
    }

    private void onUnregisterError() {
        ToastUtils.showText(activity, "\u6ce8\u9500\u8d26\u53f7\u5931\u8d25");
    }

    /**
     * 保存昵称
     * */
    public void saveNickname() {
        // Returns without sending a request when no profile is cached or when the trimmed input is
        // empty.
        String username = nicknameEdit.getText() == null ? "" : nicknameEdit.getText().toString().trim();

        UserInfo account = viewModel.getProfileLiveData().getValue();
        if (account == null) {
            return;
        }

        if(username.equals("")){
            return;
        }

        // Sends the cached sex along with the new name, so the update keeps the current gender
        // unchanged.
        ApiClient.getInstance().updateAccount(username, account.getSex(), "")
                .thenApply(userInfo -> {
                    onProfileUpdated(userInfo);
                    return null;
                }).exceptionally(e -> {
                   new Handler(Looper.getMainLooper()).post(() -> onProfileUpdateError(e));
                   return null;
                });
    }



    private void onProfileUpdated(UserInfo updateUserResponse) {
        // A null response makes toString throw inside thenApply, which completes the future
        // exceptionally and leads to the error toast instead.
        updateUserResponse.toString();
        new Handler(Looper.getMainLooper()).post(() -> {
            viewModel.updateProfile(updateUserResponse);
            Toast.makeText(activity, "\u4fee\u6539\u4e2a\u4eba\u4fe1\u606f\u5b8c\u6210", Toast.LENGTH_SHORT).show();
        });
    }

    private void onProfileUpdateError(Throwable throwable) {
        Toast.makeText(activity, "\u4fee\u6539\u4e2a\u4eba\u4fe1\u606f\u51fa\u9519\uff0cerror:" + throwable.toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * 刷新个人信息
     */
    public final void refreshProfile() {
        // The view model posts a successful result to its LiveData, which reaches showProfile
        // through the observer. The completion here only finishes the refresh UI.
        CompletableFuture<UserInfo> accountResponse = viewModel.loadProfile();

        accountResponse.whenComplete((account, error) -> {
            // whenComplete runs on both success and failure, so the swipe spinner is always
            // stopped, even after an error.
            new Handler(Looper.getMainLooper()).post(() -> onProfileLoaded(account, error));
        });
    }

    /**
     * 个人信息响应结果
     */
    private void onProfileLoaded(UserInfo account, Throwable throwable) {
        // Ignores the passed account and error, and fills the phone and WeChat rows from the
        // account stored by AccountManager instead.
        refreshLayout.setRefreshing(false);

        phoneText.setText(userSession.readStoredAccount().getPhone());
        if(!TextUtils.isEmpty(userSession.readStoredAccount().getWechat())){
            wechatText.setText("\u5df2\u7ed1\u5b9a");
        }else{
            wechatText.setText("\u672a\u7ed1\u5b9a");
        }
        // The key changes once every 180000 ms (three minutes). For example, 540000 ms gives "3",
        // and it stays "3" until 720000 ms, so refreshes inside one window pass the same string.
        ImageLoader2.getInstance().loadAccountPortrait(System.currentTimeMillis() / 180000L + "", menuIcon);
    }

    // -------------------------------

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless this fragment is hosted by a
        // UserCenterActivity.
        activity = (UserCenterActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates this fragment's own AccountManager, which is separate from the one held by the
        // view model.
        userSession = new AccountManager(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a still-open dialog and drops the reference so the dialog does not outlive the
        // fragment.
        if (dialog != null) {
            dialog.dismissWithAnimation();
            dialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_user_info, container, false);
        logoutButton = view.findViewById(ViewIds.exitLogin);
        logoutButton.setOnClickListener(this::onLogoutClick);

        menuIcon = view.findViewById(ViewIds.menu_icon);
        // The menu and avatar click handlers are static and do nothing.
        menuIcon.setOnClickListener(UserInfoFragment::onMenuClick);

        avatarImage = view.findViewById(ViewIds.iv_avatar);
        avatarImage.setImageResource(DrawableIds.avatar);
        avatarImage.setOnClickListener(UserInfoFragment::onAvatarClick);

        containerLayout = view.findViewById(ViewIds.layout_container);

        nicknameText = view.findViewById(ViewIds.tv_nickname);

        editLayout = view.findViewById(ViewIds.edit_name_layout);
        nicknameEdit = view.findViewById(ViewIds.et_nickname);
        confirmNameButton = view.findViewById(ViewIds.tv_confirm);
        editNameButton = view.findViewById(ViewIds.iv_edit);
        editNameButton.setOnClickListener(this::onEditNameClick);
        confirmNameButton.setOnClickListener(this::onConfirmNameClick);

        genderRow = view.findViewById(ViewIds.row_gender);
        genderText = view.findViewById(ViewIds.tv_gender);
        genderRow.setOnClickListener(this::onGenderRowClick);

        phoneRow = view.findViewById(ViewIds.row_phone);
        phoneText = view.findViewById(ViewIds.tv_phone);
        phoneRow.setOnClickListener(this::onPhoneRowClick);

        wechatRow = view.findViewById(ViewIds.row_wechat);
        wechatText = view.findViewById(ViewIds.tv_wechat);
        wechatRow.setOnClickListener(this::onWechatRowClick);

        refreshLayout = view.findViewById(ViewIds.refresh_layout);
        // A pull-to-refresh gesture runs the same reload as onResume.
        refreshLayout.setOnRefreshListener(this::refreshProfile);

        viewModel = new ViewModelProvider(activity).get(UserInfoViewModel.class);
        // The observer is tied to the activity's lifecycle, not to this fragment's view, so it
        // keeps receiving values while the activity is alive.
        viewModel.getProfileLiveData().observe(activity, this::showProfile);

        // Serves as the anchor whose window is used to position the "more" popup.
        anchorView = view.findViewById(ViewIds.moreItemsMainLayout);

        return view;
    }

    public static void onMenuClick(View view) {

    }

    public static void onAvatarClick(View view) {

    }

    private void onEditNameClick(View view) {
        // Fills the editor with the text currently on screen, which may be the masked phone label
        // when the profile has no name.
        String username = nicknameText.getText() == null ? "" : nicknameText.getText().toString().trim();
        nicknameEdit.setText(username);
        nicknameEdit.setVisibility(View.VISIBLE);
        confirmNameButton.setVisibility(View.VISIBLE);
        nicknameText.setVisibility(View.GONE);
        editNameButton.setVisibility(View.GONE);

        editLayout.setVisibility(View.VISIBLE);
    }

    private void onConfirmNameClick(View view) {
        // 打点
        TrackerManager.trackUiEvent(
                "ScanTracker", "1045", "user_center",
                "click", "edit_name",
                new HashMap<>());
        // Switches back to display mode right away, whatever the outcome of the request. The
        // displayed name changes only when the update reaches showProfile through the LiveData.
        saveNickname();
        nicknameEdit.setVisibility(View.GONE);
        confirmNameButton.setVisibility(View.GONE);
        nicknameText.setVisibility(View.VISIBLE);
        editNameButton.setVisibility(View.VISIBLE);

        editLayout.setVisibility(View.GONE);
    }

    private void onGenderRowClick(View view) {
        // Passes this fragment to the popup and shows it as a dropdown below menuIcon.
        EditUserInfoPopup mSexSelectPopupWindow = new EditUserInfoPopup(activity, this);
        mSexSelectPopupWindow.showAsDropDown(menuIcon);
    }

    private void onPhoneRowClick(View view) {
        Router.getInstance().build("/user/setPhone").navigation(activity);
    }

    private void onWechatRowClick(View view) {
       // Decides from the on-screen label: the bound text set by onBindSuccess or onProfileLoaded
       // opens the unbind dialog, and any other text opens the bind dialog.
       if(wechatText.getText().toString().equals("\u5df2\u7ed1\u5b9a")){
            showUnbindDialog();
        }else{
            showBindDialog();
       }
    }

    private void onLogoutClick(View view) {
        // Logs out before logging the click event, then finishes the host activity if one is
        // attached.
        userSession.logout();
        TrackerManager.trackUiEvent(
                "ScanTracker", "1045", "user_center",
                "click", "logout",
                new HashMap<>());
        if(activity != null) {
            activity.finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission request 1 opens the camera with result code 2. Permission request 2 opens the
        // album with result code 3. A denied or empty result shows a hint to grant the permission
        // in settings.
        switch (requestCode){
            // Only the first entry of grantResults decides the outcome; an empty array counts as
            // denied.
            case  1:
                // 如果用户同意权限弹窗，打开相机
                if(grantResults.length> 0 && grantResults[0]   == PackageManager.PERMISSION_GRANTED){
                    Intent intent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, 2);
                }else {
                    ToastUtils.showText(activity, "\u60a8\u53ef\u4ee5\u5728\u8bbe\u7f6e\u4e2d\u6388\u4e88\u4f7f\u7528\u76f8\u673a\u6743\u9650");
                }
                break;
            case 2:
                // 相册权限申请
                if(grantResults.length> 0 && grantResults[0]   == PackageManager.PERMISSION_GRANTED){
                    // 如果用户同意权限弹窗 打开相册
                    Intent intent =new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 3);
                }else {
                    ToastUtils.showText(activity, "\u60a8\u53ef\u4ee5\u5728\u8bbe\u7f6e\u4e2d\u6388\u4e88\u8bfb\u53d6\u76f8\u518c\u6743\u9650");
                }
                break;
            default:
                    break;
        }
    }

    /**
     * 显示注销账户确认弹窗
     */
    public  void showCloseAccountDialog() {
        TextView label = new TextView(activity);
        label.setTextColor(Color.BLACK);
        label.setPadding(0, DeviceUtils.dpToPx(activity,20), 0, DeviceUtils.dpToPx(activity,20));
        label.setLineSpacing(0, 1.2f);
        label.setText(StringIds.close_account_message);

        // The primary button logs a cancel event and dismisses the dialog. The secondary button
        // goes to onCloseAccountConfirm, which starts the unregister call.
        dialog = new DialogOverlay(activity)
                .setMessageText(
                        getResources().getString(StringIds.close_account_prompt)
                )
                .setSubtitleText("\u786e\u8ba4\u6ce8\u9500")
                .setMode(1)
                .setMessageAlignment(
                        2
                )
                .setContentAlignment(
                        2
                )
                .setSubtitleColor(Color.parseColor("#27C393"))
                .setCustomContent(label)
                .setTitleText("\u53d6\u6d88")
                .setContainerBackground(
                        DrawableIds.dialog_background
                )
                .setPrimaryListener(v -> {
                    // 打点：取消
                    TrackerManager.trackUiEvent(
                            "ScanTracker", "1045", "user_center",
                            "click", "close_account_cancel",
                            new HashMap<>());
                    ((DialogOverlay) v).dismissWithAnimation();
                }).setSecondaryListener((v) -> onCloseAccountConfirm(v));
        dialog.show();
        // Closes the "more" popup once the dialog is on screen, since the popup's item is what
        // opened it.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Logs the event, starts the unregister request, and dismisses the dialog without waiting for
     * the result.
     */
    private void onCloseAccountConfirm(View v){
        TrackerManager.trackUiEvent(
                "ScanTracker", "1045", "user_center",
                "click", "close_account_confirm",
                new HashMap<>());
        unregisterAccount();
        ((DialogOverlay) v).dismissWithAnimation();
    }

    // ------------------------下面是wx------------------------------------------------------------

    public void showBindDialog(){
        // Cancel only dismisses the dialog; the other button starts WeChat login through
        // LoginActivity.
        new DialogOverlay(getContext())
                .setMessageText("\u786e\u8ba4\u7ed1\u5b9a\u5fae\u4fe1\uff1f")
                .setTitleText("\u53d6\u6d88")
                .setSubtitleText("\u53bb\u7ed1\u5b9a")
                .setPrimaryListener(v -> {
                    onBindCancel(v);
                }).setSecondaryListener((v) -> {
                    onGoBindClick(v);
                }).show();
    }

    /**
     * Cancel only dismisses the dialog; confirm sends the unbind request.
     */
    public void showUnbindDialog(){
        new DialogOverlay(getContext())
                .setMessageText("\u786e\u8ba4\u89e3\u7ed1\u5fae\u4fe1\uff1f")
                .setTitleText("\u53d6\u6d88")
                .setSubtitleText("\u89e3\u9664\u7ed1\u5b9a")
                .setPrimaryListener(v -> {
                    onUnbindCancel(v);
                }).setSecondaryListener((v) -> {
                    onUnbindConfirm(v);
                }).show();
    }

    public static void onBindCancel(View view){
        ((DialogOverlay) view).dismissWithAnimation();
    }

    private void onGoBindClick(View view) {
        LoginActivity.startWechatLogin(this.activity);

        ((DialogOverlay) view).dismissWithAnimation();
    }


    public static void onUnbindCancel(View view){
        ((DialogOverlay) view).dismissWithAnimation();
    }

    private void onUnbindConfirm(View view){
        // The label changes to "not bound" only when the request completes normally; the dialog
        // closes at once either way.
        ApiClient.getInstance().cancelWxBinding().thenAccept(apiResponse2 -> {
           new Handler(Looper.getMainLooper()).post(() -> onUnbindSuccess(apiResponse2));
        });
        ((DialogOverlay) view).dismissWithAnimation();
    }

    private void onUnbindSuccess(ApiResponse2 updateUserResponse) {
        wechatText.setText("\u672a\u7ed1\u5b9a");
    }


    // ------------------------弹窗界面------------------------------------------------------------

    public final void showMorePopup() {
        // Created once, sized to wrap its content, and reused on later calls.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(this.createMorePopupView(), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
        }
        // Shown at the top end of the anchor's window, offset 14 dp horizontally and 90 dp
        // vertically.
        popupWindow.showAtLocation(anchorView, Gravity.END | Gravity.TOP, DeviceUtils.dpToPx(activity, 14), DeviceUtils.dpToPx(activity, 90));
    }
}
