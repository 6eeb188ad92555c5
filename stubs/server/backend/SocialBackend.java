/*
 * The social-API part of the backend stand-in: registration and sign-in of accounts, leaderboards and
 * scores, achievements (each unlocked by a score on a board), challenges, friend requests, user infos,
 * newsfeed posts, screenshots, recommendations, install referrers, awards and payments with papayas
 * (the balance is BillingBackend's). All in memory; each answer is computed from this state and the
 * request.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SocialBackend {
	/** An achievement: unlocked once the user's score on board reaches score. */
	public static final class Achievement {
		final int id;
		final String title;
		final String description;
		final String board;
		final int score;

		Achievement(int id, String title, String description, String board, int score) {
			this.id = id;
			this.title = title;
			this.description = description;
			this.board = board;
			this.score = score;
		}
	}

	public static final List<Achievement> ACHIEVEMENTS = List.of(
			new Achievement(1, "First points", "Score 10 points", "", 10),
			new Achievement(2, "Century", "Score 100 points", "", 100),
			new Achievement(3, "Speed runner", "Score 50 on the speed board", "speed", 50));

	/** A challenge sent from one user to another; status 0 until the receiver changes it. */
	public static final class Challenge {
		public final int id;
		public final int cid;
		public final int sender;
		public final int receiver;
		public final String message;
		public final String payload;
		public volatile int status;

		Challenge(int id, int cid, int sender, int receiver, String message, String payload) {
			this.id = id;
			this.cid = cid;
			this.sender = sender;
			this.receiver = receiver;
			this.message = message;
			this.payload = payload;
		}
	}

	private static BackendServer server;
	/** Registered accounts: email to [uid, password]. */
	private static final Map<String, Object[]> accounts = new ConcurrentHashMap<String, Object[]>();
	/** Board name ("" is the default board) to uid to score. */
	public static final Map<String, Map<Integer, Integer>> boards = new ConcurrentHashMap<String, Map<Integer, Integer>>();
	public static final Map<Integer, Challenge> challenges = new ConcurrentHashMap<Integer, Challenge>();
	/** Friend requests as [from, to]. */
	public static final List<int[]> friendRequests = new CopyOnWriteArrayList<int[]>();
	/** Per uid: newsfeed posts, screenshots, recommendations, install referrers. */
	public static final Map<Integer, List<JSONObject>> feeds = new ConcurrentHashMap<Integer, List<JSONObject>>();
	public static final Map<Integer, List<byte[]>> screenshots = new ConcurrentHashMap<Integer, List<byte[]>>();
	public static final Map<Integer, List<String>> recommendations = new ConcurrentHashMap<Integer, List<String>>();
	public static final Map<Integer, List<String>> referrers = new ConcurrentHashMap<Integer, List<String>>();
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private SocialBackend() {
	}

	static void install(BackendServer s) {
		server = s;
		s.handle("social/json_register", SocialBackend::register);
		s.handle("social/json_signin", SocialBackend::signin);
		s.handle("social/json_updatescore", SocialBackend::updateScore);
		s.handle("social/json_achievementlist", r -> {
			if (r.user == null) {
				return null;
			}
			JSONArray list = new JSONArray();
			for (Achievement a : ACHIEVEMENTS) {
				list.put(achievement(a, r.user.uid));
			}
			return list;
		});
		s.handle("social/json_loadachievement", r -> {
			for (Achievement a : ACHIEVEMENTS) {
				if (r.user != null && String.valueOf(a.id).equals(r.params.get("aid"))) {
					return achievement(a, r.user.uid);
				}
			}
			return null;
		});
		s.handle("social/json_socialquery", r -> r.user == null ? null : query(r));
		s.handle("social/json_award", r -> {
			int papayas = Integer.parseInt(r.params.getOrDefault("papayas", "0"));
			if (r.user == null || papayas <= 0) {
				return new JSONObject().put("status", -1).put("error", "Invalid award");
			}
			BillingBackend.add(r.user, papayas);
			return new JSONObject().put("status", 0).put("papayas", BillingBackend.balance(r.user));
		});
		s.handle("social/json_postnewsfeed", r -> {
			if (r.user == null) {
				return null;
			}
			JSONObject post = new JSONObject().put("message", r.params.get("message")).put("type", Integer.parseInt(r.params.get("type")))
					.put("uri", r.params.get("uri"));
			add(feeds, r.user.uid, post);
			return new JSONArray();
		});
		s.handle("social/social/json_uploadscreenshot", r -> {
			if (r.user == null) {
				return null;
			}
			byte[] photo = Base64.getDecoder().decode(r.params.getOrDefault("photo", ""));
			add(screenshots, r.user.uid, photo);
			return new JSONObject().put("status", photo.length > 0 ? 0 : -1);
		});
		s.handle("social/json_recommend", r -> {
			if (r.user == null) {
				return null;
			}
			add(recommendations, r.user.uid, r.params.get("pname") + ":" + r.params.get("message"));
			return new JSONObject().put("status", 0);
		});
		s.handle("social/home/json_new_install_code", r -> {
			if (r.user == null) {
				return null;
			}
			add(referrers, r.user.uid, r.params.get("referer"));
			return new JSONObject().put("status", 0);
		});
		s.handle("social/json_get_credit_and_iab_list", r -> {
			if (r.user == null) {
				return null;
			}
			JSONArray list = new JSONArray();
			for (BillingBackend.Pack p : BillingBackend.PACKS) {
				list.put(new JSONObject().put("papayas", p.papayas).put("item", p.item));
			}
			return new JSONObject().put("papayas", BillingBackend.balance(r.user)).put("iab_list", list);
		});
		s.handle("social/json_payment", SocialBackend::pay);
		// the user's scores come with each login
		s.onLogin((user, reply) -> {
			JSONArray scores = scores(user.uid);
			if (scores.length() > 0) {
				reply.put(new JSONArray().put(4).put(scores));
			}
		});
	}

	/** Adds item to uid's list in one step, so a new list is never seen empty. */
	static <T> void add(Map<Integer, List<T>> m, int uid, T item) {
		m.compute(uid, (k, list) -> {
			List<T> l = list == null ? new CopyOnWriteArrayList<T>() : list;
			l.add(item);
			return l;
		});
	}

	public static int score(String board, int uid) {
		Map<Integer, Integer> b = boards.get(board);
		Integer s = b == null ? null : b.get(uid);
		return s == null ? 0 : s;
	}

	private static JSONArray scores(int uid) {
		JSONArray a = new JSONArray();
		for (Map.Entry<String, Map<Integer, Integer>> e : boards.entrySet()) {
			Integer s = e.getValue().get(uid);
			if (s != null) {
				a.put(e.getKey()).put(s.intValue());
			}
		}
		return a;
	}

	private static JSONObject achievement(Achievement a, int uid) throws Exception {
		return new JSONObject().put("id", a.id).put("title", a.title).put("description", a.description)
				.put("unlocked", score(a.board, uid) >= a.score);
	}

	/**
	 * A guest registers its own account (it stops being casual); anyone else gets a new account. The
	 * reply's payloads: the nickname (3) and the credential to log in with (10001). A taken email
	 * gets no payload.
	 */
	private static Object register(BackendServer.Request r) {
		String nickname = r.params.get("nickname");
		String email = r.params.get("email");
		String password = r.params.get("password");
		if (nickname == null || email == null || password == null || accounts.containsKey(email)) {
			return new JSONArray();
		}
		BackendServer.User u = r.user != null && r.user.casual ? r.user : server.newUser();
		u.nickname = nickname;
		u.casual = false;
		accounts.put(email, new Object[] {u.uid, password});
		return new JSONArray().put(new JSONArray().put(3).put(nickname)).put(new JSONArray().put(10001).put(u.credential).put(0));
	}

	/** The account of email and password gives its credential (10001); a wrong pair gets no payload. */
	private static Object signin(BackendServer.Request r) {
		Object[] a = accounts.get(r.params.getOrDefault("email", ""));
		if (a == null || !a[1].equals(r.params.get("password"))) {
			return new JSONArray();
		}
		BackendServer.User u = server.users.get((Integer) a[0]);
		return new JSONArray().put(new JSONArray().put(10001).put(u.credential).put(u.casual ? 1 : 0));
	}

	/**
	 * update=1 sets the score, update=0 adds value to it; sig must be the client's signature of board
	 * and value. The reply's payloads: the user's scores (4), a notice (6) for a new best and one (5)
	 * for each achievement the score unlocks.
	 */
	private static Object updateScore(BackendServer.Request r) throws Exception {
		String board = r.params.getOrDefault("name", "");
		int value = Integer.parseInt(r.params.get("value"));
		if (r.user == null || !md5("papaya social 1.7_" + board + "_" + value).equals(r.params.get("sig"))) {
			return null;
		}
		Map<Integer, Integer> b = boards.computeIfAbsent(board, k -> new ConcurrentHashMap<Integer, Integer>());
		int old = score(board, r.user.uid);
		int now = "1".equals(r.params.get("update")) ? value : old + value;
		b.put(r.user.uid, now);
		JSONArray reply = new JSONArray().put(new JSONArray().put(4).put(scores(r.user.uid)));
		if (now > old) {
			reply.put(new JSONArray().put(6).put("").put("New best score: " + now)
					.put(board.isEmpty() ? "static_leaderboard" : "static_leaderboard?name=" + board));
		}
		for (Achievement a : ACHIEVEMENTS) {
			if (a.board.equals(board) && old < a.score && now >= a.score) {
				reply.put(new JSONArray().put(5).put("Achievement unlocked").put("").put(a.title).put("static_achievement")
						.put(5000).put("bottom").put(a.description));
			}
		}
		return reply;
	}

	/** The papayas of a payment are taken from the balance when it covers them: status 1, else 0. */
	private static Object pay(BackendServer.Request r) throws Exception {
		if (r.user == null) {
			return null;
		}
		int price = Integer.parseInt(r.params.get("unit_price")) * Integer.parseInt(r.params.get("amount"));
		if (price < 0 || !BillingBackend.spend(r.user, price)) {
			return new JSONObject().put("status", 0).put("error", "Not enough papayas");
		}
		String tid = "p" + nextId.getAndIncrement();
		return new JSONObject().put("status", 1).put("tid", tid).put("receipt", tid + ":" + r.user.uid + ":" + r.params.get("name"));
	}

	private static JSONObject query(BackendServer.Request r) throws Exception {
		String api = r.params.getOrDefault("api", "");
		int uid = r.user.uid;
		switch (api) {
		case "w_send_challenge": {
			int receiver = Integer.parseInt(r.params.get("rid"));
			if (!server.users.containsKey(receiver)) {
				return error("No such user");
			}
			Challenge c = new Challenge(nextId.getAndIncrement(), Integer.parseInt(r.params.get("cid")), uid, receiver,
					r.params.get("msg"), r.params.get("payload"));
			challenges.put(c.id, c);
			return new JSONObject().put("status", 0).put("id", c.id);
		}
		case "w_update_challenge_status": {
			Challenge c = challenges.get(Integer.parseInt(r.params.get("rid")));
			if (c == null || c.receiver != uid) {
				return error("No such challenge");
			}
			c.status = Integer.parseInt(r.params.get("status"));
			return new JSONObject().put("status", 0).put("id", c.id).put("challenge_status", c.status);
		}
		case "send_friend_request": {
			int to = Integer.parseInt(r.params.get("uid"));
			if (to == uid || !server.users.containsKey(to)) {
				return error("No such user");
			}
			for (int[] fr : friendRequests) {
				if (fr[0] == uid && fr[1] == to) {
					return error("Already requested");
				}
			}
			friendRequests.add(new int[] {uid, to});
			return new JSONObject().put("status", 0);
		}
		case "get_user_infos": {
			JSONArray infos = new JSONArray();
			for (String id : r.params.getOrDefault("uids", "").split(",")) {
				BackendServer.User u = id.isEmpty() ? null : server.users.get(Integer.parseInt(id.trim()));
				if (u != null) {
					infos.put(new JSONObject().put("uid", u.uid).put("nickname", u.nickname));
				}
			}
			return new JSONObject().put("status", 0).put("users", infos);
		}
		default:
			return error("Unknown api " + api);
		}
	}

	private static JSONObject error(String message) throws Exception {
		return new JSONObject().put("status", -1).put("error", message);
	}

	private static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder(32);
		for (byte d : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			b.append(Character.forDigit((d >> 4) & 0xf, 16)).append(Character.forDigit(d & 0xf, 16));
		}
		return b.toString();
	}
}
