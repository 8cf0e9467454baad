/*
 * Shows one month as a grid and passes a tapped day, or a tap on the month title, to the hosting
 * activity. newInstance stores the month, earliest archive date and start offset as arguments, and
 * onCreate reads them and moves the calendar to the 1st of that month. onCreateView fills the cell
 * data with weeks starting on Monday and starts LoadContent. LoadContent fetches the month's
 * publication states in the background and only then attaches a CalendarAdapter and click handler,
 * so the grid stays empty behind a progress bar until the data arrives.
 */
package cz.galrirex.inewshd.calendar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CalendarFragment extends Fragment {

    /**
     * The activity this fragment was created in.
     */
    private CalendarController mControl;

    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String MINYEAR = "minYear";
    private static final String MINMONTH = "minMonth";
    private static final String MINDAY = "minDay";
    private static final String STARTOFFSET = "startOffset";
    private static final String ENDOFFSET = "endOffset";

    private int mYear;
    /**
     * One-based month, as passed by CalendarActivity.
     */
    private int mMonth;
    /**
     * Header columns whose weekday appears in mDisableList, handed to CalendarAdapter for a grey
     * background.
     */
    private SparseIntArray mDisabledWeekdays = new SparseIntArray();
    private ArrayList<Integer> mDisableList = new ArrayList<>();
    private int mMinYear = 0;
    private int mMinMonth = 0;
    private int mMinDay = 0;
    private int mStartOffset = 0;
    /**
     * Cell texts by position: seven weekday headers, blanks before the 1st, then the day numbers;
     * read by both the adapter and the click handler.
     */
    private final SparseArray<String> mDataArray = new SparseArray<String>();
    private final Calendar mCalendar = Calendar.getInstance();

    public CalendarFragment() {
        // Weeks start on Monday whatever the default locale, and onCreateView lays out headers and
        // blank cells from this.
        mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    /**
     * The month is one-based; values travel in the arguments Bundle, so they are still there when
     * the system recreates the fragment.
     */
    public static CalendarFragment newInstance(int month, int year, int minYear, int minMonth, int minDay, int startOffset) {

        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putInt(MONTH, month);
        args.putInt(YEAR, year);
        args.putInt(MINYEAR, minYear);
        args.putInt(MINMONTH, minMonth);
        args.putInt(MINDAY, minDay);
        args.putInt(STARTOFFSET, startOffset);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* This makes sure that the container activity has implemented
         * the CalendarController interface. If not, it throws an exception.
         */
        FragmentActivity activity = getActivity();
        if (activity instanceof CalendarController) {
            mControl = (CalendarController) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement CalendarController");
        }

        if (getArguments() != null) {
            mMonth = getArguments().getInt(MONTH);
            mYear = getArguments().getInt(YEAR);
            mMinDay = getArguments().getInt(MINDAY);
            mMinMonth = getArguments().getInt(MINMONTH);
            mMinYear = getArguments().getInt(MINYEAR);
            mStartOffset = getArguments().getInt(STARTOFFSET);
            // Calendar months are zero-based; time-of-day fields keep their current values, which
            // the month layout does not use.
            mCalendar.set(mYear, mMonth - 1, 1);
        }
    }


    // create a new view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calendar,
                container, false);

        // Indexed by Calendar.SUNDAY (1) through SATURDAY (7); index 0 is not a weekday.
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();

        int i = 0;
        //Add the first row with weekdays
        for (int weekDay = 0; weekDay < 7; weekDay++) {
            // Maps column to Calendar weekday: with Monday (2) first, column 0 gives 2, column 5
            // gives 7 (Saturday) and column 6 wraps to 1 (Sunday).
            int actualDay = ((mCalendar.getFirstDayOfWeek() + weekDay - 1) % 7) + 1;
            mDataArray.append(i, weekdays[actualDay]);

            if (mDisableList.contains(actualDay)) {
                mDisabledWeekdays.append(i, actualDay);
            }
            i++;
        }

        // Get the number of empty cells needed (first week)
        int monthStartDay = mCalendar.get(Calendar.DAY_OF_WEEK) - mCalendar.getFirstDayOfWeek();
        if (monthStartDay < 0) {
            monthStartDay += 7;
        }

        //Fill with empty cells
        for (int j = 0; j < monthStartDay; j++) {
            mDataArray.append(i++, "");
        }

        //Fill with dates
        for (int j = 0; j < mCalendar.getActualMaximum(Calendar.DATE); j++) {
            mDataArray.append(i++, "" + (j + 1));
        }

        // Apply data to the adapter
        new LoadContent(view).execute();

        TextView monthView = view.findViewById(R.id.currentMonth);
        monthView.setText( mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
                + " " + mCalendar.get(Calendar.YEAR));

        monthView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // open the year list in the activity
                mControl.openYearList();
            }
        });

        return view;

    }


    /**
     * Async task to retrieve dates of downloaded and readable magazines
     */
    private class LoadContent extends AsyncTask<Void, Void, HashMap<Date, MainActivity.PUBL_DATE_STATE>> {

        private View mView;

        LoadContent(View view) {
            mView = view;
        }

        @Override
        protected HashMap<Date, MainActivity.PUBL_DATE_STATE> doInBackground(Void... params) {
            // Runs off the main thread; the data source takes a zero-based month.
            return MainActivity.dataSource.getIssueList(mYear, mMonth-1);
        }

        @Override
        protected void onPostExecute(HashMap<Date, MainActivity.PUBL_DATE_STATE> dateStates) {
            super.onPostExecute(dateStates);

            ProgressBar progressBar = mView.findViewById(R.id.calendar_progressBar);
            progressBar.setVisibility(View.GONE);

            GridView calendarGrid = mView.findViewById(R.id.calendar);
            CalendarAdapter calendarAdapter
                    = new CalendarAdapter(getContext(), mDataArray, dateStates, mDisabledWeekdays,
                    mYear, mMonth, mMinYear, mMinMonth, mMinDay, mStartOffset);
            calendarGrid.setAdapter(calendarAdapter);

            calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    String day = mDataArray.get(position);
                    // Weekday headers and empty cells carry no date; days without a dot have no issue
                    if (position < 7 || day == null || day.isEmpty() || ((TextView) v).getCompoundDrawables()[3] == null) {
                        return;
                    }
                    // Send the date to the activity
                    mControl.selectDate(mYear, mMonth, Integer.parseInt(day));
                }
            });
        }
    }

}
