/*
 * Connects Home's annotated fields to their views and the camera button to clickedOnCamera. The
 * constructor looks up each required view by id under the given root, failing if a view is absent
 * or of the wrong type. It also installs a debouncing click listener on the camera button. unbind
 * reverses all of this once, clearing the fields and the listener.
 */
package com.raldevel.ficto.ui.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.raldevel.ficto.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class Home_ViewBinding implements Unbinder {
  private Home target;

  /**
   * Kept so that unbind can remove the click listener it set.
   */
  private View bottomCameraView;

  @UiThread
  public Home_ViewBinding(Home target) {
    // Uses the window's decor view as the root, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Home_ViewBinding(final Home target, View source) {
    this.target = target;

    View view;
    target.bottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottomNavigation, "field 'bottomNavigationView'", BottomNavigationView.class);
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragmentContainer, "field 'fragmentContainer'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.bottomCamera, "field 'bottomCamera' and method 'clickedOnCamera'");
    target.bottomCamera = Utils.castView(view, R.id.bottomCamera, "field 'bottomCamera'", ImageView.class);
    bottomCameraView = view;
    // The debouncing listener forwards the camera button's clicks to clickedOnCamera while
    // filtering rapid repeats.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickedOnCamera();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Home target = this.target;
    // The target is cleared right after this check, so a second unbind fails here instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bottomNavigationView = null;
    target.fragmentContainer = null;
    target.bottomCamera = null;

    bottomCameraView.setOnClickListener(null);
    bottomCameraView = null;
  }
}
