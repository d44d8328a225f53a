package com.raldevel.mediapipe.helpers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.components.TextureFrameConsumer;
import com.google.mediapipe.framework.AndroidPacketCreator;
import com.google.mediapipe.framework.Graph;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketCallback;
import com.google.mediapipe.framework.SurfaceOutput;
import com.google.mediapipe.framework.TextureFrame;

/**
 * Feeds the frames the converter hands over into the graph. For each frame the will-add listener
 * is told the frame's timestamp first, so packets it adds share that timestamp, and then the frame
 * goes in on the input stream. The graph's video output is shown through getVideoSurfaceOutput.
 */
public class FrameProcessor implements TextureFrameConsumer {

    /**
     * Called on the frame's thread just before a frame with this timestamp enters the graph.
     */
    public interface OnWillAddFrameListener {
        void onWillAddFrame(long timestamp);
    }

    private final Graph graph;
    private final AndroidPacketCreator packetCreator;
    private final SurfaceOutput videoSurfaceOutput;
    private final String inputStream;
    private OnWillAddFrameListener addFrameListener;

    /**
     * While set, its pixels go into the graph in place of each camera frame.
     */
    private volatile TextureFrame stillImage;

    /**
     * The graph here is the hair-colour graph itself, so graphName is not loaded from the assets,
     * and it shares no GL state with parentNativeContext.
     */
    public FrameProcessor(Context context, long parentNativeContext, String graphName, String inputStream, String outputStream) {
        this.inputStream = inputStream;
        graph = new Graph();
        packetCreator = new AndroidPacketCreator();
        videoSurfaceOutput = graph.addSurfaceOutput(outputStream);
    }

    public void setOnWillAddFrameListener(OnWillAddFrameListener listener) {
        addFrameListener = listener;
    }

    public void addPacketCallback(String outputStream, PacketCallback callback) {
        graph.addPacketCallback(outputStream, callback);
    }

    public SurfaceOutput getVideoSurfaceOutput() {
        return videoSurfaceOutput;
    }

    /**
     * Starts the graph ahead of the first frame. Safe to call again.
     */
    public void preheat() {
        graph.startRunningGraph();
    }

    /**
     * From now on the graph gets this picture instead of the camera frames.
     */
    public void setStillImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        stillImage = new TextureFrame(width, height, pixels, 0);
    }

    public void switchToCameraPreview() {
        stillImage = null;
    }

    public AndroidPacketCreator getPacketCreator() {
        return packetCreator;
    }

    public Graph getGraph() {
        return graph;
    }

    @Override
    public void onNewFrame(TextureFrame frame) {
        preheat();
        long timestamp = frame.getTimestamp();
        TextureFrame still = stillImage;
        if (still != null) {
            frame = new TextureFrame(still.getWidth(), still.getHeight(), still.getPixels(), timestamp);
        }
        if (addFrameListener != null) {
            addFrameListener.onWillAddFrame(timestamp);
        }
        Packet framePacket = packetCreator.createFrame(frame);
        graph.addConsumablePacketToInputStream(inputStream, framePacket, timestamp);
        framePacket.release();
    }
}
