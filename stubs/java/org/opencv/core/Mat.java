// Stand-in for OpenCV's Mat (the real one needs Android-only native libraries): holds a picture's
// pixels as ARGB colour ints, row by row. getNativeObjAddr gives a number that the native-lib
// stand-in turns back into this Mat through fromNativeObjAddr; as with a real Mat, the Mat must
// stay referenced while native code uses its address. Not the real library.
package org.opencv.core;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Mat {
    private static final AtomicLong nextAddress = new AtomicLong(1);
    private static final Map<Long, WeakReference<Mat>> byAddress = new ConcurrentHashMap<>();

    private final long nativeObj;

    /* Read and written by the native-lib stand-in under these names. */
    int rows;
    int cols;
    int[] pixels = new int[0];

    public Mat() {
        nativeObj = nextAddress.getAndIncrement();
        byAddress.values().removeIf(reference -> reference.get() == null);
        byAddress.put(nativeObj, new WeakReference<>(this));
    }

    public long getNativeObjAddr() {
        return nativeObj;
    }

    public int rows() {
        return rows;
    }

    public int cols() {
        return cols;
    }

    /**
     * Used by Utils: the Mat takes these pixels (ARGB, row by row) and this size.
     */
    public void setPixels(int rows, int cols, int[] pixels) {
        this.rows = rows;
        this.cols = cols;
        this.pixels = pixels;
    }

    /**
     * Used by Utils: the pixels, ARGB, row by row; not a copy.
     */
    public int[] getPixels() {
        return pixels;
    }

    /**
     * The Mat with this address, or null when it is gone.
     */
    static Mat fromNativeObjAddr(long address) {
        WeakReference<Mat> reference = byAddress.get(address);
        return reference != null ? reference.get() : null;
    }
}
