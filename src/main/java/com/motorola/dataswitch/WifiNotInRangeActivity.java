package com.motorola.dataswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * Warns about leaving Wi-Fi coverage. Yes keeps mobile data as it is. No turns mobile data off.
 */
public class WifiNotInRangeActivity extends Activity implements
		View.OnClickListener {
	private AlertDialog mAlertDialog = null;
	private CheckBox mCheckBox;

	ConnectivityManager mCm;

	/**
	 * Key passed to DataSwitchUtil. It differs from the search dialog's key, so each dialog is
	 * suppressed on its own.
	 */
	String mDialogType = "DontShowWifiDalogAgain";
	Context mContext = null;

	AlertDialog.Builder mAlert = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		mAlertDialog = createAlertDialog();
		mAlertDialog.show();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Builds the leaving Wi-Fi coverage dialog with a "don't show again"
	 * check box.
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
		mAlert.setMessage(R.string.leaving_wifi_coverage_warning);
		mAlert.setTitle(R.string.title_for_wifi_dialog);

		LinearLayout layout = new LinearLayout(getApplicationContext());

		LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mCheckBox = new CheckBox(this);
		mCheckBox.setClickable(true);

		mCheckBox.setText(R.string.dontshow);
		mCheckBox.setOnClickListener(this);
		// The box starts unchecked every time the dialog is built.
		mCheckBox.setChecked(false);
		mCheckBox.setLayoutParams(checkBoxParams);
		layout.setPadding(15, 6, 6, 5);
		layout.addView(mCheckBox);

		mAlert.setView(layout);

		/* When yes is hit, finish the activity */
		mAlert.setPositiveButton(R.string.alert_dialog_yes,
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
		/* when no is hit, disable mobile data and finish the activity */
		mAlert.setNegativeButton(R.string.alert_dialog_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mCm = (ConnectivityManager) mContext
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						// Mobile data is turned off whether or not the box is checked, before the
						// flag is stored.
						((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(false);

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

		if (Log.isLoggable("WifiNotInRange", Log.DEBUG)) {
			Log.d("WifiNotInRange",
					"onUserLeaveHint in WifiNotInRangeActivity");
		}

		super.onUserLeaveHint();
		// Leaving with Home finishes without changing mobile data or storing the flag.
		finish();
	}

	/*
	 * Destroy the activity
	 */
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity.
		mAlertDialog.dismiss();
		super.onDestroy();
	}

}
