/*
 * Runs the settings screen for a prayer-time widget. It loads preferences from XML and attaches
 * listeners that write ints and booleans to the default SharedPreferences through one shared
 * editor. Clicks on several entries open dialogs that are built in onCreateDialog by numeric id. A
 * "creation_status" value read in onCreate decides whether an install prompt appears or the screen
 * closes at once. saveConf, reached from the back key or a theme restore, schedules PrayerService
 * through WakefulIntentService, returns the widget id as the result, marks the widget as created
 * and finishes.
 */
package dev.islam.salatwidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import dev.islam.salatwidget.advanced.CalculationOffsetPickerDialog;
import dev.islam.salatwidget.location.CitiesList;
import dev.islam.salatwidget.location.CityPickerDialog;
import dev.islam.salatwidget.utils.Misc;
import dev.islam.salatwidget.utils.Shareable;
import dev.islam.salatwidget.wake.PrayerService;
import dev.islam.salatwidget.wake.WakefulIntentService;

import java.util.Map;

public class Settings extends PreferenceActivity {

	private CheckBoxPreference mPrefAthanNotification;

	private CheckBoxPreference mPrefDefaultNotification;

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; saveConf returns
	 * whichever value is held.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private Preference mAsrAdvPref;

	private Preference mFajrAdvPref;

	private Preference mIshaAdvPref;

	/**
	 * Created in onCreate, so every listener and dialog callback depends on onCreate having run
	 * first; each write below is committed at once rather than batched.
	 */
	private SharedPreferences.Editor mEditor;

	private SharedPreferences mSharedPrefs;

	/**
	 * Replaced in onCreate by the stored "creation_status", which falls back to WIDGET_NONE when
	 * the key was never written; saveConf moves it from NONE to DONE.
	 */
	private int mWidgetCreationStatus = Shareable.WIDGET_DONE; // default value : a valid widget

	private Preference.OnPreferenceChangeListener mPrefMethodListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			// The list stores its entries as strings, so the new value is parsed; for example "7"
			// enables all three advanced entries. Returning true lets the list keep the value.
			int method = Integer.parseInt((String) newValue);
			updateCustomCalcAttributes(method);

			return true;
		}
	};

	private Preference.OnPreferenceClickListener mPrefCityListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showDialog(MANUALLY_CITY_DIALOG_ID);
			return true;
		}
	};

	private Preference.OnPreferenceChangeListener mPrefCountryListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The chosen country code only travels to CitiesList as the "countryCode" extra;
			// returning false stops the list from storing it.
			startActivity(new Intent(Settings.this, CitiesList.class).putExtra("countryCode", (String) newValue));
			return false;
		}
	};

	private Preference.OnPreferenceClickListener mPrefPrayerAlertListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showDialog(PRAYER_ALERT_DIALOG_ID);
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mPrefCalculationOffsetListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showDialog(CALCULATION_OFFSET_ALERT_DIALOG_ID);
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mPrefAthanNotificationListener = new Preference.OnPreferenceClickListener() {
		// The two notification checkboxes behave as mutually exclusive: clicking one unchecks the
		// other, then "sound_alert" follows the clicked box, and an unchecked box gives
		// NO_NOTIFICATION.
		public boolean onPreferenceClick(Preference preference) {
			// remove default 'athan_default_notification' notification
			mPrefDefaultNotification.setChecked(false);
			if (((CheckBoxPreference) preference).isChecked()) {
				mEditor.putInt("sound_alert", Shareable.ATHAN_NOTIFICATION);
				mEditor.commit();
			} else {
				mEditor.putInt("sound_alert", Shareable.NO_NOTIFICATION);
				mEditor.commit();
			}
			return false;
		}
	};
	
	private Preference.OnPreferenceClickListener mPrefDefaultNotificationListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// remove athan (.wav) notification
			mPrefAthanNotification.setChecked(false);
			// Same rule as the athan listener, mirrored: a checked box gives DEFAULT_NOTIFICATION.
			if (((CheckBoxPreference) preference).isChecked()) {	
				mEditor.putInt("sound_alert", Shareable.DEFAULT_NOTIFICATION);
				mEditor.commit();
			} else {
				mEditor.putInt("sound_alert", Shareable.NO_NOTIFICATION);
				mEditor.commit();
			}
			return false;
		}
	};

	private Preference.OnPreferenceClickListener mPref24HListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// Besides the checkbox's own boolean, an int "time_format" is kept, holding
			// MILITARY_TIME_FORMAT or REGULAR_TIME_FORMAT.
			if (((CheckBoxPreference) preference).isChecked()) {
				mEditor.putInt("time_format", Shareable.MILITARY_TIME_FORMAT);
				mEditor.commit();
			} else {
				mEditor.putInt("time_format", Shareable.REGULAR_TIME_FORMAT);
				mEditor.commit();
			}
			return false;
		}
	};

	
	private Preference.OnPreferenceClickListener mPrefDSTListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// "time_dst" is stored as 1 for checked and 0 for unchecked, not as a boolean.
			if (((CheckBoxPreference) preference).isChecked()) {
				mEditor.putInt("time_dst", 1);
				mEditor.commit();
			} else {
				mEditor.putInt("time_dst", 0);
				mEditor.commit();
			}
			return false;
		}
	};

	private Preference.OnPreferenceClickListener mPrefSendFeedbackListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showDialog(SEND_FEEDBACK_DIALOG_ID);
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mPrefAboutListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showDialog(ABOUT_ALERT_DIALOG_ID);
			return true;
		}
	};

	private Preference.OnPreferenceClickListener mPrefDefaultUIListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			showDialog(RESTORE_DEFAULT_THEME_DIALOG_ID);
			return true;
		}
	};

	/**
	 * Called with the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is added, so this comes before
		// super.onCreate and addPreferencesFromResource.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Leaving by any path other than saveConf reports a cancel to the caller; saveConf
		// replaces this with RESULT_OK.
		setResult(RESULT_CANCELED);

		// init preferences
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mSharedPrefs.edit();

		mWidgetCreationStatus = mSharedPrefs.getInt(
				"creation_status", Shareable.WIDGET_NONE);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With extras, a missing id brings up the install dialog. A valid id on an already created
		// widget, when the SDK string parses above 5, shows a toast and finishes; finish() does
		// not return, so the rest of onCreate still runs.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				showDialog(WIDGET_INSTALLATION_DIALOG_ID);
			} else if ((Shareable.WIDGET_DONE == mWidgetCreationStatus)
					&& Integer.parseInt(Build.VERSION.SDK) > 5) {
					Toast
							.makeText(this, R.string.wg_installed_msg,
									Toast.LENGTH_LONG).show();
					finish();
			}
		} else {
			// Without extras, the install prompt appears only until a widget has been configured
			// once.
			if (Shareable.WIDGET_DONE != mWidgetCreationStatus) {
				showDialog(WIDGET_INSTALLATION_DIALOG_ID);
			}
		}
		// message used for information settings updating (from city settings)
		Shareable.settingsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateCurrentLocationGUI();
			}
		};

		// The listeners below can only be attached after this line, because findPreference
		// searches the hierarchy loaded here.
		addPreferencesFromResource(R.xml.settings);

		findPreference("prayer_calculation_method_list_pref")
				.setOnPreferenceChangeListener(mPrefMethodListener);

		findPreference("city_manually_preference")
				.setOnPreferenceClickListener(mPrefCityListener);

		findPreference("city_by_places_preference")
				.setOnPreferenceChangeListener(mPrefCountryListener);

		findPreference("prayer_alert_preference")
				.setOnPreferenceClickListener(mPrefPrayerAlertListener);

		findPreference("adv_offset_preference")
				.setOnPreferenceClickListener(mPrefCalculationOffsetListener);

		findPreference("adv_24h_time")
				.setOnPreferenceClickListener(mPref24HListener);

		findPreference("adv_dst")
				.setOnPreferenceClickListener(mPrefDSTListener);
		
		findPreference("send_feedback")
				.setOnPreferenceClickListener(mPrefSendFeedbackListener);

		findPreference("about_preference")
				.setOnPreferenceClickListener(mPrefAboutListener);
		
		findPreference("restore_default_ui_preference")
		.setOnPreferenceClickListener(mPrefDefaultUIListener);
		
		// "%" is the fallback passed to getString, so a match means the time zone was never
		// stored; the entry is then filled from Misc.getTimeZone().
		if ("%".equals(mSharedPrefs.getString("adv_timezone_preference",
				"%"))) {
			((EditTextPreference) findPreference("adv_timezone_preference"))
					.setText("" + Misc.getTimeZone());
		}

		// The fallback given to getInt is checked right away, so a match means "time_format" is
		// absent; the device's default format is then stored and the 24h checkbox is set to agree
		// with it.
		int frmt = mSharedPrefs.getInt("time_format", 1337);
		if (1337 == frmt) {
			frmt = Misc.getDefaultHourFormat(this);
			mEditor.putInt("time_format", frmt);
			mEditor.commit();
			
			if (Shareable.MILITARY_TIME_FORMAT == frmt) {
				((CheckBoxPreference) findPreference("adv_24h_time"))
						.setChecked(true);
			} else {
				((CheckBoxPreference) findPreference("adv_24h_time"))
						.setChecked(false);
			}
			mEditor.commit();
		}

		// Puts the stored city and coordinates on screen on first display; later updates come
		// through the handler.
		updateCurrentLocationGUI();

		// These three must be assigned before updateCustomCalcAttributes below dereferences them.
		mAsrAdvPref = findPreference("adv_method_asr_list_pref");
		mFajrAdvPref = findPreference("adv_fajr_angle_pref");
		mIshaAdvPref = findPreference("adv_isha_angle_pref");

		mPrefAthanNotification = (CheckBoxPreference) findPreference("athan_sound_notification");
		mPrefDefaultNotification = (CheckBoxPreference) findPreference("athan_default_notification");
		
		mPrefAthanNotification.setOnPreferenceClickListener(mPrefAthanNotificationListener);
		mPrefDefaultNotification.setOnPreferenceClickListener(mPrefDefaultNotificationListener);


		// With no stored method the default "4" is used, which enables only the Asr entry.
		int defaultCalcMethod = Integer.parseInt(mSharedPrefs.getString(
				"prayer_calculation_method_list_pref", "4"));
		updateCustomCalcAttributes(defaultCalcMethod);
	}

	// ids used for the dialogs
	private static final int MANUALLY_CITY_DIALOG_ID = 0;

	private static final int PRAYER_ALERT_DIALOG_ID = 1;

	private static final int CALCULATION_OFFSET_ALERT_DIALOG_ID = 2;

	private static final int ABOUT_ALERT_DIALOG_ID = 3;

	private static final int WIDGET_INSTALLATION_DIALOG_ID = 4;

	private static final int SEND_FEEDBACK_DIALOG_ID = 5;
	
	private static final int RESTORE_DEFAULT_THEME_DIALOG_ID = 6;


	/**
	 * Creates the dialog for the given id; once created it is reused.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// An id that matches no case leaves this null.
		Dialog dialog = null;

		switch (id) {
		case MANUALLY_CITY_DIALOG_ID:
			dialog = new CityPickerDialog(this);
			break;

		case PRAYER_ALERT_DIALOG_ID:
			// The five checked states are read from PARYERS_NOTIFICATION_PREF when the dialog is
			// built. Each tick is committed immediately, which is why the OK button needs no
			// listener.
			boolean[] defaultSessionsStatus = new boolean[5];
			for (int i = 0; i < 5; ++i) {
				defaultSessionsStatus[i] = mSharedPrefs
						.getBoolean(Shareable.PARYERS_NOTIFICATION_PREF[i],
								false);
			}

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_popup_reminder)
					.setTitle(R.string.title_prayer_notification_dlg)
					.setMultiChoiceItems(R.array.select_alert_dialog_items,
							defaultSessionsStatus,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {
									mEditor.putBoolean(
											Shareable.PARYERS_NOTIFICATION_PREF[whichButton],
											isChecked);
									mEditor.commit();
								}
							}).setPositiveButton(android.R.string.ok, null)
					.create();
			break;

		case CALCULATION_OFFSET_ALERT_DIALOG_ID:
			dialog = new CalculationOffsetPickerDialog(this);
			break;

		case ABOUT_ALERT_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.kaba).setTitle(
					R.string.dlg_about_header).setMessage(
					R.string.dlg_about_msg).setPositiveButton(
					android.R.string.ok, null).setCancelable(false).create();
			break;

		// This dialog cannot be cancelled, and OK finishes the activity, so the user cannot stay
		// on the settings screen from here.
		case WIDGET_INSTALLATION_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.ic_alert_dialog).setTitle(
					R.string.dlg_main_install_widget_header).setMessage(
					R.string.dlg_main_install_widget_msg).setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					}).setCancelable(false).create();
			break;

		case SEND_FEEDBACK_DIALOG_ID:
			// Yes sends device data plus every stored preference, No sends device data only, and
			// Cancel sends nothing.
			dialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.ic_alert_dialog).setTitle(
					R.string.dlg_feedback_header).
					setMessage(R.string.dlg_feedback_msg).setPositiveButton(
					android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							sendFeedBack(true);
						}
					}).setNeutralButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							sendFeedBack(false);
						}
					}).setNegativeButton(android.R.string.cancel,null).create();
			break;

		case RESTORE_DEFAULT_THEME_DIALOG_ID:
			dialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.ic_alert_dialog).setTitle(
					R.string.dlg_restore_default_ui_title).
					setMessage(R.string.restore_default_ui_summary).setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Turns the custom theme off and writes the default colours and sizes.
							// saveConf then reschedules the service and closes the screen, so the
							// widget picks up the defaults.
							mEditor.putBoolean("custom_theme_pref", false);
							mEditor.putInt("bg_color1_pref", Shareable.DEFAULT_BG_COLOR);
							mEditor.putInt("txt1_color_pref", Shareable.DEFAULT_TXT1_COLOR);
							mEditor.putInt("txt1_size_pref", Shareable.DEFAULT_TXT1_SIZE);
							mEditor.putInt("txt2_color_pref", Shareable.DEFAULT_TXT2_COLOR);
							mEditor.putInt("txt2_size_pref", Shareable.DEFAULT_TXT2_SIZE);	
							mEditor.commit();
							saveConf();
						}
					}).setNegativeButton(android.R.string.cancel,null).create();
			break;
			
		}
		return dialog;
	}

	/**
	 * The body is built from Build fields. When includeConf is true, each stored preference is
	 * appended as "key= value" in the map's iteration order. The text then goes out through an
	 * ACTION_SEND chooser.
	 */
	private void sendFeedBack(boolean includeConf) {
		String emailText = "\n\t\t [Telephone configuration]";
		emailText += "\nModel: " + android.os.Build.MODEL;
		emailText += "\nSalatWidget v1.5: ";
		emailText += "\nRelease: " + android.os.Build.VERSION.RELEASE;
		emailText += "\nSDK: " + android.os.Build.VERSION.SDK;
		emailText += "\nFingerprint: " + android.os.Build.FINGERPRINT;

		if (includeConf) {
			emailText += "\n\t\t [App configuration]";
			Map<String, ?> prefs = mSharedPrefs.getAll();
			for (Map.Entry<String, ?> entry : prefs.entrySet()) {
				emailText += "\n" + entry.getKey() + "= " + entry.getValue();
			}
		}

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@prayer-app.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "About Salat Widget.");
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
		startActivity(Intent.createChooser(emailIntent,
				getText(R.string.feedback_sendmail)));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press (repeat count 0) saves; saveConf finishes the activity itself.
		// Held repeats and all other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveConf();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Update the city name (GUI)
	 */
	private void updateCurrentLocationGUI() {
		// The infos_loc format receives latitude then longitude as floats, using the UNKNOWN
		// constants when no location is stored; the title shows "city_manually" or UNKNOWN_CITY.
		String strLoc = getResources().getString(R.string.infos_loc);
		strLoc = String.format(strLoc, mSharedPrefs.getFloat("lat_manually",
				Shareable.UNKNOWN_LATITUDE), mSharedPrefs.getFloat("lng_manually", Shareable.UNKNOWN_LONGITUDE));
		Preference pref = findPreference("location_infos");
		pref.setSummary(strLoc);
		pref.setTitle(mSharedPrefs.getString("city_manually", Shareable.UNKNOWN_CITY));
	}

	private void updateCustomCalcAttributes(int method) {
		// Methods 2 and 3 disable all three advanced entries, and 7 enables all of them. Any other
		// value, for example the default 4, enables only Asr.
		if (2 == method || 3 == method) {
			mAsrAdvPref.setEnabled(false);
			mFajrAdvPref.setEnabled(false);
			mIshaAdvPref.setEnabled(false);
		} else if (7 == method) {
			mAsrAdvPref.setEnabled(true);
			mFajrAdvPref.setEnabled(true);
			mIshaAdvPref.setEnabled(true);
		} else {
			mAsrAdvPref.setEnabled(true);
			mFajrAdvPref.setEnabled(false);
			mIshaAdvPref.setEnabled(false);
		}
	}

	/**
	 * Schedules the prayer work, returns the widget id and closes the settings.
	 */
	private void saveConf() {
		// The prayer work is queued before the result is set, so it runs even when mAppWidgetId is
		// still invalid.
		WakefulIntentService.sendWakefulWork(this, PrayerService.class);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// RESULT_OK is always sent here along with the held id, overriding the cancel set in
		// onCreate.
		setResult(RESULT_OK, resultValue);
		
		// Only WIDGET_NONE is promoted to WIDGET_DONE; any other status is left as stored.
		if (Shareable.WIDGET_NONE == mWidgetCreationStatus) {
			mEditor.putInt("creation_status", Shareable.WIDGET_DONE);
			mEditor.commit();
		}
		finish();
	}

}
