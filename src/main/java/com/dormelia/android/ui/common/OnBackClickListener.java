/*
 * Single-method callback with no arguments and no result, raised for a back click.
 */
package com.dormelia.android.ui.common;

/**
 * OnBackClickListener
 * 
 */
public interface OnBackClickListener {
	public void onBackClick();
}
