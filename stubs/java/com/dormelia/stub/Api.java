// Stand-in for the app's backend: the stub server's state and the logic of every API call.
package com.dormelia.stub;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The backend the app talks to (stand-in for the service behind HttpManage.base_url): every
 * "/Second/&lt;name&gt;" request of HttpRequest, HttpDiscoverRequest and HttpMessageRequest, and the state
 * behind the IM relay. State lives in memory, seeded from stubs/server-data.txt. All methods run under
 * this object's lock. Times in replies ("create_time") are Unix seconds.
 */
public final class Api {
	/** Requests that need no session. */
	private static final Set<String> OPEN = new HashSet<String>(java.util.Arrays.asList("login", "register",
			"getcode", "findpaswd", "getshool"));
	/** The service's own IM account (notices from the service). */
	static final String SYSTEM_UID = "10000";
	private static final int PAGE = 10;

	/** A refused request: becomes {"status":status,"msg":msg} (plus "error" when not 0). */
	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final int error;

		Failure(int status, String msg) {
			this(status, 0, msg);
		}

		Failure(int status, int error, String msg) {
			super(msg);
			this.status = status;
			this.error = error;
		}
	}

	static final class User {
		String uid, phone, password, sid, session, imPassword, address = "";
		int lat, lng;
		final Set<String> follows = new LinkedHashSet<String>();
		final Set<String> blocked = new HashSet<String>();
		/** Notices of new reviews, by secret id (the latest review wins). */
		final LinkedHashMap<Long, Map<String, Object>> notices = new LinkedHashMap<Long, Map<String, Object>>();
		/** IM messages waiting for the next poll. */
		final List<Map<String, Object>> inbox = new ArrayList<Map<String, Object>>();
	}

	static final class School {
		String id, cityId, name, icon;
	}

	static final class Topic {
		int id;
		String content, img;
		long created;
	}

	static final class Secret {
		long id, created;
		String uid, sid, content, background;
		int topicId, floors;
		final Set<String> praisers = new HashSet<String>(), reporters = new HashSet<String>();
		final List<Review> reviews = new ArrayList<Review>();
	}

	static final class Review {
		long id, created;
		Secret secret;
		String uid, content, icon;
		int floor;
		final Set<String> praisers = new HashSet<String>(), reporters = new HashSet<String>();
	}

	static final class App {
		int id, type, clicks;
		String name, pkg, url, describe, icon;
	}

	/** An express ("forlove") or a match ("makeTogether") entry; status 0 open, 1 matched, 2 refused. */
	static final class Entry {
		int id, status;
		long created;
		String fromUid, forTel, forName, talk;
		String boyName, girlName, boyTel, girlTel;
	}

	private final Map<String, String> cities = new LinkedHashMap<String, String>();
	private final Map<String, School> schools = new LinkedHashMap<String, School>();
	private final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
	private final Map<Integer, App> apps = new LinkedHashMap<Integer, App>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<Long, Secret> secrets = new LinkedHashMap<Long, Secret>();
	private final Map<Long, Review> reviews = new HashMap<Long, Review>();
	private final Map<Integer, Entry> expresses = new LinkedHashMap<Integer, Entry>();
	private final Map<Integer, Entry> togethers = new LinkedHashMap<Integer, Entry>();
	private final List<String[]> feedback = new ArrayList<String[]>();
	/** Files served by GET, by path ("/files/..."). */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** UpYun buckets and their form API keys. */
	final Map<String, String> buckets = new HashMap<String, String>();
	private int version;
	private String updateFile = "", updateContent = "";
	private long nextId = 1;
	private int nextUid = 10001;
	private final SecureRandom random = new SecureRandom();

	Api(List<String> seed) {
		for (String line : seed) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "city":
				cities.put(f[1], f[2]);
				break;
			case "school":
				School s = new School();
				s.id = f[1];
				s.cityId = f[2];
				s.name = f[3];
				s.icon = f[4];
				schools.put(s.id, s);
				break;
			case "topic":
				Topic t = new Topic();
				t.id = Integer.parseInt(f[1]);
				t.content = f[2];
				t.img = f[3];
				t.created = now();
				topics.put(t.id, t);
				break;
			case "app":
				App a = new App();
				a.id = Integer.parseInt(f[1]);
				a.type = Integer.parseInt(f[2]);
				a.name = f[3];
				a.pkg = f[4];
				a.url = f[5];
				a.describe = f[6];
				a.icon = f[7];
				apps.put(a.id, a);
				break;
			case "version":
				version = Integer.parseInt(f[1]);
				updateFile = f[2];
				updateContent = f[3];
				break;
			case "file":
				files.put(f[1], f[2].getBytes(java.nio.charset.StandardCharsets.UTF_8));
				break;
			case "upyun":
				buckets.put(f[1], f[2]);
				break;
			default:
				throw new IllegalArgumentException("unknown seed line: " + line);
			}
		}
	}

	// ------------------------------------------------------------------ entry points

	/**
	 * Answers "/Second/&lt;name&gt;". {@code host} is "http://host:port" of this server (for addresses in
	 * replies).
	 */
	synchronized Map<String, Object> call(String name, Map<String, String> p, String host) {
		try {
			User me = null;
			if (!OPEN.contains(name)) {
				me = sessions.get(str(p, "session"));
				if (me == null) {
					throw new Failure(401, "Please log in again");
				}
			}
			switch (name) {
			case "login": return login(p, host);
			case "register": return register(p, host);
			case "getcode": return getcode(p);
			case "findpaswd": return findpaswd(p);
			case "getshool": return getshool(p);
			case "editpaswd": return editpaswd(me, p);
			case "concern": return concern(me, p, host);
			case "concern_ensure": return concernEnsure(me, p);
			case "schoolupdate": return schoolupdate(me, p, host);
			case "schoolupdatesumbit": return schoolupdatesumbit(me, p);
			case "publish": return publish(me, p);
			case "contentlist": return contentlist(me, p, host);
			case "topiclist": return topiclist(p, host);
			case "topicdetails": return topicdetails(me, p);
			case "praise": return praise(me, p);
			case "report": return report(me, p);
			case "remove": return remove(me, p);
			case "review": return review(me, p);
			case "reviewlist": return reviewlist(me, p);
			case "warnlist": return warnlist(me);
			case "cleardata": me.notices.clear(); return ok();
			case "applist": return applist(p, host);
			case "appclick": return appclick(p);
			case "feedback": return feedback(me, p);
			case "checkversion": return checkversion(p, host);
			case "details": return details(me, p);
			case "dropout": sessions.remove(me.session); me.session = null; return ok();
			case "hxRegister": me.imPassword = md5(me.password); return ok();
			case "chatcheck": return chatcheck(me, p);
			case "hxremove": return hxremove(me, p);
			case "forlove": return forlove(me, p);
			case "forlovelist": return forlovelist(me);
			case "loveaffirm": return loveaffirm(me, p);
			case "makeTogether": return makeTogether(me, p);
			case "togetherList": return togetherList(me);
			case "togetherAffirm": return togetherAffirm(me, p);
			default: throw new Failure(404, "Unknown request: " + name);
			}
		} catch (Failure f) {
			Map<String, Object> r = Json.obj("status", f.status, "msg", f.getMessage());
			if (f.error != 0) {
				r.put("error", f.error);
			}
			return r;
		}
	}

	/** IM relay: "/im/login", "/im/send", "/im/poll" (see TEAM.md); the account exists after hxRegister. */
	synchronized Map<String, Object> im(String action, Map<String, String> p) {
		try {
			User me = users.get(str(p, "username"));
			if (me == null || me.imPassword == null) {
				throw new Failure(404, "No IM account for this user");
			}
			if (!me.imPassword.equals(str(p, "password"))) {
				throw new Failure(401, "Wrong IM password");
			}
			switch (action) {
			case "login":
				return ok();
			case "send":
				User to = users.get(str(p, "to"));
				if (to == null) {
					throw new Failure(404, "No such user");
				}
				if (to.blocked.contains(me.uid)) {
					throw new Failure(403, "This user does not accept your messages");
				}
				Object attrs = str(p, "attrs").isEmpty() ? Json.obj() : Json.parse(str(p, "attrs"));
				long time = System.currentTimeMillis();
				to.inbox.add(Json.obj("msgid", required(p, "msgid"), "from", me.uid, "to", to.uid, "text",
						str(p, "text"), "attrs", attrs, "msgtime", time));
				return Json.obj("status", 200, "msgtime", time);
			case "poll":
				List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>(me.inbox);
				me.inbox.clear();
				return Json.obj("status", 200, "messages", messages);
			default:
				throw new Failure(404, "Unknown request: " + action);
			}
		} catch (Failure f) {
			return Json.obj("status", f.status, "msg", f.getMessage());
		} catch (IllegalArgumentException e) {
			return Json.obj("status", 400, "msg", "attrs is not a JSON object");
		}
	}

	// ------------------------------------------------------------------ for tests (in-process server)

	/**
	 * Makes a user as register does (schoolId null: the first seeded school); returns uid, sid, school,
	 * session, phone.
	 */
	public synchronized Map<String, String> createUser(String phone, String md5Password, String schoolId) {
		School school = schools.get(schoolId == null ? schools.keySet().iterator().next() : schoolId);
		if (school == null) {
			throw new IllegalArgumentException("no school " + schoolId);
		}
		User u = newUser(phone, md5Password, school);
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("uid", u.uid);
		r.put("sid", u.sid);
		r.put("school", schools.get(u.sid).name);
		r.put("session", u.session);
		r.put("phone", u.phone);
		return r;
	}

	/**
	 * What the server holds about a user (null if unknown): phone, password (md5), sid, session (null
	 * after dropout), im (IM password, null before hxRegister), lat, lng, address, follows, blocked,
	 * feedback (texts sent), notices (waiting for warnlist), inbox (IM messages waiting for a poll).
	 */
	public synchronized Map<String, Object> userState(String uid) {
		User u = users.get(uid);
		if (u == null) {
			return null;
		}
		List<String> texts = new ArrayList<String>();
		for (String[] f : feedback) {
			if (f[0].equals(uid)) {
				texts.add(f[1]);
			}
		}
		return Json.obj("phone", u.phone, "password", u.password, "sid", u.sid, "session", u.session, "im",
				u.imPassword, "lat", u.lat, "lng", u.lng, "address", u.address, "follows",
				new ArrayList<String>(u.follows), "blocked", new ArrayList<String>(u.blocked), "feedback", texts,
				"notices", u.notices.size(), "inbox", u.inbox.size());
	}

	/** The verification code last sent to a phone by getcode (null if none). */
	public synchronized String verificationCode(String phone) {
		return codes.get(phone);
	}

	/** Ids of the schools of a city, in seed order. */
	public synchronized List<String> schoolIds(String cityId) {
		List<String> ids = new ArrayList<String>();
		for (School s : schools.values()) {
			if (s.cityId.equals(cityId)) {
				ids.add(s.id);
			}
		}
		return ids;
	}

	/** Sets the newest app version (checkversion, login's update url); returns the one before. */
	public synchronized int setVersion(int newest) {
		int was = version;
		version = newest;
		return was;
	}

	// ------------------------------------------------------------------ account

	private Map<String, Object> login(Map<String, String> p, String host) {
		User u = byPhone(str(p, "phone"));
		if (u == null) {
			throw new Failure(404, "This phone number is not registered");
		}
		if (!u.password.equals(str(p, "password"))) {
			throw new Failure(401, "Wrong password");
		}
		sessions.remove(u.session);
		u.session = newSession(u);
		return loginReply(u, p, host);
	}

	private Map<String, Object> register(Map<String, String> p, String host) {
		String phone = str(p, "phone");
		if (!phone.matches("\\d{5,15}")) {
			throw new Failure(400, "Please enter a valid phone number");
		}
		if (str(p, "password").isEmpty()) {
			throw new Failure(400, "Please enter a password");
		}
		if (byPhone(phone) != null) {
			throw new Failure(409, "This phone number is already registered");
		}
		User u = newUser(phone, str(p, "password"), school(str(p, "sid")));
		return loginReply(u, p, host);
	}

	private User newUser(String phone, String md5Password, School school) {
		if (byPhone(phone) != null) {
			throw new Failure(409, "This phone number is already registered");
		}
		User u = new User();
		u.uid = String.valueOf(nextUid++);
		u.phone = phone;
		u.password = md5Password;
		u.sid = school.id;
		u.session = newSession(u);
		users.put(u.uid, u);
		return u;
	}

	private Map<String, Object> loginReply(User u, Map<String, String> p, String host) {
		boolean newer = parseInt(str(p, "version"), version) < version;
		return Json.obj("status", 200, "session", u.session,
				"user", Json.obj("uid", u.uid, "sid", u.sid, "school", schools.get(u.sid).name),
				"update", Json.obj("updateurl", newer ? url(host, updateFile) : "",
						"updatecontent", newer ? updateContent : ""));
	}

	private Map<String, Object> getcode(Map<String, String> p) {
		String phone = str(p, "phone");
		if (byPhone(phone) == null) {
			throw new Failure(404, "This phone number is not registered");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		ApiServer.log("SMS to " + phone + ": your verification code is " + code);
		return ok();
	}

	private Map<String, Object> findpaswd(Map<String, String> p) {
		User u = byPhone(str(p, "phone"));
		if (u == null) {
			throw new Failure(404, "This phone number is not registered");
		}
		String code = codes.get(u.phone);
		if (code == null || !code.equals(str(p, "code"))) {
			throw new Failure(400, "Wrong verification code");
		}
		setPassword(u, required(p, "password"));
		codes.remove(u.phone);
		return ok();
	}

	private Map<String, Object> editpaswd(User me, Map<String, String> p) {
		if (!me.password.equals(str(p, "old_password"))) {
			throw new Failure(401, "The old password is wrong");
		}
		setPassword(me, required(p, "new_password"));
		return ok();
	}

	/** The IM password follows the account password (md5 of the md5 password). */
	private void setPassword(User u, String md5Password) {
		u.password = md5Password;
		if (u.imPassword != null) {
			u.imPassword = md5(md5Password);
		}
	}

	private Map<String, Object> details(User me, Map<String, String> p) {
		me.lat = parseInt(str(p, "lat"), 0);
		me.lng = parseInt(str(p, "lng"), 0);
		me.address = str(p, "address");
		return ok();
	}

	private Map<String, Object> feedback(User me, Map<String, String> p) {
		String content = str(p, "content").trim();
		if (content.isEmpty()) {
			throw new Failure(400, "Please write your feedback");
		}
		feedback.add(new String[] { me.uid, content });
		ApiServer.log("feedback from " + me.uid + ": " + content);
		return ok();
	}

	private Map<String, Object> checkversion(Map<String, String> p, String host) {
		boolean newer = parseInt(str(p, "current_version"), version) < version;
		return Json.obj("status", 200, "updateurl", newer ? url(host, updateFile) : "",
				"updatecontent", newer ? updateContent : "");
	}

	// ------------------------------------------------------------------ schools

	private Map<String, Object> getshool(Map<String, String> p) {
		String cid = str(p, "cid");
		if (!cities.containsKey(cid)) {
			cid = null;
			for (Map.Entry<String, String> c : cities.entrySet()) {
				if (c.getValue().equalsIgnoreCase(str(p, "city"))) {
					cid = c.getKey();
				}
			}
		}
		List<Object> list = new ArrayList<Object>();
		for (School s : schools.values()) {
			if (s.cityId.equals(cid)) {
				list.add(Json.obj("id", s.id, "shool_name", s.name));
			}
		}
		return Json.obj("status", 200, "lists", list);
	}

	private Map<String, Object> concern(User me, Map<String, String> p, String host) {
		String name = str(p, "name").trim();
		if (!name.isEmpty()) {
			return Json.obj("status", 200, "list", search(name, host));
		}
		List<Object> yet = new ArrayList<Object>();
		for (String id : me.follows) {
			yet.add(schoolJson(schools.get(id), host));
		}
		return Json.obj("status", 200, "yet_count", yet.isEmpty() ? 0 : 1, "yet_list", yet, "list", hot(host));
	}

	private Map<String, Object> concernEnsure(User me, Map<String, String> p) {
		School s = school(str(p, "school_id"));
		int type = parseInt(str(p, "type"), 0);
		if (type == 1) {
			if (!me.follows.add(s.id)) {
				throw new Failure(409, "You already follow this school");
			}
		} else if (type == 2) {
			if (!me.follows.remove(s.id)) {
				throw new Failure(409, "You do not follow this school");
			}
		} else {
			throw new Failure(400, "Unknown type");
		}
		return ok();
	}

	private Map<String, Object> schoolupdate(User me, Map<String, String> p, String host) {
		String name = str(p, "name").trim();
		School mine = schools.get(me.sid);
		return Json.obj("status", 200, "myschool", Json.obj("id", mine.id, "shool_name", mine.name),
				"list", name.isEmpty() ? hot(host) : search(name, host));
	}

	private Map<String, Object> schoolupdatesumbit(User me, Map<String, String> p) {
		School s = school(str(p, "sid"));
		if (s.id.equals(me.sid)) {
			throw new Failure(409, "This is already your school");
		}
		me.sid = s.id;
		return ok();
	}

	/** Schools by people plus secrets, most first (ties in seed order). */
	private List<Object> hot(String host) {
		List<School> all = new ArrayList<School>(schools.values());
		all.sort(Comparator.comparingInt((School s) -> -(people(s) + secretCount(s))));
		List<Object> list = new ArrayList<Object>();
		for (School s : all.subList(0, Math.min(20, all.size()))) {
			list.add(schoolJson(s, host));
		}
		return list;
	}

	private List<Object> search(String name, String host) {
		List<Object> list = new ArrayList<Object>();
		for (School s : schools.values()) {
			if (s.name.toLowerCase().contains(name.toLowerCase())) {
				list.add(schoolJson(s, host));
			}
		}
		return list;
	}

	private Map<String, Object> schoolJson(School s, String host) {
		return Json.obj("id", s.id, "icon", url(host, s.icon), "shool_name", s.name, "people_num", people(s),
				"secret_num", secretCount(s), "city", cities.get(s.cityId));
	}

	private int people(School s) {
		int n = 0;
		for (User u : users.values()) {
			n += u.sid.equals(s.id) ? 1 : 0;
		}
		return n;
	}

	private int secretCount(School s) {
		int n = 0;
		for (Secret m : secrets.values()) {
			n += m.sid.equals(s.id) ? 1 : 0;
		}
		return n;
	}

	// ------------------------------------------------------------------ secrets

	private Map<String, Object> publish(User me, Map<String, String> p) {
		String content = str(p, "content").trim();
		if (content.isEmpty()) {
			throw new Failure(400, "Please write your secret");
		}
		int topicId = parseInt(str(p, "topic_id"), 0);
		if (topicId != 0 && !topics.containsKey(topicId)) {
			throw new Failure(404, "This topic does not exist");
		}
		Secret s = new Secret();
		s.id = nextId++;
		s.uid = me.uid;
		s.sid = me.sid;
		s.content = content;
		s.background = str(p, "background").isEmpty() ? "##background_big_00" : str(p, "background");
		s.topicId = topicId;
		s.created = now();
		secrets.put(s.id, s);
		return Json.obj("status", 200, "id", s.id);
	}

	private Map<String, Object> contentlist(User me, Map<String, String> p, String host) {
		int type = parseInt(str(p, "type"), 0);
		List<Secret> list = new ArrayList<Secret>();
		if (type == 1) {
			String sid = str(p, "sid").isEmpty() ? me.sid : str(p, "sid");
			for (Secret s : secrets.values()) {
				if (s.sid.equals(sid)) {
					list.add(s);
				}
			}
			list.sort(Comparator.comparingLong((Secret s) -> -s.id));
		} else if (type == 3) {
			list.addAll(secrets.values());
			list.sort(Comparator.comparingLong((Secret s) -> -(s.praisers.size() + s.reviews.size()))
					.thenComparingLong(s -> -s.id));
		} else {
			throw new Failure(400, "Unknown list type");
		}
		Map<String, Object> r = page(me, list, parseInt(str(p, "page"), 1));
		if (type == 3) {
			List<Object> info = new ArrayList<Object>();
			for (Topic t : topics.values()) {
				info.add(Json.obj("id", t.id, "content", t.content, "img", url(host, t.img)));
			}
			r.put("info", info);
		}
		return r;
	}

	private Map<String, Object> topiclist(Map<String, String> p, String host) {
		List<Topic> all = new ArrayList<Topic>(topics.values());
		int page = Math.max(1, parseInt(str(p, "page"), 1));
		int from = Math.min((page - 1) * PAGE, all.size()), to = Math.min(from + PAGE, all.size());
		List<Object> list = new ArrayList<Object>();
		for (Topic t : all.subList(from, to)) {
			int n = 0;
			for (Secret s : secrets.values()) {
				n += s.topicId == t.id ? 1 : 0;
			}
			list.add(Json.obj("id", t.id, "img", url(host, t.img), "content", t.content, "create_time", t.created,
					"secret_num", n));
		}
		return Json.obj("status", 200, "list", list, "pageno", to < all.size() ? page + 1 : 0);
	}

	private Map<String, Object> topicdetails(User me, Map<String, String> p) {
		int topicId = parseInt(str(p, "topic_id"), 0);
		if (!topics.containsKey(topicId)) {
			throw new Failure(404, "This topic does not exist");
		}
		List<Secret> list = new ArrayList<Secret>();
		for (Secret s : secrets.values()) {
			if (s.topicId == topicId) {
				list.add(0, s);
			}
		}
		return page(me, list, parseInt(str(p, "page"), 1));
	}

	/** One page of secrets: "lists" and "allpage" (the next page, 0 when there is none). */
	private Map<String, Object> page(User me, List<Secret> all, int page) {
		page = Math.max(1, page);
		int from = Math.min((page - 1) * PAGE, all.size()), to = Math.min(from + PAGE, all.size());
		List<Object> lists = new ArrayList<Object>();
		for (Secret s : all.subList(from, to)) {
			lists.add(mimiJson(me, s));
		}
		return Json.obj("status", 200, "lists", lists, "allpage", to < all.size() ? page + 1 : 0);
	}

	/** fromtype: 1 the viewer's school, 2 a school the viewer follows, 3 another school. */
	private Map<String, Object> mimiJson(User me, Secret s) {
		int fromtype = s.sid.equals(me.sid) ? 1 : me.follows.contains(s.sid) ? 2 : 3;
		return Json.obj("id", s.id, "uid", s.uid, "content", s.content, "create_time", s.created,
				"fromtype", fromtype, "fromname", schools.get(s.sid).name, "background", s.background,
				"icon", icon(s.uid, 0), "praise", s.praisers.size(), "review", s.reviews.size(),
				"ispraise", s.praisers.contains(me.uid) ? 1 : 0);
	}

	private Map<String, Object> praise(User me, Map<String, String> p) {
		Set<String> praisers = target(p).praisers;
		if (!praisers.remove(me.uid)) {
			praisers.add(me.uid);
		}
		return Json.obj("status", 200, "praise", praisers.size(), "ispraise", praisers.contains(me.uid) ? 1 : 0);
	}

	private Map<String, Object> report(User me, Map<String, String> p) {
		Target t = target(p);
		t.reporters.add(me.uid);
		ApiServer.log("report by " + me.uid + " of " + (t.review != null ? "review " : "secret ") + str(p, "id")
				+ " (" + t.reporters.size() + " reports)");
		return ok();
	}

	private Map<String, Object> remove(User me, Map<String, String> p) {
		Target t = target(p);
		if (t.review != null) {
			if (!t.review.uid.equals(me.uid)) {
				throw new Failure(403, "You can only delete your own reviews");
			}
			t.review.secret.reviews.remove(t.review);
			reviews.remove(t.review.id);
		} else {
			if (!t.secret.uid.equals(me.uid)) {
				throw new Failure(403, "You can only delete your own secrets");
			}
			secrets.remove(t.secret.id);
			for (Review r : t.secret.reviews) {
				reviews.remove(r.id);
			}
			for (User u : users.values()) {
				u.notices.remove(t.secret.id);
			}
		}
		return ok();
	}

	/** The secret (type 1) or review (type 2) a praise/report/remove names. */
	private static final class Target {
		Secret secret;
		Review review;
		Set<String> praisers, reporters;
	}

	private Target target(Map<String, String> p) {
		int type = parseInt(str(p, "type"), 0);
		long id = parseLong(str(p, "id"));
		Target t = new Target();
		if (type == 1) {
			t.secret = secrets.get(id);
			if (t.secret == null) {
				throw new Failure(404, 100001, "This secret no longer exists");
			}
			t.praisers = t.secret.praisers;
			t.reporters = t.secret.reporters;
		} else if (type == 2) {
			t.review = reviews.get(id);
			if (t.review == null) {
				throw new Failure(404, "This review no longer exists");
			}
			t.praisers = t.review.praisers;
			t.reporters = t.review.reporters;
		} else {
			throw new Failure(400, "Unknown type");
		}
		return t;
	}

	private Map<String, Object> review(User me, Map<String, String> p) {
		Secret s = secret(p);
		String content = str(p, "content").trim();
		if (content.isEmpty()) {
			throw new Failure(400, "Please write your review");
		}
		Review r = new Review();
		r.id = nextId++;
		r.secret = s;
		r.uid = me.uid;
		r.content = content;
		r.floor = ++s.floors;
		r.icon = icon(me.uid, s.id);
		r.created = now();
		s.reviews.add(r);
		reviews.put(r.id, r);
		User owner = users.get(s.uid);
		if (owner != null && !owner.uid.equals(me.uid)) {
			owner.notices.remove(s.id);
			owner.notices.put(s.id, Json.obj("id", s.id, "content", content, "background", s.background));
		}
		return Json.obj("status", 200, "id", r.id, "floor", r.floor);
	}

	/**
	 * The secret ("lists", one object) and all its reviews by floor. Flags: buidler = written by the
	 * secret's author; owner = written by the viewer; ones = the viewer may remove it (own review).
	 */
	private Map<String, Object> reviewlist(User me, Map<String, String> p) {
		Secret s = secret(p);
		List<Object> list = new ArrayList<Object>();
		for (Review r : s.reviews) {
			int mine = r.uid.equals(me.uid) ? 1 : 0;
			list.add(Json.obj("buidler", r.uid.equals(s.uid) ? 1 : 0, "id", r.id, "icon", r.icon, "create_time",
					r.created, "content", r.content, "praise", r.praisers.size(), "ispraise",
					r.praisers.contains(me.uid) ? 1 : 0, "owner", mine, "ones", mine, "floor", r.floor));
		}
		return Json.obj("status", 200, "lists", mimiJson(me, s), "reviewlist", list);
	}

	private Secret secret(Map<String, String> p) {
		Secret s = secrets.get(parseLong(str(p, "mimi_id")));
		if (s == null) {
			throw new Failure(404, 100001, "This secret no longer exists");
		}
		return s;
	}

	/** New reviews of the caller's secrets since the last call, oldest first: id is the secret's id. */
	private Map<String, Object> warnlist(User me) {
		List<Object> list = new ArrayList<Object>(me.notices.values());
		me.notices.clear();
		return Json.obj("status", 200, "list", list);
	}

	// ------------------------------------------------------------------ apps

	private Map<String, Object> applist(Map<String, String> p, String host) {
		int type = parseInt(str(p, "type"), 0);
		if (type < 1 || type > 5) {
			throw new Failure(400, "Unknown app type");
		}
		List<Object> list = new ArrayList<Object>();
		for (App a : apps.values()) {
			if (a.type == type) {
				list.add(Json.obj("id", a.id, "icon", url(host, a.icon), "name", a.name, "url", url(host, a.url),
						"describe", a.describe, "app_name", a.pkg, "click_num", a.clicks));
			}
		}
		return Json.obj("status", 200, "list", list);
	}

	private Map<String, Object> appclick(Map<String, String> p) {
		App a = apps.get(parseInt(str(p, "app_id"), -1));
		if (a == null) {
			throw new Failure(404, "No such app");
		}
		a.clicks++;
		return ok();
	}

	// ------------------------------------------------------------------ chat

	private Map<String, Object> chatcheck(User me, Map<String, String> p) {
		User to = user(str(p, "touid"));
		if (to == me) {
			throw new Failure(400, "You cannot chat with yourself");
		}
		if (to.blocked.contains(me.uid) || me.blocked.contains(to.uid)) {
			throw new Failure(403, "You cannot chat with this user");
		}
		return ok();
	}

	/** type 1 removes (blocks) the user: their messages are refused; type 2 takes them back. */
	private Map<String, Object> hxremove(User me, Map<String, String> p) {
		User other = user(str(p, "remove_uid"));
		int type = parseInt(str(p, "type"), 0);
		if (type == 1) {
			me.blocked.add(other.uid);
		} else if (type == 2) {
			me.blocked.remove(other.uid);
		} else {
			throw new Failure(400, "Unknown type");
		}
		return ok();
	}

	/** A message from the service's account (uid 10000) into a user's IM queue. */
	private void notify(User to, String text) {
		to.inbox.add(Json.obj("msgid", "sys" + (nextId++), "from", SYSTEM_UID, "to", to.uid, "text", text,
				"attrs", Json.obj(), "msgtime", System.currentTimeMillis()));
	}

	// ------------------------------------------------------------------ discover: express and match

	private Map<String, Object> forlove(User me, Map<String, String> p) {
		String tel = required(p, "for_tel"), name = required(p, "for_name");
		if (tel.equals(me.phone)) {
			throw new Failure(400, "You cannot express to yourself");
		}
		for (Entry e : expresses.values()) {
			if (e.fromUid.equals(me.uid) && e.forTel.equals(tel) && e.status == 0) {
				throw new Failure(409, "You already expressed to this person");
			}
		}
		Entry e = new Entry();
		e.id = expresses.size() + 1;
		e.fromUid = me.uid;
		e.forTel = tel;
		e.forName = name;
		e.talk = str(p, "heart_talk");
		e.created = now();
		expresses.put(e.id, e);
		User other = byPhone(tel);
		if (other != null) {
			for (Entry back : expresses.values()) {
				if (back.fromUid.equals(other.uid) && back.forTel.equals(me.phone) && back.status == 0) {
					back.status = e.status = 1;
					matched(me, other);
					break;
				}
			}
		}
		return ok();
	}

	/** Entries the caller sent or that name the caller's phone; uid is the sender, for_uid the named person's uid. */
	private Map<String, Object> forlovelist(User me) {
		List<Object> list = new ArrayList<Object>();
		for (Entry e : expresses.values()) {
			if (e.fromUid.equals(me.uid) || e.forTel.equals(me.phone)) {
				User to = byPhone(e.forTel);
				list.add(0, Json.obj("id", e.id, "uid", e.fromUid, "for_uid", to == null ? "" : to.uid, "for_status", e.status,
						"for_name", e.forName, "create_time", e.created));
			}
		}
		return Json.obj("status", 200, "list", list);
	}

	private Map<String, Object> loveaffirm(User me, Map<String, String> p) {
		Entry e = expresses.get(parseInt(str(p, "id"), -1));
		if (e == null || !e.forTel.equals(me.phone)) {
			throw new Failure(404, "No such express for you");
		}
		return affirm(e, me, users.get(e.fromUid), parseInt(str(p, "status"), 0));
	}

	private Map<String, Object> makeTogether(User me, Map<String, String> p) {
		String boyTel = required(p, "boy_tel"), girlTel = required(p, "girl_tel");
		if (!me.phone.equals(boyTel) && !me.phone.equals(girlTel) || boyTel.equals(girlTel)) {
			throw new Failure(400, "One of the two phone numbers must be yours, the other someone else's");
		}
		Entry e = new Entry();
		e.id = togethers.size() + 1;
		e.fromUid = me.uid;
		e.boyName = required(p, "boy_name");
		e.girlName = required(p, "girl_name");
		e.boyTel = boyTel;
		e.girlTel = girlTel;
		e.talk = str(p, "content");
		e.created = now();
		togethers.put(e.id, e);
		User other = byPhone(me.phone.equals(boyTel) ? girlTel : boyTel);
		if (other != null) {
			for (Entry back : togethers.values()) {
				if (back.fromUid.equals(other.uid) && back.boyTel.equals(boyTel) && back.girlTel.equals(girlTel)
						&& back.status == 0) {
					back.status = e.status = 1;
					matched(me, other);
					break;
				}
			}
		}
		return ok();
	}

	/** Entries naming the caller's phone; uid is the sender, for_uid the other person of the two. */
	private Map<String, Object> togetherList(User me) {
		List<Object> list = new ArrayList<Object>();
		for (Entry e : togethers.values()) {
			if (e.fromUid.equals(me.uid) || e.boyTel.equals(me.phone) || e.girlTel.equals(me.phone)) {
				User other = byPhone(e.boyTel.equals(me.phone) ? e.girlTel : e.boyTel);
				list.add(0, Json.obj("id", e.id, "uid", e.fromUid, "for_uid", other == null ? "" : other.uid,
						"boy_name", e.boyName, "girl_name", e.girlName, "boy_tel", e.boyTel, "girl_tel", e.girlTel,
						"content", e.talk, "for_status", e.status, "create_time", e.created));
			}
		}
		return Json.obj("status", 200, "list", list);
	}

	private Map<String, Object> togetherAffirm(User me, Map<String, String> p) {
		Entry e = togethers.get(parseInt(str(p, "id"), -1));
		if (e == null || e.fromUid.equals(me.uid) || !e.boyTel.equals(me.phone) && !e.girlTel.equals(me.phone)) {
			throw new Failure(404, "No such invitation for you");
		}
		return affirm(e, me, users.get(e.fromUid), parseInt(str(p, "status"), 0));
	}

	/** The named person answers an open entry: 1 agrees (matched), 2 refuses. */
	private Map<String, Object> affirm(Entry e, User me, User sender, int answer) {
		if (e.status != 0) {
			throw new Failure(409, "This has already been answered");
		}
		if (answer == 1) {
			e.status = 1;
			matched(me, sender);
		} else if (answer == 2) {
			e.status = 2;
		} else {
			throw new Failure(400, "Unknown status");
		}
		return ok();
	}

	private void matched(User a, User b) {
		notify(a, "It's a match! You can chat now.");
		notify(b, "It's a match! You can chat now.");
	}

	// ------------------------------------------------------------------ helpers

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private User user(String uid) {
		User u = users.get(uid);
		if (u == null) {
			throw new Failure(404, "No such user");
		}
		return u;
	}

	private School school(String id) {
		School s = schools.get(id);
		if (s == null) {
			throw new Failure(404, "Please choose a school from the list");
		}
		return s;
	}

	private String newSession(User u) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		String session = hex(b);
		sessions.put(session, u);
		return session;
	}

	/** One of the art names icon_000..icon_009, fixed for a user within a secret. */
	private static String icon(String uid, long secretId) {
		return String.format("icon_%03d", Math.floorMod((uid + "/" + secretId).hashCode(), 10));
	}

	private static String url(String host, String path) {
		return path.startsWith("/") ? host + path : path;
	}

	private static Map<String, Object> ok() {
		return Json.obj("status", 200);
	}

	private static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null || v.equals("null") ? "" : v;
	}

	private static String required(Map<String, String> p, String key) {
		String v = str(p, key).trim();
		if (v.isEmpty()) {
			throw new Failure(400, "Missing " + key);
		}
		return v;
	}

	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw new Failure(400, "Bad id");
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
