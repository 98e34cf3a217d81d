package com.tendcloud.tenddata;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics SDK, which is not rebuilt here: each call that the game makes is only
 * logged under the tag "TalkingDataGA".
 */
public class TalkingDataGA {
	private static final String TAG = "TalkingDataGA";

	public static void onPause(Activity activity) {
		Log.d(TAG, "onPause " + activity.getLocalClassName());
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume " + activity.getLocalClassName());
	}
}
