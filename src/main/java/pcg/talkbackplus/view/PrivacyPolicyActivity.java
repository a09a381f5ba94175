/*
 * Shows the user agreement and privacy policy page in a WebView under the route "/about/policy". A
 * progress bar appears when a page starts and is hidden at 100 percent, and a bundled error page
 * replaces the main document when it fails to load. onStart stores a start time under
 * "policy_start_time" in the default shared preferences. onStop reads that time back to send the
 * visit duration as a tracking event, then sets "page_source" to "user_policy".
 */
package pcg.talkbackplus.view;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.widget.ActionBar;

import app.analytics.TrackerManager;
import res.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@Route(path = "/about/policy")
public class PrivacyPolicyActivity extends AppCompatActivity {

    public ProgressBar progressBar;
    public WebView webView;
    public ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        webView = findViewById(R.id.web_view);
        actionBar = findViewById(R.id.action_bar);
        progressBar = findViewById(R.id.progress_bar);
        actionBar.setTitleText("用户协议与隐私权政策");
        // The header back button finishes the activity directly.
        actionBar.setHeaderBackClickListener(this::onBackClicked);

        webView.setWebViewClient(new WebViewClient() {
            // 网页开始加载时显示进度条
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
            // 当页面无法加载时，回调这个方法
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors for images, scripts and other sub-resources leave the page as it is; only
                // a failed main document is replaced.
                if (request.isForMainFrame()) {
                    //将空白页设置为自定义页面
                    webView.loadUrl("about:blank");
                    // The replacement page is read from the app's assets, so it can show without a
                    // network.
                    webView.loadUrl("file:///android_asset/web/404.html");
                }
            }
            // 跳转页面回调方法
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every link inside this WebView instead of passing it to
                // another app.
                return false;
            }
        });
        // 设置WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            // 当网页加载到百分之多少的时候回调这个方法
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    // 网页加载完成后，隐藏进度条
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Both clients are set before this load, so the first page's start and progress callbacks
        // reach the progress bar.
        webView.loadUrl("http://www.policy-pages.example/scanner-pages/privacy_policy/");
    }

    public final void onBackClicked(View v) {
        this.finish();
    }


    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("policy_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }


    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long startTime = sharedPreferences.getLong("policy_start_time", 0);
        long endTime = Calendar.getInstance().getTimeInMillis();
        // For example, a start of 5,000 ms and an end of 65,000 ms give 60.0 seconds, tracked as
        // "60.0"; a missing start falls back to 0.
        Double duration = ((double) (endTime - startTime)) / 1000.0;
        Map<String, Object> message = new HashMap<>();
        message.put("start_time", startTime);
        message.put("end_time", endTime);
        TrackerManager.trackUiEvent("ScanTracker", "1000", "user_policy", "duration", duration.toString(), message);
        editor.putString("page_source", "user_policy");
        // Clearing the key keeps the next stop from measuring against this visit's start time.
        editor.remove("policy_start_time");
        editor.apply();
    }
}
