/*
 * Hosts a month-by-month date picker over the publication archive and returns the chosen day to
 * its caller. onCreate reads the earliest archive date and the day offset from the app config,
 * works out how many months the pager spans and which page is the current month, then wires the
 * arrow buttons and, when the range covers more than one year, a year list. Each page is a
 * CalendarFragment built by ViewPagerAdapter. Pages and the year list call back through
 * CalendarController to open the list, jump to a year or pick a date, and selectDate finishes the
 * activity with the date as result extras.
 */
package cz.galrirex.inewshd.calendar;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;

import inews.model.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarActivity extends AppCompatActivity implements CalendarController {

    private static final String tag = "MyCalendarActivity";

    private ViewPager mPager;
    private ListView mYearListView;

    /**
     * Number of pager pages, one per month from the earliest archive month through the
     * offset-shifted newest month, inclusive; starting at 1 makes the month difference added in
     * onCreate count both ends.
     */
    private int mMonthsInPast = 1;
    /**
     * Earliest selectable archive date, filled in onCreate; mMinMonth is one-based (1 = January),
     * unlike Calendar.MONTH.
     */
    private int mMinYear = 0;
    private int mMinMonth = 0;
    private int mMinDay = 0;
    /**
     * Days the newest selectable date lies before today, taken from config.startDay and passed to
     * every page.
     */
    private int mStartOffset = 0;
    /**
     * Year highlighted in the year list; CalendarYearListAdapter keeps its own copy, and both
     * change on a tap.
     */
    private int mSelectedYear = 0;
    /**
     * Month offset of the newest selectable month from the current month (zero, negative or
     * positive); it fixes which page shows the current month.
     */
    private int futureMonthsCount = 0;

    private ImageButton mNextButton;
    private ImageButton mPrevButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentMonthOneBased = currentMonth + 1;
        int currentDay =  calendar.get(Calendar.DAY_OF_MONTH);

        // Get date limits from the app config
        AppConfig config = null;
        try {
            // Any failure here, including a null MainActivity.instance or data source, lands in
            // the catch below.
            config = MainActivity.instance.getDataSource().getConfig();
            mStartOffset = config.startDay;
        } catch (Exception e) {
            // Without the app's data (e.g. the calendar restored on its own) there is nothing to show
            mStartOffset = 0;
            finish();
            return;
        }

        // Number of past days the archive reaches back when no explicit minimum date is
        // configured; a negative config value falls back to publicationCount.
        int pdfTitlesPublicationCount = 0;
        if(config.pdfTitlesPublicationCount < 0) {
            pdfTitlesPublicationCount = config.publicationCount;
        } else {
            pdfTitlesPublicationCount = config.pdfTitlesPublicationCount;
        }

        // An eight-character min date is read as yyyyMMdd digits, with the year capped at the
        // current year and the month at 12; non-digit text makes parseInt throw
        // NumberFormatException out of onCreate.
        if(config.epaperArchiveMinDate.length() == 8) {
            mMinYear = Integer.parseInt(config.epaperArchiveMinDate.substring(0, 4));
            mMinYear = Math.min(mMinYear, calendar.get(Calendar.YEAR));
            mMinMonth = Integer.parseInt(config.epaperArchiveMinDate.substring(4, 6));
            mMinMonth = Math.min(mMinMonth, 12);
            mMinDay = Integer.parseInt(config.epaperArchiveMinDate.substring(6, 8));
        } else {
            // Steps back one day per publication from today, e.g. a count of 10 from 15 March
            // gives 5 March; a count of zero or less leaves today.
            for(int i = 0; i < pdfTitlesPublicationCount; i++) {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
            }
            mMinDay = calendar.get(Calendar.DAY_OF_MONTH);
            mMinMonth= calendar.get(Calendar.MONTH ) + 1;
            mMinYear = calendar.get(Calendar.YEAR);
            // Restores today so that the offset shift and month difference below start from the
            // current date.
            calendar.set(Calendar.DAY_OF_MONTH, currentDay);
            calendar.set(Calendar.MONTH, currentMonth);
            calendar.set(Calendar.YEAR, currentYear);
        }

        // Adjust end date by start offset
        calendar.add(Calendar.DAY_OF_MONTH, -mStartOffset);

        // Month difference between today and today shifted back by mStartOffset days. For
        // example, 3 March with offset 5 lands in February, giving -1, as 2 January lands in
        // December of last year; a negative offset that lands in the next month gives +1.
        futureMonthsCount = (calendar.get(Calendar.YEAR) - currentYear) * 12 + (calendar.get(Calendar.MONTH) + 1) - currentMonthOneBased;
        // Example: earliest month 11/2023, today 2/2024 and offset 0 give 1 + 12 - 11 + 2 + 0 = 4
        // pages: November, December, January, February.
        mMonthsInPast += (currentYear - mMinYear) * 12 - mMinMonth + currentMonthOneBased + futureMonthsCount;

        mSelectedYear = currentYear;
        mPager = findViewById(R.id.calendar_pager);
        mNextButton = findViewById(R.id.nextMonth);
        mPrevButton = findViewById(R.id.prevMonth);

        // Has to come after mMonthsInPast and futureMonthsCount are final, since the adapter's
        // page count and month mapping read them.
        setupViewPager(mPager);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Shows an arrow only where a neighbouring page exists: page 0 has no previous, page
            // mMonthsInPast - 1 has no next, and any other page shows both.
            @Override
            public void onPageSelected(final int position) {
                if (position == 0) {
                    mPrevButton.setVisibility(View.INVISIBLE);
                    if (mMonthsInPast > 0 && mNextButton.getVisibility() == View.INVISIBLE) {
                        mNextButton.setVisibility(View.VISIBLE);
                    }
                }
                else if (position == mMonthsInPast-1) {
                    mNextButton.setVisibility(View.INVISIBLE);
                    if (mMonthsInPast > 0 && mPrevButton.getVisibility() == View.INVISIBLE) {
                        mPrevButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (mNextButton.getVisibility() == View.INVISIBLE) {
                        mNextButton.setVisibility(View.VISIBLE);
                    }
                    if (mPrevButton.getVisibility() == View.INVISIBLE) {
                        mPrevButton.setVisibility(View.VISIBLE);
                    }

                }
            }

        });

        // The pager starts on the current month's page; with no later month available that page is
        // already the last one.
        if (futureMonthsCount <= 0) {
            mNextButton.setVisibility(View.INVISIBLE);
        }

        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Change page to next
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            }
        });

        // A single page has no earlier month to go back to.
        if (mMonthsInPast == 1) {
            mPrevButton.setVisibility(View.INVISIBLE);
        }

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Change page to previous
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            }
        });


        mYearListView = findViewById(R.id.calendar_year_list);
        // Years from the earliest archive year to this year inclusive; with only one year no
        // adapter is set, and openYearList then does nothing.
        int yearCount = currentYear - mMinYear + 1;
        if (yearCount > 1) {
            CalendarYearListAdapter adapter = new CalendarYearListAdapter(this, yearCount, mMinYear,
                    mSelectedYear);
            mYearListView.setAdapter(adapter);
        }
    }


    @Override
    public void openYearList() {
        if (mYearListView.getAdapter() != null) {
            mYearListView.setVisibility(View.VISIBLE);
            // Row index is the year minus mMinYear, the same mapping CalendarYearListAdapter uses
            // for its rows.
            mYearListView.smoothScrollToPosition(mSelectedYear - mMinYear);
            // The arrows stay hidden while the list is open; selectYear shows them again as
            // needed.
            mPrevButton.setVisibility(View.INVISIBLE);
            mNextButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     *  Resets the previously selected year item to the default color
     *  and moves the pager to the chosen year.
     *
     * @param index An index of selected item
     */
    @Override
    public void selectYear(int index) {
        // Index of the old year's row among the visible children; getChildAt returns null when
        // that row is scrolled out of view, so only an on-screen row is repainted.
        int selectedPos = mSelectedYear - mMinYear - mYearListView.getFirstVisiblePosition();
        TextView selectedView = (TextView) mYearListView.getChildAt(selectedPos);
        if (selectedView != null) {
            selectedView.setTextColor(ContextCompat.getColor(this, R.color.textdarkgray));
            selectedView.setTypeface(null, Typeface.NORMAL);
        }

        mSelectedYear = mMinYear + index;
        // Move the pager into the selected year: page 0 is mMinMonth, so the shown month of the
        // year (zero-based) is (page + mMinMonth - 1) % 12
        int newCurrentMonth = (mPager.getCurrentItem() + mMinMonth - 1) % 12;
        // Example: mMinMonth 11 and mMinYear 2022 with the pager on page 3 (February) give month
        // 1, plus 2 * 12 for index 2, minus 10, so page 15, which is February 2024.
        newCurrentMonth += index*12;
        newCurrentMonth -= mMinMonth - 1;
        // A month past the newest one is pulled back to the last page; a month before mMinMonth in
        // the first year gives a negative index, which ViewPager clamps to page 0.
        if(newCurrentMonth > mMonthsInPast - 1) {
            newCurrentMonth = mMonthsInPast - 1;
        }
        mPager.setCurrentItem(newCurrentMonth, false);

        mYearListView.setVisibility(View.GONE);
        // Each arrow hidden by openYearList is shown again only if a page exists in its direction.
        if (newCurrentMonth < mMonthsInPast-1) {
            mNextButton.setVisibility(View.VISIBLE);
        }
        if (newCurrentMonth > 0) {
            mPrevButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void selectDate(int year, int month, int day) {
        // The month arrives one-based from CalendarFragment; the unpadded d-M-yyyy text still
        // parses with the dd-MM-yyyy pattern because the numeric fields are separated.
        String result = day + "-"  + month + "-"+ year;
        Log.e("Selected date", result);

        try {
            // Parsing in the default time zone yields local midnight of the chosen day, sent as
            // SELECTED_DATE in epoch milliseconds.
            Date newDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(result);
            Log.d(tag, "Parsed Date: " + newDate.toString());

            Intent returnIntent = new Intent();
            returnIntent.putExtra("SELECTED_DATE",newDate.getTime());
            returnIntent.putExtra("SELECTED_YEAR",year);
            // Converted back to zero-based to match Calendar.MONTH for the caller.
            returnIntent.putExtra("SELECTED_MONTH",month - 1);
            returnIntent.putExtra("SELECTED_DAY",day);
            // On success the activity closes with RESULT_OK; a ParseException leaves it open with
            // no result set.
            setResult(RESULT_OK,returnIntent);
            finish();

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }


    private void setupViewPager(ViewPager viewPager) {

        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        try {
            viewPager.setAdapter(adapter);
            // The current month's page lies futureMonthsCount pages before the last; a negative
            // count points past the end, and ViewPager clamps it to the last page.
            viewPager.setCurrentItem(adapter.getCount() - futureMonthsCount - 1);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    // Adapter for the viewpager using FragmentStatePagerAdapter
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {

            // Create fragment object
            // Specify the month to be represented by the page
            Calendar calendar = Calendar.getInstance();
            // Page mMonthsInPast - futureMonthsCount - 1 is the current month; with 4 pages and
            // futureMonthsCount 0, page 0 is three months back. Calendar.add on MONTH keeps the
            // day inside the target month, so the month is right even from the 31st.
            calendar.add(Calendar.MONTH, position - (mMonthsInPast - futureMonthsCount - 1));

            return CalendarFragment.newInstance((calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.YEAR),
                    mMinYear, mMinMonth, mMinDay, mStartOffset);
        }

        @Override
        public int getCount() {
            // Fixed once onCreate has computed it.
            return mMonthsInPast;
        }
    }
}
