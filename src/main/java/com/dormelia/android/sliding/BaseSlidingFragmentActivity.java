package com.dormelia.android.sliding;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

/**
 * A FragmentActivity whose window holds a SlidingMenu: setBehindContentView gives the menu,
 * setContentView the content that slides over it. Call setBehindContentView after super.onCreate
 * and before setContentView.
 */
public abstract class BaseSlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// The SlidingMenu becomes the window root and the overrides below write into it. Any
		// setContentView or setBehindContentView call therefore needs onCreate to have run first.
		super.setContentView(mSlidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		mSlidingMenu.setContent(view);
	}

	@Override
	public void setBehindContentView(int layoutResId) {
		setBehindContentView(getLayoutInflater().inflate(layoutResId, null));
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
		mSlidingMenu.setMenu(view);
	}

	@Override
	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		// Decides by the menu state, so a drag in progress counts as whatever state it started
		// from.
		if (mSlidingMenu.isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * There is only one menu, so this shows it.
	 */
	@Override
	public void showSecondaryMenu() {
		showMenu();
	}

	/**
	 * The title bar is part of the content layout and always slides with it, so there is nothing
	 * to switch.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean enabled) {
	}
}
