/*
 * getRoot hands back the public ConstraintLayout rootView exactly as stored, which is null until
 * something sets it.
 */
package com.velsatro.app.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class RecycleItemRemoteMarkBinding implements ViewBinding {
  @NonNull
  public ConstraintLayout rootView;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
