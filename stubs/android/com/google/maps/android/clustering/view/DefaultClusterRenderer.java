// Stand-in for maps-utils 0.x DefaultClusterRenderer: draws each item as one marker in the
// manager's marker collection.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final ClusterManager<T> mClusterManager;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mClusterManager = clusterManager;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.position(item.getPosition());
        markerOptions.title(item.getTitle());
        markerOptions.snippet(item.getSnippet());
    }

    /**
     * Stand-in hook for ClusterManager: adds the item's marker, shaped by onBeforeClusterItemRendered.
     */
    public Marker addItemMarker(T item) {
        MarkerOptions options = new MarkerOptions();
        onBeforeClusterItemRendered(item, options);
        return mClusterManager.getMarkerCollection().addMarker(options);
    }
}
