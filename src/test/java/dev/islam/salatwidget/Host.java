package dev.islam.salatwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Does the Android host's part under Robolectric: taps a settings entry, runs the services that
 * the app started, reads what a widget view shows.
 */
final class Host {
	private Host() {
	}

	/**
	 * The widget host's update by provider, which Robolectric's own shadow leaves out; set for
	 * every test in robolectric.properties.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards an update by provider to every widget id of that provider.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** Taps the entry with this key in the settings list, as a user would. */
	static void tap(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Adapter items are the Preference objects themselves, so identity finds the entry.
			if (adapter.getItem(i) == activity.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
		// Lets the tap's dialog or activity start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each service that the app has started, until none is left. */
	static void runStartedServices() throws Exception {
		Intent intent;
		// A service may start others; this loops until none is queued.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			run(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
		}
	}

	private static <T extends Service> void run(Class<T> cls, Intent intent) {
		// An IntentService handles its intent on the test thread and is then destroyed; other
		// services only get onStartCommand and stay alive.
		if (IntentService.class.isAssignableFrom(cls)) {
			Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
		} else {
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static boolean bold(View view, int id) {
		CharSequence text = ((TextView) view.findViewById(id)).getText();
		// A plain String has no spans, so it counts as not bold; only the first StyleSpan is
		// checked.
		StyleSpan[] spans = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), StyleSpan.class) : new StyleSpan[0];
		return spans.length > 0 && spans[0].getStyle() == android.graphics.Typeface.BOLD;
	}
}
