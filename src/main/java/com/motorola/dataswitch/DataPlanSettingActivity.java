package com.motorola.dataswitch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.motorola.android.provider.MotorolaSettings;

/**
 * Lets the user choose a flat or non-flat rate data plan. "userSelectionMobileData" stores 0 for
 * non-flat, 1 for flat, or 3 when started from the launcher. The 0/1 choice is also stored under
 * the last subscriber id.
 */
public class DataPlanSettingActivity extends Activity{

	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;	
	private boolean mIsFromLauncher;
	Button mBackButton;
	ConnectivityManager mCm;
	TextView mConnection;
  private String lastsubscriberId;
	// enabling the next button , if user select the option flat/non flat data
	// rate
	Button mNextButton;

	// for flat rate button

	RadioButton mFlatRadioButton;

	// for non flat rate button

	RadioButton mNonflatRadioButton;

	boolean mSimSwapped;

	/**
	 * Request code used to recognise the result of NeedConnectionActivity.
	 */
	private int NEED_CONNECTION_REQUEST = 12;
	private final int DATASWITCH_SETUP_LAUNCHER_OPTION = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
		    Log.d( "DataPlanSettingActivity", "onActivityResult");
		// RESULT_OK and RESULT_FIRST_USER are passed on to the caller, and this screen closes. Any
		// other result, such as a cancel, leaves this screen open.
		if (requestCode == NEED_CONNECTION_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
				    Log.d( "DataPlanSettingActivity", "requestCode:RESULT_OK");
				setResult(Activity.RESULT_OK);
				finish();
			} else if (resultCode == Activity.RESULT_FIRST_USER) {
				if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
                    Log.d( "DataPlanSettingActivity", "requestCode:RESULT_FIRST_USER");
				setResult(Activity.RESULT_FIRST_USER);
				finish();
			}
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = getSharedPreferences(
				"dataswitch_shared_pref",
				Context.MODE_PRIVATE);
		// A missing setting reads as 0, which counts as disabled. Only the value 1 enables the
		// feature.
		final boolean feature_dataswitch_enable = MotorolaSettings.getInt(
				getContentResolver(),
				"dataswitch_feature_enabled", 0) == 1;

		// When the feature is off the screen closes at once, and none of the setup below runs.
		if (!feature_dataswitch_enable) {
			setResult(Activity.RESULT_OK);
			finish();
			return;
		}

		setContentView(R.layout.data_plan_setting);
		if(getIntent()!=null){
			mSimSwapped = getIntent().getBooleanExtra("SimSwapped", false);
			String intentAction = getIntent().getAction();
			if(intentAction != null)
			{
				// A start with ACTION_MAIN counts as a launcher start. A null action leaves
				// mIsFromLauncher false.
				mIsFromLauncher = intentAction.equals(Intent.ACTION_MAIN);
			}
		}

    
		mFlatRadioButton = (RadioButton) this.findViewById(R.id.flatbutton);
		mNonflatRadioButton = (RadioButton) this.findViewById(R.id.nonflatbutton);
		mConnection=(TextView)this.findViewById(R.id.ConnectionSub);

		mCm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mEditor = mPreferences.edit();
		// "-1" means no subscriber id is stored, and setDataOptionForSubscriberId then skips the
		// per-subscriber write.
		lastsubscriberId=mPreferences.getString("lastsubscriberId","-1");
		mNextButton = (Button) findViewById(R.id.next);
        mBackButton = (Button) findViewById(R.id.back);
        mBackButton.setText(R.string.back);

        if(mIsFromLauncher){
        	setTitle(R.string.dataswitch_setup);
        }

        // After a SIM swap or a launcher start, this screen is the only step: Next reads Done and
        // Back is hidden. A launcher start stores option 3, so onStart preselects from the current
        // mobile data state.
        if (mSimSwapped || mIsFromLauncher)
        {
        	mNextButton.setText(R.string.done);
        	mBackButton.setVisibility(View.GONE);
        	if(mIsFromLauncher){
        		setUserOption(DATASWITCH_SETUP_LAUNCHER_OPTION);
        	}
        }
        else
        {
          // Enable the dataswitch setup launcher alias if requested
          boolean isSetupLauncherEnabled = mPreferences.getBoolean("isSetupLauncherEnabled", false);
          if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
              Log.d("DataPlanSettingActivity", "isSetupLauncherEnabled = " + isSetupLauncherEnabled);
          
          if (isSetupLauncherEnabled)
          {
            try{
          PackageManager pm = getPackageManager();
          ComponentName componentName =  new ComponentName("com.motorola.dataswitch", "com.motorola.dataswitch.DataPlanSettingsActivityAlias");
          // DONT_KILL_APP keeps this process alive while its own screen opens. Any failure is only
          // logged, so the screen still opens.
          pm.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
            catch(Exception e)
            {
              Log.e("DataPlanSettingActivity", "Exception in enabling  componenet dataswitchSetupLauncher");
            }
        }
			mNextButton.setText(R.string.next);
			mBackButton.setVisibility(View.VISIBLE);
			mBackButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Back keeps whichever plan is checked and returns RESULT_CANCELED.
					if (mNonflatRadioButton.isChecked()) {
						setUserOption(0);
					} else if (mFlatRadioButton.isChecked()) {
						setUserOption(1);
					}
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});

		 }

		mFlatRadioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Next becomes usable only once a plan is checked.
				if (mFlatRadioButton.isChecked()) {
					mNextButton.setEnabled(true);
				}
			}
		});

		mNonflatRadioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mNonflatRadioButton.isChecked()) {
					mNextButton.setEnabled(true);
				}

			}
		});

		/*
		 * listing of next button, based on option selected in radio button
		 */

		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	
				/*
				 * user option for mobile data
				 * 
				 * 0- NonFlat rate user selction of Nonflatrate
				 * 
				 * 1- flat Rate user selection for Flatrate
				 */
				if (mNonflatRadioButton.isChecked()) {
					if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
					    Log.d( "DataPlanSettingActivity", "nonFlat rate action");

          /* user selection of non flat rate we will disable mobile data and show the need connection screen based on conditon */
					setUserOption(0);
					((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(false);
					setDataOptionForSubscriberId(lastsubscriberId, 0);
				
				    /*
					 * if sim is swaped or started from the launcher, no need to
					 * launch the need connection screen
					 */  
					
                    if ((!mSimSwapped)&&(!mIsFromLauncher))
                    {
                        Intent needConnectionActivityIntent = new Intent(getApplicationContext(),NeedConnectionActivity.class);
                        startActivityForResult(needConnectionActivityIntent,NEED_CONNECTION_REQUEST);
                    } 	
					else {
						finish();
					}
				}
					

				if (mFlatRadioButton.isChecked()) {
					if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
					    Log.d( "DataPlanSettingActivity", "flat rate action");
					setUserOption(1);

					/*
					 * user option for sync if user select Flat rate option then
					 * we need to enable high speed connection
					 */
					DataSwitchUtil.settingMobileDataFromDataSwitch(true); // Enabling mobile data
					((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
					setDataOptionForSubscriberId(lastsubscriberId, 1);
					// if sim is swaped, finish without setting a result
					if(!mSimSwapped)
					{
						setResult(Activity.RESULT_OK);
						finish();
					}
					else{
						finish();
					}

				}
				// Next is disabled after every click so a second tap cannot repeat the action. On
				// return from NeedConnectionActivity, onStart re-enables it because the saved
				// choice is then 0.
				mNextButton.setEnabled(false);
				if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
				    Log.d( "DataPlanSettingActivity", "Disable the Next button");
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();

		/*
		 * preselect the mobile data option from the saved user choice, or
		 * from the preferences or configuration
		 */
		int dataSelectionChoice = mPreferences.getInt(
				"PreSelectedOptionForDataSetting",
				-1);
		int dataSelectionChoiceFromConfig = getResources().getInteger(
				R.integer.PreSelectedOptionForDataSetting);
		if (!mSimSwapped){
			int userChoice = mPreferences.getInt(
					"userSelectionMobileData", -1);
			if (userChoice == 1) {
				if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
				    Log.d( "DataPlanSettingActivity", "User selection is 1");
				mFlatRadioButton.setChecked(true);
				mNextButton.setEnabled(true);
			} else if (userChoice == 0) {
				if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
				    Log.d( "DataPlanSettingActivity", "User selection is 0");
                mNonflatRadioButton.setChecked(true);
				mNextButton.setEnabled(true);
			} else if (userChoice == DATASWITCH_SETUP_LAUNCHER_OPTION){
				if(mCm.getMobileDataEnabled()) {
					mFlatRadioButton.setChecked(true);
				} else {
					mNonflatRadioButton.setChecked(true);
				}
			}
			else {
				if (dataSelectionChoice == -1) {
					dataSelectionChoice = dataSelectionChoiceFromConfig;
				}
				setDataOption(dataSelectionChoice);
				
			}
		}
		else{
			if (dataSelectionChoice == -1) {
				dataSelectionChoice = dataSelectionChoiceFromConfig;
			}
			setDataOption(dataSelectionChoice);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		int optionsText = mPreferences.getInt(
				"OptionsText",
				-1);
		int optionsTextFromConfig = getResources().getInteger(
				R.integer.OptionsText);

		// -1 means no stored text set, so the config value is used.
		if (optionsText == -1) {
			optionsText = optionsTextFromConfig;
		}

		setOptionText(optionsText);

	}

	/**
	 * This method sets the texts of the radio buttons and the connection
	 * subscription label for the given text set.
	 * 
	 * @param optionText
	 *            - data option context of NonFlat rate and Flat rate.
	 */

	public void setOptionText(int optionText) {
		// 2 and 3 choose alternative text sets. Any other value, including 1, uses the default
		// texts.
		switch (optionText) {

		case 2:
			if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
			    Log.d( "DataPlanSettingActivity", "optionsText option is 2");
			mFlatRadioButton.setText(R.string.flat_rate_set2);
			mNonflatRadioButton.setText(R.string.nonflat_rate_set2);
			mConnection.setText(R.string.Connection_subcription_set2);
			break;

		case 3:
			if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
			    Log.d( "DataPlanSettingActivity", "optionsText option is 3");
			mFlatRadioButton.setText(R.string.flat_rate_set3);
			mNonflatRadioButton.setText(R.string.nonflat_rate_set3);
			mConnection.setText(R.string.Connection_subcription);
			break;
		default:
			if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
			    Log.d( "DataPlanSettingActivity", "optionsText option is 1");
			mFlatRadioButton.setText(R.string.flat_rate);
			mNonflatRadioButton.setText(R.string.nonflat_rate);
			mConnection.setText(R.string.Connection_subcription);
			break;
		}
	}

	/**
	 * This method is used to preselect the radio button in the data setting
	 * screen with the preferred option.
	 * 
	 * @param dataSelectionChoice
	 *            - Get radio button option from configuration file for
	 *            pre-defined setting
	 */

	public void setDataOption(int dataSelectionChoice) {
		// These codes differ from userSelectionMobileData: 2 checks non-flat and 3 checks flat.
		// Any other value checks nothing and disables Next until the user picks.
		switch (dataSelectionChoice) {

		case 2:
			if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
			    Log.d( "DataPlanSettingActivity", "dataSelectionChoice is 2");
			mNonflatRadioButton.setChecked(true);
			mNextButton.setEnabled(true);
			break;

		case 3:
			if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
			    Log.d( "DataPlanSettingActivity", "dataSelectionChoice is 3");
			mFlatRadioButton.setChecked(true);
			mNextButton.setEnabled(true);

			break;
		default:
			if (Log.isLoggable("DataPlanSettingActivity", Log.DEBUG))
			    Log.d( "DataPlanSettingActivity", "dataSelectionChoice is 1");
			mNextButton.setEnabled(false);
			break;
		}
	}

	/**
	 * save user selected data option
	 * 
	 * @param optionSelected
	 *            - user selection
	 */
	public void setUserOption(int optionSelected) {

		mEditor.putInt("userSelectionMobileData",
				optionSelected);

		// commit() writes synchronously, so the choice is stored before the callers finish the
		// activity.
		mEditor.commit();
	}

	/**
	 * After a SIM swap, the back key is disabled on DataPlanSettingActivity
	 * until the user selects a radio button option.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed whenever mSimSwapped is true, so this screen can only be left through
		// Next.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mSimSwapped) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

  /*
   * Mobile data option for subscriberId saved in the shared preferences
   */
  private void setDataOptionForSubscriberId( String lastSubscriberId, int dataOption )
    {
    if ( Log.isLoggable( "DataPlanSettingActivity", Log.DEBUG ) )
      {
      Log.d( "DataPlanSettingActivity", "Setting the user data option as " + dataOption + "  for imsi " + lastsubscriberId);
      }

    // The subscriber id itself is the key and the plan (0 or 1) is the value. Nothing is written
    // for null or "-1"; apply() writes asynchronously.
    if ((lastSubscriberId != null)&&(!lastSubscriberId.equals("-1")))
      {
      mEditor.putInt( lastSubscriberId, dataOption );
      mEditor.apply();
      }
    }


 
}
