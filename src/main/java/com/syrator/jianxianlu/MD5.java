/*
 * Computes MD5 digests of files and strings as lowercase hexadecimal. DownloadTask compares these
 * with server-supplied hashes.
 */
package com.syrator.jianxianlu;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static String byteArrayToHex(byte[] a) {
		String o = "";
		for (int i = 0; i < a.length; i++) {
			// & 0xff turns a negative byte into a value from 0 to 255, and single digits get a
			// leading zero, so -1 becomes "ff" and 10 becomes "0a".
			String h = Integer.toHexString(a[i] & 0xff);
			if (h.length() == 1)
				o += "0" + h;
			else
				o += h;
		}
		return o;
	}

	public static String getFileMD5(String path) throws IOException {
		MessageDigest digester = null;
		FileInputStream is = null;
		DigestInputStream dis = null;
		try {
			digester = MessageDigest.getInstance("MD5");
			is = new FileInputStream(path);
			dis = new DigestInputStream(is, digester);
			byte[] buffer = new byte[2048];
			// Reading through DigestInputStream feeds every byte into the digest; the loop only
			// drains the stream.
			while (dis.read(buffer) > 0)
				;
			digester = dis.getMessageDigest();
			return byteArrayToHex(digester.digest());
		} catch (NoSuchAlgorithmException e) {

		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (Exception ex) {
			}
			try {
				if (is != null)
					is.close();
			} catch (Exception ex) {
			}
		}
		// Reached only when MD5 is unavailable; the result is then null.
		return null;
	}

	public static String getStringMD5(String str) {
		String ret = null;
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the digest depends on it for
			// non-ASCII text.
			digester.update(str.getBytes());
			ret = byteArrayToHex(digester.digest());
		} catch (NoSuchAlgorithmException e) {

		}
		return ret;
	}
}
