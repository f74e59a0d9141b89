/*
 * Turns touches on a drawing surface into short-array commands for the desktop side and draws the
 * finger's trace into an offscreen bitmap. onTouchEvent handles down, move, up and pointer events
 * itself, then hands each event to a GestureDetector, whose callbacks (onDown,
 * onSingleTapConfirmed, onDoubleTapEvent, onLongPress) set flags such as mouseDown, isDbltp and
 * pressureToggle that later move events read. Every command goes out over the link chosen by
 * Global.cmode: 0 for Global.c, 1 for Global.usbServer. onSizeChanged must run before drawing,
 * because it creates mBitmap and the static mCanvas that onDraw and touch_up use.
 */
package com.j03.mobileinput;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener  {

	public int width;
	public int height;
	private Bitmap mBitmap;

	public static Canvas mCanvas;
	private Path mPath;
	private Paint mBitmapPaint;
	private GestureDetector gesture;
	private boolean isDbltp = false;
	boolean mouseDown = false;
	private float mX, mY;
	/**
	 * touch_move extends the trace only after a move of at least 4 pixels on either axis, so going
	 * from (10,10) to (12,13) adds nothing.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	/**
	 * -1 marks no touch in progress; ACTION_DOWN sets the start point and ACTION_UP resets it.
	 */
	private int saved_x = -1;
	private int saved_y = -1;
	/**
	 * In pressure mode 1 this lets a firm press send one DOUBLE_DOWN, and no more until the
	 * pressure drops below the threshold again.
	 */
	private boolean noRepeat = true;
	private int twoTouchDistance = 0;
	private boolean multiTouch = false;
	public static boolean initConnection = true;
	private int multiY1 = 0;
	private int multiY2 = 0;
	private int multiX1 = 0;
	private int multiX2 = 0;
	/**
	 * Takes the action index of the latest pointer-down, which is usually 1 for a second finger; 2
	 * or more selects scrolling, and anything lower selects the pinch branch.
	 */
	private int touchPoints = 0;
	private boolean firstRun = true;
	private boolean pressureToggle = false;

	public DrawingView(Context c) {
		super(c);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		gesture = new GestureDetector(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each size change makes a new blank bitmap, so earlier strokes are dropped.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(mPath, Global.mPaint);

	}

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	int doubleTapMoves = 0;

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Smooths the trace by using the last point as the control point and the midpoint as
			// the end: going from (0,0) to (10,0) ends the segment at (5,0).
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void touch_up() {
		mPath.lineTo(mX, mY);
		// commit the path to our offscreen
		mCanvas.drawPath(mPath, Global.mPaint);
		// kill this so we don't double draw
		mPath.reset();
		// With auto-clear on, this wipes the stroke that was just committed, so a trace is visible
		// only while the finger is down.
		if (Global.isAutoClearEnabled)
		{
			mCanvas.drawColor(Color.WHITE);
		}
		Global.mPaint.setColor(Color.BLACK);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getAction();

		try {

			// Coordinates are truncated to short, so any value above 32767 would wrap.
			short x = (short) event.getX(0);
			short y = (short) event.getY(0);
			short[] absoluteDownFin = { x, y };
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// remember the starting point for relative movement
				saved_x = x;
				saved_y = y;
				multiY1 = (int) event.getY(0);
				multiX1 = (int) event.getX(0);

				if (Global.isPressureClickEnabled) {
					float pressure = event.getPressure();

					if (Global.pressureMode == 0) {
						if (pressure >= Global.pressureSensitivity) {
							clickDown(Global.cmode);
						}
					}

					else if (Global.pressureMode == 2) {
						if (pressureToggle == true) {
							clickDown(Global.cmode);
						}
					}

				} else {
					// The gesture detector's onDown, which runs after this switch, sets mouseDown
					// again from the touch's y position.
					mouseDown = false;
				}

				// FINGER_DOWN goes out on every touch, even one that onDown then rejects.
				sendCommand(Global.FINGER_DOWN);

				if (Global.absoluteMode == true) {
					sendCommand(absoluteDownFin);
				}

				touch_start(x, y);

				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mouseDown) {

					// Offsets are taken from the touch-down point, not from the previous move:
					// down at (100,200) then moves to (130,190) and (140,190) send {30,-10} and
					// then {40,-10}.
					final short[] relativeFin = {
							(short) (x - saved_x),
							(short) (y - saved_y) };
					final short[] absoluteFin = { x, y };
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						MainActivity.hideUi(MainActivity.mainActivityContext);
					}

					if (isDbltp == false) {

						// multi-touch gestures
						if (multiTouch) {

							// Scrolling needs Scroll; a two-finger pinch needs only Zoom, checked below.
							if (Global.isScrollEnabled || touchPoints < 2) {
								// Both fingers must move more than 15 pixels the same way since
								// the last scroll sent; baselines 100/120 and current 117/136 send
								// SCROLL_UP and move the baselines there.
								if (touchPoints >= 2) {
									// scroll up and down test
									int currY = (int) event.getY(0);
									int currY2 = (int) event.getY(1);

									if (currY > multiY1 && currY2 > multiY2) {
										if (currY - multiY1 > 15
												&& currY2 - multiY2 > 15) {

											sendCommand(Global.SCROLL_UP);
											multiY1 = currY;
											multiY2 = currY2;
										}
									}

									else if (currY < multiY1
											&& currY2 < multiY2) {

										if (multiY1 - currY > 15
												&& multiY2 - currY2 > 15) {

											sendCommand(Global.SCROLL_DOWN);
											multiY1 = currY;
											multiY2 = currY2;
										}

									}

									// The horizontal check runs separately, so one move can send
									// both a vertical and a horizontal scroll.
									int currX = (int) event.getX(0);
									int currX2 = (int) event.getX(1);

									// left and right
									if (currX > multiX1 && currX2 > multiX2) {
										if (currX - multiX1 > 15
												&& currX2 - multiX2 > 15) {

											sendCommand(Global.SCROLL_LEFT);
											multiX1 = currX;
											multiX2 = currX2;
										}
									}

									else if (currX < multiX1
											&& currX2 < multiX2) {

										if (multiX1 - currX > 15
												&& multiX2 - currX2 > 15) {

											sendCommand(Global.SCROLL_RIGHT);
											multiX1 = currX;
											multiX2 = currX2;
										}
									}

								}

								// otherwise pinch zoom
								else {

									if (Global.isZoomEnabled) {

										int distance = fingerDist(event);

										// The first sample after a reset becomes the baseline, so
										// it never zooms.
										if (firstRun == true) {
											twoTouchDistance = distance;
											firstRun = false;
										}

										// The baseline moves only when a zoom is sent: from a
										// baseline of 200, a distance of 250 does nothing, and 265
										// sends ZOOM_OUT and sets the baseline to 265.
										if (distance > twoTouchDistance) // zoom
																			// out
										{
											if (distance - twoTouchDistance > 60) {
												sendCommand(Global.ZOOM_OUT);
												twoTouchDistance = distance;
											}
										} else if (distance < twoTouchDistance) // zoom
																				// in
										{
											if ((twoTouchDistance - distance) > 60) {
												sendCommand(Global.ZOOM_IN);
												twoTouchDistance = distance;
											}
										}

									}

								}
							}

						}

						else if (Global.isPressureClickEnabled) {
							float pressure = event.getPressure();

							// Mode 1 sends a click when pressure rises during a drag; each move
							// below the threshold sends DOUBLE_UP and turns the trace black.
							if (Global.pressureMode == 1) {
								if (pressure >= Global.pressureSensitivity) {
									if (noRepeat) {
										clickDown(Global.cmode);
										noRepeat = false;
									}
								} else {
									noRepeat = true;
									sendCommand(Global.DOUBLE_UP);
									Global.mPaint.setColor(Color.BLACK);
								}
							}
						}

					}

					// While multiTouch is set, cursor movement and the trace pause; only ACTION_UP
					// clears it.
					if (multiTouch == false) {
						if (Global.absoluteMode) {
							sendCommand(absoluteFin);
						} else {
							sendCommand(relativeFin);
						}

						touch_move(x, y);
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_UP:

				// The state is reset only for touches that onDown accepted.
				if (mouseDown) {

					noRepeat = true;
					touchPoints = 0;
					multiTouch = false;
					firstRun = true;

					sendCommand(Global.DOUBLE_UP);

					saved_x = -1;
					saved_y = -1;

					touch_up();
					invalidate();

					mouseDown = false;
				}

				break;
			case MotionEvent.ACTION_POINTER_DOWN:

				if (Global.isZoomEnabled | Global.isScrollEnabled) {
					// initialize the second point
					touchPoints = event.getActionIndex();

					multiY2 = (int) event.getY(1);
					multiX2 = (int) event.getX(1);

					multiTouch = true;
				}

				break;

			case MotionEvent.ACTION_POINTER_UP:

				if (Global.isZoomEnabled | Global.isScrollEnabled)
				{
					// multiTouch stays true after a finger lifts, so movement stays paused until
					// every finger is up.
					multiX2 = 0;
					multiY2 = 0;
				}

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception above is printed and swallowed, so the detector still gets every event;
		// its result decides whether this view keeps getting the gesture.
		return gesture.onTouchEvent(event);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		float y = e.getY();

		// Only touches with y strictly between 1 and dimY - 1 are accepted.
		if (y <= (Global.dimY - 1) && y > 1) {
			mouseDown = true;
		} else {
			mouseDown = false;
		}

		return mouseDown;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

		int action = e.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (Global.isRightClickEnabled) {
				// The long hold is not sent while a double-tap drag is in progress.
				if (isDbltp == false) {
					if (Global.cmode == 0) {
						Global.c.send(Global.LONG_HOLD);
					} else if (Global.cmode == 1) {
						Global.usbServer.send(Global.LONG_HOLD);
					}
				}
			}
		}

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {

		// a firm tap toggles the pressure click state
		if (Global.isPressureClickEnabled) {
			float pressure = event.getPressure();

			// Only firm taps flip the toggle that pressure mode 2 reads, but every confirmed tap
			// sends FINGER_TAP.
			if (pressure >= Global.pressureSensitivity) {

				if (pressureToggle == true) {
					pressureToggle = false;
				} else {
					pressureToggle = true;
				}
			}

		}

		sendCommand(Global.FINGER_TAP);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		int action = e.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			clickDown(Global.cmode);
			isDbltp = true;
			break;

		case MotionEvent.ACTION_MOVE:
			doubleTapMoves++;
			break;

		case MotionEvent.ACTION_UP:
			Global.doubleClickCount = false;

			if (Global.cmode == 0) {
				Global.c.send(Global.DOUBLE_UP);

				// A double tap with fewer than 5 move events also counts as a tap, while a longer
				// drag only releases.
				if (doubleTapMoves < 5) {
					Global.c.send(Global.FINGER_TAP);
				}

			} else if (Global.cmode == 1) {
				Global.usbServer.send(Global.DOUBLE_UP);

				if (doubleTapMoves < 5) {
					Global.usbServer.send(Global.FINGER_TAP);
				}

			}

			doubleTapMoves = 0;
			Global.doubleClickCount = true;

			isDbltp = false;
			break;
		default:

			break;
		}

		return true;
	}

	/**
	 * A cmode other than 0 or 1 sends nothing.
	 */
	public static void sendCommand(short[] i) {
		if (Global.cmode == 0) {
			Global.c.send(i);
		} else if (Global.cmode == 1) {
			Global.usbServer.send(i);
		}
	}

	public float getPressure(MotionEvent e, boolean sPenEnabled) {
		float pressure;

		if (sPenEnabled) {
			pressure = 0;
		}

		else {
			pressure = e.getPressure();
		}

		return pressure;
	}

	private void clickDown(int cmode) {
		if (Global.cmode == 0) {
			Global.c.send(Global.DOUBLE_DOWN);
		} else if (Global.cmode == 1) {
			Global.usbServer.send(Global.DOUBLE_DOWN);
		}
		// The red trace shows a held click until touch_up or a pressure release sets it back to
		// black.
		Global.mPaint.setColor(Color.RED);
	}

	// this method returns the pythagorean distance between two fingers
	private final int fingerDist(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		// Math.round returns a long, so dividing by 10 truncates: a distance of 123.46 becomes
		// round(1234.6) = 1235, then 123.
		return (int) (Math.round(Math.sqrt(x * x + y * y) * 10) / 10);
	}
}
