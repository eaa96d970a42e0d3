/*
 * Stand-in for the device's Google Maps library (com.google.android.maps), which no registry serves.
 * Only the members the app calls: holds the centre and zoom that the map's projection uses.
 */
package com.google.android.maps;

public class MapController
{
	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController(MapView mapView)
	{
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel)
	{
		zoom = Math.max(1, Math.min(zoomLevel, mapView.getMaxZoomLevel()));
		mapView.invalidate();
		return zoom;
	}

	public void animateTo(GeoPoint point)
	{
		center = point;
		mapView.invalidate();
	}
}
