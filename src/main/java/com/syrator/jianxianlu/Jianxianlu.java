/*
 * Main game activity: it loads the native library that DownloadTask extracts into the files
 * directory, then starts the Cocos2d-x runtime. It also runs optional AnySDK setup, a delayed
 * announcement board and a background query for server commands. Lifecycle and activity-result
 * events are forwarded to the AnySDK plugin wrapper and TalkingData. The server's reply can switch
 * on AnySDKMgr.paymentEnabled.
 */
package com.syrator.jianxianlu;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.anysdk.framework.PluginWrapper;
import com.syrator.AnnounceBoard;
import com.syrator.anysdk.AnySDKMgr;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Jianxianlu extends Cocos2dxActivity {

	/**
	 * When true, onCreate initialises AnySDK.
	 */
	static boolean useAnySDK = true;
	public void checkForServerCommand() {
		// Posts the package name as appid. The reply is handled in ConnectionTask.onPostExecute,
		// which recognises this request by the getcmd.php in its URL.
		String url = getString(R.string.UpdateServer) + "getcmd.php";
		String packageName = getApplicationContext().getPackageName();
		String postParam = "key=YOUR_KEY&appid="
				+ packageName;
		new ConnectionTask().execute(url, postParam);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginWrapper.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Loaded before super.onCreate so native code is available when the Cocos2d-x activity
		// starts. System.load throws UnsatisfiedLinkError if the file has not been extracted.
		System.load(getFilesDir().getAbsolutePath() + "/libjianxianlu.so");
		super.onCreate(savedInstanceState);
		Log.d("Jianxianlu", "onCreate");
		if (useAnySDK)
			AnySDKMgr.initAnySDK(this);
		
		// The Handler is created on the main thread; the board appears 1500 ms after onCreate.
		new Handler().postDelayed(new Runnable(){  
            @Override
            public void run() {  
               AnnounceBoard.showAnnounceBoard(Jianxianlu.this);
            }  
         }, 1500);
		checkForServerCommand();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		PluginWrapper.onNewIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		TalkingDataGA.onPause(this);
		PluginWrapper.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		PluginWrapper.onResume();
		TalkingDataGA.onResume(this);
	}
	
	/**
	 * Sends params[1] as a form-encoded POST body to the URL params[0]. Returns the response body
	 * as a string, or an empty string on an I/O error.
	 */
	private class ConnectionTask extends AsyncTask<String, Void, String> {
		public String postparam;
		public String url;

		@Override
		protected String doInBackground(String... params) {

			URL url;
			HttpURLConnection connection = null;
			String response = "";
			try {
				// Kept in a field because onPostExecute checks it to decide how to read the reply.
				this.url = params[0];
				url = new URL(params[0]);
				
				this.postparam = params[1];
				// create connection
				connection = (HttpURLConnection) url.openConnection();
				// request method is POST
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length",
						Integer.toString(postparam.getBytes().length));
				connection.setRequestProperty("Content-Language", "en-US");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				// Write params
				DataOutputStream wr = new DataOutputStream(
						connection.getOutputStream());
				wr.writeBytes(postparam);
				wr.flush();
				wr.close();
				// get response
				InputStream is = connection.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				// start reading
				
				while (true) {
					int current = bis.read();
					if (current == -1) {
						break;
					}
					baf.append((byte) current);
				}
				bis.close();
				response = new String(baf.toByteArray());
			} catch (IOException e) {
				Log.d("cocos2d", e.toString());
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Expects {"cmds":[{"cmd":...,"param":...}]}. Only cmd "enbp" with param "true" has an
			// effect, enabling payment. An empty or malformed reply raises JSONException, which is
			// logged.
			if (url.indexOf("getcmd.php") != -1)
				try {
					JSONObject jsonRootObject = new JSONObject(result);
					JSONArray jsonArray = jsonRootObject.getJSONArray("cmds");
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String cmd = jsonObject.getString("cmd");
							String param = jsonObject.getString("param");
							if (cmd != null && cmd.compareTo("enbp") == 0
									&& param.compareTo("true") == 0) {
								AnySDKMgr.paymentEnabled = true;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	}
}
