/*
 * Exercises the per-row actions of the 基础库 全部 list on articles served by the backend. Copy buttons
 * and long presses put composed text on the clipboard. Grid taps open the pager, and grid long
 * presses save a picture. The group and Moments buttons download pictures, then start WeChat's
 * share windows. Each test opens MainActivity with a chosen WeChat version installed, finds rows
 * by article id and binds them through the adapter's getView, sometimes into a recycled row.
 * Results are read from the latest wait dialog, the clipboard, started intents and pixel sizes
 * decoded from the shared files. Native graphics mode makes decoding and composing bitmaps give
 * real sizes.
 */
package com.example.xianrenzhang_daili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zhy.utils.NoScrollGridView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The row actions of the article lists (adapter) on 基础库's 全部 list: copying, pictures, WeChat group and Moments shares. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RowActionsTest {
	/**
	 * Kept so the Moments test can reach the activity's cache directory.
	 */
	private MainActivity main;
	/**
	 * Assigned inside open's wait condition once fragment2's list has an adapter.
	 */
	private ListView list;

	@Before
	public void agent() {
		Host.backend();
		// This xwb value ends every copied text the tests expect.
		Host.loggedIn().edit().putString("xwb", "星WB 88").commit();
	}

	/** Opens the main window with WeChat of that version and waits for 基础库's 全部 list. */
	private void open(String wechat) throws Exception {
		// Installs com.tencent.mm under this version name before the window opens.
		Host.wechat(wechat);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The t2 tab brings up fragment2, whose view holds the list.
		main.findViewById(R.id.t2).performClick();
		View jichuku = main.getSupportFragmentManager().findFragmentById(R.id.fragment2).getView();
		// Waits until the adapter holds more than ten entries. row and item skip any entry that is
		// not a Map.
		Host.until(() -> (list = (ListView) jichuku.findViewById(R.id.xlistview)).getAdapter() != null && list.getAdapter().getCount() > 10);
	}

	/** The list's row of the article with that id, bound as the list binds it (into the old row when given). */
	private View row(String id, View old) {
		// The loop has no bound, so the id must be one the list holds.
		for (int i = 0; ; i++) {
			if (list.getAdapter().getItem(i) instanceof Map && id.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("id"))) {
				// Passing an old row as convertView lets tests check that binding resets views
				// left over from another article.
				return list.getAdapter().getView(i, old, list);
			}
		}
	}

	private View row(String id) {
		return row(id, null);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> item(String id) {
		for (int i = 0; ; i++) {
			if (list.getAdapter().getItem(i) instanceof Map && id.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("id"))) {
				// Returns the adapter's own map, so a test that changes a field such as
				// weixin_img0 changes what later clicks download.
				return (Map<String, Object>) list.getAdapter().getItem(i);
			}
		}
	}

	/** The wait dialog closes with the download failure, and no share is started. */
	private static void failedDownload() throws Exception {
		// Taken right after the click, so this is the dialog that action opened.
		Dialog wait = ShadowDialog.getLatestDialog();
		Host.until(() -> "图片下载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()) && !wait.isShowing());
		// A null next start means no share window was opened.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String clip() {
		return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	private static boolean marked(View button) {
		// A button counts as marked when its drawable's solid colour equals 0xFF757575, the colour
		// the tests expect after a share.
		return ((GradientDrawable) button.getBackground()).getColor().getDefaultColor() == 0xFF757575;
	}

	private static String size(Uri file) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is decoded, giving the size as width "x" height, for example
		// "1080x1920".
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new ByteArrayInputStream(Files.readAllBytes(new File(file.getPath()).toPath())), null, o);
		return o.outWidth + "x" + o.outHeight;
	}

	/** The app's next start of another window. */
	private static Intent started() throws Exception {
		Intent[] next = new Intent[1];
		// The lambda writes into an array slot because it may only capture effectively final
		// locals. The loop polls because the start comes after downloads on worker threads.
		Host.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** WeChat's start once the pictures are downloaded, and the wait dialog gone. */
	private static Intent sharedAfterDownloads() throws Exception {
		Dialog wait = ShadowDialog.getLatestDialog();
		// The wait dialog must already be showing when the click returns. The share starts before
		// the dialog is gone.
		assertTrue(wait.isShowing());
		Intent share = started();
		Host.until(() -> !wait.isShowing());
		return share;
	}

	private static int columns(View grid) {
		// Measures at exactly the width the adapter set in the layout params, so the column count
		// read back is the one measuring settles.
		grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getLayoutParams().width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		return ((NoScrollGridView) grid).getNumColumns();
	}

	private static List<String> sizes(Intent share) throws Exception {
		List<String> sizes = new ArrayList<>();
		// Several pictures arrive as a list of Uris under EXTRA_STREAM.
		for (Uri u : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
			sizes.add(size(u));
		}
		return sizes;
	}

	@Test
	public void copyButtonsAndLongPressPutTheRowTextOnTheClipboard() throws Exception {
		open("7.0.0");
		Host.prefs().edit().putString("tklquan", "朋友圈发送短连接").commit();
		row("1001").findViewById(R.id.fuzhipinglun).performClick();
		// The composed text is the description line, the price line, the 抢购方式 separator, the share
		// link, then the xwb line.
		assertEquals("冰丝面料，上身凉快[对号]\n券后29.9元，原价59.9元[钱包]\n-----抢购方式-----\n打开连接：http://api.example/s/a1001-1\n星WB 88", clip());
		assertEquals("已经复制到粘贴板", ShadowToast.getTextOfLatestToast());
		View withoutShareUrl = row("1301");// a row without share_url takes the tao code
		String taoCode = "法式碎花，收腰显瘦[心碎]不买后悔\n-----抢购方式-----\n查看商品：复制这条信息￥Md1pX3kLe￥，打开☞手机淘宝☜即可查看并下单！\n星WB 88";
		withoutShareUrl.findViewById(R.id.fuzhipinglun).performClick();
		assertEquals(taoCode, clip());
		withoutShareUrl.findViewById(R.id.fztaokouling).performClick();
		assertEquals(taoCode, clip());
		row("1001").findViewById(R.id.content).performLongClick();
		assertEquals("🎉冰丝防晒衣第1款，轻薄透气 UPF50+，出门不怕晒✅", clip());
	}

	@Test
	public void gridTapOpensThePagerAtThatPictureAndLongPressSavesIt() throws Exception {
		open("7.0.0");
		NoScrollGridView grid = (NoScrollGridView) row("1001").findViewById(R.id.gridview);
		// Position 2 is the third of 1001's nine pictures, hence the 1-based indicator "3/9".
		grid.performItemClick(null, 2, 2);
		Intent pager = started();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		ImagePagerActivity shown = Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get();
		assertEquals("3/9", text(shown.getWindow().getDecorView(), R.id.indicator));

		// Position 8 is the ninth picture. Saving it triggers one media-scan broadcast, whose data
		// Uri points at the saved file.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 8, 8);
		assertEquals("图片已经保存到相册", ShadowToast.getTextOfLatestToast());
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() == 1);// the media scan of the saved file
		Uri saved = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "xianrenzhang_daili"), new File(saved.getPath()).getParentFile());
		assertEquals("1080x1920", size(saved));

		// Position 8 reads weixin_img8, since the keys count from weixin_img0.
		item("1001").put("weixin_img8", "http://img.gone.example/a1001-1-9/1080x1920.jpg");// a host that cannot be reached
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 8, 8);
		Host.until(() -> "图片下载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// The count stays at one, so the failed save scans nothing.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void groupShareMarksTheButtonCopiesTheTextAndHandsAllPicturesToWeChat() throws Exception {
		open("7.0.0");
		// These two preferences choose the short link for group text and all pictures for the
		// share.
		Host.prefs().edit().putString("tkl", "群发送短连接").putString("xuanxiang", "群发送全部图片").commit();
		View button = row("1001").findViewById(R.id.weixinqun);
		assertFalse(marked(button));
		button.performClick();
		assertTrue(marked(button));
		assertEquals("💕姐妹们看过来！冰丝防晒衣第1款，券后29.9元💰\n冰丝面料，上身凉快[对号]\n券后29.9元，原价59.9元[钱包]\n-----抢购方式-----\n打开连接：http://api.example/s/a1001-1  \n星WB 88", clip());
		Intent share = sharedAfterDownloads();
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		// All nine pictures go out together, and each one is also left as a file in
		// weixinimgdownloads.
		assertEquals(9, sizes(share).size());
		assertEquals(9, new File(Environment.getExternalStorageDirectory(), "weixinimgdownloads").list().length);

		// After reopening, 1001's button is still marked while 1101's is not. The mark therefore
		// lasts beyond the row views and is kept for each article.
		open("7.0.0");
		assertTrue(marked(row("1001").findViewById(R.id.weixinqun)));
		assertFalse(marked(row("1101").findViewById(R.id.weixinqun)));
	}

	@Test
	public void momentsShareOnWeChat673HandsTheComposedQrPictureWithThePostText() throws Exception {
		open("6.7.3");
		Host.prefs().edit().putString("xuanxiangquan", "朋友圈发送全部图片").putString("erweima", "是").commit();
		View button = row("1001").findViewById(R.id.fenxiang);
		AccessibilitySampleService.flag = true;// as left by an earlier post
		AccessibilitySampleService.isFlag = false;
		button.performClick();
		// The click marks the button at once, before any picture is downloaded.
		assertTrue(marked(button));
		String post = "💕姐妹们看过来！冰丝防晒衣第1款，券后29.9元💰";
		String comment = "冰丝面料，上身凉快[对号]\n券后29.9元，原价59.9元[钱包]\n-----抢购方式-----\n查看商品：复制这条信息￥Fs1qW8xTa￥，打开☞手机淘宝☜即可查看并下单！\n星WB 88";
		assertEquals(comment, clip());
		assertEquals(comment, AccessibilitySampleService.vel);
		assertEquals(post, AccessibilitySampleService.cont);
		// The click clears flag before the share starts, and isFlag is set only once the share
		// window has started.
		assertFalse(AccessibilitySampleService.flag);
		assertEquals(post, Host.prefs().getString("vel", ""));
		// The post text is appended as the last line of ACache/conts in the cache directory.
		assertTrue(new String(Files.readAllBytes(new File(main.getCacheDir(), "ACache/conts").toPath()), "UTF-8").endsWith("\n" + post));
		Intent share = sharedAfterDownloads();
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
		assertEquals(post, share.getStringExtra("Kdescription"));
		// The single picture is 512 wide and 762 high, which is 512 plus the 250 px bar, so the
		// first picture was scaled to 512x512.
		assertEquals(List.of("512x762"), sizes(share));// the first picture 80% and the 250 px bar with the QR code
		assertTrue(AccessibilitySampleService.isFlag);
		assertTrue(marked(row("1001").findViewById(R.id.fenxiang)));
	}

	@Test
	public void copiedTailIsTheTaoCodeOrItsFailureNote() throws Exception {
		open("7.0.0");
		row("1301").findViewById(R.id.fuzhipinglun).performClick();
		assertEquals("法式碎花，收腰显瘦[心碎]不买后悔\n-----抢购方式-----\n查看商品：复制这条信息￥Md1pX3kLe￥，打开☞手机淘宝☜即可查看并下单！\n星WB 88", clip());
		row("1101").findViewById(R.id.fztaokouling).performClick();
		assertEquals("柔软不掉屑，家用必备[对号]\n-----抢购方式-----\n淘口令生成失败\n星WB 88", clip());
	}

	@Test
	public void gridColumnsFollowThePictureCountAndARecycledRowShowsItsPictures() throws Exception {
		open("7.0.0");
		String[] ids = { "1201", "1301", "1001", "1101" };
		// Rows with three columns get a grid 0.83 of MainActivity.width wide, and rows with two
		// get 0.55. The int cast truncates.
		int[] columns = { 3, 2, 3, 2 };
		for (int i = 0; i < ids.length; i++) {
			View grid = row(ids[i]).findViewById(R.id.gridview);
			assertEquals(ids[i], columns[i], columns(grid));
			assertEquals(ids[i], (int) (MainActivity.width * (columns[i] == 3 ? 0.83 : 0.55)), grid.getLayoutParams().width);
		}
		// 1401 has no pictures, so its grid is gone. Binding 1001 into that row must show the grid
		// again with three columns and nine items.
		View recycled = row("1401");
		assertEquals(View.GONE, recycled.findViewById(R.id.gridview).getVisibility());
		NoScrollGridView grid = (NoScrollGridView) row("1001", recycled).findViewById(R.id.gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(3, columns(grid));
		assertEquals(9, grid.getAdapter().getCount());
	}

	@Test
	public void couponRemainOvernightAndProfitLabels() throws Exception {
		open("7.0.0");
		View sunshade = row("1001"), tissue = row("1101"), nuts = row("1201"), dress = row("1301");
		// A coupon still in stock shows its remaining count with the shixiao mark hidden. A count
		// of 0 shows shixiao, and 1101 being overnight also changes the qqq label.
		assertEquals("8610", text(sunshade, R.id.quan_r));
		assertEquals(View.INVISIBLE, sunshade.findViewById(R.id.shixiao).getVisibility());
		assertEquals("剩余券：", text(sunshade, R.id.qqq));
		assertEquals("0", text(tissue, R.id.quan_r));
		assertEquals(View.VISIBLE, tissue.findViewById(R.id.shixiao).getVisibility());
		assertEquals("此单为过夜单", text(tissue, R.id.qqq));
		assertEquals("0", text(nuts, R.id.quan_r));
		assertEquals(View.VISIBLE, nuts.findViewById(R.id.shixiao).getVisibility());
		// The profit label shows 4.78 for 1001. For 1301 both the profit and type labels are
		// hidden.
		assertEquals("4.78", text(sunshade, R.id.moy));
		assertEquals(View.VISIBLE, sunshade.findViewById(R.id.moy).getVisibility());
		assertEquals(View.INVISIBLE, dress.findViewById(R.id.moy).getVisibility());
		assertEquals(View.INVISIBLE, dress.findViewById(R.id.type).getVisibility());
		// 1001's row is rebound to 1101 and then to 1401. The coupon labels must end hidden, as on
		// a fresh row, whatever the earlier bindings set.
		View recycled = row("1401", row("1101", row("1001")));// no coupon: the labels as on a new row
		assertEquals(View.INVISIBLE, recycled.findViewById(R.id.shixiao).getVisibility());
		assertEquals(View.INVISIBLE, recycled.findViewById(R.id.qqq).getVisibility());
		assertEquals(View.INVISIBLE, recycled.findViewById(R.id.quan_r).getVisibility());
		// Rebinding 1201 into 1101's row restores 剩余券： over the overnight text.
		assertEquals("剩余券：", text(row("1201", row("1101")), R.id.qqq));
	}

	@Test
	public void groupShareOfARowWithoutShareUrlSendsTheFirstPicture() throws Exception {
		open("7.0.0");
		Host.prefs().edit().putString("xuanxiang", "群发送首张图片").commit();
		row("1101").findViewById(R.id.weixinqun).performClick();
		// A row without share_url copies only its title line, a blank line and the xwb line.
		assertEquals("过夜单1号⚠原木抽纸整箱，明早恢复原价\n\n星WB 88", clip());
		Intent share = sharedAfterDownloads();
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// With 群发送首张图片 a single picture is sent with ACTION_SEND under one EXTRA_STREAM Uri.
		assertEquals("640x640", size(share.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void sharesOfARowWithoutPicturesCopyTheTextAndCloseTheWait() throws Exception {
		open("7.0.0");
		row("1401").findViewById(R.id.weixinqun).performClick();
		// A row without pictures still gets its text copied, and the wait dialog closes without
		// downloading anything.
		assertEquals("🎉今日纯文字种草，没有配图✅\n\n星WB 88", clip());
		Dialog wait = ShadowDialog.getLatestDialog();
		Host.until(() -> !wait.isShowing());
		row("1401").findViewById(R.id.fenxiang).performClick();
		assertEquals("好用不贵[钱包]\n-----抢购方式-----\n查看商品：复制这条信息￥Tx1aB2cDe￥，打开☞手机淘宝☜即可查看并下单！\n星WB 88", clip());
		Dialog moments = ShadowDialog.getLatestDialog();
		Host.until(() -> !moments.isShowing());
	}

	@Test
	public void aPictureThatFailsEndsTheShareAndTheNextShareWorks() throws Exception {
		open("7.0.0");
		Host.prefs().edit().putString("xuanxiang", "群发送首张图片").commit();
		item("1101").put("weixin_img0", "http://img.example/a1101-1-1/gone.jpg");// answered with JSON, no picture
		row("1101").findViewById(R.id.weixinqun).performClick();
		failedDownload();
		row("1201").findViewById(R.id.weixinqun).performClick();
		// After the failure, another row's share goes through, so the failed one left no state
		// behind.
		assertEquals("512x512", size(sharedAfterDownloads().getParcelableExtra(Intent.EXTRA_STREAM)));
		item("1201").put("weixin_img1", "http://img.gone.example/a1201-1-2/640x640.jpg");// a host that cannot be reached
		row("1201").findViewById(R.id.fenxiang).performClick();
		// A Moments share that cannot fetch a picture ends the same way, with the toast and no
		// window started.
		failedDownload();
	}

	@Test
	public void momentsShareOfARowWithoutShareUrlCopiesItsOwnCommentAndScalesByHeightBand() throws Exception {
		open("7.0.0");
		Host.prefs().edit().putString("xuanxiangquan", "朋友圈发送全部图片").commit();
		View dress = row("1301");
		// Binding 1001 after 1301's row is held checks that the dress button uses its own article,
		// not the last one bound.
		row("1001");
		AccessibilitySampleService.vel = AccessibilitySampleService.cont = "冰丝";// as left by an earlier post
		dress.findViewById(R.id.fenxiang).performClick();
		assertEquals("法式碎花，收腰显瘦[心碎]不买后悔\n-----抢购方式-----\n查看商品：复制这条信息￥Md1pX3kLe￥，打开☞手机淘宝☜即可查看并下单！\n星WB 88", clip());
		assertEquals(clip(), AccessibilitySampleService.vel);
		assertEquals("💋美搭第1期，碎花连衣裙这样穿最显瘦🎈", AccessibilitySampleService.cont);
		Intent share = sharedAfterDownloads();
		assertEquals("💋美搭第1期，碎花连衣裙这样穿最显瘦🎈", share.getStringExtra("Kdescription"));
		// Working back from the shared sizes, the originals are 750x1000, 800x2000, 750x3000 and
		// 750x1000. Scaled by their band, they give 600x800, 480x1200, 375x1500 and 600x800.
		assertEquals(List.of("600x800", "480x1200", "375x1500", "600x800"), sizes(share));// heights 1000, 2000, 3000: 80%, 60%, 50%
	}
}
