/*
 * Reads entries out of a zip file on disk. It either copies one entry into memory or writes every
 * file entry under a name prefix out to a folder. Both paths go through copy, which closes both
 * streams, and each method closes the ZipFile in finally, even when copying throws.
 */
package com.syrator.jianxianlu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 从zip文件中取出文件
 * 
 */
public class XZip {

	/**
	 * 取出zip中的一个文件，返回的流的available()为未读的字节数
	 * 
	 */
	public static InputStream UpZip(String zipFileString, String fileString)
			throws Exception {
		ZipFile zipFile = new ZipFile(zipFileString);
		try {
			// getEntry gives null for a name that is not in the zip, and getInputStream then
			// throws; the finally still closes the file.
			ZipEntry zipEntry = zipFile.getEntry(fileString);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			copy(zipFile.getInputStream(zipEntry), os);
			return new ByteArrayInputStream(os.toByteArray());
		} finally {
			zipFile.close();
		}
	}

	/**
	 * 把名字以prefix开头的文件解压到outPathString下，保留其在zip中的路径
	 * 
	 */
	public static void UnZipPrefixFolder(String zipFileString, String prefix,
			String outPathString) throws Exception {
		ZipFile zipFile = new ZipFile(zipFileString);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				if (zipEntry.isDirectory()
						|| !zipEntry.getName().startsWith(prefix)) {
					continue;
				}
				File file = new File(outPathString, zipEntry.getName());
				file.getParentFile().mkdirs();
				copy(zipFile.getInputStream(zipEntry), new FileOutputStream(file));
			}
		} finally {
			zipFile.close();
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		try {
			// Copies up to 2048 bytes per read until read returns -1, writing only the count
			// actually read each time.
			byte[] buffer = new byte[2048];
			int count;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
		} finally {
			is.close();
			os.close();
		}
	}
}
