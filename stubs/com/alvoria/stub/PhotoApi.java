/*
 * Albums are held only in a list local to register, not in State, while each photo is a State item
 * tagged with its album's id. Album listings, album pages and the news feed therefore find an
 * album's photos by filtering the owner's type "1" items on extra "albumid". A new photo copies
 * its album's privacy and moves the album's mtime to its own ctime.
 */
package com.alvoria.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN SERVER, part of StubServer: the photo paths. Albums live here (seeded with one album of
 * two photos per account); a photo is an Item of type "1" whose extra holds "albumid", "albumtitle",
 * "thumbnail", "large" (the picture's URL, served back from /pic/photo/) and "location", so that the
 * news feed shows it too. An album's photos and a user's head photos (their logo, album "0") are
 * listed newest first with a total, from start, n at a time. /lbsgame/buildinglist.php computes three
 * buildings around the point in its lonlat parameter, which the app writes latitude first.
 */
class PhotoApi {

	static class Album {
		String id, uid, title, privacy = "0", passwd = "", description = "";
		long ctime, mtime;
	}

	static void register(StubServer s) {
		State st = s.state;
		List<Album> albums = new ArrayList<Album>();
		int color = 0xff5a8fd0;
		for (State.User u : st.users.values()) {
			Album a = newAlbum(st, albums, u.uid, "生活");
			for (int i = 1; i <= 2; i++) {
				color += 0x00173b11;
				addPhoto(st, a, u.name + "的照片" + i, "", "/pic/photo/seed" + u.uid + "_" + i + ".png",
						State.png(120, 90, color | 0xff000000));
			}
		}

		s.route("/capi/rest.php?method=photo.getPhotos", req -> {
			List<Object> data = new ArrayList<Object>();
			for (State.Item it : State.page(st.itemsBy("1", req.me.friends), 0, req.intParam("num", 1000))) {
				data.add(StubServer.obj("ownerid", it.uid, "img", it.extra.get("thumbnail"), "ownername",
						st.users.get(it.uid).name, "stime", State.strTime(it.ctime), "imgname", it.title, "albumid",
						it.extra.get("albumid")));
			}
			return StubServer.ok("data", data);
		});

		s.route("/photo/albumlist.php", req -> {
			State.User u = st.users.get(req.param("fuid"));
			if (u == null) {
				u = req.me;
			}
			List<Object> list = new ArrayList<Object>();
			list.add(StubServer.obj("albumid", "0", "title", "头像相册", "coverpic", u.logo, "coverpic130", u.logo,
					"coverpid", "", "ctime", "", "mtime", "", "description", "", "privacy", "0", "picnum", "1"));
			for (Album a : albums) {
				if (a.uid.equals(u.uid)) {
					List<State.Item> photos = photos(st, a.uid, a.id);
					State.Item cover = photos.isEmpty() ? null : photos.get(0);
					list.add(StubServer.obj("albumid", a.id, "title", a.title, "coverpic",
							cover == null ? "" : cover.extra.get("large"), "coverpic130",
							cover == null ? "" : cover.extra.get("thumbnail"), "coverpid", cover == null ? "" : cover.id,
							"ctime", State.strTime(a.ctime), "mtime", State.strTime(a.mtime), "description",
							a.description, "privacy", a.privacy, "picnum", String.valueOf(photos.size())));
				}
			}
			return StubServer.ok("total", list.size(), "albums", State.page(list, 0, req.intParam("n", 100)));
		});

		s.route("/photo/albumphotos.php", req -> {
			Album a = album(albums, req.param("albumid"));
			if (a == null) {
				return StubServer.fail(0, "相册不存在");
			}
			if ("2".equals(a.privacy) && !a.uid.equals(req.me.uid) && !a.passwd.equals(req.param("passwd"))) {
				return StubServer.fail(0, "相册密码不对");
			}
			List<State.Item> photos = photos(st, a.uid, a.id);
			int start = req.intParam("start", 0);
			List<Object> list = new ArrayList<Object>();
			for (State.Item it : State.page(photos, start, req.intParam("n", 24))) {
				list.add(StubServer.obj("pid", it.id, "pos", String.valueOf(photos.indexOf(it)), "albumid", a.id,
						"albumtitle", a.title, "title", it.title, "thumbnail", it.extra.get("thumbnail"), "large",
						it.extra.get("large"), "privacy", a.privacy, "fuid", a.uid));
			}
			return StubServer.ok("total", photos.size(), "photos", list);
		});

		s.route("/photo/logolist.php", req -> {
			State.User u = st.users.get(req.param("fuid"));
			if (u == null) {
				return StubServer.fail(0, "用户不存在");
			}
			List<Object> logos = Collections.singletonList(StubServer.obj("pid", "logo" + u.uid, "pos", "0",
					"albumid", "0", "albumtitle", "头像相册", "title", u.name + "的头像", "thumbnail", u.logo,
					"large", u.logo, "privacy", "0", "fuid", u.uid));
			return StubServer.ok("total", logos.size(), "photos", State.page(logos, req.intParam("start", 0), req.intParam("n", 24)));
		});

		s.route("/photo/post.php", req -> {
			if (req.file == null || req.file.length == 0) {
				return StubServer.fail(0, "没有收到照片");
			}
			Album a;
			if (req.param("albumid").isEmpty()) {
				a = null;
				for (Album o : albums) {
					if (o.uid.equals(req.me.uid) && "手机相册".equals(o.title)) {
						a = o;
					}
				}
				if (a == null) {
					a = newAlbum(st, albums, req.me.uid, "手机相册");
				}
			} else {
				a = album(albums, req.param("albumid"));
				if (a == null || !a.uid.equals(req.me.uid)) {
					return StubServer.fail(0, "相册不存在");
				}
			}
			State.Item it = addPhoto(st, a, req.param("title"), req.param("location"), null, req.file);
			return StubServer.ok("pid", it.id, "large", it.extra.get("large"));
		});

		s.route("/lbsgame/buildinglist.php", req -> {
			String[] lonlat = req.param("lonlat").split(",");
			double lat, lon;
			try {
				lat = Double.parseDouble(lonlat[0].trim());
				lon = Double.parseDouble(lonlat[1].trim());
			} catch (RuntimeException e) {
				return StubServer.fail(0, "位置无效");
			}
			String[] kinds = { "广场", "大厦", "公园" };
			List<Object> buildings = new ArrayList<Object>();
			for (int k = 0; k < kinds.length; k++) {
				double blat = lat + k * 0.001;
				buildings.add(StubServer.obj("name", String.format("%s(%.3f,%.3f)", kinds[k], blat, lon), "address",
						String.format("北纬%.4f，东经%.4f", blat, lon)));
			}
			return StubServer.ok("buildings", buildings);
		});
	}

	private static Album newAlbum(State st, List<Album> albums, String uid, String title) {
		Album a = new Album();
		a.id = st.newId();
		a.uid = uid;
		a.title = title;
		a.ctime = a.mtime = st.now();
		albums.add(a);
		return a;
	}

	private static Album album(List<Album> albums, String id) {
		for (Album a : albums) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	/** The photos of uid's album albumId, newest first. */
	static List<State.Item> photos(State st, String uid, Object albumId) {
		List<State.Item> out = st.itemsBy("1", Collections.singleton(uid));
		out.removeIf(it -> !String.valueOf(albumId).equals(String.valueOf(it.extra.get("albumid"))));
		return out;
	}

	/** Posts a photo into the album; path null: /pic/photo/<id>.jpg. */
	private static State.Item addPhoto(State st, Album a, String title, String location, String path, byte[] data) {
		State.Item it = st.addItem("1", a.uid, title, "");
		it.privacy = a.privacy;
		String url = st.addPicture(path == null ? "/pic/photo/" + it.id + ".jpg" : path, data);
		Map<String, Object> extra = it.extra;
		extra.put("albumid", a.id);
		extra.put("albumtitle", a.title);
		extra.put("thumbnail", url);
		extra.put("large", url);
		if (!location.isEmpty()) {
			extra.put("location", location);
		}
		a.mtime = it.ctime;
		return it;
	}
}
