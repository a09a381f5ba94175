/*
 * Hosts a feedback web page in a WebView created at runtime, added to the layout's container, and
 * given a JavaScript bridge and a file chooser that is answered through an activity-result
 * launcher. onCreate runs three setup steps in order: extra views, the action bar, then the
 * WebView. Back presses from the header or the system ask the page through preBack() whether to
 * stay. onStart and onStop share a preference key to time each visit and report its duration to
 * TrackerManager.
 */
package com.velsatro.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.analytics.TrackerManager;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.widget.ActionBar;
import app.resids.DrawableIds;
import app.resids.LayoutIds;
import app.resids.ReportJsBridge;
import app.resids.ViewIds;
import app.service.ConfigStore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@Route(path = "/helper/report")
public class ReportActivity extends AppCompatActivity {

    public ProgressBar progressBar;
    public WebView webView;
    public ConfigStore reportUrlHelper;
    /**
     * Holds the callback from the latest onShowFileChooser until onFileChooserResult answers it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public ActivityResultLauncher<Intent> fileChooserLauncher;

    public ActionBar actionBar;

    /**
     * 处理前端反馈的信息
     * @param value 前端的反馈信息
     */
    private void handlePreBackResult(String value) {
        // Only the exact string true keeps the activity open; null, false or any other reply from
        // preBack() finishes it.
        if(value == null || !value.equals("true")) {
            finish();
        }
    }

    private void onSuggestionClick(View view) {
        // Calls the page's goMysuggest() function and hands whatever it returns to
        // onSuggestionReceived.
        webView.evaluateJavascript("javascript:goMysuggest()", ReportActivity::onSuggestionReceived);
    }

    public static void onSuggestionReceived(String value) {

    }

    /**
     * Static accessor used by the anonymous WebView clients below to reach the progress bar of
     * their enclosing activity.
     */
    public static ProgressBar getProgressBar(ReportActivity activity) {
        return activity.progressBar;
    }

    public void setLoadingState(boolean isLoading) {
        if (isLoading) {
            this.actionBar.showEndContainer();
        } else {
            this.actionBar.hideEndContainer();
        }
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(LayoutIds.activityReport);

        onCreate$earlyInit(); //添加一些自定义view
        // setTitle and onBackClick depend on actionBar, so it is assigned before the WebView
        // starts loading and can change the title.
        onCreate$initActionBar();
        onCreate$initWebView(); //设置webview
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After webView is set to null, a later onBackClick throws inside its try and finishes
        // instead of using a destroyed view.
        if (webView != null) {
            webView.loadUrl(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Start stamp in epoch milliseconds; onStop reads it and then removes it.
        editor.putLong("report_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // If the key is absent, start_time is 0 and the duration covers the whole epoch value of
        // end_time.
        long start_time = sharedPreferences.getLong("report_start_time", 0);
        long end_time = Calendar.getInstance().getTimeInMillis();
        // Converted to seconds as a double: a start of 10000 ms and an end of 13500 ms give 3.5.
        double duration = ((double) end_time - start_time) / 1000;
        Map<String, Object> properties = new HashMap<>();
        properties.put("start_time", start_time);
        properties.put("end_time", end_time);
        TrackerManager.trackUiEvent("ScanTracker", "1000", "report", "duration", String.valueOf(duration), properties);
        // Marks this page as the source for later screens and drops the start stamp, so the next
        // visit is timed from its own onStart.
        editor.putString("page_source", "report");
        editor.remove("report_start_time");
        editor.apply();
    }

    public final void onBackClick(View view) {
        try {
            // The page decides whether back closes the activity, and its reply arrives later in
            // handlePreBackResult. Any exception here, such as webView being null, closes the
            // activity at once.
            webView.evaluateJavascript("javascript:preBack()", this::handlePreBackResult);
        } catch (Exception exception) {
            finish();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void onCreate$initWebView() {
        progressBar = this.findViewById(ViewIds.progressBar);
        this.reportUrlHelper = new ConfigStore(this);
        this.webView = new WebView(this);
        ViewGroup webviewContainer = this.findViewById(ViewIds.webViewContainer);
        webviewContainer.addView(this.webView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // registerForActivityResult has to run while the activity is being created, before it is
        // started, so the launcher is set up here and not when the chooser opens.
        this.fileChooserLauncher = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onFileChooserResult
        );
        this.webView.setLayoutParams(params);
        // This switch is static and applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings webSettingsmSettings = this.webView.getSettings();
        webSettingsmSettings.setJavaScriptEnabled(true);
        webSettingsmSettings.setDomStorageEnabled(true);
        webSettingsmSettings.setAllowContentAccess(false);
        webSettingsmSettings.setAllowFileAccess(false);
        webSettingsmSettings.setAllowFileAccessFromFileURLs(false);
        webSettingsmSettings.setAllowUniversalAccessFromFileURLs(false);
        // Exposes a ReportJsBridge bound to this activity to page scripts under the global name
        // $stBridge.
        this.webView.addJavascriptInterface(new ReportJsBridge(this), "$stBridge");
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Returning false lets the WebView load each navigation itself instead of handing
                // the link to another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                ReportActivity.getProgressBar(ReportActivity.this).setVisibility(View.VISIBLE);
            }
        });

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                // The bar is shown on each page start and hidden only when progress reaches 100.
                if (progress == 100) {
                    ReportActivity.getProgressBar(ReportActivity.this).setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is stored before launching so onFileChooserResult can answer it;
                // returning true tells the WebView that the app will deliver the result.
                ReportActivity.this.filePathCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    ReportActivity.this.fileChooserLauncher.launch(intent);
                } catch (ActivityNotFoundException ignored) {
                    // When no app can handle the intent, the stored callback is cleared and false
                    // is returned, telling the WebView that no chooser was shown.
                    ReportActivity.this.filePathCallback = null;
                    Toast.makeText(ReportActivity.this, "无法打开文件选择框", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });

        this.webView.loadUrl(this.reportUrlHelper.getReportUrl());

        this.webView.setFocusableInTouchMode(true);
        this.webView.setFocusable(true);
        this.webView.requestFocus();
    }

    /**
     * 处理文件选择的返回值
     * @param result 选择文件以后返回的结果
     */
    private void onFileChooserResult(ActivityResult result) {
        Intent data = result.getData();
        int resultCode = result.getResultCode();
        if (this.filePathCallback != null) {
            // parseResult turns the result code and returned intent into the Uri array the page
            // expects, and gives null when the user cancelled.
            this.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        }
    }

    /**
     * 添加一些自定义界面
     */
    private void onCreate$earlyInit() {
        ImageButton myFeedback = new ImageButton(this);
        myFeedback.setContentDescription("我的反馈");
        myFeedback.setImageResource(DrawableIds.myFeedback);
        myFeedback.setScaleType(ImageView.ScaleType.FIT_CENTER);
        myFeedback.setBackgroundColor(0);
        myFeedback.setOnClickListener(this::onSuggestionClick);
    }


    private void onCreate$initActionBar() {
        actionBar = findViewById(ViewIds.actionBar);
        // The header back button goes through the same preBack() check as the system back button.
        actionBar.setHeaderBackClickListener(this::onBackClick);
        actionBar.setTitleText("我要反馈");
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // A null title reaches only the framework; a non-null title is also copied into the custom
        // action bar.
        if(title != null) {
            this.actionBar.setTitleText(title.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // There is no super call, so the default back action does not run; the page's preBack()
        // answer decides whether the activity closes.
        onBackClick(null);
    }
}
