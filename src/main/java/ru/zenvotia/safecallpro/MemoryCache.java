/*
 * Keeps decoded bitmaps in a thread-safe map of soft references, so the garbage collector can
 * reclaim them under memory pressure.
 */
package ru.zenvotia.safecallpro;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCache {
	private Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public Bitmap getBitmap(String url) {

		if (!cache.containsKey(url))
			return null;

		SoftReference<Bitmap> ref = cache.get(url);

		// The value is null when the key is missing, when null was stored, or when the bitmap has
		// already been collected.
		return ref == null ? null : ref.get();
	}

	public void put(String id, Bitmap bitmap) {
		cache.put(id, new SoftReference<Bitmap>(bitmap));
	}

	public void clear() {
		cache.clear();

	}
}
