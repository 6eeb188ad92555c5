/*
 * Keeps at most one PapayaThread in thread, plus a table from command numbers to registered
 * CmdHandler lists and a list of connection delegates. Commands arrive through dispatchCmd, and
 * connection changes through fireConnectionEstablished and fireConnectionLost. Both copy their
 * list under the lock and call out after releasing it, so a callback can register or unregister
 * without deadlock or ConcurrentModificationException. The unsynchronized methods read thread once
 * into a local, because close may null it at any time.
 */
package com.jalvedex.social.internal;

import android.graphics.Paint;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Owns the POTP thread and routes the commands it receives to the handlers registered for them.
 * Handlers and connection delegates that implement MainThreadCallback are called on the main
 * thread, the others on the POTP thread.
 */
public class PapayaThreadManager {
	/**
	 * Null until start and again after close.
	 */
	private PapayaThread thread;
	private final HashMap<Integer, ArrayList<CmdHandler>> handlers = new HashMap<Integer, ArrayList<CmdHandler>>();
	private final ArrayList<PotpConnectionDelegate> connectionDelegates = new ArrayList<PotpConnectionDelegate>(4);
	/**
	 * Fallback Paint used for measuring text while no thread exists.
	 */
	private final Paint font = new Paint();

	/**
	 * Starts a new POTP thread unless one is running.
	 */
	public synchronized void start() {
		// A thread that has finished or is flagged needquit counts as not running, so a new one
		// replaces it.
		if (isRunning()) {
			return;
		}
		thread = new PapayaThread(this);
		thread.start();
	}

	/**
	 * Tells the thread to quit and closes its socket.
	 */
	public synchronized void close() {
		PapayaThread t = thread;
		// Cleared first so that isRunning, send and getFont stop using the old thread at once.
		thread = null;
		if (t != null) {
			t.needquit = true;
			try {
				if (t.con != null) {
					t.con.close();
				}
			} catch (Exception e) {
				LogUtils.w(e, "Failed to close the POTP connection");
			}
		}
	}

	public synchronized boolean isRunning() {
		return thread != null && thread.isAlive() && !thread.needquit;
	}

	public boolean isConnected() {
		// Reads thread once so that close on another thread cannot null it between the checks.
		PapayaThread t = thread;
		return t != null && t.con != null && t.isConnected();
	}

	/**
	 * The app counts as in the background while none of its activities is resumed.
	 */
	public boolean isBackground() {
		return PPYActivityManager.getActiveActivity() == null;
	}

	public void send(int cmd, Object... args) {
		PapayaThread t = thread;
		if (t != null) {
			t.send(cmd, args);
		} else {
			LogUtils.w("skip send %d, no POTP thread", cmd);
		}
	}

	public void send(List msg) {
		PapayaThread t = thread;
		if (t != null) {
			t.send(msg);
		} else {
			LogUtils.w("skip send %s, no POTP thread", msg);
		}
	}

	public Paint getFont() {
		PapayaThread t = thread;
		return t != null ? t.font : font;
	}

	/**
	 * measureText returns a float that the cast truncates toward zero, e.g. 12.7 becomes 12.
	 */
	public int fontstringWidth(String s) {
		return (int) getFont().measureText(s);
	}

	public synchronized void registerCmds(CmdHandler handler, int... cmds) {
		for (int cmd : cmds) {
			ArrayList<CmdHandler> list = handlers.get(cmd);
			if (list == null) {
				list = new ArrayList<CmdHandler>(2);
				handlers.put(cmd, list);
			}
			// A repeated registration for the same cmd is ignored, so a handler runs at most once
			// per message.
			if (!list.contains(handler)) {
				list.add(handler);
			}
		}
	}

	public synchronized void unregisterCmd(CmdHandler handler, int cmd) {
		ArrayList<CmdHandler> list = handlers.get(cmd);
		if (list != null) {
			list.remove(handler);
			// Empty lists are dropped, so dispatchCmd returns false again for a cmd with no
			// handlers left.
			if (list.isEmpty()) {
				handlers.remove(cmd);
			}
		}
	}

	/**
	 * Returns false when no handler is registered for cmd, so PapayaThread handles it itself.
	 */
	public boolean dispatchCmd(int cmd, final Vector msg) {
		ArrayList<CmdHandler> list;
		synchronized (this) {
			ArrayList<CmdHandler> registered = handlers.get(cmd);
			if (registered == null) {
				return false;
			}
			list = new ArrayList<CmdHandler>(registered);
		}
		for (final CmdHandler h : list) {
			// A posted handler runs later on the main thread, so dispatchCmd may return true
			// before it has finished.
			if (h instanceof MainThreadCallback && !ViewUtils.isMainThread()) {
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						handle(h, msg);
					}
				});
			} else {
				handle(h, msg);
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void handle(CmdHandler h, Vector msg) {
		// Each handler's exception is logged and swallowed, so one failing handler does not stop
		// the loop in dispatchCmd.
		try {
			h.handleServerResponse(msg);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to handle POTP cmd %s in %s", msg.get(0), h);
		}
	}

	public synchronized void addConnectionDelegate(PotpConnectionDelegate d) {
		// Null and duplicate delegates are ignored.
		if (d != null && !connectionDelegates.contains(d)) {
			connectionDelegates.add(d);
		}
	}

	public synchronized void removeConnectionDelegate(PotpConnectionDelegate d) {
		connectionDelegates.remove(d);
	}

	public void fireConnectionEstablished() {
		fireConnection(true);
	}

	public void fireConnectionLost() {
		fireConnection(false);
	}

	private void fireConnection(final boolean established) {
		ArrayList<PotpConnectionDelegate> list;
		synchronized (this) {
			list = new ArrayList<PotpConnectionDelegate>(connectionDelegates);
		}
		for (final PotpConnectionDelegate d : list) {
			// Same threading rule as dispatchCmd: a MainThreadCallback delegate is posted to the
			// main thread when this is called from another thread.
			if (d instanceof MainThreadCallback && !ViewUtils.isMainThread()) {
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						notifyConnection(d, established);
					}
				});
			} else {
				notifyConnection(d, established);
			}
		}
	}

	private void notifyConnection(PotpConnectionDelegate d, boolean established) {
		try {
			if (established) {
				d.onConnectionEstablished();
			} else {
				d.onConnectionLost();
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to notify connection change to %s", d);
		}
	}
}
