/*
 * LinearLayout overlay that exposes a dialog container and a content text view, with inner adapter
 * and holder classes to list strings in a RecyclerView. The adapter inflates item_textview for
 * each row and puts the item's string into its item_text view. The getters and setters return or
 * change whatever the dialogLayout and contentView fields hold.
 */
package com.velsatro.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

import java.util.List;

public class RecyclerTextDialogOverlay extends LinearLayout {

    public LinearLayout dialogLayout;
    public TextView contentView;

    public TextView getContentTextView() {
        return contentView;
    }

    public ViewGroup.LayoutParams getDialogLayoutParams() {
        return dialogLayout.getLayoutParams();
    }

    public void setDialogLayoutParams(ViewGroup.LayoutParams layoutParams) {
        dialogLayout.setLayoutParams(layoutParams);
    }

    protected RecyclerTextDialogOverlay(Context context) {
        super(context);
    }

    /**
     * Inner, non-static class: both items and overlay must be set before use. onCreateViewHolder
     * needs overlay, and getItemCount and onBindViewHolder need items.
     */
    public class RecyclerTextAdapter extends RecyclerView.Adapter<RecyclerTextViewHolder> {

        public List<String> items;
        public RecyclerTextDialogOverlay overlay;

        @NonNull
        @Override
        public RecyclerTextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The holder is also an inner class, so it needs an enclosing instance; overlay
            // supplies it.
            return overlay.new RecyclerTextViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(LayoutRes2.item_textview, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerTextViewHolder holder, int position) {
            holder.textView.setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up the item_text view once per holder so binding only sets the text.
     */
    public class RecyclerTextViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;

        public RecyclerTextViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(IdRes2.item_text);
        }
    }
}
