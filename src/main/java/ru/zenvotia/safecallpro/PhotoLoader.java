/*
 * Loads images for ImageViews in the background and shows them on the UI thread. display() records
 * the URL wanted by each view. On a memory-cache hit it sets the bitmap at once, and otherwise it
 * shows a placeholder and queues a PhotoLoadTask on a five-thread pool. The task loads through
 * loadBitmap (file cache first, then by MIME type), caches the result, and posts a
 * BitmapDisplayTask. viewUrls is checked before loading, after loading and before display, so a
 * view rebound to another URL meanwhile is left alone. The MIME type passes through a shared field
 * that each request copies when it is queued.
 */
package ru.zenvotia.safecallpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoLoader {

	BlackListStorage fileCache;
	MemoryCache memoryCache = new MemoryCache();
	/**
	 * Maps each view to the URL it currently wants. Weak keys let views be collected once nothing
	 * else references them.
	 */
	private Map<ImageView, String> viewUrls = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	ExecutorService executor;
	String mimeType;
	Context context;
	final int placeholderResId = R.drawable.empty;
	String tag;

	public PhotoLoader(Context context) {
		this.context = context;
		fileCache = new BlackListStorage(context);
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * Any argument or runtime failure is printed and yields null. The retriever is always
	 * released, and an error during release is ignored.
	 */
	public static Bitmap getVideoFrame(Context context, Uri uri) throws IOException {

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();                  
		Bitmap bitmap = null;
		try {
			retriever.setDataSource(context, uri);
			bitmap = retriever.getFrameAtTime();
		} 
		catch (IllegalArgumentException ex) 
		{
			ex.printStackTrace();
		}
		catch (RuntimeException ex) 
		{
			ex.printStackTrace();
		}
		finally 
		{
			try 
			{
				retriever.release();
			}
			catch (RuntimeException ex) 
			{
				// Ignore failures while cleaning up.
			}
		}
		return bitmap;
	}

	/**
	 * The URI is opened through the content resolver, and null comes back if it cannot be opened
	 * or decoded.
	 */
	private static Bitmap decodeFromUri(Context context, String uriString) {
		Uri uri = Uri.parse(uriString);
		Bitmap bitmap = null;

		InputStream stream = null;

		try {
			stream = context.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(stream);
		} catch (IOException ex) {

		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
				}
		}
		return bitmap;
	}

	/**
	 * Paints an opaque rounded rectangle, then draws the bitmap with SRC_IN so that pixels survive
	 * only inside it. The corners outside the given radius come out transparent.
	 */
	public static Bitmap roundCorners(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPixels = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPixels, roundPixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	// decode and sample down bitmap from file until a side would drop below 70 px
	private Bitmap decodeSampledFile(File f) {
		// For a 1000x800 image, halving gives 500x400, then 250x200, then 125x100 with a scale of
		// 8. The next halving would give 62, which is under 70, so the image is decoded at 8. A
		// missing file returns null.
		Bitmap bmp = null;
		try {

			// bitmap factory
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream stream = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(stream, null, o);
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}

			// Find the correct scale value. It should be a power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;

			while (true) {

				if ((width_tmp / 2 < 70) || (height_tmp / 2 < 70)) {
					break;
				}

				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;

			stream = new FileInputStream(f);
			try {
				bmp = BitmapFactory.decodeStream(stream, null, o2);
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}

		} catch (FileNotFoundException e) {
			bmp = null;
		}

		return bmp;
	}

	// Task for the queue
	private class ImageRequest {
		public String url;
		public ImageView view;
		public String mimeType;

		public ImageRequest(String url, ImageView view) {
			this.url = url;
			this.view = view;
			// The outer field is copied here, so a later display() call with another type does not
			// change this request.
			this.mimeType = PhotoLoader.this.mimeType;
		}
	}

	// bitmap loader
	private Bitmap loadBitmap(String url, String mimeType) {

		// Tries the file cache first, then decodes by mimeType. mimeType is the value captured
		// when the request was queued by display().
		Bitmap bitmap = null;
		// search file cache
		File f = fileCache.getCacheFile(url);
		bitmap = decodeSampledFile(f);

		// if not in the file cache, load it according to the mime type
		if (bitmap == null) {
			try {

				// A null type gives the placeholder drawable. A type that matches none of image,
				// video or contact leaves bitmap null. Contact photos and the default contact icon
				// both get 7 px rounded corners.
				if (mimeType != null) {

					if (mimeType.contains("image")) {
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.empty);
						bitmap = decodeFromUri(context, url);
						if (bitmap != null)
							AppLog.logDebug("FEE_ bitmap" + bitmap);
						else
							AppLog.logDebug("FEE_ bitmap null");
					}

					else
						bitmap = null;
					if (mimeType.contains("video")) {
						bitmap = getVideoFrame(context, Uri.parse(url));
						if (bitmap == null)
							bitmap = BitmapFactory.decodeResource(
									context.getResources(), R.drawable.wall_video);
					}
					if (mimeType.contains("contact")) {
						InputStream input;

						AppLog.logDebug("VFD_ url=" + url);
						input = ContactsContract.Contacts
								.openContactPhotoInputStream(context
										.getContentResolver(), Uri.parse(url));
						if (input == null) {
							bitmap = (BitmapFactory.decodeResource(context
									.getResources(), R.drawable.ic_contact_def));
							bitmap = roundCorners(bitmap, 7);
						} else {
							bitmap = BitmapFactory.decodeStream(input);
							bitmap = roundCorners(bitmap, 7);

						}
					}
				} else {
					bitmap = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.empty);
					AppLog.logDebug("empty");
				}

			} catch (Throwable ex) {
				ex.printStackTrace();
				// Any throwable yields null. An OutOfMemoryError also empties the memory cache to
				// drop its references.
				if (ex instanceof OutOfMemoryError)
					memoryCache.clear();
				bitmap = null;
			}
		}
		return bitmap;
	}

	// queue the image to be loaded
	private void queueLoad(String url, ImageView view) {

		ImageRequest p = new ImageRequest(url, view);
		executor.submit(new PhotoLoadTask(p));
	}

	// clean cache
	public void clearCache() {

		memoryCache.clear();

		fileCache.clearCache();

	}

	public void display(String url, ImageView imageView, String mimeType,
			String tag) {
		// These fields are set before queueLoad because the ImageRequest built there reads
		// mimeType from this object.
		this.tag = tag;
		this.mimeType = mimeType;

		// Recording the URL first makes any pending task for an earlier URL on this view stale.
		viewUrls.put(imageView, url);
		// check whether a bitmap is already in the memory cache
		Bitmap bitmap = memoryCache.getBitmap(url);

		if (bitmap != null) {

			imageView.setImageBitmap(bitmap);

		} else {

			// Put in the queue image to load and show
			queueLoad(url, imageView);

			// set placeholder
			imageView.setImageResource(R.drawable.empty);

		}
	}

	/**
	 * A request is stale when its view now maps to a different URL or has no entry.
	 */
	boolean isRequestStale(ImageRequest request) {
		String requestUrl = viewUrls.get(request.view);
		if (requestUrl == null || !requestUrl.equals(request.url))
			return true;
		return false;
	}

	// Loads a queued item
	class PhotoLoadTask implements Runnable {

		ImageRequest request;

		PhotoLoadTask(ImageRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			if (isRequestStale(request))
				return;

			Bitmap bmp = loadBitmap(request.url, request.mimeType);
			// The result is cached even if the view has moved on, so a later display of this URL
			// can hit the cache. A null result is cached as well, and getBitmap reports it as a
			// miss.
			memoryCache.put(request.url, bmp);
			if (isRequestStale(request))
				return;

			BitmapDisplayTask bd = new BitmapDisplayTask(bmp, request);
			// The view's context must be an Activity, because the cast fails otherwise.
			Activity a = (Activity) request.view.getContext();
			a.runOnUiThread(bd);
		}
	}

	// show bitmap
	class BitmapDisplayTask implements Runnable {
		Bitmap bitmap;
		ImageRequest request;

		public BitmapDisplayTask(Bitmap bitmap, ImageRequest request) {
			this.bitmap = bitmap;
			this.request = request;
		}

		@Override
		public void run() {
			// This runs on the UI thread after posting, and the view may have been rebound in
			// between, so staleness is checked once more.
			if (isRequestStale(request))
				return;
			if (bitmap != null)
				request.view.setImageBitmap(bitmap);
			else {
				request.view.setImageResource(placeholderResId);
			}
		}
	}

}
