/*
 * Drives the app's web API work end to end against a WebApiServer started before each test,
 * stopped after it, and reached through the http proxy properties. Cements are seeded with
 * TestSupport.tag, which posts to save_data.php. Searches set the radius spinner, press search,
 * wait for the progress dialog to close, and read the list through its adapter's row views. Map
 * checks project a point to pixels and compare it with the map's centre.
 */
package com.alvoFen;

import static com.alvoFen.TestSupport.shows;
import static com.alvoFen.TestSupport.start;
import static com.alvoFen.TestSupport.tag;
import static com.alvoFen.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

import webapi.WebApiServer;

/** The jobs that talk to the web API, with its stand-in behind the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class WebApiJobsTest
{
	// WetCement's own fallback position when no GPS fix is known.
	private static final double LAT = 40.714353;
	private static final double LNG = -74.005973;

	private WebApiServer api;

	@Before
	public void startApi() throws Exception
	{
		api = TestSupport.startApi();
	}

	@After
	public void stopApi()
	{
		api.stop();
	}

	private static ListAdapter searchFrom(WetCement app, int radiusPosition) throws Exception
	{
		((Spinner) app.findViewById(R.id.radiusSpinner)).setSelection(radiusPosition);
		app.findViewById(R.id.search_btn).performClick();
		ListView list = app.findViewById(R.id.sresult_list);
		// Needs the search to have shown a progress dialog; the looper runs until that dialog is
		// hidden or 10 s pass.
		waitUntil(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
		assertTrue(shows(app, R.id.find_result_screen));
		return list.getAdapter();
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String notes(ListAdapter rows)
	{
		String notes = "";
		for (int i = 0; i < rows.getCount(); i++)
		{
			// Notes appear in quotes, so joining them in row order spells out the sort order, e.g.
			// "near" then "far".
			notes += text(rows.getView(i, null, null), R.id.note);
		}
		return notes;
	}

	private static void assertCentredOn(MapView map, GeoPoint point)
	{
		// Uses integer halves of the map's size, so a centred point projects exactly there.
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), map.getProjection().toPixels(point, null));
	}

	@Test
	public void taggingPostsTheMapPositionAndNotes() throws Exception
	{
		WetCement app = start();
		app.findViewById(R.id.post_btn).performClick();
		assertTrue(shows(app, R.id.verify_screen));
		((TextView) app.findViewById(R.id.option_verify)).setText("fresh steps");
		app.findViewById(R.id.post_verifed_btn).performClick();
		// The click returns before the post; the tag screen comes back once it is sent.
		assertTrue(shows(app, R.id.verify_screen));
		waitUntil(() -> shows(app, R.id.tag_screen));
		assertTrue(shows(app, R.id.tag_screen));

		// Reads back through get_locations.php directly, with DRY_TIME, the fallback position, an
		// empty radius and order 0; with no GPS fix, the tag carries that fallback position.
		JSONArray data = new JSONObject(WetCement.sendPostRequest(WetCement.HOST + "get_locations.php",
				new ArrayList<Param>(Arrays.asList(new Param("time", WetCement.DRY_TIME), new Param("lat", "" + LAT),
						new Param("long", "" + LNG), new Param("radius", ""), new Param("order", "0")))))
				.getJSONArray("data");
		assertEquals(1, data.length());
		assertEquals("fresh steps", data.getJSONObject(0).getString("notes"));
		assertEquals(LAT, data.getJSONObject(0).getDouble("lat"), 1e-6);
		assertEquals(LNG, data.getJSONObject(0).getDouble("long"), 1e-6);
	}

	@Test
	public void findListsCementsInTheRadiusInTheChosenOrder() throws Exception
	{
		// 0.005 degrees of latitude is about 0.35 miles, as the row below shows, and 0.2 degrees
		// is about 13.8 miles.
		tag(LAT + 0.005, LNG, "near");
		tag(LAT + 0.2, LNG, "far");
		WetCement app = start();

		// Radius position 0 keeps only the near cement.
		ListAdapter rows = searchFrom(app, 0);
		assertEquals(1, rows.getCount());
		View row = rows.getView(0, null, null);
		assertEquals("0.", text(row, R.id.index));
		assertTrue(text(row, R.id.dries).matches("\\d\\d:\\d\\d"));
		assertEquals("0.35 miles away.", text(row, R.id.located));
		assertEquals("\"near\"", text(row, R.id.note));

		((Spinner) app.findViewById(R.id.sortSpinner)).setSelection(1);
		// Sort position 1 with radius position 3 returns both cements, near first.
		assertEquals("\"near\"\"far\"", notes(searchFrom(app, 3)));

		((Spinner) app.findViewById(R.id.sortSpinner)).setSelection(0);
		// Changing the sort spinner alone refreshes the list, with no search press, and sort 0
		// puts far first.
		waitUntil(() -> ((ListView) app.findViewById(R.id.sresult_list)).getAdapter().getCount() == 2);
		assertEquals("\"far\"\"near\"", notes(((ListView) app.findViewById(R.id.sresult_list)).getAdapter()));
	}

	@Test
	public void aSearchThatFindsNothingStillShowsTheEmptyList() throws Exception
	{
		WetCement app = start();
		// Radius position 4 finds nothing, yet the result screen still opens, with an empty
		// adapter.
		assertEquals(0, searchFrom(app, 4).getCount());
	}

	@Test
	public void aRowsMapButtonShowsTheCementAndDirections() throws Exception
	{
		tag(LAT + 0.005, LNG + 0.005, "corner");
		WetCement app = start();
		searchFrom(app, 0).getView(0, null, null).findViewById(R.id.view_on_map_btn).performClick();

		assertTrue(shows(app, R.id.find_map_screen));
		// Computed through float, so the expected point has the same rounding as the one the map
		// is centred on; a double computation could land a microdegree away.
		GeoPoint cement = new GeoPoint((int) ((float) (LAT + 0.005) * 1E6F), (int) ((float) (LNG + 0.005) * 1E6F));
		MapView map = app.findViewById(R.id.simpleGM_map);
		assertCentredOn(map, cement);
		assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof WetCement.CementLocationOverlay);

		app.findViewById(R.id.more_map_btn).performClick();
		Intent directions = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		String url = directions.getDataString();
		// The directions run from the fallback position to the cement, whose coordinates are its
		// microdegree values divided by 1E6.
		assertTrue(url, url.contains("saddr=" + LAT + "," + LNG));
		assertTrue(url, url.contains("&daddr=" + cement.getLatitudeE6() / 1E6 + "," + cement.getLongitudeE6() / 1E6));

		app.findViewById(R.id.back_to_result_btn).performClick();
		assertTrue(shows(app, R.id.find_result_screen));
		assertFalse(shows(app, R.id.find_map_screen));
	}

	@Test
	public void aNotificationOpensTheMapThenSearchesWithTheSavedRadius() throws Exception
	{
		tag(LAT + 0.005, LNG, "near");
		tag(LAT + 0.2, LNG, "far");
		// A saved notification radius of 20 miles covers both cements, including far at about 13.8
		// miles.
		RuntimeEnvironment.getApplication().getSharedPreferences("WETCEMENT_PREFS", 0).edit()
				.putInt("NOTIFICATION_RADIUS", WetCement.SETTINGS_20MILES).commit();
		GeoPoint cement = new GeoPoint((int) ((LAT + 0.2) * 1E6), (int) (LNG * 1E6));
		// The extras carry microdegree ints under the notifyService keys, as a notification's
		// intent would.
		Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), WetCement.class)
				.putExtra("com.alvoFen.notifyService.LAT", cement.getLatitudeE6())
				.putExtra("com.alvoFen.notifyService.LNG", cement.getLongitudeE6());
		WetCement app = Robolectric.buildActivity(WetCement.class, fromNotification).setup().get();

		// Opening with these extras goes straight to the map, centred on the cement.
		assertTrue(shows(app, R.id.find_map_screen));
		MapView map = app.findViewById(R.id.simpleGM_map);
		assertCentredOn(map, cement);
		assertTrue(map.getOverlays().get(map.getOverlays().size() - 1) instanceof WetCement.CementLocationOverlay);

		app.findViewById(R.id.back_to_result_btn).performClick();
		waitUntil(() -> shows(app, R.id.find_result_screen));
		// Going back searches with the saved radius rather than the spinner, so both rows appear,
		// far first under the default sort.
		assertEquals("\"far\"\"near\"", notes(((ListView) app.findViewById(R.id.sresult_list)).getAdapter()));
	}
}
