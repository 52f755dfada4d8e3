/*
 * Shows a four-page intro pager with a row of four indicator images and two exits. One button
 * opens the first registration screen and the other text opens the login screen, and either one
 * closes this screen. Page views come from a private PagerAdapter that builds one GuidItemView per
 * position and caches it in pagerViews, so swiping back reuses the same view. onPageSelected keeps
 * the indicator for the current page selected.
 */
package com.dormelia.android.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.BaseView;
import com.dormelia.android.R;

public class GuidActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private ViewPager pager;
	private ImageView iv_indicator1, iv_indicator2, iv_indicator3, iv_indicator4;
	private Button btn_immedia_login;
	private TextView tv_haveaccount;
	private Adapter adapter;
	/**
	 * Cache of page views indexed by pager position; its length must match getCount so
	 * instantiateItem never indexes past it.
	 */
	private BaseView[] pagerViews = new BaseView[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_guid);

		// Views must be looked up before setListener, which attaches listeners and the adapter to
		// them.
		findViewById();
		setListener();
		init();
	}

	@Override
	protected void findViewById() {
		iv_indicator1 = findViewById(R.id.tv_tmp1);
		iv_indicator2 = findViewById(R.id.tv_tmp2);
		iv_indicator3 = findViewById(R.id.tv_tmp3);
		iv_indicator4 = findViewById(R.id.tv_tmp4);
		btn_immedia_login = findViewById(R.id.btn_immedia_login);
		tv_haveaccount = findViewById(R.id.tv_haveaccount);
		pager = findViewById(R.id.guid_list);
	}

	@Override
	protected void setListener() {
		btn_immedia_login.setOnClickListener(this);
		tv_haveaccount.setOnClickListener(this);
		pager.setOnPageChangeListener(this);
		adapter = new Adapter();
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		// Nothing here raises a selection event for the starting page, so the first indicator is
		// marked by hand.
		iv_indicator1.setSelected(true);
	}

	@Override
	protected void init() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_immedia_login:
			Intent regIntent = new Intent(mActivity,
					RegisteFirstActivity.class);
			startActivity(regIntent);
			// Records this screen in RegisteThirdActivity.loginsActivity before finishing;
			// LoginActivity does the same when it opens registration.
			RegisteThirdActivity.loginsActivity.add(mActivity);
			this.finish();
			break;
		case R.id.tv_haveaccount:
			Intent intent = new Intent(mActivity, LoginActivity.class);
			startActivity(intent);
			this.finish();
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Clears every indicator first so only the one for the new page stays selected; a position
		// outside 0 to 3 would leave none selected.
		iv_indicator1.setSelected(false);
		iv_indicator2.setSelected(false);
		iv_indicator3.setSelected(false);
		iv_indicator4.setSelected(false);
		if (position == 0) {
			iv_indicator1.setSelected(true);
		} else if (position == 1) {
			iv_indicator2.setSelected(true);
		} else if (position == 2) {
			iv_indicator3.setSelected(true);
		} else if (position == 3) {
			iv_indicator4.setSelected(true);
		}
	}

	private class Adapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Views are built lazily and kept in pagerViews. destroyItem only detaches them from
			// the pager, so a page that swipes back into range gets the same instance re-added.
			BaseView view = pagerViews[position];
			if (view == null) {
				view = new GuidItemView(mActivity, position);
				pagerViews[position] = view;
			}
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the view itself, which is what instantiateItem returns.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}
}
