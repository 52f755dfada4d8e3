/*
 * Abstract base for the school fragment. It passes its constructor arguments to BaseFragment and
 * declares click and back handling, which it leaves to subclasses.
 */
package com.dormelia.android.ui.school;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dormelia.android.BaseApplication;
import com.dormelia.android.BaseFragment;
import com.dormelia.android.ui.common.OnBackClickListener;

public abstract class SchoolFragmentBase extends BaseFragment implements View.OnClickListener, OnBackClickListener {

	public SchoolFragmentBase(BaseApplication baseapp, Activity activity, Context context) {
		super(baseapp, activity, context);
	}

}
