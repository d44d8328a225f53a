/*
 * Connects a Camera fragment to its layout. The constructor looks up each required view in source,
 * stores it in the matching field of target, and attaches debounced click listeners that forward
 * taps to target's gallery, camera-switch and back methods. The clicked views are also kept here
 * so unbind can detach their listeners. unbind reverses all of this and may run only once per
 * binding; a second call throws.
 */
package com.raldevel.ficto.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.raldevel.ficto.R;
import com.raldevel.ficto.utils.BaseLineTextView;
import com.raldevel.ficto.utils.CameraVideoButton;
import com.raldevel.ficto.utils.VerticalSeekBar;

public class Camera_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks this binding as already released.
   */
  private Camera target;

  private View galleryIconView;

  private View switchCameraView;

  private View backButtonView;

  @UiThread
  public Camera_ViewBinding(final Camera target, View source) {
    this.target = target;

    // Reused for each view that gets a listener, since the listener must go on the View itself
    // whether or not the target keeps a typed field for it.
    View view;
    target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.bottomLayout, "field 'bottomLayout'", RelativeLayout.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", VerticalSeekBar.class);
    target.cameraVideoButton = Utils.findRequiredViewAsType(source, R.id.cameraVideoButton, "field 'cameraVideoButton'", CameraVideoButton.class);
    // Looked up as a plain View first so the same object can receive the click listener and then
    // be cast for the galleryIcon field; the lookup throws when the id is missing from source.
    view = Utils.findRequiredView(source, R.id.galleryIcon, "field 'galleryIcon' and method 'onGalleryIconClick'");
    target.galleryIcon = Utils.castView(view, R.id.galleryIcon, "field 'galleryIcon'", ImageView.class);
    galleryIconView = view;
    // The debouncing listener ignores further clicks until it re-enables itself after a click, so
    // a rapid double tap calls onGalleryIconClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onGalleryIconClick();
      }
    });
    target.blurredImagePreview = Utils.findRequiredViewAsType(source, R.id.blurredImagePreview, "field 'blurredImagePreview'", ImageView.class);
    target.nailWalkthrough = Utils.findRequiredViewAsType(source, R.id.nailWalkthrough, "field 'nailWalkthrough'", ImageView.class);
    target.cameraRing = Utils.findRequiredViewAsType(source, R.id.ring, "field 'cameraRing'", ImageView.class);
    target.versionCode = Utils.findRequiredViewAsType(source, R.id.versionCode, "field 'versionCode'", BaseLineTextView.class);
    // switchCamera has no field on the target. Only its view is kept here, so the listener can be
    // detached later.
    view = Utils.findRequiredView(source, R.id.switchCamera, "method 'switchCamera'");
    switchCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.switchCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.backButton, "method 'goBack'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.goBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Camera target = this.target;
    // Copying into a local and nulling the field before any clearing makes a repeated unbind fail
    // at once instead of working on a released fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bottomLayout = null;
    target.seekBar = null;
    target.cameraVideoButton = null;
    target.galleryIcon = null;
    target.blurredImagePreview = null;
    target.nailWalkthrough = null;
    target.cameraRing = null;
    target.versionCode = null;

    // Listeners are removed before the references are dropped, so taps on a view that outlives the
    // binding no longer reach the released fragment.
    galleryIconView.setOnClickListener(null);
    galleryIconView = null;
    switchCameraView.setOnClickListener(null);
    switchCameraView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
