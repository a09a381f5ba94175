/*
 * Lists saved timed triggers from AlarmTriggerDao and lets the user add, edit, switch on or off
 * and delete them, plus a help dialog whose share buttons copy a group number and launch another
 * app. Adding, editing and toggling each pass a verification step first: with policy consent it
 * posts to "/web/pay" and stores the outcome as a UserPermission in preferences, and without
 * consent it reads that stored outcome back and checks it against the current uid. Edits go to
 * AlarmAddActivity under request code 10001, and on return requestRecordPermission decides whether
 * the saved trigger stays on. The triggers list is one instance shared with the adapter, and
 * refreshList refills it in place. The verifying flag lets the switch listener tell a user's
 * change from the echo of a programmatic setChecked.
 */
package scanner.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.StringRes;

import app.api.ApiClient;
import app.db.dao.AlarmTriggerDao;
import app.util.CalendarUtils;
import app.util.FeatureGate;
import app.util.LocalConfigManager;

import alarm.AlarmTriggerHandler;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.AlarmTrigger;
import com.velsatro.model.UserPermission;
import com.velsatro.widget.DialogOverlay;

import consent.ConsentManager;

import app.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import app.exception.ApiException;

@Route(
        path = "/activity/alarm"
)
public class AlarmTriggerActivity extends BaseActivity  {

    public AlarmTriggerAdapter adapter;
    public RecyclerView recyclerView;
    public AlarmTriggerDao triggerRepository;
    /**
     * Shared by reference with the adapter. refreshList clears and refills this same instance, so
     * the adapter never needs a new list.
     */
    public List<AlarmTrigger> triggers = new ArrayList<>();
    public DialogOverlay dialog;
    /**
     * Set when a user's switch change starts verification. The next listener call, which comes
     * from a programmatic setChecked that changes the state, clears it instead of starting a new
     * check. Some branches clear it directly when no such call will follow.
     */
    public boolean verifying;
    public TextView tipView;
    public AlarmTriggerHandler scheduler;
    /**
     * Static, so it is shared by every instance for the life of the process. It starts at 0, so
     * the first fetchGroupList call always goes to the network.
     */
    public static long lastGroupFetchTime;
    /**
     * Id given to openEditor, or -1 when a new trigger is being added. onActivityResult reads it
     * to know which trigger to switch off if permission is refused.
     */
    private int editingId = -1;

    /**
     * Acts only on a successful return from the editor launched with request code 10001. Other
     * results and codes pass straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            // The id is copied into a final local so the callback uses the value current at result
            // time, even if the permission dialog stays open while editingId changes.
            final int editedId = editingId;
            requestRecordPermission(new AlarmTriggerActivity.PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (!granted) {
                        List<AlarmTrigger> triggers = triggerRepository.getAllTriggers();
                        // An edited trigger is known by the id passed to openEditor. A newly
                        // added trigger is assumed to be the last one returned by getAllTriggers.
                        if (editedId != -1) {
                            triggerRepository.setOpen(false, editedId);
                            scheduler.cancel(editedId);
                        } else if (triggers != null && !triggers.isEmpty()) {
                            AlarmTrigger lastTrigger = triggers.get(triggers.size() - 1);
                            triggerRepository.setOpen(false, lastTrigger.id);
                            scheduler.cancel(lastTrigger.id);
                        }
                    }
                    // The list is reloaded whether or not permission was granted, so a trigger
                    // just switched off shows as off.
                    refreshList();
                }
            });
        }
    }

    /**
     * The order matters: the scheduler and DAO exist before initList, whose refreshList queries
     * the DAO, and tipView is found before setupTipText writes to it.
     */
    @Override
    @SuppressLint("MissingInflatedId")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StringRes.activity_alarm_trigger);
        scheduler = new AlarmTriggerHandler(this);
        triggerRepository = new AlarmTriggerDao(this);
        // The standard toolbar is hidden, and the layout's own back button finishes the activity
        // instead.
        getToolbar().setVisibility(View.GONE);
        findViewById(ResourceIds.btn_back).setOnClickListener(v->{
            finish();
        });

        findViewById(ResourceIds.btn_add).setOnClickListener(v->{
            // -1 marks a new trigger: openEditor then sends no id extra.
            verifyAndEdit(-1);
        });

        findViewById(ResourceIds.btn_history).setOnClickListener(v->{
            startActivity(new Intent(this, AlarmHistoryActivity.class));
        });

        tipView = findViewById(ResourceIds.tv_tip);

        recyclerView = findViewById(ResourceIds.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        setupTipText();
        // Runs before initList, so it comes before the adapter's first binding, which calls
        // AlarmAddActivity.repeatDescription.
        AlarmAddActivity.initRepeatOptions();
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The adapter is created and attached only on the first call. Later calls only reload the
     * data.
     */
    public final void initList() {
        if (adapter == null) {
            adapter = new AlarmTriggerAdapter(triggers);
            recyclerView.setAdapter(adapter);
        }
        refreshList();
    }

    /**
     * Builds the tip as plain text followed by a tappable link. start and end are the builder's
     * length before and after the link is appended, so both spans cover exactly the link: for a
     * prefix of N characters and a link of L, the span is [N, N+L).
     */
    public final void setupTipText() {
        String prefix = "您可添加多个定时。部分机型可能会因手机系统限制出现无法正常触发的情况，";
        String link = "查看解决方案";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(prefix);
        int start = builder.length();
        builder.append(link);
        int end = builder.length();
        // The ClickableSpan draws the link colour without underline. The ForegroundColorSpan below
        // sets the same colour as plain styling.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ContextCompat.getColor(AlarmTriggerActivity.this, ColorRes.link_text));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                // A transparent highlight removes the press highlight LinkMovementMethod would
                // otherwise draw behind the link.
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(
                            ContextCompat.getColor(AlarmTriggerActivity.this, android.R.color.transparent));
                }
                showHelpDialog();
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(AlarmTriggerActivity.this, ColorRes.link_text)), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tipView.setText(builder);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        tipView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Opens the editor for id (-1 for new) only after verification. With consent, a successful
     * POST stores a positive state and opens the editor on the main thread. A failure whose cause
     * is an ApiException with code 401 or 510 stores a negative state and shows the server's
     * message. Other failures show a generic toast. Without consent, the stored state must have a
     * non-empty userId equal to the current uid and canAddOrEdit true.
     */
    public final void verifyAndEdit(int id) {
        if (ConsentManager.getInstance().isPolicyChecked(AlarmTriggerActivity.this)) {
            ApiClient.getInstance().post("/web/pay", "", null).thenAccept(response -> {
                saveVerifyState(true);
                // The future's callback may run off the main thread, so starting the activity is
                // posted to the main thread.
                TalkbackplusApplication.getInstance().postToMain(() -> openEditor(id));
            }).whenComplete((v, e) -> {
                if (e.getCause() != null && e.getCause() instanceof ApiException) {
                    ApiException apiError = (ApiException) e.getCause();
                    TalkbackplusApplication.getInstance().postToMain(() -> {
                        if (apiError.getCode() == 401 || apiError.getCode() == 510) {
                            saveVerifyState(false);
                            Toast.makeText(getApplication(), apiError.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplication(), "功能不可用", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    TalkbackplusApplication.getInstance().postToMain(() -> {
                        Toast.makeText(getApplication(), "功能不可用", Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } else {
            // Offline path: it relies only on the state saved by the last server check through
            // saveVerifyState.
            SharedPreferences preferences = PreferenceHelper.getPreferences(this);
            String json = preferences.getString("alarm_verify_state", "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                UserPermission userPermission = gson.fromJson(json, UserPermission.class);
                if (!TextUtils.isEmpty(userPermission.getUserId()) && userPermission.getUserId().equals(LocalConfigManager.getString("uid", ""))) {
                    if (userPermission.isCanAddOrEdit()) {
                        openEditor(id);
                    } else {
                        Toast.makeText(getApplication(), "功能不可用", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplication(), "功能不可用", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplication(), "功能不可用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores the verification result together with the current uid. A later read under another uid
     * fails the userId match and is treated as not verified.
     */
    public final void saveVerifyState(boolean state) {
        SharedPreferences preferences = PreferenceHelper.getPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        UserPermission userPermission = new UserPermission();
        userPermission.setCanAddOrEdit(state);
        userPermission.setUserId(LocalConfigManager.getString("uid", ""));
        Gson gson = new Gson();
        String json = gson.toJson(userPermission);
        editor.putString("alarm_verify_state", json);
        editor.apply();
    }

    /**
     * Reports through callback whether the screen-record permission is allowed. A null callback
     * makes it return at once. A stored true preference grants at once without a dialog. If this
     * activity's dialog is already showing, the request is refused rather than opening a second
     * dialog.
     */
    public final void requestRecordPermission(PermissionCallback callback) {
        if (callback == null) return;
        boolean isRecordAudio = LocalConfigManager.getBoolean2("preference_auto_recordnopermission", false);
        if (isRecordAudio) {
            callback.onResult(true);
        } else {
            if (dialog != null && dialog.isShowing()) {
                callback.onResult(false);
            } else {
                // The primary button refuses. The secondary button grants and saves the
                // preference, so later requests skip the dialog. The dialog is kept in the field
                // so the showing check above can see it.
                dialog = new DialogOverlay(this)
                        .setMode(1)
                        .setTitleText("取消")
                        .setSubtitleText("确认开启")
                        .setMessageText("权限提示")
                        .setMessageAlignment(2)
                        .setContentAlignment(2)
                        .setContentText("定时任务需要自动开启录屏权限，用来识别页面元素，是否确认开启？")
                        .setPrimaryListener(v -> {
                            callback.onResult(false);
                            ((DialogOverlay) v).dismissWithAnimation();
                        })
                        .setSecondaryListener(v -> {
                            LocalConfigManager.putBoolean2("preference_auto_recordnopermission", true);
                            callback.onResult(true);
                            ((DialogOverlay) v).dismissWithAnimation();
                        })
                        .show();
            }
        }
    }

    /**
     * editingId is set before the launch so onActivityResult can tell an edit from an add. The
     * "id" extra is sent only for existing triggers.
     */
    public final void openEditor(int id) {
        Intent intent = new Intent(this, AlarmAddActivity.class);
        editingId = id;
        if (id != -1) {
            intent.putExtra("id", id);
        }
        startActivityForResult(intent, 10001);
    }

    /**
     * Cancels the scheduled alarm before the row is deleted, then looks the entity up by id with a
     * fresh DAO and reloads the list.
     */
    public final void deleteTrigger(int id) {
        if (scheduler != null) {
            scheduler.cancel(id);
        }
        AlarmTriggerDao triggerRepository = new AlarmTriggerDao(AlarmTriggerActivity.this);
        triggerRepository.deleteEntity(triggerRepository.getTriggerById(id));
        refreshList();
    }

    /**
     * The list is cleared and the adapter notified before the reload, so a null or empty result
     * from the DAO leaves an empty list on screen. getAllTriggers is called up to three times
     * here, once for each check and once for the copy.
     */
    public final void refreshList() {
        triggers.clear();
        adapter.notifyDataSetChanged();
        if (triggerRepository.getAllTriggers() != null && triggerRepository.getAllTriggers().size() > 0) {
            triggers.addAll(triggerRepository.getAllTriggers());
            adapter.setData(triggers);
        }
        adapter.notifyDataSetChanged();
    }

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * The join-group title and both buttons are shown or hidden together by FeatureGate. Their
     * click listeners are attached only once fetchGroupList completes, so until then, or when the
     * data has no matching key, a button does nothing.
     */
    public final void showHelpDialog() {
        DialogOverlay dialog = new DialogOverlay(this)
                .setMode(2)
                .hideMessage()
                .setContentLayout(StringRes.dialog_alarm_help)
                .setTitleText("我知道了")
                .show();
        if (FeatureGate.isEnabled()) {
            dialog.findViewById(ResourceIds.join_group_title).setVisibility(View.VISIBLE);
            dialog.findViewById(ResourceIds.btn_join_weixin).setVisibility(View.VISIBLE);
            dialog.findViewById(ResourceIds.btn_join_qq).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(ResourceIds.join_group_title).setVisibility(View.GONE);
            dialog.findViewById(ResourceIds.btn_join_weixin).setVisibility(View.GONE);
            dialog.findViewById(ResourceIds.btn_join_qq).setVisibility(View.GONE);
        }
        // The dialog reference is passed along so the listeners bind to the views of this dialog
        // instance.
        fetchGroupList().thenAccept(response -> showShareOverlay(dialog, response));
    }

    /**
     * Returns the group list, served from the local cache for an hour after a successful fetch.
     * The cached JSON is parsed first, and a parse failure leaves it null. Example: a fetch at
     * time T sets lastGroupFetchTime to T, so a call at T+30 min returns the cache because the gap
     * is under 3,600,000 ms, while a call at T+61 min fetches again.
     */
    public CompletableFuture<JsonArray> fetchGroupList() {
        Gson gson = new Gson();
        JsonArray groupsArr = null;
        try {
            String cache = LocalConfigManager.getString("rpa_chat_group_list", "");
            if (!TextUtils.isEmpty(cache)) {
                groupsArr = gson.fromJson(cache, JsonArray.class);
            }
        } catch (Exception ignored) {
        }
        if (System.currentTimeMillis() - lastGroupFetchTime < 60 * 60 * 1000) {
            return CompletableFuture.completedFuture(groupsArr);
        }
        // The timestamp is set only once a fetch succeeds, so a failed fetch can be retried at
        // once and the last cached array is served meanwhile.
        final JsonArray stale = groupsArr;
        // On success the time is recorded and the response replaces the cache. On any failure the
        // previously cached array, possibly null, is returned instead of an exception.
        return ApiClient.getInstance().fetchGroupMessages().thenApply(groups -> {
            lastGroupFetchTime = System.currentTimeMillis();
            return cacheGroupList(gson, groups);
        }).exceptionally(e -> {
            return stale;
        });
    }

    /**
     * A non-empty array is saved as JSON. A null or empty one clears the cache to "", so the next
     * read yields null. The array is returned unchanged either way.
     */
    private static JsonArray cacheGroupList(Gson gson, JsonArray groups) {
        if (groups != null && groups.size() > 0) {
            LocalConfigManager.putString("rpa_chat_group_list", gson.toJson(groups));
        } else {
            LocalConfigManager.putString("rpa_chat_group_list", "");
        }
        return groups;
    }

    /**
     * Clears the cached list and yields null, in the shape of an exceptionally handler.
     */
    private static JsonArray cacheGroupListFailed(Throwable e) {
        LocalConfigManager.putString("rpa_chat_group_list", "");
        return null;
    }

    /**
     * The future may complete on a background thread, so the binding is posted to the dialog
     * view's thread before it touches views.
     */
    private void showShareOverlay(DialogOverlay dialog, JsonArray response) {
        dialog.post(() -> bindShareTargets(response, dialog));
    }

    /**
     * Every element is read as an object with string "key" and "value" fields. Key "qq" binds the
     * QQ button and "weixin" the Weixin button, and other keys are ignored. If a key appears
     * twice, the later element's listener replaces the earlier one.
     */
    private void bindShareTargets(JsonArray response, DialogOverlay dialog) {
        if (response != null && response.size() > 0) {
            for (JsonElement je : response) {
                JsonObject obj = je.getAsJsonObject();
                if ("qq".equals(obj.get("key").getAsString())) {
                    dialog.findViewById(ResourceIds.btn_join_qq).setOnClickListener(v -> {
                        copyGroupAndOpen(obj.get("key").getAsString(), obj.get("value").getAsString());
                    });
                } else if ("weixin".equals(obj.get("key").getAsString())) {
                    dialog.findViewById(ResourceIds.btn_join_weixin).setOnClickListener(v -> {
                        copyGroupAndOpen(obj.get("key").getAsString(), obj.get("value").getAsString());
                    });
                }
            }
        }
    }

    /**
     * The toast and app launch happen only after the copy succeeded. A key other than the two
     * known ones is copied but nothing else happens.
     */
    public final void copyGroupAndOpen(String key, String value) {
        boolean success = copyToClipboard(key, value);
        if (success) {
            if ("weixin".equals(key)) {
                showWeixinCopied();
                openWeixin();
            } else if ("qq".equals(key)) {
                showQqCopied();
                openQq();
            }
        }
    }

    /**
     * The clip label is "hci_join_group_" plus the key. Any exception while reaching the clipboard
     * service is swallowed and reported as false.
     */
    public final boolean copyToClipboard(String key, String value) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String clipValue = value;
            android.content.ClipData clip = android.content.ClipData.newPlainText("hci_join_group_" + key, clipValue);
            clipboard.setPrimaryClip(clip);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public final void showQqCopied() {
        showCopyToast("QQ号已复制");
    }

    public final void showWeixinCopied() {
        showCopyToast("微信号已复制");
    }

    /**
     * While the assistant service is running and the main component API is available, the message
     * goes through that API. In every other case a normal Toast is shown.
     */
    public final void showCopyToast(String msg) {
        if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().showMessage(msg);
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Launches the app for the fixed package through its launch intent. Any exception from the
     * lookup or the launch is swallowed, so the user keeps only the copy toast when it can't be
     * opened.
     */
    public final void openWeixin() {
        try {
            PackageManager pm = getPackageManager();
            String wechatPkg = "com.tencent.mm";

            startActivity(pm.getLaunchIntentForPackage(wechatPkg));
        } catch (Exception ignored) {
        }
    }

    public final void openQq() {
        try {
            PackageManager pm = getPackageManager();
            String qqPkg = "com.tencent.mobileqq";
            startActivity(pm.getLaunchIntentForPackage(qqPkg));
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds each AlarmTrigger to a row with name, flow, time, repeat text, an on/off switch, an
     * edit button and long-press delete.
     */
    public class AlarmTriggerAdapter extends QuickAdapter<AlarmTrigger> {

        public AlarmTriggerAdapter(List<AlarmTrigger> list) {
            super(list);
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every row its own view type, so a row's holder is never
            // reused for another position. All types use the same layout.
            return position;
        }

        @Override
        public int getLayoutId(int itemViewType) {
            return StringRes.item_alarm_trigger;
        }

        /**
         * Fills a row and installs its listeners. The time text depends on the repeat rule: with
         * no repeat it shows the full date and time. A repeating trigger whose time falls on a
         * future day other than today shows the start form, and otherwise only the time of day. An
         * empty repeat description falls back to a fixed label.
         */
        @Override
        public void convert(QuickAdapter.VH holder, AlarmTrigger alarmTrigger, int position) {
            TextView name = (TextView) holder.itemView.findViewById(ResourceIds.tv_name);
            TextView edit = (TextView) holder.itemView.findViewById(ResourceIds.btn_edit);
            TextView desc = (TextView) holder.itemView.findViewById(ResourceIds.tv_flow);
            TextView time = (TextView) holder.itemView.findViewById(ResourceIds.tv_time);
            TextView again = (TextView) holder.itemView.findViewById(ResourceIds.tv_repeat);
            Switch open = (Switch) holder.itemView.findViewById(ResourceIds.switch_open);

            name.setText(alarmTrigger.name);
            desc.setText("流程：" + alarmTrigger.name_custom);
            if (TextUtils.isEmpty(alarmTrigger.again)) {
                time.setText("时间：" + AlarmAddActivity.formatDateTime(alarmTrigger.time));
            } else {
                if (CalendarUtils.isFutureNotToday(alarmTrigger.time)) {
                    time.setText("时间：" + AlarmAddActivity.formatDateTimeStart(alarmTrigger.time));
                } else {
                    time.setText("时间：" + AlarmAddActivity.formatTime(alarmTrigger.time));
                }
            }
            String rep = AlarmAddActivity.repeatDescription(alarmTrigger.again);
            again.setText("重复：" + (TextUtils.isEmpty(rep) ? "无" : rep));
            // The listener is removed before setChecked, so restoring the stored state while
            // binding does not start a verification.
            open.setOnCheckedChangeListener(null);
            open.setChecked(alarmTrigger.open == 1);
            // A change with verifying false comes from the user and starts verification. A change
            // with verifying true is the echo of a programmatic setChecked and only clears the
            // flag.
            open.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (!verifying) {
                    verifying = true;
                    verifyFuture().thenAccept(t -> {
                        postToggle(checked, open, alarmTrigger, position, t);
                    });
                } else {
                    verifying = false;
                }
            });

            edit.setOnClickListener(v->verifyAndEdit(alarmTrigger.id));

            // Long press asks for confirmation, and only the secondary button deletes. Returning
            // true consumes the long press.
            holder.itemView.setOnLongClickListener(v->{
                new DialogOverlay(AlarmTriggerActivity.this)
                        .setContentText("确认删除？")
                        .setTitleText("取消")
                        .setSubtitleText("删除")
                        .setSecondaryListener(v1->{
                            deleteTrigger(alarmTrigger.id);
                            ((DialogOverlay)v1).dismissWithAnimation();
                        })
                        .show();
                return true;
            });
        }

        /**
         * verifyFuture may complete on a background thread, so the switch handling is posted to
         * the main thread.
         */
        private void postToggle(boolean checked, Switch open, AlarmTrigger alarmTrigger, int position, Boolean verified) {
            TalkbackplusApplication.getInstance().postToMain(() -> {
                applyToggleAfterVerify(verified, checked, open, alarmTrigger, position);
            });
        }

        /**
         * When verification fails, the switch goes back to the stored state. If that changes it,
         * the listener runs and clears verifying.
         */
        private void applyToggleAfterVerify(Boolean verified, boolean checked, Switch open, AlarmTrigger alarmTrigger, int position) {
            // verified is the boxed verification result, and it is unboxed here. A future that is
            // never completed never reaches this method.
            if (verified) {
                // Switching on additionally needs the record permission, and applyToggle receives
                // the answer.
                if (checked) {
                    requestRecordPermission(valid -> {
                        applyToggle(open, alarmTrigger, position, valid);
                    });
                } else {
                    // Turning a trigger off needs no record permission. The database, the cached
                    // list entry and the scheduler are updated from the switch's current state.
                    // No setChecked follows here, so the verifying flag is cleared directly.
                    verifying = false;
                    triggerRepository.setOpen(open.isChecked(), alarmTrigger.id);
                    // Relies on position still matching this trigger's index in the shared list,
                    // so the cached open value agrees with the database without a reload.
                    if (triggers.get(position) != null) {
                        if (open.isChecked()) {
                            triggers.get(position).open = 1;
                        } else {
                            triggers.get(position).open = 0;
                        }
                    }
                    if (scheduler != null) {
                        if (open.isChecked()) {
                            scheduler.scheduleImmediate(alarmTrigger.id, alarmTrigger);
                        } else {
                            scheduler.cancel(alarmTrigger.id);
                        }
                    }
                }
            } else {
                open.setChecked(alarmTrigger.open == 1);
            }
        }

        /**
         * On grant, the switch is forced on, then the database, the cached list entry and the
         * scheduler follow the switch's state. If the switch was off, setChecked(true) fires the
         * listener, which clears verifying. On refusal, the switch is turned off, and that fires
         * the listener only if it was on.
         */
        private void applyToggle(Switch open, AlarmTrigger alarmTrigger, int position, boolean valid) {
            if (valid) {
                // After the permission dialog, the switch is forced on explicitly. The user may
                // have toggled it while the dialog was open. A switch already on fires no event, so
                // the verifying flag is then cleared directly.
                if (open.isChecked()) {
                    verifying = false;
                }
                open.setChecked(true);
                triggerRepository.setOpen(open.isChecked(), alarmTrigger.id);
                if (triggers.get(position) != null) {
                    if (open.isChecked()) {
                        triggers.get(position).open = 1;
                    } else {
                        triggers.get(position).open = 0;
                    }
                }
                if (scheduler != null) {
                    if (open.isChecked()) {
                        scheduler.scheduleImmediate(alarmTrigger.id, alarmTrigger);
                    } else {
                        scheduler.cancel(alarmTrigger.id);
                    }
                }
            } else {
                open.setChecked(false);
            }
        }
    }

    /**
     * Runs the same verification as verifyAndEdit but reports it as a future instead of opening
     * the editor. With consent, success completes true on the thread that runs the callback, and
     * failures complete false on the main thread after their toast. Without consent, the future is
     * already complete when it is returned.
     */
    public final CompletableFuture<Boolean> verifyFuture() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        if (ConsentManager.getInstance().isPolicyChecked(AlarmTriggerActivity.this)) {
            ApiClient.getInstance().post("/web/pay", "", null).thenAccept(response -> {
                saveVerifyState(true);
                future.complete(true);
            }).whenComplete((v, e) -> {
                if (e.getCause() != null && e.getCause() instanceof ApiException) {
                    ApiException apiError = (ApiException) e.getCause();
                    TalkbackplusApplication.getInstance().postToMain(() -> {
                        if (apiError.getCode() == 401 || apiError.getCode() == 510) {
                            saveVerifyState(false);
                            Toast.makeText(getApplication(), apiError.getMessage(), Toast.LENGTH_SHORT).show();
                            future.complete(false);
                        } else {
                            Toast.makeText(getApplication(), "功能不可用", Toast.LENGTH_SHORT).show();
                            future.complete(false);
                        }
                    });
                } else {
                    TalkbackplusApplication.getInstance().postToMain(() -> {
                        Toast.makeText(getApplication(), "功能不可用", Toast.LENGTH_SHORT).show();
                        future.complete(false);
                    });
                }
            });
        } else {
            // Same offline check as in verifyAndEdit: stored userId must be non-empty and equal to
            // the current uid, and canAddOrEdit must be true.
            SharedPreferences preferences = PreferenceHelper.getPreferences(this);
            String json = preferences.getString("alarm_verify_state", "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                UserPermission userPermission = gson.fromJson(json, UserPermission.class);
                if (!TextUtils.isEmpty(userPermission.getUserId()) && userPermission.getUserId().equals(LocalConfigManager.getString("uid", ""))) {
                    if (userPermission.isCanAddOrEdit()) {
                        future.complete(true);
                    } else {
                        Toast.makeText(getApplication(), "功能不可用", Toast.LENGTH_SHORT).show();
                        future.complete(false);
                    }
                } else {
                    Toast.makeText(getApplication(), "功能不可用", Toast.LENGTH_SHORT).show();
                    future.complete(false);
                }
            } else {
                Toast.makeText(getApplication(), "功能不可用", Toast.LENGTH_SHORT).show();
                future.complete(false);
            }
        }
        return future;
    }
}
