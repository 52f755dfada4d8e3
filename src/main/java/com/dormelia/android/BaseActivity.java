package com.dormelia.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.dormelia.android.http.HttpCallBack;
import com.dormelia.android.http.HttpManage;

/**
 * Base of the screens. A subclass sets its content view in onCreate and then calls the three
 * hooks itself. The screen in front receives the replies of HttpManage.
 */
public abstract class BaseActivity extends Activity implements HttpCallBack {

	protected Activity mActivity;
	protected LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Inflates with this screen's theme, so it should not be kept past the screen's life.
		mInflater = LayoutInflater.from(this);
		// A request sent from onCreate may be answered before onResume.
		HttpManage.getInstance(this).setHttpCallBack(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A screen opened on top registered itself while it was in front; taking the callback back
		// here sends later replies to this screen again.
		HttpManage.getInstance(this).setHttpCallBack(this);
	}

	/**
	 * Looks up the views of the content view.
	 */
	protected abstract void findViewById();

	/**
	 * Sets the listeners of the views.
	 */
	protected abstract void setListener();

	/**
	 * Fills the views and starts the first requests.
	 */
	protected abstract void init();

	/**
	 * Called on the main thread with the reply of a request.
	 */
	@Override
	public void onHttpSuccess(String jsonStr, long flag) {
	}

	/**
	 * Called on the main thread with the reply of a request.
	 */
	@Override
	public void onHttpFail(int errorCode, long flag) {
	}
}
