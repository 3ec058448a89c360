package com.alvoria.stub;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN SERVER, part of StubServer: the desktop's path, i.e. the message centre's new notice
 * counts by type (message.getNewNoticeNum): type 1 counts the messages and gifts to me not yet read
 * (MessageApi marks them read when my inbox is listed); the other types (2 user comments, 3
 * comments, 4 system messages, 5 sent user comments, 6 replies) are not tracked and count 0.
 * Answer: {"ret":1,"notices":[{"type":1,"num":n}, ... types 1 to 6]}.
 */
class DesktopApi {
	static void register(StubServer s) {
		s.route("/capi/rest.php?method=message.getNewNoticeNum", req -> {
			int unread = 0;
			for (State.Message m : s.state.messages) {
				if (m.to.equals(req.me.uid) && !m.read) {
					unread++;
				}
			}
			List<Object> notices = new ArrayList<Object>();
			for (int type = 1; type <= 6; type++) {
				notices.add(StubServer.obj("type", type, "num", type == 1 ? unread : 0));
			}
			return StubServer.ok("notices", notices);
		});
	}
}
