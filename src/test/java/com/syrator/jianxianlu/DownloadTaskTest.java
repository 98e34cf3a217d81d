/*
 * Exercises DownloadTask's methods directly, without the launcher's thread. Local state lives in
 * the app's files folder, which the tests fill through InitResForFirstRun or by writing
 * version.xml. Server-side inputs are built as VersionInfo objects, parsed patch.xml text, or
 * patches published by UpdateServer.
 */
package com.syrator.jianxianlu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.ProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

/** The rules that the launcher rests on: the version check, patching and skipping patches. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String files = app.getFilesDir().getPath();
	/**
	 * get() without create only constructs AutoUpdate, so onCreate never runs and no update thread
	 * starts.
	 */
	private final DownloadTask task = new DownloadTask(app, Robolectric.buildActivity(AutoUpdate.class).get(),
			new ProgressDialog(app));

	private VersionInfo version(int version, String soMd5) {
		VersionInfo vi = new VersionInfo();
		vi.version = version;
		vi.soMd5 = soMd5;
		return vi;
	}

	private void writeLocalVersion(int version) throws IOException {
		// Writes only Version and a SoMd5 of x; XMLParserTest shows the root element's name is not
		// checked.
		Files.write(new File(files, "version.xml").toPath(),
				("<V><Version>" + version + "</Version><SoMd5>x</SoMd5></V>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void checkLocalFileVersionComparesWithTheServer() throws Exception {
		String soMd5 = bundleSoMd5();
		// The md5 is given in upper case and still matches, so case is ignored. Server version 1
		// against the released 1 gives 0, and version 2 gives 1.
		assertEquals(0, task.checkLocalFileVersion(version(1, soMd5.toUpperCase())));
		assertEquals(1, task.checkLocalFileVersion(version(2, soMd5)));
		// same version, but the library is not the server's even when released again
		assertEquals(-1, task.checkLocalFileVersion(version(1, "0")));
		// a local version above the server's is released again from the bundle
		writeLocalVersion(5);
		assertEquals(0, task.checkLocalFileVersion(version(1, soMd5)));
		// the server's version with a broken library: released again, then updated from 1
		writeLocalVersion(3);
		assertEquals(1, task.checkLocalFileVersion(version(3, "0")));
		// After the release the local version is the bundle's 1, so the update would start from
		// there.
		assertEquals(1, task.getLocalVersionNum(files + "/version.xml"));
	}

	private String bundleSoMd5() throws IOException {
		// Releases the bundle first, then reads the library md5 from the version.xml that the
		// release writes.
		task.InitResForFirstRun();
		return XMLParser.parserVersionFile(new FileInputStream(files + "/version.xml")).soMd5;
	}

	@Test
	public void aPatchWhoseResultHasAnotherMd5LeavesTheBundle() throws Exception {
		File serverDir = Files.createTempDirectory("server").toFile();
		// Publishing once writes jxl/patches/2.patch, the bsdiff from the bundle to version 2. It
		// is applied with an expected md5 of 0, which no 32-digit md5 can equal.
		new UpdateServer(serverDir, new File("target/assets/assets.zip"))
				.publish(Collections.singletonMap("assets/Sound/new.txt", new byte[] { 1 }));
		task.InitResForFirstRun();
		String before = MD5.getFileMD5(files + "/assets.zip");
		assertFalse(task.doPatch(new File(serverDir, "jxl/patches/2.patch").getPath(), "0"));
		// The bundle's md5 is unchanged and no assets.zip.old is left behind.
		assertEquals(before, MD5.getFileMD5(files + "/assets.zip"));
		assertFalse(new File(files, "assets.zip.old").exists());
		assertEquals(1, task.getLocalVersionNum(files + "/version.xml"));
	}

	@Test
	public void aReleaseOrUnzipThatFailsIsReported() throws Exception {
		// A folder named assets.zip makes the release fail. The expected result is a fixed prefix
		// followed by the ErrorCode constant's name, from string concatenation.
		new File(files, "assets.zip").mkdirs();
		assertEquals("\u66f4\u65b0\u5931\u8d25\uff1a" + DownloadTask.ErrorCode.ec_get_local_version_error,
				task.doInBackground());
		// a bundle without the game's library
		new File(files, "assets.zip").delete();
		// A zip whose only entry is an empty version.xml, so unZipRequireFiles finds no library
		// and returns false.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(files + "/assets.zip"))) {
			zip.putNextEntry(new ZipEntry("version.xml"));
		}
		assertFalse(task.unZipRequireFiles());
	}

	private PatchFileInfo patchFile(int version) {
		// One Patch of the given version and one Server on UpdateServer.PORT, where nothing
		// listens until the server below starts.
		return XMLParser.parserPatchFile(new ByteArrayInputStream(("<P><Patch version='" + version
				+ "' url='/p' size='1'/><Server>127.0.0.1:" + UpdateServer.PORT + "</Server></P>")
				.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void doUpdateSkipsPatchesThatAreNotNewerAndTriesEachServer() throws Exception {
		task.InitResForFirstRun();
		// With local version 1, a patch for version 1 is not newer and is skipped without a
		// download. A patch for 2 must be downloaded, and that fails because the port is not
		// served yet.
		assertEquals("OK", task.doUpdate(patchFile(1)));
		assertEquals("\u66f4\u65b0\u5931\u8d25\uff0c\u4e0b\u8f7d\u8865\u4e01\u5305\u9519\u8bef", task.doUpdate(patchFile(2)));
		// the first server is down, the second one has the patch
		File serverDir = Files.createTempDirectory("server").toFile();
		UpdateServer server = new UpdateServer(serverDir, new File("target/assets/assets.zip"));
		server.publish(Collections.singletonMap("assets/Sound/new.txt", new byte[] { 1 }));
		String patchXml = new String(Files.readAllBytes(new File(serverDir, "jxl/patch.xml").toPath()),
				StandardCharsets.UTF_8).replaceFirst("<Server>", "<Server>127.0.0.1:1</Server><Server>");
		server.start();
		try {
			assertEquals("OK", task.doUpdate(XMLParser.parserPatchFile(
					new ByteArrayInputStream(patchXml.getBytes(StandardCharsets.UTF_8)))));
		} finally {
			server.stop();
		}
		// The applied patch raised the local version from 1 to 2.
		assertEquals(2, task.getLocalVersionNum(files + "/version.xml"));
	}
}
