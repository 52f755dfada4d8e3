package com.dormelia.android.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count (or short text) shown over a corner of a target view. The constructor puts the
 * target into a FrameLayout in its place and lays the badge over it; the badge starts hidden.
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private int badgePosition = POSITION_TOP_RIGHT;

	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (5 * density);
		setPadding(padding, 0, padding, 0);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackground(background);
		// Hidden until show is called.
		setVisibility(View.GONE);
		if (target != null) {
			applyTo(target);
		}
	}

	private void applyTo(View target) {
		// The target's parent is assumed to be a ViewGroup.
		ViewGroup group = (ViewGroup) target.getParent();
		FrameLayout container = new FrameLayout(getContext());
		if (group != null) {
			// The container takes the target's index and layout params, so it sits exactly where
			// the target was.
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			// A view can have only one parent, so the target must leave its group before it goes
			// into the container.
			group.removeView(target);
			group.addView(container, index, lp);
		}
		// The target is added before the badge, so the badge draws on top.
		container.addView(target);
		container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, gravityFor(badgePosition)));
	}

	/**
	 * Puts the badge in a corner (or the centre) of the target: one of the POSITION_* values.
	 */
	public void setBadgePosition(int layoutPosition) {
		badgePosition = layoutPosition;
		// lp is null until the badge has been placed. The stored position is used when that
		// happens.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		if (lp != null) {
			lp.gravity = gravityFor(layoutPosition);
			setLayoutParams(lp);
		}
	}

	private static int gravityFor(int position) {
		switch (position) {
		case POSITION_TOP_LEFT:
			return Gravity.LEFT | Gravity.TOP;
		case POSITION_BOTTOM_LEFT:
			return Gravity.LEFT | Gravity.BOTTOM;
		case POSITION_BOTTOM_RIGHT:
			return Gravity.RIGHT | Gravity.BOTTOM;
		case POSITION_CENTER:
			return Gravity.CENTER;
		case POSITION_TOP_RIGHT:
		default:
			// Unknown values fall back to the top right.
			return Gravity.RIGHT | Gravity.TOP;
		}
	}

	/**
	 * Makes the badge visible, running the animation if one is given.
	 */
	public void show(Animation anim) {
		setVisibility(View.VISIBLE);
		if (anim != null) {
			startAnimation(anim);
		}
	}

	public void hide() {
		// Clears any running animation so it does not keep drawing the hidden badge.
		clearAnimation();
		setVisibility(View.GONE);
	}
}
