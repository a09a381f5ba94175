/*
 * Wraps another skill behind a directive key. The key selects a stored UserDirective, whose
 * service type and id SkillFactory turns into an AtomicService that is then cached. Category,
 * result text and perform all delegate to that cached skill, giving empty or no-op results when it
 * can't be resolved.
 */
package pcg.talkbackplus.skill;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velsatro.db.model.Directive;
import com.velsatro.db.model.UserDirective;

import app.service.ShortcutCatalog;
import app.skill.AtomicService;
import app.skill.DisplayInfo;
import app.skill.ServiceType;
import app.skill.SkillCallback;
import app.skill.SkillDescriptor;
import app.skill.SkillFactory;

import java.util.List;
import java.util.stream.Collectors;

import pcg.talkbackplus.TalkbackplusApplication;

@ServiceType(type = 12)
public class DirectiveSkill extends EntryService implements DisplayInfo, SkillDescriptor {
  public static final Parcelable.Creator<DirectiveSkill> CREATOR = new Parcelable.Creator<DirectiveSkill>() {
    @Override
    public DirectiveSkill createFromParcel(Parcel parcel) {
      return new DirectiveSkill(parcel);
    }

    @Override
    public DirectiveSkill[] newArray(int size) {
      return new DirectiveSkill[size];
    }
  };
  /**
   * Created on first use by getDirectiveStorage.
   */
  public ShortcutCatalog directiveStorage;
  public String directiveKey;
  public UserDirective userDirective;
  public Directive directive;
  public AtomicService cachedSkill;
  public String displayText;
  public int sortOrder;
  public String title;

  public DirectiveSkill() {

  }

  /**
   * Reads displayText and sortOrder after the superclass data, in writeToParcel's order. title,
   * directiveKey and the cached objects are not parcelled, so a rebuilt copy must be given them
   * again.
   */
  public DirectiveSkill(Parcel parcel) {
    super(parcel);
    this.displayText = parcel.readString();
    this.sortOrder = parcel.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(displayText);
    dest.writeInt(sortOrder);
  }

  @Override
  public String getServiceId() {
    // The service id is the title set through setServiceId, not a numeric id.
    return title;
  }

  @Override
  public String getServiceName() {
    return displayText;
  }

  @Override
  public String getId() {
    return "";
  }

  @Override
  public void setServiceId(String title) {
    this.title = title;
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
  public String getCategoryTag() {
    return (getCachedSkill() instanceof SkillDescriptor)?
            ((SkillDescriptor) getCachedSkill()).getCategoryTag(): "";
  }

  @Override
  public Drawable getDrawableIcon() {
    return null;
  }

  public DirectiveSkill setDisplayText(String text) {
    this.displayText = text;
    return this;
  }

  @Override
  public String getDirectiveResultDisplayText() {
    return (getCachedSkill() instanceof SkillDescriptor)? ((SkillDescriptor) getCachedSkill()).getDirectiveResultDisplayText() : "";
  }

  @Override
  public String getDisplayText() {
    return displayText;
  }

  @Override
  public int getIconType() {
    return 3;
  }

  @Override
  public String getSecondaryId() {
    return "";
  }

  public ShortcutCatalog getDirectiveStorage() {
    if (directiveStorage == null) {
      directiveStorage = new ShortcutCatalog(TalkbackplusApplication.getInstance());
    }
    return directiveStorage;
  }

  public void setDirectiveKey(String directiveKey) {
    this.directiveKey = directiveKey;
  }

  /**
   * A directive with a null key never matches, and a null directiveKey matches nothing because
   * equals(null) is false.
   */
  private boolean matchesKey(UserDirective directive) {
    return directive.key != null && directive.key.equals(directiveKey);
  }

  public void setUserDirective(UserDirective userDirective) {
    this.userDirective = userDirective;
  }

  /**
   * Takes the first stored directive whose key matches. A miss leaves the field null, so each
   * later call scans storage again.
   */
  public UserDirective findUserDirective() {
    if (userDirective == null) {
      List<UserDirective> list = getDirectiveStorage().getUserDirectives().stream().filter(directive -> matchesKey(directive)).collect(Collectors.toList());
      if (list.size() > 0) {
        userDirective = list.get(0);
      }
    }
    return userDirective;
  }

  /**
   * Builds the target skill once from the user directive's service type and id, and a non-empty
   * stored service_name replaces the skill's own name. Returns null when no directive matches or
   * the factory returns null, and then retries on the next call.
   */
  public AtomicService getCachedSkill() {
    if (cachedSkill != null) {
      return cachedSkill;
    }
    UserDirective userDirective = findUserDirective();
    if (userDirective != null) {
      AtomicService skill = SkillFactory.getInstance().createSkillById(userDirective.service_type, userDirective.service_id);
      if (skill != null && !TextUtils.isEmpty(userDirective.service_name)) {
        skill.setServiceName(userDirective.service_name);
      }
      cachedSkill = skill;
    }
    return cachedSkill;
  }

  /**
   * Runs only when the resolved skill is a DisplayInfo; otherwise it returns without calling the
   * SkillCallback. Before delegating, it marks the event and result parameters as coming from an
   * instruction, using the directive text or an empty string when directive is unset.
   */
  @Override
  public void perform(Context context, SkillCallback callback) {
    if (getCachedSkill() instanceof DisplayInfo) {
      getCachedSkill().putEventParam("instruction_item", 1)
              .putEventParam("instruction", directive != null ? directive.directive : "")
              .putResultParam("instruction_item", 1)
              .putResultParam("instruction", directive != null ? directive.directive : "");
      ((DisplayInfo) getCachedSkill()).perform(context, callback);
    }
  }
}
