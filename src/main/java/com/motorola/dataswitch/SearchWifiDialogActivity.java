/*
 * Collapses the status bar panels and shows a non-cancelable dialog suggesting a Wi-Fi search,
 * with a don't-show-again check box. Either button saves the opt-out through DataSwitchUtil under
 * mDialogType if the box is ticked, and OK also opens the Wi-Fi settings in a new task. Both
 * buttons and the user leaving finish the activity, and onDestroy dismisses the dialog.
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

public class SearchWifiDialogActivity extends Activity implements
		View.OnClickListener {
	private AlertDialog mAlertDialog = null;
	private CheckBox mCheckBox;

	Context mContext = null;
	/**
	 * The key handed to DataSwitchUtil when the user opts out; WifiNotInRangeActivity passes a
	 * different key.
	 */
	String mDialogType = "DontShowWifiSearchDialogAgain";

	AlertDialog.Builder mAlert = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		StatusBarManager statusBar = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
		// The panels are collapsed first so they do not cover the dialog.
		statusBar.collapsePanels();

		mAlertDialog = createAlertDialog();
		mAlertDialog.show();
	}

	/**
	 * Check box clicks need no handling here, because its state is read only when a dialog button
	 * is pressed.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Builds the search Wi-Fi dialog with a "don't show again" check box.
	 * 
	 * @return the created dialog
	 */
	private AlertDialog createAlertDialog() {

		/* Create DialogBox according to View Layout */
		mAlert = new AlertDialog.Builder(this);

		/* Build Dialog */
		/* Icon set for image */
		mAlert.setIcon(R.drawable.ic_dialog_warning);
		/* set cancelable false */
		mAlert.setCancelable(false);

		/* set message */
		mAlert.setMessage(R.string.searchWifi);
		mAlert.setTitle(R.string.title_for_search_wifi);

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
						if (mCheckBox.isChecked()) {
							/*
							 * Set Flag to don't show again when user checked
							 * mCheckbox
							 */
							DataSwitchUtil.updateIsDialogNeedToShowAgainValue(
									mContext, mDialogType);
						}

						if (Log.isLoggable("NotifySearchWifi",
								Log.DEBUG)) {
							Log.d("NotifySearchWifi",
									"Launch Wifi Setting Screen");
						}
						/* launch wifi connection screen */
						Intent wifiSetting = new Intent(
								Settings.ACTION_WIFI_SETTINGS);
						// NEW_TASK makes settings run in its own task, so it stays open after
						// finish() removes this activity.
						wifiSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(wifiSetting);

						finish();
					}
				});
		mAlert.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mCheckBox.isChecked()) {
							/*
							 * Set Flag to don't show again when user checked
							 * mCheckbox
							 */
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
		if (Log.isLoggable("NotifySearchWifi", Log.DEBUG)) {
			Log.d("NotifySearchWifi",
					"onUserLeaveHint in SearchWifiDialogActivity");
		}
		super.onUserLeaveHint();
		// Pressing Home or switching away ends the prompt instead of leaving it pending; no
		// opt-out flag is saved in that case.
		finish();
	}

	/*
	 * Destroy the activity
	 */
	@Override
	protected void onDestroy() {
		// The dialog is dismissed before super.onDestroy so its window is not leaked once the
		// owning activity is gone.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		super.onDestroy();
	}

}
