/*
 * Lets the user enter a six-digit market process id and turns it into a launch action of type 10.
 * onCreateView adds a submit text view to the host's toolbar, and onDestroyView removes it.
 * Submitting fetches the public process info, checks it with validateProcess, then reuses the
 * stored copy or downloads a new one in fetchProcess. The outcome is posted to the fragment's
 * handler, which calls launchAction on success or shows a toast on failure. A watcher that is
 * attached only while the id field has focus strips leading zeros from it.
 */
package scanner.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.api.ApiClient;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.service.AccountManager;
import app.service.MarketProcessService;
import app.util.DeviceUtils;
import app.util.TextWatcherAdapter;

import com.google.android.accessibility.talkback.databinding.FragmentLaunchMarketProcessBinding;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.MarketProcess;
import com.velsatro.model.AppItem;
import com.velsatro.model.FlowItem;
import com.velsatro.model.RpaTemplate;
import com.velsatro.model.UserInfo;
import com.velsatro.widget.ActionBar;
import com.velsatro.widget.ToastUtils;

import java.util.concurrent.CompletableFuture;

import pcg.talkbackplus.TalkbackplusApplication;

import app.process.ProcessLoader;

import exception.ProcessException;

public class LaunchActionMarketProcessFragment extends LaunchActionSelectBaseFragment {
    public final String tag = "LaunchActionMarketProcessFragment";

    public MarketProcessService repository;

    public FragmentLaunchMarketProcessBinding binding;

    public TextView actionTextView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        repository = new MarketProcessService(getContext());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSource("select_market_process");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        binding = FragmentLaunchMarketProcessBinding.inflate(inflater, container, false);

        actionTextView = new TextView(getHostActivity());
        actionTextView.setText(getHostActivity().getString(ResourceIds.submit));
        actionTextView.setTextColor(getHostActivity().getColor(ColorRes.action_text_color));
        actionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = DeviceUtils.dpToPx(getHostActivity(), 12);
        actionTextView.setPadding(padding, padding, padding, padding);
        actionTextView.setOnClickListener(view -> onActionClick(view));
        // The submit button is added only when the host is a BaseActivity; any other host gets no
        // submit control.
        if (getHostActivity() instanceof BaseActivity) {
            ActionBar toolbar = ((BaseActivity) getHostActivity()).getToolbar();
            toolbar.addEndView(actionTextView);
            toolbar.showEndContainer();
        }

        binding.marketProcessInputField.setOnFocusChangeListener((v, hasFocus) -> onIdFocusChanged(v, hasFocus));

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors onCreateView so the button does not outlive this fragment's view.
        if (getHostActivity() instanceof BaseActivity) {
            ActionBar toolbar = ((BaseActivity) getHostActivity()).getToolbar();
            if (actionTextView != null) {
                toolbar.removeEndView(actionTextView);
            }
            toolbar.hideEndContainer();
        }
    }

    private void onActionClick(View v) {
        submitProcessId();
    }

    public final void submitProcessId() {
        String idInput = binding.marketProcessInputField.getText().toString();
        long serviceId;
        try {
            // Non-numeric input such as "12a" returns without any message.
            serviceId = Long.parseLong(idInput);
        } catch (Exception e) {
            // do nothing
            return;
        }
        // The id must be positive and exactly six characters long: "123456" passes, while "12345"
        // and "-12345" show the format error.
        if (serviceId <= 0L || idInput.length() != 6) {
            ToastUtils.showText(getContext(), "流程id格式错误");
            return;
        }
        showLoading();

        // Each stage runs only if the one before it succeeded. An exception thrown in
        // validateProcess or fetchProcess skips straight to exceptionally.
        ApiClient.getInstance()
                .fetchPublicProcessInfo(serviceId)
                .thenApply(f -> validateProcess(f))
                .thenCompose(f -> fetchProcess(f))
                .thenAccept(v -> postProcessReady(v))
                .exceptionally(e -> postLoadFailure(e));
    }

    public static RpaTemplate validateProcess(RpaTemplate item) {
        // The checks run in order, and the first failure throws a ProcessException whose message
        // later becomes the toast.
        if (item == null || item.getId() == 0L) {
            throw new ProcessException("未找到该流程");
        }
        // Any status other than 2 fails, and the status description is used as the message when
        // there is one.
        if (item.getStatus() != 2) {
            String error = FlowItem.StatusTexts.describeFlowStatus(item.getStatus());

            if (TextUtils.isEmpty(error)) {
                error = "流程不可用";
            }
            throw new ProcessException(error);
        }
        // With sort order 0, only a signed-in account whose id equals getUpdateTime2 passes.
        if (item.getSortOrder() == 0) {
            UserInfo user = AccountManager.getCurrentAccount();
            if (user == null || user.getId() != item.getUpdateTime2()) {
                throw new ProcessException("流程未公开");
            }
        }
        if (item.getAppInfoList() != null) {
            PackageManager pm = TalkbackplusApplication.getInstance()
                    .getPackageManager();
            // getPackageInfo throws for a package that is not installed. The first missing app
            // aborts with its label, or with APP when the label is empty.
            for (AppItem app : item.getAppInfoList()) {
                try {
                    pm.getPackageInfo(app.getPackageName(), 0);
                } catch (Exception _e) {
                    String label = app.getLabel();
                    if (TextUtils.isEmpty(label)) {
                        label = "APP";
                    }
                    throw new ProcessException(String.format("%s未安装。", label));
                }
            }
        }
        return item;
    }

    public final CompletableFuture<MarketProcess> fetchProcess(FlowItem flow) {
        MarketProcess process = repository.getProcess(flow.getId());
        // The stored copy is reused only when both versions match the fetched info, its data was
        // downloaded and icon_status is nonzero. Otherwise the process is downloaded again.
        if (process == null
                || (process.msg_version != flow.getCategory())
                || (process.file_version != flow.getType())
                || !process.data_download
                || process.icon_status == 0) {
            return ProcessLoader.downloadProcess(repository, flow)
                    .thenApply(s -> requireValidProcess(s))
                    .exceptionally(e -> rethrowLoadError(e));
        }
        return CompletableFuture.completedFuture(process);
    }

    public static MarketProcess requireValidProcess(MarketProcess process) {
        if (process == null || process.id < 0L) {
            throw new ProcessException("写入数据失败");
        }
        return process;
    }

    public static MarketProcess rethrowLoadError(Throwable e) {
        throw new ProcessException("获取流程数据失败，请稍候再试");
    }

    private void postProcessReady(MarketProcess process) {
        // The chain completes off the main thread, so the UI step is posted to the fragment's
        // handler.
        getHandler().post(() -> onProcessReady(process));
    }

    private void onProcessReady(MarketProcess process) {
        hideLoading();
        // Position 0 is passed because this action does not come from a list row.
        launchAction(10, process.getServiceId(), process.alias, 0);
    }

    private Void postLoadFailure(Throwable e) {
        getHandler().post(() -> showLoadFailure(e));
        return null;
    }

    private void showLoadFailure(Throwable e) {
        hideLoading();
        // The loading indicator is hidden first, but no toast is shown once the host activity is
        // destroyed.
        if (getHostActivity().isDestroyed()) {
            return;
        }
        // Exceptions thrown inside CompletableFuture stages arrive wrapped in a
        // CompletionException. A ProcessException cause has its message shown; any other cause
        // gets the generic message.
        if (e.getCause() instanceof ProcessException) {
            ToastUtils.showText(getHostActivity(), e.getCause().getMessage());
            return;
        }
        ToastUtils.showText(getHostActivity(), "获取流程信息失败，请稍候再试");
    }

    private void onIdFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            binding.marketProcessInputField.addTextChangedListener(this.idWatcher);
        } else {
            binding.marketProcessInputField.removeTextChangedListener(this.idWatcher);
        }
    }

    // Strips leading zeros from the entered id
    public TextWatcher idWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable editable) {
            // Example: "0012" stops at i = 2 and two characters are deleted, leaving "12"; "000"
            // ends at i = 3 and clears the field.
            if (editable.toString().length() > 0) {
                String text = editable.toString();
                int i = -1;
                while (++i < text.length()) {
                    if (text.charAt(i) != '0') {
                        break;
                    }
                }
                if (i > 0) {
                    editable.delete(0, i);
                }
            }
        }
    };

    @Override
    public String getTrackerPageName() {
        // Same name as the source set in onCreate.
        return "select_market_process";
    }

    @Override
    public boolean isUsedSkippable() {
        // Unlike the replace check, which returns false, this one shows a toast and then returns
        // true.
        ToastUtils.showText(getHostActivity(), "该流程已被添加");
        return true;
    }

    @Override
    public boolean isReplaceSkippable() {
        return false;
    }
}
