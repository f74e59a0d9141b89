/*
 * Stand-in for the S Pen SDK's canvas view, which no registry serves: it hands each touch to the
 * touch listener, as a pen canvas does, and draws nothing.
 */
package com.samsung.spensdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spensdk.applistener.SPenHoverListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

/**
 * Never calls the hover listener and sends eraser touches to onTouchFinger, unlike the S Pen SDK's
 * canvas, which reports hovers and calls onTouchPenEraser.
 */
public class SCanvasView extends View {

	private SPenTouchListener touchListener;
	private SPenHoverListener hoverListener;

	public SCanvasView(Context context) {
		super(context);
	}

	public void setSPenTouchListener(SPenTouchListener listener) {
		touchListener = listener;
	}

	public void setSPenHoverListener(SPenHoverListener listener) {
		hoverListener = listener;
	}

	/** Stylus touches go to onTouchPen, all others to onTouchFinger; the canvas keeps the touch. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener != null) {
			if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
				touchListener.onTouchPen(this, event);
			} else {
				touchListener.onTouchFinger(this, event);
			}
		}
		return true;
	}
}
