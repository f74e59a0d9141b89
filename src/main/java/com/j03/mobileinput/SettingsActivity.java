package com.j03.mobileinput;

import static com.j03.mobileinput.Global.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.WindowManager;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Preference screen that copies its settings into the static fields from Global and starts either
 * the WiFi client or the USB server. The static preference fields are assigned in loadUI, so the
 * static methods here need onCreate to have run first.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	private Preference prefConnect;
	private ListPreference prefMode;
	public static ListPreference prefPositioning;
	public static CheckBoxPreference prefActionBarEnabled;
	public static CheckBoxPreference prefAutoClearEnabled;
	public static CheckBoxPreference prefRightClickEnabled;
	public static CheckBoxPreference prefZoomEnabled;
	public static CheckBoxPreference prefScrollEnabled;
	public static CheckBoxPreference prefPressureEnabled;
	private static ListPreference prefPressureMode;
	private static ListPreference prefPressureSensitivity;
	// Sets custom pressure sensitivity value, only enabled in combo box is "Custom"
	public static EditTextPreference prefCustomPressureSensitivity;
	private Preference prefWishlist;
	private Preference prefHelp;
	private Preference prefAbout;
	private CheckBoxPreference prefAuto;
	private EditTextPreference prefIp;
	private EditTextPreference prefPort;
    private SharedPreferences prefs;
    public SharedPreferences.OnSharedPreferenceChangeListener spChanged;
    public static Activity prefContext;
	// Passes boolean to inform connect success/failure
    private final BlockingQueue<Boolean> threadPass = new LinkedBlockingQueue<Boolean>();
	// Loading screen for USB connection
    public static ProgressDialog usbProgress;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}
	
	// Synchronize menu status with prefs
	public static void updateControls(){ 
		prefActionBarEnabled.setChecked(isActionBarEnabled);
		prefAutoClearEnabled.setChecked(isAutoClearEnabled);
		prefRightClickEnabled.setChecked(isRightClickEnabled);
		prefZoomEnabled.setChecked(isZoomEnabled);
		prefScrollEnabled.setChecked(isScrollEnabled);
		prefPressureEnabled.setChecked(isPressureClickEnabled);
	}
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUI();

		// Preference change listener, synchronizes with menu
		spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Synchronize and call necessary toggles/methods when
				// individual checkbox preference is toggled
	            if (key.equals(getString(R.string.modeKey))) {
	            	setConnectionMode(true);
	            }
	            else if (key.equals(getString(R.string.posModeKey))) {
	            	// findIndexOfValue returns -1 when no entry matches; setPositioningMode then
	            	// changes neither flag.
	            	setPositioningMode(prefPositioning.findIndexOfValue(prefPositioning.getValue()));
	            }
	            // Auto IP checkbox
	            else if (key.equals(getString(R.string.autoIp))) {
	            	autoIp = prefs.getBoolean(getString(R.string.autoIp), false);
					// The IP field can be edited only while auto IP is off.
					prefIp.setEnabled(!autoIp);
	            }
	            // Show action bar checkbox
	            else if (key.equals(getString(R.string.actionbarKey))) {
	            	isActionBarEnabled = prefs.getBoolean(getString(R.string.actionbarKey), true);
	            }
	            // Auto-clear hover checkbox
	            else if (key.equals(getString(R.string.autoclearKey))) {
	            	isAutoClearEnabled = prefs.getBoolean(getString(R.string.autoclearKey), true);
	            }
				// Enable right-click menu
				else if (key.equals(getString(R.string.rclickKey))) {
					isRightClickEnabled = prefs.getBoolean(getString(R.string.rclickKey), false);
				}
	            // Enable zoom
	            else if (key.equals(getString(R.string.zoomKey))) {
	            	isZoomEnabled = prefs.getBoolean(getString(R.string.zoomKey), false);
	            }
	            // Enable scroll
	            else if (key.equals(getString(R.string.scrollKey))) {
	            	isScrollEnabled = prefs.getBoolean(getString(R.string.scrollKey), false);
	            }
				// Enable pressure click
	            else if (key.equals(getString(R.string.prclickKey))) {
	            	if (prefs.getBoolean(getString(R.string.prclickKey), false)) {
	            		isPressureClickEnabled = true;
	            		prefPressureMode.setEnabled(true);
						prefPressureSensitivity.setEnabled(true);
						// Verify if combo box selection is "Custom"
						if (prefPressureSensitivity.getValue().equals("Custom")) {
							prefCustomPressureSensitivity.setEnabled(true);
						}
	            	}
	            	else {
	            		isPressureClickEnabled = false;
	            		prefPressureMode.setEnabled(false);
						prefPressureSensitivity.setEnabled(false);
						prefCustomPressureSensitivity.setEnabled(false);
					}
	            }
	            // Pressure mode combo box
				else if (key.equals(getString(R.string.pressureClickModeKey))) {
					// -1 makes setPressureMode take the index from the list's current value.
					setPressureMode(-1);
				}
				// Pressure sensitivity combo box
	            else if (key.equals(getString(R.string.pressureClickSensitivityKey))) {
					// Current value of the list
					String sensitivity = prefPressureSensitivity.getValue();
				
					// Apply this to summary instead
					prefPressureSensitivity.setSummary(sensitivity);
					// With override false, the threshold comes from the list selection; the custom
					// text is parsed only when index 3 is selected.
					setPressureSensitivity(prefCustomPressureSensitivity.getText(), false);
	            }
	            else {
	            	// Keys not handled above, such as IP and port, must hold String values,
	            	// because getString is called on them.
	            	updatePrefSummary(prefs, key);
				}			
	        }  
		};

    	prefs.registerOnSharedPreferenceChangeListener(spChanged);
    }

    @Override
    protected void onDestroy() {
    	prefs.unregisterOnSharedPreferenceChangeListener(spChanged);
    	super.onDestroy();
    }

	// Updates summary of selected options
    public void updatePrefSummary(SharedPreferences prefs, String key) {

        Preference pref = findPreference(key);
        pref.setSummary(prefs.getString(key, null));
	}
	
    // Click listener for "Connect" and the link preferences
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		
		// Check if Connect is clicked
		if (key.equals(getString(R.string.connectKey))) {
			// Call these functions to save stored preferences right after clicking Connect
			setConnectionMode(true);
			setPositioningMode(prefPositioning.findIndexOfValue(prefPositioning.getValue()));
			setPressureMode(-1);
			setPressureSensitivity(prefCustomPressureSensitivity.getText(), false);
			
			// If WiFi mode selected
			if (cmode == 0) {
				if (isWifiConnected()) {	
					if (autoIp) {
						try {
							// Returns once the UDP search has written defaultIp from its own
							// thread, so the IP field gets the address that answered.
							getBroadcastAddress();
				
							prefIp.setText(defaultIp);
							prefIp.setSummary(defaultIp);
						}
						catch (IOException e) {}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else {
						defaultIp = prefs.getString(getString(R.string.ipKey), null);
					}
						
					// A port that is not numeric text fails in the worker below, as an unreachable
					// server does.
					final String prt = prefs.getString(getString(R.string.portKey), null);
						
					// Thread to catch exceptions of connecting to server
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								// Constructor initializes with new parameters each time
								c = new Client(defaultIp, Integer.parseInt(prt));
								c.connectToServer();
								// MainActivity is started from the worker thread before success is
								// reported.
								mainIntent = new Intent(SettingsActivity.this, MainActivity.class);
								startActivity(mainIntent);
								threadPass.offer(true);
							} catch (Exception e) {
								threadPass.offer(false);
							}
							// The result is shown on the UI thread, which does not wait for the
							// connect; take() finds the value just offered.
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										if (threadPass.take()) {
											prefConnect.setSummary("Connects to specified server");
											// After a successful connect, auto IP is turned off, so the next
											// Connect reads the address from the IP preference instead of
											// searching again.
											prefAuto.setChecked(false);
											autoIp = false;
											prefIp.setEnabled(true);
										}
										else { 
											prefConnect.setSummary("Failed to connect");
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							});
						}
					});
					
					t.start();
				}
				else {
					showToast(getApplicationContext(), "No WiFi connection detected");
				}
			}
			// If USB mode selected
			else if (cmode == 1) {	
				// isUsbConnected only checks for AC or USB charging, so the server starts either
				// way.
				if (!isUsbConnected(SettingsActivity.this)) {
					showToast(getApplicationContext(),
							"Device not connected. Running anyways");
				}
				
				// Show loading screen
				usbProgress = new ProgressDialog(SettingsActivity.this);
				usbProgress.setTitle("USB Connection");
				usbProgress.setMessage("Waiting for PC...");
				usbProgress.setCancelable(true);
				
				usbProgress.show();
				
				// Lock orientation upon showing loading screen
				lockOrientation(SettingsActivity.this);
				
				usbServer = new USBServer();
				usbServer.start();
				
				// Cancelling unlocks the orientation and clears usbServer, so a later Start Server
				// builds a new instance.
				usbProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						unlockOrientation(SettingsActivity.this);
						
						// Call this to reset the accessory for reconnection
						usbServer.close();
						
						usbServer = null;
					}		
				});
			}
		}
		// Check if Wishlist is clicked
		else if (key.equals(getString(R.string.wishlistKey))) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://www.app.example/changelog.html"));
			startActivity(browserIntent);
		}
		// Check if Help is clicked
		else if (key.equals(getString(R.string.helpKey))) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/downloads.html"));
			startActivity(i);
		}
		
		return true;
	}

	public void getBroadcastAddress() throws IOException, InterruptedException {
		// Runs the search on its own thread and waits for it to write defaultIp. This body never
		// throws the declared IOException.
		Thread t = new Thread(new Runnable() {
			public void run() {
				UDP udp = new UDP();
				defaultIp = udp.search();
			}
		});
		t.start();
		t.join();
	}
	
	// Lock device to its current orientation, preventing "jumping" between orientations
	// when starting server
	public static void lockOrientation(Context c) {
		// Orientations other than portrait and landscape leave the requested orientation
		// unchanged. c must be an Activity for the cast to succeed.
		switch (c.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
		       ((Activity)c).setRequestedOrientation(
		               ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    break;

		case Configuration.ORIENTATION_LANDSCAPE:
		       ((Activity)c).setRequestedOrientation(
		               ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    break;
		}
	    
	}
	
	// Unlocks the lock set by lockOrientation
	public static void unlockOrientation(Context c) {
		((Activity)c).setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	// Sets connection type based on combo box selection value
	private void setConnectionMode(boolean showMessage) {
		// Actively sets premises whenever combo box value changes
		int index = prefMode.findIndexOfValue(prefMode.getValue());
		
		// WiFi mode
    	if (index == 0) {
    		// cmode 0 means WiFi
    		cmode = 0;
    		
    		// Set "Connect" title and summary
    		prefConnect.setTitle("Connect");
    		prefConnect.setSummary("Connects to specified server");
    		
    		// Change current connection type to WiFi
    		prefMode.setSummary("WiFi");
    		
    		// Allows manual configuration of IP/Port
    		prefAuto.setEnabled(true);
    		prefIp.setEnabled(!prefAuto.isChecked());
	    	prefPort.setEnabled(true);
	    	
    	}
    	// USB server mode
    	else if (index == 1) {    		
    		cmode = 1;
    		
    	    // Change "Connect" title to "Start Server", change summary
       		prefConnect.setTitle("Start Server");
    		prefConnect.setSummary("Opens this device for connection via USB to PC");
    		
    		// Change current connection type to USB
    		prefMode.setSummary("USB");
    		
    		// These are disabled to prevent start server from failing
    		prefAuto.setEnabled(false);
    		prefIp.setEnabled(false);
    		prefPort.setEnabled(false);
    		
    	}
	}

	// Set positioning mode here and static value for reference
	public static void setPositioningMode(int index) {
		// Positioning mode: Relative
    	if (index == 0) {
    		relativeMode = true;
    		absoluteMode = false;
    		prefPositioning.setSummary("Relative");
    	}
    	// Positioning mode: Absolute
    	else if (index == 1) {
    		absoluteMode = true;
    		relativeMode = false;
    		prefPositioning.setSummary("Absolute");
    	}
    	
    	// Set value index
    	prefPositioning.setValueIndex(index);
	}
	
	// Sets pressure click mode here and reset index
	//  - Pass *-1* to use the dialog value
	//  - Pass index ranging from 0-2 for manual assignment
	public static void setPressureMode(int overrideIndex) {
		// An override index must be within the entries array, or items[overrideIndex] throws. That
		// branch shows the entry label as the summary, while the -1 branch shows the raw value.
		if (overrideIndex > -1) {
			// Store value in memory
			pressureMode = (short) overrideIndex;
			
			// Get entries in allocation
			CharSequence[] items = prefPressureMode.getEntries();
			
			// Set index value
			prefPressureMode.setValueIndex(overrideIndex);
			
			// Set summary text using stored array entries as basis
			prefPressureMode.setSummary(items[overrideIndex]);
		}
		else {
			// Gets current value set by the preference
			String mode = prefPressureMode.getValue();
			
			// Find index value of current mode value
			int index = prefPressureMode.findIndexOfValue(mode);
			
			// Store value in memory
			pressureMode = (short) index;
			
			// Set summary to *mode*
			prefPressureMode.setSummary(mode);
		}		
	}
	
	// Set pressure sensitivity here and static value for each level
	/** - Pass custom text to *text* string
	 *  - Pass *true* to *override* for manual assignment of pressure value
	 */
	public static void setPressureSensitivity(String text, boolean override) {
		// Gets current value
		String sensitivity = prefPressureSensitivity.getValue();
		
		// Index-to-threshold mapping: 0 gives 0.56, 1 gives 0.72, 2 gives 0.88 and 3 parses the
		// custom text. Any other index, including -1 for an unmatched value, falls back to 0.72.
		// Pen pressure is compared with >= against this value.
		int index;		
		
		// If nothing sent, work with default which sets to dialog value
		if (!override) {
			// Find pressure level based on combo box selection
			index = prefPressureSensitivity.findIndexOfValue(sensitivity);
			
			// For indices 0 to 2, the code below disables this field again.
			prefCustomPressureSensitivity.setEnabled(true);
		}
		else { // Set index value to automatically equal custom value in combo box
			index = 3;
			
			// Change name of preference to "Custom"
			prefPressureSensitivity.setSummary("Custom");
			
			// Set combo box value to index 3, representing Custom
			prefPressureSensitivity.setValueIndex(3);
		}
				
		if (index == 0) {
    		pressureSensitivity = 0.56;
    		
    		// Prevent editing pressure sensitivity unless Custom is selected
    		prefCustomPressureSensitivity.setEnabled(false);
    	}
		else if (index == 1) {
    		pressureSensitivity = 0.72;
    		
    		// Prevent editing pressure sensitivity unless Custom is selected
    		prefCustomPressureSensitivity.setEnabled(false);
    	}
		else if (index == 2) {
    		pressureSensitivity = 0.88;
    		
    		// Prevent editing pressure sensitivity unless Custom is selected
    		prefCustomPressureSensitivity.setEnabled(false);
    	}
		else if (index == 3) { 
			// Only allow editing pressure sensitivity if checkbox is checked
  			if (prefPressureEnabled.isChecked())
  				prefCustomPressureSensitivity.setEnabled(true);
  			
			// Apply this to custom value
			prefCustomPressureSensitivity.setSummary(text);
			// Text such as "0.65" gives 0.65. Null or non-numeric text leaves
			// pressureSensitivity at its previous value.
			try {
				pressureSensitivity = Double.parseDouble(text);
			} catch (NumberFormatException | NullPointerException e) {}
		}
		else {
    		pressureSensitivity = 0.72;
    		
    		// Set summary for custom pressure value to medium value
    		prefCustomPressureSensitivity.setSummary("0.72");
    	}
		
		// Set summaries and stored variable based on stored value, which an override has made Custom
		prefPressureSensitivity.setSummary(prefPressureSensitivity.getValue());
	}
	
	public boolean isWifiConnected() {
		ConnectivityManager cnMg = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cnMg.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	
		if(wifi.isConnected()){
			return true; 
		}
	
		return false;
	}
	
	public static boolean isUsbConnected(Context c) {
	    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    // A null receiver returns the current sticky battery intent without registering anything.
	    // EXTRA_PLUGGED defaults to -1, which counts as not connected.
	    Intent batteryStatus = c.registerReceiver(null, filter);
	    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    // An AC charger also counts as connected, while wireless charging does not.
	    return plugged == BatteryManager.BATTERY_PLUGGED_AC ||
	                         plugged == BatteryManager.BATTERY_PLUGGED_USB;
	}
	
	@SuppressWarnings("deprecation")
	private void loadUI() {
		addPreferencesFromResource(R.xml.preferences);
		prefContext = this;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Check if app is freshly installed
		if (prefs.getBoolean("firstrun", true)) {
			welcomeIntent = new Intent(this, WelcomeActivity.class);
			startActivity(welcomeIntent);
			
			// Set firstrun to false to prevent loading welcome screen for nth time
			prefs.edit().putBoolean("firstrun", false).commit();
		}
	 
        prefConnect = findPreference(getString(R.string.connectKey));
        prefMode = (ListPreference)findPreference(getString(R.string.modeKey));
        prefPositioning = (ListPreference)findPreference(getString(R.string.posModeKey));
        prefActionBarEnabled = (CheckBoxPreference)findPreference(getString(R.string.actionbarKey));
        prefAutoClearEnabled = (CheckBoxPreference)findPreference(getString(R.string.autoclearKey));
		prefRightClickEnabled = (CheckBoxPreference)findPreference(getString(R.string.rclickKey));
        prefZoomEnabled = (CheckBoxPreference)findPreference(getString(R.string.zoomKey));
       	prefScrollEnabled = (CheckBoxPreference)findPreference(getString(R.string.scrollKey));
       	prefPressureEnabled = (CheckBoxPreference)findPreference(getString(R.string.prclickKey));
		prefPressureMode = (ListPreference)findPreference(getString(R.string.pressureClickModeKey));
		prefPressureSensitivity = (ListPreference)findPreference(getString(R.string.pressureClickSensitivityKey));
		prefCustomPressureSensitivity = (EditTextPreference)findPreference(getString(R.string.editCustomPressure));
        prefWishlist = findPreference(getString(R.string.wishlistKey));
        prefHelp = findPreference(getString(R.string.helpKey));
        prefAbout = findPreference(getString(R.string.aboutKey));
        prefAuto = (CheckBoxPreference)findPreference(getString(R.string.autoIp));
        prefIp = (EditTextPreference)findPreference(getString(R.string.ipKey));
        prefPort = (EditTextPreference)findPreference(getString(R.string.portKey));
        
        // Store the screen resolution
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Width and height are stored as short.
        abx = (short) d.getWidth();
        aby = (short) d.getHeight();
        
        // Set summaries on the inflated items
        String[] sumKeys = {
        	getString(R.string.ipKey),
        	getString(R.string.portKey)
        	};
        // Only IP and port get their summaries here; the list summaries are set by the set* calls
        // below.
        for (String key : sumKeys) {
        	updatePrefSummary(prefs, key);
        }
        
        prefConnect.setOnPreferenceClickListener(this);
        prefWishlist.setOnPreferenceClickListener(this);
        prefHelp.setOnPreferenceClickListener(this);
        prefAbout.setOnPreferenceClickListener(this);
        
        // Starts defaulted values of checkboxes constructed by class
        autoIp = prefs.getBoolean(getString(R.string.autoIp), false);
		isActionBarEnabled = prefActionBarEnabled.isChecked();
		isAutoClearEnabled = prefAutoClearEnabled.isChecked();
		isRightClickEnabled = prefRightClickEnabled.isChecked();
		isZoomEnabled = prefZoomEnabled.isChecked();
		isScrollEnabled = prefScrollEnabled.isChecked();
		
		// Check if starts with pressure click enabled
		if (prefPressureEnabled.isChecked()) {
			isPressureClickEnabled = true;
			prefPressureMode.setEnabled(true);
			prefPressureSensitivity.setEnabled(true);
			prefCustomPressureSensitivity.setEnabled(true);
		} else {
			isPressureClickEnabled = false;
			prefPressureMode.setEnabled(false);
			prefPressureSensitivity.setEnabled(false);
			prefCustomPressureSensitivity.setEnabled(false);
		}
        
        // Call all these functions to change values upon load
        // Prevents index value from being "Please choose"
        setConnectionMode(false);
		setPositioningMode(prefPositioning.findIndexOfValue(prefPositioning.getValue()));
		setPressureMode(-1);
		setPressureSensitivity(prefCustomPressureSensitivity.getText(), false);
		
        // If not connected via USB, start by WiFi
		if (!isUsbConnected(SettingsActivity.this)) {
			cmode = 0;    		
			prefConnect.setTitle("Connect");
			prefConnect.setSummary("Connects to specified server");
			prefMode.setValue("WiFi");
			prefMode.setSummary("WiFi");
			prefAuto.setEnabled(true);
			prefIp.setEnabled(!prefAuto.isChecked());
			prefPort.setEnabled(true);
			
		} else { // If connected via USB, select USB mode
			cmode = 1;	
			prefConnect.setTitle("Start Server");
			prefConnect.setSummary("Opens this device for connection via USB to PC");
			prefMode.setValue("USB");
			prefMode.setSummary("USB");
			prefAuto.setEnabled(false);  // Disable when connecting via USB
			prefIp.setEnabled(false);
	       	prefPort.setEnabled(false);
		}

		// Setting About Preference dynamically
		try
		{
			// Shows version name and creator
		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		    // If the package info lookup fails, the About summary is left as it was.
		    String version = pInfo.versionName;
		    
		    prefAbout.setSummary("Slide Version " + version + " - Copyright 2014 Alex M");
		} catch(Exception e) {}
    }
}
