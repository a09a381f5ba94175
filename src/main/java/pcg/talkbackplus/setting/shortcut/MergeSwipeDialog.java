/*
 * Shows a confirmation overlay with a message and a short list of process names, and reports the
 * choice through a CompletableFuture. showMergeConfirm builds a vertical layout holding the
 * message and a RecyclerView, installs it as custom content, wires the two buttons and then shows
 * the dialog. The primary button resolves false and the secondary resolves true; both dismiss the
 * dialog. The nested adapter binds only each item's text.
 */
package pcg.talkbackplus.setting.shortcut;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorRes;
import app.resources.LayoutRes2;

import com.google.android.accessibility.talkback.databinding.RecycleItemMergeProcessBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.widget.DialogOverlay;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.util.DeviceUtils;

public class MergeSwipeDialog extends DialogOverlay {

  public final String TAG = "MergeSwipeDialog";
  /**
   * Replaced on every showMergeConfirm call; it holds the rows of the most recent dialog content.
   */
  public ProcessAdapter processAdapter;

  public MergeSwipeDialog(Context context) {
    super(context);
  }

  /**
   * The returned future completes with true on confirm and false on cancel. If building the dialog
   * throws, it completes exceptionally with that exception.
   */
  public CompletableFuture<Boolean> showMergeConfirm(
      List<ListItemModel> processes, String messageText) {
    // The future is created before the try, so any failure during setup reaches the caller as
    // exceptional completion instead of a thrown exception.
    CompletableFuture<Boolean> completableFuture = new CompletableFuture<>();
    try {
      LinearLayout container = new LinearLayout(getContext());
      container.setOrientation(LinearLayout.VERTICAL);

      RecyclerView processView = new RecyclerView(getContext());

      TextView descView = new TextView(getContext());
      descView.setText(messageText);
      descView.setTextColor(getContext().getColor(ColorRes.primary_text));

      LinearLayout.LayoutParams newParams =
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      newParams.topMargin = DeviceUtils.dpToPx(getContext(), 16);
      container.addView(descView, newParams);

      int itemHeight = DeviceUtils.dpToPx(getContext(), 30);
      // The list height is 30dp times min(size, 3). For example, five processes give 90dp with the
      // rest scrolling inside the list, while a null or empty list gives a height of 0.
      int itemCount = processes == null ? 0 : Math.min(processes.size(), 3);
      LinearLayout.LayoutParams processParams =
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, itemHeight * itemCount);
      processParams.topMargin = DeviceUtils.dpToPx(getContext(), 6);
      container.addView(processView, processParams);

      // The layout is installed as the dialog's content before the adapter and layout manager are
      // attached to the RecyclerView.
      setCustomContent(container);

      processAdapter = new ProcessAdapter();
      processAdapter.setData(processes);
      processView.setAdapter(processAdapter);
      LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
      layoutManager.setOrientation(RecyclerView.VERTICAL);
      processView.setLayoutManager(layoutManager);

      setMessageText("步骤优化提示");
      setCancelable(false);
      setTitleText("取消");
      setSubtitleText("确定");
      // The primary listener resolves the future with false and the secondary with true.
      setPrimaryListener(view -> onNegativeClick(completableFuture, view));
      setSecondaryListener(view -> onPositiveClick(completableFuture, view));

      // show is called last so the dialog appears fully configured; an exception from show also
      // completes the future exceptionally.
      show();
    } catch (Exception e) {
      completableFuture.completeExceptionally(e);
    }
    return completableFuture;
  }

  private void onNegativeClick(CompletableFuture<Boolean> completableFuture, View view) {
    // The future is completed before the dismiss animation starts. A CompletableFuture ignores
    // later complete calls, so a second tap cannot change the result.
    completableFuture.complete(false);
    dismissWithAnimation();
  }

  private void onPositiveClick(CompletableFuture<Boolean> completableFuture, View view) {
    completableFuture.complete(true);
    dismissWithAnimation();
  }

  public static class ProcessAdapter extends QuickAdapter<ListItemModel> {

    @Override
    public int getLayoutId(int viewType) {
      return LayoutRes2.recycle_item_merge_process;
    }

    @Override
    public void convert(VH vh, ListItemModel data, int position) {
      // The row shows the model's text only and has no click handling.
      RecycleItemMergeProcessBinding binding = RecycleItemMergeProcessBinding.bind(vh.itemView);
      binding.text.setText(data.getText());
    }
  }
}
