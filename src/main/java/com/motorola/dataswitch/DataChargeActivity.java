/*
 * Warns about mobile data use with a dialog that cannot be cancelled, then finishes once the user
 * answers. onCreate closes the status bar panels, then builds and shows the dialog. OK turns
 * mobile data on and Cancel leaves it alone. Both buttons save the "don't show again" choice when
 * the check box is ticked, and then finish. Leaving the screen finishes it too, and onDestroy
 * dismisses the dialog.
 */
package com.motorola.dataswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class DataChargeActivity extends Activity implements View.OnClickListener{
	private AlertDialog mAlertDialog = null;
	private CheckBox mCheckBox;
	Context mContext = null;
	/**
	 * Both buttons pass this key to DataSwitchUtil.updateIsDialogNeedToShowAgainValue.
	 */
	String mDialogType = "DontShowDataChargeDialogAgain";
	/** AlertDialog.Builder for the Activity */
	AlertDialog.Builder mAlert = null;
	ConnectivityManager mCm;

// -----------------------------------------------------------------------------
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		mContext = this;

		// Get service references
		mCm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		StatusBarManager sbm = (StatusBarManager)getSystemService(Context.STATUS_BAR_SERVICE);
		sbm.collapsePanels();
		// The dialog is kept in a field so that onDestroy can dismiss it.
		mAlertDialog = createAlertDialog();
		mAlertDialog.show();		
	}
	
	@Override
	public void onClick(View v) {
		
	}
	private AlertDialog createAlertDialog() {
		// Init the Alert object
		mAlert = new AlertDialog.Builder(this);			
		mAlert.setIcon( R.drawable.ic_dialog_warning);
		// Because the dialog cannot be cancelled, the back key and outside touches do nothing. The
		// user leaves it only through a button or by leaving the screen.
		mAlert.setCancelable( false );	
		mAlert.setMessage(R.string.warning);	
		mAlert.setTitle(R.string.title_for_cellular_data_dialog);

		LinearLayout layoutCheckBox = new LinearLayout( getApplicationContext() );			
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
        mCheckBox = new CheckBox(this);
		mCheckBox.setClickable(true);
		mCheckBox.setText(R.string.dontshow);
		mCheckBox.setOnClickListener(this);
		mCheckBox.setLayoutParams(checkBoxParams);
		
		layoutCheckBox.setPadding(15, 6, 6, 5);
		layoutCheckBox.addView(mCheckBox);
		
		
		mAlert.setView( layoutCheckBox );
		
		mAlert.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int whichButton ) {
				// OK turns data on in two steps. First it calls DataSwitchUtil, then
				// TelephonyManager.setDataEnabled(true).
				DataSwitchUtil.settingMobileDataFromDataSwitch( true );
				((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
				// The check box is read only when a button is pressed, so ticking it alone saves
				// nothing.
				if(mCheckBox.isChecked())
					DataSwitchUtil.updateIsDialogNeedToShowAgainValue(mContext,mDialogType); // User checked "don't show again"
				DataChargeActivity.this.finish();
				
			}
		});
		
		// User chose cancel
		mAlert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int whichButton ) {
				if(mCheckBox.isChecked())
					DataSwitchUtil.updateIsDialogNeedToShowAgainValue(mContext,mDialogType);// User checked "don't show again"
				DataChargeActivity.this.finish();	
			}
		});
		
		return mAlert.create();
	}
	
	@Override
	protected void onUserLeaveHint() {
		
		if(Log.isLoggable("NotifyDataCharge", Log.DEBUG))
		    Log.d( "NotifyDataCharge", "onUserLeaveHint in DataChargeActivity" );
		super.onUserLeaveHint();
		finish();
	}
		
	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps its window from outliving the finished activity.
		if(mAlertDialog != null)
			mAlertDialog.dismiss();
		super.onDestroy();
	}	
	
}
