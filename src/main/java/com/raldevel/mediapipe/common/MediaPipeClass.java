/*
 * Runs camera frames through a MediaPipe graph loaded from GRAPH_NAME and turns its output frames
 * into photos or a short MP4 video. onCreate loads the native library and builds the EGL context,
 * frame processor and output callback; startPreview then opens the camera, adds a hidden
 * SurfaceView and wires a texture converter into the processor. Before each frame enters the
 * graph, RGBHandler sends the current red, green and blue values as int32 packets, and switchColor
 * changes those values. The output callback reads pixels only while a capture flag is set, and
 * getBitmap routes the scaled frame either to the photo callback or to FrametoVideo tasks that
 * encode a file. pausePreview releases the preview so startPreview can build it again, and stop
 * ends the instance.
 */
package com.raldevel.mediapipe.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.raldevel.glamarcore.utils.callbacks.ImageCaptureCallback;
import com.raldevel.glamarcore.utils.callbacks.PreviewCallback;
import com.raldevel.glamarcore.utils.callbacks.VideoCaptureCallback;
import com.raldevel.mediapipe.helpers.FrameProcessor;
import com.google.mediapipe.components.CameraHelper;
import com.google.mediapipe.components.ExternalTextureConverter;
import com.google.mediapipe.components.PermissionHelper;
import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketCallback;
import com.google.mediapipe.framework.PacketGetter;
import com.google.mediapipe.glutil.EglManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

public class MediaPipeClass {
    /**
     * Input stream names that RGBHandler feeds with one int32 packet each per frame; they must
     * match the stream names declared in the graph file.
     */
    private static final String RED_INPUT_STREAM = "red";
    private static final String GREEN_INPUT_STREAM = "green";
    private static final String BLUE_INPUT_STREAM = "blue";

    /**
     * Hands scaled frames from getBitmap to FrametoVideo tasks, each of which polls one bitmap; a
     * video start replaces it with a fresh queue, dropping frames left from an earlier recording.
     * Being static, it is shared by every instance.
     */
    static ConcurrentLinkedQueue<Bitmap> bitmapQueue = new ConcurrentLinkedQueue<>();
    /**
     * Monitor held while the start task creates the encoder and while the end task encodes the
     * final frame.
     */
    private Object lock = new Object();

    private SurfaceTexture previewFrameTexture;
    /**
     * Set on the first output frame after a preview starts, so previewCallback fires once;
     * pausePreview clears it so the next preview reports again.
     */
    private boolean previewStarted=false;


    //Callbacks
    private PreviewCallback previewCallback;
    private ImageCaptureCallback imageCaptureCallback;
    private VideoCaptureCallback videoCaptureCallback;

    // Hair Color Config
    protected int red_progress=68;
    protected int green_progress=51;
    protected int blue_progress=121;
    /**
     * RGBHandler overwrites and releases these on every frame, so they only ever hold the latest
     * packets.
     */
    public Packet red_packet,green_packet,blue_packet;


    public static final String GRAPH_NAME = "hairsegmentationgpu.binarypb";
    private static final String TAG = "MediaPipeMainActivity";
    /**
     * Applied both to the converter input and to the processor's display output.
     */
    private static final boolean FLIP_FRAMES_VERTICALLY = true;
    private static final String INPUT_VIDEO_STREAM_NAME = "input_video";
    private static final String OUTPUT_VIDEO_STREAM_NAME = "output_video";

    /**
     * Extra graph output stream whose packets hold the RGBA frames read for photo and video
     * capture.
     */
    private String IMAGE_FRAME_OUTPUT_STREAM = "frame_output";

    /**
     * These flags are set from the caller's thread and read in the packet callback; captureVideo
     * with videoStart marks the first recorded frame, and videoEnd marks the last.
     */
    private boolean captureImage = false;
    private boolean captureVideo = false;
    private boolean videoStart = false;
    private boolean videoEnd = false;

    private static final CameraHelper.CameraFacing CAMERA_FRONT = CameraHelper.CameraFacing.FRONT;

    /**
     * CURRENT_FACING below is static, so the chosen side carries over to the next instance until
     * stop resets it to front.
     */
    private static final CameraHelper.CameraFacing CAMERA_REAR = CameraHelper.CameraFacing.BACK;

    //Setting the default facing
    private static CameraHelper.CameraFacing CURRENT_FACING = CAMERA_FRONT;

    private SurfaceView previewDisplayView;
    /**
     * Project helper, distinct from the MediaPipe CameraHelper imported above; startCamera creates
     * it and stop clears it.
     */
    private com.raldevel.mediapipe.helpers.CameraHelper cameraHelper;

    // Creates and manages an {@link EGLContext}.
    private EglManager eglManager;

    // Sends camera-preview frames into a MediaPipe graph for processing, and displays the processed
    // frames onto a {@link Surface}.
    private FrameProcessor processor;
    // Converts the GL_TEXTURE_EXTERNAL_OES texture from Android camera into a regular texture to be
    // consumed by {@link FrameProcessor} and the underlying MediaPipe graph.
    private ExternalTextureConverter converter;

    protected ViewGroup preview_display_layout;

    protected Activity activity;

    private RGBHandler rgbHandler;

    // Video recording state shared between the encoding tasks
    FileChannelWrapper out=null;
    /**
     * file and encoder are set by the start task and used by later tasks; the end task hands file
     * to videoCaptureCallback.
     */
    File file;
    AndroidSequenceEncoder encoder;

    /**
     * Only stores references; nothing graph-related exists until onCreate runs.
     */
    public MediaPipeClass(Activity activity, ViewGroup preview_display_layout) {
        this.activity=activity;
        this.preview_display_layout = preview_display_layout;
    }

    /**
     * Must run before startPreview, which uses eglManager and processor. On API level 22
     * (LOLLIPOP_MR1) the whole setup is skipped, and both stay null.
     */
    public void onCreate() {
        if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.LOLLIPOP_MR1) {
            System.loadLibrary("mediapipe_jni");
            eglManager = new EglManager(null);
            AndroidAssetUtil.initializeNativeAssetManager(activity);
            processor =
                    new FrameProcessor(
                            activity,
                            eglManager.getNativeContext(),
                            GRAPH_NAME,
                            INPUT_VIDEO_STREAM_NAME,
                            OUTPUT_VIDEO_STREAM_NAME);
            // Registered as the will-add-frame listener, so the color packets carry the same
            // timestamp as each camera frame.
            rgbHandler = new RGBHandler();
            processor.setOnWillAddFrameListener(rgbHandler);

            // Runs for every output frame; pixels are copied only while a photo or a video capture
            // is pending.
            processor.addPacketCallback(
                    IMAGE_FRAME_OUTPUT_STREAM,
                    new PacketCallback() {
                        @Override
                        public void process(Packet packet) {
                            Log.d(TAG, "process: started");
                            if (!previewStarted && previewCallback != null) {
                                previewStarted = true;
                                previewCallback.onPreviewStarted();
                            }
                            if (captureImage) {
                                int width = PacketGetter.getImageWidth(packet);
                                int height = PacketGetter.getImageHeight(packet);
                                // Four bytes per RGBA pixel; for example, a 720 by 1280 frame
                                // needs 3,686,400 bytes.
                                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * 4);
                                PacketGetter.getImageData(packet, byteBuffer);
                                getBitmap(byteBuffer, width, height);
                            } else if (captureVideo) {
                                int width = PacketGetter.getImageWidth(packet);
                                int height = PacketGetter.getImageHeight(packet);
                                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * 4);
                                PacketGetter.getImageData(packet, byteBuffer);
                                getBitmap(byteBuffer, width, height);
                                // Incremented after getBitmap has checked it. The start frame is
                                // seen at 0, the next frames at 1 to 6 are skipped, and the frame
                                // at 7 is encoded, then 14, 21 and so on.
                                initialCount++;
                                packet.release();
                            }
                        }
                    });
            // Flips the processor's display output to match the flip on the converter input.
            processor.getVideoSurfaceOutput().setFlipY(FLIP_FRAMES_VERTICALLY);

            try{
                // Preheat failures are only logged.
                processor.preheat();
            }  catch (Exception e){
                Log.e("MediaPipe",""+e.getMessage());
            }


        }
    }


    public void setPreviewCallback(PreviewCallback callback) {
        this.previewCallback = callback;
    }

    /**
     * Builds a new camera, SurfaceView and converter on each call; pausePreview removes the view
     * before the next call.
     */
    public void startPreview() {
        Log.d(TAG, "startPreview: started");
        startCurrentProcessor();
    }

    /**
     * Recorded output frames since video capture began; the finishing task resets it to zero.
     */
    int initialCount=0;

    /**
     * Copies the RGBA buffer into an ARGB_8888 bitmap and scales it to 480 by 640 whatever the
     * source size, so photos and video frames share one size. The buffer is rewound because
     * copyPixelsFromBuffer reads from its current position.
     */
    private void getBitmap(ByteBuffer byteBuffer, int width, int height) {
        byteBuffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 480, 640, true);
        // A photo takes priority over video when both flags are set.
        if (captureImage) {
            storeImage(scaledBitmap);
        } else if (captureVideo) {
               // First recorded frame: a new queue drops any stale frames, then task code 1 opens
               // the file, creates the encoder and encodes this frame.
               if (videoStart) {
                   videoStart=false;
                   bitmapQueue = new ConcurrentLinkedQueue<>();
                   bitmapQueue.add(scaledBitmap);
                   new FrametoVideo().execute(1);
               } else if (videoEnd) {
                   videoEnd=false;
                   captureVideo = false;
                    bitmapQueue.add(scaledBitmap);
                   new FrametoVideo().execute(3);
               } else {
                   try {
                       // Only every 7th frame is encoded
                       if (initialCount % 7 == 0) {
                           bitmapQueue.add(scaledBitmap);
                           // One bitmap is queued per task, and each task polls one. execute runs
                           // AsyncTasks one at a time in submission order, so frames are encoded
                           // in arrival order after the start task.
                           new FrametoVideo().execute(2);
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                   }

               }
        }

    }

    /**
     * Clears the flag first, so only one frame is delivered per capturePhoto call; the callback
     * runs on the thread that delivered the packet.
     */
    private void storeImage(Bitmap bitmap) {
        captureImage = false;
        if (imageCaptureCallback != null) {
            imageCaptureCallback.successfullyCapturedImage(bitmap);
        }
    }

    /**
     * Only changes the stored side, which takes effect at the next startCamera, so the preview
     * must be paused and started again to apply it.
     */
    public void switchCamera() {
        if (CURRENT_FACING==CAMERA_FRONT) {
            CURRENT_FACING=CAMERA_REAR;
        } else {
            CURRENT_FACING=CAMERA_FRONT;
        }
    }


    private void startCurrentProcessor() {
        initiateCameraPreview();
    }

    /**
     * Unknown names leave the current values unchanged. New values reach the graph from the next
     * frame on through RGBHandler; for example, "pink" sends 157, 2 and 10.
     */
    public void switchColor(String color) {
        switch (color){
            case "pink":
                red_progress=157;
                green_progress=2;
                blue_progress=10;
                break;
            case "orange":
                red_progress=68;
                green_progress=51;
                blue_progress=121;
                break;
            case "purple":
                red_progress=191;
                green_progress=83;
                blue_progress=132;
                break;
            case "red":
                red_progress=1;
                green_progress=93;
                blue_progress=178;
                break;
            case "brown":
                red_progress=99;
                green_progress=47;
                blue_progress=75;
                break;

        }
        Log.d(TAG, "switchColor: Values are "+red_progress+" , "+green_progress+" , "+blue_progress);
    }
    /**
     * Without camera permission no camera starts, but the view and converter are still built. The
     * converter exists before the view becomes visible, which surfaceChanged relies on.
     */
    private void initiateCameraPreview() {
        if (PermissionHelper.cameraPermissionsGranted(activity)) {
            startCamera();
        }

        previewDisplayView = new SurfaceView(preview_display_layout.getContext());
        setupPreviewDisplayView(processor);

        // Built on eglManager's context, the same one the processor was created with, so its
        // output textures can be consumed by the processor.
        converter = new ExternalTextureConverter(eglManager.getContext());
        converter.setFlipY(FLIP_FRAMES_VERTICALLY);
        converter.setConsumer(processor);


    }

    /**
     * The started listener stores the camera's texture, which surfaceChanged later attaches to the
     * converter, and only then shows the view.
     */
    private void startCamera() {
        cameraHelper = new com.raldevel.mediapipe.helpers.CameraHelper();
        cameraHelper.setOnCameraStartedListener(
                surfaceTexture -> {
                    previewFrameTexture = surfaceTexture;
                    // Make the display view visible to start showing the preview. This triggers the
                    // SurfaceHolder.Callback added to (the holder of) previewDisplayView.
                    if(previewDisplayView != null)
                        previewDisplayView.setVisibility(View.VISIBLE);
                });
        cameraHelper.startCamera(activity, CURRENT_FACING, /*surfaceTexture=*/ null);
    }

    /**
     * surfaceViewVisible only controls whether the view is hidden. The view is removed from the
     * layout, and startPreview adds a new one. Any exception is printed and skips the remaining
     * release steps.
     */
    public void pausePreview(boolean surfaceViewVisible ) {
        // previewStarted is cleared first, so the next preview reports its start even if a later
        // step throws.
        try {
            previewStarted = false;
            previewFrameTexture.release();
            if(surfaceViewVisible)
            previewDisplayView.setVisibility(View.GONE);
            if(converter != null) {
                converter.close();
            }
            preview_display_layout.removeView(previewDisplayView);
            previewDisplayView=null;
            if(cameraHelper != null) {
                cameraHelper.unbindInstances();
                Log.d(TAG, "pausePreview: unbinded camera instance");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only arms the flag; the photo comes from the next output frame, and a second call before
     * then replaces the callback.
     */
    public void capturePhoto(ImageCaptureCallback imageCaptureCallback) {
        captureImage=true;
        this.imageCaptureCallback = imageCaptureCallback;
    }


    /**
     * Recording begins with the next output frame, which getBitmap treats as the start frame.
     */
    public void startCaptureVideo() {
        captureVideo = true;
        videoStart=true;
    }

    /**
     * The next output frame becomes the last one; the callback receives the file once task code 3
     * has finished encoding.
     */
    public void stopCaptureVideo(VideoCaptureCallback videoCaptureCallback) {
        videoEnd=true;
        this.videoCaptureCallback = videoCaptureCallback;
    }




    /**
     * Background encoder driven by getBitmap; every task shares out, file, encoder and the queue
     * with the outer instance.
     */
    private class FrametoVideo extends AsyncTask<Integer , Void , Void> {

        @Override
        protected void onPreExecute() {

        }
        // 1 starts a new video, 2 adds a frame, 3 adds the last frame and finishes the file. When
        // the file cannot be made, 1 stops there, and 2 and 3 only print their failure.
        @Override
        protected Void doInBackground(Integer... params) {
            if (params[0] == 1) {

                out = null;
                // The name gets a timestamp prefix to the second; createTempFile adds its own
                // unique part and the .mp4 suffix.
                String timestamp = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
                String videoName = "GlamAR-" + timestamp;
                try {
                    file = File.createTempFile(videoName, ".mp4");
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                try {
                    out = NIOUtils.writableFileChannel(file.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
                try {
                    synchronized (lock){
                        // Rational.R(10, 3) sets a frame rate of 10/3, about 3.3 frames per
                        // second, for the encoded video.
                        encoder = new AndroidSequenceEncoder(out, Rational.R(10, 3));
                        encoder.encodeImage(bitmapQueue.poll());
                        lock.notifyAll();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (params[0] == 2) {
                try {
                    // Polls the frame queued for this task; it relies on the start task having
                    // already created encoder.
                    encoder.encodeImage(bitmapQueue.poll());
                    Log.d("videoPath", " set mid ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (params[0] == 3) {
                try {
                    synchronized ( lock ) {
                        if ( encoder == null ) {
                            wait();
                        }
                        // Encodes the last frame, then finish completes the MP4 file before it is
                        // reported.
                        encoder.encodeImage(bitmapQueue.poll());
                        encoder.finish();
                        if (videoCaptureCallback != null) {
                            videoCaptureCallback.successfullyCapturedVideo(file);
                        }
                        // Reset so the next recording counts from zero.
                        initialCount = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Closes the channel after finishing, even when encoding threw.
                NIOUtils.closeQuietly(out);
            }
            return null;
        }
    }

    /**
     * Releases the camera and converter, when startPreview made them, then tears down the graph
     * and releases the EGL context that onCreate made, and drops all references, so the instance
     * can't be reused. The shared camera side goes back to the default, where the next instance
     * and its view model start.
     */
    public void stop() {
        if(converter != null) {
            converter.close();
        }
        if(cameraHelper != null) {
            cameraHelper.unbindInstances();
        }
        // The graph is torn down before the EGL context it was built on is released.
        processor.getGraph().tearDown();
        eglManager.release();
        cameraHelper=null;
        previewDisplayView=null;
        activity=null;
        converter=null;
        processor=null;
        CURRENT_FACING=CAMERA_FRONT;
    }

    /**
     * The view starts hidden and is shown by the camera start listener. The callbacks then link
     * the view's surface to the processor output and the camera texture to the converter.
     */
    private void setupPreviewDisplayView(FrameProcessor frameProcessor) {
        previewDisplayView.setVisibility(View.GONE);
        preview_display_layout.addView(previewDisplayView);
        previewDisplayView
                .getHolder()
                .addCallback(
                        new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                                frameProcessor.getVideoSurfaceOutput().setSurface(holder.getSurface());
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                Size viewSize = new Size(width, height);
                                // Maps the view size to the size that camera frames are shown at,
                                // which sets the converter's output size.
                                Size displaySize = cameraHelper.computeDisplaySizeFromViewSize(viewSize);
                                // Needs previewFrameTexture and converter to be set; the camera
                                // start listener and initiateCameraPreview do this before the view
                                // is shown.
                                converter.setSurfaceTextureAndAttachToGLContext(
                                        previewFrameTexture, displaySize.getWidth(), displaySize.getHeight());
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                // Detaches the output so the processor stops rendering to the
                                // destroyed surface.
                                frameProcessor.getVideoSurfaceOutput().setSurface(null);
                            }
                        });
    }

    private boolean isStillPreview=false;

    /**
     * Hands a still bitmap to the processor in place of camera frames; switchToCameraPreview
     * returns to the camera.
     */
    public void stillImagePreview(Bitmap bitmap) {
        processor.setStillImage(bitmap);
        isStillPreview =true;

    }

    public void switchToCameraPreview() {
        // Tolerates a null processor, as after stop, and clears the flag either way.
        if(processor!=null) {
                processor.switchToCameraPreview();
        }
        isStillPreview =false;

    }


    /**
     * Runs before each camera frame enters the graph, giving the three color streams packets
     * stamped with that frame's timestamp.
     */
    private class RGBHandler implements FrameProcessor.OnWillAddFrameListener {
        @Override
        public void onWillAddFrame(long timestamp) {
            red_packet = processor.getPacketCreator().createInt32(red_progress);
            green_packet = processor.getPacketCreator().createInt32(green_progress);
            blue_packet = processor.getPacketCreator().createInt32(blue_progress);
            processor
                    .getGraph()
                    .addConsumablePacketToInputStream(RED_INPUT_STREAM, red_packet, timestamp);
            processor
                    .getGraph()
                    .addConsumablePacketToInputStream(GREEN_INPUT_STREAM, green_packet, timestamp);
            processor
                    .getGraph()
                    .addConsumablePacketToInputStream(BLUE_INPUT_STREAM, blue_packet, timestamp);
            // Each packet is released once queued, so no packet is kept across frames.
            red_packet.release();
            green_packet.release();
            blue_packet.release();
        }
    }
}
