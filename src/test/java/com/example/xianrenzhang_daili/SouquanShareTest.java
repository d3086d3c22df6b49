/*
 * Tests the share popup opened by tapping a goods item in the search tab. Its copy button puts on
 * the clipboard a text built from the goods, the code kind chosen in prefs and a saved tail text.
 * The group and moments buttons save the goods picture and start the chat app with it. Each test
 * builds its own window through search(wechat, keyword, count), which starts the backend, sets the
 * installed chat app version and runs the search. The code arrives asynchronously, so copies are
 * repeated until it has come, and one test reads the fragment's handler to race a late answer
 * against a second tap.
 */
package com.example.xianrenzhang_daili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 全网搜券's share popup: the tao code or short link from getTaoCode, 复制, 微信群 and 朋友圈 to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class SouquanShareTest {
	private static final String BOTTLE = "保温杯\n原价 29.9  现价 26.9\n";// 29.90 - coupon 3
	/**
	 * The short-link form used when quanwangtkl chooses short links; the pid part ends with
	 * Host.PID.
	 */
	private static final String LINK = "打开短连接：http://api.example/s/560091530?activityid=c3bf408de&pid=" + Host.PID;
	private MainActivity main;
	private RecyclerView grid;

	/** Opens 全网搜券 with WeChat of that version and searches for the keyword. */
	private void search(String wechat, String keyword, int count) throws Exception {
		Host.backend();
		Host.wechat(wechat);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.t4).performClick();
		grid = main.findViewById(R.id.recyclerview);
		search(keyword, count);
	}

	/**
	 * A second search in the same window reaches other goods without building the activity again.
	 */
	private void search(String keyword, int count) throws Exception {
		RecyclerView.Adapter<?> before = grid.getAdapter();
		((EditText) main.findViewById(R.id.sousuo_es)).setText(keyword);
		main.findViewById(R.id.s_sos).performClick();
		// Waits for a new adapter holding exactly count goods, for example 1 for a single-match
		// keyword and 20 for 包邮.
		Host.until(() -> grid.getAdapter() != before && grid.getAdapter().getItemCount() == count);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the goods; the share popup opens. */
	private View tap(int position) {
		grid.getLayoutManager().findViewByPosition(position).performClick();
		// The popup is a separate window outside the activity's views, so it is found through the
		// application shadow's latest popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private String clip() {
		CharSequence text = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
		// An empty clipboard gives empty text instead of null, so contains and matches can run
		// before anything is copied.
		return text == null ? "" : text.toString();
	}

	/** Taps 复制 until the answer of getTaoCode has come. */
	private void copyWhenCoded(View popup, String code) throws Exception {
		// The click sits inside the poll because a tap before the code arrives copies a text
		// without it; tapping again picks up the code once it is there.
		Host.until(() -> {
			popup.findViewById(R.id.fxfztaokouling).performClick();
			return clip().contains(code);
		});
	}

	private Intent wechat() throws Exception {
		// Peeks first so that waiting does not consume the intent; getNextStartedActivity then
		// removes it, leaving the queue clear for the next share.
		Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static BitmapFactory.Options picture(Uri file) {
		// The saved file must exist and be non-empty before its bounds are decoded.
		assertTrue(new File(file.getPath()).length() > 0);
		BitmapFactory.Options size = new BitmapFactory.Options();
		// inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), size);
		return size;
	}

	@Test
	public void tapCopiesTheTaoCodeAndHandsThePictureToWeChatGroupsAndMoments() throws Exception {
		// quanwangtkl selects the tao-code kind of copy, and xwb is the tail text added after the
		// code.
		Host.loggedIn().edit().putString("quanwangtkl", "全网发送淘口令").putString("xwb", "加群：xrz01").commit();
		search("6.7.3", "保温杯", 1);
		View popup = tap(0);
		assertEquals("全网发送淘口令", ((TextView) popup.findViewById(R.id.fxfztaokouling)).getText().toString());
		// A ￥ on the clipboard marks the arrival of a code.
		copyWhenCoded(popup, "￥");
		// The regex checks the whole layout: the goods head, the section line, a code between two
		// ￥ signs, two spaces, then the tail.
		assertTrue(clip(), clip().matches(BOTTLE + "---抢购方式---\n复制淘口令：￥[0-9a-z]+￥  加群：xrz01"));
		// Cuts out the code with both ￥ signs, to compare exactly in the later texts.
		String code = clip().substring(clip().indexOf("￥"), clip().lastIndexOf("￥") + 1);
		assertEquals("淘口令已经复制到粘贴板", ShadowToast.getTextOfLatestToast());

		// The group share copies the head, the introduction, then the code and tail, with one line
		// break before the section line.
		popup.findViewById(R.id.fxweixinqun).performClick();
		String introduce = "女 大容量便携，领券立减3元，好评如潮[两颗心]";
		assertEquals(BOTTLE + introduce + "\n---抢购方式---\n复制淘口令：" + code + "  加群：xrz01", clip());
		Intent group = wechat();
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", group.getComponent().getClassName());
		assertEquals(512, picture(group.getParcelableExtra(Intent.EXTRA_STREAM)).outHeight);// 640 x 80%

		// The same goods is reopened for moments, and the copy must carry the same code as before.
		popup = tap(0);
		copyWhenCoded(popup, code);
		popup.findViewById(R.id.fxpengyouquan).performClick();
		// The moments text has three spaces before the tail, against two in the copy and group
		// texts.
		String moments = BOTTLE + "---抢购方式---\n复制淘口令：" + code + "   加群：xrz01";
		assertEquals(moments, clip());
		// The accessibility service reads the full text from its static vel field, while the prefs
		// key vel holds only the introduction.
		assertEquals(moments, AccessibilitySampleService.vel);
		assertEquals(introduce, Host.prefs().getString("vel", ""));
		Intent timeline = wechat();
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", timeline.getComponent().getClassName());
		// Moments gets the introduction as Kdescription and exactly one picture in a list extra.
		assertEquals(introduce, timeline.getStringExtra("Kdescription"));
		assertEquals(1, timeline.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		picture(timeline.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
	}

	@Test
	public void copyFollowsThe全网SettingNeverAnotherGoodsCodeAndWeChat667GetsTheIntroduce() throws Exception {
		// No quanwangtkl is saved here, so the button keeps its default label and the copy holds
		// no code.
		Host.loggedIn();
		search("6.6.7", "包邮", 20);// 保温杯, 防晒霜, ...
		View popup = tap(0);
		assertEquals("复制淘口令", ((TextView) popup.findViewById(R.id.fxfztaokouling)).getText().toString());// 全网 unset
		popup.findViewById(R.id.fxfztaokouling).performClick();
		// Without a code the copy ends with two spaces after the section line.
		assertEquals(BOTTLE + "---抢购方式---\n  ", clip());

		// The new choice is read when the popup is next opened.
		Host.prefs().edit().putString("quanwangtkl", "全网发送短连接").commit();
		popup = tap(0);
		assertEquals("全网发送短连接", ((TextView) popup.findViewById(R.id.fxfztaokouling)).getText().toString());
		copyWhenCoded(popup, LINK);
		assertEquals(BOTTLE + "---抢购方式---\n" + LINK + "  ", clip());
		// Goods 1 is copied at once: its own head appears, but the code slot stays empty and the
		// link received for goods 0 is not reused.
		tap(1).findViewById(R.id.fxfztaokouling).performClick();// before 防晒霜's answer has come
		assertEquals("防晒霜\n原价 69.0  现价 64.0\n---抢购方式---\n  ", clip());

		// With chat app version 6.6.7 a moments share puts only the introduction on the clipboard,
		// not the full text that 6.7.3 gets.
		tap(0).findViewById(R.id.fxpengyouquan).performClick();
		assertEquals("女 大容量便携，领券立减3元，好评如潮[两颗心]", clip());
		wechat();
	}

	@Test
	public void aLateCodeOfTheGoodsTappedBeforeIsNotCopiedForTheNext() throws Exception {
		Host.loggedIn().edit().putString("quanwangtkl", "全网发送淘口令").commit();
		search("6.7.3", "包邮", 20);
		// The fragment's private handler receives the code answer as message 3 on the main thread.
		Field field = souquanwnag.class.getDeclaredField("handler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(main.getSupportFragmentManager().findFragmentById(R.id.fragment4));
		tap(0);
		// Polls every 10 ms, at most 1500 times, about 15 s, without idling the main looper, so
		// the answer for goods 0 stays queued.
		for (int i = 0; !handler.hasMessages(3); i++) {// until 保温杯's code waits in the main queue
			assertTrue(i < 1500);
			Thread.sleep(10);
		}
		server.Backend.stop();// 防晒霜's never comes
		// The second tap happens while the message for goods 0 is still queued; the wait below
		// lets it run.
		View popup = tap(1);
		Host.until(() -> !handler.hasMessages(3));
		popup.findViewById(R.id.fxfztaokouling).performClick();
		// The late code for goods 0 must not land in the copy for goods 1.
		assertEquals("防晒霜\n原价 69.0  现价 64.0\n---抢购方式---\n  ", clip());
	}

	@Test
	public void anAnswerWithoutShareUrlSaysTheTaoCodeFailed() throws Exception {
		// An unknown token makes the getTaoCode answer come back without a share url.
		Host.loggedIn().edit().putString("token", "tk-no-longer-known").putString("quanwangtkl", "全网发送淘口令").commit();
		search("6.7.3", "保温杯", 1);
		View popup = tap(0);
		// The toast is the only sign of the failure; the copy afterwards has an empty code slot.
		Host.until(() -> "生成淘口令失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		popup.findViewById(R.id.fxfztaokouling).performClick();
		assertEquals(BOTTLE + "---抢购方式---\n  ", clip());
	}

	@Test
	public void picturesExactly2000Or3000HighAreScaledByTheirBand() throws Exception {
		Host.loggedIn();
		// Exactly 2000 high falls in the 60% band: 800 × 0.6 = 480 and 2000 × 0.6 = 1200.
		search("6.7.3", "拖鞋", 1);// 800x2000
		tap(0).findViewById(R.id.fxweixinqun).performClick();
		BitmapFactory.Options size = picture(wechat().getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("480x1200", size.outWidth + "x" + size.outHeight);// 60%
		// Exactly 3000 high falls in the 50% band: 750 / 2 = 375 and 3000 / 2 = 1500.
		search("蓝牙耳机", 1);// 750x3000
		tap(0).findViewById(R.id.fxpengyouquan).performClick();
		size = picture(wechat().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
		assertEquals("375x1500", size.outWidth + "x" + size.outHeight);// 50%
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)// decodes as a device does: no picture, no bitmap
	public void aPictureHostAnsweringNoImageEndsTheWaitAndSaysSo() throws Exception {
		Host.loggedIn();
		search("6.7.3", "保温杯", 1);
		// Every request to the picture host gets 404 with no body, so there is no image to decode.
		try (AutoCloseable img = Host.divert("img.example", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		})) {
			tap(0).findViewById(R.id.fxweixinqun).performClick();
			Host.until(() -> "分享失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			// The progress dialog must be closed on this failure too.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void aPictureThatCannotBeSavedEndsTheWaitAndTheNextShareHandsItsOwn() throws Exception {
		Host.loggedIn();
		search("6.7.3", "保温杯", 1);
		// A plain file takes the download folder's name, so the folder cannot be made there and
		// the save fails.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "weixinimgdownloads").createNewFile());// no folder to save in
		View popup = tap(0);
		popup.findViewById(R.id.fxweixinqun).performClick();
		Host.until(() -> "分享失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A second tap on the same popup must still hand a picture, 512 high like the first test's
		// group share.
		popup.findViewById(R.id.fxweixinqun).performClick();
		assertEquals(512, picture(wechat().getParcelableExtra(Intent.EXTRA_STREAM)).outHeight);
	}
}
