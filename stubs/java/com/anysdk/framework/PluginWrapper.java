package com.anysdk.framework;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the sign-in, billing and ads SDK, which is not rebuilt here: each call that the game
 * makes is only logged under the tag "PluginWrapper".
 */
public class PluginWrapper {
	private static final String TAG = "PluginWrapper";

	public static void init(Context context) {
		Log.d(TAG, "init " + context.getPackageName());
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}

	public static void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent " + intent);
	}

	public static void onPause() {
		Log.d(TAG, "onPause");
	}

	public static void onResume() {
		Log.d(TAG, "onResume");
	}
}
