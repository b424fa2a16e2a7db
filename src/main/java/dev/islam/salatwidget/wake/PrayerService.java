/*
 * Recomputes the prayer times on each wake-up by calling Times.update, and ignores the intent's
 * extras.
 */
package dev.islam.salatwidget.wake;

import android.content.Context;
import android.content.Intent;

import dev.islam.salatwidget.Times;

public class PrayerService extends WakefulIntentService {

    public PrayerService() {
        super("AppService");
    }

    @Override
	protected void doWakefulWork(Context ctx, Intent intent) {
        Times.update(ctx);
    }
}
