/*
 * Shows a paged list of hot Mimi posts in an XListView. The data comes from the content-list HTTP
 * request and from a copy of the last first page kept in SharedPreferences under "hall_hot_list".
 * init replays that cached JSON through mHandle and schedules a pull-to-refresh, and refresh and
 * load-more both call requestTask. Each request stores its returned flag in a field, and
 * onHttpSuccess and onHttpFail match a callback's flag against those fields to choose a handler
 * message. The handler then parses the JSON and updates items and commonItems. Row actions reach
 * onMimiOperate and become praise, report or remove requests.
 */
package com.dormelia.android.ui.hall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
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

public class HotView extends BaseView implements HotMimiAdapter.OnMimiOperateListener,
		AbsListView.OnScrollListener {

	private XListView listview;
	private boolean isLoad = false;
	private HotMimiAdapter adapter;
	private ArrayList<Mimi> items;
	private ArrayList<Mimi> commonItems;
	/**
	 * Page asked for by the next load-more. Refresh resets it to 1, and each successful list
	 * response sets it to that response's "allpage" value.
	 */
	private int pageNo = 1;
	/**
	 * Each of these flag fields keeps only the flag of the newest request of its kind, so a reply
	 * to an older request of that kind matches none of them.
	 */
	private long task_flag = 0;
	private final int REQUEST_SUCCESS = 1001;
	private final int REQUEST_FAIL = 1002;
	private long love_flag = 0;
	private long report_flag = 0;
	private long remove_flag = 0;
	private final int LOVE_SUCCESS = 3001;
	private final int REPORT_SUCCESS = 3002;
	private final int REMOVE_SUCCESS = 3003;
	/**
	 * Set by onScroll and compared with adapter.getCount() in onScrollStateChanged to decide when
	 * to load more.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private final int START_LOAD = 1;

	public HotView(Activity context) {
		super(context, R.layout.hall_hot_view);
		initUI();
	}

	@Override
	public void init() {
		// Does its work only until some list response has been handled; isLoad turns true in
		// REQUEST_SUCCESS, and the cached replay counts.
		if (!isLoad) {
			String result = SharedPreferenceUtil.getInstance(vActivity)
					.getString("hall_hot_list");
			long delayMillis = 100;
			if (!CommonUtil.isNull(result)) {
				Message msg = new Message();
				msg.what = REQUEST_SUCCESS;
				msg.obj = result;
				mHandle.sendMessage(msg);
				// With a cached list, the replay is posted at once and the refresh waits 800 ms
				// instead of 100 ms, so the cached rows are handled first.
				delayMillis = 800;
			}
			// This shared flag is read before the posted replay sets it, so a cached replay alone
			// does not cancel the first refresh.
			if (!Common.getInstance().HOTVIEW_ISLOAD) {
				mHandle.sendEmptyMessageDelayed(START_LOAD, delayMillis);
			}
		}
		super.init();
	}

	private void initUI() {
		listview = findViewById(R.id.listview);
		// Load-more stays off until a response reports an allpage value above 0.
		listview.setPullLoadEnable(false);
		listview.setOnScrollListener(this);
		items = new ArrayList<Mimi>();
		commonItems = new ArrayList<Mimi>();
		// The adapter receives the very list objects that the handler later clears and fills.
		adapter = new HotMimiAdapter(vActivity, vInflater, items, commonItems,
				this);
		listview.setAdapter(adapter);
		listview.setDivider(null);
		listview.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Resetting to 1 makes the handler treat the reply as a first page: it caches the
				// reply and replaces the list.
				pageNo = 1;
				requestTask(1);
			}

			@Override
			public void onLoadMore() {
				requestTask(pageNo);
			}
		});
	}

	private void requestTask(int page) {
		// A page below 1 sends nothing and shows the no-more-data toast. This happens when the
		// last allpage was 0 or missing, because optInt returns 0 then.
		if (page < 1) {
			CommonUtil.showSuperToast(vActivity,
					vActivity.getString(R.string.no_more_data),
					Toast.LENGTH_SHORT);
		} else {
			task_flag = HttpRequest.contentlist(vActivity,
					Common.getInstance().getUid(vActivity),
					3, Common.getInstance()
							.getSid(vActivity), page);
		}

	}

	/**
	 * Built with the no-argument constructor, so handleMessage runs on the looper of the thread
	 * that creates HotView; HTTP callbacks post here instead of touching the list directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REQUEST_SUCCESS:
				listview.stopRefresh();
				listview.stopLoadMore();
				// Both flags are set even when the status is not 200 or the JSON fails to parse.
				isLoad = true;
				Common.getInstance().HOTVIEW_ISLOAD = true;
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") == 200) {
						ArrayList<Mimi> pageItems = DataModel.paramMimis(json);
						int total = json.optInt("allpage");
						// For example, allpage 3 turns load-more on, while allpage 0 turns it off.
						if (total > 0) {
							listview.setPullLoadEnable(true);
						} else {
							listview.setPullLoadEnable(false);
						}
						// Only a first page is written to SharedPreferences and replaces the list;
						// later pages are appended.
						if (pageNo == 1) {
							SharedPreferenceUtil.getInstance(vActivity)
									.putString("hall_hot_list",
											String.valueOf(msg.obj));
							items.clear();
						}
						items.addAll(pageItems);

						// For example, a first page of 5 posts with recommendations [r1, r2]
						// becomes [a, r1, b, c, d, e]. If a reply has no recommendations, the
						// earlier commonItems stay in place and its first entry is inserted again.
						if (pageNo == 1 && items.size() > 2) {
							ArrayList<Mimi> recommended = DataModel
									.paramRecommand(json);
							if (recommended != null && recommended.size() > 0) {
								commonItems.clear();
								commonItems.addAll(recommended);
							}
							if (commonItems != null && commonItems.size() > 0) {
								items.add(1, commonItems.get(0));
							}
						}
						pageNo = total;
						adapter.notifyDataSetChanged(true);
					} else {
						CommonUtil.showErrorMsg(vActivity, json);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// A failed refresh or load-more stops its spinner.
			case REQUEST_FAIL:
				listview.stopRefresh();
				listview.stopLoadMore();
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
			// A praise reply only shows an error when the status is not 200.
			case LOVE_SUCCESS:
				try {
					JSONObject json = new JSONObject(String.valueOf(msg.obj));
					if (json.optInt("status") != 200) {
						CommonUtil.showErrorMsg(vActivity, json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// The row was already removed in onMimiOperate, and a failed reply does not put it
			// back.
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
			case START_LOAD:
				listview.updateHeaderHeight(CommonUtil.dip2px(vActivity, 60));
				listview.startRefresh();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onHttpFail(int errorCode, long flag) {
		// Only a failed list request stops the spinners; failed praise, report or remove requests
		// go straight to super.
		if (flag == task_flag) {
			mHandle.sendEmptyMessage(REQUEST_FAIL);
		}
		super.onHttpFail(errorCode, flag);
	}

	@Override
	public void onHttpSuccess(String result, long flag) {
		// The flags are tested in this order, so a flag equal to several fields is routed to the
		// first one it matches.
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
	public void onMimiOperate(Mimi mimi, int operate, View view, int position) {
		// Code 1 is praise, 4 is report and 5 is remove; any other code does nothing.
		switch (operate) {
		case 1:
			love_flag = HttpRequest.praise(vActivity,
					Common.getInstance().getUid(vActivity),
					1, mimi.getId());
			break;
		case 4:
			report_flag = HttpRequest.report(vActivity,
					Common.getInstance().getUid(vActivity),
					1, mimi.getId());
			break;
		case 5:
			remove_flag = HttpRequest.remove(vActivity,
					Common.getInstance().getUid(vActivity),
					1, mimi.getId());
			// The row leaves the list at once, before the server replies. position indexes items,
			// which on a first page includes the recommended entry at index 1.
			items.remove(position);
			adapter.notifyDataSetChanged(true);
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, firstVisibleItem 5 with 7 visible rows gives 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
		// Continuing the example, an adapter count of 10 gives lastIndex 10, so stopping the
		// scroll there starts load-more.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			listview.startLoadMore();
		}
	}
}
