/*
 * Spinner subclass with only a Context constructor, so it is created from code rather than from
 * layout XML.
 */
package com.dormelia.android.ui.common;

import android.content.Context;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {

	public CustomSpinner(Context context) {
		super(context);
	}
}
