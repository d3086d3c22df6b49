/*
 * Exercises the 我的 tab and the screens it opens: setting toggles saved to prefs, the report and
 * withdrawal screens, version update through DownloadManager, password change, the help screens,
 * auto-send through the accessibility service, and logout. Each test starts a backend and sets a
 * logged-in prefs; tests that change server state switch the token to their own agent, so other
 * tests still see the data they expect. A screen is opened by reading the next started intent from
 * the previous activity's shadow and building the named class with it, so every hop first checks
 * its target class.
 */
package com.example.xianrenzhang_daili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The 我的 tab (fragment3) of the main window and the screens it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WodeTest {
	/** Agents whose server state the tests change: daili02 (password), daili03 (balance). */
	private static final String DAILI02 = "tk-daili02-c41d2e", DAILI03 = "tk-daili03-9b7e15";
	/**
	 * Set by me(); a second call replaces it with a fresh window that reads the saved settings.
	 */
	private MainActivity main;

	@Before
	public void logIn() {
		Host.backend();
		Host.loggedIn();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the main window on its 我的 tab and gives that tab's view. */
	private View me() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.t3).performClick();
		idle();
		// The view is taken from the fragment in fragment3, so ids are looked up inside that tab
		// only.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment3).getView();
	}

	/** Clicks a row of the 我的 tab and opens the screen it starts. */
	private <T extends Activity> T open(int row, Class<T> kind) {
		me().findViewById(row).performClick();
		return next(main, kind);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/**
	 * Clicks a toggle once and checks the new label and the toast; two flips in a row return to
	 * the first choice.
	 */
	private static void flip(View me, int button, int label, String shown, String toast) {
		me.findViewById(button).performClick();
		assertEquals(shown, text(me, label));
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private <T extends Activity> T next(Activity from, Class<T> kind) {
		// Fails with a NullPointerException if nothing was started, so a missing navigation fails
		// here.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(kind.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(kind, intent).setup().get();
	}

	@Test
	public void settingsFlipPersistAndTheTaoCodeChoiceRefreshesTheLists() throws Exception {
		View me = me();
		main.findViewById(R.id.t2).performClick();// the lists of 基础库 are made when it shows
		idle();
		ListView push = main.getSupportFragmentManager().findFragmentById(R.id.fragment1).getView().findViewById(R.id.xlistview);
		// The 基础库 list lives in a quanbu fragment, found among all the fragments.
		Fragment all = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof quanbu).findFirst().get();
		ListView basic = all.getView().findViewById(R.id.xlistview);
		// Both adapters must exist before observers can be registered on them.
		Host.until(() -> push.getAdapter() != null && basic.getAdapter() != null);
		int[] changes = new int[1];
		// One observer on both lists counts every change notification.
		DataSetObserver count = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		push.getAdapter().registerDataSetObserver(count);
		basic.getAdapter().registerDataSetObserver(count);
		main.findViewById(R.id.t3).performClick();

		flip(me, R.id.qiehuan, R.id.fasong, "群发送全部图片", "已经切换为群发送全部图片");
		flip(me, R.id.qiehuan, R.id.fasong, "群发送首张图片", "已经切换为群发送首张图片");
		flip(me, R.id.qiehuanquan, R.id.fasongquan, "朋友圈发送全部图片", "已经切换为朋友圈发送全部图片");
		flip(me, R.id.tklqiehuan, R.id.tkl, "群发送淘口令", "发送群发送淘口令");
		flip(me, R.id.tklqiehuan, R.id.tkl, "群发送短连接", "发送群发送短连接");
		flip(me, R.id.quanwangqh, R.id.quanwangtkl, "全网发送淘口令", "发送全网发送淘口令");
		flip(me, R.id.erweima_q, R.id.erweima_q, "是", "确认生成二维码");
		flip(me, R.id.erweima_q, R.id.erweima_q, "否", "取消生成二维码");
		// The first eight flips change settings that do not touch the lists.
		assertEquals(0, changes[0]);
		flip(me, R.id.tklqiehuanquan, R.id.tklquan, "朋友圈发送淘口令", "发送朋友圈发送淘口令");
		flip(me, R.id.tklqiehuanquan, R.id.tklquan, "朋友圈发送短连接", "发送朋友圈发送短连接");
		// Idles so posted notifications have run before counting; 4 matches two flips each
		// notifying both lists.
		idle();
		assertEquals(4, changes[0]);
		EventBus.getDefault().removeAllStickyEvents();
		((EditText) me.findViewById(R.id.xwbsr)).setText("星WB 小尾巴");
		me.findViewById(R.id.xwbqd).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		// A new window reads the settings back, and each label shows its last choice.
		View again = me();
		assertEquals("群发送首张图片", text(again, R.id.fasong));
		assertEquals("朋友圈发送全部图片", text(again, R.id.fasongquan));
		assertEquals("群发送短连接", text(again, R.id.tkl));
		assertEquals("朋友圈发送短连接", text(again, R.id.tklquan));
		assertEquals("全网发送淘口令", text(again, R.id.quanwangtkl));
		assertEquals("否", text(again, R.id.erweima_q));
		assertEquals("星WB 小尾巴", text(again, R.id.xwbsr));
	}

	@Test
	public void reportShowsTheFiguresAndAWithdrawalLowersTheBalance() throws Exception {
		Host.prefs().edit().putString("token", DAILI03).commit();
		View me = me();
		// The report row appears only after the account reply has arrived.
		Host.until(() -> me.findViewById(R.id.baobiao_r).getVisibility() == View.VISIBLE);
		me.findViewById(R.id.baobiao_r).performClick();
		BaobiaoActivity report = next(main, BaobiaoActivity.class);
		// The report screen saves the balance to prefs as money; waiting for it ensures the views
		// are filled.
		Host.until(() -> "300.00".equals(Host.prefs().getString("money", "")));
		assertEquals("300.00", text(report, R.id.baobiao_yue));
		assertEquals("860.40", text(report, R.id.shangyuejiesuanshouyi));

		report.findViewById(R.id.baobiao_tixian).performClick();
		TiXianActivity withdraw = next(report, TiXianActivity.class);
		// The amount field starts filled with the whole balance.
		assertEquals("300.00", text(withdraw, R.id.tixianjine_e));
		((EditText) withdraw.findViewById(R.id.tixianjine_e)).setText("120");
		((EditText) withdraw.findViewById(R.id.zhifubao_e)).setText("agent03@alipay.example");
		withdraw.findViewById(R.id.tixian_tx).performClick();
		Host.until(() -> "成功提交".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh report screen fetches the balance again: 300.00 - 120 = 180.00.
		BaobiaoActivity after = Robolectric.buildActivity(BaobiaoActivity.class).setup().get();
		Host.until(() -> "180.00".equals(text(after, R.id.baobiao_yue)));
	}

	@Test
	public void withoutReportNoRowAndWithdrawalsRefused() throws Exception {
		Host.prefs().edit().putString("token", DAILI02).commit();
		View me = me();
		// is_baobiao 2 marks an agent without a report, so the row stays GONE.
		Host.until(() -> "2".equals(Host.prefs().getString("is_baobiao", "")));
		assertEquals(View.GONE, me.findViewById(R.id.baobiao_r).getVisibility());

		// money is set directly, so the limit check compares against 256.80.
		Host.loggedIn().edit().putString("money", "256.80").commit();
		TiXianActivity withdraw = Robolectric.buildActivity(TiXianActivity.class).setup().get();
		EditText amount = withdraw.findViewById(R.id.tixianjine_e), account = withdraw.findViewById(R.id.zhifubao_e);
		// Checks run in order: empty amount, an amount above the balance (256.81 > 256.80), an
		// empty account, then the server's refusal of 5 as below its minimum.
		amount.setText("");
		withdraw.findViewById(R.id.tixian_tx).performClick();
		assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
		amount.setText("256.81");
		withdraw.findViewById(R.id.tixian_tx).performClick();
		assertEquals("别想太多，你没那么多钱", ShadowToast.getTextOfLatestToast());
		amount.setText("5");
		withdraw.findViewById(R.id.tixian_tx).performClick();
		assertEquals("支付宝账号不能为空", ShadowToast.getTextOfLatestToast());
		account.setText("agent01@alipay.example");
		withdraw.findViewById(R.id.tixian_tx).performClick();
		Host.until(() -> "提现金额不能低于10元".equals(ShadowToast.getTextOfLatestToast()));
		// With the backend stopped, the same request fails at the network level.
		server.Backend.stop();
		withdraw.findViewById(R.id.tixian_tx).performClick();
		Host.until(() -> "提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void updateDownloadsTheNewVersionAndInstallsIt() throws Exception {
		View me = me();
		me.findViewById(R.id.gengxinbanben).performClick();
		// The update popup appears only after the version reply says a newer version exists.
		Host.until(() -> shadowOf(main.getApplication()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.gengxin).performClick();
		assertFalse(popup.isShowing());
		DownloadManager downloads = main.getSystemService(DownloadManager.class);
		// The first enqueued request is read back under id 0, so the completion broadcast carries
		// 0.
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
		// Waits until the app has registered its completion receiver, which happens once it has
		// enqueued the download.
		Host.until(() -> shadowOf(main.getApplication()).hasReceiverForIntent(done));
		DownloadManager.Request request = shadowOf(downloads).getRequest(0);
		assertEquals("http://api.example/apk/weiquanyi-2.apk", shadowOf(request).getUri().toString());

		// A completion for another id, 7, must not start the installer.
		main.sendBroadcast(new Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		main.sendBroadcast(done);
		idle();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(shadowOf(request).getDestination(), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// After starting the installer the app kills its own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void sameVersionHasNoUpdateAndCancelClosesThePopup() throws Exception {
		View me = me();
		// With versionCode 2 there is no update and no popup; with 1 the popup shows.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
		me.findViewById(R.id.gengxinbanben).performClick();
		Host.until(() -> "暂无更新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main.getApplication()).getLatestPopupWindow());

		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 1;
		me.findViewById(R.id.gengxinbanben).performClick();
		Host.until(() -> shadowOf(main.getApplication()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		// Cancel closes the popup and enqueues no download.
		popup.getContentView().findViewById(R.id.quxiao).performClick();
		assertFalse(popup.isShowing());
		assertEquals(0, shadowOf(main.getSystemService(DownloadManager.class)).getRequestCount());
	}

	/**
	 * Fills the old, new and repeated passwords, then submits.
	 */
	private static void change(Password screen, String old, String neu, String again) {
		((EditText) screen.findViewById(R.id.pa_emima)).setText(old);
		((EditText) screen.findViewById(R.id.pa_emimax)).setText(neu);
		((EditText) screen.findViewById(R.id.pa_emimax2)).setText(again);
		screen.findViewById(R.id.queren).performClick();
	}

	@Test
	public void passwordChangesAndCloses() throws Exception {
		Host.prefs().edit().putString("token", DAILI02).commit();
		Password screen = open(R.id.xiugaimima, Password.class);
		// 654321 is daili02's password on the backend, so this change succeeds and the screen
		// closes.
		change(screen, "654321", "abc789", "abc789");
		Host.until(screen::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordEmptyMismatchOrWrongOldStays() throws Exception {
		Host.prefs().edit().putString("token", DAILI02).commit();
		Password screen = Robolectric.buildActivity(Password.class).setup().get();
		// An empty repeat and a mismatch are rejected locally; only the wrong old password reaches
		// the server, so that toast is awaited.
		change(screen, "654321", "abc789", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		change(screen, "654321", "abc789", "abc788");
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		change(screen, "000000", "abc789", "abc789");
		Host.until(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The screen stays open after a failed change.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void tutorialAndQuestionsOpenAndGoBack() {
		Activity tutorial = open(R.id.shiyongjiaocheng, shiyongjiaocheng.class);
		tutorial.findViewById(R.id.ps_fanhui).performClick();
		assertTrue(tutorial.isFinishing());
		Activity questions = open(R.id.wentizhongxin, changjianwenti.class);
		questions.findViewById(R.id.ps_fanhui).performClick();
		assertTrue(questions.isFinishing());
	}

	@Test
	public void autoSendOpensAccessibilitySettingsAndWeChatWhoseMomentsTextIsFilledOncePerShare() {
		// The chat app must look installed for the start button to launch it; the next test leaves
		// it out and gets a toast instead.
		Host.wechat("6.7.3");
		Automaticactivity screen = open(R.id.my_zidong, Automaticactivity.class);
		screen.findViewById(R.id.openquan).performClick();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		screen.findViewById(R.id.zidongfa_kaishi).performClick();
		assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Builds a window with a plain child and an editable field; only the editable field should
		// receive text.
		AccessibilitySampleService service = Robolectric.setupService(AccessibilitySampleService.class);
		AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain(), field = AccessibilityNodeInfo.obtain();
		field.setEditable(true);
		shadowOf(window).addChild(AccessibilityNodeInfo.obtain());
		shadowOf(window).addChild(field);
		shadowOf(service).setRootInActiveWindow(window);
		AccessibilityEvent compose = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		compose.setClassName("com.tencent.mm.plugin.sns.ui.SnsUploadUI");
		// These statics carry the share's text into the service; a second identical event must not
		// fill again.
		AccessibilitySampleService.flag = false;// a share to Moments sets these
		AccessibilitySampleService.cont = "文案";
		AccessibilitySampleService.vel = "评论 ￥Fs1qW8xTa￥";
		// Two identical events yield exactly one text: cont and vel joined by a line break.
		service.onAccessibilityEvent(compose);
		service.onAccessibilityEvent(compose);
		assertEquals(List.of("文案\n评论 ￥Fs1qW8xTa￥"), filled(field));
	}

	/** The texts the service set into the node. */
	private static List<String> filled(AccessibilityNodeInfo node) {
		// Keeps only ACTION_SET_TEXT actions and takes their text argument.
		return shadowOf(node).getPerformedActionsWithArgs().stream().filter(a -> a.first == AccessibilityNodeInfo.ACTION_SET_TEXT)
				.map(a -> a.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()).toList();
	}

	@Test
	public void autoSendWithoutWeChatOrOnAnotherWindowDoesNothing() {
		Automaticactivity screen = Robolectric.buildActivity(Automaticactivity.class).setup().get();
		screen.findViewById(R.id.zidongfa_kaishi).performClick();
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		AccessibilitySampleService service = Robolectric.setupService(AccessibilitySampleService.class);
		AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
		field.setEditable(true);
		// Here the editable field is itself the window root.
		shadowOf(service).setRootInActiveWindow(field);
		AccessibilityEvent chat = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		chat.setClassName("com.tencent.mm.ui.LauncherUI");
		// With cont null the filled text is vel alone.
		AccessibilitySampleService.flag = false;
		AccessibilitySampleService.cont = null;
		AccessibilitySampleService.vel = "评论";
		// A chat window event fills nothing; only the moments upload window does.
		service.onAccessibilityEvent(chat);
		assertEquals(List.of(), filled(field));
		chat.setClassName("com.tencent.mm.plugin.sns.ui.SnsUploadUI");
		service.onAccessibilityEvent(chat);
		assertEquals(List.of("评论"), filled(field));
	}

	@Test
	public void logoutClearsThePrefsAndShowsTheLoginForm() {
		login form = open(R.id.tuichu, login.class);
		assertTrue(main.isFinishing());
		// Logout empties every prefs entry.
		assertTrue(Host.prefs().getAll().isEmpty());
		assertNotNull(form.findViewById(R.id.zmap_querendnegliu));
	}
}
