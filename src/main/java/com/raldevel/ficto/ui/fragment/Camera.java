/*
 * Runs the camera screen that applies face, hair and nail effects to a live preview. Camera
 * control, capture and recording go to a CameraViewModel, while the fragment drives the mode,
 * filter and color lists and the intensity slider. A mode change first covers the preview with a
 * blurred still of the current frame. The view model then switches the pipeline, and its
 * preview-started callback removes the blur and may show a one-time walkthrough recorded in shared
 * preferences. Saved photos and videos refresh the gallery thumbnail through static fields, and
 * the fragment's pause, resume and destroy calls are forwarded to the view model.
 */
package com.raldevel.ficto.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.raldevel.artoolkit.java.facedetection.MakeUpProcessor;
import com.raldevel.ficto.ApplicationClass;
import com.raldevel.ficto.R;
import com.raldevel.ficto.adapter.ColorAdapter;
import com.raldevel.ficto.adapter.FilterAdapter;
import com.raldevel.ficto.adapter.ModeAdapter;
import com.raldevel.ficto.adapter.callbacks.ScrollListener;
import com.raldevel.ficto.ui.activity.NailArt;
import com.raldevel.ficto.ui.activity.ShareActivity;
import com.raldevel.ficto.ui.fragment.viewmodel.CameraViewModel;
import com.raldevel.ficto.ui.recyclerViews.ColorRecyclerView;
import com.raldevel.ficto.ui.recyclerViews.FiltersRecyclerView;
import com.raldevel.ficto.ui.recyclerViews.ModesRecyclerView;
import com.raldevel.ficto.utils.BaseLineTextView;
import com.raldevel.ficto.utils.CameraVideoButton;
import com.raldevel.ficto.utils.StorageUtils;
import com.raldevel.ficto.utils.VerticalSeekBar;
import com.raldevel.ficto.utils.callbacks.ImageCaptureCallback;
import com.raldevel.ficto.utils.callbacks.ImageStoredCallback;
import com.raldevel.ficto.utils.callbacks.VideoStoredCallback;
import com.raldevel.glamarcore.utils.callbacks.PreviewCallback;

import java.io.File;

import jp.wasabeef.blurry.Blurry;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/**
 * The fragment is passed as the callback target to its recycler views and to the capture button,
 * so mode, filter, color, scroll and press events all arrive here.
 */
public class Camera extends Fragment implements FilterAdapter.CameraVideoButtonCallback, ScrollListener, CameraVideoButton.ActionListener {

    private static final String TAG = "CameraFragment";
    /**
     * Request code that onActivityResult matches to recognise the gallery picker's result.
     */
    private static final int PICK_FROM_GALLARY = 1001;
    /**
     * These two are static, so they are shared by all instances and outlive a single fragment.
     * They are set from the startup storage lookup and from each saved capture.
     */
    private static Uri latestMediaUri;
    /**
     * Holds a MIME pattern, either image or video wildcard, and stays empty until the first lookup
     * or capture sets it.
     */
    private static String latestMediaType = "";

    @BindView(R.id.cameraVideoButton)
    CameraVideoButton cameraVideoButton;
    @BindView(R.id.blurredImagePreview)
    ImageView blurredImagePreview;
    @BindView(R.id.versionCode)
    BaseLineTextView versionCode;
    @BindView(R.id.seekBar)
    VerticalSeekBar seekBar;
    @BindView(R.id.galleryIcon)
    ImageView galleryIcon;
    @BindView(R.id.ring)
    ImageView cameraRing;
    @BindView(R.id.nailWalkthrough)
    ImageView nailWalkthrough;
    @BindView(R.id.bottomLayout)
    RelativeLayout bottomLayout;

    /**
     * These three lists are bound with findViewById in onCreateView rather than by ButterKnife.
     */
    ModesRecyclerView modesRecyclerView;
    FiltersRecyclerView filtersRecyclerView;
    ColorRecyclerView colorRecyclerView;

    private CameraViewModel viewModel;
    private GuideView guide;

    /**
     * Set when a long press starts recording and cleared only in onEndRecord, so it guards against
     * ending or saving a recording twice.
     */
    private boolean isRecordingVideo = false;
    /**
     * True while the live camera is shown and false while a still picked from the gallery is
     * shown; it decides what a tap on the gallery icon does.
     */
    private boolean isCameraFeed = true;

    /**
     * Slider value, starting at 60, that is sent to the view model as the filter alpha. As a
     * field, it keeps the last value when the view is rebuilt.
     */
    private int alphaProgress = 60;
    /**
     * Set only by onOpenFromOfferingCard. Null means the screen opens in face mode, and it also
     * gates the face walkthrough.
     */
    private ModeAdapter.BeautyMode currentBeautyMode;

    /**
     * Runs after onCreateView, so the recycler views already exist. The start mode is the one
     * given by an offering card, otherwise FACE.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        if (currentBeautyMode != null) {
            filtersRecyclerView.changeFilters(currentBeautyMode);
            switchToMode(currentBeautyMode);
        } else {
            filtersRecyclerView.changeFilters(ModeAdapter.BeautyMode.FACE);
            switchToMode(ModeAdapter.BeautyMode.FACE);
        }
    }

    /**
     * Called from each mode's preview-started callback. Face and hair share the
     * "HasSeenWalkthrough" key, so seeing either guide suppresses the other, while nails use their
     * own key. If no offering card set a mode, currentBeautyMode is null and the face guide is
     * skipped.
     */
    public void checkForWalkthrough(ModeAdapter.BeautyMode beautyMode) {
        if (beautyMode == ModeAdapter.BeautyMode.FACE && currentBeautyMode != ModeAdapter.BeautyMode.FACE) {
            // Skip the face walkthrough unless the camera was opened in face mode
            return;
        }
        SharedPreferences preferences = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        switch (beautyMode) {
            case FACE:
                // Only the presence of the key is checked; its stored value is never read.
                if (preferences.contains("HasSeenWalkthrough")) return;
                if (beautyMode == ModeAdapter.BeautyMode.FACE) {
                    // Scrolls the filter list to its third entry before the first guide appears.
                    filtersRecyclerView.smoothScrollToPosition(2);
                }
                // Two guides are chained: this one points at the capture ring, and dismissing it
                // opens a second one on the intensity slider.
                guide = new GuideView.Builder(getContext())
                        .setTitle("Tap to click an image, hold to record a video")
                        .setTargetView(getView().findViewById(R.id.ring))
                        .setDismissType(DismissType.anywhere)
                        .setGuideListener(new GuideListener() {
                            @Override
                            public void onDismiss(View view) {
                                // A dismiss can arrive after the fragment's view is gone, and
                                // findViewById would then fail, so the chain stops here.
                                if (getView() == null) return;
                                guide = new GuideView.Builder(getContext())
                                        .setTitle("Drag to change the intensity of the applied filter.")
                                        .setTargetView(getView().findViewById(R.id.seekBar))
                                        .setDismissType(DismissType.anywhere)
                                        .build();
                                guide.show();
                            }
                        })
                        .build();
                guide.show();

                // The flag is written as soon as the guide is shown, not on dismiss, so leaving
                // mid-guide still counts as seen.
                editor.putBoolean("HasSeenWalkthrough", true).apply();
                break;
            case HAIR:
                // Uses the same key as face mode, so a user who has seen the face guide never gets
                // this one.
                if (preferences.contains("HasSeenWalkthrough")) return;
                guide = new GuideView.Builder(getContext())
                        .setTitle("Tap to click an image, hold to record a video")
                        .setTargetView(getView().findViewById(R.id.ring))
                        .setDismissType(DismissType.anywhere)
                        .build();
                guide.show();

                editor.putBoolean("HasSeenWalkthrough", true).apply();
                break;
            case NAIL:
                // Nails keep a separate key, so this guide appears once even after the face or
                // hair guide was seen.
                if (preferences.contains("HasSeenNailsWalkthrough")) return;
                // The first guide points at the hand box shown in nail mode, and dismissing it
                // leads to a guide on the capture ring.
                guide = new GuideView.Builder(getContext())
                        .setTitle("Place your hand here")
                        .setContentText("To get the best results, place your hands within this box")
                        .setTargetView(getView().findViewById(R.id.nailWalkthrough))
                        .setDismissType(DismissType.anywhere)
                        .setGuideListener(new GuideListener() {
                            @Override
                            public void onDismiss(View view) {
                                if (getView() == null) return;
                                guide = new GuideView.Builder(getContext())
                                        .setTitle("Tap to click an image and then apply a mask.")
                                        .setTargetView(getView().findViewById(R.id.ring))
                                        .setDismissType(DismissType.anywhere)
                                        .build();
                                guide.show();
                            }
                        })
                        .build();
                guide.show();

                editor.putBoolean("HasSeenNailsWalkthrough", true).apply();
                break;
        }

    }

    /**
     * Builds the view in a fixed order: bind views, attach the adapters, create and initialise the
     * view model, then set up the slider, the capture button and the gallery thumbnail. The view
     * model must exist before the slider pushes its first alpha.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        ButterKnife.bind(this, view);

        modesRecyclerView = view.findViewById(R.id.modesRecyclerView);
        // Passing the fragment routes mode taps to onModeChange.
        modesRecyclerView.setAdapter(new ModeAdapter(), this);

        filtersRecyclerView = view.findViewById(R.id.filterRecyclerView);
        // The fragment is passed as both listeners, so filter changes reach onFilterChange.
        filtersRecyclerView.setAdapter(new FilterAdapter(), this, this);

        colorRecyclerView = view.findViewById(R.id.colorRecyclerView);
        colorRecyclerView.setAdapter(new ColorAdapter(), this);

        versionCode.setText("v2.14");

        // Scoped to this fragment, so the same view model instance is returned across
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(CameraViewModel.class);
        // The view model receives the overlay view, the main preview and the separate hair
        // preview, which onModeChange later shows or hides.
        viewModel.initializeCameraPreview(getActivity(), view.findViewById(R.id.playgroundGraphicOverlay),
                view.findViewById(R.id.playgroundPreview),
                view.findViewById(R.id.hairPreview));
        // Hands over the config file held by the application object before any mode is switched.
        viewModel.setServerConfigFile(((ApplicationClass) getActivity().getApplication()).getConfigFile());
        setupNetworkDownloaderCallback();

        // The listener is attached afterwards, so setProgress alone would not reach the view
        // model; the alpha is therefore pushed explicitly on the next line.
        seekBar.setProgress(alphaProgress);
        viewModel.setAlpha(alphaProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The raw slider progress is passed as the alpha and remembered for the next view
                // rebuild.
                viewModel.setAlpha(i);
                alphaProgress = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The capture button reports taps and long presses back through the ActionListener methods
        // of this fragment.
        cameraVideoButton.setVideoDuration(5000L);
        cameraVideoButton.setActionListener(this);

        // Finds the most recent media file to show as the gallery thumbnail. The static fields are
        // updated even if the activity is gone by the time the callback arrives.
        viewModel.getLatestMediaFile(getContext(), new StorageUtils.LatestMediaPathCallback() {
            @Override
            public void latestMediaPath(File mediaFile, boolean isImage, Uri mediaUri) {
                latestMediaUri = mediaUri;
                latestMediaType = isImage ? "image/*" : "video/*";
                // The screen may have been left while the lookup ran.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Glide is tied to the view captured in onCreateView and loads into the
                        // galleryIcon found again from that view.
                        Glide.with(view).load(mediaUri).into((ImageView) view.findViewById(R.id.galleryIcon));
                    }
                });
            }
        });

        return view;
    }

    /**
     * Sets the filter list's loaded flag to true right after calling downloadedLibraries, without
     * reading any result from it.
     */
    private void setupNetworkDownloaderCallback() {
        viewModel.downloadedLibraries();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                filtersRecyclerView.hasLoadedLibraries(true);
            }
        });
    }

    @OnClick(R.id.switchCamera)
    public void switchCamera() {
        viewModel.switchCamera();
    }

    /**
     * While a gallery still is shown, a tap returns to the live preview instead of opening the
     * picker.
     */
    @OnClick(R.id.galleryIcon)
    public void onGalleryIconClick() {
        if (isCameraFeed) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, PICK_FROM_GALLARY);
        } else {
            viewModel.switchToCameraPreview();
        }
        // The flag flips before the picker result is known; a cancelled pick flips it back in
        // onActivityResult, so the next tap opens the picker again.
        isCameraFeed = !isCameraFeed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is processed. The picked image is requested from Glide at
        // 480x640.
        if (requestCode == PICK_FROM_GALLARY && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            Glide.with(this).load(selectedImage).into(new CustomTarget<Drawable>(480, 640) {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    // Scaled to exactly 480x640 without filtering and without keeping the aspect
                    // ratio. For example, a 1000x1000 photo becomes 480 wide and 640 tall,
                    // stretched vertically.
                    Bitmap bitmap = Bitmap.createScaledBitmap(drawableToBitmap(resource), 480, 640, false);
                    viewModel.setStillImageBitmap(bitmap);
                    // Every successful pick is stored as the still image and handed to the
                    // processor, but only nail mode goes on to open the nail art screen.
                    viewModel.getProcessor().captureNailArtImage(bitmap);
                    if (viewModel.getCurrentBeautyMode() == ModeAdapter.BeautyMode.NAIL) {
                        Intent intent = new Intent(getContext(), NailArt.class);
                        getContext().startActivity(intent);
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (requestCode == PICK_FROM_GALLARY) {
            // Any other result for the picker's request code, such as a cancel, restores the
            // live-camera state.
            isCameraFeed = true;
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap without copying it. Any other drawable is drawn onto a
     * new ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // Drawables with no intrinsic size, such as a ColorDrawable that reports -1, are drawn
        // into a 1x1 bitmap instead.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable would draw at its previous bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Stops the view model and removes any open guide before leaving, so the guide overlay does
     * not stay on the next screen.
     */
    @OnClick(R.id.backButton)
    public void goBack() {
        viewModel.onStop();
        if (guide != null) guide.dismiss();
        getActivity().onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Repeats the cleanup of goBack, so a back press followed by destruction calls onStop
        // twice.
        viewModel.onStop();
        if (guide != null) guide.dismiss();
        super.onDestroy();
    }

    /**
     * Shows a blurred frame at once, then switches the pipeline after a 100 ms delay on the
     * calling thread's looper. Each mode switches to the front camera and passes a callback that
     * removes the blur and checks for a walkthrough once the new preview starts.
     */
    @Override
    public void onModeChange(final ModeAdapter.BeautyMode beautyMode) {
        displayBlurredImage();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay can outlive the fragment, so the switch is abandoned once it is
                // detached.
                if (getActivity() == null) return;
                if (beautyMode == ModeAdapter.BeautyMode.NAIL) {
                    // Nail mode shows the hand-placement box and hides the color list; other modes
                    // do the reverse.
                    Glide.with(Camera.this.getView()).load("https://i.ya-webdesign.com/images/recording-border-png.png").into(nailWalkthrough);
                    nailWalkthrough.setVisibility(View.VISIBLE);
                    colorRecyclerView.setVisibility(View.GONE);
                } else {
                    nailWalkthrough.setVisibility(View.GONE);
                    colorRecyclerView.setVisibility(View.VISIBLE);
                }
                // Any mode change returns from a gallery still to the live feed, so the flag is
                // reset to match.
                viewModel.switchToCameraPreview();
                isCameraFeed = true;
                switch (beautyMode) {
                    case FACE:
                        getView().findViewById(R.id.hairPreview).setVisibility(View.GONE);
                        viewModel.switchToFrontCamera();
                        viewModel.switchToPlayground(ModeAdapter.BeautyMode.FACE, new PreviewCallback() {
                            @Override
                            public void onPreviewStarted() {
                                hideBlurredImage();
                                checkForWalkthrough(beautyMode);
                            }
                        });
                        break;
                    case HAIR:
                        getView().findViewById(R.id.hairPreview).setVisibility(View.VISIBLE);
                        viewModel.switchToFrontCamera();
                        viewModel.switchToHairMode(new PreviewCallback() {
                            @Override
                            public void onPreviewStarted() {
                                hideBlurredImage();
                                checkForWalkthrough(beautyMode);
                            }
                        });
                        break;
                    case NAIL:
                        getView().findViewById(R.id.hairPreview).setVisibility(View.GONE);
                        viewModel.switchToFrontCamera();
                        // The filter is reset to the no-filter value before nail mode starts, so
                        // no face filter carries over.
                        viewModel.setFilter(FilterAdapter.FilterMode.FACE_NO_FILTER);
                        viewModel.switchToPlayground(ModeAdapter.BeautyMode.NAIL, new PreviewCallback() {
                            @Override
                            public void onPreviewStarted() {
                                hideBlurredImage();
                                checkForWalkthrough(beautyMode);
                            }
                        });
                        break;
                }
                // Runs right after the switch is requested, without waiting for the preview to
                // start.
                filtersRecyclerView.changeFilters(beautyMode);
            }
        }, 100);
    }

    /**
     * Captures the current frame and covers the preview with a blurred copy while the mode
     * switches. The capture callback posts to the UI thread because it may arrive on another
     * thread.
     */
    private void displayBlurredImage() {
        viewModel.captureImage(new ImageCaptureCallback() {
            @Override
            public void capturedImage(final Bitmap bitmap) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        blurredImagePreview.setVisibility(View.VISIBLE);
                        // Alpha is reset to full because hideBlurredImage fades it to zero, and a
                        // second mode change reuses the same view.
                        blurredImagePreview.setAlpha(1f);
                        // Blurs with radius 10 after downsampling the frame by a factor of 8.
                        Blurry.with(getContext()).radius(10).sampling(8).from(bitmap).into(blurredImagePreview);
                    }
                });
            }
        });
    }

    /**
     * Waits 500 ms after the preview starts, then fades the blur out and sets it to GONE in the
     * same step.
     */
    private void hideBlurredImage() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        blurredImagePreview.animate().alpha(0).setDuration(100).start();
                        blurredImagePreview.setVisibility(View.GONE);
                    }
                });
            }
        }, 500);
    }

    @Override
    public void onFilterChange(FilterAdapter.FilterMode filterMode, String name) {
        ((TextView) getView().findViewById(R.id.filterName)).setText(name);
        viewModel.setFilter(filterMode);
        colorRecyclerView.changeColors(filterMode);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The slider is hidden for these four filters and shown for all others.
                if (filterMode == FilterAdapter.FilterMode.FACE_NO_FILTER ||
                        filterMode == FilterAdapter.FilterMode.HAIR_BASIC ||
                        filterMode == FilterAdapter.FilterMode.NAIL_BASIC ||
                        filterMode == FilterAdapter.FilterMode.FACE_LIPSTICK) {
                    seekBar.setVisibility(View.GONE);
                } else {
                    seekBar.setVisibility(View.VISIBLE);
                }
            }
        });
        // Choosing a filter during a recording ends the recording.
        if (isRecordingVideo)

            onEndVideoRecord();
    }

    @Override
    public void onColorChange(ColorAdapter.Color color) {
        // The view model receives the chosen color from the color list.
        viewModel.setColor(color);
    }

    @Override
    public void onSingleTap() {

    }

    @Override
    public void onPhotoClick() {
        viewModel.captureImage(getContext(), new ImageStoredCallback() {
            @Override
            public void successfullyStoredImage(Uri uri) {
                if (uri == null) {
                    Intent intent = new Intent(getContext(), NailArt.class);
                    getContext().startActivity(intent);
                } else {
                    latestMediaType = "image/*";
                    updateGalleryIcon(uri, getView());
                    Intent intent = new Intent(getActivity(), ShareActivity.class);
                    intent.putExtra("imageUri", uri);
                    getActivity().startActivity(intent);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Failures are logged and reported with a toast instead of being rethrown.
                e.printStackTrace();
                showToast("Image could not be saved");
            }
        });
    }

    @Override
    public void onStartVideoRecord() {
        cameraVideoButton.onLongPressStart();
        isRecordingVideo = true;
        cameraRing.setVisibility(View.GONE);
        viewModel.startVideoRecording();
    }

    @Override
    public void onEndVideoRecord() {
        cameraRing.setVisibility(View.VISIBLE);
        if (isRecordingVideo)
            cameraVideoButton.onLongPressEnd();
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onResume();
    }

    @Override
    public void onEndRecord() {
        if (isRecordingVideo) {
            isRecordingVideo = false;
            viewModel.endVideoRecording(getContext(), new VideoStoredCallback() {
                @Override
                public void successfullyStoredVideo(Uri uri) {
                    // Updates the thumbnail with the saved video through the same path as photos.
                    latestMediaType = "video/*";
                    updateGalleryIcon(uri, getView());
                }

                @Override
                public void onFailure(Exception e) {
                    showToast("Video could not be saved");
                }
            });
        }
    }

    /**
     * Callbacks may arrive off the main thread, and after the screen was left.
     */
    private void showToast(String message) {
        // The activity is read once, so the posted Runnable uses the instance that was checked for
        // null.
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the URI in the shared static field and loads the thumbnail on the UI thread, tying
     * Glide to the given view.
     */
    public void updateGalleryIcon(Uri mediaUri, View view) {
        latestMediaUri = mediaUri;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.with(view).load(mediaUri).into(galleryIcon);
            }
        });
    }

    @Override
    public void onStartRecord() {

    }

    @Override
    public void onDurationTooShortError() {

    }

    @Override
    public void onCancelled() {

    }

    /**
     * Takes effect only if called before onActivityCreated, where it chooses the start mode; it
     * also enables the face walkthrough.
     */
    public void onOpenFromOfferingCard(ModeAdapter.BeautyMode beautyMode) {
        currentBeautyMode = beautyMode;
    }

    /**
     * Posts to the list, so selection runs after layout. Face, nail and hair sit at positions 0, 1
     * and 2 of the mode list.
     */
    private void switchToMode(ModeAdapter.BeautyMode beautyMode) {
        modesRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                switch (beautyMode) {
                    case FACE:
                        modesRecyclerView.smoothScrollToPosition(0);
                        modesRecyclerView.clicked(ModeAdapter.BeautyMode.FACE, 0, true);
                        SharedPreferences preferences = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
                        preferences.edit();
                        // On first use the face filter list starts at its third entry, to match
                        // the position the walkthrough scrolls to; otherwise it starts at the
                        // second.
                        if (!preferences.contains("HasSeenWalkthrough")) {
                            filtersRecyclerView.smoothScrollToPosition(2);
                        } else {
                            filtersRecyclerView.smoothScrollToPosition(1);
                        }
                        break;
                    case HAIR:
                        modesRecyclerView.smoothScrollToPosition(2);
                        modesRecyclerView.clicked(ModeAdapter.BeautyMode.HAIR, 2, true);
                        break;
                    case NAIL:
                        modesRecyclerView.smoothScrollToPosition(1);
                        modesRecyclerView.clicked(ModeAdapter.BeautyMode.NAIL, 1, true);
                        break;
                }
                filtersRecyclerView.changeFilters(beautyMode);
            }
        });
    }

    /**
     * Passes the view model's processor through to callers that only hold the fragment.
     */
    public MakeUpProcessor getProcessor() {
        return viewModel.getProcessor();
    }

    /**
     * Exposes the fixed tag string without needing an instance.
     */
    public static String getCameraTag() {
        return TAG;
    }
}
