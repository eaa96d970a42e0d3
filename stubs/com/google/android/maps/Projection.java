/*
 * Stand-in for the device's Google Maps library (com.google.android.maps), which no registry serves.
 * Only the members the app calls: turns a point into screen pixels around the map's centre,
 * 256 pixels for the whole 360 degrees at zoom 0, doubling with each zoom level.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection
{
	private final MapView mapView;

	Projection(MapView mapView)
	{
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out)
	{
		MapController controller = mapView.getController();
		double pixelsPerE6 = 256.0 * Math.pow(2, controller.zoom) / 360e6;
		if (out == null)
		{
			out = new Point();
		}
		out.x = mapView.getWidth() / 2
				+ (int) Math.round((in.getLongitudeE6() - controller.center.getLongitudeE6()) * pixelsPerE6);
		out.y = mapView.getHeight() / 2
				- (int) Math.round((in.getLatitudeE6() - controller.center.getLatitudeE6()) * pixelsPerE6);
		return out;
	}
}
