package com.renlelia.app.controller.content.new_warning;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.renlelia.app.R;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Hosts the new-warning form (index 0) and the place picker (index 1) in R.id.container. Each
 * fragment reports its own index through setPagination when it resumes, and that index drives the
 * subtitle and the back handling.
 */
public class NewWarningActivity extends AppCompatActivity implements NewWarningFragment.OnNewWarningFragmentInteractionListener {

    // DEBUG
    public static final String TAG = "New Warning Activity";

    // Permission request codes (the form's own camera and gallery codes are activity results)
    private static final int REQUEST_LOCATION = 10;
    private static final int REQUEST_RECORD_AUDIO = 11;
    private static final int REQUEST_PICK_PHOTO = 12;

    private Toolbar toolbar;
    private String[] titles;                        // Toolbar subtitles
    private List<Fragment> fragments;               // Fragments navigation
    private int showingFragment = -1;               // Fragment im showing
    /**
     * What the form was told about the device location; the picker opens zoomed in only when it
     * is true.
     */
    private boolean locationAvailable = false;

    @Inject
    public AppManager appManager;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_warning);
        toolbar = findViewById(R.id.toolbar);           // Toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        ((App)getApplication()).inject(this);       // Dagger inject activity

        titles = getResources().getStringArray(R.array.new_warning_activity_titles);

        // The form reads its location availability in its onCreate, which runs after this
        // transaction commits, so it is decided here, before showFragment builds the form.
        boolean locationPermission = hasLocationPermission();
        locationAvailable = locationPermission && App.getGoogleApiHelper().isConnected();
        showFragment(0);

        if (!locationPermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.activityResumed();
    }

    @Override
    protected void onPause() {
        App.activityPaused();
        super.onPause();
    }

    private void initFragments() {
        fragments = new ArrayList<>();
        NewWarningFragment newWarningFragment = NewWarningFragment.newInstance(0);
        newWarningFragment.setAvailableLocation(locationAvailable);
        fragments.add(0, newWarningFragment);
        fragments.add(1, PickLocationFragment.newInstance(1));
    }

    private NewWarningFragment getNewWarningFragment() {
        if (fragments == null) initFragments();
        return (NewWarningFragment) fragments.get(0);
    }

    public void showFragment(int position) {
        try {
            if (fragments == null) initFragments();
            if (showingFragment != position) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragments.get(position)).addToBackStack(null).commit();
            }
        } catch (IllegalStateException e) { e.printStackTrace(); }
    }

    public void setPagination(int showingFragment, boolean homeAsUp) {
        this.showingFragment = showingFragment;
        toolbar.setSubtitle(titles[showingFragment]);
        getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * Where the picker centres its map: the form's current place.
     */
    public LatLng getFormLocation() {
        NewWarningFragment form = getNewWarningFragment();
        return new LatLng(form.getLatitude(), form.getLongitude());
    }

    public boolean isLocationAvailable() {
        return locationAvailable;
    }

    /**
     * A tap on the picker's map: the form takes the place and, back in front, geocodes it and
     * downloads its thumbnail in onResume (setmLatitude/setmLongitude mark the location changed).
     * Location is set available first, otherwise onResume would put its default place back.
     */
    public void onLocationPicked(LatLng latLng) {
        NewWarningFragment form = getNewWarningFragment();
        locationAvailable = true;
        form.setAvailableLocation(true);
        form.setmLatitude(latLng.latitude);
        form.setmLongitude(latLng.longitude);
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onNewWarningFragmentInteraction(Boolean processOK) {
        // The warning is created and validated: back to the home list
        if (processOK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        hideSoftInput();

        // Back is ignored while the form's requests run
        if (showingFragment == 0 && getNewWarningFragment().task_running)
            return;

        // The first screen closes the activity, so the container never stays empty
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
            finish();
        else
            super.onBackPressed();
    }

    public void hideSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The microphone, and storage for the audio file. When missing they are requested and the user
     * presses again.
     */
    public boolean mayRecordAudio() {
        return mayUse(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_RECORD_AUDIO);
    }

    /**
     * The camera, and storage for the photo file and the gallery. When granted later the photo
     * dialog opens from onRequestPermissionsResult.
     */
    public boolean mayPickPhoto() {
        return mayUse(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PICK_PHOTO);
    }

    private boolean mayUse(String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    private static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;     // request interrupted or superseded
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION:
                if (hasLocationPermission()) {
                    locationAvailable = App.getGoogleApiHelper().isConnected();
                    NewWarningFragment form = getNewWarningFragment();
                    form.setAvailableLocation(locationAvailable);
                    // The result comes while the activity is paused; the form's views exist
                    // unless the picker replaced it
                    if (locationAvailable && form.isAdded() && form.getView() != null)
                        form.locationPermissionsGranted();
                }
                break;
            case REQUEST_RECORD_AUDIO:
                if (grantResults.length > 0 && !allGranted(grantResults))
                    Toast.makeText(this, getString(R.string.error_see_record_audio), Toast.LENGTH_SHORT).show();
                break;
            case REQUEST_PICK_PHOTO:
                if (allGranted(grantResults)) {
                    NewWarningFragment form = getNewWarningFragment();
                    if (form.isAdded())
                        form.selectImage();
                } else if (grantResults.length > 0)
                    Toast.makeText(this, getString(R.string.error_see_pick_photo), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
