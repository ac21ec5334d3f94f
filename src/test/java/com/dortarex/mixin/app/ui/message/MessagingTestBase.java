package com.dortarex.mixin.app.ui.message;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppTestBase;
import com.dortarex.mixin.app.Peer;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.ui.MainFragment_;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.util.rsa.RSACoder;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.net.BusinessClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

/** What the contact and chat job tests share: making friends with a peer, finding list rows. */
abstract class MessagingTestBase extends AppTestBase {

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

	private static boolean hasText(View v, String text) {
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
