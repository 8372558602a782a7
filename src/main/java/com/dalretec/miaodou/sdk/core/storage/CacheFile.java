/*
 * Keeps comma-separated text in a file in the app's private files directory. writeFile appends
 * through openFileOutput and puts a comma in front when the file already exists, so writing "a"
 * and then "b" leaves "a,b". exists, readFile and deleteFile use filePath, which the constructor
 * builds from getFilesDir, the directory that openFileOutput writes to, so all of them work on the
 * same file.
 */
package com.dalretec.miaodou.sdk.core.storage;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.MiaodLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheFile {

	private String tag = this.getClass().getSimpleName();

	public String fileName = "Tmpdata";
	public String filePath = fileName;

	private Context context;

	public CacheFile(Context context, String fileName) {

		this.context = context;
		this.fileName = fileName;
		filePath = context.getFilesDir().getAbsolutePath() + "/" + this.fileName;
	}

	/**
	 * Copies the stream in 1024-byte chunks and decodes the bytes with the platform default
	 * charset; returns null on an IOException and leaves closing the stream to the caller.
	 */
	public String readStream(FileInputStream is) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int i;
			while ((i = is.read(buffer)) != -1) {
				bo.write(buffer, 0, i);
			}
			bo.close();
			return bo.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void deleteFile() {
		File file = new File(filePath);
		if (file.isFile() && file.exists()) {
			file.delete();
		}
	}

	public void writeFile(String data) {
		FileOutputStream fos = null;
		try {
			String content = data;
			if (exists()) {
				// The comma goes before the new data, so the file never starts or ends with a
				// separator.
				content = "," + data;
			}
			fos = context.openFileOutput(fileName,
					Context.MODE_APPEND);
			fos.write(content.getBytes());
		} catch (FileNotFoundException e) {
			MiaodLog.info(tag, e.toString());
		} catch (Exception e) {
			MiaodLog.warn(tag, e.toString());
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
				MiaodLog.warn(tag, e.toString());
			}
		}
	}

	public boolean exists() {
		MiaodLog.info(tag, filePath);
		File file = new File(filePath);
		if (file.isFile() && file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	public String readFile() {
		FileInputStream fis;
		try {
			// Returns null when the file does not exist or reading fails, so callers must handle
			// null.
			fis = new FileInputStream(filePath);
			String content = readStream(fis);
			MiaodLog.info(tag, content);
			fis.close();
			return content;
		} catch (FileNotFoundException e) {
			MiaodLog.info(tag, "Read data error:" + e.toString());
			return null;
		} catch (Exception e) {
			MiaodLog.info(tag, "Read data error " + e.toString());
			return null;
		}

	}
}
