// Stand-in for the MediaPipe framework library (PacketGetter): reads the size and pixel bytes of
// a frame packet. Byte order: the bytes are laid out as this host's ARGB_8888 bitmap buffers hold
// them, so Bitmap.copyPixelsFromBuffer shows the frame's true colours: R,G,B,A on a device (as
// the real library gives), B,G,R,A under Robolectric's native graphics. The layout is found once
// by writing a known colour into a 1x1 bitmap. Not the real library.
package com.google.mediapipe.framework;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

public class PacketGetter {
    private static Boolean bitmapBuffersHoldBgra;

    public static int getImageWidth(Packet packet) {
        return ((TextureFrame) packet.getValue()).getWidth();
    }

    public static int getImageHeight(Packet packet) {
        return ((TextureFrame) packet.getValue()).getHeight();
    }

    /**
     * Puts four bytes per pixel, row by row, from the buffer's position on.
     */
    public static void getImageData(Packet packet, ByteBuffer buffer) {
        boolean bgra = bitmapBuffersHoldBgra();
        int[] pixels = ((TextureFrame) packet.getValue()).getPixels();
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            byte red = (byte) Color.red(pixel);
            byte blue = (byte) Color.blue(pixel);
            bytes[4 * i] = bgra ? blue : red;
            bytes[4 * i + 1] = (byte) Color.green(pixel);
            bytes[4 * i + 2] = bgra ? red : blue;
            bytes[4 * i + 3] = (byte) Color.alpha(pixel);
        }
        buffer.put(bytes);
    }

    private static synchronized boolean bitmapBuffersHoldBgra() {
        if (bitmapBuffersHoldBgra == null) {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.setPixel(0, 0, Color.rgb(1, 2, 3));
            ByteBuffer bytes = ByteBuffer.allocate(4);
            probe.copyPixelsToBuffer(bytes);
            bitmapBuffersHoldBgra = bytes.get(0) == 3;
            probe.recycle();
        }
        return bitmapBuffersHoldBgra;
    }
}
