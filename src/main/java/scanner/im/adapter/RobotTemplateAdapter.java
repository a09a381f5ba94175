/*
 * Lists ActPrompt templates, showing each one's act and prompt text, and hands the prompt string
 * of a tapped row to the TemplateSelectListener set through setListener.
 */
package scanner.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.resources.ResourceIds;
import app.resources.StringRes;

import app.util.DeviceUtils;

import com.velsatro.QuickAdapter;
import com.velsatro.model.ActPrompt;

public class RobotTemplateAdapter extends QuickAdapter<ActPrompt> {
    public TemplateSelectListener listener;
    public Context context;

    public RobotTemplateAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getLayoutId(int type) {
        return StringRes.recycle_item_robot_template;
    }


    private void onItemClick(ActPrompt item, View view) {
        if (listener != null) {
            listener.onSelect(item.getPrompt());
        }
    }

    @Override
    public void convert(VH holder, ActPrompt prompt, int position) {
        // Null or empty values show as blank text.
        holder.setText2(ResourceIds.act_text, TextUtils.isEmpty(prompt.getAct()) ? "" : prompt.getAct());
        holder.setText2(ResourceIds.prompt_text, TextUtils.isEmpty(prompt.getPrompt()) ? "" : prompt.getPrompt());
        if (position == getItemCount() - 1) {
            // Reuses the row's existing params, which must be MarginLayoutParams. The last row
            // gets 20dp below it and every other row 4dp; both branches set the margin because a
            // recycled row carries its previous value.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            layoutParams.bottomMargin = DeviceUtils.dpToPx(context, 20.0F);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            layoutParams.bottomMargin = DeviceUtils.dpToPx(context, 4.0F);
            holder.itemView.setLayoutParams(layoutParams);
        }
        // The listener is read at click time, so setting it after binding still takes effect.
        holder.itemView.setOnClickListener(v -> onItemClick(prompt, v));
    }

    public void setListener(TemplateSelectListener listener) {
        this.listener = listener;
    }

    public interface TemplateSelectListener {
        void onSelect(String prompt);
    }

}
