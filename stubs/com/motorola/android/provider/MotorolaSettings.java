/*
 * Stand-in for the phone maker's framework class com.motorola.android.provider.MotorolaSettings,
 * which is part of the device's firmware and can't be had here. Only the member this app calls is
 * written: it reads the named integer from the device's settings through android.provider.Settings.
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public final class MotorolaSettings {

	public static int getInt(ContentResolver cr, String name, int def) {
		return Settings.System.getInt(cr, name, def);
	}
}
