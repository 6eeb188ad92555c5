package com.jalvedex.net;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The POTP transport: a TCP socket carrying frames, each a 4-byte big-endian length followed by
 * that many bytes of util.dumps of one message.
 *
 * connect blocks until the socket is up or has failed. send queues a message for a writer
 * thread; a reader thread queues the frames that arrive, which recv hands out one at a time
 * without waiting. state() is 0 disconnected, 1 connecting, 2 connected; every change is told
 * to the delegate, on the thread that made it.
 */
public class vConnector {
	public interface Delegate {
		void onConnectionStateUpdated(int oldState, int newState);
	}

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	private static final int CONNECT_TIMEOUT = 15000;

	private final Delegate delegate;
	private int state = STATE_DISCONNECTED;
	private Socket socket;
	private final LinkedBlockingQueue<byte[]> inbox = new LinkedBlockingQueue<byte[]>();
	private final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<byte[]>();
	private Thread writer;

	private vConnector(Delegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Type 0 is the TCP transport, the only one there is.
	 */
	public static vConnector getConnecter(int type, Delegate delegate) {
		return new vConnector(delegate);
	}

	public synchronized int state() {
		return state;
	}

	public void connect(String host, int port) {
		if (!changeState(STATE_DISCONNECTED, STATE_CONNECTING)) {
			return;
		}
		final Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			s.setTcpNoDelay(true);
			final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			synchronized (this) {
				if (state != STATE_CONNECTING) {
					// closed while connecting
					closeSocket(s);
					return;
				}
				socket = s;
				Thread reader = new Thread("potp-reader") {
					public void run() {
						readLoop(s, in);
					}
				};
				writer = new Thread("potp-writer") {
					public void run() {
						writeLoop(s, out);
					}
				};
				reader.setDaemon(true);
				writer.setDaemon(true);
				reader.start();
				writer.start();
			}
			changeState(STATE_CONNECTING, STATE_CONNECTED);
		} catch (IOException e) {
			LogUtils.w(e, "Failed to connect to %s:%d", host, port);
			closeSocket(s);
			changeState(STATE_CONNECTING, STATE_DISCONNECTED);
		}
	}

	/**
	 * Queues msg for sending; dropped when not connected.
	 */
	public void send(List msg) {
		byte[] data = util.dumps(msg);
		if (state() != STATE_CONNECTED) {
			LogUtils.w("not connected, dropped POTP message %s", msg.isEmpty() ? null : msg.get(0));
			return;
		}
		outbox.add(data);
	}

	/**
	 * The next received message (the util.dumps bytes), or null when none is waiting.
	 */
	public byte[] recv() {
		return inbox.poll();
	}

	public void close() {
		disconnect(null);
	}

	private void readLoop(Socket s, DataInputStream in) {
		try {
			while (true) {
				int length = in.readInt();
				if (length < 0) {
					throw new IOException("bad frame length " + length);
				}
				byte[] frame = new byte[length];
				in.readFully(frame);
				inbox.add(frame);
			}
		} catch (IOException e) {
			if (disconnect(s)) {
				LogUtils.w(e, "POTP connection lost");
			}
		}
	}

	private void writeLoop(Socket s, DataOutputStream out) {
		try {
			while (true) {
				byte[] data = outbox.take();
				out.writeInt(data.length);
				out.write(data);
				if (outbox.isEmpty()) {
					out.flush();
				}
			}
		} catch (InterruptedException e) {
			// closed
		} catch (IOException e) {
			if (disconnect(s)) {
				LogUtils.w(e, "Failed to send, POTP connection lost");
			}
		}
	}

	/**
	 * Closes the socket and goes to state 0. With a socket given, only if it is still the
	 * current one; returns whether it was.
	 */
	private boolean disconnect(Socket expected) {
		Socket s;
		Thread w;
		synchronized (this) {
			if (expected != null && socket != expected) {
				return false;
			}
			s = socket;
			w = writer;
			socket = null;
			writer = null;
			outbox.clear();
		}
		closeSocket(s);
		if (w != null) {
			w.interrupt();
		}
		changeState(-1, STATE_DISCONNECTED);
		return true;
	}

	/**
	 * Moves from state from (any state when from is -1) to state to, and tells the delegate.
	 */
	private boolean changeState(int from, int to) {
		int old;
		synchronized (this) {
			old = state;
			if (old == to || (from != -1 && old != from)) {
				return false;
			}
			state = to;
		}
		if (delegate != null) {
			delegate.onConnectionStateUpdated(old, to);
		}
		return true;
	}

	private static void closeSocket(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
