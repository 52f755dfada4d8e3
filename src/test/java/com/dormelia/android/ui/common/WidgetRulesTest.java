package com.dormelia.android.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dormelia.android.R;
import com.dormelia.android.ServerHarness;
import com.dormelia.android.sliding.BaseSlidingFragmentActivity;
import com.dormelia.android.sliding.SlidingMenu;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.text.ShortMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rules of the list and menu widgets that the screens rely on but reach only indirectly.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	/** Sections of the given sizes; an item shows "section.position". */
	static class SizesAdapter extends PinnedSectionedBaseAdapter {
		final int[] sizes;

		SizesAdapter(int... sizes) {
			this.sizes = sizes;
		}

		@Override
		public Object getItem(int section, int position) {
			return section + "." + position;
		}

		@Override
		public long getItemId(int section, int position) {
			// Ids are section * 100 + position, so item 2.0 gets 200 as asserted below; ids stay
			// distinct only while a section has fewer than 100 items.
			return section * 100 + position;
		}

		@Override
		public int getSectionCount() {
			return sizes.length;
		}

		@Override
		public int getCountForSection(int section) {
			return sizes[section];
		}

		@Override
		public View getItemView(int section, int position, View convertView, ViewGroup parent) {
			TextView tv = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
			tv.setText(section + "." + position);
			return tv;
		}

		@Override
		public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
			TextView tv = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
			tv.setText("S" + section);
			return tv;
		}
	}

	@Test
	public void pinnedListMapsFlatRowsToSectionsIncludingEmptySections() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PinnedHeaderListView list = new PinnedHeaderListView(activity);
		// rows: S0, 0.0, 0.1, S1 (empty), S2, 2.0
		list.setAdapter(new SizesAdapter(2, 0, 1));
		activity.setContentView(list);
		// Runs layout so that all six rows exist as children before they are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> clicks = new ArrayList<String>();
		list.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
				clicks.add("item " + section + "." + position + " id " + id);
			}

			@Override
			public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {
				clicks.add("section " + section);
			}
		});
		// Three header rows plus 2 + 0 + 1 items make 6: an empty section still takes its header
		// row.
		assertEquals(6, list.getAdapter().getCount());
		for (int row = 0; row < 6; row++) {
			list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		}
		assertEquals(Arrays.asList("section 0", "item 0.0 id 0", "item 0.1 id 1", "section 1", "section 2",
				"item 2.0 id 200"), clicks);
		// "S2" at row 4 shows that the empty section 1 took exactly one row, its header at row 3.
		assertEquals("S2", ((TextView) list.getChildAt(4)).getText().toString());
	}

	@Test
	public void xListViewHasOneHeaderAndOneFooterRowAndCallsItsListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XListView list = new XListView(activity);
		final List<String> calls = new ArrayList<String>();
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				calls.add("refresh");
			}

			@Override
			public void onLoadMore() {
				calls.add("more");
			}
		});
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c")));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		// Three items plus the list's own header row and footer row.
		assertEquals(5, list.getCount());

		View headerContent = list.findViewById(R.id.xlistview_header_content);
		TextView headerHint = (TextView) list.findViewById(R.id.xlistview_header_hint_textview);
		// A pull to twice the header content's height passes the threshold, so the hint turns to
		// "ready".
		list.updateHeaderHeight(headerContent.getLayoutParams().height * 2);
		assertEquals(activity.getString(R.string.xlistview_header_hint_ready), headerHint.getText().toString());
		list.startRefresh();
		assertEquals(activity.getString(R.string.xlistview_header_hint_loading), headerHint.getText().toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_header_progressbar).getVisibility());
		list.stopRefresh();
		// stopRefresh collapses the header's container, not the content itself, to height 0.
		assertEquals(0, ((View) headerContent.getParent()).getLayoutParams().height);
		assertEquals(Arrays.asList("refresh"), calls);

		// a pull past the header's height starts a refresh when released
		drag(list, 10, 10 + headerContent.getLayoutParams().height * 3);
		assertEquals(Arrays.asList("refresh", "refresh"), calls);
		list.stopRefresh();

		// the footer shows only when load-more is enabled; a tap on it loads more
		View footerContent = list.findViewById(R.id.xlistview_footer_content);
		assertEquals(View.GONE, footerContent.getVisibility());
		list.setPullLoadEnable(true);
		assertEquals(View.VISIBLE, footerContent.getVisibility());
		((View) footerContent.getParent()).performClick();
		assertEquals(Arrays.asList("refresh", "refresh", "more"), calls);
		assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		list.stopLoadMore();
		assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_footer_hint_textview).getVisibility());
	}

	/** A sliding activity as MainActivity builds it: a menu with one button over a content view. */
	public static class MenuActivity extends BaseSlidingFragmentActivity implements SlidingMenu.OnOpenListener {
		int opened;
		int menuClicks;
		Button menuButton;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			menuButton = new Button(this);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuClicks++;
				}
			});
			setBehindContentView(menuButton);
			// An offset of 100 leaves the menu 100 pixels narrower than the sliding menu, as
			// asserted below with width - 100.
			getSlidingMenu().setBehindOffset(100);
			getSlidingMenu().setOnOpenListener(this);
			setContentView(new View(this));
		}

		@Override
		public void onOpen() {
			opened++;
		}
	}

	@Test
	public void slidingMenuOpensAsideOfTheContentAndATapOnTheContentClosesIt() {
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		SlidingMenu menu = activity.getSlidingMenu();
		int width = menu.getWidth();
		// The width must exceed the offset, or the menu would have no width at all.
		assertTrue(width > 100);
		assertFalse(activity.menuButton.isShown());

		activity.toggle();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isMenuShowing());
		assertEquals(1, activity.opened);
		assertTrue(activity.menuButton.isShown());
		assertEquals(width - 100, activity.menuButton.getWidth());
		// The point (10, 10) lies on the menu button, which fills the menu.
		tap(menu, 10, 10);
		assertEquals(1, activity.menuClicks);

		// the 100 pixels of content beside the menu take the tap and close it
		tap(menu, width - 50, 10);
		assertFalse(menu.isMenuShowing());
		assertFalse(activity.menuButton.isShown());
		assertEquals(1, activity.menuClicks);
	}

	@Test
	public void shareWithoutLinkSendsTheTextAloneToWeiboAndSms() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Completions are added from the share callbacks while idleUntil polls the size; a
		// copy-on-write list lets that read overlap the add.
		final List<Object> texts = new CopyOnWriteArrayList<Object>();
		PlatformActionListener listener = new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				texts.add(res.get("text"));
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		};
		// the SMS entry sets no listener, so the platform keeps this one
		Platform sms = ShareSDK.getPlatform(activity, ShortMessage.NAME);
		sms.setPlatformActionListener(listener);
		for (int id : new int[] { R.id.ll_sina_weibo, R.id.ll_share_sms }) {
			DialogUtil.ShareCustomDialog(activity, "hi", "", null, null, listener).findViewById(id).performClick();
		}
		// Waits at most 5000 ms for both completions.
		ServerHarness.idleUntil(() -> texts.size() == 2, 5000);
		// The SMS platform keeps its listener after this test, so it is cleared here; later
		// completions then cannot add to this list.
		sms.setPlatformActionListener(null);
		assertEquals(Arrays.asList("hi", "hi"), texts);
	}

	/**
	 * A drag that ends where it began, so every move has zero length.
	 */
	private static void tap(View view, float x, float y) {
		drag(view, x, y, x, y);
	}

	/**
	 * A vertical drag that always starts at y 10.
	 */
	private static void drag(View view, float x, float toY) {
		drag(view, x, 10, x, toY);
	}

	/**
	 * Sends DOWN, then five MOVE events 10 ms apart, each a further fifth of the way, then UP at
	 * 60 ms. From y 10 to 310 the moves land at 70, 130, 190, 250 and 310. The main looper is
	 * idled afterwards, so work the gesture posted runs before the caller asserts.
	 */
	private static void drag(View view, float x, float y, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					x + (toX - x) * i / 5, y + (toY - y) * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
