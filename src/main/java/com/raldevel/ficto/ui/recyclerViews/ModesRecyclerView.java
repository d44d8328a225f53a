/*
 * Horizontal snapping carousel of beauty modes whose selection is reported through the
 * ScrollListener. The two-argument setAdapter sets up the scale effect and registers this view as
 * the ModeAdapter's click listener and as a scroll-end listener, so taps and finished swipes both
 * reach clicked. clicked scrolls to the item, marks it in the adapter and reports the new mode,
 * ignoring a repeat of the current one.
 */
package com.raldevel.ficto.ui.recyclerViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.raldevel.ficto.adapter.ModeAdapter;
import com.raldevel.ficto.adapter.callbacks.ScrollListener;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

public class ModesRecyclerView extends DiscreteScrollView implements ModeAdapter.ClickListener {

    private static String TAG = "ModesRecyclerView";
    private ScrollListener scrollListener;
    /**
     * Starts null, so the first selection always passes the repeat check in clicked.
     */
    private ModeAdapter.BeautyMode currentBeautyMode = null;

    public ModesRecyclerView(Context context) {
        super(context);
    }

    public ModesRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ModesRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Passes a null listener, which the checks below reject, so callers must use the
        // two-argument form.
        setAdapter(adapter, null);
    }

    public void setAdapter(RecyclerView.Adapter adapter, ScrollListener scrollListener) {
        if (!(adapter instanceof ModeAdapter))
            throw new IllegalArgumentException("Wrong Adapter.Required Adapter of Type ModeAdapter");

        if (adapter == null || scrollListener == null)
            throw new NullPointerException();

        else {
            this.scrollListener = scrollListener;
            // Attached before the scroll listener is added, because that listener reads the
            // adapter back through getAdapter().
            super.setAdapter(adapter);
            setSlideOnFling(true);
            setItemTransformer(new ScaleTransformer.Builder()
                    .setMaxScale(1f)
                    .setMinScale(0.7f)
                    .build());
            setOrientation(DSVOrientation.HORIZONTAL);
            initializeScrollListener(adapter);

        }
    }

    private void initializeScrollListener(RecyclerView.Adapter adapter) {
        ((ModeAdapter) adapter).setClickListener(this);
        addScrollStateChangeListener(new ScrollStateChangeListener<RecyclerView.ViewHolder>() {

            @Override
            public void onScrollStart(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public void onScrollEnd(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                Log.d(TAG, "onScrollEnd: new position " + i);
                // Skipped while layout is being computed; otherwise the mode at the settled
                // position becomes selected, so settling on position 2 selects adapter mode 2.
                if (!isComputingLayout()) {
                    ModeAdapter adapter = (ModeAdapter) getAdapter();
                    clicked(adapter.getBeautyMode(i), i, true);
                }
            }

            @Override
            public void onScroll(float v, int i, int i1, @Nullable RecyclerView.ViewHolder viewHolder, @Nullable RecyclerView.ViewHolder viewHolder1) {

            }
        });
    }

    @Override
    public void clicked(ModeAdapter.BeautyMode beautyMode, int position, boolean scroll) {
        // Compared by identity, so reselecting the current mode leaves the scroll position, the
        // adapter and the listener untouched.
        if (currentBeautyMode == beautyMode)
            return;
        currentBeautyMode = beautyMode;


        // Taps and finished swipes both pass true here, giving an animated scroll; false jumps
        // directly.
        if (scroll) {
            smoothScrollToPosition(position);
        } else {
            scrollToPosition(position);
        }

        updateSelectedItem(position);

        scrollListener.onModeChange(beautyMode);

    }

    /**
     * Public, so a caller can mark an item in the adapter without scrolling or notifying the
     * listener.
     */
    public void updateSelectedItem(int position) {
        ((ModeAdapter) getAdapter()).setCurrentSelectedItem(position);
    }

}
