/*
 * Shows the contact form, checks its fields in a fixed order and hands a complete form to
 * ContactUsViewModel.postEmail when a network is connected. The view model is created and the
 * views bound in onCreateView, so sendQuery depends on that having run. On success the callback
 * drives animateSuccessUI, which fades an overlay in and out and only then empties the fields.
 * Every failure path only shows a toast and leaves the typed text in place.
 */
package com.raldevel.ficto.ui.fragment;

import android.animation.Animator;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.raldevel.ficto.R;
import com.raldevel.ficto.ui.fragment.viewmodel.ContactUsViewModel;

/**
 * Contact form screen. The send button validates the three fields and, when all of them pass,
 * posts the form to the contact server; on success it plays a confirmation overlay and then
 * clears the form.
 */
public class ContactUs extends Fragment {

    /**
     * Returned by getContactUsTag so callers can refer to this fragment by a fixed tag.
     */
    private static final String TAG = "ContactUsFragment";
    private ContactUsViewModel viewModel;
    @BindView(R.id.user_email) EditText mUserEmail;
    @BindView(R.id.user_name) EditText mUserName;
    @BindView(R.id.user_query) EditText mUserQuery;
    @BindView(R.id.contactUsresponse) RelativeLayout contactUsresponse;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container ,false);

        // Scoped to this fragment through ViewModelProvider, so a later onCreateView on the same
        // fragment gets back the same instance rather than a new one.
        viewModel = new ViewModelProvider(this).get(ContactUsViewModel.class);

        ButterKnife.bind(this, view);

        return view;
    }

    @OnClick(R.id.sendEmailLinearLayout)
    public void sendQuery() {
        String email = mUserEmail.getText().toString();
        String name = mUserName.getText().toString();
        String query = mUserQuery.getText().toString();

        // matches("") is a full-string regex match, so it is true only for an empty field; a name
        // of only spaces passes. Checks stop at the first failure, so with name and email both
        // empty only the name toast appears.
        if (name.matches("")) {
            Toast.makeText(getContext(), "Please Enter Your Name", Toast.LENGTH_SHORT).show();
            return ;
        }

        if (email.matches("")) {
            Toast.makeText(getContext(), "Please Enter Email id", Toast.LENGTH_SHORT).show();
            return ;
        }

        // Reached only when email is non-empty; the format rule itself lives in
        // ContactUsViewModel.isValidEmail.
        if ((!viewModel.isValidEmail(email))) {
            Toast.makeText(getContext(), "Please Enter a valid email", Toast.LENGTH_SHORT).show();
            return ;
        }

        if (query.matches("")) {
            Toast.makeText(getContext(), "Please Enter Query", Toast.LENGTH_SHORT).show();
            return ;
        }

        // Connectivity is checked only after validation, so an offline user still sees field
        // errors first.
        if (isNetworkConnected()) {
            viewModel.postEmail(getContext(), name, email, query, new ContactUsViewModel.SendEmailCallback() {
                @Override
                public void onSuccess() {
                    animateSuccessUI();
                }

                @Override
                public void onFailure(Exception exception) {
                    // The fields are not cleared here, so the user can send again without
                    // retyping.
                    Toast.makeText(getContext(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(getContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * True when an active network exists and reports connected; with no active network the first
     * test short-circuits and gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public void animateSuccessUI() {
        contactUsresponse.setVisibility(View.VISIBLE);
        contactUsresponse.setAlpha(0);
        // Alpha is set to 0 first so the overlay always fades in from invisible, even if an
        // earlier run left it partly shown. Each phase lasts 700 ms, so the overlay is visible for
        // about 1400 ms before the form clears.
        contactUsresponse.animate().alpha(1).setDuration(700)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        contactUsresponse.animate().alpha(0).setDuration(700)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) { }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The fields are emptied only here, after the fade-out
                                        // finishes; the empty onAnimationCancel bodies mean a
                                        // cancelled fade resets nothing.
                                        contactUsresponse.setVisibility(View.GONE);
                                        mUserName.setText("");
                                        mUserEmail.setText("");
                                        mUserQuery.setText("");

                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) { }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) { }
                                }).start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                }).start();
    }
    public static String getContactUsTag(){
        return TAG;
    }
}
