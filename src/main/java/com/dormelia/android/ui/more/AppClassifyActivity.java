/*
 * Shows one category of recommended apps, picked by an integer intent extra, in a pull-to-refresh
 * list. onCreate reads the category and wires the list and its adapter. init then sets the title
 * and starts a refresh, and that refresh's listener sends the list request. The HTTP callbacks
 * forward only the reply whose flag matches the latest request to a Handler. The Handler stops the
 * refresh and, on status 200, replaces the shared items list that the adapter reads. Each row's
 * button opens a web page, starts an APK download with a notification, or launches the installed
 * app.
 */
package com.dormelia.android.ui.more;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dormelia.android.BaseActivity;
import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.App;
import com.dormelia.android.downloader.ApkLoadTask;
import com.dormelia.android.downloader.DownloadNotification;
import com.dormelia.android.http.HttpRequest;
import com.dormelia.android.ui.DataModel;
import com.dormelia.android.ui.common.WebViewActivity;
import com.dormelia.android.ui.common.XListView;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 分类类型列表
 *
 * @ClassName: AppClassifyActivity
 */
public class AppClassifyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the category number; AppMainActivity sends 1 to 5, and init uses the
     * value to choose the title.
     */
    public static String APPLIST_TYPE = "applist_type";

    private ArrayList<App> items;
    private TextView tv_title;
    private XListView listview;
    private AppAdapter adapter;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private int type;
    /**
     * Id returned by the latest applist request; the HTTP callbacks compare against it, so replies
     * with any other flag go only to the superclass.
     */
    private long request_flag;

    /**
     * Message codes passed from the HTTP callbacks to mHandler.
     */
    private final int REQUEST_FAIL = 1001;
    private final int REQUEST_SUCCESS = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_app_classify);
        // Defaults to 0 when the extra is missing; 0 matches no title case in init, but it is
        // still sent as the category in loadApp.
        type = getIntent().getIntExtra(APPLIST_TYPE, 0);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).build();
        findViewById();
        setListener();
        init();
    }

    @Override
    protected void findViewById() {
        tv_title = findViewById(R.id.tv_title);
        listview = findViewById(R.id.listview);
        // Pull-up loading is off and onLoadMore is empty, so only page 1 is ever fetched.
        listview.setPullLoadEnable(false);
        // items must exist before setListener builds the adapter, because getCount reads it;
        // onCreate calls findViewById first for this reason.
        items = new ArrayList<App>();
    }

    @Override
    protected void setListener() {
        findViewById(R.id.title_back).setOnClickListener(this);
        adapter = new AppAdapter();
        listview.setAdapter(adapter);
        listview.setDivider(null);
        listview.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // The only caller of loadApp, so every list request starts from a pull-down or
                // programmatic refresh.
                loadApp();
            }

            @Override
            public void onLoadMore() {
            }
        });
    }

    @Override
    protected void init() {
        // Maps the category number to its title, matching AppMainActivity: 1 life, 2 scholar, 3
        // friends, 4 game, 5 amusement. Any other value leaves the layout's title unchanged.
        switch (type) {
            case 1:
                tv_title.setText(R.string.app_life);
                break;
            case 2:
                tv_title.setText(R.string.app_scholar);
                break;
            case 3:
                tv_title.setText(R.string.app_friends);
                break;
            case 4:
                tv_title.setText(R.string.app_game);
                break;
            case 5:
                tv_title.setText(R.string.app_amusement);
                break;
        }
        listview.updateHeaderHeight(120);
        // No other code calls loadApp directly, so this refresh is what must lead to the first
        // request.
        listview.startRefresh();
    }

    private void loadApp() {
        // Always asks for page 1 and overwrites request_flag. After a second refresh, a late reply
        // to the first request no longer matches and is dropped.
        request_flag = HttpRequest.applist(mActivity,
                Common.getInstance().getUid(mActivity), type, 1);
    }

    /**
     * Reports a click for the app id. No flag is kept, so its reply is not handled by this
     * screen's Handler.
     */
    private void countApp(String app_id) {
        HttpRequest.appclick(mActivity, Common.getInstance().getUid(mActivity),
                app_id);
    }

    @Override
    public void onHttpFail(int code, long flag) {
        // Matching failures only stop the refresh; super is called for every flag.
        if (flag == request_flag) {
            mHandler.sendEmptyMessage(REQUEST_FAIL);
        }
        super.onHttpFail(code, flag);
    }

    @Override
    public void onHttpSuccess(String result, long flag) {
        if (flag == request_flag) {
            Message msg = new Message();
            msg.obj = result;
            msg.what = REQUEST_SUCCESS;
            mHandler.sendMessage(msg);
        }
        super.onHttpSuccess(result, flag);
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and can touch
     * the list and adapter.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_FAIL:
                    listview.stopRefresh();
                    break;
                case REQUEST_SUCCESS:
                    // The refresh stops before parsing, so the header closes even if the JSON is
                    // bad.
                    listview.stopRefresh();
                    try {
                        JSONObject json = new JSONObject(String.valueOf(msg.obj));
                        if (json.optInt("status") == 200) {
                            ArrayList<App> apps = DataModel.paramApp(mActivity, json);
                            // Replaces rather than appends: a refresh returning 3 apps after 5
                            // were shown leaves 3 rows.
                            items.clear();
                            items.addAll(apps);
                            adapter.notifyDataSetChanged();
                        } else {
                            CommonUtil.showErrorMsg(mActivity, json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
        }
    }

    class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public App getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are recycled: a new view gets its children looked up once and stored in
            // its tag, and a reused view gets them back from the tag.
            ItemHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.more_app_item, null);
                holder = new ItemHolder();
                holder.ic_app = convertView
                        .findViewById(R.id.ic_app);
                holder.tv_title = convertView
                        .findViewById(R.id.tv_title);
                holder.tv_des = convertView.findViewById(R.id.tv_des);
                holder.btn_download = convertView
                        .findViewById(R.id.btn_download);
                holder.tv_count = convertView
                        .findViewById(R.id.tv_count);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            final App item = getItem(position);
            if (item != null) {
                holder.tv_title.setText(item.getName());
                holder.tv_des.setText(item.getDescribe());
                holder.tv_count.setText(String.format(mActivity.getString(R.string.app_uses_num), item.getClick_num()));
                // Clears the recycled row's old icon so it does not show while the new one loads.
                holder.ic_app.setImageDrawable(null);
                if(item.isInstall()){
                    holder.btn_download.setText(R.string.download_open);
                }else{
                    holder.btn_download.setText(R.string.download_install);
                }
                imageLoader.displayImage(item.getIcon(), holder.ic_app);
                // A new listener is attached on every bind, capturing the item for this position
                // so a recycled view acts on its current app.
                holder.btn_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!item.isInstall()) {
                            // Uninstalled apps of type 1 open their url in WebViewActivity; any
                            // other type is downloaded as an APK.
                            if (item.getType() == 1) {
                                Intent intent = new Intent(mActivity, WebViewActivity.class);
                                intent.putExtra("webview_title", item.getName());
                                intent.putExtra("webview_url", item.getUrl());
                                startActivity(intent);
                            } else {
                                // A click is counted only for APK downloads, not for web entries
                                // or for opening installed apps.
                                countApp(String.valueOf(item.getId()));
                                // The download uses the launcher icon as its bitmap; the cast
                                // requires that drawable to be a BitmapDrawable.
                                Bitmap icon = ((BitmapDrawable) mActivity.getResources()
                                        .getDrawable(R.drawable.ic_launcher)).getBitmap();
                                ApkLoadTask task = new ApkLoadTask(mActivity, item.getUrl(),
                                        String.format(getString(R.string.download_installing), item.getName()),
                                        icon);
                                task.submit();
                                // The notification is bound to the task after submit and shows
                                // that download's progress.
                                DownloadNotification notification = new DownloadNotification(mActivity, null);
                                notification.bind(task);
                            }
                        } else {
                            // Installed apps are launched by getApp_name, not by id or url.
                            CommonUtil.launchClient(mActivity, item.getApp_name());
                        }
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * View references cached in a row's tag by getView.
     */
    private class ItemHolder {
        public TextView tv_title;
        public TextView tv_des;
        public Button btn_download;
        public ImageView ic_app;
        public TextView tv_count;
    }

}
