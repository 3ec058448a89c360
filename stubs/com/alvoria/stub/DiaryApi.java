package com.alvoria.stub;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN SERVER, part of StubServer: the diary paths (a user's diary list, a diary's detail page,
 * posting a diary). A diary is a State.Item of type "2": its title, its text (content, plain text)
 * and its privacy ("0" public, "1" friends, "2" under a password, "3" only its writer).
 */
class DiaryApi {

	static void register(StubServer s) {
		State st = s.state;
		seed(st, "10001", "周末的早晨", "今天起得很早，去公园跑了一圈步。\n空气很好，回来吃了一碗热豆浆。", "0");
		seed(st, "10001", "心里话", "这篇日记只给知道密码的人看。", "2");
		seed(st, "10002", "第一次做蛋糕", "照着菜谱做了一个巧克力蛋糕，虽然有点塌，味道还不错。", "0");

		// a user's diaries, newest first: did, title, content (an abstract), ctime, privacy; total
		s.route("/diary/list.php", req -> {
			String fuid = req.param("fuid").isEmpty() ? req.me.uid : req.param("fuid");
			List<State.Item> visible = new ArrayList<State.Item>();
			for (State.Item it : st.itemsBy("2", java.util.Collections.singleton(fuid))) {
				if (NewsApi.visible(req.me, it)) {
					visible.add(it);
				}
			}
			List<Object> rows = new ArrayList<Object>();
			for (State.Item it : State.page(visible, req.intParam("start", 0), req.intParam("n", 20))) {
				rows.add(StubServer.obj("did", it.id, "title", it.title, "content", summary(req.me, it), "ctime",
						State.strTime(it.ctime), "strctime", State.strTime(it.ctime), "privacy", it.privacy));
			}
			return StubServer.ok("diaries", rows, "total", visible.size());
		});

		// a diary's detail: its page (title, time, text) as HTML; ret -5 for another's password diary
		s.route("/diary/view.php", req -> {
			State.Item it = st.item("2", req.param("did"));
			if (it == null || !NewsApi.visible(req.me, it)) {
				return StubServer.fail(0, "日记不存在或没有权限查看");
			}
			boolean mine = it.uid.equals(req.me.uid);
			if ("2".equals(it.privacy) && !mine) {
				return StubServer.fail(-5, "这篇日记需要密码才能查看");
			}
			State.User owner = st.users.get(it.uid);
			return StubServer.ok("did", it.id, "fuid", it.uid, "fname", owner.name, "title", it.title,
					"content", page(it), "ctime", State.strTime(it.ctime), "privacy", it.privacy,
					"repflag", !mine && "0".equals(it.privacy) ? 1 : 0);
		});

		// posting a diary: a new Item of type "2"
		s.route("/diary/post.php", req -> {
			String title = req.param("title").trim();
			String content = req.param("content").trim();
			if (title.isEmpty() || content.isEmpty()) {
				return StubServer.fail(0, "标题和内容都不能为空");
			}
			State.Item it = st.addItem("2", req.me.uid, title, content);
			if (req.param("privacy").matches("[0-3]")) {
				it.privacy = req.param("privacy");
			}
			return StubServer.ok("did", it.id);
		});
	}

	private static void seed(State st, String uid, String title, String content, String privacy) {
		st.addItem("2", uid, title, content).privacy = privacy;
	}

	/** The diary's first 100 characters, none of another's diary under a password (a list's abstract). */
	static String summary(State.User me, State.Item it) {
		boolean locked = "2".equals(it.privacy) && !it.uid.equals(me.uid);
		return locked ? "" : it.content.length() > 100 ? it.content.substring(0, 100) : it.content;
	}

	/** The diary's page, in the shape that NewsDiaryDetailActivity decorates. */
	static String page(State.Item it) {
		return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head>"
				+ "<body style=\"margin: 0pt; background: #F0F0F0\">"
				+ "<div style=\"color:#000000;line-height:24pt\"><b>" + html(it.title) + "</b></div>"
				+ "<div style=\"color:#999999;line-height:18pt\">" + State.strTime(it.ctime) + "</div>"
				+ "<div style=\"color:#333333;line-height:18pt\">" + html(it.content) + "</div>"
				+ "</body></html>";
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "<br/>");
	}
}
