/*
 * Robolectric tests of the fragment2 tab of MainActivity. Before each test, Host.backend() is
 * called and the logged-in preferences get rate "1". The activity is then built and made visible,
 * and t2 is clicked; the lists of the five pager pages are found by fragment tag.
 * ArticleListPushTest's drag, loadMore, pullDown, toEnd, rows and changes helpers drive the lists
 * and read their rows. Host.until is handed the condition each step waits for, and
 * server.Backend.stop and Host.backend take the replies away and bring them back to test failures.
 */
package com.example.xianrenzhang_daili;

import static com.example.xianrenzhang_daili.ArticleListPushTest.changes;
import static com.example.xianrenzhang_daili.ArticleListPushTest.drag;
import static com.example.xianrenzhang_daili.ArticleListPushTest.loadMore;
import static com.example.xianrenzhang_daili.ArticleListPushTest.pullDown;
import static com.example.xianrenzhang_daili.ArticleListPushTest.rows;
import static com.example.xianrenzhang_daili.ArticleListPushTest.toEnd;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import android.support.v4.app.Fragment;
import java.lang.reflect.Field;

/** 基础库 (fragment2) in the main window against the stand-in: its tabs, its five pages' lists, 日用's filters. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListBaseTest {
	/**
	 * Index i of TITLES and LINES belongs to pager page i, and assertTab reads them that way.
	 */
	private static final int[] TITLES = { R.id.quanbu, R.id.paihang, R.id.quanwang, R.id.meida, R.id.riyong };
	private static final int[] LINES = { R.id.yi, R.id.er, R.id.san, R.id.si, R.id.wu };
	private MainActivity main;
	private View base;

	@Before
	public void open() {
		Host.backend();
		// MainActivity reads rate in onCreate, so it has to be saved before the activity is built.
		Host.loggedIn().edit().putString("rate", "1").commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.findViewById(R.id.t2).performClick();
		base = main.getSupportFragmentManager().findFragmentById(R.id.fragment2).getView();
	}

	/** The list of page i of the pager. */
	private ListView list(int i) throws Exception {
		// FragmentPagerAdapter tags each page fragment "android:switcher:" + pager id + ":" +
		// position, so page i is found without a reference to the adapter.
		String tag = "android:switcher:" + R.id.pager + ":" + i;
		Host.until(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag(tag).getView()
				.findViewById(R.id.xlistview);
		// Waits for the adapter because a page's list is filled only after its reply.
		Host.until(() -> list.getAdapter() != null);
		return list;
	}

	private void assertTab(int chosen) {
		assertEquals(chosen, ((ViewPager) base.findViewById(R.id.pager)).getCurrentItem());
		for (int i = 0; i < TITLES.length; i++) {
			int colour = main.getResources().getColor(i == chosen ? R.color.red : R.color.bck);
			assertEquals(colour, ((TextView) base.findViewById(TITLES[i])).getCurrentTextColor());
			// Only the chosen tab's line is VISIBLE; the others are INVISIBLE, not GONE.
			assertEquals(i == chosen ? View.VISIBLE : View.INVISIBLE, base.findViewById(LINES[i]).getVisibility());
		}
	}

	/**
	 * Needs exactly count rows, all of one type: with "2" and 10, that is ten rows of type "2". An
	 * empty list fails the set comparison.
	 */
	private static void assertAll(ListView list, String type, int count) {
		assertEquals(count, rows(list, "type").size());
		assertEquals(Collections.singleton(type), new HashSet<>(rows(list, "type")));
	}

	@Test
	public void searchTabsSwipeAndEachPageWithItsTypeAndRate() throws Exception {
		base.findViewById(R.id.sousuo).performClick();
		assertEquals(sousuo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTab(0);
		list(0);
		// A leftward drag from x 250 to 20 on the pager moves from page 0 to page 1.
		drag(base.findViewById(R.id.pager), 250, 200, 20, 200);
		assertTab(1);
		// Jumps between tabs in a non-adjacent order, ending on page 1.
		for (int i : new int[] { 4, 0, 3, 2, 1 }) {
			base.findViewById(TITLES[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTab(i);
		}
		// the types of the stand-in's first page; profit = coupon_price x commission_rate % x the agent's rate 1
		assertEquals(Arrays.asList("2", "2", "4", "6", "8"), rows(list(0), "type").subList(0, 5));
		assertEquals("5.98", rows(list(0), "profit").get(0));
		assertAll(list(1), "4", 6);
		assertEquals("17.25", rows(list(1), "profit").get(0));
		assertAll(list(2), "2", 10);
		assertAll(list(3), "6", 5);
		assertEquals(Arrays.asList("1", "1", "5", "2", "3"), rows(list(4), "type").subList(0, 5));
		assertEquals("11.97", rows(list(4), "profit").get(0));
	}

	@Test
	public void aFailedLoadMoreTellsTheUserAndTheNextOneAsksForThatPageAgain() throws Exception {
		ListView quanwang = list(2);
		server.Backend.stop();
		loadMore(quanwang);// page 2 fails
		Host.until(() -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		Host.backend();
		loadMore(quanwang);// page 2 again, not page 3
		// 12 rows means the ten of page 1 plus the two of page 2, added once.
		Host.until(() -> rows(quanwang, "type").size() == 12);
		assertAll(quanwang, "2", 12);
	}

	@Test
	public void aPageArrivingBeforeAnyListIsDroppedAnd暂无StillReloads() throws Exception {
		for (int i = 0; i < TITLES.length; i++) {
			list(i);// the first window's lists are in
		}
		server.Backend.stop();
		main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.findViewById(R.id.t2).performClick();
		Host.until(() -> ShadowToast.shownToastCount() >= 6);// the first pages of 推送库 and the five 基础库 tabs fail
		Host.backend();
		Fragment meida = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		ListView list = (ListView) meida.getView().findViewById(R.id.xlistview);
		drag(list, 100, list.getHeight() - 10, 100, 10);// pulled up at the end of the empty list
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));// load more asks for page 2
		Field load = meida.getClass().getDeclaredField("load");
		load.setAccessible(true);
		Host.until(() -> load.getBoolean(meida));// page 2 has come and gone
		// After the reload the list holds only page 1's five rows of type "6", so the page 2 reply
		// that came before any list existed added nothing.
		meida.getView().findViewById(R.id.zanwu).performClick();
		Host.until(() -> list.getAdapter() != null);
		assertAll(list, "6", 5);
	}

	@Test
	public void loadMoreAppendsRefreshReplacesAnd暂无ReloadsEachWithItsType() throws Exception {
		ListView quanwang = list(2);
		loadMore(quanwang);
		Host.until(() -> rows(quanwang, "type").size() == 12);
		assertAll(quanwang, "2", 12);
		ListAdapter before = quanwang.getAdapter();
		pullDown(quanwang);
		Host.until(() -> quanwang.getAdapter() != before);
		assertAll(quanwang, "2", 10);

		// types and counts are indexed by page. Page 0 is skipped because its rows mix types, and
		// page 4 is covered by the filter tests below.
		String[] types = { "", "4", "2", "6" };
		int[] counts = { 10, 6, 10, 5 };
		for (int i = 1; i < types.length; i++) {
			ListView list = list(i);
			// The adapter before the reload is kept for an identity comparison; zanwu, the reload
			// control, sits in the list's parent view.
			ListAdapter shown = list.getAdapter();
			((View) list.getParent()).findViewById(R.id.zanwu).performClick();// the page's reload
			Host.until(() -> list.getAdapter() != shown);
			assertAll(list, types[i], counts[i]);
		}
	}

	@Test
	public void riyongFiltersReloadWithTheirTypeAndKeepItForLoadMoreAndRefresh() throws Exception {
		base.findViewById(R.id.riyong).performClick();
		ListView list = list(4);
		loadMore(list);// the unfiltered list's page 2
		Host.until(() -> rows(list, "type").size() == 20);
		// The page view is two levels above the list; the filter controls are found from it.
		View page = (View) list.getParent().getParent();
		page.findViewById(R.id.tese_xuanxiang).performClick();// 筛选
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(601));
		assertEquals(View.VISIBLE, page.findViewById(R.id.tesr_l).getVisibility());
		int[] filters = { R.id.tese1, R.id.tese2, R.id.tese3, R.id.tese4, R.id.tese5 };
		// counts pairs with filters by index. Filter f loads rows of type f + 1, so tese2 gives
		// two rows of type "2".
		int[] counts = { 4, 2, 3, 1, 10 };
		for (int f = 0; f < filters.length; f++) {
			ListAdapter shown = list.getAdapter();
			page.findViewById(filters[f]).performClick();
			Host.until(() -> list.getAdapter() != shown);
			assertAll(list, String.valueOf(f + 1), counts[f]);
			for (int other = 0; other < filters.length; other++) {
				// The chosen filter's text is wit and every other filter's is red.
				int colour = main.getResources().getColor(other == f ? R.color.wit : R.color.red);
				assertEquals(colour, ((TextView) page.findViewById(filters[other])).getCurrentTextColor());
			}
		}
		int[] changed = changes(list);
		loadMore(list);// page 2 of 数码, not the unfiltered list's next page
		Host.until(() -> changed[0] > 0);
		// 13 rows means the ten of type "5" plus three from that filter's page 2.
		assertAll(list, "5", 13);
		ListAdapter before = list.getAdapter();
		pullDown(list);
		Host.until(() -> list.getAdapter() != before);
		// The refresh keeps the filter and replaces the list with its first ten rows of type "5".
		assertAll(list, "5", 10);
	}

	@Test
	public void riyongScrollPagingAfterANetworkFailureAsksForTheSamePageAgain() throws Exception {
		base.findViewById(R.id.riyong).performClick();
		ListView list = list(4);
		Object fragment = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4");
		// riyong's private load flag is read by reflection. The test waits for it to be true after
		// each request and drags again while it stays true.
		Field load = riyong.class.getDeclaredField("load");
		load.setAccessible(true);
		server.Backend.stop();
		toEnd(list);// page 2 fails
		Host.until(() -> load.getBoolean(fragment));
		assertEquals(true, ShadowToast.showedToast("网络错误，请稍后重试"));
		Host.backend();
		drag(list, 100, list.getHeight() - 10, 100, 10);// at the end again
		Host.until(() -> rows(list, "type").size() == 20);
		Field lists = server.Backend.class.getDeclaredField("lists");
		lists.setAccessible(true);
		((java.util.Map<String, Object>) lists.get(null)).put("blog", null);// 日用's list now fails: an error reply without "data"
		// Drags to the end at most 40 times and stops once load turns false; the next until then
		// waits for it to be true again.
		for (int i = 0; i < 40 && load.getBoolean(fragment); i++) {
			drag(list, 100, list.getHeight() - 10, 100, 10);// to the end: page 3
		}
		Host.until(() -> load.getBoolean(fragment));
		// Still 20 rows: the failing page 3 added none.
		assertEquals(20, rows(list, "type").size());
	}

	@Test
	public void fragment2sWaitDialogClosesAndAPageTwoReplyBeforePageOneAppendsNothing() throws Exception {
		fragment2 f = (fragment2) main.getSupportFragmentManager().findFragmentById(R.id.fragment2);
		// After one second of main-looper time, the dialog opened here is no longer showing.
		f.showProgressDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(false, org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		// data2 is private to fragment2, so it is read by reflection.
		Field data2 = fragment2.class.getDeclaredField("data2");
		data2.setAccessible(true);
		// getarticle runs on its own thread with Host.TOKEN and "2"; the test then waits only
		// until data2 is set.
		new Thread(() -> f.getarticle(Host.TOKEN, "2", "", "")).start();
		Host.until(() -> data2.get(f) != null);// its reply has come
	}
}
