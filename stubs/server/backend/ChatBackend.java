/*
 * Stand-in for the backend's friends and chat service, part of the backend stand-in (BackendServer).
 * It keeps, in memory, friendships, blocks, chat colours, 1:1 and group histories, chat groups,
 * chat photos, chat rooms with their private chats, and IM accounts, and routes messages between
 * the POTP connections of logged-in users. Every reply is computed from that state and the request.
 */
package backend;

import backend.BackendServer.Connection;
import backend.BackendServer.User;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatBackend {
	/** Rows in one history page; the client reads fewer as the end of the history. */
	static final int PAGE = 20;
	/** The room every connection is put in after login. */
	static final int LOBBY = 1;

	/** One message of a 1:1 or group history. */
	static final class Msg {
		final int from;
		final String text;
		final long time;
		final byte[] thumb;
		final int picId;

		Msg(int from, String text, long time, byte[] thumb, int picId) {
			this.from = from;
			this.text = text;
			this.time = time;
			this.thumb = thumb;
			this.picId = picId;
		}
	}

	static final class Group {
		final int gid;
		String name;
		int admin;
		final Set<Integer> members = new LinkedHashSet<Integer>();
		final Set<Integer> muted = new HashSet<Integer>();
		final List<Msg> log = new ArrayList<Msg>();

		Group(int gid, int admin) {
			this.gid = gid;
			this.admin = admin;
		}
	}

	static final class Room {
		final int id;
		final String name;
		final int capacity;
		final String rule;
		/** Present connections and their room session ids, in order of joining. */
		final Map<Connection, Integer> sids = new LinkedHashMap<Connection, Integer>();

		Room(int id, String name, int capacity, String rule) {
			this.id = id;
			this.name = name;
			this.capacity = capacity;
			this.rule = rule;
		}
	}

	/** An account on an outside IM network, keyed by protocol and username. */
	static final class Im {
		final int protocol;
		final String username;
		/** null until the account's first login sets it. */
		String password;
		int imID;
		Connection conn;
		final Set<String> buddies = new LinkedHashSet<String>();
		final List<String[]> pending = new ArrayList<String[]>();

		Im(int protocol, String username, String password) {
			this.protocol = protocol;
			this.username = username;
			this.password = password;
		}
	}

	private static BackendServer server;
	static final Map<Integer, Set<Integer>> friends = new HashMap<Integer, Set<Integer>>();
	static final Map<Integer, Set<Integer>> blocked = new HashMap<Integer, Set<Integer>>();
	static final Map<Integer, Integer> colors = new HashMap<Integer, Integer>();
	static final Map<String, List<Msg>> chats = new HashMap<String, List<Msg>>();
	static final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	static final Map<Integer, byte[]> photos = new HashMap<Integer, byte[]>();
	static final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	static final Set<String> refusedPrivate = new HashSet<String>();
	static final Map<String, Im> ims = new HashMap<String, Im>();
	private static int nextGid = 501;
	private static int nextPid = 1;
	private static int nextRoomSid = 1;
	private static int nextImID = 1;

	private ChatBackend() {
	}

	static void install(BackendServer s) {
		server = s;
		rooms.put(LOBBY, new Room(LOBBY, "Lobby", 50, "Be nice."));
		s.onLogin(ChatBackend::friendList);
		s.onClose(ChatBackend::closed);
		s.handle("social/json_short_suggestlist", r -> r.user == null ? null : suggestions(r.user.uid, num(r.params.get("amount"), 9)));
		s.handle("social/json_fuzzy_recommend_friends_sent", r -> r.user == null ? null : addFriends(r.user.uid, r.params.get("uids")));
		s.handle("social/json_deletefriend", r -> r.user == null ? null : new JSONObject().put("res", unfriend(r.user.uid, num(r.params.get("fid"), 0)) ? 1 : 0));
		s.handle("social/json_setchatcolor", r -> r.user == null ? null : setColor(r.user.uid, num(r.params.get("color"), -1)));
		s.handle("social/json_listinvited_chtgroup", r -> r.user == null ? null : groupInfo(r.user.uid, num(r.params.get("gid"), 0)));
		s.handle("social/json_createchatgroup", r -> r.user == null ? null : createGroup(r.user.uid, ids(r.params.get("memids"))));
		s.handle("social/json_addfriends_chatgroup", r -> r.user == null ? null : addToGroup(r.user.uid, num(r.params.get("gid"), 0), ids(r.params.get("fids"))));
		s.handle("social/json_delete_chatgroupmember", r -> r.user == null ? null : removeFromGroup(r.user.uid, num(r.params.get("cid"), 0), ids(r.params.get("uids"))));
		s.handle("social/chatgroup/getchatphoto", r -> r.user == null ? null : photo(num(r.params.get("pid"), 0)));
		if (s.handler("social/getavatarhead") == null) {
			s.handle("social/getavatarhead", r -> s.users.containsKey(num(r.params.get("uid"), 0)) ? head(num(r.params.get("uid"), 0)) : null);
		}
		s.onPotp(82, (c, m) -> ready(c));
		s.onPotp(4, ChatBackend::imLogin);
		s.onPotp(6, ChatBackend::say);
		s.onPotp(19, (c, m) -> unfriend(c.user.uid, num(m.get(1), 0)));
		s.onPotp(22, ChatBackend::roomSay);
		s.onPotp(32, ChatBackend::privateSay);
		s.onPotp(48, ChatBackend::kick);
		s.onPotp(62, (c, m) -> refusePrivate(c, num(m.get(1), 0)));
		s.onPotp(303, ChatBackend::leaveGroup);
		s.onPotp(305, ChatBackend::groupMembers);
		s.onPotp(308, ChatBackend::groupSay);
		s.onPotp(315, ChatBackend::muteGroup);
		s.onPotp(800, ChatBackend::history);
		s.onPotp(801, ChatBackend::toggleBlock);
		s.onPotp(802, ChatBackend::groupHistory);
		s.onPotp(804, ChatBackend::sendPhoto);
	}

	static int num(Object o, int def) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return o == null ? def : Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** "[1,2]" or "1,2" as user ids. */
	static List<Integer> ids(String s) {
		List<Integer> l = new ArrayList<Integer>();
		if (s != null) {
			for (String p : s.replace("[", "").replace("]", "").split(",")) {
				int id = num(p, 0);
				if (id > 0) {
					l.add(id);
				}
			}
		}
		return l;
	}

	static String name(int uid) {
		User u = server.users.get(uid);
		return u == null ? "" : u.nickname;
	}

	static boolean online(int uid) {
		User u = server.users.get(uid);
		return u != null && !u.connections.isEmpty();
	}

	public static synchronized Set<Integer> friendsOf(int uid) {
		Set<Integer> f = friends.get(uid);
		if (f == null) {
			f = new LinkedHashSet<Integer>();
			friends.put(uid, f);
		}
		return f;
	}

	static synchronized boolean isBlocked(int uid, int other) {
		Set<Integer> b = blocked.get(uid);
		return b != null && b.contains(other);
	}

	static List<Msg> chat(int a, int b) {
		String key = Math.min(a, b) + ":" + Math.max(a, b);
		List<Msg> l = chats.get(key);
		if (l == null) {
			l = new ArrayList<Msg>();
			chats.put(key, l);
		}
		return l;
	}

	/** Login payload 1: [1, app friends, non-app friends, [uid, blocked, blockedMe]..., colour chosen, colour]. */
	static synchronized void friendList(User u, JSONArray reply) {
		JSONArray app = new JSONArray();
		JSONArray blocks = new JSONArray();
		for (int f : friendsOf(u.uid)) {
			app.put(new JSONObject(Map.of("uid", f, "name", name(f), "cid", f)));
			blocks.put(f).put(isBlocked(u.uid, f) ? 1 : 0).put(isBlocked(f, u.uid) ? 1 : 0);
		}
		Integer color = colors.get(u.uid);
		reply.put(new JSONArray().put(1).put(app).put(new JSONArray()).put(blocks).put(color != null ? 1 : 0).put(color != null ? color : 0));
	}

	static synchronized JSONObject setColor(int uid, int color) throws Exception {
		if (color < 0) {
			return new JSONObject().put("res", 0);
		}
		colors.put(uid, color);
		return new JSONObject().put("res", 1);
	}

	static int colorOf(int uid) {
		Integer c = colors.get(uid);
		return c == null ? -1 : c;
	}

	/** Users that are neither the asker nor a friend, with the count of friends in common. */
	static synchronized JSONObject suggestions(int uid, int amount) throws Exception {
		JSONArray list = new JSONArray();
		Set<Integer> mine = friendsOf(uid);
		for (int other : new ArrayList<Integer>(server.users.keySet())) {
			if (list.length() >= amount) {
				break;
			}
			if (other != uid && !mine.contains(other)) {
				Set<Integer> common = new HashSet<Integer>(friendsOf(other));
				common.retainAll(mine);
				list.put(new JSONObject().put("uid", other).put("name", name(other)).put("thumb", "getavatarhead?uid=" + other)
						.put("thumb_type", "avatar").put("aboutme", "").put("reason", common.size() + " friends in common"));
			}
		}
		return new JSONObject().put("r_list", list);
	}

	/** Makes friends at once and tells both sides (806 add, 803 count). */
	static synchronized JSONObject addFriends(int uid, String uids) throws Exception {
		int added = 0;
		for (int f : ids(uids)) {
			if (f != uid && server.users.containsKey(f) && friendsOf(uid).add(f)) {
				friendsOf(f).add(uid);
				AvatarBackend.befriend(uid, f);
				friendsChanged(uid, f, 1);
				added++;
			}
		}
		return new JSONObject().put("res", added > 0 ? 1 : 0);
	}

	static synchronized boolean unfriend(int uid, int f) {
		if (!friendsOf(uid).remove(f)) {
			return false;
		}
		friendsOf(f).remove(uid);
		Set<Integer> a = AvatarBackend.friends.get(uid);
		Set<Integer> b = AvatarBackend.friends.get(f);
		if (a != null) {
			a.remove(f);
		}
		if (b != null) {
			b.remove(uid);
		}
		friendsChanged(uid, f, 0);
		return true;
	}

	private static void friendsChanged(int a, int b, int add) {
		server.push(a, 806, 1, add, b, name(b), online(b) ? 1 : 0, b);
		server.push(b, 806, 1, add, a, name(a), online(a) ? 1 : 0, a);
		server.push(a, 803, friendsOf(a).size());
		server.push(b, 803, friendsOf(b).size());
	}

	/** After login: groups (300), friend count (803), friends online (13), rooms (90) and the lobby. */
	static synchronized void ready(Connection c) {
		int uid = c.user.uid;
		List<Object> groupRows = new ArrayList<Object>();
		groupRows.add(300);
		for (Group g : groups.values()) {
			if (g.members.contains(uid)) {
				groupRows.add(groupRow(g, uid));
			}
		}
		c.send(groupRows.toArray());
		c.send(803, friendsOf(uid).size());
		List<Object> on = new ArrayList<Object>();
		on.add(13);
		for (int f : friendsOf(uid)) {
			if (online(f)) {
				on.add(f);
				server.push(f, 13, uid);
			}
		}
		if (on.size() > 1) {
			c.send(on.toArray());
		}
		Room lobby = rooms.get(LOBBY);
		live(lobby);
		Vector<Object> list = new Vector<Object>();
		for (Room r : rooms.values()) {
			list.add(new Vector<Object>(Arrays.asList(r.id, r.name, r.sids.size() + (r == lobby ? 1 : 0), r.capacity, 0, 0, r.rule)));
		}
		c.send(90, list);
		int sid = nextRoomSid++;
		lobby.sids.put(c, sid);
		Vector<Object> users = new Vector<Object>();
		for (Map.Entry<Connection, Integer> e : lobby.sids.entrySet()) {
			users.add(roomUser(lobby, e.getKey(), e.getValue()));
		}
		c.send(27, lobby.id, users);
		for (Connection o : lobby.sids.keySet()) {
			if (o != c) {
				o.send(25, lobby.id, new Vector<Object>(Arrays.asList("login", uid, 0, c.user.nickname, sid, isRoomAdmin(lobby, c) ? 1 : 0)));
			}
		}
	}

	static Vector<Object> groupRow(Group g, int uid) {
		int active = 0;
		Vector<Object> avatars = new Vector<Object>();
		for (int m : g.members) {
			if (online(m)) {
				active++;
			}
			if (avatars.size() < 4) {
				avatars.add(m);
			}
		}
		return new Vector<Object>(Arrays.asList(g.gid, g.admin == uid ? 1 : 0, 0, g.name, active, g.members.size(), "",
				g.muted.contains(uid) ? 1 : 0, avatars));
	}

	/** A user has gone: friends see them offline (14), the room sees them leave (25), IM buddies too. */
	static synchronized void closed(Connection c) {
		if (c.user == null) {
			return;
		}
		int uid = c.user.uid;
		if (!online(uid)) {
			for (int f : friendsOf(uid)) {
				server.push(f, 14, uid);
			}
		}
		for (Room r : rooms.values()) {
			Integer sid = r.sids.remove(c);
			if (sid != null) {
				for (Connection o : r.sids.keySet()) {
					o.send(25, r.id, new Vector<Object>(Arrays.asList("logout", uid, 0, c.user.nickname, sid, 0)));
				}
			}
		}
		for (Im im : ims.values()) {
			if (im.conn == c) {
				im.conn = null;
				imPresence(im, 0);
			}
		}
	}

	/** [6, -1, uid, text, t] to a friend; [6, imID, username, text] to an IM buddy. */
	static synchronized void say(Connection c, Vector<Object> m) {
		int target = num(m.get(1), 0);
		if (target != -1) {
			imSay(c, target, (String) m.get(2), (String) m.get(3));
			return;
		}
		int from = c.user.uid;
		int to = num(m.get(2), 0);
		String text = (String) m.get(3);
		String t = m.size() > 4 ? String.valueOf(m.get(4)) : String.valueOf(System.currentTimeMillis());
		if (!friendsOf(from).contains(to) || isBlocked(from, to) || isBlocked(to, from)) {
			return;
		}
		chat(from, to).add(new Msg(from, text, Long.parseLong(t), null, 0));
		server.push(to, 3, from, text, 0, t, colorOf(from), null, 0, "");
	}

	/** [800, uid, time]: up to PAGE rows before time (all when negative), newest first. */
	static synchronized void history(Connection c, Vector<Object> m) {
		int me = c.user.uid;
		int other = num(m.get(1), 0);
		long before = ((Number) m.get(2)).longValue();
		List<Msg> log = friendsOf(me).contains(other) ? chat(me, other) : new ArrayList<Msg>();
		Vector<Object> rows = new Vector<Object>();
		long oldest = -1;
		for (int i = log.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
			Msg x = log.get(i);
			if (before < 0 || x.time <= before) {
				rows.add(new Vector<Object>(Arrays.asList(x.from == me ? 0 : 1, x.text, String.valueOf(x.time), x.thumb, x.picId)));
				oldest = x.time;
			}
		}
		c.send(800, other, rows, String.valueOf(oldest), colorOf(other));
	}

	/** [801, uid] toggles the block; the blocked user learns it (807). */
	static synchronized void toggleBlock(Connection c, Vector<Object> m) {
		int me = c.user.uid;
		int other = num(m.get(1), 0);
		if (!friendsOf(me).contains(other)) {
			c.send(801, other, -1);
			return;
		}
		Set<Integer> b = blocked.get(me);
		if (b == null) {
			b = new HashSet<Integer>();
			blocked.put(me, b);
		}
		boolean now = !b.remove(other);
		if (now) {
			b.add(other);
		}
		c.send(801, other, now ? 1 : 0);
		server.push(other, 807, me, now ? 1 : 0);
	}

	/** [804, target, id, bytes, format]: stores the photo, answers 11 and delivers it as a message. */
	static synchronized void sendPhoto(Connection c, Vector<Object> m) {
		int target = num(m.get(1), 0);
		Object id = m.get(2);
		byte[] bytes = (byte[]) m.get(3);
		int me = c.user.uid;
		int pid = nextPid++;
		photos.put(pid, bytes);
		byte[] thumb = thumb(bytes);
		long t = System.currentTimeMillis();
		if (target == -1) {
			int to = num(id, 0);
			if (!friendsOf(me).contains(to) || isBlocked(me, to) || isBlocked(to, me)) {
				return;
			}
			chat(me, to).add(new Msg(me, "", t, thumb, pid));
			c.send(11, -1, to, thumb, pid);
			server.push(to, 3, me, "", 0, String.valueOf(t), colorOf(me), thumb, pid, "");
		} else if (target == -2) {
			Group g = groups.get(num(id, 0));
			if (g == null || !g.members.contains(me)) {
				return;
			}
			g.log.add(new Msg(me, "", t, thumb, pid));
			c.send(11, -2, g.gid, thumb, pid);
			toGroup(g, me, new Vector<Object>(Arrays.asList(me, name(me), "", colorOf(me), String.valueOf(t), thumb, pid)));
		} else {
			c.send(11, target, id, thumb, pid);
		}
	}

	static synchronized byte[] photo(int pid) {
		return photos.get(pid);
	}

	/** A thumbnail of at most 120 pixels a side; the photo itself when it is no image. */
	static byte[] thumb(byte[] bytes) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
			if (src == null) {
				return bytes;
			}
			double f = Math.min(1.0, 120.0 / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) (src.getWidth() * f));
			int h = Math.max(1, (int) (src.getHeight() * f));
			BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(dst, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			return bytes;
		}
	}

	/** A small solid square whose colour follows the user id. */
	static byte[] head(int uid) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((uid % 12) / 12f, 0.5f, 0.9f)));
		g.fillRect(0, 0, 48, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// chat groups

	static synchronized JSONObject groupInfo(int uid, int gid) throws Exception {
		Group g = groups.get(gid);
		if (g == null || !g.members.contains(uid)) {
			return null;
		}
		JSONArray members = new JSONArray();
		for (int m : g.members) {
			members.put(new JSONObject().put("uid", m).put("name", name(m)));
		}
		return new JSONObject().put("is_admin", g.admin == uid ? 1 : 0).put("friends", members);
	}

	/** The creator and the listed users, who must be the creator's friends; named after its members. */
	static synchronized JSONObject createGroup(int uid, List<Integer> memids) throws Exception {
		Group g = new Group(nextGid, uid);
		g.members.add(uid);
		for (int m : memids) {
			if (m == uid || friendsOf(uid).contains(m)) {
				g.members.add(m);
			}
		}
		if (g.members.size() < 3) {
			return new JSONObject().put("id", 0).put("info", "A group needs two friends besides you.");
		}
		nextGid++;
		StringBuilder n = new StringBuilder();
		for (int m : g.members) {
			n.append(n.length() > 0 ? ", " : "").append(name(m));
		}
		g.name = n.toString();
		groups.put(g.gid, g);
		for (int m : g.members) {
			if (m != uid) {
				groupAdded(g, m);
			}
		}
		return new JSONObject().put("id", g.gid).put("name", g.name).put("memids", new JSONArray(g.members));
	}

	/** The group's data (313), then the add to the user's lists (806, 0 = a group). */
	private static void groupAdded(Group g, int uid) {
		server.push(uid, 313, groupRow(g, uid));
		server.push(uid, 806, 0, 1, g.gid, g.name, 0);
	}

	static synchronized JSONObject addToGroup(int uid, int gid, List<Integer> fids) throws Exception {
		Group g = groups.get(gid);
		if (g == null || !g.members.contains(uid)) {
			return new JSONObject().put("result", 1).put("msg", "You are not in this group.");
		}
		for (int f : fids) {
			if (friendsOf(uid).contains(f) && g.members.add(f)) {
				groupAdded(g, f);
			}
		}
		return new JSONObject().put("result", 0);
	}

	static synchronized JSONObject removeFromGroup(int uid, int gid, List<Integer> uids) throws Exception {
		Group g = groups.get(gid);
		if (g == null || g.admin != uid) {
			return new JSONObject().put("res", 0);
		}
		for (int m : uids) {
			if (m != uid && g.members.remove(m)) {
				server.push(m, 306, gid);
			}
		}
		return new JSONObject().put("res", 1);
	}

	/** [303, gid]: leaves the group; the last one out ends it. Answer [303, gid, 0] and 306, or [303, gid, 1, why]. */
	static synchronized void leaveGroup(Connection c, Vector<Object> m) {
		int uid = c.user.uid;
		Group g = groups.get(num(m.get(1), 0));
		if (g == null || !g.members.remove(uid)) {
			c.send(303, num(m.get(1), 0), 1, "You are not in this group.");
			return;
		}
		if (g.members.isEmpty()) {
			groups.remove(g.gid);
		} else if (g.admin == uid) {
			g.admin = g.members.iterator().next();
		}
		c.send(303, g.gid, 0);
		// the group is gone from every device of the user
		server.push(uid, 306, g.gid);
	}

	/** [305, gid, 0] -> [305, gid, [uid, name, 0, admin]...]. */
	static synchronized void groupMembers(Connection c, Vector<Object> m) {
		Group g = groups.get(num(m.get(1), 0));
		if (g == null || !g.members.contains(c.user.uid)) {
			return;
		}
		List<Object> reply = new ArrayList<Object>();
		reply.add(305);
		reply.add(g.gid);
		for (int u : g.members) {
			reply.add(new Vector<Object>(Arrays.asList(u, name(u), 0, g.admin == u ? 1 : 0)));
		}
		c.send(reply.toArray());
	}

	/** [308, gid, text, t]: to the other members that have not muted the group (309). */
	static synchronized void groupSay(Connection c, Vector<Object> m) {
		int uid = c.user.uid;
		Group g = groups.get(num(m.get(1), 0));
		if (g == null || !g.members.contains(uid)) {
			return;
		}
		String text = (String) m.get(2);
		String t = String.valueOf(m.get(3));
		g.log.add(new Msg(uid, text, Long.parseLong(t), null, 0));
		toGroup(g, uid, new Vector<Object>(Arrays.asList(uid, name(uid), text, colorOf(uid), t, null, 0)));
	}

	private static void toGroup(Group g, int from, Vector<Object> row) {
		for (int member : g.members) {
			if (member != from && !g.muted.contains(member)) {
				server.push(member, 309, g.gid, row);
			}
		}
	}

	/** [315, gid, 1 block / 0 unblock]. */
	static synchronized void muteGroup(Connection c, Vector<Object> m) {
		Group g = groups.get(num(m.get(1), 0));
		if (g != null && g.members.contains(c.user.uid)) {
			if (num(m.get(2), 0) == 1) {
				g.muted.add(c.user.uid);
			} else {
				g.muted.remove(c.user.uid);
			}
		}
	}

	/** [802, gid, time] -> [802, gid, [color, uid, name, text, t, thumb, picId]..., oldest t]. */
	static synchronized void groupHistory(Connection c, Vector<Object> m) {
		Group g = groups.get(num(m.get(1), 0));
		long before = ((Number) m.get(2)).longValue();
		Vector<Object> rows = new Vector<Object>();
		long oldest = -1;
		if (g != null && g.members.contains(c.user.uid)) {
			for (int i = g.log.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
				Msg x = g.log.get(i);
				if (before < 0 || x.time <= before) {
					rows.add(new Vector<Object>(Arrays.asList(colorOf(x.from), x.from, name(x.from), x.text, String.valueOf(x.time), x.thumb, x.picId)));
					oldest = x.time;
				}
			}
		}
		c.send(802, num(m.get(1), 0), rows, String.valueOf(oldest));
	}

	// chat rooms

	/** Drops connections that have gone away. */
	private static void live(Room r) {
		r.sids.keySet().retainAll(server.connections);
	}

	/** The earliest present member is the room's admin. */
	static boolean isRoomAdmin(Room r, Connection c) {
		live(r);
		return !r.sids.isEmpty() && r.sids.keySet().iterator().next() == c;
	}

	static Vector<Object> roomUser(Room r, Connection c, int sid) {
		return new Vector<Object>(Arrays.asList(c.user.uid, 0, c.user.nickname, 0, sid, isRoomAdmin(r, c) ? 1 : 0));
	}

	/** [22, roomID, text] -> [26, roomID, uid, name, text, appID, time] to the others in the room. */
	static synchronized void roomSay(Connection c, Vector<Object> m) {
		Room r = rooms.get(num(m.get(1), 0));
		if (r == null || !r.sids.containsKey(c)) {
			return;
		}
		live(r);
		for (Connection o : r.sids.keySet()) {
			if (o != c) {
				o.send(26, r.id, c.user.uid, c.user.nickname, m.get(2), 0, System.currentTimeMillis());
			}
		}
	}

	/** [48, roomID, uid]: the admin puts a user out (59); the admin is answered with 56. */
	static synchronized void kick(Connection c, Vector<Object> m) {
		Room r = rooms.get(num(m.get(1), 0));
		int uid = num(m.get(2), 0);
		if (r == null) {
			return;
		}
		Connection target = null;
		for (Connection o : r.sids.keySet()) {
			if (o.user.uid == uid) {
				target = o;
			}
		}
		boolean ok = target != null && target != c && isRoomAdmin(r, c);
		if (ok) {
			int sid = r.sids.remove(target);
			target.send(59, r.id);
			for (Connection o : r.sids.keySet()) {
				if (o != c) {
					o.send(25, r.id, new Vector<Object>(Arrays.asList("logout", uid, 0, target.user.nickname, sid, 0)));
				}
			}
		}
		c.send(56, new Vector<Object>(Arrays.asList(r.id, target == null ? name(uid) : target.user.nickname, ok ? 1 : 0)), 0, uid);
	}

	static Connection bySid(int sid) {
		for (Room r : rooms.values()) {
			for (Map.Entry<Connection, Integer> e : r.sids.entrySet()) {
				if (e.getValue() == sid) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	static int sidOf(Connection c) {
		for (Room r : rooms.values()) {
			Integer sid = r.sids.get(c);
			if (sid != null) {
				return sid;
			}
		}
		return 0;
	}

	/** [32, sid, text, t] -> [37, sender sid, uid, name, [-1, text], appID, time] unless refused. */
	static synchronized void privateSay(Connection c, Vector<Object> m) {
		Connection to = bySid(num(m.get(1), 0));
		int mySid = sidOf(c);
		if (to == null || mySid == 0 || refusedPrivate.contains(to.user.uid + ":" + mySid)) {
			return;
		}
		to.send(37, mySid, c.user.uid, c.user.nickname, new Vector<Object>(Arrays.asList(-1, m.get(2))), 0, System.currentTimeMillis());
	}

	/** [62, sid]: this user takes no private chat from that room session. */
	static synchronized void refusePrivate(Connection c, int sid) {
		refusedPrivate.add(c.user.uid + ":" + sid);
	}

	// IM accounts

	/** [4, protocol, username, password] -> [5, imID (0: refused), protocol, username], buddies (6), waiting messages (8). */
	static synchronized void imLogin(Connection c, Vector<Object> m) {
		int protocol = num(m.get(1), 0);
		String username = (String) m.get(2);
		String password = (String) m.get(3);
		String key = protocol + ":" + username;
		Im im = ims.get(key);
		if (im == null) {
			im = new Im(protocol, username, password);
			ims.put(key, im);
		}
		if (im.password == null) {
			im.password = password;
		}
		if (!im.password.equals(password)) {
			c.send(5, 0, protocol, username);
			return;
		}
		im.imID = nextImID++;
		im.conn = c;
		c.send(5, im.imID, protocol, username);
		for (String b : im.buddies) {
			Im other = ims.get(protocol + ":" + b);
			c.send(6, im.imID, b, b, other != null && other.conn != null ? 1 : 0);
		}
		for (String[] p : im.pending) {
			c.send(8, im.imID, p[0], p[1]);
		}
		im.pending.clear();
		imPresence(im, 1);
	}

	private static void imPresence(Im im, int state) {
		for (String b : im.buddies) {
			Im other = ims.get(im.protocol + ":" + b);
			if (other != null && other.conn != null) {
				other.conn.send(6, other.imID, im.username, im.username, state);
			}
		}
	}

	/** A message to a buddy on the same IM network; both become buddies. */
	static void imSay(Connection c, int imID, String to, String text) {
		Im from = null;
		for (Im im : ims.values()) {
			if (im.conn == c && im.imID == imID) {
				from = im;
			}
		}
		if (from == null) {
			return;
		}
		Im other = ims.get(from.protocol + ":" + to);
		if (other == null) {
			other = new Im(from.protocol, to, null);
			ims.put(from.protocol + ":" + to, other);
		}
		from.buddies.add(to);
		other.buddies.add(from.username);
		if (other.conn != null) {
			other.conn.send(8, other.imID, from.username, text);
		} else {
			other.pending.add(new String[] {from.username, text});
		}
	}
}
