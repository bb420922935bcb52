/*
 * Exercises the app's broadcast receiver end to end. Each test sends a system or app broadcast,
 * lets the main looper run, then checks mobile data, the shared preferences, and which dialog
 * activity the receiver asked to start. The helpers open that requested activity as the system
 * would, after checking that the intent resolves to it through the manifest. They then press a
 * dialog button with the don't-show-again box set or cleared. SIM-loaded broadcasts are handled on
 * a background thread, so those tests poll with await instead of relying on idle alone.
 */
package com.motorola.dataswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

public class DataSwitchReceiverTest extends DataSwitchTestSupport {

	/**
	 * This action and its userMobileDataEnabled extra are how these tests report a mobile data
	 * toggle to the receiver.
	 */
	private static final String MOBILE_DATA_ENABLED = "com.motorola.android.net.conn.MOBILE_DATA_ENABLED";
	private static final String APP = "com.example.browser";

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// idle lets the main looper deliver the broadcast, and run whatever the receiver posts,
		// before the test checks anything.
		idle();
	}

	private void sendMobileData(boolean enabled) {
		send(new Intent(MOBILE_DATA_ENABLED).putExtra("userMobileDataEnabled", enabled));
	}

	private void sendAppLaunch(String packageName) {
		send(new Intent(DataSwitchUtil.ACTION_APP_LAUNCH).putExtra("appPackage", packageName));
	}

	private void sendSimLoaded(String subscriberId) {
		// The subscriber id is set before the LOADED broadcast so that the receiver's check sees
		// the new SIM.
		shadowOf(tm).setSubscriberId(subscriberId);
		send(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
	}

	/** The receiver checks a loaded SIM on a thread of its own. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 seconds, then asserts once more so that a
		// timeout fails the test instead of passing silently.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(done.getAsBoolean());
	}

	private Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns from the shadow's queue. A later
		// call therefore sees the next start or null, which the tests use to assert that nothing
		// more was started.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Opens the dialog activity that the receiver asked for, as the system would. */
	private Activity open(Intent intent, String expected) throws ClassNotFoundException {
		assertEquals(expected, resolvedClass(intent));
		// Reuses the receiver's intent so the dialog activity sees the same extras.
		return Robolectric.buildActivity(Class.forName(expected).asSubclass(Activity.class), intent)
				.setup().get();
	}

	private void press(int which, boolean dontShowAgain) {
		// The box is set before the click so that the button's handler finds the wanted state. The
		// latest dialog is the one the activity just opened.
		checkBox(dialog().getWindow().getDecorView()).setChecked(dontShowAgain);
		click(dialog().getButton(which));
	}

	private void installApp(String packageName, String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// isDialogNeedToShow looks at these requested permissions: an app without INTERNET gets no
		// prompt.
		info.requestedPermissions = permissions;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void offline(boolean mobileData, boolean wifiOn) {
		// No active network plus the two switches gives the cases getActiveDataConnectionInfo
		// tells apart. Data off with Wi-Fi on is 1, data on with Wi-Fi on is 2, and data on with
		// Wi-Fi off is 3.
		shadowOf(cm).setActiveNetworkInfo(null);
		tm.setDataEnabled(mobileData);
		wifi.setWifiEnabled(wifiOn);
	}

	@Test
	public void manualEnableShowsChargePromptWhoseOkTurnsDataOnForTheSim() throws Exception {
		prefs.edit().putString("lastsubscriberId", SIM_A).commit();
		tm.setDataEnabled(true);
		sendMobileData(true);
		assertFalse(tm.isDataEnabled());
		assertEquals(0, prefs.getInt(SIM_A, -1));
		Activity charge = open(nextStarted(), DataChargeActivity.class.getName());
		press(DialogInterface.BUTTON_POSITIVE, false);
		assertTrue(tm.isDataEnabled());
		assertTrue(charge.isFinishing());
		sendMobileData(true);
		assertEquals(1, prefs.getInt(SIM_A, -1));
		assertNull(nextStarted());
	}

	@Test
	public void chargePromptCancelLeavesDataOffAndItsBoxStopsThePrompt() throws Exception {
		prefs.edit().putString("lastsubscriberId", SIM_A).commit();
		tm.setDataEnabled(true);
		sendMobileData(true);
		open(nextStarted(), DataChargeActivity.class.getName());
		press(DialogInterface.BUTTON_NEGATIVE, true);
		assertFalse(tm.isDataEnabled());
		assertTrue(prefs.getBoolean("DontShowDataChargeDialogAgain", false));
		tm.setDataEnabled(true);
		sendMobileData(true);
		assertNull(nextStarted());
		assertTrue(tm.isDataEnabled());
		assertEquals(1, prefs.getInt(SIM_A, -1));

		sendMobileData(false);
		assertEquals(0, prefs.getInt(SIM_A, -1));
		// Without the userMobileDataEnabled extra the stored value is not changed; it stays the 0
		// written just before.
		send(new Intent(MOBILE_DATA_ENABLED));
		assertEquals(0, prefs.getInt(SIM_A, -1));
	}

	@Test
	public void appLaunchWithDataOffOffersWifiSettingsOrCellularData() throws Exception {
		installApp(APP, "android.permission.INTERNET");
		offline(false, true);
		sendAppLaunch(APP);
		Intent options = nextStarted();
		open(options, DataConnectionOptionsActivity.class.getName());
		press(DialogInterface.BUTTON_POSITIVE, false);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
		assertFalse(tm.isDataEnabled());

		// The same intent is opened again for the second path rather than sending another launch.
		open(options, DataConnectionOptionsActivity.class.getName());
		click(dialog().findViewById(R.id.radioButton2));
		press(DialogInterface.BUTTON_POSITIVE, false);
		assertTrue(tm.isDataEnabled());
		assertNull(nextStarted());
	}

	@Test
	public void appLaunchOnMobileDataAsksToSearchOrEnableWifi() throws Exception {
		installApp(APP, "android.permission.INTERNET");
		offline(true, true);
		sendAppLaunch(APP);
		open(nextStarted(), SearchWifiDialogActivity.class.getName());
		press(DialogInterface.BUTTON_POSITIVE, false);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());

		wifi.setWifiEnabled(false);
		sendAppLaunch(APP);
		open(nextStarted(), EnableWifiDialogActivity.class.getName());
		press(DialogInterface.BUTTON_POSITIVE, false);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void eachDialogsBoxStoresItsOwnKeyWhichTheReceiverHonours() throws Exception {
		installApp(APP, "android.permission.INTERNET");
		// Walks cases 1, 2 and 3 in turn, so each of the three dialogs is shown once. Cancelling
		// with the box ticked must silence that dialog on the next launch.
		for (boolean[] state : new boolean[][] {{false, true}, {true, true}, {true, false}}) {
			offline(state[0], state[1]);
			sendAppLaunch(APP);
			Intent started = nextStarted();
			open(started, resolvedClass(started));
			press(DialogInterface.BUTTON_NEGATIVE, true);
			sendAppLaunch(APP);
			assertNull(nextStarted());
		}
		assertTrue(prefs.getBoolean("DontShowDataEnableDalogAgain", false));
		assertTrue(prefs.getBoolean("DontShowWifiSearchDialogAgain", false));
		assertTrue(prefs.getBoolean("DontShowWifiEnableDialogAgain", false));
	}

	@Test
	public void leavingWifiAsksToKeepMobileDataAndNoTurnsItOff() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A disconnected supplicant, with Wi-Fi enabled and data on, is the state in which a
		// network state change asks whether to keep mobile data.
		shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		tm.setDataEnabled(true);
		Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		send(changed);
		open(nextStarted(), WifiNotInRangeActivity.class.getName());
		// No turns mobile data off.
		press(DialogInterface.BUTTON_NEGATIVE, false);
		assertFalse(tm.isDataEnabled());

		tm.setDataEnabled(true);
		send(changed);
		open(nextStarted(), WifiNotInRangeActivity.class.getName());
		// Yes keeps data on. The ticked box stops the prompt on the next change.
		press(DialogInterface.BUTTON_POSITIVE, true);
		assertTrue(tm.isDataEnabled());
		send(changed);
		assertNull(nextStarted());
	}

	@Test
	public void newSimAfterSetupOpensTheDataPlanScreen() throws Exception {
		// The post-setup broadcast marks setup complete. After it, a new SIM opens the plan screen
		// in SIM-swap mode and becomes the stored subscriber.
		send(new Intent("com.motorola.blur.setupprovider.action.POST_SETUP"));
		assertTrue(prefs.getBoolean("isSetupComplete", false));
		sendSimLoaded(SIM_A);
		// peek leaves the intent queued, so nextStarted can still take it.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent plan = nextStarted();
		assertEquals(DataPlanSettingActivity.class.getName(), plan.getComponent().getClassName());
		assertTrue(plan.getBooleanExtra("SimSwapped", false));
		assertEquals(SIM_A, prefs.getString("lastsubscriberId", null));

		shadowOf(tm).setSubscriberId("310260000000009");
		send(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "ABSENT"));
		// The sleep gives the background check time to run, since there is no change to await. An
		// ABSENT state must not overwrite the stored subscriber.
		Thread.sleep(100);
		assertEquals(SIM_A, prefs.getString("lastsubscriberId", null));
	}

	@Test
	public void knownSimRestoresItsChoiceAndAThirdSimDropsTheOldest() throws Exception {
		String simB = "310260000000002", simC = "310260000000003";
		// SIM A chose non-flat (0), SIM B chose flat (1), and B is the current SIM.
		prefs.edit().putStringSet("imsiSet", new HashSet<>(Arrays.asList(SIM_A, simB)))
				.putString("lastsubscriberId", simB).putInt(SIM_A, 0).putInt(simB, 1).commit();
		tm.setDataEnabled(true);
		// Loading A applies its stored 0, turning data off. Loading B applies its 1, turning data
		// back on.
		sendSimLoaded(SIM_A);
		await(() -> !tm.isDataEnabled());
		sendSimLoaded(simB);
		await(() -> tm.isDataEnabled());
		// A manual enable on a SIM whose stored choice is flat starts no charge prompt.
		sendMobileData(true);
		assertNull(nextStarted());
		assertTrue(tm.isDataEnabled());

		// A third SIM keeps the set at two entries: A leaves the set and loses its stored choice,
		// while B keeps its 1.
		sendSimLoaded(simC);
		await(() -> prefs.getStringSet("imsiSet", null).size() == 2 && prefs.getString("lastsubscriberId", "").equals(simC));
		assertEquals(new HashSet<>(Arrays.asList(simB, simC)), prefs.getStringSet("imsiSet", null));
		assertEquals(-1, prefs.getInt(SIM_A, -1));
		assertEquals(1, prefs.getInt(simB, -1));
	}

	@Test
	public void featureOffIgnoresEveryBroadcast() {
		// With the feature at 0 the receiver neither undoes the enable, stores a choice, marks
		// setup complete nor starts anything.
		setFeature(0);
		prefs.edit().putString("lastsubscriberId", SIM_A).commit();
		tm.setDataEnabled(true);
		sendMobileData(true);
		send(new Intent("com.motorola.blur.setupprovider.action.POST_SETUP"));
		assertTrue(tm.isDataEnabled());
		assertEquals(-1, prefs.getInt(SIM_A, -1));
		assertFalse(prefs.getBoolean("isSetupComplete", false));
		assertNull(nextStarted());
	}

	@Test
	public void utilConnectionCasesAndWhichAppsArePrompted() {
		// Before any change this reads 0, the same as the connected Wi-Fi case below.
		assertEquals(0, DataSwitchUtil.getActiveDataConnectionInfo(app));
		offline(false, true);
		assertEquals(1, DataSwitchUtil.getActiveDataConnectionInfo(app));
		offline(true, true);
		assertEquals(2, DataSwitchUtil.getActiveDataConnectionInfo(app));
		offline(true, false);
		assertEquals(3, DataSwitchUtil.getActiveDataConnectionInfo(app));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(0, DataSwitchUtil.getActiveDataConnectionInfo(app));

		// Only an installed package requesting INTERNET is prompted. The settings package is left
		// out even with INTERNET, and an unknown package is not prompted.
		installApp(APP, "android.permission.INTERNET");
		installApp("com.example.offline", "android.permission.VIBRATE");
		installApp("com.android.settings", "android.permission.INTERNET");
		assertTrue(DataSwitchUtil.isDialogNeedToShow(APP, app));
		assertFalse(DataSwitchUtil.isDialogNeedToShow("com.example.offline", app));
		assertFalse(DataSwitchUtil.isDialogNeedToShow("com.android.settings", app));
		assertFalse(DataSwitchUtil.isDialogNeedToShow("com.example.unknown", app));
	}
}
