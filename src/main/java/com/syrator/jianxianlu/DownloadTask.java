/*
 * Unpacks the game's bundled resource archive into app-private storage and applies downloaded
 * binary patches to it, reporting progress and outcomes to AutoUpdate's handler. As an AsyncTask
 * it shows the progress dialog first, runs InitResForFirstRun on a worker thread, then dismisses
 * the dialog and posts message 1 on success or message 4 with an "error" string on failure.
 * InitResForFirstRun copies assets.zip out of the APK and calls unZipRequireFiles. doUpdate
 * downloads each pending patch and hands it to doPatch, which rewrites assets.zip and unzips it
 * again. checkLocalFileVersion compares the extracted version.xml and the MD5 of libjianxianlu.so
 * with server data to decide whether patching is needed.
 */
package com.syrator.jianxianlu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Iterator;

/**
 * 此类用于在后台线程中释放资源和下载更新
 * 
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

	/**
	 * Chunk size in bytes for the stream copies in doUpdate and the write helpers.
	 */
	private final int BUFFER_SIZE = 2048;
	private Context context;
	private ProgressDialog mProgressDialog;
	private AutoUpdate autoUpdate;

	public DownloadTask(Context context, AutoUpdate autoUpdate,
			ProgressDialog pg) {
		super();
		this.context = context;
		mProgressDialog = pg;
		this.autoUpdate = autoUpdate;
	}

	/**
	 * Copies the APK's bundled assets.zip over any existing one in the files directory, then
	 * extracts the required files from it. Returns false if any step throws or unzipping fails;
	 * both streams are closed on failure.
	 */
	public boolean InitResForFirstRun() {
		boolean flag = true;
		InputStream is = null;
		FileOutputStream os = null;
		try {

			// 发出释放assets信息
			Message msg = new Message();
			// what = 2 tells the handler that extraction is starting. It is sent before any file
			// work, so it arrives even if extraction fails.
			msg.what = 2;
			autoUpdate.myHandler.sendMessage(msg);

			String path = context.getFilesDir().getAbsolutePath() + "/";// 在私有目录创建文件
			if (!createDir(path)) {
				return false;
			}

			// 只是一个压缩文件
			AssetFileDescriptor des = context.getAssets().openFd("assets.zip");
			is = des.createInputStream();

			File assetFile = new File(path + "assets.zip");
			if (!assetFile.exists()) {
				assetFile.createNewFile();
			}
			os = new FileOutputStream(assetFile);

			// openFd's stream reads the whole APK file. A channel copy from the descriptor's start
			// offset for its declared length therefore extracts only this asset's bytes. openFd
			// works only for assets stored uncompressed.
			FileChannel fcin = ((FileInputStream) is).getChannel();
			FileChannel fcout = os.getChannel();

			// 直接进行读写操作
			long startOffset = des.getStartOffset();
			long declaredLength = des.getLength();
			fcin.transferTo(startOffset, declaredLength, fcout);

			fcin.close();
			fcout.close();

			is.close();
			os.close();
			// Unzipping runs only after both streams are closed, so the archive on disk is
			// complete.
			flag = unZipRequireFiles();
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException ex) {
			}
		}
		return flag;
	}

	/**
	 * 开始前显示进度对话框
	 * 
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog.show();
	}

	/**
	 * 更新下载进度
	 * 
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// The dialog leaves indeterminate mode on the first update; values[0] is a percentage from
		// 0 to 100.
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(values[0]);
	}

	/**
	 * 下载完成，通过Handler将下载完成的消息发送出去
	 * 
	 */
	@Override
	protected void onPostExecute(String result) {
		mProgressDialog.dismiss();

		Message msg = new Message();
		// doInBackground returns exactly "OK" on success. Any other string is error text, passed
		// on under the key "error" with what = 4.
		if (result.equals("OK")) {
			msg.what = 1;
		} else {
			Bundle bData = new Bundle();
			bData.putString("error", result);
			msg.setData(bData);
			msg.what = 4;
		}
		autoUpdate.myHandler.sendMessage(msg);
	}

	// 判断是否存在本地文件
	public boolean isFileExist(String filepath) {
		try {
			File f = new File(filepath);
			if (!f.exists()) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 在后台释放资源文件
	 * 
	 */
	@Override
	protected String doInBackground(String... sUrl) {
		// The URL arguments are not used. The task only extracts bundled resources and maps
		// failure to a fixed error text.
		boolean r = InitResForFirstRun();
		return r ? "OK" : errorText(ErrorCode.ec_get_local_version_error);
	}

	enum ErrorCode {
		ec_get_version_error, ec_parse_version_error, ec_get_local_version_error, ec_get_patch_xml_error, ec_parse_patch_xml_error, er_down_patch_error
	};

	// 出错提示：前缀加错误码
	static String errorText(ErrorCode code) {
		// The result is a fixed message prefix followed by the enum constant's name, for example
		// the prefix plus ec_get_local_version_error.
		return "\u66f4\u65b0\u5931\u8d25\uff1a" + code;
	}

	/**
	 * Returns 0 when the local version equals vi.version and the MD5 of libjianxianlu.so matches
	 * vi.soMd5, ignoring case. Returns 1 when a positive local version is below the server's, so
	 * patches can be applied. Returns -1 otherwise, including when version.xml is missing and
	 * cannot be extracted, or reads as 0. Example: server 5 and local 3 gives 1; local 5 with a
	 * matching hash gives 0. On a hash mismatch, or a local version newer than the server's, it
	 * re-extracts the bundled assets.zip, replacing any patched one, and judges again from the
	 * re-read version.
	 */
	public int checkLocalFileVersion(VersionInfo vi) {
		int ret = -1;
		String local_version = context.getFilesDir().getAbsolutePath()
				+ "/version.xml";
		// Short-circuit: extraction runs only when version.xml is absent.
		if (isFileExist(local_version) || InitResForFirstRun()) {
			int m_local_version = getLocalVersionNum(local_version);
			if (m_local_version == vi.version) {
				String local_so = context.getFilesDir().getAbsolutePath()
						+ "/libjianxianlu.so";
				vi.soMd5 = vi.soMd5.toLowerCase();
				String localmd5 = "";
				try {
					localmd5 = MD5.getFileMD5(local_so);
				} catch (IOException e) {
					e.printStackTrace();
				}
				localmd5 = localmd5.toLowerCase();
				if (vi.soMd5.equals(localmd5)) {
					ret = 0;
				}
				else {
					if (InitResForFirstRun()) {
						// 试着重新读取一下新解包出来的version.xml
						m_local_version = getLocalVersionNum(local_version);
						// If the re-extracted version is still newer than the server's, there is
						// no usable state, so the result is -1.
						if (m_local_version > vi.version) {
							ret = -1;
						} else if (m_local_version == vi.version) {
							try {
								localmd5 = MD5.getFileMD5(local_so);
							} catch (IOException e) {
								e.printStackTrace();
							}
							localmd5 = localmd5.toLowerCase();
							if (vi.soMd5.equals(localmd5)) {
								ret = 0;
							}
						} else if (m_local_version > 0) {
							ret = 1;
						}
					}
				}
			}
			else
			if (m_local_version > vi.version) {
				if (InitResForFirstRun()) {
					// 试着重新读取一下新解包出来的version.xml
					m_local_version = getLocalVersionNum(local_version);
					if (m_local_version > vi.version) {
						ret = -1;
					} else if (m_local_version == vi.version && m_local_version > 0) {
						String local_so = context.getFilesDir().getAbsolutePath()
								+ "/libjianxianlu.so";
						vi.soMd5 = vi.soMd5.toLowerCase();
						String localmd5 = "";
						try {
							localmd5 = MD5.getFileMD5(local_so);
						} catch (IOException e) {
							e.printStackTrace();
						}
						localmd5 = localmd5.toLowerCase();
						if (vi.soMd5.equals(localmd5)) {
							ret = 0;
						}
					} else if (m_local_version > 0) {
						ret = 1;
					}
				}
			} else if (m_local_version > 0) {
				ret = 1;
			}
		}
		return ret;
	}

	/**
	 * Creates the directory path and then the empty file path/sourcePath if either is missing.
	 * Returns false only if an exception is thrown.
	 */
	public boolean createFile(String path, String sourcePath) {
		boolean ret = true;
		String source = path + "/" + sourcePath;
		try {
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
			f = new File(source);
			if (!f.exists()) {
				f.createNewFile();
			}

		} catch (Exception e) {
			ret = false;
			Log.e("Jianxianlu", "AutoUpdate CreateFile Error");
		}
		return ret;
	}

	/**
	 * Applies patchfile to assets.zip. The current archive is renamed to assets.zip.old,
	 * PatchUtils.patch builds a new assets.zip from it, and the result's MD5 must equal md5,
	 * ignoring case. On a match it unzips the new archive and, if that succeeds, deletes the
	 * backup; the patch file is deleted in either case. On a mismatch the new archive is removed
	 * and the backup is renamed back. Returns false without changing anything if assets.zip is
	 * absent.
	 */
	public boolean doPatch(String patchfile, String md5) {
		boolean ret = false;
		String m_path = context.getFilesDir().getAbsolutePath();
		String m_assets_file_path = m_path + "/assets.zip";
		String m_old_assets_file_path = m_path + "/assets.zip.old";
		File old_f = new File(m_old_assets_file_path);
		// A leftover backup from an earlier run is removed so the rename below can succeed.
		if (old_f.exists()) {
			old_f.delete();
		}
		File f = new File(m_assets_file_path);
		if (f.exists()) {
			f.renameTo(old_f);
			PatchUtils.patch(m_old_assets_file_path, m_assets_file_path, patchfile);

			String local_md5 = "";
			try {
				local_md5 = MD5.getFileMD5(m_assets_file_path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			local_md5 = local_md5.toLowerCase();
			md5 = md5.toLowerCase();
			if (local_md5.equals(md5)) {
				if (unZipRequireFiles()) {
					old_f = new File(m_old_assets_file_path);
					if (old_f.exists()) {
						old_f.delete();
					}
					ret = true;
				}
				File patch = new File(patchfile);
				patch.delete();
			} else {
				f.delete();
				old_f.renameTo(new File(m_assets_file_path));
			}
		}

		return ret;
	}

	/**
	 * Downloads and applies each patch newer than the local version.xml, trying servers in
	 * pi.serverElemList order. Patches are applied in list order, each building on the assets.zip
	 * left by the one before. A failure on one server breaks out to the next server, which retries
	 * only the patches not yet removed. Returns "OK" when no patches remain, otherwise the last
	 * error text. A failed doPatch returns at once without trying other servers.
	 */
	public String doUpdate(PatchFileInfo pi) {
		String local_version = context.getFilesDir().getAbsolutePath()
				+ "/version.xml";
		int m_local_version = getLocalVersionNum(local_version);
		Message msg = new Message();
		msg.what = 3;
		float total_size = 0;
		for (Iterator<PatchElemInfo> it = pi.patchElemList.iterator(); it
				.hasNext();) {
			PatchElemInfo pe = it.next();
			// Patches already covered locally are dropped before sizing, so progress counts only
			// the bytes still to fetch.
			if (pe.version <= m_local_version) {
				it.remove();
				continue;
			}
			total_size += pe.size;
		}
		Bundle bundle = new Bundle();
		bundle.putFloat("size", total_size);
		msg.setData(bundle);
		// what = 3 carries the total download size under "size" before any download starts.
		autoUpdate.myHandler.sendMessage(msg);
		// Keeps the progress division below away from zero when nothing is pending.
		if (total_size <= 0)
			total_size = 1f;
		int total_loaded = 0;
		String result = "OK";

		for (int server_index = 0; server_index < pi.serverElemList.size(); ++server_index) {
			if (pi.patchElemList.size() == 0) {
				publishProgress(100);
				break;
			}
			String downloadServer = pi.serverElemList.get(server_index).ip;
			for (Iterator<PatchElemInfo> it = pi.patchElemList.iterator(); it
					.hasNext();) {
				PatchElemInfo patchElemInfo = it.next();
				if (patchElemInfo.version <= m_local_version) {
					it.remove();
					continue;
				}
				String url = "http://" + downloadServer + patchElemInfo.url;
				InputStream is = null;
				FileOutputStream os = null;
				try {
					MyHttpClient client = new MyHttpClient();
					is = client.getBinaryData(url);
					if (is == null) {
						result = "\u66f4\u65b0\u5931\u8d25\uff0c\u4e0b\u8f7d\u8865\u4e01\u5305\u9519\u8bef";
						break;
					}
					String path = context.getFilesDir().getAbsolutePath()
							+ "/patch";
					File patchFile = new File(path);
					if (!patchFile.exists()) {
						patchFile.createNewFile();
					}
					os = new FileOutputStream(patchFile);
					byte[] buffer = new byte[BUFFER_SIZE];
					int count;
					while ((count = is.read(buffer)) != -1) {
						os.write(buffer, 0, count);
						total_loaded += count;
						// Progress runs from 10 to 99: 10 plus 89 times the fraction loaded,
						// computed in float. Example: 1000 of 2000 bytes gives 10 + 44 = 54.
						publishProgress((int) (89 * (total_loaded / total_size)) + 10);
					}
					is.close();
					os.close();
					String local_md5 = MD5.getFileMD5(path);
					local_md5 = local_md5.toLowerCase();

					patchElemInfo.patchMd5 = patchElemInfo.patchMd5
							.toLowerCase();
					// The downloaded file is checked against patchMd5 before it is applied;
					// doPatch then checks the patched archive against md5.
					if (!patchElemInfo.patchMd5.equals(local_md5)) {
						result = "\u8865\u4e01\u5305\u4e0b\u8f7d\u5931\u8d25";
						break;
					}

					if (!doPatch(path, patchElemInfo.md5)) {
						return "\u5b89\u88c5\u8865\u4e01\u5305\u5931\u8d25";
					}

					// Removing the entry marks it done, so a later server does not fetch it again
					// and the final emptiness check reports success.
					it.remove();
				} catch (Exception e) {
					try {
						if (is != null)
							is.close();
						if (os != null)
							os.close();
					} catch (Exception ex) {
					}
					result = "\u4e0b\u8f7d\u8865\u4e01\u5305\u5931\u8d25";
					break;
				}
			}
		}
		return pi.patchElemList.size() == 0 ? "OK" : result;
	}

	/**
	 * Makes the directory and its parents if missing. Returns false only if an exception is
	 * thrown.
	 */
	public boolean createDir(String path) {
		boolean ret = true;
		try {
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			ret = false;
			Log.e("Jianxianlu", "AutoUpdate:createDir CreateFile Error");
		}
		return ret;
	}

	/**
	 * Returns the version parsed from the XML file at path, or 0 if the file is missing or reading
	 * fails. Callers treat 0 as having no valid local version.
	 */
	public int getLocalVersionNum(String path) {
		File f = new File(path);
		InputStream is = null;
		int ret = 0;
		try {
			is = new FileInputStream(f);
			VersionInfo vi = XMLParser.parserVersionFile(is);
			ret = vi.version;
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			ret = 0;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}

	/**
	 * Extracts libjianxianlu.so and version.xml from assets.zip into the files directory, then the
	 * assets/Sound folder beneath it. Each step is attempted even if an earlier one fails; any
	 * failure makes the result false.
	 */
	public boolean unZipRequireFiles() {
		String m_path = context.getFilesDir().getAbsolutePath();
		String m_assets_file_path = m_path + "/assets.zip";
		String m_local_so_path = m_path + "/libjianxianlu.so";
		String m_local_version_file_path = m_path + "/version.xml";
		boolean ret = true;
		try {
			InputStream dis = XZip.UpZip(m_assets_file_path,
					"libjianxianlu.so");
			writeDataToFile(m_local_so_path, dis);
		} catch (Exception e) {
			ret = false;
		}
		try {
			InputStream dis = XZip.UpZip(m_assets_file_path, "version.xml");
			writeDataToFile(m_local_version_file_path, dis);
		} catch (Exception e) {
			ret = false;
		}
		try {
			XZip.UnZipPrefixFolder(m_assets_file_path, "assets/Sound",
					m_path);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Copies is into the file at path until the end of the stream, then closes both. Returns true
	 * only if the whole copy finishes.
	 */
	public boolean writeBinaryDataToFile(String path, InputStream is) {
		boolean ret = false;
		try {
			File f = new File(path);
			if (!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream os = new FileOutputStream(f);
			byte buffer[] = new byte[BUFFER_SIZE];
			int count;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}

			is.close();
			os.close();
			ret = true;
		} catch (java.io.FileNotFoundException e) {

		} catch (java.io.IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Copies exactly the byte count that is.available() reports at the start. Reaching the end of
	 * the stream before that throws, and the method returns false. Both streams are closed in
	 * finally whatever happens.
	 */
	public boolean writeDataToFile(String path, InputStream is) {
		boolean ret = false;
		FileOutputStream os = null;
		try {
			File f = new File(path);
			if (!f.exists()) {
				f.createNewFile();
			}
			os = new FileOutputStream(f);
			int l = is.available();
			byte buffer[] = new byte[BUFFER_SIZE];
			int bytesRead;
			for (int nReadSize = 0; nReadSize < l;) {
				bytesRead = is.read(buffer);
				if (-1 == bytesRead) {
					throw new IOException();
				}

				os.write(buffer, 0, bytesRead);
				nReadSize += bytesRead;
			}

			is.close();
			os.close();
			ret = true;
		} catch (java.io.FileNotFoundException e) {

		} catch (java.io.IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}

}
