/*
 * Shows the loaded warnings as typed markers on a map, centres on and opens the info window of the
 * warning whose token came in the launching intent, and shows per-type totals in a bottom counter
 * bar. onCreate reads the intent extras and the warning list, adds the map fragment and registers
 * listeners. Almost all map work happens later, in the asynchronous map-ready callback, which
 * assigns mMap and fills mMarkersList and the tallies. The counter bar's click handler and layout
 * listener read that shared state and do nothing until mMap exists, while the options menu
 * switches the map type on it.
 */
package com.renlelia.app.controller.content.map;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renlelia.app.R;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.model.localDB.Warning;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringEscapeUtils;

public class MapActivity extends AppCompatActivity {

    static {
        // Enables AppCompat's support for vector drawables loaded from resources; being static, it
        // runs once at class load, before any instance is created.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    //Constants
    public static final String TAG = "Map Activity";
    /**
     * Zoom level used only for the first camera animation toward the selected warning; the fit-all
     * action on the counter bar does not use it.
     */
    private final float INITIAL_ZOOM = 16f;

    private Toolbar toolbar;

    /**
     * Null until the map-ready callback assigns it, which is why the counter bar listeners test it
     * before use.
     */
    private GoogleMap mMap;
    private MapFragment mMapFragment;
    /**
     * Holds only the markers actually placed, that is, one per warning with a non-empty map URL;
     * the counter bar click fits the camera to their positions.
     */
    private List<Marker> mMarkersList;

    /**
     * Token of the warning to centre on and open; -1 when the intent carries no warningID extra.
     */
    private int mWarningID;
    /**
     * Decides whether the my-location layer, its button and the map toolbar are turned on.
     */
    private boolean mOwnLocation;
    /**
     * These stay 0.0 unless some warning's token equals mWarningID; if several match, the last
     * one's coordinates are kept.
     */
    private double mInitialLatitude;
    private double mInitialLongitude;

    /**
     * Per-type tallies incremented while markers are created, so a warning without a map URL is
     * never counted.
     */
    private int mControls = 0;
    private int mRadars = 0;
    private int mHelicopters = 0;
    private int mThiefs = 0;
    private int mIncidences = 0;

    /**
     * Snapshot taken from appManager in onCreate and read again inside the map-ready callback.
     */
    private List<Warning> mWarningsList;

    /**
     * Labels whose existing text gets a space and the matching tally appended; a label reading L
     * becomes "L 3" after three markers of that type.
     */
    private TextView control_counterTV;
    private TextView radar_counterTV;
    private TextView helicopter_counterTV;
    private TextView thief_counterTV;
    private TextView incidence_counterTV;

    //Injected dependencies
    @Inject public AppManager appManager;

    /**
     * Injection has to happen before appManager is read for the warning list; since the map
     * arrives asynchronously, nothing here touches mMap directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getApplication()).inject(this);

        setContentView(R.layout.activity_map);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle(getResources().getString(R.string.title_map));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The defaults -1 and false apply when the extras are absent.
        mWarningID = getIntent().getIntExtra("warningID", -1);
        mOwnLocation = getIntent().getBooleanExtra("ownLocation", false);

        //Get warnings list
        mWarningsList = appManager.getWarningsList();
        mMarkersList = new ArrayList<>();

        // The fragment is created in code and placed into the R.id.map container; the commit is
        // asynchronous, so the map itself is only obtained through getMapAsync below. It replaces
        // the fragment a recreated activity restores, so the container holds one map.
        mMapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction =
                getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map, mMapFragment);
        fragmentTransaction.commit();

        //CounterLL: tapping it fits all markers on screen
        final LinearLayout counterLL = (LinearLayout) findViewById(R.id.warnings_counterLL);
        // Builds bounds around every placed marker and animates to fit them with 100 pixels of
        // padding; with no map or no markers it does nothing, which also avoids
        // LatLngBounds.Builder.build, which throws when nothing was included.
        counterLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap != null && !mMarkersList.isEmpty()) {
                    final LatLngBounds.Builder builder = LatLngBounds.builder();

                    for (Marker marker : mMarkersList) {
                        builder.include(marker.getPosition());
                    }

                    final CameraUpdate cu =
                            CameraUpdateFactory.newLatLngBounds(builder.build(), 100);

                    mMap.animateCamera(cu);
                }
            }
        });

        control_counterTV = (TextView) findViewById(R.id.control_counterTV);
        radar_counterTV = (TextView) findViewById(R.id.radar_counterTV);
        helicopter_counterTV = (TextView) findViewById(R.id.helicopter_counterTV);
        thief_counterTV = (TextView) findViewById(R.id.thief_counterTV);
        incidence_counterTV = (TextView) findViewById(R.id.incidence_counterTV);

        //Get CounterLL height
        counterLL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Bottom padding equal to the counter bar height keeps map controls and camera
                // centring above the bar; if the map isn't ready yet, the map-ready callback
                // applies the same padding itself.
                if (mMap != null) {
                    mMap.setPadding(0, 0, 0, counterLL.getHeight());
                }

                // The listener removes itself after the first layout, so later height changes are
                // not applied; removeOnGlobalLayoutListener exists only from API 16, so below that
                // the listener keeps firing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    counterLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Runs on the main thread once the map is ready; this is where mMap, the markers and the
        // counter labels get their values.
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                mMap.setPadding(0, 0, 0, counterLL.getHeight());

                mMap.getUiSettings().setAllGesturesEnabled(true);
                mMap.getUiSettings().setCompassEnabled(true);
                // The location button and the map toolbar both follow the ownLocation extra.
                mMap.getUiSettings().setMyLocationButtonEnabled(mOwnLocation);
                mMap.getUiSettings().setMapToolbarEnabled(mOwnLocation);
                mMap.getUiSettings().setZoomControlsEnabled(true);
                mMap.setTrafficEnabled(true);
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                //Get desired location for the InfoWindow
                for (Warning warning : mWarningsList) {
                    // The loop has no break, so with duplicate tokens the last match wins.
                    if (warning.getWarningToken() == mWarningID) {
                        mInitialLatitude = warning.getLatitude();
                        mInitialLongitude = warning.getLongitude();
                    }
                }

                //Animate Camera to initial Position
                final LatLng latLng = new LatLng(mInitialLatitude, mInitialLongitude);
                // The camera moves to the selected warning at INITIAL_ZOOM, or to 0,0 when no
                // token matched.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                        .zoom(INITIAL_ZOOM)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                //Custom InfoWindow contents
                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    // Because getInfoWindow returns null, the default window frame is kept and
                    // only its contents come from here: a bold centred title from the marker
                    // title, plus a shaded description row only when the snippet is non-null and
                    // non-empty.
                    @Override
                    public View getInfoContents(Marker marker) {
                        //Custom layout
                        final LinearLayout infoLL = new LinearLayout(MapActivity.this);
                        infoLL.setOrientation(LinearLayout.VERTICAL);

                        final TextView title = new TextView(MapActivity.this);
                        title.setTextColor(Color.BLACK);
                        title.setGravity(Gravity.CENTER);
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(10f);
                        title.setText(marker.getTitle());
                        infoLL.addView(title);

                        if (marker.getSnippet() != null && !marker.getSnippet().isEmpty()) {
                            final TextView description = new TextView(MapActivity.this);
                            description.setTextColor(Color.BLACK);
                            description.setTextSize(10f);
                            description.setBackgroundColor(ContextCompat.getColor(MapActivity.this, R.color.description));
                            description.setText(marker.getSnippet());
                            infoLL.addView(description);
                        }

                        return infoLL;
                    }

                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }
                });

                // Warnings without a map URL are skipped entirely: no marker, no tally, and they
                // are left out of the fit-all bounds.
                for (int i = 0; i < mWarningsList.size(); i++) {
                    final Warning warning = mWarningsList.get(i);

                    if (warning.getMap_url() != null && !warning.getMap_url().isEmpty()) {
                        int iconDrawable = -1;

                        //Warning type: 0 control, 1 radar, 2 helicopter, 3 thief, 4 incidence
                        switch (warning.getType()) {
                            case 0:
                                iconDrawable = R.mipmap.ic_control_location;
                                ++mControls;
                                break;
                            case 1:
                                iconDrawable = R.mipmap.ic_radar_location;
                                ++mRadars;
                                break;
                            case 2:
                                iconDrawable = R.mipmap.ic_pegasus_location;
                                ++mHelicopters;
                                break;
                            case 3:
                                iconDrawable = R.mipmap.ic_thief_location;
                                ++mThiefs;
                                break;
                            case 4:
                                iconDrawable = R.mipmap.ic_incidence_location;
                                ++mIncidences;
                                break;
                        }

                        // The address becomes the marker title that getInfoContents shows in bold.
                        // An unknown type (-1) keeps the default marker.
                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(warning.getLatitude(), warning.getLongitude()))
                                .draggable(false)
                                .icon(iconDrawable == -1 ? null : BitmapDescriptorFactory.fromResource(iconDrawable))
                                .title(warning.getAddress()));

                        if (warning.getDescription() != null && !warning.getDescription().isEmpty()) {
                            // unescapeJava turns Java escape sequences in the description into
                            // real characters, for example the two characters backslash and n
                            // become a newline, before the text is used as the snippet.
                            marker.setSnippet(StringEscapeUtils.unescapeJava(warning.getDescription()));
                        }

                        //Open the InfoWindow of the selected warning
                        if (warning.getWarningToken() == mWarningID) {
                            // Only one info window is open at a time, so if several markers match
                            // the token, the last one shown stays open.
                            marker.showInfoWindow();
                        }

                        mMarkersList.add(marker);
                    }
                }

                // Counts are appended to whatever text the labels already hold, so each label
                // shows its type text followed by a space and its total.
                control_counterTV.setText(control_counterTV.getText() + " " + mControls);
                radar_counterTV.setText(radar_counterTV.getText() + " " + mRadars);
                helicopter_counterTV.setText(helicopter_counterTV.getText() + " " + mHelicopters);
                thief_counterTV.setText(thief_counterTV.getText() + " " + mThiefs);
                incidence_counterTV.setText(incidence_counterTV.getText() + " " + mIncidences);

                //Permission location to activate LocateMeBtn
                if (ActivityCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        MapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without either location permission the callback stops here, leaving the
                    // my-location layer off; setMyLocationEnabled throws a SecurityException when
                    // neither permission is granted.
                    return;
                }

                mMap.setMyLocationEnabled(mOwnLocation);
            }
        });
    }

    /**
     * The inflated menu provides the map-type items handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_map_menu, menu);
        return true;
    }

    /**
     * Home behaves like Back; each map-type item swaps the tile style and reports the event
     * handled, and any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up goes back; the other items change the map type.
        int id = item.getItemId();
        // A map type picked before the map is ready is ignored.
        if (mMap == null && id != android.R.id.home) return true;

        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.mapType_normal:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                return true;
            case R.id.mapType_satelite:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                return true;
            case R.id.mapType_earth:
                // The earth item maps to terrain tiles.
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                return true;
            case R.id.mapType_hybrid:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // App is told when this screen becomes visible and when it stops being so; the resumed
        // call follows super.onResume and the paused call precedes super.onPause, so the pair
        // brackets the visible period.
        App.activityResumed();
    }

    @Override
    protected void onPause() {
        App.activityPaused();
        super.onPause();
    }
}
