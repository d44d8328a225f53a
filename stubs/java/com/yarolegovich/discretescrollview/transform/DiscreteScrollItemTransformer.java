/*
 * Stand-in for the DiscreteScrollView library's item transformer
 * (com.yarolegovich.discretescrollview.transform): changes an item's look by its distance from the
 * centre of the list. Not the real library.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    /**
     * @param item     a child view of the list
     * @param position its distance from the centre, from -1 (clamp distance or more towards the
     *                 start) over 0 (centred) to 1 (clamp distance or more towards the end)
     */
    void transformItem(View item, float position);
}
