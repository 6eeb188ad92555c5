package com.jalvedex.base;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * Versions of user avatars (type 2) and chat-group icons (type 4), asked from the server over
 * POTP. getVersion gives the known version (0 means no own image), or -1 and queues the
 * (type, id) pair; poll, run by the POTP thread, sends the queue as
 * [70, type, id, type, id, ...]. The server answers [70, type, id, version, ...]; each answer is
 * stored and told to the delegates waiting on that pair, on the main thread.
 */
public class ImageVersion implements CmdHandler, PotpConnectionDelegate {
	public static final int CMD_IMAGE_VERSION = 70;
	private static final int MAX_PAIRS_PER_REQUEST = 50;

	public interface Delegate {
		/**
		 * @return true when done waiting: the delegate is then removed
		 */
		boolean onImageUpdated(int type, int id, int version);
	}

	private final HashMap<Long, Integer> versions = new HashMap<Long, Integer>();
	private final LinkedHashSet<Long> queued = new LinkedHashSet<Long>();
	private final LinkedHashSet<Long> requested = new LinkedHashSet<Long>();
	private final HashMap<Long, WeakArrayList<Delegate>> delegates = new HashMap<Long, WeakArrayList<Delegate>>();

	public ImageVersion() {
		Papaya.papaya.registerCmds(this, CMD_IMAGE_VERSION);
		Papaya.papaya.addConnectionDelegate(this);
	}

	private static long key(int type, int id) {
		return ((long) type << 32) | (id & 0xffffffffL);
	}

	public synchronized int getVersion(int type, int id) {
		long k = key(type, id);
		Integer v = versions.get(k);
		if (v != null) {
			return v;
		}
		if (!requested.contains(k)) {
			queued.add(k);
		}
		return -1;
	}

	public synchronized void addDelegate(Delegate d, int type, int id) {
		if (d == null) {
			return;
		}
		long k = key(type, id);
		WeakArrayList<Delegate> list = delegates.get(k);
		if (list == null) {
			list = new WeakArrayList<Delegate>(1);
			delegates.put(k, list);
		}
		if (!list.contains(d)) {
			list.add(d);
		}
	}

	public synchronized void removeDelegate(Delegate d, int type, int id) {
		long k = key(type, id);
		WeakArrayList<Delegate> list = delegates.get(k);
		if (list != null) {
			list.remove(d);
			if (list.size() == 0) {
				delegates.remove(k);
			}
		}
	}

	/**
	 * Sends the queued pairs while the socket is connected.
	 */
	public void poll() {
		Vector<Object> msg;
		synchronized (this) {
			if (queued.isEmpty() || Papaya.papaya == null || !Papaya.papaya.isConnected()) {
				return;
			}
			msg = new Vector<Object>();
			msg.add(CMD_IMAGE_VERSION);
			Iterator<Long> it = queued.iterator();
			for (int n = 0; n < MAX_PAIRS_PER_REQUEST && it.hasNext(); n++) {
				long k = it.next();
				it.remove();
				requested.add(k);
				msg.add((int) (k >>> 32));
				msg.add((int) k);
			}
		}
		Papaya.papaya.send(msg);
	}

	@Override
	public void handleServerResponse(Vector<Object> msg) {
		for (int i = 1; i + 2 < msg.size(); i += 3) {
			update(LangUtils.sgetInt(msg, i), LangUtils.sgetInt(msg, i + 1), LangUtils.sgetInt(msg, i + 2, -1));
		}
	}

	private void update(final int type, final int id, final int version) {
		final ArrayList<Delegate> waiting = new ArrayList<Delegate>();
		synchronized (this) {
			long k = key(type, id);
			versions.put(k, version);
			requested.remove(k);
			queued.remove(k);
			WeakArrayList<Delegate> list = delegates.get(k);
			if (list != null) {
				for (Delegate d : list) {
					waiting.add(d);
				}
			}
		}
		if (LogUtils.D) {
			LogUtils.d("image version %d/%d = %d", type, id, version);
		}
		if (!waiting.isEmpty()) {
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					for (Delegate d : waiting) {
						if (d.onImageUpdated(type, id, version)) {
							removeDelegate(d, type, id);
						}
					}
				}
			});
		}
	}

	@Override
	public void onConnectionEstablished() {
	}

	/**
	 * Requests sent on the lost connection get no answer: they are queued again.
	 */
	@Override
	public synchronized void onConnectionLost() {
		queued.addAll(requested);
		requested.clear();
	}
}
