/*
 * Gives every test the same starting phone. It holds the application, the app's preferences file,
 * and the telephony, connectivity and Wi-Fi managers whose Robolectric shadows tests adjust.
 * Helpers run the main looper and reach dialogs. The @Before method runs before each subclass
 * test, so the feature is switched back on and the static data flag is cleared every time.
 */
package com.motorola.dataswitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Plays the phone's part for the tests: the feature switch, mobile data, Wi-Fi and the SIM. */
@RunWith(RobolectricTestRunner.class)
public abstract class DataSwitchTestSupport {

	static final String SIM_A = "310260000000001";

	Application app;
	SharedPreferences prefs;
	TelephonyManager tm;
	ConnectivityManager cm;
	WifiManager wifi;

	@Before
	public void phone() {
		app = RuntimeEnvironment.getApplication();
		setFeature(1);
		// The file name must match the app's preferences file; mode 0 is private.
		prefs = app.getSharedPreferences("dataswitch_shared_pref", 0);
		tm = app.getSystemService(TelephonyManager.class);
		// Maps the default data subscription to this same manager, so per-subscription lookups see
		// the data state the tests set on tm.
		shadowOf(tm).setTelephonyManagerForSubscriptionId(
				SubscriptionManager.getDefaultDataSubscriptionId(), tm);
		cm = app.getSystemService(ConnectivityManager.class);
		wifi = app.getSystemService(WifiManager.class);
		DataSwitchUtil.settingMobileDataFromDataSwitch(false);
	}

	void setFeature(int value) {
		Settings.System.putInt(app.getContentResolver(), "dataswitch_feature_enabled", value);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view and lets the main looper run what the click posted. */
	void click(View view) {
		view.performClick();
		idle();
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The dialog's "don't show again" box. */
	static CheckBox checkBox(View view) {
		// Depth-first search of the view tree that returns the first CheckBox met, or null when
		// there is none.
		if (view instanceof CheckBox)
			return (CheckBox) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CheckBox box = checkBox(((ViewGroup) view).getChildAt(i));
				if (box != null)
					return box;
			}
		}
		return null;
	}

	/** The started intent must resolve, through the manifest, to the given activity. */
	String resolvedClass(Intent intent) {
		// resolveActivity returns null when nothing matches, so a missing manifest entry ends the
		// test with an exception.
		return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}
}
