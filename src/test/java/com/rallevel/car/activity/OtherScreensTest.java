package com.rallevel.car.activity;

import static com.rallevel.car.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import backend.DuduServer;

import com.rallevel.car.Backend;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	DuduServer server;

	@Before
	public void setUp() {
		server = Backend.signedIn();
		CarNetUtil.getBaseInfo("S1001", new PreferenceUtil(RuntimeEnvironment.getApplication()));// as the launcher stores it
	}

	static <T extends Activity> T open(Class<T> c) {
		return Backend.open(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	static IdeaFeedbackActivity feedback(String text) {
		IdeaFeedbackActivity a = open(IdeaFeedbackActivity.class);
		((TextView) a.findViewById(R.id.recomment_content)).setText(text);
		a.findViewById(R.id.commit_button).performClick();
		return a;
	}

	/** Taps a row of the Other list and returns the screen it opened. */
	static Intent row(OtherActivity a, int position) {
		shadowOf((ListView) a.findViewById(R.id.orders)).performItemClick(position);
		return shadowOf(a).getNextStartedActivity();
	}

	// The text reaches the server's reports, then "反馈提交成功" and the screen closes.
	@Test
	public void feedback() {
		String text = "司机很准时 " + System.nanoTime();
		IdeaFeedbackActivity a = feedback(text);
		Backend.until(a::isFinishing);
		assertEquals("反馈提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(server.reports().contains(text));
	}

	// Feedback mistakes: blank sends nothing; spaces only get the server's refusal as a toast and the screen stays.
	@Test
	public void feedbackRejected() {
		int before = server.reports().size();
		IdeaFeedbackActivity a = feedback("");
		assertEquals("请输入要反馈的内容", ShadowToast.getTextOfLatestToast());
		IdeaFeedbackActivity b = feedback("   ");
		Backend.until(() -> "反馈内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing() || b.isFinishing());
		assertEquals(before, server.reports().size());
	}

	// Skin and city dialogs confirm the pick; Help and About open.
	@Test
	public void other() {
		OtherActivity a = open(OtherActivity.class);
		String[][] dialogs = { { "默认皮肤", "选择皮肤成功" }, { "北京", "选择城市成功" } };
		for (int i = 0; i < 2; i++) {
			row(a, i);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(dialogs[i][0], shadowOf(d).getItems()[0]);
			shadowOf(d).clickOnItem(0);
			assertEquals(dialogs[i][1], ShadowToast.getTextOfLatestToast());
			assertFalse(d.isShowing());
		}
		assertEquals(HelpActivity.class.getName(), row(a, 2).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), row(a, 3).getComponent().getClassName());
	}

	// Help and About, opened from Other, show their titles; About its name and version.
	@Test
	public void helpAndAbout() {
		OtherActivity a = open(OtherActivity.class);
		Activity help = Robolectric.buildActivity(HelpActivity.class, row(a, 2)).setup().get();
		assertEquals("使用帮助", text(help, R.id.titletext));
		Activity about = Robolectric.buildActivity(AboutActivity.class, row(a, 3)).setup().get();
		assertEquals("关于我们", text(about, R.id.titletext));
		assertEquals("嘟嘟叫车", text(about, R.id.titleb));
		assertEquals("版本：1.0", text(about, R.id.widget299));
	}

	// The stored weibo text is shown and shared through an ACTION_SEND chooser.
	@Test
	public void weiboRecommend() {
		new PreferenceUtil(RuntimeEnvironment.getApplication()).putString("weiboContent", "快来试试嘟嘟叫车");
		WeiboRecommendActivity a = open(WeiboRecommendActivity.class);
		assertEquals("快来试试嘟嘟叫车", text(a, R.id.recomment_content));
		a.findViewById(R.id.recomment_friend_button).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("快来试试嘟嘟叫车", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
