/*
 * Wraps a process the user has collected as a launchable skill that prefers local data over the
 * network. Two lazily created stores back it: the shortcut store finds a local custom shortcut by
 * process id, and the icon store caches market process records and icon data. When a local
 * shortcut exists it takes precedence for app lists, icon type, step count and execution, and
 * perform hands off to CustomShortcutSkill. Otherwise perform fetches the collect list and
 * delegates to MarketProcessSkill only if the id is still listed. getDisplayInfoAsync fills
 * processDetail and displayText from the server and clears needsFetch.
 */
package pcg.talkbackplus.skill;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.MarketProcess;
import com.velsatro.model.AppItem;
import com.velsatro.model.FlowItem;
import com.velsatro.model.PageResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import app.api.ApiClient;
import cloud.CloudService;
import app.service.AccountManager;
import app.service.MarketProcessService;
import app.service.ShortcutManager3;
import app.skill.DisplayInfo;
import app.skill.ServiceType;
import app.skill.SkillCallback;
import app.skill.SkillDescriptor;
import app.util.BitmapUtils;

import pcg.talkbackplus.TalkbackplusApplication;

/**
 * Only processId, displayText and position are parceled after the superclass state; shortcut,
 * record, detail and stores are rebuilt lazily after unparceling.
 */
@ServiceType(type = 13)
public class FavorProcessSkill extends EntryService implements DisplayInfo, SkillDescriptor {
    public long processId;
    public String displayText;
    public String displayKey;
    public int position;

    public CustomShortcut customShortcut;
    public MarketProcess marketProcess;
    public FlowItem processDetail;
    /**
     * Starts true so the host requests getDisplayInfoAsync; applyProcessInfo clears it, and a
     * found custom shortcut makes needGetDisplayInfoAsync return false whatever its value.
     */
    public boolean needsFetch = true;
    public MarketProcessService iconStore;

    public ShortcutManager3 shortcutStore;

    public FavorProcessSkill() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misaligns every later read.
     */
    public FavorProcessSkill(Parcel in) {
        super(in);
        processId = in.readLong();
        displayText = in.readString();
        position = in.readInt();
    }

    public static final Parcelable.Creator<FavorProcessSkill> CREATOR = new Parcelable.Creator<FavorProcessSkill>() {
        @Override
        public FavorProcessSkill createFromParcel(Parcel in) {
            return new FavorProcessSkill(in);
        }

        @Override
        public FavorProcessSkill[] newArray(int size) {
            return new FavorProcessSkill[size];
        }
    };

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
        return "02011201";
    }

    @Override
    public void setServiceId(String processId) {
        // A null or non-numeric id such as "abc" leaves processId at 0 instead of throwing.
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
        return "02011202";
    }

    @Override
    public List<AppItem> getAppInfoList() {
        // Tries the local shortcut's package names first, then the fetched detail's own list, then
        // the cached record's names; returns null when none exists. The first and third lookups
        // may query their stores on first call.
        if (getCustomShortcut() != null) {
            return getCustomShortcut().getPackageNameList()
                    .stream().map(FavorProcessSkill::createPackageAppInfo).collect(Collectors.toList());
        } else if (getProcessDetail() != null) {
            return getProcessDetail().getAppInfoList();
        } else if (getMarketProcess() != null) {
            return getMarketProcess().getPackageNameList()
                    .stream().map(FavorProcessSkill::createPackageAppInfoByName).collect(Collectors.toList());
        }
        return null;
    }

    @Override
    public String getBase64Icon() {
        CustomShortcut shortcut = getCustomShortcut();
        // Returns the variates JSON only for a saved shortcut (id above 0) that has variates, the
        // same test that makes getIconType return 1; every other case yields an empty string.
        if (shortcut != null) {
            if (shortcut.id > 0 && getShortcutStore().hasVariates(shortcut.id)) {
                return getShortcutStore().getVariatesJson(shortcut.id);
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
        return "我的收藏";
    }

    @Override
    public CompletableFuture<DisplayInfo> getDisplayInfoAsync() {
        // Completion runs applyProcessInfo, so the future resolves to this skill with its name and
        // detail updated.
        return ApiClient.getInstance().fetchPublicProcessInfo(processId)
                .thenApply(this::applyProcessInfo);
    }

    @Override
    public String getDisplayKey() {
        return displayKey;
    }

    @Override
    public int getIconType() {
        CustomShortcut shortcut = getCustomShortcut();
        if (shortcut != null) {
            if (shortcut.id > 0 && getShortcutStore().hasVariates(shortcut.id)) {
                return 1;
            }
        }
        return 2;
    }

    @Override
    public Bitmap getOptionalIcon() {
        MarketProcessService service = getIconStore();
        // Decodes the cached Base64 icon when the store holds one, else falls back to a letter
        // avatar from the display text.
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
        if (getCustomShortcut() != null) {
            return getCustomShortcut().step_count;
        }
        return 0;
    }

    @Override
    public String getUrlIcon() {
        // Uses the fetched detail's type and category, else the cached record's file and message
        // versions, else 1 for both; for process 42 with nothing cached the URL ends
        // process_id=42&file_version=1&msg_version=1.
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

    public CustomShortcut getCustomShortcut() {
        if (customShortcut != null) return customShortcut;
        // A null lookup result is not cached, so each call queries findShortcut again until a
        // shortcut turns up.
        return customShortcut = getShortcutStore().findShortcut(processId);
    }

    public ShortcutManager3 getShortcutStore() {
        if (shortcutStore == null) shortcutStore = new ShortcutManager3(TalkbackplusApplication.getInstance());
        return shortcutStore;
    }

    private DisplayInfo applyProcessInfo(FlowItem info) {
        // Saves the fetched item to the icon store before adopting its name, so later icon and
        // record lookups see it.
        getIconStore().saveProcess(info);
        processDetail = info;
        displayText = info.getName();
        needsFetch = false;
        return this;
    }

    @Override
    public void reportTrack(Map<String, Object> map) {
        // Substitutes an empty map so the superclass is not handed null.
        if (map == null) {
            map = new ArrayMap<>();
        }
        super.reportTrack(map);
    }

    public MarketProcess getMarketProcess() {
        // As with getCustomShortcut, a missing record is not cached and later calls query the
        // store again.
        if (marketProcess != null) return marketProcess;
        MarketProcessService service = getIconStore();
        if (service != null) {
            marketProcess = service.getProcess(processId);
        }
        return marketProcess;
    }

    @Override
    public boolean needGetDisplayInfoAsync() {
        if (getCustomShortcut() != null) return false;
        return needsFetch;
    }

    public FlowItem getProcessDetail() {
        return processDetail;
    }

    public long getProcessId() {
        return processId;
    }

    @Override
    public void perform(Context context, SkillCallback callback) {
        // Without a signed-in uid the callback only gets onStart and nothing runs.
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            if (callback != null) {
                callback.onStart();
            }
            return;
        }
        CustomShortcut shortcut = getCustomShortcut();
        // A local shortcut runs directly through CustomShortcutSkill with this entry and position,
        // skipping the network.
        if (shortcut != null) {
            CustomShortcutSkill skill = new CustomShortcutSkill(getEntry());
            skill.setServiceId("" + shortcut.id);
            skill.setServiceName(shortcut.alias);
            skill.setPosition(getPosition());
            skill.perform(context, callback);
            return;
        }
        // Asks for up to 10000 collected items with the collect_time argument so the id can be
        // checked against the full list; the result is handled asynchronously in performFromList.
        PageResult.PageRequest request = new PageResult.PageRequest();
        request.limit = 10000;
        ApiClient.getInstance().fetchCollectList(request, "collect_time")
                .thenAccept(result -> performFromList(callback, context, result));
    }

    // Runs the process only while it is still in the user's collect list.
    private void performFromList(SkillCallback callback, Context context, PageResult result) {
        // The do/while(false) lets a null result or null list break out to the shared not-found
        // message after the loop.
        do {
            if (result == null) break;
            List<FlowItem> list = result.data;
            if (list == null) break;

            FlowItem flowItem = null;
            // Linear scan by id; the first matching item is used.
            for (FlowItem item : list) {
                if (item.getId() == getProcessId()) {
                    flowItem = item;
                    break;
                }
            }
            if (flowItem == null) {
                if (callback != null) {
                    callback.onSpeechResult("流程不存在");
                }
            } else {
                // The delegate shares this entry, id, name, icon store and position, so its
                // lookups hit the same cache and its tracking keeps the slot.
                MarketProcessSkill skill = new MarketProcessSkill(getEntry());
                skill.setServiceId(getServiceId());
                skill.setServiceName(getServiceName());
                skill.setIconStore(getIconStore());
                skill.setPosition(getPosition());
                skill.perform(context, callback);
            }
            // The fetched list is handed to the cloud service whether or not the id was found.
            CloudService.getInstance().updateCollectList(result.data);
            return;
        } while (false);
        if (callback != null) {
            callback.onSpeechResult("流程不存在");
        }
    }

    public MarketProcessService getIconStore() {
        if (iconStore == null) {
            iconStore = new MarketProcessService(TalkbackplusApplication.getInstance());
        }
        return iconStore;
    }

    @Override
    public void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }

    @Override
    public void setPosition(int position) {
        // Besides storing it, records the position under pos in the event, result and extra params
        // used for tracking.
        this.position = position;
        putEventParam("pos", position);
        putResultParam("pos", position);
        putExtraParam("pos", position);
    }

    public void setCustomShortcut(CustomShortcut customShortcut) {
        this.customShortcut = customShortcut;
    }

    public void setShortcutStore(ShortcutManager3 shortcutStore) {
        this.shortcutStore = shortcutStore;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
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

    /**
     * Same construction as createPackageAppInfo; used for package names from the cached market
     * record.
     */
    public static AppItem createPackageAppInfoByName(String packageName) {
        AppItem info = new AppItem();
        info.setPackageName(packageName);
        info.setIconType(AppItem.ICON_TYPE_PACKAGE_MANAGER);
        return info;
    }
}
