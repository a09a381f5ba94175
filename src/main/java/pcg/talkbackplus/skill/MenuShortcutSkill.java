/*
 * Turns one menu shortcut into a launchable skill. Display text, category and icons come from a
 * stored MenuShortcut, fetched lazily through a ShortcutManager2 and cached after the first
 * successful lookup, so later category and text reads reuse it. With the app-search category,
 * negative shortcut ids select built-in search targets (-1 and -2). Several device-feature
 * categories build their own record in memory and never touch the store. perform turns the chosen
 * record into a Shortcut. It plays that shortcut through the assistant service when the service is
 * enabled, and otherwise tries direct execution, reporting progress and outcome through the
 * SkillCallback.
 */
package pcg.talkbackplus.skill;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import app.resources.IdRes2;

import com.google.gson.JsonObject;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.util.BitmapUtils;
import app.util.ImageLoader;

import actions.AutomationTask;
import player.ActionPlayer;

import app.api.ApiClient;

import app.automation.PlaybackController;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import app.skill.ServiceType;
import app.skill.SkillDescriptor;
import app.skill.SkillCallback;
import app.skill.DisplayInfo;

import app.entry.Entry;

import app.service.ShortcutManager2;
import app.service.ShortcutManager3;

@ServiceType(type = 1)
public class MenuShortcutSkill extends EntryService implements DisplayInfo, SkillDescriptor {
    /**
     * Store key of the menu shortcut. setServiceId sets it to 0 for an unparsable id, and -1 or -2
     * pick the built-in search targets when the category is app search.
     */
    public long shortcutId;
    /**
     * When non-empty, icon lookups use this code in the store instead of shortcutId.
     */
    public String displayKey;
    /**
     * Filled lazily by getDisplayText from the record's alias, or from its name when the alias is
     * empty.
     */
    public String displayText;
    public int position;
    /**
     * A value of 0 or below counts as unset, and getCategory then copies the stored record's
     * category into it.
     */
    public int category;
    public String packageName;

    public int circlePaddingDp;
    public boolean showBackgroundRing;

    /**
     * Holds the last lookup result. A null result leaves it null, so a missing record is looked up
     * again on every getShortcut call.
     */
    public MenuShortcut cachedShortcut;

    /**
     * Store used for every lookup. getShortcutDb creates it on first use unless setShortcutDb
     * injected one.
     */
    public ShortcutManager2 shortcutDb;

    public MenuShortcutSkill() {

    }

    public MenuShortcutSkill(Entry entry) {
        super(entry);
    }

    /**
     * Reads in the same order writeToParcel writes: superclass state, then id, key, text and
     * position. Only these four fields travel, and category is filled again from the store by
     * getCategory.
     */
    public MenuShortcutSkill(Parcel in) {
        super(in);
        shortcutId = in.readLong();
        displayKey = in.readString();
        displayText = in.readString();
        position = in.readInt();
    }

    public static final Parcelable.Creator<MenuShortcutSkill> CREATOR = new Parcelable.Creator<MenuShortcutSkill>() {
        @Override
        public MenuShortcutSkill createFromParcel(Parcel in) {
            return new MenuShortcutSkill(in);
        }

        @Override
        public MenuShortcutSkill[] newArray(int size) {
            return new MenuShortcutSkill[size];
        }
    };

    public long getShortcutId() {
        return shortcutId;
    }

    public MenuShortcutSkill setShortcutId(long shortcutId) {
        this.shortcutId = shortcutId;
        return this;
    }

    @Override
    public String getServiceId() {
        // Decimal form of shortcutId, e.g. id 42 gives "42", which setServiceId parses back.
        return "" + getShortcutId();
    }

    @Override
    public void setServiceId(String id) {
        // Any parse failure, such as null or "abc", resets the id to 0. The icon branches that
        // need a positive id then skip the store.
        try {
            shortcutId = Long.parseLong(id);
        } catch (Exception e) {
            shortcutId = 0;
        }
    }

    @Override
    public void setServiceName(String text) {
        setDisplayText(text);
    }

    @Override
    public JsonObject toServiceJson() {
        // Adds category to the base JSON. getCategory may trigger a store lookup here.
        JsonObject jo = super.toServiceJson();
        jo.addProperty("category", getCategory());
        return jo;
    }

    public int getCategory() {
        // Falls back to the stored record only while the field is unset. Once a value is copied,
        // later calls return it without a lookup, e.g. field 0 with a stored category of 5 becomes
        // 5 and stays 5.
        if (category <= 0 && getShortcut() != null) {
            category = getShortcut().category;
        }
        return category;
    }

    public MenuShortcutSkill setCategory(int category) {
        this.category = category;
        return this;
    }

    public MenuShortcutSkill setDisplayText(String displayText) {
        this.displayText = displayText;
        return this;
    }

    public MenuShortcutSkill setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getServiceName() {
        return getDisplayText();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: superclass state first, then id, key, text and
        // position.
        super.writeToParcel(dest, flags);
        dest.writeLong(shortcutId);
        dest.writeString(displayKey);
        dest.writeString(displayText);
        dest.writeInt(position);
    }

    @Override
    public String getDisplayKey() {
        return displayKey;
    }

    @Override
    public void setDisplayKey(String displayKey) {
        this.displayKey = displayKey;
    }

    public MenuShortcut getShortcut() {
        if (cachedShortcut != null) {
            return cachedShortcut;
        }
        // A null result is stored as well, so the cache check above only short-circuits after a
        // record was found.
        cachedShortcut = getShortcutDb().getMenuShortcut(shortcutId);
        return cachedShortcut;
    }

    @Override
    public String getId() {
        return "02010101";
    }

    @Override
    public String getSecondaryId() {
        return "02010102";
    }

    @Override
    public void setPosition(int pos) {
        position = pos;
        // Keeps the position in the field and under "pos" in each of the event, result and extra
        // parameter sets the base class keeps.
        putEventParam("pos", pos);
        putResultParam("pos", pos);
        putExtraParam("pos", pos);
    }

    @Override
    public String getBase64Icon() {
        // A display key takes precedence over the id. With no key and no positive id the result is
        // an empty string.
        if (!TextUtils.isEmpty(getDisplayKey())) {
            return getShortcutDb().getCodeContent(getDisplayKey());
        } else if (getShortcutId() > 0) {
            return getShortcutDb().getMenuShortcutData(getShortcutId());
        } else {
            return "";
        }
    }

    @Override
    public String getUrlIcon() {
        // Same string as the base64 icon, so callers of either method get identical data.
        return getBase64Icon();
    }

    @Override
    public int getResIcon() {
        // getCategory runs first so the switch, which reads the field directly, sees a category
        // already filled from the store. Both flashlight categories share one icon, and unlisted
        // categories give 0, which getIconType treats as having no resource icon.
        if (getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
            return IdRes2.ic_search;
        }
        switch (category) {
            case MenuShortcut.CATEGORY_PAYMENT:
                return IdRes2.ic_category_1;
            case MenuShortcut.CATEGORY_HEALTH:
                return IdRes2.ic_category_2;
            case MenuShortcut.CATEGORY_ID_CARD:
                return IdRes2.ic_category_3;
            case MenuShortcut.CATEGORY_SUBWAY:
                return IdRes2.ic_category_4;
            case MenuShortcut.CATEGORY_BUS:
                return IdRes2.ic_category_5;
            case MenuShortcut.CATEGORY_APP_SCAN:
                return IdRes2.ic_category_10;
            case MenuShortcut.CATEGORY_TURN_ON_FLASHLIGHT:
            case MenuShortcut.CATEGORY_TURN_OFF_FLASHLIGHT:
                return IdRes2.ic_flashlight;
            case MenuShortcut.CATEGORY_TURN_ON_ALARM_CLOCK:
                return IdRes2.ic_alarm;
            case MenuShortcut.CATEGORY_TURN_ON_CLOCK:
                return IdRes2.ic_clock;
            case MenuShortcut.CATEGORY_TURN_ON_STOPWATCH:
                return IdRes2.ic_stopwatch;
            case MenuShortcut.CATEGORY_TURN_ON_TIMER:
                return IdRes2.ic_timer;
        }
        return 0;
    }

    @Override
    public CompletableFuture<Bitmap> getBitmapIconAsync() {
        // Runs loadAppIcon on the default async pool. The future completes with null for any
        // category other than app search.
        return CompletableFuture.supplyAsync(this::loadAppIcon);
    }

    private Bitmap loadAppIcon() {
        // Reads the category field directly, so a category not yet filled by getCategory yields
        // null. Only id -2 tries a store app icon. Every other search id, an empty query result or
        // any exception ends with the bundled search icon.
        if (category == MenuShortcut.CATEGORY_APP_SEARCH) {
            if (shortcutId == -2) {
                try {
                    PackageManager pm = TalkbackplusApplication.getInstance().getPackageManager();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse("market://search");
                    i.setData(content_url);
                    Drawable d = null;
                    // MATCH_ALL disables the platform's default filtering of the resolved
                    // activities.
                    List<ResolveInfo> resolveInfoList =
                            pm.queryIntentActivities(i, PackageManager.MATCH_ALL);

                    if (resolveInfoList != null && resolveInfoList.size() > 0) {
                        // prefer the icon of a system app store
                        for (ResolveInfo resolveInfo : resolveInfoList) {
                            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
                            // Bit tests on the app flags: a preinstalled app, or an update of one,
                            // counts as system, and the first such match wins.
                            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
                                    || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
                                d = applicationInfo.loadIcon(pm);
                                break;
                            }
                        }
                        // No system candidate was found, so the first resolved activity's app icon
                        // is used.
                        if (d == null) {
                            ResolveInfo resolveInfo = resolveInfoList.get(0);
                            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
                            d = applicationInfo.loadIcon(pm);
                        }
                        return BitmapUtils.drawableToBitmap(d);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            return BitmapUtils.drawableToBitmap(TalkbackplusApplication.getInstance().getDrawable(IdRes2.ic_search));
        }
        return null;
    }

    @Override
    public Drawable getDrawableIcon() {
        // Only search shortcuts with a positive id have a drawable, taken from the installed app
        // named by the stored record. The lookup goes to the store each time and does not use
        // cachedShortcut.
        if (getCategory() == MenuShortcut.CATEGORY_APP_SEARCH && shortcutId > 0) {
            MenuShortcut shortcut = getShortcutDb().getMenuShortcut(getShortcutId());
            if (shortcut == null) {
                return null;
            }
            String pkg = shortcut.getPackageName();
            return ImageLoader.loadAppIconDrawable(TalkbackplusApplication.getInstance().getPackageManager(), pkg);
        }
        return null;
    }

    @Override
    public Bitmap getBitmapIcon() {
        // Fetches the record fresh on each call rather than through the cache, and returns null
        // when the id has no record.
        MenuShortcut shortcut = getShortcutDb().getMenuShortcut(getShortcutId());
        if (shortcut == null) {
            return null;
        }
        String pkg = shortcut.getPackageName();
        return ImageLoader.loadAppIconBitmap(pkg, TalkbackplusApplication.getInstance().getPackageManager());
    }

    @Override
    public int getIconType() {
        // Checks run in this order. A stored preset image, by key or else by positive id, gives 1.
        // Otherwise app search gives 4 for id -1, 7 for id -2 and 3 for any other id. Otherwise a
        // resource icon gives 4, and anything else gives 0. Example: empty key, id -2, search
        // category and no stored record gives 7.
        boolean hasPreset;
        if (!TextUtils.isEmpty(getDisplayKey())) {
            hasPreset = getShortcutDb().hasCode(getDisplayKey());
        } else {
            hasPreset = getShortcutId() > 0 && getShortcutDb().hasMenuShortcut(getShortcutId());
        }
        if (hasPreset) {
            return 1;
        } else if (getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
            if (shortcutId == -1) {
                return 4;
            } else if (shortcutId == -2) {
                return 7;
            } else {
                return 3;
            }
        } else if (getResIcon() != 0) {
            return 4;
        } else {
            return 0;
        }
    }

    @Override
    public String getCategoryTag() {
        // Search shortcuts get a fixed tag, and every other category uses the interface default.
        if (getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
            return "搜索";
        }
        return SkillDescriptor.super.getCategoryTag();
    }

    @Override
    public String getDisplayText() {
        // Fills the text only once. A record that is missing now is tried again on the next call
        // while the text stays empty.
        if (TextUtils.isEmpty(displayText)) {
            MenuShortcut shortcut = getShortcut();
            if (shortcut != null) {
                displayText = TextUtils.isEmpty(shortcut.alias) ? shortcut.shortcut_name : shortcut.alias;
            }
        }
        return displayText;
    }

    public String getSearchQuoted() {
        if (getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
            // Wraps the search_content extra in curly quotes, e.g. abc becomes “abc”. Without the
            // extra it returns a fixed pair of quote marks, and non-search categories give an
            // empty string.
            if (getExtras().containsKey("search_content")) {
                return "“" + getExtras().getString("search_content", "") + "”";
            }
            return "”“";
        }
        return "";
    }

    public String getSearchContent() {
        if (getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
            if (getExtras().containsKey("search_content")) {
                return getExtras().getString("search_content", "");
            }
        }
        return "";
    }

    @Override
    public boolean needCircleBackground() {
        // Search and scan categories draw without the circle, and every other category gets one.
        return getCategory() != MenuShortcut.CATEGORY_APP_SEARCH && getCategory() != MenuShortcut.CATEGORY_APP_SCAN;
    }

    @Override
    public boolean needShowBackgroundRing() {
        return showBackgroundRing;
    }

    @Override
    public int getCircleBackgroundPaddingDp() {
        return circlePaddingDp;
    }

    public MenuShortcutSkill setShowBackgroundRing(boolean showBackgroundRing) {
        this.showBackgroundRing = showBackgroundRing;
        return this;
    }

    public MenuShortcutSkill setCirclePaddingDp(int circlePaddingDp) {
        this.circlePaddingDp = circlePaddingDp;
        return this;
    }

    @Override
    public String getDirectiveResultDisplayText() {
        return getDisplayText();
    }

    public MenuShortcutSkill setShortcutDb(ShortcutManager2 shortcutDb) {
        this.shortcutDb = shortcutDb;
        return this;
    }

    public ShortcutManager2 getShortcutDb() {
        // Lazy creation means a skill built by any constructor can query the store without prior
        // setup.
        if (shortcutDb == null) {
            shortcutDb = new ShortcutManager2(TalkbackplusApplication.getInstance());
        }
        return shortcutDb;
    }

    @Override
    public void perform(Context context, SkillCallback callback) {
        // First picks the record to play. Search with a negative id and the device-feature
        // categories build a transient record in memory, and everything else uses the stored
        // record through getShortcut.
        MenuShortcut menuShortcut = null;
        // Id -1 builds a web search link and -2 a market search URI, each with the search_content
        // text appended (null becomes empty). Any other negative id leaves a search record with
        // only its category set.
        if (getCategory() == MenuShortcut.CATEGORY_APP_SEARCH && shortcutId < 0) {
            String query = getExtras().getString("search_content");
            menuShortcut = new MenuShortcut();
            menuShortcut.category = MenuShortcut.CATEGORY_APP_SEARCH;
            if (shortcutId == -1) {
                menuShortcut.shortcut_data = "https://www.baidu.com/s?wd=" + (query == null ? "" : query);
                menuShortcut.shortcut_type = Shortcut.TYPE_SCHEMA;
                menuShortcut.alias = "浏览器";
                menuShortcut.id = -1;
            } else if (shortcutId == -2) {
                menuShortcut.shortcut_data = "market://search?q=" + (query == null ? "" : query);
                menuShortcut.shortcut_type = Shortcut.TYPE_SCHEMA;
                menuShortcut.alias = "应用市场";
                menuShortcut.id = -2;
            }
        } else if (getCategory() == MenuShortcut.CATEGORY_TURN_ON_FLASHLIGHT) {
            // open flashlight
            menuShortcut = new MenuShortcut();
            menuShortcut.shortcut_type = Shortcut.TYPE_TURN_ON_FLASHLIGHT;
            menuShortcut.alias = "打开手电筒";
            menuShortcut.category = MenuShortcut.CATEGORY_TURN_ON_FLASHLIGHT;
            menuShortcut.id = -2;
        } else if (getCategory() == MenuShortcut.CATEGORY_TURN_OFF_FLASHLIGHT) {
            // close flashlight
            menuShortcut = new MenuShortcut();
            menuShortcut.shortcut_type = Shortcut.TYPE_TURN_OFF_FLASHLIGHT;
            menuShortcut.alias = "关闭手电筒";
            menuShortcut.category = MenuShortcut.CATEGORY_TURN_OFF_FLASHLIGHT;
            menuShortcut.id = -2;
        } else if (getCategory() == MenuShortcut.CATEGORY_TURN_ON_ALARM_CLOCK) {
            // open alarm
            menuShortcut = new MenuShortcut();
            menuShortcut.shortcut_type = Shortcut.TYPE_TURN_ON_ALARM_CLOCK;
            menuShortcut.alias = "打开闹钟";
            menuShortcut.category = MenuShortcut.CATEGORY_TURN_ON_ALARM_CLOCK;
            menuShortcut.id = -3;
        } else if (getCategory() == MenuShortcut.CATEGORY_TURN_ON_CLOCK) {
            // open clock
            menuShortcut = new MenuShortcut();
            // Clock, stopwatch and timer records reuse the alarm-clock shortcut type. They differ
            // from the alarm record only in shortcut_data, alias and category.
            menuShortcut.shortcut_data = "时钟,世界时钟";
            menuShortcut.shortcut_type = Shortcut.TYPE_TURN_ON_ALARM_CLOCK;
            menuShortcut.alias = "打开时钟";
            menuShortcut.category = MenuShortcut.CATEGORY_TURN_ON_CLOCK;
            menuShortcut.id = -3;
        } else if (getCategory() == MenuShortcut.CATEGORY_TURN_ON_STOPWATCH) {
            // open clock:秒表
            menuShortcut = new MenuShortcut();
            menuShortcut.shortcut_data = "秒表";
            menuShortcut.shortcut_type = Shortcut.TYPE_TURN_ON_ALARM_CLOCK;
            menuShortcut.alias = "打开秒表";
            menuShortcut.category = MenuShortcut.CATEGORY_TURN_ON_STOPWATCH;
            menuShortcut.id = -3;
        } else if (getCategory() == MenuShortcut.CATEGORY_TURN_ON_TIMER) {
            // open clock:计时器
            menuShortcut = new MenuShortcut();
            menuShortcut.shortcut_data = "计时";
            menuShortcut.shortcut_type = Shortcut.TYPE_TURN_ON_ALARM_CLOCK;
            menuShortcut.alias = "打开计时";
            menuShortcut.category = MenuShortcut.CATEGORY_TURN_ON_TIMER;
            menuShortcut.id = -3;
        } else {
            menuShortcut = getShortcut();
        }

        final MenuShortcut s = menuShortcut;

        // A stored id without a record ends here with a spoken message and no other callback.
        if (s == null) {
            if (callback != null) {
                callback.onSpeechResult("展示码已失效");
            }
            return;
        }
        // Conversion may return null. The enabled-service branch checks for that, and the other
        // branch treats null like a shortcut that cannot run directly.
        Shortcut snew = Shortcut.createShortcut(s);

        // With the assistant service enabled the shortcut is played through its shortcut manager.
        // Otherwise only shortcuts that can run without accessibility are executed directly.
        if (AssistantService.isServiceEnabled(context)) {
            if (snew == null) {
                if (callback != null) {
                    callback.onSpeechResult("展示码已失效");
                }
                return;
            }
            // Gives playback a working directory keyed by skill type and service id, when one
            // exists.
            File baseDir = ShortcutManager3.getOwnerDir(context, this.getType(), getServiceId());

            if (baseDir != null) {
                snew.setWorkDirPath(baseDir.getAbsolutePath());
            }

            // If the record names a package that is not installed, getPackageInfo throws. The
            // callback then gets the package and app name through onResult, and playback does not
            // start.
            if (!TextUtils.isEmpty(s.getPackageName())) {
                try {
                    TalkbackplusApplication.getInstance().getPackageManager().getPackageInfo(s.getPackageName(), 0);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onResult(s.getPackageName(), s.app_name);
                    }
                    return;
                }
            }

            // Counting and primary tracking happen only after every check above has passed.
            ApiClient.getInstance().syncSkillCount(1, "");
            trackPrimary();

            Bundle bundle = getExtras();
            // Search shortcuts always get a search_content entry, empty when none was given. Other
            // categories leave the bundle as it is.
            if (!bundle.containsKey("search_content")) {
                if (getCategory() == MenuShortcut.CATEGORY_APP_SEARCH) {
                    bundle.putString("search_content", "");
                }
            }

            // The listener forwards each playback event to the callback when one is given. Only
            // errors also record a tracked result.
            AssistantService.getInstance().getShortcutManager().playShortcut(snew, bundle, new PlaybackController.PlaybackListener() {
                @Override
                public void onStep(int i, ShortcutLog.AutomationInfo action, ShortcutPageRecord currentPage, GNode nextPage) {
                    if (callback != null) {
                        callback.onStep(i, action, currentPage, nextPage);
                    }
                }

                @Override
                public void onTouch(ActionPlayer task, AccessibilityNodeInfo nextPage, float x, float y) {
                    if (callback != null) {
                        callback.onTouch(task, nextPage, x, y);
                    }
                }

                @Override
                public void onScroll(ActionPlayer task, AccessibilityNodeInfo nextPage) {
                    if (callback != null) {
                        callback.onScroll(task, nextPage);
                    }
                }

                @Override
                public void onLongClick(ActionPlayer task, AccessibilityNodeInfo nextPage) {
                    if (callback != null) {
                        callback.onLongClick(task, nextPage);
                    }
                }

                @Override
                public void onSwipe(ActionPlayer task, AccessibilityNodeInfo clickedNode, float x, float y) {
                    if (callback != null) {
                        callback.onSwipe(task, clickedNode, x, y);
                    }
                }

                @Override
                public void onError(int error, String msg, List<ShortcutLog.AutomationInfo> history) {
                    // Maps the error code to a result label, attaches the message and tracks it
                    // before notifying the callback.
                    setResult(PlaybackController.describeResult(error)).setDescribe(msg).trackResult();
                    if (callback != null) {
                        callback.onFailure(error, msg);
                        callback.onError(error, msg, history);
                    }
                }
            });

            // Sent once playShortcut returns. Errors are reported separately through the
            // listener's onError.
            if (callback != null) {
                callback.onComplete();
            }
        } else {
            // Direct execution. onComplete comes first, then onFailure and onError carry code 0
            // with empty text on success, or code 1 with a message on failure, and the matching
            // result is tracked.
            if (snew != null && snew.canPerformWithoutAccessibility()) {
                ApiClient.getInstance().syncSkillCount(1, "");
                trackPrimary();
                boolean result = snew.performWithoutAccessibility(context);
                if (callback != null) {
                    callback.onComplete();
                }
                if (result) {
                    if (callback != null) {
                        callback.onFailure(0, "");
                        callback.onError(0, "", null);
                    }
                    setResult(PlaybackController.describeResult(0)).trackResult();
                } else {
                    if (callback != null) {
                        callback.onFailure(1, "perform without accessibility fail");
                        callback.onError(1, "perform without accessibility fail", null);
                    }
                    setResult(PlaybackController.describeResult(1)).trackResult();
                }
            } else {
                // Neither playback nor direct execution is possible here, a null shortcut
                // included, so the callback only gets onFinish and nothing is tracked.
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }
    }
}
