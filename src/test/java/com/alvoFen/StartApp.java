/*
 * Resolves the launcher intent from the package manager and starts that activity under
 * Robolectric. For 60 rounds it prints the visible screens, sleeping 100 ms of real time and
 * idling the main looper between rounds, about six seconds in all. After a final print it shows
 * the latest alert dialog's message, if there is one; nothing is asserted.
 */
package com.alvoFen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import webapi.WebApiServer;

/**
 * Starts the app as its host does, with the web API stand-in: the launcher activity from the
 * manifest, the logo sequence, then prints which screen shows. Not part of the test run:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		WebApiServer api = TestSupport.startApi();

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class named by the launch component is loaded by reflection, and asSubclass fails at
		// once if it is not an Activity.
		Activity app = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		for (int i = 0; i < 60; i++)
		{
			System.out.println("Screen: " + visibleScreen(app));
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Screen: " + visibleScreen(app));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		if (prompt != null)
		{
			System.out.println("Prompt: " + ((TextView) prompt.findViewById(android.R.id.message)).getText());
		}
		api.stop();
	}

	private static String visibleScreen(Activity app)
	{
		ViewGroup main = app.findViewById(R.id.main_layout);
		String shown = "";
		// Counting starts at 1, skipping main_layout's first child; visible screens are joined by
		// spaces, and none gives an empty string.
		for (int i = 1; i < main.getChildCount(); i++)
		{
			View screen = main.getChildAt(i);
			if (screen.getVisibility() == View.VISIBLE)
			{
				shown += app.getResources().getResourceEntryName(screen.getId()) + " ";
			}
		}
		return shown.trim();
	}
}
