/*
 * Runs the calculator tool by launching an intent built from the "schema" extra or, without one,
 * the launch intent of the first stored installed app whose package name contains "calculator".
 * perform reports completion before launching, then sends a result code through onFailure and
 * onError: 0 once the launch call returns, 1 if it throws.
 */
package pcg.talkbackplus.skill.tools.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.resources.DrawableRes2;
import app.service.InstalledAppService;
import app.skill.SkillCallback;

import com.velsatro.ReflectModel;
import com.velsatro.db.model.InstalledApp;

import java.util.List;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.skill.tools.ToolsHandler;
import pcg.talkbackplus.skill.tools.ToolsSkill;

@ReflectModel
public class CalculatorHandler extends ToolsHandler {
    private static final String TAG = "CalculatorHandler";
    /**
     * Caches only an intent found by the package scan; a schema intent is built again on every
     * call.
     */
    private Intent mCalculatorIntent;

    public CalculatorHandler(ToolsSkill toolsSkill) {
        super(toolsSkill);
    }

    @Override
    public int getToolsId() {
        return ToolsHandler.TOOLS_ID_CALCULATOR;
    }

    @Override
    public String getToolsName() {
        return "计算器";
    }

    @Override
    public int getResIcon() {
        return DrawableRes2.calculator;
    }

    @Override
    public void perform(Context context, SkillCallback callback) {
        // A null intent ends the run here with a spoken message and no completion or result
        // events.
        Intent intent = getCalculatorIntent(context);
        if (intent == null) {
            if (callback != null) {
                callback.onSpeechResult("未找到计算器");
            }
            return;
        }
        if (callback != null) {
            callback.onComplete();
        }
        try {
            // When the assistant service is enabled it receives the intent; otherwise this context
            // starts it.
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

    public Intent getCalculatorIntent(Context context) {
        if (mCalculatorIntent != null) {
            return mCalculatorIntent;
        }

        String schemaStr = getStringParams("schema", "");
        if (!TextUtils.isEmpty(schemaStr)) {
            return createSchemaIntent(schemaStr);
        }

        InstalledAppService service = new InstalledAppService(context);

        try {
            List<InstalledApp> installedApps = service.getStoredApps();

            PackageManager manager = context.getPackageManager();

            // Launch the first installed app whose package name mentions a calculator
            for (InstalledApp app : installedApps) {
                if (app.package_name.toLowerCase().contains("calculator")) {
                    // Matching ignores case and takes the first match in stored order, e.g.
                    // "com.android.Calculator2". A null launch intent is stored too, which the
                    // cache check treats as empty, so the scan runs again next time.
                    return mCalculatorIntent = manager.getLaunchIntentForPackage(app.package_name);
                }
            }
        } catch (Exception ignored) {}

        return null;
    }
}
