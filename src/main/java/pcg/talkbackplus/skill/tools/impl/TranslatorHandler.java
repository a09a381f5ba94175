/*
 * Runs the translation tool, launching either an intent built from the "schema" extra or a web
 * search for the skill's "search_content" extra. The callback gets completion before the launch,
 * then code 0 through onFailure and onError when the hand-off returns, or 1 when it throws.
 */
package pcg.talkbackplus.skill.tools.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.resources.DrawableRes2;
import app.skill.SkillCallback;

import com.velsatro.ReflectModel;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.skill.tools.ToolsHandler;
import pcg.talkbackplus.skill.tools.ToolsSkill;

@ReflectModel
public class TranslatorHandler extends ToolsHandler {
    private static final String TAG = "TranslatorHandler";

    public TranslatorHandler(ToolsSkill toolsSkill) {
        super(toolsSkill);
    }

    @Override
    public int getToolsId() {
        return ToolsHandler.TOOLS_ID_TRANSLATOR;
    }

    @Override
    public String getToolsName() {
        return "翻译";
    }

    @Override
    public int getResIcon() {
        return DrawableRes2.translator;
    }

    @Override
    public void perform(Context context, SkillCallback callback) {
        // No intent means a spoken message only; no completion or result code follows.
        Intent intent = getTranslatorIntent(context);
        if (intent == null) {
            if (callback != null) {
                callback.onSpeechResult("没有可打开的翻译服务");
            }
            return;
        }

        if (callback != null) {
            callback.onComplete();
        }
        try {
            // Hands the intent to the assistant service when it is enabled, else starts it from
            // the given context.
            if (AssistantService.isServiceEnabled(context)) {
                AssistantService.getInstance().handleIntent(intent);
            } else {
                context.startActivity(intent);
            }
            if (callback != null) {
                callback.onFailure(0, "");
                callback.onError(0, "", null);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(1, "");
                callback.onError(1, "", null);
            }
        }
    }

    public Intent getTranslatorIntent(Context context) {
        String schemaStr = getStringParams("schema", "");
        if (!TextUtils.isEmpty(schemaStr)) {
            return createSchemaIntent(schemaStr);
        }

        // Without a configured schema, fall back to a web search
        StringBuilder builder = new StringBuilder("https://www.baidu.com/s")
                .append("?wd=")
                .append(getToolsSkill().getStringExtra("search_content", ""));
        // Search text goes in unchanged, e.g. "hello" gives "...s?wd=hello". Its https scheme
        // makes createSchemaIntent add CATEGORY_BROWSABLE to a VIEW intent, and empty text still
        // yields one.
        return createSchemaIntent(builder.toString());
    }
}
