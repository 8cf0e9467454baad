/*
 * Lists one row per year from the earliest archive year to the current year and reports taps to
 * the hosting activity. Rows are disabled as list items. Instead each row's own click listener
 * highlights it, records the new year and calls CalendarController.selectYear with the row index.
 * The activity then repaints the previous row and moves the pager.
 */
package cz.galrirex.inewshd.calendar;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.galrirex.inewshd.R;

class CalendarYearListAdapter extends BaseAdapter {

    /**
     * This adapter's copy of the highlighted year; CalendarActivity keeps a separate one, and both
     * change on a tap.
     */
    private int mSelectedYear;
    private int mMinYear;
    private int mYearCount;
    private Context mContext;

    /**
     * The activity that built this adapter.
     */
    private CalendarController mControl;

    CalendarYearListAdapter(Context c, int yearCount, int minYear, int selectedYear) {
        mContext = c;
        mYearCount = yearCount;
        mMinYear = minYear;
        mSelectedYear = selectedYear;

        /* This makes sure that the container activity has implemented
         * the CalendarController interface. If not, it throws an exception.
         */
        if (mContext instanceof CalendarController) {
            mControl = (CalendarController) mContext;
        } else {
            throw new ClassCastException(mContext.toString()
                    + " must implement CalendarController");
        }
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer){}
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer){}

    @Override
    public boolean isEmpty(){return false;}

    @Override
    public boolean areAllItemsEnabled(){return false;}

    /**
     * With every row disabled the ListView dispatches no item clicks; taps reach the listener set
     * on each row in getView.
     */
    @Override
    public boolean isEnabled(int position){return false;}

    @Override
    public int getCount() {
        return mYearCount;
    }

    @Override
    public Object getItem(int i) {return null;}

    @Override
    public long getItemId(int i) {
        // The year itself serves as the id.
        return mMinYear + i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int i) {
        return 1;   // return 0 - if there are more item layouts
    }

    @Override
    public int getViewTypeCount() {
        return 1;   // return 2 - if there are more item layouts
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final TextView textView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.list_view_item, parent, false);
            textView = convertView.findViewById(R.id.list_text_view);
        } else {
            textView = (TextView) convertView;
        }

        // Row 0 is mMinYear, the same mapping CalendarActivity uses to scroll and in selectYear.
        final int year = mMinYear + position;
        textView.setText(String.valueOf(year));

        if (mSelectedYear == year) {
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
            textView.setTypeface(null, Typeface.BOLD);
        } else {
            textView.setTextColor(ContextCompat.getColor(mContext, R.color.textdarkgray));
            textView.setTypeface(null, Typeface.NORMAL);
        }

        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // new selected year
                TextView clickedView = (TextView) getView(position, textView, parent);
                clickedView.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
                clickedView.setTypeface(null, Typeface.BOLD);
                // Updated before the callback; CalendarActivity.selectYear uses its own earlier
                // year to find the row to repaint.
                mSelectedYear = mMinYear + position;
                mControl.selectYear(position);
            }
        });

        return textView;
    }

}
