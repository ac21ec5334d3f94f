package com.dortarex.mixin.app.ui.message;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppStart_;
import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.ui.service.MService;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.util.rsa.RSACoder;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.net.BusinessClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the contact and chat job tests share: making friends with a peer, finding list rows. */
abstract class MessagingTestBase extends AppTestBase {

	/**
	 * The app starts from its launcher, which gives the phone its device number (the push token);
	 * the user then goes on to register, so the screen the splash opens is left.
	 */
	@Before
	public void startTheApp() throws Exception {
		Robolectric.buildActivity(AppStart_.class, new Intent(Intent.ACTION_MAIN)).setup();
		idle(3500);
		assertNotNull(shadowOf(ac).getNextStartedActivity());
	}

	/**
	 * On a phone the app's own task is on top while it is used (AppContext.isFrontDeskForProgrom
	 * reads it before a shown message is marked read); the host here lists no task.
	 */
	@Before
	public void appTaskOnTop() {
		onTop(MainFragment_.class);
	}

	/** Makes the logged-in user and the peer friends (the peer asks, the app's client agrees) and syncs contacts. */
	protected void befriend(Peer p) throws Exception {
		p.ok("applyFriend", "friendID", server.userState(ac.getEchoAccountNo()).replaceAll(".*\"nickname\":\"([^\"]*)\".*", "$1"),
				"identity", "2", "attach", "");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("friendID", p.account);
		params.put("identity", 2);
		params.put("attach", "");
		assertEquals("1", BusinessClient.getBusinessClient().applyFriend(ac, params).getStatus());
		BusinessService.getBusinessService(ac).syncGetContactsList(ac.getLoginUserId());
	}

	/** Opens the chat with a friend from the friend's card, as a user does from the Contact tab. */
	protected MessageDetails_ openChat(MainFragment_ main, Peer friend) throws Exception {
		Intent card = new Intent(ac, com.dortarex.mixin.app.ui.contact.ContactDetails_.class);
		card.putExtra("userId", friend.id);
		com.dortarex.mixin.app.ui.contact.ContactDetails_ details = open(card);
		tap(details, R.id.bt_contact_details_send_message);
		MessageDetails_ chat = next(details, MessageDetails_.class);
		idle(300);
		return chat;
	}

	/** Runs the polling the open chat asked for (the system starts the service it named). */
	protected void runPolling() throws Exception {
		Intent polling = shadowOf(ac).getNextStartedService();
		assertEquals(MService.class.getName(), polling.getComponent().getClassName());
		Robolectric.buildService(MService.class, polling).create().startCommand(0, 1);
	}

	/** The polling ends with the test's process: its thread, asleep between polls, is woken to stop. */
	@After
	public void stopPolling() throws InterruptedException {
		PollingUtils.stopPollingService(ac);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MService.PollThread) {
				t.interrupt();
				t.join(10000);
			}
		}
	}

	/**
	 * The unread count the chat list shows for the chat with a friend (the team's notices, which
	 * the server sends to everyone, have a chat of their own).
	 */
	protected int unread(long friendId) {
		for (com.dortarex.mixin.app.bean.Chat c : MessageService.getMessageService(ac)
				.getChatListByIdentity(ac.getLoginUserId(), 1)) {
			if (c.getChatId().equals(ac.getLoginUserId() + "_" + friendId)) {
				return c.getNotReadCount();
			}
		}
		return 0;
	}

	/** Whether some row of the list shows the text. */
	protected static boolean listed(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (hasText(list.getAdapter().getView(i, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	/** Waits until the chat shows count messages.  */
	protected static void waitForShown(final BaseMessageDetails chat, final int count) throws Exception {
		waitFor(count + " messages shown", new Callable<Boolean>() {
			public Boolean call() {
				return chat.messages.size() == count;
			}
		});
	}

	/** Waits until the chat shows count messages, all sent (status 1). */
	protected static void waitForSent(final BaseMessageDetails chat, final int count) throws Exception {
		final StringBuilder seen = new StringBuilder();
		try {
			waitFor(count + " messages sent", new Callable<Boolean>() {
				public Boolean call() {
					seen.setLength(0);
					for (MessageBean m : chat.messages) {
						seen.append(m.getMessageType()).append(':').append(m.getSendStatus()).append(' ');
					}
					if (chat.messages.size() != count) {
						return false;
					}
					for (MessageBean m : chat.messages) {
						if (!"1".equals(m.getSendStatus())) {
							return false;
						}
					}
					return true;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; type:status " + seen);
		}
	}

	/**
	 * The peer sends a message to the logged-in user the way the app's own senders do: a random
	 * key, RSA-encrypted to the user's public key behind its MD5 prefix; the text AES-encrypted.
	 */
	protected String peerSend(Peer from, String msgType, String text, long liveTime) throws Exception {
		String me = ac.getEchoAccountNo();
		String pubkey = (String) JsonUtil.json2Map(server.userState(me)).get("pubkey");
		String random = GenerateRandomUtils.generateRandomCharAndNumber(16);
		String key = Md5Util.MD5RandomKey(random).substring(0, 4) + RSACoder.encryptByPublicKey(random, pubkey);
		String msgID = UUID.randomUUID().toString();
		from.ok("sendMsg", "msgID", msgID, "msgType", msgType, "key", key, "toID", String.valueOf(server.userId(me)),
				"liveTime", String.valueOf(liveTime), "content", AESFileUtils.encryptText(text, random));
		return msgID;
	}

	/**
	 * The peer sends a file message (picture, voice, video): the file AES-encrypted with a random
	 * key, uploaded as the part "files" over a session of its own, as the app's senders do.
	 */
	protected String peerSendFile(Peer from, String msgType, String path) throws Exception {
		String me = ac.getEchoAccountNo();
		String pubkey = (String) JsonUtil.json2Map(server.userState(me)).get("pubkey");
		String random = GenerateRandomUtils.generateRandomCharAndNumber(16);
		String key = Md5Util.MD5RandomKey(random).substring(0, 4) + RSACoder.encryptByPublicKey(random, pubkey);
		File sealed = File.createTempFile("peer", ".enc");
		AESFileUtils.encryptFile(path, sealed.getPath(), random);
		final List<okhttp3.Cookie> jar = new ArrayList<okhttp3.Cookie>();
		okhttp3.OkHttpClient http = new okhttp3.OkHttpClient.Builder().cookieJar(new okhttp3.CookieJar() {
			public void saveFromResponse(okhttp3.HttpUrl url, List<okhttp3.Cookie> list) {
				jar.addAll(list);
			}

			public List<okhttp3.Cookie> loadForRequest(okhttp3.HttpUrl url) {
				return jar;
			}
		}).build();
		http.newCall(new okhttp3.Request.Builder().url(server.baseUrl() + "1.9/login").post(new okhttp3.FormBody.Builder()
				.add("userID", from.account).add("pwd", Md5Util.MD5(from.password)).add("type", "2").build()).build())
				.execute().close();
		String msgID = UUID.randomUUID().toString();
		String name = new File(path).getName();
		okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
				.addFormDataPart("msgID", msgID).addFormDataPart("msgType", msgType).addFormDataPart("key", key)
				.addFormDataPart("toID", String.valueOf(server.userId(me))).addFormDataPart("liveTime", "-1")
				.addFormDataPart("content", path).addFormDataPart("fileName", name)
				.addFormDataPart("fileSize", String.valueOf(sealed.length())).addFormDataPart("fileType", "0")
				.addFormDataPart("imageWidth", "8").addFormDataPart("imageHeight", "6")
				.addFormDataPart("files", name, okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/octet-stream"), sealed))
				.build();
		try (okhttp3.Response r = http.newCall(new okhttp3.Request.Builder().url(server.baseUrl() + "1.9/sendMsg").post(body).build()).execute()) {
			assertEquals("0", JsonUtil.json2Map(r.body().string()).get("errCode"));
		}
		return msgID;
	}

	/** Taps a message of the chat, as a user taps its bubble. */
	protected static void tapMessage(BaseMessageDetails chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.lv_message_details);
		list.getAdapter().getView(position, null, list).findViewById(R.id.fl_chat_content).performClick();
		idle(200);
	}

	/** Long-presses a message of the chat. */
	protected static void pressMessage(BaseMessageDetails chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.lv_message_details);
		list.getAdapter().getView(position, null, list).findViewById(R.id.fl_chat_content).performLongClick();
		idle(200);
	}

	/** A message as the peer's phone reads it: the key opened with its private key, then the text. */
	protected static String peerText(Peer p, Map<String, Object> msg) throws Exception {
		return AESFileUtils.decryptText((String) msg.get("content"), peerKey(p, msg));
	}

	protected static String peerKey(Peer p, Map<String, Object> msg) throws Exception {
		return RSACoder.decryptByPrivateKey(((String) msg.get("key")).substring(4), p.privateKey);
	}

	/** The file of a message as the peer's phone gets it: downloaded, then decrypted. */
	protected static byte[] peerFile(Peer p, Map<String, Object> msg) throws Exception {
		File in = File.createTempFile("peer", ".enc");
		File out = File.createTempFile("peer", ".out");
		try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(
				new okhttp3.Request.Builder().url((String) msg.get("content")).build()).execute()) {
			Files.write(in.toPath(), r.body().bytes());
		}
		AESFileUtils.decryptFile(in.getPath(), out.getPath(), peerKey(p, msg));
		return Files.readAllBytes(out.toPath());
	}

	/** A file with the given text on the phone's storage. */
	protected static String file(String name, String text) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getAbsolutePath();
	}

	/** A small PNG picture on the phone's storage. */
	protected static String picture(String name, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 6; y++) {
				image.setRGB(x, y, rgb + x * y);
			}
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		File f = new File(dir, name);
		ImageIO.write(image, "png", f);
		return f.getAbsolutePath();
	}

	/** The row of the list that shows the given text, laid out as on the screen. */
	protected static View row(ListView list, String text) {
		idle(100);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (hasText(v, text)) {
				return v;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	protected static boolean hasText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

}
