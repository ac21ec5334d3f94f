/*
 * Robolectric tests that drive the points, shop and membership screens against a shared test
 * server and then check both the screens and the user state the server holds. Each test signs up a
 * fresh account through openSetting and may seed point lines with server.addCredit. It then taps
 * views and polls with waitFor until the asynchronous replies reach the UI. Server-side results
 * are read back through state, which parses server.userState as JSON, and num. One test stops the
 * server and restarts it in a finally block, so later steps and tests can reach it again.
 */
package com.dortarex.mixin.integral.ui;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.SettingMember;
import com.dortarex.mixin.app.ui.setting.Setting;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.integral.bean.IntegralExchange;
import com.dortarex.mixin.integral.db.UserDataDB;
import com.dortarex.mixin.integral.utils.WebviewShow;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Points and membership. Setting -> IntegralActivity (balance, invitation code) ->
 * IntegralDetailActivity (the log), IntegralExchangeActivity (the shop) -> WebviewShow (redeem);
 * Setting -> SettingMember. Membership is what the server says; nothing here pays for it.
 */
public class PointsTest extends AppTestBase {

	/**
	 * One password for every account signed up here, including the inviting Peer.
	 */
	private static final String PASSWORD = "secret1";

	@Test
	public void pointsAreShownListedAndSpentInTheShop() throws Exception {
		Setting setting = openSetting("pointsa1");
		// Two credits of 500 and 30, so the balance at the next wait is 530.
		server.addCredit("pointsa1", 500, "Welcome gift");
		server.addCredit("pointsa1", 30, "Daily sign-in");

		tap(setting, R.id.fl_cloud_integral_total);
		final IntegralActivity points = next(setting, IntegralActivity.class);
		waitFor("the balance", () -> text(points, R.id.tv_integral_earn_total).contains("530"));

		tap(points, R.id.integral_btn_detail);
		IntegralDetailActivity log = next(points, IntegralDetailActivity.class);
		final ListView lines = (ListView) log.findViewById(R.id.lv_integral_detail_listview);
		// Two log rows, one per credit, with the list header left out by rows.
		waitFor("the log", () -> rows(lines) == 2);
		assertTrue(rowTexts(lines).contains("Welcome gift"));
		assertTrue(rowTexts(lines).contains("Daily sign-in"));

		tap(points, R.id.integral_btn_exchange);
		final IntegralExchangeActivity shop = next(points, IntegralExchangeActivity.class);
		final ListView goods = (ListView) shop.findViewById(R.id.lv_integral_exchange_listview);
		waitFor("the shop", () -> goods.getAdapter().getCount() == 2);
		// The item is read before the click so that its price and used count can be compared after
		// the redeem.
		IntegralExchange item = (IntegralExchange) goods.getAdapter().getItem(1);
		goods.performItemClick(goods.getAdapter().getView(1, null, goods), 1, 1);
		// The shop starts the redeem page for a result; the captured intent opens it, and the same
		// intent is used again when the result is delivered.
		IntentForResult started = shadowOf(shop).getNextStartedActivityForResult();
		final WebviewShow page = open(started.intent);
		assertEquals(item.getLink(), shadowOf((WebView) page.findViewById(R.id.integral_wv_show_web_view)).getLastLoadedUrl());

		// Cloud space is read before redeeming so that the increase can be checked afterwards.
		long cloud = num(state("pointsa1").get("cloudTotal"));
		tap(page, R.id.integral_exchange_btn);
		waitFor("the item redeemed", () -> page.isFinishing());
		assertEquals(page.getString(R.string.integral_goods_exchange_succ), ShadowToast.getTextOfLatestToast());
		// 530 minus the item's price, with the price read from the shop list.
		assertEquals(530 - item.getPrice(), num(state("pointsa1").get("credit")));
		assertTrue(num(state("pointsa1").get("cloudTotal")) > cloud);

		// The shadow's receiveResult hands the page's result code and intent to the shop. The
		// shop's used count for item 1 is then expected to be one more than the snapshot.
		shadowOf(shop).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		waitFor("the shop counts the item", () -> ((IntegralExchange) goods.getAdapter().getItem(1)).getUsed() == item.getUsed() + 1);
	}

	@Test
	public void notEnoughPointsRefusesTheItem() throws Exception {
		Setting setting = openSetting("pointsb1");
		server.addCredit("pointsb1", 50, "Welcome gift");
		tap(setting, R.id.fl_cloud_integral_total);
		IntegralActivity points = next(setting, IntegralActivity.class);
		tap(points, R.id.integral_btn_exchange);
		IntegralExchangeActivity shop = next(points, IntegralExchangeActivity.class);
		final ListView goods = (ListView) shop.findViewById(R.id.lv_integral_exchange_listview);
		waitFor("the shop", () -> goods.getAdapter().getCount() == 2);
		// The balance is only 50, so the refusal at the end relies on item 0 costing more than
		// that.
		goods.performItemClick(goods.getAdapter().getView(0, null, goods), 0, 0);
		final WebviewShow page = open(shadowOf(shop).getNextStartedActivityForResult().intent);

		// With the server down, the redeem must fail with the network error toast. The finally
		// block restarts the server even if that assertion fails.
		server.stop();
		try {
			// The toast count is taken first so that the wait needs a new toast and does not match
			// an older one.
			final int shown = ShadowToast.shownToastCount();
			tap(page, R.id.integral_exchange_btn);
			waitFor("the failure shown", () -> ShadowToast.shownToastCount() > shown);
			assertEquals(page.getString(R.string.app_error_network_not_connected), ShadowToast.getTextOfLatestToast());
		} finally {
			server.start();
		}
		tap(page, R.id.integral_exchange_btn);
		// The server's own error message is shown unchanged as the toast.
		waitFor("the server's refusal shown", () -> "Not enough points".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(page.isFinishing());
		// The refused redeem leaves the credit at the seeded 50.
		assertEquals(50, num(state("pointsb1").get("credit")));
	}

	@Test
	public void anInvitationCodeEarnsPointsOnceAndOnlyAnothersCodeCounts() throws Exception {
		// A second account whose name is used as the invitation code.
		Peer inviter = new Peer(server.baseUrl(), "pointsc2", PASSWORD);
		Setting setting = openSetting("pointsc1");
		tap(setting, R.id.fl_cloud_integral_total);
		final IntegralActivity points = next(setting, IntegralActivity.class);

		tap(points, R.id.bt_integral_apply_code);
		// An empty code is refused at once, with no server round trip, so no wait is needed.
		assertEquals(points.getString(R.string.integral_apply_code_empty), ShadowToast.getTextOfLatestToast());

		type(points, R.id.integral_deal_friend_account, "pointsc1");
		tap(points, R.id.bt_integral_apply_code);
		waitFor("own code refused", () -> "You cannot use your own invitation code".equals(ShadowToast.getTextOfLatestToast()));
		// After a refused code the entry panel stays visible so that another code can be tried.
		assertEquals(View.VISIBLE, points.findViewById(R.id.ll_integral_apply_code).getVisibility());

		type(points, R.id.integral_deal_friend_account, inviter.account);
		tap(points, R.id.bt_integral_apply_code);
		waitFor("the code accepted", () -> points.getString(R.string.integral_apply_code_succ).equals(ShadowToast.getTextOfLatestToast()));
		long earned = num(state("pointsc1").get("credit"));
		assertTrue(earned > 0);
		// Both sides earn the same amount.
		assertEquals(earned, num(state(inviter.account).get("credit")));
		assertTrue(text(points, R.id.tv_integral_earn_total).contains(String.valueOf(earned)));
		// Once a code has been accepted, the entry panel is hidden.
		assertEquals(View.GONE, points.findViewById(R.id.ll_integral_apply_code).getVisibility());
	}

	@Test
	public void theLogFilterSumsWhatWasReceivedAndWhatWasSpent() throws Exception {
		Setting setting = openSetting("pointsd1");
		server.addCredit("pointsd1", 500, "Welcome gift");
		server.addCredit("pointsd1", 20, "Daily sign-in");
		// A negative amount is a spending line: balance 500 + 20 - 100 = 420, received 520, spent
		// 100.
		server.addCredit("pointsd1", -100, "Cloud space 100 MB");
		tap(setting, R.id.fl_cloud_integral_total);
		final IntegralActivity points = next(setting, IntegralActivity.class);
		waitFor("the balance", () -> text(points, R.id.tv_integral_earn_total).contains("420"));
		tap(points, R.id.integral_btn_detail);
		final IntegralDetailActivity log = next(points, IntegralDetailActivity.class);
		final ListView lines = (ListView) log.findViewById(R.id.lv_integral_detail_listview);
		waitFor("the log", () -> rows(lines) == 3);

		filter(log, R.id.integral_receiver_popupwindow);
		// Each filter changes both the row count and the total shown for that filter.
		waitFor("received only", () -> rows(lines) == 2 && "520".equals(text(log, R.id.integral_current_total_tv)));
		filter(log, R.id.integral_exchange_popupwindow);
		waitFor("spent only", () -> rows(lines) == 1 && "100".equals(text(log, R.id.integral_current_total_tv)));
		filter(log, R.id.integral_detail_record_all_popupwindow);
		waitFor("all again, with the balance", () -> rows(lines) == 3 && "420".equals(text(log, R.id.integral_current_total_tv)));
	}

	@Test
	public void membershipIsWhatTheServerSaysAndIsNotSoldHere() throws Exception {
		final Setting setting = openSetting("pointse1");
		assertEquals(View.GONE, setting.findViewById(R.id.setting_my_member_time_layout).getVisibility());

		tap(setting, R.id.setting_my_member);
		SettingMember member = next(setting, SettingMember.class);
		tap(member, R.id.member_high_purchase);
		// The purchase button starts no activity, and the server still reports isVip 0.
		assertNull(shadowOf(member).getNextStartedActivity());
		assertEquals(0, num(state("pointse1").get("isVip")));
		tap(member, R.id.member_integral_conversion);
		next(member, IntegralExchangeActivity.class);

		// 4102444800 seconds is the start of 2100-01-01 UTC.
		server.setMember("pointse1", 4102444800L);
		// A new settings screen is opened so that it loads the membership the server now reports.
		final Setting again = open(Setting.class);
		waitFor("the member level", () -> again.getString(R.string.settingMyMember_high)
				.equals(text(again, R.id.setting_my_member_text)));
		assertEquals(View.VISIBLE, again.findViewById(R.id.setting_my_member_time_layout).getVisibility());
		// The date is checked by prefix only, so the exact day and time of day do not matter.
		assertTrue(text(again, R.id.setting_my_member_time).startsWith("2100-01-0"));
	}

	// ------------------------------------------------------------ helpers

	private Setting openSetting(String account) throws Exception {
		MainFragment_ main = signUp(account, PASSWORD);
		tap(main, R.id.iv_setting);
		final Setting setting = next(main, Setting.class);
		// Waits until the settings fetched from the server are stored locally, shown by a positive
		// cloud space maximum.
		waitFor("the settings the server keeps", () -> new UserDataDB(setting)
				.getInviteInfo(ac.getLoginUserId()).getCloundSpaceMax() > 0);
		return setting;
	}

	/** The log's filter menu (top right), then one of its items. */
	private static void filter(IntegralDetailActivity log, int item) {
		tap(log, R.id.btn_right_bt);
		// The filter items live in the popup window, not in the activity, so they are found
		// through its content view.
		shadowOf(log.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		idle(100);
	}

	/** The log's rows, without its header. */
	private static int rows(ListView list) {
		// Header views count toward the adapter's items, so they are subtracted.
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	private static String rowTexts(ListView list) {
		StringBuilder all = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		// Starts after the header views so that only log rows are read.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			// Each row's name is joined with a newline; callers test with contains, so a name only
			// needs to appear somewhere in the text.
			all.append(((TextView) adapter.getView(i, null, list).findViewById(R.id.integral_name)).getText()).append('\n');
		}
		return all.toString();
	}

	private static Map<String, Object> state(String account) {
		return JsonUtil.json2Map(server.userState(account));
	}

	private static long num(Object value) {
		// The parsed JSON may hold any Number subtype, and longValue reads each of them as a long.
		return ((Number) value).longValue();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
