/*
 * Drives the cloud drive's jobs through the UI and checks each outcome in three places: the
 * server's record of the account's files (cloudOf, item), the drive's list on screen, and local
 * stores such as SafeDb, CloudFilesDb and the message store. Tests open the drive with openDrive
 * and use helpers from CloudDriveTestBase to make folders, upload, act on rows and confirm
 * prompts. The sharing test plays a second account through Peer: it builds a friend with befriend,
 * sends cloud-file messages back with sendBack, and fetches them by running MService by hand in
 * openChatWith. The private helpers below look up list items, local rows, chat bubbles and the
 * server's message records.
 */
package com.dortarex.mixin.clound.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.message.AddFriend_;
import com.dortarex.mixin.app.ui.message.CloudLongMore;
import com.dortarex.mixin.app.ui.message.ForwardContact_;
import com.dortarex.mixin.app.ui.message.MessageDetails_;
import com.dortarex.mixin.app.ui.service.MService;
import com.dortarex.mixin.app.util.FileBrower.ImageViewActivity;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.rsa.RSACoder;
import com.dortarex.mixin.clound.Util.CloudPopupWindow;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.clound.db.CloudFilesDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud drive, each job from the File tab to its result. */
public class CloudDriveJobsTest extends CloudDriveTestBase {

	/** Folders made from the title menu are listed, found by search and opened. */
	@Test
	public void createListSearchAndOpenFolders() throws Exception {
		openDrive("cloudlist1", "secret12");
		mkdir(main, R.id.iv_setting, "Photos");
		mkdir(main, R.id.iv_setting, "Papers");
		// Making a folder with an existing name fails with a toast, and the server still has only
		// the two folders.
		CloudCreateNewFolder_ again = mkdir(main, R.id.iv_setting, "Photos");
		assertEquals(again.getString(R.string.clound_folder_newcreate_failed), toast());
		assertEquals(2, cloudOf("cloudlist1").size());
		waitForRow("Photos");
		waitForRow("Papers");

		tap(main, R.id.clound_search_input_tv);
		View search = popup().getContentView();
		ListView found = (ListView) search.findViewById(R.id.listview);
		((EditText) search.findViewById(R.id.clound_search_input)).setText("pers");
		// The test expects no matches before search_button_2 is pressed; after it, "pers" matches
		// only "Papers", not "Photos".
		assertEquals(0, found.getAdapter().getCount());
		search.findViewById(R.id.search_button_2).performClick();
		((EditText) search.findViewById(R.id.clound_search_input)).setText("pers");
		assertEquals(1, found.getAdapter().getCount());
		shadowOf(found).performItemClick(0);
		idle(100);
		CloudListActivity papers = next(main, CloudListActivity.class);
		assertEquals("Papers", ((TextView) papers.findViewById(R.id.tv_title_prompt)).getText().toString());

		mkdir(papers, R.id.btn_right_image, "Drafts");
		// A folder made inside Papers gets Papers' id as its pid.
		assertEquals(id(item("cloudlist1", "Papers")), ((Number) item("cloudlist1", "Drafts").get("pid")).longValue());
		ListView inside = (ListView) papers.findViewById(R.id.list);
		waitFor("Drafts inside Papers", () -> row(inside, "Drafts") != null);
	}

	/** Two pictures picked from the album end up in the drive on the server. */
	@Test
	public void uploadPicturesToTheDrive() throws Exception {
		openDrive("cloudup1", "secret12");
		upload(file("beach.jpg", "beach-bytes-1234567890".getBytes()), file("hills.jpg", "hills-bytes-1234".getBytes()));

		waitForRow("beach.jpg");
		waitForRow("hills.jpg");
		assertEquals(2, cloudOf("cloudup1").size());
		// Root items carry pid 0; the value is compared as a double because the JSON number type
		// may vary.
		assertEquals(0.0, ((Number) item("cloudup1", "beach.jpg").get("pid")).doubleValue(), 0);
		// The expected 64.00B is not the 22 + 16 = 38 plain bytes of the two files.
		waitFor("the space used", () -> drive.cloud_space_percent.getText().toString().equals("64.00B/100.00MB"));
		waitFor("the upload counter gone", () -> drive.cloud_upload_ll.getVisibility() == View.GONE);
	}

	/**
	 * Two files picked in edit mode download encrypted and are copied into the Safe; one opens
	 * decrypted from the list, a third is fetched and opened from its own screen.
	 */
	@Test
	public void downloadOpenAndSaveIntoTheSafe() throws Exception {
		openDrive("clouddown1", "secret12");
		byte[] beach = "beach-bytes-1234567890".getBytes();
		byte[] notes = "hello notes".getBytes();
		upload(file("beach.jpg", beach), file("hills.jpg", "hills-bytes-1234".getBytes()), file("notes.txt", notes));
		waitForRow("beach.jpg");
		waitForRow("hills.jpg");
		waitForRow("notes.txt");

		// This title button switches the list to edit mode so that rows can be picked.
		tap(main, R.id.iv_main_add_friend);
		tapRow(drive.mListView, "beach.jpg");
		tapRow(drive.mListView, "hills.jpg");
		tap(main, R.id.tv_cloud_frag_option);
		waitFor("the selection sheet", () -> popup() instanceof CloudPopupWindow);
		popup().getContentView().findViewById(R.id.cloud_btn_download).performClick();
		idle(100);
		confirm();
		final SafeDb safe = new SafeDb(ac);
		waitFor("the Safe copies", () -> safe.getSafeFiles(ac.getLoginUserId()).size() == 2);
		for (SafeFile copy : safe.getSafeFiles(ac.getLoginUserId())) {
			// Each Safe copy sits in the CLOUND folder and points at the file the download wrote.
			assertEquals(EnumType.FolderType.CLOUND.value, copy.getFolderId());
			assertEquals(copy.getLargePath(), local(copy.getName()).getLocalPath());
		}
		// The downloaded file is longer than the plain bytes, so it is kept encrypted on disk.
		assertTrue(new File(local("beach.jpg").getLocalPath()).length() > beach.length);

		settle();
		// The refresh reloads the rows so they carry the local path of the finished download.
		pullToRefresh(drive.mListView);
		waitFor("the list to know the download", () -> !TextUtils.isEmpty(shown("beach.jpg").getLocalPath()));
		tapRow(drive.mListView, "beach.jpg");
		waitFor("the picture viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets a file holding the plain bytes, so opening the file decrypts it.
		assertArrayEquals(beach, Files.readAllBytes(new File(viewer.getStringExtra("path")).toPath()));

		tapRow(drive.mListView, "notes.txt");
		final CloudOpenFileActivity open = next(main, CloudOpenFileActivity.class);
		onTop(open.getClass());
		// Fetching from the file's own screen asks for confirmation, then hands the decrypted file
		// to a viewer and adds a third Safe copy.
		tap(open, R.id.iv_file_view);
		confirm();
		waitFor("the document viewer", () -> shadowOf(open).peekNextStartedActivity() != null);
		Intent reader = shadowOf(open).getNextStartedActivity();
		assertArrayEquals(notes, Files.readAllBytes(new File(reader.getData().getPath()).toPath()));
		waitFor("the third Safe copy", () -> safe.getSafeFiles(ac.getLoginUserId()).size() == 3);
	}

	/** Rename, move into a folder, delete two items at once; the space shown follows. */
	@Test
	public void renameMoveDeleteAndFreeSpace() throws Exception {
		openDrive("cloudedit1", "secret12");
		mkdir(main, R.id.iv_setting, "Trips");
		upload(file("beach.jpg", "beach-bytes-1234567890".getBytes()), file("hills.jpg", "hills-bytes-1234".getBytes()));
		waitForRow("beach.jpg");
		waitForRow("hills.jpg");

		act("beach.jpg", R.id.item_rename_owncloud);
		// Only the base name is given; the row and the server entry become sunset.jpg.
		rename("sunset");
		waitForRow("sunset.jpg");
		assertNull(item("cloudedit1", "beach.jpg"));

		act("sunset.jpg", R.id.item_remove_owncloud);
		// The folder picker's intent is peeked before next() takes it, because receiveResult needs
		// that intent.
		Intent asked = shadowOf(main).peekNextStartedActivity();
		CloudFolderListActivity folders = next(main, CloudFolderListActivity.class);
		ListView list = (ListView) folders.findViewById(R.id.lv_clound_list);
		// Row 1 of the folder list is the one the test expects to be Trips, as the pid check below
		// confirms.
		list.performItemClick(list.getChildAt(1), 1, 0);
		tap(folders, R.id.tv_right_btn);
		// The picker's result is handed back to the main screen by hand.
		shadowOf(main).receiveResult(asked, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
		waitFor("sunset.jpg moved out of the list", () -> row(drive.mListView, "sunset.jpg") == null);
		assertEquals(id(item("cloudedit1", "Trips")), ((Number) item("cloudedit1", "sunset.jpg").get("pid")).longValue());

		settle();
		tap(main, R.id.iv_main_add_friend);
		tapRow(drive.mListView, "Trips");
		tapRow(drive.mListView, "hills.jpg");
		tap(main, R.id.tv_cloud_frag_option);
		waitFor("the selection sheet", () -> popup() instanceof CloudPopupWindow);
		popup().getContentView().findViewById(R.id.cloud_btn_delete).performClick();
		// One row is expected to remain in the adapter even though the server's drive is empty.
		waitFor("the drive emptied", () -> drive.mListView.getAdapter().getCount() == 1);
		assertTrue(cloudOf("cloudedit1").isEmpty());
		// Deleting Trips also removes sunset.jpg inside it, so the used space drops to 0.00B.
		waitFor("the space freed", () -> drive.cloud_space_percent.getText().toString().equals("0.00B/100.00MB"));
	}

	/**
	 * Two cloud files go to a friend's chat, one to the friend picked as a new chat, one to
	 * the recent chat; of the two the friend sends back, one is saved into the drive, and one the
	 * friend deleted first cannot be saved and is then refused.
	 */
	@Test
	public void sendCloudFilesToAChatAndSaveOnesReceived() throws Exception {
		openDrive("cloudshare1", "secret12");
		Peer friend = befriend("cloudshare2");
		upload(file("plan.txt", "the plan".getBytes()), file("list.txt", "the list".getBytes()));
		waitForRow("plan.txt");
		waitForRow("list.txt");

		act("plan.txt", R.id.item_send_owncloud);
		CloudForward forward = next(main, CloudForward.class);
		forward.findViewById(R.id.cloud_message_forward_create_new_chat).performClick();
		final ForwardContact_ pick = next(forward, ForwardContact_.class);
		ListView contacts = (ListView) pick.findViewById(R.id.lv_contact);
		// Waits for more than one child and picks child 1 as the friend.
		waitFor("the friend listed", () -> contacts.getChildCount() > 1);
		contacts.performItemClick(contacts.getChildAt(1), 1, 0);
		tap(pick, R.id.btn_right_bt);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("plan.txt sent", () -> pick.isFinishing() && messagesOf("cloudshare2").size() == 1);

		act("list.txt", R.id.item_send_owncloud);
		final CloudForward recent = next(main, CloudForward.class);
		ListView chats = (ListView) recent.findViewById(R.id.cloud_lv_message_forward_near_chat);
		waitFor("the recent chat listed", () -> chats.getChildCount() > 0);
		chats.performItemClick(chats.getChildAt(0), 0, 0);
		tap(recent, R.id.btn_right_bt);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("list.txt sent", () -> recent.isFinishing() && messagesOf("cloudshare2").size() == 2);
		// Each cloud-file message has msgType "6", and its content is the file's id as a string.
		Map<String, Object> plan = message("cloudshare2", "content", String.valueOf(id(item("cloudshare1", "plan.txt"))));
		assertEquals("6", plan.get("msgType"));
		assertEquals("6", message("cloudshare2", "content", String.valueOf(id(item("cloudshare1", "list.txt")))).get("msgType"));

		// The friend accepts plan.txt into its own drive, and copy is that new file's id.
		friend.ok("moveCloudFile", "msgID", (String) plan.get("msgID"), "acceptType", "1");
		long copy = id(item("cloudshare2", "plan.txt"));
		String kept = sendBack(friend, copy);
		// Both messages point at the same copy, so deleting it later affects only the message
		// still unsaved.
		String gone = sendBack(friend, copy);
		// Four messages are expected: the two sent to the friend and the two sent back.
		MessageDetails_ chat = openChatWith(4);

		CloudLongMore save = openCloudMessage(chat, kept);
		tap(save, R.id.tv_message_cloud_agree);
		waitFor("saved", () -> save.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
		// Three files: the two uploaded plus the saved copy.
		assertEquals(3, cloudOf("cloudshare1").size());
		assertEquals(EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.value, localMessage(kept).getSendStatus());

		// The friend destroys its copy, so saving the second message must fail.
		friend.ok("cloud/destory", "id", String.valueOf(copy));
		CloudLongMore fail = openCloudMessage(chat, gone);
		tap(fail, R.id.tv_message_cloud_agree);
		waitFor("refused by the server", () -> fail.isFinishing());
		assertEquals("The file has been deleted", toast());
		assertEquals(3, cloudOf("cloudshare1").size());

		CloudLongMore refuse = openCloudMessage(chat, gone);
		tap(refuse, R.id.tv_message_cloud_disagree);
		waitFor("refused", () -> refuse.isFinishing());
		assertEquals(EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.value, localMessage(gone).getSendStatus());
		// The server's record of the refused message carries status 12.
		assertEquals(12.0, ((Number) message("cloudshare1", "msgID", gone).get("status")).doubleValue(), 0);
	}

	/** The item of the drive's list with this name. */
	private CloudBaseInfo shown(String name) {
		// Scans the adapter's items by name and returns null if none matches.
		ListView list = drive.mListView;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			CloudBaseInfo info = (CloudBaseInfo) list.getAdapter().getItem(i);
			if (info != null && name.equals(info.getName())) {
				return info;
			}
		}
		return null;
	}

	private CloudBaseInfo local(String name) {
		// Rows come from CloudFilesDb for "0", the same value root items carry as pid.
		for (CloudBaseInfo info : new CloudFilesDb(ac).getFileList("0")) {
			if (name.equals(info.getName())) {
				return info;
			}
		}
		return null;
	}

	/** The peer asked first; the user adds the peer back by account, so both are friends. */
	private Peer befriend(String account) throws Exception {
		Peer peer = new Peer(server.baseUrl(), account, "peerpass");
		// The peer applies first; adding the peer by account below completes the friendship.
		peer.ok("applyFriend", "friendID", ac.getEchoAccountNo());
		final AddFriend_ add = open(AddFriend_.class);
		type(add, R.id.et_add_friend_account_no, account);
		tap(add, R.id.bt_add_friend_confim);
		waitFor("the friend added", () -> add.isFinishing());
		return peer;
	}

	/** The peer sends one of its cloud files to the user, keyed for the user's public key. */
	private String sendBack(Peer peer, long fileID) throws Exception {
		// The user's public key is read from the server's record of the account.
		String pubkey = (String) JsonUtil.json2Map(server.userState(ac.getEchoAccountNo())).get("pubkey");
		String rand = "cloudshare123456";
		// The key is the first four characters of MD5RandomKey(rand) followed by rand encrypted
		// with the user's public key.
		String key = Md5Util.MD5RandomKey(rand).substring(0, 4) + RSACoder.encryptByPublicKey(rand, pubkey);
		String msgID = UUID.randomUUID().toString();
		// fileName is always "plan.txt", and fileSize "8" is the byte length of "the plan".
		peer.ok("sendMsg", "msgID", msgID, "msgType", "6", "key", key, "toID", String.valueOf(ac.getLoginUserId()),
				"liveTime", "-1", "content", String.valueOf(fileID), "fileName", "plan.txt", "fileSize", "8", "fileType", "8");
		return msgID;
	}

	/** The chat tab starts the poll service, which fetches the messages; the chat is opened. */
	private MessageDetails_ openChatWith(final int messages) throws Exception {
		tap(main, R.id.ll_tab_message);
		Intent poll = shadowOf(ac).getNextStartedService();
		// Robolectric does not run started services, so MService is built from the tab's intent
		// and started here.
		Robolectric.buildService(MService.class, poll).create().startCommand(0, 1);
		final ListView chats = (ListView) main.findViewById(R.id.lv_chat);
		try {
			waitFor("the chat listed", () -> chats.getChildCount() > 0 && localMessagesIn() == messages);
		} finally {
			// Clears MService's work flag whatever the outcome of the wait.
			MService.setIsWorkflag(false);
		}
		chats.performItemClick(chats.getChildAt(0), 0, 0);
		waitFor("the chat opened", () -> shadowOf(main).peekNextStartedActivity() != null);
		return next(main, MessageDetails_.class);
	}

	private int localMessagesIn() {
		int n = 0;
		// Counts the server's messages for the user that are also stored locally.
		for (Map<String, Object> m : messagesOf(ac.getEchoAccountNo())) {
			if (localMessage((String) m.get("msgID")) != null) {
				n++;
			}
		}
		return n;
	}

	/** Taps the bubble of the received cloud-file message; it opens the save-or-refuse screen. */
	private CloudLongMore openCloudMessage(MessageDetails_ chat, String msgID) throws Exception {
		ListView list = (ListView) chat.findViewById(R.id.lv_message_details);
		for (int position = 0; position < list.getAdapter().getCount(); position++) {
			MessageBean bean = (MessageBean) list.getAdapter().getItem(position);
			if (bean != null && msgID.equals(bean.getClientMsgId())) {
				// Selecting the position lays the bubble out; its child index is the position
				// minus the first visible one.
				list.setSelection(position);
				idle(100);
				list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.fl_chat_content).performClick();
				idle(100);
				return next(chat, CloudLongMore.class);
			}
		}
		// Fails the test when no row holds this message id.
		throw new AssertionError("no bubble for " + msgID);
	}

	private MessageBean localMessage(String msgID) {
		return MessageService.getMessageService(ac).getMessageDetailsByMessageId(ac.getLoginUserId(), msgID);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> messagesOf(String account) {
		return (List<Map<String, Object>>) JsonUtil.json2Map(server.userState(account)).get("messages");
	}

	/** The account's message (sent or received) whose field has this value. */
	private static Map<String, Object> message(String account, String field, String value) {
		// Keeps the last matching message, not the first.
		Map<String, Object> found = null;
		for (Map<String, Object> m : messagesOf(account)) {
			if (value.equals(m.get(field))) {
				found = m;
			}
		}
		return found;
	}
}
