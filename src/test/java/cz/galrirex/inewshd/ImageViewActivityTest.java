package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

    @Test
    public void showsTheImageWithItsSubtitle() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ImageViewActivity.openForSingleImg(from, bmp, "Der Hafen am Morgen", "http://127.0.0.1/x.png");

        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), started.getComponent().getClassName());
        ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();

        assertEquals("Der Hafen am Morgen", ((TextView) a.findViewById(R.id.image_view_subtitle)).getText().toString());
        ImageView iv = a.findViewById(R.id.image_view_img);
        assertSame(bmp, ((BitmapDrawable) iv.getDrawable()).getBitmap());
    }
}
