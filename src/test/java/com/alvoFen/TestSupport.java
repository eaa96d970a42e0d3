package com.alvoFen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import webapi.WebApiServer;

/** What the tests share: the app started, the web API stand-in behind the proxy setting, and waiting on the UI. */
public class TestSupport
{
	public static WebApiServer startApi() throws Exception
	{
		WebApiServer api = new WebApiServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(api.getPort()));
		return api;
	}

	public static WetCement start()
	{
		return Robolectric.buildActivity(WetCement.class).setup().get();
	}

	/** Tags a cement on the stand-in, as the app's post does. */
	public static void tag(double lat, double lng, String notes)
	{
		WetCement.sendPostRequest(WetCement.HOST + "save_data.php", new ArrayList<Param>(Arrays.asList(
				new Param("lat", "" + lat), new Param("long", "" + lng), new Param("notes", notes))));
	}

	/** Runs the main looper, with its clock, until the condition holds or 10 s have passed. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static boolean shows(Activity activity, int screenId)
	{
		return activity.findViewById(screenId).getVisibility() == View.VISIBLE;
	}
}
