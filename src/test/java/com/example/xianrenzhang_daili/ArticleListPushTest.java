package com.example.xianrenzhang_daili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** 推送库 (fragment1) in the main window against the stand-in: pages, 暂无, refresh, load more, back to top. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListPushTest {
	private Fragment fragment;
	private View page;
	private ListView list;

	@Before
	public void backend() {
		Host.backend();
	}

	/**
	 * Host.loggedIn() stores daili01 first and the given token then replaces it. It must be
	 * committed before the activity is built, because the fragment reads the token on opening.
	 */
	private void open(String token) {
		Host.loggedIn().edit().putString("token", token).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment1);
		page = fragment.getView();
		list = (ListView) page.findViewById(R.id.xlistview);
	}

	/** One field of each article row the list shows, in order. */
	static List<Object> rows(ListView list, String field) {
		List<Object> values = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty list. Items that are not Maps are skipped, so positions in
		// the result count articles only.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Map) {
				values.add(((Map<?, ?>) adapter.getItem(i)).get(field));
			}
		}
		return values;
	}

	/** Counts the list's changes from now on: [0] appended pages (the adapter's notifications). */
	static int[] changes(ListView list) {
		// The count is kept in an array so the anonymous observer can change it.
		int[] changed = new int[1];
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changed[0]++;
			}
		});
		return changed;
	}

	/** The XListView's 查看更多 footer, tapped; the list answers after its 2 s delay. */
	static void loadMore(ListView list) {
		// The footer is the adapter's last position, and clicking the view returned for it starts
		// the load.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		// Advances the looper's clock past the list's 2 s delay, so the reply's handling can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** A finger drawn slowly over the view (no fling). */
	static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// The moves are ten steps 100 ms apart, 1100 ms in all. The slow pace keeps the release
		// from starting a fling.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pulls the list's header down past its height; the list refreshes after its 2 s delay. */
	static void pullDown(ListView list) {
		// The drag runs from y 10 to the list's full height, which is longer than the header.
		drag(list, 100, 10, 100, list.getHeight());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void pagesAppendRefreshReplacesAndBackToTopScrollsUp() throws Exception {
		open(Host.TOKEN);
		Host.until(() -> rows(list, "id").size() == 10);
		assertEquals("3001", rows(list, "id").get(0));
		loadMore(list);
		Host.until(() -> rows(list, "id").size() == 13);
		assertEquals(Arrays.asList("3006", "3106", "3007"), rows(list, "id").subList(10, 13));
		// The observer is registered only after page 2, so it counts nothing but the reply to page
		// 3.
		int[] changed = changes(list);
		loadMore(list);// page 3, past the end
		Host.until(() -> changed[0] > 0);
		// A page past the end still notifies the observer but appends no rows.
		assertEquals(13, rows(list, "id").size());

		// A refresh installs a new adapter, so the wait below compares by identity.
		ListAdapter before = list.getAdapter();
		pullDown(list);
		Host.until(() -> list.getAdapter() != before);
		assertEquals(10, rows(list, "id").size());

		View top = page.findViewById(R.id.fanhuis);
		// This makes at most 40 upward drags and stops as soon as the back-to-top button shows.
		for (int i = 0; i < 40 && top.getVisibility() != View.VISIBLE; i++) {
			drag(list, 100, list.getHeight() - 10, 100, 10);// scrolling to the end loads page 2
		}
		assertEquals(View.VISIBLE, top.getVisibility());
		Host.until(() -> rows(list, "id").size() == 13);
		// With frames paused, each 4 ms idle below runs one frame, so the first visible position
		// falls step by step.
		ShadowChoreographer.setPaused(true);// the smooth scroll up runs frame by frame
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(4));
		top.performClick();
		assertEquals(View.GONE, top.getVisibility());
		// This allows at most 2000 frames, that is 8 s of looper time, to reach the top.
		for (int i = 0; i < 2000 && list.getFirstVisiblePosition() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4));
		}
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void emptyFirstPageShows暂无AndTappingItReloads() throws Exception {
		open("expired");// the stand-in answers an unknown token with an empty list
		View zanwu = page.findViewById(R.id.zanwu);
		Host.until(() -> zanwu.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		// the fragment keeps the token it read on opening; give it one the stand-in knows
		Field token = fragment1.class.getDeclaredField("token");
		token.setAccessible(true);
		token.set(fragment, Host.TOKEN);
		zanwu.performClick();
		Host.until(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, zanwu.getVisibility());
		assertEquals(10, rows(list, "id").size());
	}

	/** Drags the list until its end shows (the scroll paging's trigger, which also shows its page's back-to-top button). */
	static void toEnd(ListView list) {
		// The back-to-top button sits in the list's grandparent, beside the list.
		View top = ((View) list.getParent().getParent()).findViewById(R.id.fanhuis);
		for (int i = 0; i < 40 && top.getVisibility() != View.VISIBLE; i++) {
			drag(list, 100, list.getHeight() - 10, 100, 10);
		}
	}

	@Test
	public void scrollPagingAfterANetworkFailureAsksForTheSamePageAgain() throws Exception {
		open(Host.TOKEN);
		Host.until(() -> rows(list, "id").size() == 10);
		// The field is read by reflection, and the wait below continues only once it is true after
		// the failed request.
		Field load = fragment1.class.getDeclaredField("load");
		load.setAccessible(true);
		// With the backend stopped, the request for page 2 fails.
		server.Backend.stop();
		toEnd(list);// page 2 fails
		Host.until(() -> load.getBoolean(fragment));
		assertTrue(ShadowToast.showedToast("网络错误，请稍后重试"));
		Host.backend();
		// After the restart, a new drag at the end has to ask for page 2 again. That is why 3006
		// is expected at index 10, as in the first page 2.
		drag(list, 100, list.getHeight() - 10, 100, 10);// at the end again
		Host.until(() -> rows(list, "id").size() == 13);
		assertEquals("3006", rows(list, "id").get(10));
	}

	@Test
	public void replyWithoutDataAppendsNothingAndAFirstPageShows暂无() throws Exception {
		open(Host.TOKEN);
		Host.until(() -> rows(list, "id").size() == 10);
		server.Backend.stop();
		Host.backend();// the stand-in now runs from this test sandbox's copy of its class, which is changed below
		Field data = server.Backend.class.getDeclaredField("data"), load = fragment1.class.getDeclaredField("load");
		data.setAccessible(true);
		data.set(null, null);// from now on the stand-in answers with an error reply that has no "data"
		load.setAccessible(true);
		toEnd(list);// page 2
		Host.until(() -> load.getBoolean(fragment));
		assertEquals(10, rows(list, "id").size());
		// Returns the list to its top, where the pull-down below starts.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));// laid out at the top
		pullDown(list);// page 1
		Host.until(() -> page.findViewById(R.id.zanwu).getVisibility() == View.VISIBLE);
	}
}
