/*
 * Horizontal snapping carousel of filters for the current beauty mode, which remembers the chosen
 * filter position for each mode. The three-argument setAdapter sets up the scale effect and
 * registers this view on the FilterAdapter as both its click listener and its camera/video button
 * callback. Button events are forwarded unchanged to the supplied callback. Taps and centre-item
 * changes both reach clicked, which scrolls, marks the item and reports the filter with its title.
 * changeFilters, called after setAdapter, swaps the adapter's list for a mode and tells it which
 * position to start from.
 */
package com.raldevel.ficto.ui.recyclerViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.raldevel.ficto.adapter.FilterAdapter;
import com.raldevel.ficto.adapter.ModeAdapter;
import com.raldevel.ficto.adapter.callbacks.ScrollListener;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.HashMap;

public class FiltersRecyclerView extends DiscreteScrollView implements FilterAdapter.ClickListener,
        FilterAdapter.CameraVideoButtonCallback {
    private static String TAG = "FiltersRecyclerView";

    private FilterAdapter.CameraVideoButtonCallback cameraVideoButtonCallback;
    private ScrollListener scrollListener;
    private FilterAdapter.FilterMode currentFilter;
    /**
     * Last filter position for each beauty mode, written by clicked under currentBeautyMode and
     * read by changeFilters.
     */
    private HashMap<ModeAdapter.BeautyMode, Integer> previousSelectedFilterPosition = new HashMap<>();
    private ModeAdapter.BeautyMode currentBeautyMode;

    public FiltersRecyclerView(Context context) {
        super(context);
    }

    public FiltersRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FiltersRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Passes null listener and callback, which the checks below reject, so callers must use
        // the three-argument form.
        setAdapter(adapter, null, null);
    }

    public void setAdapter(RecyclerView.Adapter adapter, ScrollListener scrollListener, FilterAdapter.CameraVideoButtonCallback cameraVideoButtonCallback) {
        if (!(adapter instanceof FilterAdapter))
            throw new IllegalArgumentException("Wrong Adapter.Required Adapter of Type FilterAdapter");
        if (adapter == null || scrollListener == null || cameraVideoButtonCallback == null)
            throw new NullPointerException();
        else {
            this.scrollListener = scrollListener;
            this.cameraVideoButtonCallback = cameraVideoButtonCallback;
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
        ((FilterAdapter) adapter).setClickListener(this);
        ((FilterAdapter) adapter).setCameraVideoButtonCallback(this);
        // Fires whenever the centred item changes, not only when a scroll settles, so each new
        // centre item immediately becomes the selected filter.
        addOnItemChangedListener(new OnItemChangedListener<RecyclerView.ViewHolder>() {
            @Override
            public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int i) {
                if (!isComputingLayout()) {
                    FilterAdapter adapter = (FilterAdapter) getAdapter();
                    clicked(adapter.getFilterMode(i), i, true);
                }
            }
        });

    }


    @Override
    public void clicked(FilterAdapter.FilterMode filter, int position, boolean scroll) {
        // Selecting the same filter again returns early, so the listener is not told twice about
        // one filter.
        if (currentFilter == filter)
            return;
        currentFilter = filter;
        // Keyed by the mode that changeFilters set; before any changeFilters call the key is null.
        previousSelectedFilterPosition.put(currentBeautyMode, position);
        if (scroll) {
            smoothScrollToPosition(position);
        } else {
            scrollToPosition(position);
        }
        updateSelectedItem(position);
        // The title is looked up by position after the selection update and sent along with the
        // filter.
        String title = ((FilterAdapter) getAdapter()).getTitle(position);
        scrollListener.onFilterChange(filter, title);
    }

    private void updateSelectedItem(int position) {
        ((FilterAdapter) getAdapter()).setCurrentSelectedItem(position);
    }

    @Override
    public void onPhotoClick() {
        cameraVideoButtonCallback.onPhotoClick();
    }

    @Override
    public void onStartVideoRecord() {
        cameraVideoButtonCallback.onStartVideoRecord();
    }

    @Override
    public void onEndVideoRecord() {
        cameraVideoButtonCallback.onEndVideoRecord();
    }

    public void changeFilters(ModeAdapter.BeautyMode beautyMode) {
        FilterAdapter adapter = (FilterAdapter) getAdapter();
        // Set before the switch so that later clicked calls store their positions under this mode.
        this.currentBeautyMode = beautyMode;
        Log.d("getclickBeautyMode", " changeFilter " + beautyMode);

        // FACE and HAIR reuse the saved position or seed it with 0, whereas NAIL always restarts
        // at 0 and forces a full redraw through notifyDataSetChanged.
        switch (beautyMode) {

            case FACE:

                if (previousSelectedFilterPosition.containsKey(ModeAdapter.BeautyMode.FACE))
                    adapter.setToFaceFilters(previousSelectedFilterPosition.get(ModeAdapter.BeautyMode.FACE));
                else {
                    previousSelectedFilterPosition.put(ModeAdapter.BeautyMode.FACE, 0);
                    adapter.setToFaceFilters(0);
                }
                break;

            case NAIL:
                previousSelectedFilterPosition.put(ModeAdapter.BeautyMode.NAIL, 0);
                adapter.setToNailFilters(0);
                adapter.notifyDataSetChanged();
                break;


            case HAIR:
                if (previousSelectedFilterPosition.containsKey(ModeAdapter.BeautyMode.HAIR))
                    adapter.setToHairFilters(previousSelectedFilterPosition.get(ModeAdapter.BeautyMode.HAIR));
                else {
                    previousSelectedFilterPosition.put(ModeAdapter.BeautyMode.HAIR, 0);
                    adapter.setToHairFilters(0);
                }
                break;
        }
    }

    public void hasLoadedLibraries(boolean hasLoadedLibraries) {
        FilterAdapter adapter = (FilterAdapter) getAdapter();
        // The flag is passed unchanged to the adapter's setLoading.
        adapter.setLoading(hasLoadedLibraries);
    }

}
