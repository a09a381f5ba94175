/*
 * Lets the user pick files from the local process directory whose names match a pattern, and
 * returns the choice through a CompletableFuture. pickImportFiles lists the matching files and
 * sorts them with compareFileNames. Each file is wrapped in a ListItemModel that carries the File,
 * the rows are shown in a fixed-height list, and cancel and confirm are wired up. Tapping a row
 * moves the check mark to it through ProcessPickerAdapter.selectItem. Confirm resolves to the
 * files of checked rows, and cancel resolves to an empty list.
 */
package pcg.talkbackplus.setting.shortcut;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes2;

import com.google.android.accessibility.talkback.databinding.RecycleItemImportProcessItemBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.widget.DialogOverlay;

import util.ListUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import app.util.DeviceUtils;

import app.service.ShortcutManager2;

public class ProcessImportDialog extends DialogOverlay {

  public final String TAG = "ProcessImportDialog";
  public ProcessPickerAdapter pickerAdapter;

  public ProcessImportDialog(Context context) {
    super(context);
  }

  /**
   * The future resolves to the checked files on confirm and to an empty list on cancel. If setup
   * throws, it completes exceptionally.
   */
  public CompletableFuture<List<File>> pickImportFiles(Pattern targetFilePattern) {
    // The future is created outside the try so that setup failures complete it exceptionally
    // instead of propagating to the caller.
    CompletableFuture<List<File>> completableFuture = new CompletableFuture<>();
    try {
      File processDir = ShortcutManager2.getLocalProcessDir(getContext());
      Collection<File> fileList = null;
      // A missing directory, or listFiles returning null (not a directory or an I/O error), leaves
      // fileList null; the empty-list fallback below then applies.
      if (processDir.exists()) {
        FilenameFilter filter =
            new FilenameFilter() {
              @Override
              public boolean accept(File dir, String name) {
                // find matches anywhere in the name. For example, a pattern "json" accepts both
                // "a.json" and "a.json.bak".
                return targetFilePattern.matcher(name).find();
              }
            };
        File[] rawFileList = processDir.listFiles(filter);
        if (rawFileList != null) {
          fileList = ListUtils.asList(rawFileList);
        }
      }

      if (fileList == null) {
        fileList = ListUtils.emptyList();
      }

      RecyclerView processView = new RecyclerView(getContext());
      // The list is a fixed 160dp tall whatever the number of files, and it scrolls when the rows
      // overflow.
      FrameLayout.LayoutParams newParams =
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(getContext(), 160));
      newParams.topMargin = DeviceUtils.dpToPx(getContext(), 16);
      setCustomContentWithParams(processView, newParams);

      pickerAdapter = new ProcessPickerAdapter();
      pickerAdapter.setData(
          fileList.stream()
              .sorted((t1, t2) -> compareFileNames(t1, t2))
              .map(item -> toListItemModel(item))
              .collect(Collectors.toList()));
      processView.setAdapter(pickerAdapter);
      LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
      layoutManager.setOrientation(RecyclerView.VERTICAL);
      processView.setLayoutManager(layoutManager);

      setMessageText("选择要导入的文件");
      setCancelable(false);
      setTitleText("取消");
      setSubtitleText("确定");
      // Cancel is bound to the primary button and confirm to the secondary.
      setPrimaryListener(view -> onCancelClick(completableFuture, view));
      setSecondaryListener(view -> onConfirmClick(completableFuture, view));

      show();
    } catch (Exception e) {
      completableFuture.completeExceptionally(e);
    }
    return completableFuture;
  }

  private void onCancelClick(CompletableFuture<List<File>> completableFuture, View view) {
    completableFuture.complete(ListUtils.emptyList());
    dismissWithAnimation();
  }

  private void onConfirmClick(CompletableFuture<List<File>> completableFuture, View view) {
    // Collects the File of every checked row in list order; with no row checked the result is an
    // empty list.
    completableFuture.complete(
        pickerAdapter.getData().stream()
            .filter(ListItemModel::isChecked)
            .map(item -> getFile(item))
            .collect(Collectors.toList()));
    dismissWithAnimation();
  }

  public static File getFile(ListItemModel model) {
    // The cast relies on the model having been built by toListItemModel, which stores the File as
    // its data.
    return (File) model.getData();
  }

  public static ListItemModel toListItemModel(File file) {
    // The file name supplies both strings of the model, and the File itself is attached as its
    // data.
    return new ListItemModel(file.getName(), file.getName()).setData(file);
  }

  /**
   * Names are compared character by character, and the higher character sorts first. For example,
   * "b" sorts before "a" and "v2" before "v10". When one name is a prefix of the other, the
   * shorter one comes first: "ab" against "abc" returns -1, and "abc" against "ab" returns 1.
   * Equal names return 0.
   */
  public static int compareFileNames(File f1, File f2) {
    int index = 0;
    while (index < f1.getName().length()) {
      if (f2.getName().length() <= index) {
        return 1;
      }
      if (f1.getName().charAt(index) < f2.getName().charAt(index)) {
        return 1;
      }
      if (f1.getName().charAt(index) > f2.getName().charAt(index)) {
        return -1;
      }
      index++;
    }
    return f1.getName().length() < f2.getName().length() ? -1 : 0;
  }

  public static class ProcessPickerAdapter extends QuickAdapter<ListItemModel> {

    @Override
    public int getLayoutId(int viewType) {
      return LayoutRes2.recycle_item_import_process_item;
    }

    @Override
    public void convert(VH vh, ListItemModel data, int position) {
      RecycleItemImportProcessItemBinding binding = RecycleItemImportProcessItemBinding.bind(vh.itemView);
      binding.name.setText(data.getText());
      binding.selectIcon.setSelected(data.isChecked());
      // The tapped position is captured at bind time and passed to selectItem.
      binding.getRoot().setOnClickListener(view -> selectItem(position, view));
    }

    /**
     * Finds the first checked row and does nothing if that row was tapped. Otherwise it unchecks
     * that row and checks the tapped one, refreshing both rows. For example, with row 1 checked,
     * tapping row 3 unchecks row 1 and checks row 3.
     */
    private void selectItem(int position, View view) {
      int oldPickIdx = -1;
      for (int i = 0; i < getData().size(); i++) {
        if (getData().get(i).isChecked()) {
          oldPickIdx = i;
          break;
        }
      }

      if (oldPickIdx == position) {
        return;
      }

      if (oldPickIdx > -1) {
        getItemData(oldPickIdx).setChecked(false);
        notifyItemChanged(oldPickIdx);
      }

      getItemData(position).setChecked(true);
      notifyItemChanged(position);
    }
  }
}
