// Stand-in for AMap search SDK's com.amap.api.services.route.BusRouteResult (type only).
package com.amap.api.services.route;

public class BusRouteResult {
}
