/*
 * Drives a Home screen hosted by Robolectric through FaceSession, which feeds gradient NV21 frames
 * to the opened camera, and checks what each capture path produces. The paths are a JPEG saved
 * through MediaStore and passed to ShareActivity, a held press that records an MP4 decoded with
 * jcodec, a gallery pick that replaces camera frames as the filter's input, and the video button's
 * callback order. Expected pixels come from FaceSession's frameColour, lipstickOver and blend, and
 * are compared per channel with assertNear tolerances. Each test opens its own session, and the
 * capture tests push six frames before acting.
 */
package com.raldevel.ficto;

import static android.os.Looper.getMainLooper;
import static com.raldevel.ficto.FaceSession.FAR_X;
import static com.raldevel.ficto.FaceSession.FAR_Y;
import static com.raldevel.ficto.FaceSession.LIP_X;
import static com.raldevel.ficto.FaceSession.LIP_Y;
import static com.raldevel.ficto.FaceSession.assertNear;
import static com.raldevel.ficto.FaceSession.blend;
import static com.raldevel.ficto.FaceSession.field;
import static com.raldevel.ficto.FaceSession.frameColour;
import static com.raldevel.ficto.FaceSession.gradient;
import static com.raldevel.ficto.FaceSession.lipstickOver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.raldevel.ficto.ui.activity.ShareActivity;
import com.raldevel.ficto.utils.CameraVideoButton;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Photo, video, gallery pick and the share screen, from a live face session. */
@RunWith(TestHost.Runner.class)
public class CaptureTest {

    @Test
    public void tapSavesAWatermarkedJpegAndShareOffersIt() throws Exception {
        FaceSession s = FaceSession.lipstick();
        s.frames(6, gradient());
        // In a lipstick session, filter position 1 is the item already selected, so this tap is
        // the photo trigger; the extra frame and its settling let the capture complete before the
        // started activity is read.
        s.tap(R.id.filterRecyclerView, 1);
        s.frames(1, gradient());

        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only newer starts.
        Intent opened = shadowOf(s.home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), opened.getComponent().getClassName());
        Uri uri = opened.getParcelableExtra("imageUri");
        ContentResolver resolver = s.home.getContentResolver();
        // The query has no selection, so the count of 1 holds only because this test's store
        // starts with no images.
        try (Cursor rows = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            // A display name of the prefix, exactly twelve digits and .jpg.
            assertTrue(rows.getString(0).matches("GlamAR-\\d{12}\\.jpg"));
        }
        Bitmap photo;
        try (InputStream in = resolver.openInputStream(uri)) {
            photo = BitmapFactory.decodeStream(in);
        }
        // 480 x 640 is the upright size: the 640 x 480 frame turned by the front camera's 270
        // degrees.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // (440, 616) is 40 pixels from the right edge and 24 from the bottom; the loose tolerance
        // absorbs JPEG loss around the badge.
        assertNear(Color.WHITE, photo.getPixel(440, 616), 30);    // the watermark's badge
        assertNear(frameColour(FAR_X, FAR_Y), photo.getPixel(FAR_X, FAR_Y), 8);
        // Only the lip point carries lipstick; the far point above must match the plain gradient.
        assertNear(lipstickOver(frameColour(LIP_X, LIP_Y)), photo.getPixel(LIP_X, LIP_Y), 10);

        // Built from the same intent, so the share screen receives the imageUri extra.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, opened).setup().get();
        share.findViewById(R.id.share).performClick();
        shadowOf(getMainLooper()).idle();    // ButterKnife takes clicks again after a post
        // The chooser must wrap a SEND intent whose stream is the saved image's uri.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aCapturedFrameKeepsItsPixelsWhileLaterFramesRender() throws Exception {
        FaceSession s = FaceSession.lipstick();
        s.frames(6, gradient());
        List<Bitmap> captured = new ArrayList<>();
        // The callback collects the bitmap, which arrives only once the next frame has been
        // processed.
        s.viewModel().captureImage(captured::add);
        s.frames(1, gradient());
        // A copy snapshots the pixels, so a change later made to the delivered bitmap shows in
        // sameAs.
        Bitmap taken = captured.get(0).copy(Bitmap.Config.ARGB_8888, false);
        s.tap(R.id.colorRecyclerView, 1);    // the frames that follow get another colour
        s.frames(2, gradient());
        // This holds only if frames rendered in the new colour do not write into the bitmap that
        // was handed out.
        assertTrue(captured.get(0).sameAs(taken));
    }

    @Test
    public void shareWithoutAnImageToasts() {
        // Built with no intent extras, so there is no imageUri to share.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        share.findViewById(R.id.share).performClick();
        shadowOf(getMainLooper()).idle();    // ButterKnife takes clicks again after a post
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // The failure case starts no chooser at all.
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void holdRecordsAnMp4ThatTheGalleryIconShows() throws Exception {
        FaceSession s = FaceSession.lipstick();
        s.frames(6, gradient());
        View icon = s.item(R.id.filterRecyclerView, 1);
        // A tap takes a photo first; holding afterwards still records.
        touch(icon, MotionEvent.ACTION_DOWN);
        touch(icon, MotionEvent.ACTION_UP);
        s.frames(1, gradient());
        // This consumes the photo's ShareActivity start, so it cannot be mistaken for anything the
        // recording opens.
        assertEquals(ShareActivity.class.getName(), shadowOf(s.home).getNextStartedActivity().getComponent().getClassName());
        touch(icon, MotionEvent.ACTION_DOWN);
        // The down event comes first so the long click happens on a pressed view, as in a real
        // hold.
        icon.performLongClick();
        // Each pass sends a frame and then advances the main looper clock 150 ms, so the hold
        // lasts 600 ms of looper time.
        for (int i = 0; i < 4; i++) {
            s.frames(1, gradient());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        touch(icon, MotionEvent.ACTION_UP);
        s.frames(1, gradient());
        ContentResolver resolver = s.home.getContentResolver();
        // Waits until the newest video row is the one the Camera fragment stored as
        // latestMediaUri, so the file read below is that recording.
        TestHost.idleUntil(() -> newestVideo(resolver) != null
                && newestVideo(resolver).equals(field(s.camera, "latestMediaUri")), 60);
        Uri video = newestVideo(resolver);

        // The stream is copied into a temporary file because FrameGrab is given a readable channel
        // on a file.
        File mp4 = File.createTempFile("recorded", ".mp4");
        try (InputStream in = resolver.openInputStream(video)) {
            Files.copy(in, mp4.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        List<Picture> frames = new ArrayList<>();
        // getNativeFrame returns null after the last frame, which ends the loop.
        for (Picture frame; (frame = grab.getNativeFrame()) != null; ) frames.add(frame);
        // Five equals the frames sent from the long press through the release: four in the loop
        // and one after.
        assertEquals(5, frames.size());
        Picture rgb = Picture.create(480, 640, ColorSpace.RGB);
        // The first frame is converted into a 480 x 640 RGB picture so it can be checked at the
        // same points as the photo.
        ColorUtil.getTransform(frames.get(0).getColor(), ColorSpace.RGB).transform(frames.get(0), rgb);
        assertNear(frameColour(FAR_X, FAR_Y), rgbAt(rgb, FAR_X, FAR_Y), 12);
        assertNear(lipstickOver(frameColour(LIP_X, LIP_Y)), rgbAt(rgb, LIP_X, LIP_Y), 16);

        // Glide keeps its request on the view under this tag; the request's model is what the icon
        // loads, which must be the recorded video.
        Object request = s.home.findViewById(R.id.galleryIcon).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals(video, field(request, "model"));
    }

    @Test
    public void aPickedPictureIsWhatTheFiltersApplyTo() throws Exception {
        FaceSession s = FaceSession.lipstick();
        s.frames(6, gradient());
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 640; y++) {
            // Red falls with y, green grows with x and blue stays 90: at (20, 20) the colour is
            // rgb(195, 65, 90), and at (240, 440) it is rgb(90, 120, 90).
            for (int x = 0; x < 480; x++) picture.setPixel(x, y, Color.rgb(200 - y / 4, 60 + x / 4, 90));
        }
        ContentResolver resolver = s.home.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        Uri picked = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(picked)) {
            // PNG is lossless, so the far point can be compared exactly further down.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // On a 480 x 800 screen the icon shows whole, above the pickers.
        TestHost.drawScreen(s.home);
        View icon = s.home.findViewById(R.id.galleryIcon);
        int[] at = new int[2];
        icon.getLocationOnScreen(at);
        int[] pickers = new int[2];
        s.home.findViewById(R.id.colorRecyclerView).getLocationOnScreen(pickers);
        // The icon must lie within the screen, with its bottom at or above the top of the colour
        // picker.
        assertTrue(at[0] >= 0 && at[1] >= 0 && at[1] + icon.getHeight() <= pickers[1]);
        icon.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(s.home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Feeds back the picker's result as if the user had chosen the inserted picture.
        shadowOf(s.home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Loading the picture is asynchronous; the view model's isInStillMode flag turning true
        // marks that it is in use.
        TestHost.idleUntil(() -> (Boolean) field(s.viewModel(), "isInStillMode"), 30);
        s.settle();
        Bitmap shown = s.overlay();
        // Exact equality shows that no camera frame and no compression affect points away from the
        // face.
        assertEquals(picture.getPixel(FAR_X, FAR_Y), shown.getPixel(FAR_X, FAR_Y));
        assertNear(lipstickOver(picture.getPixel(LIP_X, LIP_Y)), shown.getPixel(LIP_X, LIP_Y), 3);

        // Colour 7e0f45 (25 to 80) is applied to the picture, not to camera frames.
        s.tap(R.id.colorRecyclerView, 1);
        s.settle();
        shown = s.overlay();
        assertEquals(picture.getPixel(FAR_X, FAR_Y), shown.getPixel(FAR_X, FAR_Y));
        // 25 + 60% of (80 - 25) = 58 percent, and 0.58 * 255 = 147.9 rounds to 148.
        int alpha = Math.round(0.58f * 255);
        assertNear(blend(0x7e0f45, picture.getPixel(LIP_X, LIP_Y), alpha), shown.getPixel(LIP_X, LIP_Y), 3);
    }

    @Test
    public void videoButtonReportsShortTimedOutAndCancelledPresses() {
        CameraVideoButton button = new CameraVideoButton(Robolectric.buildActivity(Activity.class).setup().get());
        List<String> calls = new ArrayList<>();
        button.setActionListener(new CameraVideoButton.ActionListener() {
            public void onSingleTap() { calls.add("tap"); }
            public void onStartRecord() { calls.add("start"); }
            public void onEndRecord() { calls.add("end"); }
            public void onDurationTooShortError() { calls.add("short"); }
            public void onCancelled() { calls.add("cancelled"); }
        });
        // Sets the recording limit in milliseconds, so 5000 is the timeout reached below.
        button.setVideoDuration(5000L);
        button.onLongPressStart();
        button.onLongPressEnd();
        // Releasing at once reports the short-duration error between start and end.
        assertEquals(Arrays.asList("start", "short", "end"), calls);

        calls.clear();
        button.onLongPressStart();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        button.onLongPressEnd();
        // At the full 5000 ms only start and end are reported, with no short error and a single
        // end.
        assertEquals(Arrays.asList("start", "end"), calls);

        calls.clear();
        button.onLongPressStart();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        button.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // A cancel after 1000 ms reports cancelled and then end, with no release needed.
        assertEquals(Arrays.asList("start", "cancelled", "end"), calls);
    }

    private static void touch(View view, int action) {
        // Down time 0, a position of (10, 10) inside the view, and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    private static Uri newestVideo(ContentResolver resolver) {
        try (Cursor rows = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, null, null, MediaStore.MediaColumns._ID + " DESC")) {
            // Returns null when the query yields no cursor or no rows, which idleUntil treats as
            // not yet ready.
            return rows != null && rows.moveToFirst()
                    ? Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows.getString(0)) : null;
        }
    }

    /** jcodec keeps samples as value - 128. */
    private static int rgbAt(Picture rgb, int x, int y) {
        byte[] data = rgb.getPlaneData(0);
        // Three bytes per pixel in row-major order; for example, (20, 20) in a picture 480 wide is
        // at 3 * (20 * 480 + 20) = 28860.
        int i = 3 * (y * rgb.getWidth() + x);
        // Adding 128 back turns each signed sample (-128..127) into a channel value from 0 to 255.
        return Color.rgb(data[i] + 128, data[i + 1] + 128, data[i + 2] + 128);
    }
}
