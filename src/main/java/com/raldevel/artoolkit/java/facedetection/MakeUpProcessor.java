/*
 * Applies makeup overlays to live camera frames from a face detector, and segments fingernails in
 * a still photo with a TensorFlow Lite model. For each frame, onSuccess shifts the first face's
 * contour points and starts a worker thread. That thread passes them, the mesh tables and the
 * current makeup asset to the native AugmentFace, which writes into the shared bmp layer that the
 * overlay shows above the camera image. The same call serves still captures and feeds the
 * FrametoVideo tasks that encode a recording. The nail flow runs captureNailArtImage, then
 * runInfrence, which makes three rotated model passes and a majority vote, then
 * setSelectedNailArt, whose downloaded asset goes to the native NailPointDetection. The
 * interpreter exists only after loadedLibraries has run.
 */
package com.raldevel.artoolkit.java.facedetection;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.raldevel.glamarcore.Glamar;
import com.raldevel.glamarcore.camera.DefaultExecutorSupplier;
import com.raldevel.glamarcore.camera.common.BitmapUtils;
import com.raldevel.glamarcore.camera.common.CameraImageGraphic;
import com.raldevel.glamarcore.camera.common.FrameMetadata;
import com.raldevel.glamarcore.camera.common.GraphicOverlay;
import com.raldevel.glamarcore.camera.common.VisionProcessorBase;
import com.raldevel.glamarcore.camera.facedetection.FaceContourGraphic;
import com.raldevel.glamarcore.utils.callbacks.ImageCaptureCallback;
import com.raldevel.glamarcore.utils.callbacks.NailInfrenceCallBack;
import com.raldevel.glamarcore.utils.callbacks.NailSegmentedCallBack;
import com.raldevel.glamarcore.utils.callbacks.VideoCaptureCallback;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceContour;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.jcodec.api.android.AndroidSequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.tensorflow.lite.Interpreter;

public class MakeUpProcessor extends VisionProcessorBase<List<FirebaseVisionFace>> {

    private static final String TAG = "FaceContourDetectorProc";
    /**
     * Prefix for worker thread names; threadFactory appends a running number, giving names such as
     * ExecutorThread_1 and ExecutorThread_2.
     */
    private static final String EXECUTOR_THREADNAME_PREFIX = "ExecutorThread";
    /**
     * Set to 1 when a recording's encoder is created in FrametoVideo mode 1, and to 10 after mode
     * 3 has finished the file and called back.
     */
    public int videoCreatedMode;
    static {
        // Runs once when the class is loaded and binds the native methods AugmentFace and
        // NailPointDetection; if the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
    /**
     * Face contour coordinates for the current pass, 131 entries each, rebuilt and then shifted
     * inside the synchronized block of every face pass before they go to AugmentFace.
     */
    float[] AllPointX;
    float[] AllPointY;
    FaceContourGraphic faceGraphic;
    FirebaseVisionFace face;
    /**
     * Built in the constructor with all contours enabled, because onSuccess reads the ALL_POINTS,
     * LEFT_EYE, RIGHT_EYE and FACE contours; closed by stop.
     */
    private final FirebaseVisionFaceDetector detector;
    Bitmap lastFrame;
    /**
     * Mutable ARGB_8888 copy of the current camera frame, passed as the source bitmap to
     * AugmentFace so the camera bitmap itself is left untouched.
     */
    transient Bitmap bmp32;
    /**
     * maskOutput1 to maskOutput3 hold the masks of the three rotated passes and are recycled once
     * voting is done; maskDetected keeps the voted result for setNailArtFilter.
     */
    public Bitmap maskOutput1, maskOutput2, maskDetected, maskOutput3;
    /**
     * Used to size the direct buffers: an input of 512 x 288 pixels x 3 channels x 4 bytes is
     * 1,769,472 bytes, and the two-float output is 1,179,648 bytes.
     */
    private static final int BYTE_SIZE_OF_FLOAT = 4;
    /**
     * Maps a channel value from 0..255 to 0..1; for example, 128 becomes about 0.502.
     */
    private static final float IMAGE_NORM = 255.0f;
    private ByteBuffer imgData;
    private ByteBuffer outputBuffer;
    /**
     * Stays null until initilizemodel succeeds; the first two passes of runmodelInfrence check for
     * null and return early.
     */
    private Interpreter tfLite;
    Activity activity;
    Context context;
    /**
     * The nail photo in its original orientation after inference; setNailArtFilter scales it to
     * 480x640 and hands it to native code or to the callback.
     */
    public Bitmap bitmapscaledshow;
    /**
     * Replaced by each Glide download in updateNailAssetImage just before setNailArtFilter reads
     * it.
     */
    Bitmap nailArtAsset;
    private String selectedNaiArt;
    private Bitmap nailResult;
    private NailSegmentedCallBack nailSegmentedCallBack;
    private ImageCaptureCallback imageCaptureCallback;
    private VideoCaptureCallback videoCaptureCallback;
    private NailInfrenceCallBack nailInfrenceCallBack;

    /**
     * 0 when the last pass saw no face, 1 after a face pass; AugmentFace gets it as its last
     * argument, so it reads 0 exactly once at the start of each run of face frames.
     */
    int isPreviousFrameHasFace;
    Thread previousFrame1;
    Thread previousFrame2;


    String videoName;
    /**
     * Model input size; every pass scales the photo to 512 wide by 288 high whatever its aspect
     * ratio.
     */
    int inputWidth = 512;
    int inputHeight = 288;
    private String selectedColor, selectedColorhex, selectedMakeupIndex;
    /**
     * Passed through unchanged to AugmentFace on every face pass; setMakeupOpacitiy replaces it.
     */
    private Float makeupOpacitiy = 0.2f;
    /**
     * 0 to 4, matching selectedMakeupIndex; it picks the mesh and whether the colour is parsed,
     * and goes to AugmentFace as addingValue.
     */
    private int selectedMakeupIndexInt;
    public Bitmap lipsAsset;
    /**
     * Flags set from the UI and consumed in onSuccess: click asks for one still, smallVideo marks
     * an active recording, smallVideostart marks its first frame and smallVideoEnd its last.
     */
    public boolean click = false, smallVideo = false, smallVideoEnd = false, smallVideostart = false;
    /**
     * Output channel of the current recording, opened by FrametoVideo mode 1 and closed quietly by
     * mode 3.
     */
    FileChannelWrapper out = null;
    AndroidSequenceEncoder encoder;
    SharedPreferences sharedpreferences;
    String MyPREFERENCES = "DemoArApp";
    File file;
    /**
     * Frames waiting to be encoded; onSuccess adds one frame per FrametoVideo task it starts and
     * each task polls one, so frames go out in the order they were added.
     */
    ConcurrentLinkedQueue<Bitmap> bitmapQueue = new ConcurrentLinkedQueue<>();
    String MeshAssetFile = "mesh_tri.txt";
    String LipAssetFile = "reference_landmarks.txt";
    String MeshEyelinerAssetFile = "mesh_tri_eyeliner.txt";
    /**
     * Reference landmark coordinates read by readTextAssetToArray; line i of the file fills entry
     * i.
     */
    int[] assetCordinateX = new int[131];
    int[] assetCordinateY = new int[131];
    /**
     * Main mesh table from readMeshTextToArray, three integers per line spread across the X, Y and
     * Z arrays at the line's index.
     */
    int[] meshCordinateX = new int[208];
    int[] meshCordinateY = new int[208];
    int[] meshCordinateZ = new int[208];
    /**
     * References handed to AugmentFace; the constructor and each pass point them at the main or
     * the eyeliner arrays without copying, so the initial 208-entry arrays are dropped.
     */
    int[] meshCordinateXCpp = new int[208];
    int[] meshCordinateYCpp = new int[208];
    int[] meshCordinateZCpp = new int[208];
    /**
     * Second table in the same format, read by readEyelinerMeshTextToArray and chosen only when
     * the makeup index is 2.
     */
    int[] meshEyelinerCordinateX = new int[208];
    int[] meshEyelinerCordinateY = new int[208];
    int[] meshEyelinerCordinateZ = new int[208];

    int isprocessed = 0;
    private int evenodd = 0, soToggle = -1;
    /**
     * The captured nail photo; runmodelInfrence replaces it with rotated copies and ends with a
     * copy back in the original orientation.
     */
    private Bitmap nailImage;

    /**
     * noFilterMode is set when setSelectedMakeupIndex gets an index outside 0..4; previousNoFilter
     * lets onSuccess notice a switch and start a fresh bmp.
     */
    private boolean librariesAreLoaded = false, noFilterMode = false, previousNoFilter = false;

    /**
     * Builds the interpreter right after setting the flag; initilizemodel rethrows an interpreter
     * failure as RuntimeException, which propagates out of this call.
     */
    public void loadedLibraries() {
        librariesAreLoaded = true;
        initilizemodel();
    }

    /**
     * Gives each new executor thread a unique numbered name; the AtomicInteger keeps the numbers
     * distinct even when threads are created at the same time.
     */
    ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger id = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName(EXECUTOR_THREADNAME_PREFIX + "_" + id.incrementAndGet());
            return thread;
        }
    };
    List<Future> futures = new ArrayList<>();

    /**
     * Reads the three coordinate tables before aliasing the mesh references and allocating the
     * fixed-size bitmaps. A read failure with IOException only logs and leaves zeros in that
     * table, but a malformed line or too many lines throws out of the constructor.
     */
    public MakeUpProcessor(Context context, Activity activity) {

        FirebaseVisionFaceDetectorOptions options =
                new FirebaseVisionFaceDetectorOptions.Builder()
                        .setPerformanceMode(1)
                        .setContourMode(FirebaseVisionFaceDetectorOptions.ALL_CONTOURS)
                        .build();
        detector = FirebaseVision.getInstance().getVisionFaceDetector(options);
        this.activity = activity;
        this.context = context;


        //----------Makeup Constructor---------------------------
        sharedpreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        readTextAssetToArray();
        readMeshTextToArray();
        readEyelinerMeshTextToArray();
        // Assigns references, not copies: until a pass picks a mesh, AugmentFace sees the main
        // mesh arrays themselves.
        meshCordinateXCpp = meshCordinateX;
        meshCordinateYCpp = meshCordinateY;
        meshCordinateZCpp = meshCordinateZ;
        //----------Make up Constructor Finish-----------------------
        lipsAsset_resize = Bitmap.createBitmap(1816, 2202, Bitmap.Config.ARGB_8888);
        // Stays fully transparent; onSuccess compares bmp with it through sameAs to tell whether
        // any makeup has been drawn.
        emptyBitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        // The 480x640 output layer that AugmentFace draws into and the overlay shows over the
        // camera frame.
        bmp = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);


        executorService = Executors.newCachedThreadPool(threadFactory);
        blushexecutorService = Executors.newFixedThreadPool(3);
    }


    /**
     * Reads lines of two whitespace-separated integers into assetCordinateX and assetCordinateY;
     * for example, the line "120 340" sets X[i]=120 and Y[i]=340. A blank line or a leading space
     * gives an empty first token and throws NumberFormatException, and more than 131 lines throws
     * ArrayIndexOutOfBoundsException; neither is caught here.
     */
    public void readTextAssetToArray() {
        BufferedReader bufferedReader = null;
        try {
            // The path comes from the mesh loader under the key ReferenceLandmarks; a missing file
            // raises FileNotFoundException, which is an IOException, so it is only logged.
            File referenceLandmarksFile = new File(Glamar.getMeshLoader().getFilePath("ReferenceLandmarks"));
            FileInputStream is = new FileInputStream(referenceLandmarksFile);
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            int i = 0;
            while ((line = bufferedReader.readLine()) != null) {
                String[] dataMultiple = line.split("\\s+");
                assetCordinateX[i] = Integer.valueOf(dataMultiple[0]);
                assetCordinateY[i] = Integer.valueOf(dataMultiple[1]);

                i++;
            }
        } catch (IOException e) {
            Log.d("Data", "Exceptipon " + e.toString());
        } finally {

            // Closing the reader also closes the FileInputStream it wraps; the null check covers a
            // failure while opening the file, before the reader exists.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {

                }
            }

        }
    }

    /**
     * Same scheme as readTextAssetToArray, but with three integers per line; "12 40 41" sets
     * X[i]=12, Y[i]=40 and Z[i]=41. More than 208 lines, or fewer than three tokens on a line,
     * throws out of this method.
     */
    public void readMeshTextToArray() {
        BufferedReader bufferedReader = null;
        try {
            File meshFile = new File(Glamar.getMeshLoader().getFilePath("MeshTri"));
            FileInputStream is = new FileInputStream(meshFile);
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            int i = 0;
            while ((line = bufferedReader.readLine()) != null) {
                String[] dataMultiple = line.split("\\s+");
                meshCordinateX[i] = Integer.valueOf(dataMultiple[0]);
                meshCordinateY[i] = Integer.valueOf(dataMultiple[1]);
                meshCordinateZ[i] = Integer.valueOf(dataMultiple[2]);
                i++;
            }
        } catch (IOException e) {
            Log.d("Data", "Exceptipon " + e.toString());
        } finally {

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {

                }
            }

        }
    }

    /**
     * Fills the eyeliner table with the same three-integer format and limits as the main mesh,
     * from the file the mesh loader lists under EyeLiner.
     */
    public void readEyelinerMeshTextToArray() {
        BufferedReader bufferedReader = null;
        try {

            File modelEyeLinerFile = new File(Glamar.getMeshLoader().getFilePath("EyeLiner"));
            FileInputStream is = new FileInputStream(modelEyeLinerFile);
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            int i = 0;
            while ((line = bufferedReader.readLine()) != null) {
                String[] dataMultiple = line.split("\\s+");
                meshEyelinerCordinateX[i] = Integer.valueOf(dataMultiple[0]);
                meshEyelinerCordinateY[i] = Integer.valueOf(dataMultiple[1]);
                meshEyelinerCordinateZ[i] = Integer.valueOf(dataMultiple[2]);
                i++;
            }
        } catch (IOException e) {
            Log.d("Data", "Exceptipon " + e.toString());
        } finally {

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {

                }
            }

        }
    }

    /**
     * Decrypts the model into a direct buffer and builds the interpreter from it. A decryption
     * failure is only logged, leaving buffer null for the constructor call that follows. Any
     * exception from that constructor is logged and rethrown as RuntimeException.
     */
    public void initilizemodel() {
        ByteBuffer buffer = null;
        try {
            buffer = decrypt();
            Log.d("bstring", "decrypted ");

        } catch (IOException e) {
            Log.d("bstring", "InvalidKeyException " + e.getCause());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.d("bstring", "NoSuchAlgorithmException " + e.getCause());
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            Log.d("bstring", "NoSuchPaddingException " + e.getCause());
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            Log.d("bstring", "InvalidKeyException " + e.getCause());
            e.printStackTrace();
        }
        try {
            tfLite = new Interpreter(buffer);
        } catch (Exception e) {
            Log.d("bstring", "error " + e.getMessage());
            Log.d("bstring", "error " + e.getCause());
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Segments nails by running the model three times, on the photo as taken, rotated -90 and
     * rotated +90, and turning each mask back to the original orientation. A pixel is kept when at
     * least two masks agree. For a 1080x1920 photo, the passes give 1080x1920 masks directly, from
     * 1920x1080 rotated +90, and from 1920x1080 rotated -90, so all three line up before the vote.
     */
    public void runmodelInfrence() {
        // Captured before each pass so that the mask can be scaled back to the size of the image
        // that was fed in.
        int desiredheight = nailImage.getHeight();
        int desiredwidth = nailImage.getWidth();
        // Fresh native-order buffers per pass; the interpreter reads floats in the device's byte
        // order.
        imgData = ByteBuffer.allocateDirect(inputWidth * inputHeight * 3 * BYTE_SIZE_OF_FLOAT);
        imgData.order(ByteOrder.nativeOrder());
        outputBuffer = ByteBuffer.allocateDirect(inputWidth * inputHeight * 2 * BYTE_SIZE_OF_FLOAT);
        outputBuffer.order(ByteOrder.nativeOrder());
        // Scales to 512x288 with filtering, ignoring aspect ratio; the mask is stretched back
        // later, so proportions come out right in the end.
        Bitmap scaled = Bitmap.createScaledBitmap(nailImage, inputWidth, inputHeight, true);
        imgData.rewind();
        outputBuffer.rewind();
        // The loops write pixels column by column in blue, green, red order.
        for (int i = 0; i < inputWidth; i++) {
            for (int j = 0; j < inputHeight; j++) {
                int pixelValue = scaled.getPixel(i, j);
                imgData.putFloat(Color.blue(pixelValue) / IMAGE_NORM);
                imgData.putFloat(Color.green(pixelValue) / IMAGE_NORM);
                imgData.putFloat(Color.red(pixelValue) / IMAGE_NORM);
            }
        }
        // Returns after the input has been packed but before any mask exists, so nothing is voted
        // and the callback is not called.
        if (tfLite == null) {
            Log.d("CheckigModelStatus", "inside interpreter null");
            Log.d("LoadError", "Model1 is null");
            return;
        }
        tfLite.run(imgData, outputBuffer);
        outputBuffer.flip();
        maskOutput3 = convertByteBufferToBitmap(outputBuffer, inputWidth, inputHeight);
        // Scaled with filtering off so that every pixel stays exactly Color.RED or 0; blended edge
        // values would fail the equality test in the vote.
        maskOutput3 = Bitmap.createScaledBitmap(maskOutput3, desiredwidth, desiredheight, false);
        // Second pass: desiredwidth and desiredheight are re-read because the -90 rotation swaps
        // the sides, for example 1080x1920 to 1920x1080.
        nailImage = rotateImage(nailImage, -90);
        desiredheight = nailImage.getHeight();
        desiredwidth = nailImage.getWidth();
        imgData = ByteBuffer.allocateDirect(inputWidth * inputHeight * 3 * BYTE_SIZE_OF_FLOAT);
        imgData.order(ByteOrder.nativeOrder());
        outputBuffer = ByteBuffer.allocateDirect(inputWidth * inputHeight * 2 * BYTE_SIZE_OF_FLOAT);
        outputBuffer.order(ByteOrder.nativeOrder());
        scaled = Bitmap.createScaledBitmap(nailImage, inputWidth, inputHeight, true);
        imgData.rewind();
        outputBuffer.rewind();
        for (int i = 0; i < inputWidth; i++) {
            for (int j = 0; j < inputHeight; j++) {
                int pixelValue = scaled.getPixel(i, j);
                imgData.putFloat(Color.blue(pixelValue) / IMAGE_NORM);
                imgData.putFloat(Color.green(pixelValue) / IMAGE_NORM);
                imgData.putFloat(Color.red(pixelValue) / IMAGE_NORM);
            }
        }
        if (tfLite == null) {
            Log.d("CheckigModelStatus", "inside interpreter null");
            Log.d("LoadError", "Model1 is null");
            return;
        }
        tfLite.run(imgData, outputBuffer);
        outputBuffer.flip();
        maskOutput1 = convertByteBufferToBitmap(outputBuffer, inputWidth, inputHeight);
        maskOutput1 = Bitmap.createScaledBitmap(maskOutput1, desiredwidth, desiredheight, false);
        // Rotating +90 undoes the -90 applied to the photo, restoring the original orientation and
        // size.
        maskOutput1 = rotateImage(maskOutput1, 90);
        // Two +90 turns from the -90 state leave the photo at +90 overall for the third pass.
        nailImage = rotateImage(nailImage, 90);
        nailImage = rotateImage(nailImage, 90);
        desiredheight = nailImage.getHeight();
        desiredwidth = nailImage.getWidth();
        outputBuffer.clear();
        imgData.clear();
        imgData = ByteBuffer.allocateDirect(inputWidth * inputHeight * 3 * BYTE_SIZE_OF_FLOAT);
        imgData.order(ByteOrder.nativeOrder());
        outputBuffer = ByteBuffer.allocateDirect(inputWidth * inputHeight * 2 * BYTE_SIZE_OF_FLOAT);
        outputBuffer.order(ByteOrder.nativeOrder());
        scaled = Bitmap.createScaledBitmap(nailImage, inputWidth, inputHeight, true);
        imgData.rewind();
        outputBuffer.rewind();
        for (int i = 0; i < inputWidth; i++) {
            for (int j = 0; j < inputHeight; j++) {
                int pixelValue = scaled.getPixel(i, j);
                imgData.putFloat(Color.blue(pixelValue) / IMAGE_NORM);
                imgData.putFloat(Color.green(pixelValue) / IMAGE_NORM);
                imgData.putFloat(Color.red(pixelValue) / IMAGE_NORM);
            }
        }
        tfLite.run(imgData, outputBuffer);
        outputBuffer.flip();
        maskOutput2 = convertByteBufferToBitmap(outputBuffer, inputWidth, inputHeight);
        maskOutput2 = Bitmap.createScaledBitmap(maskOutput2, desiredwidth, desiredheight, false);
        // Rotating -90 undoes the +90 of the third pass.
        maskOutput2 = rotateImage(maskOutput2, -90);
        // desiredheight and desiredwidth here belong to the +90 image, so passing them swapped
        // gives the original width and height, the size of all three masks.
        maskDetected = Bitmap.createBitmap(desiredheight, desiredwidth, Bitmap.Config.ARGB_8888);
        // Returns nailImage to its original orientation, so getNailOriginalImage afterwards gives
        // a copy upright again.
        nailImage = rotateImage(nailImage, -90);
        // A pixel counts as nail when at least two of the three rotated passes marked it
        for (int x = 0; x < desiredheight; x++) {
            for (int y = 0; y < desiredwidth; y++) {
                int pixel1 = maskOutput2.getPixel(x, y);
                int pixel2 = maskOutput1.getPixel(x, y);
                int pixel3 = maskOutput3.getPixel(x, y);
                // For example, RED, 0, RED becomes RED, and RED, 0, 0 becomes transparent.
                if ((pixel1 == Color.RED && pixel2 == Color.RED) || (pixel1 == Color.RED && pixel3 == Color.RED) || (pixel3 == Color.RED && pixel2 == Color.RED)) {
                    maskDetected.setPixel(x, y, Color.RED);
                } else {
                    maskDetected.setPixel(x, y, 0);
                }
            }
        }
        // The +90 image's values are swapped back, so the result keeps the original image's size,
        // the same as maskDetected.
        bitmapscaledshow = Bitmap.createScaledBitmap(nailImage, desiredheight, desiredwidth, true);
        // Frees the per-pass masks now that maskDetected holds the vote; nulling the fields keeps
        // recycled bitmaps from being used again.
        if (maskOutput1 != null) {
            maskOutput1.recycle();
            maskOutput1 = null;
        }
        if (maskOutput3 != null) {
            maskOutput3.recycle();
            maskOutput3 = null;
        }
        if (maskOutput2 != null) {
            maskOutput2.recycle();
            maskOutput2 = null;
        }

        // Called on the thread that runInfrence handed the work to, once maskDetected and
        // bitmapscaledshow are both ready for setNailArtFilter.
        nailInfrenceCallBack.nailInfrenceDone();
    }


    /**
     * Memory-maps only the asset's byte range, starting at its offset inside the package file, so
     * the model is read without copying it into the heap.
     */
    private static ByteBuffer loadModelFile(AssetManager assetManager) throws IOException {

        AssetFileDescriptor fileDescriptor = assetManager.openFd("MODEL_FILE_NAME");
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        Log.d("bstring", "startOffset " + startOffset);
        Log.d("bstring", "declaredLength " + declaredLength);
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
    }

    // Encrypts the plain model file from external storage
    static void encrypt() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // Reads NModel.txt from the Testing folder under DCIM on external storage and writes the
        // encrypted result as NEModel beside it.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();


        File dir = new File(path + "/DCIM/Testing");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File plainModelFile = new File(dir, "NModel.txt");
        FileInputStream fis = new FileInputStream(plainModelFile);


        File encryptedModelFile = new File(dir, "NEModel");

        FileOutputStream fos = new FileOutputStream(encryptedModelFile);
        // The key is the string's bytes in the platform default charset; AES needs 16, 24 or 32 of
        // them, or init throws InvalidKeyException.
        SecretKeySpec sks = new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(), "AES");
        // With only "AES" given, mode and padding are the provider's defaults; decrypt uses the
        // same transformation string so both sides match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        int b;
        // Copies in 8-byte chunks; b is the count actually read, so a short final chunk is written
        // without stale bytes.
        byte[] d = new byte[8];
        while ((b = fis.read(d)) != -1) {
            cos.write(d, 0, b);
        }
        cos.flush();
        // Closing the cipher stream finishes the cipher and writes the final padded block; the
        // file holds only complete ciphertext after this line.
        cos.close();
        fis.close();
    }

    // Decrypts the model file from internal storage into a direct buffer
    ByteBuffer decrypt() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // Reads the encrypted model from the app's private files directory and decrypts it with
        // the same key and transformation that encrypt uses.
        String path = context.getFilesDir().getAbsolutePath() + "/";
        File encryptedModelFile = new File(path + "abc.");
        FileInputStream fis = new FileInputStream(encryptedModelFile);


        SecretKeySpec sks = new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);
        CipherInputStream cis = new CipherInputStream(fis, cipher);
        // Fixed-capacity direct buffer; decrypted data longer than this makes put throw
        // BufferOverflowException, which is not among the declared exceptions.
        ByteBuffer buffer = ByteBuffer.allocateDirect(1567212);
        buffer.order(ByteOrder.nativeOrder());
        buffer.rewind();

        int b;
        byte[] d = new byte[8];

        // CipherInputStream returns -1 only after the cipher has finished and the padding has been
        // removed, so the last bytes written are plaintext.
        while ((b = cis.read(d)) != -1) {
            buffer.put(d, 0, b);
        }
        cis.close();
        return buffer;
    }

    /**
     * Reads two floats per pixel in the same column-by-column order used to pack the input, i = x
     * outer and j = y inner, so the buffer must hold width x height x 2 floats, 294,912 for
     * 512x288. A pixel becomes Color.RED when the second float is above 0.7 and the first below
     * 0.9: (0.2, 0.8) gives RED, while (0.95, 0.8) and (0.1, 0.5) give transparent.
     */
    private Bitmap convertByteBufferToBitmap(ByteBuffer byteBuffer, int width, int height) {
        // Resets the position to 0 so that reading starts at the first pixel whatever state the
        // interpreter left the buffer in.
        byteBuffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#f4c2c2"));
        canvas.drawRect(0, 0, width, height, paint);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                float colorValue = byteBuffer.getFloat();
                float colorValue1 = byteBuffer.getFloat();
                if (colorValue1 > 0.7 && colorValue < 0.9) {
                    bitmap.setPixel(i, j, Color.RED);
                } else {
                    bitmap.setPixel(i, j, 0);
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns a new bitmap; for turns of 90 or -90 the width and height swap, for example
     * 1080x1920 becomes 1920x1080.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }


    /**
     * Needs runmodelInfrence to have finished, since it reads bitmapscaledshow and maskDetected.
     * The photo, mask and asset are all brought to 480x640 so their Mats line up in native code.
     * The no-filter choice returns the scaled photo with no watermark; otherwise the native call
     * fills placeHolderBitmap and the result comes back watermarked.
     */
    public void setNailArtFilter() {
        Log.d("nofilter", " " + selectedNaiArt);
        bitmapscaledshow = Bitmap.createScaledBitmap(bitmapscaledshow, 480, 640, true);
        // Each call rescales from the current field, so after the first selection both bitmaps are
        // already 480x640 and keep that size.
        maskDetected = Bitmap.createScaledBitmap(maskDetected, 480, 640, true);

        if (selectedNaiArt.equals("ic_nofilter")) {
            //No filter Selected
            nailSegmentedCallBack.segmentedNailImage(bitmapscaledshow);
            return;
        }
        if (nailArtAsset == null) {
            Log.d("nailassetError", "null");
        } else {
            Log.d("nailassetError", "not null" + nailArtAsset.getWidth() + " " + nailArtAsset.getHeight());
        }
        // The Glide result comes in at whatever size was downloaded; scaling it matches it to the
        // photo and the mask.
        nailArtAsset = Bitmap.createScaledBitmap(nailArtAsset, 480, 640, true);
        if (nailArtAsset == null) {
            Log.d("nailassetError", "A null");
        } else {
            Log.d("nailassetError", "A not null" + nailArtAsset.getWidth() + " " + nailArtAsset.getHeight());
        }
        Mat selectedNailImage = new Mat();
        Utils.bitmapToMat(nailArtAsset, selectedNailImage);
        Mat originalCameraImage = new Mat();
        Utils.bitmapToMat(bitmapscaledshow, originalCameraImage);
        Mat modelMask = new Mat();
        Utils.bitmapToMat(maskDetected, modelMask);

        Mat placeHolderBitmap = new Mat();
        Utils.bitmapToMat(bitmapscaledshow, originalCameraImage);
        // Passes native Mat addresses, not Java objects; native code reads the first three Mats
        // and writes its result into the fourth.
        NailPointDetection(originalCameraImage.getNativeObjAddr(), modelMask.getNativeObjAddr(), selectedNailImage.getNativeObjAddr(), placeHolderBitmap.getNativeObjAddr());
        nailResult = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        // matToBitmap needs the Mat to match the bitmap's 480x640 size, so native code must
        // produce a result of that size.
        Utils.matToBitmap(placeHolderBitmap, nailResult);
        nailResult = BitmapUtils.addWatermark(context, nailResult, 0.07f);
        nailSegmentedCallBack.segmentedNailImage(nailResult);
    }

    /**
     * Each long is an OpenCV Mat address from getNativeObjAddr; the Mats must stay alive until the
     * call returns.
     */
    public native void NailPointDetection(long currentBitmap, long coordinateBitmap, long assetImage, long placeHolderBitmap);


    public void captureNailArtImage(Bitmap bitmap) {
        // Stores the reference only; runInfrence must follow for the masks that setNailArtFilter
        // uses to exist.
        nailImage = bitmap;
    }

    public Bitmap getNailOriginalImage() {
        return nailImage;
    }

    /**
     * Triggers a new asset download for the current makeup category; before any index has been
     * set, the category part of the request path is the text null.
     */
    public void setSelectedColor(String color, String hexColor) {
        selectedColor = color;
        selectedColorhex = hexColor;
        updateAssetImage();
    }

    /**
     * Stores the callback before the download starts, since setNailArtFilter reports through it
     * from the Glide callback.
     */
    public void setSelectedNailArt(String nailArt, NailSegmentedCallBack nailCallBack) {
        selectedNaiArt = nailArt;
        nailSegmentedCallBack = nailCallBack;
        updateNailAssetImage();
    }


    /**
     * An index outside 0..4 only turns on noFilterMode and keeps the previous category strings.
     * For example, 7 leaves selectedMakeupIndex as it was, and updateAssetImage still downloads
     * that category.
     */
    public void setSelectedMakeupIndex(int i) {
        noFilterMode = false;
        switch (i) {
            case 0:
                selectedMakeupIndex = "lips";
                selectedMakeupIndexInt = 0;

                break;
            case 1:
                selectedMakeupIndex = "blush";
                selectedMakeupIndexInt = 1;
                break;
            case 2:
                selectedMakeupIndex = "eye_liner";
                selectedMakeupIndexInt = 2;
                break;
            case 3:
                selectedMakeupIndex = "eye_shadow";
                selectedMakeupIndexInt = 3;
                break;
            case 4:
                selectedMakeupIndex = "kajal";
                selectedMakeupIndexInt = 4;
                break;
            default:
                noFilterMode = true;
                break;
        }
        updateAssetImage();
    }


    public void runInfrence(NailInfrenceCallBack nailInfrenceCallBack) {
        // Stored before the work is queued, so runmodelInfrence always finds the callback when it
        // finishes.
        this.nailInfrenceCallBack = nailInfrenceCallBack;
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                runmodelInfrence();
            }
        });
    }

    private void updateNailAssetImage() {
        // Regular nail art is fetched as a jpg; the no-filter entry is fetched as a png.
        String path = "https://assets.example/assets/nail/" + selectedNaiArt + ".jpg";
        if (selectedNaiArt.equals("ic_nofilter")) {
            path = "https://assets.example/assets/nail/" + selectedNaiArt + ".png";
        }

        // Glide delivers onResourceReady on the main thread, so setNailArtFilter and its native
        // call run there.
        Glide.with(context).asBitmap()
                .load(path)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        nailArtAsset = resource;
                        setNailArtFilter();
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    private void updateAssetImage() {
        // The path joins the category from setSelectedMakeupIndex with the colour name from
        // setSelectedColor.
        String path = "https://assets.example/assets/" + selectedMakeupIndex + "/" + selectedColor + ".png?max-age=9000";
        Log.d("path", " " + path);
        Glide.with(context).asBitmap()
                .load(path)

                .into(new CustomTarget<Bitmap>(1816, 2202) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Only swaps the reference; a pass already in progress keeps the asset it
                        // was given, and later passes use the new one.
                        lipsAsset_resize = resource;
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    public void startVideoCapture() {
        // The next onSuccess opens a new recording with this frame; both flags are needed, because
        // smallVideo gates the capture branch and smallVideostart picks mode 1.
        smallVideostart = true;
        smallVideo = true;
    }

    public void endVideoCapture(VideoCaptureCallback videoCaptureCallback) {
        // The next captured frame is encoded last and the file is finished; the callback is stored
        // first so mode 3 can report the file.
        smallVideoEnd = true;
        this.videoCaptureCallback = videoCaptureCallback;
    }

    public void captureImage(ImageCaptureCallback imageCallBack) {
        // One-shot: the next onSuccess hands one frame to this callback and then clears click.
        imageCaptureCallback = imageCallBack;
        click = true;
    }

    public void setMakeupOpacitiy(float value) {
        makeupOpacitiy = value;
    }

    /**
     * Worker of the latest frame; replaced on every onSuccess, with passes serialized on the
     * processor's monitor.
     */
    Thread thread = null;
    Bitmap lipsAsset_resize;
    Bitmap emptyBitmap;
    transient Bitmap bmp;
    SharedPreferences.Editor editor;
    ExecutorService executorService, blushexecutorService;

    /**
     * Native makeup pass: back is the frame copy, pixels is the bmp layer shown on screen, and the
     * int arrays are the landmark and mesh tables. redPixel, greenPixel and bluePixel are the
     * parsed colour, addingValue is the makeup index, and isPrevious tells it whether the previous
     * pass had a face.
     */
    public native void AugmentFace(Bitmap back, int[] LipAssetCordinateX, int[] LipAssetCordinateY, int[] meshCordinateX, int[] meshCordinateY,
                                   int[] meshCordinateZ, float[] TransPointX, float[] TransPointY, Bitmap pixels, int width, int height, int redPixel,
                                   int greenPixel, int bluePixel, int addingValue, Bitmap blushAsset_resize, float makeupOpacitiy, int isPrevious);

    @Override
    public void stop() {
        try {
            // Releases the face detector; no frame should be sent to detectInImage after this.
            detector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        return detector.detectInImage(image);
    }

    /**
     * Returns true for dark colours with relative luminance below 0.3: black at 0.0 gives true and
     * white at 1.0 gives false.
     */
    boolean getModifiedAlpha(int color) {
        double luminance = ColorUtils.calculateLuminance(color);
        if (luminance < 0.3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs once per detected frame. It builds a worker for the makeup pass, sets the overlay to
     * the camera frame plus bmp, serves any still or video capture, and only then starts the
     * worker. A capture in this call therefore takes bmp as earlier passes left it.
     */
    @Override
    protected void onSuccess(Bitmap originalCameraImage, List<FirebaseVisionFace> faces, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {

        graphicOverlay.clear();
        // The overlay has just been cleared, so frames skipped here show nothing until the counter
        // reaches 5.
        if (numberOfFramesSkipped < 5) {
            numberOfFramesSkipped++;
            return;
        }
        // Switching into or out of no-filter mode swaps in a fresh transparent 480x640 layer, so
        // old makeup does not linger.
        if (noFilterMode != previousNoFilter) {
            bmp = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            bmp.setHasAlpha(true);
        }
        previousNoFilter = noFilterMode;
        thread = new Thread() {
            @Override
            public void run() {
                // One frame's pass at a time: the passes share the point arrays, bmp32 and the
                // mesh references, so a later frame's pass waits for the earlier one to finish.
                synchronized (MakeUpProcessor.this) {
                // Copied so that the native pass never writes into the camera bitmap the overlay
                // is drawing.
                bmp32 = originalCameraImage.copy(Bitmap.Config.ARGB_8888, true);
                bmp32.setHasAlpha(true);

                isprocessed = 0;
                AllPointX = new float[131];
                AllPointY = new float[131];
                // Only the first detected face is used; with no face, or in no-filter mode, the
                // else branch clears the layer.
                if (faces.size() > 0 && !noFilterMode) {
                    face = faces.get(0);
                    faceGraphic = new FaceContourGraphic(graphicOverlay, face);
                    // The frame height and width go to the coordinate helper in that order, as the
                    // helper's parameters require.
                    AllPointX = faceGraphic.getContourCoordinateArray(face, FirebaseVisionFaceContour.ALL_POINTS, 'x', frameMetadata.getHeight(), frameMetadata.getWidth());
                    AllPointY = faceGraphic.getContourCoordinateArray(face, FirebaseVisionFaceContour.ALL_POINTS, 'y', frameMetadata.getHeight(), frameMetadata.getWidth());

                    // Detected values saved before any shift; the later assignments to points 99
                    // to 107 are rebuilt from these rather than from shifted values.
                    float KC88 = AllPointY[88];
                    float KC93 = AllPointY[93];
                    float KC102 = AllPointY[102];
                    float KC92 = AllPointY[92];
                    float KC104 = AllPointY[104];
                    float KC94 = AllPointY[94];
                    float KC103 = AllPointY[103];
                    float KC99 = AllPointY[99];
                    float KC100 = AllPointY[100];
                    float KC101 = AllPointY[101];
                    float KC106 = AllPointY[106];
                    float KC105 = AllPointY[105];
                    float KC107 = AllPointY[107];

                    // Lip contour points are shifted down depending on the average mouth opening
                    float distance =
                            (AllPointY[103] - AllPointY[93]) +
                                    (AllPointY[102] - AllPointY[92]) +
                                    (AllPointY[104] - AllPointY[94]) +
                                    (AllPointY[100] - AllPointY[91]) +
                                    (AllPointY[106] - AllPointY[95]);

                    // Offsets chosen by the distance band below and applied after it to points 99
                    // to 107 and 117 to 125; each band sets all eight values.
                    float rHS1 = 0, rHS2 = 0, rHS3 = 0, rHE3 = 0, s0 = 0, s25 = 0, rC = 0, lC = 0;
                    // For example, gaps of 30, 28, 26, 22 and 19 give 125 / 5 = 25, which takes
                    // the first band; a negative average falls into the last band, below 10.
                    distance = distance / 5;  // Average
                    // Bands are 25 and up, 20 to 25, 15 to 20, 10 to 15, and below 10; a wider
                    // average mouth opening gets larger downward shifts on points 88 to 98.
                    if (distance >= 25) {
                        rHS1 = 7;
                        rHS2 = 1;
                        rHS3 = 1;
                        rHE3 = 4;
                        s0 = 5;
                        s25 = 1;
                        rC = 3;
                        lC = 2;


                        AllPointY[93] = +KC93 + rHS1;
                        AllPointY[92] = +KC92 + rHS2;
                        AllPointY[94] = +KC94 + rHS3;
                        AllPointY[88] = +KC88 + 2;
                        AllPointY[89] = AllPointY[89] + 5;
                        AllPointY[90] = AllPointY[90] + 4;
                        AllPointY[91] = AllPointY[91] + 3;
                        AllPointY[95] = AllPointY[95] + 3;
                        AllPointY[96] = AllPointY[96] + 4;
                        AllPointY[97] = AllPointY[97] + 5;
                        AllPointY[98] = AllPointY[98] + 2;

                    } else {
                        // For example, an average of 22 lands here: point 93 moves down 7, point
                        // 92 moves 2, point 94 moves 3, and points 89 to 91 and 95 to 97 move
                        // about 3 to 4.
                        if ((distance >= 20) && (distance < 25)) {
                            rHS1 = 7;
                            rHS2 = 3 - 1;
                            rHS3 = 3;
                            rHE3 = 3;
                            s0 = 4;
                            s25 = 1;
                            rC = 2;
                            lC = 1;

                            AllPointY[93] = +KC93 + rHS1;
                            AllPointY[92] = +KC92 + rHS2;
                            AllPointY[94] = +KC94 + rHS3;
                            AllPointY[88] = +KC88 + 1;
                            AllPointY[89] = AllPointY[89] + 4;
                            AllPointY[90] = AllPointY[90] + 4;
                            AllPointY[91] = AllPointY[91] + 4 - 1;
                            AllPointY[95] = AllPointY[95] + 4;
                            AllPointY[96] = AllPointY[96] + 4;
                            AllPointY[97] = AllPointY[97] + 4;
                            AllPointY[98] = AllPointY[98] + 1;

                        } else {
                            if (distance >= 15 && distance < 20) {
                                rHS1 = 6;
                                rHS2 = 1;
                                rHS3 = 1 + 1;
                                rHE3 = 3;
                                s0 = 4;
                                s25 = 1;
                                rC = 2;
                                lC = 1;

                                AllPointY[93] = AllPointY[93] + rHS1;
                                AllPointY[92] = AllPointY[92] + rHS2;
                                AllPointY[94] = AllPointY[94] + rHS3;
                                AllPointY[88] = AllPointY[88] + 0.5f;
                                AllPointY[89] = AllPointY[89] + 1.5f;
                                AllPointY[90] = AllPointY[90] + 3;
                                AllPointY[91] = AllPointY[91] + 3;
                                AllPointY[95] = AllPointY[95] + 3 + 1;
                                AllPointY[96] = AllPointY[96] + 3;
                                AllPointY[97] = AllPointY[97] + 1.5f;
                                AllPointY[98] = AllPointY[98] + 0.5f;
                            } else {
                                if (distance >= 10 && distance < 15) {
                                    rHS1 = 5;
                                    rHS2 = 1;
                                    rHS3 = 1;
                                    rHE3 = 3;
                                    s0 = 4;
                                    s25 = 1;
                                    rC = 2;
                                    lC = 1;
                                    AllPointY[93] = AllPointY[93] + rHS1;
                                    AllPointY[92] = AllPointY[92] + rHS2;
                                    AllPointY[94] = AllPointY[94] + rHS3;
                                    AllPointY[88] = AllPointY[88] + 0.5f;
                                    AllPointY[89] = AllPointY[89] + 1.5f;
                                    AllPointY[90] = AllPointY[90] + 3;
                                    AllPointY[91] = AllPointY[91] + 3;
                                    AllPointY[95] = AllPointY[95] + 3;
                                    AllPointY[96] = AllPointY[96] + 3;
                                    AllPointY[97] = AllPointY[97] + 1.5f;
                                    AllPointY[98] = AllPointY[98] + 0.5f;

                                } else {
                                    if (distance < 10) {

                                        // Narrow openings get the smallest shifts, half a pixel to
                                        // 2, and points 88 and 98 stay put.
                                        rHS1 = 2;
                                        rHS2 = .5f;
                                        rHS3 = .5f;
                                        rHE3 = 1;
                                        s0 = 1;
                                        s25 = .5f;
                                        rC = 1;
                                        lC = 0;
                                        AllPointY[93] = AllPointY[93] + rHS1;
                                        AllPointY[92] = AllPointY[92] + rHS2;
                                        AllPointY[94] = AllPointY[94] + rHS3;
                                        AllPointY[88] = AllPointY[88] + 0;
                                        AllPointY[89] = AllPointY[89] + 1;
                                        AllPointY[90] = AllPointY[90] + 1;
                                        AllPointY[91] = AllPointY[91] + 1;
                                        AllPointY[95] = AllPointY[95] + 1;
                                        AllPointY[96] = AllPointY[96] + 1;
                                        AllPointY[97] = AllPointY[97] + 1;
                                        AllPointY[98] = AllPointY[98] + 0;

                                    }
                                }
                            }
                        }


                    }

                    // In the top band, point 103 moves down 3, points 99, 101, 105 and 107 move
                    // down 2, point 106 moves down 1, and point 100 always moves down 1; points
                    // 102 and 104 keep their detected values.
                    AllPointY[103] = KC103 + rC;
                    AllPointY[102] = KC102;
                    AllPointY[104] = KC104;
                    AllPointY[99] = KC99 + lC;
                    AllPointY[100] = KC100 + 1;
                    AllPointY[101] = KC101 + lC;
                    AllPointY[105] = KC105 + lC;
                    AllPointY[106] = KC106 + s25;
                    AllPointY[107] = KC107 + lC;

                    // In the top band, for example, points 117, 118 and 125 move 1, 119 and 122
                    // move 4, 120 and 121 move 5, 123 moves 3 and 124 moves 2.
                    AllPointY[117] = AllPointY[117];
                    AllPointY[117] = AllPointY[117] + s25;
                    AllPointY[118] = AllPointY[118] + s25;
                    AllPointY[119] = AllPointY[119] + rHE3;
                    AllPointY[120] = AllPointY[120] + s0;
                    AllPointY[121] = AllPointY[121] + s0;
                    AllPointY[122] = AllPointY[122] + rHE3;
                    AllPointY[123] = AllPointY[123] + rC;
                    AllPointY[124] = AllPointY[124] + lC;
                    AllPointY[125] = AllPointY[125] + s25;


                    // The == test matches because setSelectedMakeupIndex assigns this same string
                    // literal; values must keep coming only from there for the check to work.
                    if (selectedMakeupIndex == "eye_shadow") {
                        float[] leftEyeY = faceGraphic.getContourCoordinateArray(face, FirebaseVisionFaceContour.LEFT_EYE, 'y', frameMetadata.getHeight(), frameMetadata.getWidth());
                        float[] leftEyeX = faceGraphic.getContourCoordinateArray(face, FirebaseVisionFaceContour.LEFT_EYE, 'x', frameMetadata.getHeight(), frameMetadata.getWidth());
                        float[] rightEyeY = faceGraphic.getContourCoordinateArray(face, FirebaseVisionFaceContour.RIGHT_EYE, 'y', frameMetadata.getHeight(), frameMetadata.getWidth());
                        float[] rightEyeX = faceGraphic.getContourCoordinateArray(face, FirebaseVisionFaceContour.RIGHT_EYE, 'x', frameMetadata.getHeight(), frameMetadata.getWidth());
                        float[] faceX = faceGraphic.getContourCoordinateArray(face, FirebaseVisionFaceContour.FACE, 'x', frameMetadata.getHeight(), frameMetadata.getWidth());

                        // Thresholds scale with the horizontal span between contour points 0 and 8
                        // of each eye; a span of 50 gives 12.9, 13.6 and 14.5.
                        float leftEyeSpan = leftEyeX[0] - leftEyeX[8];
                        float triC = 12.9f * leftEyeSpan / 50.0f;
                        float trilU = 13.6f * leftEyeSpan / 50.0f;
                        float trilL = leftEyeSpan * 14.5f / 50.0f;

                        float rightEyeSpan = rightEyeX[0] - rightEyeX[8];
                        float trilLW = 12.9f * rightEyeSpan / 50.0f;
                        float trilLL = rightEyeSpan * 14.5f / 50.0f;

                        // The horizontal span between points 9 and 27 of the face contour picks
                        // the band: 100 to 200, 200 to 270, or 270 and up. The bands do not
                        // overlap, so at most one top shift and one bottom shift apply. A span
                        // below 100 leaves the points unchanged.
                        float faceSpan = faceX[27] - faceX[9];

                        // Top Smallest
                        if (rightEyeY[12] - rightEyeY[4] <= 13.6f * rightEyeSpan / 50.0f && faceSpan >= 200 && faceSpan < 270) {
                            // For example, with a right-eye span of 50 and a face span of 230, an
                            // opening of 13 between points 4 and 12 is within 13.6, so points 73
                            // to 80 move by 6 down to -1.
                            AllPointY[76] = AllPointY[76] + 6;
                            AllPointY[75] = AllPointY[75] + 5;
                            AllPointY[74] = AllPointY[74] + 4;
                            AllPointY[73] = AllPointY[73] + 0;
                            AllPointY[77] = AllPointY[77] + 3;
                            AllPointY[78] = AllPointY[78] + 2;
                            AllPointY[79] = AllPointY[79] + 0;
                            AllPointY[80] = AllPointY[80] - 1;
                        }

                        // Top Medium
                        if (rightEyeY[12] - rightEyeY[4] <= trilLL && faceSpan >= 100 && faceSpan < 200) {
                            // The Medium band compares against the larger 14.5 fraction of the
                            // span and leaves points 77 to 80 unchanged.
                            AllPointY[76] = AllPointY[76] + 5;
                            AllPointY[75] = AllPointY[75] + 5;
                            AllPointY[74] = AllPointY[74] + 3;
                            AllPointY[73] = AllPointY[73] + 1;
                            AllPointY[77] = AllPointY[77] + 0;
                            AllPointY[78] = AllPointY[78] + 0;
                            AllPointY[79] = AllPointY[79] + 0;
                        }

                        // Top Largest
                        if (rightEyeY[12] - rightEyeY[4] <= trilLW && faceSpan >= 270) {
                            // The Largest band uses the smaller 12.9 fraction, so the eye must be
                            // more closed than in the other bands before the biggest shifts apply.
                            AllPointY[76] = AllPointY[76] + 9;
                            AllPointY[75] = AllPointY[75] + 8;
                            AllPointY[74] = AllPointY[74] + 4;
                            AllPointY[73] = AllPointY[73] + 2;
                            AllPointY[77] = AllPointY[77] + 4;
                            AllPointY[78] = AllPointY[78] + 3;
                            AllPointY[79] = AllPointY[79] + 0;
                            AllPointY[80] = AllPointY[80] - 1;
                        }

                        // Bottom Smallest
                        if (leftEyeY[12] - leftEyeY[4] <= trilU && faceSpan >= 200 && faceSpan < 270) {
                            // Same scheme as the top checks, but it measures the left eye's
                            // opening and shifts points 56 to 63.
                            AllPointY[60] = AllPointY[60] + 6;
                            AllPointY[61] = AllPointY[61] + 5;
                            AllPointY[62] = AllPointY[62] + 4;
                            AllPointY[63] = AllPointY[63] + 0;
                            AllPointY[59] = AllPointY[59] + 3;
                            AllPointY[58] = AllPointY[58] + 2;
                            AllPointY[57] = AllPointY[57] + 0;
                            AllPointY[56] = AllPointY[56] - 1;
                        }

                        // Bottom Medium
                        if (leftEyeY[12] - leftEyeY[4] <= trilL && faceSpan >= 100 && faceSpan < 200) {
                            AllPointY[60] = AllPointY[60] + 5;
                            AllPointY[61] = AllPointY[61] + 5;
                            AllPointY[62] = AllPointY[62] + 3;
                            AllPointY[63] = AllPointY[63] + 1;
                            AllPointY[59] = AllPointY[59] + 0;
                            AllPointY[58] = AllPointY[58] + 0;
                            AllPointY[57] = AllPointY[57] + 0;
                        }

                        // Bottom Largest
                        if (leftEyeY[12] - leftEyeY[4] <= triC && faceSpan >= 270) {
                            AllPointY[60] = AllPointY[60] + 9;
                            AllPointY[61] = AllPointY[61] + 8;
                            AllPointY[62] = AllPointY[62] + 4;
                            AllPointY[63] = AllPointY[63] + 2;
                            AllPointY[59] = AllPointY[59] + 4;
                            AllPointY[58] = AllPointY[58] + 3;
                            AllPointY[57] = AllPointY[57] + 0;
                            AllPointY[56] = AllPointY[56] - 1;
                        }
                    }

                    // Eyeliner and eye shadow leave the colour at zero; only the other modes parse
                    // selectedColorhex.
                    int redPixel = 0, greenPixel = 0, bluePixel = 0;
                    if (selectedMakeupIndexInt == 2) {       // Eye Liner
                        Log.d("Calleddekh", " 2 " + selectedMakeupIndexInt);
                        // Repoints the mesh references for this pass; every branch assigns all
                        // three, so a mode switch takes effect on the very next frame.
                        meshCordinateXCpp = meshEyelinerCordinateX;
                        meshCordinateYCpp = meshEyelinerCordinateY;
                        meshCordinateZCpp = meshEyelinerCordinateZ;
                    } else if (selectedMakeupIndexInt == 3) {   // Eye Shadow
                        Log.d("Calleddekh", " 3 " + selectedMakeupIndexInt);
                        meshCordinateXCpp = meshCordinateX;
                        meshCordinateYCpp = meshCordinateY;
                        meshCordinateZCpp = meshCordinateZ;
                    } else {
                        Log.d("Calleddekh", " else " + selectedMakeupIndexInt);
                        try {
                            // Expects #RRGGBB: "#C0304A" gives 192, 48 and 74. A null or short
                            // string throws; this is caught and leaves the remaining channels at
                            // 0, so "#C030" gives 192, 48 and 0.
                            redPixel = Integer.valueOf(selectedColorhex.substring(1, 3), 16);
                            greenPixel = Integer.valueOf(selectedColorhex.substring(3, 5), 16);
                            bluePixel = Integer.valueOf(selectedColorhex.substring(5, 7), 16);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        meshCordinateXCpp = meshCordinateX;
                        meshCordinateYCpp = meshCordinateY;
                        meshCordinateZCpp = meshCordinateZ;
                    }
                    // The native code reads bmp32's own width and height, and draws its output
                    // into bmp.
                    AugmentFace(bmp32, assetCordinateX, assetCordinateY, meshCordinateXCpp, meshCordinateYCpp, meshCordinateZCpp, AllPointX, AllPointY, bmp, bmp32.getWidth(), bmp32.getHeight(), redPixel, greenPixel, bluePixel, selectedMakeupIndexInt, lipsAsset_resize, makeupOpacitiy, isPreviousFrameHasFace);

                    // Set after the call so that AugmentFace sees 0 only on the first face pass
                    // after a pass with no face.
                    if (isPreviousFrameHasFace == 0) {
                        isPreviousFrameHasFace = 1;
                    }


                } else {
                    isPreviousFrameHasFace = 0;
                    // With no face, bmp is cleared to transparent, so the overlay shows the live
                    // frame. The next face frame then starts again with the previous-face flag at 0.
                    bmp.eraseColor(Color.TRANSPARENT);
                }
                } // synchronized

            }
        };
        graphicOverlay.clear();
        // The camera frame and the bmp layer are added in that order on every frame, after the
        // clear above.
        CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
        CameraImageGraphic maskGraphic = new CameraImageGraphic(graphicOverlay, bmp);
        graphicOverlay.add(imageGraphic);
        graphicOverlay.add(maskGraphic);
        graphicOverlay.postInvalidate();
        if (click || smallVideo) {
            Bitmap bmpFortake = originalCameraImage;
            if (bmp != null) {
                // An all-transparent bmp equals emptyBitmap, so with no drawing or no face the
                // plain camera frame is captured instead.
                if (!bmp.sameAs(emptyBitmap) && faces.size() != 0) {           // for checking Completely blank
                    // A copy taken between passes, as later passes write into bmp again.
                    synchronized (this) {
                        bmpFortake = bmp.copy(Bitmap.Config.ARGB_8888, true);
                    }
                }
            }
            if (click) {
                if (imageCaptureCallback != null) {
                    imageCaptureCallback.successfullyCapturedImage(bmpFortake);
                }
                // Cleared after the callback, so each captureImage call yields exactly one frame.
                click = false;
            }
            if (smallVideo) {
                // The first frame of a recording replaces the queue, so frames left over from an
                // earlier recording are dropped before mode 1 creates the encoder.
                if (smallVideostart) {
                    bitmapQueue = new ConcurrentLinkedQueue<>();
                    smallVideostart = false;
                    bitmapQueue.add(bmpFortake);
                    new FrametoVideo().execute(1);
                } else if (smallVideoEnd) {
                    // Both flags are cleared before the final task is queued, so later frames are
                    // no longer added to this recording.
                    smallVideoEnd = false;
                    smallVideo = false;
                    bitmapQueue.add(bmpFortake);
                    new FrametoVideo().execute(3);
                } else {
                    // Middle frames: one queued frame per mode 2 task keeps the adds and the polls
                    // paired.
                    bitmapQueue.add(bmpFortake);
                    new FrametoVideo().execute(2);
                }
            }
        }

        // Fires the preview callback on the first drawn frame only.
        if (!previewStarted && previewCallback != null) {
            previewStarted = true;

            previewCallback.onPreviewStarted();
        }
        try {
            // Started last, after the overlay and any capture have used bmp, so this frame's
            // makeup shows up when the overlay next redraws.
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Detection failures are ignored; the overlay keeps whatever it last showed.
     */
    @Override
    protected void onFailure(Exception e) {
    }

    /**
     * Each task instance handles one frame. On API 11 and later, AsyncTask.execute runs tasks one
     * after another on a single background thread. Because of that, mode 1 always creates the
     * encoder before any mode 2 or mode 3 task for the same recording uses it, and frames are
     * encoded in the order they were queued. When the file cannot be made, mode 1 stops there, and
     * the later modes only print their failure.
     */
    private class FrametoVideo extends AsyncTask<Integer, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Integer... params) {

            // Mode 1 creates a fresh temporary mp4 named with a fixed prefix and a yyMMddHHmmss
            // timestamp. It clears out first, so a failed start leaves no channel from an older
            // recording.
            if (params[0] == 1) {
                out = null;
                final SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                final String currentDateAndTime = sdf.format(new Date());
                videoName = "GlamAR-" + currentDateAndTime;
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
                    videoCreatedMode = 1;

                    // Encodes at 14 frames per second, and every queued frame becomes one video
                    // frame.
                    encoder = new AndroidSequenceEncoder(out, Rational.R(14, 1));
                    encoder.encodeImage(bitmapQueue.poll());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            } else if (params[0] == 2) {
                try {
                    // Uses the encoder from mode 1; if mode 1 failed, the call throws, and the
                    // exception is only printed.
                    encoder.encodeImage(bitmapQueue.poll());
                    Log.d("videoPath", " set mid ");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (params[0] == 3) {
                try {
                    encoder.encodeImage(bitmapQueue.poll());
                    // finish writes the container after the last frame; the callback then gets the
                    // file, and videoCreatedMode changes only if both succeed.
                    encoder.finish();
                    if (videoCaptureCallback != null) {
                        videoCaptureCallback.successfullyCapturedVideo(file);
                    }
                    videoCreatedMode = 10;


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when encoding threw, so the channel is always released at the end of a
                // recording.
                NIOUtils.closeQuietly(out);
            }


            return null;
        }
    }
}
