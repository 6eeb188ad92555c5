package com.jalvedex.chat;

import static org.junit.Assert.assertNotNull;

import backend.BackendServer;

import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * A second user on another device: it logs in over HTTP and POTP on its own socket, as the app
 * does, and sends and receives POTP messages and HTTP requests in its own name.
 */
final class Peer {
	final int uid;
	final String name;
	private final String key;
	private final Socket socket;
	private final DataOutputStream out;
	final List<Vector<Object>> received = new CopyOnWriteArrayList<Vector<Object>>();

	@SuppressWarnings("unchecked")
	private Peer() throws Exception {
		JSONArray login = new JSONArray(new String(get("social/json_login", null), StandardCharsets.UTF_8)).getJSONArray(0);
		uid = login.getInt(1);
		key = login.getString(2);
		name = login.getString(4);
		socket = new Socket(BackendServer.HOST, BackendServer.POTP_PORT);
		out = new DataOutputStream(socket.getOutputStream());
		Thread t = new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					received.add((Vector<Object>) util.loads(data));
				}
			} catch (IOException e) {
				// closed
			}
		}, "peer-" + uid);
		t.setDaemon(true);
		t.start();
		send(600, 9, 150, "peer", "", 320, "peer", 480, "en", uid, key, 0);
		await(600);
		send(82);
	}

	static Peer login() throws Exception {
		return new Peer();
	}

	synchronized void send(Object... msg) throws IOException {
		Vector<Object> v = new Vector<Object>();
		for (Object o : msg) {
			v.add(o);
		}
		byte[] data = util.dumps(v);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	/** The first message with that command that arrives within 5 s. */
	Vector<Object> await(int cmd) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			for (Vector<Object> m : received) {
				if (((Number) m.get(0)).intValue() == cmd) {
					received.remove(m);
					return m;
				}
			}
			Thread.sleep(20);
		}
		assertNotNull("no POTP " + cmd + " for peer " + uid, null);
		return null;
	}

	/** Waits until the stand-in has handled everything sent so far (one answered request). */
	void sync() throws Exception {
		send(800, 0, -1L);
		await(800);
	}

	/** Adds these users as this user's friends (the stand-in makes the friendship both ways). */
	void befriend(int... uids) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int uid : uids) {
			b.append(b.length() > 0 ? "," : "").append(uid);
		}
		http("social/json_fuzzy_recommend_friends_sent?uids=" + b);
	}

	/** An HTTP request in this user's name; returns the body. */
	String http(String path) throws IOException {
		return new String(get(path, key), StandardCharsets.UTF_8);
	}

	void close() throws IOException {
		socket.close();
	}

	private static byte[] get(String path, String key) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(SocialConfigBase.RELEASE_WEB_PREFIX + path).openConnection();
		if (key != null) {
			c.setRequestProperty("social-sid", key);
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toByteArray();
		}
	}
}
