/*
 * Runs one of several small tools as a single skill, with toolsId, set from the service id string,
 * choosing the tool. getOrCreateHandler finds the handler class for that id in a static map,
 * builds it by reflection and keeps it. perform and most display getters forward to that handler
 * and return a fixed default when none can be built. perform wraps the caller's callback so every
 * event passes through, while onComplete and onError also record tracking on this skill.
 */
package pcg.talkbackplus.skill.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;

import app.automation.PlaybackController;
import app.resources.DrawableRes2;
import app.skill.DisplayInfo;
import app.skill.ServiceType;
import app.skill.SkillCallback;
import app.skill.SkillDescriptor;

import com.velsatro.rpa.model.ShortcutLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import pcg.talkbackplus.skill.EntryService;
import pcg.talkbackplus.skill.tools.impl.CalculatorHandler;
import pcg.talkbackplus.skill.tools.impl.ExchangeRateHandler;
import pcg.talkbackplus.skill.tools.impl.TranslatorHandler;

@ServiceType(type = 15)
public class ToolsSkill extends EntryService implements DisplayInfo, SkillDescriptor {
    /**
     * Shared by all instances; each constructor puts the same three id-to-class entries, so
     * repeated construction leaves the map unchanged.
     */
    public static Map<Integer, Class<? extends ToolsHandler>> handlerClasses = new ArrayMap<>();

    public int toolsId;
    /**
     * Set only by getOrCreateHandler, never by a constructor, so an unparceled skill builds it
     * again on first use.
     */
    public ToolsHandler handler;

    public ToolsSkill() {
        handlerClasses.put(ToolsHandler.TOOLS_ID_CALCULATOR, CalculatorHandler.class);
        handlerClasses.put(ToolsHandler.TOOLS_ID_EXCHANGE_RATE, ExchangeRateHandler.class);
        handlerClasses.put(ToolsHandler.TOOLS_ID_TRANSLATOR, TranslatorHandler.class);
    }

    public ToolsSkill(Parcel in) {
        super(in);
        handlerClasses.put(ToolsHandler.TOOLS_ID_CALCULATOR, CalculatorHandler.class);
        handlerClasses.put(ToolsHandler.TOOLS_ID_EXCHANGE_RATE, ExchangeRateHandler.class);
        handlerClasses.put(ToolsHandler.TOOLS_ID_TRANSLATOR, TranslatorHandler.class);
    }

    @Override
    public String getId() {
        return "02011401";
    }

    @Override
    public String getSecondaryId() {
        return "02011402";
    }

    @Override
    public void perform(Context context, SkillCallback callback) {
        // With no handler the caller only receives a fixed spoken message through onSpeechResult,
        // with no start, complete or error events.
        ToolsHandler handler = getOrCreateHandler();
        if (handler != null) {
            handler.perform(context, new SkillCallback() {
                @Override
                public void onText(String text) {
                    if (callback != null) {
                        callback.onText(text);
                    }
                }

                @Override
                public void onResult(String rpa, String text) {
                    if (callback != null) {
                        callback.onResult(rpa, text);
                    }
                }

                @Override
                public void onFinish() {
                    if (callback != null) {
                        callback.onFinish();
                    }
                }

                @Override
                public void onSpeechResult(String text) {
                    if (callback != null) {
                        callback.onSpeechResult(text);
                    }
                }

                @Override
                public void onStart() {
                    if (callback != null) {
                        callback.onStart();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorText) {
                    if (callback != null) {
                        callback.onFailure(errorCode, errorText);
                    }
                }

                @Override
                public void onError(int errorLevel, String errorMsg, List<ShortcutLog.AutomationInfo> automationInfoList) {
                    if (callback != null) {
                        callback.onError(errorLevel, errorMsg, automationInfoList);
                    }
                    // Records the outcome for errorLevel after forwarding; the bundled handlers
                    // send 0 after the launch call returns and 1 when it throws.
                    ToolsSkill.this.setResult(PlaybackController.describeResult(errorLevel)).trackResult();
                }

                @Override
                public void onComplete() {
                    // Tracks before forwarding; the bundled handlers call onComplete before
                    // launching, so this tracking happens even when the launch later throws.
                    ToolsSkill.this.trackPrimary();
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onSpeechResult("该功能暂未开放");
            }
        }
    }

    @Override
    public String getServiceId() {
        // Gives the decimal id, e.g. 2 becomes "2"; an id never set gives "0".
        return "" + toolsId;
    }

    @Override
    public void setServiceId(String toolsIdStr) {
        try {
            // A non-numeric string such as "abc" keeps the previous id. A new id does not replace
            // a handler that was already built, since getOrCreateHandler only builds when handler
            // is null.
            this.toolsId = Integer.parseInt(toolsIdStr);
        } catch (Exception ignored) {}

    }

    @Override
    public String getDisplayText() {
        return getServiceName();
    }

    @Override
    public String getDirectiveResultDisplayText() {
        return getDisplayResultText();
    }

    public String getDisplayResultText() {
        // Empty when the "display_result_text" extra is absent.
        return getStringExtra("display_result_text", "");
    }

    @Override
    public String getServiceName() {
        ToolsHandler handler = getOrCreateHandler();
        if (handler != null) {
            return handler.getToolsName();
        }
        return "";
    }

    @Override
    public int getIconType() {
        ToolsHandler handler = getOrCreateHandler();
        if (handler != null) {
            return handler.getIconType();
        }
        return 4;
    }

    @Override
    public Drawable getDrawableIcon() {
        ToolsHandler handler = getOrCreateHandler();
        if (handler != null) {
            return handler.getDrawableIcon();
        }
        return null;
    }

    @Override
    public String getBase64Icon() {
        ToolsHandler handler = getOrCreateHandler();
        if (handler != null) {
            return handler.getBase64Icon();
        }
        return "";
    }

    @Override
    public int getResIcon() {
        ToolsHandler handler = getOrCreateHandler();
        if (handler != null) {
            return handler.getResIcon();
        }
        return DrawableRes2.tools;
    }

    @Override
    public CompletableFuture<Bitmap> getBitmapIconAsync() {
        ToolsHandler handler = getOrCreateHandler();
        if (handler != null) {
            return handler.getBitmapIconAsync();
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean needGetDisplayInfoAsync() {
        ToolsHandler handler = getOrCreateHandler();
        if (handler != null) {
            return handler.needGetDisplayInfoAsync();
        }
        return false;
    }

    @Override
    public CompletableFuture<DisplayInfo> getDisplayInfoAsync() {
        ToolsHandler handler = getOrCreateHandler();
        if (handler != null) {
            return handler.getDisplayInfoAsync();
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public String getCategoryTag() {
        ToolsHandler handler = getOrCreateHandler();
        if (handler != null) {
            return handler.getToolsName();
        }
        // With no handler the tag is a fixed generic label; otherwise it is the tool's name.
        return "小工具";
    }

    public int[] getDisplayResultHighlightRange() {
        Bundle bundle = getExtras();
        // getIntArray gives null when the extra is absent, so callers must check before indexing.
        return bundle.getIntArray("display_result_highlight_range");
    }

    public ToolsHandler getOrCreateHandler() {
        // An id with no mapped class, e.g. 4, gives null on every call; if construction throws,
        // handler stays null and the next call tries again.
        if (handler == null && handlerClasses.containsKey(toolsId)) {
            try {
                handler = handlerClasses.get(toolsId)
                        .getConstructor(ToolsSkill.class)
                        .newInstance(this);
            } catch (Exception ignored) {}
        }
        return handler;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only EntryService state is written here; the handler is not, and is rebuilt lazily after
        // unparceling.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ToolsSkill> CREATOR = new Parcelable.Creator<ToolsSkill>() {
        @Override
        public ToolsSkill createFromParcel(Parcel source) {
            return new ToolsSkill(source);
        }

        @Override
        public ToolsSkill[] newArray(int size) {
            return new ToolsSkill[size];
        }
    };

}
