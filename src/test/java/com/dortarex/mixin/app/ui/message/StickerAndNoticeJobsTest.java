/*
 * Robolectric tests for sticker packs and for the feed of team notices, each under a freshly
 * signed-up user. The sticker test goes from a chat to the pack shop, where a members-only pack is
 * refused and a free one is downloaded into the chat's footer. It then sends a sticker, which the
 * peer reads back from the server and decrypts. The notice test posts notices on the test server,
 * runs the polling service and opens the notice feed and a link from it.
 */
package com.dortarex.mixin.app.ui.message;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.FacesPackageBean;
import com.dortarex.mixin.app.ui.DMSteamChat;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.ShowWebView_;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sticker packs, and the team and system notices feed. */
public class StickerAndNoticeJobsTest extends MessagingTestBase {

	@Test
	public void downloadAFreePackAndSendASticker() throws Exception {
		Peer b = new Peer(server.baseUrl(), "stickB1", "pw-b1x");
		MainFragment_ main = signUp("stickA1", "pw-a1x");
		befriend(b);
		final MessageDetails_ chat = openChat(main, b);
		// The footer button that adds packs is reached only after tapping the destroy-time button.
		tap(chat, R.id.btn_destroy_time);
		tap(chat, R.id.footer_for_emotions_addnew);
		Intent shop = shadowOf(chat).getNextStartedActivity();
		// The shop is opened on its download page, as the downloadPage extra shows.
		assertTrue(shop.getBooleanExtra("downloadPage", false));
		final FacesPackage packs = open(shop);
		onTop(FacesPackage.class);
		final ListView list = (ListView) packs.findViewById(R.id.faces_package_listview);
		waitFor("the server's packs listed", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is set only once the server answers, so it is null-checked before
				// its count is read.
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});

		// The members' pack is refused to a non-member.
		row(list, "Deluxe").findViewById(R.id.faces_package_download_layout).performClick();
		// The refusal shows as a dialog holding the members-only text, searched through the
		// dialog's whole view tree.
		waitFor("the members-only prompt", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && hasText(ShadowDialog.getLatestDialog().getWindow()
						.getDecorView(), packs.getString(R.string.facespackage_download_need_be_vip));
			}
		});
		ShadowDialog.getLatestDialog().dismiss();
		// With the dialog gone, the host reports the chat as the top screen again before the free
		// pack is downloaded.
		onTop(MessageDetails_.class);

		row(list, "Classic").findViewById(R.id.faces_package_download_layout).performClick();
		final GridView footer = (GridView) chat.findViewById(R.id.footer_list);
		waitFor("the pack in the chat's footer", new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < footer.getAdapter().getCount(); i++) {
					if ("Classic".equals(((FacesPackageBean) footer.getAdapter().getItem(i)).getNameEn())) {
						return true;
					}
				}
				return false;
			}
		});

		// Pick the pack in the footer, then its first sticker: it goes to b as a GIF message.
		for (int i = 0; i < footer.getAdapter().getCount(); i++) {
			// Footer items are matched by English pack name, since the position of the new pack is
			// not fixed.
			if ("Classic".equals(((FacesPackageBean) footer.getAdapter().getItem(i)).getNameEn())) {
				footer.getAdapter().getView(i, null, footer).findViewById(R.id.footer_for_emotions_all).performClick();
			}
		}
		idle(200);
		ViewPager pager = (ViewPager) chat.findViewById(R.id.emoticons_pager);
		assertTrue(pager.getChildCount() > 0);
		GridView page = (GridView) pager.getChildAt(0);
		// The first page of the pager holds the pack's stickers; clicking its item 0 sends the
		// first one.
		page.performItemClick(page.getAdapter().getView(0, null, page), 0, 0);
		waitForSent(chat, 1);
		List<Map<String, Object>> got = b.ok("message/getForMeMsg", "lastMsgID", "0");
		// Stickers travel as message type "8", and the decrypted content runs past 100 characters,
		// so it is more than a short name.
		assertEquals("8", got.get(0).get("msgType"));
		assertTrue(peerText(b, got.get(0)).length() > 100);
	}

	@Test
	public void teamNoticesListedAndTheirLinksOpen() throws Exception {
		final MainFragment_ main = signUp("noticeA1", "pw-a1x");
		// Two notices are posted, yet the chat list below shows a single row, because all team
		// notices share one chat.
		server.postNotice("Maintenance tonight at 22:00");
		server.postNotice("What is new in 5.6 http://news.example/5.6");
		tap(main, R.id.ll_tab_message);
		// The polling service is what brings the notices in, so it is run before the chat list is
		// checked.
		runPolling();
		final ListView chats = (ListView) main.findViewById(R.id.lv_chat);
		waitFor("the team's chat listed", new Callable<Boolean>() {
			public Boolean call() {
				return chats.getAdapter().getCount() == 1;
			}
		});
		chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
		waitFor("the feed opened", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		DMSteamChat feed = open(shadowOf(main).getNextStartedActivity());
		ListView notices = (ListView) feed.findViewById(R.id.chat_dms_list);
		row(notices, "Maintenance tonight at 22:00");
		row(notices, "What is new in 5.6").findViewById(R.id.ll_content).performClick();
		Intent page = shadowOf(feed).getNextStartedActivity();
		assertEquals(ShowWebView_.class.getName(), page.getComponent().getClassName());
		// Tapping the notice body opens the in-app web view on the URL from the notice text,
		// passed as webUrl.
		assertEquals("http://news.example/5.6", page.getStringExtra("webUrl"));
	}
}
