package stub.backend;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the backend's database: everything the stand-in server keeps between calls
 * (users and sessions, contacts, messages and their status queues, groups, the cloud tree,
 * points, stickers, uploaded files, queued pushes). It lives in the StubServer object, so it
 * outlasts a stop and start of the server.
 */
final class Store {

	/** Bytes a cloud drive holds at first. */
	static final long CLOUD_TOTAL = 100L * 1024 * 1024;
	/** Per-file upload cap for members and for others (the app's own caps). */
	static final long FILE_LIMIT_VIP = 20L * 1024 * 1024;
	static final long FILE_LIMIT = 5L * 1024 * 1024;
	/** A group's people and space, by whether its creator was a member. */
	static final int GROUP_PERSONS = 50;
	static final int GROUP_PERSONS_VIP = 200;
	static final long GROUP_SPACE = 50L * 1024 * 1024;
	static final long GROUP_SPACE_VIP = 500L * 1024 * 1024;
	/** How many groups one account may create (UIConfig CREATE_FRIEND_CIRCLE_COUNT_*). */
	static final int GROUPS_MAX = 1;
	static final int GROUPS_MAX_VIP = 10;

	static final class User {
		long id;
		String name;
		String nicheng = "";
		String pwd;
		String disguisePwd = "";
		String pubkey = "";
		String avatar = "";
		String mobile = "";
		String countryCode = "";
		int hideMobile;
		String email = "";
		String pendingEmail = "";
		int isVip;
		long deadline;
		int isInvit;
		long credit;
		int sourceType;
		int isCustomerService;
		String token = "";
		String deviceModel = "";
		String deviceSystemCode = "";
		String appVersion = "";
		long cloudTotal = CLOUD_TOTAL;
		/** Seconds of the last change of name, avatar or key: friends' contact rows change with it. */
		long infoTime;
		/** Contact changes not yet reported (getMsgList updatePubkey). */
		int contactsChanged;
		/** Status changes of this user's sent messages not yet reported: {msgID, status}. */
		final List<Object[]> statusQueue = new ArrayList<Object[]>();
		/** Messages to this user taken back by their senders, not yet reported: {msgID, type}. */
		final List<Object[]> abortQueue = new ArrayList<Object[]>();
		final Deque<String> pushes = new ArrayDeque<String>();
	}

	/** One side of a friendship: owner's row for friend. */
	static final class Contact {
		long id;
		long owner;
		long friend;
		/** "0" applied, "1" friends, "2" removed or refused. */
		String status;
		int identity = 2;
		String mark = "";
		String attach = "";
		long updateTime;
	}

	/** A one-to-one or customer-service message. */
	static final class Msg {
		long id;
		String msgID;
		long from;
		long to;
		boolean customer;
		String msgType;
		String content = "";
		String key = "";
		long liveTime = -1;
		long timeLength;
		long imageWidth;
		long imageHeight;
		String fileName = "";
		long fileSize;
		int fileType;
		long sendTime;
		/** 1 stored, 2 delivered, 3 read, 11/12 cloud file accepted/refused. */
		int status = 1;
		boolean goneForFrom;
		boolean goneForTo;
		/** Customer-service messages: acknowledged by /customer/readMsg. */
		boolean read;
	}

	static final class Notice {
		long id;
		String content;
		long createTime;
	}

	static final class Group {
		long id;
		String name;
		String avatar = "";
		long creator;
		String pubkey;
		int maxPerson;
		long spaceSize;
		boolean deleted;
		long createTime;
		long updateTime;
	}

	static final class Member {
		long id;
		long group;
		long user;
		long invite;
		int isDelete = 1;
		String mark = "";
		int isPush = 1;
		int identity = 2;
		long createTime;
		long updateTime;
		/** When the user last came in: group messages from before stay unseen. */
		long joinTime;
	}

	static final class Apply {
		long id;
		long group;
		long inviter;
		long invitee;
		/** 0 pending, 1 accepted, 2 refused. */
		int state;
		long createTime;
	}

	static final class GroupNotice {
		long id;
		long group;
		long action;
		int actionType;
		long target;
		long createTime;
	}

	static final class GroupFile {
		long id;
		long group;
		long uploader;
		String name;
		long size;
		int fileType;
		String key = "";
		int day;
		long createTime;
		long deleteTime;
		int downloads;
		String blob;
		boolean deleted;
	}

	static final class GroupMsg {
		long id;
		long group;
		String msgID;
		long from;
		String msgType;
		String key = "";
		String content = "";
		long timeLength;
		long imageWidth;
		long imageHeight;
		long liveTime = -1;
		long sendTime;
		String fileName = "";
		long fileSize;
		int fileType;
	}

	static final class CloudItem {
		long id;
		long owner;
		long pid;
		/** 1 folder, 2 file. */
		int type;
		String name;
		long size;
		String key = "";
		long updateTime;
		String blob;
	}

	static final class CreditLog {
		long id;
		long user;
		/** 1 earned, 0 spent. */
		int changeType;
		long credits;
		String content;
		String createdAt;
	}

	static final class ShopItem {
		long id;
		String name;
		/** Blob of its picture. */
		String picture;
		String category;
		long price;
		long number;
		long used;
		/** Bytes of cloud space an exchange adds. */
		long cloudBytes;
	}

	static final class Face {
		long id;
		int isVip;
		String nameEn;
		String nameZhCn;
		String nameZhHant;
		/** Blobs of its icon and its zip. */
		String icons;
		String download;
		long updateTime;
	}

	/** A stored file: uploads verbatim, and the server's own generated files. */
	static final class Blob {
		final byte[] data;
		final String type;
		/** The group file it belongs to (downloads are counted), or 0. */
		long groupFile;

		Blob(byte[] data, String type) {
			this.data = data;
			this.type = type;
		}
	}

	String base = "";
	long seq = 10000;
	long blobSeq;
	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<String, Long> sessions = new HashMap<String, Long>();
	final Map<String, String> captchas = new HashMap<String, String>();
	/** The account a password-reset code was sent for, by address (forgetPwd names none). */
	final Map<String, String> captchaAccounts = new HashMap<String, String>();
	final List<Contact> contacts = new ArrayList<Contact>();
	final List<Msg> msgs = new ArrayList<Msg>();
	final List<Notice> notices = new ArrayList<Notice>();
	final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	final List<Member> members = new ArrayList<Member>();
	final List<Apply> applies = new ArrayList<Apply>();
	final List<GroupNotice> groupNotices = new ArrayList<GroupNotice>();
	final List<GroupFile> groupFiles = new ArrayList<GroupFile>();
	final List<GroupMsg> groupMsgs = new ArrayList<GroupMsg>();
	final List<CloudItem> cloud = new ArrayList<CloudItem>();
	final List<CreditLog> creditLogs = new ArrayList<CreditLog>();
	final List<ShopItem> shop = new ArrayList<ShopItem>();
	final List<Face> faces = new ArrayList<Face>();
	final Map<String, Blob> blobs = new HashMap<String, Blob>();
	final List<String> feedback = new ArrayList<String>();
	final List<String> errorLogs = new ArrayList<String>();
	int versionCode = 56;
	String versionName = "5.6.0";
	/** The blob of the published apk, or null. */
	String versionApk;
	String versionLog = "";
	/** The blobs of the app's certificate files, cacert.pem and tpnclient.p12 (made by StubServer.seed). */
	String cacert;
	String tpnclient;

	private final SecureRandom random = new SecureRandom();

	/** The next id; one sequence for all kinds, so ids only grow. */
	long id() {
		return ++seq;
	}

	String random(int len, String chars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	User user(long id) {
		return users.get(id);
	}

	User byName(String name) {
		for (User u : users.values()) {
			if (u.name.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	Contact row(long owner, long friend) {
		for (Contact c : contacts) {
			if (c.owner == owner && c.friend == friend) {
				return c;
			}
		}
		return null;
	}

	Contact contact(long id) {
		for (Contact c : contacts) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	boolean friends(long a, long b) {
		Contact ab = row(a, b);
		Contact ba = row(b, a);
		return ab != null && ba != null && "1".equals(ab.status) && "1".equals(ba.status);
	}

	/** Marks that a's contact list has news for the next sync. */
	void contactsChanged(long a) {
		User u = user(a);
		if (u != null) {
			u.contactsChanged++;
		}
	}

	Member member(long group, long user) {
		for (Member m : members) {
			if (m.group == group && m.user == user) {
				return m;
			}
		}
		return null;
	}

	boolean active(long group, long user) {
		Member m = member(group, user);
		Group g = groups.get(group);
		return m != null && m.isDelete == 1 && g != null && !g.deleted;
	}

	List<Member> activeMembers(long group) {
		List<Member> l = new ArrayList<Member>();
		for (Member m : members) {
			if (m.group == group && m.isDelete == 1) {
				l.add(m);
			}
		}
		return l;
	}

	int pendingApplies(long user) {
		int n = 0;
		for (Apply a : applies) {
			Group g = groups.get(a.group);
			if (a.invitee == user && a.state == 0 && g != null && !g.deleted) {
				n++;
			}
		}
		return n;
	}

	int pendingFriends(long user) {
		int n = 0;
		for (Contact c : contacts) {
			if (c.friend == user && "0".equals(c.status)) {
				n++;
			}
		}
		return n;
	}

	long groupUsed(long group) {
		long used = 0;
		for (GroupFile f : groupFiles) {
			if (f.group == group && !f.deleted) {
				used += f.size;
			}
		}
		return used;
	}

	long cloudUsed(long owner) {
		long used = 0;
		for (CloudItem c : cloud) {
			if (c.owner == owner && c.type == 2) {
				used += c.size;
			}
		}
		return used;
	}

	/** Drops group files whose time is up, with their bytes. */
	void expireGroupFiles() {
		long now = System.currentTimeMillis();
		for (GroupFile f : groupFiles) {
			if (!f.deleted && f.deleteTime > 0 && f.deleteTime <= now) {
				f.deleted = true;
				blobs.remove(f.blob);
			}
		}
	}

	/** Stores bytes under a new name that keeps the file's extension; returns that name. */
	String putBlob(byte[] data, String fileName, String type) {
		String name = safeName(fileName);
		String key = (++blobSeq) + "_" + name;
		blobs.put(key, new Blob(data, type == null ? "application/octet-stream" : type));
		return key;
	}

	String url(String blobKey) {
		return blobKey == null ? "" : base + "files/" + blobKey;
	}

	/** The last path segment, with only characters that are safe in a URL path. */
	static String safeName(String fileName) {
		String n = fileName == null ? "" : fileName;
		int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
		n = n.substring(slash + 1);
		StringBuilder sb = new StringBuilder();
		for (char c : n.toCharArray()) {
			sb.append(Character.isLetterOrDigit(c) && c < 128 || c == '.' || c == '-' || c == '_' ? c : '_');
		}
		return sb.length() == 0 ? "file" : sb.toString();
	}

	void push(long user, Map<String, Object> payload) {
		User u = user(user);
		if (u != null) {
			u.pushes.add(Json.write(payload));
		}
	}

	/** The user whose device last logged in with this token, or null. */
	User byToken(String token) {
		if (token == null || token.isEmpty()) {
			return null;
		}
		for (User u : users.values()) {
			if (token.equals(u.token)) {
				return u;
			}
		}
		return null;
	}
}
