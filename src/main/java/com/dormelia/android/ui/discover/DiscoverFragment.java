/*
 * Fragment for the discover tab, with two entries that each take half of the screen height less
 * 80dp. Tapping an entry starts DiscoverMatchMain or DiscoverExpressMain in the host activity, and
 * the back action opens the sliding menu. The inherited base supplies the activity, the root view
 * and the click and back hooks.
 */
package com.dormelia.android.ui.discover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dormelia.android.BaseApplication;
import com.dormelia.android.R;
import com.dormelia.android.ui.common.BadgeView;
import com.dormelia.android.util.CommonUtil;

public class DiscoverFragment extends DiscoverFragmentBase {

    private BadgeView badgeview;
    private LinearLayout ll_match;
    private LinearLayout ll_express;

    public DiscoverFragment(BaseApplication application, Activity mActivity, Context context) {
        super(application, mActivity, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // mView is assigned first, then the lookup, listener and init steps run in that order.
        mView = inflater.inflate(R.layout.discover_main, container, false);
        findViewById();
        setListener();
        init();
        return mView;
    }

    @Override
    protected void findViewById() {
        // The badge is attached to the tv_update view.
        badgeview = new BadgeView(mActivity, findViewById(R.id.tv_update));
        ll_match = (LinearLayout) findViewById(R.id.ll_match);
        ll_express = (LinearLayout) findViewById(R.id.ll_express);

        LinearLayout.LayoutParams lp_match = (LinearLayout.LayoutParams) ll_match.getLayoutParams();
        LinearLayout.LayoutParams lp_express = (LinearLayout.LayoutParams) ll_express.getLayoutParams();

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Split the screen height (minus 80dp) evenly between the two entries
        lp_match.height = (dm.heightPixels - CommonUtil.dip2px(mActivity, 80f)) / 2;
        // If dip2px gives 240 for 80dp on a 1920-pixel-tall screen, each entry gets (1920 - 240) /
        // 2 = 840 pixels.
        lp_express.height = (dm.heightPixels - CommonUtil.dip2px(mActivity, 80f)) / 2;
    }

    @Override
    protected void setListener() {
        findViewById(R.id.ll_discover_match).setOnClickListener(this);
        findViewById(R.id.ll_discover_express).setOnClickListener(this);
    }

    @Override
    protected void init() {
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.ll_discover_match:
            intent = new Intent(mActivity, DiscoverMatchMain.class);
            mActivity.startActivity(intent);
            break;
        case R.id.ll_discover_express:
            intent = new Intent(mActivity, DiscoverExpressMain.class);
            mActivity.startActivity(intent);
            break;
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public void slidingMenuOpen() {
        // Posts message 1 after 1000 ms. handleMessage only passes it on to the base Handler.
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    public void onBackClick() {
        // Back opens the sliding menu rather than leaving the screen.
        showSlidingMenu();
    }
}
