/*
 * Starts the SDK through PluginWrapper.init and keeps a static payment switch that starts off.
 */
package com.syrator.anysdk;

import android.app.Activity;

import com.anysdk.framework.PluginWrapper;

/**
 * 管理AnySDK：初始化，以及服务器命令打开的支付开关
 * 
 */
public class AnySDKMgr {

	// 服务器命令"enbp"为"true"时打开
	public static boolean paymentEnabled = false;

	public static void initAnySDK(Activity activity) {
		PluginWrapper.init(activity);
	}
}
