/*
 * RecyclerView adapter for the filter icons of one mode (face, nail or hair) whose selected icon
 * also works as the camera shutter. A setTo method replaces the Filter list and reports the
 * requested position to the ClickListener with fromUser false. When bound, a row other than
 * currentSelectedItem only selects its filter on tap. The selected row instead takes a photo on
 * tap and records video while long-pressed, through CameraVideoButtonCallback. isHoldingFilterIcon
 * and captureImage, shared by the click, long-click and touch listeners, keep the two actions from
 * overlapping, and isLoaded decides whether rows show a progress spinner.
 */
package com.raldevel.ficto.adapter;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.raldevel.ficto.R;

import java.util.ArrayList;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    private static final String TAG = "FilterAdapter";
    private int currentSelectedItem = 0;
    /**
     * Together with captureImage, this keeps recording and photo capture exclusive. Neither starts
     * while the other is active. This one is reset on ACTION_UP; captureImage on the next
     * ACTION_DOWN, as the photo click is posted only after ACTION_UP.
     */
    private boolean isHoldingFilterIcon = false;
    private boolean captureImage = false;
    /**
     * Set by setLoading; while false, every row except the no-filter one shows its progress bar.
     */
    private boolean isLoaded = false;

    private ArrayList<Filter> filters = new ArrayList<>();

    private ClickListener clickListener;
    private CameraVideoButtonCallback cameraVideoButtonCallback;

    public void setCurrentSelectedItem(int currentSelectedItem) {
        this.currentSelectedItem = currentSelectedItem;
        notifyDataSetChanged();
    }

    /**
     * Valid positions are 0 to 4, in the order no filter, lipstick, eyeliner, eyeshadow, blush;
     * any other value throws before the listener is called. The ClickListener must be set first.
     */
    public void setToFaceFilters(int position) {
        filters.clear();
        Filter ic_nofilter = new Filter(FilterMode.FACE_NO_FILTER, "No Filter", R.drawable.ic_nofilter);
        filters.add(ic_nofilter);
        Filter ic_lipstick = new Filter(FilterMode.FACE_LIPSTICK, "Lipstick", R.drawable.ic_lipstick);
        filters.add(ic_lipstick);
        Filter ic_liner = new Filter(FilterMode.FACE_EYELINER, "Eyeliner", R.drawable.ic_liner);
        filters.add(ic_liner);
        Filter ic_eyeshadow = new Filter(FilterMode.FACE_EYESHADOW, "Eyeshadow", R.drawable.ic_eyeshadow);
        filters.add(ic_eyeshadow);
        Filter ic_blush = new Filter(FilterMode.FACE_BLUSH, "Blush", R.drawable.ic_blush);
        filters.add(ic_blush);
        clickListener.clicked(filters.get(position).filterMode, position, false);
    }


    /**
     * Only position 0 exists, so any other position throws IndexOutOfBoundsException;
     * setToHairFilters follows the same single-entry rule.
     */
    public void setToNailFilters(int position) {
        filters.clear();
        Filter nailbasic = new Filter(FilterMode.NAIL_BASIC, "Nail", R.drawable.nail_icon);
        filters.add(nailbasic);
        clickListener.clicked(filters.get(position).filterMode, position, false);

    }


    public void setToHairFilters(int position) {
        filters.clear();
        Filter hairbasic = new Filter(FilterMode.HAIR_BASIC, "Hair", R.drawable.hair_icon);
        filters.add(hairbasic);
        clickListener.clicked(filters.get(position).filterMode, position, false);
    }


    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setCameraVideoButtonCallback(CameraVideoButtonCallback cameraVideoButtonCallback) {
        this.cameraVideoButtonCallback = cameraVideoButtonCallback;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_view_filter, null);
        return new FilterViewHolder(view);
    }

    private View.OnLongClickListener filterHoldListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press is ignored while a recording is already held or a photo was taken
            // during this touch.
            if (!isHoldingFilterIcon && !captureImage) {
                isHoldingFilterIcon = true;
                if (null == cameraVideoButtonCallback) {
                    throw new NullPointerException("CameraVideoButtonCallback is Null");
                }
                cameraVideoButtonCallback.onStartVideoRecord();
            }
            // Returning true consumes the long press, so the release that follows does not also
            // fire the photo click.
            return true;
        }
    };

    private View.OnTouchListener filterTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.onTouchEvent(event);
            // A new touch allows photo capture again.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                captureImage = false;
            }
            // Lifting the finger ends a recording started by the long press.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isHoldingFilterIcon) {
                    isHoldingFilterIcon = false;
                    if (null == cameraVideoButtonCallback) {
                        throw new NullPointerException("CameraVideoButtonCallback is Null");
                    }
                    cameraVideoButtonCallback.onEndVideoRecord();
                }
            }
            // Returning false leaves the event unconsumed, so the view's own click and long-click
            // handling still sees it.
            return false;
        }
    };


    @Override
    public void onBindViewHolder(final FilterViewHolder holder, final int position) {
        final Filter filter = filters.get(position);
        holder.iconView.setImageResource(filter.iconRes);
        // Example: with isLoaded false, the no-filter row hides its spinner while the lipstick row
        // shows one; after setLoading(true), every spinner is hidden.
        if (isLoaded  || filter.filterMode == FilterMode.FACE_NO_FILTER) {
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        // Rows are recycled, so an unselected row must clear the long-click and touch listeners
        // that a previously selected row may have left on the same view.
        if (currentSelectedItem != position) {
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.clicked(filter.filterMode, position, true);
                }
            });
            holder.iconView.setOnLongClickListener(null);
            holder.iconView.setOnTouchListener(null);
        } else {
            // Trace of a tap on the selected row: ACTION_DOWN clears captureImage, ACTION_UP finds
            // no recording, and then this click calls onPhotoClick. A long press instead starts
            // recording, and its ACTION_UP ends it without a click.
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isHoldingFilterIcon && !captureImage) {
                        if (null == cameraVideoButtonCallback) {
                            throw new NullPointerException("CameraVideoButtonCallback is Null");
                        }
                        cameraVideoButtonCallback.onPhotoClick();
                        // Blocks further photos and long-press recording until the touch listener
                        // sees the next ACTION_DOWN.
                        captureImage = true;
                    }
                }
            });
            holder.iconView.setOnLongClickListener(filterHoldListener);
            holder.iconView.setOnTouchListener(filterTouchListener);
        }
    }

    /**
     * The flag is stored as given: passing true marks the filters loaded and hides the spinners on
     * the redraw that follows.
     */
    public void setLoading(boolean isLoading) {
        Log.d(TAG, "setLoading: isLoaded ");
        this.isLoaded = isLoading;
        notifyDataSetChanged();
    }

    public FilterMode getFilterMode(int position) {
        return filters.get(position).filterMode;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        ProgressBar progressBar;

        public FilterViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iconImage);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    public interface ClickListener {
        void clicked(FilterMode filter, int position, boolean fromUser);
    }

    public interface CameraVideoButtonCallback {
        void onStartVideoRecord();

        void onEndVideoRecord();

        void onPhotoClick();
    }

    public String getTitle(int position) {
        return filters.get(position).title;
    }

    public enum FilterMode {
        FACE_NO_FILTER, FACE_LIPSTICK, FACE_BLUSH, FACE_EYELINER, FACE_KAJAL, FACE_EYESHADOW, NAIL_BASIC, HAIR_BASIC
    }

    /**
     * One icon entry: filterMode is what the ClickListener receives, title is what getTitle
     * returns, and iconRes is the drawable set on bind.
     */
    public class Filter {
        FilterMode filterMode;
        String title;
        int iconRes;

        public Filter(FilterMode filterMode, String title, int iconRes) {
            this.filterMode = filterMode;
            this.title = title;
            this.iconRes = iconRes;
        }
    }
}
