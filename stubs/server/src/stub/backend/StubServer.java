package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stub.backend.Store.Contact;
import stub.backend.Store.Face;
import stub.backend.Store.Group;
import stub.backend.Store.Member;
import stub.backend.Store.Msg;
import stub.backend.Store.Notice;
import stub.backend.Store.ShopItem;
import stub.backend.Store.User;

/**
 * Stands in for the app's backend server: an HTTP server on
 * loopback with its state in this object, so a stop and a start keep users, sessions and data.
 * It also holds UDP port 8200 on loopback, so the app's UDP sync request falls back to HTTP
 * (see startProbe).
 *
 * Tests: new StubServer().start(), point the app at it with StubHosts.point, and stop() at the end.
 */
public class StubServer {

	/** The port of the app's UDP sync probe (AppUdpClient; a literal in MessageClient). */
	static final int PROBE_PORT = 8200;

	private final Store store = new Store();
	private HttpServer http;
	private ExecutorService pool;
	private DatagramSocket probe;
	private int port;

	public StubServer() {
		seed();
	}

	/** Starts listening on 127.0.0.1: a free port the first time, the same port after a stop. */
	public synchronized StubServer start() throws IOException {
		if (http != null) {
			return this;
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		port = http.getAddress().getPort();
		synchronized (store) {
			store.base = baseUrl();
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-backend");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		http.start();
		startProbe();
		return this;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
			pool.shutdownNow();
			pool = null;
		}
		if (probe != null) {
			probe.close();
			probe = null;
		}
	}

	/** The app's PROGRAM_HOST, e.g. http://127.0.0.1:PORT/ (ends with /). */
	public String baseUrl() {
		return "http://127.0.0.1:" + port + "/";
	}

	/** The app's PROGRAM_TPN_HOST: host and port, no scheme. */
	public String tpnHost() {
		return "127.0.0.1:" + port;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			Req req = new Req(ex);
			Api.Reply rep;
			synchronized (store) {
				rep = new Api(store, tpnHost()).route(req);
			}
			for (Map.Entry<String, String> h : rep.headers.entrySet()) {
				ex.getResponseHeaders().add(h.getKey(), h.getValue());
			}
			ex.getResponseHeaders().set("Content-Type", rep.type);
			int from = rep.to < 0 ? 0 : rep.from;
			int to = rep.to < 0 ? rep.body.length : rep.to;
			int len = to - from;
			ex.sendResponseHeaders(rep.status, len == 0 ? -1 : len);
			if (len > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(rep.body, from, len);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/**
	 * Holds the app's UDP sync port. The app binds local port 8200 for its own socket and sends
	 * to host:8200, so on one machine its request could never be answered: a datagram to
	 * 127.0.0.1:8200 goes to whichever socket holds that port. Holding it here makes the app's
	 * bind fail at once, so it falls back to HTTP at once (not after two 5 s timeouts, and without
	 * reading its own request back as an answer). Nothing is received or answered on it.
	 */
	private void startProbe() {
		try {
			probe = new DatagramSocket(null);
			probe.setReuseAddress(true);
			probe.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PROBE_PORT));
		} catch (IOException e) {
			probe = null;
		}
	}

	/** The server's own catalogue: shop items and sticker packages, with generated pictures. */
	private void seed() {
		synchronized (store) {
			// Random text made at each start: the app only downloads these and checks their md5s;
			// nothing here reads them as a certificate or a key store.
			String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
			store.cacert = store.putBlob(store.random(1200, chars).getBytes(StandardCharsets.US_ASCII), "cacert.pem",
					"application/x-pem-file");
			store.tpnclient = store.putBlob(store.random(2400, chars).getBytes(StandardCharsets.US_ASCII),
					"tpnclient.p12", "application/x-pkcs12");
			String[][] items = { { "Cloud space 100 MB", "100", "1000", "104857600" },
					{ "Cloud space 500 MB", "400", "100", "524288000" } };
			int colour = 0x3a7bd5;
			for (String[] it : items) {
				ShopItem i = new ShopItem();
				i.id = store.id();
				i.name = it[0];
				i.category = "Cloud";
				i.price = Long.parseLong(it[1]);
				i.number = Long.parseLong(it[2]);
				i.cloudBytes = Long.parseLong(it[3]);
				i.picture = store.putBlob(Media.image("png", 64, colour, (int) i.id), "shop.png",
						"image/png");
				store.shop.add(i);
				colour ^= 0x55aa33;
			}
			String[][] packs = { { "Classic", "0" }, { "Deluxe", "1" } };
			colour = 0xe8743b;
			for (String[] pk : packs) {
				Face f = new Face();
				f.id = store.id();
				f.isVip = Integer.parseInt(pk[1]);
				f.nameEn = pk[0];
				f.nameZhCn = pk[0];
				f.nameZhHant = pk[0];
				f.icons = store.putBlob(Media.image("png", 64, colour, 1), "icon.png", "image/png");
				f.download = store.putBlob(Media.faceZip(pk[0], colour), pk[0] + ".zip", "application/zip");
				f.updateTime = System.currentTimeMillis();
				store.faces.add(f);
				colour ^= 0x2266cc;
			}
		}
	}

	// ------------------------------------------------------------ test-only calls

	/** Makes an account a member until deadline (seconds); membership is never paid here. */
	public void setMember(String account, long deadlineSeconds) {
		synchronized (store) {
			User u = need(account);
			u.isVip = 1;
			u.deadline = deadlineSeconds;
		}
	}

	/** The numeric id of an account. */
	public long userId(String account) {
		synchronized (store) {
			return need(account).id;
		}
	}

	/** The last verification code sent to a phone number or e-mail address, or null. */
	public String captcha(String address) {
		synchronized (store) {
			return store.captchas.get(address.toLowerCase());
		}
	}

	/** Queues a push payload for the device the account last logged in on. */
	public void queuePush(String account, String payloadJson) {
		synchronized (store) {
			need(account).pushes.add(payloadJson);
		}
	}

	/** Posts a system notice to everyone. */
	public void postNotice(String content) {
		synchronized (store) {
			Notice n = new Notice();
			n.id = store.id();
			n.content = content;
			n.createTime = System.currentTimeMillis();
			store.notices.add(n);
		}
	}

	/** Gives an account points, with a log line. */
	public void addCredit(String account, long credits, String content) {
		synchronized (store) {
			new Api(store, tpnHost()).credit(need(account), credits, content);
		}
	}

	/** A reply of the customer service to an account (key: md5[0..4] + random key, in clear). */
	public void serviceReply(String account, String msgType, String key, String content) {
		synchronized (store) {
			User u = need(account);
			Msg m = new Msg();
			m.id = store.id();
			m.msgID = String.valueOf(m.id);
			m.from = -2;
			m.to = u.id;
			m.customer = true;
			m.msgType = msgType;
			m.key = key;
			m.content = content;
			m.sendTime = System.currentTimeMillis();
			store.msgs.add(m);
		}
	}

	/** Publishes an app version: versionCode, name, change log and the apk it serves. */
	public void publishVersion(int versionCode, String versionName, String updateLog, byte[] apk) {
		synchronized (store) {
			store.versionCode = versionCode;
			store.versionName = versionName;
			store.versionLog = updateLog;
			store.versionApk = store.putBlob(apk, "app-" + versionName + ".apk",
					"application/vnd.android.package-archive");
		}
	}

	/** An account's state as JSON: profile, contacts, messages sent and received, cloud, feedback. */
	public String userState(String account) {
		synchronized (store) {
			User u = need(account);
			Map<String, Object> m = Json.obj("userID", u.id, "nickname", u.name, "nicheng", u.nicheng, "pubkey",
					u.pubkey, "avatar", u.avatar, "mobile", u.mobile, "countryCode", u.countryCode, "hideMobile",
					u.hideMobile, "email", u.email, "isVip", u.isVip, "deadline", u.deadline, "credit", u.credit,
					"token", u.token, "loggedIn", store.sessions.containsValue(u.id), "pendingPushes",
					new ArrayList<Object>(u.pushes), "cloudUsed", store.cloudUsed(u.id), "cloudTotal", u.cloudTotal);
			List<Object> contacts = new ArrayList<Object>();
			for (Contact c : store.contacts) {
				if (c.owner == u.id) {
					contacts.add(Json.obj("contactID", c.id, "friendID", c.friend, "friend", store.user(c.friend).name,
							"status", c.status, "identity", c.identity, "mark", c.mark));
				}
			}
			m.put("contacts", contacts);
			List<Object> msgs = new ArrayList<Object>();
			for (Msg x : store.msgs) {
				if (x.from == u.id || x.to == u.id) {
					msgs.add(Json.obj("id", x.id, "msgID", x.msgID, "fromID", x.from, "toID", x.to, "msgType",
							x.msgType, "content", x.content, "status", x.status, "customer", x.customer));
				}
			}
			m.put("messages", msgs);
			List<Object> cloud = new ArrayList<Object>();
			for (Store.CloudItem c : store.cloud) {
				if (c.owner == u.id) {
					cloud.add(Json.obj("fileID", c.id, "pid", c.pid, "fileType", c.type, "fileName", c.name, "fileSize",
							c.size));
				}
			}
			m.put("cloud", cloud);
			List<Object> said = new ArrayList<Object>();
			for (String f : store.feedback) {
				if (f.startsWith(u.name + ": ")) {
					said.add(f.substring(u.name.length() + 2));
				}
			}
			m.put("feedback", said);
			return Json.write(m);
		}
	}

	/** A group's state as JSON: name, creator, members, files, messages. */
	public String groupState(long groupId) {
		synchronized (store) {
			Group g = store.groups.get(groupId);
			if (g == null) {
				return "null";
			}
			Map<String, Object> m = Json.obj("groupID", g.id, "groupName", g.name, "groupAvatar", g.avatar,
					"createUserID", g.creator, "deleted", g.deleted, "pubkey", g.pubkey);
			List<Object> members = new ArrayList<Object>();
			for (Member x : store.members) {
				if (x.group == g.id) {
					members.add(Json.obj("accountID", x.user, "accountName", store.user(x.user).name, "isDelete",
							x.isDelete, "mark", x.mark, "isPush", x.isPush, "identity", x.identity));
				}
			}
			m.put("members", members);
			List<Object> files = new ArrayList<Object>();
			for (Store.GroupFile f : store.groupFiles) {
				if (f.group == g.id && !f.deleted) {
					files.add(Json.obj("fileID", f.id, "fileName", f.name, "fileSize", f.size, "downloadNumber",
							f.downloads));
				}
			}
			m.put("files", files);
			List<Object> msgs = new ArrayList<Object>();
			for (Store.GroupMsg x : store.groupMsgs) {
				if (x.group == g.id) {
					msgs.add(Json.obj("id", x.id, "msgID", x.msgID, "fromID", x.from, "msgType", x.msgType));
				}
			}
			m.put("messages", msgs);
			return Json.write(m);
		}
	}

	private User need(String account) {
		User u = store.byName(account);
		if (u == null) {
			throw new IllegalArgumentException("no account " + account);
		}
		return u;
	}

	/** Runs the server alone until killed (for trying it with curl). */
	public static void main(String[] args) throws Exception {
		StubServer s = new StubServer().start();
		System.out.println(s.baseUrl());
		Thread.currentThread().join();
	}
}
