package com.raldevel.ficto.ui.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.raldevel.ficto.R;

/**
 * Connects ShareActivity's view and click handlers, keeping the clicked views so unbind can detach
 * their listeners.
 */
public class ShareActivity_ViewBinding implements Unbinder {
  private ShareActivity target;

  private View view7f090047;

  private View view7f090112;

  public ShareActivity_ViewBinding(ShareActivity target) {
    // Uses the window's decor view as the root, so the ids are looked up across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  public ShareActivity_ViewBinding(final ShareActivity target, View source) {
    this.target = target;

    View view;
    target.previewImage = Utils.findRequiredViewAsType(source, R.id.previewImage, "field 'previewImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.back, "method 'onBackButtonClick'");
    view7f090047 = view;
    // The debouncing listener drops a repeat click that arrives before the first one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.share, "method 'shareimage'");
    view7f090112 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareimage();
      }
    });
  }

  @Override
  public void unbind() {
    ShareActivity target = this.target;
    // A second call to unbind throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.previewImage = null;

    view7f090047.setOnClickListener(null);
    view7f090047 = null;
    view7f090112.setOnClickListener(null);
    view7f090112 = null;
  }
}
