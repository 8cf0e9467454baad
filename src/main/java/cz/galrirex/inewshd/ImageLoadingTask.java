/*
 * executeNowOrLater shows the placeholder and queues load on a three-thread pool. load fetches the
 * bytes with NetUtil, decodes them, optionally doubles the size, caches the result under the key
 * and calls onResultCall on the loading thread. It then posts the rest to the main thread, where
 * onPostResultCall, if set, fully replaces showInView, so the task never touches the view. The
 * static cache is shared by all tasks. Its disk folder is set by the first task that is built with
 * a view.
 */
package cz.galrirex.inewshd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import de.zalrevex.inews.util.FileUtils;
import de.zalrevex.inews.util.ImageUtils;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.NetUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an image off the UI thread, keeps it in the shared image cache (the one
 * MainActivity.getCachedImage and imgCached read), and either hands it to the result hooks or
 * sets it on the view.
 *
 * The cache is a memory LRU plus, for persistent tasks, a file per key in the app's cache
 * directory, so icons survive a restart.
 */
public class ImageLoadingTask {

	/**
	 * Called twice per loaded image: first on the loading thread with last = false, then on the UI
	 * thread with last = true. Never called with a null bitmap.
	 */
	public static interface ResultCall2 {
		void imageDownloaded(Bitmap bmp, byte[] data, boolean last);
	}

	public boolean isBookmarkView;
	/** Fades the image in when the task sets it on the view itself. */
	public boolean fadeIn = true;
	/** Shown on the view while the real image loads. */
	public Bitmap fakeLoadedBM;
	public WeakReference<ArticleViewActivity> articleActivity;
	/** Cache key used when executeNowOrLater gets no key of its own. */
	public String saveImageName;
	/** Doubles small images (icons) on screens of density 2 or more. */
	public boolean tryDoubleSize;
	public ResultCall2 onResultCall;
	public ResultCall2 onPostResultCall;
	/** Only logged with the result. */
	public int reportCode;

	private final WeakReference<ImageView> viewRef;
	private final boolean persistent;

	/** "Later": at most three images load at once, the rest wait in the queue. */
	private static final ExecutorService QUEUE = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "ImageLoadingTask");
		t.setDaemon(true);
		return t;
	});
	private static final Handler UI = new Handler(Looper.getMainLooper());
	/**
	 * Capacity is in bytes, as sizeOf counts each bitmap's bytes: an eighth of the max heap,
	 * capped at 32 MiB (32L << 20). A 256 MiB heap gives 32 MiB, and a 128 MiB heap gives 16 MiB.
	 */
	private static final LruCache<String, Bitmap> memCache =
			new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L << 20)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};
	/**
	 * Stays null until a task is built with a non-null view. Until then diskFile returns null, so
	 * only the memory cache is used.
	 */
	private static volatile File diskDir;

	/** A task whose image is also kept on disk. n is unused (every caller passes 0). */
	public ImageLoadingTask(ImageView view, int n) {
		this(view, true, n);
	}

	/**
	 * @param persistent true keeps the image on disk as well as in memory
	 * @param n unused (every caller passes 0)
	 */
	public ImageLoadingTask(ImageView view, boolean persistent, int n) {
		this.viewRef = new WeakReference<>(view);
		this.persistent = persistent;
		if (view != null && diskDir == null) {
			diskDir = diskDir(view.getContext());
		}
	}

	/** The folder of the disk cache. */
	static File diskDir(Context ctx) {
		return new File(ctx.getApplicationContext().getCacheDir(), "images");
	}

	/**
	 * params[0] is the URL, params[1] (optional) the cache key; without it saveImageName is the key.
	 */
	public void executeNowOrLater(String... params) {
		final String url = params[0];
		// If neither a key nor saveImageName is given, the key is null and the image is not cached
		// at all.
		final String key = params.length > 1 ? params[1] : saveImageName;
		ImageView v = viewRef.get();
		if (fakeLoadedBM != null && v != null)
			v.setImageBitmap(fakeLoadedBM);
		QUEUE.execute(new Runnable() {
			@Override
			public void run() {
				load(url, key);
			}
		});
	}

	private void load(final String url, String key) {
		final byte[] data;
		Bitmap bmp;
		try {
			// A failed download or decode is only logged. No hook runs and the placeholder stays
			// on the view.
			data = NetUtil.getUrlBytes(url);
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			LogUtils.w("image not loaded: " + url, e);
			return;
		}
		// decodeByteArray returns null for data it cannot read as a bitmap.
		if (bmp == null) {
			LogUtils.w("not an image: " + url);
			return;
		}
		// Density is taken from the system resources. At density 2 or more a 48×48 bitmap becomes
		// 96×96.
		if (tryDoubleSize && Resources.getSystem().getDisplayMetrics().density >= 2f)
			bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 2, bmp.getHeight() * 2, true);
		// Memory holds the possibly doubled bitmap, while the disk gets the original bytes. A
		// later read from disk therefore gives the undoubled size.
		if (key != null)
			putCached(key, bmp, data, persistent);
		LogUtils.v("image loaded " + url + " as " + key + " (report " + reportCode + ")");

		if (onResultCall != null)
			onResultCall.imageDownloaded(bmp, data, false);

		final Bitmap result = bmp;
		UI.post(new Runnable() {
			@Override
			public void run() {
				if (onPostResultCall != null)
					onPostResultCall.imageDownloaded(result, data, true);
				else
					showInView(result, url);
			}
		});
	}

	private void showInView(Bitmap bmp, String url) {
		ImageView v = viewRef.get();
		if (v == null)
			return;
		ArticleViewActivity ava = articleActivity != null ? articleActivity.get() : null;
		// With articleActivity set, nothing is shown if the activity is gone or finishing, even
		// when a view still exists.
		if (articleActivity != null) {
			// The view keeps the URL of the image it should show; an older load is dropped.
			Object wanted = v.getTag(R.integer.tag_article_imageview_url);
			if (ava == null || ava.isFinishing() || (wanted != null && !wanted.equals(url)))
				return;
			v.setImageBitmap(bmp);
			ava.layoutImages(bmp);
		} else if (isBookmarkView) {
			ImageUtils.fitImageBitmap(v, bmp);
		} else {
			v.setImageBitmap(bmp);
		}
		// The fade also runs for bookmark views and article images.
		if (fadeIn) {
			v.setAlpha(0f);
			v.animate().alpha(1f).setDuration(300).start();
		}
	}

	// --- the shared image cache ---

	public static void putCached(String key, Bitmap bmp, byte[] data, boolean toDisk) {
		// Memory always receives the bitmap, replacing any earlier entry for the key. The disk
		// gets a file only when toDisk is set, the folder is known and data is not null.
		memCache.put(key, bmp);
		File f = diskFile(key);
		if (toDisk && f != null && data != null) {
			f.getParentFile().mkdirs();
			FileUtils.writeToFile(data, f);
		}
	}

	/** The cached bitmap for the key, from memory or disk, or null. */
	public static Bitmap getCached(String key) {
		if (key == null)
			return null;
		Bitmap b = memCache.get(key);
		if (b == null) {
			File f = diskFile(key);
			if (f != null && f.isFile()) {
				// A disk hit is decoded and put back into memory, so the next lookup skips the
				// file.
				b = BitmapFactory.decodeFile(f.getPath());
				if (b != null)
					memCache.put(key, b);
			}
		}
		return b;
	}

	public static boolean isCached(String key) {
		if (key == null)
			return false;
		if (memCache.get(key) != null)
			return true;
		// Only checks that the file exists, without decoding it as getCached does.
		File f = diskFile(key);
		return f != null && f.isFile();
	}

	private static File diskFile(String key) {
		File dir = diskDir;
		// Keys may hold path characters; the file name keeps only safe ones plus a hash.
		return dir == null ? null : new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + Integer.toHexString(key.hashCode()));
	}
}
