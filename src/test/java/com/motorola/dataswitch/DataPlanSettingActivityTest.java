/*
 * Drives the data plan screen and the connection screen it opens through Robolectric. Each test
 * checks what one start mode shows, what a choice writes to mobile data and the shared
 * preferences, and which result code each screen hands back. Each test builds fresh activities on
 * the phone state the base class prepares before it, so preferences written in one test carry into
 * later starts of that test only. Where one screen opens another for a result, the test builds the
 * second screen itself and feeds its code back through receiveResult, because Robolectric records
 * the start but does not run the target.
 */
package com.motorola.dataswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DataPlanSettingActivityTest extends DataSwitchTestSupport {

	private DataPlanSettingActivity start(Intent intent) {
		// setup() runs create, start and resume, so the views are laid out and clickable. A null
		// intent gives the plain setup-flow start, while the launcher action or the SimSwapped
		// extra passed by later tests pick the other two modes.
		return Robolectric.buildActivity(DataPlanSettingActivity.class, intent).setup().get();
	}

	private NeedConnectionActivity needConnection() {
		// Built on its own rather than from the intent the plan screen recorded, so its result has
		// to be handed back to the plan screen by hand.
		return Robolectric.buildActivity(NeedConnectionActivity.class).setup().get();
	}

	private Button button(Activity activity, int id) {
		return activity.findViewById(id);
	}

	@Test
	public void setupFlowNonFlatOpensNeedConnectionAndHandsOnItsResult() {
		// The stored subscriber gives the choice a per-SIM key to land in, read back below as
		// SIM_A. With the launcher flag set, the asserts below expect the launcher alias to be
		// enabled.
		prefs.edit().putString("lastsubscriberId", SIM_A).putBoolean("isSetupLauncherEnabled", true).commit();
		tm.setDataEnabled(true);
		DataPlanSettingActivity plan = start(null);
		Button next = button(plan, R.id.next);
		assertEquals(View.VISIBLE, button(plan, R.id.back).getVisibility());
		assertEquals("Next", next.getText().toString());
		// Nothing is preselected in this state, so Next stays disabled until a radio button is
		// picked.
		assertFalse(next.isEnabled());
		// The alias is named relative to the test's own package, which is the app's package here.
		ComponentName alias = new ComponentName(app, getClass().getPackage().getName() + ".DataPlanSettingsActivityAlias");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(alias));
		// DONT_KILL_APP means enabling the alias does not stop the running app.
		assertEquals(PackageManager.DONT_KILL_APP, shadowOf(app.getPackageManager()).getComponentEnabledSettingFlags(alias));

		click(plan.findViewById(R.id.nonflatbutton));
		assertTrue(next.isEnabled());
		click(next);
		// The non-flat choice turns mobile data off and writes 0 both as the user's choice and
		// under the current SIM's subscriber id.
		assertFalse(tm.isDataEnabled());
		assertEquals(0, prefs.getInt("userSelectionMobileData", -1));
		assertEquals(0, prefs.getInt(SIM_A, -1));
		IntentForResult opened = shadowOf(plan).getNextStartedActivityForResult();
		assertEquals(NeedConnectionActivity.class.getName(), opened.intent.getComponent().getClassName());

		NeedConnectionActivity need = needConnection();
		click(need.findViewById(R.id.skipcon));
		click(button(need, R.id.next));
		// RESULT_FIRST_USER marks the skip path. It is distinct from OK, which the Wi-Fi path
		// returns, and CANCELED, which back returns.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(need).getResultCode());
		assertTrue(need.isFinishing());
		// The plan screen passes the code on unchanged as its own result and closes.
		shadowOf(plan).receiveResult(opened.intent, Activity.RESULT_FIRST_USER, null);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(plan).getResultCode());
		assertTrue(plan.isFinishing());
	}

	/**
	 * Choosing Wi-Fi and pressing Next opens the system Wi-Fi settings for a result instead of
	 * closing. The screen then waits for Wi-Fi to become the active network.
	 */
	@Test
	public void needConnectionWifiReturnsOkOnceWifiIsActiveAndBackCancels() {
		NeedConnectionActivity need = needConnection();
		click(need.findViewById(R.id.setwifi));
		click(button(need, R.id.next));
		assertEquals(Settings.ACTION_WIFI_SETTINGS,
				shadowOf(need).getNextStartedActivityForResult().intent.getAction());
		// With no active network a connectivity broadcast must leave the screen open.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(need.isFinishing());
		// Now the active network is a connected Wi-Fi, so the next broadcast closes the screen
		// with OK.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(need.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(need).getResultCode());

		// Wi-Fi settings returning OK while Wi-Fi is not the active network also closes the screen;
		// its receiver goes with it.
		shadowOf(cm).setActiveNetworkInfo(null);
		// A controller is kept so that the activity can be destroyed later and its receiver's
		// removal checked.
		ActivityController<NeedConnectionActivity> settingsOk = Robolectric.buildActivity(NeedConnectionActivity.class).setup();
		click(settingsOk.get().findViewById(R.id.setwifi));
		click(button(settingsOk.get(), R.id.next));
		shadowOf(settingsOk.get()).receiveResult(shadowOf(settingsOk.get()).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(settingsOk.get()).getResultCode());
		settingsOk.destroy();
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

		NeedConnectionActivity back = needConnection();
		click(button(back, R.id.back));
		// Back gives CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		DataPlanSettingActivity plan = start(null);
		click(plan.findViewById(R.id.nonflatbutton));
		click(button(plan, R.id.next));
		// A CANCELED result from the connection screen leaves the plan screen open, so the user
		// can choose again.
		shadowOf(plan).receiveResult(shadowOf(plan).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertFalse(plan.isFinishing());
	}

	/**
	 * The flat choice closes the screen directly with OK and opens no connection screen.
	 */
	@Test
	public void setupFlowFlatTurnsDataOnAndBackKeepsThePlan() {
		DataPlanSettingActivity plan = start(null);
		click(plan.findViewById(R.id.flatbutton));
		click(button(plan, R.id.next));
		assertTrue(tm.isDataEnabled());
		// This static flag is raised by the flat choice. The base class clears it before each
		// test.
		assertTrue(DataSwitchUtil.isMobileDataSetFromDataSwitch());
		assertEquals(1, prefs.getInt("userSelectionMobileData", -1));
		assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
		assertTrue(plan.isFinishing());

		// A second start reads the stored 1 back and checks the flat option.
		DataPlanSettingActivity again = start(null);
		assertTrue(((RadioButton) again.findViewById(R.id.flatbutton)).isChecked());
		click(again.findViewById(R.id.nonflatbutton));
		// Back still saves the newly picked non-flat choice (0) before cancelling.
		click(button(again, R.id.back));
		assertEquals(0, prefs.getInt("userSelectionMobileData", -1));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		assertTrue(again.isFinishing());
	}

	/**
	 * A launcher start titles the screen, shows Done, hides back, and preselects from the current
	 * mobile data state: data on checks flat.
	 */
	@Test
	public void launcherStartPreselectsFromMobileDataAndDoneSetsIt() {
		tm.setDataEnabled(true);
		DataPlanSettingActivity plan = start(new Intent(Intent.ACTION_MAIN));
		assertEquals("DataSwitch setup", plan.getTitle().toString());
		assertEquals("Done", button(plan, R.id.next).getText().toString());
		assertEquals(View.GONE, button(plan, R.id.back).getVisibility());
		assertTrue(((RadioButton) plan.findViewById(R.id.flatbutton)).isChecked());
		click(plan.findViewById(R.id.nonflatbutton));
		click(button(plan, R.id.next));
		assertFalse(tm.isDataEnabled());
		assertEquals(0, prefs.getInt("userSelectionMobileData", -1));
		assertTrue(plan.isFinishing());
	}

	@Test
	public void simSwapStartSwallowsBackAndDoneStoresThePlanForTheSim() {
		prefs.edit().putString("lastsubscriberId", SIM_A).commit();
		DataPlanSettingActivity plan = start(new Intent().putExtra("SimSwapped", true));
		assertEquals("Done", button(plan, R.id.next).getText().toString());
		assertEquals(View.GONE, button(plan, R.id.back).getVisibility());
		// onKeyDown returning true means the back key was consumed, and the screen stays open. A
		// SIM-swap start therefore closes only through Done.
		assertTrue(plan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(plan.isFinishing());
		click(plan.findViewById(R.id.flatbutton));
		click(button(plan, R.id.next));
		assertTrue(tm.isDataEnabled());
		assertEquals(1, prefs.getInt(SIM_A, -1));
		assertTrue(plan.isFinishing());
	}

	@Test
	public void featureOffReturnsOkAndCloses() {
		setFeature(0);
		// A device skips onStart for an activity that finished in onCreate.
		DataPlanSettingActivity plan = Robolectric.buildActivity(DataPlanSettingActivity.class).create().get();
		// The feature value 0 makes the screen finish with OK without showing a choice.
		assertTrue(plan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
	}

	@Test
	public void optionsTextPicksTheTextSetAndAStoredValueWinsOverTheConfig() {
		// OptionsText picks the string set. The value 2 gives set2 texts for the flat option and
		// the heading. The value 3 gives set3 option texts but the default heading. The value is
		// read on every start, so the second start picks up the new 3.
		prefs.edit().putInt("OptionsText", 2).commit();
		DataPlanSettingActivity plan = start(null);
		assertEquals(app.getString(R.string.flat_rate_set2), ((TextView) plan.findViewById(R.id.flatbutton)).getText().toString());
		assertEquals(app.getString(R.string.Connection_subcription_set2),
				((TextView) plan.findViewById(R.id.ConnectionSub)).getText().toString());
		prefs.edit().putInt("OptionsText", 3).commit();
		plan = start(null);
		assertEquals(app.getString(R.string.nonflat_rate_set3), ((TextView) plan.findViewById(R.id.nonflatbutton)).getText().toString());
		assertEquals(app.getString(R.string.Connection_subcription),
				((TextView) plan.findViewById(R.id.ConnectionSub)).getText().toString());
	}

	@Test
	public void storedPreselectionsCheckTheirOption() {
		// The stored value 2 checks non-flat and enables Next at once. The value 3 checks flat.
		prefs.edit().putInt("PreSelectedOptionForDataSetting", 2).commit();
		DataPlanSettingActivity plan = start(null);
		assertTrue(((RadioButton) plan.findViewById(R.id.nonflatbutton)).isChecked());
		assertTrue(button(plan, R.id.next).isEnabled());
		prefs.edit().putInt("PreSelectedOptionForDataSetting", 3).commit();
		assertTrue(((RadioButton) start(null).findViewById(R.id.flatbutton)).isChecked());

		// The same preselection works for the connection screen under its own key, with other
		// numbers: 2 checks Wi-Fi and 3 checks skip.
		prefs.edit().putInt("SetupSelectionChoice", 2).commit();
		NeedConnectionActivity need = needConnection();
		assertTrue(((RadioButton) need.findViewById(R.id.setwifi)).isChecked());
		assertTrue(button(need, R.id.next).isEnabled());
		prefs.edit().putInt("SetupSelectionChoice", 3).commit();
		assertTrue(((RadioButton) needConnection().findViewById(R.id.skipcon)).isChecked());
	}
}
