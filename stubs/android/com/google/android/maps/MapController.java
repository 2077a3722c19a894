/*
 * Stand-in for the Google Maps add-on library (not served by any registry): moves and zooms its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/** No animation here: the map jumps to the point. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
