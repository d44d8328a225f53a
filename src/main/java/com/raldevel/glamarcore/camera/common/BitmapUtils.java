package com.raldevel.glamarcore.camera.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.nio.ByteBuffer;

/**
 * Bitmap helpers for the camera pipeline: camera frames to upright bitmaps, and the watermark put
 * on saved pictures.
 */
public class BitmapUtils {

    private static final String WATERMARK_TEXT = "GlamAR";

    /**
     * Returns a marked copy of the source and leaves the source untouched. The mark is a white
     * badge, scale times the picture's width wide and half as high, in the bottom right corner
     * (a quarter of its width away from both edges), with the text "GlamAR" written in black
     * across it.
     */
    public static Bitmap addWatermark(Context context, Bitmap source, float scale) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        float markWidth = result.getWidth() * scale;
        float markHeight = markWidth / 2;
        float margin = markWidth / 4;
        RectF mark = new RectF(result.getWidth() - margin - markWidth, result.getHeight() - margin - markHeight,
                result.getWidth() - margin, result.getHeight() - margin);

        Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.WHITE);
        canvas.drawRect(mark, badgePaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(markHeight * 0.6f);
        float textWidth = textPaint.measureText(WATERMARK_TEXT);
        // The text is shrunk to fit inside the badge with a little room on each side.
        if (textWidth > markWidth * 0.9f) {
            textPaint.setTextSize(textPaint.getTextSize() * markWidth * 0.9f / textWidth);
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = mark.centerY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(WATERMARK_TEXT, mark.centerX(), baseline, textPaint);
        return result;
    }

    /**
     * Turns an NV21 camera frame into an upright ARGB_8888 bitmap. The frame is metadata's width
     * by height; it is turned clockwise by metadata's rotation, so for 90 and 270 degrees the
     * bitmap is height by width. The colour conversion is done here pixel by pixel. The bitmap is
     * mutable: after a frame without a face the processor's renderer draws into the frame itself.
     */
    public static Bitmap getBitmap(ByteBuffer data, FrameMetadata metadata) {
        byte[] nv21 = new byte[data.remaining()];
        data.duplicate().get(nv21);
        return nv21ToBitmap(nv21, metadata.getWidth(), metadata.getHeight(), metadata.getRotation());
    }

    /**
     * NV21 holds the width × height luma bytes first, then one V and one U byte for each 2 × 2
     * block of pixels. The conversion uses the full-range BT.601 formulas that camera frames use.
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height, int rotation) {
        boolean swapsSides = rotation == 90 || rotation == 270;
        int outWidth = swapsSides ? height : width;
        int outHeight = swapsSides ? width : height;
        int[] pixels = new int[width * height];
        int frameSize = width * height;

        for (int y = 0; y < height; y++) {
            int chromaRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int chroma = chromaRow + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;

                int r = clamp(Math.round(luma + 1.402f * v));
                int g = clamp(Math.round(luma - 0.344136f * u - 0.714136f * v));
                int b = clamp(Math.round(luma + 1.772f * u));

                int outX;
                int outY;
                switch (rotation) {
                    case 90:
                        outX = height - 1 - y;
                        outY = x;
                        break;
                    case 180:
                        outX = width - 1 - x;
                        outY = height - 1 - y;
                        break;
                    case 270:
                        outX = y;
                        outY = width - 1 - x;
                        break;
                    default:
                        outX = x;
                        outY = y;
                        break;
                }
                pixels[outY * outWidth + outX] = Color.argb(255, r, g, b);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
        return bitmap;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
