package com.dormelia.android.ui.login;

import android.app.Activity;
import android.widget.ImageView;

import com.dormelia.android.BaseView;
import com.dormelia.android.R;

public class GuidItemView extends BaseView {

	public GuidItemView(Activity context, int position) {
		super(context, R.layout.start_guid_item);
		ImageView iv = (ImageView) this.findViewById(R.id.iv_item);
		// guide images are consecutive drawable resources
		iv.setImageResource(2130838271 + position);
	}

}
