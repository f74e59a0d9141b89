/*
 * Test helpers that stage phone state in Robolectric (the sticky battery broadcast, WiFi
 * connectivity, preferences) and walk the app from SettingsActivity to MainActivity. wifiTouchpad
 * chains them: it marks WiFi up, stores a typed loopback IP and the peer's port, opens settings
 * with firstrun cleared, clicks Connect, waits for the started intent and builds the touchpad from
 * it. await and started poll while idling the main looper, because the connect work runs on
 * another thread and posts back.
 */
package com.j03.mobileinput;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sets the phone's state and starts the app's screens as a user reaches them. */
final class App {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static String key(int id) {
		return context().getString(id);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/** The sticky battery broadcast: 0 unplugged, or a BatteryManager.BATTERY_PLUGGED_* value. */
	static void plugged(int how) {
		context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, how));
	}

	static void wifi(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf(context().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
	}

	/** Settings as opened after the first start, unplugged unless the test plugged the phone in. */
	static SettingsActivity settings() {
		// registerReceiver with a null receiver returns the current sticky battery intent, so a
		// test that already called plugged keeps its value, and only otherwise is the phone marked
		// unplugged.
		if (context().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null) {
			plugged(0);
		}
		// Without firstrun set to false, the first SettingsActivity start also opens
		// WelcomeActivity.
		prefs().edit().putBoolean("firstrun", false).commit();
		return Robolectric.setupActivity(SettingsActivity.class);
	}

	static void click(PreferenceActivity screen, int keyId) {
		Preference pref = screen.findPreference(key(keyId));
		// Invokes the click listener directly, so the preference must have one.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	/** The next activity that the screen started, waiting for one that a worker thread starts. */
	static Intent started(final Activity screen) throws Exception {
		await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		ShadowLooper.idleMainLooper();
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Whether the check holds, idling the main looper while a worker thread posts to it. */
	static boolean await(Callable<Boolean> check) throws Exception {
		// At most 100 rounds of 50 ms, about five seconds, before the final check decides.
		for (int i = 0; i < 100 && !check.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return check.call();
	}

	/** Connects over WiFi to the peer with a typed IP, and opens the touchpad that Connect starts. */
	static MainActivity wifiTouchpad(Peer peer, boolean absolute) throws Exception {
		wifi(true);
		// With autoIp off, Connect uses the stored IP instead of a broadcast search.
		prefs().edit().putBoolean(key(R.string.autoIp), false).putString(key(R.string.ipKey), "127.0.0.1")
				.putString(key(R.string.portKey), String.valueOf(peer.port()))
				.putString(key(R.string.posModeKey), absolute ? "Absolute" : "Relative").commit();
		SettingsActivity settings = settings();
		click(settings, R.string.connectKey);
		return Robolectric.buildActivity(MainActivity.class, started(settings)).setup().get();
	}

	/** A touch with one pointer per x,y pair, all of the given tool and pressure. */
	static MotionEvent touch(long downTime, int action, float pressure, int tool, float... xy) {
		// An odd trailing coordinate is dropped: five values give two pointers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = tool;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = pressure;
		}
		// Event time is now while downTime stays the one passed in, so all events of one gesture
		// share it.
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
