/*
 * Robolectric tests of SettingsActivity: the welcome screen on first start, how each preference
 * change reaches Global and the summaries, USB mode chosen from the battery plug state, which
 * pressure settings are enabled, and the rules behind the static setters for sensitivity, pressure
 * mode and positioning. Most tests start from App.settings(), so firstrun is already false and the
 * phone is unplugged unless plugged first.
 */
package com.j03.mobileinput;

import static com.j03.mobileinput.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void firstStartShowsWelcomeOnceWhoseLabelsOpenSettingsAndThePage() {
		// Sets the sticky battery intent directly, because this test starts SettingsActivity
		// itself without App.settings.
		plugged(0);
		SettingsActivity first = Robolectric.setupActivity(SettingsActivity.class);
		Intent welcome = shadowOf(first).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// The first start stored firstrun, so the second start opens no welcome.
		assertNull(shadowOf(Robolectric.setupActivity(SettingsActivity.class)).getNextStartedActivity());

		WelcomeActivity screen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		// WelcomeActivity must leave Global.sspr set.
		assertNotNull(Global.sspr);
		screen.findViewById(R.id.wtxtNext).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.nlblPort).performClick();
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.remote-app.example/", page.getDataString());
	}

	@Test
	public void eachChangeReachesGlobalAndTheSummaries() {
		SettingsActivity settings = settings();
		ListPreference mode = (ListPreference) settings.findPreference(key(R.string.modeKey));
		// USB gives cmode 1 and renames Connect to Start Server; WiFi gives 0 and Connect.
		mode.setValue("USB");
		assertEquals(1, Global.cmode);
		assertEquals("Start Server", settings.findPreference(key(R.string.connectKey)).getTitle());
		mode.setValue("WiFi");
		assertEquals(0, Global.cmode);
		assertEquals("Connect", settings.findPreference(key(R.string.connectKey)).getTitle());

		((ListPreference) settings.findPreference(key(R.string.posModeKey))).setValue("Absolute");
		assertTrue(Global.absoluteMode);
		assertFalse(Global.relativeMode);

		((EditTextPreference) settings.findPreference(key(R.string.ipKey))).setText("10.0.0.7");
		assertEquals("10.0.0.7", settings.findPreference(key(R.string.ipKey)).getSummary());
		// Written through SharedPreferences rather than the widget, so this checks the change
		// listener: autoIp reaches Global and greys out the IP field.
		prefs().edit().putBoolean(key(R.string.autoIp), true).commit();
		assertTrue(Global.autoIp);
		assertFalse(settings.findPreference(key(R.string.ipKey)).isEnabled());

		int[] boxes = { R.string.actionbarKey, R.string.autoclearKey, R.string.rclickKey, R.string.zoomKey, R.string.scrollKey };
		for (int box : boxes) {
			// Action bar and auto-clear go off and the other three on, so each flag is seen to
			// follow its own key.
			prefs().edit().putBoolean(key(box), box != R.string.actionbarKey && box != R.string.autoclearKey).commit();
		}
		assertFalse(Global.isActionBarEnabled);
		assertFalse(Global.isAutoClearEnabled);
		assertTrue(Global.isRightClickEnabled && Global.isZoomEnabled && Global.isScrollEnabled);

		prefs().edit().putBoolean(key(R.string.prclickKey), true).commit();
		assertTrue(Global.isPressureClickEnabled);
		((ListPreference) settings.findPreference(key(R.string.pressureClickModeKey))).setValue("Toggle");
		assertEquals(2, Global.pressureMode);
		((EditTextPreference) settings.findPreference(key(R.string.editCustomPressure))).setText("0.65");
		ListPreference sensitivity = (ListPreference) settings.findPreference(key(R.string.pressureClickSensitivityKey));
		sensitivity.setValue("Custom");
		assertEquals(0.65, Global.pressureSensitivity, 1e-9);
		assertEquals("Custom", sensitivity.getSummary());
		String[] levels = { "Low", "Medium", "High" };
		// Threshold per level: Low 0.56, Medium 0.72, High 0.88.
		double[] thresholds = { 0.56, 0.72, 0.88 };
		for (int i = 0; i < 3; i++) {
			sensitivity.setValue(levels[i]);
			assertEquals(thresholds[i], Global.pressureSensitivity, 1e-9);
		}

		assertTrue(settings.findPreference(key(R.string.aboutKey)).getSummary().toString().contains("Version 1.0"));
		// The wishlist and help items each start an intent whose data is a web page.
		click(settings, R.string.wishlistKey);
		assertEquals("http://www.app.example/changelog.html", shadowOf(settings).getNextStartedActivity().getDataString());
		click(settings, R.string.helpKey);
		assertEquals("http://www.app.example/downloads.html", shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void plugsIntoUsbOpenInUsbMode() {
		// Plugged into USB before the start, so settings opens in USB mode with the IP field
		// disabled.
		plugged(android.os.BatteryManager.BATTERY_PLUGGED_USB);
		SettingsActivity settings = settings();
		assertEquals(1, Global.cmode);
		assertEquals("USB", ((ListPreference) settings.findPreference(key(R.string.modeKey))).getValue());
		assertFalse(settings.findPreference(key(R.string.ipKey)).isEnabled());
	}

	@Test
	public void pressureClickEnablesItsSettingsAndCustomOnlyWhenChosen() {
		SettingsActivity settings = settings();
		// Pressure click starts off, and its dependents stay disabled until it is turned on.
		assertFalse(settings.findPreference(key(R.string.pressureClickModeKey)).isEnabled());
		assertFalse(settings.findPreference(key(R.string.editCustomPressure)).isEnabled());
		prefs().edit().putBoolean(key(R.string.prclickKey), true).commit();
		assertTrue(settings.findPreference(key(R.string.pressureClickModeKey)).isEnabled());
		assertTrue(settings.findPreference(key(R.string.pressureClickSensitivityKey)).isEnabled());
		// The custom value field stays disabled until the sensitivity list is on Custom.
		assertFalse(settings.findPreference(key(R.string.editCustomPressure)).isEnabled());
		((ListPreference) settings.findPreference(key(R.string.pressureClickSensitivityKey))).setValue("Custom");
		assertTrue(settings.findPreference(key(R.string.editCustomPressure)).isEnabled());
		prefs().edit().putBoolean(key(R.string.prclickKey), false).commit();
		// Turning pressure click off disables the custom field again even though Custom is still
		// selected.
		assertFalse(settings.findPreference(key(R.string.editCustomPressure)).isEnabled());
		assertFalse(Global.isPressureClickEnabled);
	}

	@Test
	public void sensitivityRules() {
		SettingsActivity settings = settings();
		ListPreference sensitivity = (ListPreference) settings.findPreference(key(R.string.pressureClickSensitivityKey));
		// an override takes the text and makes the list "Custom"
		SettingsActivity.setPressureSensitivity("0.4", true);
		assertEquals(0.4, Global.pressureSensitivity, 1e-9);
		assertEquals("Custom", sensitivity.getValue());
		assertEquals("0.4", settings.findPreference(key(R.string.editCustomPressure)).getSummary());
		// a value that the list does not hold falls back to 0.72
		sensitivity.setValue("Unknown");
		// An unknown level falls back to 0.72 and writes that number into the custom field's
		// summary.
		assertEquals(0.72, Global.pressureSensitivity, 1e-9);
		assertEquals("0.72", settings.findPreference(key(R.string.editCustomPressure)).getSummary());
		// Custom with text that is no number keeps the threshold that was set
		sensitivity.setValue("High");
		((EditTextPreference) settings.findPreference(key(R.string.editCustomPressure))).setText("");
		sensitivity.setValue("Custom");
		// High set 0.88 first; Custom with empty text leaves it in place.
		assertEquals(0.88, Global.pressureSensitivity, 1e-9);
	}

	@Test
	public void pressureModeAndPositioningRules() {
		SettingsActivity settings = settings();
		ListPreference pressureMode = (ListPreference) settings.findPreference(key(R.string.pressureClickModeKey));
		// Index 1 is Dynamic, and setPressureMode updates the list value and summary too.
		SettingsActivity.setPressureMode(1);
		assertEquals(1, Global.pressureMode);
		assertEquals("Dynamic", pressureMode.getValue());
		assertEquals("Dynamic", pressureMode.getSummary());
		pressureMode.setValue("Initial Touch");
		assertEquals(0, Global.pressureMode);

		// Index 1 is Absolute for positioning.
		SettingsActivity.setPositioningMode(1);
		assertTrue(Global.absoluteMode);
		assertEquals("Absolute", SettingsActivity.prefPositioning.getValue());
		assertEquals("Absolute", SettingsActivity.prefPositioning.getSummary());
		// MainActivity applies the value that was picked, before the list stores it
		new MainActivity().onPreferenceChange(SettingsActivity.prefPositioning, "Relative");
		assertTrue(Global.relativeMode);
		assertFalse(Global.absoluteMode);
	}
}
