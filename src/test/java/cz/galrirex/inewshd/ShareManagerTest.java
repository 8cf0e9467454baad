package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import inews.model.QueryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

    @Test
    public void sharesTitleAndLinkThroughChooser() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        QueryData qd = new QueryData();
        qd.title = "Neuer Hafen";
        qd.storyURL = "http://127.0.0.1:8765/content/stories/art-1.xml";
        assertTrue(ShareManager.shareArticle(from, qd));

        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Neuer Hafen\n" + qd.storyURL, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
