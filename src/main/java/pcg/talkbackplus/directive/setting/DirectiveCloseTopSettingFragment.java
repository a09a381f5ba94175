/*
 * A settings screen with one stored on/off switch, a demo video that plays in a rounded
 * TextureView preview, and an optional link that opens a web demo page. onCreateView calls
 * loadSwitchItem, which reads the stored value and passes a fresh model to bindItem; bindItem
 * wires the switch, the link, the preview size and the video surface. Turning the switch on goes
 * through toggleItem and ensurePermission, and may show a record-audio permission dialog first.
 * The updating flag and the player/surface pair are shared between these callbacks.
 */
package pcg.talkbackplus.directive.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.resources.ColorRes;
import app.resources.StyleRes;

import com.google.android.accessibility.talkback.databinding.FragmentDirectiveCloseTopSettingBinding;
import com.google.android.accessibility.utils.databinding.RecycleItemSettingNoImageBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.RoundedOutlineProvider;

import app.util.PermissionUtils;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.directive.DirectiveListener;

import app.service.WebUrlConfig;

public class DirectiveCloseTopSettingFragment extends Fragment {

    /**
     * Storage key that loadSwitchItem reads, persistChecked writes and toggleItem forwards to
     * onSettingChanged through the model.
     */
    private static final String KEY_TOP_DIRECTIVE_VOICE = "preference_close_top_open_directive_voice";

    public Activity activity;

    public final String tag = "DirectiveCloseTopSettingFragment";

    public FragmentDirectiveCloseTopSettingBinding binding;
    public ActivityResultLauncher<String> permissionLauncher;
    /**
     * Wall-clock milliseconds of the last permission launch, set just before launching so
     * onPermissionResult can measure how fast the answer came back.
     */
    public long lastPermissionRequest;

    public MediaPlayer mediaPlayer;

    /**
     * Surface owned by the current player, kept so it can be released when replaced or when the
     * texture is destroyed; separate from the short-lived surface used to paint the background.
     */
    private Surface playerSurface;

    public WebUrlConfig prefsHelper;
    /**
     * True while a switch change is being applied, including the whole time the permission dialog
     * is open; only persistChecked clears it.
     */
    public boolean updating;

    /**
     * A granted result needs no work because the accept path has already stored the switch as on.
     * A slower denial, for example 3000 ms after the launch, changes nothing, so the stored value
     * stays on.
     */
    private void onPermissionResult(Boolean permissionGranted) {
        if (permissionGranted) {
            return;
        }

        // Denied almost immediately after the request: send the user to the system settings
        if (System.currentTimeMillis() - lastPermissionRequest < 500L) {
            PermissionUtils.openAppSettings(activity);
        }
    }

    /**
     * The timestamp is taken before launching so the 500 ms window starts at the request; onStop
     * then makes toggleItem store the switch as on without waiting for the result.
     */
    private void onPermissionDialogAccept(DirectiveListener directiveListener, View v) {
        lastPermissionRequest = System.currentTimeMillis();
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
        ((DialogOverlay) v).dismissWithAnimation();
        if (directiveListener != null) {
            directiveListener.onStop();
        }
    }

    /**
     * The cancel path reports onStart, which toggleItem's listener maps to storing the switch as
     * off.
     */
    public static void onPermissionDialogCancel(DirectiveListener directiveListener, View v) {
        ((DialogOverlay) v).dismissWithAnimation();
        if (directiveListener != null) {
            directiveListener.onStart();
        }
    }

    /**
     * The secondary button requests the permission and the primary button cancels; both handlers
     * accept a null listener.
     */
    public void showPermissionDialog(DirectiveListener directiveListener) {
        DialogOverlay dialog = new DialogOverlay(activity);
        dialog.setMessageText("权限提示");
        dialog.setContentText("语音输入需要麦克风/录音权限，是否去开启？");
        dialog.setSecondaryListener(v -> onPermissionDialogAccept(directiveListener, v));
        dialog.setPrimaryListener(v -> onPermissionDialogCancel(directiveListener, v));
        dialog.show();
    }

    private void onSwitchToggled(QuickAdapter.ListItemModel model, CompoundButton button, boolean checked) {
        toggleItem(model, checked);
    }

    public final void onItemTapped(QuickAdapter.ListItemModel model) {
    }

    private void onItemClicked(QuickAdapter.ListItemModel model, View v) {
        onItemTapped(model);
    }

    private void openDemoUrl(String webUrl, View v) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", webUrl);
        intent.putExtra("title", "使用演示");
        activity.startActivity(intent);
    }

    /**
     * Sets the height to 20/24 of the current width using integer division, e.g. width 1080 gives
     * 1080 / 24 = 45, times 20 = 900; width 100 gives 4 * 20 = 80. It needs a laid-out view, which
     * is why bindItem posts it.
     */
    public static void applyAspectRatio(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int newWidth = view.getWidth();
        int newHeight = newWidth / 24 * 20;
        params.width = newWidth;
        params.height = newHeight;
        view.setLayoutParams(params);
    }

    /**
     * Replays the demo only when a player exists and is not already playing; anything thrown on
     * the way is dropped.
     */
    private void onPreviewClicked(View v) {
        try {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                playDemo();
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must be an Activity or this cast throws.
        activity = (Activity) context;
        prefsHelper = new WebUrlConfig(context.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because the Activity Result API requires registration before the
        // fragment is started.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentDirectiveCloseTopSettingBinding.inflate(inflater, container, false);
        // binding has to be assigned first because bindItem writes into it.
        loadSwitchItem();
        return binding.getRoot();
    }

    /**
     * With the permission already held, onStop runs synchronously, so toggleItem stores the switch
     * as on before it reloads.
     */
    public final void ensurePermission(DirectiveListener directiveListener) {
        if (!PermissionUtils.hasRecordAudioPermission(activity)) {
            showPermissionDialog(directiveListener);
        } else {
            if (directiveListener != null) {
                directiveListener.onStop();
            }
        }
    }

    /**
     * Trace for switching on without permission: updating becomes true, the dialog opens, and the
     * reload below rebinds from storage, still off, so the switch flips back. That flip reaches
     * onSwitchToggled with false and is ignored because updating is true. The switch becomes on
     * only when the dialog's accept path calls persistChecked.
     */
    public final void toggleItem(QuickAdapter.ListItemModel model, boolean checked) {
        if (updating) {
            return;
        }
        updating = true;

        if (checked) {
            ensurePermission(new DirectiveListener() {
                @Override
                public void onStart() {
                    // permission dialog declined, close the switch
                    persistChecked(model, false);
                }

                @Override
                public void onStop() {
                    // permission available or requested
                    persistChecked(model, true);
                }
            });
        } else {
            persistChecked(model, false);
        }

        // Rebuilds the row from storage so the switch shows the stored value rather than the
        // tapped one while a dialog is pending.
        loadSwitchItem();

        // The main component is told about the change only when it is present.
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            TalkbackplusApplication.getMainComponentApi().onSettingChanged(model.getKey());
        }

    }

    /**
     * Writes the value under the model's key, rebinds, and releases the re-entry guard set by
     * toggleItem.
     */
    public final void persistChecked(QuickAdapter.ListItemModel model, boolean checked) {
        model.setChecked(checked);
        LocalConfigManager.putBoolean2(model.getKey(), checked);
        loadSwitchItem();
        updating = false;
    }

    /**
     * Every call also reconfigures the demo link, resizes the container and installs a new surface
     * listener on the preview, so each reload repeats that setup.
     */
    public final void bindItem(RecycleItemSettingNoImageBinding settingItem, QuickAdapter.ListItemModel model) {
        settingItem.summaryText.setText(model.getText());
        if (!TextUtils.isEmpty(model.getDesc())) {
            settingItem.titleText.setVisibility(View.VISIBLE);
            settingItem.titleText.setText(model.getDesc());
        } else {
            settingItem.titleText.setVisibility(View.GONE);
        }
        // Type 4 rows show a switch; any other type shows a value text and responds to taps on the
        // whole row.
        if (model.getType() == 4) {
            settingItem.valueText.setVisibility(View.GONE);
            settingItem.divider.setVisibility(View.GONE);
            settingItem.toggle.setVisibility(View.VISIBLE);
            // setChecked runs while the previous change listener is still attached, so a changed
            // value reaches it; the updating guard in toggleItem absorbs that call.
            settingItem.toggle.setChecked(model.isChecked());
            settingItem.toggle.setOnCheckedChangeListener(((buttonView, isChecked) -> onSwitchToggled(model, buttonView, isChecked)));
        } else {
            settingItem.valueText.setVisibility(View.VISIBLE);
            settingItem.divider.setVisibility(View.VISIBLE);
            settingItem.valueText.setText(model.getValue());
            settingItem.getRoot().setOnClickListener(v -> onItemClicked(model, v));
        }
        // An empty or missing URL hides the demo link entirely.
        String webUrl = prefsHelper.getWebUrl("top_close");
        if (TextUtils.isEmpty(webUrl)) {
            binding.title.setVisibility(View.GONE);
        } else {
            binding.title.setVisibility(View.VISIBLE);
            binding.title.setOnClickListener(v -> openDemoUrl(webUrl, v));
        }
        View container = binding.container;
        // Posted so the width is read after layout; before layout getWidth returns 0 and the
        // height would be 0.
        container.post(() -> applyAspectRatio(container));
        TextureView preview = binding.preview;
        preview.setOutlineProvider(new RoundedOutlineProvider(DeviceUtils.dpToPx(activity, 16f)));
        preview.setClipToOutline(true);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
                // Any earlier player is released first so only one player draws to this texture.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                // Fill the surface with the background color before playback starts
                Surface surface = new Surface(surfaceTexture);
                Canvas canvas = surface.lockCanvas(new Rect(0, 0, width, height));
                int color = activity.getColor(ColorRes.color4);
                canvas.drawARGB(255, Color.red(color), Color.green(color), Color.blue(color));
                surface.unlockCanvasAndPost(canvas);
                surface.release();
                if (playerSurface != null) {
                    playerSurface.release();
                }
                // A second surface is made for the player because the painting surface was
                // released just above.
                playerSurface = new Surface(surfaceTexture);
                mediaPlayer.setSurface(playerSurface);
                playDemo();
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // The player and its surface are released here; a new player is created when the
                // surface becomes available again. Returning true lets the framework release it.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (playerSurface != null) {
                    playerSurface.release();
                    playerSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
        preview.setOnClickListener(this::onPreviewClicked);
    }

    /**
     * Each call builds a new model from storage with false as the default, so the row never keeps
     * a stale checked state.
     */
    public final void loadSwitchItem() {
        QuickAdapter.ListItemModel model = new QuickAdapter.ListItemModel(KEY_TOP_DIRECTIVE_VOICE, "开启手机顶部凑近唤起")
                .setType(4).setChecked(LocalConfigManager.getBoolean2(KEY_TOP_DIRECTIVE_VOICE, false));
        bindItem(binding.settingItem, model);
    }

    /**
     * The play icon is hidden while the clip runs and shown again by the completion listener;
     * playback itself starts from the prepared listener.
     */
    public final void playDemo() {
        binding.icon.setVisibility(View.GONE);
        if (mediaPlayer != null) {
            // reset returns the player to its idle state so setDataSource can be called again for
            // a replay.
            mediaPlayer.reset();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    binding.icon.setVisibility(View.VISIBLE);
                }
            });
            // The descriptor is closed by try-with-resources after prepare; if loading fails the
            // player stays unprepared and the icon stays hidden.
            try (AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(StyleRes.style7)) {
                mediaPlayer.setDataSource(fileDescriptor);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
            } catch (Exception e) {
                // ignored
            }
        }
    }

}
