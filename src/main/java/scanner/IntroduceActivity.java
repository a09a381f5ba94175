/*
 * Shows the first-run introduction: a contract panel with clickable agreement links, shown until
 * the user agrees, over a looping intro video played from an asset. onResume defers contract
 * loading and video start until the main thread is idle. The video view is inflated from a stub
 * once, and each MediaPlayer lives only while its surface exists, saving and restoring the
 * playback position when the surface is lost. Agreeing stores the choice and starts the SDKs.
 * Skip, agree and video errors all route through navigateNext, which does nothing until the user
 * has agreed.
 */
package scanner;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.alibaba.android.arouter.facade.annotation.Route;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;

import app.util.AgreementSpan;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import router.Router;

import pcg.talkbackplus.TalkbackplusApplication;

import app.analytics.TrackerManager;

import tap.BaseSensorDetector;

@Route(path="/introduce/first")
public class IntroduceActivity
extends AppCompatActivity {
    public View contractView;
    /**
     * Mirrors the stored policy-agreement flag; navigateNext will not leave the screen while it is
     * false, and onResume loads the contract only while it is false.
     */
    public boolean agreed;
    public TextView agreementText;
    public Button agreeButton;
    public Button refuseButton;
    public View videoContainer;
    public ViewStub videoStub;
    public ImageView coverImage;
    public SurfaceView videoView;
    public TextView skipButton;
    public MediaPlayer player;
    /**
     * Set in onPrepared and cleared on surface loss; onResume also clears it before scheduling
     * startVideoFlow.
     */
    public boolean videoPrepared;
    /**
     * Playback position in milliseconds, saved on pause or surface loss and passed to seekTo once
     * a new player is prepared; starts at 0.
     */
    public int savedPosition;
    public Handler mainHandler;
    public final String videoUrl = "https://cdn.example/video/introduce_video.mp4";
    /**
     * Set by the error listener; it stops the completion listener from looping and makes the agree
     * click log did_not_play.
     */
    public boolean videoFailed;
    /**
     * Counts completed loops of the video; it is reported with the skip event.
     */
    public long playedTimes = 0L;
    /**
     * Wall-clock milliseconds stamped by playVideo; the skip time is measured from it.
     */
    public long startTime = 0L;
    /**
     * Kept as one instance so that removeCallbacks in onDestroy can cancel the delayed post from
     * scheduleCoverHide.
     */
    public Runnable showSkipTask = this::showSkipButton;

    private void showSkipButton() {
        // skipButton exists only after the video stub is inflated; the visibility check stops
        // repeated posts from restarting the one-second fade-in.
        if (this.skipButton != null && this.skipButton.getVisibility() != View.VISIBLE) {
            this.skipButton.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(this.skipButton, "alpha", 0.0f, 1.0f).setDuration(1000L).start();
        }
    }

    public static void stopTalkbackService() {
        TalkbackplusApplication.getMainComponentApi().stop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stamps intro_time with the current time on every creation, including recreation.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("intro_time", Calendar.getInstance().getTimeInMillis());
        edit.apply();
        this.setContentView(LayoutRes2.activityIntroduce);
        // Users who agreed earlier get no contract, and a skip or a video error can route them
        // onward at once.
        this.agreed = this.isIntroduced();
        this.contractView = this.findViewById(ResourceIds.contractLayout);
        this.agreementText = (TextView)this.findViewById(ResourceIds.contractText);
        this.agreeButton = (Button)this.findViewById(ResourceIds.agreeButton);
        this.refuseButton = (Button)this.findViewById(ResourceIds.refuseButton);
        this.videoStub = (ViewStub)this.findViewById(ResourceIds.videoStub);
        this.coverImage = (ImageView)this.findViewById(ResourceIds.coverImage);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.agreeButton.setOnClickListener(this::onAgreeClick);
        this.refuseButton.setOnClickListener(this::onRefuseClick);
        Window window = this.getWindow();
        // translucent status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    private void onAgreeClick(View view) {
        this.setAgreed(true);
        TalkbackplusApplication.getInstance().initSdks();
        // Stops the main component half a second later, and only when its API object exists.
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            this.mainHandler.postDelayed(IntroduceActivity::stopTalkbackService, 500L);
        }
        // Both branches navigate; the failed-video branch logs did_not_play first.
        if (this.videoFailed) {
            HashMap<String, Object> args = new HashMap<String, Object>();
            TrackerManager.trackUiEvent("ScanTracker", "1001", "open_video", "click", "did_not_play", args);
            this.navigateNext();
        } else {
            this.navigateNext();
        }
    }

    private void onRefuseClick(View view) {
        // Closes the screen and leaves the stored agreement flag untouched.
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player if the surface callback has not already done so; nulling it makes
        // the callbacks that check for null do nothing.
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        if (this.mainHandler != null) {
            // Cancels a pending skip-button fade-in so it does not run after destruction.
            this.mainHandler.removeCallbacks(this.showSkipTask);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses 200 ms after onPause; pauseVideo checks the player again because by then the
        // surface may be gone and the player released.
        new Handler(Looper.getMainLooper()).postDelayed(this::pauseVideo, 200L);
    }

    private void pauseVideo() {
        try {
            if (this.player != null && this.player.isPlaying()) {
                // The position is read before pausing so that a later player's onPrepared can seek
                // back to it.
                this.savedPosition = this.player.getCurrentPosition();
                this.player.pause();
            }
        }
        catch (Exception e) {
        }
    }

    private void playVideoDeferred() {
        this.playVideo();
    }

    private void onSkipClick(View v) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor edit = pref.edit();
        HashMap<String, Object> args = new HashMap<String, Object>();
        // Whole seconds since startTime, truncated by integer division: 12,800 ms elapsed gives
        // 12.
        long skipTime = (Calendar.getInstance().getTimeInMillis() - this.startTime) / 1000L;
        args.put("skip_time", skipTime);
        args.put("played_times", this.playedTimes);
        TrackerManager.trackUiEvent("ScanTracker", "1001", "open_video", "click", "skip", args);
        edit.putString("page_source", "open_video");
        edit.apply();
        // Before agreement navigateNext returns at once, so a skip only logs the event and stores
        // page_source.
        this.navigateNext();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each resume; startVideoFlow, run from the idle handler, then chooses how to
        // start playback.
        this.videoPrepared = false;
        // defer contract and video setup until the main thread is idle
        Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler(){

            @Override
            public boolean queueIdle() {
                // loadContract also returns early when the contract is already visible, so
                // repeated resumes do not reload it.
                if (!IntroduceActivity.this.agreed) {
                    IntroduceActivity.this.loadContract();
                }
                IntroduceActivity.this.startVideoFlow();
                // Returning false removes this idle handler, so it runs once per resume.
                return false;
            }
        });
    }

    public final void playVideo() {
        try {
            // Guards the four-second delayed call from startVideoFlow, which may fire after the
            // activity is destroyed.
            if (this.isDestroyed()) {
                return;
            }
            // Restamped on every call, so skip_time counts from the latest playVideo.
            this.startTime = Calendar.getInstance().getTimeInMillis();
            if (this.player == null) {
                // With no player, this only inflates the stub the first time; the player itself is
                // built in surfaceCreated.
                this.initVideoPlayer();
            } else if (!this.player.isPlaying()) {
                this.player.start();
            }
            // The cover is hidden on every path that reaches here without an exception.
            this.coverImage.setVisibility(View.GONE);
        }
        catch (Exception e) {
        }
    }

    public final void scheduleCoverHide() {
        // Posts showSkipTask so the skip button fades in two seconds after the video flow starts;
        // showSkipButton ignores repeat posts once the button is visible.
        this.mainHandler.postDelayed(this.showSkipTask, 2000L);
    }

    public final boolean isIntroduced() {
        return LocalConfigManager.isPolicyAgreed();
    }

    public final boolean hasFingerprint() {
        // The platform check comes first, so FingerprintManager is queried only where DeviceUtils
        // reports it available.
        if (!DeviceUtils.isFingerprintApiAvailable()) {
            return false;
        }
        // The service lookup may return null; the result is true only when fingerprint hardware is
        // detected, whether or not any fingerprint is enrolled.
        FingerprintManager fingerprintManager = (FingerprintManager)this.getSystemService("fingerprint");
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public final boolean hasTrainedGuide() {
        return BaseSensorDetector.isAvailable(this);
    }

    public void navigateNext() {
        // Before agreement no route is taken and the activity stays open, whoever called this.
        if (!this.agreed) {
            return;
        }
        // introduce_finish is set before routing, so it holds whichever screen comes next.
        this.markIntroFinished();
        // Routing order: fingerprint setup if the hardware exists; otherwise the tap guide if the
        // sensor detector is available and need_train is set; otherwise the main tab's home
        // destination.
        if (this.hasFingerprint()) {
            // need_fingerprint_setting records which branch ran: true here, false below.
            LocalConfigManager.putBoolean2("need_fingerprint_setting", true);
            Router.getInstance().build("/setting/fingerprint").withBoolean("introduce", true).navigation(this);
        } else {
            LocalConfigManager.putBoolean2("need_fingerprint_setting", false);
            if (this.hasTrainedGuide() && LocalConfigManager.getBoolean2("need_train", false)) {
                Router.getInstance().build("/setting/tapGuide").withBoolean("introduce", true).navigation(this);
            } else {
                // On the main-tab path need_train is cleared, so later reads of it return false.
                LocalConfigManager.putBoolean2("need_train", false);
                Router.getInstance().build("/main/tab").withInt("destination", ResourceIds.mainHomeDestination).navigation(this);
            }
        }
        // Finishes after every route, so going back does not return to the intro.
        this.finish();
    }

    public final void startVideoFlow() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Three cases: a prepared player plays at once; with no player the view is inflated so the
        // surface callback can build one; an existing but unprepared player gets another playVideo
        // after four seconds.
        if (this.videoPrepared) {
            this.playVideo();
        } else if (this.player == null) {
            this.initVideoPlayer();
        } else {
            handler.postDelayed(this::playVideoDeferred, 4000L);
        }
        // The skip timer is posted on every path, even when no video ever plays.
        this.scheduleCoverHide();
    }

    public final void initVideoPlayer() {
        // Inflation happens once and later calls do nothing; a new player comes from
        // surfaceCreated whenever the surface is recreated.
        if (this.videoContainer == null) {
            this.videoContainer = this.videoStub.inflate();
            this.skipButton = (TextView)this.videoContainer.findViewById(ResourceIds.skipText);
            this.skipButton.setOnClickListener(this::onSkipClick);
            this.videoView = (SurfaceView)this.videoContainer.findViewById(ResourceIds.videoSurface);
            // The player's life follows the surface: it is created in surfaceCreated and released
            // in surfaceDestroyed.
            this.videoView.getHolder().addCallback(new SurfaceHolder.Callback(){

                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    // A fresh player for each surface, bound to this holder so it can render.
                    IntroduceActivity.this.player = new MediaPlayer();
                    IntroduceActivity.this.player.setDisplay(holder);
                    IntroduceActivity.this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // The field may already be null if the surface was destroyed or the
                            // activity torn down during preparation.
                            if (IntroduceActivity.this.player == null) {
                                return;
                            }
                            IntroduceActivity.this.videoPrepared = true;
                            // scale the surface so the video fills it without distortion
                            float videoRatio = (float)mp.getVideoWidth() / (float)mp.getVideoHeight();
                            int width = IntroduceActivity.this.videoView.getWidth();
                            int height = IntroduceActivity.this.videoView.getHeight();
                            float viewRatio = (float)width / (float)height;
                            // Example: a 1920x1080 video (ratio 1.78) in a 1080x1920 view (0.5625)
                            // takes this branch with scaleX 1.78*1920/1080 ≈ 3.16, which restores
                            // the video's shape at full height and overflows sideways; a 1080x1920
                            // video in a 1080x1080 view takes the else branch with scaleY
                            // 1080/0.5625/1080 ≈ 1.78.
                            if (videoRatio > viewRatio) {
                                float ratio = videoRatio * (float)height / (float)width;
                                IntroduceActivity.this.videoView.setScaleX(ratio);
                            } else {
                                float ratio = (float)width / videoRatio / (float)height;
                                IntroduceActivity.this.videoView.setScaleY(ratio);
                            }
                            IntroduceActivity.this.player.start();
                            // Starting then seeking resumes a recreated player where the old one
                            // stopped; on the first run the seek goes to 0.
                            IntroduceActivity.this.player.seekTo(IntroduceActivity.this.savedPosition);
                        }
                    });
                    IntroduceActivity.this.player.setOnErrorListener(new MediaPlayer.OnErrorListener(){

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Always recorded, so a later agree click logs did_not_play before
                            // navigating.
                            IntroduceActivity.this.videoFailed = true;
                            // An error moves on at once only after agreement; before that the user
                            // stays on the contract.
                            if (IntroduceActivity.this.agreed) {
                                HashMap<String, Object> args = new HashMap<String, Object>();
                                TrackerManager.trackUiEvent("ScanTracker", "1001", "open_video", "click", "did_not_play", args);
                                IntroduceActivity.this.navigateNext();
                            }
                            // Returning false makes MediaPlayer also call the completion listener,
                            // where the videoFailed check stops the loop.
                            return false;
                        }
                    });
                    IntroduceActivity.this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (IntroduceActivity.this.videoFailed) {
                                return;
                            }
                            // Loops by hand: each completion increments the counter, and start
                            // after completion replays from the beginning.
                            ++IntroduceActivity.this.playedTimes;
                            if (IntroduceActivity.this.player != null) {
                                IntroduceActivity.this.player.start();
                            }
                        }
                    });
                    try {
                        // Plays the bundled asset through its file-descriptor range; any failure
                        // is swallowed and leaves the player unprepared.
                        AssetFileDescriptor afd = IntroduceActivity.this.getAssets().openFd("introduce_video_new.mp4");
                        IntroduceActivity.this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        IntroduceActivity.this.player.prepareAsync();
                    }
                    catch (Exception e) {
                    }
                }

                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                    if (IntroduceActivity.this.player != null) {
                        // The position is read only from a prepared player; otherwise the last
                        // saved value is kept.
                        if (IntroduceActivity.this.videoPrepared) {
                            IntroduceActivity.this.savedPosition = IntroduceActivity.this.player.getCurrentPosition();
                        }
                        IntroduceActivity.this.player.release();
                        IntroduceActivity.this.player = null;
                        // With this cleared, the next startVideoFlow treats the video as not
                        // ready.
                        IntroduceActivity.this.videoPrepared = false;
                    }
                }
            });
        }
    }

    public final void setAgreed(boolean status) {
        // Updates the field and the stored flag together, so isIntroduced returns the same value
        // on a later launch.
        this.agreed = status;
        LocalConfigManager.setPolicyAgreed(status);
    }

    public final void markIntroFinished() {
        LocalConfigManager.putBoolean2("introduce_finish", true);
    }

    public final void loadContract() {
        // Already showing, so there is nothing to reload.
        if (this.contractView != null && this.contractView.getVisibility() == View.VISIBLE) {
            return;
        }
        try (InputStream inputStream = this.getAssets().open("user_contract.html");){
            try (InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");){
                // Reads the UTF-8 asset in 1024-char chunks; read returns -1 at end of stream,
                // which ends the loop.
                char[] buffer = new char[1024];
                StringBuilder stringBuilder = new StringBuilder();
                while (true) {
                    int len;
                    if ((len = reader.read(buffer, 0, buffer.length)) >= 0) {
                        stringBuilder.append(buffer, 0, len);
                        continue;
                    }
                    // The HTML is parsed and then flattened to plain text by toString, so only the
                    // spans added below are clickable.
                    Spanned spanned = Html.fromHtml(stringBuilder.toString(), 0);
                    // Set before setText so the TextView stores its text as a Spannable, which the
                    // cast below depends on, and so link spans respond to taps.
                    this.agreementText.setMovementMethod(LinkMovementMethod.getInstance());
                    this.agreementText.setText(spanned.toString().trim());
                    Spannable spannable = (Spannable)this.agreementText.getText();
                    String str = this.agreementText.getText().toString();
                    // Each marker is searched in the displayed text; each span below covers the
                    // six characters starting at its match.
                    int start = str.indexOf("\u300a\u7528\u6237\u534f\u8bae\u300b");
                    int secondStart = str.indexOf("\u300a\u9690\u79c1\u653f\u7b56\u300b");
                    // If either marker is absent, indexOf returns -1, setSpan throws, the catch
                    // swallows it and the contract view stays hidden.
                    spannable.setSpan(new AgreementSpan(this).setLinkColor(Color.parseColor("#27C393")).setPageKey("agreement_intro").setActivity(this), start, start + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new AgreementSpan(this).setLinkColor(Color.parseColor("#27C393")).setPageKey("privacy_intro").setActivity(this), secondStart, secondStart + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // Shown only after both links are attached.
                    this.contractView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        catch (Exception e) {
        }
    }
}
