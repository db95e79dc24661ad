/*
 * Cluster item with a fixed position, an optional title and snippet, and one of two icon sources.
 * FixedRadarsActivity builds these from POIs and warnings. The cluster manager reads position,
 * title and snippet, and PoiRenderer uses the icon file path when it is non-empty, otherwise the
 * resource id.
 */
package com.renlelia.app.controller.content.fixed_radars;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class PoiClusterMarker implements ClusterItem {
    /**
     * Final and set once in the constructor; only the title, snippet and icon fields can change.
     */
    private final LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private String mIconPath;
    /**
     * Stays 0 when never set.
     */
    private int iconResource;

    public PoiClusterMarker(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
        mTitle = null;
        mSnippet = null;
    }

    public PoiClusterMarker(double lat, double lng, String title, String snippet) {
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public void setIconPath(String iconPath) {
        mIconPath = iconPath;
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }
}
