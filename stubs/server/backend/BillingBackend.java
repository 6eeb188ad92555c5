/*
 * The billing part of the backend stand-in: each user's papayas (the balance other areas pay from),
 * the papaya packs it sells, the item list the client asks for over POTP 502, the Amazon item list,
 * and the check of store purchases sent for verification.
 * The stores themselves can't be had here. Their side is two records, of the Google Play orders
 * charged and of the Amazon purchase tokens issued; both stay empty in every run, so no purchase
 * verifies and nothing is paid. Only a test may record a charge in them.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingBackend {
	/** A papaya pack: its key in the item list, its store item (Google product id, Amazon SKU), its papayas. */
	public static final class Pack {
		public final String key;
		public final String item;
		public final int papayas;

		Pack(String key, String item, int papayas) {
			this.key = key;
			this.item = item;
			this.papayas = papayas;
		}
	}

	public static final List<Pack> PACKS = List.of(new Pack("papayas_100", "papayas.100", 100),
			new Pack("papayas_500", "papayas.500", 500), new Pack("papayas_1200", "papayas.1200", 1200));

	/** Google Play's record of the orders it has charged: order id to product id. */
	public static final Map<String, String> PLAY_ORDERS = new ConcurrentHashMap<String, String>();
	/** Amazon's record of the purchase tokens it has issued: token to SKU. */
	public static final Map<String, String> AMAZON_TOKENS = new ConcurrentHashMap<String, String>();

	/** Store purchases already credited, so none is credited twice. */
	private static final Set<String> credited = ConcurrentHashMap.newKeySet();
	private static final AtomicInteger nextTid = new AtomicInteger(1);

	private BillingBackend() {
	}

	static void install(BackendServer s) {
		s.onPotp(502, (c, msg) -> {
			List<Object> reply = new ArrayList<Object>();
			reply.add(502);
			for (Pack p : PACKS) {
				reply.add(p.key);
				reply.add(p.item);
			}
			c.send(reply.toArray());
		});
		s.handle("social/json_get_amazon_items", r -> {
			if (r.user == null) {
				return null;
			}
			JSONArray list = new JSONArray();
			for (Pack p : PACKS) {
				list.put(new JSONObject(Map.of("papayas", p.papayas, "sku", p.item)));
			}
			return new JSONObject(Map.of("papayas", balance(r.user), "iap_list", list));
		});
		s.handle("social/json_market_payment", r -> r.user == null ? null : encrypt(verifyMarket(r)));
		s.handle("social/json_amazon_payment", r -> r.user == null ? null : encrypt(verifyAmazon(r)));
	}

	/** Each user's papayas. */
	private static final Map<Integer, Integer> papayas = new ConcurrentHashMap<Integer, Integer>();

	public static int balance(BackendServer.User u) {
		return papayas.getOrDefault(u.uid, 0);
	}

	static void add(BackendServer.User u, int n) {
		papayas.merge(u.uid, n, Integer::sum);
	}

	/** Takes n papayas if the balance covers them. */
	static synchronized boolean spend(BackendServer.User u, int n) {
		if (balance(u) < n) {
			return false;
		}
		add(u, -n);
		return true;
	}

	private static Pack pack(String item) {
		for (Pack p : PACKS) {
			if (p.item.equals(item)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Each order of the signed data is credited when Play charged it for a pack; then the payment
	 * named for that item, if any, is paid from the balance.
	 */
	private static JSONObject verifyMarket(BackendServer.Request r) {
		JSONObject reply = new JSONObject();
		try {
			JSONObject req = decrypt(r.params.get("x"));
			JSONArray orders = new JSONObject(req.getString("signedData")).getJSONArray("orders");
			JSONObject payments = req.optJSONObject("payments");
			JSONArray out = new JSONArray();
			for (int i = 0; i < orders.length(); i++) {
				JSONObject o = orders.getJSONObject(i);
				String orderId = o.optString("orderId");
				String item = o.optString("productId");
				Pack pack = pack(item);
				boolean charged = pack != null && item.equals(PLAY_ORDERS.get(orderId)) && o.optInt("purchaseState", -1) == 0
						&& credited.add("play:" + orderId);
				JSONObject p = new JSONObject().put("orderId", orderId).put("itemId", item).put("state", charged ? 0 : 1)
						.put("itemname", pack == null ? item : pack.papayas + " papayas");
				int status = 0;
				if (charged) {
					add(r.user, pack.papayas);
					status = 1;
					JSONObject pay = payments == null ? null : payments.optJSONObject(item);
					if (pay != null) {
						status = 0;
						if (spend(r.user, pay.optInt("papayas"))) {
							status = 1;
							String tid = "t" + nextTid.getAndIncrement();
							p.put("tid", tid).put("receipt", tid + ":" + r.user.uid + ":" + pay.optString("name"));
						}
					}
				}
				out.put(p.put("status", status));
			}
			reply.put("status", 0).put("payments", out);
		} catch (JSONException | RuntimeException e) {
			reply = new JSONObject(Map.of("status", -1, "error", "Invalid purchase"));
		}
		return reply;
	}

	/** The purchase is credited when Amazon issued its token for that SKU: status 1, paystatus 5. */
	private static JSONObject verifyAmazon(BackendServer.Request r) {
		JSONObject req = decrypt(r.params.get("x"));
		String token = req == null ? null : req.optString("token");
		String sku = token == null ? null : AMAZON_TOKENS.get(token);
		Pack pack = pack(sku == null ? "" : sku);
		if (pack != null && sku.equals(req.optString("sku")) && credited.add("amazon:" + token)) {
			add(r.user, pack.papayas);
			return new JSONObject(Map.of("status", 1, "paystatus", 5));
		}
		return new JSONObject(Map.of("status", 0, "paystatus", 0));
	}

	/** The client's WebUtils.encrypt form: Base64 of the UTF-8 text. */
	private static String encrypt(JSONObject o) {
		return Base64.getEncoder().encodeToString(o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject decrypt(String x) {
		try {
			return new JSONObject(new String(Base64.getDecoder().decode(x), StandardCharsets.UTF_8));
		} catch (JSONException | RuntimeException e) {
			return null;
		}
	}
}
