/*
 * Tests the launcher and the game end to end under Robolectric. Each test lays out a fresh
 * UpdateServer folder from the built bundle, may publish versions or add commands, and either
 * starts the server or leaves it down. It then runs AutoUpdate from the launcher intent. idleUntil
 * polls with sleeps and drains the main looper, since the update and command work run on other
 * threads. Results are read through Robolectric shadows and from the app's files folder.
 */
package com.syrator.jianxianlu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.syrator.anysdk.AnySDKMgr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import updateserver.UpdateServer;

/** The launcher and the game, run as the system starts the launcher, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private File serverDir;
	private UpdateServer server;
	/**
	 * Records whether start() ran, so tearDown stops only a running server; a test that stops the
	 * server itself clears it.
	 */
	private boolean started;

	@Before
	public void setUp() throws Exception {
		serverDir = Files.createTempDirectory("server").toFile();
		server = new UpdateServer(serverDir, new File("target/assets/assets.zip"));
		// paymentEnabled is static and shared by every test in the JVM, so it is reset before each
		// one.
		AnySDKMgr.paymentEnabled = false;
	}

	@After
	public void tearDown() {
		if (started) {
			server.stop();
		}
	}

	private void startServer() throws Exception {
		server.start();
		started = true;
	}

	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up after 1500 × 20 ms = 30 s without failing; the assertions that follow then
		// report what was not reached.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// starts the launcher and runs it until it finishes or shows an alert
	private Activity launch() throws InterruptedException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity launcher = Robolectric.buildActivity(AutoUpdate.class, intent).setup().get();
		// While updating, the latest dialog is the progress dialog, so any other dialog means the
		// error alert is up. Finishing means the game was started.
		idleUntil(() -> launcher.isFinishing() || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return launcher;
	}

	private File file(String name) {
		return new File(app.getFilesDir(), name);
	}

	private int localVersion() {
		// Reads files/version.xml; a DownloadTask with null activity and dialog is enough for
		// this.
		return new DownloadTask(app, null, null).getLocalVersionNum(file("version.xml").getPath());
	}

	private void assertGameStarted(Activity launcher) {
		assertTrue(launcher.isFinishing());
		// getNextStartedActivity removes the intent it returns, so a second call in the same test
		// sees the next intent or null.
		assertEquals(Jianxianlu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static String dialogMessage() {
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void firstRunReleasesTheBundleAndStartsTheGame() throws Exception {
		startServer();
		Activity launcher = launch();
		assertGameStarted(launcher);
		// Version 1 is the bundle's own version, released into the files folder on this first run.
		assertEquals(1, localVersion());
		assertTrue(file("assets.zip").isFile() && file("libjianxianlu.so").isFile());
		// Besides assets.zip and the library, entries under assets/ are expected to be unpacked
		// into the files folder.
		assertTrue(file("assets/Sound/placeholder.txt").isFile());
		// The dialog's last text is the one that case 2 of AutoUpdate's handler sets.
		assertEquals("\u6b63\u5728\u91ca\u653e\u6e38\u620f\u8d44\u6e90\uff0c\u8bf7\u7a0d\u5019\u2026", dialogMessage());
	}

	@Test
	public void serverDownReleasesTheBundleAndStartsTheGame() throws Exception {
		// No server is started, so the version request fails, and the offline path releases the
		// bundle because files/version.xml does not exist yet.
		Activity launcher = launch();
		assertGameStarted(launcher);
		assertEquals(1, localVersion());
		assertTrue(file("assets/Sound/placeholder.txt").isFile());
	}

	@Test
	public void twoPatchesAreAppliedInOneRun() throws Exception {
		byte[] sound = "two".getBytes(StandardCharsets.UTF_8);
		byte[] library = "library of version 3".getBytes(StandardCharsets.UTF_8);
		// Two publishes make versions 2 and 3, and patch.xml then lists both patches, which one
		// run must apply in order to reach 3.
		server.publish(Collections.singletonMap("assets/Sound/new.txt", sound));
		server.publish(Collections.singletonMap("libjianxianlu.so", library));
		startServer();
		Activity launcher = launch();
		assertGameStarted(launcher);
		assertEquals(3, localVersion());
		assertArrayEquals(sound, Files.readAllBytes(file("assets/Sound/new.txt").toPath()));
		assertArrayEquals(library, Files.readAllBytes(file("libjianxianlu.so").toPath()));
		// the bar ends where all patch.xml's sizes are downloaded: 10 + 89 * 1
		assertEquals(99, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		// The size message shows the sum of both patch files' lengths; for example, 1536 + 512
		// bytes would show 2.0KB. Both sides format with the default locale, so the decimal mark
		// matches.
		long size = new File(serverDir, "jxl/patches/2.patch").length() + new File(serverDir, "jxl/patches/3.patch").length();
		assertTrue(dialogMessage().endsWith(String.format("%.1fKB", size / 1024f)));
	}

	@Test
	public void aPatchWithAWrongMd5ShowsTheErrorAndKeepsVersion1() throws Exception {
		server.publish(Collections.singletonMap("assets/Sound/new.txt", new byte[] { 1 }));
		File patchXml = new File(serverDir, "jxl/patch.xml");
		String xml = new String(Files.readAllBytes(patchXml.toPath()), StandardCharsets.UTF_8);
		// replaceAll sets every patchmd5 in patch.xml to 0, so the downloaded patch cannot match
		// its listed md5.
		Files.write(patchXml.toPath(), xml.replaceAll("patchmd5=\"\\w+\"", "patchmd5=\"0\"").getBytes(StandardCharsets.UTF_8));
		startServer();
		Activity launcher = launch();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("\u8865\u4e01\u5305\u4e0b\u8f7d\u5931\u8d25", shadowOf(alert).getMessage());
		// The version and files stay those of the released bundle: nothing from the failed patch
		// is applied.
		assertEquals(1, localVersion());
		assertFalse(file("assets/Sound/new.txt").exists());
		// Pressing the alert's button finishes the launcher and starts no activity.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// runs the game activity until its command task is done
	private ActivityController<Jianxianlu> runGame(Intent intent) throws InterruptedException {
		ActivityController<Jianxianlu> game = Robolectric.buildActivity(Jianxianlu.class, intent).setup();
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Waits until the AsyncTask pool has no running or queued task, then drains the main
		// looper once more so the finished task's onPostExecute runs.
		idleUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	// runs the launcher with the server on version 1, then the game activity that it starts
	private ActivityController<Jianxianlu> startGame() throws Exception {
		startServer();
		launch();
		// Uses the intent the launcher started, so the game receives it as on a real launch.
		return runGame(shadowOf(app).getNextStartedActivity());
	}

	private static String sdkCalls() {
		StringBuilder calls = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals("PluginWrapper") || item.tag.equals("TalkingDataGA")) {
				// Keeps only the first word of each message, the call name. For example, init
				// com.x becomes init, since arguments follow the name.
				calls.append(item.tag).append(' ').append(item.msg.split(" ")[0]).append(';');
			}
		}
		return calls.toString();
	}

	@Test
	public void theGameInitializesTheSdkAndForwardsItsEvents() throws Exception {
		ActivityController<Jianxianlu> game = startGame();
		// pause and resume run the SDK hooks again; newIntent and the result received below are
		// each expected to reach PluginWrapper once, in the order listed.
		game.pause().resume().newIntent(new Intent("next"));
		game.get().startActivityForResult(new Intent("ask"), 1);
		shadowOf(game.get()).receiveResult(new Intent("ask"), Activity.RESULT_OK, null);
		assertEquals("PluginWrapper init;PluginWrapper onResume;TalkingDataGA onResume;TalkingDataGA onPause;"
				+ "PluginWrapper onPause;PluginWrapper onResume;TalkingDataGA onResume;PluginWrapper onNewIntent;"
				+ "PluginWrapper onActivityResult;", sdkCalls());
	}

	@Test
	public void theBoardShowsTheAnnouncementAfterOneAndAHalfSeconds() throws Exception {
		startGame();
		// The popup is not shown until the main clock moves 1.5 s.
		assertNull(shadowOf(app).getLatestPopupWindow());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		PopupWindow board = shadowOf(app).getLatestPopupWindow();
		WebView page = board.getContentView().findViewById(R.id.webViewMain);
		assertEquals(app.getString(R.string.UpdateServer) + "announce.html", shadowOf(page).getLastLoadedUrl());
		// The dismiss button closes the popup through the listener that AnnounceBoard sets.
		board.getContentView().findViewById(R.id.dismiss).performClick();
		assertFalse(board.isShowing());
	}

	@Test
	public void theServerCommandEnablesPayment() throws Exception {
		// The command is keyed by this app's package name, which the game is expected to post as
		// appid.
		server.addCommand(app.getPackageName(), "enbp", "true");
		startGame();
		assertTrue(AnySDKMgr.paymentEnabled);
	}

	@Test
	public void noCommandOrNoAnswerLeavesPaymentOff() throws Exception {
		// A command for another appid must not reach this app. Then, with the server stopped, a
		// second game run must also leave payment off.
		server.addCommand("another.app", "enbp", "true");
		startGame();
		assertFalse(AnySDKMgr.paymentEnabled);
		server.stop();
		// Cleared so that tearDown does not stop the server a second time.
		started = false;
		// Started directly rather than through the launcher, which would need the server.
		runGame(new Intent(app, Jianxianlu.class));
		assertFalse(AnySDKMgr.paymentEnabled);
	}
}
