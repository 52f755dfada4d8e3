/*
 * Abstract BaseFragment that also serves as a View.OnClickListener and OnBackClickListener,
 * handing its three constructor arguments straight to BaseFragment.
 */
package com.dormelia.android.ui.more;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dormelia.android.BaseApplication;
import com.dormelia.android.BaseFragment;
import com.dormelia.android.ui.common.OnBackClickListener;

public abstract class MoreFragmentBase extends BaseFragment implements View.OnClickListener,OnBackClickListener{

	public MoreFragmentBase(BaseApplication baseApplication, Activity mActivity,
			Context mContext) {
		super(baseApplication, mActivity, mContext);
	}

}
