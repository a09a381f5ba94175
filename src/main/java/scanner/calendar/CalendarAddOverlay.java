/*
 * Runs the same calendar-event form as the activity version, but inside a lifecycle-aware overlay
 * window. onCreate reads calendar_info from the overlay's intent and links the word-select view
 * and form adapter through the view model, so a highlighted span is stored under the focused
 * field's key. It then loads the address asynchronously and marks it in the raw text. The window
 * is made focusable, a tap on the separator closes it, and a tap on the title adds the event only
 * when calendar permission is already granted. The screen size is re-read on rotation.
 */
package scanner.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.form3.FormField;
import app.util.PermissionUtils;

import com.google.android.accessibility.talkback.databinding.OverlayCalendarAddBinding;
import com.velsatro.model.CalendarInfo;
import com.velsatro.widget.SplitWordSelectView;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.velsatro.base.overlay.LifecycleOverlay;

public class CalendarAddOverlay extends LifecycleOverlay {
    final String TAG = "CalendarAddOverlay";

    private OverlayCalendarAddBinding mOverlayCalendarAddBinding;
    /**
     * Real display size in pixels, refreshed by updateScreenSize on rotation.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private Handler mHandler;
    private CalendarAddViewModel mCalendarAddViewModel;
    /**
     * Null when the intent lacks calendar_info, in which case none of the form wiring runs.
     */
    private CalendarInfo mCalendarInfo;
    private CalendarFormAdapter mCalendarFormAdapter;

    public CalendarAddOverlay(Context context) {
        super(context);
    }

    private void updateScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display size, including the area taken by system
        // decorations.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
    }

    @Override
    public WindowManager.LayoutParams getWindowLayoutParams() {
        WindowManager.LayoutParams layoutParams = super.getWindowLayoutParams();
        // Clears FLAG_NOT_FOCUSABLE from the base parameters so the overlay window can take focus
        // and keyboard input for the form fields.
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return layoutParams;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());

        mOverlayCalendarAddBinding = OverlayCalendarAddBinding.inflate(getLayoutInflater());
        setContentView(mOverlayCalendarAddBinding.getRoot());

        mOverlayCalendarAddBinding.separatorView.setOnClickListener(view -> {
            finish();
        });

        // 解析传入的日程数据
        Intent intent = getIntent();
        // Only calendar_info is read here; no track id is set on the view model.
        if (intent.hasExtra("calendar_info")) {
            mCalendarInfo = (CalendarInfo) intent.getParcelableExtra("calendar_info");
        }

        mCalendarAddViewModel = new ViewModelProvider(this).get(CalendarAddViewModel.class);

        if (mCalendarInfo != null) {
            mOverlayCalendarAddBinding.wordSelectView.setSourceText(mCalendarInfo.getRawText());
            mOverlayCalendarAddBinding.wordSelectView.setSelectedText(mCalendarInfo.getSubject());
            // Seeds the subject field's stored span from the highlight that setSelectedText made.
            mCalendarAddViewModel.setSelection(
                    "subject", mOverlayCalendarAddBinding.wordSelectView.getSelectedPositionSet());

            mOverlayCalendarAddBinding.wordSelectView.setSelectedChangeListener(
                    new SplitWordSelectView.SelectionListener() {
                        @Override
                        public void onSelectionChanged(SplitWordSelectView selectView) {
                            // The span is stored only when a field is focused, but the toggle and
                            // the adapter value update whenever the adapter exists; the view model
                            // value is not written here.
                            if (mCalendarFormAdapter != null) {
                                Set<Integer> set = selectView.getSelectedPositionSet();
                                String selectedKey = mCalendarFormAdapter.getSelectedKey();
                                if (!TextUtils.isEmpty(selectedKey)) {
                                    mCalendarAddViewModel.setSelection(selectedKey, set);
                                }

                                String value = selectView.getSelectedText();
                                // Full selection is judged by length. With raw text of 20
                                // characters, a selected text of 20 characters checks the toggle
                                // and one of 19 leaves it unchecked.
                                boolean isSelectedAll = value != null && mCalendarInfo != null && value.length() == mCalendarInfo.getRawText().length();
                                mOverlayCalendarAddBinding.repeatToggle.setChecked(isSelectedAll);

                                mCalendarFormAdapter.updateSelectedValue(value);
                            }
                        }
                    });

            mOverlayCalendarAddBinding.repeatToggle.setOnClickListener(view -> {
                // Checked after the click selects all text; unchecked clears the selection.
                if (mOverlayCalendarAddBinding.repeatToggle.isChecked()) {
                    mOverlayCalendarAddBinding.wordSelectView.selectAll();
                } else {
                    mOverlayCalendarAddBinding.wordSelectView.clearSelection();
                }
            });

            mCalendarAddViewModel.setCalendarInfo(mCalendarInfo);
            mCalendarAddViewModel.populateForm(mCalendarInfo);

            // 创建RecyclerView的适配器
            mCalendarFormAdapter = new CalendarFormAdapter(getContext(), mCalendarAddViewModel);
            mOverlayCalendarAddBinding.eventList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            mOverlayCalendarAddBinding.eventList.setAdapter(mCalendarFormAdapter);

            mCalendarFormAdapter.setItemListener(
                    new CalendarFormAdapter.ItemListener() {

                        @Override
                        public void onValueChanged(
                                FormField<CalendarInfo> field, int position, String oldValue, String newValue) {
                            // Typed input no longer matches a source span, so the field's stored
                            // positions are dropped and the highlight is cleared.
                            mCalendarAddViewModel.setSelection(field.getName(), null);
                            mOverlayCalendarAddBinding.wordSelectView.clearSelection(false);
                        }

                        @Override
                        public void onItemFocused(FormField<CalendarInfo> field, int position) {
                            // Restores the focused field's stored span; unlike the activity, this
                            // does not scroll to it.
                            mOverlayCalendarAddBinding.wordSelectView.setSelectedPositions(
                                    mCalendarAddViewModel.getSelection(field.getName()), false);
                        }
                    });

            // 异步加载地址
            mCalendarAddViewModel.loadAsync().thenAccept(
                    s -> mHandler.post(() -> {
                        // Runs on the main looper through the handler, so the info, form value and
                        // adapter are updated on the UI thread.
                        mCalendarInfo.setAddress(s);
                        mCalendarAddViewModel.putValue("address", s);

                        // 在原文中标出地址所在位置
                        if (s != null && mCalendarInfo.getRawText() != null && !mCalendarAddViewModel
                                .hasSelection("address")) {
                            // Searches the raw text for the first occurrence, and only when no
                            // address span is stored yet. For example, address Park in Lunch in
                            // Park starts at 9 and marks positions 9 to 12.
                            int startPos = mCalendarInfo.getRawText().indexOf(s);
                            if (startPos > -1) {
                                mCalendarAddViewModel.setSelection("address", IntStream.range(startPos, s.length() + startPos)
                                        .boxed().collect(Collectors.toSet()));
                            }
                        }

                        // Refreshes the address row after the value and any span are set.
                        mCalendarFormAdapter.refreshAddress();
                    })
            );
        }


        // 标题点击事件，添加日程
        mOverlayCalendarAddBinding.titleText.setOnClickListener(view -> {
            // Without calendar permission the tap does nothing. With it, the event is added and
            // the overlay closes whatever addEvent returns.
            if (PermissionUtils.hasCalendarPermission(getContext())) {
                mCalendarAddViewModel.addEvent();
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onScreenRotationChange(int i) {
        super.onScreenRotationChange(i);
        // 尝试更新屏幕尺寸
        try {
            // The size read is wrapped so that an exception thrown there does not leave the
            // rotation callback.
            updateScreenSize();
        } catch (Exception e) {
        }
    }
}
