/*
 * Binds each Express row of the activity's shared list to a row view. The current user's uid
 * decides whether the row was addressed to them, which picks the name and content texts. The row's
 * status picks which of four status views show. A matched row opens a chat. A pending row
 * addressed to the user shows two buttons, and each passes its type and the row id back through
 * ExpressListener.
 */
package com.dormelia.android.ui.discover;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormelia.android.Common;
import com.dormelia.android.R;
import com.dormelia.android.been.Express;
import com.dormelia.android.ui.chat.ChatMainActivity;
import com.dormelia.android.util.CommonUtil;

import java.util.ArrayList;

public class DiscoverExpressMainAdapter extends BaseAdapter {
    private Activity mActivity;
    private ArrayList<Express> expresss;
    private LayoutInflater mInflater;
    /**
     * Read once at construction; every row is compared with it.
     */
    private String uid;
    private ExpressListener listener;

    public DiscoverExpressMainAdapter(Activity mActivity, ArrayList<Express> expresss,
            LayoutInflater mInflater, ExpressListener listener) {
        this.mActivity = mActivity;
        this.expresss = expresss;
        this.mInflater = mInflater;
        uid = Common.getInstance().getUid(mActivity);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return expresss == null ? 0 : expresss.size();
    }

    @Override
    public Express getItem(int index) {
        return expresss == null ? null : expresss.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0. Row identity travels through the Express id instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = null;
        // Row views are recycled, which is why every status view is reset further down before this
        // row's state is applied.
        if (convertView == null) {
            layout = (LinearLayout) mInflater.inflate(R.layout.discover_express_main_item, null);
        } else {
            layout = (LinearLayout) convertView;
        }
        final Express item = getItem(position);
        if (item != null) {
            TextView tv_name = layout.findViewById(R.id.tv_name);
            TextView tv_content = layout.findViewById(R.id.tv_content);

            // The row's uid holds "for_uid", so a match means the expression is addressed to the
            // current user, and the content uses the second format string instead of the first.
            if (uid.equals(item.getUid())) {
                tv_name.setText(R.string.discover_express_forme);
                tv_content.setText(String.format(
                        mActivity.getString(R.string.discover_express_content2), item.getContent()));
            } else {
                tv_name.setText(R.string.discover_express_mefor);
                tv_content.setText(String.format(
                        mActivity.getString(R.string.discover_express_content1), item.getContent()));
            }

            TextView tv_time = layout.findViewById(R.id.tv_time);
            tv_time.setText(CommonUtil.formatTime(mActivity, item.getTime(), true));

            TextView tv_status1 = layout.findViewById(R.id.tv_status1);
            TextView tv_status2 = layout.findViewById(R.id.tv_status2);
            TextView tv_status3 = layout.findViewById(R.id.tv_status3);
            TextView tv_status4 = layout.findViewById(R.id.tv_status4);
            // All four status views are hidden and disabled first, so a recycled row cannot keep
            // the previous row's buttons or text.
            tv_status1.setVisibility(View.GONE);
            tv_status2.setVisibility(View.GONE);
            tv_status3.setVisibility(View.GONE);
            tv_status4.setVisibility(View.GONE);

            tv_status1.setEnabled(false);
            tv_status2.setEnabled(false);
            tv_status3.setEnabled(false);
            tv_status4.setEnabled(false);

            // 1匹配成功，2匹配失败，其余未匹配
            if (item.getStatus() == 1) {
                tv_status1.setEnabled(true);
                tv_status1.setVisibility(View.VISIBLE);
                tv_status1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The chat opens with the other person: the sender on a row addressed to
                        // the user, else the row's "for_uid".
                        ChatMainActivity.skipChatMain(mActivity,
                                uid.equals(item.getUid()) ? item.getFromUid() : item.getUid(), 1);
                    }
                });
            } else if (item.getStatus() == 2) {
                tv_status4.setVisibility(View.VISIBLE);
                // A failed match shows only tv_status4, with the failure text.
                tv_status4.setText(R.string.discover_express_status4_1);

            } else {
                // Only the addressee of a pending row gets the two answer buttons.
                if (uid.equals(item.getUid())) {
                    tv_status2.setEnabled(true);
                    tv_status3.setEnabled(true);
                    tv_status2.setVisibility(View.VISIBLE);
                    tv_status3.setVisibility(View.VISIBLE);
                    // tv_status2 sends type 1 and tv_status3 sends type 2. The activity forwards
                    // both, with the row id, to its affirm request.
                    tv_status2.setOnClickListener(new OperatOnClickLiestener(1, item.getId()));
                    tv_status3.setOnClickListener(new OperatOnClickLiestener(2, item.getId()));
                } else {
                    // The sender of a still-unmatched expression sees only tv_status4, set back
                    // to the waiting text that a recycled failed row may have replaced.
                    tv_status4.setVisibility(View.VISIBLE);
                    tv_status4.setText(R.string.discover_express_status4);
                }
            }
        }
        return layout;
    }

    /**
     * Implemented by DiscoverExpressMain, which receives the answer clicks.
     */
    interface ExpressListener {
        void onListener(int type, int id);
    }

    /**
     * Holds the type and id for one binding of a row. Each rebind installs a new instance, so a
     * click reports the row currently shown.
     */
    class OperatOnClickLiestener implements View.OnClickListener {
        private int type;
        private int id;

        public OperatOnClickLiestener(int type, int id) {
            this.type = type;
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            listener.onListener(type, id);
        }
    }
}
