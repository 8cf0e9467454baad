// Stand-in for CWAC MergeAdapter (com.commonsware.cwac.merge), which no registry serves.
// A ListAdapter that shows, in the order added, the rows of other adapters and single views
// (single views are disabled).
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

	private final List<Object> pieces = new ArrayList<>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addAdapter(ListAdapter adapter) {
		pieces.add(adapter);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	public void addView(View view) {
		pieces.add(view);
		notifyDataSetChanged();
	}

	private static int size(Object piece) {
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getCount() : 1;
	}

	/** The piece holding the row, or null; local[0] receives the row's index inside it. */
	private Object pieceAt(int position, int[] local) {
		for (Object piece : pieces) {
			int n = size(piece);
			if (position < n) {
				local[0] = position;
				return piece;
			}
			position -= n;
		}
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Object piece : pieces) {
			count += size(piece);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] local = new int[1];
		Object piece = pieceAt(position, local);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(local[0]) : piece;
	}

	@Override
	public long getItemId(int position) {
		int[] local = new int[1];
		Object piece = pieceAt(position, local);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getItemId(local[0]) : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] local = new int[1];
		Object piece = pieceAt(position, local);
		return piece instanceof ListAdapter ? ((ListAdapter) piece).getView(local[0], convertView, parent) : (View) piece;
	}

	/** Each adapter brings its own view types; single views are never recycled. */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Object piece : pieces) {
			if (piece instanceof ListAdapter) {
				count += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int offset = 0;
		for (Object piece : pieces) {
			int n = size(piece);
			if (position < n) {
				if (!(piece instanceof ListAdapter)) {
					return IGNORE_ITEM_VIEW_TYPE;
				}
				int type = ((ListAdapter) piece).getItemViewType(position);
				return type < 0 ? type : offset + type;
			}
			position -= n;
			if (piece instanceof ListAdapter) {
				offset += ((ListAdapter) piece).getViewTypeCount();
			}
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (Object piece : pieces) {
			if (!(piece instanceof ListAdapter) || !((ListAdapter) piece).areAllItemsEnabled()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] local = new int[1];
		Object piece = pieceAt(position, local);
		return piece instanceof ListAdapter && ((ListAdapter) piece).isEnabled(local[0]);
	}
}
