/*
 * An Android activity that turns the screen into a full-screen drawing and input surface and
 * relays menu commands, key presses and mode changes to a connected host. The host is reached
 * either through Global.c (cmode 0) or through Global.usbServer (cmode 1). onCreate sets up the
 * window, the orientation, a DrawingView as the content and the shared Global.mPaint. The options
 * menu reads and writes flags in Global and passes mode choices to SettingsActivity. Choosing
 * close from the menu, or pressing back twice within two seconds, sends a close command on the
 * active channel, closes it, refreshes SettingsActivity's controls and finishes the activity.
 */
package com.j03.mobileinput;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class MainActivity extends Activity implements Preference.OnPreferenceChangeListener{
	/**
	 * Model-name prefix tested by isSPenSupported after upper-casing Build.MODEL.
	 */
	private static final String NOTE = "GT-N";
	/**
	 * Compared case-insensitively with Build.MANUFACTURER before mSPenDevices is searched.
	 */
	private static final String SAMSUNG = "SAMSUNG";
	private static final String SPEN_FEATURE = "com.sec.feature.spen_usp";
	/**
	 * True during the two seconds after a first back press. It is set on the UI thread and cleared
	 * by a TimerTask on the countdown timer thread.
	 */
	private boolean waiting = false;
	private DrawingView dv;
	private Timer countdown;
	/**
	 * Value the seek bar holds while its dialog is open (progress / 100). It is only saved when Ok
	 * is pressed.
	 */
	double pressureSensitivity;
	
	private MenuItem pclickModeMenu;
	private MenuItem pclickSensitivityMenu;
	/**
	 * Static so that the static updateMenu can read it. onCreateOptionsMenu must assign it before
	 * calling updateMenu, or that call throws.
	 */
	private static MenuItem pclickMenu;
	
	/**
	 * Latest instance, set in onCreate. The positioning dialog callback and mHideRunnable use it
	 * to reach the activity from static or nested code.
	 */
	public static Activity mainActivityContext;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        
        // onPrepareOptionsMenu dereferences these three items, so they must be found here first.
        pclickModeMenu = menu.findItem(R.id.action_pressure_mode);
        pclickSensitivityMenu = menu.findItem(R.id.action_pressure_sensitivity);
        pclickMenu = menu.findItem(R.id.action_pclick);
        updateMenu(menu);
        return true;
    }
    
    /**
     * Copies each Global flag into the check state of its menu item. Every id looked up here must
     * exist in R.menu.main, or setChecked is called on null.
     */
    private static void updateMenu(Menu menu) {
    	MenuItem actionMenu = menu.findItem(R.id.action_bar_enabled);
	    MenuItem autoClearMenu = menu.findItem(R.id.action_auto_clear);
	    MenuItem rclickMenu = menu.findItem(R.id.action_rclick);
	    MenuItem zoomMenu = menu.findItem(R.id.action_zoom);
	    MenuItem scrollMenu = menu.findItem(R.id.action_scroll);
        
	    actionMenu.setChecked(Global.isActionBarEnabled);
        autoClearMenu.setChecked(Global.isAutoClearEnabled);
        rclickMenu.setChecked(Global.isRightClickEnabled);
        zoomMenu.setChecked(Global.isZoomEnabled);
        scrollMenu.setChecked(Global.isScrollEnabled);
        pclickMenu.setChecked(Global.isPressureClickEnabled);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The pressure mode and sensitivity entries are enabled only while pressure click is
    	// checked. This runs each time the menu is prepared, so toggling pressure click takes
    	// effect the next time the menu opens.
    	pclickModeMenu.setEnabled(pclickMenu.isChecked());
    	pclickSensitivityMenu.setEnabled(pclickMenu.isChecked());
    	return true;
    }
    
    private AlertDialog positioningModeDialog;
    private AlertDialog pressureModeDialog;
    private AlertDialog pressureSensitivityDialog;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays true for every id handled below. Only the default branch asks the superclass.
    	boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
        	case R.id.action_keyboard:
        		InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Shows the soft keyboard if it is hidden, otherwise hides it.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                break;
            case R.id.action_cut:
    			DrawingView.sendCommand(Global.CUT);
        		break;
            case R.id.action_copy:
            	DrawingView.sendCommand(Global.COPY);
        		break;
            case R.id.action_paste:
            	DrawingView.sendCommand(Global.PASTE);
        		break;
            case R.id.action_pos:
	            // Maps the current mode to the index preselected in the list: relative gives 0,
	            // absolute gives 1, and neither gives -1, so nothing is preselected.
	            int position;
		        if(Global.relativeMode) {
		        	position = 0;
		        } else if(Global.absoluteMode) {
		        	position = 1;
		        } else {
		        	position = -1;
		        }

		    	final CharSequence[] items = {getString(R.string.relative), getString(R.string.absolute)};
		    		
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    		builder.setTitle(getString(R.string.listPositioningModeTitle));
		    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				positioningModeDialog.dismiss();
	    			}
		    	});
		    	builder.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int item) {
		    			// Index 0 sends the relative command through DrawingView and frees the
		    			// orientation.
		    			if(item == 0) {
		    				DrawingView.sendCommand(Global.RELATIVE);
		    				MainActivity.mainActivityContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		    			} else if(item == 1) {
		    				// The absolute packet carries Global.abx and Global.aby after the
		    				// command. It is sent directly on the channel chosen by cmode, and the
		    				// screen is then locked to landscape.
		    				short[] pack = new short[]{Global.ABSOLUTE, Global.abx, Global.aby};
		    				if(Global.cmode == 0) {
		    					Global.c.send(pack);
		    				} else if(Global.cmode == 1) {
		    					Global.usbServer.sendAbsolute(pack);
		    				}
		    				MainActivity.mainActivityContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    			}
		    				
		    			// Saves the chosen index whether it is 0 or 1.
		    			SettingsActivity.setPositioningMode(item);
		    			positioningModeDialog.dismiss();
		    		}
	    	});
	    	positioningModeDialog = builder.create();
	    	positioningModeDialog.show();
            break;
            
            case R.id.action_rclick:
            	item.setChecked(!item.isChecked()); //Toggle state
            	Global.isRightClickEnabled = item.isChecked();
            	break;
            	
            case R.id.action_zoom:
            	item.setChecked(!item.isChecked()); //Toggle state
            	Global.isZoomEnabled = item.isChecked();
            	break;
            	
            case R.id.action_scroll:
            	item.setChecked(!item.isChecked()); //Toggle state
            	Global.isScrollEnabled = item.isChecked();
    		break;
    		
            case R.id.action_pclick:
            	item.setChecked(!item.isChecked());
            	Global.isPressureClickEnabled = item.isChecked();
            	break;
            	
            case R.id.action_pressure_mode:
    			// Used as the preselected index, so Global.pressureMode must be 0 to 2 to match
    			// the three labels below, or -1 for no selection.
    			int pressureModePos = Global.pressureMode;
            	
    			final CharSequence[] pressureModeItems = {"Initial Touch", "Dynamic", "Toggle" };
	    		
		    	AlertDialog.Builder pressureModeBuilder = new AlertDialog.Builder(this);
		    		pressureModeBuilder.setTitle(getString(R.string.listPositioningModeTitle));
		    		pressureModeBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				pressureModeDialog.dismiss();
		    			}
			    	});
		    		pressureModeBuilder.setSingleChoiceItems(pressureModeItems, pressureModePos, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int item) {
		    				// Passes the index of the chosen label (0, 1 or 2) to
		    				// SettingsActivity.
		    				SettingsActivity.setPressureMode(item);
		    				pressureModeDialog.dismiss();
		    			}
	    			});
            	pressureModeDialog = pressureModeBuilder.create();
            	pressureModeDialog.show();
    		break;
    		
            case R.id.action_pressure_sensitivity:
            	AlertDialog.Builder pressureSensitivityBuilder = new AlertDialog.Builder(this);
            		pressureSensitivityBuilder.setTitle("Pressure Sensitivity");
            		pressureSensitivityBuilder.setMessage("Adjust the amout of pressure you must apply before a click is registered");
            		
            	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	View view = inflater.inflate(R.layout.pref_seekbar_dialog, null);
            	final TextView txtProgress = (TextView) view.findViewById(R.id.text_progress);
            	final SeekBar seekbarPressureSensitivity = (SeekBar) view.findViewById(R.id.pressure_seek_bar);
            	pressureSensitivityBuilder.setView(view);
            	
            	pressureSensitivityBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				pressureSensitivityDialog.dismiss();
	    			}
		    	});
            	
            	pressureSensitivityBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				// Saves the value last written by onProgressChanged, as text. For example,
	    				// progress 35 is saved as "0.35".
	    				SettingsActivity.setPressureSensitivity(Double.toString(pressureSensitivity), true);
	    				pressureSensitivityDialog.dismiss();
	    			}
		    	});
            	
            	pressureSensitivityDialog = pressureSensitivityBuilder.create();
            	// Each time the dialog opens, the label and slider start from the saved Global
            	// value. For example, 0.35 becomes progress 35, and the int cast truncates any
            	// finer fraction.
            	pressureSensitivityDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					
					@Override
					public void onShow(DialogInterface dialog) {
						txtProgress.setText(Double.toString(Global.pressureSensitivity));
						seekbarPressureSensitivity.setProgress((int)(Global.pressureSensitivity * 100));
					}
				});
            	
            	seekbarPressureSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// fromUser is not checked, so calls to setProgress from code also
							// update the pending value and the label.
							pressureSensitivity = progress / 100d;
							txtProgress.setText(Double.toString(pressureSensitivity));
					}
            		
            	});
            	pressureSensitivityDialog.show();
            	break;
            	
            case R.id.action_auto_clear:
            	item.setChecked(!item.isChecked()); //Toggle state
            	Global.isAutoClearEnabled = item.isChecked();
            	break;
            case R.id.action_clear_canvas:
            	// Clears the drawing by filling the shared static canvas with white.
            	DrawingView.mCanvas.drawColor(Color.WHITE);
            	break;
            case R.id.action_bar_enabled:
            	item.setChecked(!item.isChecked()); //Toggle state
            	// The new check state drives both the action bar and the Global flag, which
            	// onCreate reads to restore the bar.
            	if(item.isChecked()) {
            		getActionBar().show();
            		Global.isActionBarEnabled = true;
            	} else {
            		getActionBar().hide();
            		Global.isActionBarEnabled = false;
            	}
            	break;
            case R.id.action_close:
            	// Same shutdown sequence as the second back press in onKeyDown.
            	if(Global.cmode == 0) {
            		Global.c.send(Global.SERVER_CLOSE);
            		Global.c.close();
            	} else if(Global.cmode == 1) {
            		// usbconnected is cleared and the landscape lock from absolute mode is
            		// released before the USB close command is sent.
            		Global.usbconnected = false;
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            		Global.usbServer.send(Global.CLIENT_CLOSE);
            		Global.usbServer.close();
            	}
            	
            	SettingsActivity.updateControls();
            	finish();
            	break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
		return handled;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
       	
       	//Keep screen on always
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       	// Assigned before anything that reaches the activity through the static field.
       	mainActivityContext = this;
       	// Absolute mode uses landscape, as it does when it is chosen from the menu.
       	if(Global.absoluteMode)
       		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
       	
        setContentView(R.layout.activity_main);
        
        //Hide UI elements
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	// hideUi must run before the listener below can fire, because it creates
        	// mHideRunnable.
        	hideUi(mainActivityContext);
        	getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// When the system bars come back, the hide flags are applied again.
					if(visibility == View.SYSTEM_UI_FLAG_VISIBLE)
						mHideRunnable.run();
						
				}
        	});
        }
        
        if(Global.isActionBarEnabled)
        	getActionBar().show();
        else
    		getActionBar().hide();
        
        Display display = mainActivityContext.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Stores the display height in pixels for shared use.
		Global.dimY = size.y; 
        
        // Timer that clears the back-press window.
        countdown = new Timer();
        
        dv = new DrawingView(this);
        setContentView(dv);

		
		// Shared paint: an anti-aliased black stroke, 12 px wide, with round joins and caps.
		Global.mPaint = new Paint();
		Global.mPaint.setAntiAlias(true);
		Global.mPaint.setDither(true);
		Global.mPaint.setColor(Color.BLACK);
		Global.mPaint.setStyle(Paint.Style.STROKE);
		Global.mPaint.setStrokeJoin(Paint.Join.ROUND);
		Global.mPaint.setStrokeCap(Paint.Cap.ROUND);
		Global.mPaint.setStrokeWidth(12);
    }
    
    @Override
    protected void onDestroy() {
    	// Ends the Timer thread that onCreate started for the back-press window.
    	countdown.cancel();
    	super.onDestroy();
    }
    
    /**
     * Checks in order and returns true at the first match: an advertised system feature, a
     * model-name prefix, then an exact model name from mSPenDevices when the manufacturer matches.
     */
    public boolean isSPenSupported() {
    	FeatureInfo[] features = this.getPackageManager().getSystemAvailableFeatures();
    	for(FeatureInfo feature: features) {
    		if(SPEN_FEATURE.equalsIgnoreCase(feature.name)) {
    			return true;
    		}
    	}
    	
    	//check for Note model names
    	if(Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith(NOTE)) {
    		return true;
    	}
    	
        //for other models, check against the known list
        if(SAMSUNG.equalsIgnoreCase(Build.MANUFACTURER)) {
        	for(String m: mSPenDevices) {
        		if(m.equalsIgnoreCase(Build.MODEL)) {
        			return true;
        		}
        	}
        }
        
    	return false; //No S-pen support
    }
    
    //list of some known S-pen devices
    private final String[] mSPenDevices = {"9000", "9002", "9005", "7100", "7000", ""};
    
    /**
     * Rebuilt by every hideUi call. It always targets mainActivityContext, not the activity passed
     * to hideUi.
     */
    public static Runnable mHideRunnable;

    @SuppressLint("InlinedApi")
	public static void hideUi(final Activity act) {
    	// Immersive without sticky, so a swipe reveals the bars and fires the visibility listener
    	// set in onCreate.
    	final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;
    	act.getWindow().getDecorView().setSystemUiVisibility(flags);
    	mHideRunnable = new Runnable() {
			@Override
			public void run() {
				hideUi(mainActivityContext);
			}
    	};
    	
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = true;
		// A repeat count of 0 ignores the auto-repeat events that holding back would produce.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if(!waiting) {
				Global.showToast(getApplicationContext(), "Press back again to close the connection");
				waiting = true;
				// After 2000 ms the flag is cleared, so a later press starts the window again
				// rather than closing.
				countdown.schedule(new TimerTask() {
					@Override
					public void run() {
						waiting = false;
					}
				}, 2000);
			} else {
				if(Global.cmode == 0) {
					Global.c.send(Global.SERVER_CLOSE);
					Global.c.close();
				} else if(Global.cmode == 1) {
					Global.usbconnected = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					Global.usbServer.send(Global.CLIENT_CLOSE);
					Global.usbServer.close();
				}
				
				SettingsActivity.updateControls();
		    	finish();
			}
			
			return true; //Back key is consumed here
		} else {
			if(keyCode == KeyEvent.KEYCODE_SHIFT_LEFT){
        		// Left shift is the only key forwarded on press, with a fixed second value. Every
        		// other key is forwarded on release in onKeyUp.
        		DrawingView.sendCommand(new short[]{10009, 100});
			}
			// Keys other than back still reach the default handling.
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	 }
 
	 @Override
	 public boolean onKeyUp(int keyCode, KeyEvent event) {
		 // Sends the same leading value as onKeyDown, with the key code cast to short as the
		 // second element.
		 if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) { //Forward every key except back and menu
			 DrawingView.sendCommand(new short[]{10009, (short)keyCode});
		 }
		 	
		 return super.onKeyUp(keyCode, event);
	 }
	 
	public static void sPenOut() {
		// Sets the shared flag to true. sPenIn sets it back to false.
		Global.sPenEnabled = true;
	}
	
	public static void sPenIn() {
		Global.sPenEnabled = false;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		   // The list stores newValue only after this returns. findIndexOfValue gives -1 when the
		   // value matches no entry.
		   int index = SettingsActivity.prefPositioning.findIndexOfValue((String)newValue);
		   // An index of -1, meaning no entry matched, is passed on unchanged.
		   SettingsActivity.setPositioningMode(index);
		return true;
	}
}
