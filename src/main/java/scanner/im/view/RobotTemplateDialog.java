package scanner.im.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.accessibility3.GestureHelper;
import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.model.ActPrompt;

import java.util.List;

import scanner.im.adapter.RobotTemplateAdapter;

/**
 * Full-screen, undimmed dialog listing prompt templates; tapping outside the list closes it,
 * picking a template closes it and reports the text.
 */
public class RobotTemplateDialog extends Dialog {

  public RelativeLayout templateContainer;

  public TextView countText;

  public RecyclerView templateList;

  public List<ActPrompt> templates;

  public RobotTemplateAdapter.TemplateSelectListener listener;

  public RobotTemplateDialog(@NonNull Context context, List<ActPrompt> templates) {
    super(context);
    this.templates = templates;
  }

  private void onCloseClick(View view) {
    this.dismiss();
  }

  /**
   * Dismisses before calling back, so the listener runs with the dialog already closed; with no
   * listener the pick only closes it.
   */
  private void onTemplateSelected(String templateText) {
    this.dismiss();
    if (listener != null) {
      listener.onSelect(templateText);
    }
  }

  public void setOnTemplateSelectedListener(RobotTemplateAdapter.TemplateSelectListener listener) {
    this.listener = listener;
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // MATCH_PARENT is kept only when there is no window to measure.
    int width = ViewGroup.LayoutParams.MATCH_PARENT;
    int height = ViewGroup.LayoutParams.MATCH_PARENT;
    Window window = getWindow();
    if (window != null) {
      window.setGravity(Gravity.CENTER);
      window.setDimAmount(0);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      DisplayMetrics outMetrics = new DisplayMetrics();
      WindowManager windowManager = window.getWindowManager();
      windowManager.getDefaultDisplay().getRealMetrics(outMetrics);
      width = outMetrics.widthPixels;
      // Real metrics cover the whole display, and the status bar height is added on top so the
      // content still reaches the bottom when the window is laid out from the screen top.
      height = outMetrics.heightPixels + GestureHelper.getStatusBarHeight(getContext());
    }

    View view = View.inflate(getContext(), StringRes.dialogRobotTemplate, null);

    this.templateContainer = view.findViewById(ResourceIds.templateContainer);
    this.countText = view.findViewById(ResourceIds.templateCountText);
    this.templateList = view.findViewById(ResourceIds.templateList);
    // Taps on the container outside the list close the dialog.
    this.templateContainer.setOnClickListener(this::onCloseClick);

    // fill template list
    if (this.templates != null) {
      this.countText.setText("共" + this.templates.size() + "个模板");
      this.templateList.setLayoutManager(new LinearLayoutManager(getContext()));

      RobotTemplateAdapter adapter = new RobotTemplateAdapter(getContext());
      adapter.setData(this.templates);
      adapter.setListener(this::onTemplateSelected);

      this.templateList.setAdapter(adapter);
    }

    setContentView(view, new ViewGroup.LayoutParams(width, height));
  }

  @Override
  public void show() {
    super.show();
    Window window = this.getWindow();
    // Attributes are changed only after super.show(), when the window exists; on a null window the
    // default layout stays.
    if (window == null || window.getAttributes() == null) {
      return;
    }
    DisplayMetrics outMetrics = new DisplayMetrics();
    // 1.获取分辨率
    window
        .getWindowManager()
        .getDefaultDisplay()
        .getRealMetrics(outMetrics);

    // Assigns rather than ORs, so any flags set earlier on the window are dropped.
    window.getAttributes().flags =
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_FULLSCREEN;

    window.getAttributes().gravity = Gravity.TOP;

    window.getAttributes().width = outMetrics.widthPixels;

    window.getAttributes().height = outMetrics.heightPixels;

    window.getAttributes().x = 0; // gravity = center时，x,y是基于中心位置的偏移量；gravity = start / end / left / right时，x值相对于屏幕左/右侧的偏移量
    window.getAttributes().y = 0; // 同上，相对于屏幕顶部的偏移量

    // Repeated here because show() rewrites the window attributes.
    window.setDimAmount(0);
  }
}
