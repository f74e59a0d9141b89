/*
 * Robolectric tests that open a WiFi touchpad against a Peer and check the packet codes that each
 * gesture, menu item and key produces, plus what DrawingView paints. open must run first in every
 * test, since it sets peer, touchpad and view. touch sends events with the downTime of the last
 * DOWN; wait advances the main looper clock so timed tap and long-press handlers fire; and expect
 * compares everything the peer received since the last drain. Native graphics mode lets pixel read
 * the drawn stroke.
 */
package com.j03.mobileinput;

import static com.j03.mobileinput.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchpadTest {
	private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
	private Peer peer;
	private MainActivity touchpad;
	private DrawingView view;
	private long downTime;

	/**
	 * In absolute mode the connection's 10010 packet is read here, so expect sees only gesture
	 * packets.
	 */
	private void open(boolean absolute) throws Exception {
		peer = Peer.wifi();
		touchpad = wifiTouchpad(peer, absolute);
		// The touchpad's content view is the DrawingView itself.
		view = (DrawingView) ((ViewGroup) touchpad.findViewById(android.R.id.content)).getChildAt(0);
		if (absolute) {
			assertEquals("10010," + Global.abx + "," + Global.aby, peer.next());
		}
	}

	@After
	public void close() throws Exception {
		peer.close();
	}

	private void touch(int action, float pressure, float... xy) {
		if (action == DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		view.dispatchTouchEvent(App.touch(downTime, action, pressure, MotionEvent.TOOL_TYPE_FINGER, xy));
	}

	private static int pointer(int action, int index) {
		// Puts the pointer index into the action: pointer(ACTION_POINTER_DOWN, 1) is 5 | 1 << 8,
		// that is 0x105.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	private void wait(int millis) {
		// Advances the looper clock by millis and runs whatever becomes due, such as a pending
		// single tap.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	private void expect(String packets) throws InterruptedException {
		assertEquals(packets, peer.drain());
	}

	private int pixel(int x, int y) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot.getPixel(x, y);
	}

	@Test
	public void fingerMovesGoOutFromTheDownPointAndTheStrokeStays() throws Exception {
		open(false);
		Global.isAutoClearEnabled = false;
		touch(DOWN, 0.5f, 100, 200);
		touch(MOVE, 0.5f, 130, 190);
		touch(MOVE, 0.5f, 160, 200);
		touch(UP, 0.5f, 160, 200);
		// Relative moves are offsets from the down point, not from the previous move: 130-100 and
		// 190-200 give 30,-10, and 160-100 and 200-200 give 60,0.
		expect("10003,0 30,-10 60,0 10006,0");
		assertEquals(Color.BLACK, pixel(100, 200));
		shadowOf(touchpad).clickMenuItem(R.id.action_clear_canvas);
		// Clearing the canvas from the menu paints the stroke's start white again.
		assertEquals(Color.WHITE, pixel(100, 200));
	}

	@Test
	public void absoluteTouchesSendPositionsAndAutoClearWipesTheStroke() throws Exception {
		open(true);
		Global.isAutoClearEnabled = true;
		touch(DOWN, 0.5f, 100, 200);
		touch(MOVE, 0.5f, 130, 190);
		assertEquals(Color.BLACK, pixel(100, 200));
		touch(UP, 0.5f, 130, 190);
		// Absolute mode sends the raw coordinates, and with auto-clear on the stroke is gone after
		// UP.
		expect("10003,0 100,200 130,190 10006,0");
		assertEquals(Color.WHITE, pixel(100, 200));
	}

	@Test
	public void touchesOutsideTheBandSendNoMoves() throws Exception {
		open(false);
		touch(DOWN, 0.5f, 100, 0.5f);
		touch(MOVE, 0.5f, 150, 60);
		touch(UP, 0.5f, 150, 60);
		// A down at y 0.5 sends 10003 but neither the moves nor the up packet.
		expect("10003,0");
	}

	@Test
	public void tapsDoubleTapsAndLongPresses() throws Exception {
		open(false);
		touch(DOWN, 0.5f, 100, 200);
		touch(UP, 0.5f, 100, 200);
		expect("10003,0 10006,0");
		wait(400);
		// The tap's 10004 arrives only after the double-tap wait has run out.
		expect("10004,0");

		touch(DOWN, 0.5f, 100, 200);
		touch(UP, 0.5f, 100, 200);
		wait(100);
		touch(DOWN, 0.5f, 100, 200);
		touch(UP, 0.5f, 100, 200);
		// Second tap 100 ms later: its down brings 10003 then 10005, its up two 10006, and 10004
		// follows.
		expect("10003,0 10006,0 10003,0 10005,0 10006,0 10006,0 10004,0");

		Global.isRightClickEnabled = true;
		wait(400);
		touch(DOWN, 0.5f, 100, 200);
		wait(1000);
		touch(UP, 0.5f, 100, 200);
		// A one-second hold with right click enabled sends 10007 between down and up; with it
		// disabled, the same hold sends nothing extra.
		expect("10003,0 10007,0 10006,0");
		Global.isRightClickEnabled = false;
		touch(DOWN, 0.5f, 100, 200);
		wait(1000);
		touch(UP, 0.5f, 100, 200);
		expect("10003,0 10006,0");
	}

	@Test
	public void pinchZoomNeedsOnlyZoomAndThreeFingerScrollNeedsScroll() throws Exception {
		open(false);
		Global.isZoomEnabled = true;
		Global.isScrollEnabled = false;
		touch(DOWN, 0.5f, 100, 200);
		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0.5f, 100, 200, 200, 200);
		touch(MOVE, 0.5f, 100, 200, 210, 200);
		touch(MOVE, 0.5f, 100, 200, 280, 200);
		touch(MOVE, 0.5f, 100, 200, 150, 200);
		touch(UP, 0.5f, 100, 200);
		// With zoom on and scroll off, spreading the second finger from 200 to 280 sends 10013,
		// and bringing it back to 150 sends 10012.
		expect("10003,0 10013,0 10012,0 10006,0");

		float[][] fingers = { { 100, 100 }, { 100, 100, 150, 100 }, { 100, 100, 150, 100, 200, 100 }, { 100, 130, 150, 130, 200, 130 } };
		for (boolean scroll : new boolean[] { false, true }) {
			Global.isScrollEnabled = scroll;
			touch(DOWN, 0.5f, fingers[0]);
			touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0.5f, fingers[1]);
			touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 0.5f, fingers[2]);
			touch(MOVE, 0.5f, fingers[3]);
			touch(UP, 0.5f, 100, 130);
			// Three fingers moving down 30 send 10015 only while scroll is enabled.
			expect(scroll ? "10003,0 10015,0 10006,0" : "10003,0 10006,0");
		}
	}

	@Test
	public void pressureClickModes() throws Exception {
		open(false);
		Global.isPressureClickEnabled = true;
		// 0.9 is above this threshold and 0.5 below it.
		Global.pressureSensitivity = 0.72;
		// 0: a firm touch-down clicks, a light one does not
		Global.pressureMode = 0;
		touch(DOWN, 0.9f, 100, 200);
		touch(UP, 0.9f, 100, 200);
		touch(DOWN, 0.5f, 100, 200);
		touch(UP, 0.5f, 100, 200);
		// The firm down sends 10005 before its 10003.
		expect("10005,0 10003,0 10006,0 10003,0 10006,0");
		wait(400);
		// Lets the pending taps expire and throws away their packets.
		peer.drain();
		// 1: a firm press while moving clicks once, and lets go when the pressure drops
		Global.pressureMode = 1;
		touch(DOWN, 0.5f, 100, 200);
		touch(MOVE, 0.9f, 110, 200);
		touch(MOVE, 0.9f, 120, 200);
		touch(MOVE, 0.5f, 130, 200);
		touch(UP, 0.5f, 130, 200);
		// 10005 comes with the first firm move, moves 10 and 20 follow, the pressure drop sends
		// 10006 before move 30, and the up adds another 10006.
		expect("10003,0 10005,0 10,0 20,0 10006,0 30,0 10006,0");
		// 2: a firm tap turns clicking on touch-down on, the next firm tap turns it off
		Global.pressureMode = 2;
		for (String click : new String[] { "", "10005,0 " }) {
			touch(DOWN, 0.9f, 100, 200);
			touch(UP, 0.9f, 100, 200);
			wait(400);
			// The first firm tap only arms the toggle, so the second tap clicks with 10005 on its
			// down and disarms it.
			expect(click + "10003,0 10006,0 10004,0");
		}
		touch(DOWN, 0.5f, 100, 200);
		// With the toggle now off, a light down sends only 10003.
		expect("10003,0");
	}

	@Test
	public void menuSendsEditsAndSetsModes() throws Exception {
		open(false);
		shadowOf(touchpad).clickMenuItem(R.id.action_cut);
		shadowOf(touchpad).clickMenuItem(R.id.action_copy);
		shadowOf(touchpad).clickMenuItem(R.id.action_paste);
		expect("10018,0 10019,0 10020,0");
		shadowOf(touchpad).clickMenuItem(R.id.action_keyboard);
		assertTrue(shadowOf(touchpad.getSystemService(InputMethodManager.class)).isSoftInputVisible());

		shadowOf(touchpad).clickMenuItem(R.id.action_pos);
		// Item 1 picks Absolute and sends 10010; item 0 below picks Relative and sends 10011.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		expect("10010," + Global.abx + "," + Global.aby);
		assertEquals("Absolute", SettingsActivity.prefPositioning.getValue());
		shadowOf(touchpad).clickMenuItem(R.id.action_pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		expect("10011,0");
		assertTrue(Global.relativeMode);

		shadowOf(touchpad).clickMenuItem(R.id.action_pressure_mode);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(2, Global.pressureMode);
		shadowOf(touchpad).clickMenuItem(R.id.action_pressure_sensitivity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Runs posted work so the dialog's views exist before the seek bar is looked up.
		wait(0);
		((SeekBar) dialog.findViewById(R.id.pressure_seek_bar)).setProgress(65);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		wait(0);
		// Progress 65 becomes a threshold of 0.65, and the stored sensitivity switches to Custom.
		assertEquals(0.65, Global.pressureSensitivity, 1e-9);
		assertEquals("Custom", prefs().getString(key(R.string.pressureClickSensitivityKey), null));
	}

	@Test
	public void menuTogglesFlipTheirChecksAndSettings() throws Exception {
		open(false);
		// A PopupMenu only supplies a Menu to drive the activity's menu callbacks directly.
		Menu menu = new PopupMenu(touchpad, view).getMenu();
		touchpad.onCreateOptionsMenu(menu);
		touchpad.onPrepareOptionsMenu(menu);
		// The pressure mode item is disabled while pressure click is off.
		assertFalse(menu.findItem(R.id.action_pressure_mode).isEnabled());
		int[] toggles = { R.id.action_rclick, R.id.action_zoom, R.id.action_scroll, R.id.action_pclick,
				R.id.action_auto_clear, R.id.action_bar_enabled };
		for (int id : toggles) {
			// Two selections of each item must flip its check and return it to where it started.
			for (int time = 0; time < 2; time++) {
				boolean was = menu.findItem(id).isChecked();
				touchpad.onOptionsItemSelected(menu.findItem(id));
				assertEquals(!was, menu.findItem(id).isChecked());
			}
		}
		// One more selection each leaves right click, zoom, scroll and pressure click on, and
		// auto-clear and the action bar off.
		for (int id : toggles) {
			touchpad.onOptionsItemSelected(menu.findItem(id));
		}
		assertTrue(Global.isRightClickEnabled && Global.isZoomEnabled && Global.isScrollEnabled && Global.isPressureClickEnabled);
		assertFalse(Global.isAutoClearEnabled || Global.isActionBarEnabled);
		touchpad.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_pressure_sensitivity).isEnabled());
		// With the action bar setting off the action bar is hidden; selecting the item again shows
		// it.
		assertTrue((Boolean) ReflectionHelpers.getField(touchpad.getActionBar(), "mHiddenByApp"));
		touchpad.onOptionsItemSelected(menu.findItem(R.id.action_bar_enabled));
		assertFalse((Boolean) ReflectionHelpers.getField(touchpad.getActionBar(), "mHiddenByApp"));
	}

	@Test
	public void keysAreSentOnReleaseAndBackTwiceCloses() throws Exception {
		open(false);
		touchpad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		touchpad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Keys go out on release as 10009 with the key code, 29 for KEYCODE_A; the menu key sends
		// nothing.
		expect("10009,29");

		touchpad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Press back again to close the connection", ShadowToast.getTextOfLatestToast());
		// Waits past the double-back window, so the next back only warns again and a third one
		// closes.
		Thread.sleep(2300);
		touchpad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(touchpad.isFinishing());
		touchpad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(touchpad.isFinishing());
		expect("10002,0 " + Peer.END);
	}
}
