/*
 * Runs a distributed shortcut skill identified by skillId. It resolves the Distribute record and
 * its candidate shortcuts through a lazily created DistributeService, picks the highest-weight
 * shortcut whose target package is installed, and plays it. Playback goes through the main
 * component API when its service is running, otherwise through the AssistantService shortcut
 * manager, otherwise directly when the shortcut can run without accessibility. Display text, icon
 * data and icon type come from the display key or the Distribute record. The cached distribute and
 * repository fields are filled on first use, and skillId, displayText and position travel through
 * a Parcel after the base-class data.
 */
package pcg.talkbackplus.skill;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import app.resources.IdRes2;

import com.google.gson.Gson;
import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.DistributeShortcut;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;

import accessibility.IAutomationCallback;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import app.api.ApiClient;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import app.automation.PlaybackController;

import app.skill.DisplayInfo;
import app.skill.ServiceType;
import app.skill.SkillCallback;
import app.skill.SkillDescriptor;

import app.entry.Entry;

import app.service.DistributeService;
import app.service.ShortcutManager3;

/**
 * Registered as service type 4, the same value passed to syncSkillCount after each playback that
 * is started.
 */
@ServiceType(type = 4)
public class AppSkill extends EntryService implements DisplayInfo, SkillDescriptor {
    /**
     * Keys the Distribute record and its shortcuts and doubles as the service id string; it stays
     * 0 on a fresh skill until set.
     */
    public int skillId;
    public String displayText;
    public String displayKey;
    /**
     * Cached record that getDistribute loads on first need; getDistributeType and findShortcut
     * read the field directly, so they see null until it has been loaded or set.
     */
    public Distribute distribute;
    public DistributeService repository;
    public int position;

    /**
     * Reads fields in the order writeToParcel writes them; displayKey, distribute and repository
     * are not carried, so they start as null after unparcelling.
     */
    public AppSkill(Parcel source) {
        super(source);
        skillId = source.readInt();
        displayText = source.readString();
        position = source.readInt();
    }

    public AppSkill() {
        super();
    }

    public AppSkill(Entry entry) {
        super(entry);
    }

    @Override
    public String getBase64Icon() {
        // A non-empty display key takes precedence over the skill id, and a skillId of 0 or below
        // yields an empty string.
        if (!TextUtils.isEmpty(getDisplayKey())) {
            return getRepository().getCodeContent(getDisplayKey());
        }
        if (skillId > 0) {
            return getRepository().getDistributeTitle(skillId);
        }
        return "";
    }

    @Override
    public int getIconType() {
        // With a display key, icon data exists only if the repository has code for that key;
        // without one, both a loaded Distribute and a repository entry for skillId are required.
        // The result is 1 when data exists and 4 otherwise.
        boolean hasIconData = !TextUtils.isEmpty(getDisplayKey()) ?
                getRepository().hasCode(getDisplayKey()) :
                getDistribute() != null && getRepository().hasDistribute(skillId);
        return hasIconData ?
                1 : 4;
    }

    @Override
    public int getResIcon() {
        Distribute distribute = getDistribute();
        return IdRes2.appSkillIcon;
    }

    @Override
    public void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }

    @Override
    public String getDisplayKey() {
        return displayKey;
    }

    @Override
    public String getDisplayText() {
        // Fills displayText once from the record, preferring txt over name; if both are empty the
        // field keeps its old value, possibly null, and the lookup repeats on the next call.
        if (TextUtils.isEmpty(displayText)) {
            Distribute distribute = getDistribute();
            String text = null;
            if (distribute != null) {
                text = TextUtils.isEmpty(distribute.txt) ?
                    distribute.name : distribute.txt;
            }
            if (!TextUtils.isEmpty(text)) {
                displayText = text;
            }
        }
        return displayText;
    }

    public Distribute getDistribute() {
        // The repository is queried only while the field is null, so a null result is retried on
        // every call.
        if (distribute == null) {
            distribute = getRepository().getDistribute(skillId);
        }
        return distribute;
    }

    public int getSkillId() {
        return skillId;
    }

    @Override
    public void perform(Context context, SkillCallback callback) {
        DistributeShortcut shortcut = findShortcut(context);
        if (shortcut != null) {
            Shortcut rpaShortcut = Shortcut.createShortcut(shortcut);
            // A shortcut that cannot be turned into an executable Shortcut ends here with a spoken
            // message, without onComplete or tracking.
            if (rpaShortcut == null) {
                if (callback != null) {
                    callback.onSpeechResult("数据已失效");
                }
                return;
            }
            String storageKey = getServiceId();
            // The working directory is keyed by service type and skill id; when none is returned
            // the shortcut keeps its default path.
            File owner = ShortcutManager3.getOwnerDir(context, getType(), storageKey);
            if (owner != null) {
                rpaShortcut.setWorkDirPath(owner.getAbsolutePath());
            }

            // Type 3 skips returning to the app home screen first; an unloaded record reports type
            // 0, so the step is skipped then.
            if (getDistributeType() == 3) {
                rpaShortcut.setNeedBackAppHomeFirst(false);
            }

            Gson gson = new Gson();
            // First choice is the main component API, used only when it exists and reports
            // STATE_RUNNING; the shortcut is sent as JSON.
            if (TalkbackplusApplication.getMainComponentApi() != null && TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING) {
                trackPrimary();
                TalkbackplusApplication.getMainComponentApi().performShortcut(gson.toJson(rpaShortcut), null, new IAutomationCallback.AutomationCallbackStub() {
                    @Override
                    public void onEvent(int resultCode, String message) throws RemoteException {
                        // The playback outcome arrives later through this callback; it is tracked
                        // and then forwarded through onFailure together with its code and message.
                        AppSkill.this.setResult(PlaybackController.describeResult(resultCode)).setDescribe(message).trackResult();
                        if (callback != null) {
                            callback.onFailure(resultCode, message);
                        }
                    }
                });
                // onComplete fires as soon as playback is handed off, before the outcome callback
                // runs.
                if (callback != null) {
                    callback.onComplete();
                }
                ApiClient.getInstance().syncSkillCount(4, String.valueOf(shortcut.distribute_id));
            } else if (AssistantService.isServiceEnabled(context)) {
                trackPrimary();
                AssistantService.getInstance().getShortcutManager().playShortcut(rpaShortcut, null, new PlaybackController.PlaybackListener() {
                    @Override
                    public void onError(int code, String msg, List<ShortcutLog.AutomationInfo> logInfoList) {
                        AppSkill.this.setResult(PlaybackController.describeResult(code)).setDescribe(msg).trackResult();
                        if (callback != null) {
                            callback.onFailure(code, msg);
                        }
                    }
                });
                if (callback != null) {
                    callback.onComplete();
                }
                ApiClient.getInstance().syncSkillCount(4, String.valueOf(shortcut.distribute_id));
            } else if (rpaShortcut.canPerformWithoutAccessibility()) {
                trackPrimary();
                boolean success = rpaShortcut.performWithoutAccessibility(context);
                // 结果码：0 成功，1 失败
                if (success) {
                    setResult(PlaybackController.describeResult(0)).trackResult();
                } else {
                    setResult(PlaybackController.describeResult(1)).trackResult();
                }
                // Both callbacks fire back to back here, e.g. a failed run gives onComplete
                // followed by onFailure(1, "").
                if (callback != null) {
                    callback.onComplete();
                    callback.onFailure(success ? 0 : 1, "");
                }
                ApiClient.getInstance().syncSkillCount(4, String.valueOf(shortcut.distribute_id));
            } else {
                // No way to run the shortcut: only onFinish is called, with no tracking and no
                // usage sync.
                if (callback != null) {
                    callback.onFinish();
                }
            }
        } else {
            if (callback != null) {
                callback.onSpeechResult("技能已失效");
            }
        }
    }

    public int getDistributeType() {
        if (distribute == null) {
            return 0;
        }
        return distribute.type;
    }

    @Override
    public String getEventId() {
        return "02010401";
    }

    @Override
    public String getSecondaryId() {
        return "02010402";
    }

    /**
     * Created on first use with the application context, so the skill works even if no repository
     * was assigned.
     */
    public DistributeService getRepository() {
        if (repository == null) {
            repository = new DistributeService(TalkbackplusApplication.getInstance());
        }

        return repository;
    }


    @Override
    public String getServiceId() {
        return skillId + "";
    }

    @Override
    public String getServiceName() {
        return getDisplayText();
    }

    public AppSkill setDisplayText(String displayText) {
        this.displayText = displayText;
        return this;
    }

    public AppSkill setDistribute(Distribute distribute) {
        this.distribute = distribute;
        return this;
    }

    public AppSkill setSkillId(int skillId) {
        this.skillId = skillId;
        return this;
    }

    @Override
    public void setServiceId(String storageKey) {
        try {
            // A non-numeric key is ignored and skillId keeps its previous value, e.g. "abc" leaves
            // a fresh skill at 0.
            skillId = Integer.parseInt(storageKey);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void setServiceName(String displayText) {
        setDisplayText(displayText);
    }

    public DistributeShortcut findShortcut(Context context) {
        DistributeService repo = getRepository();
        List<DistributeShortcut> shortcutList = null;
        // Prefers the shortcuts embedded in the cached record and otherwise queries the repository
        // by skill id.
        if (distribute != null && distribute.shortcut_list != null && distribute.shortcut_list.size() != 0) {
            shortcutList = distribute.shortcut_list;
        } else {
            shortcutList = repo.getShortcuts(getSkillId());
        }
        if (shortcutList != null && shortcutList.size() != 0) {
            // 如果有多个，按照权重进行排序
            shortcutList.sort(new Comparator<DistributeShortcut>() {
                @Override
                public int compare(DistributeShortcut o1, DistributeShortcut o2) {
                    return o2.weight - o1.weight;
                }
            });
            PackageManager packageManager = TalkbackplusApplication.getInstance().getPackageManager();
            for (DistributeShortcut shortcut : shortcutList) {
                try {
                    // getApplicationInfo throws when the package is not installed, and any
                    // exception skips to the next candidate, so the first installed,
                    // highest-weight shortcut wins.
                    packageManager.getApplicationInfo(shortcut.package_name, 0);
                    // 找到，返回当前shortcut
                    if (TextUtils.isEmpty(shortcut.shortcut_data)) {
                        // A candidate without inline shortcut_data is replaced by the full record
                        // from the repository, and that result is returned as is, without trying
                        // later candidates.
                        return repo.getShortcut(shortcut.distribute_id, shortcut.getShortcutId());
                    } else {
                        return shortcut;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public void setPosition(int pos) {
        this.position = pos;
        putEventParam("pos", pos);
        putExtraParam("pos", pos);
        putResultParam("pos", pos);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base-class data comes first, and the three fields must follow in the order the
        // Parcel constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeInt(skillId);
        dest.writeString(displayText);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<AppSkill> CREATOR = new Parcelable.Creator<AppSkill>() {
        @Override
        public AppSkill createFromParcel(Parcel source) {
            return new AppSkill(source);
        }

        @Override
        public AppSkill[] newArray(int size) {
            return new AppSkill[size];
        }
    };
}
