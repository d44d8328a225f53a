/*
 * Horizontal snapping carousel of colour swatches for the active filter, which remembers the
 * chosen swatch for each filter. The two-argument setAdapter sets up the scale effect and
 * registers this view as the ColorAdapter's click listener and as a scroll-end listener. Taps and
 * finished swipes therefore both go through clicked, which scrolls, marks the item and reports the
 * colour to the ScrollListener. changeColors must run after setAdapter: it reloads the adapter's
 * palette for a filter, then restores that filter's last position through clicked. currentFilter
 * and previousSelectedColorPosition are shared by both paths.
 */
package com.raldevel.ficto.ui.recyclerViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.raldevel.ficto.adapter.ColorAdapter;
import com.raldevel.ficto.adapter.FilterAdapter;
import com.raldevel.ficto.adapter.callbacks.ScrollListener;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.HashMap;

public class ColorRecyclerView extends DiscreteScrollView implements ColorAdapter.ClickListener {

    private static String TAG = "ColorsRecyclerView";
    /**
     * Key under which clicked stores positions; changeColors sets it before calling clicked, so a
     * restored position is saved under the new filter.
     */
    private FilterAdapter.FilterMode currentFilter;

    /**
     * Last chosen position for each filter, read by changeColors to restore a selection; a filter
     * with no entry starts at 0.
     */
    private HashMap<FilterAdapter.FilterMode, Integer> previousSelectedColorPosition = new HashMap<>();
    /**
     * Compared by reference in clicked so that a repeated selection of the same colour is dropped.
     */
    private ColorAdapter.Color currentColor;

    private ScrollListener scrollListener;

    public ColorRecyclerView(Context context) {
        super(context);
    }

    public ColorRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Passes a null listener, which the checks below reject, so callers must use the
        // two-argument form.
        setAdapter(adapter, null);
    }

    public void setAdapter(RecyclerView.Adapter adapter, ScrollListener scrollListener) {
        // The type test comes first, so a null adapter is rejected here as the wrong type rather
        // than by the null check.
        if (!(adapter instanceof ColorAdapter)) {
            throw new IllegalArgumentException("Wrong Adapter.Required Adapter of Type ColorAdapter");
        }
        if (adapter == null || scrollListener == null) {
            throw new NullPointerException();
        } else {
            this.scrollListener = scrollListener;
            // Attached before the scroll listener is added, because that listener's callback reads
            // the adapter back through getAdapter().
            super.setAdapter(adapter);
            setSlideOnFling(true);
            // The centred swatch stays at full size and its neighbours shrink toward 70% as they
            // move away.
            setItemTransformer(new ScaleTransformer.Builder()
                    .setMaxScale(1f)
                    .setMinScale(0.7f)
                    .build());
            setOrientation(DSVOrientation.HORIZONTAL);
            initializeScrollListener(adapter);

        }
    }


    private void initializeScrollListener(RecyclerView.Adapter adapter) {
        ((ColorAdapter) adapter).setClickListener(this);
        addScrollStateChangeListener(new ScrollStateChangeListener<RecyclerView.ViewHolder>() {
            @Override
            public void onScrollStart(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public void onScrollEnd(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                // Skipped while RecyclerView is computing layout, so no selection change is made
                // mid-pass; otherwise a scroll that settles on position 4 selects adapter colour 4
                // with smooth scrolling.
                if (!isComputingLayout()) {
                    ColorAdapter adapter = (ColorAdapter) getAdapter();
                    clicked(adapter.getColor(i), i, true);
                }
            }

            @Override
            public void onScroll(float v, int i, int i1, @Nullable RecyclerView.ViewHolder viewHolder, @Nullable RecyclerView.ViewHolder viewHolder1) {

            }
        });
    }

    private void updateSelectedItem(int position) {
        ((ColorAdapter) getAdapter()).setCurrentSelectedItem(position);
    }


    @Override
    public void clicked(ColorAdapter.Color color, int position, boolean scroll) {
        // A repeated selection of the same Color object does nothing: no position is saved, no
        // scroll happens and the listener is not called again.
        if (currentColor == color) {
            return;
        }
        // Saved under the current filter key; before the first changeColors call that key is null,
        // which HashMap accepts as a key.
        previousSelectedColorPosition.put(currentFilter, position);
        currentColor = color;
        // Taps and scroll ends animate, while a restore from changeColors jumps straight to the
        // position.
        if (scroll) {
            smoothScrollToPosition(position);
        } else {
            scrollToPosition(position);
        }
        updateSelectedItem(position);
        scrollListener.onColorChange(color);

    }

    public void changeColors(FilterAdapter.FilterMode currentFilter) {
        ColorAdapter adapter = (ColorAdapter) getAdapter();
        // -1 means no color gets selected for this filter
        int positionToScroll = -1;
        this.currentFilter = currentFilter;
        // Each filter that has colours loads its palette and restores its saved position, or 0 the
        // first time. For example, the first switch to FACE_BLUSH gives 0; if the user then
        // settles on swatch 3, returning to FACE_BLUSH restores 3.
        switch (currentFilter) {
            case HAIR_BASIC:
                adapter.initializeHairColors("hair");
                if (previousSelectedColorPosition.containsKey(FilterAdapter.FilterMode.HAIR_BASIC))
                    positionToScroll = previousSelectedColorPosition.get(FilterAdapter.FilterMode.HAIR_BASIC);
                else
                    positionToScroll = 0;
                break;
            case FACE_EYESHADOW:
                adapter.initializeEyeShadowColors("eye_shadow");
                if (previousSelectedColorPosition.containsKey(FilterAdapter.FilterMode.FACE_EYESHADOW))
                    positionToScroll = previousSelectedColorPosition.get(FilterAdapter.FilterMode.FACE_EYESHADOW);
                else
                    positionToScroll = 0;
                break;
            case FACE_EYELINER:
                adapter.initializeEyelinerColors("eye_liner");
                if (previousSelectedColorPosition.containsKey(FilterAdapter.FilterMode.FACE_EYELINER))
                    positionToScroll = previousSelectedColorPosition.get(FilterAdapter.FilterMode.FACE_EYELINER);
                else
                    positionToScroll = 0;

                break;
            case FACE_BLUSH:
                adapter.initializeBlushColors("blush");
                if (previousSelectedColorPosition.containsKey(FilterAdapter.FilterMode.FACE_BLUSH))
                    positionToScroll = previousSelectedColorPosition.get(FilterAdapter.FilterMode.FACE_BLUSH);
                else
                    positionToScroll = 0;
                break;
            case FACE_LIPSTICK:
                adapter.initializeLipsColors("lips");
                if (previousSelectedColorPosition.containsKey(FilterAdapter.FilterMode.FACE_LIPSTICK))
                    positionToScroll = previousSelectedColorPosition.get(FilterAdapter.FilterMode.FACE_LIPSTICK);
                else
                    positionToScroll = 0;
                break;
            case FACE_KAJAL:
                adapter.initializeKajalColors("kajal");
                if (previousSelectedColorPosition.containsKey(FilterAdapter.FilterMode.FACE_KAJAL))
                    positionToScroll = previousSelectedColorPosition.get(FilterAdapter.FilterMode.FACE_KAJAL);
                else
                    positionToScroll = 0;
                break;
            // Nail and no-filter modes reload colours but leave positionToScroll at -1, so no
            // colour is selected or reported for them.
            case NAIL_BASIC:
                adapter.initializeNailColors("nail");
                break;
            case FACE_NO_FILTER:
                adapter.initializeNoFilterColors();
                break;
        }
        Log.d(TAG, "changeColors: position " + positionToScroll + "filter " + this.currentFilter);
        // The restore goes through clicked with scroll false for an immediate jump; if the colour
        // at that position is already currentColor, clicked returns before saving or reporting
        // anything.
        if (positionToScroll != -1) {
            clicked(adapter.getColor(positionToScroll), positionToScroll, false);
        }

    }
}
