/*
 * Covers the separate search screen that lists articles in a ListView: a search replaces the list
 * with the keyword's first page, and load more fetches later pages with the same keyword. Rows are
 * read through the ArticleListPushTest helpers, and every row that is a Map must contain the
 * keyword in its title, content or weixin_content.
 */
package com.example.xianrenzhang_daili;

import static com.example.xianrenzhang_daili.ArticleListPushTest.changes;
import static com.example.xianrenzhang_daili.ArticleListPushTest.drag;
import static com.example.xianrenzhang_daili.ArticleListPushTest.loadMore;
import static com.example.xianrenzhang_daili.ArticleListPushTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search (sousuo) against the stand-in: the keyword's first page, then further pages with the same keyword. */
@RunWith(RobolectricTestRunner.class)
public class SousuoTest {
	private sousuo screen;
	private ListView list;

	private void search(String keyword) throws Exception {
		((EditText) screen.findViewById(R.id.sousuo_e)).setText(keyword);
		// Keeps the adapter shown before the click; a different adapter object signals that the
		// reply has been applied.
		Object shown = list.getAdapter();
		screen.findViewById(R.id.s_so).performClick();
		Host.until(() -> list.getAdapter() != shown);
		assertKeyword(keyword);
	}

	private void assertKeyword(String keyword) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only Map items are checked; any other item in the adapter is skipped.
			if (list.getAdapter().getItem(i) instanceof Map) {
				Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
				// String concatenation turns a missing field into the text null instead of
				// throwing.
				assertTrue(row.get("title") + "", (row.get("title") + " " + row.get("content") + " "
						+ row.get("weixin_content")).contains(keyword));
			}
		}
	}

	@Before
	public void open() {
		Host.backend();
		Host.loggedIn();
		// visible() attaches the window so the list gets a real size, which the drag below needs
		// for list.getHeight().
		screen = Robolectric.buildActivity(sousuo.class).setup().visible().get();
		list = (ListView) screen.findViewById(R.id.xlistview);
	}

	@Test
	public void keywordFirstPageThenLoadMoreWithTheSameKeyword() throws Exception {
		search("款");
		// 款 matches 8 rows, fewer than a full page, so its page 2 is empty.
		assertEquals(8, rows(list, "id").size());
		TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.adapter_title);
		assertEquals(rows(list, "title").get(0), title.getText().toString());
		// changes counts data-set notifications; the wait ends once the empty page 2 has been
		// handled, and the list must still hold 8.
		int[] changed = changes(list);
		loadMore(list);// page 2 of 款 is past the end
		Host.until(() -> changed[0] > 0);
		assertEquals(8, rows(list, "id").size());

		search("第");// a new search starts again at page 1
		assertEquals(10, rows(list, "id").size());
		loadMore(list);
		// Page 1 of 第 holds 10 rows and page 2 adds 9: 10 + 9 = 19.
		Host.until(() -> rows(list, "id").size() == 19);
		assertKeyword("第");
	}

	@Test
	public void loadMoreBeforeASearchAppendsNothingAndTheSearchStillWorks() throws Exception {
		// data2 is the screen's private reply field; non-null means a reply has arrived.
		java.lang.reflect.Field data2 = sousuo.class.getDeclaredField("data2");
		data2.setAccessible(true);
		drag(list, 100, list.getHeight() - 10, 100, 10);// pulled up: load more, page 2 of no search
		// Advances the looper clock 2 s so that delayed load-more work can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Host.until(() -> data2.get(screen) != null);// its reply has come
		assertEquals(0, rows(list, "id").size());
		search("款");
		assertEquals(8, rows(list, "id").size());
	}
}
