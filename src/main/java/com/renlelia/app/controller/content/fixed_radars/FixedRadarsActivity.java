/*
 * Shows active POIs and map-enabled warnings as clustered markers, with a counter of how many rows
 * were loaded. onCreate sets up the toolbar and adds a map fragment. When the map arrives
 * asynchronously, the callback configures it and attaches a ClusterManager drawn by PoiRenderer.
 * It then loads markers from Poi and Warning and places the camera, either from the camera saved
 * across a configuration change or from the last known device location, falling back to
 * DEFAULT_COORDINATES. The saved camera passes through onSaveInstanceState and
 * onRestoreInstanceState into currentCameraPosition, which the map callback reads. PoiRenderer
 * reuses one BitmapDescriptor per icon file path or resource id.
 */
package com.renlelia.app.controller.content.fixed_radars;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renlelia.app.R;
import com.renlelia.app.controller.app.App;
import com.renlelia.app.controller.app.AppManager;
import com.renlelia.app.model.localDB.Poi;
import com.renlelia.app.model.localDB.Warning;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringEscapeUtils;

public class FixedRadarsActivity extends AppCompatActivity {
    static {
        // Runs once, when the class is loaded and before any instance exists, so AppCompat can
        // load vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static final String TAG = FixedRadarsActivity.class.getSimpleName();
    /**
     * Fallback camera target; moveAndZoomCamera compares against it by equality to choose the
     * wider zoom.
     */
    private static final LatLng DEFAULT_COORDINATES = new LatLng(40.4165000, -3.7025600);
    private static final String CURRENT_CAMERA_POSITION = "camera_position";
    private final float INITIAL_ZOOM = 12f;
    private final float NO_LOCATION_ZOOM = 5f;
    @Inject
    public AppManager appManager;
    private Toolbar toolbar;
    private MapFragment mMapFragment;
    private GoogleMap mMap;
    /**
     * Read from the "ownLocation" intent extra. It gates the my-location button, the map toolbar,
     * the my-location layer, and whether getMyLocation tries the device location at all.
     */
    private boolean mOwnLocation;
    /**
     * Camera to restore after recreation. It is null on a fresh start, which makes the map
     * callback call getMyLocation instead.
     */
    private CameraPosition currentCameraPosition;
    private ClusterManager<PoiClusterMarker> mClusterManager;
    private LinearLayout counterLL;
    private TextView fixed_radars_counterTV;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keep the map's current camera so it can be restored after a configuration change
        if (mMap != null) {
            currentCameraPosition = mMap.getCameraPosition();
        }
        // If the map never became ready, the value restored earlier (or null) is saved again, so a
        // restored camera survives repeated recreation.
        savedInstanceState.putParcelable(CURRENT_CAMERA_POSITION, currentCameraPosition);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The map callback reads this field to choose between restoring the camera and looking up
        // the device location.
        currentCameraPosition = savedInstanceState.getParcelable(CURRENT_CAMERA_POSITION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getApplication()).inject(this);
        setContentView(R.layout.activity_fixed_radars);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle(getResources().getString(R.string.title_fixed_radars));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Defaults to false when the extra is absent, which disables every location feature.
        mOwnLocation = getIntent().getBooleanExtra("ownLocation", false);
        mMapFragment = MapFragment.newInstance();
        counterLL = (LinearLayout) findViewById(R.id.fixed_radars_counterLL);
        fixed_radars_counterTV = (TextView) findViewById(R.id.fixed_radars_counterTV);
        // The counter's height is only known after layout. This pads the map bottom so its
        // controls and centre stay above the counter, then removes itself so it runs once; below
        // API 16 it is not removed and runs on every layout.
        counterLL.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mMap != null) {
                    mMap.setPadding(0, 0, 0, counterLL.getHeight());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    counterLL.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // Add the mapFragment to the container
        android.app.FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Fills the R.id.map container, replacing the fragment a recreated activity restores.
        // getMapAsync can be called right after commit because the map is delivered later
        // through the callback.
        ft.replace(R.id.map, mMapFragment);
        ft.commit();
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // When we have the map:
                mMap = googleMap;
                // Padding is applied again here because the layout listener may have run while
                // mMap was still null.
                mMap.setPadding(0, 0, 0, counterLL.getHeight());
                // Configure some basic settings
                mMap.getUiSettings().setAllGesturesEnabled(true);
                mMap.getUiSettings().setCompassEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(mOwnLocation);
                mMap.getUiSettings().setMapToolbarEnabled(mOwnLocation);
                mMap.getUiSettings().setZoomControlsEnabled(true);
                mMap.setTrafficEnabled(true);
                mMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
                // Initialize the manager with the context and the map.
                // (Activity extends context, so we can pass 'this' in the constructor.)
                mClusterManager = new ClusterManager<>(FixedRadarsActivity.this, mMap);
                mClusterManager.setRenderer(new PoiRenderer());
                // Point the map's listeners at the listeners implemented by the cluster manager
                mMap.setOnMarkerClickListener(mClusterManager);
                mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
                mMap.setOnInfoWindowClickListener(mClusterManager);

                mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PoiClusterMarker>() {
                    @Override
                    public boolean onClusterItemClick(PoiClusterMarker item) {
                        // Returning false keeps the default behaviour, which opens the item's info
                        // window.
                        return false;
                    }
                });

                mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PoiClusterMarker>() {
                    @Override
                    public boolean onClusterClick(Cluster<PoiClusterMarker> cluster) {
                        // Centres on the tapped cluster and zooms in one level, e.g. from 12 to
                        // 13; returning true suppresses the default handling.
                        CameraPosition cp = new CameraPosition.Builder().target(cluster.getPosition()).zoom(mMap.getCameraPosition().zoom + 1).build();
                        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cp);
                        mMap.animateCamera(cu);
                        return true;
                    }
                });
                // Add cameraIdleListener to the cluster manager so that when the camera settles on a location
                // the manager will cluster.
                mMap.setOnCameraIdleListener(mClusterManager);
                // Add cluster items (markers) to the cluster manager.
                int total = addPoisClusterMarkers();
                total += addWarningClusterMarkers();
                // Set text label for the counter
                String btn_cover_text = getString(R.string.text_fixed_radars_counter) + " " + total;
                fixed_radars_counterTV.setText(btn_cover_text);

                // Add a custom InfoWindowAdapter by setting it to the MarkerManager.Collection object from
                // ClusterManager rather than from GoogleMap.setInfoWindowAdapter
                mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        LinearLayout mainLL = new LinearLayout(FixedRadarsActivity.this);
                        mainLL.setOrientation(LinearLayout.VERTICAL);

                        TextView tvTitle = new TextView(FixedRadarsActivity.this);
                        tvTitle.setTextColor(Color.BLACK);
                        tvTitle.setGravity(Gravity.CENTER);
                        tvTitle.setTypeface(null, Typeface.BOLD);
                        tvTitle.setTextSize(10);
                        tvTitle.setText(marker.getTitle());
                        mainLL.addView(tvTitle);

                        // Warnings without a description have a null snippet, so their window
                        // shows only the title.
                        if (marker.getSnippet() != null && !marker.getSnippet().isEmpty()) {
                            TextView tvSnippet = new TextView(FixedRadarsActivity.this);
                            tvSnippet.setTextColor(Color.BLACK);
                            tvSnippet.setTextSize(10);
                            tvSnippet.setBackgroundColor(ContextCompat.getColor(FixedRadarsActivity.this, R.color.description));
                            tvSnippet.setText(marker.getSnippet());
                            mainLL.addView(tvSnippet);
                        }
                        return mainLL;
                    }
                });
                // Runs after the markers are added, so the restored or located camera is applied
                // to a populated map.
                if (currentCameraPosition != null) {
                    // If we changes the display orientation, the position values wiil be restored.
                    CameraUpdate cu = CameraUpdateFactory.newCameraPosition(currentCameraPosition);
                    mMap.animateCamera(cu);
                } else {
                    // New activity just started. Try to use the user's own location.
                    getMyLocation();
                }
                // Permissions are only checked here, never requested. Without either one the
                // callback stops, leaving the my-location layer off, while the markers and camera
                // are already set.
                if (ActivityCompat.checkSelfPermission(FixedRadarsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(FixedRadarsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Passing mOwnLocation keeps the layer off when the activity was opened without
                // ownLocation.
                mMap.setMyLocationEnabled(mOwnLocation);
                mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Return false so that the map still moves to the current location
                        return false;
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_map_menu, menu);
        return true;
    }

    /**
     * The map-type items use mMap directly; one picked before the map callback has run is ignored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mMap == null && item.getItemId() != android.R.id.home) return true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.mapType_normal:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                return true;
            case R.id.mapType_satelite:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                return true;
            case R.id.mapType_earth:
                mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                return true;
            case R.id.mapType_hybrid:
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                return true;
            // The up arrow behaves as back.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with App.activityPaused in onPause.
        App.activityResumed();
    }

    @Override
    protected void onPause() {
        App.activityPaused();
        super.onPause();
    }

    /**
     * The POI type name becomes the marker title, and the lane becomes the snippet. " PK " plus
     * the pk is appended when the pk is present, e.g. lane "A-6" with pk "12" gives "A-6 PK 12".
     */
    private int addPoisClusterMarkers() {
        // Build a marker for every active POI.
        List<PoiClusterMarker> items = new ArrayList<>();
        List<Poi> all = Poi.getAllActivePois();
        for (Poi item : all) {
            String title = item.getLane();
            if (item.getPk() != null && !item.getPk().isEmpty()) {
                title += " PK " + item.getPk();
            }
            PoiClusterMarker pcm = new PoiClusterMarker(item.getLatitude(), item.getLongitude(), item.getPoiType().getName(), title);
            // substring(1) drops the first character of icon_url, e.g. "/radar.png" resolves to
            // <filesDir>/pois_icons/radar.png, which PoiRenderer decodes from disk.
            pcm.setIconPath(this.getFilesDir().getAbsolutePath() + File.separator + "pois_icons" + File.separator + item.getPoiType().getIcon_url().substring(1));
            items.add(pcm);
        }
        // addItems is only called when there is at least one marker.
        if (items.size() > 0) {
            mClusterManager.addItems(items);
        }
        return all.size();
    }

    /**
     * The address becomes the title. A non-empty description is unescaped so that Java-style
     * sequences stored in the text, such as \n, become real characters in the snippet.
     */
    private int addWarningClusterMarkers() {
        // Build a marker for every warning shown on the map.
        List<PoiClusterMarker> items = new ArrayList<>();
        List<Warning> all = Warning.getAllWarningsWithMap();
        for (Warning item : all) {
            String description = null;
            if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                description = StringEscapeUtils.unescapeJava(item.getDescription());
            }
            PoiClusterMarker pcm = new PoiClusterMarker(item.getLatitude(), item.getLongitude(), item.getAddress(), description);
            // Types 0 to 4 select a bundled mipmap icon and any other type stores -1. Since no
            // icon path is set, PoiRenderer renders these from the resource id (-1: the default marker).
            switch (item.getType()) {
                case 0:
                    pcm.setIconResource(R.mipmap.ic_control_location);
                    break;
                case 1:
                    pcm.setIconResource(R.mipmap.ic_radar_location);
                    break;
                case 2:
                    pcm.setIconResource(R.mipmap.ic_pegasus_location);
                    break;
                case 3:
                    pcm.setIconResource(R.mipmap.ic_thief_location);
                    break;
                case 4:
                    pcm.setIconResource(R.mipmap.ic_incidence_location);
                    break;
                default:
                    pcm.setIconResource(-1);
                    break;
            }
            items.add(pcm);
        }
        if (items.size() > 0) {
            mClusterManager.addItems(items);
        }
        return all.size();
    }

    /**
     * Get user's current position
     */
    private void getMyLocation() {
        // The device location is tried only when ownLocation is set and the shared API client is
        // connected. Every other path ends in location_failed, so the camera always moves
        // somewhere.
        if (mOwnLocation && App.getGoogleApiHelper().isConnected()) {
            GoogleApiClient mGoogleApiClient = App.getGoogleApiHelper().getGoogleApiClient();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.location_failed();
                return;
            }
            // Returns the last cached fix without requesting a new one, and can be null when none
            // is known.
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                this.moveAndZoomCamera(latLng);
            } else {
                this.location_failed();
            }
        } else {
            this.location_failed();
        }
    }

    /**
     * Show a location error on Toast
     * and show Default Position (Madrid) in Map.
     */
    private void location_failed() {
        // The toast tells the user why the map is not centred on them before the camera moves to
        // the fallback.
        Toast.makeText(this, getResources().getText(R.string.error_location_failed), Toast.LENGTH_SHORT).show();
        this.moveAndZoomCamera(DEFAULT_COORDINATES);
    }

    /**
     * Move and zoom camera to a especific location
     *
     * @param location LatLng position
     */
    private void moveAndZoomCamera(LatLng location) {
        // Does nothing before the map is ready.
        if (mMap != null) {
            float zoomLevel = INITIAL_ZOOM;
            // A device location gets zoom 12 and the fallback gets 5, a wider view. Because equals
            // compares exact coordinates, a real fix at exactly DEFAULT_COORDINATES would also get
            // 5.
            if (DEFAULT_COORDINATES.equals(location)) {
                zoomLevel = NO_LOCATION_ZOOM;
            }
            CameraPosition mapPosition = new CameraPosition.Builder().target(location).zoom(zoomLevel).build();
            // Update zoom
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(mapPosition);
            mMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Draws each item with its own icon instead of the default pin. The icons map caches
     * descriptors keyed by file path, or by the resource id as a string, so repeated icons are
     * decoded once.
     */
    private class PoiRenderer extends DefaultClusterRenderer<PoiClusterMarker> {
        private int iconSize;
        private Map<String, BitmapDescriptor> icons;

        PoiRenderer() {
            super(getApplicationContext(), mMap, mClusterManager);
            icons = new HashMap<>();
            // Maps screen density to a square pixel size of 48 times the density bucket, e.g.
            // density 2.625 falls in the 3.0 bucket and gives 144; above 4.0 it stays 192.
            float density = getResources().getDisplayMetrics().density;
            if (density <= 1.0) {
                iconSize = 48;
            } else if (density <= 1.5) {
                iconSize = 72;
            } else if (density <= 2.0f) {
                iconSize = 96;
            } else if (density <= 3.0f) {
                iconSize = 144;
            } else {
                iconSize = 192;
            }
        }

        @Override
        protected void onBeforeClusterItemRendered(PoiClusterMarker item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            if (item.getIconPath() != null && !item.getIconPath().isEmpty()) {
                if (icons != null && icons.containsKey(item.getIconPath())) {
                    markerOptions.icon(icons.get(item.getIconPath()));
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(item.getIconPath());
                    Bitmap resizedBitmap = bitmap;
                    // Decoded files are used at their own size when iconSize is 192 and are
                    // otherwise scaled to iconSize by iconSize, without filtering.
                    if (iconSize != 192) {
                        resizedBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
                    }
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(resizedBitmap);
                    if (icons == null) {
                        icons = new HashMap<>();
                    }
                    icons.put(item.getIconPath(), descriptor);
                    markerOptions.icon(descriptor);
                }
            } else if (item.getIconResource() != -1) {
                // Items without a file path use their resource id (-1, an unknown type, keeps the
                // default marker). Its string form is the cache key, sharing the same map as the
                // path keys.
                if (icons != null && icons.containsKey(String.valueOf(item.getIconResource()))) {
                    markerOptions.icon(icons.get(String.valueOf(item.getIconResource())));
                } else {
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(item.getIconResource());
                    if (icons == null) {
                        icons = new HashMap<>();
                    }
                    icons.put(String.valueOf(item.getIconResource()), descriptor);
                    markerOptions.icon(descriptor);
                }
            }
        }
    }
}
