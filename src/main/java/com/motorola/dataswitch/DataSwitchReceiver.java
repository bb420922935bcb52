/*
 * Broadcast receiver that acts only when a settings-provider flag is 1. It reacts to mobile-data
 * toggles, app launches, Wi-Fi state changes, setup completion and SIM loading by updating the
 * private "dataswitch_shared_pref" file, and sometimes by launching a dialog activity. onReceive
 * picks one branch by action, sets at most one notifyIntent, and starts it at the end. Per-SIM
 * data choices are stored as ints keyed by the subscriber id itself. "lastsubscriberId" names the
 * current SIM, and "imsiSet" holds recent ids. When a SIM loads, checkSimChange runs on a new
 * thread: it restores the saved data choice for a known SIM, or opens the data plan screen for a
 * new one.
 */
package com.motorola.dataswitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.android.provider.MotorolaSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class DataSwitchReceiver extends BroadcastReceiver {

	// Context and references
	private Context mContext;
	/**
	 * Set in onReceive and later used by checkSimChange on a worker thread, so onReceive must run
	 * before it.
	 */
	private TelephonyManager tm;
	private ConnectivityManager mCm;

	/**
	 * Working copy of "imsiSet" as a list, so entries can be reordered and the oldest one removed
	 * by index.
	 */
	ArrayList<String> imsiList = new ArrayList<String>();
	/**
	 * A single editor shared by onReceive, setDataOptionForSubscriberId and checkSimChange; each
	 * write is followed by apply().
	 */
	SharedPreferences.Editor sharedPrefsEdit;
	private SharedPreferences mSharedPrefs;
	/**
	 * Subscriber id of the SIM seen last, or "-1" when none has been recorded yet.
	 */
	private String lastsubscriberId;
	private String mSimState;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.mContext = context;

		mSharedPrefs = mContext.getSharedPreferences(
				"dataswitch_shared_pref", Context.MODE_PRIVATE);
		// Feature gate: a missing setting reads as 0, so the receiver returns before touching any
		// other state.
		int enabled = MotorolaSettings.getInt(context.getContentResolver(),
				"dataswitch_feature_enabled", 0);
		boolean feature_dataswitch_enable = enabled == 1;

		if (!feature_dataswitch_enable) {
			return;
		}
		tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		sharedPrefsEdit = mSharedPrefs.edit();

		String action = intent.getAction();
		Intent notifyIntent = null;
		Bundle bundle = intent.getExtras();
		if (action == null)
			return;

		// Each prompt flag is on if either the stored pref or the resource default is true, so a
		// pref can turn a prompt on but not off.
		boolean showPromptWhenDataIsEnabled = mSharedPrefs.getBoolean(
				"ShowPromptWhenDataIsEnabled", false)
				|| mContext.getResources().getBoolean(
						R.bool.ShowPromptWhenDataIsEnabled);
		boolean showPromptWhenLeavingWiFi = mSharedPrefs.getBoolean(
				"ShowPromptWhenLeavingWiFi", false)
				|| mContext.getResources().getBoolean(
						R.bool.ShowPromptWhenLeavingWiFi);
		boolean showPromptToEnableData = mSharedPrefs.getBoolean(
				"ShowPromptToEnableData", false)
				|| mContext.getResources().getBoolean(
						R.bool.ShowPromptToEnableData);
		// Its pref default is true, so when nothing is stored this flag is on whatever the
		// resource says.
		boolean showDataPlanOnSimSwap = mSharedPrefs.getBoolean(
				"ShowDataPlanOnSimSwap", true)
				|| mContext.getResources().getBoolean(
						R.bool.ShowDataPlanOnSimSwap);
		boolean isDataEnableDialogShown = mSharedPrefs.getBoolean(
				"isDataEnableDialogShown", false);

		// "-1" is the "no SIM yet" marker; setDataOptionForSubscriberId ignores writes under it.
		lastsubscriberId = mSharedPrefs
						.getString("lastsubscriberId", "-1");
		mCm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// MOBILE_DATA_ENABLED broadcasts without the "userMobileDataEnabled" extra are ignored
		// entirely, before any later branch can match them.
		if (action.equals("com.motorola.android.net.conn.MOBILE_DATA_ENABLED")
				&& (!intent.hasExtra("userMobileDataEnabled"))) {
			return;
		} else if (!showPromptWhenDataIsEnabled
				&& action.equals("com.motorola.android.net.conn.MOBILE_DATA_ENABLED")
				&& bundle != null) {
			// With prompting off, the user's choice is just recorded for the current SIM: true
			// stores 1, false stores 0.
			boolean mobileDataEnabled = bundle.getBoolean("userMobileDataEnabled", false);
			int useroption=mobileDataEnabled?1:0;
			setDataOptionForSubscriberId(lastsubscriberId, useroption);
			
			}
		else if (showPromptWhenDataIsEnabled
				&& action.equals("com.motorola.android.net.conn.MOBILE_DATA_ENABLED")
				&& bundle != null) {
			if (Log.isLoggable("DataSwitch", Log.DEBUG)) {
				Log.d("DataSwitch",
						"DataSwitchReceiver:showPromptWhenDataIsEnabled is true");
			}
			boolean mobileDataEnabled = bundle.getBoolean(
					"userMobileDataEnabled", false);
			// Turning data off never prompts; it stores 0 and clears the marker that a dialog
			// already handled this enable.
			if (!mobileDataEnabled) {
				// User manual switched off the mobile data .
				// Don't display data charge dialog and return
				if (Log.isLoggable("DataSwitch", Log.DEBUG))
					Log.d("DataSwitch",
							"Imsi swaped changing pref val from true to false & returning \\n" +
							" not showing dialog in false");
				// Storing value against current imsi .
				setDataOptionForSubscriberId(lastsubscriberId, 0);
				sharedPrefsEdit
						.putBoolean("isDataEnableDialogShown", false);
				sharedPrefsEdit.apply();
				return;

			} else {
				// The static flag marks an enable done by this feature. It is cleared here so the
				// next manual enable is not taken for one.
				if (DataSwitchUtil.isMobileDataSetFromDataSwitch()) {
					// If Data is enabled from Notification bar dialog.

					// Storing value against current imsi .
					setDataOptionForSubscriberId(lastsubscriberId, 1);
					DataSwitchUtil.settingMobileDataFromDataSwitch(false);
				} else {
					// User manual switched on the mobile data .
					// Check whether dialog is displayed or not ?
					if (isDataEnableDialogShown) {
						
						if (Log.isLoggable("DataSwitch", Log.DEBUG))
							Log.d("DataSwitch",
									"Imsi swaped changing pref val from true to false & returning " +
									" not showing dialog in true");
						// If dialog is already displayed .
						// No Need to do anything set pref false & return ;
						sharedPrefsEdit
								.putBoolean("isDataEnableDialogShown", false);
						sharedPrefsEdit.apply();
					} else {
						// First manual enable while the charge dialog is still allowed: data is
						// switched back off, 0 is stored for this SIM, and the data-charge dialog
						// is queued.
						if (!mSharedPrefs
								.getBoolean("DontShowDataChargeDialogAgain",
										false)) 
						{
							// User switched on the mobile data.
							// Disable the mobile data. 
							tm.setDataEnabled(false);
							// Storing value against current imsi .
							setDataOptionForSubscriberId(lastsubscriberId, 0);
							notifyIntent = new Intent(
									DataSwitchUtil.ACTION_DATA_CHARGE_DIALOG);

						} else {
							if (!mSharedPrefs.getBoolean(
									"DontShowDataChargeDialogAgain", false))
								return;
							// The user opted out of the charge dialog, so the manual enable is
							// kept and stored as 1.
							setDataOptionForSubscriberId(lastsubscriberId, 1);
						}
					}
				}

			}
		} else if ("com.motorola.blur.setupprovider.action.POST_SETUP"
				.equals(action)) {
			// checkSimChange only opens the data plan screen once this is true.
			sharedPrefsEdit.putBoolean("isSetupComplete",
					true);
			sharedPrefsEdit.apply();
		} else if (showPromptToEnableData
				&& action.equals(DataSwitchUtil.ACTION_APP_LAUNCH)) {
			if (Log.isLoggable("DataSwitch", Log.DEBUG)) {
				Log.d("DataSwitch",
						"DataSwitchReceiver:showPromptToEnableData is true");
			}

			// A prompt is considered only for launched apps that request INTERNET and are not
			// whitelisted.
			if (bundle != null
					&& DataSwitchUtil.isDialogNeedToShow(
							bundle.getString("appPackage"), mContext)) {

				int dataConnection = DataSwitchUtil
						.getActiveDataConnectionInfo(mContext);

				// Cases come from getActiveDataConnectionInfo. 1 means mobile data off, 2 means
				// data on with Wi-Fi on but not connected, 3 means data on with Wi-Fi off. 0
				// (already connected) and -1 match no case, so no dialog is shown.
				switch (dataConnection) {
				case 1:
					if (!mSharedPrefs
							.getBoolean("DontShowDataEnableDalogAgain",
									false)) {
						notifyIntent = new Intent(
								DataSwitchUtil.ACTION_DATA_CONNECTION_DIALOG);
					}
					break;

				case 2:
					if (!mSharedPrefs
							.getBoolean("DontShowWifiSearchDialogAgain",
									false)) {
						notifyIntent = new Intent(
								DataSwitchUtil.ACTION_WIFI_SEARCH_DIALOG);
					}
					break;

				case 3:
					if (!mSharedPrefs
							.getBoolean("DontShowWifiEnableDialogAgain", false)) {
						notifyIntent = new Intent(
								DataSwitchUtil.ACTION_WIFI_ENABLE_DIALOG);
					}
					break;
				}
			
			}
		} else if (showPromptWhenLeavingWiFi
				&& action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				&& !mSharedPrefs.getBoolean("DontShowWifiDalogAgain", false)) {
			if (Log.isLoggable("DataSwitch", Log.DEBUG)) {
				Log.d("DataSwitch",
						"DataSwitchReceiver:showPromptWhenLeavingWiFi is true");
			}
			WifiManager wifimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wifimanager.getConnectionInfo();
			if (connectionInfo != null) {
				ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				SupplicantState state = connectionInfo.getSupplicantState();
				NetworkInfo.DetailedState networkstate = WifiInfo.getDetailedStateOf(state);
				boolean mobileEnabled = connMgr.getMobileDataEnabled();
				boolean wifiEnabled = wifimanager.isWifiEnabled();
				if (mobileEnabled && wifiEnabled && networkstate == NetworkInfo.DetailedState.DISCONNECTED)
					notifyIntent = new Intent(
							DataSwitchUtil.ACTION_WIFI_DIALOG);
			}
		} else if ("android.intent.action.SIM_STATE_CHANGED".equals(intent
				.getAction())) {
			// The SIM state string is read from the "ss" extra; only "LOADED" triggers the SIM
			// check.
			mSimState = intent
					.getStringExtra("ss");
			if (showDataPlanOnSimSwap && mSimState != null
					&& mSimState.equals("LOADED")) {		
				// Subscriber lookup, pref writes and activity launch happen off the broadcast
				// thread.
				runCheckSimChange();
			}
		}
		// Every branch sets at most one intent. NEW_TASK is needed because a receiver context has
		// no activity task.
		if (notifyIntent != null) {
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mContext.startActivity(notifyIntent);
		}

	}

	/**
	 * Each call starts a fresh thread that uses the fields onReceive has just set (tm,
	 * mSharedPrefs, sharedPrefsEdit, mContext).
	 */
	void runCheckSimChange() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				checkSimChange();
			}
		};
		thread.start();
	}

	/**
	 * The choice is stored under the subscriber id itself as the pref key: 1 means data on, 0
	 * means off. A null or "-1" id writes nothing.
	 */
	private void setDataOptionForSubscriberId(String lastsubscriberId,
			int useroption) {
		if (lastsubscriberId != null && (!lastsubscriberId.equals("-1")))
		{
			sharedPrefsEdit
					.putInt(lastsubscriberId, useroption);
			sharedPrefsEdit.apply();
			if (Log.isLoggable("DataSwitch", Log.DEBUG))
				Log.d("DataSwitch", "Setting the user data option as "
						+ useroption + "  for imsi " + lastsubscriberId);
		}
	}

	void checkSimChange() {
		// Re-read because this runs later on its own thread and the pref may have changed since
		// onReceive.
		lastsubscriberId = mSharedPrefs.getString(
				"lastsubscriberId", "-1");

		String subscriberId = tm.getSubscriberId();
		Set<String> imsiSet = mSharedPrefs.getStringSet(
				"imsiSet", null);
		if (Log.isLoggable("DataSwitch", Log.DEBUG)) {
			Log.d("DataSwitch", "subscriber id = " + subscriberId);
		}
		// With no readable subscriber id, nothing is stored or changed.
		if (subscriberId == null)
			return;
		else {

			if (imsiSet == null) {
				imsiSet = new LinkedHashSet<String>();
				imsiList = new ArrayList<String>();
			} else
				imsiList = new ArrayList<String>(imsiSet);
			if (!imsiSet.contains(subscriberId)) {
				if (Log.isLoggable("DataSwitch", Log.DEBUG)) {
					Log.d("DataSwitch",
							"imsiSet does not contain the subscriber id "
									+ subscriberId);
				}

				// The stored set keeps no order; the last subscriber id is the newest of its entries.
				if (imsiList.remove(lastsubscriberId))
					imsiList.add(lastsubscriberId);
				// Example: stored {A,B} with last B and new SIM C. The list becomes [A,B] with B
				// moved to the end, then [A,B,C]. C becomes lastsubscriberId.
				imsiList.add(subscriberId);
				Set<String> imsi = new LinkedHashSet<String>(imsiList);
				sharedPrefsEdit.putString("lastsubscriberId",
						subscriberId);
				sharedPrefsEdit.putStringSet("imsiSet", imsi);
				sharedPrefsEdit.apply();
				if (Log.isLoggable("DataSwitch", Log.DEBUG))
					Log.d("DataSwitch", " added imsi " + subscriberId
							+ "now the set becomes " + imsi);
				// display the dialog only if the setup process is complete
				if (mSharedPrefs.getBoolean("isSetupComplete", false)) {
					if (Log.isLoggable("DataSwitch", Log.DEBUG)) {
						Log.d("DataSwitch",
								"displaying the data settings screen new imsi");
					}
					Intent intent = new Intent(mContext,
							DataPlanSettingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra("SimSwapped", true);
					mContext.startActivity(intent);
				}
				// Continuing the example: [A,B,C] has size 3, so A's stored data option is deleted
				// and the set is rewritten as {B,C}. That keeps the current and previous SIMs.
				if (imsiList.size() == 3) {

					// remove the first entry in the imsiset
					if (Log.isLoggable("DataSwitch", Log.DEBUG))
						Log.d("DataSwitch",
								"Imsiset size is 3, deleting the first entry ...");
					sharedPrefsEdit.remove(imsiList.get(0));
					if (Log.isLoggable("DataSwitch", Log.DEBUG))
						Log.d("DataSwitch", "imsiset contains  " + imsi);

					imsiList.remove(0);
					imsi.clear();
					Set<String> trimmedImsiSet = new LinkedHashSet<String>(imsiList);
					sharedPrefsEdit.putStringSet("imsiSet",
							trimmedImsiSet);
					sharedPrefsEdit.apply();

				}

			} else {

				// A known SIM becomes the current one, and its saved data choice is re-applied.
				if (Log.isLoggable("DataSwitch", Log.DEBUG))
					Log.d("DataSwitch", "IMSI already shown returning "
							+ subscriberId);
				
				sharedPrefsEdit.putString("lastsubscriberId",
						subscriberId);
				sharedPrefsEdit.apply();
				
				// -1 means no choice was stored for this SIM, so mobile data is left as it is.
				int value = mSharedPrefs.getInt(subscriberId, -1);

				
				if (Log.isLoggable("DataSwitch", Log.DEBUG))
					Log.d("DataSwitch", "Data option for subscriberid " + subscriberId + "= " + value);
				if (value == 0) {
					// Setting the Mobile data Off .

					if (Log.isLoggable("DataSwitch", Log.DEBUG)) {
						Log.d("DataSwitch", "Setting connectivitymanager as false");
					}
					
					tm.setDataEnabled(false);
				} else if(value == 1) {
					// Setting the Mobile data ON ,
					if (Log.isLoggable("DataSwitch", Log.DEBUG)) {
						Log.d("DataSwitch", "Setting connectivitymanager as true");
					}
					tm.setDataEnabled(true);
					// Marks that the coming MOBILE_DATA_ENABLED broadcast comes from this restore,
					// so onReceive will not prompt for it.
					sharedPrefsEdit
					.putBoolean("isDataEnableDialogShown", true);
					sharedPrefsEdit.apply();
				}
			}
		}
	}
}
