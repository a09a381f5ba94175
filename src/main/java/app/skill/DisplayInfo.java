/*
 * Describes how an item is displayed: text, key, position, weight, and an icon that can come from
 * a drawable, a resource, a bitmap, a file, a Base64 string or a URL. Every method has a default,
 * so implementors override only what they use. The defaults mean empty strings, no icon, position
 * -1 and weight 0. Callers can check needGetDisplayInfoAsync before using getDisplayInfoAsync,
 * which by default completes immediately with this object.
 */
package app.skill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.velsatro.model.LocalAppInfo;

import app.resources.IdRes2;

import util.ListUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface DisplayInfo {

    default boolean isValid() {
        return true;
    }

    /**
     * -1 means no position has been assigned; the default setter discards values, so the position
     * stays -1 unless both are overridden.
     */
    default int getPosition() {
        return -1;
    }

    default void setPosition(int position) {
    }

    default String getDisplayKey() {
        return "";
    }

    default void setDisplayKey(String displayKey) {
    }

    default String getDisplayText() {
        return "";
    }

    default Drawable getDrawableIcon() {
        return null;
    }

    /**
     * 0 is never a valid Android resource id, so it signals that there is no resource icon.
     */
    default int getResIcon() {
        return 0;
    }

    default Bitmap getBitmapIcon() {
        return null;
    }

    default Bitmap getOptionalIcon() {
        return null;
    }

    default File getFileIcon() {
        return null;
    }

    default String getBase64Icon() {
        return "";
    }

    default String getUrlIcon() {
        return "";
    }

    default int getIconType() {
        return 0;
    }

    default String getPackageName() {
        return "";
    }

    default int getCircleBackgroundPaddingDp() {
        return 0;
    }

    default boolean needCircleBackground() {
        return false;
    }

    default boolean needShowBackgroundRing() { return false; }

    default int getWeight() {
        return 0;
    }

    default void setWeight(int weight) {
    }

    default void perform(Context context, SkillCallback callback) {
    }

    default boolean needGetDisplayInfoAsync() {
        return false;
    }

    default CompletableFuture<DisplayInfo> getDisplayInfoAsync() {
        return CompletableFuture.completedFuture(this);
    }

    /**
     * Unlike getDisplayInfoAsync, the default here returns null rather than a future, so callers
     * must null-check it before chaining.
     */
    default CompletableFuture<Bitmap> getBitmapIconAsync() {
        return null;
    }

    /**
     * Empty by default, meaning there are no apps to install.
     */
    default List<LocalAppInfo> needInstallAppList() {
        return ListUtils.emptyList();
    }

    default int getIconPlaceholderRes() {
        return IdRes2.icon_placeholder;
    }

}
