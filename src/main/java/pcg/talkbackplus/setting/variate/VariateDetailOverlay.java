/*
 * Shows one stored variable in a full-screen overlay and lets the user switch to an in-place
 * editor and save changes. onCreate reads the service type, service id, editable flag and a
 * parcelable variate from the launching intent. It then builds a read-only details panel and a
 * type-specific editor, and calls updateView, which redraws the shared header row from whichever
 * panel mInEdit selects. Tapping the edit control sets mInEdit and redraws with the editor. Saving
 * goes through onSaveEdit, which waits for the editor's permission future, writes the store on the
 * main thread, and redraws in read-only mode.
 */
package pcg.talkbackplus.setting.variate;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.lifecycle.ViewModelProvider;

import app.inputs.DateVariateEditor;
import app.inputs.FileVariateEditor;
import app.inputs.TextVariateEditor;
import app.inputs.SplitStringField;
import app.inputs.TimeVariateField;
import app.inputs.VariateDetailsPanel;
import app.inputs.VariateEditorBase;
import app.model.BaseVariate;
import app.model.DateVariate;
import app.model.FileVariate;
import app.model.NumberVariate;
import app.model.StringVariate;
import app.model.TimeVariate;
import app.service.VariableStoreManager;

import chat.WindowCutoutHelper;

import com.google.android.accessibility.talkback.databinding.OverlayVariateDetailBinding;
import com.velsatro.db.model.ServiceVariate;
import com.velsatro.rpa.variate.Variate;
import com.velsatro.widget.ToastUtils;

import app.form3.FormField;
import app.form3.FormListener;
import app.form3.MediaItem;

import java.util.List;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.overlay.ImagePreviewOverlay;
import com.velsatro.base.overlay.LifecycleOverlay;

import exception.DbException;

public class VariateDetailOverlay extends LifecycleOverlay {
    public static final String TAG = "VariateDetailOverlay";

    /**
     * Store access used to write the edited variable; created in onCreate.
     */
    private VariableStoreManager mVariateService;

    /**
     * Variable currently shown; replaced by the edited one after each successful save, and used to
     * redraw when an edit is cancelled or the editor reports a dismissal.
     */
    private BaseVariate mCurVariate;
    /**
     * Variables of the same service, reloaded on each rename of a scope-2 variable to check that
     * the new name and type pair is not already taken.
     */
    private List<BaseVariate> mCustomShortcutVariateList;
    private VariateManageViewModel mVariateManageViewModel;
    private VariateDetailsPanel mVariateDetailAdapter;
    /**
     * Type-specific editor, or null when createEditAdapter finds no match for the variable's
     * class.
     */
    private VariateEditorBase mVariateEditAdapter;
    /**
     * From the "editable" extra; together with the variable's scope it decides whether the edit
     * control is shown.
     */
    private boolean mEditable;
    /**
     * Selects which panel updateView draws: the editor when true, the read-only details when
     * false.
     */
    private boolean mInEdit;

    private int mServiceType;
    private String mServiceId;

    /**
     * Name before the current edit, used as the lookup key by saveVariate and updateStore. After a
     * save it is moved to the new name, so a second rename in the same session still finds the
     * record.
     */
    private String mOldName;

    OverlayVariateDetailBinding mOverlayVariateDetailBinding;

    public VariateDetailOverlay(Context base) {
        super(base);
    }

    /**
     * The first instanceof check that matches the runtime class wins, so the order of the checks
     * decides which editor a subclass gets. A null result makes edit mode show a type-error toast
     * instead of opening.
     */
    private VariateEditorBase createEditAdapter(BaseVariate variate) {
        if (variate instanceof FileVariate) {
            return new FileVariateEditor(getContext());
        }

        if (variate instanceof StringVariate) {
            return new SplitStringField(getContext());
        }

        if (variate instanceof NumberVariate) {
            return new TextVariateEditor(getContext());
        }

        if (variate instanceof DateVariate) {
            return new DateVariateEditor(getContext());
        }

        if (variate instanceof TimeVariate) {
            return new TimeVariateField(getContext());
        }

        return null;
    }

    private void onSaveEdit() {
        if (mVariateEditAdapter == null) {
            return;
        }

        // Invalid input stops here and leaves the overlay in edit mode so the user can correct it.
        if (!mVariateEditAdapter.isValid()) {
            return;
        }

        // Runs only after the permission future completes and is posted to the main thread,
        // because it touches views and shows toasts.
        Runnable save = () -> {
            try {
                BaseVariate edit = mVariateEditAdapter.getVariate();

                if (edit == null) {
                    return;
                }

                // Only scope-2 variables go through the view model and the duplicate check; every
                // scope is written to the store below.
                if (edit.getScope() == 2) {
                    // An unchanged name skips the check, so saving a variable under its own name
                    // does not collide with itself.
                    if (!edit.getName().equals(mOldName)) {
                        // Long.parseLong throws for a null or non-numeric id; that falls into the
                        // generic catch and shows the save-failed toast.
                        mCustomShortcutVariateList = mVariateManageViewModel.getServiceVariates(Long.parseLong(mServiceId));
                        if (mCustomShortcutVariateList != null) {
                            for (BaseVariate variate : mCustomShortcutVariateList) {
                                // A clash needs both the same name and the same type, so a number
                                // and a string may share a name.
                                if (variate.getName().equals(edit.getName()) && variate.getType() == edit.getType()) {
                                    ToastUtils.showText(getContext(), "变量已存在");
                                    return;
                                }
                            }
                        }
                    }

                    mVariateManageViewModel.saveVariate(mOldName, edit);
                }

                ServiceVariate var = edit.toStore();
                // The store update is keyed by type and the old name, so the rename and the new
                // value go in one write.
                mVariateService.updateStore(edit.getType(), mOldName, var);
                mOldName = edit.getName();
                mInEdit = false;
                mCurVariate = edit;
                updateView(mCurVariate);
            } catch (DbException e) {
                ToastUtils.showText(getContext(), "变量已存在");
            } catch (Exception e) {
                ToastUtils.showText(getContext(), "保存失败");
            }
        };

        // A failed permission future shows the save-failed toast and leaves the editor open.
        mVariateEditAdapter.checkPermission()
                .thenAccept(r -> runInMainThread(save))
                .exceptionally(t -> {
                    runInMainThread(() -> ToastUtils.showText(getContext(), "保存失败"));
                    return null;
                });
    }

    private void showImagePreview(MediaItem mediaItem) {

        // Only media items of type 1 open a preview; other types are ignored.
        if (mediaItem.getType() == 1) {
            ImagePreviewOverlay overlay = new ImagePreviewOverlay(getContext());
            overlay.showImage(mediaItem.getFile());
        }
    }

    private void startOverlay(Intent intent) {
        // When the assistant service reports STATE_RUNNING, the intent goes through the
        // application's sendIntent; otherwise ComponentManager starts the overlay itself.
        if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getInstance().sendIntent(intent, null);
        } else {
            ComponentManager.startOverlayIntent(getContext(), intent);
        }
    }

    /**
     * Rebuilds the header row from scratch on every call and rebinds the click handlers for the
     * current mode; null input leaves the screen untouched.
     */
    private void updateView(BaseVariate variate) {
        if (variate == null) {
            return;
        }

        // File variables load their cached files and then their current files before either panel
        // builds views from them.
        if (variate instanceof FileVariate) {
            ((FileVariate) variate).loadCachedFiles(getContext());
            ((FileVariate) variate).loadFiles(getContext());
        }

        if (mInEdit) {
            if (mVariateEditAdapter == null) {
                ToastUtils.showText(getContext(), "变量类型有误");
                return;
            }

            // Edit mode hides the name footer and the edit control, and shows the group that holds
            // the save and cancel controls.
            mOverlayVariateDetailBinding.footerText.setVisibility(View.GONE);
            mOverlayVariateDetailBinding.subtitleText.setVisibility(View.GONE);
            mOverlayVariateDetailBinding.contentGroup.setVisibility(View.VISIBLE);

            List<View> views = mVariateEditAdapter.createViews(variate);
            mOverlayVariateDetailBinding.headerRow.removeAllViews();
            if (views != null) {
                for (View v : views) {
                    mOverlayVariateDetailBinding.headerRow.addView(v);
                }
            }

            // Clearing the icon handler keeps the close action from firing while editing.
            mOverlayVariateDetailBinding.iconFrame.setOnClickListener(null);

            // Cancel releases the editor's picker, leaves edit mode and redraws the last saved
            // mCurVariate.
            mOverlayVariateDetailBinding.titleText.setOnClickListener(view -> {
                mVariateEditAdapter.releasePicker();
                mInEdit = false;
                updateView(mCurVariate);
            });
            // The picker is released right after onSaveEdit is called, whether or not the save
            // then succeeds.
            mOverlayVariateDetailBinding.bodyText.setOnClickListener(view -> {
                onSaveEdit();
                mVariateEditAdapter.releasePicker();
            });
        } else {
            // The edit control appears only in editable overlays and for variables whose scope is
            // not 4.
            if (variate.getScope() != 4 && mEditable) {
                mOverlayVariateDetailBinding.subtitleText.setVisibility(View.VISIBLE);
            } else {
                mOverlayVariateDetailBinding.subtitleText.setVisibility(View.GONE);
            }

            mOverlayVariateDetailBinding.footerText.setVisibility(View.VISIBLE);
            mOverlayVariateDetailBinding.contentGroup.setVisibility(View.GONE);

            mOverlayVariateDetailBinding.footerText.setText(variate.getName());
            List<View> views = mVariateDetailAdapter.createDetailViews(variate);
            mOverlayVariateDetailBinding.headerRow.removeAllViews();
            if (views != null) {
                for (View v : views) {
                    mOverlayVariateDetailBinding.headerRow.addView(v);
                }
            }

            // Entering edit mode loads this variable into the editor, binds its picker and redraws
            // with the variate the editor returns.
            mOverlayVariateDetailBinding.subtitleText.setOnClickListener(view -> {
                mInEdit = true;
                mVariateEditAdapter.setVariate(variate);
                mVariateEditAdapter.bindPicker();
                updateView(mVariateEditAdapter.getVariate());
            });

            mOverlayVariateDetailBinding.iconFrame.setOnClickListener(view -> finish());
        }
    }

    /**
     * Covers the full height and screen width from the top-left corner. It removes
     * FLAG_NOT_FOCUSABLE so the window can take focus and keyboard input, pans rather than resizes
     * when the keyboard opens, and dims what lies behind to half. On Android P and later it also
     * extends into short-edge display cutouts.
     */
    private void updateWindowLayoutParams() {
        WindowManager.LayoutParams lp = getWindowLayoutParams();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        lp.width = getScreenWidth();
        lp.x = 0;
        lp.y = 0;
        lp.flags = (lp.flags & ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS))
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowCutoutHelper.setCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
    }

    /**
     * Order matters: the intent extras must be read before createFromVariate, which takes the
     * service type and id, and mCurVariate must exist before the editor is chosen.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mOverlayVariateDetailBinding = OverlayVariateDetailBinding.inflate(getLayoutInflater());
        setContentView(mOverlayVariateDetailBinding.getRoot());

        mVariateManageViewModel = new ViewModelProvider(this).get(VariateManageViewModel.class);

        updateWindowLayoutParams();

        mVariateService = new VariableStoreManager(getContext());

        if (getIntent() != null) {
            mServiceType = getIntent().getIntExtra("service_type", 0);
            mServiceId = getIntent().getStringExtra("service_id");
            mEditable = getIntent().getBooleanExtra("editable", false);
        }

        mVariateDetailAdapter = new VariateDetailsPanel(getContext());
        mVariateDetailAdapter.withCallback(new FormListener() {
            @Override
            public void onImageSelected(MediaItem mediaItem, FormField<String> field) {
                showImagePreview(mediaItem);
            }

            @Override
            public void onResult2(int field) {
                // When bit 0x8000 of the result is set, every overlay is closed; otherwise only
                // this one closes.
                if ((field & 0x8000) > 0) {
                    ComponentManager.finishAllOverlays();
                } else {
                    VariateDetailOverlay.this.finish();
                }
            }
        });

        if (getIntent() != null) {
            Variate variate = getIntent().getParcelableExtra("variate");
            mCurVariate = BaseVariate.createFromVariate(mServiceType, mServiceId, variate);
        }

        // A missing or unconvertible variate closes the overlay right away, after a toast.
        if (mCurVariate == null) {
            ToastUtils.showText(getContext(), "变量不存在");
            finish();
            return;
        }

        mOldName = mCurVariate.getName();

        // createEditAdapter can return null for an unsupported type, in which case no callback is
        // attached.
        mVariateEditAdapter = createEditAdapter(mCurVariate);
        if (mVariateEditAdapter != null) mVariateEditAdapter.withCallback(new FormListener() {

            // The window is hidden while a field has focus and shown again when the editor reports
            // an index change.
            @Override
            public void onIndexChanged(int page, FormField<String> st) {
                VariateDetailOverlay.this.showWindow();
            }

            @Override
            public void onFieldFocused(FormField<String> field) {
                VariateDetailOverlay.this.hideWindow();
            }

            @Override
            public void onImageSelected(MediaItem mediaItem, FormField<String> field) {
                showImagePreview(mediaItem);
            }

            @Override
            public void onResult2(int field) {
                if ((field & 0x8000) > 0) {
                    ComponentManager.finishAllOverlays();
                } else {
                    VariateDetailOverlay.this.finish();
                }
            }

            // A dismissal redraws from mCurVariate in whichever mode mInEdit currently selects.
            @Override
            public void onDismissed() {
                updateView(mCurVariate);
            }
        });

        updateView(mCurVariate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the picker that was bound when edit mode was entered.
        if (mVariateEditAdapter != null) {
            mVariateEditAdapter.releasePicker();
        }
    }
}
