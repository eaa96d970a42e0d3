/*
 * Robolectric tests of the notification service. setUp resets the receiver's static state, writes
 * the settings it reads, starts a fresh WebApiServer and creates the service, then captures the
 * repeating alarm the service scheduled. Each test drives time by firing that alarm's
 * PendingIntent through ticks(). It posts cements with tag() and reads the resulting notifications
 * back through the NotificationManager shadow. Each test relies on setUp running first, because
 * the server and the static fields would otherwise carry ids and counters over from the previous
 * test.
 */
package com.alvoFen.notifyService;

import static com.alvoFen.TestSupport.tag;
import static com.alvoFen.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alvoFen.TestSupport;
import com.alvoFen.WetCement;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import webapi.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest
{
	/**
	 * The device fix the tests report. Cements are tagged at small offsets from it, for example
	 * LAT + 0.01 degrees is about 0.69 miles north.
	 */
	private static final double LAT = 48.8566;
	private static final double LNG = 2.3522;

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("WETCEMENT_PREFS", 0);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private WebApiServer api;
	private ServiceController<WetCementLocalService> service;
	private ShadowAlarmManager.ScheduledAlarm alarm;

	@Before
	public void setUp() throws Exception
	{
		// The receiver keeps its tick counts and last fix in static fields for the life of the process.
		for (String counter : new String[] { "gpsTimeOut", "notifyTimeOut" })
		{
			ReflectionHelpers.setStaticField(RepeatingAlarmService.class, counter, 0);
		}
		ReflectionHelpers.setStaticField(RepeatingAlarmService.class, "waitingForLocation", false);
		ReflectionHelpers.setStaticField(RepeatingAlarmService.class, "lastLocation", null);
		// These settings are committed synchronously before the service is built, so its first
		// alarm handling already sees them.
		prefs.edit().putInt("NOTIFICATION_RADIUS", WetCement.SETTINGS_1MILE)
				.putInt("NOTIFICATION_REFRESH", 0).putInt("NOTIFICATION_GPS", 0).commit();
		api = TestSupport.startApi();
		service = Robolectric.buildService(WetCementLocalService.class).create();
		// This is read after create() because the service schedules the alarm there. Every later
		// tick reuses this one PendingIntent.
		alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	@After
	public void stopApi()
	{
		// A fresh server starts with an empty list and numbers cements from 1, which is what the
		// LAST_ID assertions depend on.
		api.stop();
	}

	private static Location fix(double lat, double lng)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		return fix;
	}

	private void ticks(int count) throws Exception
	{
		for (int i = 0; i < count; i++)
		{
			// The looper is idled after each send so that one tick's work finishes before the next
			// begins. The tick counters then advance exactly once per call.
			alarm.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String text(int id)
	{
		Notification n = shadowOf(notifications).getNotification(id);
		// This gives "" rather than throwing when the id has no notification yet, so waitUntil can
		// poll text(...).contains(...) safely.
		return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The intent that tapping the notification starts. */
	private Intent opened(int id)
	{
		return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntent();
	}

	@Test
	public void theServiceSetsA30SecondAlarmThatReachesTheReceiverAndStoppingCancelsIt() throws Exception
	{
		assertEquals(30000, alarm.interval);
		// Turning notifications off after creation means the next tick makes the service stop
		// itself.
		prefs.edit().putInt("NOTIFICATION_RADIUS", WetCement.SETTINGS_OFF).commit();

		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WetCementLocalService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		service.destroy();
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
	}

	@Test
	public void aSearchNotifiesOfUpToFiveCementsThatOpenTheMap() throws Exception
	{
		shadowOf(location).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LAT, LNG));
		// The far cement, about 34 miles away, gets id 1 and falls outside the radius. The six
		// near ones get ids 2 to 7, at 0.00 to 0.69 miles.
		tag(LAT + 0.5, LNG, "");
		for (int i = 0; i < 6; i++)
		{
			tag(LAT + 0.002 * i, LNG, "");
		}
		ticks(3);

		// This polls because the notifications can appear after ticks() returns. The server lists
		// newest ids first, so ids 7 down to 3 fill notifications 0 to 4, and id 2 is left out.
		waitUntil(() -> shadowOf(notifications).size() == 5);
		assertEquals(5, shadowOf(notifications).size());
		assertTrue(text(0).matches("There is a Wet Cement 0\\.69 miles away\\. It dries at \\d\\d:\\d\\d"));
		Intent open = opened(2);
		assertEquals(WetCement.class.getName(), open.getComponent().getClassName());
		// Notification 2 holds id 5, the cement at LAT + 0.006. The expected micro-degrees repeat
		// the float multiply and truncation.
		assertEquals((int) ((float) (LAT + 0.006) * 1E6F), open.getIntExtra("com.alvoFen.notifyService.LAT", 0));
		assertEquals((int) ((float) LNG * 1E6F), open.getIntExtra("com.alvoFen.notifyService.LNG", 0));
		// LAST_ID is the highest id seen, 7.
		assertEquals(7, prefs.getInt("LAST_ID", 0));

		// A later search puts a newer cement into notification 0: its tap opens that one.
		tag(LAT + 0.012, LNG, "");
		ticks(2);
		waitUntil(() -> text(0).contains("0.83 miles away"));
		assertEquals((int) ((float) (LAT + 0.012) * 1E6F), opened(0).getIntExtra("com.alvoFen.notifyService.LAT", 0));
	}

	@Test
	public void gpsAndSearchRunEveryOtherTickAndOnlyNewerCementsComeBack() throws Exception
	{
		// No GPS request is made after two ticks. The request appears on the third tick, and the
		// same cadence drives the search.
		ticks(2);
		assertTrue(shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		ticks(1);
		assertEquals(1, shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		ticks(2);
		// Still waiting for that fix: no second request.
		assertEquals(1, shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		// Delivering the fix ends the wait, so the next scheduled search uses this position.
		shadowOf(location).simulateLocation(fix(LAT, LNG));
		shadowOf(Looper.getMainLooper()).idle();
		// One fix a request: the receiver's listener is removed.
		assertTrue(shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		// LNG + 0.001 at this latitude is about 0.0455 miles, which is shown as 0.05.
		tag(LAT, LNG + 0.001, "");
		ticks(2);
		waitUntil(() -> text(0).contains("0.05 miles away"));
		assertTrue(text(0).contains("0.05 miles away"));
		assertEquals(1, prefs.getInt("LAST_ID", 0));

		tag(LAT, LNG + 0.002, "");
		ticks(2);
		waitUntil(() -> text(0).contains("0.09 miles away"));
		assertTrue(text(0).contains("0.09 miles away"));
		// Only id 2 is newer than LAST_ID 1, so it replaces notification 0 instead of adding a
		// second one.
		assertEquals(1, shadowOf(notifications).size());
		assertEquals(2, prefs.getInt("LAST_ID", 0));
	}
}
