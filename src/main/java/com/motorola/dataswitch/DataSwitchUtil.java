/*
 * Static helpers shared by the receiver and the dialog activities. They hold intent action
 * strings, write "don't show again" choices to the shared pref file, and decide whether a launched
 * app should get a connectivity prompt. isDialogNeedToShow combines an INTERNET-permission check
 * with a resource whitelist. getActiveDataConnectionInfo sorts the current network state into a
 * case number that the receiver maps to a dialog. A static flag lets code in the same process mark
 * a mobile-data change as made by this feature.
 */
package com.motorola.dataswitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class DataSwitchUtil {

	public static String ACTION_DATA_CHARGE_DIALOG = "com.motorola.dataswitch."
			+ "SHOW_DATA_CHARGE_DIALOG";

	public static String ACTION_DATA_CONNECTION_DIALOG = "com.motorola."
			+ "dataswitch.SHOW_DATA_CONNECTION_DIALOG";

	public static String ACTION_APP_LAUNCH = "com.motorola."
			+ "blur.apps.ACTION_APP_LAUNCHED";

	public static String ACTION_WIFI_DIALOG = "com.motorola.dataswitch."
			+ "SHOW_WIFI_DIALOG";

	public static String ACTION_WIFI_SEARCH_DIALOG = "com.motorola."
			+ "dataswitch.SHOW_WIFI_SEARCH_DIALOG";

	public static String ACTION_WIFI_ENABLE_DIALOG = "com.motorola."
			+ "dataswitch.SHOW_WIFI_ENABLE_DIALOG";

	/**
	 * Process-wide and not persisted; it resets to false whenever the process restarts.
	 */
	public static boolean mMobileDataSetFromDataSwitch = false;

	/**
	 * dialogType is used as the pref key, for example "DontShowWifiEnableDialogAgain". Storing
	 * true makes the receiver skip starting that dialog from then on.
	 */
	public static void updateIsDialogNeedToShowAgainValue(Context context,
			String dialogType) {

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"dataswitch_shared_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPrefEditor = sharedPrefs.edit();
		sharedPrefEditor.putBoolean(dialogType, true);
		sharedPrefEditor.apply();
	}

	/**
	 * True only when the app requests INTERNET and is not whitelisted. An unknown package fails
	 * the permission check, so the result is false.
	 */
	public static boolean isDialogNeedToShow(String packageName, Context context) {
		boolean dialogNeedToShow = false;

		boolean appRequiredDataConnection = isAppRequiredDataConnection(
				packageName, context);
		boolean isInWhiteList = isInWhiteList(packageName, context);

		if (appRequiredDataConnection && !isInWhiteList) {
			dialogNeedToShow = true;
		}

		return dialogNeedToShow;
	}

	/**
	 * The checks run in order. An active connected network gives 0, whatever the radios are doing.
	 * Then mobile data off gives 1, data on with Wi-Fi on gives 2, and data on with Wi-Fi off
	 * gives 3.
	 */
	public static int getActiveDataConnectionInfo(Context context) {
		int requiredCase = -1;

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// Current network state
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (Log.isLoggable("DataSwitch", Log.DEBUG))
			Log.d("DataSwitch",
					"Wif settings = " + wifiManager.isWifiEnabled());

		// Example: connected over Wi-Fi with mobile data off still returns 0, so the receiver
		// shows no dialog.
		if (networkInfo != null && networkInfo.isConnected()) {
			if (Log.isLoggable("DataSwitch", Log.DEBUG))
				Log.d("DataSwitch",
						"Active Data Connection is available returning 0");
			requiredCase = 0;

		} else if (!connMgr.getMobileDataEnabled()) {
			// case Data is disabled.

			if (Log.isLoggable("DataSwitch", Log.DEBUG))
				Log.d("DataSwitch",
						"Mobile Data is Disabled,  returning 1");
			requiredCase = 1;

		} else if (connMgr.getMobileDataEnabled()
				&& wifiManager.isWifiEnabled()) {
			if (Log.isLoggable("DataSwitch", Log.DEBUG))
				Log.d("DataSwitch",
						"Mobile Data is enabled , Wifi is enabled but disconnected , returning 2");
			requiredCase = 2;

		} else if (connMgr.getMobileDataEnabled()
				&& !wifiManager.isWifiEnabled()) {
			if (Log.isLoggable("DataSwitch", Log.DEBUG))
				Log.d("DataSwitch",
						"Mobile Data is enabled , Wifi is off , returning 3");
			requiredCase = 3;
		}

		return requiredCase;
	}

	public static boolean isAppRequiredDataConnection(String packageName,
			Context context) {
		boolean dataRequired = false;
		PackageManager pm = context.getPackageManager();
		String[] requestedPermissions = null;

		try {
			// Only the requested-permission list is loaded. A package that cannot be found is
			// logged and treated as needing no data.
			PackageInfo packageInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			if (packageInfo != null) {
				requestedPermissions = packageInfo.requestedPermissions;
				if (requestedPermissions != null) {
					// Stops at the first exact "android.permission.INTERNET" entry; apps that
					// declare no permissions give false.
					for (String permit : requestedPermissions) {
						if ("android.permission.INTERNET".equals(permit)) {
							dataRequired = true;
							break;
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			if (Log.isLoggable("DataSwitch", Log.DEBUG))
				Log.d("DataSwitch",
						"PackageManager.NameNotFoundException:" + e);
		}

		return dataRequired;
	}

	/*
	 * Check whether app present in white list or not
	 */
	public static boolean isInWhiteList(String packageName, Context context) {
		// The whitelist is a string-array resource, matched by exact package name.
		String[] list = context.getResources().getStringArray(
				R.array.whitelisted_apps);
		List<String> arrayList = Arrays.asList(list);

		return arrayList != null && arrayList.contains(packageName);
	}

	/**
	 * The receiver clears this flag after it sees the enable broadcast it stands for.
	 */
	public static void settingMobileDataFromDataSwitch(boolean flag) {
		mMobileDataSetFromDataSwitch = flag;
	}

	public static boolean isMobileDataSetFromDataSwitch() {

		return mMobileDataSetFromDataSwitch;

	}
}
