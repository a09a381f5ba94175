/*
 * Runs a published market process by id: resolve its details, validate them, load its data and
 * execute it as a custom shortcut. perform chains futures: fetch or reuse processDetail, check
 * status, visibility and installed apps, then reuse downloaded data or load it through
 * ProcessLoader. Failures other than ProcessExceptions fall back to previously downloaded data,
 * and the resulting MarketProcess becomes a CustomShortcut run by CustomShortcutSkill. Any
 * remaining failure ends in handleFailure, which reports on the main thread and cancels the
 * callback. Display members read from the same lazily created icon store, which applyProcessInfo
 * updates after a server fetch.
 */
package pcg.talkbackplus.skill;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.MarketProcess;
import com.velsatro.model.AppItem;
import com.velsatro.model.FlowItem;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.entry.Entry;
import app.service.AccountManager;
import app.service.MarketProcessService;
import app.skill.DisplayInfo;
import app.skill.ServiceType;
import app.skill.SkillCallback;
import app.skill.SkillDescriptor;
import app.util.BitmapUtils;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import app.process.ProcessLoader;

import exception.ProcessException;

/**
 * Only processId, displayText and position survive parceling; detail, cached record, store and
 * flags are rebuilt or reset after unparceling.
 */
@ServiceType(type = 10)
public class MarketProcessSkill extends EntryService implements DisplayInfo, SkillDescriptor {
    public long processId;
    public String displayText;
    public String displayKey;
    public FlowItem processDetail;
    public MarketProcess marketProcess;
    public MarketProcessService iconStore;
    public int position;
    /**
     * When true, launchShortcut copies the process id into the shortcut's favor_market_id.
     */
    public boolean favorMarket;

    public MarketProcessSkill() {
    }

    public MarketProcessSkill(Entry entry) {
        super(entry);
    }

    /**
     * Reads in the same order writeToParcel writes, after the superclass fields.
     */
    public MarketProcessSkill(Parcel in) {
        super(in);
        processId = in.readLong();
        displayText = in.readString();
        position = in.readInt();
    }

    public static final Parcelable.Creator<MarketProcessSkill> CREATOR = new Parcelable.Creator<MarketProcessSkill>() {
        @Override
        public MarketProcessSkill createFromParcel(Parcel in) {
            return new MarketProcessSkill(in);
        }

        @Override
        public MarketProcessSkill[] newArray(int size) {
            return new MarketProcessSkill[size];
        }
    };

    /**
     * Returns this so calls can be chained, like setProcessId, setProcessDetail and setIconStore.
     */
    public MarketProcessSkill setDisplayText(String displayText) {
        this.displayText = displayText;
        return this;
    }

    @Override
    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String getServiceId() {
        return String.valueOf(processId);
    }

    @Override
    public String getServiceName() {
        return displayText;
    }

    @Override
    public String getId() {
        return "02011101";
    }

    @Override
    public void setServiceId(String processId) {
        // A null or non-numeric id leaves processId at 0 instead of throwing.
        try {
            this.processId = Long.parseLong(processId);
        } catch (Exception e) {
            this.processId = 0;
        }
    }

    @Override
    public void setServiceName(String displayText) {
        setDisplayText(displayText);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(processId);
        dest.writeString(displayText);
        dest.writeInt(position);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public String getSecondaryId() {
        return "02011102";
    }

    @Override
    public List<AppItem> getAppInfoList() {
        // Uses the fetched detail's app list, else maps the cached record's package names; null
        // when neither exists.
        if (getProcessDetail() != null) {
            return processDetail.getAppInfoList();
        } else if (getMarketProcess() != null) {
            return getMarketProcess().getPackageNameList()
                    .stream().map(MarketProcessSkill::createPackageAppInfo).collect(Collectors.toList());
        }
        return null;
    }

    @Override
    public String getBase64Icon() {
        // Prefers the cached process JSON; if that is empty and a display key is set, returns the
        // store's code content for that key; otherwise an empty string.
        MarketProcessService service = getIconStore();
        if (service != null) {
            String json = service.getProcessJson(processId);
            if (!TextUtils.isEmpty(json)) {
                return json;
            }
            if (!TextUtils.isEmpty(getDisplayKey())) {
                return service.getCodeContent(getDisplayKey());
            }
        }
        return "";
    }

    @Override
    public Bitmap getBitmapIcon() {
        return BitmapUtils.createLetterAvatar(
                TalkbackplusApplication.getInstance(),
                getDisplayText());
    }

    @Override
    public String getCategoryTag() {
        return "市场流程";
    }

    @Override
    public CompletableFuture<DisplayInfo> getDisplayInfoAsync() {
        // Completion runs applyProcessInfo, which caches the item and clears fetchPending.
        return ApiClient.getInstance().fetchPublicProcessInfo(processId)
                .thenApply(this::applyProcessInfo);
    }

    @Override
    public String getDisplayKey() {
        return displayKey;
    }

    @Override
    public int getIconType() {
        return 2;
    }

    @Override
    public Bitmap getOptionalIcon() {
        MarketProcessService service = getIconStore();
        if (service != null) {
            String json = service.getProcessJson(processId);
            if (!TextUtils.isEmpty(json)) {
                return BitmapUtils.decodeBase64Bitmap(json);
            }
        }
        return getBitmapIcon();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getStepCount() {
        // Counts only fetched detail; a process known just from the cached record reports 0.
        if (processDetail != null) return processDetail.getStepCount();
        return 0;
    }

    @Override
    public String getUrlIcon() {
        // Uses the fetched detail's type and category, else the cached record's versions, else 1;
        // process 7 with a record at file_version 3 and msg_version 2 yields
        // process_id=7&file_version=3&msg_version=2.
        int fileVersion = 1, msgVersion = 1;
        if (processDetail != null) {
            fileVersion = processDetail.getType();
            msgVersion = processDetail.getCategory();
        } else if (getMarketProcess() != null) {
            fileVersion = getMarketProcess().file_version;
            msgVersion = getMarketProcess().msg_version;
        }
        return ApiClient.getInstance().getBaseUrl() + "/market/get-process-icon?process_id="
                + processId + "&file_version=" + fileVersion + "&msg_version=" + msgVersion;
    }

    private DisplayInfo applyProcessInfo(FlowItem info) {
        // Saves to the icon store first so later record lookups and the icon JSON reflect the
        // fetched item.
        getIconStore().saveProcess(info);
        processDetail = info;
        displayText = info.getName();
        fetchPending = false;
        return this;
    }

    @Override
    public boolean needCircleBackground() {
        return true;
    }

    /**
     * ProcessExceptions carrying errorCode are spoken by reportError; any other code is shown as
     * text instead.
     */
    public int errorCode = 1, successCode = 2;
    public boolean fetchPending = true;

    @Override
    public boolean needGetDisplayInfoAsync() {
        return fetchPending;
    }

    /**
     * A missing record is not cached, so each call queries the store again until one exists.
     */
    public MarketProcess getMarketProcess() {
        if (marketProcess != null) return marketProcess;
        MarketProcessService service = getIconStore();
        if (service != null) {
            marketProcess = service.getProcess(processId);
        }
        return marketProcess;
    }

    @Override
    public void perform(Context context, SkillCallback callback) {
        // With no uid the callback gets onStart then onCancel; with the assistant not in
        // STATE_RUNNING it gets only onFinish; only past both checks does the normal onStart fire.
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            if (callback != null) {
                callback.onStart();
                callback.onCancel();
            }
            return;
        }
        if (TalkbackplusApplication.getInstance().getAssistantMode() != AssistantService.STATE_RUNNING) {
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        if (callback != null) {
            callback.onStart();
        }
        CompletableFuture<FlowItem> pendingFuture;
        // A fresh fetch goes through requireValidProcess; an already known detail skips the
        // network but still faces validateAndLoad.
        if (getProcessDetail() == null) {
            pendingFuture = ApiClient.getInstance().fetchPublicProcessInfo(processId)
                    .thenApply(this::requireValidProcess);
        } else {
            pendingFuture = CompletableFuture.completedFuture(getProcessDetail());
        }
        // The first exceptionally lets recoverProcess substitute local data for loading failures;
        // the last one catches anything thrown later, including ProcessExceptions rethrown by
        // recovery or the launch.
        pendingFuture.thenCompose(this::validateAndLoad)
                .exceptionally(this::recoverProcess)
                .thenAccept(process -> launchShortcut(context, callback, process))
                .exceptionally(e -> handleFailure(callback, e));
    }

    private FlowItem requireValidProcess(FlowItem processInfo) {
        // Rejects a null item or non-positive id with errorCode so the message is spoken; thrown
        // inside thenApply it reaches later stages wrapped in a CompletionException.
        if ((processInfo != null) && (processInfo.getId() > 0)) {
            return processInfo;
        }
        throw new ProcessException(errorCode, "流程不存在、已下架、或未公开。");
    }

    private CompletionStage<MarketProcess> validateAndLoad(FlowItem processInfo) {
        // Status must equal 2; when the sort order is 0 the process passes only if getUpdateTime2
        // equals the current account id, and no account at all fails.
        if (processInfo.getStatus() != 2) {
            throw new ProcessException(errorCode, "流程不存在或已下架。");
        }
        if (processInfo.getSortOrder() == 0) {
            if ((AccountManager.getCurrentAccount() == null) ||
                (processInfo.getUpdateTime2() != AccountManager.getCurrentAccount().getId())) {
                throw new ProcessException(errorCode, "流程未公开。");
            }
        }
        // Each listed package must be installed; the first missing one throws, naming its label or
        // APP when the label is empty.
        if (processInfo.getAppInfoList() != null) {
            PackageManager packageManager = TalkbackplusApplication.getInstance().getPackageManager();
            for (AppItem info : processInfo.getAppInfoList()) {
                try {
                    packageManager.getPackageInfo(info.getPackageName(), 0);
                } catch (Exception e) {
                    String label = info.getLabel();
                    throw new ProcessException(errorCode,
                            String.format("%s不存在。", TextUtils.isEmpty(label) ? "APP" : label));
                }
            }
        }
        // Reuse the downloaded process data when its file version is current.
        MarketProcess process = getMarketProcess();
        // Reloads when there is no record, its data is not downloaded, its path is empty, or its
        // file_version differs from the detail's type; a record at version 3 against type 4 is
        // reloaded.
        if ((process == null) ||
                !process.data_download ||
                TextUtils.isEmpty(process.data_file_path) ||
                (process.file_version != processInfo.getType())) {
            return ProcessLoader.loadProcess(getIconStore(), processInfo);
        }
        // Attaches the fresh detail to the cached record before reusing it without a download.
        process.setMarketInfo(processInfo);
        return CompletableFuture.completedFuture(process);
    }

    // Falls back to previously downloaded data unless the process itself was rejected.
    private MarketProcess recoverProcess(Throwable ex) {
        // Exceptions from earlier stages arrive wrapped, so the cause is checked; a
        // ProcessException is rethrown to skip recovery, while other failures such as a network
        // error fall back to the downloaded record when one is usable.
        if (ex.getCause() instanceof ProcessException) {
            throw (ProcessException)ex.getCause();
        }
        MarketProcess process = getMarketProcess();
        if ((process == null) ||
                !process.data_download ||
                TextUtils.isEmpty(process.data_file_path)) {
            throw new ProcessException("获取流程数据失败");
        }
        return process;
    }

    private void launchShortcut(Context context, SkillCallback callback, MarketProcess process) {
        // A null record from the loader fails the chain into handleFailure.
        if (process == null) {
            throw new ProcessException("获取流程数据失败");
        }
        CustomShortcut shortcut = process.toCustomShortcut();
        if (isFavorMarket()) {
            shortcut.favor_market_id = process.process_id;
        }
        // The shortcut's process_id is zeroed while the market id travels separately through
        // setMarketId.
        shortcut.process_id = 0;

        CustomShortcutSkill skill = new CustomShortcutSkill(getEntry());
        skill.setMarketId(process.process_id);
        skill.setShortcut(shortcut);
        skill.setShortcutId(shortcut.id);
        skill.setServiceName(getServiceName());
        skill.setPosition(getPosition());

        // The work directory is the data directory joined with the record's data_file_path; if
        // building it throws, setWorkDir is skipped and the skill still runs.
        File processDataDir = MarketProcessService.getProcessDataDir(context);
        if (processDataDir != null) {
            try {
                String data_file_path = process.data_file_path;
                skill.setWorkDir(new File(processDataDir, data_file_path));
            } catch (Exception ignore) {
            }
        }
        skill.perform(context, callback);
    }

    private Void handleFailure(SkillCallback callback, Throwable ex) {
        // The report is posted to the main thread, while onCancel is called directly on the
        // current thread; returning null satisfies the Void stage.
        TalkbackplusApplication.getInstance().postToMain(() -> reportError(ex, callback));
        if (callback != null) {
            callback.onCancel();
        }
        return null;
    }

    private void reportError(Throwable e, SkillCallback callback) {
        // Messages with errorCode go through onSpeechResult, other ProcessException messages
        // through onText; a failure without a ProcessException cause shows one fixed text.
        if (e.getCause() instanceof ProcessException) {
            ProcessException exception = (ProcessException)e.getCause();
            if (callback != null) {
                if (exception.getCode() == errorCode) {
                    callback.onSpeechResult(exception.getMessage());
                } else {
                    callback.onText(exception.getMessage());
                }
            }
        } else if (callback != null) {
            callback.onText("流程不可用");
        }
    }

    public boolean isFavorMarket() {
        return favorMarket;
    }

    public FlowItem getProcessDetail() {
        return processDetail;
    }

    public MarketProcessSkill setProcessDetail(FlowItem processDetail) {
        this.processDetail = processDetail;
        return this;
    }

    public MarketProcessSkill setProcessId(long processId) {
        this.processId = processId;
        return this;
    }

    public MarketProcessService getIconStore() {
        // Created on first use; setIconStore lets a caller such as FavorProcessSkill share its
        // existing store.
        if (iconStore == null) {
            iconStore = new MarketProcessService(TalkbackplusApplication.getInstance());
        }
        return iconStore;
    }

    public MarketProcessSkill setIconStore(MarketProcessService iconStore) {
        this.iconStore = iconStore;
        return this;
    }

    @Override
    public void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Builds an app item whose icon is resolved through the package manager.
     */
    public static AppItem createPackageAppInfo(String packageName) {
        AppItem info = new AppItem();
        info.setPackageName(packageName);
        info.setIconType(AppItem.ICON_TYPE_PACKAGE_MANAGER);
        return info;
    }
}
