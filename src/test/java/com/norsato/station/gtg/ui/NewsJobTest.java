/*
 * Runs PushService's long poll against the test server and checks what reaches the phone. Station
 * spreads become notifications, then appear newest first in the spread list; opening one marks it
 * read and lowers the tab count, and the edit screen hides checked rows. The second test posts a
 * message from this phone, has the server answer it, and expects a reply notification and the
 * reply in the message list. Each test shortens or lengthens the server's poll hold and restores
 * it to 60 s in finally, so later tests see the usual hold.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.GTGApplication;
import com.norsato.background.PushService;
import com.norsato.station.gtg.R;
import com.norsato.system.StationMessage;
import com.norsato.system.StationStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 12: the long poll brings spreads and replies as notifications; the spread list, reading, hiding; replies. */
public class NewsJobTest extends AppTestBase {

	/**
	 * Titles of the spreads in the stub news data. Any of them appearing in a notification shows
	 * that the first poll has arrived.
	 */
	private static final List<String> NEWS = java.util.Arrays.asList("春运售票安排", "番禺快线加班车", "汕头线路调整");

	private static String title(Notification n) {
		// String.valueOf turns a missing title into the text null instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static List<String> titles(NotificationManager nm) {
		List<String> out = new ArrayList<>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			out.add(title(n));
		return out;
	}

	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			// An enabled icon marks an unread spread and is shown as a leading *, so a whole list
			// compares as one string.
			out.add((v.findViewById(R.id.spread_item_icon).isEnabled() ? "*" : "") + ((TextView) v.findViewById(R.id.tvTitle)).getText());
		}
		return out;
	}

	/** The rows of the message asked in this test. */
	private static List<Map<?, ?>> mine(ListView list) {
		List<Map<?, ?>> out = new ArrayList<>();
		// The adapter can still be null before the list loads, so the loop checks it on every turn
		// and waitFor can keep polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if ("有到韶关的夜班车吗？".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("content")))
				out.add((Map<?, ?>) list.getAdapter().getItem(i));
		return out;
	}

	@Test
	public void pollNotifiesSpreadsListedNewestFirstReadAndHidden() {
		server.setPollHoldMillis(20000);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<PushService> push = Robolectric.buildService(PushService.class, new Intent().putExtra("option", true))
				.create().startCommand(0, 0);
		try {
			// the first poll brings the stations' spreads of news.json, notified as one
			waitFor("the spreads' notification", () -> titles(nm).stream().anyMatch(NEWS::contains));
			server.publishSpread("0011", "北站检票口调整", "北站检票口移至二楼。");
			waitFor("the new spread's notification", () -> titles(nm).contains("北站检票口调整"));
		} finally {
			// Destroying the service ends its polling before the list screens are opened.
			push.destroy();
			server.setPollHoldMillis(60000);
		}

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button tab = (Button) main.getWindow().getDecorView().findViewWithTag("SpreadActivity");
		// The tab counts unread spreads: the three from the stub data plus the one published
		// above.
		assertEquals("最新消息(4)", tab.getText().toString());
		tab.performClick();
		SpreadActivity spreads = next(main, SpreadActivity.class);
		ListView list = (ListView) spreads.findViewById(R.id.lvSpread);
		waitFor("the spreads", () -> list.getAdapter().getCount() == 4);
		// Newest first: the spread published in this test leads, followed by the stub spreads in
		// the reverse of NEWS order.
		assertEquals("[*北站检票口调整, *汕头线路调整, *番禺快线加班车, *春运售票安排]", rows(list).toString());

		// opening one marks it read, lowers the count and shows it
		list.performItemClick(null, 1, 1);
		SpreadDetailActivity detail = next(spreads, SpreadDetailActivity.class);
		// The count is redrawn after the read is stored, so it is polled for.
		waitFor("the lower count", () -> "最新消息(3)".equals(tab.getText().toString()));
		assertEquals("天河北至汕头夜班车改为22:00发车。", text(detail, R.id.tvContent));
		assertEquals("[*北站检票口调整, 汕头线路调整, *番禺快线加班车, *春运售票安排]", rows(list).toString());

		// editing hides the checked ones
		spreads.findViewById(R.id.btnEdit).performClick();
		SpreadEditActivity edit = next(spreads, SpreadEditActivity.class);
		ListView checks = (ListView) edit.findViewById(R.id.lvSpread);
		// Each click is given the row's own view so the edit adapter can tick it. Rows 0 and 2 are
		// the published spread and the 番禺 spread, which leaves the two rows asserted below.
		checks.performItemClick(checks.getAdapter().getView(0, null, checks), 0, 0);
		checks.performItemClick(checks.getAdapter().getView(2, null, checks), 2, 2);
		click(edit, R.id.btnDel);
		assertEquals("[汕头线路调整, *春运售票安排]", rows(checks).toString());
		// A new SpreadActivity reloads the list, showing the hidden rows stay hidden and did not
		// only vanish from the edit screen.
		SpreadActivity again = Robolectric.buildActivity(SpreadActivity.class).setup().get();
		ListView left = (ListView) again.findViewById(R.id.lvSpread);
		waitFor("the spreads left", () -> left.getAdapter().getCount() == 2);
	}

	@Test
	public void repliesToThisPhonesMessagesAreShownAndNotified() throws Exception {
		StationJobTest.importStations();
		StationStore store = (StationStore) ((GTGApplication) RuntimeEnvironment.getApplication()).getCore()
				.getService(StationStore.class);
		MessageActivity page = Robolectric.buildActivity(MessageActivity.class).setup().get();
		((TextView) page.findViewById(R.id.txtContent)).setText("有到韶关的夜班车吗？");
		click(page, R.id.btnSubmit);
		ListView list = (ListView) page.findViewById(R.id.lvMessage);
		waitFor("my message", () -> mine(list).size() == 1);
		// replyMessage needs the store's local id of the sent message to answer exactly this one.
		String id = ((StationMessage) store.listLocalMessages().stream()
				.filter(m -> "有到韶关的夜班车吗？".equals(((StationMessage) m).getContent())).findFirst().get()).getUniteId().getLocalId();

		// A 300 ms hold makes empty polls return quickly, so the reply is picked up within the
		// wait.
		server.setPollHoldMillis(300);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<PushService> push = Robolectric.buildService(PushService.class).create().startCommand(0, 0);
		try {
			waitFor("the spreads' notification", () -> titles(nm).stream().anyMatch(NEWS::contains));
			Thread.sleep(1000); // the next poll has come back empty: the one after it comes seconds later
			// no reply yet, and other phones' answered messages are not this phone's replies
			assertFalse(titles(nm).contains("你的留言有新的回复"));
			// The server answers only after the check that no reply notification exists yet, so
			// the notification awaited below can come only from this reply.
			assertTrue(server.replyMessage(id, "每晚21:30有一班。"));
			waitFor("the reply's notification", () -> titles(nm).contains("你的留言有新的回复"));
			assertEquals("每晚21:30有一班。",
					String.valueOf(shadowOf(nm).getNotification(R.layout.message).extras.getCharSequence(Notification.EXTRA_TEXT)));
		} finally {
			push.destroy();
			server.setPollHoldMillis(60000);
		}

		MessageActivity again = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView replies = (ListView) again.findViewById(R.id.lvMessage);
		// The test waits only for the adapter to exist; mine then filters the rows down to this
		// test's message.
		waitFor("the replies", () -> replies.getAdapter() != null);
		assertEquals(1, mine(replies).size());
		assertEquals("每晚21:30有一班。", mine(replies).get(0).get("reply"));
	}
}
