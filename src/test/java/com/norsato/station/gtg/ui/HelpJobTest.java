/*
 * The help pages are opened and their titles checked, then a crash on a background thread is
 * written to the log and the feedback screen is reached from the menu. Feedback is refused for a
 * bad e-mail and for blank text without reaching the server. It is then sent with real text, and
 * the server's received entry holds the e-mail, the text and the crash log, after which the log
 * reads as null.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the help pages open; feedback reaches the server with the crash log, which is then cleared. */
public class HelpJobTest extends AppTestBase {

	@Test
	public void helpPagesOpenAndFeedbackCarriesTheCrashLog() throws Exception {
		assertEquals("疑难解答", text(Robolectric.buildActivity(AnswerActivity.class).setup().get(), R.id.tvPageTitle));
		assertEquals("集团简介", text(Robolectric.buildActivity(GroupProfileActivity.class).setup().get(), R.id.tvPageTitle));

		// a crash on any thread is written to the log by CrashHandler
		crashOnAThread("job13 crash");
		// The log exists before feedback is sent, so it can be attached.
		assertTrue(GtgUtil.readLogGzip() != null);

		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		((ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
		FeedbackActivity feedback = next(menu, FeedbackActivity.class);
		// Counting what the server already holds lets the test find its own entry and confirm that
		// refusals send nothing.
		int before = server.feedbackReceived().size();

		// refused before sending: a bad e-mail, then a blank text
		((TextView) feedback.findViewById(R.id.txtEmail)).setText("rider@");
		((TextView) feedback.findViewById(R.id.txtContent)).setText("退票要多久到账？");
		click(feedback, R.id.btnSend);
		assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
		((TextView) feedback.findViewById(R.id.txtEmail)).setText("rider@example.com");
		((TextView) feedback.findViewById(R.id.txtContent)).setText("   ");
		click(feedback, R.id.btnSend);
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertEquals(before, server.feedbackReceived().size());

		((TextView) feedback.findViewById(R.id.txtContent)).setText("退票要多久到账？");
		click(feedback, R.id.btnSend);
		waitFor("the thanks", () -> feedback.isFinishing());
		assertEquals("我们已收到您的反馈，感谢您的支持！", ShadowToast.getTextOfLatestToast());
		// The entry holds the e-mail, then text ending in the typed content after a line break,
		// then the crash log.
		String[] got = server.feedbackReceived().get(before);
		assertEquals("rider@example.com", got[0]);
		assertTrue(got[1].endsWith("\n退票要多久到账？"));
		assertTrue(got[2].contains("job13 crash"));
		// Sending clears the log.
		assertNull(GtgUtil.readLogGzip());
	}
}
