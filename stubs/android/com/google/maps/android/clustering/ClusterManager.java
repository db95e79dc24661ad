// Stand-in for maps-utils 0.x ClusterManager: adds each item as its own marker (no clustering),
// drawn through the renderer's onBeforeClusterItemRendered, and hands marker clicks to the
// OnClusterItemClickListener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final MarkerManager mMarkerManager;
    private final MarkerManager.Collection mMarkers;
    private final Map<Marker, T> mItemByMarker = new HashMap<>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;
    private OnClusterClickListener<T> mOnClusterClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mMarkerManager = new MarkerManager(map);
        mMarkers = mMarkerManager.newCollection();
        mMarkers.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                T item = mItemByMarker.get(marker);
                return item != null && mOnClusterItemClickListener != null
                        && mOnClusterItemClickListener.onClusterItemClick(item);
            }
        });
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /**
     * Only swaps the field, so set it before addItems; the library also clears and re-renders
     * existing markers.
     */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer = renderer;
    }

    public MarkerManager getMarkerManager() {
        return mMarkerManager;
    }

    public MarkerManager.Collection getMarkerCollection() {
        return mMarkers;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    /**
     * Never called, as no clusters form.
     */
    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    /**
     * Draws each marker at once; the library only queues items until cluster() runs.
     */
    public void addItems(Collection<T> items) {
        for (T item : items) {
            mItemByMarker.put(mRenderer.addItemMarker(item), item);
        }
    }

    /**
     * Nothing to recluster: every item already has its own marker.
     */
    @Override
    public void onCameraIdle() {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return mMarkerManager.onMarkerClick(marker);
    }

    /**
     * Empty; the library forwards info window clicks to its listeners.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
