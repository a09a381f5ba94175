/*
 * Lets the user pick one tilt angle from a fixed list and saves it as either the pocket-down or
 * the pocket-up threshold, depending on the "page" extra. onCreate reads the extras and builds the
 * list. initOptions fills one group of options and checks the one whose label contains the stored
 * threshold. A tap turns the label's angle into radians, stores the label text in ConfigStore, and
 * pushes a settings bundle to the main component. It then returns RESULT_OK with the page key and
 * finishes.
 */
package scanner.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import res.R;

import app.service.ConfigStore;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.velsatro.activity.BaseActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pcg.talkbackplus.TalkbackplusApplication;

@Route(path = "/setting/pocket_activity")
public class PocketManageActivity extends BaseActivity {
    private String tag = "PocketManageActivity";
    public RecyclerView recyclerView;
    /**
     * Holds the options for one screen in display order; the inner adapter reads and indexes this
     * same list.
     */
    private ArrayList<AngleOption> options = new ArrayList<>();
    public AngleAdapter adapter;
    private ConfigStore prefs;
    /**
     * Taken from the "page" extra; only "preference_pocket_down" selects the high group and the
     * down threshold, and any other value, including null, selects the low group and the up
     * threshold.
     */
    private String pageKey;


    /**
     * The label is both shown and later parsed for the angle; selected decides which check
     * drawable the row shows.
     */
    public class AngleOption {
        public AngleOption(String label, String value, boolean selected) {
            this.label = label;
            this.value = value;
            this.selected = selected;
        }
        public String label;
        public String value;
        public boolean selected;
    }

    public class AngleAdapter extends RecyclerView.Adapter<AngleAdapter.AngleViewHolder> {

        public class AngleViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView icon;
            public AngleViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.distribute_skill_title);
                icon = itemView.findViewById(R.id.delete_icon);
            }
        }

        @NonNull
        @Override
        public AngleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.item_distribute_card, null);
            return new AngleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AngleViewHolder holder, int position) {
            holder.title.setText(options.get(position).label);
            // A selected option shows checked_btn and every other option shows unchecked_btn.
            Glide.with(PocketManageActivity.this).load(options.get(position).selected ? R.drawable.checked_btn :  R.drawable.unchecked_btn).into(holder.icon);
            holder.itemView.setOnClickListener(v->onOptionClicked(position, v));
        }

        /**
         * Works from the label rather than the value field: it strips the suffix, extracts the
         * degrees, converts them to radians, saves the cleaned label, notifies the main component
         * and closes with a result.
         */
        private void onOptionClicked(int position, View v) {
            String option = options.get(position).label;
            // The pattern below needs the text to end in °, so the default label must lose its
            // suffix first; for example, the 60° default label becomes its plain 60° form.
            String msg = option.replace("（默认）", "");
            Bundle bundle = new Bundle();
            double value = 0;
            // Allows any run of non-digits, then captures one digit run that must sit directly
            // before a final °.
            Pattern p = Pattern.compile("^\\D*(\\d+)°$");
            Matcher matcher = p.matcher(msg);
            if (matcher != null && matcher.find()) {
                int angle = Integer.parseInt(matcher.group(1));
                // degrees to radians
                value = Math.PI * angle / 180.0;
                // For example, 60 gives π·60/180 ≈ 1.0472, stored as a float under "value".
                bundle.putFloat("value", (float)value);
            } else {
                // With no match, nothing is saved and the activity stays open.
                return;
            }
            // The cleaned label text is what gets persisted, not the number, and initOptions later
            // matches against it by substring.
            if ("preference_pocket_down".equals(pageKey)) {
                bundle.putString("type", "downThreshold");
                prefs.setDownThreshold(msg);
            } else {
                bundle.putString("type", "upThreshold");
                prefs.setUpThreshold(msg);
            }

            // The settings are already saved at this point, so a missing component only skips the
            // live update.
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().updateSetting(bundle);
            }
            // The page key tells the caller which threshold was changed.
            Intent intent = new Intent();
            intent.putExtra("page", pageKey);
            PocketManageActivity.this.setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Eight options from 45° to 80° in 5° steps, with 60° marked as the default.
     */
    public void addHighAngleOptions() {
        options.add(new AngleOption("水平向下45°", "45", false));
        options.add(new AngleOption("水平向下50°", "50", false));
        options.add(new AngleOption("水平向下55°", "55", false));
        options.add(new AngleOption("水平向下60°（默认）", "60", true));
        options.add(new AngleOption("水平向下65°", "65", false));
        options.add(new AngleOption("水平向下70°", "70", false));
        options.add(new AngleOption("水平向下75°", "75", false));
        options.add(new AngleOption("水平向下80°", "80", false));
    }

    /**
     * Ten options from 0° to 45° in 5° steps, with 10° marked as the default.
     */
    public void addLowAngleOptions() {
        options.add(new AngleOption("水平向下0°", "0", false));
        options.add(new AngleOption("水平向下5°", "5", false));
        options.add(new AngleOption("水平向下10°（默认）", "10", true));
        options.add(new AngleOption("水平向下15°", "15", false));
        options.add(new AngleOption("水平向下20°", "20", false));
        options.add(new AngleOption("水平向下25°", "25", false));
        options.add(new AngleOption("水平向下30°", "30", false));
        options.add(new AngleOption("水平向下35°", "35", false));
        options.add(new AngleOption("水平向下40°", "40", false));
        options.add(new AngleOption("水平向下45°", "45", false));
    }

    /**
     * Needs prefs and recyclerView to be set first, as onCreate does.
     */
    private void initOptions() {
        String value = "";
        if ("preference_pocket_down".equals(pageKey)) {
            addHighAngleOptions();
            value = prefs.getDownThreshold();
        } else {
            addLowAngleOptions();
            value = prefs.getUpThreshold();
        }
        // mark the option matching the stored threshold
        if (!TextUtils.isEmpty(value)) {
            // A stored 45° label is contained only in the 45° option's label, so that option is
            // checked and the default loses its check. If the stored text matches no label, every
            // option ends up unchecked.
            for(AngleOption option : options) {
                option.selected = option.label.contains(value);
            }
        }
        // The adapter is created only after the options list is filled.
        adapter = new AngleAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pocket_manage);
        String title = getIntent().getStringExtra("title");
        pageKey = getIntent().getStringExtra("page");
        setTitle(title);
        // Creates the store only on the first onCreate.
        if (prefs == null) {
            prefs = new ConfigStore(this);
        }
        recyclerView = findViewById(R.id.pocket_manage_recycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        initOptions();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only changes what getIntent returns; pageKey and the list come from onCreate and are not
        // rebuilt here.
        setIntent(intent);
    }
}
