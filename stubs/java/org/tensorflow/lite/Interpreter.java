// Stand-in for TensorFlow Lite's Interpreter (the served library's native parts are Android-only):
// no model is run. It takes the model buffer (a null one is refused, as a real interpreter would)
// and fills the output from the input by one per-pixel rule. Input: three floats per pixel, in
// the order blue, green, red (0..1). Output: two floats per pixel, the first the pixel's blue,
// the second its red. So with MakeUpProcessor's threshold (second > 0.7 and first < 0.9) a pixel
// counts as nail when it is strongly red and not near-white: reddish pixels are nails. Not the
// real library.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public class Interpreter {
    private static final int INPUT_FLOATS_PER_PIXEL = 3;
    private static final int FLOAT_BYTES = 4;

    private final ByteBuffer model;

    public Interpreter(ByteBuffer model) {
        if (model == null) {
            throw new IllegalArgumentException("Interpreter needs a model buffer, got null");
        }
        this.model = model;
    }

    /**
     * input and output are ByteBuffers of floats in the input's byte order. The input is read in
     * full whatever its position; the output is written from its start, leaving its position
     * after the last float written.
     */
    public void run(Object input, Object output) {
        ByteBuffer in = (ByteBuffer) input;
        ByteBuffer out = (ByteBuffer) output;
        out.rewind();
        int pixels = in.capacity() / (INPUT_FLOATS_PER_PIXEL * FLOAT_BYTES);
        for (int i = 0; i < pixels; i++) {
            int offset = i * INPUT_FLOATS_PER_PIXEL * FLOAT_BYTES;
            float blue = in.getFloat(offset);
            float red = in.getFloat(offset + 2 * FLOAT_BYTES);
            out.putFloat(blue);
            out.putFloat(red);
        }
    }
}
