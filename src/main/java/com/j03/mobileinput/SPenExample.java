/*
 * Turns S Pen strokes on a full-screen SCanvasView into input commands, sent through c when cmode
 * is 0 or through usbServer when cmode is 1, with any other cmode sending nothing. Only onTouchPen
 * does work. A pen down may send DOUBLE_DOWN, then sends FINGER_DOWN and, in absolute mode, the
 * position. A move sends either the absolute position or the offset from the down point. A lift
 * sends DOUBLE_UP. The positioning and pressure flags are static values shared through Global,
 * which the settings screen writes.
 */
package com.j03.mobileinput;

import static com.j03.mobileinput.Global.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.SPenHoverListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

public class SPenExample extends Activity {
	public Context spenContext;
	public SCanvasView spenView;
	private RelativeLayout mCanvasContainer;
	
	// Values for saving the last x/y position
	private int saved_x = -1;
	/**
	 * -1 marks "no pen down yet"; ACTION_DOWN sets both values and ACTION_UP restores -1.
	 */
	private int saved_y = -1;
	// Prevent constant send of DOWN command in pressure click absolute
	private boolean noRepeat = true;
	// For "Enable touchscreen mode" toggle switch
	private boolean pressureToggle = false;
	// Marker to indicate double tap
	private boolean doubleTap = false;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spenContext = this;
		setContentView(R.layout.editor_startup);
		mCanvasContainer = (RelativeLayout) findViewById(R.id.canvas_container);
		spenView = new SCanvasView(spenContext);
		mCanvasContainer.addView(spenView);
		
		spenView.setSPenHoverListener(new SPenHoverListener() {
			@Override
			public boolean onHover(View view, MotionEvent event) {
				return false;
			}
			
			@Override
			public void onHoverButtonDown(View view, MotionEvent event) {
				
			}
			
			@Override
			public void onHoverButtonUp(View view, MotionEvent event) {
				
			}
			
		});
		
		
		spenView.setSPenTouchListener(new SPenTouchListener() {
			@Override
			public boolean onTouchFinger(View arg0, MotionEvent arg1) {
				// Returning false leaves finger touches unhandled, so only the pen drives
				// commands.
				return false;	
			}

			@Override 
			public boolean onTouchPen(View view, MotionEvent event) {
				int action = event.getAction();
				// Any exception, from a send or a null connection, is swallowed here, so the event
				// is dropped with no retry.
				try {
					// The cast drops the fraction of the float coordinate, so 123.8 becomes 123.
					short x = (short) event.getX();
					short y = (short) event.getY();
					short[] absoluteDownFin;
					
					// Masking strips the pointer-index bits, so multi-pointer variants of an
					// action still match these cases.
					switch(action & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN: {
							saved_x = x;
							saved_y = y;
							absoluteDownFin = new short[] {x, y};
							
							// Check if pressure click enabled
							if (isPressureClickEnabled) {
								float pressure = event.getPressure();
								
								// For pressure click mode: touchscreen
								if (pressureMode == 0) {
									// A press counts as a click only at or above the threshold;
									// with the default 0.72, a press at 0.70 sends no DOUBLE_DOWN.
									if (pressure >= pressureSensitivity) {
										if (cmode == 0) {
											c.send(DOUBLE_DOWN);
										} else if (cmode == 1) {
											usbServer.send(DOUBLE_DOWN);
										}
									}
								} else if (pressureMode == 2) {
									if (pressureToggle) {
										if (cmode == 0) {
											c.send(DOUBLE_DOWN);
										} else if (cmode == 1) {
											usbServer.send(DOUBLE_DOWN);
										}
									}
								}
							}
							
							// FINGER_DOWN is sent on every pen down, whether or not a pressure
							// click was sent first.
							if (cmode == 0) {
								c.send(FINGER_DOWN);
							} else if (cmode == 1) {
								usbServer.send(FINGER_DOWN);
							}
							
							// Disable in relative mode
							if (absoluteMode) {
								// Send the absolute position
								if (cmode == 0) {
									c.send(absoluteDownFin);
								} else if (cmode == 1) {
									usbServer.send(absoluteDownFin);
								}
							}		
							break;
						}
						case MotionEvent.ACTION_UP: {
							// Re-arms the palm-mode guard so the next stroke can send DOUBLE_DOWN
							// again.
							noRepeat = true;
							
							// End pressure click absolute event
							if (cmode == 0) {
								// DOUBLE_UP is sent on every lift, even when no DOUBLE_DOWN was
								// sent.
								c.send(DOUBLE_UP);
							} else if (cmode == 1) {
								usbServer.send(DOUBLE_UP);
							}
							
							// Reset saved_x/saved_y when pen lifted
							saved_x = -1;
							saved_y = -1;
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							short[] absoluteMoveFin = new short[] {x, y};
							// saved_x and saved_y change only on ACTION_DOWN, so the offset is
							// measured from the down point, not from the previous move. For a down
							// at (100,50), moves to (110,55) and then (120,60) send (10,5) and
							// then (20,10).
							short[] relativeMoveFin = new short[] {(short) (x - saved_x), (short) (y - saved_y)};
							
							// Check if pressure click enabled
							if (!doubleTap && isPressureClickEnabled) {
								float pressure = event.getPressure();
								
								// For pressure click mode: "palm" press
								if (pressureMode == 1) {
									if (pressure >= pressureSensitivity) {
										
										// Prevent constant sending of DOWN command
										if (noRepeat) {
											if (cmode == 0) {
												c.send(DOUBLE_DOWN);
											} else if (cmode == 1) {
												usbServer.send(DOUBLE_DOWN);
											}
											noRepeat = false;
										}
									} else {
										// Below the threshold, each move event sends a DOUBLE_UP,
										// not just the first one.
										noRepeat = true;
										
										if (cmode == 0) {
											c.send(DOUBLE_UP);
										} else if (cmode == 1) {
											usbServer.send(DOUBLE_UP);
										}
										mPaint.setColor(Color.BLACK);
									}
								}
							}
							
							// Disable in relative mode
							if (absoluteMode) {
								// Send the absolute position
								if (cmode == 0) {
									c.send(absoluteMoveFin);
								} else if (cmode == 1) {
									usbServer.send(absoluteMoveFin);
								}
							} else { // Do regular relative movement if absolute disabled
								if (cmode == 0) {
									c.send(relativeMoveFin);
								} else if (cmode == 1) {
									usbServer.send(relativeMoveFin);
								}
							}
							break;
						}	
					}
				} catch (Exception e) {}
				// The pen event is never consumed, so the canvas still gets it after the commands
				// are sent.
				return false;	
			}
			
			@Override
			public boolean onTouchPenEraser(View arg0, MotionEvent event) {
				return false;
			}

			@Override
			public void onTouchButtonDown(View arg0, MotionEvent arg1) {
				
			}
			
			@Override
			public void onTouchButtonUp(View arg0, MotionEvent arg1) {
				
			}
			
		});
		spenView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
			}

		});
	}
}
