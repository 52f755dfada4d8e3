package com.dormelia.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelia.android.R;

/**
 * A ListView with a pull-to-refresh header row before the data rows and a load-more footer row
 * after them, so the list always holds one row more at each end than its adapter.
 * The header is pulled down by touch (or shown by startRefresh); the footer starts loading when
 * tapped (or by startLoadMore). The listener is told of both; stopRefresh/stopLoadMore end them.
 */
public class XListView extends ListView {

	/** The pull distance is divided by this, so the header follows the finger with resistance. */
	private static final float OFFSET_RADIO = 1.8f;

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private IXListViewListener mListViewListener;
	/**
	 * -1 means no gesture is being tracked. Values are raw screen Y, so list scrolling does not
	 * shift them.
	 */
	private float mLastY = -1;

	// header
	private View mHeaderContainer;
	private View mHeaderContent;
	private View mHeaderArrow;
	private View mHeaderProgressBar;
	private TextView mHeaderHint;
	private boolean mPullRefreshing = false;

	// footer
	private View mFooterView;
	private View mFooterContent;
	private View mFooterProgressBar;
	private TextView mFooterHint;
	private boolean mPullLoading;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// the header row keeps its content at the bottom of a container whose height is the
		// pulled distance
		LinearLayout headerView = new LinearLayout(context);
		mHeaderContainer = inflater.inflate(R.layout.xlistview_header, headerView, false);
		// Height 0 keeps the header out of sight until it is pulled or a refresh starts.
		headerView.addView(mHeaderContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		// Added in the constructor, so it is in place before any adapter is set. It adds one to
		// getHeaderViewsCount.
		addHeaderView(headerView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		addFooterView(mFooterView, null, false);
		// The footer row always exists; disabling only collapses its content to height 0.
		setPullLoadEnable(false);
	}

	/**
	 * Shows the footer ("load more", loads when tapped) or hides it; its row stays in the list.
	 */
	public void setPullLoadEnable(boolean enable) {
		ViewGroup.LayoutParams lp = mFooterContent.getLayoutParams();
		if (!enable) {
			lp.height = 0;
			mFooterContent.setLayoutParams(lp);
			mFooterContent.setVisibility(View.GONE);
			// A collapsed footer must not start a load when tapped.
			mFooterView.setOnClickListener(null);
			mFooterView.setClickable(false);
		} else {
			// Re-enabling drops any load still marked as running.
			mPullLoading = false;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mFooterContent.setLayoutParams(lp);
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * Shows the header in its refreshing state and asks the listener to refresh.
	 */
	public void startRefresh() {
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		// Only grows the header; a header pulled further stays as it is.
		if (getHeaderVisibleHeight() < getHeaderContentHeight()) {
			setHeaderVisibleHeight(getHeaderContentHeight());
		}
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	/**
	 * Ends a refresh: the header goes back to its normal state and out of sight.
	 */
	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderState(STATE_NORMAL);
		setHeaderVisibleHeight(0);
	}

	/**
	 * Shows the footer loading (when load-more is enabled) and asks the listener for more.
	 */
	public void startLoadMore() {
		// No check of mPullLoading or of whether the footer is enabled; each call asks the
		// listener again.
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	/**
	 * Ends a load-more: the footer shows "load more" again.
	 */
	public void stopLoadMore() {
		// Without a running load this leaves the footer alone.
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	/**
	 * Grows (or with a negative delta shrinks) the visible part of the header by delta pixels;
	 * pulled past its full height the header says "release to refresh".
	 */
	public void updateHeaderHeight(int delta) {
		setHeaderVisibleHeight(getHeaderVisibleHeight() + delta);
		// While refreshing, the header keeps its loading text whatever its height.
		if (!mPullRefreshing) {
			setHeaderState(getHeaderVisibleHeight() > getHeaderContentHeight() ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list on its first row so the growing header stays in view.
		setSelection(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A gesture whose DOWN never reached this view starts here, so its first delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Example: a 36 px finger move changes the header by 36 / 1.8 = 20 px. The int cast
			// drops fractions, so moves under 1.8 px change nothing.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Only at the top of the list. A header already showing also follows upward moves
			// (negative delta), so it can be pushed back.
			if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight((int) (deltaY / OFFSET_RADIO));
			}
			break;
		default:
			// released: a header pulled past its full height starts a refresh
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (!mPullRefreshing && getHeaderVisibleHeight() > getHeaderContentHeight()) {
					startRefresh();
				}
				// While refreshing, the header settles at exactly its content height; otherwise it
				// closes.
				setHeaderVisibleHeight(mPullRefreshing ? getHeaderContentHeight() : 0);
			}
			break;
		}
		// The event always reaches ListView too, so scrolling and clicks still work.
		return super.onTouchEvent(ev);
	}

	private int getHeaderContentHeight() {
		// The header content's layout must give a fixed pixel height. wrap_content or match_parent
		// would read as a negative number here.
		return mHeaderContent.getLayoutParams().height;
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		// Shrinking deltas can go past zero; a negative height is not a valid layout height.
		lp.height = Math.max(0, height);
		mHeaderContainer.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		// The arrow points the other way once a release would refresh.
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		mHeaderProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		if (state == STATE_READY) {
			mHeaderHint.setText(R.string.xlistview_header_hint_ready);
		} else if (state == STATE_LOADING) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		}
	}

	private void setFooterState(int state) {
		mFooterProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		// The progress bar and the hint take turns; only one is visible.
		mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Told when the user (or the code) asks for a refresh or for more rows.
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
