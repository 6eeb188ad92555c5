/*
 * Stand-in for the backend's avatar shop paths (social/avatar/...), part of the backend stand-in
 * (BackendServer). It keeps a small catalogue of categories and items (prices in papayas and pips,
 * grades, conflicts, a sold-out flag) and, per user, the pips, the bought items, the saved outfit,
 * the wish list, received gifts, album pictures and comments, all in memory; papayas are paid from
 * BillingBackend's balance and friends are those ChatBackend makes. Every reply is computed from
 * that state and the request; item, icon and layer images are small solid PNGs.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AvatarBackend {
	/** Each user's pips to start with; papayas are BillingBackend's balance. */
	public static final int START_PIPS = 100;

	/** One item of the shop. pips -1: not for pips. Price 0: everyone owns it. */
	public static final class Item {
		public final int id;
		public final int cid;
		public final int gender;
		public final String name;
		public final int papayas;
		public final int pips;
		public final int grade;
		public final int z;
		public boolean soldOut;

		Item(int id, int cid, int gender, String name, int papayas, int pips, int grade, int z) {
			this.id = id;
			this.cid = cid;
			this.gender = gender;
			this.name = name;
			this.papayas = papayas;
			this.pips = pips;
			this.grade = grade;
			this.z = z;
		}
	}

	/** One category; def is the item worn when nothing of the category is. */
	static final class Cate {
		final int id;
		final int gender;
		final String name;
		final int[] conflicts;
		final Item def;
		final List<Item> items = new ArrayList<Item>();

		Cate(int id, int gender, String name, int[] conflicts, Item def) {
			this.id = id;
			this.gender = gender;
			this.name = name;
			this.conflicts = conflicts;
			this.def = def;
		}
	}

	/** A received gift. */
	static final class Gift {
		final int sender;
		final String senderName;

		Gift(int sender, String senderName) {
			this.sender = sender;
			this.senderName = senderName;
		}
	}

	/** A user's side of the shop. */
	public static final class Account {
		public int pips = START_PIPS;
		public int skin;
		public final Set<Integer> bought = ConcurrentHashMap.newKeySet();
		public List<Integer> outfit;
		public final Set<Integer> wishes = new LinkedHashSet<Integer>();
		final Map<Integer, Gift> gifts = new ConcurrentHashMap<Integer, Gift>();
		public final List<String> comments = new CopyOnWriteArrayList<String>();
	}

	static final Map<Integer, Cate> cates = new LinkedHashMap<Integer, Cate>();
	public static final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	static final Map<Integer, Account> accounts = new ConcurrentHashMap<Integer, Account>();
	/** Album pictures, by id: the outfit each shows. */
	public static final List<String> album = new CopyOnWriteArrayList<String>();

	static {
		// gender 0: background, tops, bottoms, suit, faceshape (the skins), hat
		cate(0, 11, "background", new int[] {11}, 698, 1);
		cate(0, 9, "tops", new int[] {9, 23}, 697, 70);
		cate(0, 13, "bottoms", new int[] {13, 23}, 691, 60);
		cate(0, 23, "suit", new int[] {9, 13, 23}, 0, 65);
		skins(0, 16, 241);
		cate(0, 19, "hat", new int[] {19}, 0, 200);
		// gender 1
		cate(1, 25, "background", new int[] {25}, 1856, 1);
		cate(1, 39, "tops", new int[] {37, 39}, 1855, 70);
		cate(1, 26, "bottoms", new int[] {26, 37}, 1849, 60);
		cate(1, 37, "suit", new int[] {26, 39, 37}, 0, 65);
		skins(1, 29, 1273);
		cate(1, 33, "hat", new int[] {33}, 0, 200);
	}

	/** A category with its default item (when def > 0) and three for sale: grade 1 with a pip price, grade 2, and a sold-out one. */
	private static void cate(int gender, int cid, String name, int[] conflicts, int def, int z) {
		Item d = def > 0 ? add(new Item(def, cid, gender, name + "_default", 0, -1, 1000, z)) : null;
		Cate c = new Cate(cid, gender, name, conflicts, d);
		cates.put(cid, c);
		if (d != null) {
			c.items.add(d);
		}
		c.items.add(add(new Item(cid * 100 + 1, cid, gender, name + " 1", 100, 40, 1, z)));
		c.items.add(add(new Item(cid * 100 + 2, cid, gender, name + " 2", 300, -1, 2, z)));
		Item sold = add(new Item(cid * 100 + 3, cid, gender, name + " 3", 150, -1, 1, z));
		sold.soldOut = true;
		c.items.add(sold);
	}

	private static void skins(int gender, int cid, int first) {
		Cate c = new Cate(cid, gender, "faceshape", new int[] {cid}, null);
		cates.put(cid, c);
		for (int i = 0; i < 4; i++) {
			c.items.add(add(new Item(first + i, cid, gender, "skin " + i, 0, -1, 1, 100)));
		}
	}

	private static Item add(Item i) {
		items.put(i.id, i);
		return i;
	}

	private AvatarBackend() {
	}

	public static Account account(int uid) {
		return accounts.computeIfAbsent(uid, k -> new Account());
	}

	static void install(BackendServer s) {
		s.handle("social/avatar/json_initTNAvatar", r -> r.user == null ? null : init(r));
		s.handle("social/avatar/json_tnavatar_categories", r -> r.user == null ? null : categories(num(r, "gender", 0)));
		s.handle("social/avatar/json_tnavatar_sexchanged_categories", r -> r.user == null ? null : categories(num(r, "gender", 0)));
		s.handle("social/avatar/json_tnavatar_friend_categories", r -> r.user == null ? null : categories(genderOf(s, num(r, "fid", 0))));
		s.handle("social/avatar/json_tnavatar_dressed", r -> r.user == null ? null : itemList(r.user.uid, outfit(r.user.uid, genderOf(s, r.user.uid))));
		s.handle("social/avatar/json_friend_tnavatar_dressed", r -> {
			int fid = num(r, "fid", 0);
			return r.user == null ? null : itemList(r.user.uid, outfit(fid, genderOf(s, fid)));
		});
		s.handle("social/avatar/json_tnavatar_default_items", r -> r.user == null ? null : itemList(r.user.uid, defaults(num(r, "gender", 0), 0)));
		for (String p : new String[] {"json_tnavatar_items", "json_tnavatar_sexchanged_items", "json_tnavatar_friend_items"}) {
			s.handle("social/avatar/" + p, r -> r.user == null ? null : categoryItems(r.user.uid, num(r, "cid", 0)));
		}
		s.handle("social/avatar/json_tnwish_list", r -> r.user == null ? null
				: itemList(r.user.uid, new ArrayList<Integer>(account(num(r, "uid", r.user.uid)).wishes)));
		s.handle("social/avatar/json_tnfriendwish_list", r -> r.user == null ? null
				: itemList(r.user.uid, new ArrayList<Integer>(account(num(r, "fid", 0)).wishes)));
		s.handle("social/avatar/json_tnwish_add", r -> r.user == null ? null : wishAdd(r.user.uid, num(r, "aid", 0)));
		s.handle("social/avatar/json_tnwish_remove", r -> {
			if (r.user == null) {
				return null;
			}
			Account a = account(r.user.uid);
			synchronized (a) {
				return new JSONArray().put(a.wishes.remove(num(r, "aid", 0)) ? 1 : 0);
			}
		});
		s.handle("social/avatar/json_tnwish_friends", r -> r.user == null ? null : wishFriends(s, r.user.uid, num(r, "aid", 0)));
		s.handle("social/avatar/json_getgift_friendlist", r -> r.user == null ? null : giftFriends(s, r.user.uid, num(r, "aid", 0)));
		s.handle("social/avatar/json_getaccount", r -> {
			if (r.user == null) {
				return null;
			}
			Account a = account(r.user.uid);
			return new JSONObject().put("papayas", BillingBackend.balance(r.user)).put("pips", a.pips);
		});
		s.handle("social/avatar/json_tnpurchase", r -> r.user == null ? null : buy(r.user, ids(r.params.get("aid")), false, r.params.get("dressed")));
		s.handle("social/avatar/json_tnpurchase_pips", r -> r.user == null ? null : buy(r.user, ids(r.params.get("aid")), true, r.params.get("dressed")));
		s.handle("social/avatar/json_tnpurchase_all_papayas", r -> r.user == null ? null : buy(r.user, ids(r.params.get("aids")), false, r.params.get("dressed")));
		s.handle("social/avatar/json_tnpurchase_all", r -> r.user == null ? null : buy(r.user, ids(r.params.get("aids")), true, r.params.get("dressed")));
		s.handle("social/avatar/json_tngift_send", r -> r.user == null ? null : sendGift(s, r));
		s.handle("social/avatar/json_tnsave", r -> {
			if (r.user == null) {
				return null;
			}
			String error = save(r.user.uid, ids(r.params.get("dressed")));
			if (error == null) {
				r.user.avatarVersion++;
			}
			return error == null ? new JSONObject().put("res", 1) : new JSONObject().put("res", 0).put("error", error);
		});
		s.handle("social/avatar/json_tnsavetoalbum", r -> {
			List<Integer> dressed = ids(r.params.get("dressed"));
			if (r.user == null) {
				return null;
			}
			if (dressed.isEmpty()) {
				return new JSONObject().put("res", 0).put("error", "Nothing is worn.");
			}
			return new JSONObject().put("res", 1).put("url", "avatar/tnavatar_album?id=" + picture(dressed));
		});
		s.handle("social/avatar/json_tncommentavatar", r -> {
			int fid = num(r, "fid", 0);
			String content = r.params.get("content");
			if (r.user == null) {
				return null;
			}
			if (content == null || content.trim().isEmpty() || !s.users.containsKey(fid)) {
				return new JSONObject().put("res", 0);
			}
			account(fid).comments.add(r.user.nickname + ": " + content);
			int pid = picture(ids(r.params.get("dressed")));
			return new JSONObject().put("res", 1).put("albumurl", "static_photos?uid=" + fid + "&pid=" + pid);
		});
		s.handle("social/avatar/json_TNAvatarBanner", r -> r.user == null ? null : banner(r.user.uid, r.user.gender));
		s.handle("social/avatar/tnavatar_icon", r -> png(color(num(r, "aid", 0)), 16, -1));
		s.handle("social/avatar/tnavatar_image", r -> layer(num(r, "aid", 0)));
		s.handle("social/avatar/tnavatar_cateicon", r -> png(color(num(r, "cid", 0)), 16, -1));
		s.handle("social/avatar/tnavatar_banner", r -> png(color(num(r, "aid", 0)), 32, -1));
		s.handle("social/avatar/tnavatar_album", r -> {
			int id = num(r, "id", -1);
			return id >= 0 && id < album.size() ? png(color(album.get(id).hashCode()), 48, -1) : null;
		});
	}

	/** An int parameter; the part before '~' for layer tokens such as aid=698~1. */
	static int num(BackendServer.Request r, String name, int def) {
		String v = r.params.get(name);
		if (v == null) {
			return def;
		}
		try {
			return Integer.parseInt(v.split("~")[0].trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static List<Integer> ids(String list) {
		List<Integer> ids = new ArrayList<Integer>();
		if (list != null) {
			for (String s : list.split(",")) {
				try {
					ids.add(Integer.parseInt(s.trim()));
				} catch (NumberFormatException e) {
					// not an id
				}
			}
		}
		return ids;
	}

	static int genderOf(BackendServer s, int uid) {
		BackendServer.User u = s.users.get(uid);
		return u != null && u.gender >= 0 ? u.gender : 0;
	}

	/** The first-time set-up: gender, skin, avatar type 2 and a fresh default outfit. */
	private static Object init(BackendServer.Request r) throws JSONException {
		int gender = num(r, "gender", -1);
		int skin = num(r, "skin", -1);
		if ((gender != 0 && gender != 1) || skin < 0 || skin > 3) {
			return new JSONArray().put(0).put("bad gender or skin");
		}
		r.user.gender = gender;
		r.user.avatarType = 2;
		Account a = account(r.user.uid);
		synchronized (a) {
			a.skin = skin;
			a.outfit = defaults(gender, skin);
		}
		return new JSONArray().put(1);
	}

	static JSONArray categories(int gender) throws JSONException {
		JSONArray list = new JSONArray();
		for (Cate c : cates.values()) {
			if (c.gender == gender) {
				JSONArray cate = new JSONArray().put(c.gender).put(c.name).put(c.id)
						.put("../social/avatar/tnavatar_cateicon?cid=" + c.id).put(new JSONArray(c.conflicts))
						.put(c.def != null ? 1 : 0).put(c.def != null ? itemJson(0, c.def) : new JSONArray()).put("");
				list.put(cate);
			}
		}
		return new JSONArray().put(list.length()).put(list);
	}

	/** The default items of a gender and its skin. */
	static List<Integer> defaults(int gender, int skin) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Cate c : cates.values()) {
			if (c.gender == gender && c.def != null) {
				ids.add(c.def.id);
			} else if (c.gender == gender && c.def == null && c.items.get(0).papayas == 0) {
				ids.add(c.items.get(Math.min(skin, c.items.size() - 1)).id);
			}
		}
		return ids;
	}

	static List<Integer> outfit(int uid, int gender) {
		Account a = account(uid);
		synchronized (a) {
			return a.outfit != null ? new ArrayList<Integer>(a.outfit) : defaults(gender, a.skin);
		}
	}

	static boolean owns(Account a, Item i) {
		return i.papayas == 0 || a.bought.contains(i.id);
	}

	/** Locked: grade 2 and up until an item one grade lower of the same category is bought. */
	static boolean locked(Account a, Item i) {
		if (i.grade <= 1 || i.grade >= 1000 || owns(a, i)) {
			return false;
		}
		for (int id : a.bought) {
			Item b = items.get(id);
			if (b != null && b.cid == i.cid && b.grade >= i.grade - 1) {
				return false;
			}
		}
		return true;
	}

	/** The 24-field item record as the viewer sees it. */
	static JSONArray itemJson(int viewer, Item i) throws JSONException {
		Account a = account(viewer);
		Gift g = a.gifts.get(i.id);
		boolean lock = locked(a, i);
		return new JSONArray().put(i.id).put(i.cid).put(i.gender).put(i.name)
				.put("../social/avatar/tnavatar_icon?aid=" + i.id).put(i.papayas).put(i.pips >= 0 ? 1 : 0).put(i.pips)
				.put(owns(a, i) ? 1 : 0).put(g != null ? 1 : 0)
				.put(new JSONArray().put(new JSONArray().put("../social/avatar/tnavatar_image?aid=" + i.id + "~1").put(i.z)))
				.put(new JSONArray().put(i.id)).put(i.id % 100).put(lock ? 1 : 0).put(0).put(1.0).put(i.grade)
				.put(i.soldOut ? 0 : 1).put(30).put(lock ? 0 : 1)
				.put(g != null ? g.sender : -1).put(g != null ? g.senderName : "")
				.put(g != null ? "getavatarhead?uid=" + g.sender : "").put("");
	}

	static JSONArray itemList(int viewer, List<Integer> ids) throws JSONException {
		JSONArray list = new JSONArray();
		for (int id : ids) {
			Item i = items.get(id);
			if (i != null) {
				list.put(itemJson(viewer, i));
			}
		}
		return new JSONArray().put(list.length()).put(list);
	}

	static JSONArray categoryItems(int viewer, int cid) throws JSONException {
		List<Integer> ids = new ArrayList<Integer>();
		Cate c = cates.get(cid);
		if (c != null) {
			for (Item i : c.items) {
				ids.add(i.id);
			}
		}
		return itemList(viewer, ids);
	}

	static JSONArray wishAdd(int uid, int aid) throws JSONException {
		Account a = account(uid);
		Item i = items.get(aid);
		synchronized (a) {
			if (i == null) {
				return new JSONArray().put(0).put("no such item");
			}
			if (owns(a, i)) {
				return new JSONArray().put(0).put("you own it already");
			}
			if (!a.wishes.add(aid)) {
				return new JSONArray().put(0).put("it is on your wish list already");
			}
			return new JSONArray().put(1).put("");
		}
	}

	/** Friendships, both ways, as ChatBackend makes and ends them. */
	static final Map<Integer, Set<Integer>> friends = new ConcurrentHashMap<Integer, Set<Integer>>();

	public static void befriend(int a, int b) {
		friends.computeIfAbsent(a, k -> ConcurrentHashMap.newKeySet()).add(b);
		friends.computeIfAbsent(b, k -> ConcurrentHashMap.newKeySet()).add(a);
	}

	static Set<Integer> friendsOf(BackendServer s, int uid) {
		return friends.getOrDefault(uid, Set.of());
	}

	static String wishFriends(BackendServer s, int uid, int aid) throws JSONException {
		JSONArray friends = new JSONArray();
		for (int fid : friendsOf(s, uid)) {
			Account f = account(fid);
			synchronized (f) {
				if (f.wishes.contains(aid)) {
					BackendServer.User u = s.users.get(fid);
					friends.put(new JSONObject().put("id", fid).put("avatar", "getavatarhead?uid=" + fid)
							.put("name", u != null ? u.nickname : ""));
				}
			}
		}
		JSONArray reply = friends.length() > 0 ? new JSONArray().put(1).put("").put(friends)
				: new JSONArray().put(0).put("No friend wished for it.").put(friends);
		return URLEncoder.encode(reply.toString(), StandardCharsets.UTF_8);
	}

	static JSONArray giftFriends(BackendServer s, int uid, int aid) throws JSONException {
		JSONArray list = new JSONArray();
		for (int fid : friendsOf(s, uid)) {
			BackendServer.User u = s.users.get(fid);
			Account f = account(fid);
			synchronized (f) {
				list.put(new JSONObject().put("id", fid).put("nickname", u != null ? u.nickname : "")
						.put("avatar", "getavatarhead?uid=" + fid).put("iswish", f.wishes.contains(aid) ? 1 : 0));
			}
		}
		return new JSONArray().put(0).put(list);
	}

	/**
	 * Buys the items: with pips, those that have a pip price cost pips and the rest papayas. Codes:
	 * 1 done, 0 refused, -1 too few papayas (and too few pips for one item bought with pips), -2
	 * too few pips.
	 */
	static JSONObject buy(BackendServer.User u, List<Integer> aids, boolean withPips, String dressed) throws JSONException {
		Account a = account(u.uid);
		synchronized (a) {
			int papayas = 0;
			int pips = 0;
			List<Item> toBuy = new ArrayList<Item>();
			for (int aid : aids) {
				Item i = items.get(aid);
				String refused = i == null ? "No such item." : i.soldOut ? "This item is sold out." : locked(a, i) ? "This item is locked."
						: withPips && aids.size() == 1 && i.pips < 0 ? "This item can't be bought with pips." : null;
				if (refused != null) {
					return result(u, a, 0, refused);
				}
				if (!owns(a, i)) {
					toBuy.add(i);
					if (withPips && i.pips >= 0) {
						pips += i.pips;
					} else {
						papayas += i.papayas;
					}
				}
			}
			if (toBuy.isEmpty()) {
				return result(u, a, 0, "You own it already.");
			}
			if (BillingBackend.balance(u) < papayas) {
				return result(u, a, -1, "Not enough papayas.");
			}
			if (a.pips < pips) {
				return result(u, a, withPips && aids.size() == 1 ? -1 : -2, "Not enough pips.");
			}
			BillingBackend.add(u, -papayas);
			a.pips -= pips;
			for (Item i : toBuy) {
				a.bought.add(i.id);
				a.wishes.remove(i.id);
			}
			List<Integer> worn = ids(dressed);
			if (!worn.isEmpty() && ownsAll(a, worn)) {
				a.outfit = worn;
			}
			return result(u, a, 1, toBuy.size() == 1 ? "You bought " + toBuy.get(0).name + "." : "You bought " + toBuy.size() + " items.");
		}
	}

	private static boolean ownsAll(Account a, List<Integer> ids) {
		for (int id : ids) {
			Item i = items.get(id);
			if (i == null || !owns(a, i)) {
				return false;
			}
		}
		return true;
	}

	private static JSONObject result(BackendServer.User u, Account a, int res, String message) throws JSONException {
		return new JSONObject().put("res", res).put("message", message).put("papayas", BillingBackend.balance(u)).put("pips", a.pips);
	}

	/** Buys the item for a friend (purchaseway 1: pips, else papayas) and tells the friend (POTP 605). */
	static JSONObject sendGift(BackendServer s, BackendServer.Request r) throws JSONException {
		Item i = items.get(num(r, "aid", 0));
		int fid = num(r, "fid", 0);
		boolean withPips = num(r, "purchaseway", 0) == 1;
		Account a = account(r.user.uid);
		Account f = account(fid);
		synchronized (a) {
			if (i == null || !friendsOf(s, r.user.uid).contains(fid)) {
				return new JSONObject().put("res", 0).put("message", "no such item or friend");
			}
			if (i.soldOut || (withPips && i.pips < 0)) {
				return new JSONObject().put("res", 0).put("message", "This item can't be sent.");
			}
			if (f.bought.contains(i.id)) {
				return new JSONObject().put("res", 0).put("message", "Your friend owns it already.");
			}
			if (withPips ? a.pips < i.pips : !BillingBackend.spend(r.user, i.papayas)) {
				return new JSONObject().put("res", -1).put("message", "Not enough.");
			}
			if (withPips) {
				a.pips -= i.pips;
			}
		}
		deliver(s, r.user, fid, i.id);
		return new JSONObject().put("res", 1).put("message", "");
	}

	/** Gives the friend fid the item aid, paid by from, and tells fid's clients: [605, aid, sender, name, head]. */
	public static void deliver(BackendServer s, BackendServer.User from, int fid, int aid) {
		Account f = account(fid);
		synchronized (f) {
			f.bought.add(aid);
			f.wishes.remove(aid);
			f.gifts.put(aid, new Gift(from.uid, from.nickname));
		}
		s.push(fid, 605, aid, from.uid, from.nickname, "getavatarhead?uid=" + from.uid);
	}

	/** Saves the outfit; the error text when an item isn't owned. */
	static String save(int uid, List<Integer> dressed) {
		Account a = account(uid);
		synchronized (a) {
			if (dressed.isEmpty()) {
				return "Nothing is worn.";
			}
			if (!ownsAll(a, dressed)) {
				return "Buy the items first.";
			}
			a.outfit = dressed;
			return null;
		}
	}

	private static int picture(List<Integer> dressed) {
		synchronized (album) {
			album.add(dressed.toString());
			return album.size() - 1;
		}
	}

	/** The newest item of the user's gender that is for sale and not owned; [-1, text] when none. */
	static JSONArray banner(int uid, int gender) throws JSONException {
		Account a = account(uid);
		Item newest = null;
		for (Item i : items.values()) {
			if (i.gender == Math.max(gender, 0) && !i.soldOut && !owns(a, i) && !locked(a, i)) {
				newest = i;
			}
		}
		if (newest == null) {
			return new JSONArray().put(-1).put("no banner");
		}
		return new JSONArray().put(1).put(new JSONArray().put(newest.id)
				.put("avatar/tnavatar_banner?aid=" + newest.id).put("New: " + newest.name));
	}

	/** The colour of item aid's pictures. */
	public static int color(int aid) {
		return 0xff000000 | (aid * 0x9E3779B1) & 0xffffff;
	}

	/** A layer picture: a band of 4 rows, placed by the layer's z, in the item's colour; z 1 (a background) fills it all. */
	static byte[] layer(int aid) {
		Item i = items.get(aid);
		return png(color(aid), 24, i == null ? aid % 6 : i.z <= 1 ? -1 : i.z / 10 % 6);
	}

	/** A small PNG of one colour: all of it, or only the 4 rows of band. */
	static byte[] png(int argb, int size, int band) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				img.setRGB(x, y, band < 0 || y / 4 == band ? argb : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
