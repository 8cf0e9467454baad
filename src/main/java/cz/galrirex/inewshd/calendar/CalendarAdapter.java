/*
 * Binds one month's grid cells (weekday headers, leading blanks, then day numbers) to text views
 * and marks each day by availability. Each getView compares the cell with today, the start offset
 * and the earliest archive date to grey out days outside the selectable range. It then looks up
 * the day's publication state in the map loaded by CalendarFragment and adds a coloured dot under
 * the number. The dot is what CalendarFragment's click handler checks, so a day without a state
 * cannot be picked.
 */
package cz.galrirex.inewshd.calendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

class CalendarAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Keys are cell positions counted from 0; values are the seven weekday names, then empty
     * strings for blanks before the 1st, then day numbers as text.
     */
    private final SparseArray<String> dataArray;
    /**
     * Publication states keyed by local-midnight Date; a lookup only hits when it builds a Date
     * for the same instant.
     */
    private HashMap<Date, MainActivity.PUBL_DATE_STATE> mDateStates;
    private int mYear;
    /**
     * One-based month shown by this grid, compared with today's one-based month in getView.
     */
    private int mMonth;
    private int mMinYear;
    private int mMinMonth;
    private int mMinDay;
    private int mStartOffset;
    /**
     * Grid columns 0-6 whose weekday is disabled, mapped to that weekday; absent columns read as
     * -1 in getView.
     */
    private SparseIntArray mDisabledWeekdays = new SparseIntArray();

    CalendarAdapter(Context c,
                           SparseArray<String> data,
                           HashMap<Date, MainActivity.PUBL_DATE_STATE> dateStates,
                           SparseIntArray disabledWeekdays,
                           int year,
                           int month,
                           int minYear,
                           int minMonth,
                           int minDay,
                           int startOffset) {
        mContext = c;
        dataArray = data;
        mDateStates = dateStates;
        mYear = year;
        mMonth = month;
        mMinYear = minYear;
        mMinMonth = minMonth;
        mMinDay = minDay;
        mStartOffset = startOffset;
        mDisabledWeekdays = disabledWeekdays;

        // Static AppCompat switch for loading vector drawables from resources; once set it stays
        // on for the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    @Override
    public int getCount() {
        return dataArray.size();
    }


    @Override
    public Object getItem(int position) {
        // The fragment appends keys consecutively from 0, so this returns the position itself as
        // an Integer.
        return dataArray.keyAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    // create a new view for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Today is read on every bind, so comparisons follow the clock rather than the moment the
        // adapter was built.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        TextView gridCell;

        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            // Create new text view
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.calendar_gridcell, parent, false);
            gridCell = convertView.findViewById(R.id.gridCellTextView);
        } else {
            gridCell = (TextView) convertView;
            // A recycled cell still has the colour, background and dot of its last position
            gridCell.setTextColor(ContextCompat.getColor(mContext, R.color.text_main));
            gridCell.setBackground(null);
            gridCell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        //Paint disable cells
        if (mDisabledWeekdays.get(position % 7, -1) > -1) {
            gridCell.setBackgroundColor(ContextCompat.getColor(mContext,R.color.calendar_cell_background));
            gridCell.setClickable(false);
            gridCell.setFocusable(true);
        }

        gridCell.setText(dataArray.get(position));

        // first row of the GridView consist of weekdays (Mon, Tue, Wed...)
        if (position < 7) {
            gridCell.setTextColor(ContextCompat.getColor(mContext, R.color.gray));
            gridCell.setClickable(false);
            gridCell.setFocusable(true);
        } else {
            // Paint future days
            if (!dataArray.get(position).isEmpty()) {
                // In the current month today is red and days after today minus mStartOffset are
                // light grey; e.g. on the 10th with offset 2, days from the 9th on are grey except
                // the red 10th.
                if (currentYear == mYear && (currentMonth == mMonth)) {
                    if (currentDay == Integer.parseInt(dataArray.get(position))) {
                        gridCell.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                    } else if (currentDay - mStartOffset < Integer.parseInt(dataArray.get(position))) {
                        gridCell.setTextColor(ContextCompat.getColor(mContext, R.color.grayLight));
                    }
                } else if (currentYear < mYear || (currentYear == mYear && currentMonth < mMonth)) {
                    gridCell.setTextColor(ContextCompat.getColor(mContext, R.color.grayLight));
                }

                // Paint past days
                if (mYear == mMinYear && mMonth == mMinMonth && mMinDay > Integer.parseInt(dataArray.get(position))) {
                    gridCell.setTextColor(ContextCompat.getColor(mContext, R.color.grayLight));
                }

                // Built unpadded as d-M-yyyy, the same form CalendarActivity.selectDate parses,
                // giving local midnight that can equal a key in mDateStates; on ParseException
                // selectedDate stays null and the HashMap looks up the null key.
                String result = Integer.parseInt(dataArray.get(position)) + "-" + mMonth + "-" + mYear;
                Date selectedDate = null;
                try {
                    selectedDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(result);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                MainActivity.PUBL_DATE_STATE state = mDateStates.get(selectedDate);

                // mutate gives each dot its own state, so tinting one does not recolour other
                // ic_dot instances; the dot goes in the bottom slot, index 3 of
                // getCompoundDrawables.
                if (state == MainActivity.PUBL_DATE_STATE.download) {
                    Drawable circle = ContextCompat.getDrawable(mContext, R.drawable.ic_dot);
                    DrawableCompat.setTint(
                            circle.mutate(),
                            ContextCompat.getColor(mContext, R.color.calendar_download)
                    );
                    gridCell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, circle);
                } else if (state == MainActivity.PUBL_DATE_STATE.readable) {
                    Drawable circle = ContextCompat.getDrawable(mContext, R.drawable.ic_dot);
                    DrawableCompat.setTint(
                            circle.mutate(),
                            ContextCompat.getColor(mContext, R.color.calendar_readable)
                    );
                    gridCell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, circle);
                } else if (state == MainActivity.PUBL_DATE_STATE.available) {
                    Drawable circle = ContextCompat.getDrawable(mContext, R.drawable.ic_dot);
                    DrawableCompat.setTint(
                            circle.mutate(),
                            ContextCompat.getColor(mContext, R.color.calendar_available)
                    );
                    gridCell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, circle);
                } else {
                    // No known state means no dot, so CalendarFragment's click handler ignores
                    // this day.
                    gridCell.setClickable(false);
                    gridCell.setFocusable(true);
                }
            } else {
                gridCell.setClickable(false);
                gridCell.setFocusable(true);
            }
        }
        return gridCell;
    }


    @Override
    public boolean hasStableIds() {
        // Ids are positions, which keep the same cell for a given month's data.
        return true;
    }

}
