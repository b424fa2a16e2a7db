/*
 * Drives the Settings activity the way a user would and checks what the widget shows afterwards.
 * The `open`, `customise`, `pick` and `slide` helpers tap preferences and work their dialogs.
 * `back` presses Back, runs the services the app started and returns the widget's view. The first
 * test expects cyan, red 20sp, black 25sp and a Hijri date two days on. The second expects
 * "restore default" to bring back the default colours and sizes and remove the background image.
 */
package dev.islam.salatwidget;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Calendar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import dev.islam.salatwidget.utils.*;
import dev.islam.salatwidget.widget.WidgetProvider;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

/** Custom theme, Hijri offset, restore default. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	/**
	 * Each test gets a fresh Robolectric application, so preferences and the widget created here
	 * start empty.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	/**
	 * The host's widget id, passed to Settings when it is opened "from the host".
	 */
	private final int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_provider);

	@Test
	public void themeAndHijriOffsetShowOnWidget() throws Exception {
		// The default Hijri text is read before customising, so the later check can tell whether
		// the widget already shows tomorrow.
		String hijri0 = Host.text(back(open(true)), R.id.t_hijir);
		// Opened without the widget id. The widget still picks up the new theme once Back is
		// pressed and the services run.
		View w = back(customise(open(false)));
		text(w, R.id.t_fajr, Color.RED, 20);
		text(w, R.id.t_hijir, Color.BLACK, 25);
		// legacy graphics describe what was drawn
		assertTrue(shadowOf(((BitmapDrawable) bg(w)).getBitmap()).getDescription().contains("draw color " + Color.CYAN));
		// If the widget's Hijri differs from today's with no offset, it is showing tomorrow. The
		// expected date then starts one day later before the +2 offset is added.
		Calendar c = Calendar.getInstance();
		if (!hijri0.equals(hijri(c))) { // after isha the widget shows the next day
			c.add(DATE, 1);
		}
		c.add(DATE, 2);
		assertEquals(hijri(c), Host.text(w, R.id.t_hijir));
	}

	@Test
	public void restoreDefault() throws Exception {
		// Customising is done first, so the restore has something to undo.
		back(customise(open(true)));
		Host.tap(open(false), "restore_default_ui_preference");
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// `getInt` falls back to 0, so the assert fails if the key was removed rather than reset.
		assertEquals(Shareable.DEFAULT_BG_COLOR, PreferenceManager.getDefaultSharedPreferences(app).getInt("bg_color1_pref", 0));
		View w = widget();
		text(w, R.id.t_fajr, Shareable.DEFAULT_TXT1_COLOR, 13);
		text(w, R.id.t_hijir, Shareable.DEFAULT_TXT2_COLOR, 10);
		// A null drawable means no custom background is drawn.
		assertNull(bg(w));
	}

	private Settings open(boolean fromHost) {
		// on the device's meridian no time wraps midnight
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("lng_manually", 15f * Misc.getTimeZone()).commit();
		// The extra makes Settings act for this widget id. Without it, Settings is opened as a
		// plain activity.
		Intent i = fromHost ? new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id) : new Intent();
		return Robolectric.buildActivity(Settings.class, i).setup().get();
	}

	/** Cyan background, text 1 red 20sp, text 2 black 25sp, Hijri +2, custom on. */
	private static Settings customise(Settings s) {
		// Touch points are fractions of the picker's size: (0.5, 0) is the top centre, which the
		// first test expects to give cyan.
		pick(s, "bg_color1_pref", 0.5f, 0);
		pick(s, "txt1_color_pref", 0, 0);
		pick(s, "txt2_color_pref", 0, 1);
		// The first test expects progress 14 to show as 20sp and 19 as 25sp, and progress 5 on
		// `hijir_offset` to move the date by +2.
		slide(s, "txt1_size_pref", 14);
		slide(s, "txt2_size_pref", 19);
		slide(s, "hijir_offset", 5);
		Host.tap(s, "custom_theme_pref");
		return s;
	}

	private static void pick(Settings s, String key, float x, float y) {
		Host.tap(s, key);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		View v = d.findViewById(R.id.color_picker_view);
		// A single ACTION_DOWN at the scaled point selects the colour. Clicking the new colour
		// panel then confirms the choice.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * v.getWidth(), y * v.getHeight(), 0));
		d.findViewById(R.id.new_color_panel).performClick();
	}

	private static void slide(Settings s, String key, int p) {
		Host.tap(s, key);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) d.findViewById(R.id.seek_bar)).setProgress(p);
		ok(d);
	}

	private View back(Settings s) throws Exception {
		// Back finishes Settings, which is what triggers the widget update checked through
		// `widget()`.
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return widget();
	}

	private View widget() throws Exception {
		// Services started by the app only run when the host runs them, so the view would
		// otherwise be stale.
		Host.runStartedServices();
		return shadowOf(manager).getViewFor(id);
	}

	private String hijri(Calendar c) {
		// Calendar months are 0-based, hence +1. The last argument is the Hijri offset, here 0.
		return HijirHelper.getDate(app, c.get(DATE), c.get(MONTH) + 1, c.get(YEAR), 0);
	}

	private static void text(View w, int id, int color, float sp) {
		TextView t = w.findViewById(id);
		assertEquals(color, t.getCurrentTextColor());
		// A delta of 0 means the size must match exactly.
		assertEquals(sp, t.getTextSize(), 0);
	}

	private static Drawable bg(View w) {
		return ((ImageView) w.findViewById(R.id.cust_wg_bgcolor)).getDrawable();
	}

	private static void ok(AlertDialog d) {
		d.getButton(BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the button click posted before the caller checks
		// preferences or views.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
