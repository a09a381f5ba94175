package com.velsatro.app.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.velsatro.widget.ToastUtils;

import app.api.ApiClient;
import app.resids.LayoutIds;
import app.resids.ViewIds;
import app.util.PhoneValidator;

/**
 * Phone entry of the login card (written from LoginActivity, which shows it first): once the terms
 * are accepted and the number is valid, a check number is sent to the phone and
 * PhoneCodeCheckFragment takes over, reading the phone from the shared view model.
 */
public class PhoneInputFragment extends Fragment {

    public LoginViewModel viewModel;

    public EditText phoneEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.fragmentPhoneInput, container, false);
        viewModel = new ViewModelProvider(getActivity()).get(LoginViewModel.class);

        phoneEdit = v.findViewById(ViewIds.et_phone);
        CheckBox privacyCheck = v.findViewById(ViewIds.privacyCheck);
        privacyCheck.setChecked(Boolean.TRUE.equals(viewModel.getPrivacyAcceptedLive().getValue()));
        privacyCheck.setOnCheckedChangeListener((button, checked) -> viewModel.getPrivacyAcceptedLive().setValue(checked));
        v.findViewById(ViewIds.btn_send_code).setOnClickListener(this::onSendCodeClick);
        return v;
    }

    private void onSendCodeClick(View v) {
        if (!Boolean.TRUE.equals(viewModel.getPrivacyAcceptedLive().getValue())) {
            ToastUtils.show(getActivity(), "您需要同意《用户协议》与《隐私政策》");
            return;
        }
        String phone = phoneEdit.getText().toString().trim();
        if (!PhoneValidator.isValidPhone(phone)) {
            ToastUtils.show(getActivity(), "请输入正确的手机号");
            return;
        }
        viewModel.setPhone(phone);
        ApiClient.getInstance().fetchScannerCheckNo(phone).thenAccept(res -> {
            new Handler(Looper.getMainLooper()).post(this::showCodeCheck);
        }).exceptionally(e -> {
            new Handler(Looper.getMainLooper()).post(() -> ToastUtils.show(getActivity(), "验证码发送失败"));
            return null;
        });
    }

    private void showCodeCheck() {
        if (getActivity() == null) return;
        viewModel.timestampLive.setValue(System.currentTimeMillis());
        getParentFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, new PhoneCodeCheckFragment()).commit();
    }
}
