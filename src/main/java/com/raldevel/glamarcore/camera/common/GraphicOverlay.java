package com.raldevel.glamarcore.camera.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview. It holds a list of graphics and draws them in the order
 * they were added, so a later graphic covers an earlier one. Graphics give their positions in the
 * pixels of the upright camera image; the overlay scales them to its own size.
 */
public class GraphicOverlay extends View {

    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;

    /**
     * Base class of everything the overlay draws.
     */
    public abstract static class Graphic {

        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draws the graphic on the canvas of the overlay.
         */
        public abstract void draw(Canvas canvas);

        /**
         * Turns a horizontal length in image pixels into overlay pixels.
         */
        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScaleFactor;
        }

        /**
         * Turns a vertical length in image pixels into overlay pixels.
         */
        public float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes every graphic and asks for a redraw.
     */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the size of the upright camera image the graphics are placed in.
     */
    public void setImageSize(int imageWidth, int imageHeight) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Graphic> toDraw;
        synchronized (lock) {
            if (imageWidth != 0 && imageHeight != 0) {
                widthScaleFactor = (float) canvas.getWidth() / (float) imageWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) imageHeight;
            }
            toDraw = new ArrayList<>(graphics);
        }
        for (Graphic graphic : toDraw) {
            graphic.draw(canvas);
        }
    }
}
