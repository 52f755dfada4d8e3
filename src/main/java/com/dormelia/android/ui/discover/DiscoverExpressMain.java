/*
 * Shows the current user's list of expressions from the server and lets the user answer the
 * pending ones addressed to them. onCreate wires the views and then calls loadData, whose request
 * flag is kept in load_flag; onHttpSuccess and onHttpFail match each reply's flag against
 * load_flag or operate_flag and post a message to mHandler, which updates the views. The rows live
 * in expressMatch, one list shared with DiscoverExpressMainAdapter and refilled in place by
 * paramData. When the adapter reports an answer through onListener, an affirm request is sent, and
 * a successful reply triggers a fresh loadData.
 */
package com.dormelia.android.ui.discover;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.Express;
import com.dormelia.android.http.HttpDiscoverRequest;
import com.dormelia.android.ui.common.DialogUtil;
import com.dormelia.android.ui.common.XListView;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverExpressMain extends BaseActivity implements View.OnClickListener,
        DiscoverExpressMainAdapter.ExpressListener {

    private TextView tv_title;
    private XListView listview;
    private LinearLayout ll_express;

    private DiscoverExpressMainAdapter expressAdapter;
    private ArrayList<Express> expressMatch;

    /**
     * Request id of the latest list load; replies whose flag matches neither this nor
     * operate_flag are ignored.
     */
    private long load_flag;
    /**
     * Load message codes are kept apart from the operation codes 2001 and 2002 so the one switch
     * in mHandler can tell the two kinds of reply apart.
     */
    private final int LOAD_SUCCESS = 1001;
    private final int LOAD_FAIL = 1002;

    /**
     * Progress dialog opened by onListener and cancelled by mHandler on either operation outcome.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discover_express_main);

        findViewById();
        setListener();
        init();
        loadData();
    }

    @Override
    protected void findViewById() {
        tv_title = findViewById(R.id.tv_title);
        ll_express = findViewById(R.id.ll_express);
        listview = findViewById(R.id.listview);
        // The list starts visible with the placeholder hidden; mHandler and paramData swap the two
        // after each load. Load-more stays off because onLoadMore is empty and each reply carries
        // the whole list.
        ll_express.setVisibility(View.GONE);
        listview.setVisibility(View.VISIBLE);
        listview.setPullLoadEnable(false);
    }

    private void loadData() {
        // Each call overwrites load_flag, so only the reply to the latest load is handled. The
        // reply to an earlier load still in flight no longer matches and is dropped.
        load_flag = HttpDiscoverRequest.forlovelist(mActivity, Common.getInstance().getUid(mActivity));
    }

    @Override
    protected void setListener() {
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.btn_discover_express).setOnClickListener(this);

        listview.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                loadData();
            }

            @Override
            public void onLoadMore() {
            }
        });
    }

    @Override
    protected void init() {
        tv_title.setText(R.string.discover_express);

        // The adapter reads this very list. paramData clears and refills it in place, so
        // reassigning the field would leave the adapter showing a stale list.
        expressMatch = new ArrayList<Express>();
        expressAdapter = new DiscoverExpressMainAdapter(mActivity, expressMatch, mInflater, this);
        listview.setAdapter(expressAdapter);
    }

    @Override
    public void onHttpFail(int errorCode, long flag) {
        super.onHttpFail(errorCode, flag);
        // Work is only posted here; the views are touched in mHandler.handleMessage, on the thread
        // whose looper the handler was created with.
        if (load_flag == flag) {
            mHandler.sendEmptyMessage(LOAD_FAIL);
        } else if (flag == operate_flag) {
            mHandler.sendEmptyMessage(OPERATOR_ERROR);
        }
    }

    @Override
    public void onHttpSuccess(String result, long flag) {
        super.onHttpSuccess(result, flag);
        if (load_flag == flag) {
            Message msg = new Message();
            msg.what = LOAD_SUCCESS;
            msg.obj = result;
            mHandler.sendMessage(msg);
        } else if (flag == operate_flag) {

            Message msg = new Message();
            msg.what = OPERATOR_SUCCESS;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    private final int OPERATOR_SUCCESS = 2001;
    private final int OPERATOR_ERROR = 2002;
    /**
     * Set by onListener to the flag of the latest affirm request.
     */
    private long operate_flag;

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case OPERATOR_SUCCESS:
                if (dialog != null) {
                    dialog.cancel();
                }
                try {
                    JSONObject result = new JSONObject(String.valueOf(msg.obj));
                    // On status 200 the list is reloaded so the answered row shows its new status.
                    // Any other status goes to showErrorMsg. A parse failure is only printed, and
                    // the dialog is already closed by then.
                    if (result.optInt("status") == 200) {
                        loadData();
                        CommonUtil.showSuperToast(mActivity,
                                getResources().getString(R.string.operate_success),
                                Toast.LENGTH_LONG);
                    } else {
                        CommonUtil.showErrorMsg(mActivity, result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case OPERATOR_ERROR:
                if (dialog != null) {
                    dialog.cancel();
                }
                break;

            case LOAD_SUCCESS:
                // The refresh header is stopped before parsing, so it closes whatever the reply
                // holds.
                listview.stopRefresh();
                listview.stopLoadMore();
                try {
                    JSONObject json = new JSONObject(String.valueOf(msg.obj));
                    if (json.optInt("status") == 200) {
                        paramData(json);
                        // This break exits only on status 200. Any other status, or a parse
                        // exception, falls through to the placeholder lines below; for example
                        // {"status":500} hides the list.
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                ll_express.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                break;
            case LOAD_FAIL:
                listview.stopRefresh();
                // A failed load shows the placeholder but leaves the old rows in expressMatch.
                ll_express.setVisibility(View.VISIBLE);
                listview.setVisibility(View.GONE);
                break;
            }
        }
    };

    private void paramData(JSONObject json) {
        // optJSONArray gives null when "list" is missing or is not an array.
        JSONArray jsons = json.optJSONArray("list");
        // The reply replaces the previous rows, so an empty or missing "list" leaves none; the
        // check below then decides visibility.
        expressMatch.clear();
        if (jsons != null && jsons.length() > 0) {
            for (int i = 0; i < jsons.length(); i++) {
                JSONObject item = jsons.optJSONObject(i);
                // Entries that are not objects are skipped. Missing numbers become 0 and missing
                // strings become "". The reply's "uid" goes to fromUid and "for_uid" goes to uid,
                // the field the adapter compares with the current user.
                if (item != null) {
                    Express express = new Express();
                    express.setId(item.optInt("id"));
                    express.setUid(item.optString("for_uid"));
                    express.setFromUid(item.optString("uid"));
                    express.setStatus(item.optInt("for_status"));
                    express.setContent(item.optString("for_name"));
                    express.setTime(item.optInt("create_time"));
                    expressMatch.add(express);
                }
            }
        }
        if (expressMatch.size() > 0) {
            ll_express.setVisibility(View.GONE);
            listview.setVisibility(View.VISIBLE);
            expressAdapter.notifyDataSetChanged();
        } else {
            ll_express.setVisibility(View.VISIBLE);
            listview.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.title_back:
            finish();
            break;
        case R.id.btn_discover_express:
            intent = new Intent(mActivity, DiscoverExpressSend.class);
            startActivity(intent);
            break;
        }
    }

    @Override
    public void onListener(int type, int id) {
        // The adapter calls this with type 1 or 2 and the row's id. The dialog opens first, and
        // the request flag is stored so the reply is routed to the OPERATOR_ cases.
        dialog = DialogUtil.showProgressDialog(mActivity, "", getString(R.string.loading), null);
        operate_flag = HttpDiscoverRequest.loveaffirm(mActivity, String.valueOf(id),
                Common.getInstance().getUid(mActivity), type);
    }
}
