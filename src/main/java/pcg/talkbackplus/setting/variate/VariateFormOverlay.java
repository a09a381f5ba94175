/*
 * Collects a new variable from a type-specific settings form in a full-screen overlay and saves
 * it. onCreate reads the service, scope, create flag and an allowed-type bitmask from the intent,
 * preloads the service's variables when the service type is 7, and picks the lowest allowed type
 * bit. updateForm builds a blank variable and the matching panel. It rebuilds both whenever the
 * type spinner changes, carrying over name, scope and time limit. renderForm redraws the header
 * row from the panel. Once the panel's permission future completes, onSaveForm checks for
 * duplicates, writes the store and closes the overlay.
 */
package pcg.talkbackplus.setting.variate;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;

import androidx.lifecycle.ViewModelProvider;

import app.inputs.DateVariateSettingPanel;
import app.inputs.FileVariateSettingPanel;
import app.inputs.NumberArrayField;
import app.inputs.TextVariateField;
import app.inputs.TimeFieldEditor;
import app.inputs.VariateSettingPanel;
import app.model.BaseVariate;
import app.model.DateVariate;
import app.model.FileVariate;
import app.model.NumberVariate;
import app.model.StringVariate;
import app.model.TimeVariate;
import app.service.VariableStoreManager;

import chat.WindowCutoutHelper;

import com.google.android.accessibility.talkback.databinding.OverlayVariateFormBinding;
import com.velsatro.db.model.ServiceVariate;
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

public class VariateFormOverlay extends LifecycleOverlay {
    private static final String TAG = "VariateFormOverlay";

    private VariableStoreManager mVariateService;

    /**
     * Variable being built; replaced by a fresh object of the new type on each type change.
     */
    private BaseVariate mCurVariate;
    /**
     * Variables of the same service, loaded once in onCreate and only when the service type is 7;
     * while null, the duplicate check is skipped.
     */
    private List<BaseVariate> mCustomShortcutVariateList;
    private VariateManageViewModel mVariateManageViewModel;
    /**
     * From the "is_create" extra; saving and the return to the management overlay happen only when
     * it is set.
     */
    private boolean mCreate;
    /**
     * Panel for the current type; on every type change its picker is released and it is replaced.
     */
    private VariateSettingPanel mVariateFormAdapter;

    /**
     * Requested scope from the intent. Values 1 and 0 decide the default scope of a new variable,
     * and the value is handed to every panel and back to the management overlay on cancel.
     */
    private int mScope;

    private int mServiceType;
    private String mServiceId;
    /**
     * Bitmask of allowed types from "limit_variate_type"; passed to each panel and used to choose
     * the first type.
     */
    private int mLimitVariateType;

    OverlayVariateFormBinding mOverlayVariateFormBinding;

    public VariateFormOverlay(Context base) {
        super(base);
    }

    private void onSaveForm() {
        if (mVariateFormAdapter == null) {
            return;
        }

        // Invalid input returns here and leaves the form open.
        if (!mVariateFormAdapter.isValid()) {
            return;
        }

        Runnable save = () -> {
            // When not creating, the runnable does nothing.
            if (mCreate) {
                try {
                    BaseVariate variate = mVariateFormAdapter.getVariateModel();

                    if (variate == null) {
                        return;
                    }

                    // Only scope-2 variables are checked for duplicates and passed to the view
                    // model, with an empty old name because there is no earlier record.
                    if (variate.getScope() == 2) {
                        if (mCustomShortcutVariateList != null) {
                            for (BaseVariate var: mCustomShortcutVariateList) {
                                // A clash needs the same name and the same type.
                                if (var.getName().equals(variate.getName()) &&
                                        var.getType() == variate.getType()) {
                                    ToastUtils.showText(getContext(), "变量已存在");
                                    return;
                                }
                            }
                        }
                        mVariateManageViewModel.saveVariate("", variate);
                    }

                    ServiceVariate v = variate.toStore();
                    // For every variate type except 16, the stored value is replaced by the
                    // variable's label before it is added.
                    if (v.getVariateType() != 16) {
                        v.setValue(variate.getLabel());
                    }
                    // A duplicate in the store surfaces as DbException and shows the duplicate
                    // toast; on success the overlay closes.
                    mVariateService.addVariate(v);
                    finish();
                } catch (DbException e) {
                    ToastUtils.showText(getContext(), "变量已存在");
                } catch (Exception e) {
                    ToastUtils.showText(getContext(), "保存失败");
                }
            }
        };

        // The save runs on the main thread after the permission future completes; a failed future
        // shows the save-failed toast.
        mVariateFormAdapter.checkPermission()
                .thenAccept(r -> runInMainThread(save))
                .exceptionally(t -> {
                    runInMainThread(() -> ToastUtils.showText(getContext(), "保存失败"));
                    return null;
                });
    }

    /**
     * Clears and refills the header row from the panel's current views. It is called after each
     * type change and whenever the panel reports a dismissal, a scope change or the advanced
     * toggle.
     */
    private void renderForm() {
        mOverlayVariateFormBinding.headerRow.removeAllViews();
        List<View> dynamicFields = mVariateFormAdapter.buildExtraViews();

        if (dynamicFields != null) {
            for (View v : dynamicFields) {
                mOverlayVariateFormBinding.headerRow.addView(v);
            }
        }
    }

    private void showImagePreview(MediaItem mediaItem) {

        if (mediaItem.getType() == 1) {
            ImagePreviewOverlay previewOverlay = new ImagePreviewOverlay(getContext());
            previewOverlay.showImage(mediaItem.getFile());
        }
    }

    private void startOverlay(Intent intent) {
        if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getInstance().sendIntent(intent, null);
        } else {
            ComponentManager.startOverlayIntent(getContext(), intent);
        }
    }

    private void updateForm(int type) {
        // Picking the type already shown does nothing, so a spinner callback for the current value
        // does not rebuild the form.
        if (mCurVariate != null && mCurVariate.getType() == type) {
            return;
        }

        BaseVariate newVariate = null;

        // Advanced visibility is read from the old panel before it is replaced, so the new panel
        // opens the same way.
        boolean advanced = mVariateFormAdapter != null && mVariateFormAdapter.isAdvancedVisible();
        if (mVariateFormAdapter != null) {
            mVariateFormAdapter.releasePicker();
        }

        // Type codes are single bits, matching the bitmask walk in onCreate.
        switch (type) {
            case 1:
                newVariate = new NumberVariate(mServiceType, mServiceId);
                mVariateFormAdapter = new NumberArrayField(getContext(), mScope);
                break;
            case 2:
                newVariate = new StringVariate(mServiceType, mServiceId);
                mVariateFormAdapter = new TextVariateField(getContext(), mScope);
                break;
            case 4:
                newVariate = new DateVariate(mServiceType, mServiceId);
                mVariateFormAdapter = new DateVariateSettingPanel(getContext(), mScope);
                break;
            case 8:
                newVariate = new TimeVariate(mServiceType, mServiceId);
                mVariateFormAdapter = new TimeFieldEditor(getContext(), mScope);
                break;
            case 16:
                newVariate = new FileVariate(mServiceType, mServiceId);
                mVariateFormAdapter = new FileVariateSettingPanel(getContext(), mScope);
                break;
            default:
                break;
        }

        // For a type outside the switch, the old panel stays and is bound again, and the method
        // returns below without changing the variable.
        if (mVariateFormAdapter != null) {
            mVariateFormAdapter.setTypeMask(mLimitVariateType);
            mVariateFormAdapter.bindPicker();
        }

        if (newVariate == null) {
            return;
        }

        // Switching type carries the name, scope, time limit and service of the previous variable
        // into the new one.
        if (mCurVariate != null) {
            newVariate.setName(mCurVariate.getName());
            newVariate.setScope(mCurVariate.getScope());
            newVariate.setTimeLimit(mCurVariate.getTimeLimit());
            newVariate.setServiceId(mCurVariate.getServiceId());
            newVariate.setServiceType(mCurVariate.getServiceType());
        } else {
            // A first variable gets scope 1 when mScope is 1. When mScope is 0, it gets scope 2
            // for a service type above 0 and scope 1 otherwise; for example, service type 7 gives
            // scope 2. Other mScope values leave the constructor's scope.
            if (mScope == 1) {
                newVariate.setScope(mScope);
            } else if (mScope == 0) {
                if (mServiceType > 0) {
                    newVariate.setScope(2);
                } else {
                    newVariate.setScope(1);
                }
            }
        }

        mCurVariate = newVariate;
        mVariateFormAdapter.setAdvancedVisible(advanced);
        mVariateFormAdapter.setVariateModel(mCurVariate);
        mVariateFormAdapter.withCallback(new FormListener() {
            @Override
            public void onIndexChanged(int page, FormField<String> st) {
                VariateFormOverlay.this.showWindow();
            }

            @Override
            public void onSpinnerSelected(Spinner spinner, String value, String label, FormField<String> field) {
               // The type spinner rebuilds the form for the chosen type; the scope spinner only
               // redraws.
               if ("variateType".equals(field.getName())) {
                  updateForm(field.getValueAsInt());
               } else if ("variateScope".equals(field.getName())) {
                  onDismissed();
               }
            }

           @Override
           public void onViewValueChanged(View view, String name) {
              // The advanced toggle redraws so that the panel's extra views appear or disappear.
              if ("advanced_setting".equals(name)) {
                 onDismissed();
              }
           }

            @Override
            public void onFieldFocused(FormField<String> field) {
                VariateFormOverlay.this.hideWindow();
            }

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
                    VariateFormOverlay.this.finish();
                }
            }

            @Override
            public void onDismissed() {
                renderForm();
            }
        });
        renderForm();
    }

    /**
     * Same full-screen, focusable, dimmed window setup as the details overlay, including
     * short-edge cutouts on Android P and later.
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

    @Override
    public void onCreate() {
        super.onCreate();
        mOverlayVariateFormBinding = OverlayVariateFormBinding.inflate(getLayoutInflater());
        setContentView(mOverlayVariateFormBinding.getRoot());

        updateWindowLayoutParams();

        mVariateManageViewModel = new ViewModelProvider(this).get(VariateManageViewModel.class);

        mVariateService = new VariableStoreManager(getContext());

        // Cancel: while creating, reopens the management overlay with the same scope before
        // closing this one.
        mOverlayVariateFormBinding.titleText.setOnClickListener(view -> {
            if (mCreate) {
                Intent intent = new Intent(getContext(), VariateManageOverlay.class);
                intent.putExtra("scope", mScope);
                startOverlay(intent);
            }
            finish();
        });
        mOverlayVariateFormBinding.bodyText.setOnClickListener(view -> onSaveForm());

        if (getIntent() != null) {
            mServiceId = getIntent().getStringExtra("service_id");
            mServiceType = getIntent().getIntExtra("service_type", 0);
            mCreate = getIntent().getBooleanExtra("is_create", false);
            mScope = getIntent().getIntExtra("scope", 0);
            mLimitVariateType = getIntent().getIntExtra("limit_variate_type", 0);

            // preload variates
            if (mServiceType == 7) {
                // Requires service_id to be a numeric string when the service type is 7, since
                // Long.parseLong throws otherwise.
                mCustomShortcutVariateList = mVariateManageViewModel.getServiceVariates(Long.parseLong(mServiceId));
            }

            if (mCreate) {
                // start with the lowest type bit allowed by the limit mask
                int limit = mLimitVariateType;
                int type = 1;
                while (limit > 0) {
                    if (limit % 2 == 1) {
                        break;
                    }

                    limit = limit >> 1;
                    type = type << 1;
                }

                // The form is built only when creating; otherwise no panel exists and onSaveForm
                // returns at once.
                updateForm(type);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the picker bound by the last updateForm.
        if (mVariateFormAdapter != null) {
            mVariateFormAdapter.releasePicker();
        }
    }
}
