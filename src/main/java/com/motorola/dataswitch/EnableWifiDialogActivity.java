/*
 * Activity that collapses the status bar and shows a non-cancelable alert asking the user to turn
 * on Wi-Fi, with a "don't show again" checkbox. Either button stores a checked box under
 * "DontShowWifiEnableDialogAgain" through DataSwitchUtil. The receiver checks that key before
 * starting the Wi-Fi-enable dialog. OK also opens the system Wi-Fi settings. The activity finishes
 * after a button press or when the user leaves it, and it dismisses the alert in onDestroy.
 */
package com.motorola.dataswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * Dialog asking the user to enable Wi-Fi
 */
public class EnableWifiDialogActivity extends Activity implements
		View.OnClickListener {

	private AlertDialog mAlertDialog = null;
	Context mContext = null;
	/**
	 * Pref key written when the checkbox is ticked; it must match the key the receiver reads for
	 * this dialog.
	 */
	String mDialogType = "DontShowWifiEnableDialogAgain";
	AlertDialog.Builder mAlert = null;
	private CheckBox mCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = this;
		// Collapses the notification shade so the alert is not hidden behind it.
		StatusBarManager statusBar = (StatusBarManager) getSystemService(STATUS_BAR_SERVICE);
		statusBar.collapsePanels();
		mAlertDialog = createAlertDialog();
		mAlertDialog.show();

	}

	/**
	 * Left empty on purpose: the checkbox state is read only when a button is pressed.
	 */
	@Override
	public void onClick(View v) {

	}

	private AlertDialog createAlertDialog() {

		mAlert = new AlertDialog.Builder(this);
		mAlert.setIcon(R.drawable.ic_dialog_warning);
		// Back cannot dismiss the alert, so only the two buttons or leaving the activity end it.
		mAlert.setCancelable(false);
		mAlert.setMessage(R.string.enableWifi);
		mAlert.setTitle(R.string.title_for_enable_wifi);

		LinearLayout layout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mCheckBox = new CheckBox(this);
		mCheckBox.setClickable(true);

		mCheckBox.setText(R.string.dontshow);
		mCheckBox.setOnClickListener(this);

		mCheckBox.setLayoutParams(checkBoxParams);
		layout.setPadding(15, 6, 6, 5);
		layout.addView(mCheckBox);
		mAlert.setView(layout);

		mAlert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// A ticked box is saved before leaving, so the receiver stops launching
						// this dialog.
						if (mCheckBox.isChecked()) {
							DataSwitchUtil.updateIsDialogNeedToShowAgainValue(
									mContext, mDialogType);
						}

						if (Log.isLoggable("NotifyEnableWifi",
								Log.DEBUG))
							Log.d("NotifyEnableWifi",
									"Launch Wifi Setting Screen");

						Intent openWifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
						openWifi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Finishing right after the launch keeps this transparent host from
						// staying under the settings screen.
						mContext.startActivity(openWifi);
						finish();

					}
				});

		mAlert.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						if (mCheckBox.isChecked()) {
							DataSwitchUtil.updateIsDialogNeedToShowAgainValue(
									mContext, mDialogType);
						}
						finish();
					}
				});

		return mAlert.create();

	}

	@Override
	protected void onUserLeaveHint() {
		if (Log.isLoggable("NotifyEnableWifi", Log.DEBUG))
			Log.d("NotifyEnableWifi",
					"onUserLeaveHint in EnableWifiDialogActivity");
		super.onUserLeaveHint();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the alert window from outliving its activity when finish() is
		// called.
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		super.onDestroy();
	}
}
