/*
 * Lets the user pick one installed app from a two-column grid and returns its details to the
 * caller as an activity result. onCreate sets up the empty adapter and the loading indicator. The
 * app list is then fetched on a new thread and handed back through uiHandler, which is bound to
 * the main thread because the field is initialised while the activity is constructed. Tapping a
 * cell puts the label, package name and version extras on the result and finishes.
 */
package pcg.talkbackplus.shortcut.market;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.accessibility3.GestureHelper;
import app.accessibility3.PreviewInfo;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.RecycleItemOpenAppBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;

import java.util.ArrayList;

import app.util.ImageLoader;

public class SelectAppListActivity extends BaseActivity {
    public RecyclerView recyclerView;
    public OpenAppAdapter adapter;
    public ArrayList<PreviewInfo> apps = new ArrayList<>();
    public Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.activity_show_app_list);
        setTitle("选择APP");
        recyclerView = findViewById(ResourceIds.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(SelectAppListActivity.this, 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OpenAppAdapter(apps);
        recyclerView.setAdapter(adapter);

        showLoading();
        // Posting delays starting the worker thread until after onCreate has returned, rather than
        // starting it inside onCreate.
        uiHandler.post(this::loadAppsInBackground);
    }

    private void loadAppsInBackground(){
        new Thread(this::loadApps).start();
    }
    private void loadApps(){
        // The list is built off the main thread. The adapter is only touched back on uiHandler in
        // applyApps, since RecyclerView updates must happen on the UI thread.
        apps = GestureHelper.listInstalledApps(SelectAppListActivity.this, true);
        uiHandler.post(this::applyApps);
    }

    private void applyApps(){
        adapter.setData(apps);
        adapter.notifyDataSetChanged();
        hideLoading();
    }

    public class OpenAppAdapter extends QuickAdapter<PreviewInfo>{

        public OpenAppAdapter(ArrayList<PreviewInfo> data){
            super(data);
        }

        @Override
        public int getLayoutId(int position) {
            return LayoutRes2.recycle_item_open_app;
        }

        @Override
        public void convert(VH holder, PreviewInfo item, int position) {
            RecycleItemOpenAppBinding binding = RecycleItemOpenAppBinding.bind(holder.itemView);
            binding.appLabel.setText(item.label);
            ImageLoader.getInstance().loadDrawable(GestureHelper.bitmapToDrawable(SelectAppListActivity.this, item.thumbnail), binding.appIcon);
            holder.itemView.setOnClickListener(v -> {
                onAppClicked(item, v);
            });
        }

        private void onAppClicked(PreviewInfo item, View v){
            Intent intent = new Intent();
            intent.putExtra("label", item.label);
            // The package name comes from the item's summary field and the version from its key
            // field, so callers read them under package_name and version.
            intent.putExtra("package_name", item.summary);
            intent.putExtra("version", item.key);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
