/*
 * Stand-in for the device's Google Maps library (com.google.android.maps), which no registry serves.
 * Only the members the app calls: a plain view, inflatable from a layout, that draws no tiles,
 * only its overlays at their projected places.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View
{
	private static final int MAX_ZOOM_LEVEL = 21;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private ZoomButtonsController zoomButtonsController;

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MapController getController()
	{
		return controller;
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}

	public int getMaxZoomLevel()
	{
		return MAX_ZOOM_LEVEL;
	}

	// No tiles and no touch handling here, so these leave the view as it is.
	public void setBuiltInZoomControls(boolean on)
	{
	}

	public void setSatellite(boolean on)
	{
	}

	public ZoomButtonsController getZoomButtonsController()
	{
		if (zoomButtonsController == null)
		{
			zoomButtonsController = new ZoomButtonsController(this);
		}
		return zoomButtonsController;
	}

	public Projection getProjection()
	{
		return new Projection(this);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
		{
			overlay.draw(canvas, this, false, getDrawingTime());
		}
	}
}
