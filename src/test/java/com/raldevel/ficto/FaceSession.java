package com.raldevel.ficto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.raldevel.ficto.ui.activity.Home;
import com.raldevel.ficto.ui.fragment.Camera;
import com.raldevel.ficto.ui.fragment.viewmodel.CameraViewModel;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the user and the device for the camera tests: gives the host a back (id 0) and a front
 * (id 1) camera, opens Camera from Home's Face card, creates the preview's surface and delivers
 * 640 x 480 NV21 frames (turned upright to 480 x 640 by the front camera's 270 degrees) to the
 * opened camera, waiting until each is processed and the renderer's thread is done.
 */
final class FaceSession {

    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    /** Lower lip centre and a point far from the face, in the upright frame. */
    static final int LIP_X = 240, LIP_Y = 440, FAR_X = 20, FAR_Y = 20;

    final Home home;
    Camera camera;

    private FaceSession(Home home) {
        this.home = home;
    }

    /** A returning user (seenGuide) starts on Lipstick; a first one gets the walkthrough. */
    static FaceSession open(boolean seenGuide) throws ReflectiveOperationException {
        ApplicationClass app = TestHost.openApp();
        if (seenGuide) app.getSharedPreferences("Settings", 0).edit().putBoolean("HasSeenWalkthrough", true).commit();
        FaceSession session = new FaceSession(Robolectric.buildActivity(Home.class).setup().get());
        shadowOf(getMainLooper()).idle();
        session.tapFaceCard();
        return session;
    }

    /**
     * A returning user's session, camera open, Lipstick chosen by the user (through Eyeliner: the
     * filter a session starts on gets its colour before the mode is set, which drops the colour).
     */
    static FaceSession lipstick() throws Exception {
        FaceSession session = open(true);
        session.startSurface();
        session.select(R.id.filterRecyclerView, 2);
        session.select(R.id.filterRecyclerView, 1);
        return session;
    }

    void tapFaceCard() {
        RecyclerView cards = home.findViewById(R.id.offeringsRecyclerView);
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.parentLayout).performClick();
        // The mode switch waits 100 ms, then 500 ms before the camera preview restarts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        camera = (Camera) home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The system creates the preview's surface, so the camera opens. */
    void startSurface() {
        ViewGroup preview = home.findViewById(R.id.playgroundPreview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
    }

    CameraViewModel viewModel() {
        return new ViewModelProvider(camera).get(CameraViewModel.class);
    }

    android.hardware.Camera device() {
        return (android.hardware.Camera) field(field(viewModel(), "commonCameraSource"), "camera");
    }

    void frames(int count, byte[] nv21) throws Exception {
        for (int i = 0; i < count; i++) {
            shadowOf(device()).invokePreviewCallback(nv21);
            settle();
        }
    }

    /** Runs the main looper (detector results arrive there) and waits for the renderer's thread. */
    void settle() throws Exception {
        shadowOf(getMainLooper()).idle();
        Thread thread = (Thread) field(camera.getProcessor(), "thread");
        if (thread != null) thread.join();
        shadowOf(getMainLooper()).idle();
    }

    /** What the overlay shows, drawn at the upright frame's size. */
    Bitmap overlay() {
        Bitmap shown = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        home.findViewById(R.id.playgroundGraphicOverlay).draw(new Canvas(shown));
        return shown;
    }

    /** The renderer's output bitmap. */
    Bitmap rendered() {
        return (Bitmap) field(camera.getProcessor(), "bmp");
    }

    float opacity() {
        return (Float) field(camera.getProcessor(), "makeupOpacitiy");
    }

    /** Taps the item of a picker (filter or colour list) as the user would. */
    void tap(int listId, int position) {
        item(listId, position).performClick();
        // The list centres the item and lays itself out again on the next frame.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    View item(int listId, int position) {
        RecyclerView list = home.findViewById(listId);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iconImage);
    }

    /** Taps the neighbouring items in turn until the picker has the item selected. */
    void select(int listId, int position) {
        DiscreteScrollView list = home.findViewById(listId);
        while (list.getCurrentItem() != position) {
            tap(listId, list.getCurrentItem() + Integer.signum(position - list.getCurrentItem()));
        }
    }

    /** A grey frame whose brightness grows across it (colour bytes 128). */
    static byte[] gradient() {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) nv21[y * WIDTH + x] = (byte) luma(x, y);
        }
        for (int i = WIDTH * HEIGHT; i < nv21.length; i++) nv21[i] = (byte) 128;
        return nv21;
    }

    private static int luma(int x, int y) {
        return (x + y) * 200 / (WIDTH + HEIGHT);
    }

    /** The gradient frame's colour at a point of the upright picture. */
    static int frameColour(int x, int y) {
        int grey = luma(WIDTH - 1 - y, x);
        return Color.rgb(grey, grey, grey);
    }

    /** Lipstick 882231 at 25 + 60% of (85 - 25) percent (the served range, the seek bar's start). */
    static int lipstickOver(int under) {
        return blend(0x882231, under, Math.round(0.61f * 255));
    }

    /** colour laid over under at alpha (0..255). */
    static int blend(int colour, int under, int alpha) {
        return Color.rgb((Color.red(colour) * alpha + Color.red(under) * (255 - alpha)) / 255,
                (Color.green(colour) * alpha + Color.green(under) * (255 - alpha)) / 255,
                (Color.blue(colour) * alpha + Color.blue(under) * (255 - alpha)) / 255);
    }

    static void assertNear(int expected, int actual, int tolerance) {
        assertTrue(String.format("expected %06x, got %08x", expected & 0xffffff, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
    }

    static Object field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
