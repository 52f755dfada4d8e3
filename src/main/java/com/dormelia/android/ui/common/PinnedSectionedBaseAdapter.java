package com.dormelia.android.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An adapter of sections for {@link PinnedHeaderListView}. The list sees flat rows: for every
 * section one header row, then the section's items. A section without items still has its header
 * row. Subclasses only answer per section and position.
 */
public abstract class PinnedSectionedBaseAdapter extends BaseAdapter {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public final int getCount() {
		// Every section adds one header row. Example: sections of 2, 0 and 3 items give 3 + 1 + 4
		// = 8 rows.
		int count = 0;
		int sections = getSectionCount();
		for (int i = 0; i < sections; i++) {
			count += getCountForSection(i) + 1;
		}
		return count;
	}

	/**
	 * Returns the section that holds the flat row, or -1 when the row is past the last one.
	 */
	public final int getSectionForPosition(int position) {
		int start = 0;
		int sections = getSectionCount();
		for (int i = 0; i < sections; i++) {
			// Every lookup walks the sections from the start, so the cost per row grows with the
			// section count.
			int end = start + getCountForSection(i) + 1;
			if (position >= start && position < end) {
				return i;
			}
			start = end;
		}
		return -1;
	}

	/**
	 * Returns the index inside its section of the item at the flat row; -1 for a header row.
	 */
	public final int getPositionInSectionForPosition(int position) {
		int start = 0;
		int sections = getSectionCount();
		for (int i = 0; i < sections; i++) {
			int end = start + getCountForSection(i) + 1;
			if (position >= start && position < end) {
				// With sections of 2, 0 and 3 items: row 0 gives -1 (header), row 2 gives 1, row 3
				// gives -1 (the empty section's header), row 4 gives -1 and row 5 gives 0.
				return position - start - 1;
			}
			start = end;
		}
		return -1;
	}

	public final boolean isSectionHeader(int position) {
		// Rows past the end also give -1 for the position in section. The section check keeps them
		// from counting as headers.
		return getSectionForPosition(position) >= 0 && getPositionInSectionForPosition(position) == -1;
	}

	/**
	 * The item of the flat row; null for a header row.
	 */
	@Override
	public final Object getItem(int position) {
		int section = getSectionForPosition(position);
		int inSection = getPositionInSectionForPosition(position);
		// Also null for a row past the end, where section is -1.
		return inSection < 0 ? null : getItem(section, inSection);
	}

	/**
	 * The item's id of the flat row; a header row has id -1.
	 */
	@Override
	public final long getItemId(int position) {
		int section = getSectionForPosition(position);
		int inSection = getPositionInSectionForPosition(position);
		return inSection < 0 ? -1 : getItemId(section, inSection);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		int inSection = getPositionInSectionForPosition(position);
		if (inSection < 0) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, inSection, convertView, parent);
	}

	/**
	 * Headers and items are two view types, so the list hands back a recycled header only to a
	 * header row.
	 */
	@Override
	public final int getItemViewType(int position) {
		// ListView requires view types in 0 to getViewTypeCount() - 1; both constants lie in that
		// range.
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}
}
