/*
 * Drives the WetCement activity under Robolectric through the logo sequence, the first-run
 * notification prompt, the options menu, a one-shot location update, the settings screen and the
 * email button. The WETCEMENT_PREFS file is preset to skip the prompt and read back to check the
 * saved NOTIFICATION_RADIUS. Starting and stopping WetCementLocalService is checked through the
 * activity shadow's records of started and stopped services. Clicks that post work are followed by
 * idling the main looper before anything is checked.
 */
package com.alvoFen;

import static com.alvoFen.TestSupport.shows;
import static com.alvoFen.TestSupport.start;
import static com.alvoFen.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;

import com.alvoFen.notifyService.WetCementLocalService;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WetCementTest
{
	private static SharedPreferences prefs()
	{
		// Mode 0 is the private mode; this is the preferences file whose values the app is checked
		// against.
		return RuntimeEnvironment.getApplication().getSharedPreferences("WETCEMENT_PREFS", 0);
	}

	private static WetCement throughLogos() throws InterruptedException
	{
		WetCement app = start();
		assertTrue(shows(app, R.id.logo_screen));
		// The logos advance with time, so the looper and its clock run until the tag screen
		// replaces them.
		waitUntil(() -> shows(app, R.id.tag_screen));
		assertTrue(shows(app, R.id.tag_screen));
		assertFalse(shows(app, R.id.logo_screen));
		// The logo screen's background is left on logo_2 once the sequence ends.
		assertEquals(R.drawable.logo_2,
				shadowOf(app.findViewById(R.id.logo_screen).getBackground()).getCreatedFromResId());
		return app;
	}

	@Test
	public void firstRunYesSavesOneMileAndStartsTheService() throws Exception
	{
		WetCement app = throughLogos();
		// With nothing saved, startup shows the prompt; its positive button is pressed and the
		// looper idled so the click's work runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Yes saves one mile and starts the service.
		assertEquals(WetCement.SETTINGS_1MILE, prefs().getInt("NOTIFICATION_RADIUS", 0));
		assertEquals(WetCementLocalService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void firstRunNoSavesOffAndStopsTheService() throws Exception
	{
		WetCement app = throughLogos();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// No saves off and stops the service instead.
		assertEquals(WetCement.SETTINGS_OFF, prefs().getInt("NOTIFICATION_RADIUS", 0));
		assertEquals(WetCementLocalService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void savedSettingsAskNoMore() throws Exception
	{
		// Any saved radius, here off, means the first-run prompt is not shown.
		prefs().edit().putInt("NOTIFICATION_RADIUS", WetCement.SETTINGS_OFF).commit();
		WetCement app = start();
		waitUntil(() -> shows(app, R.id.tag_screen));

		assertTrue(shows(app, R.id.tag_screen));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt was either never built or is not showing.
		assertTrue(prompt == null || !prompt.isShowing());
	}

	@Test
	public void menuShowsEachScreenAndHelpGoesBack()
	{
		WetCement app = start();
		RoboMenu menu = new RoboMenu(app);
		// Inflates the real menu into a RoboMenu so each item can be selected by id.
		app.onCreateOptionsMenu(menu);
		int[][] itemToScreen = {
			{ R.id.find_menu_item, R.id.find_screen },
			{ R.id.gallery_menu_item, R.id.gallery_screen },
			{ R.id.settings_menu_item, R.id.settings_screen },
			{ R.id.add_menu_item, R.id.tag_screen },
			{ R.id.help_menu_item, R.id.help_screen },
		};
		// Each item returns true and shows its screen; help comes last so the exit button can be
		// checked from it.
		for (int[] pair : itemToScreen)
		{
			assertTrue(app.onOptionsItemSelected(menu.findItem(pair[0])));
			assertTrue(shows(app, pair[1]));
		}

		app.findViewById(R.id.exit_btn).performClick();
		// Exit leaves help for the tag screen.
		assertTrue(shows(app, R.id.tag_screen));
		assertFalse(shows(app, R.id.help_screen));
	}

	@Test
	public void updateLocationRecentresOnOneFix()
	{
		WetCement app = start();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		app.findViewById(R.id.update_loc_btn).performClick();
		// The button registers exactly one GPS listener.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.12);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		MapView map = app.findViewById(R.id.simpleGM_map);
		// 51.5 and -0.12 degrees are 51500000 and -120000 microdegrees, and the map must be
		// centred on that point.
		Point p = map.getProjection().toPixels(new GeoPoint(51500000, -120000), null);
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), p);
		// No listener remains after the first fix, so the update is one-shot.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void settingsAreSavedShownAgainAndSwitchTheService()
	{
		WetCement app = start();
		((Spinner) app.findViewById(R.id.radiusSettingsSpinner)).setSelection(2);
		((Spinner) app.findViewById(R.id.notificationSettingsSpinner)).setSelection(3);
		((Spinner) app.findViewById(R.id.gpsSettingsSpinner)).setSelection(4);
		app.findViewById(R.id.set_settings_btn).performClick();

		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		// Radius position 2 saves SETTINGS_5MILES, which also starts the service.
		assertEquals(WetCement.SETTINGS_5MILES, prefs().getInt("NOTIFICATION_RADIUS", 0));
		assertEquals(WetCementLocalService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		WetCement again = start();
		// A new activity restores each spinner's position from the saved settings.
		assertEquals(2, ((Spinner) again.findViewById(R.id.radiusSettingsSpinner)).getSelectedItemPosition());
		assertEquals(3, ((Spinner) again.findViewById(R.id.notificationSettingsSpinner)).getSelectedItemPosition());
		assertEquals(4, ((Spinner) again.findViewById(R.id.gpsSettingsSpinner)).getSelectedItemPosition());

		((Spinner) again.findViewById(R.id.radiusSettingsSpinner)).setSelection(0);
		again.findViewById(R.id.set_settings_btn).performClick();
		// Radius position 0 saves off and stops the service.
		assertEquals(WetCement.SETTINGS_OFF, prefs().getInt("NOTIFICATION_RADIUS", 0));
		assertEquals(WetCementLocalService.class.getName(),
				shadowOf(again).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void emailOpensASendChooser()
	{
		WetCement app = start();
		app.findViewById(R.id.email_btn).performClick();

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The send intent is addressed to exactly one fixed address.
		assertArrayEquals(new String[] { "info@service.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
