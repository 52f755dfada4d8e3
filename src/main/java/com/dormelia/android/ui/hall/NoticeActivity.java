/*
 * Shows the current user's notices in a pull-to-refresh list. The list is filled from local
 * storage or, when an unread message count is pending, from a server request set off by a delayed
 * automatic refresh. Each request's id is kept in task_flag, and onHttpSuccess and onHttpFail pass
 * only replies carrying that id on to handler, so stale replies are dropped. handler saves a
 * successful reply through DataModel, rereads the stored notices and refreshes the list and the
 * tip line. The items list is shared by reference with NoticeAdapter, so it is changed in place
 * and then announced with notifyDataSetChanged.
 */
package com.dormelia.android.ui.hall;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.Notice;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.common.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends BaseActivity implements View.OnClickListener {
	
	private XListView listview;
	private ArrayList<Notice> items;
	private NoticeAdapter adapter;
	private boolean isLoad = false;
	private int pageNo = 1;
	private TextView tv_tips;
	private long task_flag = 0;
	private final int REQUEST_SUCCESS = 1001;
	private final int REQUEST_FAIL = 1002;
	private final int START_LOAD = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_main);
		findViewById();
        setListener();
        init();
        // Removes any JPush notifications still posted once this screen opens.
        JPushInterface.clearAllNotifications(mActivity);
	}

	@Override
	protected void findViewById() {
		((TextView) findViewById(R.id.tv_title)).setText(R.string.sidebar_notice);
		tv_tips = findViewById(R.id.tv_tips);
		listview = findViewById(R.id.listview);
		// Load-more is switched off, which is why onLoadMore below does nothing; only a pull
		// refresh fetches data.
		listview.setPullLoadEnable(false);
		items = new ArrayList<Notice>();
		adapter = new NoticeAdapter(mActivity, mInflater, items);
		listview.setAdapter(adapter);
		listview.setDivider(null);
		listview.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				requestTask();
			}
			
			@Override
			public void onLoadMore() {
				
			}
		});
	}

	@Override
	protected void setListener() {
        findViewById(R.id.title_back).setOnClickListener(this);
	}
	
	private void requestTask(){
		// Keeps the id of this request so that replies from any earlier request are ignored.
		task_flag = HttpRequest.warnlist(mActivity, Common.getInstance().getUid(mActivity));
	}

	@Override
	protected void init() {
		if (!isLoad) {
			// With unread messages pending, the header is sized, START_LOAD starts a refresh 200
			// ms later, the count is reset and a broadcast is sent; otherwise the stored notices
			// are shown and no request is made.
			if(Common.getInstance().messageCount > 0){
				listview.updateHeaderHeight(120);
	    		handler.sendEmptyMessageDelayed(START_LOAD, 200);
				Common.getInstance().messageCount = 0;
				Intent msgIntent = new Intent("com.dormelia.android.MSG_RECEIVER");
				mActivity.sendBroadcast(msgIntent);
			}else{
				ArrayList<Notice> stored = DataModel.noticeFromLocal(mActivity, Common.getInstance().getUid(mActivity));
				if(stored != null && stored.size() > 0){
					items.clear();
					items.addAll(stored);
				}
				adapter.notifyDataSetChanged();
			}
		}
		// In the first branch above, messageCount has just been set to zero, so this shows
		// no_new_tips there.
		if(Common.getInstance().messageCount > 0) {
			tv_tips.setText(R.string.have_new_tips);
		} else {
			tv_tips.setText(R.string.no_new_tips);
		}
	}

	@Override
	public void onHttpFail(int errorCode, long flag) {
		if(task_flag == flag){
			handler.sendEmptyMessage(REQUEST_FAIL);
		}
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		if(task_flag == flag){
			Message msg = new Message();
			msg.what = REQUEST_SUCCESS;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case REQUEST_SUCCESS:
				listview.stopRefresh();
				try {
					// Only a status of 200 is saved, and malformed JSON is logged and skipped;
					// either way the list is then reread from local storage.
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if(json.optInt("status") == 200){
						DataModel.paramNotice(mActivity, json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ArrayList<Notice> stored = DataModel.noticeFromLocal(mActivity, Common.getInstance().getUid(mActivity));
				// A null or empty stored result leaves the current items on screen.
				if(stored != null && stored.size() > 0){
					items.clear();
					items.addAll(stored);
				}
				adapter.notifyDataSetChanged();
				if(Common.getInstance().messageCount > 0) {
					tv_tips.setText(R.string.have_new_tips);
				} else {
					tv_tips.setText(R.string.no_new_tips);
				}
				break;
			case REQUEST_FAIL:
				listview.stopRefresh();
				break;
			case START_LOAD:	//自动刷新并获取消息
				listview.startRefresh();
				break;
			}
		}
	};
}
