/*
 * Runs shortcuts by type. Types 14 and 12/13 are handled here: an app launch or delayed success
 * for 14, and a flashlight toggle for 12/13. Every other type goes to the executor of RpaManager's
 * store. runWebView loads a type-10 shortcut's URL in a given WebView and injects its script once
 * loading reaches 100%. All outcomes reach the caller through notifyResult as a numeric code: 0 on
 * the success paths, 1 on failures and 3 on the web timeout. Code 0 also vibrates the device.
 * start, pause, stop and isRunning forward to the current RPA executor only while isReady is true.
 */
package pcg.talkbackplus.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;

import app.shortcut.RpaManager;

import java.util.ArrayList;
import java.util.List;

import app.automation.PlaybackController;

import app.util.ActionChecker;
import app.util.FlashlightUtils;

import pcg.talkbackplus.AssistantService;

import app.accessibility3.GestureHelper;

import app.db.dao.ShortcutHomeDao;

import app.launcher.AppLauncher;

public class DefaultShortcutExecutor implements ShortcutExecutor {
    /**
     * The service that provides the context, package manager and system services used by every
     * run.
     */
    public AssistantService service;
    /**
     * Cached package names of home-screen activities; null means not yet loaded. It is filled in
     * the constructor and cleared by refresh.
     */
    public List<String> homePackages;

    /**
     * Bound to the main looper, so the delayed callbacks in runNodeAction and runServiceToggle run
     * on the UI thread.
     */
    public Handler mHandler;
    public ShortcutHomeDao helper;
    public Vibrator vibrator;

    public DefaultShortcutExecutor(AssistantService service) {
        this.service = service;
        helper = new ShortcutHomeDao(service.getApplicationContext());
        getHomePackages();
        vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void runWebView(Shortcut shortcut, WebView webView, PlaybackController.PlaybackListener completeListener){
        // Only type 10 is run; a null shortcut or any other type reports code 1 at once.
        if (shortcut != null && shortcut.getType() == 10) {
            WebSettings setting = webView.getSettings();
            setting.setJavaScriptEnabled(true);
            setting.setGeolocationEnabled(true);
            setting.setAllowContentAccess(false); // disable content url
            setting.setAllowFileAccess(false); // disable access local file
            setting.setAllowFileAccessFromFileURLs(false);
            setting.setAllowUniversalAccessFromFileURLs(false);

            WebViewClient client = new WebViewClient() {
                // Reset to null once a result is sent, so a later timeout or scheme launch passes
                // null and no longer calls the caller.
                public PlaybackController.PlaybackListener pendingListener = completeListener;

                { new Handler(Looper.getMainLooper()).postDelayed(this::timeout, 10000); }
                private void timeout() {
                    notifyResult(pendingListener, 3,"",null);
                    pendingListener = null;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String scheme = request.getUrl().getScheme();
                    // Links whose scheme is not http or https are handed to the system as
                    // browsable ACTION_VIEW intents, with component and selector cleared and
                    // FLAG_ACTIVITY_NEW_TASK set. The result is code 0 if startActivity succeeds
                    // and 1 if it throws. The method returns false in every case, so the WebView
                    // still handles the request itself.
                    if (!"http".equals(scheme) && !"https".equals(scheme)) {
                        try {
                            Intent in = new Intent(Intent.ACTION_VIEW, request.getUrl());
                            in.addCategory(Intent.CATEGORY_BROWSABLE);
                            in.setComponent(null);
                            in.setSelector(null);
                            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            webView.getContext().startActivity(in);
                            notifyResult(pendingListener, 0,"",null);
                        } catch (Exception e) {
                            notifyResult(pendingListener, 1,"",null);
                        }
                        pendingListener = null;
                    }

                    return false;
                }
            };

            WebChromeClient chromeClient = new WebChromeClient() {
                public long lastEvaluateTime = 0;

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    if (newProgress == 100) {
                        new StringBuilder().append("web view load url 100%-------").append(webView.getUrl());
                    }

                    // Progress can report 100 more than once. The 50 ms gap since the last
                    // evaluation keeps the script from being run again within that window.
                    if (newProgress == 100 && SystemClock.uptimeMillis() - lastEvaluateTime > 50) {
                        lastEvaluateTime = SystemClock.uptimeMillis();
                        new StringBuilder().append("web view load url finished-------").append(webView.getUrl());
                        webView.evaluateJavascript(shortcut.getScriptContent(), new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                new StringBuilder().append("wonReceiveValue - ").append(value);
                            }
                        });
                    }
                }
            };


            webView.setWebViewClient(client);
            webView.setWebChromeClient(chromeClient);
            webView.loadUrl(shortcut.getUrl());
        } else {
            notifyResult(completeListener, 1,"invalid webview shortcut",null);
        }
    }

    @Override
    public void execute(Shortcut shortcut) {
        executeWithBundle(shortcut, null);
    }

    /**
     * Queries activities that handle ACTION_MAIN with CATEGORY_HOME and drops
     * com.android.settings. A package with several home activities appears more than once. The
     * result is cached until refresh sets it to null.
     */
    public final List<String> getHomePackages() {
        if (homePackages == null) {
            List<String> names = new ArrayList<>();
            PackageManager pm = service.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : resolveInfo) {
                if (!info.activityInfo.packageName.equals("com.android.settings")) {
                    names.add(info.activityInfo.packageName);
                }
            }
            homePackages = names;
        }
        return homePackages;
    }

    public void executeWithBundle(Shortcut shortcut, Bundle config) {
        executeShortcut(shortcut, config, null);
    }

    @Override
    public void executeShortcut(Shortcut shortcut, Bundle config, PlaybackController.PlaybackListener completeListener) {
        if (shortcut != null) {
            // A missing config becomes an empty Bundle, so the delegated executor never receives
            // null.
            if (config == null) config = new Bundle();
            switch (shortcut.getType()) {
                case 14:
                    runNodeAction(shortcut, completeListener);
                    break;
                case 12:
                case 13:
                    runServiceToggle(shortcut, completeListener);
                    break;
                default:
                    // Every type other than 12, 13 and 14, including 10, goes to the executor of
                    // RpaManager.getInstance()'s store.
                    RpaManager.getInstance().getStore().getExecutor().execute(shortcut, config, completeListener);
            }

            return;
        }

        // A null shortcut is not run and no listener is notified; only this fixed message goes to
        // GestureHelper.ignoreSpeech.
        GestureHelper.ignoreSpeech("\u65e0\u6548\u7684\u5feb\u6377\u952e");
    }

    @Override
    public boolean isReady() {
        // Ready means RpaManager has a current store and that store has an executor.
        if (RpaManager.getCurrentStore() != null && RpaManager.getCurrentStore().getExecutor() != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRunning() {
        return isReady() && RpaManager.getCurrentStore().getExecutor().isRunning();
    }

    @Override
    public void refresh() {
        homePackages = null;
    }

    @Override
    public void start() {
        if (isReady() && RpaManager.getCurrentStore().getExecutor() != null) {
            RpaManager.getCurrentStore().getExecutor().start();
        }
    }
    @Override
    public void pause() {
        if (isReady() && RpaManager.getCurrentStore().getExecutor() != null) {
            RpaManager.getCurrentStore().getExecutor().pause();
        }
    }
    @Override
    public void stop() {
        if (isReady() && RpaManager.getCurrentStore().getExecutor() != null) {
            RpaManager.getCurrentStore().getExecutor().stop();
        }
    }

    /**
     * Success and failure both go through onError, with the code telling them apart. A null
     * listener still gets the vibration on code 0.
     */
    public void notifyResult(PlaybackController.PlaybackListener listener, int code, String message, List<ShortcutLog.AutomationInfo> infos) {
        if (listener != null) listener.onError(code, message, infos);
        if (code == 0) {
            vibrateFeedback();
        }
    }

    public void runNodeAction(Shortcut shortcut, PlaybackController.PlaybackListener listener) {
        try {
            // If the action named by the shortcut is not available, code 1 is reported and nothing
            // is launched.
            if (ActionChecker.isActionAvailable(service, shortcut.getActionName())) {
                String packages = shortcut.getNodeText();
                if (!TextUtils.isEmpty(packages)) {
                    // The node text is read as comma-separated package names. For example, "a,b"
                    // gives ["a","b"], and 800 ms later launchApps calls launch("a", ["a","b"]).
                    final String[] apps = packages.split(",");
                    mHandler.postDelayed(() -> launchApps(apps, listener), 800);
                } else {
                    // With no package text, the only effect is a code-0 report after 500 ms.
                    mHandler.postDelayed(() -> runAfterDelay(listener), 500);
                }
            } else {
                notifyResult(listener, 1,"",null);
            }
        } catch (Exception e) {
            notifyResult(listener, 1,e.getMessage(),null);
        }
    }

    public void vibrateFeedback() {
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    public void runServiceToggle(Shortcut shortcut, PlaybackController.PlaybackListener listener) {
        try {
            // Type 12 turns the flashlight on and type 13 turns it off. The result from setEnabled
            // is reported 500 ms later as code 0 or 1.
            boolean on = shortcut.getType() == 12;
            boolean result = FlashlightUtils.setEnabled(service, on);
            mHandler.postDelayed(() ->finishToggle(result, listener), 500);
        } catch (Exception e) {
            notifyResult(listener, 1,e.getMessage(),null);
        }
    }

    private void finishToggle(boolean result, PlaybackController.PlaybackListener listener) {
        if (result) {
            notifyResult(listener, 0,"",null);
        } else {
            notifyResult(listener, 1,"",null);
        }
    }

    /**
     * The first name is the launch target and the whole array is passed along with it. Code 0 is
     * reported right after launch returns, whatever it did.
     */
    private void launchApps(String[] apps, PlaybackController.PlaybackListener listener) {
        new AppLauncher(service).launch(apps[0], apps);
        notifyResult(listener, 0,"",null);
    }

    private void runAfterDelay(PlaybackController.PlaybackListener listener) {
        notifyResult(listener, 0,"",null);
    }


}
