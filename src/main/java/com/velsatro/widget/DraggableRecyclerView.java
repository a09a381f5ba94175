/*
 * RecyclerView subclass that adds a public draggable flag, set through setDraggable, and a typed
 * ItemSwappedCallback interface with its own setter.
 */
package com.velsatro.widget;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class DraggableRecyclerView<T> extends RecyclerView {

  public interface ItemSwappedCallback<T> {
  }

  public boolean draggable;

  protected DraggableRecyclerView(Context context) {
    super(context);
  }

  public void setDraggable(boolean draggable) {
    this.draggable = draggable;
  }

  public void setItemSwappedCallback(ItemSwappedCallback<T> callback) {

  }
}
