package cz.galrirex.inewshd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Full-screen viewer for one article image with its subtitle. The bitmap is handed over in a
 * static field (a Bitmap does not travel reliably in an Intent); if it is gone (process restarted)
 * the image is loaded again from its URL.
 */
public class ImageViewActivity extends Activity {

	static final String EXTRA_SUBTITLE = "subtitle";
	static final String EXTRA_URL = "url";

	private static Bitmap handedOver;

	public static void openForSingleImg(Context ctx, Bitmap image, String subtitle, String url) {
		handedOver = image;
		Intent i = new Intent(ctx, ImageViewActivity.class);
		i.putExtra(EXTRA_SUBTITLE, subtitle);
		i.putExtra(EXTRA_URL, url);
		if (!(ctx instanceof Activity))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);

		ImageView image = (ImageView) findViewById(R.id.image_view_img);
		TextView subtitle = (TextView) findViewById(R.id.image_view_subtitle);

		String text = getIntent().getStringExtra(EXTRA_SUBTITLE);
		if (text == null || text.trim().length() == 0) {
			subtitle.setVisibility(View.GONE);
		} else {
			subtitle.setText(text.trim());
		}

		String url = getIntent().getStringExtra(EXTRA_URL);
		if (handedOver != null) {
			image.setImageBitmap(handedOver);
		} else if (url != null && url.length() > 0) {
			String key = Helper.getImageKey(url);
			Bitmap cached = ImageLoadingTask.getCached(key);
			if (cached != null)
				image.setImageBitmap(cached);
			else
				new ImageLoadingTask(image, 0).executeNowOrLater(url, key);
		}
	}

	@Override
	protected void onDestroy() {
		if (isFinishing())
			handedOver = null;
		super.onDestroy();
	}
}
