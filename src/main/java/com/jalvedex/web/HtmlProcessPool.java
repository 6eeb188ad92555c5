package com.jalvedex.web;

import com.jalvedex.utils.LogUtils;

import java.util.LinkedList;

/**
 * Runs HtmlProcess jobs in order on one background thread. A job waiting for the session key
 * stays queued, and the jobs behind it go on.
 */
public class HtmlProcessPool implements Runnable {

	public interface HtmlProcessDelegate {
		void onConverted(String html);
	}

	private static final long RECHECK_INTERVAL = 200;
	private static HtmlProcessPool instance;

	private final LinkedList<HtmlProcess> queue = new LinkedList<HtmlProcess>();
	private Thread worker;

	public static synchronized HtmlProcessPool getInstance() {
		if (instance == null) {
			instance = new HtmlProcessPool();
		}
		return instance;
	}

	private HtmlProcessPool() {
	}

	public void append(HtmlProcess process) {
		synchronized (queue) {
			queue.add(process);
			if (worker == null) {
				worker = new Thread(this, "html-process");
				worker.setDaemon(true);
				worker.start();
			}
			queue.notifyAll();
		}
	}

	@Override
	public void run() {
		while (true) {
			HtmlProcess next = null;
			synchronized (queue) {
				for (HtmlProcess p : queue) {
					if (p.isReady()) {
						next = p;
						break;
					}
				}
				if (next == null) {
					try {
						// an empty queue waits for append; a waiting job is checked again later
						queue.wait(queue.isEmpty() ? 0 : RECHECK_INTERVAL);
					} catch (InterruptedException e) {
						LogUtils.w("html process worker interrupted");
						worker = null;
						return;
					}
					continue;
				}
				queue.remove(next);
			}
			next.process();
		}
	}
}
