/*
 * Stand-in for the backend's check-in paths, part of the backend stand-in (BackendServer): it
 * classifies packages from a small list it keeps (misc/check_package), records check-ins per user,
 * game and day and answers each with a result page built from them (misc/json_cg_checkin), and
 * adds up the event counters the client uploads (misc/json_cg_log). All state is in memory.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckinBackend {
	/** App types as the client stores them: 0 game, 1 nongame, 3 not found, 4 first-party game. */
	static final Map<String, Integer> KNOWN_APPS = Map.of(
			"com.jalvedex.papayaDiamond", 4,
			"com.ggnes.contra", 0,
			"com.ggnes.tank", 0,
			"com.example.notes", 1);
	private static final int NOT_FOUND = 3;
	private static final int SCORE = 10;

	/** "uid package" to the days checked in. */
	private static final Map<String, Map<LocalDate, Boolean>> checkins = new ConcurrentHashMap<String, Map<LocalDate, Boolean>>();
	/** "eventpackage eventtype" to the uploaded count. */
	private static final Map<String, Integer> events = new ConcurrentHashMap<String, Integer>();

	private CheckinBackend() {
	}

	static void install(BackendServer s) {
		s.handle("social/misc/check_package", r -> classify(r.params.get("packages")));
		s.handle("social/misc/json_cg_checkin", r -> {
			try {
				return checkin(s, r.params);
			} catch (JSONException e) {
				return null;
			}
		});
		s.handle("social/misc/json_cg_log", r -> log(r.params.get("e")));
	}

	private static Object classify(String packages) {
		JSONObject reply = new JSONObject();
		try {
			JSONArray list = new JSONArray(packages);
			for (int i = 0; i < list.length(); i++) {
				String pkg = list.getString(i);
				reply.put(pkg, KNOWN_APPS.getOrDefault(pkg, NOT_FOUND));
			}
		} catch (JSONException | NullPointerException e) {
			return null;
		}
		return reply;
	}

	/**
	 * res -1 when the credential names no user; else the day's check-in is recorded: res 1 with
	 * the score the first time in a day, 0 (already checked in) after that.
	 */
	private static Object checkin(BackendServer s, Map<String, String> params) throws JSONException {
		String credential = params.get("credential");
		String pkg = params.get("package");
		BackendServer.User user = null;
		for (BackendServer.User u : s.users.values()) {
			if (u.credential.equals(credential)) {
				user = u;
			}
		}
		JSONObject reply = new JSONObject();
		if (user == null || pkg == null || pkg.isEmpty()) {
			return reply.put("res", user == null ? -1 : 0);
		}
		Map<LocalDate, Boolean> days = checkins.computeIfAbsent(user.uid + " " + pkg, k -> new ConcurrentHashMap<LocalDate, Boolean>());
		boolean first = days.putIfAbsent(LocalDate.now(ZoneOffset.UTC), true) == null;
		if (!first) {
			return reply.put("res", 0);
		}
		int top = 0;
		for (Map.Entry<String, Map<LocalDate, Boolean>> e : checkins.entrySet()) {
			if (e.getKey().endsWith(" " + pkg)) {
				top = Math.max(top, e.getValue().size());
			}
		}
		return reply.put("res", 1)
				.put("title", "Checked in: " + pkg)
				.put("score", SCORE)
				.put("html", "<p>" + user.nickname + " +" + SCORE + "</p><p>Your check-ins: " + days.size()
						+ "</p><p>Top check-ins: " + top + "</p>");
	}

	/** The client's upload: e is the Base64 of one counter row as JSON; "1" acknowledges it. */
	private static Object log(String e) {
		try {
			JSONObject row = new JSONObject(new String(Base64.getDecoder().decode(e), StandardCharsets.UTF_8));
			events.merge(row.getString("eventpackage") + " " + row.getString("eventtype"), Integer.parseInt(row.getString("cnt")), Integer::sum);
			return "1";
		} catch (JSONException | RuntimeException ex) {
			return "0";
		}
	}

	/** Each player's check-in days for the game, by uid: the record the games catalogue reads too. */
	public static Map<Integer, Integer> counts(String pkg) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (Map.Entry<String, Map<LocalDate, Boolean>> e : checkins.entrySet()) {
			if (e.getKey().endsWith(" " + pkg)) {
				counts.put(Integer.valueOf(e.getKey().substring(0, e.getKey().indexOf(' '))), e.getValue().size());
			}
		}
		return counts;
	}

	/** Records n check-ins of a player in the game, on the n days before today. */
	static void seed(int uid, String pkg, int n) {
		for (int d = 1; d <= n; d++) {
			checkins.computeIfAbsent(uid + " " + pkg, k -> new ConcurrentHashMap<LocalDate, Boolean>()).put(LocalDate.now(ZoneOffset.UTC).minusDays(d), true);
		}
	}

	/** Days the user checked in to the game. */
	public static int checkins(int uid, String pkg) {
		Map<LocalDate, Boolean> days = checkins.get(uid + " " + pkg);
		return days == null ? 0 : days.size();
	}

	/** The total uploaded for one event of one package. */
	public static int eventCount(String pkg, String type) {
		return events.getOrDefault(pkg + " " + type, 0);
	}
}
