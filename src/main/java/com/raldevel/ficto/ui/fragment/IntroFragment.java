/*
 * Builds the home intro screen by inflating a top and a bottom layout and inserting them, in that
 * order, at the start of the intro container. The top layout carries the heading and a try icon,
 * and the bottom layout hosts a vertical list of offering cards. Taps on either call back into the
 * host activity, which must be a Home, to open the camera; a card tap also passes its beauty mode.
 */
package com.raldevel.ficto.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.raldevel.ficto.R;
import com.raldevel.ficto.adapter.ModeAdapter;
import com.raldevel.ficto.adapter.OfferingCardAdapter;
import com.raldevel.ficto.ui.activity.Home;

public class IntroFragment extends Fragment {
    private static final String TAG = "IntroFragment";
    /**
     * Bound from the top layout, not from rootView, because ButterKnife.bind is called on
     * homeTopLayout.
     */
    @BindView(R.id.baseLineTextView2) TextView headingDescription;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
        //SETTING UP VIEW
        ViewGroup introLayout = rootView.findViewById(R.id.introContainerLayout);
        View homeTopLayout = inflater.inflate(R.layout.home_top_layout, null);
        introLayout.addView(homeTopLayout, 0);
        // Must run after the top layout is inflated and before the model check below, which writes
        // to headingDescription.
        ButterKnife.bind(this, homeTopLayout);
        View tryIcon = homeTopLayout.findViewById(R.id.ic_try_icon);
        tryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Home) getActivity()).clickedOnCamera();
            }
        });
        View homeBottomLayout = inflater.inflate(R.layout.home_bottom_layout, null);
        // Index 1 places the bottom layout right after the top one, ahead of anything already in
        // the container.
        introLayout.addView(homeBottomLayout, 1);
        OfferingCardAdapter offeringCardAdapter = new OfferingCardAdapter(new OfferingCardAdapter.OnClickListener() {
            @Override
            public void clickedOnOfferingCard(ModeAdapter.BeautyMode beautyMode) {
                ((Home) getActivity()).clickedOnCamera(beautyMode);
            }
        });
        RecyclerView offeringsCardRecyclerView = homeBottomLayout.findViewById(R.id.offeringsRecyclerView);
        // A LinearLayoutManager built with only a context lays the cards out vertically.
        offeringsCardRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        offeringsCardRecyclerView.setAdapter(offeringCardAdapter);

        // Hair is left out on these device models, so their subtext leaves it out too
        if (Build.MODEL.contains("SM-G981") || Build.MODEL.contains("SM-G986") || Build.MODEL.contains("SM-G988") || Build.MODEL.contains("SM-G980")) {
            // The model check is a substring match, so any model name containing one of these
            // prefixes gets the text without hair.
            headingDescription.setText(R.string.home_top_layout_subtext_no_hair);
        }

        return rootView;
    }

    public static String getIntroFragmentTag() {
        return TAG;
    }
}
