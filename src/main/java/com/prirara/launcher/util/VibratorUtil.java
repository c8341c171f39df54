/*
 * Vibrates the device once for the given number of milliseconds using the system vibrator service.
 */
package com.prirara.launcher.util;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

public class VibratorUtil {

	public static void Vibrate(Activity activity, long milliseconds) {
		Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
}
