/*
 * Stand-in for the DiscreteScrollView library (com.yarolegovich.discretescrollview): a
 * RecyclerView list that settles on one centred item (LinearLayoutManager and LinearSnapHelper),
 * transforms the items by their distance from the centre and reports the centred item to its
 * scroll-state and item-changed listeners. Programmatic scrolls jump to the item and report it on
 * the main looper. Not the real library.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DiscreteScrollView extends RecyclerView {

    private LinearLayoutManager layoutManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ScrollStateChangeListener> scrollStateChangeListeners = new ArrayList<>();
    private final List<OnItemChangedListener> onItemChangedListeners = new ArrayList<>();

    private DiscreteScrollItemTransformer itemTransformer;
    private int clampTransformProgressAfter = 1;
    private boolean slideOnFling = false;

    /**
     * The centred item last reported to the listeners.
     */
    private int currentItem = NO_POSITION;
    /**
     * The item kept in the centre when the centring padding changes.
     */
    private int targetPosition = 0;
    /**
     * An item jumped to, whose exact centring is checked after the next layout.
     */
    private int centreTarget = NO_POSITION;
    /**
     * onScrollStart was sent and onScrollEnd not yet.
     */
    private boolean isScrolling = false;
    private boolean reportJumpAsScroll = false;

    /**
     * Snaps the item nearest the centre into it. Without slide on fling a fling moves one item.
     */
    private final LinearSnapHelper snapHelper = new LinearSnapHelper() {
        @Override
        public int findTargetSnapPosition(LayoutManager manager, int velocityX, int velocityY) {
            int target = super.findTargetSnapPosition(manager, velocityX, velocityY);
            if (slideOnFling || target == NO_POSITION || currentItem == NO_POSITION) {
                return target;
            }
            return Math.max(currentItem - 1, Math.min(currentItem + 1, target));
        }
    };

    private final Runnable reportJump = new Runnable() {
        @Override
        public void run() {
            boolean asScroll = reportJumpAsScroll || isScrolling;
            reportJumpAsScroll = false;
            Adapter adapter = getAdapter();
            if (adapter == null || targetPosition >= adapter.getItemCount()) {
                return;
            }
            if (asScroll && !isScrolling) {
                notifyScrollStart(currentItem != NO_POSITION ? currentItem : targetPosition);
            }
            reportSettled(targetPosition, asScroll);
        }
    };

    public DiscreteScrollView(Context context) {
        super(context);
        init(context);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false);
        setLayoutManager(layoutManager);
        // The first and last items reach the centre through the padding, drawn over by the items.
        setClipToPadding(false);
        snapHelper.attachToRecyclerView(this);
    }

    public void setSlideOnFling(boolean slideOnFling) {
        this.slideOnFling = slideOnFling;
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        transformItems();
    }

    public void setOrientation(DSVOrientation orientation) {
        layoutManager.setOrientation(orientation == DSVOrientation.HORIZONTAL ? HORIZONTAL : VERTICAL);
    }

    /**
     * Items this many item sizes or more from the centre get the transformer's outermost look;
     * the transformer's -1..1 range is spread over that distance. At least 1.
     */
    public void setClampTransformProgressAfter(int clampAfter) {
        clampTransformProgressAfter = Math.max(1, clampAfter);
        transformItems();
    }

    public <T extends ViewHolder> void addScrollStateChangeListener(@NonNull ScrollStateChangeListener<T> listener) {
        scrollStateChangeListeners.add(listener);
    }

    public <T extends ViewHolder> void addOnItemChangedListener(@NonNull OnItemChangedListener<T> listener) {
        onItemChangedListeners.add(listener);
    }

    /**
     * The adapter position of the centred item last reported, or NO_POSITION before the first.
     */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Centres the item at once; its position is reported to the item-changed listeners on the
     * main looper when it differs from the current item.
     */
    @Override
    public void scrollToPosition(int position) {
        jumpTo(position, false);
    }

    /**
     * Centres the item at once and reports it on the main looper as a finished scroll:
     * onScrollStart, onScrollEnd, then onCurrentItemChanged when it differs from the current item.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        jumpTo(position, true);
    }

    private void jumpTo(int position, boolean asScroll) {
        Adapter adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        stopScroll();
        targetPosition = position;
        centreTarget = position;
        // With the centring padding, offset 0 from the start puts the item in the centre.
        layoutManager.scrollToPositionWithOffset(position, 0);
        reportJumpAsScroll |= asScroll;
        handler.removeCallbacks(reportJump);
        handler.post(reportJump);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (updateCentringPadding()) {
            // Lays the items out again at once: a layout requested from within a layout pass
            // would be dropped.
            super.onLayout(changed, l, t, r, b);
        }
        if (centreTarget != NO_POSITION) {
            View target = layoutManager.findViewByPosition(centreTarget);
            centreTarget = NO_POSITION;
            if (target != null) {
                int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, target);
                if (distance != null && (distance[0] != 0 || distance[1] != 0)) {
                    scrollBy(distance[0], distance[1]);
                }
            }
        }
        transformItems();
    }

    /**
     * Pads both ends by half of the free space around one item, so every item, the first and the
     * last too, can stand in the centre. Returns true when the padding changed; the target item
     * is then scrolled to the centre by the next layout pass.
     */
    private boolean updateCentringPadding() {
        if (getChildCount() == 0) {
            return false;
        }
        View item = layoutManager.findViewByPosition(targetPosition);
        if (item == null) {
            item = getChildAt(0);
        }
        boolean horizontal = layoutManager.getOrientation() == HORIZONTAL;
        int padding = Math.max(0, horizontal ? (getWidth() - item.getWidth()) / 2 : (getHeight() - item.getHeight()) / 2);
        if (horizontal) {
            if (padding == getPaddingLeft() && padding == getPaddingRight()) return false;
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        } else {
            if (padding == getPaddingTop() && padding == getPaddingBottom()) return false;
            setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
        }
        layoutManager.scrollToPositionWithOffset(targetPosition, 0);
        centreTarget = targetPosition;
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE) {
            if (!isScrolling) {
                View centre = snapHelper.findSnapView(layoutManager);
                int position = currentItem != NO_POSITION ? currentItem
                        : centre != null ? getChildAdapterPosition(centre) : NO_POSITION;
                if (position != NO_POSITION) {
                    notifyScrollStart(position);
                }
            }
            return;
        }
        View centre = snapHelper.findSnapView(layoutManager);
        if (centre == null) {
            return;
        }
        int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, centre);
        if (distance[0] != 0 || distance[1] != 0) {
            // The snap helper moves it into the centre first; the next idle state reports it.
            return;
        }
        int position = getChildAdapterPosition(centre);
        if (position != NO_POSITION) {
            reportSettled(position, isScrolling);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        transformItems();
        if (scrollStateChangeListeners.isEmpty() || currentItem == NO_POSITION || (dx == 0 && dy == 0)) {
            return;
        }
        View centre = snapHelper.findSnapView(layoutManager);
        if (centre == null) {
            return;
        }
        int newPosition = getChildAdapterPosition(centre);
        View current = layoutManager.findViewByPosition(currentItem);
        // Progress from the current item towards its neighbours, -1..1, positive towards the end.
        float scrollPosition = current != null ? -Math.max(-1f, Math.min(1f, itemOffset(current)))
                : (newPosition > currentItem ? 1f : -1f);
        ViewHolder currentHolder = findViewHolderForAdapterPosition(currentItem);
        ViewHolder newHolder = newPosition != NO_POSITION ? findViewHolderForAdapterPosition(newPosition) : null;
        for (ScrollStateChangeListener listener : new ArrayList<>(scrollStateChangeListeners)) {
            listener.onScroll(scrollPosition, currentItem, newPosition, currentHolder, newHolder);
        }
    }

    private void notifyScrollStart(int position) {
        isScrolling = true;
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        for (ScrollStateChangeListener listener : new ArrayList<>(scrollStateChangeListeners)) {
            listener.onScrollStart(holder, position);
        }
    }

    /**
     * The item at position now stands in the centre: ends a scroll that was started and tells
     * the item-changed listeners when it is a new item.
     */
    private void reportSettled(int position, boolean endsScroll) {
        boolean changed = position != currentItem;
        currentItem = position;
        targetPosition = position;
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (endsScroll) {
            isScrolling = false;
            for (ScrollStateChangeListener listener : new ArrayList<>(scrollStateChangeListeners)) {
                listener.onScrollEnd(holder, position);
            }
        }
        if (changed) {
            for (OnItemChangedListener listener : new ArrayList<>(onItemChangedListeners)) {
                listener.onCurrentItemChanged(holder, position);
            }
        }
    }

    private void transformItems() {
        if (itemTransformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float offset = Math.max(-clampTransformProgressAfter, Math.min(clampTransformProgressAfter, itemOffset(child)));
            itemTransformer.transformItem(child, offset / clampTransformProgressAfter);
        }
    }

    /**
     * Distance of the child's centre from the list's centre, in child sizes; negative towards the
     * start.
     */
    private float itemOffset(View child) {
        if (layoutManager.getOrientation() == HORIZONTAL) {
            float centre = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
            return child.getWidth() == 0 ? 0f : ((child.getLeft() + child.getRight()) / 2f - centre) / child.getWidth();
        }
        float centre = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        return child.getHeight() == 0 ? 0f : ((child.getTop() + child.getBottom()) / 2f - centre) / child.getHeight();
    }

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(@NonNull T currentItemHolder, int adapterPosition);

        void onScrollEnd(@NonNull T currentItemHolder, int adapterPosition);

        void onScroll(float scrollPosition, int currentPosition, int newPosition,
                      @Nullable T currentHolder, @Nullable T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }
}
