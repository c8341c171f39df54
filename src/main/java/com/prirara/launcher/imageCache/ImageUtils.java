/*
 * Shows the bitmap for an image path in an ImageView by trying a shared LRU cache, then its
 * soft-reference map, then an SD card file, and downloading on a background thread only when all
 * three miss. Decoded bitmaps are downsampled toward the requested size and cached, and downloaded
 * bytes are also saved to the SD card. display passes the view, path and size through fields that
 * loadImage and its thread read.
 */
package com.prirara.launcher.imageCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.prirara.launcher.activity.OldLaucherActivity;

import java.lang.ref.SoftReference;

public class ImageUtils {
	private MyLruCache mLruCache;

	private Context context;
	/**
	 * Defaults used by the two-argument display; a four-argument call changes them for every later
	 * call on this instance.
	 */
	private int imageWidth = 300;
	private int imageHeight = 300;
	private ImageView iv;
	private Bitmap bmp;
	private String imagePath;

	public ImageUtils(Context context) {
		this.context = context;
		// The cache comes from a static field, so every instance shares one cache.
		mLruCache = OldLaucherActivity.mLruCache;
	}

	public void display(ImageView iv, String imagePath) {
		this.iv = iv;
		this.imagePath = imagePath;
		loadImage();
	}

	public void display(ImageView iv, String imagePath, int width, int height) {
		this.iv = iv;
		this.imagePath = imagePath;
		this.imageWidth = width;
		this.imageHeight = height;
		loadImage();

	}

	public void loadImage() {
		bmp = getCacheBitmap(imagePath);
		if (bmp != null) {
			iv.setImageBitmap(bmp);
		} else {
			new Thread() {
				public void run() {
					if (HttpUtils.isNetWorkConn(context)) {
						byte[] bt = HttpUtils.getHttpResult(imagePath);
						if (bt != null) {
							bmp = decodeSampledBitmapFromResource(bt, imageWidth,
									imageHeight);
						}
						Log.i("aa", "从网络中取");
						if (bmp != null) {
							// The view is updated through post because views may only be touched
							// on the UI thread.
							iv.post(new Runnable() {
								
								@Override
								public void run() {
									iv.setImageBitmap(bmp);
								}
							});
							mLruCache.put(imagePath, bmp);
							// The file is named by the text after the last slash, for example
							// a.png for .../img/a.png, which is the same rule getCacheBitmap uses
							// to find it.
							String name = imagePath.substring(imagePath
									.lastIndexOf("/") + 1);
							FileUtils.writeFileToSdCard(name, bt);
						}
					}
				};
			}.start();
		}
	}

	public Bitmap getCacheBitmap(String path) {
		Bitmap bmp = mLruCache.get(path);
		if (bmp != null) {
			Log.i("aa", "从强引用中取");
		} else {
			SoftReference<Bitmap> softReference = mLruCache.hashMap.get(path);
			if (softReference != null) {
				bmp = softReference.get();
				Log.i("aa", "从软引用中取");
				// A bitmap found through a soft reference goes back into the strong cache, and its
				// soft entry is removed.
				mLruCache.put(path, bmp);
				mLruCache.hashMap.remove(path);
				
			} else {
				String name = path.substring(path.lastIndexOf("/") + 1);
				byte[] bt = FileUtils.readFileToSdCard(name);
				if (bt != null && bt.length != 0) {
					Log.i("aa", "从sd卡中取");
					bmp = decodeSampledBitmapFromResource(bt, imageWidth,
							imageHeight);
					mLruCache.put(path, bmp);
				}
			}
		}
		return bmp;
	}

	/**
	 * The first decode only reads the image size into options; the second decodes the pixels with
	 * the sample size computed from that size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(byte[] bt,
			int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bt, 0, bt.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bt, 0, bt.length, options);
	}

	/**
	 * Takes the smaller rounded ratio so neither side drops far below the request: a 1200x900
	 * image with 300x300 requested gives ratios 4 and 3 and returns 3, while an image within both
	 * limits returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

}
