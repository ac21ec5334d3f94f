/*
 * Robolectric tests that drive the friend screens against the test server, each under a fresh
 * signed-up user with peer accounts made beside it. Peers act straight on the server through
 * Peer.ok calls such as applyFriend and deleteFriend, while the app's side is driven by taps on
 * its screens. Each outcome is checked in two places: the local contact table through
 * BusinessService, and the server's record through server.userState. openAddFriend and scanResult
 * reach the add-friend screen through the main popup and feed a scanner result back to the screen
 * that asked for it.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ToggleButton;
import android.widget.TextView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends: add one by account or QR, answer a request, view, remark, delete, invite. */
public class FriendJobsTest extends MessagingTestBase {

	@Test
	public void addFriendByAccountAndByQr() throws Exception {
		// The peers exist on the server before the app's user signs up; b is added by typing its
		// account, c by its QR code.
		Peer b = new Peer(server.baseUrl(), "fraddB1", "pw-b1x");
		Peer c = new Peer(server.baseUrl(), "fraddC1", "pw-c1x");
		MainFragment_ main = signUp("fraddA1", "pw-a1x");

		final AddFriend_ add = openAddFriend(main);
		// With the account field empty the request is refused on the spot with a toast, before
		// anything is sent.
		tap(add, R.id.bt_add_friend_confim);
		assertEquals(add.getString(R.string.login_user_account_not_null_toast), ShadowToast.getTextOfLatestToast());

		type(add, R.id.et_add_friend_account_no, "fraddB1");
		type(add, R.id.et_add_friend_remarks, "hello from a");
		tap(add, R.id.bt_add_friend_confim);
		// The add screen finishes itself once the request has gone through, so isFinishing marks
		// the end of the round trip.
		waitFor("the request sent", new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		assertEquals(add.getString(R.string.add_friend_successed_wait_confirm), ShadowToast.getTextOfLatestToast());
		Contact row = BusinessService.getBusinessService(ac).getContact(ac.getLoginUserId(), b.id);
		assertNotNull(row);
		// Status "0" marks a request still waiting; the accept test below expects "1" for a
		// friend, and a refusal shows as "2" on the server.
		assertEquals("0", row.getStatus());
		// The failure message is b's server record, while the check reads A's record, which must
		// now name b as a friend.
		assertTrue(server.userState("fraddB1"), server.userState("fraddA1").contains("\"friend\":\"fraddB1\""));

		// The QR of fraddC1, read by the scanner.
		final AddFriend_ scan = openAddFriend(main);
		// The QR text is a fixed prefix followed by the account encrypted with
		// AppConfig.APP_ENCRYPTO_KEY; it is set before the tap so the scanner that scanResult
		// builds has it to return.
		CaptureActivity.nextResult = "Dortarex_SecretSMS_ID_" + AESFileUtils.encryptText("fraddC1", AppConfig.APP_ENCRYPTO_KEY);
		tap(scan, R.id.btn_right_bt);
		scanResult(scan);
		waitFor("the QR request sent", new Callable<Boolean>() {
			public Boolean call() {
				return scan.isFinishing();
			}
		});
		// For the QR path only the presence of c's local row is checked, not its status.
		assertNotNull(BusinessService.getBusinessService(ac).getContact(ac.getLoginUserId(), c.id));
	}

	@Test
	public void acceptOneRequestAndRefuseAnother() throws Exception {
		final Peer b = new Peer(server.baseUrl(), "frnewB1", "pw-b1x");
		final Peer c = new Peer(server.baseUrl(), "frnewC1", "pw-c1x");
		MainFragment_ main = signUp("frnewA1", "pw-a1x");
		// Both peers ask A with identity "2" and a note, so two rows wait on A's new-friend
		// screen.
		b.ok("applyFriend", "friendID", "frnewA1", "identity", "2", "attach", "I am b");
		c.ok("applyFriend", "friendID", "frnewA1", "identity", "2", "attach", "I am c");

		tap(main, R.id.ll_tab_contact);
		main.findViewById(R.id.fl_contact_list_head_new_friend).performClick();
		final NewFriendActivity_ requests = next(main, NewFriendActivity_.class);
		final ListView list = (ListView) requests.findViewById(R.id.lv_new_friend);
		// The request list fills asynchronously, so its adapter is polled until both rows are
		// there.
		waitFor("two requests listed", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});

		// Refuse c: cancelling the dialog first changes nothing.
		row(list, "frnewC1").findViewById(R.id.tv_new_friend_list_item_reject).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		// The pause leaves room for any stray request, so the check after it shows that the cancel
		// sent no refusal.
		idle(500);
		assertTrue(server.userState("frnewC1").contains("\"status\":\"0\""));
		row(list, "frnewC1").findViewById(R.id.tv_new_friend_list_item_reject).performClick();
		// Confirming sends the refusal, which moves c's server record from "0" to "2".
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("c refused on the server", new Callable<Boolean>() {
			public Boolean call() {
				return server.userState("frnewC1").contains("\"status\":\"2\"");
			}
		});

		row(list, "frnewB1").findViewById(R.id.tv_new_friend_list_item_accepted).performClick();
		waitFor("b a friend here", new Callable<Boolean>() {
			public Boolean call() {
				Contact contact = BusinessService.getBusinessService(ac).getContact(ac.getLoginUserId(), b.id);
				return contact != null && "1".equals(contact.getStatus());
			}
		});
		assertTrue(server.userState("frnewB1").contains("\"status\":\"1\""));
		// After the accept, the first entry of the new-friend list read with "1" carries status
		// "1" as well.
		assertEquals("1", BusinessService.getBusinessService(ac)
				.getNewFriendList(ac.getLoginUserId(), "1").get(0).getStatus());
	}

	@Test
	public void agreeingToAWithdrawnRequestSavesNoFriendNotice() throws Exception {
		Peer b = new Peer(server.baseUrl(), "frgoneB1", "pw-b1x");
		MainFragment_ main = signUp("frgoneA1", "pw-a1x");
		b.ok("applyFriend", "friendID", "frgoneA1", "identity", "2", "attach", "I am b");

		tap(main, R.id.ll_tab_contact);
		main.findViewById(R.id.fl_contact_list_head_new_friend).performClick();
		NewFriendActivity_ requests = next(main, NewFriendActivity_.class);
		final ListView list = (ListView) requests.findViewById(R.id.lv_new_friend);
		waitFor("the request listed", () -> list.getAdapter().getCount() == 1);
		// b withdraws only after the row is on screen, so the tap below acts on a request the
		// server no longer has.
		b.ok("deleteFriend", "friendID", String.valueOf(ac.getLoginUserId()));
		row(list, "frgoneB1").findViewById(R.id.tv_new_friend_list_item_accepted).performClick();
		waitFor("the refusal shown", () -> "The friend request does not exist".equals(ShadowToast.getTextOfLatestToast()));
		settle();
		// unread returns 0 both when b's chat has no unread notice and when the chat does not
		// exist at all, so either way no notice was saved for the refused accept.
		assertEquals(0, unread(b.id));
	}

	@Test
	public void remarkHideAndDeleteAFriend() throws Exception {
		final Peer b = new Peer(server.baseUrl(), "frcardB1", "pw-b1x");
		Peer c = new Peer(server.baseUrl(), "frcardC1", "pw-c1x");
		final MainFragment_ main = signUp("frcardA1", "pw-a1x");
		befriend(b);
		befriend(c);
		settle();

		tap(main, R.id.ll_tab_contact);
		final ListView contacts = (ListView) main.findViewById(R.id.lv_contact);
		waitFor("two contacts listed", new Callable<Boolean>() {
			public Boolean call() {
				// With two friends the list adapter holds three items: one item besides the two
				// contacts.
				return contacts.getAdapter().getCount() == 3;
			}
		});
		// The order of b and c is not fixed: if item 1 is a Contact whose friend id is b's, b sits
		// at 1; otherwise b is taken to be at 2.
		int at = contacts.getAdapter().getItem(1) instanceof Contact
				&& ((Contact) contacts.getAdapter().getItem(1)).getFriendId() == b.id ? 1 : 2;
		contacts.performItemClick(contacts.getAdapter().getView(at, null, contacts), at, at);
		waitFor("the contact card", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		final com.dortarex.mixin.app.ui.contact.ContactDetails_ card = next(main,
				com.dortarex.mixin.app.ui.contact.ContactDetails_.class);
		idle(500);

		// Tapping the user header starts the remark editor for a result, which is read from the
		// card's shadow on the next line.
		tap(card, R.id.ll_contact_details_user);
		Intent started = shadowOf(card).getNextStartedActivityForResult().intent;
		final EditMarkName_ edit = open(started);
		// Too long a remark is cut to what the field allows.
		EditText field = (EditText) edit.findViewById(R.id.et_contact_details_mark_name);
		field.append("Bob from the office upstairs");
		String remark = field.getText().toString();
		assertTrue(remark, remark.length() < "Bob from the office upstairs".length());
		tap(edit, R.id.bt_contact_details_update_bt);
		waitFor("the remark saved", new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		// The editor's result code and intent are handed to the card by hand, since the test runs
		// both screens itself.
		shadowOf(card).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(remark, ((TextView) card.findViewById(R.id.tv_contact_details_mark_name)).getText().toString());
		assertEquals(remark, BusinessService.getBusinessService(ac).getContact(ac.getLoginUserId(), b.id).getMarkName());
		// The remark is checked three ways: on the card, in the local contact row and in A's
		// server record.
		assertTrue(server.userState("frcardA1").contains("\"mark\":\"" + remark + "\""));

		// Visible under the disguise password too: identity 1 on the server and here.
		settle();
		((ToggleButton) card.findViewById(R.id.sb_contact_details_invisible_to_guest)).setChecked(true);
		waitFor("the visibility saved", new Callable<Boolean>() {
			public Boolean call() {
				return BusinessService.getBusinessService(ac).getContact(ac.getLoginUserId(), b.id).getIdentity() == 1;
			}
		});
		assertTrue(server.userState("frcardA1").contains("\"friend\":\"frcardB1\",\"status\":\"1\",\"identity\":1"));

		tap(card, R.id.bt_contact_details_delete_friend);
		// The delete asks for confirmation first; only the confirm button sends it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("the friend deleted", new Callable<Boolean>() {
			public Boolean call() {
				return card.isFinishing();
			}
		});
		assertNull(BusinessService.getBusinessService(ac).getContact(ac.getLoginUserId(), b.id));
		assertNotNull(BusinessService.getBusinessService(ac).getContact(ac.getLoginUserId(), c.id));
		// Deleting keeps b's entry on the server with status "2", while locally the row is gone
		// and c's row stays.
		assertTrue(server.userState("frcardA1").contains("\"friend\":\"frcardB1\",\"status\":\"2\""));
	}

	/** A remark longer than the field allows, set elsewhere, stays whole when a letter is typed before it. */
	@Test
	public void typingBeforeAnOverlongRemarkKeepsIt() throws Exception {
		String remark = "Bob from the office upstairs";
		EditMarkName_ edit = open(new Intent(ac, EditMarkName_.class).putExtra("markName", remark).putExtra("contactId", 1L));
		EditText field = (EditText) edit.findViewById(R.id.et_contact_details_mark_name);
		field.setSelection(0);
		// The typed letter would make the remark longer still; the field rejects that one letter
		// and does not cut the remark that was set before it.
		field.getText().insert(0, "x");
		assertEquals(remark, field.getText().toString());
	}

	@Test
	public void inviteAFriendBySms() throws Exception {
		MainFragment_ main = signUp("frsmsA1", "pw-a1x");
		tap(main, R.id.ll_tab_contact);
		main.findViewById(R.id.tv_contact_list_head_invite_friend).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		// The invite opens the SMS app with a bare "smsto:", so no recipient is filled in, and the
		// body carries the inviter's account.
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("frsmsA1"));
	}

	private AddFriend_ openAddFriend(MainFragment_ main) throws Exception {
		tap(main, R.id.iv_main_add_friend);
		// getDeclaredField looks only at the class it is called on, so the popup field is looked
		// up on the superclass of the main screen's runtime class.
		Field f = main.getClass().getSuperclass().getDeclaredField("popupWindowAdd");
		f.setAccessible(true);
		((PopupWindow) f.get(main)).getContentView().findViewById(R.id.btn_add_friend).performClick();
		return next(main, AddFriend_.class);
	}

	/** Runs the scanner the screen started and hands its result back. */
	private static void scanResult(Activity from) {
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		// setup takes the scanner through its start-up calls, so its result is set by the time it
		// is read.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
		shadowOf(from).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// A short idle lets the screen act on the result, which here sends the friend request.
		idle(100);
	}
}
