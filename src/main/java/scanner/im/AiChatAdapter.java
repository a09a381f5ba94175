/*
 * Binds chat messages to list rows, choosing each row's layout and binder from the message role.
 * getItemViewType turns a role into a view type (the last role-2 message becomes type 5),
 * getLayoutId maps that type to a layout, and convert sends the row to the matching convert
 * method. Card rows share avatar loading from imageUrl or localImagePath, a text-selection menu,
 * the edit-mode check box from bindAvatarAction and an extra top margin on the first row. User
 * actions go out through the SelectionCallback listener, which may be null. The setters only store
 * values, so editMode, imageUrl and localImagePath changes show only on rows bound afterwards.
 */
package scanner.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.accessibility3.GestureHelper;
import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import app.resources.ResourceIds;
import app.share.PopupMenuHelper;
import app.share.SelectionCallback;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.ImageLoader2;

import com.velsatro.QuickAdapter;
import com.velsatro.widget.StreamPrinterView;

import java.util.List;

import chatdata.ChatMessage;

public class AiChatAdapter extends com.velsatro.QuickAdapter<ChatMessage> {

    /**
     * Receives row actions; every call made on it in this class is guarded by a null check.
     */
    public SelectionCallback listener;
    public Context context;
    /**
     * When on, check boxes are shown, and mode-1 answer cards hide the forward button and shrink
     * the card's right margin from 65 dp to 50 dp.
     */
    public boolean editMode = false;
    /**
     * Remote avatar address; when non-empty it is used for every card avatar ahead of
     * localImagePath.
     */
    public String imageUrl ;
    public String localImagePath;
    public AiChatAdapter(Context context, SelectionCallback listener) {
        super();
        this.context = context;
        this.listener = listener;
    }
    /**
     * Message type picks the printing mode: 0 starts a fresh print, 1 appends to the text already
     * shown, and any other type resets the view and sets the whole content at once.
     * convertAnswerCard posts this to the view's queue rather than calling it during binding.
     */
    public static void bindStreamContent(ChatMessage msg, StreamPrinterView printerView) {
        if (msg.getType() == 0) {
            printerView.startPrinting(msg.getContent());
        } else if (msg.getType() == 1) {
            printerView.appendText(msg.getContent());
        } else {
            printerView.resetAndSetText(msg.getContent());
        }
    }
    private void onItemClicked(VH holder, ChatMessage item, int pos, View v) {
        if (listener != null) listener.onMenuItemSelected(holder.itemView, item, pos, 1);
    }

    /**
     * Reports the printer view's right edge plus 78 dp with action code 0; for example, a right
     * edge of 600 px at density 2 gives 600 + 156 = 756 px. It runs from a posted task, so
     * getRight reflects the laid-out view.
     */
    private void onStreamLayoutChanged(VH holder, ChatMessage item, int pos, StreamPrinterView printerView) {
        if (listener != null)
            listener.onExtraAction(holder.itemView, item, pos, 0, printerView.getRight() + DeviceUtils.dpToPx(context, 78.0F));
    }

    /**
     * Taps on the selection area are reported through onLongPress, with the check image passed as
     * the view rather than the tapped layout.
     */
    private void onAvatarClicked(ImageView imageView, ChatMessage item, int pos,View v) {
        if (listener != null) listener.onLongPress(imageView, item, pos);
    }

    @Override
    public void convert(VH vh, ChatMessage item, int pos) {
        // Types 2 and 4 share the plain card, 5 is the streaming answer card, and 0 and any
        // unknown type fall back to the plain text row.
        int vtype = getItemViewType(pos);
        if (vtype == 0) {
            convertText(vh, item, pos);
        }else if (vtype == 1){
            convertQuestion(vh, item, pos);
        } else if (vtype == 2 || vtype == 4) {
            convertPlainCard(vh, item, pos);
        } else if (vtype == 5) {
            convertAnswerCard(vh, item, pos);
        } else {
            convertText(vh, item, pos);
        }
    }

    /**
     * Null or empty content is shown as an empty string.
     */
    public final void convertText(VH vh, ChatMessage item, int pos) {
        vh.setText2(ResourceIds.tv_text, TextUtils.isEmpty(item.getContent()) ? "" : item.getContent());
        applyFirstItemTopMargin(vh, item, pos);
    }

    public final void convertAnswerCard(VH vh, ChatMessage item, int pos) {
        RelativeLayout card = vh.findView(ResourceIds.layout_card);

        ImageView profileAvatar = vh.findView(ResourceIds.iv_avatar);
        // A non-empty imageUrl is loaded from the network; otherwise a role-2 message with a local
        // path gets a bitmap built from that path, and everything else gets the default drawable.
        if (TextUtils.isEmpty(imageUrl)) {
            if (item.getRole() == 2 && !TextUtils.isEmpty(this.localImagePath)){
                Bitmap truncatedImage = BitmapUtils.createTruncatedTextAvatar(context, localImagePath);
                ImageLoader2.getInstance().loadBitmapTransformed(truncatedImage,profileAvatar);
            }
            else profileAvatar.setImageResource(DrawableRes2.profile_default);
        }else ImageLoader2.getInstance().loadUrlTransformed(this.imageUrl,profileAvatar);
        ImageView modelLogo = vh.findView(ResourceIds.iv_model_logo);
        TextView modelName = vh.findView(ResourceIds.tv_model_name);
        // Chat mode 1 gets the SLM logo and name; any other mode gets the LLM ones.
        if (item.getChatMode() == 1) {
            modelLogo.setImageResource(DrawableRes2.logo_slm);
            modelName.setText(context.getString(ResourceIds.name_slm));
        } else {
            modelLogo.setImageResource(DrawableRes2.logo_llm);
            modelName.setText(context.getString(ResourceIds.name_llm));
        }

        StreamPrinterView streamPrinterView = vh.findView(ResourceIds.stream_printer_view);
        PopupMenuHelper.showTextSelectionMenu(context, card, streamPrinterView.getTextView(), item, pos, false, listener);
        // Text width is capped at screen width minus 146 dp; on a 1080 px screen at density 3 that
        // is 1080 - 438 = 642 px.
        streamPrinterView.setViewMaxWidth(
                GestureHelper.getScreenWidth(context) - DeviceUtils.dpToPx(context, 146.0F));

        // A recycled holder may still be printing the item it showed before, so that print is
        // cancelled before new content is bound.
        streamPrinterView.cancelPrinting();

        // Mode 1 shows the full text at once and hides the image after layout; other modes print
        // according to the message type via bindStreamContent.
        if (item.getChatMode() == 1) {
            streamPrinterView.setText(item.getContent());
            streamPrinterView.post(streamPrinterView::hideImageView);
        } else {
            streamPrinterView.post(() -> bindStreamContent(item, streamPrinterView));
        }

        RelativeLayout forwardButton = vh.findView(ResourceIds.layout_forward);
        forwardButton.setOnClickListener(v -> onItemClicked(vh, item, pos, v));

        // Mode-1 cards report action code 8 with a fixed 124 dp offset instead of the measured one
        // used for other modes.
        if (item.getChatMode() == 1) {
            forwardButton.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.onExtraAction(vh.itemView, item, pos, 8, DeviceUtils.dpToPx(context, 124.0F));
            }
            LinearLayout.LayoutParams pl = (LinearLayout.LayoutParams) card.getLayoutParams();
            if (this.editMode){
                forwardButton.setVisibility(View.GONE);
                pl.rightMargin = DeviceUtils.dpToPx(context,50.0F);
            }
            else {
                forwardButton.setVisibility(View.VISIBLE);
                pl.rightMargin = DeviceUtils.dpToPx(context,65.0F);
            }

        } else {
            // INVISIBLE rather than GONE keeps the button's space in the row.
            forwardButton.setVisibility(View.INVISIBLE);

            // Posted so the offset is measured only after the card has been laid out.
            card.post(() -> onStreamLayoutChanged(vh, item, pos, streamPrinterView));
        }
        bindAvatarAction(vh,item,pos);
        applyFirstItemTopMargin(vh,item,pos);
    }

    @Override
    public int getItemViewType(int position) {
        // The last item of type 2 is shown with the streaming answer card
        if (position == getData().size() - 1 && getItemData(position).getRole() == 2){
           return 5;
        }
        // Otherwise the role itself is the view type, and a null item gives 0, the plain text row.
        if (getItemData(position) != null)
            return getItemData(position).getRole();
        return 0;
    }
    /**
     * The argument is compared against the view-type numbers from getItemViewType: 1 gives the
     * user card, 2 and 4 the history card, 5 the chat card, and 0 or any other value the text row.
     */
    @Override
    public int getLayoutId(int position) {
        if (position == 0) {
            return LayoutRes2.item_chat_text;
        }
        if (position == 1) {
            return LayoutRes2.item_chat_user_card;
        }
        if (position == 2){
            return LayoutRes2.item_history_card;
        }
        if (position == 4){
            return LayoutRes2.item_history_card;
        }
        if (position == 5){
            return LayoutRes2.item_chat_card;
        }
        return LayoutRes2.item_chat_text;
    }

    /**
     * Uses a LinearLayout card with a plain TextView, with no streaming, model label or forward
     * button; the avatar logic matches convertAnswerCard.
     */
    public final void convertPlainCard(VH vh, ChatMessage item, int pos) {
        LinearLayout card = vh.findView(ResourceIds.layout_card);
        ImageView profileAvatar = vh.findView(ResourceIds.iv_avatar);
        if (TextUtils.isEmpty(imageUrl)) {
            if (item.getRole() == 2 && !TextUtils.isEmpty(this.localImagePath)){
                Bitmap truncatedImage = BitmapUtils.createTruncatedTextAvatar(context, localImagePath);
                ImageLoader2.getInstance().loadBitmapTransformed(truncatedImage,profileAvatar);
            }
            else profileAvatar.setImageResource(DrawableRes2.profile_default);
        }else ImageLoader2.getInstance().loadUrlTransformed(this.imageUrl,profileAvatar);
        TextView contentText = vh.findView(ResourceIds.tv_content);
        contentText.setText(TextUtils.isEmpty(item.getContent()) ? "" : item.getContent());
        PopupMenuHelper.showTextSelectionMenu(context, card, contentText, item, pos, false, listener);
        bindAvatarAction(vh, item, pos);
        applyFirstItemTopMargin(vh, item, pos);
    }

    public final void convertQuestion(VH vh, ChatMessage item, int pos) {
        vh.setText2(ResourceIds.tv_question, TextUtils.isEmpty(item.getContent()) ? "" : item.getContent());
        TextView tv = vh.findView(ResourceIds.tv_question);
        // The question text is both the anchor and the text view, and the flag is true, where card
        // rows pass false and the card layout.
        PopupMenuHelper.showTextSelectionMenu(context, tv, tv, item, pos, true, listener);
        bindAvatarAction(vh, item, pos);
        applyFirstItemTopMargin(vh,item,pos);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        // With no payload the full bind runs through the superclass, which ends in convert.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        // The select payload rebinds only the check box; any other non-empty payload leaves the
        // row unchanged.
        if (payloads.contains("chat_payload_select")) {
            bindAvatarAction(holder, getData().get(position), position);
        }
    }

    public void setImageUrl(String url){
        this.imageUrl = url;
    }
    public void setLocalImagePath(String path){
        this.localImagePath = path;
    }

    /**
     * Only row 0 gets the 18 dp top margin; other rows' layout params are not touched.
     */
    public final void applyFirstItemTopMargin(VH vh, ChatMessage item, int pos) {
            if (pos == 0){
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) vh.itemView.getLayoutParams();
                p.topMargin = DeviceUtils.dpToPx(context,18.0F);
                vh.itemView.setLayoutParams(p);
            }
    }
    public void setEditMode(boolean on) {
            this.editMode = on;
    }
    /**
     * The check box is visible only in edit mode, and its icon follows item.isSelected() whether
     * or not it is shown.
     */
    public final void bindAvatarAction(VH vh, ChatMessage item, int pos) {
        RelativeLayout layout = vh.findView(ResourceIds.layout_select);
        ImageView imageView = vh.findView(ResourceIds.iv_select);
        if (editMode) {
            imageView.setVisibility(View.VISIBLE);

        } else {
            imageView.setVisibility(View.GONE);
        }
        if (item.isSelected()){
            imageView.setImageResource(DrawableRes2.icon_check);
        }else {
            imageView.setImageResource(DrawableRes2.icon_uncheck);
        }
        // The listener is set again on every bind so it captures the current item and position.
        layout.setOnClickListener(v -> onAvatarClicked(imageView, item, pos,v));
    }
}
