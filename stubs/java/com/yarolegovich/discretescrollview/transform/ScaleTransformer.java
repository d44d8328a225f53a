/*
 * Stand-in for the DiscreteScrollView library's scale transformer
 * (com.yarolegovich.discretescrollview.transform): the centred item is drawn at the maximum
 * scale, items further out shrink linearly down to the minimum scale. Not the real library.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer implements DiscreteScrollItemTransformer {

    private float maxScale = 1f;
    private float minScale = 0.8f;

    @Override
    public void transformItem(View item, float position) {
        float closeness = 1f - Math.min(1f, Math.abs(position));
        float scale = minScale + (maxScale - minScale) * closeness;
        // The view's default pivot is its centre, so it shrinks in place.
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {

        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMaxScale(float scale) {
            transformer.maxScale = scale;
            return this;
        }

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
