/*
 * Keeps downloaded bitmaps as PNG files on external storage, one file per URL, named from the URL
 * with slashes turned into underscores and placed in the "oldlaucher" folder.
 * saveInputStreamToLocal checks free space and hands the write to a new thread running
 * saveToLocal, which first trims the folder with removeCache and never overwrites an existing
 * file. Trimming deletes the oldest files by modification time, and getImage refreshes that time
 * on every successful read, so images read recently tend to survive. deleteImage and fileIsExists
 * build the same path for a given URL.
 */
package com.prirara.launcher.util;

import static com.prirara.launcher.util.Constants.IMAGE_CACHE_DIR;
import static com.prirara.launcher.util.Constants.LOCAL_FILE_SUFFIX;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class BitmapFileCache {

	/** 缓存的大小 */
	private static final int CACHE_SIZE = 10;

	/** 缓存所需的SD卡最小剩余空间(MB) */
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;

	/** 对1M字节进行转换时的因子 */
	private static final int MB = 1024 * 1024;

	/**
	 * Shared instance, created by the first getInstance call.
	 */
	private static BitmapFileCache mBitmapFileCache = null;

	/**
	 * Creates the instance on first use and returns the same object after that.
	 */
	public static BitmapFileCache getInstance() {
		if (mBitmapFileCache == null) {
			mBitmapFileCache = new BitmapFileCache();
		}
		return mBitmapFileCache;
	}

	/**
	 * 删除sd卡中文件
	 */
	private boolean removeCache(String dirPath) {
		File dir = new File(dirPath);
		boolean status = true;
		// listFiles gives null when the folder does not exist or is not a directory; then there is
		// nothing to trim and the result is true.
		File[] files = dir.listFiles();
		if (files == null) {
			return true;
		}
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Only files whose names contain the cache suffix count toward the size.
			int dirSize = 0;
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().contains(LOCAL_FILE_SUFFIX)) {
					dirSize += files[i].length();
				}
			}
			//当缓存文件总大小大于给定值或者SD剩余空间小于给定值时，将删除最旧的百分之四十的文件
			if (dirSize > CACHE_SIZE * MB || FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
				// The count covers all files, suffixed or not, and is truncated: 10 files give
				// (int) 5.0 = 5, 1 file gives 1.
				int removeFactor = (int) (0.4 * files.length + 1);
				// Ascending by modification time, so the loop below reaches the oldest files
				// first.
				Arrays.sort(files, new FileLastModifSort());
				for (int i = 0; i < removeFactor; i++) {
					if (files[i].getName().contains(LOCAL_FILE_SUFFIX)) {
						files[i].delete();
					}
				}
			}
			// false when 10 MB or less is free; the same result as when storage is not mounted.
			if (freeSpaceOnSd() <= CACHE_SIZE) {
				status = false;
			}
		} else {
			status = false;
		}
		return status;
	}

	public Bitmap getImage(String url) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "oldlaucher" + File.separator + convertUrlToFileName(url) + LOCAL_FILE_SUFFIX;
		File file = new File(path);
		Bitmap bmp = null;
		if (file.exists()) {
			try {
				bmp = BitmapFactory.decodeFile(path);
				// A file that cannot be decoded is removed, so a later save can write it again.
				if (bmp == null) {
					file.delete();
				} else {
					updateFileTime(path);
				}
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
			}
		}
		return bmp;
	}

	/**  
	 * 获取图片缓存目录
	 */
	private String getFileCacheDirectory() {
		File sdDir = Environment.getExternalStorageDirectory();
		// Fallback only when the external storage directory is null; otherwise IMAGE_CACHE_DIR
		// under it, i.e. ".../kerun/pic".
		String fileDirPath = "/mnt/sdcard";
		if (sdDir != null) {
			String backupDir = sdDir.getAbsolutePath() + "/" + IMAGE_CACHE_DIR;
			fileDirPath = backupDir;
		}
		return fileDirPath;
	}

	/**  
	 * 缓存Bitmap到本地，方便下次直接从本地加载 
	 * @param url  
	 */
	public void saveToLocal(String url, Bitmap mBitmap) {
		boolean sdExist = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (!sdExist) {
			return;
		}
		String storageDir = getFileCacheDirectory();
		File sdFileDir = new File(storageDir);
		if (!sdFileDir.exists()) {
			sdFileDir.mkdirs();
		}
		String fileName = convertUrlToFileName(url);
		File mImageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "oldlaucher" + File.separator + fileName + LOCAL_FILE_SUFFIX);
		// A URL already saved keeps its first file; later saves for it do nothing.
		if (!mImageFile.exists()) {
			// Each save has its own stream, so saves running at the same time stay apart.
			BufferedOutputStream bos = null;
			// The image folder is made here, and the oldest images go when the cache is full.
			mImageFile.getParentFile().mkdirs();
			// Trimming runs before the new file exists, so the new image cannot be among those
			// deleted.
			removeCache(mImageFile.getParent());
			try {
				mImageFile.createNewFile();
				bos = new BufferedOutputStream(new FileOutputStream(mImageFile));
				// PNG is lossless, so the quality value 100 has no effect.
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.flush();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
				mImageFile.delete();
			}
			catch (OutOfMemoryError err) {
				err.printStackTrace();
				mImageFile.delete();
			}
			finally {
				// The stream is closed even when writing failed.
				try {
					if (bos != null) {
						bos.close();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**  
	 * 根据URL来获得图片缓存到本地SDCard上的名字 
	 */
	private String convertUrlToFileName(String url) {
		// Slashes would make path separators, so they are replaced and the file stays in the folder.
		String fileName = url.replace('/', '_');
		return fileName;
	}

	/**  
	 * 更新文件时间，方便清除缓存操作 
	 * @param filePath 
	 */
	public void updateFileTime(String filePath) {
		File file = new File(filePath);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}

	public void saveInputStreamToLocal(final Bitmap bitmap, final String url) {
		// A null bitmap, a null URL or an empty URL makes the call do nothing.
		if (bitmap != null && url != null && !"".equals(url)) {
			if (FREE_SD_SPACE_NEEDED_TO_CACHE <= freeSpaceOnSd()) {
				// A new thread per save, so the caller returns before the file is written.
				new Thread() {
					@Override
					public void run() {
						saveToLocal(url, bitmap);
					}
				}.start();
			}
		}
	}

	private int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Free bytes in whole MB, truncated: 5000 blocks of 4096 bytes are 20,480,000 bytes, about
		// 19.5 MB, giving 19.
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	/**
	 * 清除缓存
	 * @param url 图片地址
	 */
	public boolean deleteImage(String url) {
		String fileName = convertUrlToFileName(url);
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "oldlaucher" + File.separator + fileName + LOCAL_FILE_SUFFIX;
		File file = new File(path);
		if (file.exists()) {
			// true only if the file existed and was deleted; false when there was no file.
			return file.delete();
		}
		return false;
	}

	/**
	 * 根据URL来判断文件是否存在
	 */
	public boolean fileIsExists(String url) {
		// Any exception while building or checking the path counts as "not cached".
		try {
			String fileName = convertUrlToFileName(url);
			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "oldlaucher" + File.separator + fileName + LOCAL_FILE_SUFFIX);
			if (f.exists()) {
				return true;
			}
		}
		catch (Exception e) {}
		return false;
	}

	/** 
	 * 根据文件的最后修改时间进行排序 
	 */
	private class FileLastModifSort implements Comparator<File> {
		@Override
		public int compare(File lhs, File rhs) {
			// Older files sort first, which is the order removeCache deletes in.
			if (lhs.lastModified() > rhs.lastModified()) {
				return 1;
			}
			else if (lhs.lastModified() == rhs.lastModified()) {
				return 0;
			}
			else {
				return -1;
			}
		}
	}

}
