/*
 * Runs a user's saved automation flow as a skill. It loads the stored CustomShortcut by id through
 * a lazily created ShortcutManager3, turns it into an RPA Shortcut and picks the service id and
 * type used for reporting. It then either hands the serialized flow to ShortcutExecuteOverlay or,
 * when the assistant service is not running, runs it directly. Results come back through
 * executeWithOverlay's listeners, which notify the PerformCallback and record the outcome once
 * through the finished flag. Display members take their icon from the same storage, keyed first by
 * displayKey and then by shortcutId.
 */
package pcg.talkbackplus.skill;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.ArrayMap;

import org.greenrobot.eventbus.EventBus;

import com.google.gson.Gson;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.model.AppItem;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import app.automation.PlaybackController;
import app.api.ApiClient;
import app.entry.Entry;
import app.skill.DisplayInfo;
import app.skill.ServiceType;
import app.skill.SkillCallback;
import app.skill.SkillDescriptor;
import app.service.ShortcutManager3;
import app.util.BitmapUtils;
import util.ListUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.TalkbackplusApplication;
import com.velsatro.base.overlay.MessageCallback;
import com.velsatro.base.overlay.ResultListener;
import pcg.talkbackplus.shortcut.ShortcutExecuteOverlay;

import event.Event;

@ServiceType(type = 7)
public class CustomShortcutSkill extends EntryService implements DisplayInfo, SkillDescriptor {
  /**
   * Rebuilds instances through the Parcel constructor, so the read order there must match
   * writeToParcel.
   */
  public static final Parcelable.Creator<CustomShortcutSkill> CREATOR = new Parcelable.Creator<CustomShortcutSkill>() {
    @Override
    public CustomShortcutSkill createFromParcel(Parcel parcel) {
      return new CustomShortcutSkill(parcel);
    }

    @Override
    public CustomShortcutSkill[] newArray(int size) {
      return new CustomShortcutSkill[size];
    }
  };

  /**
   * Created on first use by getShortcutStorage; it may also be injected through
   * setShortcutStorage.
   */
  public ShortcutManager3 shortcutStorage;
  /**
   * Cache filled by getShortcut; a null lookup is not cached, so the next call queries storage
   * again.
   */
  public CustomShortcut shortcut;
  public long shortcutId;
  public long marketId;
  public String displayText;
  public String displayKey;
  public boolean showBackgroundRing;
  public int circleBackgroundPaddingDp;
  public int position;
  /**
   * Set by the first trackResult call; later calls return without reporting.
   */
  public boolean finished;

  public PerformCallback callback;
  public boolean needScreenRecord = true;
  /**
   * When true, the next overlay result does not post the execute-result event; the flag resets
   * after one use.
   */
  public boolean skipNextResult = false;
  public File workDir;

  public static AppItem toPackageAppInfo(String packageName) {
    AppItem app = new AppItem();
    app.setPackageName(packageName);
    app.setIconType(AppItem.ICON_TYPE_PACKAGE_MANAGER);
    return app;
  }

  public static void showAlreadyRunningToast(Context context) {
    ToastUtils.showText(context, "已有流程在执行中，请关闭后重试");
  }

  public CustomShortcutSkill() {

  }

  public CustomShortcutSkill(Entry entry) {
    super(entry);
  }

  /**
   * Reads shortcutId, displayText and position after the superclass data, in the order
   * writeToParcel wrote them. marketId, displayKey, showBackgroundRing and the other fields are
   * not in the parcel, so the rebuilt copy keeps their defaults.
   */
  public CustomShortcutSkill(Parcel parcelIn) {
    super(parcelIn);
    this.shortcutId = parcelIn.readLong();
    this.displayText = parcelIn.readString();
    this.position = parcelIn.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeLong(shortcutId);
    dest.writeString(displayText);
    dest.writeInt(position);
  }

  public void setMarketId(long marketId) {
    this.marketId = marketId;
  }

  public CustomShortcutSkill setShortcutId(long id) {
    this.shortcutId = id;
    return this;
  }

  public CustomShortcutSkill setShowBackgroundRing(boolean showBackgroundRing) {
    this.showBackgroundRing = showBackgroundRing;
    return this;
  }

  public void setCallback(PerformCallback callback) {
    this.callback = callback;
  }

  private void notifyInvalid() {
    if (callback != null) {
      callback.onInvalid();
    }
  }

  /**
   * Dispatches the overlay intent and listens for its outcome. On a result it posts the
   * execute-result event unless skipNextResult is set, tells this skill's PerformCallback, then
   * passes the overlay's result code to the SkillCallback's onFailure with an empty message.
   * Messages during the run record the tracked result: code 1 reports a permission failure, and
   * code 3 reads an int "result" from the bundle, defaulting to -1 when the bundle or key is
   * absent.
   */
  public final void executeWithOverlay(Intent intent, SkillCallback callback) {
    TalkbackplusApplication.getInstance().dispatchIntent(intent, new ResultListener() {
      @Override
      public void onResult(OverlayResult result) {
        if (skipNextResult) {
          skipNextResult = false;
        } else {
          EventBus.getDefault().post(new Event<>("MESSAGE_ON_SHORTCUT_EXECUTE_RESULT"));
        }
        if (CustomShortcutSkill.this.callback != null) {
          CustomShortcutSkill.this.callback.onResult();
        }

        if (callback != null) {
          callback.onFailure(result.getResultCode(), "");
        }
      }
    }, new MessageCallback() {
      @Override
      public void onMessage(int code, Bundle data) {
        if (code == 1) {
          if (CustomShortcutSkill.this.callback != null) {
            CustomShortcutSkill.this.callback.onPermissionFail();
          }
          CustomShortcutSkill.this.setResult(PlaybackController.describeResult(1))
                  .setDescribe("record_permission_fail")
                  .trackResult();
        } else if (code == 3) {
          int result = -1;
          if (data != null) {
            result = data.getInt("result", -1);
          }
          CustomShortcutSkill.this.setResult(PlaybackController.describeResult(result))
                  .trackResult();
        }
      }
    });
  }

  public void setNeedScreenRecord(boolean needScreenRecord) {
    this.needScreenRecord = needScreenRecord;
  }

  /**
   * Receives outcomes for a run; only onResult must be implemented, and the other two default to
   * doing nothing.
   */
  public interface PerformCallback {
    void onResult();
    default void onPermissionFail() {

    }
    default void onInvalid() {

    }
  }

  /**
   * Reports one execution for the first positive id in this order: this skill's market id, then
   * the shortcut's favor_market_id, then its process_id. If all are zero or less, or the shortcut
   * can't be loaded, nothing is reported. For example, marketId 0 with favor_market_id 17 reports
   * 17.
   */
  public void trackPrimary() {
    CustomShortcut shortcut = getShortcut();

    if (shortcut == null) {
      return;
    }

    if (getMarketId() > 0) {
      ApiClient.getInstance().reportProcessExecute(getMarketId());
    } else {
      if (shortcut.favor_market_id > 0) {
        ApiClient.getInstance().reportProcessExecute(shortcut.favor_market_id);
      } else if (shortcut.process_id > 0) {
        ApiClient.getInstance().reportProcessExecute(shortcut.process_id);
      }
    }
  }

  @Override
  public String getServiceId() {
    return "" + shortcutId;
  }

  @Override
  public String getServiceName() {
    return displayText;
  }

  /**
   * Guarded by finished, so the result is reported once per instance even if several paths call
   * it.
   */
  @Override
  public void trackResult() {
    // Only finish once
    if (this.finished) {
      return;
    }
    this.finished = true;
    super.trackResult();
  }

  @Override
  public String getId() {
    return "02010801";
  }

  @Override
  public void setServiceId(String shortcutId) {
    // Any text that doesn't parse as a long, null included, sets the id to 0; for example "abc"
    // gives 0.
    try {
      this.shortcutId = Long.parseLong(shortcutId);
    } catch (Exception e) {
      this.shortcutId = 0;
    }
  }

  @Override
  public void setServiceName(String title) {
    setDisplayText(title);
  }

  @Override
  public int describeContents() {
    return super.describeContents();
  }

  @Override
  public List<AppItem> getAppInfoList() {
    // Loads the shortcut if needed and maps each package name to an AppItem with a package-manager
    // icon. Returns null, not an empty list, when the shortcut can't be loaded.
    if (getShortcut() != null) {
      return getShortcut().getPackageNameList()
              .stream()
              .map(s -> this.toPackageAppInfo(s))
              .collect(Collectors.toList());
    }
    return null;
  }

  @Override
  public String getBase64Icon() {
    // displayKey takes priority over shortcutId, in the same order as getIconType's checks; with
    // neither, an empty string is returned.
    if (!TextUtils.isEmpty(getDisplayKey())) {
      return getShortcutStorage().getCodeContent(getDisplayKey());
    } else if(shortcutId > 0) {
      return getShortcutStorage().getVariatesJson(shortcutId);
    }
    return "";
  }

  @Override
  public Bitmap getBitmapIcon() {
    return BitmapUtils.createLetterAvatar(TalkbackplusApplication.getInstance(), getDisplayText());
  }

  @Override
  public String getCategoryTag() {
    // Reads the field directly and does not load the shortcut, so until getShortcut has filled it
    // this always returns the 我的流程 tag.
    if (shortcut != null && shortcut.favor_market_id > 0) {
      return "我的收藏";
    }
    return "我的流程";
  }

  @Override
  public int getCircleBackgroundPaddingDp() {
    return circleBackgroundPaddingDp;
  }

  @Override
  public String getDisplayKey() {
    return displayKey;
  }

  @Override
  public String getDisplayText() {
    return displayText;
  }

  @Override
  public int getIconType() {
    // Uses the same key order as getBase64Icon. Returns 1 when storage holds an icon for
    // displayKey or, with no displayKey, for a positive shortcutId; otherwise returns 5.
    boolean hasIcon = false;
    if (!TextUtils.isEmpty(getDisplayKey())) {
      hasIcon = getShortcutStorage().hasCode(getDisplayKey());
    } else if (shortcutId > 0) {
      hasIcon = getShortcutStorage().hasVariates(shortcutId);
    }
    return hasIcon ? 1 : 5;
  }

  @Override
  public int getStepCount() {
    if (getShortcut() != null) {
      return getShortcut().step_count;
    }
    return 0;
  }

  @Override
  public String getUrlIcon() {
    return getBase64Icon();
  }

  @Override
  public String getSecondaryId() {
    return "02010802";
  }

  public CustomShortcut getShortcut() {
    if (shortcut != null) {
      return shortcut;
    }
    // The lookup may return null; it is stored as is, so a miss is retried on the next call.
    shortcut = getShortcutStorage().getCustomShortcut(getShortcutId());
    return shortcut;
  }

  public long getMarketId() {
    return marketId;
  }

  public long getShortcutId() {
    return shortcutId;
  }

  @Override
  public void reportTrack(Map<String, Object> params) {
    // A null map is replaced with a new one. The shortcut's ids are added before the superclass
    // adds entry data; when the shortcut can't be loaded, no id fields are added.
    if (params == null) {
      params = new ArrayMap<>();
    }
    CustomShortcut shortcut = getShortcut();
    if (shortcut != null) {
      params.put("publish_id", shortcut.process_id);
      params.put("favor_id", shortcut.favor_market_id);
      params.put("origin_id", shortcut.origin_market_id);
      params.put("parent_id", shortcut.parent_market_id);
      params.put("market_id", getMarketId());
    }
    super.reportTrack(params);
  }

  public ShortcutManager3 getShortcutStorage() {
    if (shortcutStorage == null) {
      shortcutStorage = new ShortcutManager3(TalkbackplusApplication.getInstance());
    }
    return shortcutStorage;
  }

  @Override
  public boolean needCircleBackground() {
    return true;
  }

  @Override
  public boolean needShowBackgroundRing() {
    return showBackgroundRing;
  }

  public boolean hasMarketId() {
    return marketId > 0;
  }

  /**
   * Checks run in order. An already executing flow shows a toast and returns without calling the
   * SkillCallback. A missing shortcut speaks a failure and posts onInvalid to the main thread. A
   * shortcut that can't be converted speaks the same failure.
   */
  @Override
  public void perform(Context context, SkillCallback callback) {
    // 已有流程在执行，直接退出该执行
    if (TalkbackplusApplication.getMainComponentApi() != null
        && TalkbackplusApplication.getMainComponentApi().isShortcutExecuting()) {
      // Posts the toast to the main looper so it is shown on the main thread, whatever thread
      // perform runs on.
      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(() -> {
        showAlreadyRunningToast(context);
      });
      return;
    }

    CustomShortcut shortcut = getShortcut();
    if (shortcut == null) {
      if (callback != null) {
        callback.onSpeechResult("流程已失效");
      }

      Handler handler = new Handler(Looper.getMainLooper());
      handler.post(() -> CustomShortcutSkill.this.notifyInvalid());
      return;
    }

    // Chooses the reporting id and type: a market id wins with type 10, else a favor id with type
    // 13, else the shortcut id with type 7. For example, marketId 0, favor_market_id 17 and
    // shortcutId 5 give "17" and 13.
    String serviceId = "" + getServiceId();
    int serviceType = 7;

    if (hasMarketId()) {
      // 市场 - 流程市场
      serviceId = "" + getMarketId();
      serviceType = 10;
    } else {
      if (shortcut.favor_market_id > 0) {
        // 市场 - 我的收藏
        serviceId = "" + shortcut.favor_market_id;
        serviceType = 13;
      }
    }

    Shortcut rpaShortcut;

    rpaShortcut = Shortcut.createShortcut(shortcut);
    if (rpaShortcut == null) {
      if (callback != null) {
        callback.onSpeechResult("流程已失效");
      }
      return;
    }
    // These must be set before attachWorkDirToRecords, which looks up the owner directory by this
    // type and id.
    rpaShortcut.setServiceType(serviceType);
    rpaShortcut.setServiceId(serviceId);

    attachWorkDirToRecords(context, rpaShortcut);

    // With the assistant service running, the flow is serialized to JSON and executed in
    // ShortcutExecuteOverlay, and this skill itself travels in the intent as a Parcelable.
    if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
      trackPrimary();
      String shortcutJson = new Gson().toJson(rpaShortcut);
      Intent overlayIntent = new Intent(context, ShortcutExecuteOverlay.class);
      overlayIntent.putExtra("shortcut_id", getShortcutId());
      overlayIntent.putExtra("service_type", serviceType);
      overlayIntent.putExtra("service_id", serviceId);
      overlayIntent.putExtra("shortcut_data", shortcutJson);
      overlayIntent.putExtra("custom_shortcut_skill", this);
      // The debug view is offered only when there is neither a market id nor a favor id.
      overlayIntent.putExtra("show_debug", !(hasMarketId() || shortcut.favor_market_id > 0));
      overlayIntent.putExtra("need_screen_record", needScreenRecord);
      overlayIntent.putExtra("params", getExtras());
      // Lets the receiver load this package's Parcelable classes, such as CustomShortcutSkill,
      // from the extras.
      overlayIntent.setExtrasClassLoader(getClass().getClassLoader());
      // onComplete and the usage count run right after dispatch, not after the overlay finishes;
      // the actual result arrives later through executeWithOverlay.
      executeWithOverlay(overlayIntent, callback);

      if (callback != null) {
        callback.onComplete();
      }
      ApiClient.getInstance().syncSkillCount(serviceType, serviceId);
    } else {
      // Without the assistant, only flows that report canPerformWithoutAccessibility run, and they
      // run synchronously; the boolean maps to describeResult(0) on success and describeResult(1)
      // on failure. Any other flow only gives the callback onFinish, and nothing is tracked or
      // counted.
      if (rpaShortcut.canPerformWithoutAccessibility()) {
        trackPrimary();
        boolean result = rpaShortcut.performWithoutAccessibility(context);
        if (callback != null) {
          callback.onComplete();
        }
        if (this.callback != null) {
          this.callback.onResult();
        }
        setResult(PlaybackController.describeResult(result ? 0 : 1))
            .trackResult();
        ApiClient.getInstance().syncSkillCount(serviceType, serviceId);
      } else {
        if (callback != null) {
          callback.onFinish();
        }
      }
    }
  }

  /**
   * Sets the shortcut's work directory, then gives each page record whose screen-cut file exists
   * there that file's name as its match path. Returns early when no owner directory is found.
   */
  public final void attachWorkDirToRecords(Context context, Shortcut shortcut) {
    File workDir = ShortcutManager3.getOwnerDir(context, shortcut.getServiceType(), shortcut.getServiceId());

    if (workDir != null) {
      shortcut.setWorkDirPath(workDir.getAbsolutePath());
    }
    if (workDir == null) {
      return;
    }

    // Used as a queue: each removed record appends its child records, so nested records at any
    // depth are visited breadth first.
    LinkedList<ShortcutPageRecord> recordList = ListUtils.copyOf(shortcut.getRecordList());
    while (recordList.size() > 0) {
      ShortcutPageRecord record = recordList.removeFirst();
      if (record.getShortcutPageRecordList() != null) {
        recordList.addAll(record.getShortcutPageRecordList());
      }
      File cutFile = new File(workDir, ShortcutManager3.screenCutFileName(record.getId()));
      if (cutFile.exists()) {
        // Stores the bare file name rather than cutFile's absolute path.
        record.setPicMatchCutPath(ShortcutManager3.screenCutFileName(record.getId()));
      }
    }
  }

  @Override
  public void setDisplayKey(String displayKey) {
    this.displayKey = displayKey;
  }

  /**
   * Keeps the position in the field, which is parcelled, and also adds it as "pos" to the event,
   * extra and result parameters.
   */
  @Override
  public void setPosition(int position) {
    this.position = position;
    putEventParam("pos", position);
    putExtraParam("pos", position);
    putResultParam("pos", position);
  }

  public CustomShortcutSkill setCircleBackgroundPaddingDp(int padding) {
    this.circleBackgroundPaddingDp = padding;
    return this;
  }

  public void setShortcut(CustomShortcut shortcut) {
    this.shortcut = shortcut;
  }

  public CustomShortcutSkill setShortcutStorage(ShortcutManager3 shortcutStorage) {
    this.shortcutStorage = shortcutStorage;
    return this;
  }

  public void setWorkDir(File workDir) {
    this.workDir = workDir;
  }

  public CustomShortcutSkill setDisplayText(String text) {
    this.displayText = text;
    return this;
  }

  public void setSkipNextResult(boolean skipNextResult) {
    this.skipNextResult = skipNextResult;
  }
}
