/*
 * Base for one tool that a ToolsSkill runs: a subclass supplies its id, name and perform, and
 * reads settings from the owning skill's extras through getStringParams. createSchemaIntent turns
 * a configured string into an Intent that subclasses launch.
 */
package pcg.talkbackplus.skill.tools;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.velsatro.ReflectModel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.skill.DisplayInfo;
import app.skill.SkillDescriptor;

@ReflectModel
public abstract class ToolsHandler implements DisplayInfo, SkillDescriptor {
    public static final int TOOLS_ID_CALCULATOR = 1;
    public static final int TOOLS_ID_EXCHANGE_RATE = 2;
    public static final int TOOLS_ID_TRANSLATOR = 3;

    private int mCategory;
    private ToolsSkill mToolsSkill;

    /**
     * ToolsSkill builds subclasses by reflection through a public constructor taking a ToolsSkill,
     * so each subclass must keep one.
     */
    public ToolsHandler(ToolsSkill toolsSkill) {
        this.mToolsSkill = toolsSkill;
    }

    public abstract int getToolsId();
    public abstract String getToolsName();

    @Override
    public int getIconType() {
        return 4;
    }

    public ToolsSkill getToolsSkill() {
        return mToolsSkill;
    }

    public int getCategory() {
        return mCategory;
    }

    public void setCategory(int category) {
        this.mCategory = category;
    }

    public String getStringParams(String key, String defaultValue) {
        if (mToolsSkill == null) {
            return defaultValue;
        }
        return mToolsSkill.getStringExtra(key, defaultValue);
    }

    public static Intent createSchemaIntent(String schema) {
        if (TextUtils.isEmpty(schema)) {
            return null;
        }

        try {
            // Intent URIs are parsed as-is; anything else becomes a VIEW intent
            Pattern pattern = Pattern.compile("#Intent;.*;end");
            Matcher matcher = pattern.matcher(schema);
            if (matcher.find()) {
                return Intent.parseUri(schema, 0);
            } else {
                Uri uri = Uri.parse(schema);
                if (TextUtils.isEmpty(uri.getScheme())) {
                    return null;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                // Both http and https pass this check, so web links get CATEGORY_BROWSABLE.
                if (uri.getScheme().startsWith("http")) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                }
                return intent;
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
