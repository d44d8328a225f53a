/*
 * Exercises nail mode end to end and the nail segmentation in MakeUpProcessor. openNailCamera
 * builds Home, taps the Nail card, lays the window out and starts the back camera's preview by
 * hand; openNailArt then taps the selected filter and feeds a synthetic NV21 frame until Home
 * starts NailArt, which it builds from that intent. awaitLook waits until NailArt shows texture1,
 * and the save, share, Instagram and back tests start from there, counting MediaStore images
 * before and after. The last two tests skip the UI: one swaps a scripted interpreter into the
 * processor, the other calls its private buffer-to-bitmap conversion directly.
 */
package com.raldevel.ficto.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.mediapipe.components.CameraHelper;
import com.raldevel.artoolkit.java.facedetection.MakeUpProcessor;
import com.raldevel.ficto.ApplicationClass;
import com.raldevel.ficto.R;
import com.raldevel.ficto.TestHost;
import com.raldevel.ficto.ui.fragment.Camera;
import com.raldevel.glamarcore.camera.common.CameraSourcePreview;
import com.raldevel.mediapipe.common.MediaPipeClass;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.tensorflow.lite.Interpreter;

/**
 * Nail mode and Nail Art: Home -> Nail card -> Camera on the back camera, a tap on the
 * selected filter captures the frame and opens NailArt, which segments it and lays the first
 * texture on the nails; save, share, Instagram, back; the vote and the mask threshold.
 */
@RunWith(TestHost.Runner.class)
public class NailArtTest {

    /**
     * Frame size as the sensor delivers it, in landscape; with the back camera turned 90 degrees,
     * the upright picture is 480 x 640.
     */
    private static final int W = 640, H = 480;
    /** texture1 as the stub server serves it: about pure blue. */
    private static final int TEXTURE = 0x0000FE;

    private ApplicationClass app;
    /**
     * Set by openNailCamera and used by the helpers after it; null until that runs.
     */
    private Home home;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // openApp also grants camera and storage, so neither Home nor NailArt stops at a
        // permission dialog.
        app = TestHost.openApp();
    }

    @Test
    public void tapOpensNailArtWithTheFirstTextureOnTheMarkedPixelsOnly() throws Exception {
        NailArt nail = openNailArt();
        Bitmap capture = shown(nail);
        assertEquals(480, capture.getWidth());
        assertEquals(640, capture.getHeight());
        // Centre (240, 320) lies inside the upright red box (x 180..419, y 160..439); (20, 20)
        // lies in the grey.
        assertColour(0xFE0000, capture.getPixel(240, 320));
        assertColour(0x808080, capture.getPixel(20, 20));
        assertEquals(View.VISIBLE, nail.progressbarLL.getVisibility());

        Bitmap look = awaitLook(nail);
        assertEquals(View.GONE, nail.progressbarLL.getVisibility());
        int[] pixels = new int[480 * 640];
        look.getPixels(pixels, 0, 480, 0, 0, 480, 640);
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 480; x++) {
                // Inner area: the red box shrunk by 10 pixels on each side, where the texture must
                // replace the picture. The else branch checks only pixels at least 10 pixels
                // outside the box, and also skips the bottom-right corner (x 430 and up, y 606 and
                // up) where the watermark sits. A pixel such as (185, 300), in the band between
                // the two areas, is left unchecked.
                if (x >= 190 && x < 410 && y >= 170 && y < 430) {
                    assertColour(TEXTURE, pixels[y * 480 + x]);
                } else if ((x < 170 || x >= 430 || y < 150 || y >= 450) && (x < 430 || y < 606)) {
                    assertColour(capture.getPixel(x, y), pixels[y * 480 + x]);
                }
            }
        }
        // The watermark: a white badge with dark text in the bottom right corner.
        assertColour(0xFFFFFF, look.getPixel(455, 616));
        boolean text = false;
        // Scans a 30 x 13 area of the badge; any pixel with red below 100 counts as dark text.
        for (int x = 440; x < 470; x++) {
            for (int y = 617; y < 630; y++) text |= Color.red(look.getPixel(x, y)) < 100;
        }
        assertTrue("watermark text", text);
    }

    @Test
    public void saveStoresTheLookOnceAndToasts() throws Exception {
        NailArt nail = openNailArt();
        // Before any texture is laid on, save stores the captured picture shown.
        int before = countImages();
        // Counted at once, without idling, so this first save is done by the time the click
        // returns.
        nail.findViewById(R.id.save).performClick();
        assertEquals(before + 1, countImages());
        assertNotNull(nail.artURImaping.get("ic_nofilter"));
        awaitLook(nail);
        before = countImages();
        // Read after the first save, so the +2 below counts this save and the repeat one.
        int toasts = ShadowToast.shownToastCount();
        nail.findViewById(R.id.save).performClick();
        idle();
        assertEquals(before + 1, countImages());
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());
        Uri saved = Uri.parse(nail.artURImaping.get("texture1"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        try (InputStream in = app.getContentResolver().openInputStream(saved)) {
            assertNotNull(BitmapFactory.decodeStream(in, null, options));
        }
        assertEquals("image/jpeg", options.outMimeType);

        // Saving the same look again stores nothing new but still toasts.
        nail.findViewById(R.id.save).performClick();
        idle();
        assertEquals(before + 1, countImages());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // A saved look leaves at once on back.
        nail.onBackPressed();
        assertTrue(nail.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareSavesTheLookAndOffersItToAChooser() throws Exception {
        NailArt nail = openNailArt();
        awaitLook(nail);
        // Sharing must store the look as a new image first, then offer that same uri.
        int before = countImages();
        nail.findViewById(R.id.share).performClick();
        idle();
        assertEquals(before + 1, countImages());
        Intent chooser = shadowOf(nail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(nail.artURImaping.get("texture1")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void instagramOpensItsStorePageUnlessInstalledThenGetsTheLook() throws Exception {
        NailArt nail = openNailArt();
        awaitLook(nail);
        int before = countImages();
        // With no Instagram package installed, the click leads to its store page and saves
        // nothing.
        nail.findViewById(R.id.insta).performClick();
        Intent store = shadowOf(nail).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.instagram.android"), store.getData());
        assertEquals(before, countImages());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        instagram.applicationInfo = new ApplicationInfo();
        instagram.applicationInfo.packageName = instagram.packageName;
        // Once the package is known to the package manager, the same button sends the saved look
        // straight to it.
        shadowOf(app.getPackageManager()).installPackage(instagram);
        nail.findViewById(R.id.insta).performClick();
        idle();
        Intent send = shadowOf(nail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(Uri.parse(nail.artURImaping.get("texture1")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backOnAnUnsavedLookAsksAndDiscardCloses() throws Exception {
        NailArt nail = openNailArt();
        // The count is compared at the end to show that discarding stored nothing.
        int before = countImages();
        nail.onBackPressed(); // ignored while inference runs
        assertNull(ShadowDialog.getLatestDialog());
        awaitLook(nail);
        nail.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(nail.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(nail.isFinishing());
        assertEquals(before, countImages());
    }

    @Test
    public void galleryPickInNailModeOpensNailArtOnThePicture() throws Exception {
        openNailCamera();
        // A 240 x 320 green picture, stored as a JPEG in MediaStore; the assertions below expect
        // it scaled to 480 x 640.
        Bitmap picture = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Camera camera = (Camera) home.getSupportFragmentManager().findFragmentByTag(Camera.getCameraTag());
        // Hands the picked uri straight to the camera fragment's result handler, with request code
        // 1001 and RESULT_OK.
        camera.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(uri));
        // Allows up to 30 s for Home to start NailArt.
        TestHost.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 30);
        assertEquals(NailArt.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Bitmap picked = Home.getProcessor().getNailOriginalImage();
        assertEquals(480, picked.getWidth());
        assertEquals(640, picked.getHeight());
        assertColour(0x00FF00, picked.getPixel(240, 320));
    }

    @Test
    public void switchCameraInNailModeTurnsToTheFrontCameraAndLeavingResetsTheHairSide() throws Exception {
        openNailCamera();
        home.findViewById(R.id.switchCamera).performClick();
        idle();    // ButterKnife takes clicks again after a post
        // The ids match addCameras: 1 is the front camera, 0 the back one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        home.findViewById(R.id.switchCamera).performClick();
        idle();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Left on the back camera: the hair graph of the next camera screen starts on the front one.
        home.findViewById(R.id.backButton).performClick();
        idle();
        // Read by reflection because the facing is a private static field of MediaPipeClass.
        Field side = MediaPipeClass.class.getDeclaredField("CURRENT_FACING");
        side.setAccessible(true);
        assertEquals(CameraHelper.CameraFacing.FRONT, side.get(null));
    }

    /** Passes mark pixels by their picture quadrant (green 50, 100, 150, 200): q1 {0,1}, q2 {1,2}, q3 {0,2}, q4 {2}. */
    @Test
    public void aPixelIsNailWhenTwoOfTheThreePassesMarkIt() throws Exception {
        MakeUpProcessor processor = new MakeUpProcessor(app, null);
        // One row per pass, listing the quadrant numbers (1..4) that the pass marks; a fourth run
        // call would run past the array.
        int[][] marked = {{1, 3}, {1, 2}, {2, 3, 4}};
        Interpreter scripted = new Interpreter(ByteBuffer.allocate(1)) {
            int pass;

            @Override
            public void run(Object input, Object output) {
                ByteBuffer in = (ByteBuffer) input, out = (ByteBuffer) output;
                out.rewind();
                int[] quadrants = marked[pass++];
                // Twelve bytes a pixel (three floats). The float at offset 4, scaled by 255 and
                // divided by 50, gives the quadrant: green 100 gives 2. Reads are absolute, so the
                // input's position stays as the processor left it.
                for (int i = 0; i < in.capacity() / 12; i++) {
                    int quadrant = Math.round(in.getFloat(i * 12 + 4) * 255 / 50);
                    boolean mark = false;
                    for (int q : quadrants) mark |= q == quadrant;
                    // Two floats a pixel, 0 then 1 for a mark, which passes the 0.7 and 0.9
                    // threshold checked in the next test.
                    out.putFloat(0f).putFloat(mark ? 1f : 0f);
                }
            }
        };
        Field tfLite = MakeUpProcessor.class.getDeclaredField("tfLite");
        tfLite.setAccessible(true);
        tfLite.set(processor, scripted);
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        // Quadrant q (0..3) fills its 240 x 320 block with green 50 * (q + 1): q 0 top left, q 1
        // top right, q 2 bottom left, q 3 bottom right.
        for (int q = 0; q < 4; q++) {
            for (int y = 0; y < 320; y++) {
                for (int x = 0; x < 240; x++) picture.setPixel(x + q % 2 * 240, y + q / 2 * 320, Color.rgb(0, 50 * (q + 1), 0));
            }
        }
        processor.captureNailArtImage(picture);
        AtomicBoolean done = new AtomicBoolean();
        processor.runInfrence(() -> done.set(true));
        TestHost.idleUntil(done::get, 60);
        // Votes per quadrant: 1 in passes 0 and 1, 2 in passes 1 and 2, 3 in passes 0 and 2, so
        // each has two and is red; 4 is marked only by pass 2, so (360, 480) stays clear.
        assertEquals(Color.RED, processor.maskDetected.getPixel(120, 160));
        assertEquals(Color.RED, processor.maskDetected.getPixel(360, 160));
        assertEquals(Color.RED, processor.maskDetected.getPixel(120, 480));
        assertEquals(0, processor.maskDetected.getPixel(360, 480));
    }

    /** Column by column, two floats a pixel: red only when the second > 0.7 and the first < 0.9. */
    @Test
    public void maskMarksPixelsAboveTheThreshold() throws Exception {
        Method convert = MakeUpProcessor.class.getDeclaredMethod("convertByteBufferToBitmap", ByteBuffer.class, int.class, int.class);
        convert.setAccessible(true);
        // 32 bytes: four pixels of two floats each, in native order.
        ByteBuffer output = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
        output.putFloat(0.5f).putFloat(0.71f).putFloat(0.5f).putFloat(0.69f)
                .putFloat(0.89f).putFloat(0.95f).putFloat(0.91f).putFloat(0.95f);
        Bitmap mask = (Bitmap) convert.invoke(new MakeUpProcessor(app, null), output, 2, 2);
        // The pairs go to (0,0), (0,1), (1,0), (1,1): 0.71 passes; 0.69 fails the 0.7 limit; 0.89
        // with 0.95 passes; 0.91 fails because the first float is not below 0.9.
        assertEquals(Color.RED, mask.getPixel(0, 0));
        assertEquals(0, mask.getPixel(0, 1));
        assertEquals(Color.RED, mask.getPixel(1, 0));
        assertEquals(0, mask.getPixel(1, 1));
    }

    /** Home -> Nail card -> Camera, with a back (id 0) and a front (id 1) camera; returns the back one, started. */
    private android.hardware.Camera openNailCamera() throws ReflectiveOperationException {
        home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
        // Laid out before the tap so the card list has view holders to click.
        layout();
        RecyclerView cards = home.findViewById(R.id.offeringsRecyclerView);
        // Adapter position 1 is the Nail card, after Face.
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.parentLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Laid out again so the camera screen's preview, shown after the second of looper time,
        // has a size.
        layout();

        CameraSourcePreview preview = home.findViewById(R.id.playgroundPreview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder's callbacks are invoked by hand here to start the preview on its
        // surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Two reflective steps reach the android.hardware.Camera inside the preview's camera
        // source, which openNailArt needs to deliver frames.
        return (android.hardware.Camera) field(field(preview, "cameraSource"), "camera");
    }

    /** Delivers the frame, taps the selected filter and opens the NailArt that the tap started. */
    private NailArt openNailArt() throws ReflectiveOperationException {
        android.hardware.Camera camera = openNailCamera();
        RecyclerView filters = home.findViewById(R.id.filterRecyclerView);
        // Position 0 is the filter selected on entry, so this tap captures rather than switching
        // filters.
        filters.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iconImage).performClick();
        byte[] frame = frame();
        // Delivers the frame at most 10 times, idling after each, and stops once Home has started
        // an activity; getNextStartedActivity then consumes that intent.
        for (int i = 0; i < 10 && shadowOf(home).peekNextStartedActivity() == null; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            idle();
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NailArt.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NailArt.class, next).setup().get();
    }

    /** Waits until inference is done and the first texture is shown; returns the shown picture. */
    private static Bitmap awaitLook(NailArt nail) {
        // currentItem becomes texture1 only after inference has finished and the texture has been
        // laid on; inference may take up to 120 s.
        TestHost.idleUntil(() -> "texture1".equals(nail.currentItem), 120);
        return shown(nail);
    }

    /**
     * A 640 x 480 NV21 frame, turned 90 degrees upright: grey (128, 128, 128) with a red
     * (254, 0, 0) box at x 180..419, y 160..439 of the upright 480 x 640 picture.
     */
    private static byte[] frame() {
        // NV21: a full W x H luma plane followed by half-resolution V, U pairs, 640 * 480 * 3 / 2
        // = 460800 bytes.
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean red = x >= 160 && x < 440 && y >= 60 && y < 300;
                nv21[y * W + x] = (byte) (red ? 76 : 128);
                // Each 2 x 2 block shares one V, U pair, written at even x and y. Chroma row y / 2
                // holds W bytes, W / 2 pairs, so the pair for column x sits at offset x.
                if (x % 2 == 0 && y % 2 == 0) {
                    int chroma = W * H + y / 2 * W + x;
                    nv21[chroma] = (byte) (red ? 255 : 128);
                    nv21[chroma + 1] = (byte) (red ? 85 : 128);
                }
            }
        }
        return nv21;
    }

    private static Bitmap shown(NailArt nail) {
        // Assumes the image view holds a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) nail.nailArt_view.getDrawable()).getBitmap();
    }

    private static void assertColour(int expected, int actual) {
        // Allows 3 per channel for rounding in the YUV, scaling and JPEG steps, and ignores alpha.
        boolean close = Math.abs(Color.red(expected) - Color.red(actual)) <= 3
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3;
        assertTrue(String.format("expected %06X, got %08X", expected & 0xFFFFFF, actual), close);
    }

    private int countImages() {
        // The row count of MediaStore's images; the tests compare it before and after an action.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private void layout() {
        // The same 480 x 800 measure and layout as TestHost.drawScreen, without drawing.
        View root = home.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the looper's clock forward as idleFor
        // does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches the runtime class alone, so a field declared in a superclass
        // is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
