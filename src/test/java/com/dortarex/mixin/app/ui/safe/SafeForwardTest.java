/*
 * Robolectric tests that pick pictures in the Safe, or a text note, and forward them through
 * Forward_. The targets are a friend's chat, the cloud root, a group's files or a group chat among
 * the recent chats, and the outcome is checked on the test server through Peer accounts. Each
 * delivered file is downloaded, decrypted with the key its receiver would recover and compared
 * with the Safe's own plain content from plain. Refusals are covered too: a former friend, a link
 * whose page cannot be read, and more than nine files. The field pictures must be set before
 * importPictures, select or grid. The Before and After methods clear process-wide forwarding and
 * polling state.
 */
package com.dortarex.mixin.app.ui.safe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.ui.FriendCircleActivity;
import com.dortarex.mixin.friend.ui.FriendCircleGroups;
import android.widget.PopupWindow;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.bean.Chat;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.app.db.GroupMessageDb;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.message.AddFriend_;
import com.dortarex.mixin.app.ui.message.ForwardContact_;
import com.dortarex.mixin.app.ui.message.Forward_;
import com.dortarex.mixin.app.ui.message.PhotoAlbum;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.util.rsa.RSACoder;
import com.dortarex.mixin.friend.utils.SafeForwardManager;
import com.dortarex.mixin.clound.ui.CloudFolderListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import com.dortarex.mixin.app.ui.service.MService;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Safe files are forwarded to a friend's chat, a group or the cloud. */
public class SafeForwardTest extends SafeTestBase {

	private PictureListActivity_ pictures;

	/** Each test is a fresh start of the app: the forward helpers are made for its user. */
	@Before
	public void freshForwardHelpers() {
		// SafeForwardManager is a process-wide singleton; stopping its update tasks keeps work
		// left by an earlier test out of this one.
		SafeForwardManager.getInstance().stopAllUpdateTask();
	}

	@Test
	public void picturesForwardedToAFriendArriveEncryptedForThem() throws Exception {
		MainFragment_ main = safeTab("safefwd1");
		// A second account on the test server, driven directly through its API.
		Peer friend = new Peer(server.baseUrl(), "safefwdp1", "pass1234");
		befriend(friend);

		click(folderList(main), 0);
		pictures = next(main, PictureListActivity_.class);
		importPictures("sea.jpg", "sky.jpg");
		// The right button is pressed before picking; select then taps each picture's image.
		tap(pictures, R.id.btn_right_bt);
		select("sea.jpg");
		select("sky.jpg");
		tap(pictures, R.id.iv_safe_picture_list_share_icon);
		Forward_ forward = open(startedForResult(pictures, Forward_.class.getName()).intent);
		tap(forward, R.id.fl_message_forward_create_new_chat);
		ShadowActivity.IntentForResult chooser = startedForResult(forward, ForwardContact_.class.getName());
		ForwardContact_ contacts = open(chooser.intent);
		ListView people = (ListView) contacts.findViewById(R.id.lv_contact);
		// Two rows are expected, with the friend at position 1.
		waitFor("the friend listed", () -> people.getAdapter().getCount() == 2);
		click(people, 1);
		tap(contacts, R.id.btn_right_bt);
		// The send is confirmed in a dialog before anything goes out.
		confirmDialog();
		waitFor("both pictures sent", () -> received(friend).size() == 2);

		for (Map<?, ?> m : received(friend)) {
			assertEquals(EnumType.MessageType.LOCAL_FILE.value, m.get("msgType"));
			String name = (String) m.get("fileName");
			String key = (String) m.get("key");
			// The key field holds a 4-character prefix and then the random file key, encrypted so
			// that the friend's RSA private key recovers it.
			String randomKey = RSACoder.decryptByPrivateKey(key.substring(4), friend.privateKey);
			byte[] file = download((String) m.get("content"));
			// The friend's decryption of the downloaded file must equal what the owner decrypts
			// from the Safe.
			assertArrayEquals("the friend opens " + name, plain(byName(name)), decrypt(file, randomKey));
		}
	}

	@Test
	public void picturesForwardedToTheCloudAreListedThere() throws Exception {
		MainFragment_ main = safeTab("safefwd2");
		click(folderList(main), 0);
		pictures = next(main, PictureListActivity_.class);
		importPictures("leaf.jpg", "tree.jpg");
		tap(pictures, R.id.btn_right_bt);
		select("leaf.jpg");
		select("tree.jpg");
		tap(pictures, R.id.iv_safe_picture_list_share_icon);
		Forward_ forward = open(startedForResult(pictures, Forward_.class.getName()).intent);
		tap(forward, R.id.fl_message_forward_upload_cloud);
		ShadowActivity.IntentForResult folders = startedForResult(forward, CloudFolderListActivity.class.getName());
		CloudFolderListActivity root = open(folders.intent);
		// The right button on the root list picks that folder; its result is handed to the forward
		// screen by hand, as Robolectric does not deliver it.
		tap(root, R.id.tv_right_btn);
		shadowOf(forward).receiveResult(folders.intent, shadowOf(root).getResultCode(), shadowOf(root).getResultIntent());
		// on mobile data the upload asks first
		confirmDialog();
		waitFor("both pictures in the cloud", () -> new JSONObject(server.userState("safefwd2")).getJSONArray("cloud").length() == 2);

		JSONArray cloud = new JSONObject(server.userState("safefwd2")).getJSONArray("cloud");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < cloud.length(); i++) {
			names.add(cloud.getJSONObject(i).getString("fileName"));
			// Every uploaded entry must carry pid 0, placing it in the root folder picked above.
			assertEquals(0, cloud.getJSONObject(i).getLong("pid"));
		}
		assertTrue(names.contains("leaf.jpg") && names.contains("tree.jpg"));
		assertTrue(forward.isFinishing());
	}

	@Test
	public void picturesForwardedToAGroupBecomeGroupFilesItsMembersOpen() throws Exception {
		MainFragment_ main = safeTab("safefwd3");
		Peer owner = new Peer(server.baseUrl(), "safefwdp3", "pass1234");
		String groupId = joinedGroup(owner, "Hikers fwd3");

		click(folderList(main), 0);
		pictures = next(main, PictureListActivity_.class);
		importPictures("hill.jpg", "lake.jpg");
		tap(pictures, R.id.btn_right_bt);
		select("hill.jpg");
		select("lake.jpg");
		tap(pictures, R.id.iv_safe_picture_list_share_icon);
		Forward_ forward = open(startedForResult(pictures, Forward_.class.getName()).intent);
		tap(forward, R.id.fl_safefile_forward_create_friend_circle);
		FriendCircleGroups groups = open(startedForResult(forward, FriendCircleGroups.class.getName()).intent);
		ListView list = (ListView) groups.findViewById(R.id.list_close_friend_circle_all);
		// The adapter may be set after the screen opens, so it is checked for null; two rows are
		// expected, with the group at position 1.
		waitFor("the group listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		click(list, 1);
		PopupWindow valid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Tapping the group shows a popup, and one of its buttons is pressed before the send is
		// confirmed.
		valid.getContentView().findViewById(R.id.btn_friend_files_valide_seven_popup).performClick();
		confirmDialog();
		waitFor("both pictures in the group", () -> groupFiles(owner, groupId).size() == 2);

		String groupKey = null;
		for (Object g : (List<?>) owner.ok("group/my")) {
			// The group id from the server is read through BigDecimal and compared as a long, so
			// "42" and 42.0 both match 42. The matching group's pubkey, decrypted with the app
			// key, is the group key.
			if (Long.parseLong(groupId) == new BigDecimal(String.valueOf(((Map<?, ?>) g).get("groupID"))).longValue()) {
				groupKey = AESFileUtils.decryptText((String) ((Map<?, ?>) g).get("pubkey"), AppConfig.APP_ENCRYPTO_KEY);
			}
		}
		for (Map<?, ?> f : groupFiles(owner, groupId)) {
			String name = (String) f.get("fileName");
			// Each file's random key is stored AES-encrypted with the group key.
			String randomKey = AESFileUtils.decryptText((String) f.get("key"), groupKey);
			assertArrayEquals("a member opens " + name, plain(byName(name)), decrypt(download((String) f.get("filePath")), randomKey));
		}
	}

	/** The group's chat, brought by a polled message, is picked among the recent chats. */
	@Test
	public void picturesForwardedToARecentGroupChatAreGroupMessagesItsMembersOpen() throws Exception {
		MainFragment_ main = safeTab("safefwd6");
		Peer owner = new Peer(server.baseUrl(), "safefwdp6", "pass1234");
		String groupId = joinedGroup(owner, "Rowers fwd6");
		tap(main, R.id.ll_tab_contact);
		// The friend circle screen is opened from the contact tab, and the test then waits until
		// FriendGroupDB holds the group.
		main.findViewById(R.id.fl_Close_friend_circle_open).performClick();
		next(main, FriendCircleActivity.class);
		waitFor("the group on the phone", () -> new FriendGroupDB(ac).getFriendCircleGroup(ac.getLoginUserId(), Long.parseLong(groupId)) != null);
		String groupKey = groupKey(owner, groupId);
		// the owner writes in the group; the chat tab's polling brings it into the chat list
		String key = "abcdefgh12345678";
		owner.ok("group/message", "groupID", groupId, "msgID", "safefwdp6-1", "msgType", EnumType.MessageType.TEXT.value,
				"key", AESFileUtils.encryptText(key, groupKey), "content", AESFileUtils.encryptText("send the photos", key));
		tap(main, R.id.ll_tab_message);
		// Tapping the chat tab starts MService. Robolectric does not run started services, so the
		// test builds the service from that intent and runs one start command itself.
		Intent polling = shadowOf(ac).getNextStartedService();
		assertEquals(MService.class.getName(), polling.getComponent().getClassName());
		Robolectric.buildService(MService.class, polling).create().startCommand(0, 1);
		ListView chats = (ListView) main.findViewById(R.id.lv_chat);
		waitFor("the group's chat listed", () -> groupChat(chats, groupId) >= 0);

		tap(main, R.id.ll_tab_safe);
		click(folderList(main), 0);
		pictures = next(main, PictureListActivity_.class);
		importPictures("oar.jpg", "boat.jpg");
		tap(pictures, R.id.btn_right_bt);
		select("oar.jpg");
		select("boat.jpg");
		tap(pictures, R.id.iv_safe_picture_list_share_icon);
		Forward_ forward = open(startedForResult(pictures, Forward_.class.getName()).intent);
		ListView recent = (ListView) forward.findViewById(R.id.lv_message_forward_near_chat);
		waitFor("the group's chat among the recent", () -> groupChat(recent, groupId) >= 0);
		tap(forward, R.id.btn_right_bt);
		// Sending with no chat chosen only shows a toast asking for one.
		assertEquals(ac.getString(R.string.long_more_forward_sure_to_send_chose_obj), ShadowToast.getTextOfLatestToast());
		click(recent, groupChat(recent, groupId));
		tap(forward, R.id.btn_right_bt);
		confirmDialog();
		waitFor("both pictures in the group's chat", () -> pictureMessages(owner).size() == 2);

		for (Map<?, ?> m : pictureMessages(owner)) {
			String name = (String) m.get("fileName");
			String randomKey = AESFileUtils.decryptText((String) m.get("key"), groupKey);
			assertArrayEquals("a member opens " + name, plain(byName(name)), decrypt(download((String) m.get("content")), randomKey));
		}
		waitFor("the screen closed", forward::isFinishing);
		// The phone's own group messages must show both files as sent successfully, which can lag
		// behind the server.
		waitFor("both marked sent on the phone", () -> sentFiles(Long.parseLong(groupId)) == 2);
	}

	/** The owner's new group, which the user joins by its QR code, as the scanner would do it; its id. */
	private String joinedGroup(Peer owner, String name) throws Exception {
		// The owner creates the group through the API; the map then carries a scanned code's
		// fields, namely group id, type 1 and owner id, for invite2FriendCircle.
		Map<?, ?> made = owner.ok("group/add", "groupName", name);
		String groupId = (String) made.get("groupID");
		Map<String, Object> scan = new HashMap<String, Object>();
		scan.put("groupID", groupId);
		scan.put("type", 1);
		scan.put("fromID", owner.id);
		BusinessClient.getBusinessClient().invite2FriendCircle(ac, scan);
		return groupId;
	}

	/** The position of the group's chat in a list of chats, or -1. */
	private static int groupChat(ListView chats, String groupId) {
		// The adapter is checked for null on each step, so a list not yet filled gives -1.
		for (int i = 0; chats.getAdapter() != null && i < chats.getAdapter().getCount(); i++) {
			Chat c = (Chat) chats.getAdapter().getItem(i);
			// A group chat holds the group id as its friend id; only rows flagged GROUP are
			// compared.
			if (c != null && c.getGroupFlag() == EnumType.CHATTYPE.GROUP.value && String.valueOf(c.getFriendId()).equals(groupId)) {
				return i;
			}
		}
		return -1;
	}

	/** The files the phone's group chat holds as sent. */
	private int sentFiles(long groupId) {
		int n = 0;
		for (MessageBean m : new GroupMessageDb(ac).getMessageDetailsByGroupId(ac.getLoginUserId(), groupId)) {
			// Only LOCAL_FILE messages whose send status is SUCCESS are counted.
			if (EnumType.MessageType.LOCAL_FILE.value.equals(m.getMessageType())
					&& EnumType.SendStatus.SUCCESS.value.equals(m.getSendStatus())) {
				n++;
			}
		}
		return n;
	}

	/** The group messages with a file that a member fetches. */
	private static List<Map<?, ?>> pictureMessages(Peer member) throws Exception {
		List<Map<?, ?>> files = new ArrayList<Map<?, ?>>();
		for (Object m : (List<?>) member.ok("message/getGroupMsg", "lastGroupMsgID", "0")) {
			// Anything not TEXT counts as a file, which drops the owner's own text message.
			if (!EnumType.MessageType.TEXT.value.equals(((Map<?, ?>) m).get("msgType"))) {
				files.add((Map<?, ?>) m);
			}
		}
		return files;
	}

	/** The group's secret, as a member's phone opens it. */
	private static String groupKey(Peer member, String groupId) throws Exception {
		List<?> info = member.ok("group/getInfo", "groupID", groupId);
		// The first entry of group/getInfo carries the group's pubkey, which is decrypted with the
		// app key.
		return AESFileUtils.decryptText((String) ((Map<?, ?>) info.get(0)).get("pubkey"), AppConfig.APP_ENCRYPTO_KEY);
	}

	/** The polling ends with the test's process: its thread, asleep between polls, is woken to stop. */
	@After
	public void stopPolling() throws InterruptedException {
		// The poll threads may still be asleep after the service stops. Interrupting each wakes
		// it, and join waits up to ten seconds for it to end, so no poll from this test reaches
		// the next one.
		PollingUtils.stopPollingService(ac);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MService.PollThread) {
				t.interrupt();
				t.join(10000);
			}
		}
	}

	private static List<Map<?, ?>> groupFiles(Peer member, String groupId) throws Exception {
		// The server's list is cast through List<?> to a list of maps; its entries are not
		// checked.
		@SuppressWarnings("unchecked")
		List<Map<?, ?>> files = (List<Map<?, ?>>) (List<?>) member.ok("group/fileList", "groupID", groupId);
		return files;
	}

	@Test
	public void aForwardToSomeoneNoLongerAFriendIsMarkedRefused() throws Exception {
		MainFragment_ main = safeTab("safefwd4");
		Peer friend = new Peer(server.baseUrl(), "safefwdp4", "pass1234");
		befriend(friend);
		// The friend removes the user on the server after the friendship is made, so the phone
		// still lists them as a contact.
		friend.ok("deleteFriend", "friendID", String.valueOf(ac.getLoginUserId()));

		click(folderList(main), 0);
		pictures = next(main, PictureListActivity_.class);
		importPictures("gone.jpg");
		tap(pictures, R.id.btn_right_bt);
		select("gone.jpg");
		tap(pictures, R.id.iv_safe_picture_list_share_icon);
		Forward_ forward = open(startedForResult(pictures, Forward_.class.getName()).intent);
		tap(forward, R.id.fl_message_forward_create_new_chat);
		ForwardContact_ contacts = open(startedForResult(forward, ForwardContact_.class.getName()).intent);
		ListView people = (ListView) contacts.findViewById(R.id.lv_contact);
		waitFor("the contact listed", () -> people.getAdapter().getCount() == 2);
		click(people, 1);
		tap(contacts, R.id.btn_right_bt);
		confirmDialog();
		// The refusal is read from the Message table, where the newest message to the friend must
		// hold RELATIONSHIP_ERROR; the friend then has received nothing.
		waitFor("the send refused", () -> EnumType.SendStatus.RELATIONSHIP_ERROR.value.equals(sendStatus(friend.id)));
		assertEquals(0, received(friend).size());
	}

	/** A note whose link's page cannot be read is sent to a group as failed, and the progress closes. */
	@Test
	public void aNoteWhoseLinkCannotBeReadFailsInAGroupAndClosesTheProgress() throws Exception {
		MainFragment_ main = safeTab("safefwd7");
		Peer owner = new Peer(server.baseUrl(), "safefwdp7", "pass1234");
		String groupId = joinedGroup(owner, "Walkers fwd7");

		click(folderList(main), 3);
		TextFileListActivity_ texts = next(main, TextFileListActivity_.class);
		tap(texts, R.id.btn_right_bt);
		TextFileNewText editor = next(texts, TextFileNewText.class);
		// The note is a link to a page the test server does not have.
		type(editor, R.id.safe_text_new_text_content, server.baseUrl() + "no/such/page");
		tap(editor, R.id.btn_right_bt);
		waitFor("the note saved", editor::isFinishing);
		backTo(texts);
		ListView notes = (ListView) texts.findViewById(R.id.lv_safe_text_listview);
		waitFor("the note listed", () -> notes.getAdapter().getCount() == 1);
		// A long press on the note selects it before the share icon is tapped.
		longClick(notes, 0);
		tap(texts, R.id.iv_safe_text_list_share_icon);
		Forward_ forward = open(startedForResult(texts, Forward_.class.getName()).intent);
		tap(forward, R.id.fl_message_forward_create_new_groups);
		FriendCircleGroups groups = open(startedForResult(forward, FriendCircleGroups.class.getName()).intent);
		ListView list = (ListView) groups.findViewById(R.id.list_close_friend_circle_all);
		waitFor("the group listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		click(list, 1);
		tap(groups, R.id.btn_right_bt);
		confirmDialog();
		// The latest dialog after confirming is the progress dialog, which must close even though
		// the send fails.
		Dialog progress = latestDialog();
		waitFor("the progress closed", () -> !progress.isShowing());
		List<MessageBean> sent = new GroupMessageDb(ac).getMessageDetailsByGroupId(ac.getLoginUserId(), Long.parseLong(groupId));
		assertEquals(1, sent.size());
		// The single group message kept on the phone is marked FAILURE.
		assertEquals(EnumType.SendStatus.FAILURE.value, sent.get(0).getSendStatus());
	}

	@Test
	public void atMostNineFilesAreForwarded() throws Exception {
		MainFragment_ main = safeTab("safefwd5");
		click(folderList(main), 0);
		pictures = next(main, PictureListActivity_.class);
		// Ten pictures, one more than the nine that may be forwarded.
		String[] names = new String[10];
		for (int i = 0; i < names.length; i++) {
			names[i] = "p" + i + ".jpg";
		}
		importPictures(names);
		tap(pictures, R.id.btn_right_bt);
		for (String name : names) {
			select(name);
		}
		tap(pictures, R.id.iv_safe_picture_list_share_icon);
		Forward_ forward = open(startedForResult(pictures, Forward_.class.getName()).intent);
		tap(forward, R.id.fl_message_forward_create_new_chat);
		assertEquals(ac.getString(R.string.forward_max_size_restrict), ShadowToast.getTextOfLatestToast());
		// Choosing a chat with ten files shows forward_max_size_restrict and starts no contact
		// chooser.
		assertEquals(null, shadowOf(forward).getNextStartedActivityForResult());
	}

	private void befriend(Peer friend) throws Exception {
		// The friend applies first; the user then adds the friend by account number, and the add
		// screen closes when that is done.
		friend.ok("applyFriend", "friendID", ac.getEchoAccountNo(), "identity", "1", "attach", "hi");
		AddFriend_ add = open(AddFriend_.class);
		type(add, R.id.et_add_friend_account_no, friend.account);
		tap(add, R.id.bt_add_friend_confim);
		waitFor("the friend added", add::isFinishing);
	}

	/** The send status of the last message to a friend, as the app keeps it. */
	private String sendStatus(long friendId) {
		// Rows are ordered newest first by Update_Time; the result is null when no message to that
		// friend exists.
		try (Cursor c = DBHelper.getInstance(ac).query(
				"select Send_Status from Message where User_Id = ? and Friend_Id = ? order by Update_Time desc",
				String.valueOf(ac.getLoginUserId()), String.valueOf(friendId))) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private List<Map<?, ?>> received(Peer peer) throws Exception {
		// Messages are asked for from lastMsgID 0, and the list under "other" is read as those the
		// peer received.
		Map<?, ?> data = peer.ok("getMsgList", "lastMsgID", "0");
		@SuppressWarnings("unchecked")
		List<Map<?, ?>> other = (List<Map<?, ?>>) data.get("other");
		return other;
	}

	private static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The whole body of the URL is read into memory.
			return in.readAllBytes();
		}
	}

	private static byte[] decrypt(byte[] data, String key) throws Exception {
		// AESFileUtils works on paths, so the bytes pass through two temporary files.
		File enc = File.createTempFile("enc", ".bin");
		File out = File.createTempFile("dec", ".bin");
		Files.write(enc.toPath(), data);
		AESFileUtils.decryptFile(enc.getPath(), out.getPath(), key);
		return Files.readAllBytes(out.toPath());
	}

	/** A Safe file as its owner opens it. */
	private byte[] plain(SafeFile file) throws Exception {
		String password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		// The random key is stored encrypted with the login password; decrypting it gives the key
		// that the stored file was encrypted with.
		String key = AESFileUtils.decryptText(file.getRandomKey(), password);
		return decrypt(Files.readAllBytes(new File(file.getLargePath()).toPath()), key);
	}

	private void importPictures(String... names) throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		for (String name : names) {
			// Each picture is made 320 by 240 in magenta, and all are handed to the list as the
			// photo album's result, a "path" list.
			paths.add(SafePictureTest.picture(name, 320, 240, Color.MAGENTA).getPath());
		}
		tap(pictures, R.id.iv_safe_picture_list_imagefile_icon);
		ShadowActivity.IntentForResult album = startedForResult(pictures, PhotoAlbum.class.getName());
		shadowOf(pictures).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("path", paths));
		// The count must equal the number of names, so the grid is taken to be empty beforehand.
		waitFor("pictures listed", () -> grid().getAdapter().getCount() == names.length);
	}

	private void select(String name) {
		GridView grid = grid();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (name.equals(((SafeFile) grid.getAdapter().getItem(i)).getName())) {
				// Selecting taps the image view in the row built for that item; an absent name
				// fails the test.
				row(grid, i).findViewById(R.id.iv_safe_picture_item_picture).performClick();
				return;
			}
		}
		throw new AssertionError("not listed: " + name);
	}

	private GridView grid() {
		return (GridView) pictures.findViewById(R.id.gv_safe_picture_list);
	}

	private SafeFile byName(String name) {
		// All Safe files of the logged-in user are searched; an absent name fails the test.
		for (SafeFile f : new SafeDb(ac).getSafeFiles(ac.getLoginUserId())) {
			if (name.equals(f.getName())) {
				return f;
			}
		}
		throw new AssertionError("no file " + name);
	}
}
