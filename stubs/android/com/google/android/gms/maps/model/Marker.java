// Stand-in for Maps' Marker: a marker on a stand-in GoogleMap, holding the options it was added with.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private final MarkerOptions mOptions;
    private String mSnippet;

    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mOptions = options;
        mSnippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    /**
     * Opens this marker's info window, built through the map's InfoWindowAdapter.
     */
    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mMap.getInfoWindowMarker() == this;
    }

    /**
     * Stand-in accessor: the options the marker was added with (its icon and draggable flag).
     */
    public MarkerOptions getOptions() {
        return mOptions;
    }
}
