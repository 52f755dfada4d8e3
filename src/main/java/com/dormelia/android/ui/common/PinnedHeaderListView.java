package com.dormelia.android.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView for a {@link PinnedSectionedBaseAdapter}: the header of the section at the top of the
 * list is drawn pinned over the rows, and the next section's header pushes it up as it arrives.
 */
public class PinnedHeaderListView extends ListView {

	private View mPinnedHeader;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The cached header view was made by the old adapter, so the new adapter builds its own.
		mPinnedHeader = null;
		super.setAdapter(adapter);
	}

	/**
	 * Reports clicks as section and position inside the section instead of the flat row.
	 */
	public void setOnItemClickListener(PinnedHeaderListView.OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		PinnedSectionedBaseAdapter adapter = sectionedAdapter(getAdapter());
		if (adapter == null || getChildCount() == 0) {
			return;
		}
		// This is the adapter's flat row. List header views come first, so while one is at the top
		// this is negative and nothing is pinned.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		int section = first < 0 ? -1 : adapter.getSectionForPosition(first);
		if (section < 0) {
			return;
		}
		// Passing the cached view as convertView lets the adapter rebind it instead of inflating
		// one on every draw.
		mPinnedHeader = adapter.getSectionHeaderView(section, mPinnedHeader, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		ViewGroup.LayoutParams lp = mPinnedHeader.getLayoutParams();
		// A fixed pixel height in the header's layout params is used exactly; otherwise the header
		// takes its own measured height.
		int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		int height = mPinnedHeader.getMeasuredHeight();
		mPinnedHeader.layout(0, 0, width, height);

		// the header of the next section pushes the pinned one up
		int top = getPaddingTop();
		// Example: pinned header 40 px high and the next header row's top at 25 px gives top = 25
		// - 40 = -15, so the pinned header is drawn 15 px higher and partly cut by the clip.
		for (int i = 1; i < getChildCount(); i++) {
			int position = first + i;
			// Rows at or past getCount are footer rows, not adapter rows.
			if (position < adapter.getCount() && adapter.isSectionHeader(position)) {
				View next = getChildAt(i);
				if (next.getTop() < top + height) {
					top = next.getTop() - height;
				}
				break;
			}
		}
		canvas.save();
		// Keeps the pinned header inside the left, top and right padding.
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getHeight());
		canvas.translate(getPaddingLeft(), top);
		mPinnedHeader.draw(canvas);
		canvas.restore();
	}

	/**
	 * addHeaderView and addFooterView make ListView wrap the adapter, so the sectioned adapter is
	 * one level down.
	 */
	private static PinnedSectionedBaseAdapter sectionedAdapter(ListAdapter adapter) {
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof PinnedSectionedBaseAdapter ? (PinnedSectionedBaseAdapter) adapter : null;
	}

	/**
	 * Click listener that receives the section and the position inside it; a click on a section's
	 * header row goes to onSectionClick.
	 */
	public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

		public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

		public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
			PinnedSectionedBaseAdapter adapter = sectionedAdapter((ListAdapter) adapterView.getAdapter());
			if (adapter == null) {
				return;
			}
			// rawPosition counts list header views. Subtracting them gives the flat adapter row,
			// and footer rows then fall past getCount and are ignored.
			int position = rawPosition;
			if (adapterView instanceof ListView) {
				position -= ((ListView) adapterView).getHeaderViewsCount();
			}
			if (position < 0 || position >= adapter.getCount()) {
				return;
			}
			int section = adapter.getSectionForPosition(position);
			if (adapter.isSectionHeader(position)) {
				onSectionClick(adapterView, view, section, id);
			} else {
				onItemClick(adapterView, view, section, adapter.getPositionInSectionForPosition(position), id);
			}
		}
	}
}
