/*
 * Computes the size of a file or a whole directory tree.
 */
package com.prirara.launcher.util;

import java.io.File;

public class FileSizeUtil {
	/** sizeType: 1 B, 2 KB, 3 MB, 4 GB */
	public static double getFileOrFilesSize(String filePath, int sizeType) {
		// E.g. 1536 bytes with sizeType 2 gives 1536/1024 = 1.5, then rounds to two decimals. A
		// missing path counts as 0.
		double size = getSize(new File(filePath)) / Math.pow(1024, sizeType - 1);
		return Math.round(size * 100) / 100.0;
	}

	private static long getSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		// listFiles returns null for an unreadable directory, which then counts as 0.
		for (int i = 0; files != null && i < files.length; i++) {
			size += getSize(files[i]);
		}
		return size;
	}
}
