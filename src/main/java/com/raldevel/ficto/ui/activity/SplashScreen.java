/*
 * Shows download progress reported by the application object and moves to Home once it reports
 * completion. Two callbacks are registered with ApplicationClass: progress updates drive the
 * progress bar, and completion fades the bar out over 300 ms, then after 1000 ms starts Home and
 * finishes this screen so back does not return to it.
 */
package com.raldevel.ficto.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.raldevel.ficto.ApplicationClass;
import com.raldevel.ficto.R;
import com.raldevel.ficto.utils.callbacks.NetworkDownloaderCallback;
import com.raldevel.glamarcore.utils.callbacks.ProgressCallback;

public class SplashScreen extends AppCompatActivity {

    private static final String TAG = "SplashScreen";
    /**
     * Created during activity construction, so it posts to the main thread's looper.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        ((ApplicationClass) getApplication()).addNetworkDownloaderCallback(new NetworkDownloaderCallback() {
            @Override
            public void onDownloadComplete() {
                runOnUiThread(() -> {
                    findViewById(R.id.progressBar).animate().alpha(0.0F).setDuration(300L).start();
                });
                // The 1000 ms delay counts from completion and overlaps the 300 ms fade, so the
                // fade ends before Home starts.
                handler.postDelayed(() -> {
                    startActivity(new Intent(SplashScreen.this, Home.class));
                    finish();
                }, 1000);
            }

        });
        ((ApplicationClass) getApplication()).addProgressCallback(new ProgressCallback() {
            @Override
            public void onProgressUpdate(double progressPercent) {
                // The percentage is truncated, not rounded: 42.9 shows as 42.
                runOnUiThread(() -> {
                    ((ProgressBar) findViewById(R.id.progressBar)).setProgress((int) progressPercent);
                });
            }
        });


    }
}
