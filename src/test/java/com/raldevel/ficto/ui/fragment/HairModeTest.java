/*
 * Drives the hair-colour mode of the camera fragment end to end under Robolectric. Before each
 * test, Home opens, the offerings list scrolls to position 2, its card is tapped and the test
 * waits for the Camera fragment. The test then plays the surface lifecycle in order: the camera
 * preview is created, the hair preview adds a surface view, the camera preview is destroyed, a
 * callback on the graph's "frame_output" stream is installed, and the hair surface is created. The
 * callback counts frames and keeps the last one, which the tests read against snapshots. Helpers
 * reach the fragment's private view model, graph and fields by reflection by name.
 */
package com.raldevel.ficto.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketGetter;
import com.raldevel.ficto.R;
import com.raldevel.ficto.TestHost;
import com.raldevel.ficto.adapter.ColorAdapter;
import com.raldevel.ficto.adapter.ModeAdapter;
import com.raldevel.ficto.ui.activity.Home;
import com.raldevel.ficto.ui.activity.ShareActivity;
import com.raldevel.ficto.ui.recyclerViews.ColorRecyclerView;
import com.raldevel.ficto.ui.recyclerViews.ModesRecyclerView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Hair mode, opened from the Hair card of Home: the test plays the surfaces' part (Android would
 * create them when the previews show); the converter then feeds grey frames into the hair graph.
 */
@RunWith(TestHost.Runner.class)
public class HairModeTest {

    private ActivityController<Home> controller;
    private Home home;
    private Camera camera;
    /**
     * Written from the packet callback, which need not run on the test thread, hence an atomic;
     * tests snapshot it and wait for a higher count to see frames made after an action.
     */
    private final AtomicInteger frames = new AtomicInteger();
    /**
     * The most recent output packet, decoded by the colour test.
     */
    private final AtomicReference<Packet> lastFrame = new AtomicReference<>();

    @Before
    public void openHairMode() throws Exception {
        TestHost.openApp();
        controller = Robolectric.buildActivity(Home.class).setup();
        home = controller.get();
        RecyclerView cards = home.findViewById(R.id.offeringsRecyclerView);
        cards.scrollToPosition(2);                                  // the user scrolls to the Hair card
        // Scrolling lays out the holder later, so wait until position 2 has one before tapping it.
        TestHost.idleUntil(() -> cards.findViewHolderForAdapterPosition(2) != null, 5);
        cards.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.parentLayout).performClick();
        // The fragment is found by the tag the Camera class publishes, after its transaction has
        // run.
        TestHost.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag(Camera.getCameraTag()) != null, 5);
        camera = (Camera) home.getSupportFragmentManager().findFragmentByTag(Camera.getCameraTag());
        surface(cameraPreviewSurface(), true);                      // the camera preview shows
        ViewGroup hairPreview = camera.getView().findViewById(R.id.hairPreview);
        TestHost.idleUntil(() -> hairPreview.getChildCount() > 0, 5);  // hair preview started
        shadowOf(home.getMainLooper()).idle();                      // camera reports its start
        surface(cameraPreviewSurface(), false);                     // camera preview hidden
        // Installed before the hair surface is created, so the first output frame is counted.
        graph().addPacketCallback("frame_output", packet -> {
            lastFrame.set(packet);
            frames.incrementAndGet();
        });
        surface((SurfaceView) hairPreview.getChildAt(0), true);
    }

    @After
    public void pause() {
        // Only pauses; the activity is neither stopped nor destroyed here.
        controller.pause();
    }

    @Test
    public void blurHidesAfterFirstOutputFrame() {
        View blur = camera.getView().findViewById(R.id.blurredImagePreview);
        SharedPreferences settings = home.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // At least one frame must come out before the blur is expected to be gone.
        TestHost.idleUntil(() -> frames.get() > 0, 10);
        TestHost.idleUntil(() -> settings.contains("HasSeenWalkthrough"), 5);   // the hair guide shows
        assertEquals(View.GONE, blur.getVisibility());
    }

    @Test
    public void purpleTintsOutputFrames() throws Exception {
        choosePurple();
        Bitmap frame = decode(lastFrame.get());
        // The surface is made 480 x 640, so (240, 320) is the centre pixel; raw graph output is
        // compared exactly.
        assertEquals(Color.rgb(191, 83, 132), frame.getPixel(240, 320));
    }

    @Test
    public void tapSavesTintedPhotoAndOpensShare() throws Exception {
        choosePurple();
        // The first filter icon is the one the helper treats as selected; a tap takes a photo.
        selectedFilterIcon().performClick();
        TestHost.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen receives the saved photo's location under the extra "imageUri".
        Uri uri = share.getParcelableExtra("imageUri");
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap photo;
        try (InputStream in = home.getContentResolver().openInputStream(uri)) {   // the gallery entry
            photo = BitmapFactory.decodeStream(in, null, options);
        }
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // JPEG is lossy, so the saved photo is only required to be within 3 per channel of the
        // graph's colour.
        assertNear(Color.rgb(191, 83, 132), photo.getPixel(100, 100));
    }

    @Test
    public void holdSavesMp4() throws Exception {
        // latestMediaUri is static, since it is set and read with a null owner; clearing it makes
        // the wait below see only this test's recording.
        Field latest = Camera.class.getDeclaredField("latestMediaUri");
        latest.setAccessible(true);
        latest.set(null, null);
        View icon = selectedFilterIcon();
        // A long click starts recording; more than ten further frames are awaited, then an up
        // event ends the hold.
        icon.performLongClick();
        int seen = frames.get();
        TestHost.idleUntil(() -> frames.get() > seen + 10, 10);
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The gallery entry is written before the camera hears of it through the stored callback.
        TestHost.idleUntil(() -> {
            try {
                return latest.get(null) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 20);
        byte[] head = new byte[8];
        try (Cursor c = home.getContentResolver().query(videos, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            // The first row of the video collection is opened.
            c.moveToFirst();
            try (InputStream in = home.getContentResolver().openInputStream(Uri.withAppendedPath(videos, c.getString(0)))) {
                in.read(head);
            }
        }
        // An MP4 file starts with a four-byte box size followed by the box type "ftyp", so bytes 4
        // to 7 identify the container.
        assertEquals("ftyp", new String(head, 4, 4));
    }

    @Test
    public void pauseAndResumeLeaveOnePreviewView() {
        ViewGroup hairPreview = camera.getView().findViewById(R.id.hairPreview);
        // Pausing and resuming must not add a second surface view to the hair preview.
        controller.pause().resume();
        assertEquals(1, hairPreview.getChildCount());
    }

    @Test
    public void faceStopsGraphAndRestartsCameraPreview() throws Exception {
        TestHost.idleUntil(() -> frames.get() > 0, 10);
        ModesRecyclerView modes = camera.getView().findViewById(R.id.modesRecyclerView);
        // Switches to face mode as a click on item 0 would.
        modes.clicked(ModeAdapter.BeautyMode.FACE, 0, true);
        TestHost.idleUntil(() -> camera.getView().findViewById(R.id.playgroundPreview).getVisibility() == View.VISIBLE, 5);
        surface(cameraPreviewSurface(), true);                      // shown again
        int seen = frames.get();
        // Real time passes here because frames come from a converter running in real time; an
        // unchanged count shows the graph stopped.
        Thread.sleep(300);                                          // the converter would give ~4 frames
        assertEquals(seen, frames.get());
        // A non-null camera inside the view model's camera source shows the camera preview was
        // started again.
        assertNotNull(field(field(field(camera, "viewModel"), "commonCameraSource"), "camera"));
    }

    private void choosePurple() {
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(2));  // the screen settles first
        ColorRecyclerView colors = camera.getView().findViewById(R.id.colorRecyclerView);
        ColorAdapter adapter = (ColorAdapter) colors.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every item titled "purple" is clicked; if none exists nothing is clicked and the
            // colour checks fail.
            if (adapter.getTitle(i).equals("purple")) colors.clicked(adapter.getColor(i), i, true);
        }
        int seen = frames.get();
        TestHost.idleUntil(() -> frames.get() > seen + 1, 10);      // a frame made after the choice
    }

    private View selectedFilterIcon() {
        RecyclerView filters = camera.getView().findViewById(R.id.filterRecyclerView);
        // The holder at position 0 must already be laid out, or this throws a
        // NullPointerException.
        return filters.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iconImage);
    }

    private static Bitmap decode(Packet packet) {
        int width = PacketGetter.getImageWidth(packet);
        int height = PacketGetter.getImageHeight(packet);
        // Four bytes per pixel matches ARGB_8888, with rows packed and no padding.
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        PacketGetter.getImageData(packet, buffer);
        // copyPixelsFromBuffer reads from the buffer's current position, so rewind in case the
        // fill moved it.
        buffer.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    private static void assertNear(int expected, int actual) {
        int[] e = {Color.red(expected), Color.green(expected), Color.blue(expected)};
        int[] a = {Color.red(actual), Color.green(actual), Color.blue(actual)};
        // Alpha is ignored; for an expected red of 191, values from 188 to 194 pass.
        for (int i = 0; i < 3; i++) assertTrue("colour " + java.util.Arrays.toString(a), Math.abs(e[i] - a[i]) <= 3);
    }

    private SurfaceView cameraPreviewSurface() {
        return (SurfaceView) ((ViewGroup) camera.getView().findViewById(R.id.playgroundPreview)).getChildAt(0);
    }

    private com.google.mediapipe.framework.Graph graph() throws ReflectiveOperationException {
        // Path through private fields: the fragment's viewModel, its mediaPipeClass, then that
        // object's processor.
        Object mediaPipe = field(field(camera, "viewModel"), "mediaPipeClass");
        return ((com.raldevel.mediapipe.helpers.FrameProcessor) field(mediaPipe, "processor")).getGraph();
    }

    /** Calls the holder's callbacks as Android does when the surface is created (480 x 640) or destroyed. */
    private static void surface(SurfaceView view, boolean created) {
        SurfaceHolder holder = view.getHolder();
        // Robolectric's fake holder keeps the callbacks the code registered, so calling each by
        // hand stands in for the system creating or destroying the surface.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
                // Format 0 with a size of 480 x 640 sets the frame size the tests assert on.
                callback.surfaceChanged(holder, 0, 480, 640);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
