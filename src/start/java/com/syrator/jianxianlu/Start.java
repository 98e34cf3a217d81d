/*
 * Runs the whole app once under Robolectric against a local UpdateServer that holds one newer
 * version and an enbp command. It prints each step: the launcher's dialog texts and progress, any
 * alert, the activity started, the game's announcement page, the payment switch, the SDK calls
 * logged, the local version and every file released. It drives the main looper by hand, polling
 * with short sleeps, because the update and command work run on other threads. The server is
 * stopped in finally, whatever happens.
 */
package com.syrator.jianxianlu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrator.anysdk.AnySDKMgr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import updateserver.UpdateServer;

/**
 * The README's start, not one of the tests: it puts a newer game version and a command for the app on
 * the stand-in update server, starts that server on 127.0.0.1, and runs the app under Robolectric the
 * way the system does, printing what a user would see and what came of it. It asserts nothing.
 *
 * The new version's files are given as -Dfiles=entry=path,entry=path (entry: the name in assets.zip);
 * by default one new file, assets/Sound/v2.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Serves the built bundle target/assets/assets.zip from a new temporary folder; publish
		// then makes the next version from it.
		UpdateServer server = new UpdateServer(Files.createTempDirectory("jxl-server").toFile(),
				new File("target/assets/assets.zip"));
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		String given = System.getProperty("files", "");
		// With no files property, one default entry is used. Otherwise each entry=path pair is
		// read from disk; for example, -Dfiles=libjianxianlu.so=out/lib.so replaces the library in
		// the new bundle.
		if (given.isEmpty()) {
			files.put("assets/Sound/v2.txt", "sound of version 2\n".getBytes(StandardCharsets.UTF_8));
		}
		// Splitting an empty property gives one empty string, which the isEmpty check skips. The
		// limit of 2 keeps any further = inside the path.
		for (String pair : given.split(",")) {
			if (!pair.isEmpty()) {
				String[] entryPath = pair.split("=", 2);
				files.put(entryPath[0], Files.readAllBytes(new File(entryPath[1]).toPath()));
			}
		}
		// publish returns the new version number, one above the version the server held before.
		System.out.println("server: version " + server.publish(files) + " with " + files.keySet());
		// Keyed by the package name, which the game is expected to post as appid. AppTest shows
		// that a command for another appid is not applied.
		server.addCommand(app.getPackageName(), "enbp", "true");
		server.start();
		try {
			// Starts whatever the manifest names as the launcher, as the system would, instead of
			// naming AutoUpdate.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			System.out.println("launcher: " + launch.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.create();
			// The main looper has not been idled yet, so nothing the update thread posted has run,
			// and the watcher attached here sees every text change.
			final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			((TextView) progress.findViewById(android.R.id.message)).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					System.out.println("dialog: " + s + " [" + progress.getProgress() + "%]");
				}
			});
			Activity launcher = controller.start().postCreate(null).resume().visible().get();
			// Polls for up to 3000 × 20 ms = 60 s. It stops when the launcher finishes or another
			// dialog becomes the latest, and each round runs the main-looper tasks posted so far.
			for (int i = 0; i < 3000 && !launcher.isFinishing() && ShadowDialog.getLatestDialog() == progress; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("dialog: progress " + progress.getProgress() + "%, " + (progress.isShowing() ? "showing" : "closed"));
			// If the latest dialog is not the progress dialog, it is the alert that case 4 of
			// AutoUpdate's handler shows.
			Dialog alert = ShadowDialog.getLatestDialog();
			if (alert != progress) {
				System.out.println("alert: " + shadowOf((AlertDialog) alert).getMessage());
			}
			// getNextStartedActivity removes the intent it returns, so it is read only once here.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				System.out.println("no activity started");
				return;
			}
			System.out.println("activity started: " + next.getComponent().getClassName());
			// setup() runs create, start, postCreate, resume and visible on the game activity.
			ActivityController<? extends Activity> game = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup();
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// Waits up to 500 × 20 ms = 10 s for the AsyncTask pool to be idle, as AppTest does
			// for the game's command task. It then advances the main clock 1.5 s, the delay
			// AppTest expects before the announcement shows.
			for (int i = 0; i < 500 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			PopupWindow board = shadowOf(app).getLatestPopupWindow();
			System.out.println("board: " + (board == null ? "none" : shadowOf(
					(WebView) board.getContentView().findViewById(R.id.webViewMain)).getLastLoadedUrl()));
			// Pausing and resuming makes the game call the SDK's lifecycle hooks again, which
			// appear in the log printed below.
			game.pause().resume();
			System.out.println("AnySDKMgr.paymentEnabled: " + AnySDKMgr.paymentEnabled);
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				if (item.tag.equals("PluginWrapper") || item.tag.equals("TalkingDataGA")) {
					System.out.println(item.tag + ": " + item.msg);
				}
			}
			// A DownloadTask with no activity or dialog is enough to read the local version.xml.
			DownloadTask task = new DownloadTask(app, null, null);
			System.out.println("local version: " + task.getLocalVersionNum(app.getFilesDir() + "/version.xml"));
			// The prefix length includes the trailing separator, so names print relative to the
			// files folder, e.g. files/assets/Sound/v2.txt prints as assets/Sound/v2.txt.
			list(app.getFilesDir(), app.getFilesDir().getPath().length() + 1);
		} finally {
			server.stop();
		}
	}

	private static void list(File dir, int prefix) {
		// listFiles gives null for a path that is not a folder, so dir must be one; recursion
		// prints files only.
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				list(file, prefix);
			} else {
				System.out.println("released: " + file.getPath().substring(prefix) + " (" + file.length() + " bytes)");
			}
		}
	}
}
