/*
 * Lets the user pick a nail-art item from a scrolling carousel, shows the processed photo, and
 * saves or shares it. The photo and the processor come from Home's shared MakeUpProcessor;
 * inference is started once in onCreate, and a progress overlay blocks the system back key until
 * it reports done. Each carousel pick asks the processor for a segmented bitmap, which becomes the
 * shown image and the new currentItem. artURImaping remembers the stored URI per item, so save,
 * share and exit reuse a file already written and write a new one only when the current item has
 * none.
 */
package com.raldevel.ficto.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.raldevel.artoolkit.java.facedetection.MakeUpProcessor;
import com.raldevel.ficto.R;
import com.raldevel.ficto.adapter.ColorAdapter;
import com.raldevel.ficto.adapter.FilterAdapter;
import com.raldevel.ficto.adapter.ModeAdapter;
import com.raldevel.ficto.adapter.callbacks.ScrollListener;
import com.raldevel.ficto.ui.recyclerViews.ColorRecyclerView;
import com.raldevel.ficto.utils.StorageUtils;
import com.raldevel.ficto.utils.callbacks.ImageStoredCallback;
import com.raldevel.glamarcore.utils.callbacks.NailInfrenceCallBack;
import com.raldevel.glamarcore.utils.callbacks.NailSegmentedCallBack;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class NailArt extends AppCompatActivity implements ScrollListener {

    /**
     * Mode strings passed to saveImage by the button that started the save; the switch in its
     * success callback picks the follow-up action from them.
     */
    private static final String SAVE_IMAGE = "save";
    private static final String SAVE_EXIT_IMAGE = "saveExit";
    private static final String GENERAL_SHARING = "general";
    private static final String INSTAGRAM_SHARING = "instagram";
    private static final String FACEBOOK_SHARING = "facebook";

    ColorRecyclerView nailArtRecyclerView;
    LinearLayout progressbarLL;
    /**
     * nailSegmentedImage stays null until the first segmented callback arrives, and saving falls
     * back to nailOriginalImage until then.
     */
    Bitmap nailSegmentedImage = null, nailOriginalImage;
    private MakeUpProcessor makeUpProcessor;
    public ImageView nailArt_view;
    public boolean mImagesaved = false;

    /**
     * Key into artURImaping for the image now on screen; it changes only when a segmented bitmap
     * arrives in onColorChange.
     */
    String currentItem = "ic_nofilter";
    /**
     * Item title to the string form of its saved URI, and containsKey(currentItem) is the "already
     * saved" test. For example, after item X is saved, a second share of X reuses the same URI,
     * while picking item Y makes Y the key, so the next save writes a new file.
     */
    public HashMap<String, String> artURImaping = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nail_art);
        nailArtRecyclerView = findViewById(R.id.nailartRecyclerView);
        progressbarLL = findViewById(R.id.progressBar_ll);
        ColorAdapter nailAdapter = new ColorAdapter();
        nailArtRecyclerView.setAdapter(nailAdapter,this);
        nailArtRecyclerView.changeColors(FilterAdapter.FilterMode.NAIL_BASIC);


        nailArtRecyclerView.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1f)
                .setMinScale(0.5f)
                .build());

        nailArtRecyclerView.setClampTransformProgressAfter(2);
        // The nail image is read from the shared processor straight away, so it is shown before
        // inference finishes.
        makeUpProcessor = Home.getProcessor();
        nailArt_view = findViewById(R.id.nailArt_view);
        nailOriginalImage = makeUpProcessor.getNailOriginalImage();
        nailArt_view.setImageBitmap(nailOriginalImage);
        makeUpProcessor.runInfrence(new NailInfrenceCallBack() {
            @Override
            public void nailInfrenceDone() {
                // The completion may be reported off the main thread, so the view changes are
                // posted to the main looper, the only thread allowed to touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressbarLL.setVisibility(View.GONE);
                        nailArtRecyclerView.smoothScrollToPosition(1);

                    }
                });
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An item with no stored URI gets the save-or-discard dialog; one already saved
                // closes at once.
                if (!artURImaping.containsKey(currentItem)) {
                    saveImageBeforeExit();
                } else {
                    finish();
                }
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes only when the current item has no stored URI; otherwise it just confirms
                // with a toast without writing again.
                if (!artURImaping.containsKey(currentItem)) {
                    saveImage(SAVE_IMAGE);
                } else {
                    Toast.makeText(getApplicationContext(), "Image Saved", Toast.LENGTH_SHORT).show();
                }
            }
        });


        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!artURImaping.containsKey(currentItem)) {
                    saveImage(GENERAL_SHARING);
                } else {
                    shareimage();
                }
            }
        });

        findViewById(R.id.insta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the target app is missing, its store listing is opened through a market:
                // URI instead of sharing.
                if (isPackageInstalled("com.instagram.android", getApplicationContext())) {
                    if (!artURImaping.containsKey(currentItem)) {
                        saveImage(INSTAGRAM_SHARING);
                    } else {
                        shareInstaImage();
                    }
                } else {
                    Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android"));
                    // NO_HISTORY keeps the store page out of the back stack, and the other flags
                    // open it as a separate task.
                    appStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(appStore);
                }
            }
        });

        findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPackageInstalled("com.facebook.katana", getApplicationContext())) {
                    if (!artURImaping.containsKey(currentItem)) {
                        saveImage(FACEBOOK_SHARING);
                    } else {
                        shareFBImage();
                    }
                } else {
                    Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.katana"));
                    appStore.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(appStore);
                }
            }
        });
    }

    /**
     * Precondition: artURImaping must hold an entry for currentItem, since its URI is read from
     * there; saveImage stores it before calling this.
     */
    public void shareimage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(artURImaping.get(currentItem)));
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    /**
     * setPackage sends the intent straight to the named app instead of the chooser; request codes
     * 100 and 200 tell the two targets apart.
     */
    public void shareInstaImage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(artURImaping.get(currentItem)));
        shareIntent.setPackage("com.instagram.android");
        startActivityForResult(shareIntent, 100);
    }

    public void shareFBImage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(artURImaping.get(currentItem)));
        shareIntent.putExtra(Intent.EXTRA_TITLE, "#GlamAR");
        shareIntent.setPackage("com.facebook.katana");
        startActivityForResult(shareIntent, 200);
    }


    /**
     * Returns early while finishing so no dialog is shown on a closing activity. Save writes with
     * SAVE_EXIT_IMAGE, which finishes only after the write succeeds; Discard finishes without
     * writing; cancelling leaves the screen open.
     */
    public void saveImageBeforeExit() {

        if (isFinishing()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(NailArt.this, R.style.DialogThemeLight);
                builder.setMessage("Are you sure, its seems you forget to save image");
                builder.setCancelable(true);
                builder.setPositiveButton("Save image ",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                saveImage(SAVE_EXIT_IMAGE);
                            }
                        });
                builder.setNegativeButton("Discard",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });

                builder.show();
            }
        });
    }

    /**
     * Writes nailSegmentedImage as a JPEG (the original image while no nail art has been laid on
     * yet), then performs the action named by captureSharingMode. The mode must be one of the five
     * constants; any other value only stores the URI. A failed write is told with a toast.
     */
    public void saveImage(String captureSharingMode) {
        // Names have one-second resolution, so two saves within the same second get the same file
        // name.
        String time = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        String imageName = "GlamAR-" + time + ".jpg";

        try {
            StorageUtils.saveBitmap(getApplicationContext(), nailSegmentedImage != null ? nailSegmentedImage : nailOriginalImage, Bitmap.CompressFormat.JPEG, "image/jpeg", imageName, new ImageStoredCallback() {
                @Override
                public void successfullyStoredImage(Uri imageUri) {
                    // The URI is stored before the follow-up runs because every share method reads
                    // it back from the map by currentItem.
                    artURImaping.put(currentItem, String.valueOf(imageUri));

                    switch (captureSharingMode) {
                        case GENERAL_SHARING:
                            shareimage();
                            break;
                        case INSTAGRAM_SHARING:
                            shareInstaImage();
                            break;
                        case FACEBOOK_SHARING:
                            shareFBImage();
                            break;
                        case SAVE_EXIT_IMAGE:
                            finish();
                            break;
                        case SAVE_IMAGE:
                            // Only this case posts to the main looper; a mode string outside the
                            // five constants matches no case and just leaves the URI stored.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Image Saved", Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Image could not be saved", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } catch (IOException e) {
            // saveBitmap has already told onFailure
            e.printStackTrace();
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent; the returned info is
     * not used, only whether the lookup succeeded.
     */
    private boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {

        // While the progress overlay is visible, inference has not reported done, so back is
        // ignored.
        if(progressbarLL.getVisibility() == View.VISIBLE){
            return;
        }

        if (!artURImaping
                .containsKey(currentItem)) {
            saveImageBeforeExit();
        } else {
            finish();
        }
    }

    @Override
    public void onColorChange(ColorAdapter.Color color) {
        // currentItem changes inside the callback together with the bitmap, so a save made before
        // the callback arrives still pairs the previous image with the previous key.
        makeUpProcessor.setSelectedNailArt(color.getTitle(),new NailSegmentedCallBack() {
            @Override
            public void segmentedNailImage(Bitmap bitmap) {
                nailSegmentedImage = bitmap;
                nailArt_view.setImageBitmap(nailSegmentedImage);
                currentItem = color.getTitle();
            }
        });

    }
    /**
     * Required by ScrollListener; this screen reacts only to color changes.
     */
    @Override
    public void onModeChange(ModeAdapter.BeautyMode mode) {

    }

    @Override
    public void onFilterChange(FilterAdapter.FilterMode mode, String value) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
