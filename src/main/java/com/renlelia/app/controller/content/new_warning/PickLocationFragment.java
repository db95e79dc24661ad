package com.renlelia.app.controller.content.new_warning;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renlelia.app.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * The new-warning screen at index 1, opened from the form's map thumbnail: a map centred on the
 * form's place, where a tap gives the form its new place and returns to it.
 */
public class PickLocationFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private static final float LOCATION_ZOOM = 15;      // as the form's thumbnail
    private static final float COUNTRY_ZOOM = 5;        // no device location: the form's default place

    private int mPosition;
    private MapFragment mMapFragment;

    public PickLocationFragment() {
    }

    public static PickLocationFragment newInstance(int position) {
        PickLocationFragment fragment = new PickLocationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pick_location, container, false);
        this.setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map is a platform fragment, so it goes through the activity's platform manager into
        // this screen's container (already in the activity's views here). A new view replaces the
        // map left from the last visit.
        mMapFragment = MapFragment.newInstance();
        getActivity().getFragmentManager().beginTransaction().replace(R.id.pick_mapFL, mMapFragment).commit();

        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (!isAdded()) return;
                NewWarningActivity host = (NewWarningActivity) getActivity();

                CameraPosition cameraPosition = new CameraPosition.Builder().target(host.getFormLocation())
                        .zoom(host.isLocationAvailable() ? LOCATION_ZOOM : COUNTRY_ZOOM)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (isAdded()) {
                            ((NewWarningActivity) getActivity()).onLocationPicked(latLng);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NewWarningActivity) getActivity()).setPagination(mPosition, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
