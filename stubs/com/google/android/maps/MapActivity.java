/*
 * Stand-in for the device's Google Maps library (com.google.android.maps), which no registry serves.
 * Only the members the app calls: an Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity
{
	protected abstract boolean isRouteDisplayed();
}
