/*
 * Starts the data plan screen with no intent, as a plain setup-flow start, and prints its title,
 * heading and option texts, and each button's label, marked "(off)" when disabled. It asserts
 * nothing; JUnit only supplies the Robolectric app.
 */
package com.motorola.dataswitch;

import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone's part: switches the feature on, opens the data plan screen by name as the setup
 * flow does, and prints what it shows. Run it with: mvn -q test -Dtest=DataSwitchStart
 */
@RunWith(RobolectricTestRunner.class)
public class DataSwitchStart {

	@Test
	public void start() {
		// The feature must be on before the screen is built, because with it off the screen
		// finishes in onCreate.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				"dataswitch_feature_enabled", 1);
		DataPlanSettingActivity screen = Robolectric.buildActivity(DataPlanSettingActivity.class)
				.setup().get();
		System.out.println("Title: " + screen.getTitle());
		for (int id : new int[] {R.id.ConnectionSub, R.id.flatbutton, R.id.nonflatbutton}) {
			System.out.println("Text: " + ((TextView) screen.findViewById(id)).getText());
		}
		for (int id : new int[] {R.id.back, R.id.next}) {
			Button button = screen.findViewById(id);
			System.out.println("Button: " + button.getText() + (button.isEnabled() ? "" : " (off)"));
		}
	}
}
