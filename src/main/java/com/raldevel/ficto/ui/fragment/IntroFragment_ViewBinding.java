/*
 * Stores the heading text view from source in the IntroFragment's field and clears it on unbind,
 * which throws if called twice.
 */
package com.raldevel.ficto.ui.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.raldevel.ficto.R;

public class IntroFragment_ViewBinding implements Unbinder {
  private IntroFragment target;

  @UiThread
  public IntroFragment_ViewBinding(IntroFragment target, View source) {
    this.target = target;

    // source is the top layout passed to ButterKnife.bind, so baseLineTextView2 must be present in
    // that layout or the lookup throws.
    target.headingDescription = Utils.findRequiredViewAsType(source, R.id.baseLineTextView2, "field 'headingDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IntroFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headingDescription = null;
  }
}
