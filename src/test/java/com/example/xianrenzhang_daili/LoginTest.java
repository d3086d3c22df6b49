/*
 * Drives the login activity by filling its account and password fields and tapping confirm, with
 * the backend reset before each test. Each test builds a fresh activity, then checks the latest
 * toast, whether the activity finishes, what the shared preferences hold and which activity is
 * started next.
 */
package com.example.xianrenzhang_daili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login job through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private login screen;

	@Before
	public void open() {
		// The backend is started and reloaded before the activity is built, so each test logs in
		// against the same data.
		Host.backend();
		screen = Robolectric.buildActivity(login.class).setup().get();
	}

	private void submit(String user, String password) {
		((EditText) screen.findViewById(R.id.zmap_dneglu_zhanghaoshuru)).setText(user);
		((EditText) screen.findViewById(R.id.zmap_dneglu_mimashuru)).setText(password);
		screen.findViewById(R.id.zmap_querendnegliu).performClick();
	}

	@Test
	public void emptyFieldOrWrongPasswordStays() throws Exception {
		// The empty-field check is answered at once, so its toast is read without waiting. The
		// wrong-password reply comes back from a worker thread, which is why the next check polls
		// with Host.until.
		submit("daili01", "");
		assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
		submit("daili01", "wrong");
		Host.until(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("", Host.prefs().getString("token", ""));
	}

	@Test
	public void rightPasswordStoresTheAgentAndOpensMainWindow() throws Exception {
		submit("daili01", "123456");
		// The activity finishing is the signal that login is done. The checks below rely on token,
		// rate and pid being stored by then.
		Host.until(screen::isFinishing);
		assertEquals(Host.TOKEN, Host.prefs().getString("token", ""));
		assertEquals(Host.RATE, Host.prefs().getString("rate", ""));
		assertEquals(Host.PID, Host.prefs().getString("pid", ""));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
