// Stand-in for maps-utils' Cluster (the stand-in ClusterManager forms no clusters).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();
}
