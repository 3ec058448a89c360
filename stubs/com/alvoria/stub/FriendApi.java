package com.alvoria.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN SERVER, part of StubServer: the friends paths, i.e. one's friend list by type (all,
 * online, visitors, stars; sorted by pinyin, with totals) and users' profiles for their home pages.
 * Kept here besides State: the visits (looking at someone else's profile makes one their visitor).
 * Nothing in the app stars a friend, so the star list is always empty.
 */
class FriendApi {
	static void register(StubServer s) {
		// uid -> (visitor uid -> time of the last visit), oldest visit first
		Map<String, LinkedHashMap<String, Long>> visits = new HashMap<String, LinkedHashMap<String, Long>>();

		// type: "0", "1", "5" all the lists; "4" the online friends; "2" the visitors; "3" the stars
		s.route("/kxapi/friend/friendlist_kx.php", req -> {
			State st = s.state;
			List<State.User> friends = new ArrayList<State.User>();
			for (String uid : req.me.friends) {
				State.User f = st.users.get(uid);
				if (f != null) {
					friends.add(f);
				}
			}
			Collections.sort(friends, (a, b) -> (a.py + a.uid).compareTo(b.py + b.uid));
			List<Object> all = new ArrayList<Object>(), onlines = new ArrayList<Object>();
			for (State.User f : friends) {
				all.add(friend(st, f));
				if (f.online) {
					onlines.add(friend(st, f));
				}
			}
			List<Object> visitors = new ArrayList<Object>();
			List<Map.Entry<String, Long>> vlist = new ArrayList<Map.Entry<String, Long>>(
					visits.getOrDefault(req.me.uid, new LinkedHashMap<String, Long>()).entrySet());
			Collections.reverse(vlist);
			for (Map.Entry<String, Long> visit : State.page(vlist, 0, req.intParam("vn", 50))) {
				Map<String, Object> row = friend(st, st.users.get(visit.getKey()));
				row.put("vtime", String.valueOf(visit.getValue()));
				row.put("strvtime", State.strTime(visit.getValue()));
				visitors.add(row);
			}
			int n = req.intParam("n", 1000);
			String type = req.param("type");
			Map<String, Object> answer = StubServer.ok("onlinetotal", String.valueOf(onlines.size()),
					"stotal", "0");
			if (!"2".equals(type) && !"3".equals(type)) {
				answer.put("onlines", State.page(onlines, 0, n));
			}
			if (!"2".equals(type) && !"3".equals(type) && !"4".equals(type)) {
				answer.put("friends", State.page(all, 0, n));
			}
			if (!"3".equals(type) && !"4".equals(type)) {
				answer.put("visitors", visitors);
			}
			if (!"2".equals(type) && !"4".equals(type)) {
				answer.put("starfriends", new ArrayList<Object>());
			}
			return answer;
		});

		// uids=a,b: their names, logos and profile rows, in the order asked; unknown uids are left out
		s.route("/friend/getuserinfos.php", req -> {
			State st = s.state;
			List<Object> out = new ArrayList<Object>();
			for (String uid : req.param("uids").split(",")) {
				State.User u = st.users.get(uid.trim());
				if (u == null) {
					continue;
				}
				if (!u.uid.equals(req.me.uid)) {
					LinkedHashMap<String, Long> visitors = visits.computeIfAbsent(u.uid, k -> new LinkedHashMap<String, Long>());
					visitors.remove(req.me.uid);
					visitors.put(req.me.uid, st.now());
				}
				List<Object> info = new ArrayList<Object>();
				for (Map.Entry<String, String> e : u.info.entrySet()) {
					info.add(StubServer.obj("tag", e.getKey(), "value", e.getValue()));
				}
				out.add(StubServer.obj("fuid", u.uid, "fname", u.name, "gender", u.gender, "flogo", u.logo,
						"flogo90", u.logo, "info", info));
			}
			return StubServer.ok("friends", out);
		});
	}

	/** A friend row: who they are, their pinyin, whether they are online, their last record. */
	private static Map<String, Object> friend(State st, State.User f) {
		String state = "";
		for (State.Item it : st.items) {
			if ("1018".equals(it.type) && it.uid.equals(f.uid)) {
				state = it.content;
			}
		}
		String py = f.py == null ? "" : f.py.toLowerCase();
		return StubServer.obj("fuid", f.uid, "fname", f.name, "flogo", f.logo, "gender", f.gender,
				"py", Arrays.asList(py), "fpy", Arrays.asList(initials(py)), "online", f.online ? "1" : "0",
				"state", state, "isfriend", "1");
	}

	/** The first letters of the syllables of a pinyin, e.g. "zhangwei" -> "zw", "lina" -> "ln". */
	static String initials(String py) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < py.length(); i++) {
			char c = py.charAt(i);
			boolean vowel = isVowel(py, i), prevVowel = isVowel(py, i - 1), nextVowel = isVowel(py, i + 1);
			boolean cluster = c == 'h' && i > 0 && "zcs".indexOf(py.charAt(i - 1)) >= 0;
			boolean coda = !nextVowel && ((c == 'n' || c == 'r') && prevVowel
					|| c == 'g' && i > 1 && py.charAt(i - 1) == 'n' && isVowel(py, i - 2));
			if (i == 0 || !vowel && !cluster && !coda) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isVowel(String s, int i) {
		return i >= 0 && i < s.length() && "aeiouv".indexOf(s.charAt(i)) >= 0;
	}
}
