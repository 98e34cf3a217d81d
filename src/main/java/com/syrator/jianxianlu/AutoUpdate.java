/*
 * Launcher activity. onCreate shows a progress dialog that cannot be cancelled, then starts a
 * plain thread that fetches the server's version.xml. With DownloadTask, that thread decides
 * whether to go straight to the game, release the bundled resources first, or fetch patch.xml and
 * apply patches. The thread never touches views: every outcome is posted to myHandler, which is
 * bound to the main thread, and there DownloadTask's onPostExecute acts on it.
 */
package com.syrator.jianxianlu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

/**
 * 启动器：检查服务器版本，释放或更新资源后启动游戏
 * 
 */
public class AutoUpdate extends Activity {

	private ProgressDialog mProgressDialog;
	private DownloadTask downloadTask;

	/**
	 * 接收DownloadTask的消息：1 启动游戏，2 释放资源，3 更新大小，4 出错
	 * 
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				startActivity(new Intent(AutoUpdate.this, Jianxianlu.class));
				finish();
				break;
			case 2:
				mProgressDialog.setMessage("\u6b63\u5728\u91ca\u653e\u6e38\u620f\u8d44\u6e90\uff0c\u8bf7\u7a0d\u5019\u2026");
				break;
			case 3:
				float size = msg.getData().getFloat("size");
				// The size arrives in bytes and is shown in KB with one decimal, e.g. 2560 bytes
				// gives 2.5KB.
				mProgressDialog.setMessage("\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0\uff0c\u5927\u5c0f\uff1a"
						+ String.format("%.1fKB", size / 1024));
				break;
			case 4:
				// Closes the progress dialog first. The alert cannot be cancelled, so its button
				// is the only way out, and that button finishes the launcher without starting the
				// game.
				mProgressDialog.dismiss();
				new AlertDialog.Builder(AutoUpdate.this)
						.setMessage(msg.getData().getString("error"))
						.setCancelable(false)
						.setPositiveButton("\u786e\u5b9a",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// Built on the main thread before the worker starts, so checkUpdate can use it at once.
		downloadTask = new DownloadTask(this, this, mProgressDialog);
		// Android throws NetworkOnMainThreadException for network access on the main thread, so
		// the check runs on its own thread.
		new Thread() {
			@Override
			public void run() {
				checkUpdate();
			}
		}.start();
	}

	// 在后台线程中检查版本并更新
	private void checkUpdate() {
		String server = getString(R.string.UpdateServer);
		MyHttpClient client = new MyHttpClient();
		VersionInfo vi = new VersionInfo();
		// When the request fails, getBinaryData returns null, so vi stays a fresh VersionInfo and
		// the check below takes the offline path.
		InputStream is = client.getBinaryData(server + "version.xml");
		if (is != null) {
			vi = XMLParser.parserVersionFile(is);
			close(is);
		}
		// Version 0 also comes from a version.xml that is malformed or cut off, or whose Version
		// is not an integer (as XMLParserTest expects), so those cases go offline too.
		if (vi.version == 0) {
			// 取不到服务器版本时用本地资源进入游戏，首次运行先释放资源
			if (downloadTask.isFileExist(getFilesDir().getAbsolutePath() + "/version.xml")) {
				postResult("OK");
			} else {
				// Posted to myHandler so that execute is called on the main thread rather than on
				// this worker.
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						downloadTask.execute();
					}
				});
			}
			return;
		}
		// 0 means nothing to do and 1 means patches are needed; any other value is reported as an
		// error. DownloadTaskTest expects -1 when the versions match but the library md5 differs.
		switch (downloadTask.checkLocalFileVersion(vi)) {
		case 0:
			postResult("OK");
			break;
		case 1:
			is = client.getBinaryData(server + "patch.xml");
			if (is == null) {
				postError(DownloadTask.ErrorCode.ec_get_patch_xml_error);
				break;
			}
			PatchFileInfo pi = XMLParser.parserPatchFile(is);
			close(is);
			// A patch.xml that parses to no Patch elements, including malformed XML, counts as a
			// parse error rather than as nothing to apply.
			if (pi.patchElemList.isEmpty()) {
				postError(DownloadTask.ErrorCode.ec_parse_patch_xml_error);
				break;
			}
			// doUpdate runs here on the worker thread, and its returned text becomes the result.
			// DownloadTaskTest expects OK when no listed patch is newer than the local version.
			postResult(downloadTask.doUpdate(pi));
			break;
		default:
			postError(DownloadTask.ErrorCode.ec_get_local_version_error);
			break;
		}
	}

	private void postError(DownloadTask.ErrorCode code) {
		// Turns the code into its user text with errorText and sends it like any other result that
		// is not OK.
		postResult(DownloadTask.errorText(code));
	}

	// 和释放资源结束时一样：关闭进度框，"OK"启动游戏，否则提示错误
	private void postResult(final String result) {
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				downloadTask.onPostExecute(result);
			}
		});
	}

	/**
	 * A failure to close is ignored, because the stream has already been read in full by then.
	 */
	private static void close(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
		}
	}
}
