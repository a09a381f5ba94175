package pcg.talkbackplus.view;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.resources.ResourceIds;
import app.resources.StringRes;

import app.api.ApiClient;

import app.db.dao.MyselfPicDao;

import com.velsatro.activity.BaseActivity;

import pcg.talkbackplus.utils.ZoomImageView;

import scanner.ui.MyselfPicAddActivity;

/**
 * Full screen, any orientation view of one stored picture; a tap closes it.
 */
public class ZoomImageActivity extends BaseActivity {

    private ZoomImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        setContentView(StringRes.activity_zoom_image);
        getToolbar().setVisibility(View.GONE);
        MyselfPicDao dao = new MyselfPicDao(this);
        String id = getIntent().getStringExtra("id");
        imageView = (ZoomImageView) findViewById(ResourceIds.zoom_image);
        imageView.setOnClickListener(view -> {
            onImageClick(view);
        });
        // parseLong throws if the "id" extra is missing or not a number, so callers must always
        // pass it.
        String path = dao.getPicById(Long.parseLong(id));
        // An empty path leaves the image blank but keeps the activity open.
        if (!TextUtils.isEmpty(path)) {
            Bitmap bitmap = MyselfPicAddActivity.decodeBitmap(path);
            imageView.setImageBitmap(bitmap);
        }
        ApiClient.getInstance().syncSkillCount(8, "");

    }

    private void onImageClick(View view) {
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

}
