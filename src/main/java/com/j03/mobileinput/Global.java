/*
 * Holds the app's shared static state: the command codes, the two connection objects and the
 * settings flags that DrawingView and Client read. Each command is a two-element short array whose
 * first element is add (10000) plus an offset. cmode chooses the link, and sendCommand routes
 * commands to Client c when it is 0 or to usbServer when it is 1. All fields are plain mutable
 * statics shared by every caller; only autoIp and defaultIp are volatile.
 */
package com.j03.mobileinput;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.Toast;

import java.io.PrintWriter;

public class Global {
	//will not change
	public static final short add = 10000;
	/**
	 * Starts a three-element message {ABSOLUTE, abx, aby}, which Client sends right after
	 * connecting in absolute mode.
	 */
	public static final short ABSOLUTE = add + 10;
	
	public static short abx = 0;
	public static short aby = 0;

	// All networking stuff
	public static Client c; // network var
	public static USBServer usbServer; // for USB connection
	public static PrintWriter socketOut;

	// command types
	public static final short[] SERVER_CLOSE = { add + 2, 0 };
	/**
	 * Both close commands carry the same code, 10002.
	 */
	public static final short[] CLIENT_CLOSE = { add + 2, 0 };

	public static final short[] FINGER_DOWN = { add + 3, 0 };
	public static final short[] FINGER_TAP = { add + 4, 0 };
	public static final short[] DOUBLE_DOWN = { add + 5, 0 };
	public static final short[] DOUBLE_UP = { add + 6, 0 };
	public static final short[] LONG_HOLD = { add + 7, 0 };
	public static final short[] DOUBLE_TAP = { add + 8, 0 };
	public static final short[] RELATIVE = { add + 11, 0 };

	// zoom
	public static final short[] ZOOM_IN = { add + 12, 0 };
	public static final short[] ZOOM_OUT = { add + 13, 0 };

	// scroll
	public static final short[] SCROLL_DOWN = { add + 14, 0 };
	public static final short[] SCROLL_UP = { add + 15, 0 };
	public static final short[] SCROLL_LEFT = { add + 16, 0 };
	public static final short[] SCROLL_RIGHT = { add + 17, 0 };

	// controls
	public static final short[] CUT = { add + 18, 0 };
	public static final short[] COPY = { add + 19, 0 };
	public static final short[] PASTE = { add + 20, 0 };

	// mode variables
	public static Paint mPaint;

	/**
	 * The connection port is held as a short here, while Client keeps its own int port, set by its
	 * constructor.
	 */
	public static short port = 9997; // port for network connection
	public static short[] mode; // mode key variable
	/**
	 * The default of 1 sends commands to usbServer; with any value other than 0 or 1, every
	 * command is dropped.
	 */
	public static short cmode = 1; // connection mode variable
	public static short pressureMode = 0;

	/**
	 * Compared with MotionEvent.getPressure() in DrawingView; a touch at or above 0.72 counts as
	 * firm.
	 */
	public static double pressureSensitivity = 0.72;

	// boolean switches
	public static boolean sPenEnabled = false;
	public static boolean isActionBarEnabled = true;
	public static boolean isRightClickEnabled = false;
	public static boolean isZoomEnabled = false;
	public static boolean isScrollEnabled = false;
	public static boolean isPressureClickEnabled = false;
	public static boolean isAutoClearEnabled = true;
	public static boolean doubleClickCount = true;
	public static boolean absoluteMode = false;
	public static boolean relativeMode = true;
	public static volatile boolean autoIp = true;
	public static volatile String defaultIp = "192.168.0.0";
	
	public static int dimX = 10000;
	/**
	 * DrawingView.onDown accepts only touches whose y lies strictly between 1 and dimY - 1.
	 */
	public static int dimY = 10000;
	
	//intents
	public static Intent mainIntent = null;
	public static Intent prefIntent = null;
	public static Intent helpIntent = null;
	public static Intent welcomeIntent = null;
	
	//usb
	public static boolean usbconnected = false;
	
	//fonts
	public static Typeface sspl;
	public static Typeface sspr;
	
	public static void showToast(Context c,String text)
	{
		Toast toast = Toast.makeText(c, text, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * If the link that cmode selects has not been set, this call throws a NullPointerException.
	 */
	public static void sendCommand(short[] i) {
		if (Global.cmode == 0) {
			Global.c.send(i);
		} else if (Global.cmode == 1) {
			Global.usbServer.send(i);
		}
	}
}
