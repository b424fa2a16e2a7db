/*
 * Drives the app's alert path under Robolectric: boot and clock broadcasts start PrayerService
 * under a wake lock, and that service schedules the salat alarm; firing that alarm runs
 * NotificationService, which may post a notification and start AudioNotificationService for the
 * athan. Robolectric only records started services, so each test pulls the started intents and
 * runs the services by hand, in order. The helpers clear notifications, players and killed-process
 * records first, so each call is checked on its own.
 */
package dev.islam.salatwidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import dev.islam.salatwidget.notification.AudioNotificationService;
import dev.islam.salatwidget.receivers.OnNotificationReceiver;
import dev.islam.salatwidget.wake.NotificationService;
import dev.islam.salatwidget.wake.PrayerService;
import dev.islam.salatwidget.wake.WakefulIntentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

/** Boot rescheduling under a wake lock, the salat alarm, notifications and athan. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager nm = app.getSystemService(NotificationManager.class);
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// commit writes synchronously, so the values are in place before any broadcast reads them.
		prefs.edit().putFloat("lat_manually", 21.4225f).putFloat("lng_manually", 39.8262f)
				.putString("adv_timezone_preference", "3").commit();
		// The app's wake lock is a static that outlives Robolectric's per-test reset.
		Field lock = WakefulIntentService.class.getDeclaredField("lockStatic");
		lock.setAccessible(true);
		// With the static back to null, getLock builds a new lock, so
		// ShadowPowerManager.getLatestWakeLock returns this test's lock.
		lock.set(null, null);
		// Every media source reports a 60-second duration and no preparation delay, so a player
		// can be prepared and started at once.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Records each MediaPlayer as it is created, so athan() and the tests can find the one
		// that is playing.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextService(Class<?> cls) {
		// getNextStartedService removes the oldest recorded start, so consecutive calls walk the
		// starts in order; the assertion fails if another service came first.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private ScheduledAlarm salatAlarm() {
		return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
	}

	/** Fires the salat alarm; returns what NotificationService posted, or null. */
	private Notification alarm(int salat) {
		// Cleared so a notification left from an earlier call is not taken for one posted by this
		// alarm.
		nm.cancelAll();
		app.sendBroadcast(new Intent(app, OnNotificationReceiver.class).putExtra("salat", salat));
		idle();
		// The broadcast only records the service start; the IntentService is built and run here
		// with that exact intent.
		Robolectric.buildIntentService(NotificationService.class, nextService(NotificationService.class)).create()
				.handleIntent();
		// Returns the notification posted under the id R.string.alarm_service_started, or null
		// when none was posted.
		return shadowOf(nm).getNotification(R.string.alarm_service_started);
	}

	/** Starts the athan; returns the player left playing, or null (then the process was killed). */
	private MediaPlayer athan(int salat) {
		players.clear();
		// Cleared so wasKilled below reflects only this start of the service.
		ShadowProcess.clearKilledProcesses();
		Robolectric.buildService(AudioNotificationService.class,
				new Intent(app, AudioNotificationService.class).putExtra("cmd", 0).putExtra("salat", salat)).create()
				.startCommand(0, 1);
		for (MediaPlayer p : players) {
			if (shadowOf(p).getState() == State.STARTED) {
				return p;
			}
		}
		// No playing player is accepted only when the process was killed; otherwise the test fails
		// here.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		return null;
	}

	@Test
	public void bootReschedulesAfterSetup() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Before creation_status is set, a boot broadcast starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putInt("creation_status", 30).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The lock taken by sendWakefulWork stays held until the service's work returns.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Robolectric.buildIntentService(PrayerService.class, nextService(PrayerService.class)).create().handleIntent();
		// onHandleIntent releases the lock in its finally block, so it is free once handleIntent
		// returns.
		assertFalse(lock.isHeld());

		ScheduledAlarm alarm = salatAlarm();
		long now = System.currentTimeMillis();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm must wake the device and fall within the next 24 hours.
		assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() < now + 86400000L);
		Intent fire = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(OnNotificationReceiver.class.getName(), fire.getComponent().getClassName());
		int salat = fire.getIntExtra("salat", -1);
		// The alarm carries the index of one of five prayers, 0 to 4.
		assertTrue(salat >= 0 && salat <= 4);
	}

	@Test
	public void clockChangeReschedulesAfterSetup() {
		String[] actions = { Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED };
		for (String action : actions) {
			app.sendBroadcast(new Intent(action));
		}
		idle();
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putInt("creation_status", 30).commit();
		for (String action : actions) {
			app.sendBroadcast(new Intent(action));
			idle();
			// Each broadcast's service is run before the next broadcast, so nextService finds the
			// starts one at a time.
			Robolectric.buildIntentService(PrayerService.class, nextService(PrayerService.class)).create().handleIntent();
		}
		assertNotNull(salatAlarm());
	}

	@Test
	public void alarmNotification() {
		prefs.edit().putInt("sound_alert", 1).commit();
		// With no prayer switched on, the alarm posts nothing but a salat alarm is still
		// scheduled.
		assertNull(alarm(2));
		assertNotNull(salatAlarm());

		prefs.edit().putBoolean("asr_notification", true).commit();
		Notification n = alarm(2);
		assertEquals("Asr", shadowOf(n).getContentTitle().toString());
		assertEquals(app.getString(R.string.alarm_service_started), shadowOf(n).getContentText().toString());
		int all = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		// Only these three bits are checked; other default flags may also be set.
		assertEquals(all, n.defaults & all);
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		assertEquals(Settings.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// With sound_alert 1 no athan service is started.
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putInt("sound_alert", 2).commit();
		// With sound_alert 2 the test expects no notification for Asr and no started service.
		assertNull(alarm(2));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void athanAtFajrUntilTapped() throws Exception {
		prefs.edit().putBoolean("fajr_notification", true).putInt("sound_alert", 0).commit();
		Notification n = alarm(0);
		// When the athan plays, the text gets the stop hint appended.
		assertEquals(app.getString(R.string.alarm_service_started) + app.getString(R.string.sound_notification_stop),
				shadowOf(n).getContentText().toString());
		Intent start = nextService(AudioNotificationService.class);
		assertEquals(0, start.getIntExtra("cmd", -1));
		assertEquals(0, start.getIntExtra("salat", -1));

		ServiceController<AudioNotificationService> audio = Robolectric.buildService(AudioNotificationService.class,
				start).create().startCommand(0, 1);
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(R.raw.fajr, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying());

		// Tapping the notification starts AudioNotificationService again, this time with cmd 1.
		n.contentIntent.send();
		Intent stop = nextService(AudioNotificationService.class);
		assertEquals(1, stop.getIntExtra("cmd", -1));
		// Start id 2, since this is the service's second command.
		audio.withIntent(stop).startCommand(0, 2);
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(shadowOf(audio.get()).isStoppedBySelf());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void athanVoiceFollowsPreference() {
		// With no voice chosen the test expects the madina recording.
		assertEquals(R.raw.madina, shadowOf(athan(3)).getSourceResId());
		int[] voices = { R.raw.makkah, R.raw.madina, R.raw.alaqsa, R.raw.egypt };
		for (int i = 0; i < voices.length; i++) {
			// The list preference stores the index as a string; index i must select voices[i].
			prefs.edit().putString("athan_sound_notification_list", "" + i).commit();
			assertEquals(voices[i], shadowOf(athan(1)).getSourceResId());
		}
	}

	@Test
	public void athanSilentOrStoppedByCalls() {
		AudioManager am = app.getSystemService(AudioManager.class);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// In silent mode no player is left playing, and athan() then requires the process to have
		// been killed.
		assertNull(athan(2));

		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// An off-hook call blocks the athan in the same way.
		assertNull(athan(2));

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		MediaPlayer player = athan(2);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// A call ringing while the athan plays is expected to end the player and kill the process.
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
