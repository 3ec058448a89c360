package com.alvoria.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN SERVER, part of StubServer: the comment paths of an item (State.Item.comments).
 * /comment/app.php?type&id answers the item's comments, newest thread first, each main comment
 * (mainthread "1", thread_cid = its cid) followed by its replies (mainthread "0") oldest first:
 * {"ret":1,"comments":[{"thread_cid","stime","fname","flogo","fuid","abscont","mtype" ("1": whisper),
 * "mainthread"}],"upnum":n,"uplist":[{"fuid","fname"}] (who liked it, State.Item.ups)}; ret is -1
 * (comments shown, no right to like or comment) for a user outside the owner's friends. A whisper
 * thread is shown only to the item's owner and its author. "@uid" in a text comes back as
 * "@uid(#name#)", the form the app turns into a link to that user.
 * /comment/post.php?type&id&hidden&content adds a comment and answers its "cid";
 * /comment/reply.php?thread_cid&replycont adds a reply under that thread.
 */
class CommentApi {
	private static final Pattern AT = Pattern.compile("@([0-9]++)(?!\\(#)");

	static void register(StubServer s) {
		State st = s.state;
		// cids of whisper threads
		Set<String> hidden = new HashSet<String>();

		s.route("/comment/app.php", req -> {
			State.Item it = st.item(req.param("type"), req.param("id"));
			if (it == null) {
				return StubServer.fail(0, "内容不存在");
			}
			List<Object> rows = new ArrayList<Object>();
			for (int i = it.comments.size() - 1; i >= 0; i--) {
				State.Comment c = it.comments.get(i);
				boolean whisper = hidden.contains(c.cid);
				if (whisper && !req.me.uid.equals(it.uid) && !req.me.uid.equals(c.uid)) {
					continue;
				}
				rows.add(row(st, c, c.cid, whisper, "1"));
				for (State.Comment r : c.replies) {
					rows.add(row(st, r, c.cid, whisper, "0"));
				}
			}
			List<Object> ups = new ArrayList<Object>();
			for (String uid : it.ups) {
				ups.add(StubServer.obj("fuid", uid, "fname", st.users.get(uid).name));
			}
			int ret = st.circle(st.users.get(it.uid)).contains(req.me.uid) ? 1 : -1;
			return StubServer.obj("ret", ret, "comments", rows, "upnum", it.ups.size(), "uplist", ups);
		});

		s.route("/comment/post.php", req -> {
			State.Item it = st.item(req.param("type"), req.param("id"));
			if (it == null) {
				return StubServer.fail(0, "内容不存在");
			}
			if (req.param("content").trim().isEmpty()) {
				return StubServer.fail(0, "请输入评论内容");
			}
			State.Comment c = comment(st, req.me, req.param("content"));
			it.comments.add(c);
			if ("1".equals(req.param("hidden"))) {
				hidden.add(c.cid);
			}
			return StubServer.ok("cid", c.cid);
		});

		s.route("/comment/reply.php", req -> {
			String cid = req.param("thread_cid");
			for (State.Item it : st.items) {
				for (State.Comment c : it.comments) {
					if (c.cid.equals(cid)) {
						if (req.param("replycont").trim().isEmpty()) {
							return StubServer.fail(0, "请输入回复内容");
						}
						State.Comment r = comment(st, req.me, req.param("replycont"));
						c.replies.add(r);
						return StubServer.ok("cid", r.cid);
					}
				}
			}
			return StubServer.fail(0, "评论不存在");
		});
	}

	private static State.Comment comment(State st, State.User me, String content) {
		State.Comment c = new State.Comment();
		c.cid = st.newId();
		c.uid = me.uid;
		c.content = content;
		c.ctime = st.now();
		return c;
	}

	private static Object row(State st, State.Comment c, String threadCid, boolean whisper, String mainthread) {
		State.User u = st.users.get(c.uid);
		return StubServer.obj("thread_cid", threadCid, "stime", State.strTime(c.ctime), "fname", u.name,
				"flogo", u.logo, "fuid", u.uid, "abscont", mentions(st, c.content), "mtype", whisper ? "1" : "0",
				"mainthread", mainthread);
	}

	/** "@uid" of a known user becomes "@uid(#name#)". */
	private static String mentions(State st, String text) {
		Matcher m = AT.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			State.User u = st.users.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(u == null ? m.group() : m.group() + "(#" + u.name + "#)"));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
