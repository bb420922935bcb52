/*
 * Asks how to get a data connection, using a dialog that cannot be cancelled and is built from an
 * inflated layout. The layout holds a Wi-Fi radio button, a cellular radio button and a "don't
 * show again" box. The radio click listeners store the choice in mOptionSelection and uncheck the
 * other button. OK saves the check-box choice and then acts on mOptionSelection: it opens the
 * Wi-Fi settings screen or enables mobile data. Cancel only saves the check-box choice. Every path
 * finishes the activity, and onDestroy dismisses the dialog.
 */
package com.motorola.dataswitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

public class DataConnectionOptionsActivity extends Activity implements View.OnClickListener{
	private AlertDialog mAlertDialog = null;
	private CheckBox mCheckBox;
	/**
	 * The value 0 means Wi-Fi settings and 1 means cellular data. It starts at 0, so pressing OK
	 * without clicking the cellular button opens Wi-Fi settings.
	 */
	private int mOptionSelection = 0;
	private ConnectivityManager mCm;
	/**
	 * This key differs from DataChargeActivity's, so the two dialogs store their "don't show
	 * again" choices apart.
	 */
	private String mDialogType = "DontShowDataEnableDalogAgain";
	Context mContext = null;
	/** AlertDialog.Builder for the Activity */
	AlertDialog.Builder mAlert = null;

// -----------------------------------------------------------------------------
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		mContext = this;
		
		// Get service references
		mCm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mAlertDialog = createAlertDialog();
		mAlertDialog.show();		
	}
	
	@Override
	public void onClick(View v) {
		
	}
	private AlertDialog createAlertDialog() {
	   
	    LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The layout is inflated with no parent, so its root gets padding in code below instead.
	    View layout = inflater.inflate(R.layout.data_connetion_options,null);
	    
		// Init the Alert object
		mAlert = new AlertDialog.Builder(this);
    
		mAlert.setIcon( R.drawable.ic_dialog_warning);
		
		mAlert.setCancelable( false );	
  
		layout.setPadding(24, 24, 10, 5);		
		
		mAlert.setView( layout );
		
		// These two buttons are kept exclusive by hand. Each click listener unchecks the other
		// button and records its choice.
		final RadioButton wifi = (RadioButton) layout.findViewById(R.id.radioButton1);
		
		final RadioButton cellular = (RadioButton) layout.findViewById(R.id.radioButton2);
		
		mCheckBox = (CheckBox)layout.findViewById(R.id.chkDonotShow);
		
		wifi.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mOptionSelection = 0; // WIFI setting option
                cellular.setChecked(false);
                
            }
        });
		
		cellular.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mOptionSelection = 1; // cellular data option
                wifi.setChecked(false);
                
            }
        });
		
		mAlert.setTitle(R.string.title_for_data_connection_dialog);
		mAlert.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int whichButton ) {
				// user checked "don't show again"
			    if(mCheckBox.isChecked())
					DataSwitchUtil.updateIsDialogNeedToShowAgainValue(mContext,mDialogType);
			    
			    // Example: the user clicks cellular, so the value becomes 1, then clicks Wi-Fi, so
			    // it becomes 0. OK then opens Wi-Fi settings.
			    if(mOptionSelection == 0)
			    {
			        if(Log.isLoggable("DataConnectionOptions", Log.DEBUG))
	                    Log.d("DataConnectionOptions", "Launch Wifi Setting Screen" );
			        Intent wifiSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
		            // With this flag, Settings starts in its own task, so finishing this activity
		            // straight after does not close it.
		            wifiSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            mContext.startActivity(wifiSetting);
		            finish();
			        
			    }
			    else
			    {
			        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
				    // The cellular choice enables data only through TelephonyManager. Unlike
				    // DataChargeActivity, it makes no DataSwitchUtil call.
				    finish();
			    }
			}
		});
		
		// User chose cancel
		mAlert.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int whichButton ) {
				// The "don't show again" choice is saved on cancel as well as on OK.
				if(mCheckBox.isChecked()) 
					DataSwitchUtil.updateIsDialogNeedToShowAgainValue(mContext,mDialogType);
				DataConnectionOptionsActivity.this.finish();	
			}
		});
		
		return mAlert.create();
	}
	
	@Override
	protected void onUserLeaveHint() {
		
		if(Log.isLoggable("DataConnectionOptions", Log.DEBUG))
		    Log.d( "DataConnectionOptions", "onUserLeaveHint in DataConnectionOptionsActivity" );
		super.onUserLeaveHint();
		finish();
	}
		
	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity is torn down so that its window is released.
		mAlertDialog.dismiss();
		super.onDestroy();
	}	
	
}
