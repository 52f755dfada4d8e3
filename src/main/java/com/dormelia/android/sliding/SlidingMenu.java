package com.dormelia.android.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds a menu behind a content view. showMenu slides the content to the right so that all but
 * the behind offset of the width shows the menu; showContent slides it back and hides the menu.
 * The content casts a shadow on the menu, and the menu is darkened by the fade degree while it is
 * only partly open. The content can also be dragged open from its left edge, dragged closed, or
 * tapped closed where it still shows beside the open menu.
 */
public class SlidingMenu extends ViewGroup {

	/** Width of the content's left edge from which a drag opens the menu. */
	private static final int EDGE_DIP = 24;

	private final FrameLayout mBehind;
	private final FrameLayout mContent;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;
	private boolean mMenuShowing;
	private OnOpenListener mOpenListener;

	private final int mTouchSlop;
	private float mDownX, mDownY;
	private float mStartOffset;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		// Movement below this distance is not taken as a drag.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		// Stays invisible until it is shown or dragged open, so it takes no touches and is not
		// drawn while covered.
		mBehind.setVisibility(View.INVISIBLE);
		mContent = new FrameLayout(context);
		// The menu is added first so that the content draws above it.
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/**
	 * Sets the view shown behind the content.
	 */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets the content view that slides over the menu.
	 */
	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setShadowWidth(int pixels) {
		mShadowWidth = pixels;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * Sets how much of the content stays on screen when the menu is shown.
	 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	/**
	 * Sets how dark (0..1) the menu is while it is still hidden by the content.
	 */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * Slides the content aside, shows the menu and tells the OnOpenListener.
	 */
	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		setContentOffset(getBehindWidth());
		if (mOpenListener != null) {
			mOpenListener.onOpen();
		}
	}

	/**
	 * Slides the content back over the menu and hides the menu.
	 */
	public void showContent() {
		mMenuShowing = false;
		// The content is moved back before the menu is hidden, so no frame shows an empty gap.
		setContentOffset(0);
		mBehind.setVisibility(View.INVISIBLE);
	}

	/**
	 * Gives the open width of the menu. It is 0 before the first layout and never negative when
	 * the offset exceeds the width. For example, width 1080 with offset 200 gives 880.
	 */
	private int getBehindWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void setContentOffset(float offset) {
		mContent.setTranslationX(offset);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		// The menu is measured narrower by the offset, so its views fit the strip the content
		// leaves uncovered.
		int behindWidth = Math.max(0, width - mBehindOffset);
		mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mBehind.layout(0, 0, Math.max(0, width - mBehindOffset), height);
		mContent.layout(0, 0, width, height);
		// mDragging is checked so that a relayout during a drag does not snap the content back
		// open.
		if (mMenuShowing && !mDragging) {
			// showMenu may have run before the first layout knew the width
			setContentOffset(getBehindWidth());
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mFadeDegree > 0) {
			// open is the uncovered fraction. For example, content at 440 of 880 gives 0.5, and
			// with fade 0.4 the alpha is 0.4*255*0.5 = 51. Fully open gives 0. Before there is a
			// width the menu counts as open and gets no fade.
			float open = getBehindWidth() > 0 ? mContent.getTranslationX() / getBehindWidth() : 1f;
			int alpha = (int) (mFadeDegree * 255 * (1f - Math.min(1f, open)));
			if (alpha > 0) {
				canvas.save();
				// Only the strip left of the content's edge is darkened.
				canvas.clipRect(0, 0, (int) mContent.getTranslationX(), getHeight());
				canvas.drawColor(Color.argb(alpha, 0, 0, 0));
				canvas.restore();
			}
		} else if (child == mContent && mShadowDrawable != null && mShadowWidth > 0) {
			int left = (int) mContent.getTranslationX();
			if (left > 0) {
				// The shadow lies over the menu just left of the content's edge. Nothing is drawn
				// while the content is closed.
				mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
				mShadowDrawable.draw(canvas);
			}
		}
		return result;
	}

	private void touchDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		// The start offset is kept so a drag moves the content relative to where it was when the
		// finger went down.
		mStartOffset = mContent.getTranslationX();
		mDragging = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			// while the menu is open, a touch on the content's visible part belongs to the menu
			return mMenuShowing && mDownX >= mStartOffset;
		case MotionEvent.ACTION_MOVE:
			// Once a drag starts, returning true takes the rest of the gesture from the children.
			return startDragIfHorizontal(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			// Claims the gesture only on the visible content of an open menu or at the left edge
			// of closed content. Other touches pass on.
			return (mMenuShowing && mDownX >= mStartOffset) || (!mMenuShowing && isOnEdge(mDownX));
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				startDragIfHorizontal(ev);
			}
			if (mDragging) {
				float offset = mStartOffset + ev.getX() - mDownX;
				// Clamped to 0..menu width. For example, a start of 880 and a finger move of -300
				// gives 580.
				setContentOffset(Math.max(0, Math.min(getBehindWidth(), offset)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				// Opens if released past half the menu width (integer half, so 880 gives 440), and
				// closes otherwise.
				if (mContent.getTranslationX() > getBehindWidth() / 2) {
					showMenu();
				} else {
					showContent();
				}
			} else if (mMenuShowing) {
				showContent();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// A cancelled drag goes back to the state it started from.
				if (mMenuShowing) {
					showMenu();
				} else {
					showContent();
				}
			}
			return true;
		default:
			return true;
		}
	}

	private boolean isOnEdge(float x) {
		// The edge is 24dp wide, for example 72px at density 3.
		return x <= EDGE_DIP * getResources().getDisplayMetrics().density;
	}

	/**
	 * Starts a drag once the finger moved sideways past the touch slop, more than it moved up or
	 * down: on the content of an open menu, or from the left edge of the closed content.
	 */
	private boolean startDragIfHorizontal(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			// Closed content opens only by a rightward drag that starts at its edge.
			if ((mMenuShowing && mDownX >= mStartOffset) || (!mMenuShowing && dx > 0 && isOnEdge(mDownX))) {
				mDragging = true;
				// The menu is made visible so it shows while the content moves off it.
				mBehind.setVisibility(View.VISIBLE);
				// Stops parents from intercepting, so a scrolling parent cannot take the drag
				// over.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return mDragging;
	}

	/**
	 * Told when the menu has been shown.
	 */
	public interface OnOpenListener {
		public void onOpen();
	}
}
