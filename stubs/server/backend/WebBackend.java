/*
 * Stand-in for the backend's web side (pages and photo uploads), part of the backend stand-in: it
 * keeps the server's pages in memory, first the ones the app ships (src/main/webpages/*.html, at
 * the shipped store version), and answers misc/page, misc/include and misc/json_update from them.
 * The other pages the app opens it makes from the stand-in's state (page).
 * A changed page gets a new store version, which is pushed to the connected clients (POTP 107)
 * and sent to each client after its POTP login.
 * Photos posted to json_uploadphoto are kept per user with their bytes and confirmed with POTP 71.
 */
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebBackend {
	/** the store version of the pages the app ships (STORE_VERSION in make_asset.py) */
	static final int SHIPPED_VERSION = 1;

	/** page name to its HTML */
	public static final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	/** page name to the store version in which it last changed */
	private static final Map<String, Integer> changedIn = new ConcurrentHashMap<String, Integer>();
	private static final AtomicInteger version = new AtomicInteger(SHIPPED_VERSION);
	/** uid to the photos it posted: [type, upload id, pid] */
	public static final Map<Integer, List<String[]>> photos = new ConcurrentHashMap<Integer, List<String[]>>();
	/** pid to the photo's bytes */
	public static final Map<Integer, byte[]> pictures = new ConcurrentHashMap<Integer, byte[]>();
	private static final AtomicInteger nextPid = new AtomicInteger(501);
	private static BackendServer server;

	private WebBackend() {
	}

	static void install(BackendServer s) {
		server = s;
		File[] files = new File("src/main/webpages").listFiles((d, n) -> n.endsWith(".html"));
		if (files != null) {
			for (File f : files) {
				try {
					pages.put(f.getName().substring(0, f.getName().length() - 5), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		s.handle("social/misc/page", r -> pages.containsKey(r.params.get("name")) ? pages.get(r.params.get("name")) : page(r));
		s.handle("social/misc/include", r -> pages.get(r.params.get("name")));
		s.handle("social/misc/json_update", WebBackend::update);
		s.handle("social/json_uploadphoto", WebBackend::uploadPhoto);
	}

	/** The changes since the client's db_version: {"version": v, "updates": [name, type, ...]}. */
	private static Object update(BackendServer.Request r) {
		int since = Integer.parseInt(r.params.getOrDefault("db_version", "-1"));
		JSONArray updates = new JSONArray();
		for (Map.Entry<String, Integer> e : changedIn.entrySet()) {
			if (e.getValue() > since) {
				updates.put(e.getKey()).put(e.getKey().contains(".") ? 1 : 0);
			}
		}
		return new JSONObject(Map.of("version", version.get(), "updates", updates));
	}

	/** the pages the app opens that it doesn't ship */
	private static final List<String> MADE = List.of("static_invite", "static_leaderboard", "static_localleaderboard",
			"static_achievement", "static_challenge_list", "static_moreapps", "static_getpapayas", "static_getpapayasv2",
			"static_googlecheckout", "static_user_home", "static_findfriends", "static_feedback", "static_photos", "static_friends",
			"static_mail", "static_newavatarnavi", "static_mylocation", "static_signup_complete", "static_request",
			"static_notification", "static_games", "static_manage_chatgroup", "static_cg_seed_help", "static_pria143",
			"static_circle");

	/**
	 * A page of MADE or a game's entry page (static_game_entry_<id>), titled by its name, with what
	 * the stand-in knows for it: the game's start and download links, the scores, the user's name,
	 * achievements, papaya packs and balance. null for any other name.
	 */
	private static String page(BackendServer.Request r) {
		String name = r.params.get("name");
		GameBackend.Game game = GameBackend.catalogue.stream().filter(g -> name.equals("static_game_entry_" + g.id)).findAny().orElse(null);
		if (game == null && !MADE.contains(name)) {
			return null;
		}
		StringBuilder b = new StringBuilder("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>");
		if (game != null) {
			b.append("<a href=\"papaya://startgame?" + game.id + "\">Play</a> <a href='papaya://downloadgame~"
					+ GameBackend.obj("id", game.id, "lang", r.params.get("lang"), "name", game.name) + "'>Download</a>");
		}
		if (name.endsWith("leaderboard")) {
			for (Map.Entry<String, Map<Integer, Integer>> e : SocialBackend.boards.entrySet()) {
				e.getValue().forEach((uid, score) -> b.append("<p>" + e.getKey() + " " + server.users.get(uid).nickname + ": " + score + "</p>"));
			}
		}
		if (r.user != null) {
			b.append("<p>" + r.user.nickname + "</p>");
			if (name.equals("static_achievement")) {
				for (SocialBackend.Achievement a : SocialBackend.ACHIEVEMENTS) {
					b.append("<p>" + a.title + (SocialBackend.score(a.board, r.user.uid) >= a.score ? ": unlocked" : ": locked") + "</p>");
				}
			}
			if (name.startsWith("static_getpapayas") || name.equals("static_googlecheckout")) {
				BillingBackend.PACKS.forEach(p -> b.append("<p>" + p.papayas + " papayas</p>"));
				b.append("<p>Balance: " + BillingBackend.balance(r.user) + " papayas</p>");
			}
		}
		return b.append("</body></html>").toString();
	}

	/** Stores the photo's upload with its bytes and confirms it with [71, 1, upload id, pid, type]; one without a photo is refused. */
	private static Object uploadPhoto(BackendServer.Request r) {
		String uploadId = r.params.get("uploadid");
		byte[] photo = r.files.get("photo");
		if (r.user == null || uploadId == null || photo == null) {
			return null;
		}
		int pid = nextPid.getAndIncrement();
		pictures.put(pid, photo);
		SocialBackend.add(photos, r.user.uid, new String[] {r.params.get("type"), uploadId, String.valueOf(pid)});
		server.push(r.user.uid, 71, 1, uploadId, pid, r.params.get("type"));
		return new JSONArray();
	}

	/** Changes (or adds) a page on the server: a new store version. */
	public static int changePage(String name, String html) {
		pages.put(name, html);
		int v = version.incrementAndGet();
		changedIn.put(name, v);
		return v;
	}

	/** Changes a page and announces the new store version to every client (POTP 107). */
	public static int putPage(String name, String html) {
		int v = changePage(name, html);
		for (BackendServer.Connection c : server.connections) {
			if (c.user != null) {
				c.send(107, v);
			}
		}
		return v;
	}

	public static int version() {
		return version.get();
	}

	/**
	 * The payload the server pushes over the JSON channel for changed pages and web files (a name
	 * with an extension, such as static_app.js): [-1, version, [name, type, 0, text, ...]], type 1
	 * for a web file, 0 for a page.
	 */
	public static JSONArray pagePush(String... names) {
		JSONArray list = new JSONArray();
		for (String name : names) {
			list.put(name).put(name.contains(".") ? 1 : 0).put(0).put(pages.get(name));
		}
		return new JSONArray().put(-1).put(version.get()).put(list);
	}
}
