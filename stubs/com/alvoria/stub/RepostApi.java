package com.alvoria.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN SERVER, part of StubServer: the repost paths (a user's reposts, the friends', hot and own
 * lists, a repost's detail, reposting it, voting, submitting a tag, reposting a diary). A repost is a
 * State.Item of type "1088" (title, content as plain text). Item.extra keys: "category" (Integer: 10
 * web, 20 diary, 30 photo, 40 video), "surpid" (the id of the first share of the same thing; a first
 * share has its own id), "did" (a reposted diary's id). On a first share only: "answers" (List of
 * vote options), "votes" (uid -> answer number, Map), "tags" (List of {id, name}), "opinions" (List
 * of {uid, answer}, newest last: the votes and tags chosen).
 */
class RepostApi {

	static void register(StubServer s) {
		State st = s.state;
		State.Item walk = share(st, "10002", "值得一读：城市骑行指南", "骑车穿过城市的十条路线，周末可以试试。", 10);
		List<Map<String, Object>> tags = list(walk, "tags");
		for (String name : new String[] { "旅行", "运动", "城市" }) {
			tags.add(StubServer.obj("id", st.newId(), "name", name));
		}
		repost(st, walk, "10003");
		opinions(walk).add(opinion("10003", "运动"));
		State.Item vote = share(st, "10003", "周末去哪儿玩？", "周末有两天空闲，大家来投票吧！", 10);
		List<Object> answers = new ArrayList<Object>();
		Collections.addAll(answers, "爬山", "看电影", "在家休息");
		vote.extra.put("answers", answers);
		repost(st, vote, "10004");
		votes(vote).put("10004", 1);
		opinions(vote).add(opinion("10004", "爬山"));
		share(st, "10004", "一段有趣的小猫视频", "小猫追着自己的尾巴转圈。", 40);

		// a user's reposts (fuid; the own list of SharedPostActivity sends fuid = uid), after lasturpid
		s.route("/repaste/index.php", req -> {
			String fuid = req.param("fuid").isEmpty() ? req.me.uid : req.param("fuid");
			return page(st, st.itemsBy("1088", Collections.singleton(fuid)), req.param("lasturpid"), count(req));
		});

		// the reposts of my friends, newest first, after repaste_id
		s.route("/repaste/friend.php", req -> page(st, st.itemsBy("1088", req.me.friends), req.param("repaste_id"),
				count(req)));

		// the things shared most: one row per first share, by number of reposts, then newest first
		s.route("/repaste/hot.php", req -> {
			List<State.Item> hot = new ArrayList<State.Item>();
			for (State.Item it : st.itemsBy("1088", st.circle(req.me))) {
				State.Item src = source(st, it);
				if (!hot.contains(src)) {
					hot.add(src);
				}
			}
			hot.sort((a, b) -> reposts(st, a).size() != reposts(st, b).size()
					? reposts(st, b).size() - reposts(st, a).size() : Long.compare(b.ctime, a.ctime));
			return page(st, hot, req.param("repaste_id"), count(req));
		});

		// a repost's detail: its page, the vote options with counts, the tags, the friends' opinions
		s.route("/repaste/detail.php", req -> {
			State.Item it = st.item("1088", req.param("urpid"));
			if (it == null) {
				return StubServer.fail(0, "这篇转帖不存在");
			}
			State.Item src = source(st, it);
			List<Object> answerlist = new ArrayList<Object>();
			List<Object> options = list(src, "answers");
			int rpnum = reposts(st, src).size();
			for (int i = 0; i < options.size(); i++) {
				// the percent of those who took part (who reposted it), as the screen computes it after a vote
				int num = Collections.frequency(votes(src).values(), i + 1);
				answerlist.add(StubServer.obj("answer", options.get(i), "votenum", num, "votepercent", num * 100 / rpnum));
			}
			List<Object> resultlist = new ArrayList<Object>();
			List<Map<String, Object>> opinions = opinions(src);
			for (int i = opinions.size() - 1; i >= 0; i--) {
				String uid = (String) opinions.get(i).get("uid");
				resultlist.add(StubServer.obj("answer", "\"" + opinions.get(i).get("answer") + "\"", "fname",
						st.users.get(uid).name, "uid", uid));
			}
			List<Object> taglist = new ArrayList<Object>();
			for (Map<String, Object> tag : RepostApi.<Map<String, Object>>list(src, "tags")) {
				taglist.add(StubServer.obj("id", tag.get("id"), "name", tag.get("name")));
			}
			return StubServer.ok("id", it.id, "fuid", it.uid, "fname", st.users.get(it.uid).name, "surpid", src.id,
					"suid", src.uid, "urpid", it.id, "voteuid", it.uid, "title", it.title, "content", page(st, it, src),
					"category", it.extra.get("category"), "newflag", mine(st, src, req.me) == null ? 0 : 1,
					"rpnum", rpnum, "answerlist", answerlist, "resultlist", resultlist,
					"taglist", taglist);
		});

		// reposting a repost (or, with reptype=diary, a friend's public diary) into my reposts
		s.route("/repaste/repaste_submit.php", req -> {
			if ("diary".equals(req.param("reptype"))) {
				State.Item diary = st.item("2", req.param("urpid"));
				if (diary == null || diary.uid.equals(req.me.uid) || !"0".equals(diary.privacy)) {
					return StubServer.fail(0, "这篇日记不能转帖");
				}
				for (State.Item it : st.itemsBy("1088", Collections.singleton(req.me.uid))) {
					if (diary.id.equals(it.extra.get("did"))) {
						return StubServer.ok("urpid", it.id);
					}
				}
				State.Item it = share(st, req.me.uid, diary.title, diary.content, 20);
				it.extra.put("did", diary.id);
				return StubServer.ok("urpid", it.id);
			}
			State.Item it = st.item("1088", req.param("urpid"));
			if (it == null) {
				return StubServer.fail(0, "这篇转帖不存在");
			}
			State.Item src = source(st, it);
			State.Item mine = mine(st, src, req.me);
			return StubServer.ok("urpid", (mine != null ? mine : repost(st, src, req.me.uid)).id);
		});

		// a vote (answernum from 1); one vote per user
		s.route("/repaste/vote_submit.php", req -> {
			State.Item it = st.item("1088", req.param("surpid").isEmpty() ? req.param("urpid") : req.param("surpid"));
			if (it == null) {
				return StubServer.fail(0, "这篇转帖不存在");
			}
			State.Item src = source(st, it);
			List<Object> options = list(src, "answers");
			int answer = req.intParam("answernum", 0);
			if (answer < 1 || answer > options.size()) {
				return StubServer.fail(0, "请选择一个选项");
			}
			if (votes(src).containsKey(req.me.uid)) {
				return StubServer.fail(0, "你已经投过票了");
			}
			votes(src).put(req.me.uid, answer);
			opinions(src).add(opinion(req.me.uid, (String) options.get(answer - 1)));
			return StubServer.ok();
		});

		// a tag: a listed one by tagid, or a new one by its text (urpid is the first share's id)
		s.route("/repaste/tag_submit.php", req -> {
			State.Item it = st.item("1088", req.param("urpid"));
			if (it == null) {
				return StubServer.fail(0, "这篇转帖不存在");
			}
			State.Item src = source(st, it);
			List<Map<String, Object>> tagsOf = list(src, "tags");
			Map<String, Object> tag = null;
			String name = req.param("tag").trim();
			for (Map<String, Object> t : tagsOf) {
				if (req.param("tagid").isEmpty() ? t.get("name").equals(name) : t.get("id").equals(req.param("tagid"))) {
					tag = t;
				}
			}
			if (tag == null && !req.param("tagid").isEmpty()) {
				return StubServer.fail(0, "这个标签不存在");
			}
			if (tag == null) {
				if (name.isEmpty()) {
					return StubServer.fail(0, "标签不能为空");
				}
				tag = StubServer.obj("id", st.newId(), "name", name);
				tagsOf.add(tag);
			}
			for (Map<String, Object> o : opinions(src)) {
				if (req.me.uid.equals(o.get("uid")) && tag.get("name").equals(o.get("answer"))) {
					return StubServer.fail(0, "你已经选过这个标签了");
				}
			}
			opinions(src).add(opinion(req.me.uid, (String) tag.get("name")));
			return StubServer.ok("tagid", tag.get("id"));
		});
	}

	/** A first share by uid, now. */
	private static State.Item share(State st, String uid, String title, String content, int category) {
		State.Item it = st.addItem("1088", uid, title, content);
		it.extra.put("category", category);
		it.extra.put("surpid", it.id);
		return it;
	}

	/** uid's repost of a first share, now. */
	private static State.Item repost(State st, State.Item src, String uid) {
		State.Item it = st.addItem("1088", uid, src.title, src.content);
		it.extra.put("category", src.extra.get("category"));
		it.extra.put("surpid", src.id);
		return it;
	}

	private static State.Item source(State st, State.Item it) {
		State.Item src = st.item("1088", String.valueOf(it.extra.get("surpid")));
		return src == null ? it : src;
	}

	/** Every repost of a first share, itself included. */
	private static List<State.Item> reposts(State st, State.Item src) {
		List<State.Item> out = new ArrayList<State.Item>();
		for (State.Item it : st.items) {
			if ("1088".equals(it.type) && src.id.equals(it.extra.get("surpid"))) {
				out.add(it);
			}
		}
		return out;
	}

	/** My repost of a first share, or null. */
	private static State.Item mine(State st, State.Item src, State.User me) {
		for (State.Item it : reposts(st, src)) {
			if (it.uid.equals(me.uid)) {
				return it;
			}
		}
		return null;
	}

	private static int count(StubServer.Req req) {
		return req.intParam("num", req.intParam("n", 10));
	}

	/** The items after the one with id after (all when empty), n of them, as list rows. */
	private static Map<String, Object> page(State st, List<State.Item> items, String after, int n) {
		int start = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).id.equals(after)) {
				start = i + 1;
			}
		}
		List<Object> rows = new ArrayList<Object>();
		for (State.Item it : State.page(items, start, n)) {
			State.User u = st.users.get(it.uid);
			rows.add(StubServer.obj("id", it.id, "title", it.title, "category", it.extra.get("category"),
					"strctime", State.strTime(it.ctime), "repaste_time", State.strTime(it.ctime), "friend_uid",
					u.uid, "friend_name", u.name, "friend_logo", u.logo));
		}
		return StubServer.ok("replists", rows, "total", items.size());
	}

	/** The repost's page, in the shape that NewsRepostDetailActivity decorates. */
	private static String page(State st, State.Item it, State.Item src) {
		return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head>"
				+ "<body style=\"margin: 0pt; background: #F0F0F0\">"
				+ "<div style=\"color:#666666;line-height:16pt\"><div style=\"margin-left: 10; margin-right: 10\">"
				+ "<div style=\"color:#000000;line-height:18pt\"><b>" + DiaryApi.html(it.title) + "</b></div>"
				+ "<div><span>好友转贴：" + DiaryApi.html(st.users.get(src.uid).name) + "</span></div>"
				+ "<div><span>累计转贴：" + reposts(st, src).size() + "</span></div>"
				+ "<div style=\"color:#333333\">" + DiaryApi.html(it.content) + "</div>"
				+ "</div></div></body></html>";
	}

	private static Map<String, Object> opinion(String uid, String answer) {
		return StubServer.obj("uid", uid, "answer", answer);
	}

	private static List<Map<String, Object>> opinions(State.Item src) {
		return list(src, "opinions");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Integer> votes(State.Item src) {
		return (Map<String, Integer>) src.extra.computeIfAbsent("votes", k -> new LinkedHashMap<String, Integer>());
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> list(State.Item src, String key) {
		return (List<T>) src.extra.computeIfAbsent(key, k -> new ArrayList<T>());
	}
}
