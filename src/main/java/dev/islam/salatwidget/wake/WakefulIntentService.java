package dev.islam.salatwidget.wake;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * IntentService that keeps the device awake from sendWakefulWork() until doWakefulWork() has
 * returned, so the work is not cut short by the device falling asleep.
 */
public abstract class WakefulIntentService extends IntentService {
	private static final String LOCK_NAME = "dev.islam.salatwidget:WakefulIntentService";
	private static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Context ctx, Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		// One lock, counted, for every pending piece of work.
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			// Every acquire in sendWakefulWork is matched by one release in onHandleIntent, so the
			// lock is held while any work is pending.
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public static void sendWakefulWork(Context ctx, Intent intent) {
		// Acquired before the service is started, so sleep cannot fall in between. The application
		// context is used because the lock is static.
		getLock(ctx.getApplicationContext()).acquire();
		ctx.startService(intent);
	}

	public static void sendWakefulWork(Context ctx, Class<?> clsService) {
		sendWakefulWork(ctx, new Intent(ctx, clsService));
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(this, intent);
		} finally {
			// Released in finally, so a throwing doWakefulWork does not leave the lock held.
			getLock(getApplicationContext()).release();
		}
	}
}
