package com.alvoria.stub;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * STAND-IN SERVER's state (see StubServer): the accounts, their sessions, everything they post
 * (records, diaries, reposts, photos: one Item each, with its comments and likes), the messages
 * between them and the pictures that the server serves. It lives in memory and is seeded anew by
 * StubServer.reset().
 */
public class State {

	public static class User {
		public String uid, email, password, name, gender, logo;
		/** Real names' pinyin, upper case, e.g. "ZHANGWEI". */
		public String py;
		public boolean online;
		public final Set<String> friends = new LinkedHashSet<String>();
		/** Profile rows for the home page: label -> value. */
		public final Map<String, String> info = new LinkedHashMap<String, String>();
	}

	/** A comment on an Item, or a reply within a comment's thread. */
	public static class Comment {
		public String cid, uid, content;
		public long ctime;
		public final List<Comment> replies = new ArrayList<Comment>();
	}

	/** Anything posted: a record ("1018"), diary ("2"), repost ("1088") or photo ("1"). */
	public static class Item {
		public String type, id, uid, title = "", content = "", privacy = "0";
		public long ctime;
		/** Whatever else the item's kind carries (a record's picture, a repost's votes, ...). */
		public final Map<String, Object> extra = new LinkedHashMap<String, Object>();
		/** Newest last. */
		public final List<Comment> comments = new ArrayList<Comment>();
		/** uids of those who liked it, in order. */
		public final Set<String> ups = new LinkedHashSet<String>();

		/** Its comments and their replies. */
		public int commentCount() {
			int n = comments.size();
			for (Comment c : comments) {
				n += c.replies.size();
			}
			return n;
		}
	}

	/** A short message or a gift from one user to another. */
	public static class Message {
		public String mid, from, to, content, kind = "msg";
		public long ctime;
		public boolean read;
	}

	public final String host;
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** verify -> uid */
	public final Map<String, String> sessions = new LinkedHashMap<String, String>();
	/** Newest last. */
	public final List<Item> items = new ArrayList<Item>();
	/** Newest last. */
	public final List<Message> messages = new ArrayList<Message>();
	/** "/pic/..." -> PNG bytes. */
	public final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();

	private long lastTime = 0;
	private int nextId = 1000;

	public State(String host) {
		this.host = host;
		addUser("10001", "zhangwei@alvoria.test", "123456", "张伟", "0", "ZHANGWEI", 0xff3b7dd8);
		addUser("10002", "lina@alvoria.test", "123456", "李娜", "1", "LINA", 0xffd84b3b);
		addUser("10003", "wangfang@alvoria.test", "123456", "王芳", "1", "WANGFANG", 0xff3bd86a);
		addUser("10004", "zhaoqiang@alvoria.test", "123456", "赵强", "0", "ZHAOQIANG", 0xffd8b23b);
		for (User a : users.values()) {
			for (User b : users.values()) {
				if (a != b) {
					a.friends.add(b.uid);
				}
			}
		}
		users.get("10002").online = true;
	}

	private void addUser(String uid, String email, String password, String name, String gender, String py, int color) {
		User u = new User();
		u.uid = uid;
		u.email = email;
		u.password = password;
		u.name = name;
		u.gender = gender;
		u.py = py;
		u.logo = addPicture("/pic/logo/" + uid + ".png", png(50, 50, color));
		u.info.put("性别", "0".equals(gender) ? "男" : "女");
		u.info.put("所在地", "北京");
		users.put(uid, u);
	}

	public User userByEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	/** A new session for uid; verify is letters and digits only. */
	public String newVerify(String uid) {
		String verify = "v" + uid + "x" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		sessions.put(verify, uid);
		return verify;
	}

	/** Seconds, strictly increasing, so that newest-first orders are stable. */
	public synchronized long now() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis() / 1000);
		return lastTime;
	}

	public synchronized String newId() {
		return String.valueOf(++nextId);
	}

	public static String strTime(long ctime) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ctime * 1000));
	}

	/** Posts an item now, with a new id. */
	public Item addItem(String type, String uid, String title, String content) {
		Item it = new Item();
		it.type = type;
		it.id = newId();
		it.uid = uid;
		it.title = title == null ? "" : title;
		it.content = content == null ? "" : content;
		it.ctime = now();
		items.add(it);
		return it;
	}

	public Item item(String type, String id) {
		for (Item it : items) {
			if (it.type.equals(type) && it.id.equals(id)) {
				return it;
			}
		}
		return null;
	}

	/** The items of one kind (null: every kind) by the given uids, newest first. */
	public List<Item> itemsBy(String type, Set<String> uids) {
		List<Item> out = new ArrayList<Item>();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item it = items.get(i);
			if ((type == null || it.type.equals(type)) && uids.contains(it.uid)) {
				out.add(it);
			}
		}
		return out;
	}

	/** The user and their friends. */
	public Set<String> circle(User u) {
		Set<String> s = new LinkedHashSet<String>();
		s.add(u.uid);
		s.addAll(u.friends);
		return s;
	}

	/** A slice of a list for paging. */
	public static <T> List<T> page(List<T> list, int start, int n) {
		if (start < 0) {
			start = 0;
		}
		if (start >= list.size() || n <= 0) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(list.subList(start, Math.min(list.size(), start + n)));
	}

	/** Stores a picture and answers its absolute URL. */
	public String addPicture(String path, byte[] data) {
		pictures.put(path, data);
		return host + path;
	}

	/** A PNG of one solid colour (ARGB). */
	public static byte[] png(int w, int h, int argb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					raw.write(argb >> 16 & 0xff);
					raw.write(argb >> 8 & 0xff);
					raw.write(argb & 0xff);
					raw.write(argb >>> 24);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!deflater.finished()) {
				deflated.write(buf, 0, deflater.deflate(buf));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			ihdr.write(new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
					(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", deflated.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
		int len = data.length;
		out.write(new byte[] { (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len });
		byte[] typeBytes = type.getBytes("US-ASCII");
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		long crcValue = crc.getValue();
		out.write(new byte[] { (byte) (crcValue >> 24), (byte) (crcValue >> 16), (byte) (crcValue >> 8), (byte) crcValue });
	}
}
