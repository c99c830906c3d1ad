// Stand-in for AMap search SDK's com.amap.api.services.route.DrivePath.
package com.amap.api.services.route;

public class DrivePath {
    private float distance;

    DrivePath(float distance) {
        this.distance = distance;
    }

    /**
     * Length of the path in metres.
     */
    public float getDistance() {
        return distance;
    }
}
