package com.alvoria.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN SERVER, part of StubServer: the record paths. A record is a State.Item of type "1018"
 * whose title and content are its text ("@uid" and "@uid(#name#)" name users; "(#微笑)" is a face).
 * privacy: "0" anyone, "1" friends only, "2" only its author; only a record of privacy "0" may be
 * forwarded (its "fpri" is 1). Item.extra: "thumbnail"/"large" (its picture), "location" (its place),
 * "source" (for a forwarded record: the id of the record first forwarded).
 * Lists (method, with fuid, start, n): Record.getList (fuid's records), Record.getFriendList (the
 * records of fuid's friends), Record.getPublicList (everyone's records of privacy "0"), each
 * answering {"ret":1,"total":n,"records":[record...]}, newest first, only what the user may see.
 * A record: {"rid","fuid","fname","flogo","star","title" (links as [|s|]@name[|m|]uid[|m|]0[|e|]),
 * "ctime","strctime","tnum" (times forwarded),"cnum" (comments and replies),"upnum","location",
 * "privacy","fpri","images":[{"thumbnail","large"}],"sub_info":{"title","location","images"}}.
 */
class RecordApi {
	private static final Pattern AT = Pattern.compile("@(\\d+)(\\(#(.*?)#\\))?");

	static void register(StubServer s) {
		for (State.User u : s.state.users.values()) {
			String text = u.name + "的第一条记录，大家好(#微笑)";
			State.Item it = s.state.addItem("1018", u.uid, text, text);
			String pic = s.state.addPicture("/pic/record/" + it.id + ".png", State.png(160, 120, 0xff6a9fd8));
			it.extra.put("thumbnail", pic);
			it.extra.put("large", pic);
			it.extra.put("location", "北京");
			it = s.state.addItem("1018", u.uid, "只给好友看的记录：周末去爬山", "只给好友看的记录：周末去爬山");
			it.privacy = "1";
		}

		s.route("/capi/rest.php?method=Record.getList", req -> {
			State.User u = user(s.state, req);
			return list(s.state, req, s.state.itemsBy("1018", Collections.singleton(u.uid)));
		});
		s.route("/capi/rest.php?method=Record.getFriendList", req -> {
			State.User u = user(s.state, req);
			return list(s.state, req, s.state.itemsBy("1018", u.friends));
		});
		s.route("/capi/rest.php?method=Record.getPublicList", req -> {
			List<State.Item> all = s.state.itemsBy("1018", s.state.users.keySet());
			all.removeIf(it -> !"0".equals(it.privacy));
			return list(s.state, req, all);
		});
		s.route("/capi/rest.php?method=record.getDetailMore", req -> {
			State.Item it = s.state.item("1018", req.param("rid"));
			if (it == null || !visible(s.state, req.me, it)) {
				return StubServer.fail(0, "这条记录不存在或已被删除");
			}
			return StubServer.ok("record", record(s.state, it));
		});
		s.route("/capi/rest.php?method=Record.post", req -> post(s.state, req, req.param("content"), req.param("privacy")));
		s.route("/record/post.php", req -> post(s.state, req, req.param("reccont"), req.param("privacy")));
		s.route("/capi/rest.php?method=Record.forward", req -> {
			State.Item o = s.state.item("1018", req.param("rid"));
			if (o == null || !visible(s.state, req.me, o)) {
				return StubServer.fail(0, "这条记录不存在或已被删除");
			}
			if (!"0".equals(o.privacy)) {
				return StubServer.fail(0, "这是一条私密记录，不能转发");
			}
			String text = req.param("content") + req.param("forward");
			State.Item it = s.state.addItem("1018", req.me.uid, text, text);
			Object source = o.extra.get("source");
			it.extra.put("source", source != null ? source : o.id);
			return StubServer.ok("rid", it.id);
		});
	}

	/** The user named by fuid, else the session's user. */
	private static State.User user(State st, StubServer.Req req) {
		State.User u = st.users.get(req.param("fuid"));
		return u != null ? u : req.me;
	}

	private static boolean visible(State st, State.User me, State.Item it) {
		return it.uid.equals(me.uid) || "0".equals(it.privacy)
				|| ("1".equals(it.privacy) && me.friends.contains(it.uid));
	}

	private static Object list(State st, StubServer.Req req, List<State.Item> items) {
		items.removeIf(it -> !visible(st, req.me, it));
		List<Object> rows = new ArrayList<Object>();
		for (State.Item it : State.page(items, req.intParam("start", 0), req.intParam("n", 20))) {
			rows.add(record(st, it));
		}
		return StubServer.ok("total", items.size(), "records", rows);
	}

	private static Object post(State st, StubServer.Req req, String text, String privacy) {
		if (text.trim().isEmpty()) {
			return StubServer.fail(0, "记录内容不能为空");
		}
		State.Item it = st.addItem("1018", req.me.uid, text, text);
		it.privacy = privacy.isEmpty() ? "0" : privacy;
		if (!req.param("location").isEmpty()) {
			it.extra.put("location", req.param("location"));
		}
		if (req.file != null && req.file.length > 0) {
			String pic = st.addPicture("/pic/record/" + it.id + ".jpg", req.file);
			it.extra.put("thumbnail", pic);
			it.extra.put("large", pic);
		}
		return StubServer.ok("rid", it.id);
	}

	static Map<String, Object> record(State st, State.Item it) {
		State.User u = st.users.get(it.uid);
		int forwards = 0;
		for (State.Item o : st.items) {
			if (it.id.equals(o.extra.get("source"))) {
				forwards++;
			}
		}
		Map<String, Object> m = StubServer.obj("rid", it.id, "fuid", it.uid, "fname", u.name, "flogo", u.logo,
				"star", "0", "title", markup(st, it.title), "ctime", it.ctime, "strctime", State.strTime(it.ctime),
				"tnum", forwards, "cnum", it.commentCount(), "upnum", it.ups.size(), "location", location(it),
				"privacy", it.privacy, "fpri", "0".equals(it.privacy) ? 1 : 0);
		if (it.extra.get("thumbnail") != null) {
			m.put("images", images(it));
		}
		State.Item o = it.extra.get("source") == null ? null : st.item("1018", (String) it.extra.get("source"));
		if (o != null) {
			State.User ou = st.users.get(o.uid);
			Map<String, Object> sub = StubServer.obj("title", "[|s|]" + ou.name + "[|m|]" + ou.uid + "[|m|]0[|e|]\uff1a"
					+ markup(st, o.title), "location", location(o));
			if (o.extra.get("thumbnail") != null) {
				sub.put("images", images(o));
			}
			m.put("sub_info", sub);
		}
		return m;
	}

	private static String location(State.Item it) {
		Object loc = it.extra.get("location");
		return loc == null ? "" : loc.toString();
	}

	/** A record's picture as the list "images" of a record or a feed row. */
	static List<Object> images(State.Item it) {
		List<Object> list = new ArrayList<Object>();
		list.add(StubServer.obj("thumbnail", it.extra.get("thumbnail"), "large", it.extra.get("large")));
		return list;
	}

	/** The text with each "@uid" or "@uid(#name#)" of a known user as a user link. */
	static String markup(State st, String text) {
		Matcher mt = AT.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (mt.find()) {
			State.User u = st.users.get(mt.group(1));
			String rep = u == null ? mt.group() : "[|s|]@" + u.name + "[|m|]" + u.uid + "[|m|]0[|e|]";
			mt.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		mt.appendTail(sb);
		return sb.toString();
	}
}
