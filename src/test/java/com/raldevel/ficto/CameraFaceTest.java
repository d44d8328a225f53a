/*
 * Drives a face-camera session through FaceSession and checks what the makeup path produces: the
 * overlay bitmap for fed frames, the first-session guides, switching and leaving the camera, the
 * opacity mapping from a served config, and the lip points the processor shifts. Several checks
 * reach private members by reflection (the processor's onSuccess, its thread and AllPointY, the
 * view model's mediaPipeClass with its processor and eglManager), so renaming those breaks these
 * tests. The detected helper calls onSuccess directly, without running detection, and returns the
 * processor's thread so a test can join on that pass.
 */
package com.raldevel.ficto;

import static com.raldevel.ficto.FaceSession.FAR_X;
import static com.raldevel.ficto.FaceSession.FAR_Y;
import static com.raldevel.ficto.FaceSession.LIP_X;
import static com.raldevel.ficto.FaceSession.LIP_Y;
import static com.raldevel.ficto.FaceSession.assertNear;
import static com.raldevel.ficto.FaceSession.lipstickOver;
import static com.raldevel.ficto.FaceSession.frameColour;
import static com.raldevel.ficto.FaceSession.gradient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceContour;
import com.google.mediapipe.framework.Graph;
import com.google.mediapipe.glutil.EglManager;
import com.raldevel.artoolkit.java.facedetection.MakeUpProcessor;
import com.raldevel.ficto.adapter.ColorAdapter;
import com.raldevel.ficto.adapter.FilterAdapter;
import com.raldevel.ficto.ui.fragment.IntroFragment;
import com.raldevel.ficto.ui.fragment.viewmodel.CameraViewModel;
import com.raldevel.glamarcore.camera.common.FrameMetadata;
import com.raldevel.glamarcore.camera.common.GraphicOverlay;
import com.raldevel.mediapipe.helpers.FrameProcessor;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowCamera;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

/** The Face card's camera draws makeup on live frames. */
@RunWith(TestHost.Runner.class)
public class CameraFaceTest {

    @Test
    public void faceCardDrawsTheChosenMakeupOnLiveFrames() throws Exception {
        FaceSession s = FaceSession.lipstick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        byte[] frame = gradient();
        s.frames(5, frame);
        // After five frames the overlay is still an all-zero 480 x 640 bitmap; only the sixth
        // frame brings a drawn result.
        assertTrue(s.overlay().sameAs(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
        s.frames(1, frame);
        // Lipstick's first colour over the frame, on the lips; the frame elsewhere.
        int lip = lipstickOver(frameColour(LIP_X, LIP_Y));
        // The lip pixel is compared both on the rendered bitmap and on the overlay, within 2,
        // while a far pixel must equal the frame's own colour exactly.
        assertNear(lip, s.rendered().getPixel(LIP_X, LIP_Y), 2);
        Bitmap shown = s.overlay();
        assertEquals(frameColour(FAR_X, FAR_Y), shown.getPixel(FAR_X, FAR_Y));
        assertNear(lip, shown.getPixel(LIP_X, LIP_Y), 2);

        s.select(R.id.filterRecyclerView, 4);
        ((SeekBar) s.home.findViewById(R.id.seekBar)).setProgress(50);
        assertEquals(0.55f, s.opacity(), 1e-6f);

        // Selecting filter 0 removes the makeup, so two more frames leave the overlay equal, pixel
        // for pixel, to the gradient itself.
        s.select(R.id.filterRecyclerView, 0);
        s.frames(2, frame);
        assertTrue(s.overlay().sameAs(plainFrame()));
    }

    @Test
    public void firstSessionShowsTwoGuidesThenSwitchAndCrossWork() throws Exception {
        FaceSession s = FaceSession.open(false);
        s.startSurface();
        // Six frames are fed before the first guide is looked up.
        s.frames(6, gradient());
        GuideView first = guide(s);
        assertEquals("Tap to click an image, hold to record a video", title(first));
        first.performClick();
        GuideView second = guide(s);
        assertEquals("Drag to change the intensity of the applied filter.", title(second));
        second.performClick();
        assertNull(guide(s));

        android.hardware.Camera front = s.device();
        s.home.findViewById(R.id.switchCamera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        android.hardware.Camera back = s.device();
        // Idling the main looper runs posted work, such as the camera-started notice CameraHelper
        // posts to the main thread.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        Object hair = FaceSession.field(s.viewModel(), "mediaPipeClass");
        Graph graph = ((FrameProcessor) FaceSession.field(hair, "processor")).getGraph();
        // Leaving through the back button releases the camera and tears down the hair graph, while
        // the activity stays open on IntroFragment.
        s.home.findViewById(R.id.backButton).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(back).isReleased());
        // The hair graph and its GL context, made when the camera opened, go with it.
        assertThrows(IllegalStateException.class, graph::startRunningGraph);
        assertNull(((EglManager) FaceSession.field(hair, "eglManager")).getContext());
        assertFalse(s.home.isFinishing());
        assertTrue(s.home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof IntroFragment);

        // A later face session has no guide.
        s.tapFaceCard();
        s.startSurface();
        s.frames(6, gradient());
        assertNull(guide(s));
    }

    @Test
    public void opacityIsMappedIntoTheServedRangeWithFallbacks() throws Exception {
        FaceSession s = FaceSession.open(true);
        CameraViewModel model = s.viewModel();
        // Worked mapping at alpha 50: colour 882231 ranges 10 to 90, giving 10 + 0.5 × 80 = 50;
        // colour 7e0f45 has maximum 50 with minimum 20, giving 20 + 0.5 × 30 = 35; an unlisted
        // colour or filter falls back to 20 to 100, giving 60.
        model.setServerConfigFile(new JSONObject("{\"lips\":{\"882231\":{\"maximumOpacity\":90,"
                + "\"minimumOpacity\":10},\"7e0f45\":{\"maximumOpacity\":50}}}"));
        model.setFilter(FilterAdapter.FilterMode.FACE_LIPSTICK);
        model.setAlpha(50);
        model.setColor(colour("882231"));
        assertEquals(0.50f, s.opacity(), 1e-6f);
        model.setColor(colour("7e0f45"));    // maximum read, minimum missing: 20
        assertEquals(0.35f, s.opacity(), 1e-6f);
        model.setColor(colour("a4565b"));    // colour missing: 20 to 100
        assertEquals(0.60f, s.opacity(), 1e-6f);
        model.setFilter(FilterAdapter.FilterMode.FACE_BLUSH);
        model.setColor(colour("882231"));    // filter missing: 20 to 100
        assertEquals(0.60f, s.opacity(), 1e-6f);
        // Re-selecting lipstick and 882231 sets the range to 10 to 90 before the config is
        // dropped, so with no config that range stays and alpha 0 maps to its minimum, 10.
        model.setFilter(FilterAdapter.FilterMode.FACE_LIPSTICK);
        model.setColor(colour("882231"));
        model.setServerConfigFile(null);
        model.setColor(colour("a4565b"));    // no config: the range stays 10 to 90
        model.setAlpha(0);
        assertEquals(0.10f, s.opacity(), 1e-6f);
    }

    @Test
    public void mouthOpeningBucketsShiftTheLipPoints() throws Exception {
        FaceSession s = FaceSession.open(true);
        // Opening, then the shifts of point 93 (upper lip top) and 103 (upper lip bottom).
        float[][] buckets = {{25, 7, 3}, {20, 7, 2}, {15, 6, 2}, {10, 5, 2}, {9, 2, 1}};
        // Joining each pass makes its result final before reading; for opening 25, point 93 moves
        // from 100 to 107 and point 103 from 125 to 128.
        for (float[] bucket : buckets) {
            detected(s, Collections.singletonList(face(bucket[0]))).join();
            float[] y = (float[]) FaceSession.field(s.camera.getProcessor(), "AllPointY");
            assertEquals(100 + bucket[1], y[93], 1e-4f);
            assertEquals(100 + bucket[0] + bucket[2], y[103], 1e-4f);
        }
    }

    @Test
    public void aFaceDetectedDuringThePreviousPassIsRenderedAfterIt() throws Exception {
        FaceSession s = FaceSession.open(true);
        CountDownLatch inPass = new CountDownLatch(1), release = new CountDownLatch(1);
        // get signals inPass and then blocks until release counts down, which holds the first pass
        // inside its read of the face.
        List<FirebaseVisionFace> slow = new ArrayList<FirebaseVisionFace>(Collections.singletonList(face(25))) {
            @Override
            public FirebaseVisionFace get(int index) {
                inPass.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.get(index);
            }
        };
        // The first frame's pass is held at its face while the next frame's face arrives.
        Thread first = detected(s, slow);
        inPass.await();
        Thread second = detected(s, Collections.singletonList(face(9)));
        // Waits at most a second; the test then releases the first pass and joins both threads
        // regardless.
        second.join(1000);    // a pass that doesn't wait for the first one is done by now
        release.countDown();
        first.join();
        second.join();
        // 102 is 100 plus the shift of 2 for the opening-9 bucket, so the face from the second
        // call is the one applied last.
        assertEquals(102, ((float[]) FaceSession.field(s.camera.getProcessor(), "AllPointY"))[93], 1e-4f);
    }

    @Test
    public void aFrameWithoutAFaceShowsThePlainFrame() throws Exception {
        FaceSession s = FaceSession.lipstick();
        s.frames(6, gradient());
        // An NV21 frame is a full Y plane plus a half-size interleaved chroma plane, hence width ×
        // height × 3 / 2 bytes; with every byte 128 the chroma is neutral and each pixel decodes
        // to grey 128.
        byte[] solid = new byte[FaceSession.WIDTH * FaceSession.HEIGHT * 3 / 2];
        Arrays.fill(solid, (byte) 128);
        s.frames(2, solid);
        Bitmap plain = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.rgb(128, 128, 128));
        assertTrue(s.overlay().sameAs(plain));
        // The next face-less frame shows, not the one before it.
        Arrays.fill(solid, 0, FaceSession.WIDTH * FaceSession.HEIGHT, (byte) 100);
        s.frames(1, solid);
        assertNear(Color.rgb(100, 100, 100), s.overlay().getPixel(FAR_X, FAR_Y), 2);
        // The face comes back, and so does the makeup.
        s.frames(2, gradient());
        assertNear(lipstickOver(frameColour(LIP_X, LIP_Y)), s.rendered().getPixel(LIP_X, LIP_Y), 2);
    }

    /** Hands the processor a 480 x 640 picture with these faces, as the detector would; returns its pass. */
    private static Thread detected(FaceSession s, List<FirebaseVisionFace> faces) throws Exception {
        // onSuccess is protected, so it is reached by reflection and made accessible before the
        // call.
        MakeUpProcessor processor = s.camera.getProcessor();
        Method onSuccess = MakeUpProcessor.class.getDeclaredMethod("onSuccess", Bitmap.class, List.class,
                FrameMetadata.class, GraphicOverlay.class);
        onSuccess.setAccessible(true);
        // The skip counter is set before every call, so each detected pass starts from the same
        // count.
        processor.numberOfFramesSkipped = 5;
        onSuccess.invoke(processor, Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888), faces,
                new FrameMetadata.Builder().setWidth(480).setHeight(640).build(),
                s.home.findViewById(R.id.playgroundGraphicOverlay));
        // The processor's thread field is read back right after the call.
        return (Thread) FaceSession.field(processor, "thread");
    }

    /** All 131 points at y 100, but the upper lip's bottom (99-107) lower by the opening. */
    private static FirebaseVisionFace face(float opening) {
        // Each point's x is its index 0 to 130, which lets checks index AllPointY by contour point
        // number.
        List<FirebaseVisionPoint> points = new ArrayList<>();
        for (int i = 0; i < 131; i++) points.add(new FirebaseVisionPoint((float) i, i >= 99 && i <= 107 ? 100 + opening : 100f));
        return new FirebaseVisionFace(new Rect(0, 0, 131, 200),
                Collections.singletonMap(FirebaseVisionFaceContour.ALL_POINTS, new FirebaseVisionFaceContour(points)));
    }

    private static ColorAdapter.Color colour(String title) {
        // The title is the hex code without its hash, which is how the opacity test names colours
        // in the served config.
        ColorAdapter.Color colour = new ColorAdapter().new Color(title);
        colour.setHexCode("#" + title);
        return colour;
    }

    private static GuideView guide(FaceSession s) {
        // Scans only the decor view's direct children and returns the first GuideView found, or
        // null when none is shown.
        ViewGroup decor = (ViewGroup) s.home.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof GuideView) return (GuideView) decor.getChildAt(i);
        }
        return null;
    }

    private static String title(GuideView guide) {
        // Relies on the guide's title being the first child of its first child.
        return ((TextView) ((ViewGroup) guide.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private static Bitmap plainFrame() {
        Bitmap plain = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        // Builds the expected picture from frameColour at every one of the 480 × 640 pixels.
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) plain.setPixel(x, y, frameColour(x, y));
        }
        return plain;
    }
}
