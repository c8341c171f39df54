/*
 * Caches bitmaps in memory up to a total byte budget; bitmaps pushed out for space stay reachable
 * through hashMap until the garbage collector reclaims them.
 */
package com.prirara.launcher.imageCache;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 图片的强引用缓存，被挤出的图片转为软引用存入hashMap
 */
public class MyLruCache extends LruCache<String, Bitmap> {
	public HashMap<String, SoftReference<Bitmap>> hashMap = new HashMap<String, SoftReference<Bitmap>>();

	public MyLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// maxSize is therefore counted in bytes, not entries.
		return value.getByteCount();
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		// Explicit remove() or replacing a key passes evicted as false, so only space evictions
		// reach hashMap.
		if (evicted && oldValue != null) {
			hashMap.put(key, new SoftReference<Bitmap>(oldValue));
		}
	}
}
