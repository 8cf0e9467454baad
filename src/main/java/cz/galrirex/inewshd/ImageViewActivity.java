/*
 * Shows one picture full screen with its trimmed subtitle, either a single image or an ordered
 * gallery. The two static openers fill the Intent and go through start(). onCreate turns
 * single-image extras into one-element lists, so show() handles both cases the same way. show()
 * uses the handed-over bitmap if there is one, else the image cache, else it starts a load whose
 * result is dropped once the user has swiped on. Only a gallery registers the swipe listener, and
 * the handlers keep the index within the list.
 */
package cz.galrirex.inewshd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Full-screen viewer for one article image, or for the pictures of a gallery, with their subtitles.
 * A gallery steps to the next or previous picture on a swipe of the ScaleImageView. The bitmap of
 * a single image is handed over in a static field (a Bitmap does not travel reliably in an
 * Intent); if it is gone (process restarted) the image is loaded again from its URL, as gallery
 * pictures always are.
 */
public class ImageViewActivity extends Activity implements ScaleImageView.OnSwypeListener {

	static final String EXTRA_SUBTITLE = "subtitle";
	static final String EXTRA_URL = "url";
	static final String EXTRA_URLS = "urls";
	static final String EXTRA_SUBTITLES = "subtitles";

	/**
	 * Written by openForSingleImg and cleared by openGallery and by a finishing destroy. While it
	 * is set, show() uses it instead of any URL.
	 */
	private static Bitmap handedOver;

	private ScaleImageView image;
	private TextView subtitle;
	private ArrayList<String> urls, subtitles;
	/**
	 * Index into urls of the picture on screen. The swipe handlers step from it, and a pending
	 * load compares it with its own position.
	 */
	private int shown;

	public static void openForSingleImg(Context ctx, Bitmap image, String subtitle, String url) {
		handedOver = image;
		Intent i = new Intent(ctx, ImageViewActivity.class);
		i.putExtra(EXTRA_SUBTITLE, subtitle);
		i.putExtra(EXTRA_URL, url);
		start(ctx, i);
	}

	/** The gallery's pictures in order, each with its subtitle (null for none); the first is shown. */
	public static void openGallery(Context ctx, ArrayList<String> urls, ArrayList<String> subtitles) {
		handedOver = null;
		Intent i = new Intent(ctx, ImageViewActivity.class);
		i.putStringArrayListExtra(EXTRA_URLS, urls);
		i.putStringArrayListExtra(EXTRA_SUBTITLES, subtitles);
		start(ctx, i);
	}

	private static void start(Context ctx, Intent i) {
		// Starting an activity from a context that is not an Activity needs a new task, or
		// startActivity throws.
		if (!(ctx instanceof Activity))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);

		image = (ScaleImageView) findViewById(R.id.image_view_img);
		subtitle = (TextView) findViewById(R.id.image_view_subtitle);

		urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
		subtitles = getIntent().getStringArrayListExtra(EXTRA_SUBTITLES);
		// No URL list means a single image. Wrapping its URL and subtitle in lists keeps show()
		// uniform, and without a swipe listener the index stays 0.
		if (urls == null) {
			urls = new ArrayList<>();
			urls.add(getIntent().getStringExtra(EXTRA_URL));
			subtitles = new ArrayList<>();
			subtitles.add(getIntent().getStringExtra(EXTRA_SUBTITLE));
		} else {
			image.setSwypeListener(this);
		}
		show(0);
	}

	private void show(final int pos) {
		shown = pos;
		// A null or too short subtitle list means no subtitle. Blank text hides the view instead
		// of leaving an empty strip.
		String text = subtitles != null && pos < subtitles.size() ? subtitles.get(pos) : null;
		if (text == null || text.trim().length() == 0) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setVisibility(View.VISIBLE);
			subtitle.setText(text.trim());
		}

		String url = urls.get(pos);
		if (handedOver != null) {
			image.setImageBitmap(handedOver);
		} else if (url != null && url.length() > 0) {
			String key = Helper.getImageKey(url);
			Bitmap cached = ImageLoadingTask.getCached(key);
			if (cached != null) {
				image.setImageBitmap(cached);
			} else {
				image.setImageDrawable(null);
				ImageLoadingTask task = new ImageLoadingTask(image, 0);
				// A picture swiped away before it loaded is not shown.
				task.onPostResultCall = (bmp, data, last) -> {
					if (shown == pos)
						image.setImageBitmap(bmp);
				};
				task.executeNowOrLater(url, key);
			}
		}
	}

	/** Finger to the left: the next picture. */
	@Override
	public void handleSwypeRight() {
		if (shown + 1 < urls.size())
			show(shown + 1);
	}

	/** Finger to the right: the previous picture. */
	@Override
	public void handleSwypeLeft() {
		if (shown > 0)
			show(shown - 1);
	}

	@Override
	protected void onDestroy() {
		// Only when the user leaves for good. A destroy for recreation keeps the bitmap so the new
		// instance can show it again.
		if (isFinishing())
			handedOver = null;
		super.onDestroy();
	}
}
