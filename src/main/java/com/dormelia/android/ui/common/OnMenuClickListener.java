/*
 * Single-method callback with no arguments and no result, raised for a menu click.
 */
package com.dormelia.android.ui.common;

/**
 * OnMenuClickListener
 * 
 */
public interface OnMenuClickListener {
	public void onMenuClick();
}
