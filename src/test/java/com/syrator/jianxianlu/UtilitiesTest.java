/*
 * Checks MD5 and MyHttpClient on their own. MD5 of the same text must be equal whether hashed as a
 * string or as a file. The HTTP calls are tried first with nothing on UpdateServer.PORT, then
 * against a running UpdateServer that serves a file from its jxl folder.
 */
package com.syrator.jianxianlu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

/** MD5 and MyHttpClient as public calls. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void md5IsLowerCaseHexWithLeadingZeros() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getStringMD5("abc"));
		File file = File.createTempFile("md5", null);
		Files.write(file.toPath(), "abc".getBytes());
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getFileMD5(file.getPath()));
	}

	@Test
	public void myHttpClientReadsTheWholeBodyOrFailsQuietly() throws Exception {
		String url = "http://127.0.0.1:" + UpdateServer.PORT + "/jxl/page.txt";
		MyHttpClient client = new MyHttpClient();
		// With nothing listening, getPageString gives an empty string and getBinaryData gives null
		// instead of throwing.
		assertEquals("", client.getPageString(url));
		assertNull(client.getBinaryData(url));
		File dir = Files.createTempDirectory("server").toFile();
		UpdateServer server = new UpdateServer(dir, new File("target/assets/assets.zip"));
		Files.write(new File(dir, "jxl/page.txt").toPath(), "one\r\ntwo".getBytes());
		server.start();
		try {
			String nl = System.getProperty("line.separator");
			// getPageString reads line by line and ends every line, the last included, with the
			// system separator, so \r\n is not kept; getBinaryData returns the bytes as sent.
			assertEquals("one" + nl + "two" + nl, client.getPageString(url));
			assertArrayEquals("one\r\ntwo".getBytes(), client.getBinaryData(url).readAllBytes());
		} finally {
			server.stop();
		}
	}
}
