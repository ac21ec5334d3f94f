/*
 * Tests friend circles end to end under Robolectric. The app's user signs up and acts through the
 * screens, while other members are Peer objects calling the test's server directly, so a test can
 * invite, upload, kick or dissolve from the other side. After each step it checks the screens, the
 * local databases and the server's group state. The first group of tests covers the main jobs and
 * the second the rules and error paths; the helpers drive screens, seal keys and files with
 * AESFileUtils as the app and members do, and read the local tables. user sets the field me, so it
 * must run before any helper that reads me; tests that stop the server start it again in finally.
 */
package com.dortarex.mixin.friend.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppStart_;
import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Contact;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.GroupMessageDb;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.ShowWebView_;
import com.dortarex.mixin.app.ui.message.AddFriend_;
import com.dortarex.mixin.app.ui.message.ChatRecordMsgDetail;
import com.dortarex.mixin.app.ui.message.GroupMessageDetails;
import com.dortarex.mixin.app.ui.message.LongMore;
import com.dortarex.mixin.app.ui.service.MService;
import com.dortarex.mixin.app.ui.service.PushService;
import com.dortarex.mixin.app.util.SendGroupMessageManager;
import com.dortarex.mixin.app.util.FileBrower.ImageViewActivity;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.friend.bean.FriendCircleFile;
import com.dortarex.mixin.friend.bean.FriendCircleGroup;
import com.dortarex.mixin.friend.bean.FriendCircleInfo;
import com.dortarex.mixin.friend.bean.FriendCircleUser;
import com.dortarex.mixin.clound.Util.HttpUploadedFile;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.friend.bean.FriendFileTmp;
import com.dortarex.mixin.friend.db.FriendCircleFileDb;
import com.dortarex.mixin.friend.db.FriendFileTmpDb;
import com.dortarex.mixin.friend.db.FriendCircleNotifyDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.integral.db.UserDataDB;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Friend circles (groups): the group chat, creating a circle and inviting, joining by QR
 * and answering invitations, managing a circle and its shared files; then the rules these rest on.
 * Other members are Peers; the app's user signs up through the app.
 */
public class FriendCircleTest extends AppTestBase {

	/**
	 * One password shared by the app's user and every Peer in these tests.
	 */
	private static final String PW = "abc12345";

	/**
	 * The signed-up user's id, set by user() and read by the helpers that query local tables and
	 * by the server calls that name the user.
	 */
	private long me;

	// ------------------------------------------------------------------ the jobs

	/** A circle's chat from the chat tab; two texts go out, a member's reply and link come in and open from the record. */
	@Test
	public void groupChatSendsToMembersAndShowsTheirReply() throws Exception {
		MainFragment_ main = user("circa18");
		final long gid = createCircle(circles(main), "Chess");
		Peer b = new Peer(server.baseUrl(), "circb18", PW);
		// Joining by QR from the peer's side sends an invite of type "1" with me as creator, which
		// puts b straight into the circle.
		joinByQr(b, gid, me);

		GroupMessageDetails chat = openCircleChat(main);

		// A message of spaces only is sent first; the later count of exactly 2 successful texts
		// shows that it never went out.
		type(chat, R.id.et_sendmessage, "   ");
		tap(chat, R.id.btn_send);
		type(chat, R.id.et_sendmessage, "first move e4");
		tap(chat, R.id.btn_send);
		type(chat, R.id.et_sendmessage, "your turn");
		tap(chat, R.id.btn_send);
		waitFor("both texts sent", () -> sentTexts(gid) == 2);
		// group/getInfo returns the circle's key sealed with the app key. Opening it gives the
		// circle's secret, which seals each message's own key.
		String secret = AESFileUtils.decryptText(groupKey(b, gid), AppConfig.APP_ENCRYPTO_KEY);
		// lastGroupMsgID 0 asks for the circle's messages from the start. The peer must see
		// exactly the two real texts, in the order they were sent.
		List<?> got = b.ok("message/getGroupMsg", "lastGroupMsgID", "0");
		assertEquals(2, got.size());
		assertEquals(Arrays.asList("first move e4", "your turn"), Arrays.asList(text(got.get(0), secret), text(got.get(1), secret)));

		String key = "abcdefgh12345678";
		// The reply is sealed the way the app expects: a 16-character message key sealed with the
		// circle's secret, and the content encrypted with that key.
		b.ok("group/message", "groupID", "" + gid, "msgID", "circb18-1", "msgType", EnumType.MessageType.TEXT.value,
				"key", AESFileUtils.encryptText(key, secret), "content", AESFileUtils.encryptText("e5, of course", key));
		// The second message is a LINK whose content is a JSON object with title, content and
		// linkUrl, which the chat record opens below.
		b.ok("group/message", "groupID", "" + gid, "msgID", "circb18-2", "msgType", EnumType.MessageType.LINK.value,
				"key", AESFileUtils.encryptText(key, secret), "content", AESFileUtils.encryptText("{\"title\":\"Openings\",\"content\":\"the openings\",\"linkUrl\":\"http://chess.example/\"}", key));
		final ListView list = (ListView) chat.findViewById(R.id.lv_message_details);
		// The row count before polling, so the wait below looks for exactly the two new rows.
		final int shown = list.getAdapter().getCount();
		try {
			poll();
			waitFor("the reply", () -> list.getAdapter().getCount() == shown + 2);
		} finally {
			// poll sets the work flag to true; it is put back to false whether or not the wait
			// succeeded.
			MService.setIsWorkflag(false);
		}
		list.getAdapter().getView(shown, null, list).findViewById(R.id.fl_chat_content).performClick();
		// After the tap on the reply's content, the wait expects that message to carry the plain
		// text as its decrypted content.
		waitFor("the reply decrypted", () -> "e5, of course".equals(((MessageBean) list.getAdapter().getItem(shown)).getDecryptContent()));

		// The circle's chat record: a tap opens the member's link, a long press the message menu.
		ChatRecordMsgDetail record = open(new Intent(ac, ChatRecordMsgDetail.class).putExtra("groupId", gid).putExtra("markName", "Chess"));
		final ListView rows = (ListView) record.findViewById(R.id.lv_chat_record_list);
		waitFor("the record listed", () -> rows.getAdapter().getCount() == shown + 2);
		// A tap on the link message, the second new row, must start the web view with the link's
		// URL.
		rows.getAdapter().getView(shown + 1, null, rows).findViewById(R.id.fl_chat_content).performClick();
		Intent link = shadowOf(record).getNextStartedActivity();
		assertNotNull("the tap opened nothing", link);
		assertEquals(ShowWebView_.class.getName(), link.getComponent().getClassName());
		assertEquals("http://chess.example/", link.getStringExtra("webUrl"));
		// A long press on the text reply must start the message menu screen.
		rows.getAdapter().getView(shown, null, rows).findViewById(R.id.fl_chat_content).performLongClick();
		assertEquals(LongMore.class.getName(), lastStarted(record));
	}

	/** "+" creates a circle of the picked contacts, invites them and notes it in its chat. */
	@Test
	public void createCircleOfContactsInvitesThem() throws Exception {
		MainFragment_ main = user("circa19");
		Peer b = new Peer(server.baseUrl(), "circb19", PW);
		Peer c = new Peer(server.baseUrl(), "circc19", PW);
		befriend(b, "circa19");
		befriend(c, "circa19");

		tap(main, R.id.iv_main_add_friend);
		popup(main, "popupWindowAdd").findViewById(R.id.btn_create_group).performClick();
		FriendCircleAddNew add = next(main, FriendCircleAddNew.class);
		final ListView contacts = (ListView) add.findViewById(R.id.friend_circle_contact_all);
		// The list shows three rows with the two befriended contacts; rows 1 and 2 are the ones
		// picked below.
		waitFor("the contacts", () -> contacts.getAdapter().getCount() == 3);
		tap(add, R.id.btn_right_bt);
		// Done with no contact picked is refused with a toast and the screen stays open.
		assertEquals(add.getString(R.string.choose_contacts), ShadowToast.getTextOfLatestToast());
		contacts.performItemClick(contacts.getAdapter().getView(1, null, contacts), 1, 0);
		contacts.performItemClick(contacts.getAdapter().getView(2, null, contacts), 2, 0);
		tap(add, R.id.btn_right_bt);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bit_confirm).performClick();
		waitFor("the invitations", add::isFinishing);

		// Passing null takes any circle, here the only one this user has.
		FriendCircleGroup g = waitForCircle(null);
		// The circle gets a default name that contains both invited accounts.
		assertTrue(g.getGroupName().contains("circb19") && g.getGroupName().contains("circc19"));
		assertEquals(add.getString(R.string.friend_circle_applay_succ, g.getGroupName()), ShadowToast.getTextOfLatestToast());
		// invitation asserts that each peer has exactly one application, and that it is for this
		// circle.
		assertEquals(g.getGroupID(), invitation(b).get("groupID"));
		assertEquals(g.getGroupID(), invitation(c).get("groupID"));
		final String notice = add.getString(R.string.prompt_create_discuss_success, g.getGroupName());
		// The creation notice is written into the circle's chat as a message with that content.
		waitFor("the notice in the circle's chat", () -> chatHas(g.getGroupID(), notice));
	}

	/** Join a circle by its QR code, then accept one invitation and decline another. */
	@Test
	public void joinByQrAndAnswerInvitations() throws Exception {
		Peer b = new Peer(server.baseUrl(), "circb20", PW);
		Peer c = new Peer(server.baseUrl(), "circc20", PW);
		Peer d = new Peer(server.baseUrl(), "circd20", PW);
		long runners = peerCircle(b, "Runners");
		long climbers = peerCircle(c, "Climbers");
		long readers = peerCircle(d, "Readers");
		MainFragment_ main = user("circa20");
		// Invitations of type "0" wait for an answer and are listed as notices below, unlike the
		// type "1" that joinByQr sends.
		c.ok("group/invite", "groupID", "" + climbers, "fromID", "" + c.id, "toID", "" + me, "type", "0");
		d.ok("group/invite", "groupID", "" + readers, "fromID", "" + d.id, "toID", "" + me, "type", "0");
		FriendCircleActivity circles = circles(main);

		server.stop();
		try {
			// The first scan runs with the server down and must end in the not-connected toast.
			scan(circles, qr(runners, b.id));
			waitFor("the failure shown", () -> circles.getString(R.string.app_error_network_not_connected).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.start();
		}
		scan(circles, qr(runners, b.id));
		waitFor("the joined circle", () -> circle("Runners") != null);
		assertEquals(circles.getString(R.string.friend_circle_add_succ), ShadowToast.getTextOfLatestToast());
		// The trailing comma keeps an id such as 12 from matching a member whose id is 123.
		assertTrue(server.groupState(runners).contains("\"accountID\":" + me + ","));
		final String joined = circles.getString(R.string.prompt_you_join_group_success);
		waitFor("the join noted", () -> chatHas(runners, joined));
		// Scanning a circle the user is already in must not join again; the toast says so.
		scan(circles, qr(runners, b.id));
		assertEquals(circles.getString(R.string.friend_circle_you_hasin_already), ShadowToast.getTextOfLatestToast());

		circles.findViewById(R.id.fl_friend_notice_list).performClick();
		FriendCircleNotify notify = next(circles, FriendCircleNotify.class);
		final ListView rows = (ListView) notify.findViewById(R.id.friend_circle_nofiy_info_listview);
		waitFor("two invitations", () -> rows.getAdapter().getCount() == 2);
		// row finds the notice by circle name, so the two invitations can be answered in any order
		// of the list.
		row(rows, "Climbers").findViewById(R.id.btn_friend_circle_wait_apply).performClick();
		waitFor("accepted", () -> notify.getString(R.string.friend_circle_apply_already).equals(ShadowToast.getTextOfLatestToast()));
		// Accepting puts the circle on the phone and writes the join notice into its chat.
		waitFor("the accepted circle", () -> circle("Climbers") != null && chatHas(climbers, joined));
		assertTrue(server.groupState(climbers).contains("\"accountID\":" + me + ","));
		row(rows, "Readers").findViewById(R.id.btn_friend_circle_reject_apply).performClick();
		waitFor("declined", () -> notify.getString(R.string.friend_circle_reject_already).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.groupState(readers).contains("\"accountID\":" + me + ","));
		// The declined notice stays in the local table, marked REJECTED, and no circle is added.
		assertEquals(EnumType.GroupApplyType.REJECTED.value, info(readers).getAgreenType());
		assertNull(circle("Readers"));
	}

	/** The creator renames, sets a nickname, an avatar and push, removes a member, dissolves. */
	@Test
	public void manageACircle() throws Exception {
		MainFragment_ main = user("circa21");
		FriendCircleActivity circles = circles(main);
		final long gid = createCircle(circles, "Sailors");
		Peer b = new Peer(server.baseUrl(), "circb21", PW);
		Peer c = new Peer(server.baseUrl(), "circc21", PW);
		joinByQr(b, gid, me);
		joinByQr(c, gid, me);
		final FriendCircleDetail detail = openDetail(circles, gid);
		final FriendGroupDB db = new FriendGroupDB(ac);

		tap(detail, R.id.fl_group_name);
		// A name of spaces only is refused with the same toast the cloud rename uses.
		editAndSave("  ");
		assertEquals(detail.getString(R.string.cloud_rename_name_not_null), ShadowToast.getTextOfLatestToast());
		editAndSave("Sea Sailors");
		// The rename reaches the local table, the server and the detail screen's title.
		waitFor("the new name", () -> "Sea Sailors".equals(db.getGroupName(me, gid)));
		assertTrue(server.groupState(gid).contains("\"groupName\":\"Sea Sailors\""));
		assertEquals("Sea Sailors", ((TextView) detail.findViewById(R.id.group_name)).getText().toString());

		tap(detail, R.id.group_fl_setting_change_nickname);
		// The nickname dialog starts empty because no nickname has been set yet.
		assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.eit_text_name)).getText().toString());
		editAndSave("Skipper");
		waitFor("the nickname", () -> "Skipper".equals(db.getGroupMark(me, gid)));
		assertTrue(server.groupState(gid).contains("\"mark\":\"Skipper\""));

		((ToggleButton) detail.findViewById(R.id.group_details_push)).performClick();
		// The push toggle turns push off in the local table and on the server (isPush 0).
		waitFor("push off", () -> db.getGroup_isPush(me, gid) == 0);
		assertTrue(server.groupState(gid).contains("\"isPush\":0"));

		tap(detail, R.id.group_setting_user_head);
		// The view tagged 1 in the avatar dialog picks from the album; the album's result is then
		// handed back by hand.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(1).performClick();
		Intent album = shadowOf(detail).getNextStartedActivityForResult().intent;
		ArrayList<String> picked = new ArrayList<String>();
		picked.add(write(new File(ac.getCacheDir(), "boat.png"), png(0x2266cc)).getPath());
		shadowOf(detail).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("path", picked));
		Intent crop = shadowOf(detail).getNextStartedActivityForResult().intent;
		// The crop screen is started with EXTRA_OUTPUT naming a file. The test writes a second
		// picture in another colour there, as the crop would.
		final File cropped = write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), png(0x22cc66));
		final String avatarBefore = avatar(gid);
		shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// The avatar kept on the phone is the cropped file's name under GROUP_AVATAR_DIR. It must
		// exist, and the server's avatar must differ from before.
		final String kept = AppConfig.GROUP_AVATAR_DIR + cropped.getName();
		waitFor("the new avatar", () -> kept.equals(db.getGroupImg(me, gid)));
		assertTrue(new File(kept).exists());
		assertFalse(avatarBefore.equals(avatar(gid)));

		tap(detail, R.id.group_fl_setting_all_member);
		FriendCircleMember members = next(detail, FriendCircleMember.class);
		final ListView ml = (ListView) members.findViewById(R.id.friend_circle_group_member_all);
		// Four rows for the three members; memberRow starts its search at row 1.
		waitFor("three members", () -> ml.getAdapter().getCount() == 4);
		int pos = memberRow(ml, "circb21");
		ml.performItemClick(ml.getAdapter().getView(pos, null, ml), pos, 0);
		FriendCircleMemeberInfo info = next(members, FriendCircleMemeberInfo.class);
		tap(info, R.id.friend_circle_kick_btn);
		// The kick ends with the info screen finishing and a toast naming the removed member.
		waitFor("the member removed", info::isFinishing);
		assertEquals(info.getString(R.string.friend_circle_you_kick_succ, "circb21"), ShadowToast.getTextOfLatestToast());
		assertTrue(server.groupState(gid).contains("\"accountName\":\"circb21\",\"isDelete\":0"));

		tap(detail, R.id.group_fl_setting_dissolve);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("dissolved", detail::isFinishing);
		// Dissolving marks the circle deleted on the server, removes it from the phone and goes
		// back to the circles screen.
		assertTrue(server.groupState(gid).contains("\"deleted\":true"));
		assertNull(circle("Sea Sailors"));
		assertEquals(FriendCircleActivity.class.getName(), lastStarted(detail));
	}

	/** Two Safe files go to the circle; both are listed, downloaded into the Safe, one opened. */
	@Test
	public void shareDownloadAndOpenCircleFiles() throws Exception {
		MainFragment_ main = user("circa22");
		final long gid = createCircle(circles(main), "Divers");
		byte[] reef = png(0x3388aa);
		byte[] plan = "dive at nine".getBytes("UTF-8");
		List<SafeFile> picked = new ArrayList<SafeFile>();
		picked.add(safeFile("reef.png", EnumType.SafeFileType.PICTURE.value, reef));
		picked.add(safeFile("plan.txt", EnumType.SafeFileType.TXT.value, plan));

		// The forward screen reads the Safe files to share from this static setter, so the list
		// must be set before the screen opens.
		FriendCircleGroups.setSelectSafeFile(picked);
		FriendCircleGroups groups = open(new Intent(ac, FriendCircleGroups.class).putExtra("Forward", EnumType.InGroupType.FORWARD.value));
		onTop(groups.getClass());
		final ListView gl = (ListView) groups.findViewById(R.id.list_close_friend_circle_all);
		// Two rows: the circle sits at position 1, and position 1 is tapped below.
		waitFor("the circles", () -> gl.getAdapter().getCount() == 2);
		View circle = gl.getAdapter().getView(1, null, gl);
		gl.performItemClick(circle, 1, 0);
		// The no-expiry option is refused with a toast, the cancel option closes the menu, and
		// only the seven-day option sends the files once confirmed.
		popup(groups, "menuWindow").findViewById(R.id.btn_friend_files_valide_forever_popup).performClick();
		assertEquals(groups.getString(R.string.friend_person_undo_msg), ShadowToast.getTextOfLatestToast());
		gl.performItemClick(circle, 1, 0);
		popup(groups, "menuWindow").findViewById(R.id.btn_friend_files_cancel_popup).performClick();
		gl.performItemClick(circle, 1, 0);
		popup(groups, "menuWindow").findViewById(R.id.btn_friend_files_valide_seven_popup).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		// Splitting on the key "fileID" gives 3 pieces when the key appears exactly twice, which
		// means both files are on the server.
		waitFor("both files on the server", () -> server.groupState(gid).split("\"fileID\"").length == 3);

		FriendCircleFiles files = open(new Intent(ac, FriendCircleFiles.class).putExtra("groupId", gid));
		onTop(files.getClass());
		final ListView fl = (ListView) files.findViewById(R.id.friend_circle_file_list);
		waitFor("both files listed", () -> fl.getAdapter().getCount() == 2);
		// Each file is downloaded in turn and the loop waits until its row reaches OVER before the
		// next button is tapped.
		for (int i = 0; i < 2; i++) {
			fl.getAdapter().getView(i, null, fl).findViewById(R.id.friend_circle_look_or_download_btn).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
			final long fileId = ((FriendCircleFile) fl.getAdapter().getItem(i)).getFileID();
			waitFor("a download", () -> downloaded(gid, fileId));
		}
		// safeCopies counts only Safe files in the FRIEND folder, so both downloads must have been
		// copied there.
		waitFor("both copied into the Safe", () -> safeCopies() == 2);

		int shot = fileRow(fl, "reef.png");
		fl.performItemClick(fl.getAdapter().getView(shot, null, fl), shot, 0);
		waitFor("the picture opened", () -> shadowOf(files).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(files).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer is opened on a file whose bytes equal the original PNG, so the picture was
		// decrypted before it was shown.
		assertArrayEquals(reef, Files.readAllBytes(new File(viewer.getStringExtra("path")).toPath()));
	}

	/**
	 * Downloads tapped while the server is unreachable wait paused in the download list; there
	 * one is resumed into the Safe and the other deleted.
	 */
	@Test
	public void pausedDownloadsAreResumedOrDeletedInTheDownloadList() throws Exception {
		MainFragment_ main = user("circt22");
		final long gid = createCircle(circles(main), "Couriers");
		Peer b = new Peer(server.baseUrl(), "circu22", PW);
		joinByQr(b, gid, me);
		peerUpload(b, gid, "map.txt");
		peerUpload(b, gid, "route.txt");
		FriendCircleFiles files = open(new Intent(ac, FriendCircleFiles.class).putExtra("groupId", gid));
		onTop(files.getClass());
		final ListView fl = (ListView) files.findViewById(R.id.friend_circle_file_list);
		waitFor("both files listed", () -> fl.getAdapter().getCount() == 2);
		// The ids are read while the server is up, since the rows are looked up by name again once
		// it is down.
		final long map = ((FriendCircleFile) fl.getAdapter().getItem(fileRow(fl, "map.txt"))).getFileID();
		final long route = ((FriendCircleFile) fl.getAdapter().getItem(fileRow(fl, "route.txt"))).getFileID();
		server.stop();
		try {
			for (String name : new String[] { "map.txt", "route.txt" }) {
				int i = fileRow(fl, name);
				fl.getAdapter().getView(i, null, fl).findViewById(R.id.friend_circle_look_or_download_btn).performClick();
				ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
				idle(100);
				// transfersDone waits until the transfer thread has taken up the download just
				// queued before the next one is tapped.
				transfersDone();
			}
			// Both downloads that failed must be kept as PAUSE in the local table, not dropped.
			assertEquals(EnumType.FileControlStatus.PAUSE.value, state(gid, map));
			assertEquals(EnumType.FileControlStatus.PAUSE.value, state(gid, route));
			settle();
		} finally {
			server.start();
		}

		tap(files, R.id.btn_download_file);
		FriendFileDownload queue = next(files, FriendFileDownload.class);
		onTop(queue.getClass());
		final ListView ql = (ListView) queue.findViewById(R.id.clound_chart_download_listview);
		waitFor("both waiting", () -> ql.getAdapter().getCount() == 2);
		tap(queue, R.id.btn_right_notify_bt);
		tap(queue, R.id.select_delete_btn_friend_file);
		// Delete with no row picked asks the user to pick one first; that dialog is confirmed and
		// the route row is picked.
		assertEquals(queue.getString(R.string.friend_file_select_file_is_none), waitForDialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		int r = fileRow(ql, "route.txt");
		ql.performItemClick(ql.getAdapter().getView(r, null, ql), r, 0);
		tap(queue, R.id.select_delete_btn_friend_file);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("the deleted one gone", () -> ql.getAdapter().getCount() == 1);
		// The deleted download goes back to NOT, the state of a file that was never downloaded.
		assertEquals(EnumType.FileControlStatus.NOT.value, state(gid, route));
		tap(queue, R.id.btn_right_notify_bt);

		ql.getAdapter().getView(0, null, ql).findViewById(R.id.btn_downloadfile_deal).performClick();
		// Resuming asks the mobile-network question before it starts; once confirmed, the file
		// must reach OVER, leave the list and be copied into the Safe.
		assertEquals(queue.getString(R.string.use_network_3G_content), waitForDialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("the resumed one downloaded", () -> downloaded(gid, map));
		waitFor("and gone from the list", () -> ql.getAdapter().getCount() == 0);
		waitFor("its copy in the Safe", () -> safeCopies() == 1);
	}

	/**
	 * A share refused because the owner removed the user meanwhile waits in the upload list;
	 * after a restart of the app, let back in, the user starts it there and members open the file.
	 */
	@Test
	public void aRefusedUploadWaitsInTheUploadListToBeStarted() throws Exception {
		Peer b = new Peer(server.baseUrl(), "circv22", PW);
		final long gid = peerCircle(b, "Pilots");
		MainFragment_ main = user("circw22");
		// null joins with the app user's own session, through the same call the app makes.
		joinByQr(null, gid, b.id);
		circles(main);
		waitForCircle("Pilots");
		byte[] chart = "north by northwest".getBytes("UTF-8");
		FriendCircleGroups.setSelectSafeFile(Collections.singletonList(safeFile("chart.txt", EnumType.SafeFileType.TXT.value, chart)));
		FriendCircleGroups groups = open(new Intent(ac, FriendCircleGroups.class).putExtra("Forward", EnumType.InGroupType.FORWARD.value));
		onTop(groups.getClass());
		final ListView gl = (ListView) groups.findViewById(R.id.list_close_friend_circle_all);
		waitFor("the circle", () -> position(gl, gid) > 0);
		settle();
		// The owner removes the user after the list has loaded, so the screen still offers the
		// circle and the share is refused by the server.
		b.ok("group/kick", "groupID", "" + gid, "userID", "" + me);
		int pos = position(gl, gid);
		gl.performItemClick(gl.getAdapter().getView(pos, null, gl), pos, 0);
		popup(groups, "menuWindow").findViewById(R.id.btn_friend_files_valide_seven_popup).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		final FriendFileTmpDb tmp = new FriendFileTmpDb(ac);
		// The refused share leaves exactly one row in the local upload table, with its transfer in
		// the manager's map and not running.
		waitFor("the upload refused", () -> tmp.getFriendFileTmp(me, gid).size() == 1 && stopped(tmp.getFriendFileTmp(me, gid)));
		settle();
		assertFalse(server.groupState(gid).contains("chart.txt"));

		// the app is closed meanwhile: a new process holds no transfer, only the list's row
		UpDownloadManager.getUploadList().clear();
		// The user is let back in before the upload list is opened.
		joinByQr(null, gid, b.id);
		FriendCircleFiles files = open(new Intent(ac, FriendCircleFiles.class).putExtra("groupId", gid));
		// Membership is set to run out one day ahead: the current time in seconds plus 86,400.
		server.setMember("circw22", System.currentTimeMillis() / 1000 + 86400);
		tap(files, R.id.btn_upload_file);
		FriendFileUpload queue = next(files, FriendFileUpload.class);
		// The upload list checks membership and stores the result for the user; the wait holds
		// until that check is stored.
		waitFor("the list's membership check stored for the user", () -> new UserDataDB(ac).getIsVip(me));
		onTop(queue.getClass());
		final ListView ql = (ListView) queue.findViewById(R.id.friend_circle_uploadfile_list);
		// The row is listed again and stopped checks that its transfer was made anew, since the
		// map was emptied above.
		waitFor("it waits, its transfer made anew", () -> ql.getAdapter().getCount() == 1 && stopped(tmp.getFriendFileTmp(me, gid)));
		tap(queue, R.id.btn_right_notify_bt);
		tap(queue, R.id.select_delete_btn_friend_file_up);
		assertEquals(queue.getString(R.string.friend_file_select_file_is_none), waitForDialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		tap(queue, R.id.btn_right_notify_bt);

		ql.getAdapter().getView(0, null, ql).findViewById(R.id.btn_upload_deal).performClick();
		// Starting the upload asks the mobile-network question; once confirmed, the file reaches
		// the server and its row leaves both the list and the local table.
		assertEquals(queue.getString(R.string.download_network_3G_content), waitForDialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("uploaded", () -> server.groupState(gid).contains("chart.txt"));
		waitFor("and gone from the list", () -> ql.getAdapter().getCount() == 0);
		assertTrue(tmp.getFriendFileTmp(me, gid).isEmpty());
		String secret = AESFileUtils.decryptText(groupKey(b, gid), AppConfig.APP_ENCRYPTO_KEY);
		// The first entry of the circle's file list is fetched by a member. Its filePath is
		// downloaded as it is, then opened with the file key, which is itself opened with the
		// circle's secret.
		Map<?, ?> shared = (Map<?, ?>) ((List<?>) b.ok("group/fileList", "groupID", "" + gid)).get(0);
		File got = File.createTempFile("got", ".txt");
		File opened = File.createTempFile("opened", ".txt");
		try (InputStream in = new URL((String) shared.get("filePath")).openStream()) {
			Files.write(got.toPath(), in.readAllBytes());
		}
		AESFileUtils.decryptFile(got.getPath(), opened.getPath(), AESFileUtils.decryptText((String) shared.get("key"), secret));
		assertArrayEquals("a member opens it", chart, Files.readAllBytes(opened.toPath()));
	}

	// ------------------------------------------------------------------ the rules they rest on

	/** Naming a new circle: blank, too long, a name in use, and the one-circle limit of non-members. */
	@Test
	public void newCircleNamesAndLimit() throws Exception {
		MainFragment_ main = user("circn1");
		FriendCircleActivity circles = circles(main);
		createCircle(circles, "Hikers");
		FriendCircleCreate create = open(FriendCircleCreate.class);
		tap(create, R.id.btn_friend_circle_create);
		assertEquals(create.getString(R.string.friend_circle_name_not_space), ShadowToast.getTextOfLatestToast());
		// The name is 42 characters, all ASCII and so 42 bytes, over the limit of 40 that the
		// warning names.
		type(create, R.id.tv_friend_circle_name, "A name far longer than forty bytes of text");
		tap(create, R.id.btn_friend_circle_create);
		assertEquals(create.getString(R.string.friend_circle_name_not_space_max, 40), ShadowToast.getTextOfLatestToast());
		type(create, R.id.tv_friend_circle_name, "Hikers");
		tap(create, R.id.btn_friend_circle_create);
		// A name already used by this user's circle is refused by the server, whose text is shown
		// in a dialog.
		assertEquals("A group of this name exists", waitForDialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		type(create, R.id.tv_friend_circle_name, "Bikers");
		tap(create, R.id.btn_friend_circle_create);
		// A second circle is refused for a user who is not a member, and the create screen stays
		// open.
		assertEquals("Members can create more groups", waitForDialogText());
		assertFalse(create.isFinishing());
	}

	/** A text that failed to go out, sent again from its error icon while the server is still out of reach, stays failed. */
	@Test
	public void aResentTextThatFailsAgainStaysFailed() throws Exception {
		MainFragment_ main = user("circz1");
		createCircle(circles(main), "Rowers");
		GroupMessageDetails chat = openCircleChat(main);
		final ListView list = (ListView) chat.findViewById(R.id.lv_message_details);
		final GroupMessageDb db = new GroupMessageDb(ac);
		server.stop();
		try {
			type(chat, R.id.et_sendmessage, "row at six");
			tap(chat, R.id.btn_send);
			// The failed text is the last row; its client id is used to read its status from the
			// local table.
			final int row = list.getAdapter().getCount() - 1;
			final String id = ((MessageBean) list.getAdapter().getItem(row)).getClientMsgId();
			waitFor("the send failed", () -> EnumType.SendStatus.FAILURE.value.equals(db.getMessageDetailsByMessageId(me, id).getSendStatus()));
			// The error icon's tap sends the text again while the server is still down.
			list.getAdapter().getView(row, null, list).findViewById(R.id.iv_uploading_error).performClick();
			// The private executorService is reached by reflection. An empty task is submitted and
			// awaited for up to 20 seconds, and its end is taken as the point where the resend
			// queued before it has run.
			Field sends = SendGroupMessageManager.class.getDeclaredField("executorService");
			sends.setAccessible(true);
			((ExecutorService) sends.get(SendGroupMessageManager.getInstance())).submit(() -> { }).get(20, TimeUnit.SECONDS);
			assertEquals(EnumType.SendStatus.FAILURE.value, db.getMessageDetailsByMessageId(me, id).getSendStatus());
		} finally {
			server.start();
		}
	}

	/** A user in no circle yet opens the circles to share into: the empty list loads. */
	@Test
	public void shareIntoCirclesWithNoneYet() throws Exception {
		user("circn2");
		open(new Intent(ac, FriendCircleGroups.class).putExtra("Forward", EnumType.InGroupType.FORWARD.value));
		// The latest dialog right after opening is the loading dialog; it must close even though
		// the list is empty.
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the loading closed", () -> !loading.isShowing());
	}

	/** Inviting from the member list; inviting the same contacts again names them in the prompt. */
	@Test
	public void inviteFromMemberListAndAgain() throws Exception {
		MainFragment_ main = user("circi1");
		Peer b = new Peer(server.baseUrl(), "circi2", PW);
		befriend(b, "circi1");
		befriend(new Peer(server.baseUrl(), "circi3", PW), "circi1");
		FriendCircleActivity circles = circles(main);
		long gid = createCircle(circles, "Quiz");
		FriendCircleDetail detail = openDetail(circles, gid);
		for (int round = 0; round < 2; round++) {
			tap(detail, R.id.group_fl_setting_all_member);
			FriendCircleMember members = next(detail, FriendCircleMember.class);
			tap(members, R.id.btn_right_bt);
			FriendCircleAddNew add = next(members, FriendCircleAddNew.class);
			final ListView contacts = (ListView) add.findViewById(R.id.friend_circle_contact_all);
			waitFor("the contacts", () -> contacts.getAdapter().getCount() == 3);
			String names = "";
			for (int row = 1; row < 3; row++) {
				contacts.performItemClick(contacts.getAdapter().getView(row, null, contacts), row, 0);
				// The picked names are joined with "、" between them, for example "b、c", in the
				// form the prompts use.
				names += (row == 1 ? "" : "、") + ((Contact) contacts.getAdapter().getItem(row)).getFriendNiCheng();
			}
			tap(add, R.id.btn_right_bt);
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bit_confirm).performClick();
			waitFor("the answer", add::isFinishing);
			// The first round must report the invitations sent and the second that they already
			// exist, each naming the same contacts.
			int text = round == 0 ? R.string.friend_circle_applay_succ : R.string.friendcircle_member_apply_exist;
			assertEquals(add.getString(text, names), ShadowToast.getTextOfLatestToast());
		}
		// Inviting twice still leaves b with exactly one application, checked inside invitation.
		assertEquals(gid, invitation(b).get("groupID"));
	}

	/** A QR code scanned on the add-friend screen joins the circle; a damaged one is refused. */
	@Test
	public void scanCircleCodeOnAddFriend() throws Exception {
		Peer b = new Peer(server.baseUrl(), "circq2", PW);
		long gid = peerCircle(b, "Skaters");
		user("circq1");
		AddFriend_ add = open(AddFriend_.class);
		// The prefix is right but what follows is not sealed text, so the scan is refused.
		scan(add, "Dortarex_GroupID_" + "not-a-code");
		assertEquals(add.getString(R.string.add_friend_failed), ShadowToast.getTextOfLatestToast());
		scan(add, qr(gid, b.id));
		waitFor("joined", add::isFinishing);
		assertEquals(add.getString(R.string.friend_circle_add_succ), ShadowToast.getTextOfLatestToast());
		// A good code joins the circle on the server and then opens the circles screen.
		assertTrue(server.groupState(gid).contains("\"accountID\":" + me + ","));
		assertEquals(FriendCircleActivity.class.getName(), lastStarted(add));
	}

	/** A member may not rename or kick, and may quit: the circle and its chat leave the phone. */
	@Test
	public void memberRightsAndQuit() throws Exception {
		Peer b = new Peer(server.baseUrl(), "circm2", PW);
		Peer c = new Peer(server.baseUrl(), "circm3", PW);
		final long gid = peerCircle(b, "Anglers");
		joinByQr(c, gid, b.id);
		MainFragment_ main = user("circm1");
		FriendCircleActivity circles = circles(main);
		scan(circles, qr(gid, b.id));
		waitFor("joined", () -> circle("Anglers") != null);
		final String joined = circles.getString(R.string.prompt_you_join_group_success);
		waitFor("the join noted", () -> chatHas(gid, joined));
		FriendCircleDetail detail = openDetail(circles, gid);
		// For a member the dissolve button reads quit.
		assertEquals(detail.getString(R.string.group_details_quit), ((TextView) detail.findViewById(R.id.friend_tv_dissolve_group)).getText().toString());

		tap(detail, R.id.fl_group_name);
		// A member's tap on the name shows the refusal toast instead of an edit dialog.
		assertEquals(detail.getString(R.string.prompt_failed_update_group_name), ShadowToast.getTextOfLatestToast());
		tap(detail, R.id.group_fl_setting_all_member);
		FriendCircleMember members = next(detail, FriendCircleMember.class);
		final ListView ml = (ListView) members.findViewById(R.id.friend_circle_group_member_all);
		waitFor("three members", () -> ml.getAdapter().getCount() == 4);
		int pos = memberRow(ml, "circm3");
		ml.performItemClick(ml.getAdapter().getView(pos, null, ml), pos, 0);
		FriendCircleMemeberInfo info = next(members, FriendCircleMemeberInfo.class);
		// A member sees no kick button on another member's info screen.
		assertEquals(View.GONE, info.findViewById(R.id.friend_circle_kick_btn).getVisibility());

		tap(detail, R.id.group_fl_setting_dissolve);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("quit", detail::isFinishing);
		assertEquals(detail.getString(R.string.friend_circle_quit_succ), ShadowToast.getTextOfLatestToast());
		// Quitting removes the circle from the phone and deletes its chat messages.
		assertTrue(server.groupState(gid).contains("\"accountName\":\"circm1\",\"isDelete\":0"));
		assertNull(circle("Anglers"));
		waitFor("its chat gone", () -> new GroupMessageDb(ac).getMessageDetailsByGroupId(me, gid).isEmpty());
	}

	/** A nickname another member holds is refused by the server; the old one stays. */
	@Test
	public void nicknameTakenInTheCircle() throws Exception {
		Peer b = new Peer(server.baseUrl(), "circk2", PW);
		final long gid = peerCircle(b, "Potters");
		// The peer takes the nickname Clay first, so the app user's same choice clashes.
		b.ok("group/setting", "groupID", "" + gid, "mark", "Clay");
		MainFragment_ main = user("circk1");
		FriendCircleActivity circles = circles(main);
		scan(circles, qr(gid, b.id));
		waitFor("joined", () -> circle("Potters") != null);
		final FriendCircleDetail detail = openDetail(circles, gid);
		tap(detail, R.id.group_fl_setting_change_nickname);
		editAndSave("Clay");
		// The server's refusal is shown in a dialog, and both the detail screen and the local
		// table keep the empty nickname.
		assertEquals("This name is taken in the group", waitForDialogText());
		assertEquals("", ((TextView) detail.findViewById(R.id.group_details_mynick)).getText().toString());
		assertEquals("", new FriendGroupDB(ac).getGroupMark(me, gid));
	}

	/** Removed from one circle, another dissolved: both notices are listed with their kind. */
	@Test
	public void removalAndDissolveNotices() throws Exception {
		Peer b = new Peer(server.baseUrl(), "circr2", PW);
		Peer c = new Peer(server.baseUrl(), "circr3", PW);
		long kicked = peerCircle(b, "Gardeners");
		long gone = peerCircle(c, "Singers");
		MainFragment_ main = user("circr1");
		joinByQr(null, kicked, b.id);
		joinByQr(null, gone, c.id);
		// One circle removes the user and the other is dissolved, both before the user opens the
		// notices.
		b.ok("group/kick", "groupID", "" + kicked, "userID", "" + me);
		c.ok("group/delete", "groupID", "" + gone);

		FriendCircleActivity circles = circles(main);
		circles.findViewById(R.id.fl_friend_notice_list).performClick();
		FriendCircleNotify notify = next(circles, FriendCircleNotify.class);
		final ListView rows = (ListView) notify.findViewById(R.id.friend_circle_nofiy_info_listview);
		waitFor("two notices", () -> rows.getAdapter().getCount() == 2);
		// Each notice shows its own kind: removed for Gardeners, dissolved for Singers.
		assertEquals(notify.getString(R.string.friend_circle_quit_already),
				((TextView) row(rows, "Gardeners").findViewById(R.id.btn_friend_circle_has_result)).getText().toString());
		assertEquals(notify.getString(R.string.friend_circle_dissolve_already),
				((TextView) row(rows, "Singers").findViewById(R.id.btn_friend_circle_has_result)).getText().toString());
	}

	/** A circle's files may be deleted by its creator (here another member's file), not by others. */
	@Test
	public void deletingCircleFiles() throws Exception {
		Peer b = new Peer(server.baseUrl(), "circd2", PW);
		MainFragment_ main = user("circd1");
		final long mine = createCircle(circles(main), "Bakers");
		joinByQr(b, mine, me);
		peerUpload(b, mine, "cake.txt");
		uploadFromSafe(mine, safeFile("bread.txt", EnumType.SafeFileType.TXT.value, "flour".getBytes("UTF-8")));
		final long theirs = peerCircle(b, "Brewers");
		joinByQr(null, theirs, b.id);
		peerUpload(b, theirs, "hops.txt");
		circles(main);
		waitForCircle("Brewers");

		FriendCircleFiles others = open(new Intent(ac, FriendCircleFiles.class).putExtra("groupId", theirs));
		onTop(others.getClass());
		final ListView ol = (ListView) others.findViewById(R.id.friend_circle_file_list);
		waitFor("their file", () -> ol.getAdapter().getCount() == 1);
		// The user is not the creator of Brewers, so the long press only shows the no-right dialog
		// and the file stays on the server.
		longPress(ol, 0);
		assertEquals(others.getString(R.string.friend_file_group_has_no_right_to_del_file), waitForDialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		assertTrue(server.groupState(theirs).contains("hops.txt"));

		FriendCircleFiles files = open(new Intent(ac, FriendCircleFiles.class).putExtra("groupId", mine));
		onTop(files.getClass());
		final ListView fl = (ListView) files.findViewById(R.id.friend_circle_file_list);
		waitFor("two files", () -> fl.getAdapter().getCount() == 2);
		int cake = fileRow(fl, "cake.txt");
		// As creator of Bakers, the user deletes the peer's file; the user's own bread.txt stays,
		// and the local table keeps one row.
		longPress(fl, cake);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("deleted", () -> !server.groupState(mine).contains("cake.txt"));
		waitFor("gone from the list", () -> fl.getAdapter().getCount() == 1);
		assertTrue(server.groupState(mine).contains("bread.txt"));
		assertEquals(1, new FriendCircleFileDb(ac).getFriendCircleFile(me, mine).size());
	}

	/** With the screen off and the lock not yet due, the notice that someone joined opens the circle's chat. */
	@Test
	public void aJoinNoticeOpensTheCircleChatBeforeTheLockIsDue() throws Exception {
		// The launcher gives the phone its device number, the push token.
		Robolectric.buildActivity(AppStart_.class, new Intent(Intent.ACTION_MAIN)).setup();
		// The launcher is given time to finish and start its next screen; the assertion checks it
		// did.
		idle(3500);
		assertNotNull(shadowOf(ac).getNextStartedActivity());
		MainFragment_ main = user("circa30");
		final long gid = createCircle(circles(main), "Rowers");
		// A five-minute lock counted from now, then the screen-off broadcast: the lock is set but
		// not yet due when the notice comes.
		ac.setLockType(EnumType.LockType.FIVE_MINUTE.value);
		ac.setLockTime(System.currentTimeMillis());
		ac.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(100);
		PushService push = Robolectric.buildService(PushService.class).create().get();
		try {
			// The push service is started by hand and destroyed in finally, so it does not outlive
			// the test.
			push.onStartCommand(new Intent(ac, PushService.class), 0, 1);
			joinByQr(new Peer(server.baseUrl(), "circb30", PW), gid, me);
			ShadowNotificationManager notes = shadowOf((NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE));
			// The join notice is posted under notification id 5; its tap intent must open this
			// circle's chat.
			waitFor("the join notified", () -> notes.getNotification(5) != null);
			Intent tap = shadowOf(notes.getNotification(5).contentIntent).getSavedIntent();
			assertEquals(GroupMessageDetails.class.getName(), tap.getComponent().getClassName());
			assertEquals(gid, tap.getLongExtra("groupId", 0));
		} finally {
			push.onDestroy();
		}
	}

	// ------------------------------------------------------------------ helpers

	private MainFragment_ user(String account) throws Exception {
		MainFragment_ main = signUp(account, PW);
		// me is filled only here, right after sign-up, for the helpers that read it.
		me = ac.getLoginUserId();
		return main;
	}

	/** Opens the circles list from the contact tab, as the user does. */
	private FriendCircleActivity circles(MainFragment_ main) throws Exception {
		tap(main, R.id.ll_tab_contact);
		main.findViewById(R.id.fl_Close_friend_circle_open).performClick();
		return next(main, FriendCircleActivity.class);
	}

	/** Creates a circle on its screen; returns its id once the list shows it. */
	private long createCircle(FriendCircleActivity circles, final String name) throws Exception {
		circles.findViewById(R.id.lv_create_friend_circle).performClick();
		FriendCircleCreate create = next(circles, FriendCircleCreate.class);
		type(create, R.id.tv_friend_circle_name, name);
		tap(create, R.id.btn_friend_circle_create);
		waitFor("the circle created", create::isFinishing);
		// The creation screen's result is handed back by hand, since Robolectric does not pass it
		// between activities.
		shadowOf(circles).receiveResult(new Intent(circles, FriendCircleCreate.class), shadowOf(create).getResultCode(),
				shadowOf(create).getResultIntent());
		// The id is read from the local table once the circle of that name is there.
		return waitForCircle(name).getGroupID();
	}

	private FriendCircleDetail openDetail(FriendCircleActivity circles, long gid) throws Exception {
		final ListView lv = (ListView) circles.findViewById(R.id.list_close_friend_circle_all);
		// position searches from row 1, so a result above 0 means the circle is listed.
		waitFor("the circle listed", () -> position(lv, gid) > 0);
		int pos = position(lv, gid);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		return next(circles, FriendCircleDetail.class);
	}

	private static int position(ListView lv, long gid) {
		// Row 0 is skipped; a circle not found gives -1.
		for (int i = 1; i < lv.getAdapter().getCount(); i++) {
			if (((FriendCircleGroup) lv.getAdapter().getItem(i)).getGroupID() == gid) {
				return i;
			}
		}
		return -1;
	}

	private FriendCircleGroup waitForCircle(final String name) throws Exception {
		waitFor("the circle " + name, () -> circle(name) != null);
		return circle(name);
	}

	/** The circle of that name on the phone (any, for null), or null. */
	private FriendCircleGroup circle(String name) {
		// The circles are read from the local table for the signed-in user, not from the server.
		List<FriendCircleGroup> list = new FriendGroupDB(ac).getFriendCircleGroupList(ac.getLoginUserId(), 1,
				ac.getLoginPasswordType()).getFCList();
		for (FriendCircleGroup g : list) {
			// A null name matches the first circle in the list.
			if (name == null || name.equals(g.getGroupName())) {
				return g;
			}
		}
		return null;
	}

	private boolean chatHas(long gid, String content) {
		for (MessageBean m : new GroupMessageDb(ac).getMessageDetailsByGroupId(ac.getLoginUserId(), gid)) {
			// The comparison uses the stored content as it is, so it fits plain notices such as
			// the join and creation texts.
			if (content.equals(m.getContent())) {
				return true;
			}
		}
		return false;
	}

	private int sentTexts(long gid) {
		int n = 0;
		for (MessageBean m : new GroupMessageDb(ac).getMessageDetailsByGroupId(me, gid)) {
			// Only TEXT messages marked SUCCESS are counted, so a failed or never-sent text adds
			// nothing.
			if (EnumType.MessageType.TEXT.value.equals(m.getMessageType())
					&& EnumType.SendStatus.SUCCESS.value.equals(m.getSendStatus())) {
				n++;
			}
		}
		return n;
	}

	/** A group message as a member reads it: the key opened with the circle's secret. */
	private static String text(Object msg, String secret) throws Exception {
		Map<?, ?> m = (Map<?, ?>) msg;
		// The message key is opened with the circle's secret first, and the content is then opened
		// with that key.
		return AESFileUtils.decryptText((String) m.get("content"), AESFileUtils.decryptText((String) m.get("key"), secret));
	}

	private static String groupKey(Peer p, long gid) throws Exception {
		List<?> info = p.ok("group/getInfo", "groupID", "" + gid);
		// The key is returned still sealed with the app key; callers open it themselves.
		return (String) ((Map<?, ?>) info.get(0)).get("pubkey");
	}

	private String avatar(long gid) {
		String state = server.groupState(gid);
		// 15 is the length of the quoted key "groupAvatar" with its colon and opening quote, so at
		// points to the first character of the value.
		int at = state.indexOf("\"groupAvatar\":\"") + 15;
		return state.substring(at, state.indexOf('"', at));
	}

	/** Runs the poll service that the chat screen started, as the system would. */
	private void poll() {
		Intent service = shadowOf(ac).getNextStartedService();
		// Other started services are skipped until the MService intent is found.
		while (service != null && !MService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(ac).getNextStartedService();
		}
		assertNotNull("the chat started no poll service", service);
		MService.setIsWorkflag(true);
		// The service is built from its own intent and given one start command, with the work flag
		// set first.
		Robolectric.buildService(MService.class, service).create().startCommand(0, 1);
	}

	/** Befriends a peer: the peer asks, the app's user asks back, the app syncs its contacts. */
	private void befriend(Peer p, String account) throws Exception {
		// The peer asks first, then the app user asks back over the app's own client, and the
		// contacts are synced so the friend shows on the phone.
		p.ok("applyFriend", "friendID", account, "identity", "2");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("friendID", p.account);
		params.put("identity", 2);
		BusinessClient.getBusinessClient().applyFriend(ac, params);
		BusinessService.getBusinessService(ac).syncGetContactsList(ac.getLoginUserId());
	}

	private static long peerCircle(Peer p, String name) throws Exception {
		Map<String, Object> data = p.ok("group/add", "groupName", name, "identity", "2");
		// The server returns groupID as a string.
		return Long.parseLong((String) data.get("groupID"));
	}

	/** A peer (or, for null, the app's user over its own session) joins by the circle's QR code. */
	private void joinByQr(Peer p, long gid, long creator) throws Exception {
		// A peer joins with an invite of type "1" over its own session and returns at once.
		if (p != null) {
			p.ok("group/invite", "groupID", "" + gid, "fromID", "" + creator, "toID", "" + p.id, "type", "1");
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupID", gid);
		params.put("fromID", creator);
		params.put("toID", ac.getLoginUserId());
		params.put("type", EnumType.GroupInviteType.WITHOUT_APPLY.value);
		// The app's user joins without applying, and the server must answer with error code "0".
		assertEquals("0", BusinessClient.getBusinessClient().invite2FriendCircle(ac, params).getErrorCode());
	}

	/** The QR text a circle's detail screen shows: "groupId_creatorId", sealed. */
	private static String qr(long gid, long creator) throws Exception {
		// The QR text is a fixed prefix followed by "groupId_creatorId" sealed with the app key,
		// for example "7_3" for circle 7 made by user 3.
		return "Dortarex_GroupID_" + AESFileUtils.encryptText(gid + "_" + creator, AppConfig.APP_ENCRYPTO_KEY);
	}

	/** Taps the scan button and points the camera at the text. */
	private static void scan(Activity from, String text) {
		// The camera screen returns the text placed in this static field.
		CaptureActivity.nextResult = text;
		from.findViewById(R.id.btn_right_bt).performClick();
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		// The camera's result is handed back by hand to the screen that scanned.
		shadowOf(from).receiveResult(intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		idle(100);
	}

	private Map<?, ?> invitation(Peer p) throws Exception {
		Map<?, ?> lists = p.ok("group/applyList");
		List<?> apply = (List<?>) lists.get("apply");
		// Each peer in these tests must hold exactly one application.
		assertEquals(1, apply.size());
		Map<String, Object> a = new HashMap<String, Object>((Map<String, Object>) apply.get(0));
		// groupID is turned into a Long so that it equals the boxed long the tests compare it
		// with.
		a.put("groupID", ((Number) a.get("groupID")).longValue());
		return a;
	}

	private FriendCircleInfo info(long gid) {
		// The notice rows come from the local table for me, not from the screen.
		for (FriendCircleInfo i : new FriendCircleNotifyDb(ac).getFriendCircle_All(me)) {
			if (i.getGroupID() == gid) {
				return i;
			}
		}
		return null;
	}

	private static View row(ListView rows, String group) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (group.equals(((FriendCircleInfo) rows.getAdapter().getItem(i)).getGroupName())) {
				// A new row view is built for the match; no matching name fails the test at once.
				return rows.getAdapter().getView(i, null, rows);
			}
		}
		throw new AssertionError("no row for " + group);
	}

	private static int memberRow(ListView ml, String account) {
		// Row 0 is skipped, as in position.
		for (int i = 1; i < ml.getAdapter().getCount(); i++) {
			if (account.equals(((FriendCircleUser) ml.getAdapter().getItem(i)).getAccountName())) {
				return i;
			}
		}
		throw new AssertionError("no member " + account);
	}

	private static int fileRow(ListView fl, String name) {
		for (int i = 0; i < fl.getAdapter().getCount(); i++) {
			if (name.equals(((FriendCircleFile) fl.getAdapter().getItem(i)).getFileName())) {
				return i;
			}
		}
		throw new AssertionError("no file " + name);
	}

	private boolean downloaded(long gid, long fileId) {
		FriendCircleFile f = new FriendCircleFileDb(ac).getFriendCircleFile_special(me, gid, fileId);
		// A file with no local row counts as not downloaded; only the OVER state counts as done.
		return f != null && f.getDownLoadState() == EnumType.FileControlStatus.OVER.value;
	}

	/** Whether each row has its upload, none of them running. */
	private static boolean stopped(List<FriendFileTmp> rows) {
		// An empty list gives true, so the callers check the row count first.
		for (FriendFileTmp f : rows) {
			HttpUploadedFile task = UpDownloadManager.getUpload("" + f.getFileID());
			// A row with no transfer in the manager's map, or with one still running, makes the
			// whole result false.
			if (task == null || task.getStatus()) {
				return false;
			}
		}
		return true;
	}

	/** Waits until the app's transfer thread, which runs downloads and uploads one by one, has done what it was given. */
	private static void transfersDone() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The latch is counted down by a task queued on the transfer thread, so it runs only after
		// the work queued before it.
		ThreadPoolManager.setThreadToSinglePool("test-transfers-done", done::countDown);
		assertTrue("the transfers end", done.await(20, TimeUnit.SECONDS));
		// The named queue is removed so it does not stay behind for later tests.
		ThreadPoolManager.removeThreadPoolQueue("test-transfers-done");
	}

	private int state(long gid, long fileId) {
		return new FriendCircleFileDb(ac).getFriendCircleFile_special(me, gid, fileId).getDownLoadState();
	}

	private int safeCopies() {
		int n = 0;
		for (SafeFile f : SafeService.getSafeService(ac).getSafeFiles(me)) {
			// Only copies in the FRIEND folder count, which is where circle downloads land.
			if (f.getFolderId() == EnumType.FolderType.FRIEND.value) {
				n++;
			}
		}
		return n;
	}

	private static void longPress(ListView list, int position) {
		// The long-click listener is called directly with a freshly built row view.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
		idle(100);
	}

	/** The screen the activity started last. */
	private static String lastStarted(Activity from) {
		// Reading the started intent takes it off the recorded list.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** Types into the open edit dialog and confirms it. */
	private static void editAndSave(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.eit_text_name)).setText(text);
		d.findViewById(R.id.bit_complete_confirm).performClick();
		idle(100);
	}

	private static String waitForDialogText() throws Exception {
		waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The dialog counts only once it is showing and holds the text view these prompts
				// use.
				return d != null && d.isShowing() && d.findViewById(R.id.setting_account_bind_text) != null;
			}
		});
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.setting_account_bind_text)).getText().toString();
	}

	/** The content view of a popup the activity holds in the named field. */
	private static View popup(Activity a, String field) throws Exception {
		Class<?> c = a.getClass();
		while (true) {
			// The field is looked up on the class and then on each superclass until one declares
			// it.
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return ((PopupWindow) f.get(a)).getContentView();
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	/** A file in the Safe as its import leaves it: encrypted with a key sealed by the password. */
	private SafeFile safeFile(String name, int type, byte[] data) throws Exception {
		String password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		// A fixed 16-character key encrypts the file, and that key is stored sealed with the
		// user's login password.
		String key = "q1w2e3r4t5y6u7i8";
		File plain = write(new File(ac.getCacheDir(), name), data);
		File sealed = new File(AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Files/" + name);
		sealed.getParentFile().mkdirs();
		SafeFile f = new SafeFile();
		// The size stored is the value encryptFile returns for the sealed copy under Safe/Files.
		f.setSize(AESFileUtils.encryptFile(plain.getPath(), sealed.getPath(), key));
		f.setRandomKey(AESFileUtils.encryptText(key, password));
		f.setName(name);
		f.setLargePath(sealed.getPath());
		f.setEncryPath(sealed.getPath());
		f.setFileType(type);
		// The new id is one past the highest id the Safe holds.
		f.setFileId(SafeService.getSafeService(ac).getMaxFileId() + 1);
		f.setUserId(ac.getLoginUserId());
		f.setIsActive(EnumType.IsActive.ACTIVE.value);
		f.setEncrytorType(EnumType.EncrytorType.ALL.value);
		f.setCreateTime(System.currentTimeMillis());
		SafeService.getSafeService(ac).saveSafeFile(f);
		return f;
	}

	/** Sends one Safe file to the circle through the forward screen (7 days). */
	private void uploadFromSafe(final long gid, SafeFile file) throws Exception {
		// The circle's state is saved first; any change afterwards counts as the upload.
		final String before = server.groupState(gid);
		FriendCircleGroups.setSelectSafeFile(Collections.singletonList(file));
		FriendCircleGroups groups = open(new Intent(ac, FriendCircleGroups.class).putExtra("Forward", EnumType.InGroupType.FORWARD.value));
		onTop(groups.getClass());
		final ListView gl = (ListView) groups.findViewById(R.id.list_close_friend_circle_all);
		waitFor("the circles", () -> position(gl, gid) > 0);
		int pos = position(gl, gid);
		gl.performItemClick(gl.getAdapter().getView(pos, null, gl), pos, 0);
		popup(groups, "menuWindow").findViewById(R.id.btn_friend_files_valide_seven_popup).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("the upload", () -> !server.groupState(gid).equals(before));
	}

	/** A member's phone uploads a file: its own session, the file key sealed with the circle's secret. */
	private void peerUpload(Peer p, long gid, String name) throws Exception {
		String secret = AESFileUtils.decryptText(groupKey(p, gid), AppConfig.APP_ENCRYPTO_KEY);
		String key = "z9y8x7w6v5u4t3s2";
		// The plain content is "from " plus the peer's account.
		File plain = write(new File(ac.getCacheDir(), "peer-" + name), ("from " + p.account).getBytes("UTF-8"));
		File sealed = new File(ac.getCacheDir(), "sealed-" + name);
		AESFileUtils.encryptFile(plain.getPath(), sealed.getPath(), key);
		okhttp3.OkHttpClient http = new okhttp3.OkHttpClient();
		okhttp3.Request login = new okhttp3.Request.Builder().url(server.baseUrl() + "1.9/login").post(new okhttp3.FormBody.Builder()
				.add("userID", p.account).add("pwd", com.dortarex.mixin.app.util.Md5Util.MD5(p.password)).add("type", "2").build()).build();
		String cookie;
		try (okhttp3.Response r = http.newCall(login).execute()) {
			// Only the name=value part of the first Set-Cookie header is kept, and it is sent as
			// the Cookie of the upload.
			cookie = r.header("Set-Cookie").split(";")[0];
		}
		// The multipart form carries the circle, a 7-day life, the file key sealed with the
		// circle's secret, the TXT type and the sealed bytes.
		okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
				.addFormDataPart("groupID", "" + gid).addFormDataPart("day", "7")
				.addFormDataPart("key", AESFileUtils.encryptText(key, secret))
				.addFormDataPart("fileType", "" + EnumType.SafeFileType.TXT.value)
				.addFormDataPart("files", name, okhttp3.RequestBody.create(null, Files.readAllBytes(sealed.toPath()))).build();
		okhttp3.Request upload = new okhttp3.Request.Builder().url(server.baseUrl() + "1.9/group/uploadFile")
				.header("Cookie", cookie).post(body).build();
		try (okhttp3.Response r = http.newCall(upload).execute()) {
			// The upload must answer with errCode "0".
			assertTrue(r.body().string().contains("\"errCode\":\"0\""));
		}
	}

	private static File write(File f, byte[] data) throws Exception {
		// Parent folders are made first so the write works in a new cache path.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	private static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 24; x++) {
			for (int y = 0; y < 16; y++) {
				// Each pixel gets rgb + x × 3 + y; for example, pixel (2, 1) gets rgb + 7. The
				// picture is not one flat colour, and two base colours give different bytes.
				image.setRGB(x, y, rgb + x * 3 + y);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Opens the one circle chat from the chat tab. */
	private GroupMessageDetails openCircleChat(MainFragment_ main) throws Exception {
		tap(main, R.id.ll_tab_message);
		final ListView chats = (ListView) main.findViewById(R.id.lv_chat);
		// The chat list must show exactly one chat, the circle's, before row 0 is tapped.
		waitFor("the circle in the chat list", () -> chats.getAdapter().getCount() == 1);
		chats.performItemClick(chats.getAdapter().getView(0, null, chats), 0, 0);
		// The wait holds until the tap has started a screen, which next then takes.
		waitFor("the chat opening", () -> shadowOf(main).peekNextStartedActivity() != null);
		return next(main, GroupMessageDetails.class);
	}
}
