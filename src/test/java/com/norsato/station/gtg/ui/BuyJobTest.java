/*
 * Buying tests drive the order forms of the Coach96900 and Panyu coach kinds against the stub
 * server. The static helpers form a pipeline: coaches searches and waits for fares, and open
 * clicks the first coach. fill types the passenger and the captcha the server says the image
 * shows, and submit confirms and returns the stored order, or null when refused. Captchas are read
 * through a private form field named by the caller, so the same helpers serve forms whose field is
 * verifyId or verifyToken. Tests that change server or store state rely on the server being shared
 * and put fares back afterwards.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norsato.GTGApplication;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.District;
import com.norsato.system.StationStore;
import com.norsato.tern.UniteId;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.Coach96900;
import com.norsato.ticket.PanyuCoach;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 5: buying a Coach96900 ticket on site or by express, and a Panyu coach ticket; fare changes and sold-out coaches. */
public class BuyJobTest extends AppTestBase {
	/**
	 * The ID fill types when the form has none saved; BookJobTest checks that the order search
	 * opened with it.
	 */
	static final String ID_CARD = "440106199001011235";

	/** The coaches searched from stationName to dest, daysAhead days from today, with their fares loaded. */
	static CoachActivity coaches(String stationName, String dest, int daysAhead) {
		startToHome();
		CoachSearchActivity search = SearchJobTest.form(stationName, dest);
		// Add Date is clicked daysAhead − 1 times, so 1 leaves the search on its starting date and
		// 3 clicks twice.
		for (int i = 1; i < daysAhead; i++)
			click(search, R.id.btnAddDate);
		click(search, R.id.btnSearch);
		CoachActivity coaches = next(search, CoachActivity.class);
		ExpandableListAdapter groups = ((ExpandableListView) coaches.findViewById(R.id.lvCoach)).getExpandableListAdapter();
		// A fee of -1 marks a coach whose fare is not loaded yet, so the wait ends only when the
		// first coach is one of the two bought kinds and has its fare.
		waitFor("the fares", () -> groups.getChildrenCount(0) > 0 && (groups.getChild(0, 0) instanceof Coach96900
				|| groups.getChild(0, 0) instanceof PanyuCoach) && ((AbstractCoach) groups.getChild(0, 0)).getFee() != -1);
		return coaches;
	}

	/** The order form of the first coach listed. */
	static <T extends Activity> T open(CoachActivity coaches, Class<T> form) {
		ExpandableListView list = (ExpandableListView) coaches.findViewById(R.id.lvCoach);
		// Always the first child of the first group; the callers search routes where that is the
		// coach they mean.
		coaches.onChildClick(list, null, 0, 0, 0);
		return next(coaches, form);
	}

	/** Fills in the passenger (the ID unless one is saved) and count, and types the captcha as its image shows it (key in field keyField). */
	static void fill(Activity form, String keyField, int count) throws Exception {
		// The key is null while the captcha loads, and server.captchaCode needs it.
		waitFor("the captcha", () -> captchaKey(form, keyField) != null);
		((TextView) form.findViewById(R.id.txtMoblie)).setText("13800138000");
		((TextView) form.findViewById(R.id.txtRealName)).setText("张三");
		// Left unchanged when the form already shows a saved ID, so the order uses that one.
		if (text(form, R.id.txtIdCard).isEmpty()) // else a saved ID shows masked, as the user leaves it
			((TextView) form.findViewById(R.id.txtIdCard)).setText(ID_CARD);
		click(form, R.id.tvCount);
		// The count dialog lists counts from one, so count 2 clicks item 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(count - 1);
		((TextView) form.findViewById(R.id.txtVerifyNum)).setText(server.captchaCode((String) captchaKey(form, keyField)));
	}

	/** The key of the captcha the form shows (its field keyField), or null while one loads. */
	static Object captchaKey(Activity form, String keyField) {
		try {
			Field f = form.getClass().getDeclaredField(keyField);
			f.setAccessible(true);
			return f.get(form);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Changes the typed captcha into a wrong one; returns the key of the captcha it was typed for. */
	static Object mistypeCaptcha(Activity form, String keyField) {
		String code = text(form, R.id.txtVerifyNum);
		((TextView) form.findViewById(R.id.txtVerifyNum)).setText(code.substring(1) + (char) ('0' + (code.charAt(0) - '0' + 1) % 10));
		// The key is read while the refused captcha is still shown, so waitForNewCaptcha can tell
		// the new one from it.
		return captchaKey(form, keyField);
	}

	static void waitForNewCaptcha(Activity form, String keyField, Object refused) {
		// A null key means a captcha is still loading, so only a non-null key different from the
		// refused one counts.
		waitFor("a new captcha", () -> captchaKey(form, keyField) != null && !captchaKey(form, keyField).equals(refused));
	}

	/** Submits and confirms the notice; returns the order the detail screen opened, or null if none opened. */
	static AbstractOrder submit(Activity form, Class<? extends Activity> detail) {
		click(form, R.id.btnSubmit);
		// The confirm notice must be accepted before the form sends the order.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		// A stale toast from before would end this wait early, which is why the Panyu test resets
		// toasts before its second submit.
		waitFor("the order or its refusal", () -> shadowOf(form).peekNextStartedActivity() != null
				|| ShadowToast.getTextOfLatestToast() != null);
		if (shadowOf(form).peekNextStartedActivity() == null)
			return null;
		// The unite_id is read from the peeked intent before next consumes it, then the order is
		// fetched from the app's core by that id.
		UniteId uid = (UniteId) shadowOf(form).peekNextStartedActivity().getSerializableExtra("unite_id");
		next(form, detail);
		return (AbstractOrder) ((GTGApplication) RuntimeEnvironment.getApplication()).getCore().getRecordFor(uid);
	}

	static int json(String file, String key) throws Exception {
		// Reads an int field from a stub data file, so the tests follow the same numbers the
		// server serves.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/" + file)), "UTF-8")).getInt(key);
	}

	@Test
	public void expressOrderWithDistrictAndStreet() throws Exception {
		OrderBusEditActivity form = open(coaches("越秀东汽车站", "深圳", 3), OrderBusEditActivity.class);
		click(form, R.id.tv_express);
		assertTrue(form.expressMode);
		assertEquals("快递说明", text(form, R.id.tv_explain));
		click(form, R.id.tv_explain);
		assertEquals(server.getServiceUrl().replace("/union/c.m;", "/express"),
				next(form, ExpressExplainActivity.class).getIntent().getStringExtra("object"));
		click(form, R.id.tv_district);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(form, R.id.tv_street);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		((TextView) form.findViewById(R.id.tv_address)).setText("中山五路1号");
		fill(form, "verifyId", 1);
		// The express address is built as district, street and typed address with no separators.
		String where = text(form, R.id.tv_district) + text(form, R.id.tv_street) + "中山五路1号";
		AbstractOrder order = submit(form, OrderBusDetailActivity.class);
		// The expected line's second space-separated field is the fare, so the order amount less
		// the express fee must equal it.
		assertEquals(SearchJobTest.expected("0013", "深圳", 0, 24).get(0).split(" ")[1],
				String.valueOf(order.getAmount() - json("express.json", "fee")));
		assertEquals(where, order.getExpressAddress());
	}

	@Test
	public void onSiteOrderAndNoExpressWithin48Hours() throws Exception {
		OrderBusEditActivity form = open(coaches("越秀东汽车站", "深圳", 1), OrderBusEditActivity.class);
		// A coach one day ahead is within 48 hours, so express mode is refused with a tip and
		// stays off.
		click(form, R.id.tv_express);
		assertFalse(form.expressMode);
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipsTxt)).getText().toString().contains("48小时"));
		fill(form, "verifyId", 2);
		AbstractOrder order = submit(form, OrderBusDetailActivity.class);
		// Two tickets at the listed fare.
		assertEquals(2 * Integer.parseInt(SearchJobTest.expected("0013", "深圳", 0, 24).get(0).split(" ")[1]), order.getAmount());
		assertNull(order.getExpressAddress());
	}

	@Test
	public void panyuCoachOrderAfterAWrongCaptcha() throws Exception {
		OrderPanyuEditActivity form = open(coaches("番禺汽车客运站", "珠海", 1), OrderPanyuEditActivity.class);
		// The coach info ends with the route line for this Panyu coach.
		assertTrue(text(form, R.id.tvCoachInfoMore).endsWith("\n经南沙大桥，到珠海拱北"));
		fill(form, "verifyToken", 1);
		// a wrong captcha keeps the form and loads a new one
		Object refused = mistypeCaptcha(form, "verifyToken");
		// The refused order opens no detail screen, so submit returns null.
		assertNull(submit(form, OrderPanyuDetailActivity.class));
		waitForNewCaptcha(form, "verifyToken", refused);
		// Cleared so the refusal toast cannot end the second submit's wait.
		ShadowToast.reset();
		// fill types the new captcha; the ID field is already filled and kept.
		fill(form, "verifyToken", 1);
		AbstractOrder order = submit(form, OrderPanyuDetailActivity.class);
		assertEquals(Integer.parseInt(SearchJobTest.expected("9991", "珠海", 0, 24).get(0).split(" ")[1]), order.getAmount());
	}

	@Test
	public void changedFareAsksToConfirm() throws Exception {
		CoachActivity coaches = coaches("广州北站客运站", "韶关", 2);
		// The list's own fare poll may still be fetching this coach; stopped, only the form's check sees the new fare.
		Field poll = CoachActivity.class.getDeclaredField("pollTask");
		poll.setAccessible(true);
		CoachActivity.CoachPollTask task = (CoachActivity.CoachPollTask) poll.get(coaches);
		// Stopped and waited out so the fare change below is only seen by the form's own check.
		task.stop();
		waitFor("the fare poll to end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		// Fares are in cents, so 11000 shows as 110元 and the old fare is divided by 100 in the
		// message.
		int old = server.setFare("R11A", 11000);
		try {
			OrderBusEditActivity form = open(coaches, OrderBusEditActivity.class);
			waitFor("the fare check", () -> "110元".equals(text(form, R.id.tvFee)));
			Dialog confirm = ShadowDialog.getLatestDialog();
			assertEquals("班次票价有变动，已由 " + old / 100 + "元 更新为 110元 ，是否继续购买?",
					((TextView) confirm.findViewById(R.id.tipsTxt)).getText().toString());
		} finally {
			// Put back so later tests on the shared server see the stub fare.
			server.setFare("R11A", old);
		}
	}

	static StationStore store() {
		return (StationStore) ((GTGApplication) RuntimeEnvironment.getApplication()).getCore().getService(StationStore.class);
	}

	/** Three saved ID cards, one too short to show masked. */
	static void saveIdCards() {
		for (String id : new String[] { ID_CARD, "12345", OrderJobBase.ID_CARD })
			store().saveInputHistory(id, 1);
	}

	/** Types the first digit of the second saved ID the dropdown offers and picks the one entry left; returns that ID. */
	static String pickSecondIdCard(AutoCompleteTextView field) {
		String masked = (String) field.getAdapter().getItem(1);
		field.setText(masked.substring(0, 1));
		// The dropdown filters as the text changes, so the test waits until the typed character
		// leaves one entry.
		waitFor("the typed-out dropdown", () -> field.getAdapter().getCount() == 1);
		field.showDropDown();
		ShadowLooper.idleMainLooper(); // lays the dropdown's rows out
		// A completion at position 0 picks the only entry left.
		field.onCommitCompletion(new CompletionInfo(0, 0, null));
		ShadowLooper.idleMainLooper();
		assertEquals(masked, field.getText().toString());
		// The masked text maps back to the full ID, which the order must carry unmasked.
		return masked.equals(GtgUtil.maskIdCard(ID_CARD)) ? ID_CARD : OrderJobBase.ID_CARD;
	}

	@Test
	public void savedIdCardPickedFromTheTypedOutDropdownIsTheOneOrdered() throws Exception {
		saveIdCards();
		OrderBusEditActivity form = form(OrderJobBase.coach("0013", "深圳"));
		String id = pickSecondIdCard((AutoCompleteTextView) form.findViewById(R.id.txtIdCard));
		fill(form, "verifyId", 1);
		assertEquals(id, submit(form, OrderBusDetailActivity.class).getIdCard());
	}

	@Test
	public void formOpensWhenTheFirstDistrictHasNoStreets() {
		District first = (District) store().listDistricts().get(0);
		// The stored district loses its streets before the form reads the districts.
		first.setStreets(new ArrayList());
		OrderBusEditActivity form = form(OrderJobBase.coach("0013", "深圳"));
		assertEquals(first.getName(), text(form, R.id.tv_district));
		// With no streets the street tip stays empty and the form still opens.
		assertEquals("", text(form, R.id.tv_street_tip));
	}

	/** The order form of coach, opened as the coach list opens it (the coach saved first). */
	static OrderBusEditActivity form(AbstractCoach coach) {
		// The coach is saved first so the form can find it by its unite_id.
		coach.markDirty();
		coach.flush();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderBusEditActivity.class).putExtra("unite_id", coach.getUniteId());
		return Robolectric.buildActivity(OrderBusEditActivity.class, i).setup().get();
	}

	@Test
	public void soldOutRefused() throws Exception {
		CoachActivity coaches = coaches("广州北站客运站", "清远", 4); // R11B: 2 seats
		OrderBusEditActivity first = open(coaches, OrderBusEditActivity.class);
		// Two tickets take both seats of R11B.
		fill(first, "verifyId", 2);
		submit(first, OrderBusDetailActivity.class);
		OrderBusEditActivity second = open(coaches, OrderBusEditActivity.class);
		fill(second, "verifyId", 1);
		// The second order finds no seats left and opens no detail screen.
		assertNull(submit(second, OrderBusDetailActivity.class));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("余票不足"));
	}
}
