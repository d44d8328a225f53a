/*
 * Runs a live makeup preview by switching between two pipelines: a camera source with an overlay
 * that feeds MakeUpProcessor in FACE and NAIL modes, and a MediaPipeClass preview in HAIR mode.
 * initializeCameraPreview must run first, because it creates the camera source and both processors
 * that every other method uses; downloadedLibraries then changes how switchToPlayground reports a
 * started preview and whether onStop stops MediaPipe. currentBeautyMode decides which pipeline
 * handles colours, captures, video, pause, resume and camera switches. isFront is the facing that
 * both pipelines share. isInStillMode makes colour, filter and opacity changes redraw a loaded
 * still image. Makeup opacity is read from a server config keyed by filter and colour, then scaled
 * by the slider progress.
 */
package com.raldevel.ficto.ui.fragment.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModel;

import com.raldevel.artoolkit.java.facedetection.MakeUpProcessor;
import com.raldevel.ficto.adapter.ColorAdapter;
import com.raldevel.ficto.adapter.FilterAdapter;
import com.raldevel.ficto.adapter.ModeAdapter;
import com.raldevel.ficto.utils.StorageUtils;
import com.raldevel.ficto.utils.callbacks.ImageStoredCallback;
import com.raldevel.ficto.utils.callbacks.VideoStoredCallback;
import com.raldevel.glamarcore.camera.common.BitmapUtils;
import com.raldevel.glamarcore.camera.common.CameraSource;
import com.raldevel.glamarcore.camera.common.CameraSourcePreview;
import com.raldevel.glamarcore.camera.common.GraphicOverlay;
import com.raldevel.glamarcore.utils.callbacks.ImageCaptureCallback;
import com.raldevel.glamarcore.utils.callbacks.PreviewCallback;
import com.raldevel.glamarcore.utils.callbacks.VideoCaptureCallback;
import com.raldevel.mediapipe.common.MediaPipeClass;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraViewModel extends ViewModel {

    private static final String TAG="CameraViewModel";


    /**
     * Selects the pipeline for most calls; it stays null until switchToHairMode,
     * switchToPlayground or setCurrentBeautyMode sets it.
     */
    private ModeAdapter.BeautyMode currentBeautyMode;
    /**
     * True from setStillImageBitmap until switchToCameraPreview; while it is set, each colour,
     * filter and opacity change reprocesses the still image on the overlay.
     */
    private boolean isInStillMode = false;

    /**
     * currentColor and currentFilter are the two keys setMaximumIntensity reads from configFile;
     * currentFilter changes only when setFilter picks a makeup other than FACE_NO_FILTER.
     */
    private String currentColor;
    private String currentFilter;
    /**
     * Opacity bounds on a 0 to 100 scale. Both start at 0, so a setAlpha call before any config
     * lookup gives alpha 0 whatever the progress.
     */
    private float minimumOpacity;
    private float maximumOpacity;
    /**
     * Last slider value, applied again when a new colour changes the bounds.
     */
    private int currentProgress;

    private GraphicOverlay  commonGraphicOverlay;
    private CameraSource    commonCameraSource;
    private CameraSourcePreview commonCameraSourcePreview;
    private MakeUpProcessor makeUpProcessor;
    private MediaPipeClass mediaPipeClass;
    /**
     * Starts true to match the front-facing start; switchCamera and switchToPlayground flip it
     * together with MediaPipe's camera, so the two stay on the same side.
     */
    private boolean isFront = true;
    /**
     * Held by switchCamera and by switchToFrontCamera/switchToBackCamera; Java monitors are
     * reentrant, so those two can call switchCamera while holding it.
     */
    private Object switchCameraLock = new Object();
    private boolean librariesAreLoaded = false;
    /**
     * Set by setServerConfigFile; while it is null, setColor skips the opacity lookup and the
     * bounds keep their last values.
     */
    private JSONObject configFile;


    /**
     * Must be called before any other method here, because every other method uses the camera
     * source, views or processors stored in this method.
     */
    public void initializeCameraPreview( Activity activity,
                                         GraphicOverlay commonGraphicOverlay,
                                         CameraSourcePreview commonCameraSourcePreview,
                                         ViewGroup cameraParent) {

        // Created before the try so the camera source exists even when start throws. The
        // processors are made before the start, so they exist then too; the exception is only
        // printed.
        commonCameraSource=new CameraSource(activity,commonGraphicOverlay);
        try {
            this.commonCameraSourcePreview=commonCameraSourcePreview;
            this.commonGraphicOverlay=commonGraphicOverlay;
            makeUpProcessor=new MakeUpProcessor(activity.getApplicationContext(), activity);
            mediaPipeClass = new MediaPipeClass(activity,cameraParent);
            commonCameraSourcePreview.start(commonCameraSource,commonGraphicOverlay);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses both processors, so it must follow initializeCameraPreview; the flag it sets is read by
     * switchToPlayground and onStop.
     */
    public void downloadedLibraries(){
        makeUpProcessor.loadedLibraries();
        mediaPipeClass.onCreate();
        librariesAreLoaded=true;
    }

    public void setServerConfigFile(JSONObject file){
        configFile=file;
    }

    /**
     * The camera-source views are hidden before MediaPipe starts. The callback fires 500 ms later
     * on the calling thread's looper whether or not the preview is up, so this must be called on a
     * looper thread such as the main thread.
     */
    public void switchToHairMode(PreviewCallback callback){
        currentBeautyMode = ModeAdapter.BeautyMode.HAIR;

        stopCameraPreview();

        mediaPipeClass.startPreview();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onPreviewStarted();
            }
        },500);
    }

    /**
     * If start throws, the exception is printed and the views keep their current visibility,
     * because the setVisibility calls come after start inside the try.
     */
    private void restartCameraPreview(){
        try {
            commonCameraSourcePreview.start(commonCameraSource,commonGraphicOverlay);
            commonCameraSourcePreview.setVisibility(View.VISIBLE);
            commonGraphicOverlay.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops frames and hides both views; restartCameraPreview shows them again.
     */
    private void stopCameraPreview(){
        commonCameraSourcePreview.stop();
        commonCameraSourcePreview.setVisibility(View.GONE);
        commonGraphicOverlay.setVisibility(View.GONE);
    }


    public void switchToPlayground(ModeAdapter.BeautyMode beautyMode,PreviewCallback callback){
        // NAIL faces back and the others front (setFacing below): isFront and MediaPipe's side
        // follow, so the next switchCamera turns to the other side.
        if (isFront == (beautyMode==ModeAdapter.BeautyMode.NAIL)) {
            mediaPipeClass.switchCamera();
            isFront = !isFront;
        }
        // Coming from FACE or NAIL, the camera source is already the active pipeline, so it only
        // needs a stop, a new facing and a delayed restart; the callback is then called directly.
        if (currentBeautyMode==ModeAdapter.BeautyMode.FACE||
                currentBeautyMode==ModeAdapter.BeautyMode.NAIL){

            stopCameraPreview();
            if(beautyMode==ModeAdapter.BeautyMode.NAIL){
                commonCameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            } else {
                commonCameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartCameraPreview();
                    callback.onPreviewStarted();
                }
            },500);
        } else {

            mediaPipeClass.pausePreview(true);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopCameraPreview();

                    if(beautyMode==ModeAdapter.BeautyMode.NAIL){
                        commonCameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                    } else {
                        commonCameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    }

                    restartCameraPreview();
                    commonCameraSource.setMachineLearningFrameProcessor(makeUpProcessor);
                    // Once the libraries are loaded, the callback is handed to the camera source
                    // instead of being called here; before that, it is called right away.
                    if(librariesAreLoaded){
                        commonCameraSource.setPreviewCallback(callback);
                    } else {
                        if(callback!=null)
                        callback.onPreviewStarted();
                    }
                }
            },500);
        }
        // Set immediately, not inside the delayed runnable, so calls made during the 500 ms delay
        // already see the new mode.
        currentBeautyMode=beautyMode;
    }

    /**
     * HAIR sends only the colour title to MediaPipe; FACE sends the title and the hex code and
     * reloads the opacity bounds for the new colour; NAIL changes nothing. When no mode is set,
     * only the still-mode redraw runs.
     */
    public void setColor(ColorAdapter.Color color){
        if (currentBeautyMode!=null) {
            switch (currentBeautyMode) {

                case HAIR:
                    mediaPipeClass.switchColor(color.getTitle());
                    break;

                case FACE:
                    if(color.getHexCode()!=null){
                        makeUpProcessor.setSelectedColor(color.getTitle(),color.getHexCode());
                    } else {
                        makeUpProcessor.setSelectedColor(color.getTitle(),null);
                    }
                    currentColor=color.getTitle();
                    setMaximumIntensity();
                    break;

                case NAIL:

                    break;
            }
        }

        if(isInStillMode){
            makeUpProcessor.reprocessStillImage(commonGraphicOverlay);
            makeUpProcessor.reprocessStillImage(commonGraphicOverlay);
        }
    }

    /**
     * Example: with config {"lips":{"Red":{"maximumOpacity":80,"minimumOpacity":30}}}, filter
     * "lips" and colour "Red", the bounds become 30..80. A missing key throws and is printed, and
     * any bound still at the -1 sentinel falls back to 100 for the maximum and 20 for the minimum.
     * If only the minimum is missing, the maximum read is kept.
     */
    private void setMaximumIntensity(){
        if(configFile!=null){
            minimumOpacity=-1;
            maximumOpacity=-1;
            try {
                JSONObject filterObject=configFile.getJSONObject(currentFilter);
                JSONObject colorConfig=filterObject.getJSONObject(currentColor);
                maximumOpacity=colorConfig.getInt("maximumOpacity");
                minimumOpacity=colorConfig.getInt("minimumOpacity");

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {

                if(maximumOpacity==-1) maximumOpacity=100;
                if(minimumOpacity==-1) minimumOpacity=20;
            }
            // Applies the stored slider value again so the new bounds take effect without the
            // slider moving.
            setAlpha(currentProgress);
        }
    }

    /**
     * Makeup indices 0 to 4 are lips, blush, eye liner, eyeshadow and kajal, and FACE_NO_FILTER
     * passes -4. FACE_NO_FILTER and any mode not listed leave currentFilter at its old value.
     */
    public void setFilter(FilterAdapter.FilterMode mode){
        switch (mode) {
            case FACE_NO_FILTER:
                makeUpProcessor.setSelectedMakeupIndex(-4);
                break;
            case FACE_LIPSTICK:
                currentFilter="lips";
                makeUpProcessor.setSelectedMakeupIndex(0);
                break;
            case FACE_BLUSH:
                currentFilter="blush";
                makeUpProcessor.setSelectedMakeupIndex(1);
                break;
            case FACE_EYELINER:
                currentFilter="eye_liner";
                makeUpProcessor.setSelectedMakeupIndex(2);
                break;
            case FACE_EYESHADOW:
                currentFilter="eyeshadow";
                makeUpProcessor.setSelectedMakeupIndex(3);
                break;
            case FACE_KAJAL:
                currentFilter="kajal";
                makeUpProcessor.setSelectedMakeupIndex(4);
                break;
        }
        if(isInStillMode){
            makeUpProcessor.reprocessStillImage(commonGraphicOverlay);
            makeUpProcessor.reprocessStillImage(commonGraphicOverlay);
        }
    }

    /**
     * Maps progress linearly into the percent range and passes a fraction to the processor.
     * Example: min 20, max 100, progress 50 gives 20 + 80 × 0.5 = 60, so 0.6 is passed. Progress
     * is not clamped: 150 gives 140, so 1.4 is passed.
     */
    public void setAlpha(int progress) {

        float difference = maximumOpacity - minimumOpacity;
        float percentile = (float) progress / 100;
        float alpha = minimumOpacity + (difference * percentile);
        makeUpProcessor.setMakeupOpacitiy(alpha / 100);
        currentProgress=progress;
        if(isInStillMode){
            makeUpProcessor.reprocessStillImage(commonGraphicOverlay);
            makeUpProcessor.reprocessStillImage(commonGraphicOverlay);
        }
    }

    /**
     * Expects a mode to be set. HAIR and FACE add a watermark at 0.07f and save a JPEG named
     * GlamAR- plus a yyMMddHHmmss timestamp, so two captures in the same second get the same name.
     * NAIL hands the frame to the nail processor and reports storage with a null argument, saving
     * nothing.
     */
    public void captureImage(Context context, ImageStoredCallback callback){
        switch (currentBeautyMode){
            case HAIR:
                mediaPipeClass.capturePhoto(new ImageCaptureCallback() {
                    @Override
                    public void successfullyCapturedImage(Bitmap bitmap) {
                        String timeStamp = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
                        final Bitmap bm=   BitmapUtils.addWatermark(context,bitmap,.07f);
                        String fileName="GlamAR-"+timeStamp+".jpg";
                        try {
                            StorageUtils.saveBitmap(context,bm, Bitmap.CompressFormat.JPEG, "image/jpeg",
                                    fileName, callback);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;

            case FACE: {
                makeUpProcessor.captureImage(new ImageCaptureCallback() {
                    @Override
                    public void successfullyCapturedImage(Bitmap bitmap) {

                        String timeStamp = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
                        try {
                            bitmap.setHasAlpha(true);
                            String fileName="GlamAR-"+timeStamp+".jpg";
                            final Bitmap bm=   BitmapUtils.addWatermark(context,bitmap,.07f);
                            StorageUtils.saveBitmap(context,bm, Bitmap.CompressFormat.JPEG,
                                    "image/jpeg", fileName, callback);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            }

            case NAIL: {
                makeUpProcessor.captureImage(new ImageCaptureCallback() {
                    @Override
                    public void successfullyCapturedImage(Bitmap bitmap) {
                        makeUpProcessor.captureNailArtImage(bitmap);
                        callback.successfullyStoredImage(null);
                    }
                });
                break;
            }

        }
    }

    /**
     * Returns the raw frame from the active pipeline with no watermark and no save; when no mode
     * is set, the callback is never called.
     */
    public void captureImage(com.raldevel.ficto.utils.callbacks.ImageCaptureCallback callback){
        if (currentBeautyMode!=null) {
            switch (currentBeautyMode) {
                case HAIR:
                    mediaPipeClass.capturePhoto(new ImageCaptureCallback() {
                        @Override
                        public void successfullyCapturedImage(Bitmap bitmap) {
                            callback.capturedImage(bitmap);
                        }
                    });
                    break;

                case FACE:
                    makeUpProcessor.captureImage(new ImageCaptureCallback() {
                        @Override
                        public void successfullyCapturedImage(Bitmap bitmap) {
                            callback.capturedImage(bitmap);
                        }
                    });
                    break;

                case NAIL:
                    makeUpProcessor.captureImage(new ImageCaptureCallback() {
                        @Override
                        public void successfullyCapturedImage(Bitmap bitmap) {
                            callback.capturedImage(bitmap);
                        }
                    });
            }
        }
    }


    /**
     * Only FACE and HAIR record video; in NAIL mode both recording calls do nothing.
     */
    public void startVideoRecording(){
        switch (currentBeautyMode){
            case FACE:
                makeUpProcessor.startVideoCapture();
                break;

            case HAIR:
                mediaPipeClass.startCaptureVideo();
                break;
        }
    }

    /**
     * Must follow startVideoRecording in the same mode, because the mode picks which pipeline is
     * asked to stop; the file is stored under its own name.
     */
    public void endVideoRecording(Context context,VideoStoredCallback callback){
        switch (currentBeautyMode){
            case FACE:
                makeUpProcessor.endVideoCapture(new VideoCaptureCallback() {
                    @Override
                    public void successfullyCapturedVideo(File videoFile) {
                        StorageUtils.storeVideo(videoFile.getName(), context, videoFile, callback);
                    }
                });
                break;

            case HAIR:
                mediaPipeClass.stopCaptureVideo(new VideoCaptureCallback() {
                    @Override
                    public void successfullyCapturedVideo(File videoFile) {
                        StorageUtils.storeVideo(videoFile.getName(), context, videoFile, callback);
                    }
                });
                break;
        }
    }

    /**
     * After StorageUtils finds the latest file, a media scan runs on its path, and the caller
     * receives the URI from the scan instead of the one StorageUtils supplied.
     */
    public void getLatestMediaFile(Context context, StorageUtils.LatestMediaPathCallback callback){
        StorageUtils.getLatestMediaFile(context, new StorageUtils.LatestMediaPathCallback() {
            @Override
            public void latestMediaPath(File latestMediaFile, boolean isImage, Uri mediaUri) {
                MediaScannerConnection.scanFile(context, new String[] { latestMediaFile.getAbsolutePath() },
                        null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        callback.latestMediaPath(latestMediaFile,isImage,uri);
                    }
                });
            }
        });
    }

    /**
     * When no mode is set, the switch throws on the null value, and the catch only prints it. HAIR
     * pauses MediaPipe with false, whereas mode switches pass true.
     */
    public void onPause(){
        try {
            switch (currentBeautyMode) {
                case FACE:
                case NAIL:
                    stopCameraPreview();
                    break;
                case HAIR:
                    mediaPipeClass.pausePreview(false);
                    break;
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    public void onResume(){
        if (currentBeautyMode!=null) {
            switch (currentBeautyMode) {
                case FACE:
                case NAIL:
                    restartCameraPreview();
                    break;
                case HAIR:
                    mediaPipeClass.startPreview();
                    break;
            }
        }
    }

    /**
     * Sets the opposite facing on the camera source and toggles MediaPipe together. It then
     * restarts only the active pipeline and flips isFront last, so both sides agree.
     */
    public void switchCamera(){
        synchronized (switchCameraLock) {
            if (isFront) {
                commonCameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            } else {
                commonCameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }

            mediaPipeClass.switchCamera();

            switch (currentBeautyMode) {
                case FACE:
                case NAIL:
                    stopCameraPreview();
                    restartCameraPreview();
                    break;
                case HAIR:
                    mediaPipeClass.pausePreview(true);
                    mediaPipeClass.startPreview();
                    break;
            }
            isFront = !isFront;
        }
    }

    /**
     * Leaves still mode first, which may restart the live preview, and then stops it, so the
     * camera source always ends stopped. MediaPipe is stopped only after its libraries were
     * loaded, and a NullPointerException there is printed.
     */
    public void onStop(){
        switchToCameraPreview();
        stopCameraPreview();
        if (librariesAreLoaded) {
            try {
                mediaPipeClass.stop();
            } catch (NullPointerException exception) {
                exception.printStackTrace();
            }
        }
    }

    public void setCurrentBeautyMode(ModeAdapter.BeautyMode mode){
        currentBeautyMode=mode;
    }

    public ModeAdapter.BeautyMode getCurrentBeautyMode(){
        return currentBeautyMode;
    }

    public MakeUpProcessor getProcessor(){
        return makeUpProcessor;
    }

    /**
     * Stops camera frames without hiding the views, so the overlay stays visible for the processed
     * still. The bitmap goes to both processors, so the image is ready whichever mode is active.
     */
    public void setStillImageBitmap(Bitmap bitmap){
        commonCameraSourcePreview.stop();
        makeUpProcessor.process(bitmap, commonGraphicOverlay);
        makeUpProcessor.process(bitmap, commonGraphicOverlay);
        mediaPipeClass.stillImagePreview(bitmap);
        isInStillMode=true;
    }

    public void switchToCameraPreview(){
        // setStillImageBitmap stopped the live preview, so leaving still mode starts it again.
        if(isInStillMode) restartCameraPreview();
        // Both processors are told to leave still mode whatever the mode, matching
        // setStillImageBitmap, which fed the image to both.
        makeUpProcessor.switchToCameraPreview();
        mediaPipeClass.switchToCameraPreview();
        isInStillMode=false;
    }


    /**
     * Checking isFront and switching happen under the same lock, so two quick calls cannot both
     * see the back side and switch twice.
     */
    public void switchToFrontCamera() {
        synchronized (switchCameraLock) {
            if(isFront) return;
            switchCamera();
        }
    }


    /**
     * Does nothing when already on the back camera; otherwise it makes one locked switchCamera
     * call, as switchToFrontCamera does.
     */
    public void switchToBackCamera() {
        synchronized (switchCameraLock) {
            if(!isFront) return;
            switchCamera();
        }
    }
}
