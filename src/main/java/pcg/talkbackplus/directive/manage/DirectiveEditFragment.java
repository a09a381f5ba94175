/*
 * Edits or creates one voice directive: a main word in one field, optional space-separated aliases
 * in another, and a selected target operation identified by a numeric type and a string id. The
 * fragment reads its mode and the directive key from the host activity's intent in onAttach,
 * prefills the fields when the view is built, and resolves the target's availability through
 * resolveState, whose future is posted back to the main thread and applied to the view and to
 * currentState. Saving validates the input, rejects words already used by other directives, and
 * asks about merging when another directive targets the same operation. It then writes through the
 * directive store and finishes the activity with the key and position as its result. Choosing a
 * new operation goes through an activity result launcher registered in onCreate.
 */
package pcg.talkbackplus.directive.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import app.resources.StyleRes;

import com.google.android.accessibility.talkback.databinding.FragmentDirectiveEditBinding;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.Directive;
import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.DistributeShortcut;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.db.model.MyselfPic;
import com.velsatro.db.model.UserDirective;
import com.velsatro.fragment.BaseFragment;
import com.velsatro.model.ActionKey;
import com.velsatro.model.AppItem;
import com.velsatro.model.FlowItem;
import com.velsatro.model.PageResult;
import com.velsatro.model.RpaTemplate;
import com.velsatro.model.UserInfo;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import app.api.ApiClient;
import app.service.AccountManager;
import app.service.DistributeService;
import app.service.ShortcutCatalog;
import app.service.ShortcutManager2;
import app.util.DeviceUtils;
import app.util.TextChecks;

import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import cloud.CloudService;

import pcg.talkbackplus.TalkbackplusApplication;

import scanner.ui.LaunchManageActivity;

/**
 * Keeps the editing state in plain fields shared by the lifecycle callbacks, the async state
 * resolution and the save path; async callbacks hand their results to the main thread through
 * postToMain before touching views.
 */
public class DirectiveEditFragment extends BaseFragment {

    public final String TAG = "DirectiveEditFragment";

    /**
     * Set in createContentView; every method that touches views needs it to be inflated first.
     */
    public FragmentDirectiveEditBinding binding;

    /**
     * Registered in onCreate; its callback feeds the chosen operation into handleLaunchIntent.
     */
    public ActivityResultLauncher<Intent> resultLauncher;
    /**
     * Obtained from the host activity in onAttach, and only when that activity is a
     * ViewModelStoreOwner; its directive list is the source for key lookup, duplicate checks and
     * merge detection.
     */
    public DirectiveManageViewModel viewModel;

    /**
     * Adds, updates and merges directives in saveDirective.
     */
    public ShortcutCatalog directiveStore;
    /**
     * Used for menu, custom shortcut and picture lookups in resolveState and for the type text in
     * updateServiceView.
     */
    public ShortcutManager2 shortcutStore;
    /**
     * Supplies the distribute record and its shortcut entries for type 4 in resolveState.
     */
    public DistributeService distributeStore;

    /**
     * The directive from the view model whose key matched the intent's key extra, or null when
     * creating one; its key is excluded from the duplicate and merge checks, and it is the object
     * written on save.
     */
    public UserDirective editingDirective;
    /**
     * Read from the intent's edit extra; decides the title, update versus add, whether the key is
     * kept on merge, and whether cancelling returns RESULT_OK.
     */
    public boolean editMode;
    /**
     * Echoed back in every result intent; -1 when the intent carries no position.
     */
    public int editPosition;

    /**
     * Target operation currently selected; a serviceType of 0 or below means none, which blocks
     * saving and makes resolveState fail.
     */
    public String serviceId;
    public String serviceName;
    public int serviceType = 0;

    /**
     * Last resolved availability of the target; null before resolution finishes or right after a
     * new selection, and in that case the save path skips its availability check.
     */
    public ServiceState currentState = null;

    /**
     * Mutable result of resolving a target: a status where 2 counts as available, a reason message
     * shown when it is not, a display label, and an id displayed when positive. resolveState fills
     * one per lookup and applyState reads it.
     */
    public static class ServiceState {
        public int type;
        public String serviceId;
        public String message;
        public String label;
        public int status;
        public long id;

        public static void writeLabel(ServiceState s, String label) {
            s.label = label;
        }

        public static void writeType(ServiceState s, int type) {
            s.type = type;
        }

        public static void writeStatus(ServiceState s, int status) {
            s.status = status;
        }

        public static void writeServiceId(ServiceState s, String id) {
            s.serviceId = id;
        }

        public static void writeMessage(ServiceState s, String msg) {
            s.message = msg;
        }

        public String getMessage() {
            return message;
        }

        public static long readId(ServiceState s) {
            return s.id;
        }

        public static String readMessage(ServiceState s) {
            return s.message;
        }

        public static void writeId(ServiceState s, long id) {
            s.id = id;
        }

        public static String readLabel(ServiceState s) {
            return s.label;
        }

        public static int readStatus(ServiceState s) {
            return s.status;
        }
    }

    /**
     * Completion step for type 10 lookups: a missing template gets status 3 and a message;
     * otherwise the template, passed as a FlowItem, is mapped by populateState.
     */
    private ServiceState resolveProcessState(ServiceState s, RpaTemplate tpl) {
        if (tpl == null) {
            ServiceState.writeStatus(s, 3);
            ServiceState.writeMessage(s, "流程不存在");
            return s;
        }
        populateState(s, tpl);
        return s;
    }

    private void applyStateOnMain(ServiceState s) {
        applyState(s);
    }

    /**
     * Applies a resolved state on the main thread; a null state is dropped.
     */
    private void postState(ServiceState state) {
        if (state == null) return;
        TalkbackplusApplication.getInstance().postToMain(() -> applyStateOnMain(state));
    }

    /**
     * Finishes a type 13 lookup that missed the local store. It searches the fetched page for the
     * flow with the matching id, maps it with populateState or sets status 0 when it is absent or
     * the page is empty, then completes the caller's future with the same state object.
     */
    private void handleCollectListResult(long id, ServiceState s, CompletableFuture<ServiceState> f, PageResult res) {
        if (res != null && res.data != null) {
            FlowItem flow = null;
            // Each item is cast to FlowItem, so the page must hold only flow items.
            for (Object item : res.data) {
                FlowItem p = (FlowItem) item;
                if (p.getId() == id) {
                    flow = p;
                    break;
                }
            }
            if (flow == null) {
                ServiceState.writeStatus(s, 0);
                ServiceState.writeMessage(s, "流程不存在");
            } else {
                populateState(s, flow);
            }
            // The cloud copy of the collection list is refreshed with the fetched items even when
            // the wanted id is not among them.
            CloudService.getInstance().updateCollectList(res.data);
        } else {
            ServiceState.writeStatus(s, 0);
            ServiceState.writeMessage(s, "流程不存在");
        }
        f.complete(s);
    }

    /**
     * Used after a new selection: the resolved label becomes serviceName, so a later save stores
     * it, and the view is redrawn before the status is applied.
     */
    private void applyLabelState(ServiceState s) {
        String label = ServiceState.readLabel(s);
        serviceName = label;
        updateServiceView(serviceType, serviceId, label);
        applyState(s);
    }

    private void postLabelState(ServiceState state) {
        if (state == null) return;
        TalkbackplusApplication.getInstance().postToMain(() -> applyLabelState(state));
    }

    @Override
    public View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = container.getContext();
        this.binding = FragmentDirectiveEditBinding.inflate(inflater, container, false);

        // Padding and margin are converted from dp so the title bar buttons keep their size across
        // screen densities.
        int padding = DeviceUtils.dpToPx(context, 5);
        int margin = DeviceUtils.dpToPx(context, 7);

        TextView confirm = new TextView(context);
        confirm.setText("保存");
        confirm.setTextAppearance(StyleRes.titleBarButton);
        confirm.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmLp.rightMargin = margin;
        // Save and cancel take the place of the back arrow, which is hidden below, so leaving the
        // screen goes through onSaveClick or onCancelClick.
        getActionBar().addEndViewWithParams(confirm, confirmLp);
        getActionBar().showEndContainer();
        confirm.setOnClickListener(this::onSaveClick);

        TextView cancel = new TextView(context);
        cancel.setText("取消");
        cancel.setTextAppearance(StyleRes.titleBarButton);
        cancel.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelLp.leftMargin = margin;
        getActionBar().addStartView(cancel, cancelLp);
        getActionBar().showStartContainer();
        cancel.setOnClickListener(this::onCancelClick);

        getActionBar().getBackView().setVisibility(View.GONE);

        binding.secondContainer.setOnClickListener(this::onSelectClick);

        if (editMode) {
            getActionBar().setTitleText("修改指令");
        } else {
            getActionBar().setTitleText("添加指令");
        }

        // Prefill depends on onAttach having found the directive by key, which the fragment
        // lifecycle runs before the view is built.
        if (editingDirective != null) {
            serviceId = editingDirective.service_id;
            serviceName = editingDirective.service_name;
            serviceType = editingDirective.service_type;

            if (editingDirective.getDirectiveList() != null) {
                StringBuffer buffer = new StringBuffer();
                // The first stored word goes to the main field and the rest are joined with single
                // spaces into the alias field; for words [open, start, run] the main field gets
                // "open" and the alias field "start run".
                for (int i = 0; i < editingDirective.getDirectiveList().size(); i++) {
                    Directive directive = editingDirective.getDirectiveList().get(i);
                    if (i == 0) {
                        binding.secondEdit.setText(directive.directive);
                    } else if (i > 1) {
                        buffer.append(" ").append(directive.directive);
                    } else {
                        buffer.append(directive.directive);
                    }
                }
                binding.firstEdit.setText(buffer.toString());
            }
            // A stored target shows its type and name at once, then refreshes its availability in
            // the background.
            if (serviceType > 0) {
                updateServiceView(serviceType, serviceId, serviceName);
                loadStateAsync(serviceType, serviceId);
            }
        }
        return binding.getRoot();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the host is not a ViewModelStoreOwner, viewModel stays null.
        if (context instanceof ViewModelStoreOwner) {
            viewModel = new ViewModelProvider((ViewModelStoreOwner) context).get(DirectiveManageViewModel.class);
        }
        directiveStore = new ShortcutCatalog(context.getApplicationContext());
        shortcutStore = new ShortcutManager2(context.getApplicationContext());
        distributeStore = new DistributeService(context.getApplicationContext());

        Intent intent = getActivity2().getIntent();

        if (intent != null) {
            editMode = intent.getBooleanExtra("edit", false);
            editPosition = intent.getIntExtra("edit_directive_position", -1);
            String directiveKey = intent.getStringExtra("key");
            // Every directive whose key matches is assigned, so with duplicate keys the last one
            // in the list wins.
            if (!TextUtils.isEmpty(directiveKey)) {
                List<UserDirective> directives = viewModel.getDirectives();
                if (directives != null) {
                    for (UserDirective directive : directives) {
                        if (directiveKey.equals(directive.key)) {
                            editingDirective = directive;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Activity Result API requires registration before the fragment starts, hence
        // onCreate. Only RESULT_OK results are passed on, so backing out of the selector leaves
        // the current target unchanged.
        this.resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    handleLaunchIntent(result.getData());
                }
            }
        });
    }

    private void onSaveClick(View v) {
        saveDirectiveInput();
    }

    /**
     * In edit mode, cancelling still reports RESULT_OK with the position; otherwise the activity
     * finishes with its default result.
     */
    private void onCancelClick(View v) {
        if (editMode) {
            hideKeyboard();
            Intent result = new Intent();
            result.putExtra("edit_directive_position", editPosition);
            getActivity2().setResult(Activity.RESULT_OK, result);
        }
        getActivity2().finish();
    }

    private void onSelectClick(View v) {
        launchSelectActivity();
    }

    /**
     * True when the string has at least one non-whitespace character. It drops blank pieces from
     * the alias split, such as the leading empty string when the alias text starts with a space; s
     * must not be null.
     */
    public static boolean isNotBlank(String s){
        return !TextUtils.isEmpty(s.replaceAll("\\s", ""));
    }

    /**
     * Runs on the main thread with the merge decision: pair.first false means the merge dialog was
     * closed and nothing is saved, and pair.second is the directive to merge into, or null when
     * there is no conflict.
     */
    private void saveDirective(Pair<Boolean, UserDirective> pair, List<Directive> mergedDirectiveList) {
        if (!pair.first) return;

        // When editing, the loaded directive is updated in place rather than a new one being
        // built.
        UserDirective newDirective = editingDirective != null ? editingDirective : new UserDirective();
        newDirective.service_id = serviceId;
        newDirective.service_type = serviceType;
        newDirective.service_name = serviceName;
        newDirective.setDirectiveList(mergedDirectiveList);
        long result;
        // Without a conflict the directive is updated or added depending on the mode; with one,
        // the store merges it with the existing directive.
        if (pair.second == null) {
            result = editMode ?
                    directiveStore.updateDirective(newDirective) :
                    directiveStore.addDirective(newDirective);
        } else {
            // a newly added directive is merged into the existing one under a fresh key
            if (!editMode) {
                newDirective.key = null;
            }
            result = directiveStore.saveDirective(newDirective, pair.second);
        }
        // A negative store result counts as failure and keeps the screen open with a toast;
        // otherwise the key as it stands after the store call is returned to the caller, together
        // with the position.
        if (result >= 0) {
            hideKeyboard();
            Intent intent = new Intent();
            intent.putExtra("key", newDirective.key);
            intent.putExtra("edit_directive_position", editPosition);
            getActivity2().setResult(Activity.RESULT_OK, intent);
            getActivity2().finish();
        } else {
            ToastUtils.showText(getActivity2(), "保存失败");
        }
    }

    /**
     * The merge future can complete from a dialog click or at once on the caller's thread, so the
     * save itself is posted to the main thread.
     */
    private void postSaveDirective(List<Directive> mergedDirectiveList, Pair<Boolean, UserDirective> pair) {
        TalkbackplusApplication.getInstance().postToMain(() -> saveDirective(pair, mergedDirectiveList));
    }

    /**
     * Returns false, after showing a dialog, when any input word repeats within the input or
     * already belongs to another directive. The directive with the given key is skipped so its own
     * words don't clash with themselves.
     */
    public final boolean checkDuplicateDirectives(String directiveKey, List<String> directiveWords) {
        Set<String> invalidDirectiveSet = new ArraySet<>();
        List<UserDirective> currentDirList = viewModel.getDirectives();
        Set<String> directiveSet = new ArraySet<>();
        for (UserDirective directive : currentDirList) {
            if (directive.getDirectiveList() != null && !directive.key.equals(directiveKey)) {
                for (Directive dir : directive.getDirectiveList()) {
                    directiveSet.add(dir.directive);
                }
            }
        }
        // duplicateSet tracks the words seen so far; for input [a, b, a] where b belongs to
        // another directive, the second a is flagged as repeated and b as taken, giving {a, b}.
        Set<String> duplicateSet = new ArraySet<>();
        for (String directive : directiveWords) {
            if (duplicateSet.contains(directive)) {
                invalidDirectiveSet.add(directive);
            } else {
                duplicateSet.add(directive);
                if (directiveSet.contains(directive)) {
                    invalidDirectiveSet.add(directive);
                }
            }
        }
        // 存在重复
        if (invalidDirectiveSet.size() > 0) {
            // At most five flagged words are listed, comma-separated, in the set's iteration
            // order, which need not match the input order; a trailing marker is added when more
            // than five were found.
            StringBuffer buffer = new StringBuffer();
            List<String> invalidDirectiveList = new ArrayList<>(invalidDirectiveSet);
            for (int i = 0; i < Math.min(invalidDirectiveList.size(), 5); i++) {
                if (i != 0) {
                    buffer.append(",");
                }
                buffer.append(invalidDirectiveList.get(i));
            }
            if (invalidDirectiveSet.size() > 5) {
                buffer.append("等");
            }

            new DialogOverlay(getActivity2())
                    .setMode(2)
                    .setMessageText("发现重复")
                    .setContentText("存在相同的指令或别名：" + buffer.toString() + "\n请修改后再保存")
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Looks for another directive that already targets the same type and id. If there is one, the
     * future completes only when the dialog is answered; otherwise it completes at once with
     * (true, null). With several matches the last one in the list is offered.
     */
    public final CompletableFuture<Pair<Boolean, UserDirective>> checkMergeConflict(String key, int type, String id) {
        CompletableFuture<Pair<Boolean, UserDirective>> completableFuture = new CompletableFuture<>();
        List<UserDirective> currentDirList = viewModel.getDirectives();
        UserDirective selectedDirective = null;
        for (UserDirective directive : currentDirList) {
            if (directive == null) continue;
            // Null entries are skipped, and the own key is excluded so that editing a directive
            // never conflicts with itself.
            if (directive.service_type == type && directive.service_id.equals(id)
                    && !directive.key.equals(key)) {
                selectedDirective = directive;
            }
        }
        // 指定动作已存在，提示是否要进行合并
        if (selectedDirective != null) {
            UserDirective finalSelectedDirective = selectedDirective;
            new DialogOverlay(getActivity2())
                    .setMessageText("发现重复")
                    .setContentText("存在有相同操作的指令，是否合并？\n（合并后旧指令及其别名会放入新指令的别名中）")
                    .setTitleText("关闭").setSubtitleText("立即合并")
                    .setPrimaryListener(v -> onMergeCancel(completableFuture, finalSelectedDirective, v))
                    .setSecondaryListener(v -> onMergeConfirm(completableFuture, finalSelectedDirective, v))
                    .show();
        } else {
            completableFuture.complete(new Pair<>(true, null));
        }
        return completableFuture;
    }

    /**
     * Secondary button: completes with true and the matched directive so the save merges into it;
     * the cast requires the clicked view to be the dialog itself.
     */
    public static void onMergeConfirm(CompletableFuture<Pair<Boolean, UserDirective>> completableFuture, UserDirective selectedDirective, View v) {
        completableFuture.complete(new Pair<>(true, selectedDirective));
        ((DialogOverlay) v).dismissWithAnimation();
    }

    /**
     * Primary button: completes with false, so saveDirective returns without writing anything.
     */
    public static void onMergeCancel(CompletableFuture<Pair<Boolean, UserDirective>> completableFuture, UserDirective selectedDirective, View v) {
        completableFuture.complete(new Pair<>(false, selectedDirective));
        ((DialogOverlay) v).dismissWithAnimation();
    }

    /**
     * Only successful resolutions reach the view; when resolveState completes exceptionally,
     * thenAccept skips the callback and the previous display stays.
     */
    public final void loadStateAsync(int type, String id) {
        CompletableFuture<ServiceState> state = resolveState(type, id);
        state.thenAccept(this::postState);
    }

    /**
     * Copies id, status and name from the flow, then picks a message by status. Status 5 and
     * statuses other than 2 keep the flow's status with a message; status 2 can still drop to 0
     * through the account or installed-app checks below.
     */
    public final void populateState(ServiceState s, FlowItem flow) {
        if (flow == null) {
            ServiceState.writeStatus(s, 3);
            ServiceState.writeMessage(s, "流程不存在");
            return;
        }
        ServiceState.writeId(s, flow.getId());
        ServiceState.writeStatus(s, flow.getStatus());
        ServiceState.writeLabel(s, flow.getName());
        if (flow.getStatus() == 5) {
            ServiceState.writeMessage(s, "流程已下架");
        } else if (flow.getStatus() == 2) {
            // With sort order 0 the flow stays available only for the signed-in account whose id
            // equals the flow's getUpdateTime2 value; no account, or a different id, sets status
            // 0.
            if (flow.getSortOrder() == 0) {
                UserInfo user = AccountManager.getCurrentAccount();
                if (user == null || user.getId() != flow.getUpdateTime2()) {
                    ServiceState.writeStatus(s, 0);
                    ServiceState.writeMessage(s, "流程未公开");
                }
            } else if (flow.getAppInfoList() != null) {
                PackageManager pm = getActivity2().getPackageManager();
                // Every listed app is checked and each missing one overwrites the message, so with
                // two missing apps the message names the second; a missing label falls back to a
                // generic APP name.
                for (AppItem app : flow.getAppInfoList()) {
                    try {
                        pm.getPackageInfo(app.getPackageName(), 0);
                    } catch (Exception e) {
                        String name = app.getLabel();
                        ServiceState.writeStatus(s, 0);
                        ServiceState.writeMessage(s, String.format("%s未安装。", (TextUtils.isEmpty(name) ? "APP" : name)));
                    }
                }
            }
        } else {
            ServiceState.writeMessage(s, "流程不存在");
        }
    }
    
    /**
     * Shows the type description from MyDirectiveAdapter only when a target is set, and writes the
     * label, or an empty string, into the name field.
     */
    public final void updateServiceView(int type, String id, String label) {
        if (type > 0) {
            String s = MyDirectiveAdapter.describeType(shortcutStore, type, id);
            binding.fourthLabel.setVisibility(View.VISIBLE);
            binding.fourthLabel.setText(s);
        } else {
            binding.fourthLabel.setVisibility(View.GONE);
        }
        binding.secondLabel.setText(label != null ? label : "");
    }

    /**
     * Wraps type and id in an ActionKey for the selector's replace_key extra.
     */
    public final ActionKey buildServiceKey(int type, String id) {
        ActionKey key = new ActionKey();
        key.setActionType(type);
        key.setActionId(id);
        return key;
    }

    /**
     * Local lookups complete the returned future before it is returned; type 10 and the remote
     * branch of type 13 complete it later, on whatever thread the ApiClient future uses. Type 0 or
     * below fails with IllegalArgumentException, while unknown types, ids that fail to parse and
     * exceptions in the lookups end in NoSuchElementException.
     */
    public final CompletableFuture<ServiceState> resolveState(int type, String id) {
        CompletableFuture<ServiceState> result = new CompletableFuture<>();
        if (type <= 0) {
            result.completeExceptionally(new IllegalArgumentException("unknown service type"));
            return result;
        }
        try {
            ServiceState s = new ServiceState();
            ServiceState.writeServiceId(s, id);
            ServiceState.writeType(s, type);
            // For type 1 the id is a long menu shortcut id; the label prefers the alias over the
            // shortcut name, and a linked package must be installed for status 2.
            if (type == 1) {
                long sid = Long.parseLong(id);
                MenuShortcut shortcut = shortcutStore.getMenuShortcut(sid);
                if (shortcut != null) {
                    ServiceState.writeLabel(s, TextUtils.isEmpty(shortcut.alias) ? shortcut.shortcut_name : shortcut.alias);
                    if (!TextUtils.isEmpty(shortcut.getPackageName())) {
                        try {
                            getActivity2().getPackageManager().getPackageInfo(shortcut.getPackageName(), 0);
                            ServiceState.writeStatus(s, 2);
                        } catch (Exception e) {
                            ServiceState.writeStatus(s, 0);
                            ServiceState.writeMessage(s, !TextUtils.isEmpty(shortcut.getAppName()) ? shortcut.getAppName() + "不存在" : "APP不存在");
                        }
                    } else {
                        ServiceState.writeStatus(s, 2);
                    }
                } else {
                    ServiceState.writeStatus(s, 0);
                }
                // Any unavailable result without a message gets the generic fallback, so the
                // reason line shown by applyState is not empty.
                if (ServiceState.readStatus(s) != 2) {
                    if (TextUtils.isEmpty(ServiceState.readMessage(s))) {
                        ServiceState.writeMessage(s, "技能不存在");
                    }
                }
                result.complete(s);
                return result;
            }
            // For type 4 the id is an int distribute id. The target is available when at least one
            // of its shortcut entries names an installed package: three entries with one installed
            // app give status 2, while an empty entry list gives status 0 with its own message.
            if (type == 4) {
                int sid = Integer.parseInt(id);
                Distribute shortcut = distributeStore.getDistribute(sid);
                if (shortcut != null) {
                    ServiceState.writeLabel(s, TextUtils.isEmpty(shortcut.name) ? "" : shortcut.name);
                    List<DistributeShortcut> shortcutList = distributeStore.getShortcuts(shortcut.id);
                    if (shortcutList == null || shortcutList.size() <= 0) {
                        ServiceState.writeStatus(s, 0);
                        ServiceState.writeMessage(s, "技能已失效");
                    } else {
                        boolean hasValid = false;
                        for (DistributeShortcut ds : shortcutList) {
                            if (!TextUtils.isEmpty(ds.getPackageName())) {
                                try {
                                    getActivity2().getPackageManager().getPackageInfo(ds.getPackageName(), 0);
                                    hasValid = true;
                                } catch (Exception ignored) {}
                            }
                        }
                        if (hasValid) {
                            ServiceState.writeStatus(s, 2);
                        } else {
                            ServiceState.writeStatus(s, 0);
                            ServiceState.writeMessage(s, "APP不存在");
                        }
                    }
                } else {
                    ServiceState.writeStatus(s, 0);
                }
                if (ServiceState.readStatus(s) != 2) {
                    if (TextUtils.isEmpty(ServiceState.readMessage(s))) {
                        ServiceState.writeMessage(s, "技能不存在");
                    }
                }
                result.complete(s);
                return result;
            }
            // Type 13 first checks the local custom shortcut and keeps its status. When it is
            // absent, up to 10000 collected flows ordered by collect_time are fetched and searched
            // in handleCollectListResult.
            if (type == 13) {
                long sid = Long.parseLong(id);
                CustomShortcut shortcut = shortcutStore.getCustomShortcut(sid);
                ServiceState.writeId(s, sid);
                if (shortcut != null) {
                    ServiceState.writeLabel(s, shortcut.alias);
                    ServiceState.writeStatus(s, shortcut.status);
                    result.complete(s);
                } else {
                    PageResult.PageRequest request = new PageResult.PageRequest();
                    request.limit = 10000;
                    ApiClient.getInstance().fetchCollectList(request, "collect_time")
                        .thenAccept(res -> {
                            handleCollectListResult(sid, s, result, res);
                        });
                }
                return result;
            }
            // Type 7 reads the custom shortcut by id and reports its favor_market_id as the
            // displayed id; any status other than 2 replaces the message unconditionally.
            if (type == 7) {
                long sid = Long.parseLong(id);
                CustomShortcut shortcut = shortcutStore.getCustomShortcutById(sid);
                if (shortcut != null) {
                    ServiceState.writeLabel(s, shortcut.alias);
                    ServiceState.writeStatus(s, shortcut.status);
                    ServiceState.writeId(s, shortcut.favor_market_id);
                } else {
                    ServiceState.writeStatus(s, 0);
                }
                if (ServiceState.readStatus(s) != 2) {
                    ServiceState.writeMessage(s, "流程不存在");
                }
                result.complete(s);
                return result;
            }
            // Type 8 needs only the picture record to exist.
            if (type == 8) {
                int sid = Integer.parseInt(id);
                MyselfPic shortcut = shortcutStore.getMyselfPic(sid);
                if (shortcut != null) {
                    ServiceState.writeLabel(s, shortcut.name);
                    ServiceState.writeStatus(s, 2);
                } else {
                    ServiceState.writeStatus(s, 0);
                }
                if (ServiceState.readStatus(s) != 2) {
                    ServiceState.writeMessage(s, "技能不存在");
                }
                result.complete(s);
                return result;
            }
            // Type 10 returns the chained future from fetchProcessInfo instead of result, so it
            // completes with whatever resolveProcessState builds.
            if (type == 10) {
                long sid = Long.parseLong(id);
                return ApiClient.getInstance().fetchProcessInfo(sid)
                    .thenApply(tpl -> resolveProcessState(s, tpl));
            }
            // Type 11 treats the id as a package name and uses the installed app's label; any
            // PackageManager failure means status 0.
            if (type == 11) {
                try {
                    PackageManager pm = getActivity2().getPackageManager();
                    android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(id, 0);
                    String label = packageInfo.applicationInfo.loadLabel(pm).toString();
                    ServiceState.writeLabel(s, label);
                    ServiceState.writeStatus(s, 2);
                } catch (Exception e) {
                    ServiceState.writeStatus(s, 0);
                    ServiceState.writeMessage(s, "APP不存在");
                }
                result.complete(s);
                return result;
            }
        } catch (Exception e) {
            // any lookup failure is reported as not found below
        }
        // Reached for unknown types and for any exception from parsing or lookups.
        result.completeExceptionally(new NoSuchElementException("not found"));
        return result;
    }

    /**
     * Same result handling as onCancelClick.
     */
    public void cancelEdit() {
        if (editMode) {
            hideKeyboard();
            Intent result = new Intent();
            result.putExtra("edit_directive_position", editPosition);
            getActivity2().setResult(Activity.RESULT_OK, result);
        }
        getActivity2().finish();
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null when the window has no decor yet, and then there is nothing
        // to hide the keyboard from.
        View view = getActivity().getWindow().peekDecorView();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the selector in function 3 mode; when a target is already set it is passed as
     * "type,id", so type 1 with id 42 gives "1,42".
     */
    public final void launchSelectActivity() {
        Intent launchIntent = new Intent(getActivity2(), LaunchManageActivity.class);
        launchIntent.putExtra("login_title", "登录以记录您的选择");
        if (serviceType > 0) {
            ActionKey key = buildServiceKey(this.serviceType, this.serviceId);
            launchIntent.putExtra("replace_key", key.getActionType() + "," + key.getActionId());
        }
        launchIntent.putExtra("function", 3);
        launchIntent.putExtra("title", "操作选择");
        resultLauncher.launch(launchIntent);
    }

    /**
     * Validates in order: main word present, no inner whitespace after trimming, no emoji in
     * either field, a target chosen and, if resolved, available. Each failure shows a toast and
     * stops.
     */
    public final void saveDirectiveInput() {

        String secondEditString = binding.secondEdit.getText().toString();
        String firstEditString = binding.firstEdit.getText().toString();

        if (TextUtils.isEmpty(secondEditString)) {
            ToastUtils.showText(getActivity2(), "指令不能为空");
            return;
        }

        secondEditString = secondEditString.trim();

        // After trim, any remaining whitespace is inside the word: "open app" has 8 characters but
        // 7 without whitespace, so it is rejected.
        if (secondEditString.replaceAll("\\s", "").length() != secondEditString.length() || TextUtils.isEmpty(secondEditString)) {
            ToastUtils.showText(getActivity2(), "指令中不能有空字符");
            return;
        }

        if (TextChecks.containsEmoji(secondEditString)) {
            ToastUtils.showText(getActivity2(), "指令中不能有表情符");
            return;
        }

        if (!TextUtils.isEmpty(firstEditString) && TextChecks.containsEmoji(firstEditString)) {
            ToastUtils.showText(getActivity2(), "指令别名中不能有表情符");
            return;
        }

        if (serviceType <= 0) {
            ToastUtils.showText(getActivity2(), "请选择指令操作");
            return;
        }

        // A null currentState means resolution has not finished, and the save proceeds without
        // this check.
        if (currentState != null && ServiceState.readStatus(currentState) != 2) {
            ToastUtils.showText(getActivity2(), currentState.getMessage());
            return;
        }

        List<String> directiveWords = ListUtils.newArrayList();
        directiveWords.add(secondEditString);
        // Aliases are split on runs of whitespace and blank pieces are dropped, so " a  b" yields
        // a and b.
        if (!TextUtils.isEmpty(firstEditString)) {
            directiveWords.addAll(ListUtils.fromArray(firstEditString.split("\\s+")).stream()
                    .filter(DirectiveEditFragment::isNotBlank)
                    .collect(Collectors.toList()));
        }
        List<Directive> mergedDirectiveList = ListUtils.newArrayList();
        // Weights fall with position so the main word ranks highest: a main word with two aliases
        // gets weights 3, 2, 1.
        for (int i = 0; i < directiveWords.size(); i++) {
            String word = directiveWords.get(i).trim();
            Directive directive = new Directive();
            directive.directive = word;
            directive.weight = directiveWords.size() - i;
            mergedDirectiveList.add(directive);
        }

        // New directives pass an empty key, so every existing directive takes part in the
        // duplicate check.
        if (!checkDuplicateDirectives(editingDirective != null ? editingDirective.key : "", directiveWords)) {
            return;
        }

        // The save goes ahead only after the merge question is answered.
        checkMergeConflict(editingDirective != null ? editingDirective.key : "", serviceType, serviceId)
            .thenAccept(pair -> postSaveDirective(mergedDirectiveList, pair));
    }

    /**
     * Called with the selector's result. A missing type extra becomes -1, which resolveState
     * rejects, so the view keeps the reset state and saving stays blocked.
     */
    public final void handleLaunchIntent(Intent data){
        if (data != null) {
            int replaceType = data.getIntExtra("launch_action_type", -1);
            String replaceId = data.getStringExtra("launch_action_id");
            this.serviceType = replaceType;
            this.serviceId = replaceId;
            this.serviceName = null;
            // The old name and state are cleared and the reason row is hidden before resolving,
            // because applyState only ever shows that row and never hides it.
            this.currentState = null;
            binding.firstContainer.setVisibility(View.GONE);

            CompletableFuture<ServiceState> state = resolveState(this.serviceType, this.serviceId);
            state.thenAccept(this::postLabelState);
        }
    }

    /**
     * Records the state for the save check, shows the reason when status is not 2, and shows the
     * id only when it is positive.
     */
    public final void applyState(ServiceState s) {
        currentState = s;
        int status = ServiceState.readStatus(s);
        if (status != 2) {
            binding.firstContainer.setVisibility(View.VISIBLE);
            binding.thirdLabel.setText("原因：" + ServiceState.readMessage(s));
        }
        if (ServiceState.readId(s) > 0) {
            binding.firstLabel.setVisibility(View.VISIBLE);
            binding.firstLabel.setText("ID:  " + ServiceState.readId(s));
        } else {
            binding.firstLabel.setVisibility(View.GONE);
        }
    }
}
