package pcg.talkbackplus.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.resources.ResourceIds;
import app.resources.ResourceIds;
import app.resources.StringRes;

import app.analytics.TrackerManager;

import com.velsatro.model.DeviceInfo;
import com.velsatro.widget.ToastUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.util.DeviceUtils;
import app.util.RomInfo;

/**
 * About screen showing version and Android id. More than five quick taps on the version show
 * device info.
 */
public class VersionCodeFragment extends Fragment {

    private TextView versionView;
    private AboutUsActivity activity;
    private int clickCount;
    private Handler handler;
    private DeviceInfo deviceInfo;

    private void resetClickCount() {
        clickCount = 0;
    }

    private Runnable resetRunnable =
            () -> {
                resetClickCount();
            };

    private void onVersionClicked(View root1, View v1){
        // A count above 5 needs a sixth tap; each tap after that shows the toast again.
        if (clickCount > 5) {
            if (deviceInfo != null) {
                String deviceInfo = "brand=" + this.deviceInfo.getModel() + "&os=" + this.deviceInfo.getUi()
                        + " " + this.deviceInfo.getVer();
                ToastUtils.showText(activity, deviceInfo );
            }
        }
        clickCount++;

        handler.removeCallbacks(resetRunnable);
        // Taps more than 200 ms apart reset the count, so only fast taps add up.
        handler.postDelayed(resetRunnable, 200);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast makes this fragment usable only inside AboutUsActivity.
        activity = (AboutUsActivity) context;

        deviceInfo = new DeviceInfo();
        deviceInfo.setOs(DeviceUtils.getOsVersion());
        deviceInfo.setUi(RomInfo.getName());
        deviceInfo.setVer(RomInfo.getVersion());
        deviceInfo.setModel(DeviceUtils.getDeviceModel());
        deviceInfo.setRomDesc(DeviceUtils.getRomVersion());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(StringRes.fragment_version_code, container, false);

        TextView title = view.findViewById(ResourceIds.version_code);

        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            title.setText(getString(ResourceIds.version_name_format, packageInfo.versionName + "(3325ca9)"));
        }

        if (activity != null) {
            activity.setActionBarTitle("版本号");
        }

        versionView = view.findViewById(ResourceIds.version_detail);

        title.setOnClickListener(v -> {
            onVersionClicked(view, v);
        });

        // 获取Android id
        TextView IdTextView = view.findViewById(ResourceIds.android_id);
        IdTextView.setText(DeviceUtils.getAndroidId());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();

        Calendar cal = Calendar.getInstance();
        long startTime = cal.getTimeInMillis();
        // The start time is stored in preferences and read back in onStop to measure the visit.
        editor.putLong("version_start_time", startTime);
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();

        // With no stored start the default is 0, so the duration becomes the whole epoch time.
        long startTime = sp.getLong("version_start_time", 0);

        Calendar cal = Calendar.getInstance();
        long endTime = cal.getTimeInMillis();
        // Milliseconds to seconds: 4500 ms gives 4.5.
        Double duration = ((double)(endTime - startTime)) / 1000;

        Map<String, Object> dataList = new HashMap<>();
        dataList.put("start_time", startTime);
        dataList.put("end_time", endTime);
        TrackerManager.trackUiEvent("ScanTracker", "1000", "version_page", "duration", duration.toString(), dataList);
        editor.putString("page_source", "version_page");
        editor.remove("version_start_time");
        editor.apply();
    }
}
