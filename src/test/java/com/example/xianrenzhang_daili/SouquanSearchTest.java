/*
 * Drives the search tab of the main window through Robolectric: keyword field, sort bar, goods
 * grid, swipe layout and back-to-top button. Each test starts a backend, sets a logged-in account,
 * builds MainActivity and switches to tab t4. A grid reload is detected by the adapter object
 * changing, so the helpers record the old adapter before acting and then wait for a new one with
 * the expected item count. After each wait the main looper is idled, so pending layout and UI
 * posts run before views are read. Failures are provoked by stopping the backend or by diverting
 * the API host to a handler that returns an error body.
 */
package com.example.xianrenzhang_daili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 全网搜券 (souquanwnag, tab t4): search, its grid, the sort bar, pull-down refresh, load more and back-to-top. */
@RunWith(RobolectricTestRunner.class)
public class SouquanSearchTest {
	private MainActivity main;
	/**
	 * Set in open after the tab switch; every helper reads adapters and item views from it.
	 */
	private RecyclerView grid;

	@Before
	public void open() {
		Host.backend();
		Host.loggedIn();
		// setup() runs the activity through create, start and resume, so the tab bar can be
		// clicked on the next line.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.t4).performClick();
		grid = main.findViewById(R.id.recyclerview);
	}

	private void search(String keyword) {
		((EditText) main.findViewById(R.id.sousuo_es)).setText(keyword);
		main.findViewById(R.id.s_sos).performClick();
	}

	/** Does what the user does, then waits until the grid holds a new list of that many goods. */
	private void reload(Runnable action, int count) throws Exception {
		RecyclerView.Adapter<?> before = grid.getAdapter();
		action.run();
		// The adapter identity check matters: after a re-sort the count is 20 both before and
		// after, so the count alone would end the wait before the new list arrived.
		Host.until(() -> grid.getAdapter() != before && grid.getAdapter().getItemCount() == count);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void scrollToEnd(int count) throws Exception {
		// A large scroll pushes the grid past its end, which starts the load of page 2; the wait
		// then expects the appended count, here 20 + 6 = 26.
		grid.scrollBy(0, 100000);
		Host.until(() -> grid.getAdapter().getItemCount() == count);
		grid.scrollToPosition(count - 1);// no scroll that would load more
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A pull-down: the listener that the spinner tells at the end of its animation (no frames are drawn here). */
	private void pullDown() {
		try {
			// Reads the support library's private listener field; if it is renamed,
			// getDeclaredField throws and the test fails through the AssertionError below.
			Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_refresh_layout))).onRefresh();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The user's drag down on the list, which starts the spinner when the list hands the pull to the layout. */
	private void dragDown() {
		// Idles first so the list is laid out before the touch events are sent.
		shadowOf(Looper.getMainLooper()).idle();
		SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
		// Drags downward at x 100 from y 10 to y 640, using the drag helper of
		// ArticleListPushTest.
		ArticleListPushTest.drag(swipe, 100, 10, 100, 640);
		assertTrue(swipe.isRefreshing());
	}

	private String text(int position, int id) {
		// findViewByPosition returns null for a position that is not laid out, so a caller must
		// first bring that position on screen, as scrollToEnd does for the last one.
		return ((TextView) grid.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
	}

	@Test
	public void keywordShowsGoodsThatSortLoadMoreBackToTopAndRefreshWorkOn() throws Exception {
		// Page 1 of the keyword must hold 20 goods; the fields of row 0 are then checked one by
		// one.
		reload(() -> search("包邮"), 20);
		assertEquals("保温杯", text(0, R.id.fragment__internetlog_recycler_item_textview));
		assertEquals("26.9", text(0, R.id.sq_quanhou));// 29.90 - 3
		assertEquals("3.0", text(0, R.id.sq_lingquanz));
		assertEquals("18988", text(0, R.id.sq_shengyu_conmt));
		assertEquals("天猫", text(0, R.id.tianm));
		assertEquals("佣金：5.4元", text(0, R.id.yongjins));// 25% x rate 0.8 of 26.9

		// sorts and marks are parallel arrays: the sort label at index i pairs with the marker at
		// index i, and first and shop give row 0 expected under that sort.
		int[] sorts = { R.id.sqrenqi, R.id.sqzuixin, R.id.xiaoliang, R.id.jiage };
		int[] marks = { R.id.sqone, R.id.sqtwo, R.id.sqthree, R.id.sqfore };
		String[] first = { "保温杯", "蓝牙耳机", "女士双肩包", "美白牙膏" }, shop = { "天猫", "淘宝", "天猫", "淘宝" };// sort 1..4
		// The order 3, 1, 2, 0 starts away from index 0 and ends on it, so every tap changes the
		// sort and each reload gets a new adapter; the inner loop checks that only the chosen
		// marker is visible and only its label is red.
		for (int i : new int[] { 3, 1, 2, 0 }) {
			reload(() -> main.findViewById(sorts[i]).performClick(), 20);
			assertEquals(first[i], text(0, R.id.fragment__internetlog_recycler_item_textview));
			assertEquals(shop[i], text(0, R.id.tianm));
			for (int j = 0; j < 4; j++) {
				assertEquals(i == j ? View.VISIBLE : View.INVISIBLE, main.findViewById(marks[j]).getVisibility());
				assertEquals(main.getResources().getColor(i == j ? R.color.red : R.color.bck),
						((TextView) main.findViewById(sorts[j])).getCurrentTextColor());
			}
		}

		// The back-to-top button stays GONE until the grid has been scrolled.
		View top = main.findViewById(R.id.fanhuiss);
		assertEquals(View.GONE, top.getVisibility());
		scrollToEnd(26);
		assertEquals("女士双肩包", text(25, R.id.fragment__internetlog_recycler_item_textview));// page 2 appended
		assertEquals(View.VISIBLE, top.getVisibility());
		top.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, top.getVisibility());
		// Tapping it scrolls the grid back to position 0 and hides the button again.
		assertEquals(0, ((GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition());

		// A refresh shows 20 goods, page 1 only, not the 26 shown before it.
		reload(this::pullDown, 20);
		assertEquals("保温杯", text(0, R.id.fragment__internetlog_recycler_item_textview));
	}

	@Test
	public void afterASortOrARefreshTheEndLoadsPageTwoAgain() throws Exception {
		// Each reset, a sort or a refresh, must let the next end-scroll fetch page 2 again; if the
		// page counter kept counting, a later scroll would not reach 26.
		reload(() -> search("包邮"), 20);
		scrollToEnd(26);
		reload(() -> main.findViewById(R.id.jiage).performClick(), 20);
		scrollToEnd(26);
		assertEquals("拖鞋", text(25, R.id.fragment__internetlog_recycler_item_textview));// the dearest after coupon
		reload(this::pullDown, 20);
		scrollToEnd(26);
	}

	@Test
	public void noKeywordSendsNothingAndAReplyWithoutListSaysSo() throws Exception {
		// Counts the requests that reach the diverted host, proving that the refresh and the empty
		// keyword sent none.
		AtomicInteger asked = new AtomicInteger();
		try (AutoCloseable qingtaoke = Host.divert("openapi.qingtaoke.com", ex -> {// the API's error answer (the stand-in's for a refused app_key)
			asked.incrementAndGet();
			byte[] body = "{\"er_code\":10001,\"er_msg\":\"app_key 不能为空\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		})) {
			// A drag and a refresh before any search only show a toast.
			dragDown();
			pullDown();
			assertEquals("请点击搜索", ShadowToast.getTextOfLatestToast());
			// An empty keyword is rejected before any request is made.
			search("");
			assertEquals("请输入关键字搜索", ShadowToast.getTextOfLatestToast());
			search("包邮");
			// The answer carries no list, so only the error toast follows; the progress dialog
			// must be closed and exactly one request made.
			Host.until(() -> "数据错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(1, asked.get());
		}
	}

	@Test
	public void aSearchOrRefreshWithoutNetworkEndsItsWaitAndSaysSo() throws Exception {
		reload(() -> search("包邮"), 20);
		// With the backend stopped, both the refresh and the search fail at the network level.
		server.Backend.stop();
		dragDown();
		pullDown();
		Host.until(() -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// The spinner must be stopped on failure, or it would keep turning.
		assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
		search("包邮");
		// Clears the toasts so the wait below cannot be met by the refresh's earlier message.
		ShadowToast.reset();
		Host.until(() -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
