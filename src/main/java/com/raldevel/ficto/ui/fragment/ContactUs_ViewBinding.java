/*
 * Binds a ContactUs fragment to its layout: the four form and overlay views are stored in the
 * fragment's fields, and the send area gets a debounced listener that calls sendQuery. unbind
 * clears those fields and the listener, and throws if called a second time.
 */
package com.raldevel.ficto.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.raldevel.ficto.R;

public class ContactUs_ViewBinding implements Unbinder {
  private ContactUs target;

  /**
   * Kept only so unbind can remove the listener; the fragment has no field for this view.
   */
  private View sendEmailLinearLayoutView;

  @UiThread
  public ContactUs_ViewBinding(final ContactUs target, View source) {
    this.target = target;

    View view;
    target.mUserEmail = Utils.findRequiredViewAsType(source, R.id.user_email, "field 'mUserEmail'", EditText.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'mUserName'", EditText.class);
    target.mUserQuery = Utils.findRequiredViewAsType(source, R.id.user_query, "field 'mUserQuery'", EditText.class);
    target.contactUsresponse = Utils.findRequiredViewAsType(source, R.id.contactUsresponse, "field 'contactUsresponse'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.sendEmailLinearLayout, "method 'sendQuery'");
    sendEmailLinearLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.sendQuery();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactUs target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserEmail = null;
    target.mUserName = null;
    target.mUserQuery = null;
    target.contactUsresponse = null;

    // Removing the listener stops a tap on a view that outlives the binding from calling sendQuery
    // on a fragment whose fields are now null.
    sendEmailLinearLayoutView.setOnClickListener(null);
    sendEmailLinearLayoutView = null;
  }
}
