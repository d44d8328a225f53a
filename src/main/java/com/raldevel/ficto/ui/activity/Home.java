/*
 * Hosts the app's main screen: one container that swaps among the intro, contact-us and camera
 * fragments, driven by the bottom navigation bar and a separate camera button. Each clickedOn*
 * method first sets the bar's visibility. It then reuses the fragment cached under that screen's
 * tag or creates, commits and caches a new one, always through the static fragmentManager. Back
 * from any screen other than the intro selects the home tab, which re-enters clickedOnHomeIntro.
 * Permissions are requested at start, and a failed result leads to showDialog.
 */
package com.raldevel.ficto.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.raldevel.artoolkit.java.facedetection.MakeUpProcessor;
import com.raldevel.ficto.R;
import com.raldevel.ficto.adapter.ModeAdapter;
import com.raldevel.ficto.ui.fragment.Camera;
import com.raldevel.ficto.ui.fragment.ContactUs;
import com.raldevel.ficto.ui.fragment.IntroFragment;
import com.raldevel.ficto.utils.PermissionsHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;

public class Home extends AppCompatActivity {

    @BindView(R.id.bottomNavigation)
    BottomNavigationView bottomNavigationView;

    @BindView(R.id.fragmentContainer)
    FrameLayout fragmentContainer;

    @BindView(R.id.bottomCamera)
    ImageView bottomCamera;

    /**
     * Static and keyed by fragment tag, so each screen reuses one fragment instance across taps.
     * Emptied when the activity is destroyed, so a recreated activity makes its own.
     */
    private static final HashMap<String, Fragment> fragmentInstances = new HashMap<>(); // this contains instances of all fragments

    private final String TAG = Home.class.getSimpleName();
    /**
     * One shared helper for both the first request and the handling of results.
     */
    private static final PermissionsHelper permissionsHelper = PermissionsHelper.getInstance();


    /**
     * Reassigned in every onCreate and cleared in onDestroy. It must be set before any clickedOn*
     * method runs.
     */
    private static FragmentManager fragmentManager;

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        getWindow().setStatusBarColor(getResources().getColor(R.color.logoColor));

        // Binding must come after setContentView because it looks up views in the inflated layout.
        // Before it, the annotated fields are null.
        ButterKnife.bind(this);

        // This must be set before the next line, because clickedOnHomeIntro commits through it.
        fragmentManager = getSupportFragmentManager();

        // The intro screen is shown on each creation before the navigation listener is attached,
        // so this call does not go through the menu.
        clickedOnHomeIntro();

        // The outcome of this request comes back through onRequestPermissionsResult.
        permissionsHelper.requestDeniedPermissions(this);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Ids not listed here change nothing, yet the true below still marks the item as
                // selected.
                switch (item.getItemId()){
                    case R.id.action_camera :
                        clickedOnCamera();
                        break;
                    case R.id.action_contact_us:
                        clickedOnContactUs();
                        break;
                    case R.id.action_home:
                        clickedOnHomeIntro();
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Lets go of this activity's fragments and manager, so the static fields do not keep a
     * destroyed activity alive. A newer Home's own manager and fragments stay.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragmentManager == getSupportFragmentManager()) {
            fragmentInstances.clear();
            fragmentManager = null;
        }
    }

    @OnClick(R.id.bottomCamera)
    public void clickedOnCamera(){
        String cameraTag = Camera.getCameraTag();
        setVisibilityOfBottomNavigationView(View.GONE);
        // replaceFragment returns false only when nothing is cached under the tag. A new fragment
        // is then committed with that tag and cached, so the next visit reuses it.
        boolean result = this.replaceFragment(cameraTag); // try replacing fragment using hashmap
        if(!result){ // no fragment instance exists for the fragment
            Camera camera = new Camera();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, camera, cameraTag)
                    .commit();
            fragmentInstances.put(cameraTag, camera);
        }
    }

    /**
     * After the no-argument call, a Camera fragment is always cached under its tag, whether reused
     * or new, so the lookup below finds it.
     */
    public void clickedOnCamera(ModeAdapter.BeautyMode beautyMode){
        this.clickedOnCamera();

        Camera cameraFragment = (Camera) fragmentInstances.get(Camera.getCameraTag());
        cameraFragment.onOpenFromOfferingCard(beautyMode);
    }

    public void clickedOnContactUs(){
        String contactUsTag = ContactUs.getContactUsTag();
        setVisibilityOfBottomNavigationView(View.VISIBLE);
        boolean result = this.replaceFragment(contactUsTag);
        if(!result){
            ContactUs contactUs = new ContactUs();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, contactUs, contactUsTag)
                    .commit();
            fragmentInstances.put(contactUsTag, contactUs);
        }
    }

    public void clickedOnHomeIntro(){
        String introFragmentTag = IntroFragment.getIntroFragmentTag();
        setVisibilityOfBottomNavigationView(View.VISIBLE);
        boolean result = this.replaceFragment(introFragmentTag);
        if(!result){
            IntroFragment introFragment = new IntroFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, introFragment, introFragmentTag)
                    .commit();
            fragmentInstances.put(introFragmentTag, introFragment);
        }
    }

    /**
     * Replace the visible fragment
     *
     * @param fragmentTag - The fragment to be replaced to
     * @return - True if replaced, else false
     */
    private boolean replaceFragment(String fragmentTag){
        if(fragmentInstances.containsKey(fragmentTag)){
            Fragment fragment = fragmentInstances.get(fragmentTag);
            fragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only VISIBLE, GONE and INVISIBLE are accepted, and any other int throws before either view
     * changes. The bar and the camera button always change together.
     */
    public void setVisibilityOfBottomNavigationView(int visibility){
        if(visibility == View.VISIBLE || visibility == View.GONE || visibility == View.INVISIBLE) {
            bottomNavigationView.setVisibility(visibility);
            bottomCamera.setVisibility(visibility);
        } else
            throw new IllegalArgumentException("Wrong visibility argument");

    }

    @Override
    public void onBackPressed() {

        // stop camera
        if(fragmentInstances.containsKey(Camera.getCameraTag()) && fragmentInstances.get(Camera.getCameraTag()).isVisible()){
            ((Camera) fragmentInstances.get(Camera.getCameraTag())).onPause();
        }

        // return to home fragment
        if(!fragmentInstances.get(IntroFragment.getIntroFragmentTag()).isVisible()){
            bottomNavigationView.setSelectedItemId(R.id.action_home);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When handlePermissions reports false, the user is asked through showDialog.
        if (!permissionsHelper.handlePermissions(requestCode, permissions, grantResults)) {
            this.showDialog();
        }
    }

    /**
     * Return makeUpProcessor instance of Camera Fragment
     *
     * @return - Makeup Processor
     */
    public static MakeUpProcessor getProcessor(){
        Camera cameraFragment = (Camera) Home.fragmentInstances.get(Camera.getCameraTag());
        return cameraFragment.getProcessor();
    }

    /**
     * Show dialog for permission
     */
    public void showDialog() {
        // If each permission is granted or can still be asked for, the dialog offers to request
        // again. Otherwise the user is sent to settings. Neither dialog can be cancelled, so one
        // button must be chosen.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Permission Required");
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Camera and Storage permission are required to continue");
            // Requesting again calls requestDeniedPermissions. Its result returns through
            // onRequestPermissionsResult, which can show this dialog once more.
            alertDialog.setPositiveButton(R.string.request_permission, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    permissionsHelper.requestDeniedPermissions(Home.this);

                }
            });
            alertDialog.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();

                }
            });
            alertDialog.create().show();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Permission Required");
            alertDialog.setMessage("Camera and Storage permission are required to continue, please give permission from setting");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.go_to_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Opens this app's details page in system settings, where the permissions can
                    // be granted by hand.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);

                }
            });
            alertDialog.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });
            alertDialog.create().show();
        }
    }

}
