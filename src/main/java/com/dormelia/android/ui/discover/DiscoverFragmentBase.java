/*
 * Abstract base for the discover fragments. It passes the application, activity and context to
 * BaseFragment and requires subclasses to handle view clicks and back clicks.
 */
package com.dormelia.android.ui.discover;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dormelia.android.BaseApplication;
import com.dormelia.android.BaseFragment;
import com.dormelia.android.ui.common.OnBackClickListener;

public abstract class DiscoverFragmentBase extends BaseFragment implements
		View.OnClickListener, OnBackClickListener {

	public DiscoverFragmentBase(BaseApplication application, Activity mActivity,
			Context context) {
		super(application, mActivity, context);
	}

}
