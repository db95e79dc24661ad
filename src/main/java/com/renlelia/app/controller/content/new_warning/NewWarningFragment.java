/*
 * Drives a form for reporting a warning. The user picks a type and a place: either an automatic
 * map fed by the device location or a search result, or a manually chosen region. The user can
 * also add a photo with faces painted over and a push-to-record audio clip. Creating the warning
 * is a chain of requests in which each callback starts the next: sendWarning, then the map
 * thumbnail in automatic mode, then the photo, then the audio, and finally notificationReady. The
 * steps share warningId, warning_uploaded_succesfully and newWarning; generateWarning refreshes
 * newWarning from each successful response and notificationReady saves it locally. The host must
 * implement the listener interface and be a NewWarningActivity, which gates recording and photo
 * picking and receives pagination calls.
 */
package com.renlelia.app.controller.content.new_warning;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.renlelia.app.R;
import com.renlelia.app.controller._library.httpConnection.ConnCallback;
import com.renlelia.app.controller._library.httpConnection.ConnManager;
import com.renlelia.app.controller._library.util.ConnectionUtil;
import com.renlelia.app.controller._library.util.DialogUtil;
import com.renlelia.app.controller._library.util.DrawableUtil;
import com.renlelia.app.controller._library.util.SharedPreferencesUtil;
import com.renlelia.app.controller._library.util.StringUtil;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.model.localDB.Warning;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in fields because it has to survive lifecycle calls. onPause releases the
 * recorder and player, and onResume rebuilds the player and the place display from hasAudio,
 * mPhotoBitmap, mMapBitmap and checkedRadioButton.
 */
public class NewWarningFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "New Warning Fragment";

    private static final String ARG_POSITION = "position";
    /**
     * Extra address substrings mapped to region ids. getRegionFromAddress checks them only when no
     * region title matched, and keys and addresses are compared in lower case.
     */
    private static final Map<String, String> alternativeRegionNames;
    static {
        alternativeRegionNames = new HashMap<String, String>();
        alternativeRegionNames.put("cdad. real","ciudadreal");
    }

    /**
     * Once a recording has run this long, the chronometer starts blinking in the finished color.
     */
    private static final int ALERT_RECORD_TIME = 15000; // milliseconds | 15 secs
    /**
     * Passed to MediaRecorder as its maximum duration; when it is reached, the info listener stops
     * the recording and keeps the clip.
     */
    private static final int MAX_RECORD_TIME    = 20000; // milliseconds | 20 secs

    /**
     * Request codes passed to startActivityForResult in selectImage and matched again in
     * onActivityResult.
     */
    private final int REQUEST_CAMERA = 0;
    private final int REQUEST_GALLERY = 1;

    /**
     * Filled by the generated inject adapter when onCreate calls the App's inject method. Used for
     * the admin check, the access token and the last-created-warning records.
     */
    @Inject public AppManager appManager;

    private int mPosition;
    /**
     * Coordinates of the automatic location. onResume treats 0.0 as missing and then requests the
     * address and map again.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * Manual mode uploads these fixed zero coordinates, since only a region is chosen there.
     */
    private final double mLatitudeManual = 0;
    private final double mLongitudeManual = 0;
    /**
     * Geocoded address of the automatic location; readyToUpload derives mRegion from it through
     * getRegionFromAddress.
     */
    private String mAddress;
    private String mCP;
    /**
     * Type value sent to the server: an entry of R.array.warnings_types, the first one until a
     * type radio button changes it.
     */
    private String mType;
    /**
     * Region id chosen from the spinner in manual mode, converted from the spinner title by
     * getRegionValue; it is null when the title is in neither region list.
     */
    private String mRegionManual;
    private Bitmap mMapBitmap; //Imagen del mapa con la localizacion actual
    private Bitmap mPhotoBitmap; //Imagen seleccionada por el usuario para mostrarla como imagen
    private Uri mImageUri; // for full camera photo
    /**
     * Set by setmLatitude and setmLongitude so that the next onResume geocodes and downloads the
     * map for the new point.
     */
    private boolean locationChanged = false;
    /**
     * True while the map radio button is checked. It decides which place data validation and
     * upload use: mRegion, mAddress and the device coordinates, or mRegionManual, the region title
     * and zeros.
     */
    private boolean automaticMode = true;
    /**
     * Whether a device or searched location is usable. In onResume it chooses between the map flow
     * and the fixed fallback map, and each map thumbnail task receives its value at creation.
     */
    private boolean availableLocation = false;
    /**
     * Last checked place radio button, reapplied in onResume so the chosen mode survives the
     * fragment being paused.
     */
    private int checkedRadioButton = R.id.mapRB;

    //views
    private Animation blinkAnimation;
    private FrameLayout mMapFL;
    private FrameLayout mNoMapFL;
    private RadioGroup mAvailableMapRG;
    private Spinner mRegionS;
    /**
     * Titles currently shown in the spinner, kept so the selection listener can map a position
     * back to a title.
     */
    private String[] mSpinnerRegions;
    private RadioGroup warning_typesRG;

    private TextView mAddressTV;
    private ImageView mGoogleMapsIV;
    private TextView mDownloadingMapTV;
    private ProgressBar mMapPB;
    private ImageButton mRetryIB;
    private EditText mDescriptionET;
    
    private ImageButton mSelect_photoIB;
    private ImageView mWarning_photoIV;
    private ImageButton mDelete_photoIB;

    private ImageView mRecordingIV;
    private ImageButton mRecordIB;
    /**
     * Shows the elapsed recording time, and during playback the clip position. It is driven by
     * setBase with offsets from SystemClock.elapsedRealtime.
     */
    private ChronometerMiliSecs mChronometer;

    /**
     * Record button bounds in its parent's coordinates at press time; a release outside them
     * cancels the recording.
     */
    private Rect micRect = null;
    private MediaRecorder mRecorder = null;
    /**
     * Temporary file reused by every recording. It is deleted in onDestroy and recreated on the
     * next press if it is missing.
     */
    private File mRecordFile;
    private MediaPlayer mPlayer = null;
    /**
     * True once a recording was kept. It gates player recreation in onResume, the manual-mode
     * description check and the audio upload step.
     */
    private boolean hasAudio = false;
    private boolean isRecording = false;
    private ImageButton mPlay_PauseIB;
    private ImageButton mStopIB;
    private ImageButton mDeleteAudioIB;
    /**
     * Chronometer offset captured on pause as base minus now, so it is zero or negative;
     * startPlaying adds it back to resume the display.
     */
    private long mTimeWhenStopped = 0;

    private View mProgressView;
    private View mNewWarningView;
    private Button mCreateWarningBT;

    //interface
    private OnNewWarningFragmentInteractionListener mListener;

    //data
    private String[] mWarningsTypes;
    private Warning newWarning;
    private View myActivityView;
    /**
     * Public flag raised while a request of the upload chain is running and lowered again by that
     * request's callback.
     */
    public boolean task_running = false;
    /**
     * Result of the most recent step of the chain; notificationReady does nothing unless it is
     * true.
     */
    private boolean warning_uploaded_succesfully = false;
    /**
     * Server id of the created warning. The value -1 means none yet and blocks notificationReady.
     */
    private int warningId = -1;

    public NewWarningFragment() {
    }

    public void setAvailableLocation(boolean availableLocation) {
        this.availableLocation = availableLocation;
    }

    /**
     * The position is read back in onCreate and passed to the activity's setPagination on every
     * resume.
     */
    public static NewWarningFragment newInstance(int position) {
        NewWarningFragment fragment = new NewWarningFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App)getActivity().getApplication()).inject(this);
        if(getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POSITION);
        }

        // The order of this array must match the radio cases in onCreateView, which index it from
        // 0 to 4.
        mWarningsTypes = getResources().getStringArray(R.array.warnings_types);
        mType = mWarningsTypes[0];

        blinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_and_out);
        // Creates the audio file up front. If that fails, mRecordFile stays null and the record
        // button tries again on its next press.
        try {
            mRecordFile = createTemporaryFile("warningAudio", "m4a");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs before any view exists, so it only reads the last known location into the
        // coordinate fields or shows a toast; onResume decides what to display.
        getMyLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_warning, container, false);

        //See the options menu
        this.setHasOptionsMenu(true);

        // Save reference to the container view as a parent view for Snackbar in this tab
        myActivityView = container;

        //warning Types
        warning_typesRG = rootView.findViewById(R.id.warning_typeRG);
        // Maps each type radio id to the same index in warnings_types and toasts the matching
        // title from warnings_types_titles. An unknown id leaves mType unchanged.
        warning_typesRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String[] warnings_type_names = getActivity().getResources().getStringArray(R.array.warnings_types_titles);

                switch (checkedId) {
                    case R.id.radio_control:
                        mType = mWarningsTypes[0];
                        Toast.makeText(NewWarningFragment.this.getContext(),warnings_type_names[0],Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.radio_radar:
                        mType = mWarningsTypes[1];
                        Toast.makeText(NewWarningFragment.this.getContext(),warnings_type_names[1],Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.radio_helicopter:
                        mType = mWarningsTypes[2];
                        Toast.makeText(NewWarningFragment.this.getContext(),warnings_type_names[2],Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.radio_theft:
                        mType = mWarningsTypes[3];
                        Toast.makeText(NewWarningFragment.this.getContext(),warnings_type_names[3],Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.radio_incidence:
                        mType = mWarningsTypes[4];
                        Toast.makeText(NewWarningFragment.this.getContext(),warnings_type_names[4],Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
            }
        });

        //Avaible label
        mMapFL = rootView.findViewById(R.id.mapFL);
        mNoMapFL = rootView.findViewById(R.id.noMapFL);
        mAvailableMapRG = rootView.findViewById(R.id.avaible_mapRG);
        // Switching mode swaps the map and region panels and changes the description hint, because
        // manual mode requires text or audio.
        mAvailableMapRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                //save checked state
                checkedRadioButton = checkedId;

                switch (checkedId) {
                    case R.id.mapRB:
                        mMapFL.setVisibility(View.VISIBLE);
                        mNoMapFL.setVisibility(View.GONE);
                        automaticMode = true;
                        mDescriptionET.setHint(NewWarningFragment.this.getString(R.string.text_optional));
                        break;
                    // mRegionS and mDescriptionET are assigned further down this method; this
                    // listener only runs on a later check change, such as the check() calls in
                    // onResume. Entering manual mode reads the current spinner title, so
                    // mRegionManual is set even if the spinner is never touched.
                    case R.id.no_mapRB:
                        mMapFL.setVisibility(View.GONE);
                        mNoMapFL.setVisibility(View.VISIBLE);
                        automaticMode=false;
                        mDescriptionET.setHint(NewWarningFragment.this.getString(R.string.text_required));

                        //refresh manual region value
                        mRegionManual = getRegionValue(mRegionS.getSelectedItem().toString());
                        break;
                }
            }
        });

        //Spinner of regions
        mRegionS = rootView.findViewById(R.id.regionS);
        // Which regions the list holds depends on the location-mode preference; see
        // getRegionsSpinnerAdapter.
        ArrayAdapter regionsAdapter = getRegionsSpinnerAdapter();
        mRegionS.setAdapter(regionsAdapter);
        // Converts the chosen title to an id right away, using the same mSpinnerRegions array the
        // adapter was built from.
        mRegionS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                mRegionManual = getRegionValue(mSpinnerRegions[pos]);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Button create warning
        mCreateWarningBT = rootView.findViewById(R.id.create_warningBT);
        mCreateWarningBT.setOnClickListener(this);

        //Labels
        mAddressTV = rootView.findViewById(R.id.addressTV);

        //Maps icon
        mGoogleMapsIV = rootView.findViewById(R.id.google_mapsIV);
        mGoogleMapsIV.setOnClickListener(this);

        // To show map loading progress
        mDownloadingMapTV = rootView.findViewById(R.id.downloadingTV);
        mMapPB = rootView.findViewById(R.id.mapPB);
        mRetryIB = rootView.findViewById(R.id.retryIB);
        mRetryIB.setOnClickListener(this);

        //To show progress
        mNewWarningView = rootView.findViewById(R.id.new_warningSV);
        mProgressView = rootView.findViewById(R.id.new_warningPB); //Pongo el id de la barra de progreso que tengo en el layout
                                                                   //que contiene este fragmento

        //Description Text
        mDescriptionET = rootView.findViewById(R.id.descriptionET);
        // While a finger is on the description, the parent is told not to intercept touches, so
        // the field can scroll its own text. ACTION_UP hands touch control back to the parent.
        // Returning false keeps normal text editing.
        mDescriptionET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        //Select photo
        mSelect_photoIB = rootView.findViewById(R.id.select_photoIB);
        mSelect_photoIB.setOnClickListener(this);

        mWarning_photoIV = rootView.findViewById(R.id.warning_photoIV);
        mDelete_photoIB = rootView.findViewById(R.id.delete_photoIB);
        mDelete_photoIB.setOnClickListener(this);

        // Record audio
        mRecordingIV = rootView.findViewById(R.id.recordingIV);
        mRecordIB = rootView.findViewById(R.id.recordIB);
        // Both toasts are built once, so a new press can cancel the canceled message and a release
        // can cancel the hint.
        final Toast cancelToast = Toast.makeText(getContext(), getString(R.string.action_cancel_record), Toast.LENGTH_SHORT);
        final Toast canceledToast = Toast.makeText(getContext(), getString(R.string.action_record_canceled), Toast.LENGTH_SHORT);
        mChronometer = rootView.findViewById(R.id.chronometer);
        // Once recording has run ALERT_RECORD_TIME, the display starts blinking in the finished
        // color. The getAnimation() null check stops the animation from being restarted on every
        // tick. For example, with the base set at press time T, a tick at T+15000 ms gives an
        // elapsed time of 15000 and triggers the blink.
        mChronometer.setOnChronometerTickListener(new ChronometerMiliSecs.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(ChronometerMiliSecs chrono) {
                long elapsed = SystemClock.elapsedRealtime() - chrono.getBase();
                if(isRecording && elapsed >= ALERT_RECORD_TIME){
                    if (mChronometer.getAnimation() == null) {
                        mChronometer.startAnimation(blinkAnimation);
                        mChronometer.setTextColor(ContextCompat.getColor(getContext(), R.color.finished));
                    }
                }
            }
        });

        // Press-and-hold recording: ACTION_DOWN starts recording and ACTION_UP stops it, but only
        // when the activity's mayRecordAudio allows it. Returning false lets the button run its
        // own touch handling as usual.
        mRecordIB.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                if(((NewWarningActivity) getActivity()).mayRecordAudio()) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            //if mRecordFile has been deleted it has to be re-created
                            if (mRecordFile == null || !mRecordFile.exists()) {
                                try {
                                    mRecordFile = createTemporaryFile("warningAudio", "m4a");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Recording starts only with a usable file. If creating the file
                            // failed, the press is ignored and ACTION_UP finds no recorder, so
                            // stopRecording does nothing.
                            if (mRecordFile != null && mRecordFile.exists()) {

                                // Stored in parent coordinates (getLeft and getTop) so it matches
                                // the release test below.
                                micRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                                canceledToast.cancel();
                                cancelToast.show();
                                mRecordingIV.setVisibility(View.VISIBLE);
                                mRecordingIV.startAnimation(blinkAnimation);

                                // stop playing if I was listening to the audio
                                if(mPlayer != null){
                                    // The player reads mRecordFile, the same file the recorder is
                                    // about to write, so the player is released first.
                                    stopPlaying();
                                }
                                // Playback controls stay hidden while recording; stopRecording
                                // shows them again when the clip is kept.
                                mPlay_PauseIB.setVisibility(View.GONE);
                                mDeleteAudioIB.setVisibility(View.GONE);
                                mStopIB.setVisibility(View.GONE);

                                // restart counter and start timer and record
                                mChronometer.setBase(SystemClock.elapsedRealtime());
                                mChronometer.start();
                                startRecording();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            cancelToast.cancel();
                            // Event coordinates are relative to the button, so adding its left and
                            // top moves them into the same parent space as micRect. Example: a
                            // button at left 100 and top 400, 80 px square, gives micRect
                            // (100,400,180,480). A release at local (-30,20) tests (70,420), which
                            // lies outside, so the clip is discarded.
                            if (micRect != null && !micRect.contains(v.getLeft()+ (int) event.getX(), v.getTop() + (int) event.getY())) {
                                canceledToast.show();
                                stopRecording(true);
                            } else {
                                stopRecording(false);
                            }
                            break;
                    }
                }
                return false;
            }
        });

        mPlay_PauseIB = rootView.findViewById(R.id.play_pauseIB);
        mPlay_PauseIB.setOnClickListener(this);
        mDeleteAudioIB = rootView.findViewById(R.id.delete_audioIB);
        mDeleteAudioIB.setOnClickListener(this);
        mStopIB = rootView.findViewById(R.id.stopIB);
        mStopIB.setOnClickListener(this);

        return rootView;
    }

    /**
     * Builds the region spinner list. With the automatic_location preference off, it shows the
     * favorite region ids from the regions set, sorted by id and turned into titles, or every
     * title when there are none. With the preference on, it shows only the stored last region, or
     * every title when none is stored. The list is also kept in mSpinnerRegions for the selection
     * listener.
     */
    private ArrayAdapter getRegionsSpinnerAdapter(){
        // if we are in manual Mode show the favorite regions, or the entire list of regions if there are none
        if(!((Boolean)SharedPreferencesUtil.get(getContext(), "automatic_location", false))){
            Set<String> favoriteRegions = PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet("regions", null);

            if (favoriteRegions != null && favoriteRegions.size() > 0) {
                // get an array from the Favorites Regions set and get the titles of this regions
                String[] regions = favoriteRegions.toArray(new String[favoriteRegions.size()]);
                Arrays.sort(regions);
                mSpinnerRegions = new String[regions.length];

                for(int i=0; i<regions.length; i++){
                    mSpinnerRegions[i] = getRegionTitle(regions[i]);
                }
            }
            else{
                mSpinnerRegions = getResources().getStringArray(R.array.pref_regions_titles);
            }
        }
        else{ // we are in automatic mode show only last user's region
            String last_region = (String) SharedPreferencesUtil.get(getContext(), "region","");
            if(last_region== null || last_region.isEmpty()){
                mSpinnerRegions = getResources().getStringArray(R.array.pref_regions_titles);
            }
            else{
                mSpinnerRegions = new String[]{getRegionTitle(last_region)};
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, mSpinnerRegions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Case-insensitive lookup from title to id, searching regions first and then subregions. Each
     * pair of arrays is matched by index, so title and value arrays must keep the same length and
     * order. Returns null when nothing matches.
     */
    private String getRegionValue(String title){

        String[] all_region_titles = getActivity().getResources().getStringArray(R.array.pref_regions_titles);
        String[] all_region_ids = getActivity().getResources().getStringArray(R.array.pref_regions_values);

        for(int i=0; i<all_region_titles.length;i++){
            if(all_region_titles[i].equalsIgnoreCase(title)){
                return all_region_ids[i];
            }
        }

        String[] subregiones_titles = getActivity().getResources().getStringArray(R.array.subregions_titles);
        String[] subregiones_ids = getActivity().getResources().getStringArray(R.array.subregions_values);
        for(int i=0; i<subregiones_titles.length;i++){
            if(subregiones_titles[i].equalsIgnoreCase(title)){
                return subregiones_ids[i];
            }
        }

        return null;
    }

    /**
     * Restores the state left by onPause or by a visit to another screen: the photo preview, a
     * fresh player for a kept recording, the pagination and the place display.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Set Photo if exits
        if (mPhotoBitmap != null) {
            mWarning_photoIV.setVisibility(View.VISIBLE);
            mWarning_photoIV.setImageBitmap(mPhotoBitmap);
            mDelete_photoIB.setVisibility(View.VISIBLE);
        }

        // re-create Player if audio has been recorded and still exists
        if(hasAudio){
            // onPause released the old player, so a new one is prepared on the kept file. Its
            // prepared listener shows the play and delete buttons and sets the chronometer base to
            // now minus the duration. For a 7 s clip the base becomes now minus 7000, so the
            // display shows the full length.
            mPlayer = new MediaPlayer();
            try {
                // On completion the player is released and the controls are reset, so the next
                // play press creates a new player.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stopPlaying();
                        mPlay_PauseIB.setImageResource(R.drawable.ic_play_36dp);
                        mChronometer.clearAnimation();
                        mChronometer.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        mStopIB.setVisibility(View.GONE);
                        mChronometer.stop();
                    }
                });

                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mPlay_PauseIB.setVisibility(View.VISIBLE);
                        mDeleteAudioIB.setVisibility(View.VISIBLE);
                        mPlay_PauseIB.setImageResource(R.drawable.ic_play_36dp);
                        mTimeWhenStopped = 0;
                        mChronometer.setBase(SystemClock.elapsedRealtime() - mPlayer.getDuration());
                    }
                });

                mPlayer.setDataSource(mRecordFile.getPath());
                mPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Set pagination
        ((NewWarningActivity)getActivity()).setPagination(mPosition,true);

        // location situation has changed or we didn't have any previous location
        if(availableLocation) {
            // In map mode, the address and map are requested again when the point has changed or
            // any piece is missing. Otherwise the cached bitmap and address are shown without a
            // network call.
            switch (checkedRadioButton) {
                case R.id.mapRB:
                    mAvailableMapRG.check(checkedRadioButton);
                    if(locationChanged || mAddress == null || mAddress.isEmpty() || mMapBitmap == null || mLatitude == 0.0d || mLongitude == 0.0d){
                        locationChanged = false;
                        requestLocationData();
                    }
                    else{
                        mRetryIB.setVisibility(View.GONE);
                        mGoogleMapsIV.setVisibility(View.VISIBLE);
                        mGoogleMapsIV.setImageBitmap(mMapBitmap);
                        mDownloadingMapTV.setVisibility(View.GONE);
                        mMapPB.setVisibility(View.GONE);
                        mAddressTV.setVisibility(View.VISIBLE);
                        mAddressTV.setText(mAddress);
                    }
                    break;
                case R.id.no_mapRB:
                    mAvailableMapRG.check(checkedRadioButton);
                    break;
            }
        }
        else{
            // Without a usable location, manual mode is forced and a wide map of a fixed point is
            // fetched. availableLocation is false here, so the task adds no marker and does not
            // keep the bitmap, leaving mMapBitmap null. The fixed point also becomes mLatitude and
            // mLongitude.
            mAvailableMapRG.check(R.id.no_mapRB);
            downloadMap(new LatLng(40.4893538,-3.6827461),7000);
            mLatitude = 40.4893538;
            mLongitude = -3.6827461;
        }
    }

    /**
     * Releases the recorder and player, which hold device resources, while the fragment is not in
     * front; onResume rebuilds the player from hasAudio.
     */
    @Override
    public void onPause() {
        // release the media recorder and the audio player in case they weren't
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The temporary recording file exists only as long as the fragment and is removed here.
        if(mRecordFile != null && mRecordFile.exists()){
            mRecordFile.delete();
        }
        super.onDestroy();
    }

    /**
     * Called from outside this class. It sets locationChanged so that the next onResume geocodes
     * and downloads the map for the new point.
     */
    public void setmLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
        locationChanged = true;
    }

    /**
     * Same as setmLatitude, for the longitude.
     */
    public void setmLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
        locationChanged = true;
    }


    /**
     * Shared click handler for every button that registered this fragment as its listener.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.retryIB:
                requestLocationData();
                break;
            // Tapping the map thumbnail asks the activity to show its fragment at index 1.
            case R.id.google_mapsIV:
                ((NewWarningActivity)getActivity()).showFragment(1);
                break;
            case R.id.select_photoIB:
                selectImage();
                break;
            case R.id.delete_photoIB:
                // directly delete the photo
                if (mPhotoBitmap != null) {
                    mPhotoBitmap = null;
                    mWarning_photoIV.setImageResource(R.drawable.no_photo_available);
                    mWarning_photoIV.setVisibility(View.GONE);
                    mDelete_photoIB.setVisibility(View.GONE);
                }
                break;
            // startPlaying itself switches between playing, pausing and resuming.
            case R.id.play_pauseIB:
                startPlaying();
                break;
            // Releasing the player and setting the chronometer to the full length puts the display
            // back at the start; the next play press prepares a new player.
            case R.id.stopIB:
                // start again at the beginning
                if(mPlayer != null) {
                    mChronometer.stop();
                    mChronometer.setBase(SystemClock.elapsedRealtime() - mPlayer.getDuration());
                    mPlay_PauseIB.setImageResource(R.drawable.ic_play_36dp);
                    mStopIB.setVisibility(View.GONE);
                    stopPlaying();
                }
                break;
            // The file stays on disk and the next recording overwrites it; clearing hasAudio is
            // what removes the clip from validation and upload.
            case R.id.delete_audioIB:
                // directly delete the audio
                mDeleteAudioIB.setVisibility(View.GONE);
                mPlay_PauseIB.setVisibility(View.GONE);
                mStopIB.setVisibility(View.GONE);
                hasAudio = false;
                if(mPlayer !=null) {
                    stopPlaying();
                }
                mChronometer.stop();
                mChronometer.setBase(SystemClock.elapsedRealtime());
                Toast.makeText(getContext(), getString(R.string.action_audio_discarded), Toast.LENGTH_SHORT).show();
                break;
            case R.id.create_warningBT:
                // Validation runs first. The one-minute check, which may close the screen, is
                // reached only when the form is valid, because && stops at the first false.
                if(readyToUpload() && oneMinuteSinceLastPost()){
                    //Create warning
                    uploadWarning();
                }
                break;
        }
    }

    /**
     * Chooses between three cases based on the player's state. If it is playing, it pauses. If it
     * is paused at a position above zero, it resumes. In any other case (no player, or one
     * prepared in onResume still at 0) it builds and prepares a new player. Offset example:
     * pausing 4 s into playback gives mTimeWhenStopped = -4000, and resuming sets the base to now
     * - 4000, so the display continues from 4 s.
     */
    private void startPlaying() {

        // if I was playing and I am in stop, then pause Reproduction and stop Chronometer
        if(mPlayer !=null && mPlayer.isPlaying()){
            mPlay_PauseIB.setImageResource(R.drawable.ic_play_36dp);
            mTimeWhenStopped = mChronometer.getBase() - SystemClock.elapsedRealtime();
            mChronometer.stop();
            mPlayer.pause();
        }
        else{
            // if I already played and now pause then start again
            if(mPlayer !=null && mPlayer.getCurrentPosition() > 0 && !mPlayer.isPlaying()){
                mPlay_PauseIB.setImageResource(R.drawable.ic_pause_36dp);
                mChronometer.setBase(SystemClock.elapsedRealtime() + mTimeWhenStopped);
                mChronometer.start();
                mPlayer.start();
            }
            // play for first time
            else{
                // A player prepared on resume is released before a new one takes its place.
                if (mPlayer != null) stopPlaying();
                mPlayer = new MediaPlayer();
                try {
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            stopPlaying();
                            mPlay_PauseIB.setImageResource(R.drawable.ic_play_36dp);
                            mChronometer.clearAnimation();
                            mChronometer.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                            mStopIB.setVisibility(View.GONE);
                            mChronometer.stop();
                        }
                    });

                    // Playback starts from the prepared listener, which also resets the
                    // chronometer to zero and shows the stop button.
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mPlay_PauseIB.setImageResource(R.drawable.ic_pause_36dp);
                            mChronometer.setBase(SystemClock.elapsedRealtime());
                            mTimeWhenStopped = 0;
                            mChronometer.start();
                            mStopIB.setVisibility(View.VISIBLE);
                            mPlayer.start();
                        }
                    });

                    mPlayer.setDataSource(mRecordFile.getPath());
                    mPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Releases and drops the player. Every caller checks mPlayer for null first or runs inside the
     * player's own completion callback.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Sets up an AAC recording in an MPEG-4 container with two channels, written to mRecordFile
     * and capped at MAX_RECORD_TIME. Reaching the cap keeps the clip through stopRecording(false).
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioChannels(2);
        mRecorder.setOutputFile(mRecordFile.getPath());
        mRecorder.setMaxDuration(MAX_RECORD_TIME);
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
                    stopRecording(false);
                }
            }
        });

        try {
            mRecorder.prepare();
            // Set only when prepare() succeeds. If it throws, start() is skipped and the
            // chronometer blink never triggers. start() throws when the microphone is taken;
            // releasing the button then finds no audio.
            isRecording=true;
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a recording and decides whether to keep it. When pCancelRecording is true, the clip is
     * dropped and the chronometer goes back to zero; when it is false, the clip is kept and play
     * and delete are shown. Without a recorder (the press was ignored, or the cap already stopped
     * it) nothing happens, so a release after the cap has no effect.
     */
    private void stopRecording(boolean pCancelRecording) {
        if (mRecorder != null) {
            mChronometer.stop();
            mChronometer.clearAnimation();
            mChronometer.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            mRecordingIV.clearAnimation();
            mRecordingIV.setVisibility(View.GONE);
            hasAudio = !pCancelRecording;
            if(!pCancelRecording){
                mPlay_PauseIB.setVisibility(View.VISIBLE);
                mDeleteAudioIB.setVisibility(View.VISIBLE);
            }
            else{
                mChronometer.setBase(SystemClock.elapsedRealtime());
            }

            // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured, for
            // example after a very short press. The clip is then dropped whatever pCancelRecording
            // said.
            try{
                mRecorder.stop();
            }catch(RuntimeException rte) {
                mPlay_PauseIB.setVisibility(View.GONE);
                mDeleteAudioIB.setVisibility(View.GONE);
                hasAudio = false;
            }
            // The recorder is released on every path and cannot be used again, so the next press
            // creates a new one.
            mRecorder.release();
            isRecording=false;
            mRecorder = null;
        }
    }

    //String manipulation aux variables
    private String mRegion;
    /**
     * Finds the region of an address, stores its id in mRegion and returns whether one was found.
     * Address and titles are lower-cased, stripped of accents and have whitespace runs collapsed
     * before comparing. Each match records its last index in the address. The match furthest to
     * the right wins, and on equal positions the later title in the array wins. Example: if title
     * X matches at index 5 and title Y at index 20, Y's id is kept.
     */
    private boolean getRegionFromAddress(String pAddress) {
        boolean found = false;
        String[] all_region_titles = getResources().getStringArray(R.array.pref_regions_titles);
        String[] all_region_ids = getResources().getStringArray(R.array.pref_regions_values);

        pAddress = StringUtils.stripAccents(pAddress.trim().toLowerCase().replaceAll("\\s+", " "));
        List<Pair<Integer, Integer>> regions_found_positions = new ArrayList<Pair<Integer, Integer>>();
        for (int i = 0; i < all_region_titles.length; i++) {
            //If this region has parenthesis, compare each part of its name with the address
            if (all_region_titles[i].contains(" (")) {
                // Removing ')' and then splitting on whitespace followed by '(' turns "Name
                // (Other)" into ["Name", "Other"], and a match on either part counts.
                String[] region_name = all_region_titles[i].replace(")","").split("\\s\\(");
                for (int j = 0; j < region_name.length; j++) {
                    String region = StringUtils.stripAccents(region_name[j].trim().toLowerCase().replaceAll("\\s+", " "));
                    int regionPosition = pAddress.lastIndexOf(region); //we want always to get the last position where a match has given
                    if(regionPosition != -1){
                        regions_found_positions.add(new Pair<Integer,Integer>(regionPosition,i));
                        if(!found)
                            found = true;
                    }
                }
            }
            else{
                int regionPosition = pAddress.lastIndexOf(StringUtils.stripAccents(all_region_titles[i].trim().toLowerCase().replaceAll("\\s+", " "))); //we want always to get the last position where a match has given
                if(regionPosition != -1){
                    regions_found_positions.add(new Pair<Integer,Integer>(regionPosition,i));
                    if(!found)
                        found = true;
                }
            }

        }
        //From all the matches found in the address, keep the region whose
        //match is at the highest position in the address.
        int lastRegionPos = -1;
        // Pairs are in title order, not position order, so every pair is visited. A pair is
        // skipped only when an earlier kept one sits strictly further right.
        for (Pair<Integer,Integer> pair_regions : regions_found_positions) {
            if(lastRegionPos != -1 && lastRegionPos>pair_regions.first)
                continue;
            lastRegionPos=pair_regions.first;
            mRegion = all_region_ids[pair_regions.second];
        }

        // check alternative regions names
        if(!found){
            // Alternative names are only a fallback and are not consulted when any title matched.
            String region = checkAlternativeRegionsNames(pAddress);
            if(region != null){
                mRegion = region;
                found = true;
            }
        }
        return found;

    }


    private boolean getRegionFromCP(String pCP) {
        String[] all_region_CPs = getResources().getStringArray(R.array.pref_regions_cps);
        String[] all_region_ids = getResources().getStringArray(R.array.pref_regions_values);
        for (int i = 0; i < all_region_CPs.length; i++) {
            if (pCP.startsWith(all_region_CPs[i])) {
                mRegion = all_region_ids[i];
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the id of the first alternative name contained in the address, or null. The map is a
     * HashMap, so with several entries the order in which they are tried is not fixed.
     */
    private String checkAlternativeRegionsNames(String address){
        for (Map.Entry<String, String> entry : alternativeRegionNames.entrySet()) {
            if(address.toLowerCase().contains(entry.getKey().toLowerCase())){
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Checks the form before upload and toasts the reason when it fails. Manual mode needs a
     * description or a kept recording. Automatic mode needs a downloaded map and a region found in
     * mAddress. That region check also sets mRegion, which uploadWarning sends, so it must run
     * before the upload.
     */
    private boolean readyToUpload(){
        //Data Validation
        if(!automaticMode){
            // Description is required in manual mode
            if(mDescriptionET.getText().toString().trim().isEmpty() && !hasAudio){
                Toast.makeText(getContext(),getString(R.string.text_required_description),Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else{
            //Map required
            if(mMapBitmap == null){
                Toast.makeText(getContext(),getString(R.string.text_required_map),Toast.LENGTH_SHORT).show();
                return false;
            }
            else {
                // if there is not region in current location alert user and prevent upload
                boolean has_region =  getRegionFromAddress(mAddress);
                if(!has_region){
                    Toast.makeText(getContext(),getString(R.string.error_location_out_of_any_region),Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Rate limit for non-admins. Posting is allowed when no lastWarningPost time is stored or when
     * that time is more than a minute old; otherwise a toast is shown and the activity goes back.
     * Example: with the last post 40 s ago, minuteAgo lies 20 s before that post, before() is
     * false, and the post is refused. notificationReady writes the stored time.
     */
    private boolean oneMinuteSinceLastPost() {
        boolean oneMinuteSinceLastPost = true;
        boolean is_admin = appManager.is_user_admin();
        if(!is_admin) {
            if (SharedPreferencesUtil.contains(getContext(), "lastWarningPost")) {
                long lastWarningPost = (long) SharedPreferencesUtil.get(getContext(), "lastWarningPost", 0l);
                Calendar cLastWarning = new GregorianCalendar();
                cLastWarning.setTimeInMillis(lastWarningPost);
                Calendar minuteAgo = Calendar.getInstance();
                minuteAgo.add(Calendar.MINUTE, -1);
                oneMinuteSinceLastPost = cLastWarning.before(minuteAgo);

                //warn user is cannot post yet
                if (!oneMinuteSinceLastPost) {
                    Toast.makeText(getContext(), getString(R.string.text_unable_post_yet), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }
            }
        }
        return oneMinuteSinceLastPost;
    }

    /**
     * Lookup from id to title, the reverse of getRegionValue: regions first, then subregions,
     * case-insensitive, and null when neither list has the id. Used for spinner titles and as the
     * address sent in manual mode.
     */
    private String getRegionTitle(String id){
        String region_title = null;

        String[] all_region_titles = getResources().getStringArray(R.array.pref_regions_titles);
        String[] all_region_ids = getResources().getStringArray(R.array.pref_regions_values);

        for(int i=0; i<all_region_ids.length;i++){
            if(all_region_ids[i].equalsIgnoreCase(id)){
                region_title = all_region_titles[i];
                return region_title;
            }
        }

        String[] subregiones_titles = getResources().getStringArray(R.array.subregions_titles);
        String[] subregiones_ids = getResources().getStringArray(R.array.subregions_values);
        for(int i=0; i<subregiones_ids.length;i++){
            if(subregiones_ids[i].equalsIgnoreCase(id)){
                region_title = subregiones_titles[i];
                return region_title;
            }
        }

        return region_title;

    }

    /**
     * Final step of the chain, acting only after a successful last step with a known warningId. It
     * saves the local warning, stamps lastWarningPost for the rate limit, and records the id, time
     * and region in AppManager. It then asks the server to notify the region. The listener hears
     * of success only when that request answers API_OK; any other result shows an error dialog.
     */
    private void notificationReady() {
        if (warningId != -1 && warning_uploaded_succesfully ) {
            // newWarning is null when generateWarning could not parse a response; the notify
            // request still goes out, but nothing is saved.
            if(newWarning != null){
                newWarning.save();
                newWarning = null;
            }
            // update last ger warning post
            SharedPreferencesUtil.put(getContext(),"lastWarningPost",Calendar.getInstance().getTimeInMillis());
            appManager.setLast_created_warning_id(warningId);
            appManager.setLast_warning_created_calendar(Calendar.getInstance());
            appManager.setLast_created_notification_warning_id(warningId);

            // The warning already exists on the server at this point. Without connectivity only
            // the error dialog is shown, and the notify request is not retried here.
            if (ConnectionUtil.hasInternet(getContext())) {
                task_running = true;
                showProgress(true);

                // The Snackbar will stay until it is dimissed
                final Snackbar snackbar = Snackbar.make(myActivityView, R.string.action_validating_warning, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();

                ConnManager connManager = new ConnManager(getActivity().getApplicationContext());

                final String token = appManager.getAccount().getAccessToken();

                String region;
                // Same region choice as uploadWarning, so the notification targets the region the
                // warning was created in.
                if(automaticMode){
                    region = mRegion;
                }
                else{
                    region = mRegionManual;
                }
                appManager.setLast_created_warning_region(region);
                connManager.notificationReady(region, String.valueOf(warningId), token, new ConnCallback() {
                    @Override
                    public void callback(int actionResult, HashMap<String, String> response_header, JSONObject response_data) {
                        // The upload callbacks test getContext() while this one tests isAdded();
                        // both skip UI work once the fragment has left its activity.
                        if (NewWarningFragment.this.isAdded()) {  // fragment attached to the activity
                            if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
                            task_running = false;
                            showProgress(false);

                            warning_uploaded_succesfully = actionResult == ConnManager.API_OK;

                            // show the proper notification
                            switch (actionResult){
                                case ConnManager.API_TIME_OUT: // timeout
                                    Toast.makeText(getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                                    break;
                                case ConnManager.API_NO_CONNECTION: // no connection
                                    Toast.makeText(getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                                    break;
                                case ConnManager.API_AUTH_FAILURE: // authorization required
                                    Toast.makeText(getContext(), getString(R.string.api_new_warning_auth_failure), Toast.LENGTH_SHORT).show();
                                    break;
                                case ConnManager.API_SERVER: // server error
                                    Toast.makeText(getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                                    break;
                                case ConnManager.API_OK: // ok
                                    Toast.makeText(getContext(), getString(R.string.api_new_warning_ok), Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    // For unknown codes, the server's code and error fields are
                                    // shown when a body exists; without a body nothing is shown.
                                    if (response_data != null) {
                                        try {
                                            Toast.makeText(getContext(), "ERROR: " + response_data.getString("code") + ": " + response_data.getString("error"), Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                            Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    }
                            }

                            // call listener if everything has gone right
                            if(warning_uploaded_succesfully){
                                if (mListener != null) {
                                    mListener.onNewWarningFragmentInteraction(warning_uploaded_succesfully);
                                }
                            }
                            else {
                                DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_validate_warning)).show();
                            }
                        }
                    }
                });

            }
            else{
                DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_internet_disconnected)).show();
            }
        }
    }

    /**
     * First step of the chain: creates the warning on the server with its type, region, address,
     * coordinates and description. warningId is reset to -1 so that no earlier id can reach
     * notificationReady. Automatic mode sends mRegion, the geocoded address and the device
     * coordinates. Manual mode sends mRegionManual, that region's title as the address, and zero
     * coordinates.
     */
    private void uploadWarning() {
        warning_uploaded_succesfully = false;
        //Hide soft keyboard
        ((NewWarningActivity)getActivity()).hideSoftInput();
        warningId = -1;

        //Check Internet connection
        if (ConnectionUtil.hasInternet(getContext())) {
            task_running = true;
            showProgress(true);

            // The Snackbar will stay until it is dimissed
            final Snackbar snackbar = Snackbar.make(myActivityView, R.string.action_creating_warning, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            ConnManager connManager = new ConnManager(getActivity().getApplicationContext());

            final String token = appManager.getAccount().getAccessToken();
            // escapeJava turns control characters, quotes and non-ASCII characters into Java
            // escapes. A line break becomes backslash-n, a double quote becomes backslash-quote,
            // and an accented letter becomes a backslash-u code.
            final String description = StringEscapeUtils.escapeJava(mDescriptionET.getText().toString().trim());

            Double upload_lat;
            Double upload_lng;
            String address;
            String region;
            if (automaticMode) {
                region = mRegion;
                address = mAddress;
                upload_lat = mLatitude;
                upload_lng = mLongitude;
            }
            else{
                region = mRegionManual;
                address = getRegionTitle(region);
                upload_lat = mLatitudeManual;
                upload_lng = mLongitudeManual;
            }

            // On success the callback starts the next step. Automatic mode always uploads the map;
            // manual mode uploads the photo if there is one, otherwise the audio if there is one.
            connManager.sendWarning(token, region, mType, address, upload_lat, upload_lng, description, new ConnCallback() {
                @Override
                public void callback(int actionResult, HashMap<String, String> response_header, JSONObject response_data) {
                    Log.d(TAG, "callback() " + response_data + "code: " + actionResult);
                    // A form left by the user has no context; one behind the map picker goes on.
                    if (getContext() == null) return;
                    if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
                    task_running = false;
                    showProgress(false);

                    warning_uploaded_succesfully = actionResult == ConnManager.API_OK;

                    switch (actionResult) {
                        case ConnManager.API_TIME_OUT: // timeout
                            Toast.makeText(getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_NO_CONNECTION: // no connection
                            Toast.makeText(getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_AUTH_FAILURE: // authorization required
                            String error = getString(R.string.api_new_warning_auth_failure);
                            try {
                                if (response_data != null && response_data.has("error")) {
                                    error = response_data.getString("error");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_SERVER: // server error
                            Toast.makeText(getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_OK: // ok
                            try {
                                // A missing id throws here, which skips generateWarning and every
                                // later upload; warningId then stays -1.
                                warningId = response_data.getInt("id");

                                // build the warning that will be saved in the local DB
                                generateWarning(response_data);

                                // continue with the upload process
                                // more than one post (map, photo or audio)
                                if (automaticMode){
                                    uploadMapBitmap();
                                }
                                else if (mPhotoBitmap != null || hasAudio){
                                    if(mPhotoBitmap != null) {
                                        uploadPhotoBitmap();
                                    }
                                    else{
                                        uploadAudioFile();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            if (response_data != null) {
                                try {
                                    Toast.makeText(getContext(), "ERROR: " + response_data.getString("code") + ": " + response_data.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                    }
                    // Manual mode with nothing to attach ends the chain here. The call is not
                    // limited to success because notificationReady itself returns unless the
                    // create request succeeded and gave an id.
                    if(!automaticMode && mListener != null && mPhotoBitmap == null && !hasAudio){
                        notificationReady();
                    }
                }
            });
        } else {
            DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_internet_disconnected)).show();
        }
    }

    /**
     * Copies a server response into newWarning, the local record that notificationReady saves. It
     * reuses the stored warning with the same id when one exists; otherwise it keeps or creates
     * newWarning, so successive responses in the chain update one object. Counters such as
     * validated, finished and the spam values are only raised, never lowered. A missing required
     * key or an unparsable date sets newWarning to null, and then nothing is saved.
     */
    private void generateWarning(JSONObject obj) {
        try {
            int warningToken = obj.getInt("id");
            if(Warning.existsWarningByToken(warningToken)){
                // update local warning
                newWarning = Warning.getWarningByWarningtoken(warningToken);
            }
            else{
                if(newWarning == null) //save warning
                    newWarning = new Warning();
            }
            newWarning.setNew(false);
            newWarning.setWarningToken(warningToken);
            newWarning.setType(obj.getInt("type"));

            Calendar creationCal = Calendar.getInstance();
            // The date pattern has no zone, so server times are read in the device's default time
            // zone.
            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date creationDate = dateFormater.parse(obj.getString("date"));
            creationCal.setTime(creationDate);
            newWarning.setCreationDate(creationCal);

            newWarning.setAddress(obj.getString("address"));
            newWarning.setLatitude(obj.getDouble("lat"));
            newWarning.setLongitude(obj.getDouble("lng"));
            if (obj.has("description")) {
                newWarning.setDescription(obj.getString("description"));
            } else {
                newWarning.setDescription(null);
            }
            if(newWarning.getValidated()<obj.getInt("validated")){
                newWarning.setValidated(obj.getInt("validated"));
            }

            if (obj.has("validated_date")) {
                newWarning.setLast_validation(obj.getString("validated_date"));
            }
            if (obj.has("finished_date")) {
                newWarning.setLast_ending(obj.getString("finished_date"));
            }
            if(newWarning.getFinished() < obj.getInt("finished")){
                newWarning.setFinished(obj.getInt("finished"));
            }
            if (obj.has("map_url")) {
                newWarning.setMap_url(obj.getString("map_url"));
            } else {
                newWarning.setMap_url(null);
            }
            String warning_region;
            if(automaticMode) {
                warning_region = mRegion;
            }
            else{
                // A manual choice can be a subregion id; the local record stores its parent region
                // instead.
                warning_region = mRegionManual;
                warning_region = getRegionIfSubregion(warning_region);  // subregion
            }
            newWarning.setRegion(warning_region);

            if (obj.has("photo_url")) {
                newWarning.setPhoto_url(obj.getString("photo_url"));
            } else {
                newWarning.setPhoto_url(null);
            }
            if (obj.has("audio_url")) {
                newWarning.setAudio_url(obj.getString("audio_url"));
            } else {
                newWarning.setAudio_url(null);
            }

            // Author fields keep their previous values when the response has no person object.
            if (obj.has("person")) {
                JSONObject person_obj = obj.getJSONObject("person");
                newWarning.setAuthor_name(person_obj.getString("name"));
                if (person_obj.has("photo_url")) {
                    newWarning.setAuthor_photo_url(person_obj.getString("photo_url"));
                } else {
                    newWarning.setAuthor_photo_url(null);
                }
            }

            // update user permissions related to this warning
            if(newWarning.getSpam() < obj.getInt("spam")){
                newWarning.setSpam(obj.getInt("spam"));
            }
            if(newWarning.getSpam_photo() < obj.getInt("spam_photo")){
                newWarning.setSpam_photo(obj.getInt("spam_photo"));
            }
            if(newWarning.getSpam_audio() < obj.getInt("spam_audio")){
                newWarning.setSpam_audio(obj.getInt("spam_audio"));
            }
            if(newWarning.getSpam_comment() < obj.getInt("spam_comment")){
                newWarning.setSpam_comment(obj.getInt("spam_comment"));
            }
            //update subregiones
            JSONArray subregion_array = obj.getJSONArray("subregiones");
            // The subregiones array is required. Each entry is turned into a string and the array
            // is joined by StringUtil for storage. The comment counter starts again at 0 on every
            // update.
            String[] aux_subregions = new String[subregion_array.length()];
            if(aux_subregions.length>0) {
                for(int i=0; i<subregion_array.length();i++){
                    aux_subregions[i]= subregion_array.get(i).toString();
                }
            }
            newWarning.setSubregions(StringUtil.convertArrayToString(aux_subregions));
            newWarning.setComments_counter(0);

        } catch (JSONException | ParseException e) {
            e.printStackTrace();
            newWarning = null;
        }
    }

    /**
     * Maps a subregion id to its parent region id; ids already in pref_regions_values come back
     * unchanged. The id is first turned into a subregion title. Each table named in
     * subRegions_arrays is then looked up by name and searched for that title, and the name of the
     * matching table picks the parent id in the switch. If no table lists the title, the title
     * itself is returned; if the id has no title, the id is returned.
     */
    private String getRegionIfSubregion(String region){
        String returned_region=null;

        String[] region_ids_table = getResources().getStringArray(R.array.pref_regions_values);
        String[] subregion_array_tables = getResources().getStringArray(R.array.subRegions_arrays);

        if(!Arrays.asList(region_ids_table).contains(region)){
            //is subregion
            String region_title= region; //lets see what region title has this subregion
            String[] subregions_id_array = getResources().getStringArray(R.array.subregions_values);
            // The loop runs to the end, so if an id appears twice the last matching title wins.
            for (int i=0; i< subregions_id_array.length; i++){
                if (subregions_id_array[i].equalsIgnoreCase(region_title)){
                    region_title = getResources().getStringArray(R.array.subregions_titles)[i];
                }
            }
            //lets see in what table is this subregion_title
            for (int j=0;j<subregion_array_tables.length; j++){
                // Resolves the table name to an array resource id at run time, so every name in
                // subRegions_arrays must match an array resource of this package.
                int resID = getResources().getIdentifier(subregion_array_tables[j], "array", getActivity().getPackageName());
                if(Arrays.asList(getResources().getStringArray(resID)).contains(region_title)){ //we found the table

                    // depending on the table use the corresponding region
                    switch (subregion_array_tables[j]) {
                        case "asturias_subregions_titles":
                            region_title = "asturias";
                            break;
                        case "baleares_subregions_titles":
                            region_title = "islasbaleares";
                            break;
                        case "cantabria_subregions_titles":
                            region_title = "cantabria";
                            break;
                        case "madrid_subregions_titles":
                            region_title = "madrid";
                            break;
                        case "murcia_subregions_titles":
                            region_title = "murcia";
                            break;
                        case "navarra_subregions_titles":
                            region_title = "navarra";
                            break;
                        case "coruna_subregions_titles":
                            region_title = "lacoruna";
                            break;
                        case "lugo_subregions_titles":
                            region_title = "lugo";
                            break;
                        case "orense_subregions_titles":
                            region_title = "orense";
                            break;
                        case "pontevedra_subregions_titles":
                            region_title = "pontevedra";
                            break;
                        case "guipuzcoa_subregions_titles":
                            region_title = "guipuzcoa";
                            break;
                        case "malaga_subregions_titles":
                            region_title = "malaga";
                            break;
                        case "granada_subregions_titles":
                            region_title = "granada";
                            break;
                        case "sevilla_subregions_titles":
                            region_title = "sevilla";
                            break;
                        case "cadiz_subregions_titles":
                            region_title = "cadiz";
                            break;
                        case "almeria_subregions_titles":
                            region_title = "almeria";
                            break;
                        case "jaen_subregions_titles":
                            region_title = "jaen";
                            break;
                        case "huelva_subregions_titles":
                            region_title = "huelva";
                            break;
                        case "tarragona_subregions_titles":
                            region_title = "tarragona";
                            break;
                        case "barcelona_subregions_titles":
                            region_title = "barcelona";
                            break;
                        case "toledo_subregions_titles":
                            region_title = "toledo";
                            break;
                        case "burgos_subregions_titles":
                            region_title = "burgos";
                            break;
                        case "leon_subregions_titles":
                            region_title = "leon";
                            break;
                        case "valladolid_subregions_titles":
                            region_title = "valladolid";
                            break;
                        case "tenerife_subregions_titles":
                            region_title = "tenerife";
                            break;
                        case "las_palmas_subregions_titles":
                            region_title = "laspalmas";
                            break;
                        case "cordoba_subregions_titles":
                            region_title = "cordoba";
                            break;
                    }
                }
            }
            returned_region = region_title;
        }
        else {
            returned_region = region;
        }
        return returned_region;
    }

    /**
     * Second step in automatic mode: uploads the map thumbnail for warningId. On success it moves
     * on to the photo, otherwise to the audio, otherwise it ends with notificationReady. A failed
     * step stops the chain: no later upload starts, and notificationReady, if it is reached,
     * returns at its success check.
     */
    private void uploadMapBitmap() {
        ((NewWarningActivity)getActivity()).hideSoftInput();
        warning_uploaded_succesfully = false;

        //Check Internet connection
        if (ConnectionUtil.hasInternet(getContext())) {
            task_running = true;
            showProgress(true);

            // The Snackbar will stay until it is dimissed
            final Snackbar snackbar = Snackbar.make(myActivityView, R.string.action_uploading_bitmap, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            ConnManager connManager = new ConnManager(getActivity().getApplicationContext());

            String token = appManager.getAccount().getAccessToken();
            connManager.sendWarningMap(mMapBitmap,String.valueOf(warningId), token, new ConnCallback() {
                @Override
                public void callback(int actionResult, HashMap<String, String> response_header, JSONObject response_data) {
                    // A form left by the user has no context; one behind the map picker goes on.
                    if (getContext() == null) return;
                    if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
                    task_running = false;
                    showProgress(false);

                    warning_uploaded_succesfully = actionResult == ConnManager.API_OK;

                    switch (actionResult) {
                        case ConnManager.API_TIME_OUT: // timeout
                            Toast.makeText(getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_NO_CONNECTION: // no connection
                            Toast.makeText(getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_AUTH_FAILURE: // authorization required
                            Toast.makeText(getContext(), getString(R.string.api_new_warning_auth_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_SERVER: // server error
                            Toast.makeText(getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_OK: // ok
                            //Update the warning that will be saved in the local DB
                            generateWarning(response_data);

                            //Go to photo upload if user has selected one
                            if (mPhotoBitmap != null) {
                                uploadPhotoBitmap();
                            }
                            else if(hasAudio){
                                uploadAudioFile();
                            }
                            break;
                        default:
                            if (response_data != null) {
                                try {
                                    Toast.makeText(getContext(), "ERROR: " + response_data.getString("code") + ": " + response_data.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                    }

                    //notify user we are done and close fragment before returning to main list
                    if (mListener != null && mPhotoBitmap == null && !hasAudio){
                        notificationReady();
                    }

                }
            });
        } else {
            DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_internet_disconnected)).show();
        }
    }

    /**
     * Uploads the photo for warningId and, on success, goes on to the audio if one was kept.
     * Without audio the chain ends here, and notificationReady checks whether this step succeeded.
     */
    private void uploadPhotoBitmap(){
        warning_uploaded_succesfully = false;

        //Check Internet connection
        if (ConnectionUtil.hasInternet(getContext())) {
            task_running = true;
            showProgress(true);

            // The Snackbar will stay until it is dimissed
            final Snackbar snackbar = Snackbar.make(myActivityView, R.string.action_uploading_photo, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            ConnManager connManager = new ConnManager(getActivity().getApplicationContext());

            String token = appManager.getAccount().getAccessToken();
            connManager.sendWarningPhoto(mPhotoBitmap,String.valueOf(warningId), token, new ConnCallback() {
                @Override
                public void callback(int actionResult, HashMap<String, String> response_header, JSONObject response_data) {
                    // A form left by the user has no context; one behind the map picker goes on.
                    if (getContext() == null) return;
                    if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
                    task_running = false;
                    showProgress(false);

                    warning_uploaded_succesfully = actionResult == ConnManager.API_OK;

                    switch (actionResult) {
                        case ConnManager.API_TIME_OUT: // timeout
                            Toast.makeText(getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_NO_CONNECTION: // no connection
                            Toast.makeText(getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_AUTH_FAILURE: // authorization required
                            Toast.makeText(getContext(), getString(R.string.api_new_warning_auth_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_SERVER: // server error
                            Toast.makeText(getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_OK: // ok
                            //Update the warning that will be saved in the local DB
                            generateWarning(response_data);
                            //upload audio file if user has recorded one
                            if(hasAudio){
                                uploadAudioFile();
                            }

                            break;
                        default:
                            if (response_data != null) {
                                try {
                                    Toast.makeText(getContext(), "ERROR: " + response_data.getString("code") + ": " + response_data.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                    }

                    //notify user we are done and close fragment before returning to main list
                    if (mListener != null && !hasAudio){
                        notificationReady();
                    }

                }
            });
        } else {
            DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_internet_disconnected)).show();
        }
    }


    /**
     * Last possible upload: sends the recorded file by path. notificationReady is called whatever
     * the result, and it decides from warning_uploaded_succesfully.
     */
    private void uploadAudioFile(){
        warning_uploaded_succesfully = false;

        //Check Internet connection
        if (ConnectionUtil.hasInternet(getContext())) {
            task_running = true;
            showProgress(true);

            // The Snackbar will stay until it is dimissed
            final Snackbar snackbar = Snackbar.make(myActivityView, R.string.action_uploading_audio, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            ConnManager connManager = new ConnManager(getActivity().getApplicationContext());

            String token = appManager.getAccount().getAccessToken();
            // mRecordFile must still exist here; onDestroy is the only place in this class that
            // deletes it.
            connManager.sendWarningAudio(mRecordFile.getPath(), String.valueOf(warningId), token, new ConnCallback() {
                @Override
                public void callback(int actionResult, HashMap<String, String> response_header, JSONObject response_data) {
                    // A form left by the user has no context; one behind the map picker goes on.
                    if (getContext() == null) return;
                    if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
                    task_running = false;
                    showProgress(false);

                    warning_uploaded_succesfully = actionResult == ConnManager.API_OK;

                    switch (actionResult) {
                        case ConnManager.API_TIME_OUT: // timeout
                            Toast.makeText(getContext(), getString(R.string.api_time_out), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_NO_CONNECTION: // no connection
                            Toast.makeText(getContext(), getString(R.string.api_no_connection), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_AUTH_FAILURE: // authorization required
                            Toast.makeText(getContext(), getString(R.string.api_new_warning_auth_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_SERVER: // server error
                            Toast.makeText(getContext(), getString(R.string.api_server_failure), Toast.LENGTH_SHORT).show();
                            break;
                        case ConnManager.API_OK: // ok
                            //Update the warning that will be saved in the local DB
                            generateWarning(response_data);
                            break;
                        default:
                            if (response_data != null) {
                                try {
                                    Toast.makeText(getContext(), "ERROR: " + response_data.getString("code") + ": " + response_data.getString("error"), Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    Toast.makeText(getContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                    }

                    //notify user we are done and close fragment after returning to main list
                    if (mListener != null){
                        notificationReady();
                    }

                }
            });
        } else {
            DialogUtil.alertDialog_ERROR(getContext(), getString(R.string.error_internet_disconnected)).show();
        }
    }

    /**
     * Home goes back through the activity. Returning true marks every item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }
        return true;
    }

    /**
     * A host that does not implement the listener fails at attach time. The upload callbacks check
     * mListener because onDetach clears it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNewWarningFragmentInteractionListener) {
            mListener = (OnNewWarningFragmentInteractionListener) context;
        }
        else
            throw new RuntimeException(context.toString() + " must implement OnNewWarningFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Get current location
     */
    private void getMyLocation() {

        // get latitude and longitude getting the last location
        if(availableLocation && App.getGoogleApiHelper().isConnected()) {
            // Needs availableLocation, a connected Google API client and at least one location
            // permission. With no permission it returns silently; every other failure shows a
            // toast. It reads the fused provider's last known location and does not request a new
            // fix.
            GoogleApiClient googleApiClient = App.getGoogleApiHelper().getGoogleApiClient();
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Location myLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient); //if location has been deactivated this will return null
            if (myLocation != null) {
                mLatitude = myLocation.getLatitude();
                mLongitude = myLocation.getLongitude();
            } else {
                location_failed();
            }
        }
        else{
            location_failed();
        }
    }

    /**
     * Reverse-geocodes mLatitude and mLongitude into mAddress, and for Spain a five-character
     * postal code into mCP, then downloads the map. No result, or an IOException, switches to the
     * failure display with a retry button. The Geocoder call is synchronous and runs on the
     * calling thread.
     */
    private void requestLocationData() {

        // restart data
        mRetryIB.setVisibility(View.GONE);
        mGoogleMapsIV.setVisibility(View.GONE);
        mDownloadingMapTV.setVisibility(View.VISIBLE);
        mMapPB.setVisibility(View.VISIBLE);
        mDownloadingMapTV.setText(getResources().getString(R.string.text_downloadingMap));

        Geocoder geocoder;
        List<Address> addressList;
        geocoder = new Geocoder(getActivity().getApplicationContext());
        mAddress = "";
        mCP = "";
        try {
            // Asks for at most one result. Its address lines are joined with a space after each,
            // so the lines "A 1" and "B" give "A 1 B "; getRegionFromAddress trims the trailing
            // space.
            addressList = geocoder.getFromLocation(mLatitude, mLongitude, 1);
            if (addressList.size() != 0) {
                Address address = addressList.get(0);
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    mAddress += address.getAddressLine(i) + " ";
                }
                // postal code needed just for Spain
                if ((address.getCountryName()!=null && address.getCountryName().equalsIgnoreCase("españa")) || (address.getCountryCode()!= null && address.getCountryCode().equalsIgnoreCase("ES"))){
                    // mCP is set only for an address in Spain, by country name or code, whose
                    // postal code has exactly five characters; otherwise it stays empty.
                    if (address.getPostalCode() != null && address.getPostalCode().length() == 5) {
                        mCP = address.getPostalCode();
                    }
                }
                mAddressTV.setText(mAddress);
                downloadMap(new LatLng(mLatitude, mLongitude), 7000);
            } else {
                locationData_failed();
            }
        } catch (IOException e) {
            e.printStackTrace();
            locationData_failed();
        }
    }

    /**
     * Applies a searched place: switches to map mode, stores the point and address, and fetches
     * the map. availableLocation is set before downloadMap, so the task is built with a marker and
     * keeps the bitmap.
     */
    public void updateDataWithSearchResult(String address, LatLng latLng) {
        mAvailableMapRG.check(R.id.mapRB);
        mLatitude = latLng.latitude;
        mLongitude = latLng.longitude;
        mAddress = address;
        mAddressTV.setText(mAddress);
        mGoogleMapsIV.setVisibility(View.GONE);
        mDownloadingMapTV.setVisibility(View.VISIBLE);
        mDownloadingMapTV.setText(getResources().getString(R.string.text_downloadingMap));
        mMapPB.setVisibility(View.VISIBLE);
        availableLocation = true;
        downloadMap(latLng, 7000);
    }

    /**
     * Permission callback. It reads the last location again before geocoding, so
     * requestLocationData uses fresh coordinates.
     */
    public void locationPermissionsGranted() {
        getMyLocation();
        requestLocationData();
    }

    private void location_failed() {
        Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.error_location_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * The isAdded check matters because this also runs from the map task's callbacks, which can
     * finish after the fragment is gone. Clearing mMapBitmap makes automatic-mode validation fail
     * until a map loads.
     */
    private void locationData_failed() {
        if (isAdded()) {
            mGoogleMapsIV.setVisibility(View.GONE);
            mDownloadingMapTV.setVisibility(View.VISIBLE);
            mDownloadingMapTV.setText(getResources().getString(R.string.text_map_no_available));
            mAddressTV.setVisibility(View.GONE);
            mMapPB.setVisibility(View.GONE);
            mGoogleMapsIV.setImageResource(R.drawable.no_photo_available);
            mMapBitmap = null;
            mRetryIB.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity().getApplicationContext(), getResources().getText(R.string.error_locationData_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the thumbnail task and waits for it on a separate thread, so the UI thread is not
     * blocked by the wait. If no bitmap arrives within milliSecs (7000 at every call here) or the
     * wait fails, the task is cancelled, and its onCancelled shows the failure display.
     */
    private void downloadMap(final LatLng latLng, final int milliSecs) {

        final WarningMapThumbnailTask task = new WarningMapThumbnailTask(availableLocation);

        new Thread(new Runnable () {
            @Override
            public void run() {
                try{
                    task.execute(latLng).get(milliSecs, TimeUnit.MILLISECONDS);
                }
                catch(InterruptedException | ExecutionException | TimeoutException e){
                    if(!task.isCancelled()){
                        task.cancel(true);
                    }
                }
            }
        }).start();
    }

    /**
     * Shows the progress UI and hides the form.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The form is dimmed to 25% rather than hidden while the progress view fades in.
            int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);

            mNewWarningView.animate().setDuration(longAnimTime).alpha(
                    show ? 0.25f : 1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });

            // Made visible before the fade starts, so the fade-in can be seen.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(longAnimTime).alpha(
                    show ? 1.0f : 0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mNewWarningView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Offers camera or gallery when the activity's mayPickPhoto allows it, and results come back
     * in onActivityResult. Item 0 is the camera and item 1 the gallery, so add_photo_dialog_items
     * must keep that order.
     */
    public void selectImage() {

        if(((NewWarningActivity)getActivity()).mayPickPhoto()) {

            final String[] alertDialogItems = getResources().getStringArray(R.array.add_photo_dialog_items);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.text_add_photo_title))
                    .setCancelable(false)
                    .setItems(alertDialogItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) { //Camera capture requested
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                try {
                                    // A fresh temporary name is reserved and the empty file
                                    // deleted, so the camera app writes a new file at that path.
                                    // onActivityResult reads the photo from mImageUri rather than
                                    // from the returned intent.
                                    File file = createTemporaryFile("warnmingPhoto", ".jpg");
                                    file.delete(); //Delete if exist
                                    //the camera writes the photo to this file
                                    mImageUri = FileProvider.getUriForFile(NewWarningFragment.this.getContext(),getContext().getApplicationContext().getPackageName() + ".provider",  file);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivityForResult(cameraIntent, REQUEST_CAMERA);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (which == 1) { //Gallery requested
                                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(galleryIntent, REQUEST_GALLERY);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Creates a uniquely named empty file in a hidden .temp folder on external storage, creating
     * the folder when needed. File.createTempFile inserts a random part between prefix and suffix.
     */
    private File createTemporaryFile(String part, String ext) throws Exception{
        File tempDir= Environment.getExternalStorageDirectory();
        tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
        if(!tempDir.exists())
            tempDir.mkdirs();
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Turns a captured or picked image into mPhotoBitmap with faces covered, then shows it with
     * its delete button. Cancelled results are ignored, and decode errors are only logged, leaving
     * the previous photo in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                if(mImageUri != null) {
                    getActivity().getContentResolver().notifyChange(mImageUri, null);
                    try {
                        mPhotoBitmap = DrawableUtil.handleSamplingAndRotationBitmap(getActivity().getApplicationContext(),mImageUri);

                        // Lets see if there are faces so we can apply anonymous effects
                        mPhotoBitmap = detectFaces(mPhotoBitmap);

                        mWarning_photoIV.setImageBitmap(mPhotoBitmap);
                        mWarning_photoIV.setVisibility(View.VISIBLE);
                        mDelete_photoIB.setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else if (requestCode == REQUEST_GALLERY) {
                try {
                    // Gallery images are loaded at full size and then scaled by resize to 1008 px
                    // wide before face detection.
                    mPhotoBitmap = android.provider.MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageReturnedIntent.getData());
                    mPhotoBitmap =resize(mPhotoBitmap, 1008, 1008);

                    // Lets see if there are faces so we can apply anonymous effects
                    mPhotoBitmap = detectFaces(mPhotoBitmap);

                    mWarning_photoIV.setImageBitmap(mPhotoBitmap);
                    mWarning_photoIV.setVisibility(View.VISIBLE);
                    mDelete_photoIB.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a copy of the bitmap with each detected face covered by an oval in the primary
     * color, its edges blurred inward. When the detector is not operational, the original bitmap
     * is returned unchanged. The copy is RGB_565, so any transparency is lost. The blur radius is
     * a fifth of the face height, so a face 200 px tall gets a 40 px blur. The detector is
     * released on both paths.
     */
    private Bitmap detectFaces(Bitmap bitmap) {
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas tempCanvas = new Canvas(outputBitmap);
        tempCanvas.drawBitmap(bitmap, 0, 0, null);

        // Accurate mode with a minimum face size of 0.005 of the image width, so even very small
        // faces are reported. Landmarks, classification and tracking are turned off because only
        // face boxes are used.
        FaceDetector faceDetector = new
                FaceDetector.Builder(getContext())
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.NO_LANDMARKS)
                .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                .setProminentFaceOnly(false)
                .setMode(FaceDetector.ACCURATE_MODE)
                .setMinFaceSize(0.005f)
                .build();

        if (!faceDetector.isOperational()) {
            Toast.makeText(getContext(), getString(R.string.error_face_detecting), Toast.LENGTH_SHORT).show();
            faceDetector.release();
            return bitmap;
        }

        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        SparseArray<Face> faces = faceDetector.detect(frame);

        if (faces.size() > 0) {
            Bitmap noFacesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cyr_logo);
            for (int i = 0; i < faces.size(); i++) {
                Face face = faces.valueAt(i);

                // getPosition is the face's top-left corner, so the oval spans the face's width
                // and height from there.
                float x1 = face.getPosition().x;
                float y1 = face.getPosition().y;
                float x2 = x1 + face.getWidth();
                float y2 = y1 + face.getHeight();
                float auraValue = face.getHeight()/5f;

                Paint blurPaint = new Paint(0);
                blurPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary));
                blurPaint.setMaskFilter(new BlurMaskFilter(
                        auraValue,
                        BlurMaskFilter.Blur.INNER));

                RectF rect = new RectF(x1, y1, x2, y2);
                tempCanvas.drawOval(rect, blurPaint);
            }
        }
        faceDetector.release();
    return outputBitmap;
    }

    /**
     * Scales into a box while keeping the aspect ratio. With a square box, as in the only call,
     * the width becomes maxWidth and the height follows the ratio. For example, 4000x3000 has
     * ratio 1.333 and becomes 1008x756, while 3000x4000 has ratio 0.75 and becomes 1008x1344. A
     * box wider than tall would fix the height instead.
     */
    private Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {

        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();
        final float ratio = origWidth / (float) origHeight;

        if ((float) maxWidth / (float) maxHeight > 1) {
            maxWidth = (int) ((float) maxHeight * ratio);
        } else {
            maxHeight = (int) ((float) maxWidth / ratio);
        }
        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
    }

    /**
     * Downloads a static map image for one point on a background thread. withLocation is fixed at
     * creation from availableLocation. When it is true, the map uses a close zoom with a marker
     * and the bitmap is stored as mMapBitmap. When it is false, the map is a wide view with no
     * marker and mMapBitmap is left null, so automatic upload cannot use it.
     */
    private class WarningMapThumbnailTask extends AsyncTask<LatLng, Void, Bitmap> {

        private boolean withLocation;

        public WarningMapThumbnailTask(boolean withLocation) {
            this.withLocation = withLocation;
        }

        @Override
        protected Bitmap doInBackground(LatLng... latLng) {
            Bitmap bm = null;
            HttpURLConnection urlConn = null;
            InputStream inputStream = null;
            // An empty argument list gives null, which onPostExecute handles as a failure.
            if (latLng.length > 0) {

                String latitude = String.valueOf(latLng[0].latitude);
                String longitude = String.valueOf(latLng[0].longitude);
                try {
                    StringBuilder mapRequestURL = new StringBuilder();
                    mapRequestURL.append("http://maps.google.com/maps/api/staticmap?");

                    // The coordinates are written as Java's default double text; for example 40.5
                    // and -3.7 become center=40.5,-3.7.
                    mapRequestURL.append("center=" + latitude + "," + longitude + "&format=png&sensor=false");

                    if(withLocation) {
                        mapRequestURL.append("&zoom=15&size=300x125&scale=2&");
                    }
                    else{
                        // shows spain more or less
                        mapRequestURL.append("&zoom=4&size=300x125&scale=2&");
                    }

                    if(withLocation){
                        // %7C is the URL-encoded '|' that separates the marker style from its
                        // coordinates.
                        mapRequestURL.append("markers=color:purple%7C"+latitude+","+longitude+"&");
                    }
                    mapRequestURL.append("maptype=roadmap&key=" + getString(R.string.google_android_key));

                    URL mapURL = new URL(mapRequestURL.toString());
                    urlConn = (HttpURLConnection) mapURL.openConnection();
                    urlConn.setRequestMethod("GET");
                    urlConn.setDoInput(true);
                    urlConn.connect();
                    inputStream = urlConn.getInputStream();
                    // decodeStream returns null for a body that is not an image, and that null
                    // also reaches the failure branch.
                    bm = BitmapFactory.decodeStream(inputStream);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConn != null) urlConn.disconnect();
                }
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {

                mGoogleMapsIV.setVisibility(View.VISIBLE);
                mMapPB.setVisibility(View.GONE);
                mDownloadingMapTV.setVisibility(View.GONE);
                mRetryIB.setVisibility(View.GONE);
                mGoogleMapsIV.setImageBitmap(bitmap);
                if(withLocation) {
                    mAddressTV.setVisibility(View.VISIBLE);
                    mMapBitmap = bitmap;
                }
                else{
                    mAddressTV.setVisibility(View.GONE);
                    mMapBitmap=null;
                }
            } else {
                locationData_failed();
            }
        }

        /**
         * Called instead of onPostExecute when downloadMap's wait times out or fails and cancels
         * the task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            locationData_failed();
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnNewWarningFragmentInteractionListener {
        /**
         * Called with true, and only after notificationReady's request succeeds.
         */
        void onNewWarningFragmentInteraction(Boolean processOK);
    }
}
