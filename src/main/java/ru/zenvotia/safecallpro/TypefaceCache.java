package ru.zenvotia.safecallpro;

import android.content.Context;
import android.graphics.Typeface;
import java.util.Hashtable;

/**
 * Keeps one Typeface per asset path, so a font is read from the assets only once per process.
 */
public class TypefaceCache {

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public Typeface getTypeface(String assetPath, Context context) {
		synchronized (cache) {
			if (!cache.containsKey(assetPath)) {
				cache.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
			}
			return cache.get(assetPath);
		}
	}
}
