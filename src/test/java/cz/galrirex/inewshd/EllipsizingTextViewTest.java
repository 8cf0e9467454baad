package cz.galrirex.inewshd;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EllipsizingTextViewTest {

    @Test
    public void cutsOverflowingTextWithEllipsis() {
        EllipsizingTextView tv = new StyledEllipsizingTextView(RuntimeEnvironment.getApplication(), null, 0);
        tv.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setMaxLines(2);
        String text = "Die Hauptausgabe mit allen Beilagen des Tages und noch vielen weiteren Seiten zum Lesen";
        tv.setText(text);
        tv.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        tv.layout(0, 0, 200, tv.getMeasuredHeight());
        tv.draw(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)));

        String shown = tv.getText().toString();
        assertTrue(shown, shown.endsWith("\u2026"));
        assertTrue(text.startsWith(shown.substring(0, shown.length() - 1)));
    }
}
