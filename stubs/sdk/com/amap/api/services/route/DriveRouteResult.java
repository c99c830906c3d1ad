// Stand-in for AMap search SDK's com.amap.api.services.route.DriveRouteResult.
package com.amap.api.services.route;

import java.util.List;

/**
 * Lacks the SDK's start, target and taxi-cost getters.
 */
public class DriveRouteResult {
    private List<DrivePath> paths;

    DriveRouteResult(List<DrivePath> paths) {
        this.paths = paths;
    }

    public List<DrivePath> getPaths() {
        return paths;
    }
}
