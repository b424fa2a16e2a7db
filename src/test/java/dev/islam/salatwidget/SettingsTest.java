/*
 * Runs the Settings activity under Robolectric and works its dialogs as a user would: typing a
 * city and its coordinates, picking a country and then a city from a list, looking up an address
 * through Geocoder or taking the device's location, choosing prayer alerts and offsets, sending
 * feedback, restoring the theme, and launching with and without a widget id. Results are read back
 * from the default SharedPreferences and the location_infos preference, which place() checks
 * together. City loading and geocoding finish off the main thread, so await() polls and idles the
 * main looper until the expected state appears.
 */
package dev.islam.salatwidget;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import dev.islam.salatwidget.location.CitiesList;
import dev.islam.salatwidget.location.GpsLocation;
import dev.islam.salatwidget.utils.Shareable;
import dev.islam.salatwidget.wake.PrayerService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, its dialogs and the three ways to set the location. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** ShadowGeocoder leaves the app's blocking lookup to time out (15 s). */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Static so the shadow can read it; each test that uses this shadow sets it before the
		 * lookup runs.
		 */
		static Map<String, List<Address>> known;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// A name that is not in the map gives an empty list, which the app reports with
			// address_err.
			return known.getOrDefault(name, List.of());
		}
	}

	@Test
	public void cityByHand() {
		Settings s = settings();
		// city() returns the name the dialog showed before typing: "Unknown" on the first open,
		// then the city saved last.
		assertEquals("Unknown", city(s, "Cairo", "30.04", "31.24"));
		place(s, "Cairo", 30.04f, 31.24f);
		assertEquals("Cairo", city(s, "Oslo", "59.91", "-10.75"));
		place(s, "Oslo", 59.91f, -10.75f);
		// An empty name is expected to be saved as "Unknown".
		city(s, "", "60", "10");
		place(s, "Unknown", 60, 10);
		// "4l.9" holds a letter and does not parse; the name is still saved, with -1 for both
		// coordinates.
		city(s, "Rome", "4l.9", "12.5");
		place(s, "Rome", -1, -1);
	}

	@Test
	public void cityFromList() {
		Settings s = settings();
		// Country index 1 must open the list for code "eg", and its second city is Alexandria.
		pick(cities(s, 1, "eg").getListView(), 1);
		place(s, "Alexandria", 31.2001f, 29.9187f);
		CitiesList c = cities(s, 7, "us");
		pick(c.getListView(), 0);
		place(s, "New York", 40.7128f, -74.006f);
		// Picking a city closes the list.
		assertTrue(c.isFinishing());
		// An unknown country code makes the list close and show err_loading_cities.
		c = Robolectric.buildActivity(CitiesList.class, new Intent().putExtra("countryCode", "zz")).setup().get();
		await(c::isFinishing);
		assertTrue(ShadowToast.showedToast(c.getString(R.string.err_loading_cities)));
	}

	@Test
	@Config(shadows = Places.class)
	public void cityByAddressOrGps() {
		// Two results for one query; the second has no locality, so it is expected to be saved as
		// "Unknown".
		Places.known = Map.of("Paris", List.of(address("Paris", 48.85, 2.35), address(null, 1.5, -2.5)));
		Settings s = settings();
		Host.tap(s, "city_by_gps_preference");
		Intent gps = shadowOf(s).getNextStartedActivity();
		assertEquals(GpsLocation.class.getName(), gps.getComponent().getClassName());
		AlertDialog d = search(gps, "Paris");
		// The result label joins locality, admin area and country name.
		assertEquals("Paris, Ile-de-France, France", d.getListView().getAdapter().getItem(0));
		pick(d.getListView(), 0);
		place(s, "Paris", 48.85f, 2.35f);
		d = search(gps, "Paris");
		pick(d.getListView(), 1);
		place(s, "Unknown", 1.5f, -2.5f);
		d = search(gps, "Atlantis");
		assertEquals(s.getString(R.string.address_err), shadowOf(d).getMessage());
		// A fresh GpsLocation, since search() builds its own instance for each query.
		GpsLocation g = Robolectric.buildActivity(GpsLocation.class, gps).setup().get();
		g.findViewById(R.id.btnCurrentLocation).performClick();
		// With no last known location the button only shows location_err.
		assertTrue(ShadowToast.showedToast(s.getString(R.string.location_err)));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(21.42);
		fix.setLongitude(39.83);
		// Gives the shadow LocationManager a last known location for the second click to use.
		shadowOf((LocationManager) g.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(fix.getProvider(), fix);
		g.findViewById(R.id.btnCurrentLocation).performClick();
		idle();
		// A location from the device is saved under the name "GPS Based".
		place(s, "GPS Based", 21.42f, 39.83f);
		assertTrue(g.isFinishing());
	}

	@Test
	public void prayerAlerts() {
		prefs().edit().putBoolean("asr_notification", true).commit();
		ListView list = open(settings(), "prayer_alert_preference").getListView();
		assertEquals(list.getContext().getString(R.string.isha), list.getAdapter().getItem(4));
		// The stored asr_notification true shows item 2 as checked.
		assertTrue(list.isItemChecked(2));
		// Each pick toggles an item: 0 on, 2 off, 3 on and off again, 4 on, giving the expected
		// array below.
		for (int i : new int[] { 0, 2, 3, 3, 4 }) {
			pick(list, i);
		}
		boolean[] want = { true, false, false, false, true };
		for (int i = 0; i < 5; i++) {
			assertEquals(want[i], prefs().getBoolean(Shareable.PARYERS_NOTIFICATION_PREF[i], false));
		}
	}

	@Test
	public void offsets() {
		String[] keys = { "fajr_offset", "dohr_offset", "asr_offset", "maghreb_offset", "isha_offset" };
		int[] ids = { R.id.fajr_offset_picker, R.id.dohr_offset_picker, R.id.asr_offset_picker,
				R.id.maghreb_offset_picker, R.id.isha_offset_picker };
		for (String k : keys) {
			prefs().edit().putInt(k, 5).commit();
		}
		AlertDialog d = open(settings(), "adv_offset_preference");
		// Above the range, below it, not a number, and empty; the expected results are 200, -200,
		// 0 and 0.
		String[] typed = { "250", "-300", "abc", "" };
		for (int i = 0; i < 4; i++) {
			EditText t = d.findViewById(ids[i]).findViewById(R.id.offsetpicker_input);
			assertEquals("5", t.getText().toString());
			t.requestFocus();
			t.setText(typed[i]);
		}
		// The isha picker goes from 5 to 6 after two increments and a decrement.
		for (int b : new int[] { R.id.increment, R.id.increment, R.id.decrement }) {
			d.findViewById(ids[4]).findViewById(b).performClick();
		}
		press(d, BUTTON_POSITIVE);
		int[] want = { 200, -200, 0, 0, 6 };
		for (int i = 0; i < 5; i++) {
			assertEquals(keys[i], want[i], prefs().getInt(keys[i], 99));
		}
	}

	@Test
	public void feedbackAndAbout() {
		prefs().edit().putString("city_manually", "Cairo").commit();
		Settings s = settings();
		press(open(s, "send_feedback"), BUTTON_POSITIVE);
		// The positive button's mail lists the preferences as "key= value" lines.
		assertTrue(mail(s).contains("\ncity_manually= Cairo"));
		press(open(s, "send_feedback"), BUTTON_NEUTRAL);
		String text = mail(s);
		// The neutral button's mail holds device details such as the model but no preferences.
		assertTrue(text.contains("Model: ") && !text.contains("city_manually"));
		AlertDialog about = open(s, "about_preference");
		assertEquals(s.getString(R.string.dlg_about_header), shadowOf(about).getTitle());
	}

	@Test
	public void restoreDefaultTheme() {
		SharedPreferences p = prefs();
		p.edit().putBoolean("custom_theme_pref", true).putInt("txt1_size_pref", 20).putInt("bg_color1_pref", 1).commit();
		Settings s = settings();
		press(open(s, "restore_default_ui_preference"), BUTTON_NEGATIVE);
		// The negative button keeps the custom theme and leaves the activity open.
		assertTrue(p.getBoolean("custom_theme_pref", false) && !s.isFinishing());
		press(open(s, "restore_default_ui_preference"), BUTTON_POSITIVE);
		assertFalse(p.getBoolean("custom_theme_pref", true));
		String[] keys = { "bg_color1_pref", "txt1_color_pref", "txt2_color_pref", "txt1_size_pref", "txt2_size_pref" };
		// Text sizes are expected to return to 13 and 10.
		int[] want = { Shareable.DEFAULT_BG_COLOR, Shareable.DEFAULT_TXT1_COLOR, Shareable.DEFAULT_TXT2_COLOR, 13, 10 };
		for (int i = 0; i < 5; i++) {
			assertEquals(keys[i], want[i], p.getInt(keys[i], 0));
		}
		assertTrue(s.isFinishing());
		assertEquals(Settings.RESULT_OK, shadowOf(s).getResultCode());
		// Restoring the theme starts PrayerService, so the widget is redrawn with it.
		assertEquals(PrayerService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void launcherAndInstalled() {
		// An intent without a widget id brings up the install-widget dialog, and its positive
		// button closes the activity.
		Settings s = settings(new Intent());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.dlg_main_install_widget_header), shadowOf(d).getTitle());
		press(d, BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
		// With a widget id, the activity stays open and shows no toast.
		assertFalse(settings().isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
		prefs().edit().putInt("creation_status", 30).commit();
		// Once creation_status is 30, opening with a widget id closes at once and shows
		// wg_installed_msg.
		assertTrue(settings().isFinishing());
		assertTrue(ShadowToast.showedToast(s.getString(R.string.wg_installed_msg)));
		int shown = ShadowDialog.getShownDialogs().size();
		assertFalse(settings(new Intent()).isFinishing());
		// After that, a launch without a widget id neither closes nor shows another dialog.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	private static Settings settings() {
		// Widget id 7 makes the activity open as it does for a widget; launcherAndInstalled
		// contrasts it with a plain intent.
		return settings(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
	}

	private static Settings settings(Intent i) {
		return Robolectric.buildActivity(Settings.class, i).setup().get();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static AlertDialog open(Settings s, String key) {
		Host.tap(s, key);
		// The latest dialog is the one the tap just opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types a place in CityPickerDialog, presses OK; returns the city it showed. */
	private static String city(Settings s, String name, String lat, String lng) {
		AlertDialog d = open(s, "city_manually_preference");
		EditText city = d.findViewById(R.id.city_edit);
		String shown = city.getText().toString();
		city.setText(name);
		((EditText) d.findViewById(R.id.latitude_edit)).setText(lat);
		((EditText) d.findViewById(R.id.longitude_edit)).setText(lng);
		press(d, BUTTON_POSITIVE);
		return shown;
	}

	/** Picks a country; starts the CitiesList asked for and lets it load. */
	private static CitiesList cities(Settings s, int country, String code) {
		pick(open(s, "city_by_places_preference").getListView(), country);
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(CitiesList.class.getName(), i.getComponent().getClassName());
		assertEquals(code, i.getStringExtra("countryCode"));
		CitiesList c = Robolectric.buildActivity(CitiesList.class, i).setup().get();
		// The adapter is set only once the cities have loaded in the background.
		await(() -> c.getListAdapter() != null);
		return c;
	}

	private static AlertDialog search(Intent gps, String text) {
		GpsLocation g = Robolectric.buildActivity(GpsLocation.class, gps).setup().get();
		((EditText) g.findViewById(R.id.txtCurrentLocation)).setText(text);
		g.findViewById(R.id.btnFromAddress).performClick();
		// The progress dialog is replaced by the result dialog when the lookup finishes.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Address address(String city, double lat, double lng) {
		Address a = new Address(Locale.US);
		if (city != null) {
			a.setLocality(city);
			a.setAdminArea("Ile-de-France");
			a.setCountryName("France");
		}
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	private static void place(Settings s, String city, float lat, float lng) {
		SharedPreferences p = prefs();
		assertEquals(city, p.getString("city_manually", null));
		// A delta of 0: the stored floats must equal the expected ones exactly.
		assertEquals(lat, p.getFloat("lat_manually", 0), 0);
		assertEquals(lng, p.getFloat("lng_manually", 0), 0);
		var info = s.findPreference("location_infos");
		assertEquals(city, info.getTitle());
		// Four decimals in Locale.US, so 30.04 shows as 30.0400 whatever the device locale.
		assertEquals(String.format(Locale.US, "Latitude %.4f, longitude %.4f", lat, lng), info.getSummary());
	}

	private static String mail(Settings s) {
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	private static void pick(ListView list, int i) {
		// The id passed equals the position.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work post to the main thread (at most 5 s). */
	private static void await(BooleanSupplier done) {
		// At most 500 rounds of 10 ms, i.e. 5 s, idling the main looper after each wait so posted
		// results run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			LockSupport.parkNanos(10_000_000);
			idle();
		}
		// Fails the test if the state never appeared within the time.
		assertTrue(done.getAsBoolean());
	}
}
