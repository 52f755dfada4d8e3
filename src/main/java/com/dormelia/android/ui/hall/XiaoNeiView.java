/*
 * Shows a paged list of items loaded from the server, with pull-to-refresh and load-more, plus
 * praise, report and remove actions on single rows. On first init the last cached first-page
 * response is shown at once, and then a refresh is scheduled. Each HttpRequest call returns a flag
 * that is stored in a field. The HTTP callbacks compare the incoming flag against these fields and
 * post the body to mHandle, so all parsing and view updates happen in handleMessage. The items
 * list is shared with MimiAdapter, and every change to it is followed by
 * notifyDataSetChanged(true).
 */
package com.dormelia.android.ui.hall;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseView;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.Mimi;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.common.XListView;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoNeiView extends BaseView implements MimiAdapter.OnMimiOperateListener, AbsListView.OnScrollListener {

	private XListView listview;

	private ArrayList<Mimi> items;
	private MimiAdapter adapter;
	/**
	 * Becomes true once any list response, cached or from the network, has been handled; after
	 * that init no longer replays the cache or schedules a load.
	 */
	private boolean isLoad = false;
	/** 当前请求的页码 */
	private int pageNo = 1;

	/**
	 * Holds the id of the most recent list request; a response to an earlier list request no
	 * longer matches it and is not treated as a list reply.
	 */
	private long task_flag = 0;

	private TextView tv_empty;
	private final int REQUEST_SUCCESS = 1001;
	private final int REQUEST_FAIL = 1002;
	/**
	 * These hold the ids of the latest praise, report and remove requests; onHttpSuccess uses them
	 * to route each reply to its own handler case.
	 */
	private long love_flag = 0;
	private long report_flag = 0;
	private long remove_flag = 0;

	private final int LOVE_SUCCESS = 3001;
	private final int REPORT_SUCCESS = 3002;
	private final int REMOVE_SUCCESS = 3003;

	public XiaoNeiView(Activity context) {
		super(context, R.layout.hall_xiaonei_view);
		initUI();
	}

	@Override
	public void init() {
		if (!isLoad) {
			// With no cache the refresh starts after 100 ms; with cached content it waits 800 ms
			// so the cached rows are drawn first.
			long delay = 100;
			String result = SharedPreferenceUtil
					.getInstance(vActivity).getString("hall_school_list");
			// The cached body goes through the same REQUEST_SUCCESS path as a network reply, so it
			// is parsed and shown the same way.
			if (!CommonUtil.isNull(result)) {
				delay = 800;
				Message msg = new Message();
				msg.what = REQUEST_SUCCESS;
				msg.obj = result;
				mHandle.sendMessage(msg);
			}

			// 第一次进入大厅先加载同校界面
			if (!Common.getInstance().XIAONIEVIEW_ISLOAD) {
				mHandle.sendEmptyMessageDelayed(START_LOAD, delay);
			}
		}
		super.init();
	}

	private void initUI() {
		listview = findViewById(R.id.listview);
		tv_empty = findViewById(R.id.tv_empty);
		// Load-more stays off until a response reports allpage above zero.
		listview.setPullLoadEnable(false);
		listview.setOnScrollListener(this);

		items = new ArrayList<Mimi>();

		// The adapter is given this same items list, so rows change only through this list.
		adapter = new MimiAdapter(vActivity, vInflater, items, this, 1);
		listview.setAdapter(adapter);
		listview.setDivider(null);

		listview.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Restarting at page 1 makes the success handler clear items and overwrite the
				// cached body.
				pageNo = 1;
				requestTask(pageNo);
			}

			@Override
			public void onLoadMore() {
				requestTask(pageNo);
			}
		});
	}

	/**
	 * 请求网络
	 * 
	 * @param page
	 */
	private void requestTask(int page) {
		// A page below 1 sends no request and only shows the no-more-data toast.
		if (page < 1) {
			CommonUtil.showSuperToast(vActivity, vActivity.getString(R.string.no_more_data),
					Toast.LENGTH_SHORT);
		} else {
			task_flag = HttpRequest.contentlist(vActivity, Common
					.getInstance().getUid(vActivity), 1,
					Common.getInstance().getSid(vActivity), page);
		}
	}

	/**
	 * 请求失败处理
	 * 
	 * @param e
	 * @param flag
	 */
	@Override
	public void onHttpFail(int errorCode, long flag) {
		// Only failures of the list request reach the handler, to stop the refresh and load-more
		// indicators; other failures go only to super.
		if (flag == task_flag) {
			mHandle.sendEmptyMessage(REQUEST_FAIL);
		}
		super.onHttpFail(errorCode, flag);
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		// Every branch forwards the raw body to mHandle, and super is called whatever the flag
		// was.
		if (flag == task_flag) {
			Message msg = new Message();
			msg.what = REQUEST_SUCCESS;
			msg.obj = result;
			mHandle.sendMessage(msg);
		} else if (flag == love_flag) {
			Message msg = new Message();
			msg.what = LOVE_SUCCESS;
			msg.obj = result;
			mHandle.sendMessage(msg);
		} else if (flag == remove_flag) {
			Message msg = new Message();
			msg.what = REMOVE_SUCCESS;
			msg.obj = result;
			mHandle.sendMessage(msg);
		} else if (flag == report_flag) {
			Message msg = new Message();
			msg.what = REPORT_SUCCESS;
			msg.obj = result;
			mHandle.sendMessage(msg);
		}
		super.onHttpSuccess(result, flag);
	}

	@Override
	public void onMimiOperate(Mimi mimi, int operate, View v, int position) {
		// Operate codes 1, 4 and 5 send praise, report and remove; any other value does nothing.
		switch (operate) {
		case 1:
			love_flag = HttpRequest.praise(vActivity, Common
					.getInstance().getUid(vActivity), 1, mimi.getId());
			break;
		case 4:
			report_flag = HttpRequest.report(vActivity, Common
					.getInstance().getUid(vActivity), 1, mimi.getId());
			break;
		case 5:
			Log.v("########", "ddsdsds:"+position);
			remove_flag = HttpRequest.remove(vActivity, Common
					.getInstance().getUid(vActivity), 1, mimi.getId());
			// The row is removed before the server replies, and REMOVE_SUCCESS only shows an
			// error; it never puts the row back.
			items.remove(position);
			adapter.notifyDataSetChanged(true);
			break;
		}
	}

	private final int START_LOAD = 0X001;

	private Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_LOAD:
				// The header is given a 60 dp height before startRefresh, so the refresh header is
				// visible when loading starts.
				listview.updateHeaderHeight(CommonUtil.dip2px(vActivity, 60));
				listview.startRefresh();
				break;
			case REQUEST_SUCCESS:
				listview.stopRefresh();
				listview.stopLoadMore();
				
				// Both flags are set before parsing, so even a non-200 or unparsable body counts
				// as loaded.
				isLoad = true;
				Common.getInstance().XIAONIEVIEW_ISLOAD = true;

				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") == 200) {
						ArrayList<Mimi> pageItems = DataModel
								.paramMimis(json);
						int total = json.optInt("allpage");

						// Page 1 replaces the list and becomes the cache replayed by the next
						// init; later pages are appended.
						if (pageNo == 1) {
							SharedPreferenceUtil.getInstance(vActivity)
									.putString("hall_school_list",
											String.valueOf(msg.obj));
							items.clear();
						}
						if (total > 0) {
							listview.setPullLoadEnable(true);
						} else {
							listview.setPullLoadEnable(false);
						}
						pageNo = total;

						items.addAll(pageItems);

						adapter.notifyDataSetChanged(true);
					} else {
						CommonUtil.showErrorMsg(vActivity, json);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The empty view is checked after every list response, including errors, against
				// the whole list rather than the page just received.
				if (items.size() < 1) {
					tv_empty.setVisibility(View.VISIBLE);
				} else
					tv_empty.setVisibility(View.GONE);
				break;
			case REQUEST_FAIL:
				// A failure only stops the indicators; the rows and pageNo stay as they were.
				listview.stopRefresh();
				listview.stopLoadMore();
				break;
			case LOVE_SUCCESS:
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					// A successful praise shows nothing; only a non-200 status shows an error.
					if (json.optInt("status") != 200) {
						CommonUtil.showErrorMsg(vActivity, json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case REMOVE_SUCCESS:
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") != 200) {
						CommonUtil.showErrorMsg(vActivity, json);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REPORT_SUCCESS:
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") == 200) {
						CommonUtil
								.showSuperToast(
										vActivity,
										vActivity
												.getString(R.string.review_operate_title_report_success),
										Toast.LENGTH_LONG);
					} else {
						CommonUtil.showErrorMsg(vActivity, json);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	private int visibleItemCount;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// This is read by onScrollStateChanged; for example, firstVisibleItem 5 with 7 visible
		// rows stores 5 + 7 - 2 = 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
	}

	private int visibleLastIndex = 0; // 最后的可视项索引

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// For example, with 10 adapter rows lastIndex is 10, so an idle scroll with
		// visibleLastIndex 10 calls startLoadMore.
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			listview.startLoadMore();
		}
	}



}
