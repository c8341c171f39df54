/*
 * Reads and writes image bytes as files in the oldlaucher/image directory on external storage.
 */
package com.prirara.launcher.imageCache;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SD卡上的图片缓存目录
 */
public class FileUtils {
	private static File getDir() {
		return new File(Environment.getExternalStorageDirectory(), "oldlaucher/image");
	}

	public static void writeFileToSdCard(String name, byte[] data) {
		File dir = getDir();
		// Creates the directory tree if it is missing. An existing file with the same name is
		// overwritten, and IO errors are only printed.
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 文件不存在时为null */
	public static byte[] readFileToSdCard(String name) {
		File file = new File(getDir(), name);
		// Also true for a directory of that name, which then returns null.
		if (!file.isFile()) {
			return null;
		}
		try {
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			int off = 0, n;
			// read may return fewer bytes than asked for, so it loops until the buffer is full or
			// the stream ends.
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			in.close();
			return data;
		} catch (IOException e) {
			return null;
		}
	}
}
