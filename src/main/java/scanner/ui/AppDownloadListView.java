package scanner.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatro.model.LocalAppInfo;
import com.velsatro.scanner.R;

import java.util.List;

/**
 * The apps that can open a scanned code but are not installed, one row each, with a button that
 * opens the app's page in the app store.
 */
public class AppDownloadListView extends LinearLayout {
  public DownloadClickListener downloadClickListener;

  public interface DownloadClickListener {
    void onDownloadClick(String packageName, int position);
  }

  public AppDownloadListView(Context context) {
    super(context);
    setOrientation(VERTICAL);
  }

  public void setAppList(List<LocalAppInfo> apps) {
    removeAllViews();
    if (apps == null) return;
    for (int i = 0; i < apps.size(); i++) {
      LocalAppInfo app = apps.get(i);
      int position = i;
      LinearLayout row = new LinearLayout(getContext());
      row.setOrientation(HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      TextView label = new TextView(getContext());
      label.setText(TextUtils.isEmpty(app.getLabel()) ? app.getName() : app.getLabel());
      row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
      Button download = new Button(getContext());
      download.setText(R.string.app_download_button);
      download.setOnClickListener(v -> onDownloadClick(app.getName(), position));
      row.addView(download, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
  }

  /** A set listener takes the click (the screens open the store and close their dialog). */
  public void setDownloadClickListener(DownloadClickListener listener) {
    this.downloadClickListener = listener;
  }

  public void onDownloadClick(String packageName, int position) {
    if (downloadClickListener != null) {
      downloadClickListener.onDownloadClick(packageName, position);
    } else {
      openStore(packageName);
    }
  }

  public void openStore(String packageName) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      // no app store on the device
    }
  }
}
