/*
 * Stand-in for the backend's games paths, part of the backend stand-in (BackendServer). It keeps a
 * small catalogue of games, with their players' check-ins as CheckinBackend records them, and answers from it: the shake store
 * (games/json_shake_and_rec, games/json_shake_and_rec_more, paged per user), my games
 * (games/json_cg_more_games), the game start page's pictures (json_checkupdate_gamepage_pics by
 * MD5), the notification counters (json_get_notification_num), the circle ad or friend
 * suggestions (games/json_snsgames_rec, clicks logged by games/json_snscir_rec_addvlog), game
 * packages (POTP 406 and their files over HTTP) and game resources (POTP 76 answered by 23). The
 * pictures, icons and game files it serves are small placeholders it makes itself.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameBackend {
	public static final String OWN_PACKAGE = "com.jalvedex.papayaDiamond";
	/** the image paths are sent with the marker the client strips (WebUtils.removeCacheHeader) */
	private static final String CACHED = "papaya_cache_file://";
	private static final int FIRST_PAGE = 10;

	public static final class Game {
		public final int id;
		public final String pkg;
		public final String name;
		public final String reason;
		public final int color;
		/** uid to check-in count: a view of the check-ins CheckinBackend records */
		public final Map<Integer, Integer> checkins = new java.util.AbstractMap<Integer, Integer>() {
			@Override
			public Set<Map.Entry<Integer, Integer>> entrySet() {
				return CheckinBackend.counts(pkg).entrySet();
			}
		};

		Game(int id, String pkg, String name, String reason, int color) {
			this.id = id;
			this.pkg = pkg;
			this.name = name;
			this.reason = reason;
			this.color = color;
		}

		int sum() {
			return checkins.values().stream().mapToInt(Integer::intValue).sum();
		}

		int top() {
			return checkins.values().stream().mapToInt(Integer::intValue).max().orElse(0);
		}

		/** the players with most check-ins first */
		List<Integer> kings() {
			List<Integer> l = new ArrayList<Integer>(checkins.keySet());
			l.sort(Comparator.comparing((Integer u) -> -checkins.get(u)).thenComparing(u -> u));
			return l;
		}
	}

	/** a game file of a package: type 0 game resource, 1 web file, other game resource */
	static final class GameFile {
		final String path;
		final int type;
		final byte[] data;

		GameFile(String path, int type, byte[] data) {
			this.path = path;
			this.type = type;
			this.data = data;
		}
	}

	public static final List<Game> catalogue = new ArrayList<Game>();
	/** uid to the name of a player who isn't a client here */
	public static final Map<Integer, String> players = new ConcurrentHashMap<Integer, String>();
	/** uid to the number of shakes, and to the next store row to send */
	static final Map<Integer, Integer> shakes = new ConcurrentHashMap<Integer, Integer>();
	static final Map<Integer, Integer> cursors = new ConcurrentHashMap<Integer, Integer>();
	/** uid to its notification counters */
	public static final Map<Integer, Map<String, Integer>> notifications = new ConcurrentHashMap<Integer, Map<String, Integer>>();
	/** the circle ads: id, title, picture colour; and each user's clicked ads */
	static final Object[][] ads = { { 71, "Diamond week", 0x2e7d32 } };
	public static final Map<Integer, Set<Integer>> clickedAds = new ConcurrentHashMap<Integer, Set<Integer>>();
	/** package to its start page pictures (banner, btn, btn_down) */
	public static final Map<String, Map<String, byte[]>> pictures = new ConcurrentHashMap<String, Map<String, byte[]>>();
	/** game id to its package version and files */
	public static final Map<Integer, Integer> versions = new ConcurrentHashMap<Integer, Integer>();
	static final Map<Integer, List<GameFile>> packages = new ConcurrentHashMap<Integer, List<GameFile>>();
	/** game resource key to its bytes, for POTP 76 and getgameresource */
	public static final Map<String, byte[]> resources = new ConcurrentHashMap<String, byte[]>();
	/** HTTP game file downloads, by path */
	public static final List<String> downloads = new java.util.concurrent.CopyOnWriteArrayList<String>();

	private GameBackend() {
	}

	static void install(BackendServer s) {
		String[] names = { "Papaya Diamond", "Contra", "Tank", "Star Farm", "Pet Island", "Sky Racer", "Gem Quest",
				"Word Tower", "Fish Pond", "Bubble Pop", "Mine Maze", "Snow Ball", "Kite Fight", "Zoo Run" };
		String[] pkgs = { OWN_PACKAGE, "com.ggnes.contra", "com.ggnes.tank" };
		for (int i = 0; i < names.length; i++) {
			Game g = new Game(1300 + i, i < pkgs.length ? pkgs[i] : "com.jalvedex.game" + (1300 + i), names[i],
					"Loved by " + (i + 3) + " circles", 0x203040 + i * 0x0b0907);
			for (int p = 0; p <= i % 6; p++) {
				CheckinBackend.seed(501 + p, g.pkg, (i * 7 + p * 3) % 20 + 1);
			}
			catalogue.add(g);
		}
		for (int p = 0; p < 6; p++) {
			players.put(501 + p, "King " + (char) ('A' + p));
		}
		Map<String, byte[]> pics = new ConcurrentHashMap<String, byte[]>();
		pics.put("banner", png(64, 40, 0x1565c0));
		pics.put("btn", png(40, 16, 0xef6c00));
		pics.put("btn_down", png(40, 16, 0xbf360c));
		pictures.put(OWN_PACKAGE, pics);

		List<GameFile> files = new ArrayList<GameFile>();
		files.add(new GameFile("font.vf", 0, font('0', 43)));
		files.add(new GameFile("bg.png", 0, png(16, 16, 0x004d40)));
		files.add(new GameFile("games/1300/intro.html", 1, "<html><body>Papaya Diamond</body></html>".getBytes(StandardCharsets.UTF_8)));
		files.add(new GameFile("data/levels.txt", 2, "1,2,3\n".getBytes(StandardCharsets.UTF_8)));
		packages.put(1300, files);
		versions.put(1300, 2);
		for (GameFile f : files) {
			if (f.type == 1) {
				s.handle(f.path, r -> {
					downloads.add(f.path);
					return f.data;
				});
			} else {
				resources.put(f.path, f.data);
			}
		}

		s.handle("social/games/json_shake_and_rec", GameBackend::shake);
		s.handle("social/games/json_shake_and_rec_more", GameBackend::more);
		s.handle("social/games/json_cg_more_games", GameBackend::myGames);
		s.handle("social/json_checkupdate_gamepage_pics", GameBackend::checkPictures);
		s.handle("social/games/gamepage_pic", r -> {
			Map<String, byte[]> p = pictures.get(r.params.getOrDefault("pname", ""));
			return p == null ? null : p.get(r.params.getOrDefault("name", ""));
		});
		s.handle("social/json_get_notification_num", GameBackend::notificationNum);
		s.handle("social/games/json_snsgames_rec", GameBackend::recommend);
		s.handle("social/games/json_snscir_rec_addvlog", r -> {
			if (r.user == null) {
				return null;
			}
			clickedAds.computeIfAbsent(r.user.uid, u -> ConcurrentHashMap.newKeySet()).add(intParam(r, "id", 0));
			return obj("res", 1);
		});
		s.handle("social/games/icon", r -> {
			Game g = game(intParam(r, "id", 0));
			return g == null ? null : png(12, 12, g.color);
		});
		s.handle("social/games/shot", r -> {
			Game g = game(intParam(r, "id", 0));
			return g == null ? null : png(48, 24, g.color ^ 0xffffff);
		});
		s.handle("social/games/avatar", r -> png(8, 8, 0x808000 + intParam(r, "uid", 0)));
		s.handle("social/games/ad_image", r -> {
			for (Object[] ad : ads) {
				if ((Integer) ad[0] == intParam(r, "id", 0)) {
					return png(30, 10, (Integer) ad[2]);
				}
			}
			return null;
		});
		s.handle("social/getgameresource", r -> {
			String path = r.params.getOrDefault("path", "");
			downloads.add(path);
			return resources.get(path);
		});
		s.onPotp(406, GameBackend::gamePackage);
		s.onPotp(76, GameBackend::resource);
	}

	static Game game(int id) {
		for (Game g : catalogue) {
			if (g.id == id) {
				return g;
			}
		}
		return null;
	}

	static Game gameOf(String pkg) {
		for (Game g : catalogue) {
			if (g.pkg.equals(pkg)) {
				return g;
			}
		}
		return null;
	}

	private static int intParam(BackendServer.Request r, String name, int def) {
		try {
			return Integer.parseInt(r.params.get(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static JSONObject user(int uid) {
		return obj("id", uid, "name", players.getOrDefault(uid, "Player " + uid), "thumb", "games/avatar?uid=" + uid);
	}

	/** one store row: the game with its players and up to 5 players with most check-ins */
	private static JSONObject row(Game g) {
		JSONArray kings = new JSONArray();
		for (int uid : g.kings().subList(0, Math.min(5, g.checkins.size()))) {
			kings.put(obj("user", user(uid)));
		}
		return obj("icon", CACHED + "games/icon?id=" + g.id, "name", g.name, "sum_checkin_times", g.sum(), "package", g.pkg, "get_players_amount", g.checkins.size(), "recent_kings", kings);
	}

	/** the store rows from the user's cursor on, moving the cursor past them */
	private static JSONArray page(int uid, int size) {
		List<Game> ranked = new ArrayList<Game>(catalogue);
		ranked.sort(Comparator.comparing((Game g) -> -g.checkins.size()).thenComparing(g -> g.id));
		int from = Math.min(cursors.getOrDefault(uid, 0), ranked.size());
		int to = Math.min(from + size, ranked.size());
		cursors.put(uid, to);
		JSONArray games = new JSONArray();
		for (Game g : ranked.subList(from, to)) {
			games.put(row(g));
		}
		return games;
	}

	/** each shake features the next game of the catalogue and restarts the list */
	private static Object shake(BackendServer.Request r) {
		if (r.user == null) {
			return null;
		}
		int n = shakes.merge(r.user.uid, 1, Integer::sum);
		Game g = catalogue.get(n % catalogue.size());
		JSONObject rec = obj("icon", CACHED + "games/icon?id=" + g.id, "name", g.name, "package", g.pkg, "reason", g.reason, "banner_link", CACHED + "games/shot?id=" + g.id, "apk_size", (2 + g.id % 7) + "MB");
		cursors.put(r.user.uid, 0);
		return obj("rec", rec, "games", page(r.user.uid, FIRST_PAGE));
	}

	private static Object more(BackendServer.Request r) {
		if (r.user == null) {
			return null;
		}
		return obj("games", page(r.user.uid, intParam(r, "page_size", FIRST_PAGE)));
	}

	/**
	 * The catalogue games among the posted packages and the caller's own, with the user's
	 * check-ins; the own game also tells the time left until the next day (UTC) lets the user
	 * check in again.
	 */
	private static Object myGames(BackendServer.Request r) {
		if (r.user == null) {
			return null;
		}
		Set<String> pkgs = new HashSet<String>(Arrays.asList(r.params.getOrDefault("packages", "").split(",")));
		String own = r.params.getOrDefault("package", "");
		pkgs.add(own);
		JSONArray games = new JSONArray();
		for (Game g : catalogue) {
			if (pkgs.contains(g.pkg)) {
				games.put(obj("package", g.pkg, "name", g.name, "icon", CACHED + "games/icon?id=" + g.id, "user_checkin_times", g.checkins.getOrDefault(r.user.uid, 0), "top_checkin_times", g.top(), "sum_checkin_times", g.sum(), "id", g.id, "get_players_amount", g.checkins.size()));
			}
		}
		JSONObject reply = obj("games", games);
		Game g = gameOf(own);
		if (g != null && g.checkins.containsKey(r.user.uid)) {
			ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
			long left = java.time.Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(ZoneOffset.UTC)).toMinutes();
			put(reply, "game", obj("countdown", obj("h", left / 60, "m", left % 60)));
		}
		return reply;
	}

	/** status 1 for each picture whose MD5 differs from the client's */
	private static Object checkPictures(BackendServer.Request r) {
		String pname = r.params.getOrDefault("pname", "");
		Map<String, byte[]> p = pictures.get(pname);
		if (p == null) {
			return obj("res", 0);
		}
		JSONObject pics = new JSONObject();
		for (Map.Entry<String, byte[]> e : p.entrySet()) {
			boolean changed = !md5(e.getValue()).equals(r.params.getOrDefault(e.getKey(), ""));
			put(pics, e.getKey(), obj("status", changed ? 1 : 0, "url", "games/gamepage_pic?pname=" + pname + "&name=" + e.getKey()));
		}
		return obj("res", 1, "pics", pics);
	}

	private static Object notificationNum(BackendServer.Request r) {
		if (r.user == null) {
			return null;
		}
		JSONObject reply = new JSONObject();
		Map<String, Integer> n = notifications.getOrDefault(r.user.uid, Map.of());
		for (String k : new String[] { "request", "pmail", "request_chatgroup", "notification", "request_circle", "request_friend" }) {
			put(reply, k, n.getOrDefault(k, 0));
		}
		return reply;
	}

	/** the first circle ad the user hasn't clicked, else the 3 players with most check-ins as friend suggestions */
	private static Object recommend(BackendServer.Request r) {
		if (r.user == null) {
			return null;
		}
		Set<Integer> clicked = clickedAds.getOrDefault(r.user.uid, Set.of());
		for (Object[] ad : ads) {
			if (!clicked.contains(ad[0])) {
				return new JSONArray().put(1).put(obj("id", ad[0], "title", ad[1], "imgsrc", CACHED + "games/ad_image?id=" + ad[0], "link", "static_circle?cid=" + ad[0]));
			}
		}
		JSONArray recommends = new JSONArray();
		List<Integer> ranked = new ArrayList<Integer>(players.keySet());
		ranked.sort(Comparator.comparing((Integer u) -> -catalogue.stream().mapToInt(g -> g.checkins.getOrDefault(u, 0)).sum()).thenComparing(u -> u));
		for (int uid : ranked) {
			if (uid != r.user.uid && recommends.length() < 3) {
				recommends.put(obj("user", user(uid)));
			}
		}
		return new JSONArray().put(0).put(obj("friends_recommend", obj("recommends", recommends)));
	}

	/** [406, id, lang, local version] -> [406, id, lang, server version, [path, type, size, ...]] */
	private static void gamePackage(BackendServer.Connection c, Vector<Object> msg) {
		int id = ((Number) msg.get(1)).intValue();
		Vector<Object> list = new Vector<Object>();
		for (GameFile f : packages.getOrDefault(id, List.of())) {
			list.add(f.path);
			list.add(f.type);
			list.add(f.data.length);
		}
		c.send(406, id, msg.get(2), versions.getOrDefault(id, -1), list);
	}

	/** [76, key, local size, ...] -> per key [23, key] (same size), [23, key, data] or [23, key, null] (none) */
	private static void resource(BackendServer.Connection c, Vector<Object> msg) {
		for (int i = 1; i + 1 < msg.size(); i += 2) {
			String key = (String) msg.get(i);
			byte[] data = resources.get(key);
			if (data != null && data.length == ((Number) msg.get(i + 1)).intValue()) {
				c.send(23, key);
			} else {
				c.send(23, key, data);
			}
		}
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (org.json.JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String md5(byte[] data) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte d : MessageDigest.getInstance("MD5").digest(data)) {
				b.append(String.format("%02x", d));
			}
			return b.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] chunk(String type, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataOutputStream d = new DataOutputStream(out);
			d.writeInt(data.length);
			byte[] td = new byte[4 + data.length];
			System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, td, 0, 4);
			System.arraycopy(data, 0, td, 4, data.length);
			d.write(td);
			CRC32 crc = new CRC32();
			crc.update(td);
			d.writeInt((int) crc.getValue());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static byte[] ihdr(int w, int h, int colorType) {
		return chunk("IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24),
				(byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, (byte) colorType, 0, 0, 0 });
	}

	/** an IDAT chunk of rows of w samples of bpp bytes, each row led by filter 0 */
	private static byte[] idat(int w, int h, int bpp, java.util.function.IntBinaryOperator sample) {
		byte[] raw = new byte[h * (1 + w * bpp)];
		for (int y = 0, o = 0; y < h; y++) {
			raw[o++] = 0;
			for (int x = 0; x < w; x++) {
				int v = sample.applyAsInt(x, y);
				for (int b = bpp - 1; b >= 0; b--) {
					raw[o++] = (byte) (v >> (8 * b));
				}
			}
		}
		Deflater z = new Deflater();
		z.setInput(raw);
		z.finish();
		byte[] buf = new byte[raw.length + 64];
		int n = z.deflate(buf);
		return chunk("IDAT", Arrays.copyOf(buf, n));
	}

	/** a solid RGB PNG */
	public static byte[] png(int w, int h, int rgb) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		out.writeBytes(ihdr(w, h, 2));
		out.writeBytes(idat(w, h, 3, (x, y) -> rgb));
		out.writeBytes(chunk("IEND", new byte[0]));
		return out.toByteArray();
	}

	/**
	 * A bitmap font of count glyphs from first on: the range header, then a CNG4 pack of one
	 * palette (entry 0 clear, entry 1 black) and one indexed image per glyph, a filled block
	 * 2..4 pixels wide and 7 high with a clear column after it.
	 */
	static byte[] font(char first, int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[] { 1, (byte) first, (byte) count });
			byte[] plte = chunk("PLTE", new byte[6]);
			byte[] trns = chunk("tRNS", new byte[] { 0, (byte) 0xff });
			d.writeShort(1);
			d.writeShort(plte.length + trns.length);
			d.write(plte);
			d.write(trns);
			d.writeShort(count);
			for (int i = 0; i < count; i++) {
				int w = 3 + (first + i) % 3;
				byte[] head = ihdr(w, 7, 3);
				byte[] body = idat(w, 7, 1, (x, y) -> x < w - 1 ? 1 : 0);
				d.writeInt(head.length + body.length);
				d.write(head);
				d.write(body);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
