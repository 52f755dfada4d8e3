package com.dormelia.android.ui.hall;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormelia.android.BaseApplication;
import com.dormelia.android.BaseFragment;
import com.dormelia.android.BaseView;
import com.dormelia.android.R;

/**
 * The hall: three tabs (school feed, hot feed, topics), each a BaseView shown in ll_content. The
 * views get their server replies from here, since MainActivity hands every reply to the current
 * fragment only.
 */
public class HallFragment extends BaseFragment implements View.OnClickListener {

	private TextView tv_xiaonei, tv_hot, tv_topic;
	private LinearLayout ll_content;
	private BaseView[] views;
	/**
	 * -1 matches no tab, so the first showView(0) always puts a view into ll_content.
	 */
	private int current = -1;

	public HallFragment(BaseApplication baseapp, Activity a, Context c) {
		super(baseapp, a, c);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fields are found before listeners are set and before init(), which shows tab 0 and so
		// needs the titles and ll_content.
		mView = inflater.inflate(R.layout.hall_main, container, false);
		findViewById();
		setListener();
		init();
		return mView;
	}

	@Override
	protected void findViewById() {
		tv_xiaonei = (TextView) findViewById(R.id.tv_hall_title_xiaonei);
		tv_hot = (TextView) findViewById(R.id.tv_hall_title_hot);
		tv_topic = (TextView) findViewById(R.id.tv_hall_title_friend);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
	}

	@Override
	protected void setListener() {
		tv_xiaonei.setOnClickListener(this);
		tv_hot.setOnClickListener(this);
		tv_topic.setOnClickListener(this);
	}

	@Override
	protected void init() {
		// The views live as long as the fragment, so a tab shown again keeps its list.
		views = new BaseView[] { new XiaoNeiView(mActivity),
				new HotView(mActivity), new TopicView(mActivity) };
		showView(0);
	}

	/**
	 * Shows tab index (0 school, 1 hot, 2 topics), colours the titles and lets the view load;
	 * each view's init() starts its first load only once.
	 */
	private void showView(int index) {
		// Title order must match the indices of views and the cases in onClick: 0 school, 1 hot, 2
		// topics.
		TextView[] titles = { tv_xiaonei, tv_hot, tv_topic };
		for (int i = 0; i < titles.length; i++) {
			titles[i].setTextColor(getResources().getColor(
					i == index ? R.color.hall_title_font_focus : R.color.hall_title_font));
		}
		// Tapping the tab already shown only recolours the titles and calls init() again; the view
		// is not removed and re-added.
		if (index != current) {
			current = index;
			ll_content.removeAllViews();
			ll_content.addView(views[index], new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		views[index].init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_hall_title_xiaonei:
			showView(0);
			break;
		case R.id.tv_hall_title_hot:
			showView(1);
			break;
		case R.id.tv_hall_title_friend:
			showView(2);
			break;
		}
	}

	/**
	 * Every view gets every reply: each one matches the flags of its own requests, so a reply
	 * still reaches a view whose tab was left before it came.
	 */
	@Override
	public void onHttpSuccess(String result, long flag) {
		// views stays null until onCreateView has run init(), so a reply that comes before that is
		// dropped.
		if (views != null) {
			for (BaseView view : views) {
				view.onHttpSuccess(result, flag);
			}
		}
	}

	@Override
	public void onHttpFail(int code, long flag) {
		if (views != null) {
			for (BaseView view : views) {
				view.onHttpFail(code, flag);
			}
		}
	}

	/**
	 * Called by MainActivity when the sliding menu opens; the hall has nothing to refresh then.
	 */
	public void slidingMenuOpen() {
	}
}
