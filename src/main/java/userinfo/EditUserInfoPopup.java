/*
 * A full-screen popup that lets the user pick one of two sex options and sends the choice to the
 * server. The constructor reads the current profile from the activity's view model before initView
 * runs, so initView can preselect the matching button. Tapping an option row or its radio button
 * checks it and submits it straight away. The request's callbacks post back to the main looper,
 * where the view model is updated, a toast is shown and the popup is dismissed.
 */
package userinfo;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.velsatro.app.user.UserInfoFragment;
import com.velsatro.app.user.UserInfoViewModel;
import com.velsatro.model.UserInfo;

import app.api.ApiClient;

import app.resids.LayoutIds;
import app.resids.ViewIds;

public class EditUserInfoPopup extends PopupWindow implements View.OnClickListener {
    public Context context;
    public LinearLayout layoutOption1;
    public LinearLayout layoutOption2;
    public RadioButton radioOption1;
    public RadioButton radioOption2;
    public UserInfoFragment fragment;
    public AppCompatActivity activity;
    public UserInfoViewModel viewModel;
    public UserInfo userInfo;

    public EditUserInfoPopup(AppCompatActivity activity, Fragment fragment) {
        // The cast throws ClassCastException unless the fragment is a UserInfoFragment; the
        // fragment's context is later used for the toasts.
        this.fragment = (UserInfoFragment) fragment;
        this.activity = activity;
        this.viewModel = ViewModelProviders.of(activity).get(UserInfoViewModel.class);
        this.userInfo = viewModel.getProfileLiveData().getValue();
        initView(this.activity.getApplicationContext());
    }

    public final void initView(Context context) {
        this.context = context;

        View view = LayoutInflater.from(context).inflate(LayoutIds.geek_modify_profile_popup, null);

        layoutOption1 = view.findViewById(ViewIds.option_button1);
        layoutOption2 = view.findViewById(ViewIds.option_button2);

        layoutOption1.setOnClickListener(this);
        layoutOption2.setOnClickListener(this);
        view.findViewById(ViewIds.cancel_button).setOnClickListener(this);

        radioOption1 = view.findViewById(ViewIds.option1);
        radioOption2 = view.findViewById(ViewIds.option2);

        radioOption1.setOnClickListener(this);
        radioOption2.setOnClickListener(this);

        // Each listener unchecks the other button, so at most one option stays checked.
        radioOption1.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                radioOption2.setChecked(false);
            }
        });
        radioOption2.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                radioOption1.setChecked(false);
            }
        });

        // With no profile, or a sex matching neither constant, neither button starts checked.
        if (userInfo != null) {
            if (userInfo.getSex() == UserInfo.GENDER_MALE) {
                radioOption1.setChecked(true);
            } else if (userInfo.getSex() == UserInfo.GENDER_FEMALE) {
                radioOption2.setChecked(true);
            }
        }

        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(false);
        update();
        // A translucent background dims the screen behind the popup.
        setBackgroundDrawable(new ColorDrawable(0x50000000));

        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        // The row and its radio button share a branch, so either tap checks the option and submits
        // it at once, with no separate confirm step.
        if (v.getId() == ViewIds.option_button1 || v.getId() == ViewIds.option1) {
            radioOption1.setChecked(true);
            submitOption(UserInfo.GENDER_MALE);
        } else if (v.getId() == ViewIds.option_button2 || v.getId() == ViewIds.option2) {
            radioOption2.setChecked(true);
            submitOption(UserInfo.GENDER_FEMALE);
        } else if (v.getId() == ViewIds.cancel_button) {
            dismiss();
        }
    }

    public final void submitOption(int sex) {
        // Without a profile nothing is sent and the popup stays open.
        if(userInfo == null) return;
        String token = userInfo.getName();
        // The profile's name is passed as the token argument. Both callbacks return null because
        // their results are never read, and exceptionally also catches exceptions thrown inside
        // postSuccess.
        ApiClient.getInstance().updateAccount(token, sex, "")
                .thenApply(this::postSuccess)
                .exceptionally(this::postFailure);
    }

    private Object postSuccess(UserInfo profile) {
        // A null profile throws NullPointerException here, which sends control to postFailure
        // instead of posting success.
        profile.toString();
        // The future's callbacks may run off the main thread, so the UI work is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(() -> showSuccess(profile));
        return null;
    }

    private Object postFailure(Throwable error) {
        new Handler(Looper.getMainLooper()).post(this::showFailure);
        return null;
    }

    private void showFailure() {
        Toast.makeText(fragment.getContext(), "修改个人信息出错", Toast.LENGTH_SHORT).show();
        dismiss();
    }

    private void showSuccess(UserInfo profile) {
        // The view model is updated before dismissing, so observers of the profile get the new
        // value.
        viewModel.updateProfile(profile);
        Toast.makeText(fragment.getContext(), "修改个人信息完成", Toast.LENGTH_SHORT).show();
        dismiss();
    }
}
