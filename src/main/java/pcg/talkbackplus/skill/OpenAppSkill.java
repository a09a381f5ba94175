/*
 * Represents a skill that launches an installed app named by its package, and supplies the text
 * and icons used to show it in a list. The display text is filled lazily from installed-app data
 * unless a label was already set. Icons come either from an encoded image cached under the display
 * key or from the package manager. perform builds the app's launch intent, reports completion and
 * tracking, then starts the intent through the assistant service when it is enabled or directly
 * through the context otherwise. Beyond what the superclass writes, only the label and position
 * are carried across a Parcel.
 */
package pcg.talkbackplus.skill;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.velsatro.db.model.InstalledApp;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import app.api.ApiClient;
import app.automation.PlaybackController;
import app.entry.Entry;
import app.service.InstalledAppService;
import app.service.ShortcutManager2;
import app.skill.DisplayInfo;
import app.skill.ServiceType;
import app.skill.SkillCallback;
import app.skill.SkillDescriptor;
import app.util.ImageLoader;
import app.util.RomInfo;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import com.velsatro.rpa.activity.ProxyActivity;

@ServiceType(type = 11)
public class OpenAppSkill extends EntryService implements DisplayInfo, SkillDescriptor {

    /**
     * Rebuilds instances through the Parcel constructor, so fields are read in the order
     * writeToParcel wrote them.
     */
    public final static Parcelable.Creator<OpenAppSkill> CREATOR = new Parcelable.Creator<OpenAppSkill>() {
        @Override
        public OpenAppSkill createFromParcel(Parcel in) {
            return new OpenAppSkill(in);
        }

        @Override
        public OpenAppSkill[] newArray(int size) {
            return new OpenAppSkill[size];
        }
    };


    /**
     * Both helpers may be null until getIconCache or getAppInfoHelper creates them on first use,
     * so other code should go through those getters.
     */
    public ShortcutManager2 iconCache;
    public InstalledAppService appInfoHelper;
    public String packageName;
    public String label2;
    public String displayKey;
    public int position;

    @Override
    public boolean needCircleBackground() {
        return false;
    }

    /**
     * Returns 1 only when a display key is set and the icon cache holds an encoded icon for it,
     * which getBase64Icon can then serve. Every other case, including an empty or null key, falls
     * back to 3.
     */
    @Override
    public int getIconType() {
        if (!TextUtils.isEmpty(getDisplayKey())) {
            if (getIconCache().hasCode(getDisplayKey())) {
                return 1;
            }
        }
        return 3;
    }

    @Override
    public String getBase64Icon() {
        return getIconCache().getCodeContent(getDisplayKey());
    }

    @Override
    public Bitmap getBitmapIcon() {
        return ImageLoader.loadAppIconBitmap(getServiceId(), TalkbackplusApplication.getInstance().getPackageManager());
    }

    @Override
    public CompletableFuture<Bitmap> getBitmapIconAsync() {
        // Runs loadBitmapIcon on the common fork-join pool, because supplyAsync is given no
        // executor; the bitmap is the same one getBitmapIcon returns.
        return CompletableFuture.supplyAsync(() -> loadBitmapIcon());
    }

    private Bitmap loadBitmapIcon() {
        return ImageLoader.loadAppIconBitmap(getServiceId(), TalkbackplusApplication.getInstance().getPackageManager());
    }

    @Override
    public Drawable getDrawableIcon() {
        return ImageLoader.loadAppIconDrawable(TalkbackplusApplication.getInstance().getPackageManager(), getServiceId());
    }

    @Override
    public String getDisplayText() {
        // A label set through setServiceName or setLabel2 wins. Otherwise the installed-app record
        // is looked up and its label cached in label2. If the app is not found the result stays
        // null or empty, and the lookup is tried again on the next call.
        if (TextUtils.isEmpty(label2)) {
            InstalledApp installedApp = getAppInfoHelper().getInstalledApp(getServiceId());
            if (installedApp != null) {
                label2 = installedApp.label;
            }
        }
        return label2;
    }

    @Override
    public String getServiceName() {
        return getDisplayText();
    }

    @Override
    public String getSecondaryId() {
        return "02011002";
    }

    @Override
    public String getServiceId() {
        return packageName;
    }

    @Override
    public String getId() {
        return "02011001";
    }

    @Override
    public String getCategoryTag() {
        return "APP";
    }

    public Intent getLaunchIntent() {
        try {
            // Returns null when the package manager finds no launchable activity for the package,
            // and also when the lookup throws. perform treats both cases as an app that cannot be
            // opened.
            return TalkbackplusApplication.getInstance().getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception e) {
            return null;
        }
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
    public void setPosition(int position) {
        this.position = position;
        // The same position is stored under the key pos in the superclass's event, extra and
        // result parameter sets, so each later report carries it.
        putEventParam("pos", position);
        putExtraParam("pos", position);
        putResultParam("pos", position);
    }

    @Override
    public void reportTrack(Map<String, Object> m) {
        // A null map is replaced with a new one so the package name is still reported.
        if (m == null) {
            m = new ArrayMap<>();
        }
        m.put("open_package", packageName);
        super.reportTrack(m);
    }

    @Override
    public void setServiceId(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void setServiceName(String label) {
        setLabel2(label);
    }

    public OpenAppSkill(Entry entry) {
        super(entry);
    }

    public OpenAppSkill() {

    }

    /**
     * Reads the label, then the position, after the superclass state, in the same order
     * writeToParcel writes them; changing one side without the other misreads the parcel.
     */
    public OpenAppSkill(Parcel in) {
        super(in);
        label2 = in.readString();
        position = in.readInt();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(label2);
        out.writeInt(position);
    }

    public InstalledAppService getAppInfoHelper() {
        if (appInfoHelper == null) {
            appInfoHelper = new InstalledAppService(TalkbackplusApplication.getInstance());
        }
        return appInfoHelper;
    }

    public ShortcutManager2 getIconCache() {
        if (iconCache == null) {
            iconCache = new ShortcutManager2(TalkbackplusApplication.getInstance());
        }
        return iconCache;
    }

    public OpenAppSkill setLabel2(String label2) {
        this.label2 = label2;
        return this;
    }

    @Override
    public void perform(Context context, SkillCallback skillCallback) {
        Intent launchIntent = getLaunchIntent();
        // With no launch intent, the callback gets a spoken message that the app is missing or
        // cannot be opened, and nothing is tracked or launched.
        if (launchIntent == null) {
            if (skillCallback != null) {
                skillCallback.onSpeechResult("app未安装或无法打开");
            }
            return;
        }
        // Needed because the context may not be an activity, and starting an activity from a
        // non-activity context without a new task throws.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Completion and primary tracking are reported before the launch is attempted, so they are
        // sent even if starting the app then throws.
        if (skillCallback != null) {
            skillCallback.onComplete();
        }
        trackPrimary();
        // The proxy intent replaces the launch intent built above: the flag passed to createIntent
        // is for the target app, and the proxy itself is started in a new task too.
        if (RomInfo.shouldUseProxy()) {
            launchIntent = ProxyActivity.createIntent(context, packageName, Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Any exception from the count sync, the service hand-off or startActivity ends up in
            // the catch block and is reported as result 1.
            ApiClient.getInstance().syncSkillCount(11, null);
            if (AssistantService.isServiceEnabled(context)) {
                AssistantService.getInstance().handleIntent(launchIntent);
            } else {
                context.startActivity(launchIntent);
            }

            // The same code goes to describeResult and to the callback: 0 when the intent was
            // handed off without an exception, and 1 in the catch block.
            setResult(PlaybackController.describeResult(0))
                    .trackResult();
            if (skillCallback != null) {
                skillCallback.onFailure(0, "");
            }
        } catch (Exception e) {
            setResult(PlaybackController.describeResult(1))
                    .trackResult();
            if (skillCallback != null) {
                skillCallback.onFailure(1, "open app fail");
            }
        }
    }
}
