package cz.galrirex.inewshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import inews.model.BarInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/**
 * Starts MainActivity as Android would, against the content stand-in on port 8765, and checks
 * that the data set-up ends with the bottom bar and the home list shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsBottomBarAndHomeList() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launchMain();
		MainActivity activity = controller.get();
		assertSame(activity, MainActivity.instance);
		assertNotNull(MainActivity.buildInfo);

		LinearLayout bar = activity.findViewById(R.id.main_bottombar);
		ListView list = activity.findViewById(R.id.main_list);
		assertTrue("data set-up did not finish",
				AppHost.waitFor(() -> bar.getChildCount() > 0 && list.getVisibility() == View.VISIBLE));

		assertNotNull(activity.getAppConf());
		assertTrue(list.getAdapter().getCount() > 0);
		assertEquals(Constants.SCREEN_MAIN, activity.getActivePage());

		// The iPaper item shows the edition tiles.
		for (int i = 0; i < bar.getChildCount(); i++) {
			View item = bar.getChildAt(i);
			if (BarInfo.BarItem.IC_iPaper.equals(((BarInfo.BarItem) item.getTag()).name)) {
				item.performClick();
				GridView grid = activity.findViewById(R.id.main_grid);
				assertTrue(AppHost.waitFor(() -> grid.getVisibility() == View.VISIBLE));
				assertTrue(grid.getAdapter().getCount() > 0);
			}
		}
		controller.pause().stop().destroy();
	}
}
