/*
 * Lets the user edit their nickname on a separate screen, using the host activity's header-bar
 * confirm button as the save action. The button is enabled only while the field holds non-blank
 * text. On resume, the field is prefilled from the UserInfoViewModel shared with the activity. A
 * successful save hands the new profile to that view model and routes back to the user center;
 * onDetach hides the button again.
 */
package com.velsatro.app.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.velsatro.model.UserInfo;
import com.velsatro.widget.ActionBar;

import router.Router;

import app.api.ApiClient;
import app.resids.LayoutIds;
import app.resids.ViewIds;
import app.service.AccountManager;

import app.resources.DrawableRes2;
import app.resources.IdRes2;

public class UserNameFragment extends Fragment {


    public ActionBar actionBar;

    public EditText nameEdit;

    public UserInfoViewModel viewModel;

    public AccountManager userStore;

    public UserCenterActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host is a UserCenterActivity.
        activity = (UserCenterActivity)context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_user_name, container, false);

        // 获取保存对象
        viewModel = new ViewModelProvider(activity).get(UserInfoViewModel.class);
        userStore = new AccountManager(activity.getApplicationContext());


        // The confirm button belongs to the activity's header bar, not to this fragment's layout,
        // which is why onDetach must hide it again.
        actionBar = activity.getHeaderBar();

        final TextView confirmButton = actionBar.findViewById(IdRes2.topbar_confirm);
        confirmButton.setVisibility(View.VISIBLE);
        // Starts disabled, with the inactive background, until the user types something.
        confirmButton.setEnabled(false);
        confirmButton.setBackgroundResource(DrawableRes2.topbar_button_bg1);
        confirmButton.setText("\u786e\u8ba4");
        confirmButton.setOnClickListener(this::onSaveClick);

        nameEdit = view.findViewById(ViewIds.et_name);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String regex = s.toString();
                // The button is enabled only for text with non-whitespace content. For example, "
                // " disables it and " a" enables it.
                if(regex != null && regex.trim().length() >0 ) {
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundResource(DrawableRes2.topbar_button_bg2);
                }else{
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(DrawableRes2.topbar_button_bg1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the shared header button so it does not remain visible on other screens of the
        // activity.
        actionBar.findViewById(IdRes2.topbar_confirm).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 已有昵称时填入输入框
        UserInfo userInfo = viewModel.getProfileLiveData().getValue();
        if(userInfo != null){
            String name = userInfo.getName();
            // A blank or missing name leaves the field as it is.
            if(name != null && name.trim().length() >0 ){
                nameEdit.setText(name);
            }
        }
    }

    private void onSaveClick(View view) {
        // Nothing here checks for an empty name; the only guard is that the confirm button is
        // disabled for blank text.
        String username = nameEdit.getText() == null ? "" : nameEdit.getText().toString().trim();

        UserInfo account = viewModel.getProfileLiveData().getValue();
        if (account == null) {
            return;
        }
        // Sends the cached sex unchanged. No request is made if no profile is cached yet.
        ApiClient.getInstance().updateAccount(username, account.getSex(), "")
            .thenApply(userInfo -> {
                onNameUpdated(userInfo);
                return null;
            })
            .exceptionally(e -> {
                new Handler(Looper.getMainLooper()).post(() -> onUpdateError(e));
                return null;
            });
    }

    private void onNameUpdated(UserInfo updateUserResponse) {
        // A null response throws here inside thenApply, which leads to the error toast through the
        // exceptionally branch.
        updateUserResponse.toString();
        new Handler(Looper.getMainLooper()).post(() -> {
            viewModel.updateProfile(updateUserResponse);


            Toast.makeText(activity, "\u4fee\u6539\u4e2a\u4eba\u4fe1\u606f\u5b8c\u6210", Toast.LENGTH_SHORT).show();
            // FLAG_ACTIVITY_CLEAR_TOP is set on the route back to the user center, so a running
            // instance of that screen can be brought forward, with the activities above it
            // cleared, rather than a new one being stacked.
            Router.getInstance().build("/user/center").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation(activity);
        });
    }

    private void onUpdateError(Throwable throwable) {
        Toast.makeText(activity, "\u4fee\u6539\u4e2a\u4eba\u4fe1\u606f\u51fa\u9519\uff0cerror:" + throwable.toString(), Toast.LENGTH_SHORT).show();
    }

}
