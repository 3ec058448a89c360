package com.alvoria.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN SERVER, part of StubServer: the news feed paths. /kxapi/home/index_kx.php answers the
 * items (State.items) of the user and their friends (flag "all"), of the starred friends (flag "star":
 * nothing stars a friend, see FriendApi, so it is empty) or of one user (fuid), of one kind (type) or
 * all kinds, newest first, from start or before a ctime, n at a time:
 * {"ret":1,"total":n,"news":[{"id","ntype","ntypename","fuid","fname","flogo","title","intro","ctime",
 * "stime","strctime","commentflag","cnum" (comments and replies),"upnum","hasup" (1: I liked it),
 * "privacy", a record's "images":[{"thumbnail","large"}], a repost's "replist":[{"id","title",
 * "category"}], a photo's "imglist":[{"pid","albumid","thumbnail","title","pos","albumtitle","privacy",
 * "fuid","picnum"}]}]}. The login batch's four news sub-URLs are answered by the same code.
 * news.hasNew counts the friends' items newer than ctime (or than the newest the user's feed showed).
 * /common/up.php adds the user to Item.ups (a second like is refused).
 * Item.extra keys read: "thumbnail", "large", "category", "albumid", "albumtitle".
 */
class NewsApi {

	static void register(StubServer s) {
		State st = s.state;
		// uid -> ctime of the newest item the user's feed showed
		Map<String, Long> lastSeen = new HashMap<String, Long>();

		s.route("/kxapi/home/index_kx.php", req -> {
			String type = req.param("type");
			List<State.Item> items = feed(st, req.me, req.param("flag"), type.isEmpty() ? null : type, req.param("fuid"));
			int total = items.size();
			int n = req.intParam("n", 20);
			List<State.Item> page;
			if (!req.param("before").isEmpty()) {
				long before = Long.parseLong(req.param("before").trim());
				items.removeIf(it -> it.ctime >= before);
				page = State.page(items, 0, n);
			} else {
				page = State.page(items, req.intParam("start", 0), n);
				if (req.intParam("start", 0) == 0 && !items.isEmpty() && "all".equals(req.param("flag")) && type.isEmpty()) {
					lastSeen.put(req.me.uid, items.get(0).ctime);
				}
			}
			List<Object> rows = new ArrayList<Object>();
			for (State.Item it : page) {
				rows.add(row(st, req.me, it));
			}
			return StubServer.ok("total", total, "news", rows);
		});

		s.route("/capi/rest.php?method=news.hasNew", req -> {
			Long seen = lastSeen.get(req.me.uid);
			long since = req.param("ctime").isEmpty() ? (seen == null ? 0 : seen) : Long.parseLong(req.param("ctime").trim());
			int num = 0;
			for (State.Item it : feed(st, req.me, "all", null, "")) {
				if (it.ctime > since && !it.uid.equals(req.me.uid)) {
					num++;
				}
			}
			return StubServer.ok("hasnew", num > 0 ? 1 : 0, "num", num);
		});

		s.route("/common/up.php", req -> {
			State.Item it = st.item(req.param("appid"), req.param("id"));
			if (it == null || !visible(req.me, it)) {
				return StubServer.fail(0, "内容不存在或已被删除");
			}
			if (!it.ups.add(req.me.uid)) {
				return StubServer.fail(0, "你已经赞过了");
			}
			return StubServer.ok("upnum", it.ups.size());
		});
	}

	/** The items of the feed that me may see, newest first. */
	private static List<State.Item> feed(State st, State.User me, String flag, String type, String fuid) {
		Set<String> uids;
		if (!fuid.isEmpty()) {
			uids = java.util.Collections.singleton(fuid);
		} else if ("star".equals(flag)) {
			uids = new LinkedHashSet<String>();
		} else {
			uids = st.circle(me);
		}
		List<State.Item> items = st.itemsBy(type, uids);
		items.removeIf(it -> !visible(me, it));
		return items;
	}

	/**
	 * Another's record of privacy "2", diary of privacy "3" or items of a non-friend of privacy "1" are not shown
	 * (in the feed, and in a user's diary list).
	 */
	static boolean visible(State.User me, State.Item it) {
		if (it.uid.equals(me.uid)) {
			return true;
		}
		if ("1".equals(it.privacy)) {
			return me.friends.contains(it.uid);
		}
		return !("1018".equals(it.type) && "2".equals(it.privacy)) && !("2".equals(it.type) && "3".equals(it.privacy));
	}

	private static Map<String, Object> row(State st, State.User me, State.Item it) {
		State.User u = st.users.get(it.uid);
		String title = it.title;
		String intro = it.content;
		String typeName = "";
		if ("1018".equals(it.type)) {
			typeName = "记录";
			title = "";
			intro = RecordApi.markup(st, it.title);
		} else if ("2".equals(it.type)) {
			typeName = "日记";
			intro = DiaryApi.summary(me, it);
		} else if ("1088".equals(it.type)) {
			typeName = "转帖";
		} else if ("1".equals(it.type)) {
			typeName = "照片";
			intro = "";
		}
		Map<String, Object> m = StubServer.obj("id", it.id, "ntype", it.type, "ntypename", typeName, "fuid", it.uid,
				"fname", u.name, "flogo", u.logo, "title", title, "intro", intro, "ctime", it.ctime,
				"stime", State.strTime(it.ctime), "strctime", State.strTime(it.ctime), "commentflag", "1",
				"cnum", it.commentCount(), "upnum", it.ups.size(), "hasup", it.ups.contains(me.uid) ? 1 : 0,
				"privacy", it.privacy);
		if ("1018".equals(it.type) && it.extra.get("thumbnail") != null) {
			m.put("images", RecordApi.images(it));
		}
		if ("1088".equals(it.type)) {
			List<Object> replist = new ArrayList<Object>();
			Object category = it.extra.get("category");
			replist.add(StubServer.obj("id", it.id, "title", it.title, "category", category == null ? 10 : category));
			m.put("replist", replist);
		}
		if ("1".equals(it.type)) {
			// pos: the photo's place in its album, newest first
			Object albumid = it.extra.get("albumid");
			List<State.Item> album = PhotoApi.photos(st, it.uid, albumid);
			Object albumtitle = it.extra.get("albumtitle");
			List<Object> imglist = new ArrayList<Object>();
			imglist.add(StubServer.obj("pid", it.id, "albumid", albumid == null ? "" : albumid, "thumbnail",
					it.extra.get("thumbnail") != null ? it.extra.get("thumbnail") : it.extra.get("large"),
					"title", it.title, "pos", album.indexOf(it), "albumtitle", albumtitle == null ? "" : albumtitle,
					"privacy", it.privacy, "fuid", it.uid, "picnum", album.size()));
			m.put("imglist", imglist);
		}
		return m;
	}
}
