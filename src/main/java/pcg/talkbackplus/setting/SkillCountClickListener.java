/*
 * Opens SkillUseCountActivity with the stats JsonObject given at construction, passed as the
 * string extra "data". It starts the activity through the owning MyFragment, which needs
 * baseActivity to be set, and then reports the click.
 */
package pcg.talkbackplus.setting;

import android.content.Intent;
import android.view.View;

import app.analytics.TrackerManager;

import com.google.gson.JsonObject;

import java.util.HashMap;

public class SkillCountClickListener implements View.OnClickListener {
    public final MyFragment fragment;
    public final JsonObject object;

    public SkillCountClickListener(MyFragment fragment, JsonObject object) {
        this.fragment = fragment;
        this.object = object;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.baseActivity, SkillUseCountActivity.class);
        intent.putExtra("data", object.toString());
        fragment.startActivity(intent);
        TrackerManager.trackUiEvent("ScanTracker", "1050", "settings","click", "", new HashMap<>());
    }
}
