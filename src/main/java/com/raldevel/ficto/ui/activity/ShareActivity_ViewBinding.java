/*
 * Connects ShareActivity to its layout: the constructor looks up the preview, back and share
 * views, failing when a required id is missing, and sets click listeners that call the activity's
 * handlers. unbind undoes all of it once and clears every reference it held.
 */
package com.raldevel.ficto.ui.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.raldevel.ficto.R;

public class ShareActivity_ViewBinding implements Unbinder {
  private ShareActivity target;

  private View backView;

  private View shareView;

  public ShareActivity_ViewBinding(ShareActivity target) {
    // With only the activity given, the window's decor view is the root searched for the ids.
    this(target, target.getWindow().getDecorView());
  }

  public ShareActivity_ViewBinding(final ShareActivity target, View source) {
    this.target = target;

    View view;
    target.previewImage = Utils.findRequiredViewAsType(source, R.id.previewImage, "field 'previewImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.back, "method 'onBackButtonClick'");
    backView = view;
    // DebouncingOnClickListener filters rapid repeat clicks, so one burst of taps calls the
    // handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBackButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.share, "method 'shareimage'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.shareimage();
      }
    });
  }

  @Override
  public void unbind() {
    ShareActivity target = this.target;
    // target is nulled first, so a second unbind call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.previewImage = null;

    // Listeners are removed so the views stop holding the activity through their anonymous
    // listeners.
    backView.setOnClickListener(null);
    backView = null;
    shareView.setOnClickListener(null);
    shareView = null;
  }
}
