/*
 * Gives shortcut screens one ShortcutManager3 repository, created from the application, and passes
 * each lookup, list and save straight through to it. The model also holds an edit-mode flag and a
 * FlowItem cache keyed by shortcut id. Both are public, mutable and shared by every caller of this
 * instance.
 */
package pcg.talkbackplus.setting.shortcut;

import android.app.Application;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.FavoriteShortcut;
import com.velsatro.db.model.PublishShortcut;
import com.velsatro.model.FlowItem;

import java.util.List;
import java.util.Map;

import pcg.talkbackplus.shortcut.ShortcutUtils;

import app.service.ShortcutManager3;

public class CustomShortcutViewModel extends AndroidViewModel {
  public ShortcutManager3 repository;

  /**
   * This class never reads or writes the cache; callers fill and query it by shortcut id.
   */
  public Map<Long, FlowItem> modelCache = new ArrayMap<>();

  public boolean editMode;

  public CustomShortcutViewModel(@NonNull Application application) {
    super(application);
    repository = new ShortcutManager3(application);
  }

  /**
   * Returns false for a null argument or when no shortcut with that id is stored. Otherwise it
   * duplicates the stored copy into a fresh target and returns the duplicate call's result.
   * origin_market_id is copied only when it is non-negative, so a value of -1 leaves the target's
   * default in place.
   */
  public boolean syncOriginMarket(CustomShortcut shortcut) {
    if (shortcut == null) {
      return false;
    }
    CustomShortcut originShortcut = repository.getCustomShortcut(shortcut.id);
    if (originShortcut == null) {
      return false;
    }
    CustomShortcut target = new CustomShortcut();
    if (shortcut.origin_market_id >= 0) {
      target.origin_market_id = shortcut.origin_market_id;
    }
    return ShortcutUtils.getInstance().duplicateShortcut(originShortcut, target);
  }

  public boolean hasShortcut(long id) {
    return repository.deleteShortcutData(id);
  }

  public CustomShortcut getShortcut(long id) {
    return repository.getCustomShortcut(id);
  }

  public String getShortcutName(long id) {
    return repository.getVariatesJson(id);
  }

  public List<CustomShortcut> getAllCustomShortcuts() {
    return repository.getAllCustomShortcuts();
  }

  /**
   * The ordering comes from the repository's listSortedShortcuts and is not changed here.
   */
  public List<CustomShortcut> getLocalCustomShortcuts() {
    return repository.listSortedShortcuts();
  }

  public FavoriteShortcut getFavoriteShortcut(long id) {
    return repository.getFavoriteShortcut(id);
  }

  public PublishShortcut getPublishShortcut(long id) {
    return repository.getPublishShortcut(id);
  }

  public boolean isEditMode() {
    return editMode;
  }

  /**
   * Returns the repository's update result unchanged; no cache entry is touched.
   */
  public boolean saveCustomShortcut(CustomShortcut customShortcut) {
    return repository.updateShortcut(customShortcut);
  }

  public void setEditMode(boolean editMode) {
    this.editMode = editMode;
  }
}
