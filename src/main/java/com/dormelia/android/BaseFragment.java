package com.dormelia.android;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dormelia.android.sliding.BaseSlidingFragmentActivity;

/**
 * Base of the fragments of the main screen. A subclass inflates mView in onCreateView and then
 * calls the three hooks itself. The host forwards HttpManage's replies to the fragment shown.
 */
public abstract class BaseFragment extends Fragment {

	protected Activity mActivity;
	protected Context mContext;
	protected View mView;

	public BaseFragment(BaseApplication application, Activity activity, Context context) {
		mActivity = activity;
		mContext = context;
	}

	/**
	 * Looks the view up in mView, so it works inside onCreateView once mView is inflated.
	 */
	public View findViewById(int id) {
		// Returns null rather than throwing while mView is unset, as before onCreateView assigns
		// it.
		return mView == null ? null : mView.findViewById(id);
	}

	protected abstract void findViewById();

	protected abstract void setListener();

	protected abstract void init();

	/**
	 * Opens the sliding menu of the host.
	 */
	protected void showSlidingMenu() {
		((BaseSlidingFragmentActivity) mActivity).showMenu();
	}

	/**
	 * Empty by default. The host calls these for the shown fragment, which overrides only the
	 * replies it waits for.
	 */
	public void onHttpSuccess(String jsonStr, long flag) {
	}

	public void onHttpFail(int errorCode, long flag) {
	}
}
