package com.alvoria.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN SERVER, part of StubServer: the message centre's paths (inbox, sent box, system
 * messages, comments received and sent, user comments received and sent), posting and replying to
 * a message, and sending a gift. Messages and gifts are State.messages (kind "msg" or "gift");
 * comments come from State.items' comments; system notices (kind = their type "1", "2" or "3",
 * from "0") and user comments (guestbook notes) are State.Message lists of this area. Every list
 * answers {"ret":1,"total":n,"list":[{"id","fuid","fname","flogo","title","content","ctime",
 * "strctime"}]}, newest first, fuid being the other party.
 */
class MessageApi {
	/** Gifts one user may send in a day. */
	static final int GIFTS_PER_DAY = 3;

	static void register(StubServer s) {
		List<State.Message> notices = new ArrayList<State.Message>();
		List<State.Message> userComments = new ArrayList<State.Message>();
		for (State.User u : s.state.users.values()) {
			notices.add(message(s.state, "0", u.uid, "1", "欢迎来到Alvoria！在这里和好友分享你的生活。"));
		}
		s.state.messages.add(message(s.state, "10002", "10001", "msg", "你好！这个周末有空一起去爬山吗？"));
		userComments.add(message(s.state, "10002", "10001", "ucomment", "好久不见，最近好吗？"));
		userComments.add(message(s.state, "10001", "10003", "ucomment", "生日快乐！"));

		s.route("/msg/inbox2.php", req -> list(box(s.state, s.state.messages, req.me.uid, false), req));
		s.route("/msg/sendbox.php", req -> list(box(s.state, s.state.messages, req.me.uid, true), req));
		s.route("/capi/rest.php?method=message.getSysList", req -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (State.Message m : notices) {
				if (m.to.equals(req.me.uid) && m.kind.equals(req.param("type"))) {
					rows.add(row(s.state, m.mid, m.from, "", m.content, m.ctime));
				}
			}
			return list(rows, req);
		});
		s.route("/comment/index.php", req -> list(comments(s.state, req.me.uid, false), req));
		s.route("/comment/send.php", req -> list(comments(s.state, req.me.uid, true), req));
		s.route("/comment/uindex.php", req -> list(box(s.state, userComments, req.me.uid, false), req));
		s.route("/comment/usend.php", req -> list(box(s.state, userComments, req.me.uid, true), req));

		// a reply (mid) goes to the other party of the replied message; a new message to each touid
		s.route("/msg/post.php", req -> {
			String content = req.param("msgcont").trim();
			if (content.isEmpty()) {
				return StubServer.fail(0, "消息内容不能为空");
			}
			List<String> to = new ArrayList<String>();
			if (!req.param("mid").isEmpty()) {
				for (State.Message m : s.state.messages) {
					if (m.mid.equals(req.param("mid")) && (m.to.equals(req.me.uid) || m.from.equals(req.me.uid))) {
						to.add(m.from.equals(req.me.uid) ? m.to : m.from);
					}
				}
			} else {
				for (String uid : req.param("touid").split(",")) {
					if (s.state.users.containsKey(uid.trim())) {
						to.add(uid.trim());
					}
				}
			}
			if (to.isEmpty()) {
				return StubServer.fail(0, "找不到收信人");
			}
			for (String uid : to) {
				s.state.messages.add(message(s.state, req.me.uid, uid, "msg", content));
			}
			return StubServer.ok();
		});

		// a gift is a message of kind "gift" in the friend's inbox; GIFTS_PER_DAY a day per sender
		s.route("/msg/send_gift.php", req -> {
			String fuid = req.param("fuid");
			if (!req.me.friends.contains(fuid)) {
				return StubServer.fail(0, "只能给好友送礼物");
			}
			String today = State.strTime(System.currentTimeMillis() / 1000).substring(0, 10);
			int sent = 0;
			for (State.Message m : s.state.messages) {
				if ("gift".equals(m.kind) && m.from.equals(req.me.uid) && State.strTime(m.ctime).startsWith(today)) {
					sent++;
				}
			}
			if (sent >= GIFTS_PER_DAY) {
				return StubServer.fail(-6, "今天送出的礼物太多了，明天再送吧");
			}
			s.state.messages.add(message(s.state, req.me.uid, fuid, "gift", req.param("msg")));
			return StubServer.ok();
		});
	}

	static State.Message message(State st, String from, String to, String kind, String content) {
		State.Message m = new State.Message();
		m.mid = st.newId();
		m.from = from;
		m.to = to;
		m.kind = kind;
		m.content = content;
		m.ctime = st.now();
		return m;
	}

	/**
	 * The messages to me (sent false; listing them marks them read) or from me (sent true), fuid being the
	 * other party; a gift's title says it is one.
	 */
	static List<Map<String, Object>> box(State st, List<State.Message> messages, String me, boolean sent) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (State.Message m : messages) {
			if (sent ? m.from.equals(me) : m.to.equals(me)) {
				String title = !"gift".equals(m.kind) ? "" : sent ? "送出的礼物" : "送给你一份礼物";
				rows.add(row(st, m.mid, sent ? m.to : m.from, title, m.content, m.ctime));
				if (!sent) {
					m.read = true;
				}
			}
		}
		return rows;
	}

	/** Comments and replies on my items by others (sent false), or all that I wrote (sent true). */
	static List<Map<String, Object>> comments(State st, String me, boolean sent) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (State.Item it : st.items) {
			String about = it.title.isEmpty() ? it.content : it.title;
			about = about.length() > 20 ? about.substring(0, 20) + "..." : about;
			for (State.Comment c : it.comments) {
				List<State.Comment> thread = new ArrayList<State.Comment>();
				thread.add(c);
				thread.addAll(c.replies);
				for (State.Comment comment : thread) {
					boolean mine = comment.uid.equals(me);
					if (sent ? mine : !mine && it.uid.equals(me)) {
						String other = !sent ? comment.uid : (comment == c || c.uid.equals(me)) ? it.uid : c.uid;
						rows.add(row(st, comment.cid, other, about, comment.content, comment.ctime));
					}
				}
			}
		}
		return rows;
	}

	static Map<String, Object> row(State st, String id, String fuid, String title, String content, long ctime) {
		State.User u = st.users.get(fuid);
		return StubServer.obj("id", id, "fuid", fuid, "fname", u == null ? "系统消息" : u.name, "flogo",
				u == null ? "" : u.logo, "title", title, "content", content, "ctime", ctime, "strctime",
				State.strTime(ctime));
	}

	/** Newest first, the first n. */
	static Map<String, Object> list(List<Map<String, Object>> rows, StubServer.Req req) {
		rows.sort((a, b) -> Long.compare((Long) b.get("ctime"), (Long) a.get("ctime")));
		return StubServer.ok("total", rows.size(), "list", State.page(rows, 0, req.intParam("n", 20)));
	}
}
