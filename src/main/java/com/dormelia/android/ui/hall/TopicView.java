/*
 * Shows the hall's list of topics in a paged XListView inside a view rather than an activity. On
 * the first init it replays the last cached page-1 response from SharedPreferences through the
 * same handler path as a live result, then starts a server refresh after a delay. The request flag
 * is kept in task_flag, and onHttpSuccess and onHttpFail forward matching responses to mHandle as
 * Messages. mHandle parses the JSON, fills items and the adapter, and writes each fresh page-1
 * response back to the cache. Stopping a scroll at the end of the list starts a load-more.
 */
package com.dormelia.android.ui.hall;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseView;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.Topic;
import com.dormelia.android.database.SharedPreferenceUtil;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.common.XListView;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 话题列表
 * 
 */
public class TopicView extends BaseView implements OnClickListener, OnScrollListener {
    /**
     * Set by the first handled result, cached or live, so later init calls do not load again.
     */
    private boolean isLoad = false;
    private XListView listview;
    private TopicAdapter adapter;
    private ArrayList<Topic> items;
    /**
     * Page to ask for next: 1 after a refresh, otherwise the server's "pageno" from the last
     * result.
     */
    private int pageNo = 1;
    private long task_flag = 0;
    private final int REQUEST_SUCCESS = 1001;
    private final int REQUEST_FAIL = 1002;
    private long love_flag = 0;
    private long report_flag = 0;
    private long remove_flag = 0;
    private final int LOVE_SUCCESS = 3001;
    private final int REPORT_SUCCESS = 3002;
    private final int REMOVE_SUCCESS = 3003;
    private final int START_LOAD = 1;
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    private TextView tv_empty;

    public TopicView(Activity context) {
        super(context, R.layout.hall_topic_view);
        // initUI runs in the constructor, so listview and adapter exist before init can post
        // START_LOAD.
        initUI();
    }

    @Override
    public void init() {
        if (!isLoad) {
            // This key holds the raw JSON of the last page-1 response.
            String result = SharedPreferenceUtil.getInstance(vActivity).getString("hall_topid_list");
            // With a cached copy, the cached list is posted first and the live refresh follows 800
            // ms later instead of 100.
            long delayMillis = 100;
            if (!CommonUtil.isNull(result)) {
                Message msg = new Message();
                msg.what = REQUEST_SUCCESS;
                msg.obj = result;
                // The cached copy passes through REQUEST_SUCCESS like a live result; pageNo is 1
                // here, so it clears items and is written back to the cache unchanged.
                mHandle.sendMessage(msg);
                delayMillis = 800;
            }
            mHandle.sendEmptyMessageDelayed(START_LOAD, delayMillis);
        }

        super.init();
    }

    private void initUI() {
        tv_empty = findViewById(R.id.tv_empty);
        listview = findViewById(R.id.listview);
        listview.setPullLoadEnable(false);
        listview.setOnScrollListener(this);
        items = new ArrayList<Topic>();
        adapter = new TopicAdapter(vActivity, vInflater, items);
        listview.setAdapter(adapter);
        listview.setDivider(null);
        listview.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                pageNo = 1;
                requestTask(pageNo);
            }

            @Override
            public void onLoadMore() {
                requestTask(pageNo);
            }
        });
    }

    private void requestTask(int page) {
        // A pageNo below 1, such as 0 from a missing pageno field, shows the no-more-data toast
        // and sends no request.
        if (page < 1) {
            CommonUtil.showSuperToast(vActivity, vActivity.getString(R.string.no_more_data), Toast.LENGTH_SHORT);
        } else {
            task_flag = HttpRequest.topiclist(vActivity, Common.getInstance().getUid(vActivity), page);
        }
    }

    @Override
    public void onHttpFail(int code, long flag) {
        if (flag == task_flag) {
            mHandle.sendEmptyMessage(REQUEST_FAIL);
        }
        super.onHttpFail(code, flag);
    }

    @Override
    public void onHttpSuccess(String result, long flag) {
        // Only a response whose flag equals task_flag reaches the list branch of the handler.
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

    /**
     * Handles messages on the thread that constructs this view, so all list and view updates run
     * there.
     */
    private Handler mHandle = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_LOAD:
                    listview.updateHeaderHeight(CommonUtil.dip2px(vActivity, 60));
                    listview.startRefresh();
                    break;
                case REQUEST_SUCCESS:
                    listview.stopRefresh();
                    listview.stopLoadMore();
                    isLoad = true;
                    Common.getInstance().FRIENDVIEW_ISLOAD = true;
                    try {
                        JSONObject json = new JSONObject(String.valueOf(msg.obj));
                        if (json.optInt("status") == 200) {
                            ArrayList<Topic> pageItems = DataModel.paramTopics(json);
                            // Here the next page comes from "pageno": pageno 2 makes the next
                            // load-more request page 2, and 0 disables load-more.
                            int total = json.optInt("pageno");
                            if (pageNo == 1) {
                                // Only page-1 results are stored, so the cache holds a first page
                                // and never a later one.
                                SharedPreferenceUtil.getInstance(vActivity).putString("hall_topid_list",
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
                            // The empty hint shows only when no topics remain.
                            if (items.size() < 1) {
                                tv_empty.setVisibility(View.VISIBLE);
                            } else {
                                tv_empty.setVisibility(View.GONE);
                            }
                        } else {
                            CommonUtil.showErrorMsg(vActivity, json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_FAIL:
                    listview.stopRefresh();
                    listview.stopLoadMore();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        // For example, firstVisibleItem 0 with 10 rows visible gives 8.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 判断滚动到底部
        int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
        // With an adapter count of 8, lastIndex is 8, which matches the example above, so
        // load-more starts once scrolling stops there.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
            // 如果是自动加载,可以在这里放置异步加载数据的代码
            listview.startLoadMore();
        }
    }
}
