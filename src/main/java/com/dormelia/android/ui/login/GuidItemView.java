/*
 * Builds one intro page by inflating the item layout and showing the picture for its position;
 * only positions 0 to 3 are valid, matching the four-page pager.
 */
package com.dormelia.android.ui.login;

import android.app.Activity;
import android.widget.ImageView;

import com.dormelia.android.BaseView;
import com.dormelia.android.R;

public class GuidItemView extends BaseView {

	public GuidItemView(Activity context, int position) {
		super(context, R.layout.start_guid_item);
		ImageView iv = this.findViewById(R.id.iv_item);
		int[] guides = { R.drawable.start_guid_item1, R.drawable.start_guid_item2,
				R.drawable.start_guid_item3, R.drawable.start_guid_item4 };
		iv.setImageResource(guides[position]);
	}

}
