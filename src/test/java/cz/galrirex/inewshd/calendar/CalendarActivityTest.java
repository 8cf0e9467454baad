/*
 * Opens CalendarActivity from MainActivity's archive bar item on a tablet-sized screen and checks
 * the pager of months, the year list, the dots on issue days, and the picked day's result, which
 * MainActivity turns into its archive screen. Two more tests shift the config's startDay across
 * the year end and start the calendar with no MainActivity instance. The page helper finds a
 * month's view by its title text, and dot reads the day cell's bottom drawable.
 */
package cz.galrirex.inewshd.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cz.galrirex.inewshd.AppHost;
import cz.galrirex.inewshd.Constants;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;

import inews.model.BarInfo;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The calendar as the archive bar item (tablet bar) opens it: months from the config's archive
 * minimum (20240301) to today, the year list, issue days marked from the e-paper titles, a tapped
 * day returned to MainActivity, which shows that day's editions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp")
public class CalendarActivityTest {

	@Test
	public void archiveItemPicksAMarkedDay() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		LinearLayout bar = main.findViewById(R.id.main_bottombar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (BarInfo.BarItem.IC_archive.equals(((BarInfo.BarItem) bar.getChildAt(i).getTag()).name))
				bar.getChildAt(i).performClick();
		// The archive item uses startActivityForResult, so MainActivity can later receive the
		// picked day.
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CalendarActivity.class.getName(), forResult.intent.getComponent().getClassName());
		CalendarActivity cal = Robolectric.buildActivity(CalendarActivity.class, forResult.intent).setup().get();

		Calendar today = Calendar.getInstance();
		// One page per month from the archive's first month (MONTH index 2) through today,
		// inclusive. For example, in January (MONTH 0) of the year after the first: 12 + 0 - 2 + 1
		// = 11 pages.
		int months = (today.get(Calendar.YEAR) - 2024) * 12 + today.get(Calendar.MONTH) - 2 + 1;
		ViewPager pager = cal.findViewById(R.id.calendar_pager);
		assertEquals(months, pager.getAdapter().getCount());
		// The pager opens on the last page, today's month, where the next-month arrow is hidden.
		assertEquals(months - 1, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, cal.findViewById(R.id.nextMonth).getVisibility());

		// The month title opens the year list; 2025 keeps the month shown.
		page(pager, today.get(Calendar.YEAR), today.get(Calendar.MONTH)).findViewById(R.id.currentMonth).performClick();
		ListView years = cal.findViewById(R.id.calendar_year_list);
		assertEquals(View.VISIBLE, years.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// Year list position 1 is the archive's second year. Picking it jumps 12 pages back from
		// the first year's equivalent, to index 12 + month - 2, the same month in that year.
		years.getChildAt(1 - years.getFirstVisiblePosition()).performClick();
		assertEquals(View.GONE, years.getVisibility());
		assertEquals(12 + today.get(Calendar.MONTH) - 2, pager.getCurrentItem());
		page(pager, 2025, today.get(Calendar.MONTH));

		// March 2024: the sample editions of the 1st and 2nd carry a dot.
		pager.setCurrentItem(0);
		// Page 0 is the archive's first month, where the previous arrow is hidden. Its grid
		// adapter is set asynchronously, hence the wait.
		GridView grid = page(pager, 2024, Calendar.MARCH).findViewById(R.id.calendar);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null));
		assertEquals(View.INVISIBLE, cal.findViewById(R.id.prevMonth).getVisibility());
		Calendar march = Calendar.getInstance();
		march.clear();
		march.set(2024, Calendar.MARCH, 1);
		// The first 7 cells are the weekday header. DAY_OF_WEEK runs from Sunday = 1 to Saturday =
		// 7, and (d + 5) % 7 maps Monday to 0 and Sunday to 6. For a Friday (6), (6 + 5) % 7 = 4,
		// so the 1st sits at position 11.
		int day1 = 7 + (march.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday first
		assertNotNull(dot(grid, day1));
		assertNotNull(dot(grid, day1 + 1));
		assertNull(dot(grid, day1 + 2));

		// Clicks the second day's cell. The view, position and id all use the same grid position.
		grid.performItemClick(grid.getAdapter().getView(day1 + 1, null, grid), day1 + 1, day1 + 1);
		assertTrue(cal.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cal).getResultCode());
		Intent result = shadowOf(cal).getResultIntent();
		march.set(Calendar.DAY_OF_MONTH, 2);
		// A cleared Calendar set to that day is local midnight, the same millis the result
		// carries.
		assertEquals(march.getTimeInMillis(), result.getLongExtra("SELECTED_DATE", 0));
		assertEquals(2024, result.getIntExtra("SELECTED_YEAR", 0));
		assertEquals(Calendar.MARCH, result.getIntExtra("SELECTED_MONTH", 0));
		assertEquals(2, result.getIntExtra("SELECTED_DAY", 0));

		shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, result);
		assertEquals(Constants.SCREEN_ARCHIVE, main.getActivePage());
		GridView editions = main.findViewById(R.id.main_grid);
		// The day's editions load asynchronously, so waitFor polls until the grid is visible and
		// filled.
		assertTrue(AppHost.waitFor(() -> editions.getVisibility() == View.VISIBLE && editions.getAdapter().getCount() > 0));
	}

	@Test
	public void startOffsetsAcrossTheYearEnd() throws Exception {
		MainActivity main = AppHost.launchMain().get();
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		// Today less its day of the year is 31 December of last year: the last page.
		main.getDataSource().getConfig().startDay = today.get(Calendar.DAY_OF_YEAR);
		ViewPager pager = Robolectric.buildActivity(CalendarActivity.class).setup().get().findViewById(R.id.calendar_pager);
		// Going back DAY_OF_YEAR days lands on the last day of the previous year, so the pages run
		// from the first month to December of that year. One year after the first year, that is 12
		// - 2 = 10 pages.
		assertEquals((year - 2024) * 12 - 2, pager.getAdapter().getCount());
		page(pager, year - 1, Calendar.DECEMBER);

		// An offset back to 1 January of next year: that month's days are still to come.
		main.getDataSource().getConfig().startDay = today.get(Calendar.DAY_OF_YEAR) - today.getActualMaximum(Calendar.DAY_OF_YEAR) - 1;
		CalendarActivity cal = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		ViewPager next = cal.findViewById(R.id.calendar_pager);
		// The last page is that January; the pager creates only pages near the current item.
		next.setCurrentItem(next.getAdapter().getCount() - 1);
		GridView grid = page(next, year + 1, Calendar.JANUARY).findViewById(R.id.calendar);
		assertTrue(AppHost.waitFor(() -> grid.getAdapter() != null));
		Calendar january = Calendar.getInstance();
		january.clear();
		january.set(year + 1, Calendar.JANUARY, 1);
		int day1 = 7 + (january.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday first
		// Days after today are drawn in grayLight.
		assertEquals(cal.getColor(R.color.grayLight), ((TextView) grid.getAdapter().getView(day1, null, grid)).getCurrentTextColor());
	}

	@Test
	public void closesWithoutTheAppsData() {
		// With the static instance cleared, the calendar has no app data and finishes during
		// setup.
		MainActivity.instance = null; // the calendar restored on its own, its process having ended
		assertTrue(Robolectric.buildActivity(CalendarActivity.class).setup().get().isFinishing());
	}

	/** The pager's page showing the month (zero-based). */
	private static View page(ViewPager pager, int year, int month0) {
		// Idling lets the pager create its page views before they are searched.
		shadowOf(Looper.getMainLooper()).idle();
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month0, 1);
		// Titles are the month's long name in the default locale, a space, and the year. Only
		// pages the pager has created, those near the current item, can be found.
		String title = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + year;
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView t = pager.getChildAt(i).findViewById(R.id.currentMonth);
			if (title.contentEquals(t.getText()))
				return pager.getChildAt(i);
		}
		throw new AssertionError("no page " + title);
	}

	/** The dot under the day cell at the grid position, null when there is none. */
	private static Object dot(GridView grid, int position) {
		// Index 3 of getCompoundDrawables is the bottom drawable, where the dot sits.
		return ((TextView) grid.getAdapter().getView(position, null, grid)).getCompoundDrawables()[3];
	}
}
