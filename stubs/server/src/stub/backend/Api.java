package stub.backend;

import com.dortarex.mixin.app.AppConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stub.backend.Store.Apply;
import stub.backend.Store.Blob;
import stub.backend.Store.CloudItem;
import stub.backend.Store.Contact;
import stub.backend.Store.CreditLog;
import stub.backend.Store.Face;
import stub.backend.Store.Group;
import stub.backend.Store.GroupFile;
import stub.backend.Store.GroupMsg;
import stub.backend.Store.GroupNotice;
import stub.backend.Store.Member;
import stub.backend.Store.Msg;
import stub.backend.Store.Notice;
import stub.backend.Store.ShopItem;
import stub.backend.Store.User;

/**
 * Stands in for the app's backend logic: every endpoint the app's callers use,
 * working on the Store. Callers hold the Store's lock.
 */
final class Api {

	/** One HTTP answer. */
	static final class Reply {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		/** Bytes from..to of body are sent (a Range answer). */
		int from;
		int to = -1;
	}

	private static final String DIGITS = "0123456789";
	private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/** Points an invitation earns each side. */
	private static final long INVITE_CREDIT = 100;
	private static final Pattern RANGE = Pattern.compile("bytes=(-?\\d+)-(\\d*)");

	private final Store s;
	private final String tpnHost;

	Api(Store s, String tpnHost) {
		this.s = s;
		this.tpnHost = tpnHost;
	}

	Reply route(Req r) {
		String path = r.path;
		if (path.startsWith("/files/")) {
			return download(r, path.substring(7));
		}
		if (path.startsWith("/tpn/")) {
			return tpn(r, path.substring(5));
		}
		if (path.equals("/version")) {
			return json(top(Json.obj("versionCode", s.versionCode, "versionName", s.versionName, "downloadUrl",
					s.versionApk == null ? "" : s.url(s.versionApk), "updateLog", s.versionLog)));
		}
		if (path.equals("/version/cacert")) {
			return json(top(Json.obj("cacert_md5", md5(s.cacert), "tpnclient_md5", md5(s.tpnclient),
					"cacert_downloadUrl", s.url(s.cacert), "tpnclient_downloadUrl", s.url(s.tpnclient))));
		}
		if (path.equals("/helper/index")) {
			return html(Media.page("Help", "Questions and answers about the app."));
		}
		if (path.equals("/shop/item")) {
			ShopItem item = shopItem(r.n("id", 0));
			return item == null ? notFound() : html(Media.page(item.name, item.category + ", " + item.price + " points"));
		}
		if (!path.startsWith("/1.9/")) {
			return notFound();
		}
		path = path.substring(4);
		switch (path) {
		case "/index/getip":
			return json(listOf(s.base, s.base, tpnHost));
		case "/checkLogin":
			return login(r, 0);
		case "/login":
			return login(r, (int) r.n("type", 2));
		case "/register":
			return register(r);
		case "/vaildName":
			return json(validName(r.f("nickname")));
		case "/user/sendCaptcha":
			return json(sendCaptcha(r));
		case "/forgetPwd":
			return json(forgetPwd(r));
		default:
			break;
		}
		User u = session(r);
		if (u == null) {
			return json(err("1003", "Please log in again"));
		}
		return json(call(path, r, u));
	}

	private Map<String, Object> call(String path, Req r, User u) {
		switch (path) {
		// account
		case "/resetPwd":
			return resetPwd(r, u);
		case "/getUserInfo": {
			User o = s.user(r.n("userID", -1));
			return o == null ? err("1201", "User does not exist") : ok(userJson(o, u, 0));
		}
		case "/editInfo":
			return editInfo(r, u);
		case "/uploadFile": {
			Req.Part p = r.file("files");
			if (p == null) {
				return err("1401", "No file");
			}
			// The avatar upload (the app's getUPLOAD_AVATAR): the file becomes the user's avatar.
			u.avatar = s.url(s.putBlob(p.data, p.filename, p.contentType));
			profileChanged(u);
			return ok(Json.obj("fileUrl", u.avatar));
		}
		case "/savePubkey":
			newPubkey(u, r.f("pubkey"));
			return ok(Json.obj());
		case "/user/getSettingInfo":
			return ok(Json.obj("isVip", u.isVip, "used", s.cloudUsed(u.id), "total", u.cloudTotal, "credit", u.credit,
					"deadline", u.deadline, "email", u.email, "sourceType", u.sourceType));
		case "/user/bindEmail":
			return bindEmail(r, u);
		case "/user/unbindEmail":
			u.email = "";
			return ok(Json.obj());
		case "/user/logout":
			s.sessions.remove(r.sessionId());
			u.token = "";
			return ok(Json.obj());
		// contacts
		case "/getContactList":
			return ok(contactList(u, r.n("lastTime", 0)));
		case "/getNewFriendList":
			return ok(newFriends(u));
		case "/applyFriend":
			return applyFriend(r, u);
		case "/editContact":
			return editContact(r, u);
		case "/editView": {
			Contact c = s.row(u.id, r.n("friendID", -1));
			if (c == null) {
				return err("1205", "Not a friend");
			}
			c.identity = (int) r.n("identity", c.identity);
			c.updateTime = sec();
			return ok(Json.obj());
		}
		case "/saveMark": {
			Contact c = s.contact(r.n("contactID", -1));
			if (c == null || c.owner != u.id) {
				return err("1205", "Not a friend");
			}
			c.mark = r.f("mark");
			c.updateTime = sec();
			return ok(Json.obj());
		}
		case "/deleteFriend": {
			Contact c = s.row(u.id, r.n("friendID", -1));
			if (c != null) {
				c.status = "2";
				c.updateTime = sec();
			}
			return ok(Json.obj());
		}
		// messages
		case "/sendMsg":
			return sendMsg(r, u, false);
		case "/customer/sendMsg":
			return sendMsg(r, u, true);
		case "/getMsgList":
			return ok(msgList(r, u));
		case "/message/getForMeMsg":
			return ok(forMe(u, r.n("lastMsgID", 0)));
		case "/message/getMySendMsg":
			return ok(drain(u.statusQueue, "status"));
		case "/message/getAbortMsg":
			return ok(drain(u.abortQueue, "type"));
		case "/message/abort":
			return abort(r, u);
		case "/message/getGroupMsg":
			return ok(groupMessages(u, r.n("lastGroupMsgID", 0)));
		case "/message/getNoticeMsg":
			return ok(notices(r.n("lastNoticeID", 0)));
		case "/message/getFeedbackList":
			return ok(feedbackList(u));
		case "/customer/readMsg":
			return readFeedback(r, u);
		case "/destroyMsg":
			return destroyMsg(r, u);
		case "/message/getMsgStatus":
			return ok(msgStatus(r, u));
		case "/moveCloudFile":
			return moveCloudFile(r, u);
		// groups
		case "/group/add":
			return groupAdd(r, u);
		case "/group/invite":
			return groupInvite(r, u);
		case "/group/applyList":
			return ok(applyList(u));
		case "/group/agree":
			return groupAgree(r, u);
		case "/group/my":
			return ok(myGroups(u));
		case "/group/getInfo": {
			Group g = s.groups.get(r.n("groupID", -1));
			Member m = g == null ? null : s.member(g.id, u.id);
			if (g == null) {
				return err("1508", "The group does not exist");
			}
			return m == null ? err("1510", "You are not a member") : ok(listOf(groupJson(g, m)));
		}
		case "/group/edit":
			return groupEdit(r, u);
		case "/group/setting":
			return groupSetting(r, u);
		case "/group/getGroupUser":
			return groupUsers(r, u);
		case "/group/kick":
			return groupKick(r, u);
		case "/group/quit":
			return groupQuit(r, u);
		case "/group/delete":
			return groupDelete(r, u);
		case "/group/spaceStatus": {
			Group g = s.groups.get(r.n("groupID", -1));
			if (g == null || g.deleted) {
				return err("1508", "The group does not exist");
			}
			s.expireGroupFiles();
			return ok(Json.obj("used", s.groupUsed(g.id), "total", g.spaceSize));
		}
		case "/group/fileList":
			return groupFiles(r, u);
		case "/group/uploadFile":
			return groupUpload(r, u);
		case "/group/deleteFile":
			return groupDeleteFile(r, u);
		case "/group/message":
			return groupMessage(r, u);
		// cloud
		case "/cloud/index":
			return cloudIndex(r, u);
		case "/cloud/add":
			return cloudAdd(r, u);
		case "/cloud/rename": {
			CloudItem c = cloudItem(u, r.n("id", -1));
			if (c == null) {
				return err("1704", "The file does not exist");
			}
			c.name = r.f("name");
			c.updateTime = ms();
			return ok(Json.obj());
		}
		case "/cloud/move":
			return cloudMove(r, u);
		case "/cloud/destory":
			return cloudDestroy(r, u);
		case "/cloud/free":
			return ok(Json.obj("used", s.cloudUsed(u.id), "total", u.cloudTotal, "limit",
					u.isVip == 1 ? Store.FILE_LIMIT_VIP : Store.FILE_LIMIT));
		case "/cloud/isDownload": {
			for (String id : r.f("id").split(",")) {
				CloudItem c = cloudItem(u, parse(id));
				if (c != null) {
					removeCloud(c);
				}
			}
			return ok(Json.obj());
		}
		case "/cloud/upload":
			return cloudUpload(r, u);
		// points, stickers, feedback
		case "/credit/index":
			return ok(Json.obj("credit", u.credit));
		case "/invit/used":
			return invitUsed(r, u);
		case "/credit/log":
			return ok(creditLog(r, u));
		case "/credit/shop":
			return ok(shop());
		case "/credit/exchange":
			return exchange(r, u);
		case "/index/getFaces":
			return ok(faces());
		case "/feedback/errorLog":
			s.errorLogs.add(u.name + ": " + r.f("content"));
			return ok(Json.obj());
		case "/feedback/index":
			s.feedback.add(u.name + ": " + r.f("content"));
			return ok(Json.obj());
		default:
			return err("404", "Unknown call " + path);
		}
	}

	// ---------------------------------------------------------------- account

	private User session(Req r) {
		String sid = r.sessionId();
		Long id = sid == null ? null : s.sessions.get(sid);
		return id == null ? null : s.user(id);
	}

	/** type 0 checkLogin, 1 login with a new key, 2 lock-screen login. */
	private Reply login(Req r, int type) {
		User u = s.byName(r.f("userID").trim());
		if (u == null) {
			return json(err("1103", "The account does not exist"));
		}
		String pwd = r.f("pwd");
		int identity = pwd.equalsIgnoreCase(u.pwd) ? 1
				: !u.disguisePwd.isEmpty() && pwd.equalsIgnoreCase(u.disguisePwd) ? 2 : 0;
		if (identity == 0) {
			return json(err("1104", "Wrong account or password"));
		}
		String pubkey = r.f("pubkey");
		if (type == 0 && !pubkey.equals(u.pubkey)) {
			return json(err(pubkey.isEmpty() ? "1110" : "1111", "The key of this account has changed"));
		}
		if (type == 1) {
			newPubkey(u, pubkey);
		}
		return loggedIn(u, r, identity);
	}

	private Reply loggedIn(User u, Req r, int identity) {
		u.deviceModel = r.f("deviceModel");
		u.deviceSystemCode = r.f("deviceSystemCode");
		u.appVersion = r.f("appVersion");
		String token = r.f("token");
		if (!token.isEmpty()) {
			for (User o : s.users.values()) {
				if (token.equals(o.token)) {
					o.token = "";
				}
			}
			u.token = token;
		}
		String sid = s.random(32, "0123456789abcdef");
		s.sessions.put(sid, u.id);
		Map<String, Object> data = userJson(u, u, identity);
		data.put("sessionid", sid);
		Reply rep = json(ok(data));
		rep.headers.put("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
		return rep;
	}

	private void newPubkey(User u, String pubkey) {
		if (pubkey.isEmpty() || pubkey.equals(u.pubkey)) {
			return;
		}
		u.pubkey = pubkey;
		u.infoTime = sec();
		for (Contact c : s.contacts) {
			if (c.friend == u.id) {
				s.contactsChanged(c.owner);
			}
		}
	}

	private Reply register(Req r) {
		String name = r.f("nickname").trim();
		Map<String, Object> bad = validName(name);
		if (!"0".equals(bad.get("errCode"))) {
			return json(bad);
		}
		if (r.f("pwd").isEmpty()) {
			return json(err("1104", "A password is required"));
		}
		String mobile = r.f("mobile").trim();
		if (!mobile.isEmpty() && !checkCaptcha(mobile, r.f("captcha"))) {
			return json(err("1105", "Wrong verification code"));
		}
		User u = new User();
		u.id = s.id();
		u.name = name;
		u.pwd = r.f("pwd");
		u.pubkey = r.f("pubkey");
		u.mobile = mobile;
		u.infoTime = sec();
		s.users.put(u.id, u);
		return loggedIn(u, r, 1);
	}

	private Map<String, Object> validName(String name) {
		if (name.isEmpty()) {
			return err("1102", "An account name is required");
		}
		if (s.byName(name) != null) {
			return err("1101", "This account name is taken");
		}
		return ok(Json.obj());
	}

	private Map<String, Object> sendCaptcha(Req r) {
		String email = r.f("email").trim();
		String address = email.isEmpty() ? r.f("mobile").trim() : email;
		if (address.isEmpty()) {
			return err("1113", "A phone number or an e-mail address is required");
		}
		String account = r.f("nickname").trim();
		s.captchaAccounts.remove(address.toLowerCase());
		if (!account.isEmpty()) {
			User u = s.byName(account);
			if (u == null) {
				return err("1103", "The account does not exist");
			}
			if (!email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
				return err("1114", "This e-mail address is not bound to the account");
			}
			s.captchaAccounts.put(address.toLowerCase(), u.name);
		}
		s.captchas.put(address.toLowerCase(), s.random(6, DIGITS));
		return ok(Json.obj());
	}

	private boolean checkCaptcha(String address, String code) {
		String want = s.captchas.get(address.toLowerCase());
		if (want == null || !want.equals(code.trim())) {
			return false;
		}
		s.captchas.remove(address.toLowerCase());
		return true;
	}

	private Map<String, Object> forgetPwd(Req r) {
		String email = r.f("email").trim();
		String address = email.isEmpty() ? r.f("mobile").trim() : email;
		// The app sends no account here: the one the code was sent for.
		String account = s.captchaAccounts.get(address.toLowerCase());
		User u = account == null ? null : s.byName(account);
		if (u == null) {
			return err("1105", "Wrong verification code");
		}
		if (!checkCaptcha(address, r.f("captcha"))) {
			return err("1105", "Wrong verification code");
		}
		if (r.f("pwd").isEmpty()) {
			return err("1104", "A password is required");
		}
		u.pwd = r.f("pwd");
		return ok(Json.obj());
	}

	private Map<String, Object> resetPwd(Req r, User u) {
		String old = r.f("oldPwd");
		String pwd = r.f("newPwd");
		if (pwd.isEmpty()) {
			return err("1104", "A password is required");
		}
		if (r.n("identity", 1) == 2) {
			if (!old.equalsIgnoreCase(u.disguisePwd)) {
				return err("1104", "The old password is wrong");
			}
			u.disguisePwd = pwd;
		} else {
			if (!old.equalsIgnoreCase(u.pwd)) {
				return err("1104", "The old password is wrong");
			}
			u.pwd = pwd;
		}
		return ok(Json.obj());
	}

	private Map<String, Object> editInfo(Req r, User u) {
		if (r.has("hideMobile") && !r.has("nicheng")) {
			u.hideMobile = (int) r.n("hideMobile", 0);
			return ok(Json.obj());
		}
		u.mobile = r.f("mobile");
		u.countryCode = r.f("countryCode");
		if (r.has("avatar") && !r.f("avatar").isEmpty()) {
			u.avatar = r.f("avatar");
		}
		if (!r.f("email").isEmpty()) {
			u.email = r.f("email");
		}
		u.nicheng = r.f("nicheng");
		profileChanged(u);
		return ok(Json.obj());
	}

	/** The user's friends fetch the changed profile with their next contact sync. */
	private void profileChanged(User u) {
		u.infoTime = sec();
		for (Contact c : s.contacts) {
			if (c.friend == u.id) {
				s.contactsChanged(c.owner);
			}
		}
	}

	private Map<String, Object> bindEmail(Req r, User u) {
		if (r.has("email")) {
			String email = r.f("email").trim();
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return err("1113", "The e-mail address is not valid");
			}
			for (User o : s.users.values()) {
				if (o != u && email.equalsIgnoreCase(o.email)) {
					return err("1112", "This e-mail address is bound to another account");
				}
			}
			u.pendingEmail = email;
			s.captchas.put(email.toLowerCase(), s.random(6, DIGITS));
			return ok(Json.obj());
		}
		if (u.pendingEmail.isEmpty() || !checkCaptcha(u.pendingEmail, r.f("code"))) {
			return err("1105", "Wrong verification code");
		}
		u.email = u.pendingEmail;
		u.pendingEmail = "";
		return ok(Json.obj());
	}

	/** A UserBean as the app parses it; identity 0 leaves identity out. */
	private Map<String, Object> userJson(User u, User viewer, int identity) {
		boolean self = u == viewer;
		Map<String, Object> m = Json.obj("userID", u.id, "nickname", u.name, "nicheng", u.nicheng, "mobile",
				self || u.hideMobile == 0 ? u.mobile : "", "countryCode", u.countryCode, "email", u.email,
				"avatar", u.avatar);
		if (identity > 0) {
			m.put("identity", identity);
		}
		m.put("pubkey", u.pubkey);
		m.put("hideMobile", u.hideMobile);
		m.put("sourceType", u.sourceType);
		m.put("isCustomerService", u.isCustomerService);
		if (self) {
			m.put("isInvit", u.isInvit);
			m.put("isVip", u.isVip);
			m.put("deadline", u.deadline);
			m.put("newFriendCount", s.pendingFriends(u.id));
			m.put("groupCount", s.pendingApplies(u.id));
		}
		return m;
	}

	// ---------------------------------------------------------------- contacts

	private List<Object> contactList(User u, long lastTime) {
		u.contactsChanged = 0;
		List<Object> l = new ArrayList<Object>();
		for (Contact c : s.contacts) {
			if (c.owner != u.id) {
				continue;
			}
			User f = s.user(c.friend);
			long time = Math.max(c.updateTime, f.infoTime);
			if (time >= lastTime) {
				l.add(Json.obj("contactID", c.id, "friendID", f.id, "nickname", f.name, "nicheng", f.nicheng, "mark",
						c.mark, "avatar", f.avatar, "status", c.status, "identity", c.identity, "pubkey", f.pubkey,
						"updateTime", time));
			}
		}
		return l;
	}

	private List<Object> newFriends(User u) {
		List<Object> l = new ArrayList<Object>();
		for (Contact c : s.contacts) {
			if (c.friend == u.id && "0".equals(c.status)) {
				User a = s.user(c.owner);
				l.add(Json.obj("contactID", c.id, "friendID", a.id, "nickname", a.name, "nicheng", a.nicheng, "avatar",
						a.avatar, "status", "0", "identity", c.identity, "attach", c.attach));
			}
		}
		return l;
	}

	private Map<String, Object> applyFriend(Req r, User u) {
		User t = s.byName(r.f("friendID").trim());
		if (t == null) {
			return err("1201", "The account does not exist");
		}
		if (t == u) {
			return err("1202", "You cannot add yourself");
		}
		Contact mine = s.row(u.id, t.id);
		if (mine == null) {
			mine = new Contact();
			mine.id = s.id();
			mine.owner = u.id;
			mine.friend = t.id;
			s.contacts.add(mine);
		}
		mine.identity = (int) r.n("identity", mine.identity);
		mine.attach = r.f("attach");
		mine.updateTime = sec();
		Contact theirs = s.row(t.id, u.id);
		if (theirs != null && ("0".equals(theirs.status) || "1".equals(theirs.status))) {
			// They asked first (or still list us): friends now.
			mine.status = "1";
			if ("0".equals(theirs.status)) {
				theirs.status = "1";
				theirs.updateTime = sec();
				s.contactsChanged(t.id);
				s.push(t.id, Json.obj("action", "contact", "friendID", u.id, "description",
						display(u) + " accepted your friend request"));
			}
		} else {
			mine.status = "0";
			s.push(t.id, Json.obj("action", "friend", "count", s.pendingFriends(t.id), "description",
					display(u) + " wants to be your friend"));
		}
		Map<String, Object> data = userJson(t, u, 0);
		data.put("contactID", mine.id);
		data.put("status", mine.status);
		return ok(data);
	}

	private Map<String, Object> editContact(Req r, User u) {
		Contact asked = s.contact(r.n("contactID", -1));
		if (asked == null || asked.friend != u.id || !"0".equals(asked.status)) {
			return err("1204", "The friend request does not exist");
		}
		User a = s.user(asked.owner);
		long now = sec();
		asked.updateTime = now;
		if (r.n("status", 1) == 1) {
			asked.status = "1";
			Contact mine = s.row(u.id, a.id);
			if (mine == null) {
				mine = new Contact();
				mine.id = s.id();
				mine.owner = u.id;
				mine.friend = a.id;
				s.contacts.add(mine);
			}
			mine.status = "1";
			mine.identity = (int) r.n("identity", 2);
			mine.updateTime = now;
			s.contactsChanged(a.id);
			s.contactsChanged(u.id);
			s.push(a.id, Json.obj("action", "contact", "friendID", u.id, "description",
					display(u) + " accepted your friend request"));
		} else {
			asked.status = "2";
			s.contactsChanged(a.id);
		}
		return ok(Json.obj());
	}

	private String display(User u) {
		return u.nicheng.isEmpty() ? u.name : u.nicheng;
	}

	// ---------------------------------------------------------------- messages

	private Map<String, Object> sendMsg(Req r, User u, boolean customer) {
		long to = r.n("toID", 0);
		if (customer) {
			to = u.isCustomerService == 1 ? to : -2;
		} else if (!s.friends(u.id, to)) {
			return err("1205", "You are not friends");
		}
		long from = customer && u.isCustomerService == 1 ? -2 : u.id;
		String msgID = r.f("msgID");
		for (Msg m : s.msgs) {
			if (m.msgID.equals(msgID) && m.from == from && !msgID.isEmpty()) {
				return ok(Json.obj());
			}
		}
		Msg m = new Msg();
		m.id = s.id();
		m.msgID = msgID;
		m.from = from;
		m.to = to;
		m.customer = customer;
		m.msgType = r.f("msgType");
		m.content = r.f("content");
		m.key = r.f("key");
		m.liveTime = r.n("liveTime", -1);
		m.timeLength = r.n("timeLength", 0);
		m.imageWidth = r.n("imageWidth", 0);
		m.imageHeight = r.n("imageHeight", 0);
		m.fileName = r.f("fileName");
		m.fileType = (int) r.n("fileType", 0);
		Req.Part p = r.file("files");
		m.fileSize = r.n("fileSize", p == null ? 0 : p.data.length);
		if (p != null) {
			m.content = s.url(s.putBlob(p.data, m.fileName.isEmpty() ? p.filename : m.fileName, p.contentType));
		}
		m.sendTime = ms();
		s.msgs.add(m);
		if (!customer) {
			Contact mark = s.row(to, u.id);
			s.push(to, Json.obj("action", "message", "fid", u.id, "fname", u.name, "fnickname", u.nicheng, "fmark",
					mark == null ? "" : mark.mark, "description", display(u) + " sent you a message"));
		} else if (from == -2) {
			s.push(to, Json.obj("action", "message", "fid", -2, "fname", "", "fnickname", "", "fmark", "",
					"description", "New message from the assistant"));
		}
		return ok(Json.obj());
	}

	private Map<String, Object> msgList(Req r, User u) {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("other", forMe(u, r.n("lastMsgID", 0)));
		d.put("me", drain(u.statusQueue, "status"));
		d.put("updatePubkey", u.contactsChanged);
		d.put("isVip", u.isVip);
		d.put("serverTime", sec());
		d.put("systemNotice", notices(r.n("lastNoticeID", 0)));
		d.put("hasFeedback", feedbackList(u));
		d.put("groupMessage", groupMessages(u, r.n("lastGroupMsgID", 0)));
		d.put("abortMessage", drain(u.abortQueue, "type"));
		d.put("newFriend", s.pendingFriends(u.id));
		d.put("groupApplyCount", s.pendingApplies(u.id));
		d.put("reply", new ArrayList<Object>());
		return d;
	}

	private boolean incoming(Msg m, User u, long lastMsgID) {
		return !m.customer && m.to == u.id && m.id > lastMsgID && !m.goneForTo;
	}

	/** Messages to u after lastMsgID; handing them out marks them delivered. */
	private List<Object> forMe(User u, long lastMsgID) {
		List<Object> l = new ArrayList<Object>();
		for (Msg m : s.msgs) {
			if (!incoming(m, u, lastMsgID)) {
				continue;
			}
			l.add(msgJson(m, true));
			if (m.status < 2) {
				setStatus(m, 2);
			}
		}
		return l;
	}

	private void setStatus(Msg m, int status) {
		m.status = status;
		User sender = s.user(m.from);
		if (sender != null) {
			sender.statusQueue.add(new Object[] { m.msgID, status });
		}
	}

	/** Empties a queue of { msgID, value } pairs into JSON objects, the value under the given name. */
	private static List<Object> drain(List<Object[]> queue, String valueName) {
		List<Object> l = new ArrayList<Object>();
		for (Object[] e : queue) {
			l.add(Json.obj("msgID", e[0], valueName, e[1]));
		}
		queue.clear();
		return l;
	}

	private Map<String, Object> msgJson(Msg m, boolean withIds) {
		User f = s.user(m.from);
		User t = s.user(m.to);
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		if (withIds) {
			j.put("msgID", m.msgID);
		}
		j.put("fromID", m.from);
		if (withIds) {
			j.put("toID", m.to);
		}
		j.put("msgType", m.msgType);
		j.put("content", m.content);
		j.put("timeLength", m.timeLength);
		j.put("imageWidth", m.imageWidth);
		j.put("imageHeight", m.imageHeight);
		j.put("liveTime", m.liveTime);
		j.put("fromNickname", f == null ? "" : f.name);
		j.put("fromNicheng", f == null ? "" : f.nicheng);
		j.put("fromAvatar", f == null ? "" : f.avatar);
		j.put("toNickname", t == null ? "" : t.name);
		j.put("toNicheng", t == null ? "" : t.nicheng);
		j.put("toAvatar", t == null ? "" : t.avatar);
		j.put("key", m.key);
		j.put("sendTime", m.sendTime);
		j.put("fileName", m.fileName);
		j.put("fileSize", m.fileSize);
		j.put("fileType", m.fileType);
		j.put("id", m.id);
		return j;
	}

	private List<Object> notices(long lastNoticeID) {
		List<Object> l = new ArrayList<Object>();
		for (Notice n : s.notices) {
			if (n.id > lastNoticeID) {
				l.add(Json.obj("id", n.id, "content", n.content, "createTime", n.createTime));
			}
		}
		return l;
	}

	private List<Object> feedbackList(User u) {
		List<Object> l = new ArrayList<Object>();
		long box = u.isCustomerService == 1 ? -2 : u.id;
		for (Msg m : s.msgs) {
			if (m.customer && !m.read && m.to == box) {
				l.add(msgJson(m, false));
			}
		}
		return l;
	}

	private Map<String, Object> readFeedback(Req r, User u) {
		long box = u.isCustomerService == 1 ? -2 : u.id;
		Object list = parseJson(r.f("msgList"));
		List<Object> ids = new ArrayList<Object>();
		if (list instanceof Map) {
			ids.addAll(((Map<?, ?>) list).values());
		} else if (list instanceof List) {
			ids.addAll((List<?>) list);
		}
		for (Object id : ids) {
			long n = id instanceof Number ? ((Number) id).longValue() : parse(String.valueOf(id));
			for (Msg m : s.msgs) {
				if (m.customer && m.id == n && m.to == box) {
					m.read = true;
				}
			}
		}
		return ok(Json.obj());
	}

	/** A sender takes a message back (type 1 recall, 2 burnt): the recipient is told once. */
	private Map<String, Object> abort(Req r, User u) {
		for (Msg m : s.msgs) {
			if (!m.customer && m.from == u.id && m.msgID.equals(r.f("msgID"))) {
				User to = s.user(m.to);
				if (to != null && !m.goneForTo) {
					to.abortQueue.add(new Object[] { m.msgID, (int) r.n("type", 1) });
				}
				m.goneForTo = true;
				return ok(Json.obj());
			}
		}
		return err("1206", "The message does not exist");
	}

	private Map<String, Object> destroyMsg(Req r, User u) {
		if (r.has("msgID")) {
			destroy(u, r.f("msgID"));
		} else if (r.has("msgList")) {
			Object list = parseJson(r.f("msgList"));
			if (list instanceof List) {
				for (Object id : (List<?>) list) {
					destroy(u, String.valueOf(id));
				}
			} else if (list instanceof Map) {
				for (Object id : ((Map<?, ?>) list).values()) {
					destroy(u, String.valueOf(id));
				}
			}
		} else if (r.has("friendID")) {
			long friend = r.n("friendID", 0);
			for (Msg m : s.msgs) {
				if (!m.customer && m.from == u.id && m.to == friend) {
					m.goneForFrom = true;
				} else if (!m.customer && m.to == u.id && m.from == friend) {
					m.goneForTo = true;
				}
			}
		} else {
			for (Msg m : s.msgs) {
				if (!m.customer && m.from == u.id) {
					m.goneForFrom = true;
				} else if (!m.customer && m.to == u.id) {
					m.goneForTo = true;
				}
			}
		}
		return ok(Json.obj());
	}

	/** Read receipt and delete in one: the recipient's call tells the sender it was read. */
	private void destroy(User u, String msgID) {
		for (Msg m : s.msgs) {
			if (m.customer || !m.msgID.equals(msgID)) {
				continue;
			}
			if (m.to == u.id) {
				if (m.status < 3) {
					setStatus(m, 3);
				}
				m.goneForTo = true;
			} else if (m.from == u.id) {
				m.goneForFrom = true;
			}
		}
	}

	private List<Object> msgStatus(Req r, User u) {
		List<Object> l = new ArrayList<Object>();
		for (String id : r.f("msgID").split(",")) {
			for (Msg m : s.msgs) {
				if (m.from == u.id && m.msgID.equals(id.trim())) {
					l.add(Json.obj("msgID", m.msgID, "status", m.status));
				}
			}
		}
		return l;
	}

	private Map<String, Object> moveCloudFile(Req r, User u) {
		Msg msg = null;
		for (Msg m : s.msgs) {
			if (!m.customer && m.to == u.id && m.msgID.equals(r.f("msgID")) && "6".equals(m.msgType)) {
				msg = m;
			}
		}
		if (msg == null) {
			return err("1304", "The message does not exist");
		}
		if (r.n("acceptType", 1) != 1) {
			setStatus(msg, 12);
			return ok(Json.obj());
		}
		CloudItem src = cloudItem(s.user(msg.from), parse(msg.content.trim()));
		if (src == null) {
			return err("1704", "The file has been deleted");
		}
		if (src.type != 2) {
			return err("1303", "Only files can be saved");
		}
		if (s.cloudUsed(u.id) + src.size > u.cloudTotal) {
			return err("1703", "Your cloud space is full");
		}
		Blob b = s.blobs.get(src.blob);
		CloudItem c = new CloudItem();
		c.id = s.id();
		c.owner = u.id;
		c.pid = 0;
		c.type = 2;
		c.name = src.name;
		c.size = src.size;
		c.key = src.key;
		c.updateTime = ms();
		c.blob = b == null ? null : s.putBlob(b.data, src.name, b.type);
		s.cloud.add(c);
		setStatus(msg, 11);
		return ok(Json.obj("type", 0));
	}

	// ---------------------------------------------------------------- groups

	private Map<String, Object> groupJson(Group g, Member m) {
		User c = s.user(g.creator);
		Member cm = s.member(g.id, g.creator);
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		j.put("relationID", m.id);
		j.put("createTime", g.createTime);
		j.put("updateTime", Math.max(g.updateTime, m.updateTime));
		j.put("groupID", g.id);
		j.put("createUserID", g.creator);
		j.put("groupName", g.name);
		j.put("groupAvatar", g.avatar);
		j.put("pubkey", g.pubkey);
		j.put("mark", m.mark);
		j.put("createName", c.name);
		j.put("createNicheng", c.nicheng);
		j.put("createMark", cm == null ? "" : cm.mark);
		j.put("createAvatar", c.avatar);
		j.put("isPush", m.isPush);
		j.put("isDelete", g.deleted ? 0 : m.isDelete);
		j.put("isDepart", 0);
		j.put("identity", m.identity);
		j.put("maxPerson", g.maxPerson);
		j.put("nowPerson", s.activeMembers(g.id).size());
		j.put("spaceSize", g.spaceSize);
		j.put("usedSize", s.groupUsed(g.id));
		return j;
	}

	private Member join(Group g, long user, long inviter, int identity) {
		Member m = s.member(g.id, user);
		long now = ms();
		if (m == null) {
			m = new Member();
			m.id = s.id();
			m.group = g.id;
			m.user = user;
			m.createTime = now;
			s.members.add(m);
		}
		m.isDelete = 1;
		m.invite = inviter;
		m.identity = identity;
		m.mark = "";
		m.isPush = 1;
		m.updateTime = now;
		m.joinTime = now;
		return m;
	}

	/** Tells every member (and extra, when given) that someone came or went. */
	private void groupEvent(Group g, String action, long account, String description, long extra) {
		List<Long> to = new ArrayList<Long>();
		for (Member m : s.activeMembers(g.id)) {
			to.add(m.user);
		}
		if (extra != 0 && !to.contains(extra)) {
			to.add(extra);
		}
		for (long id : to) {
			s.push(id, Json.obj("action", action, "groupid", g.id, "groupName", g.name, "groupAvatar", g.avatar,
					"accountid", account, "description", description));
		}
	}

	private void groupNotice(Group g, long action, int type, long target, String description) {
		GroupNotice n = new GroupNotice();
		n.id = s.id();
		n.group = g.id;
		n.action = action;
		n.actionType = type;
		n.target = target;
		n.createTime = ms();
		s.groupNotices.add(n);
		s.push(target, Json.obj("action", "groupNotice", "groupCount", String.valueOf(s.pendingApplies(target)),
				"description", description));
	}

	private boolean nameTaken(long creator, String name, long except) {
		for (Group g : s.groups.values()) {
			if (!g.deleted && g.creator == creator && g.id != except && g.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> groupAdd(Req r, User u) {
		String name = r.f("groupName").trim();
		if (name.isEmpty() || nameTaken(u.id, name, 0)) {
			return err("1501", "A group of this name exists");
		}
		int mine = 0;
		for (Group g : s.groups.values()) {
			if (!g.deleted && g.creator == u.id) {
				mine++;
			}
		}
		if (u.isVip == 1 && mine >= Store.GROUPS_MAX_VIP) {
			return err("1518", "You cannot create more groups");
		}
		if (u.isVip != 1 && mine >= Store.GROUPS_MAX) {
			return err("1517", "Members can create more groups");
		}
		Group g = new Group();
		g.id = s.id();
		g.name = name;
		g.creator = u.id;
		g.pubkey = seal(s.random(16, ALNUM), AppConfig.APP_ENCRYPTO_KEY);
		g.maxPerson = u.isVip == 1 ? Store.GROUP_PERSONS_VIP : Store.GROUP_PERSONS;
		g.spaceSize = u.isVip == 1 ? Store.GROUP_SPACE_VIP : Store.GROUP_SPACE;
		g.createTime = ms();
		g.updateTime = g.createTime;
		Req.Part p = r.file("files");
		if (p != null) {
			g.avatar = s.url(s.putBlob(p.data, p.filename, p.contentType));
		}
		s.groups.put(g.id, g);
		join(g, u.id, u.id, (int) r.n("identity", 2));
		return ok(Json.obj("groupID", String.valueOf(g.id)));
	}

	private Map<String, Object> groupInvite(Req r, User u) {
		Group g = s.groups.get(r.n("groupID", -1));
		if (g == null || g.deleted) {
			return err("1508", "The group does not exist");
		}
		if (r.n("type", 0) == 1) {
			// Joining by the group's QR code: in at once.
			long from = r.n("fromID", -1);
			if (!s.active(g.id, from)) {
				return err("1510", "The inviter is not a member");
			}
			if (s.active(g.id, u.id)) {
				return err("1502", "You are already a member");
			}
			if (s.activeMembers(g.id).size() >= g.maxPerson) {
				return err("1516", "The group is full");
			}
			Member m = join(g, u.id, from, 2);
			groupEvent(g, "inGroup", u.id, display(u) + " joined " + g.name, 0);
			return ok(listOf(groupJson(g, m)));
		}
		if (!s.active(g.id, u.id)) {
			return err("1510", "You are not a member");
		}
		String code = null;
		int made = 0;
		for (String t : r.f("toID").split(",")) {
			User invitee = s.user(parse(t));
			if (invitee == null) {
				continue;
			}
			if (s.active(g.id, invitee.id)) {
				code = "1502";
				continue;
			}
			boolean pending = false;
			int count = 0;
			for (Apply a : s.applies) {
				if (a.group == g.id && a.state == 0) {
					count++;
					pending |= a.invitee == invitee.id;
				}
			}
			if (pending) {
				code = "1503";
				continue;
			}
			if (s.activeMembers(g.id).size() + count >= g.maxPerson) {
				code = "1516";
				continue;
			}
			Apply a = new Apply();
			a.id = s.id();
			a.group = g.id;
			a.inviter = u.id;
			a.invitee = invitee.id;
			a.createTime = ms();
			s.applies.add(a);
			made++;
			s.push(invitee.id, Json.obj("action", "groupApply", "groupCount",
					String.valueOf(s.pendingApplies(invitee.id)), "description",
					display(u) + " invites you to " + g.name));
		}
		if (made == 0 && code != null) {
			return err(code, code.equals("1502") ? "Already a member" : code.equals("1503")
					? "The invitation is already pending" : "The group is full");
		}
		return ok(listOf(groupJson(g, s.member(g.id, u.id))));
	}

	private Map<String, Object> applyList(User u) {
		List<Object> apply = new ArrayList<Object>();
		for (Apply a : s.applies) {
			Group g = s.groups.get(a.group);
			if (a.invitee == u.id && a.state == 0 && !g.deleted) {
				User i = s.user(a.inviter);
				apply.add(Json.obj("applyID", a.id, "createTime", a.createTime, "groupID", g.id, "inviteID", i.id,
						"groupName", g.name, "groupAvatar", g.avatar, "inviteName", i.name, "inviteNicheng", i.nicheng,
						"inviteAvatar", i.avatar));
			}
		}
		List<Object> notice = new ArrayList<Object>();
		for (GroupNotice n : s.groupNotices) {
			if (n.target == u.id) {
				Group g = s.groups.get(n.group);
				User a = s.user(n.action);
				notice.add(Json.obj("noticeID", n.id, "createTime", n.createTime, "groupID", g.id, "actionID", a.id,
						"actionType", n.actionType, "groupName", g.name, "groupAvatar", g.avatar, "actionName", a.name,
						"actionNicheng", a.nicheng, "actionAvatar", a.avatar));
			}
		}
		return Json.obj("apply", apply, "notice", notice);
	}

	private Map<String, Object> groupAgree(Req r, User u) {
		Apply a = null;
		for (Apply x : s.applies) {
			if (x.id == r.n("applyID", -1) && x.invitee == u.id) {
				a = x;
			}
		}
		if (a == null || a.state != 0) {
			return err("1505", "The invitation does not exist");
		}
		Group g = s.groups.get(a.group);
		if (g.deleted) {
			a.state = 2;
			return err("1508", "The group does not exist");
		}
		if (r.n("type", 1) != 1) {
			a.state = 2;
			return ok(Json.obj());
		}
		if (s.active(g.id, u.id)) {
			a.state = 1;
			return err("1513", "You are already in the group");
		}
		if (s.activeMembers(g.id).size() >= g.maxPerson) {
			return err("1516", "The group is full");
		}
		a.state = 1;
		join(g, u.id, a.inviter, (int) r.n("identity", 2));
		groupEvent(g, "inGroup", u.id, display(u) + " joined " + g.name, 0);
		return ok(Json.obj());
	}

	private List<Object> myGroups(User u) {
		List<Object> l = new ArrayList<Object>();
		for (Member m : s.members) {
			if (m.user == u.id) {
				l.add(groupJson(s.groups.get(m.group), m));
			}
		}
		return l;
	}

	private Map<String, Object> groupEdit(Req r, User u) {
		Group g = s.groups.get(r.n("groupID", -1));
		if (g == null || g.deleted) {
			return err("1508", "The group does not exist");
		}
		if (g.creator != u.id) {
			return err("1509", "Only the creator can change the group");
		}
		String name = r.f("groupName").trim();
		if (!name.isEmpty()) {
			if (nameTaken(u.id, name, g.id)) {
				return err("1501", "A group of this name exists");
			}
			g.name = name;
		}
		Req.Part p = r.file("files");
		if (p != null) {
			g.avatar = s.url(s.putBlob(p.data, p.filename, p.contentType));
		}
		g.updateTime = ms();
		return ok(Json.obj());
	}

	private Map<String, Object> groupSetting(Req r, User u) {
		Group g = s.groups.get(r.n("groupID", -1));
		if (g == null || g.deleted) {
			return err("1508", "The group does not exist");
		}
		Member m = s.member(g.id, u.id);
		if (m == null || m.isDelete != 1) {
			return err("1510", "You are not a member");
		}
		if (r.has("mark")) {
			String mark = r.f("mark").trim();
			for (Member o : s.activeMembers(g.id)) {
				if (o != m && !mark.isEmpty() && mark.equals(o.mark)) {
					return err("1501", "This name is taken in the group");
				}
			}
			m.mark = mark;
		}
		if (r.has("isPush")) {
			m.isPush = (int) r.n("isPush", 1);
		}
		if (r.has("identity")) {
			m.identity = (int) r.n("identity", 2);
		}
		m.updateTime = ms();
		return ok(Json.obj());
	}

	private Map<String, Object> groupUsers(Req r, User u) {
		long group = r.n("groupID", -1);
		if (!s.active(group, u.id)) {
			return err("1510", "You are not a member");
		}
		List<Object> l = new ArrayList<Object>();
		for (Member m : s.activeMembers(group)) {
			User a = s.user(m.user);
			User i = s.user(m.invite);
			Contact c = s.row(u.id, a.id);
			l.add(Json.obj("relationID", m.id, "accountID", a.id, "inviteID", i.id, "isDelete", m.isDelete,
					"createTime", m.createTime, "updateTime", m.updateTime, "mark", m.mark, "accountName", a.name,
					"accountNicheng", a.nicheng, "accountMark", c == null ? "" : c.mark, "accountAvatar", a.avatar,
					"inviteName", i.name, "inviteNicheng", i.nicheng, "inviteAvatar", i.avatar));
		}
		return ok(l);
	}

	private Map<String, Object> groupKick(Req r, User u) {
		Group g = s.groups.get(r.n("groupID", -1));
		if (g == null || g.deleted) {
			return err("1508", "The group does not exist");
		}
		if (g.creator != u.id) {
			return err("1509", "Only the creator can remove members");
		}
		User t = s.user(r.n("userID", -1));
		if (t == null || t == u || !s.active(g.id, t.id)) {
			return err("1512", "The member has already left");
		}
		Member m = s.member(g.id, t.id);
		m.isDelete = 0;
		m.updateTime = ms();
		groupNotice(g, u.id, 1, t.id, "You were removed from " + g.name);
		groupEvent(g, "outGroup", t.id, display(t) + " was removed from " + g.name, t.id);
		return ok(Json.obj());
	}

	private Map<String, Object> groupQuit(Req r, User u) {
		Group g = s.groups.get(r.n("groupID", -1));
		if (g == null || g.deleted) {
			return err("1508", "The group does not exist");
		}
		if (!s.active(g.id, u.id)) {
			return err("1511", "You have already left");
		}
		Member m = s.member(g.id, u.id);
		m.isDelete = 0;
		m.updateTime = ms();
		groupEvent(g, "outGroup", u.id, display(u) + " left " + g.name, 0);
		return ok(Json.obj());
	}

	private Map<String, Object> groupDelete(Req r, User u) {
		Group g = s.groups.get(r.n("groupID", -1));
		if (g == null || g.deleted) {
			return err("1508", "The group does not exist");
		}
		if (g.creator != u.id) {
			return err("1509", "Only the creator can dissolve the group");
		}
		List<Member> was = s.activeMembers(g.id);
		g.deleted = true;
		g.updateTime = ms();
		for (Member m : was) {
			m.isDelete = 0;
			m.updateTime = g.updateTime;
			if (m.user != u.id) {
				groupNotice(g, u.id, 2, m.user, g.name + " was dissolved");
			}
		}
		return ok(Json.obj());
	}

	private Map<String, Object> groupFiles(Req r, User u) {
		long group = r.n("groupID", -1);
		Group g = s.groups.get(group);
		if (g == null || g.deleted) {
			return err("1508", "The group does not exist");
		}
		if (!s.active(group, u.id)) {
			return err("1510", "You are not a member");
		}
		s.expireGroupFiles();
		long now = ms();
		List<Object> l = new ArrayList<Object>();
		for (GroupFile f : s.groupFiles) {
			if (f.group != group || f.deleted) {
				continue;
			}
			User c = s.user(f.uploader);
			Member cm = s.member(group, f.uploader);
			String effect = f.deleteTime == 0 ? "-1"
					: String.valueOf(Math.max(1, (f.deleteTime - now + 86399999L) / 86400000L));
			l.add(Json.obj("fileID", f.id, "filePath", s.url(f.blob), "fileName", f.name, "fileSize", f.size,
					"deleteTime", f.deleteTime, "createTime", f.createTime, "downloadNumber", f.downloads,
					"createUserID", c.id, "createUserName", c.name, "createUserNicheng", c.nicheng,
					"createUserAvatar", c.avatar, "groupMark", cm == null ? "" : cm.mark, "effectDay", effect, "key",
					f.key, "fileType", f.fileType, "downloadUrl", s.url(f.blob)));
		}
		return ok(l);
	}

	private Map<String, Object> groupUpload(Req r, User u) {
		Group g = s.groups.get(r.n("groupID", -1));
		if (g == null || g.deleted) {
			return err("1508", "The group does not exist");
		}
		if (!s.active(g.id, u.id)) {
			return err("1507", "You have left the group");
		}
		Req.Part p = r.file("files");
		if (p == null) {
			return err("1401", "No file");
		}
		int day = (int) r.n("day", 7);
		if (day <= 0 && u.isVip != 1) {
			return err("1514", "Keeping files for ever is for members");
		}
		s.expireGroupFiles();
		if (s.groupUsed(g.id) + p.data.length > g.spaceSize) {
			return err("1515", "The group space is full");
		}
		GroupFile f = new GroupFile();
		f.id = s.id();
		f.group = g.id;
		f.uploader = u.id;
		f.name = baseName(p.filename);
		f.size = p.data.length;
		f.fileType = (int) r.n("fileType", 0);
		f.key = r.f("key");
		f.day = day;
		f.createTime = ms();
		f.deleteTime = day > 0 ? f.createTime + day * 86400000L : 0;
		f.blob = s.putBlob(p.data, p.filename, p.contentType);
		s.blobs.get(f.blob).groupFile = f.id;
		s.groupFiles.add(f);
		return ok(Json.obj());
	}

	private Map<String, Object> groupDeleteFile(Req r, User u) {
		GroupFile f = null;
		for (GroupFile x : s.groupFiles) {
			if (x.id == r.n("fileID", -1) && !x.deleted) {
				f = x;
			}
		}
		if (f == null) {
			return err("1600", "The file does not exist");
		}
		Group g = s.groups.get(f.group);
		if (f.uploader != u.id && g.creator != u.id) {
			return err("1602", "You may not delete this file");
		}
		f.deleted = true;
		s.blobs.remove(f.blob);
		return ok(Json.obj());
	}

	private Map<String, Object> groupMessage(Req r, User u) {
		Group g = s.groups.get(r.n("groupID", -1));
		if (g == null || g.deleted) {
			return err("1508", "The group does not exist");
		}
		if (!s.active(g.id, u.id)) {
			return err("1205", "You are not a member");
		}
		String msgID = r.f("msgID");
		for (GroupMsg x : s.groupMsgs) {
			if (!msgID.isEmpty() && x.msgID.equals(msgID) && x.from == u.id) {
				return ok(Json.obj());
			}
		}
		GroupMsg m = new GroupMsg();
		m.id = s.id();
		m.group = g.id;
		m.msgID = msgID;
		m.from = u.id;
		m.msgType = r.f("msgType");
		m.key = r.f("key");
		m.content = r.f("content");
		m.timeLength = r.n("timeLength", 0);
		m.imageWidth = r.n("imageWidth", 0);
		m.imageHeight = r.n("imageHeight", 0);
		m.liveTime = r.n("liveTime", -1);
		m.fileName = r.f("fileName");
		m.fileType = (int) r.n("fileType", 0);
		Req.Part p = r.file("files");
		m.fileSize = r.n("fileSize", p == null ? 0 : p.data.length);
		if (p != null) {
			m.content = s.url(s.putBlob(p.data, m.fileName.isEmpty() ? p.filename : m.fileName, p.contentType));
		}
		m.sendTime = ms();
		s.groupMsgs.add(m);
		for (Member o : s.activeMembers(g.id)) {
			if (o.user != u.id) {
				s.push(o.user, Json.obj("action", "groupMessage", "fid", g.id, "fname", g.name, "msgID", m.msgID,
						"description", display(u) + " in " + g.name));
			}
		}
		return ok(Json.obj());
	}

	/** Group messages after lastGroupMsgID from others, in groups u is in, sent since u joined. */
	private List<Object> groupMessages(User u, long lastGroupMsgID) {
		List<Object> l = new ArrayList<Object>();
		for (GroupMsg m : s.groupMsgs) {
			Member me = s.member(m.group, u.id);
			if (m.id <= lastGroupMsgID || m.from == u.id || !s.active(m.group, u.id) || m.sendTime < me.joinTime) {
				continue;
			}
			Group g = s.groups.get(m.group);
			User f = s.user(m.from);
			Member fm = s.member(m.group, m.from);
			Map<String, Object> j = new LinkedHashMap<String, Object>();
			j.put("groupID", g.id);
			j.put("groupAvatar", g.avatar);
			j.put("msgID", m.msgID);
			j.put("fromID", f.id);
			j.put("fromNickname", f.name);
			j.put("fromNicheng", f.nicheng);
			j.put("fromAvatar", f.avatar);
			j.put("groupMark", fm == null ? "" : fm.mark);
			j.put("msgType", m.msgType);
			j.put("key", m.key);
			j.put("content", m.content);
			j.put("timeLength", m.timeLength);
			j.put("imageWidth", m.imageWidth);
			j.put("imageHeight", m.imageHeight);
			j.put("liveTime", m.liveTime);
			j.put("sendTime", m.sendTime);
			j.put("fileName", m.fileName);
			j.put("fileSize", m.fileSize);
			j.put("fileType", m.fileType);
			j.put("id", m.id);
			l.add(j);
		}
		return l;
	}

	// ---------------------------------------------------------------- cloud

	private CloudItem cloudItem(User u, long id) {
		if (u == null) {
			return null;
		}
		for (CloudItem c : s.cloud) {
			if (c.id == id && c.owner == u.id) {
				return c;
			}
		}
		return null;
	}

	private boolean folderOk(User u, long pid) {
		CloudItem f = cloudItem(u, pid);
		return pid == 0 || f != null && f.type == 1;
	}

	private Map<String, Object> cloudIndex(Req r, User u) {
		long pid = r.n("pid", 0);
		if (!folderOk(u, pid)) {
			return err("1704", "The folder does not exist");
		}
		int type = (int) r.n("type", 0);
		List<Object> l = new ArrayList<Object>();
		for (CloudItem c : s.cloud) {
			if (c.owner == u.id && c.pid == pid && (type == 0 || c.type == type)) {
				l.add(Json.obj("fileID", c.id, "fileType", c.type, "fileName", c.name, "thumb", "", "fileSize", c.size,
						"updateTime", c.updateTime, "key", c.key, "downloadUrl", c.type == 2 ? s.url(c.blob) : ""));
			}
		}
		return ok(l);
	}

	private Map<String, Object> cloudAdd(Req r, User u) {
		long pid = r.n("pid", 0);
		String name = r.f("name").trim();
		if (!folderOk(u, pid)) {
			return err("1704", "The folder does not exist");
		}
		if (name.isEmpty()) {
			return err("1701", "A name is required");
		}
		for (CloudItem c : s.cloud) {
			if (c.owner == u.id && c.pid == pid && c.type == 1 && c.name.equals(name)) {
				return err("1701", "A folder of this name exists");
			}
		}
		CloudItem c = new CloudItem();
		c.id = s.id();
		c.owner = u.id;
		c.pid = pid;
		c.type = 1;
		c.name = name;
		c.updateTime = ms();
		s.cloud.add(c);
		return ok(Json.obj());
	}

	private Map<String, Object> cloudMove(Req r, User u) {
		long pid = r.n("pid", 0);
		if (!folderOk(u, pid)) {
			return err("1704", "The folder does not exist");
		}
		List<CloudItem> items = new ArrayList<CloudItem>();
		for (String id : r.f("id").split(",")) {
			CloudItem c = cloudItem(u, parse(id));
			if (c == null) {
				return err("1704", "The file does not exist");
			}
			for (long p = pid; p != 0; p = cloudItem(u, p).pid) {
				if (p == c.id) {
					return err("1705", "A folder cannot go into itself");
				}
			}
			items.add(c);
		}
		for (CloudItem c : items) {
			c.pid = pid;
			c.updateTime = ms();
		}
		return ok(Json.obj());
	}

	private Map<String, Object> cloudDestroy(Req r, User u) {
		List<CloudItem> items = new ArrayList<CloudItem>();
		for (String id : r.f("id").split(",")) {
			CloudItem c = cloudItem(u, parse(id));
			if (c == null) {
				return err("1704", "The file does not exist");
			}
			items.add(c);
		}
		for (CloudItem c : items) {
			removeCloud(c);
		}
		return ok(Json.obj());
	}

	private void removeCloud(CloudItem c) {
		s.cloud.remove(c);
		s.blobs.remove(c.blob);
		for (CloudItem child : new ArrayList<CloudItem>(s.cloud)) {
			if (child.owner == c.owner && child.pid == c.id) {
				removeCloud(child);
			}
		}
	}

	private Map<String, Object> cloudUpload(Req r, User u) {
		long pid = r.n("pid", 0);
		if (!folderOk(u, pid)) {
			return err("1704", "The folder does not exist");
		}
		Req.Part p = r.file("files");
		if (p == null) {
			return err("1401", "No file");
		}
		if (p.data.length > (u.isVip == 1 ? Store.FILE_LIMIT_VIP : Store.FILE_LIMIT)) {
			return err("1702", "The file is too large");
		}
		if (s.cloudUsed(u.id) + p.data.length > u.cloudTotal) {
			return err("1703", "Your cloud space is full");
		}
		CloudItem c = new CloudItem();
		c.id = s.id();
		c.owner = u.id;
		c.pid = pid;
		c.type = 2;
		c.name = r.f("fileName").isEmpty() ? baseName(p.filename) : baseName(r.f("fileName"));
		c.size = p.data.length;
		c.key = r.f("key");
		c.updateTime = ms();
		c.blob = s.putBlob(p.data, c.name, p.contentType);
		s.cloud.add(c);
		return ok(Json.obj());
	}

	// ---------------------------------------------------------------- points, stickers

	/** Adds (or with a negative amount takes) points, with a log line. */
	void credit(User u, long credits, String content) {
		u.credit += credits;
		CreditLog l = new CreditLog();
		l.id = s.id();
		l.user = u.id;
		l.changeType = credits >= 0 ? 1 : 0;
		l.credits = Math.abs(credits);
		l.content = content;
		l.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		s.creditLogs.add(l);
	}

	/** Using an invitation: the code is the inviting account's name; both earn points once. */
	private Map<String, Object> invitUsed(Req r, User u) {
		User inviter = s.byName(r.f("code").trim());
		if (inviter == null) {
			return err("1800", "The invitation code does not exist");
		}
		if (inviter == u) {
			return err("1803", "You cannot use your own invitation code");
		}
		if (u.isInvit == 1) {
			return err("1802", "You have already used an invitation code");
		}
		u.isInvit = 1;
		credit(u, INVITE_CREDIT, "Invitation from " + inviter.name);
		credit(inviter, INVITE_CREDIT, "Invitation used by " + u.name);
		return ok(Json.obj("credit", u.credit));
	}

	private Map<String, Object> creditLog(Req r, User u) {
		long lastID = r.n("lastID", 0);
		long count = r.n("count", 20);
		List<Object> l = new ArrayList<Object>();
		for (int i = s.creditLogs.size() - 1; i >= 0 && l.size() < count; i--) {
			CreditLog c = s.creditLogs.get(i);
			if (c.user == u.id && c.id > lastID) {
				l.add(Json.obj("id", c.id, "change_type", c.changeType, "credits", c.credits, "content", c.content,
						"created_at", c.createdAt));
			}
		}
		return Json.obj("list", l);
	}

	private ShopItem shopItem(long id) {
		for (ShopItem i : s.shop) {
			if (i.id == id) {
				return i;
			}
		}
		return null;
	}

	private Map<String, Object> shop() {
		List<Object> l = new ArrayList<Object>();
		for (ShopItem i : s.shop) {
			l.add(Json.obj("id", i.id, "name", i.name, "picture", s.url(i.picture), "link", s.base + "shop/item?id=" + i.id,
					"category", i.category, "price", i.price, "number", i.number, "used", i.used));
		}
		return Json.obj("list", l);
	}

	private Map<String, Object> exchange(Req r, User u) {
		ShopItem i = shopItem(r.n("sid", -1));
		if (i == null) {
			return err("1900", "This item is no longer offered");
		}
		if (i.used >= i.number) {
			return err("1902", "This item is sold out");
		}
		if (u.credit < i.price) {
			return err("1901", "Not enough points");
		}
		i.used++;
		credit(u, -i.price, i.name);
		u.cloudTotal += i.cloudBytes;
		return ok(Json.obj());
	}

	private List<Object> faces() {
		List<Object> l = new ArrayList<Object>();
		for (Face f : s.faces) {
			l.add(Json.obj("id", f.id, "isVip", f.isVip, "nameZhCn", f.nameZhCn, "nameEn", f.nameEn, "nameZhHant",
					f.nameZhHant, "detailEn", f.nameEn + " stickers", "detailZhCn", f.nameZhCn, "detailZhHant",
					f.nameZhHant, "icons", s.url(f.icons), "download", s.url(f.download), "downloadFlag", 0, "updateTime",
					f.updateTime));
		}
		return l;
	}

	// ---------------------------------------------------------------- files and push channel

	private Reply download(Req r, String key) {
		Blob b = s.blobs.get(key);
		if (b == null) {
			return notFound();
		}
		Reply rep = new Reply();
		rep.type = b.type;
		rep.body = b.data;
		String range = r.header("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		int start = 0;
		if (m != null && m.matches()) {
			start = (int) Math.max(0, Long.parseLong(m.group(1)));
			int end = m.group(2).isEmpty() ? b.data.length - 1
					: (int) Math.min(b.data.length - 1, Long.parseLong(m.group(2)));
			if (start >= b.data.length || end < start) {
				rep.status = 416;
				rep.body = new byte[0];
				rep.headers.put("Content-Range", "bytes */" + b.data.length);
				return rep;
			}
			rep.status = 206;
			rep.from = start;
			rep.to = end + 1;
			rep.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + b.data.length);
		}
		if (b.groupFile != 0 && start == 0) {
			for (GroupFile f : s.groupFiles) {
				if (f.id == b.groupFile) {
					f.downloads++;
				}
			}
		}
		rep.headers.put("Accept-Ranges", "bytes");
		return rep;
	}

	/** The push stand-in's own channel, keyed by the device token: hello, count, pull. */
	private Reply tpn(Req r, String what) {
		User u = s.byToken(r.f("token"));
		Reply rep = new Reply();
		rep.type = "text/plain; charset=utf-8";
		if (what.equals("hello")) {
			rep.body = "0".getBytes(StandardCharsets.UTF_8);
		} else if (what.equals("count")) {
			rep.body = String.valueOf(u == null ? 0 : u.pushes.size()).getBytes(StandardCharsets.UTF_8);
		} else if (what.equals("pull")) {
			String payload = u == null ? null : u.pushes.poll();
			if (payload == null) {
				rep.status = 204;
			} else {
				rep.body = payload.getBytes(StandardCharsets.UTF_8);
				rep.headers.put("X-Remaining", String.valueOf(u.pushes.size()));
			}
		} else {
			return notFound();
		}
		return rep;
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Text in the app's AESFileUtils text format: AES/ECB/PKCS5Padding, key = MD5 of the key
	 * string's UTF-8 bytes, result in standard padded Base64 without line breaks.
	 */
	static String seal(String text, String key) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
					MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"));
			return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The MD5 of a blob's bytes as the app's FileDigest writes it: 32 lowercase hex digits. */
	private String md5(String blobKey) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.blobs.get(blobKey).data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, Object> ok(Object data) {
		return Json.obj("errCode", "0", "errMessage", "", "data", data);
	}

	/** An error reply; no data (the streaming parsers would not skip it). */
	static Map<String, Object> err(String code, String message) {
		return Json.obj("errCode", code, "errMessage", message);
	}

	/** A reply read both at the top level and under data. */
	private static Map<String, Object> top(Map<String, Object> fields) {
		Map<String, Object> m = Json.obj("errCode", "0", "errMessage", "");
		m.putAll(fields);
		m.put("data", fields);
		return m;
	}

	private static Reply json(Object v) {
		Reply rep = new Reply();
		rep.body = Json.write(v).getBytes(StandardCharsets.UTF_8);
		return rep;
	}

	private static Reply html(byte[] page) {
		Reply rep = new Reply();
		rep.type = "text/html; charset=utf-8";
		rep.body = page;
		return rep;
	}

	static Reply notFound() {
		Reply rep = new Reply();
		rep.status = 404;
		rep.type = "text/plain; charset=utf-8";
		rep.body = "Not found".getBytes(StandardCharsets.UTF_8);
		return rep;
	}

	private static List<Object> listOf(Object... items) {
		List<Object> l = new ArrayList<Object>();
		for (Object o : items) {
			l.add(o);
		}
		return l;
	}

	private static Object parseJson(String s) {
		try {
			return Json.parse(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static long parse(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String baseName(String path) {
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		String n = path.substring(slash + 1);
		return n.isEmpty() ? "file" : n;
	}

	private static long ms() {
		return System.currentTimeMillis();
	}

	private static long sec() {
		return System.currentTimeMillis() / 1000;
	}
}
