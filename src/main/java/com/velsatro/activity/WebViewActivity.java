package com.velsatro.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velsatro.scanner.R;

import pcg.talkbackplus.TalkbackplusApplication;

/**
 * Shows one web page (extra "url") under a title (extra "title"): agreements, privacy policy, help
 * and guide pages, the process report form. Help pages are served by the app's backend
 * (ConfigStore's server address); the user agreement ships in the assets.
 */
public class WebViewActivity extends BaseActivity {

  public static final String USER_AGREEMENTS_URL = "file:///android_asset/user_contract.html";
  public static final String PRIVACY_POLICY_URL =
      "http://www.policy-pages.example/scanner-pages/privacy_policy/";

  public WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    trackerName = "web_view";
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web_view);
    String title = getIntent().getStringExtra("title");
    if (!TextUtils.isEmpty(title)) setTitle(title);
    webView = findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient());
    String url = getIntent().getStringExtra("url");
    if (!TextUtils.isEmpty(url)) webView.loadUrl(url);
  }

  @Override
  public void onBackPressed() {
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  public static Intent createIntent(Context context, String url, String title) {
    Intent intent = new Intent(context, WebViewActivity.class);
    intent.putExtra("url", url);
    intent.putExtra("title", title);
    if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /** A page of the backend's help site. */
  public static String helpUrl(String page) {
    TalkbackplusApplication app = TalkbackplusApplication.getInstance();
    String base = app != null && app.serverConfig != null ? app.serverConfig.getServerUrl() : "";
    return base + "/h5/" + page;
  }

  public static void open(Context context, String url, String title) {
    context.startActivity(createIntent(context, url, title));
  }

  public static void sendUserAgreementsIntent(Context context) {
    open(context, USER_AGREEMENTS_URL, context.getString(R.string.web_user_agreements));
  }

  public static void startPrivacyPolicy(Context context) {
    open(context, PRIVACY_POLICY_URL, context.getString(R.string.web_privacy_policy));
  }

  public static void sendPrivacyPolicyIntent(Context context) {
    startPrivacyPolicy(context);
  }

  public static void start(Context context) {
    open(context, helpUrl("help"), context.getString(R.string.web_help));
  }

  public static void startFaq(Context context) {
    open(context, helpUrl("faq"), context.getString(R.string.web_faq));
  }

  public static void openHelp(Context context) {
    open(context, helpUrl("shortcut_help"), context.getString(R.string.web_help));
  }

  public static void openShortcutHelp(Context context) {
    openHelp(context);
  }

  public static void startProcessGuide(Context context) {
    open(context, helpUrl("process_guide"), context.getString(R.string.web_guide));
  }

  public static void startAccessibilityGuide(Context context) {
    open(context, helpUrl("accessibility_guide"), context.getString(R.string.web_guide));
  }

  public static void startBatteryGuide(Context context) {
    open(context, helpUrl("battery_guide"), context.getString(R.string.web_guide));
  }

  public static void startAiChatTip(Context context) {
    open(context, helpUrl("ai_chat_tip"), context.getString(R.string.web_help));
  }

  public static Intent createDirectiveSampleIntent(Context context) {
    return createIntent(context, helpUrl("directive_sample"), context.getString(R.string.web_guide));
  }

  /** The report form of the backend (ConfigStore's REPORT_URL) for one market shortcut. */
  public static void startProcessReport(Context context, Object id, Object type, Object category) {
    TalkbackplusApplication app = TalkbackplusApplication.getInstance();
    String base = app != null && app.serverConfig != null ? app.serverConfig.getReportUrl() : "";
    String url = Uri.parse(base).buildUpon()
        .appendQueryParameter("id", String.valueOf(id))
        .appendQueryParameter("type", String.valueOf(type))
        .appendQueryParameter("category", String.valueOf(category))
        .build().toString();
    open(context, url, context.getString(R.string.web_report));
  }
}
