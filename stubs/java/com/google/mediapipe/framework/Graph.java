// Stand-in for the MediaPipe framework library (Graph): a plain Java version of the hair-colour
// graph, no GPU and no segmentation model. Its inputs are a video frame and the int packets
// "red", "green" and "blue" of the same timestamp; for each frame it puts out, on "frame_output"
// and "output_video", the frame tinted with that colour: every pixel becomes the colour scaled by
// the pixel's grey level against mid-grey (128), so the converter's plain grey frames come out in
// exactly the chosen colour. The whole picture counts as hair. Not the real library.
package com.google.mediapipe.framework;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Graph {
    private static final String RED_STREAM = "red";
    private static final String GREEN_STREAM = "green";
    private static final String BLUE_STREAM = "blue";
    private static final String[] OUTPUT_STREAMS = {"frame_output", "output_video"};
    private static final int MID_GREY = 128;

    private final Map<String, List<PacketCallback>> callbacks = new ConcurrentHashMap<>();
    private final Map<String, SurfaceOutput> surfaceOutputs = new ConcurrentHashMap<>();
    /** The latest int packet of each input stream, with its timestamp. */
    private final Map<String, long[]> inputValues = new ConcurrentHashMap<>();
    private volatile boolean running;
    private volatile boolean tornDown;

    public void addPacketCallback(String streamName, PacketCallback callback) {
        callbacks.computeIfAbsent(streamName, name -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /**
     * The frames put out on streamName are shown through the returned output.
     */
    public SurfaceOutput addSurfaceOutput(String streamName) {
        SurfaceOutput output = new SurfaceOutput();
        surfaceOutputs.put(streamName, output);
        return output;
    }

    /**
     * Packets are taken only once the graph runs; earlier ones are dropped. A torn-down graph
     * can't run again.
     */
    public void startRunningGraph() {
        if (tornDown) {
            throw new IllegalStateException("Invalid context, tearDown() might have been called already.");
        }
        running = true;
    }

    /**
     * Stops the graph and drops its callbacks, outputs and inputs; the graph can't be used after
     * this.
     */
    public void tearDown() {
        tornDown = true;
        running = false;
        callbacks.clear();
        surfaceOutputs.clear();
        inputValues.clear();
    }

    /**
     * Takes the packet's value at once, so the caller may release its packet right after. A
     * frame is put out when the red, green and blue packets of its timestamp have arrived;
     * otherwise it is dropped.
     */
    public void addConsumablePacketToInputStream(String streamName, Packet packet, long timestamp) {
        if (!running) {
            return;
        }
        Object value = packet.getValue();
        if (value instanceof TextureFrame) {
            long[] red = inputValues.get(RED_STREAM);
            long[] green = inputValues.get(GREEN_STREAM);
            long[] blue = inputValues.get(BLUE_STREAM);
            if (red == null || green == null || blue == null
                    || red[0] != timestamp || green[0] != timestamp || blue[0] != timestamp) {
                return;
            }
            TextureFrame tinted = tint((TextureFrame) value, (int) red[1], (int) green[1], (int) blue[1], timestamp);
            putOut(tinted);
        } else {
            inputValues.put(streamName, new long[]{timestamp, (Integer) value});
        }
    }

    private static TextureFrame tint(TextureFrame frame, int red, int green, int blue, long timestamp) {
        int[] in = frame.getPixels();
        int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            int pixel = in[i];
            int grey = (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) / 3;
            out[i] = (pixel & 0xFF000000)
                    | (scale(red, grey) << 16)
                    | (scale(green, grey) << 8)
                    | scale(blue, grey);
        }
        return new TextureFrame(frame.getWidth(), frame.getHeight(), out, timestamp);
    }

    private static int scale(int channel, int grey) {
        return Math.min(255, Math.max(0, channel) * grey / MID_GREY);
    }

    private void putOut(TextureFrame frame) {
        for (String streamName : OUTPUT_STREAMS) {
            SurfaceOutput output = surfaceOutputs.get(streamName);
            if (output != null) {
                output.show(frame);
            }
            List<PacketCallback> streamCallbacks = callbacks.get(streamName);
            if (streamCallbacks != null) {
                for (PacketCallback callback : streamCallbacks) {
                    callback.process(new Packet(frame));
                }
            }
        }
    }
}
