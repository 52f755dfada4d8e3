/*
 * Shows the posts under one topic: a header with the topic's icon, text, post count and time, and
 * an XListView below that pages through the topic's posts. The topic fields arrive as Intent
 * extras. Each network request returns a long flag, which is stored per request kind.
 * onHttpSuccess and onHttpFail match the flag that comes back against those fields and post a
 * Message to mHandle, which parses the JSON and updates the list on the main thread. Praise,
 * report and remove actions reach the activity from the adapter through onMimiOperate and return
 * through the same flag-and-handler path.
 */
package com.dormelia.android.ui.hall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.Mimi;
import com.dormelia.android.been.Topic;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.ui.common.SharePlatformActionListener;
import com.dormelia.android.ui.common.XListView;
import com.dormelia.android.ui.hall.MimiAdapter.OnMimiOperateListener;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题下的内容列表
 * 
 */
public class TopicSecretListActivity extends BaseActivity implements OnClickListener, OnMimiOperateListener,
        OnScrollListener {
    /**
     * Extra keys written by startToTopicScretList and read back in onCreate; if the two drift
     * apart the header shows the defaults, 0 or null.
     */
    public static String TOPIC_ID = "topic_id";
    public static String TOPIC_CONTENT = "topic_content";
    public static String TOPIC_ICON = "topic_icon";
    public static String TOPIC_NUMBER = "topic_number";
    public static String TOPIC_TIME = "topic_time";
    private boolean isLoad = false;
    private XListView listview;
    private MimiAdapter adapter;
    private ArrayList<Mimi> items;
    /**
     * Page to ask for on load-more; a refresh resets it to 1, and each list result overwrites it
     * with the server's "allpage" value.
     */
    private int pageNo = 1;
    /**
     * Flag of the newest list request; a response to an older list request no longer equals it and
     * does not reach the list branch.
     */
    private long task_flag = 0;
    private final int REQUEST_SUCCESS = 1001;
    private final int REQUEST_FAIL = 1002;
    /**
     * Each of these three flags is overwritten by the next request of its kind, so only the newest
     * praise, report or remove response is handled.
     */
    private long love_flag = 0;
    private long report_flag = 0;
    private long remove_flag = 0;
    /**
     * Message codes for mHandle; they must differ from each other and from START_LOAD and the list
     * codes.
     */
    private final int LOVE_SUCCESS = 3001;
    private final int REPORT_SUCCESS = 3002;
    private final int REMOVE_SUCCESS = 3003;
    private final int START_LOAD = 1;
    /**
     * Written by onScroll and compared in onScrollStateChanged to detect the end of the list.
     */
    private int visibleLastIndex = 0;
    private int visibleItemCount;
    private TextView tv_empty, tv_title;
    private int topic_id, topic_number;
    private String topic_content, topic_icon;
    private long topic_time;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private TextView tv_topic_comtent, tv_topic_num, tv_topic_time;
    private ImageView iv_topic_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hall_topic_secret);
        imageLoader = ImageLoader.getInstance();
        // The stub drawable shows while the icon loads and the other on failure; images are cached
        // in memory and on disk and fade in over 300 ms.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.background_big_12)
                .showImageOnFail(R.drawable.background_big_02).cacheInMemory(true).cacheOnDisc(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        // topic_id defaults to 0 when the extra is absent, and it is sent with every detail
        // request.
        topic_id = getIntent().getIntExtra(TOPIC_ID, 0);
        topic_content = getIntent().getStringExtra(TOPIC_CONTENT);
        topic_icon = getIntent().getStringExtra(TOPIC_ICON);
        topic_number = getIntent().getIntExtra(TOPIC_NUMBER, 0);
        // The extras are read before findViewById because that method writes them into the header
        // views.
        topic_time = getIntent().getLongExtra(TOPIC_TIME, 0);
        findViewById();
        init();
        setListener();
    }

    @Override
    protected void findViewById() {
        tv_title = findViewById(R.id.tv_title);
        tv_title.setText(R.string.topic);
        tv_empty = findViewById(R.id.tv_empty);
        findViewById(R.id.title_add).setOnClickListener(this);
        listview = findViewById(R.id.listview);
        // Load-more stays off until a result reports a page value above zero.
        listview.setPullLoadEnable(false);
        listview.setOnScrollListener(this);
        // The adapter is given this same list, so changes to items followed by
        // notifyDataSetChanged show in the view.
        items = new ArrayList<Mimi>();
        adapter = new MimiAdapter(mActivity, mInflater, items, this, 2);
        listview.setAdapter(adapter);
        listview.setDivider(null);
        listview.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Restarting at page 1 makes the handler clear items before adding the new result.
                pageNo = 1;
                requestTask(pageNo);
            }

            @Override
            public void onLoadMore() {
                // Load-more asks for whatever pageNo the last result left; below 1, requestTask
                // only shows the no-more-data toast.
                requestTask(pageNo);
            }
        });

        // The header views are held in locals here, so this method does not set the fields of the
        // same names.
        ImageView iv_topic_icon = findViewById(R.id.iv_topic_icon);
        imageLoader.displayImage(topic_icon, iv_topic_icon, options);
        TextView tv_topic_comtent = findViewById(R.id.tv_topic_comtent);
        // Content "music" is shown as "#music#".
        tv_topic_comtent.setText("#" + topic_content + "#");
        TextView tv_topic_num = findViewById(R.id.tv_topic_num);
        TextView tv_topic_time = findViewById(R.id.tv_topic_time);
        tv_topic_time.setText(CommonUtil.formatTime(mActivity, topic_time, true));
        tv_topic_num.setText(String.format(mActivity.getString(R.string.school_secret), String.valueOf(topic_number)));
    }

    @Override
    protected void setListener() {
        findViewById(R.id.title_back).setOnClickListener(this);
    }

    @Override
    protected void init() {
        // Posting the message instead of calling directly queues the load behind the current work,
        // so it starts once onCreate has returned.
        mHandle.sendEmptyMessageDelayed(START_LOAD, 0);
    }

    private void requestTask(int page) {
        // This catches a pageNo of 0 or below left by a result; for example, a missing allpage
        // gives 0 from optInt.
        if (page < 1) {
            CommonUtil.showSuperToast(mActivity, mActivity.getString(R.string.no_more_data), Toast.LENGTH_SHORT);
        } else {
            // Storing the returned flag makes this the one request whose responses the list
            // accepts.
            task_flag = HttpRequest.topicdetails(mActivity, Common.getInstance().getUid(mActivity), topic_id, page);
        }
    }

    @Override
    public void onHttpFail(int code, long flag) {
        // Only list failures stop the spinners; a failed praise, report or remove is passed to the
        // base class alone.
        if (flag == task_flag) {
            mHandle.sendEmptyMessage(REQUEST_FAIL);
        }
        super.onHttpFail(code, flag);
    }

    @Override
    public void onHttpSuccess(String result, long flag) {
        // The flags are tested in this order, so if two were equal the earlier branch would win;
        // results go through mHandle so parsing and view changes run on its thread.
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
     * Built without a Looper argument, so it runs on the thread that creates the activity, the
     * main thread; every view change here goes through it.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_LOAD:
                    // The header is opened to 60 dp, converted to pixels, before the refresh is
                    // started.
                    listview.updateHeaderHeight(CommonUtil.dip2px(mActivity, 60));
                    listview.startRefresh();
                    break;
                case REQUEST_SUCCESS:
                    // Both spinners stop because a result may answer either a refresh or a
                    // load-more.
                    listview.stopRefresh();
                    listview.stopLoadMore();
                    // The list result also sets the shared FRIENDVIEW_ISLOAD flag.
                    isLoad = true;
                    Common.getInstance().FRIENDVIEW_ISLOAD = true;
                    try {
                        JSONObject json = new JSONObject(String.valueOf(msg.obj));
                        // Only status 200 changes the list; any other status shows the server's
                        // error and leaves items as they were.
                        if (json.optInt("status") == 200) {
                            ArrayList<Mimi> pageItems = DataModel.paramMimis(json);
                            int total = json.optInt("allpage");
                            // pageNo is 1 only for the first result after a refresh, so old rows
                            // are dropped then and later pages append.
                            if (pageNo == 1) {
                                items.clear();
                            }

                            if (total > 0) {
                                listview.setPullLoadEnable(true);
                            } else {
                                listview.setPullLoadEnable(false);
                            }
                            // The next load-more asks for the page the server sent in allpage;
                            // allpage 3 makes the next request page 3, and allpage 0 disables
                            // load-more and sends the next attempt to the toast branch.
                            pageNo = total;
                            items.addAll(pageItems);
                            adapter.notifyDataSetChanged(true);
                            // The empty hint shows only when no rows remain after the merge.
                            if (items.size() < 1) {
                                tv_empty.setVisibility(View.VISIBLE);
                            } else {
                                tv_empty.setVisibility(View.GONE);
                            }
                        } else {
                            CommonUtil.showErrorMsg(mActivity, json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_FAIL:
                    // A failed refresh or load-more stops its spinner.
                    listview.stopRefresh();
                    listview.stopLoadMore();
                    break;
                case LOVE_SUCCESS:
                    try {
                        JSONObject loveJson = new JSONObject(String.valueOf(msg.obj));
                        // A successful praise changes nothing here; only a non-200 status is
                        // reported.
                        if (loveJson.optInt("status") != 200) {
                            CommonUtil.showErrorMsg(mActivity, loveJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case REPORT_SUCCESS:
                    try {
                        JSONObject reportJson = new JSONObject(String.valueOf(msg.obj));
                        // A successful report is confirmed with a long toast.
                        if (reportJson.optInt("status") == 200) {
                            CommonUtil.showSuperToast(mActivity,
                                    mActivity.getString(R.string.review_operate_title_report_success), Toast.LENGTH_LONG);
                        } else {
                            CommonUtil.showErrorMsg(mActivity, reportJson);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REMOVE_SUCCESS:
                    try {
                        JSONObject removeJson = new JSONObject(String.valueOf(msg.obj));
                        // The row was already taken out in onMimiOperate, so a failed remove shows
                        // the error but the row stays gone.
                        if (removeJson.optInt("status") != 200) {
                            CommonUtil.showErrorMsg(mActivity, removeJson);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.btn_share:
                // Shares the site link, with the share_logo bitmap decoded from resources on each
                // click.
                DialogUtil.ShareCustomDialog(mActivity, mActivity.getString(R.string.share_unlock_content), "",
                        BitmapFactory.decodeResource(v.getResources(), R.drawable.share_logo),
                        mActivity.getString(R.string.site_url), new SharePlatformActionListener(mActivity));
                break;
            case R.id.title_add:
                // Opens SendSecret with this topic's id and content under literal keys, not the
                // TOPIC_ constants.
                Intent intent = new Intent(this, SendSecret.class);
                intent.putExtra("topic_id", topic_id);
                intent.putExtra("topic_content", topic_content);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onMimiOperate(Mimi mimi, int operate, View view, int position) {
        // Codes 1, 4 and 5 call praise, report and remove with 1 and the post's id; other codes do
        // nothing.
        switch (operate) {
            case 1:
                love_flag = HttpRequest.praise(mActivity, Common.getInstance().getUid(mActivity), 1, mimi.getId());
                break;
            case 4:
                report_flag = HttpRequest.report(mActivity, Common.getInstance().getUid(mActivity), 1, mimi.getId());
                break;
            case 5:
                remove_flag = HttpRequest.remove(mActivity, Common.getInstance().getUid(mActivity), 1, mimi.getId());
                // The row is dropped at once, before the server answers; position must be a valid
                // index into items.
                items.remove(position);
                adapter.notifyDataSetChanged(true);
                break;

            default:
                break;
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;
        // For example, firstVisibleItem 5 with 8 rows visible gives 11.
        visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 判断滚动到底部
        int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
        // With an adapter count of 11, lastIndex is 11, which matches the example above, so
        // load-more starts once scrolling stops there.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
            // 如果是自动加载,可以在这里放置异步加载数据的代码
            listview.startLoadMore();
        }
    }

    public static void startToTopicScretList(Activity mActivity, Topic topic) {
        Intent intent = new Intent(mActivity, TopicSecretListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each topic field goes into a Bundle under the key that onCreate reads back.
        Bundle bundle = new Bundle();
        bundle.putInt(TOPIC_ID, topic.getId());
        bundle.putString(TOPIC_ICON, topic.getIcon());
        bundle.putString(TOPIC_CONTENT, topic.getContent());
        bundle.putInt(TOPIC_NUMBER, topic.getNumber());
        bundle.putLong(TOPIC_TIME, topic.getTime());
        intent.putExtras(bundle);
        mActivity.startActivity(intent);
    }
}
