/*
 * Robolectric tests that drive one signed-up user's chat screens against a test server, with each
 * Peer acting as a friend on another phone. Every test signs up under its own user names,
 * befriends its peers and opens the chat, then uses the base class helpers to type, tap, poll,
 * idle and wait. Results are checked on both sides: locally through MessageService, SafeDb or the
 * views, and remotely through what a Peer fetches or the server's stored state. Sending, polling,
 * downloading and decrypting finish in the background, so most checks go through waitFor with a
 * Callable rather than a plain assertion. The private helpers at the end wrap repeated steps:
 * long-press menus, passing activity results back, picking dates, reading stored messages and
 * faking a voice recording through reflection.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.MotionEvent;
import android.view.View;

import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.ui.safe.PictureListActivity_;
import com.dortarex.mixin.app.ui.safe.ShowBigSafePicture;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.integral.db.UserDataDB;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.ShowWebView_;
import com.dortarex.mixin.app.ui.service.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chatting with a friend (a Peer on another phone). */
public class ChatJobsTest extends MessagingTestBase {

	/**
	 * Sends two texts, then sets a burn timer, then sends two album pictures, a voice clip and a
	 * video. It checks that the peer receives all six with the right types and bytes. Because the
	 * timer is set after the texts, only the non-text messages are checked for a live time of 10.
	 */
	@Test
	public void chatWithTextPicturesAndABurnTimer() throws Exception {
		Peer b = new Peer(server.baseUrl(), "chsendB1", "pw-b1x");
		MainFragment_ main = signUp("chsendA1", "pw-a1x");
		befriend(b);
		final MessageDetails_ chat = openChat(main, b);

		// An empty text sends nothing.
		type(chat, R.id.et_sendmessage, "   ");
		tap(chat, R.id.btn_send);
		assertEquals(0, chat.messages.size());

		type(chat, R.id.et_sendmessage, "hello b");
		tap(chat, R.id.btn_send);
		type(chat, R.id.et_sendmessage, "are you there?");
		tap(chat, R.id.btn_send);

		tap(chat, R.id.tv_message_content_bt_destory);
		// Clicks the item at position 2 of the timer list. After idling so the choice is stored,
		// the service must report a live time of 10 for this user and b.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		idle(100);
		assertEquals(10, MessageService.getMessageService(ac).getLiveTime(ac.getLoginUserId(), b.id));

		tap(chat, R.id.bt_message_media);
		tap(chat, R.id.tv_message_content_bt_local_pic);
		// The local picture button starts an album screen for a result. The test answers it
		// directly with two generated picture paths in the "path" extra.
		Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
		ArrayList<String> pictures = new ArrayList<String>();
		pictures.add(picture("one.png", 0x3366cc));
		pictures.add(picture("two.png", 0xcc6633));
		shadowOf(chat).receiveResult(album, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra("path", pictures));

		// Hold to talk: too short a press sends nothing, a longer one sends the voice.
		tap(chat, R.id.bt_groupbt);
		View talk = chat.findViewById(R.id.bt_send_voice);
		// A 200 ms hold with no recorded bytes must be refused with the minimum-length toast. The
		// 2500 ms hold writes the given bytes as the recording, which then arrives at b as an .amr
		// file.
		press(chat, talk, 200, null);
		assertEquals(chat.getString(R.string.voice_forwar_minlimit), ShadowToast.getTextOfLatestToast());
		press(chat, talk, 2500, "voice bytes".getBytes("UTF-8"));

		tap(chat, R.id.bt_message_media);
		tap(chat, R.id.tv_message_content_bt_video);
		// Position 1 of the video source dialog must start VideoAlbum for a result, which is
		// answered with one small fake clip.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent videos = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(VideoAlbum.class.getName(), videos.getComponent().getClassName());
		ArrayList<String> clips = new ArrayList<String>();
		clips.add(file("clip.mp4", "not really a film"));
		shadowOf(chat).receiveResult(videos, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra("path", clips));

		// Six sends in all: two texts, two pictures, one voice clip and one video. The refused
		// short press adds none.
		waitForSent(chat, 6);
		// lastMsgID "0" fetches everything sent to b. Numbers come back as Double, which is why
		// the live time is compared with 10.0.
		List<Map<String, Object>> got = b.ok("message/getForMeMsg", "lastMsgID", "0");
		assertEquals(6, got.size());
		List<String> texts = new ArrayList<String>();
		for (Map<String, Object> m : got) {
			if ("0".equals(m.get("msgType"))) {
				texts.add(peerText(b, m));
			} else {
				// Sent after the burn timer was set.
				assertEquals(10.0, m.get("liveTime"));
			}
		}
		assertEquals(Arrays.asList("hello b", "are you there?"), texts);
		// Picture and voice messages are picked by file name suffix through named(). Only the
		// second picture's bytes are compared with the source file.
		assertArrayEquals(Files.readAllBytes(new File(pictures.get(1)).toPath()), peerFile(b, named(got, "two.png")));
		assertEquals("1", named(got, ".amr").get("msgType"));
		assertArrayEquals("voice bytes".getBytes("UTF-8"), peerFile(b, named(got, ".amr")));
		assertEquals("3", named(got, "clip.mp4").get("msgType"));
	}

	/**
	 * Faces picked from the panel go into the typed text as codes with an image span. A code typed
	 * by hand is also shown as a picture once sent, while the peer receives only the plain codes.
	 */
	@Test
	public void smallFacesGoIntoTheTextAndShowAsPictures() throws Exception {
		Peer b = new Peer(server.baseUrl(), "chfaceB1", "pw-b1x");
		MainFragment_ main = signUp("chfaceA1", "pw-a1x");
		befriend(b);
		MessageDetails_ chat = openChat(main, b);
		tap(chat, R.id.btn_destroy_time);
		ViewPager pager = (ViewPager) chat.findViewById(R.id.emoticons_pager);
		assertEquals("60 faces, 20 a page", 3, pager.getAdapter().getCount());

		GridView page = (GridView) pager.getChildAt(0);
		// Clicking the first cell of the first face page types "[Smile]" and covers it with one
		// ImageSpan.
		page.performItemClick(page.getAdapter().getView(0, null, page), 0, 0);
		Spanned typed = ((TextView) chat.findViewById(R.id.et_sendmessage)).getEditableText();
		assertEquals("[Smile]", typed.toString());
		assertEquals(1, typed.getSpans(0, typed.length(), ImageSpan.class).length);

		// a face typed as its text shows as a picture too
		((TextView) chat.findViewById(R.id.et_sendmessage)).getEditableText().append(" and [Hug]");
		tap(chat, R.id.btn_send);
		waitForSent(chat, 1);
		// Finds the chat row whose text contains "[Smile] and" and reads the text shown in its
		// content view.
		Spanned shown = (Spanned) ((TextView) row((ListView) chat.findViewById(R.id.lv_message_details), "[Smile] and")
				.findViewById(R.id.tv_chatcontent)).getText();
		assertEquals(2, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		List<Map<String, Object>> got = b.ok("message/getForMeMsg", "lastMsgID", "0");
		assertEquals("[Smile] and [Hug]", peerText(b, got.get(0)));
	}

	/**
	 * Checks two ways of receiving. With the chat open, polling shows new messages and reports
	 * them as read. With the screen off, PushService delivers the next one as unread and posts a
	 * notification.
	 */
	@Test
	public void receiveByPollingInTheChatAndByPushWithTheScreenOff() throws Exception {
		final Peer b = new Peer(server.baseUrl(), "chrecvB1", "pw-b1x");
		MainFragment_ main = signUp("chrecvA1", "pw-a1x");
		befriend(b);
		final MessageDetails_ chat = openChat(main, b);

		// The chat polls while it is open; what it shows is read, and b is told so.
		final String hi = peerSend(b, "0", "hi a", -1);
		final String up = peerSend(b, "0", "what's up?", -1);
		// Starts polling; the first wait covers receiving and the second covers the read report
		// back to b.
		runPolling();
		waitFor("both messages shown", new Callable<Boolean>() {
			public Boolean call() {
				return texts(chat).equals(Arrays.asList("hi a", "what's up?"));
			}
		});
		final Peer sender = b;
		waitFor("b told both were read", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The status query for both ids must return two rows with status 3. The local
				// unread count for this chat must also reach zero.
				List<Map<String, Object>> status = sender.ok("message/getMsgStatus", "msgID", hi + "," + up);
				return status.size() == 2 && Double.valueOf(3).equals(status.get(0).get("status"))
						&& Double.valueOf(3).equals(status.get(1).get("status")) && MessageService.getMessageService(ac)
						.getMessageNotReadCountByChatId(ac.getLoginUserId(), chat.chatId) == 0;
			}
		});
		tap(chat, R.id.btn_back_btn);
		assertEquals(0, unread(b.id));

		// With the screen off, a push brings the next one and a notification.
		ac.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(100);
		PushService push = Robolectric.buildService(PushService.class).create().get();
		try {
			push.onStartCommand(new Intent(ac, PushService.class), 0, 1);
			peerSend(b, "0", "call me", -1);
			final ShadowNotificationManager notes = shadowOf((NotificationManager) ac.getSystemService(Context.NOTIFICATION_SERVICE));
			waitFor("the message counted unread and notified", new Callable<Boolean>() {
				public Boolean call() {
					return unread(b.id) == 1
							&& notified(notes, "chrecvB1 sent you a message");
				}
			});
		} finally {
			// Runs even when the wait fails, so the service is torn down before the next test.
			push.onDestroy();
		}
	}

	/**
	 * Walks every notification the shadow manager holds and compares its EXTRA_TEXT with the
	 * expected text. String.valueOf turns a missing text into "null", so such a notification does
	 * not match an ordinary expected text.
	 */
	private static boolean notified(ShadowNotificationManager notes, String text) {
		for (Notification n : notes.getAllNotifications()) {
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * b sends a text with 0 as the last argument, a picture and a link (type 4 with JSON content)
	 * before the chat opens. Opening the first shows it once and then removes it. The picture
	 * opens ShowBigPicture_ and the link opens ShowWebView_ with its linkUrl.
	 */
	@Test
	public void openABurnMessageAPictureAndALink() throws Exception {
		final Peer b = new Peer(server.baseUrl(), "chopenB1", "pw-b1x");
		MainFragment_ main = signUp("chopenA1", "pw-a1x");
		befriend(b);
		// Unlike the -1 used elsewhere, the 0 passed here marks the message this test expects to
		// be gone after one reading.
		String burn = peerSend(b, "0", "read me once", 0);
		peerSendFile(b, "2", picture("view.png", 0x22aa44));
		peerSend(b, "4", "{\"title\":\"Docs\",\"content\":\"the docs\",\"linkUrl\":\"http://docs.example/\"}", -1);
		final MessageDetails_ chat = openChat(main, b);
		runPolling();
		waitForShown(chat, 3);

		// The tap starts ShowBurnMessage_ for a result. open() builds that screen from the intent
		// so it runs for real.
		tapMessage(chat, 0);
		Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
		final ShowBurnMessage_ shown = open(started);
		waitFor("the burn message read", new Callable<Boolean>() {
			public Boolean call() {
				return "read me once".equals(((TextView) shown.findViewById(R.id.tv_show_burn_message_text)).getText().toString());
			}
		});
		tap(shown, R.id.btn_back_btn);
		// The burn screen's result is handed back to the chat by hand, the same way returnResult
		// does.
		shadowOf(chat).receiveResult(started, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		waitFor("the sender told it was read", new Callable<Boolean>() {
			public Boolean call() {
				// The server's state for b must hold an entry with this message id, both user ids
				// and type 0 followed by content. The test reads that as b being told of the
				// reading.
				return server.userState("chopenB1").contains("\"msgID\":\"" + burn + "\",\"fromID\":" + b.id + ",\"toID\":"
						+ ac.getLoginUserId() + ",\"msgType\":\"0\",\"content\"");
			}
		});
		waitFor("the burnt message gone", new Callable<Boolean>() {
			public Boolean call() {
				// A lookup of an id that is no longer stored returns a bean whose client id is
				// null, not null itself. Absence is checked this way throughout.
				return MessageService.getMessageService(ac).getMessageDetailsByMessageId(ac.getLoginUserId(), burn).getClientMsgId() == null;
			}
		});
		// A burnt message does not open again.
		tapMessage(chat, 0);
		assertEquals(chat.getString(R.string.message_details_cant_open), ShadowToast.getTextOfLatestToast());

		waitFor("the picture decrypted", new Callable<Boolean>() {
			public Boolean call() {
				// The decrypted path must exist before the tap, because the viewer is opened on
				// the decrypted file.
				return new File(chat.messages.get(1).getDecryptContent()).exists();
			}
		});
		tapMessage(chat, 1);
		Intent picture = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShowBigPicture_.class.getName(), picture.getComponent().getClassName());
		// The decrypted bytes must equal the file DCIM/view.png under external storage.
		assertArrayEquals(Files.readAllBytes(new File(chat.messages.get(1).getDecryptContent()).toPath()),
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/view.png").toPath()));

		tapMessage(chat, 2);
		Intent link = shadowOf(chat).getNextStartedActivity();
		assertEquals(ShowWebView_.class.getName(), link.getComponent().getClassName());
		assertEquals("http://docs.example/", link.getStringExtra("webUrl"));
	}

	/**
	 * A received video is first only listed. The first tap downloads it into the account's MSource
	 * folder, and the second tap starts ShowVideoMessage_ playing a copy with the original bytes.
	 */
	@Test
	public void openAReceivedVideo() throws Exception {
		Peer b = new Peer(server.baseUrl(), "chvideoB1", "pw-b1x");
		MainFragment_ main = signUp("chvideoA1", "pw-a1x");
		befriend(b);
		String film = file("film.mp4", "moving pictures");
		peerSendFile(b, "3", film);
		final MessageDetails_ chat = openChat(main, b);
		runPolling();
		waitForShown(chat, 1);
		waitFor("the video listed, not yet downloaded", new Callable<Boolean>() {
			public Boolean call() {
				return chat.messages.get(0).isShowData();
			}
		});

		// The first tap downloads the video (on mobile data after asking), the next decrypts and plays it.
		onTop(MessageDetails_.class);
		tapMessage(chat, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		// The download target is HOST, then the echo account number, then /MSource/, then the file
		// name taken from the message content.
		final File downloaded = new File(AppConfig.HOST + ac.getEchoAccountNo() + "/MSource/"
				+ FileUtils.getFileName(chat.messages.get(0).getContent()));
		waitFor("the video downloaded", new Callable<Boolean>() {
			public Boolean call() {
				// Both the file on disk and the message's progress of 100 are awaited, so the next
				// tap plays rather than downloads again.
				return downloaded.length() > 0 && chat.messages.get(0).getSendProgress() == 100;
			}
		});
		tapMessage(chat, 0);
		ShowVideoMessage_ player = open(shadowOf(chat).getNextStartedActivityForResult().intent);
		android.widget.VideoView video = (android.widget.VideoView) player.findViewById(R.id.vv_show_video_message_video);
		assertEquals(View.VISIBLE, video.getVisibility());
		String played = shadowOf(video).getVideoURIString();
		// The URI the VideoView was given must point at a file with the film's original bytes.
		assertArrayEquals(Files.readAllBytes(new File(film).toPath()), Files.readAllBytes(new File(played).toPath()));
		// Firing the prepared listener by hand must leave the video started.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	/**
	 * Long-press menus on three sent texts: copy the first to the clipboard, recall the second and
	 * delete the third.
	 */
	@Test
	public void longPressToCopyRecallAndDelete() throws Exception {
		Peer b = new Peer(server.baseUrl(), "chlongB1", "pw-b1x");
		MainFragment_ main = signUp("chlongA1", "pw-a1x");
		befriend(b);
		final MessageDetails_ chat = openChat(main, b);
		for (String text : new String[] { "first", "second", "third" }) {
			type(chat, R.id.et_sendmessage, text);
			tap(chat, R.id.btn_send);
		}
		waitForSent(chat, 3);
		// The client ids are captured before recall and delete change the list or its beans.
		final String second = chat.messages.get(1).getClientMsgId();
		final String third = chat.messages.get(2).getClientMsgId();

		LongMore copy = longMore(chat, 0);
		tap(copy, R.id.tv_message_long_more_copy);
		ClipboardManager clip = (ClipboardManager) ac.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("first", clip.getPrimaryClip().getItemAt(0).getText().toString());

		LongMore recall = longMore(chat, 1);
		tap(recall, R.id.tv_message_long_more_UndoMsg_btn);
		// The menu's result must be passed back to the chat for the recall to take effect.
		returnResult(chat, recall);
		waitFor("the message recalled", new Callable<Boolean>() {
			public Boolean call() {
				// The in-memory bean's send status must become "13", the value this test waits for
				// as recalled.
				return "13".equals(chat.messages.get(1).getSendStatus());
			}
		});
		List<Map<String, Object>> aborts = b.ok("message/getAbortMsg");
		// The recalled id must be the first entry in b's abort list on the server.
		assertEquals(second, aborts.get(0).get("msgID"));
		// A recalled message does not open.
		tapMessage(chat, 1);
		assertEquals(chat.getString(R.string.cannot_read_file), ShadowToast.getTextOfLatestToast());

		LongMore delete = longMore(chat, 2);
		tap(delete, R.id.tv_message_long_more_delete);
		returnResult(chat, delete);
		// Deleting removes the row from the list at once, but the stored copy is removed in the
		// background and is awaited.
		assertEquals(2, chat.messages.size());
		waitFor("the message deleted here", new Callable<Boolean>() {
			public Boolean call() {
				return MessageService.getMessageService(ac).getMessageDetailsByMessageId(ac.getLoginUserId(), third)
						.getClientMsgId() == null;
			}
		});
	}

	/**
	 * Saves a received picture to the Safe from the long-press menu. It then opens it through the
	 * Safe's picture folder, whose viewer writes a decrypted temp copy.
	 */
	@Test
	public void saveAReceivedPictureToTheSafe() throws Exception {
		Peer b = new Peer(server.baseUrl(), "chsafeB1", "pw-b1x");
		final MainFragment_ main = signUp("chsafeA1", "pw-a1x");
		befriend(b);
		peerSendFile(b, "2", picture("keep.png", 0x4477aa));
		final MessageDetails_ chat = openChat(main, b);
		runPolling();
		waitForShown(chat, 1);
		waitFor("the picture shown and read", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the picture is decrypted and its stored send status is no longer
				// "0".
				return new File(chat.messages.get(0).getDecryptContent()).exists() && !"0".equals(stored(chat, 0).getSendStatus());
			}
		});

		final LongMore menu = longMore(chat, 0);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_message_long_more_add_safe).getVisibility());
		tap(menu, R.id.tv_message_long_more_add_safe);
		waitFor("saved to the Safe", new Callable<Boolean>() {
			public Boolean call() {
				return menu.isFinishing();
			}
		});
		assertEquals(menu.getString(R.string.message_long_more_save_safe_success), ShadowToast.getTextOfLatestToast());
		// The Safe must hold exactly one picture in the picture folder, with b's name as sender
		// and a non-empty large file.
		List<SafeFile> saved = new SafeDb(ac).getSafeFiles(ac.getLoginUserId(), EnumType.FolderId.PICTURE.value, EnumType.SafeFileType.PICTURE.value, "Images Files");
		assertEquals(1, saved.size());
		assertEquals("chsafeB1", saved.get(0).getFromName());
		assertTrue(new File(saved.get(0).getLargePath()).length() > 0);

		// The Safe's picture folder lists it, and its viewer decrypts it.
		tap(chat, R.id.btn_back_btn);
		tap(main, R.id.ll_tab_safe);
		final ListView folders = (ListView) main.findViewById(R.id.lv_safe_fragment_folder);
		waitFor("the Safe's folders", new Callable<Boolean>() {
			public Boolean call() {
				// Waits for at least six folder rows, then opens the first one, which the test
				// expects to be the picture folder.
				return folders.getAdapter() != null && folders.getAdapter().getCount() >= 6;
			}
		});
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		final PictureListActivity_ pictures = next(main, PictureListActivity_.class);
		final GridView grid = (GridView) pictures.findViewById(R.id.gv_safe_picture_list);
		waitFor("the picture listed", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 1 && ((SafeFile) grid.getAdapter().getItem(0)).isShowData();
			}
		});
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_safe_picture_item_picture).performClick();
		next(pictures, ShowBigSafePicture.class);
		// The viewer's temp copy sits under the account's Safe/Temp/Large folder with the same
		// name as the saved large file.
		final File shown = new File(com.dortarex.mixin.app.AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/Large/"
				+ new File(saved.get(0).getLargePath()).getName());
		waitFor("the picture decrypted from the Safe", new Callable<Boolean>() {
			public Boolean call() {
				return shown.exists();
			}
		});
		// The temp copy must decode as an image of width 8.
		assertEquals(8, android.graphics.BitmapFactory.decodeFile(shown.getPath()).getWidth());
	}

	/**
	 * Forwards a sent text to c through the forward screen's recent chats. c messages first, so
	 * c's chat exists and is listed.
	 */
	@Test
	public void forwardAMessageToAnotherChat() throws Exception {
		Peer b = new Peer(server.baseUrl(), "chfwdB1", "pw-b1x");
		Peer c = new Peer(server.baseUrl(), "chfwdC1", "pw-c1x");
		MainFragment_ main = signUp("chfwdA1", "pw-a1x");
		befriend(b);
		befriend(c);
		peerSend(c, "0", "hello from c", -1);
		MessageDetails_ chat = openChat(main, b);
		runPolling();
		final long cId = c.id;
		waitFor("c's message received", new Callable<Boolean>() {
			public Boolean call() {
				return unread(cId) == 1;
			}
		});
		type(chat, R.id.et_sendmessage, "pass this on");
		tap(chat, R.id.btn_send);
		waitForSent(chat, 1);

		LongMore menu = longMore(chat, 0);
		tap(menu, R.id.tv_message_long_more_forwarding);
		final Forward_ forward = open(shadowOf(menu).getNextStartedActivityForResult().intent);
		final ListView chats = (ListView) forward.findViewById(R.id.lv_message_forward_near_chat);
		// A one-element array lets the Callable record the row index. When several rows match, the
		// last one is kept.
		final int[] row = { -1 };
		waitFor("c's chat listed", new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < chats.getAdapter().getCount(); i++) {
					if (hasText(chats.getAdapter().getView(i, null, chats), "chfwdC1")) {
						row[0] = i;
					}
				}
				return row[0] >= 0;
			}
		});
		// Sending with no chat chosen only asks for one.
		tap(forward, R.id.btn_right_bt);
		assertEquals(forward.getString(R.string.long_more_forward_sure_to_send_chose_obj), ShadowToast.getTextOfLatestToast());
		chats.performItemClick(chats.getAdapter().getView(row[0], null, chats), row[0], row[0]);
		tap(forward, R.id.btn_right_bt);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		final Peer to = c;
		waitFor("c got the forwarded text", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (Map<String, Object> m : to.<List<Map<String, Object>>>ok("message/getForMeMsg", "lastMsgID", "0")) {
					if ("pass this on".equals(peerText(to, m))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Downloads a received text file (type 5) and forwards it to c. c then receives the same file
	 * name and content.
	 */
	@Test
	public void forwardAReceivedFileToAnotherChat() throws Exception {
		Peer b = new Peer(server.baseUrl(), "chfileB1", "pw-b1x");
		Peer c = new Peer(server.baseUrl(), "chfileC1", "pw-c1x");
		MainFragment_ main = signUp("chfileA1", "pw-a1x");
		befriend(b);
		befriend(c);
		peerSend(c, "0", "hello from c", -1);
		peerSendFile(b, "5", file("notes.txt", "minutes of the meeting"));
		final MessageDetails_ chat = openChat(main, b);
		runPolling();
		waitForShown(chat, 1);

		// The file is downloaded on a tap (on mobile data after asking), then forwarded to c.
		onTop(MessageDetails_.class);
		tapMessage(chat, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("the file downloaded", new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the stored send status "9", the value this test waits for as
				// downloaded.
				return "9".equals(stored(chat, 0).getSendStatus());
			}
		});
		LongMore menu = longMore(chat, 0);
		tap(menu, R.id.tv_message_long_more_forwarding);
		final Forward_ forward = open(shadowOf(menu).getNextStartedActivityForResult().intent);
		final ListView chats = (ListView) forward.findViewById(R.id.lv_message_forward_near_chat);
		waitFor("c's chat listed", new Callable<Boolean>() {
			public Boolean call() {
				return listed(chats, "chfileC1");
			}
		});
		// Assumes c's chat is in one of the first two rows, as this user only has chats with b and
		// c.
		int at = hasText(chats.getAdapter().getView(0, null, chats), "chfileC1") ? 0 : 1;
		chats.performItemClick(chats.getAdapter().getView(at, null, chats), at, at);
		tap(forward, R.id.btn_right_bt);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		final Peer to = c;
		waitFor("c got the file", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// c has only sent before, so one message in c's inbox means the forward arrived.
				return to.<List<Map<String, Object>>>ok("message/getForMeMsg", "lastMsgID", "0").size() == 1;
			}
		});
		Map<String, Object> got = c.<List<Map<String, Object>>>ok("message/getForMeMsg", "lastMsgID", "0").get(0);
		assertEquals("5", got.get("msgType"));
		assertEquals("notes.txt", got.get("fileName"));
		assertEquals("minutes of the meeting", new String(peerFile(c, got), "UTF-8"));
	}

	/**
	 * Chat history by date is refused for non-members and opens once the server marks the user as
	 * a member. It then rejects an end date before the start and deletes the chosen range.
	 */
	@Test
	public void historyByDateForMembersOnly() throws Exception {
		Peer b = new Peer(server.baseUrl(), "chhistB1", "pw-b1x");
		final MainFragment_ main = signUp("chhistA1", "pw-a1x");
		befriend(b);
		MessageDetails_ chat = openChat(main, b);
		for (String text : new String[] { "one", "two", "three" }) {
			type(chat, R.id.et_sendmessage, text);
			tap(chat, R.id.btn_send);
		}
		waitForSent(chat, 3);
		final List<String> ids = new ArrayList<String>();
		for (MessageBean m : chat.messages) {
			ids.add(m.getClientMsgId());
		}
		tap(chat, R.id.btn_back_btn);

		// Not a member: the card says so and opens nothing.
		Intent cardIntent = new Intent(ac, com.dortarex.mixin.app.ui.contact.ContactDetails_.class).putExtra("userId", b.id);
		com.dortarex.mixin.app.ui.contact.ContactDetails_ card = open(cardIntent);
		tap(card, R.id.bt_contact_details_chat_record);
		assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), card.getString(R.string.prompt_vip_function)));
		// The refusal only shows a dialog; no screen is started.
		assertEquals(null, shadowOf(card).getNextStartedActivity());

		// A member after the server says so; the settings screen fetches it.
		server.setMember("chhistA1", System.currentTimeMillis() / 1000 + 86400);
		tap(main, R.id.iv_setting);
		// Opening settings is what fetches the membership from the server; the wait checks it
		// reached UserDataDB.
		open(shadowOf(main).getNextStartedActivity());
		waitFor("the membership known", new Callable<Boolean>() {
			public Boolean call() {
				return new UserDataDB(ac).getIsVip(ac.getLoginUserId());
			}
		});
		tap(card, R.id.bt_contact_details_chat_record);
		final ChatRecordMsgDetail history = open(shadowOf(card).getNextStartedActivity());
		final ListView rows = (ListView) history.findViewById(R.id.lv_chat_record_list);
		waitFor("today's messages listed", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getCount() == 3;
			}
		});

		// An end before the start is refused.
		pickDate(history, R.id.et_max_date, -1);
		tap(history, R.id.btn_search);
		assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), history.getString(R.string.wrong_date_condition)));
		pickDate(history, R.id.et_max_date, 0);
		tap(history, R.id.btn_search);

		tap(history, R.id.btn_delete_chat_record);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("the range deleted", new Callable<Boolean>() {
			public Boolean call() {
				return history.isFinishing();
			}
		});
		// Deleting the range must remove all three sent messages from the store.
		for (String id : ids) {
			assertEquals(null, MessageService.getMessageService(ac).getMessageDetailsByMessageId(ac.getLoginUserId(), id).getClientMsgId());
		}
	}

	/**
	 * Deleting one conversation removes only that chat, here and on the server. Cancel keeps it.
	 * Clearing all chats from settings then removes the rest.
	 */
	@Test
	public void deleteAConversationThenClearAllChats() throws Exception {
		Peer b = new Peer(server.baseUrl(), "chdelB1", "pw-b1x");
		Peer c = new Peer(server.baseUrl(), "chdelC1", "pw-c1x");
		final MainFragment_ main = signUp("chdelA1", "pw-a1x");
		befriend(b);
		befriend(c);
		final String fromB = peerSend(b, "0", "from b", -1);
		final String fromC = peerSend(c, "0", "from c", -1);
		tap(main, R.id.ll_tab_message);
		runPolling();
		final ListView chats = (ListView) main.findViewById(R.id.lv_chat);
		waitFor("two chats listed", new Callable<Boolean>() {
			public Boolean call() {
				return listed(chats, "chdelB1") && listed(chats, "chdelC1");
			}
		});
		// Cancelling keeps the chat; confirming deletes it here and on the server.
		row(chats, "chdelB1").findViewById(R.id.chat_option_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertTrue(listed(chats, "chdelB1"));
		row(chats, "chdelB1").findViewById(R.id.chat_option_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("b's chat deleted", new Callable<Boolean>() {
			public Boolean call() {
				return !listed(chats, "chdelB1") && MessageService.getMessageService(ac)
						.getMessageDetailsByMessageId(ac.getLoginUserId(), fromB).getClientMsgId() == null;
			}
		});
		assertNotNull(MessageService.getMessageService(ac).getMessageDetailsByMessageId(ac.getLoginUserId(), fromC).getClientMsgId());
		// The server's state for this user must still hold c's message, so only b's chat was
		// deleted there.
		assertTrue(server.userState("chdelA1").contains("\"msgID\":\"" + fromC + "\""));

		tap(main, R.id.iv_setting);
		android.app.Activity setting = open(shadowOf(main).getNextStartedActivity());
		tap(setting, R.id.fl_setting_clear_all_message);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		waitFor("all chats cleared", new Callable<Boolean>() {
			public Boolean call() {
				return MessageService.getMessageService(ac).getMessageDetailsByMessageId(ac.getLoginUserId(), fromC)
						.getClientMsgId() == null;
			}
		});
		assertEquals(setting.getString(R.string.setting_clear_all_chart_success), ShadowToast.getTextOfLatestToast());
	}

	/** Picks a day, counted from today, in the date field's picker. */
	private static void pickDate(android.app.Activity screen, int field, int days) {
		tap(screen, field);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	/** Long-presses a message and opens the menu it starts. */
	private static LongMore longMore(BaseMessageDetails chat, int position) throws Exception {
		pressMessage(chat, position);
		return open(shadowOf(chat).getNextStartedActivityForResult().intent);
	}

	/** A message of the chat as the app has stored it. */
	private MessageBean stored(BaseMessageDetails chat, int position) {
		return MessageService.getMessageService(ac).getMessageDetailsByMessageId(ac.getLoginUserId(),
				chat.messages.get(position).getClientMsgId());
	}

	/** Hands the result of a screen the chat started back to the chat. */
	private static void returnResult(BaseMessageDetails chat, android.app.Activity started) {
		shadowOf(chat).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		idle(200);
	}

	/** The texts the chat shows, oldest first. */
	private static List<String> texts(BaseMessageDetails chat) {
		List<String> l = new ArrayList<String>();
		for (MessageBean m : chat.messages) {
			l.add(m.getDecryptContent());
		}
		return l;
	}

	/** The message whose file name ends so. */
	private static Map<String, Object> named(List<Map<String, Object>> msgs, String end) {
		for (Map<String, Object> m : msgs) {
			if (String.valueOf(m.get("fileName")).endsWith(end)) {
				return m;
			}
		}
		throw new AssertionError("no message " + end + " in " + msgs);
	}

	/**
	 * Holds the talk button for the given time. The recorder here writes no sound and the app's
	 * clock is the wall clock, so the test writes the bytes given, if any, and moves the start back.
	 */
	private static void press(MessageDetails_ chat, View talk, long millis, byte[] recorded) throws Exception {
		// ACTION_DOWN starts the recording and sets recordPath, so the bytes can only be written
		// after it.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		if (recorded != null) {
			Field path = BaseMessageDetails.class.getDeclaredField("recordPath");
			path.setAccessible(true);
			Files.write(new File((String) path.get(chat)).toPath(), recorded);
		}
		Field start = BaseMessageDetails.class.getDeclaredField("recordStart");
		start.setAccessible(true);
		// Backdating recordStart by millis makes the app measure the hold as that long: 200 ms is
		// refused, 2500 ms is sent.
		start.setLong(chat, System.currentTimeMillis() - millis);
		idle(millis);
		// ACTION_UP ends the hold; the final idle lets the send or the refusal toast happen.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 5, 5, 0));
		idle(100);
	}
}
