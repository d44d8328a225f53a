/*
 * Shows a preview of the image whose Uri arrives in the "imageUri" intent extra and shares it
 * through the system chooser. ButterKnife.bind wires the preview field and both click handlers, so
 * it must run after setContentView, once the ids exist.
 */
package com.raldevel.ficto.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.raldevel.ficto.R;

public class ShareActivity extends AppCompatActivity {


    @BindView(R.id.previewImage)
    ImageView previewImage;
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ButterKnife.bind(this);
        // With no such extra this is null; Glide is still called, and shareimage checks for null
        // before building an intent.
        imageUri = getIntent().getParcelableExtra("imageUri");
        Glide.with(this).load(imageUri).into(previewImage);
    }

    @OnClick(R.id.back)
    public void onBackButtonClick() {
        finish();
    }

    @OnClick(R.id.share)
    public void shareimage() {

        if (imageUri == null) {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The type is fixed to JPEG whatever the Uri points to.
        shareIntent.setType("image/jpeg");

        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

}
