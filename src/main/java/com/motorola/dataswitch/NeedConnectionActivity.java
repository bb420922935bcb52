/*
 * Shows a choice between setting up Wi-Fi and skipping, then reports the outcome to the caller
 * through the result code. Choosing Wi-Fi opens the system Wi-Fi settings for a result and
 * registers a connectivity receiver. Each connectivity broadcast becomes a handler message, and
 * the handler returns RESULT_OK once the active network is Wi-Fi. Skip returns RESULT_FIRST_USER
 * and Back returns RESULT_CANCELED. The receiver field is shared by the register and unregister
 * helpers, so onDestroy can release whatever is still registered.
 */
package com.motorola.dataswitch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

public class NeedConnectionActivity extends Activity {

	private SharedPreferences mPreferences;
	private RadioButton mSetupWifi;
	private RadioButton mSkip;
	private Button mNextButton;
	private Button mBackButton;
	/**
	 * Null while no receiver is registered; both helpers test it, which prevents registering twice
	 * or unregistering twice.
	 */
	ConnectivityReceiver mReceiver = null;
	/**
	 * Links the Wi-Fi settings launch to onActivityResult and to the finishActivity call in the
	 * handler.
	 */
	private static final int REQUEST_CODE_WIFI_SETTING = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = getSharedPreferences("dataswitch_shared_pref",
				MODE_PRIVATE);
		setContentView(R.layout.need_connection);
		mSetupWifi = (RadioButton) findViewById(R.id.setwifi);
		mSkip = (RadioButton) findViewById(R.id.skipcon);
		mSkip.setVisibility(View.VISIBLE);

		mNextButton = (Button) findViewById(R.id.next);
		mBackButton = (Button) findViewById(R.id.back);

		mNextButton.setText(R.string.next);
		mBackButton.setText(R.string.back);

		/*
		 * Use the stored setup selection choice; if none is stored, fall back
		 * to the default value from the config resources.
		 */
		int setupSelectionChoice = mPreferences.getInt(
				"SetupSelectionChoice", -1);

		int setupSelectionChoiceFromConfig = getResources().getInteger(
				R.integer.SetupSelectionChoice);
		// -1 means nothing is stored, so a stored choice always wins over the config value; for
		// example, a stored 3 preselects Skip even if the config says 2.
		if (setupSelectionChoice == -1)
			setupSelectionChoice = setupSelectionChoiceFromConfig;

		// A value of 2 preselects Wi-Fi setup and 3 preselects Skip; any other value, 1 included,
		// leaves both unchecked and Next disabled until a radio button is clicked.
		switch (setupSelectionChoice) {

		case 2:
			if (Log.isLoggable("NeedConnectionActivity", Log.DEBUG)) {
				Log.d("NeedConnectionActivity", "setupSelectionChoice is 2");
			}
			mSetupWifi.setChecked(true);
			mNextButton.setEnabled(true);
			break;

		case 3:
			if (Log.isLoggable("NeedConnectionActivity", Log.DEBUG)) {
				Log.d("NeedConnectionActivity", "setupSelectionChoice is 3");
			}
			mSkip.setChecked(true);
			mNextButton.setEnabled(true);
			break;

		default:
			if (Log.isLoggable("NeedConnectionActivity", Log.DEBUG)) {
				Log.d("NeedConnectionActivity", "setupSelectionChoice is 1");
			}
			mNextButton.setEnabled(false);
			break;
		}

		// These listeners only ever enable Next; once one option has been picked, Next stays
		// enabled.
		mSetupWifi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSetupWifi.isChecked()) {
					mNextButton.setEnabled(true);
				}
			}

		});

		mSkip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSkip.isChecked()) {
					mNextButton.setEnabled(true);
				}
			}

		});

		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSetupWifi.isChecked()) {
					if (Log.isLoggable("NeedConnectionActivity", Log.DEBUG)) {
						Log.d("NeedConnectionActivity",
								"Setup Wifi selected, wifi setting started");
					}
					startActivityForResult(new Intent(
							Settings.ACTION_WIFI_SETTINGS),
							REQUEST_CODE_WIFI_SETTING);
					// Registered right after settings is launched, so a connection made there is
					// noticed while this activity sits underneath; repeated Next clicks reuse the
					// existing receiver.
					registerReceiver();
				}

				if (mSkip.isChecked()) {
					if (Log.isLoggable("NeedConnectionActivity", Log.DEBUG)) {
						Log.d("NeedConnectionActivity",
								"Skip setup started, sent intent to setup app");
					}
					setResult(RESULT_FIRST_USER);
					finish();
				}
			}
		});

		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Log.isLoggable("NeedConnectionActivity", Log.DEBUG)) {
					Log.d("NeedConnectionActivity", "Back button Pressed");
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void registerReceiver() {
		if (mReceiver == null) {
			IntentFilter filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			mReceiver = new ConnectivityReceiver();
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mSetupWifi.setText(R.string.setup_wifi);
		mSkip.setText(R.string.skip_setup);

	}

	protected void unregisterReceiver() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// A connectivity change alone is not enough: only when the active network is Wi-Fi
				// does this close the settings screen it started and return RESULT_OK. Other
				// changes leave both screens and the receiver in place.
				if(isWifiOn()) {
					unregisterReceiver();
					finishActivity(REQUEST_CODE_WIFI_SETTING);
					if (Log.isLoggable("NeedConnectionActivity", Log.DEBUG)) {
						Log.d("NeedConnectionActivity", "Inside the handle");
					}
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
		}
	};

public boolean isWifiOn() {
		ConnectivityManager connManager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isAvailable = false;
		NetworkInfo info = connManager.getActiveNetworkInfo();
	    
		 // With no active network the info is null, which counts as not Wi-Fi.
		 if (info != null) {
		        if (info.getType() == ConnectivityManager.TYPE_WIFI)
		        	isAvailable = true;
             }
  
		return isAvailable;
	}
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = "";

			if (null == intent) {
				return;
			}
			action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// send handler message only on connectivity changed
				Message msg = mHandler.obtainMessage(1);
				mHandler.sendMessage(msg);
			}
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from settings closes this screen; any other result, such as backing
		// out, keeps it open with the receiver still listening.
		if ((requestCode == REQUEST_CODE_WIFI_SETTING)
				&& (resultCode == RESULT_OK)) {
			setResult(RESULT_OK);
		finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Whichever way this screen closes, the connectivity receiver must not outlive it.
		unregisterReceiver();
		super.onDestroy();
	}
	
}
