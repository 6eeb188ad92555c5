/*
 * Runs the client's network loop on its own thread, keeping a socket connection to DEFAULT_HOST
 * (or a host the server later assigns) on port 1237. run loads core data, connects and logs in,
 * then about every 50 ms reconnects when needed, reads and dispatches one incoming command, and
 * polls the web dispatcher and image version. Messages are Vectors whose first element is an
 * Integer command; PapayaThreadManager.dispatchCmd sees each one first, and handleCommand covers
 * only those it does not take. Connection state changes come back through
 * onConnectionStateUpdated, which notifies the manager and shows or hides overlay dialog 6.
 */
package com.jalvedex.base;

import android.graphics.Paint;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.ads.TapjoyWrapperBase;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.net.vConnector;
import com.jalvedex.social.internal.PapayaThreadManager;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.PotpPhotoUploadHelper;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;

public class PapayaThread extends Thread implements vConnector.Delegate {

	public static final String RMS_FACT = "papayafact";
	public static final String RMS_LOGOUT = "papayaaccountlogout";
	public static final String RMS_LOGIN = "papayaaccount1";
	public static final String RMS_CONTACT = "papayacontact1";
	public static final String RMS_IM = "papayaim1";
	public static final String RMS_ORDER = "papayacontactorder";
	public static final String RMS_REGISTER = "papayaregister";
	public static final int serverport = 1237;

	public vConnector con;
	/**
	 * Counts loop iterations and is shared by every instance because it is static.
	 */
	static int tick = 0;
	static int defaultInterval = 3000;
	static int maxInterval = 30000;

	public String funnyfact = Papaya.getString(RR.stringID("base_fpapaya"));
	public int gender = -1;
	public String bday = null;
	String host = PapayaConfigBase.DEFAULT_HOST;

	public boolean needquit = false;
	long lastt = 0;
	public Paint font = new Paint();
	/**
	 * Reconnect delay in milliseconds: 3000 after each successful connect, rising by 1000 per
	 * failure while in the background, up to 30000.
	 */
	int connectInterval;
	private PapayaThreadManager manager;

	public static final int PAY_PER_ACTION = 831;

	/**
	 * Replaces the default fact text with the first element of the stored fact record, if that
	 * record exists; if it cannot be decoded, the text becomes an empty string.
	 */
	public PapayaThread(PapayaThreadManager manager) {
		connectInterval = defaultInterval;
		this.manager = manager;
		if (util.exist(RMS_FACT)) {
			byte[] fb = util.read(RMS_FACT);
			if (fb != null) {
				try {
					Vector fact = (Vector) util.loads(fb);
					funnyfact = (String) fact.elementAt(0);
				} catch (Exception e) {
					funnyfact = "";
				}
			}
		}
	}

	/**
	 * check is connect to server
	 */
	public boolean isConnected() {
		// con is assigned only in connect, so calling this before connect has run throws a
		// NullPointerException.
		return con.state() == 2;
	}

	boolean connect() {
		boolean r = false;
		int retrycount = 0;
		// The body runs once: it fetches a fresh connector, connects to the current host, and
		// treats state 2 as success.
		while (retrycount < 1) {
			con = vConnector.getConnecter(0, this);
			con.connect(host, serverport);
			retrycount++;
			if (con.state() == 2) {
				r = true;
				break;
			}
		}
		if (con.state() == 2) {
			r = true;
		}
		// A success restores the default reconnect delay.
		if (r) {
			resetConnectInterval();
		}
		return r;
	}

	/**
	 * Sends every full 512-byte chunk except the last as command 20 and returns the tail, which
	 * the caller must send itself. For 1300 bytes, two chunks covering 1024 bytes go out and a
	 * 276-byte copy is returned; an input of 512 bytes or fewer comes back as the same array,
	 * unsent.
	 */
	byte[] sendlarge(byte[] s) {
		byte[] t = null;
		int i = 0;
		while ((s.length - i) > 512) {
			t = new byte[512];
			System.arraycopy(s, i, t, 0, 512);
			i += 512;
			send(20, new Object[] { t });
		}
		if (i != 0) {
			t = new byte[s.length - i];
			System.arraycopy(s, i, t, 0, s.length - i);
			s = t;
		}
		return s;
	}

	/**
	 * Reads at most one message per call; any error is logged here rather than passed to run, so
	 * the loop continues.
	 */
	private void process_commands() throws Exception {
		try {
			if (needquit == false) {
				byte[] buf = con.recv();
				if (buf != null) {
					Vector s = (Vector) util.loads(buf);
					if (s != null) {
						handleCommand(s);
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(e, "Error in process_commands");
		}
	}

	private void handleCommand(Vector s) {
		int cmd = ((Integer) s.elementAt(0)).intValue();

		// Command 9999 is left out of the debug log.
		if (cmd != 9999) {
			if (LogUtils.D) {
				LogUtils.d("recv %d", cmd);
			}
		}

		// When the manager handles the command, the switch below is skipped entirely.
		boolean dispatchCmd = manager.dispatchCmd(cmd, s);

		try {
			if (!dispatchCmd) {
				switch (cmd) {
				case 9999:
				case 106: {
					break;
				}
				// The new host takes effect on the next connect, because connect reads the host
				// field; run's loop reconnects once the state is no longer 2.
				case 201: {
					host = (String) s.elementAt(1);
					try {
						con.close();
					} catch (Exception ce) {
						// ignore exception when closing socket
					}
					if (isConnected()) {
						Papaya.getSession().login();
					}
					break;
				}
				case 107: {
					final Vector d = s;
					// The whole message is handed to the handler thread, and cases 108 and 109 do
					// the same.
					ViewUtils.runInHandlerThread(new Runnable() {
						public void run() {
							WebPageManager.getInstance().checkUpdateRequest(d);
						}
					});
					break;
				}
				case 108: {
					final Vector d = s;
					ViewUtils.runInHandlerThread(new Runnable() {
						public void run() {
							WebDatabaseManager.getInstance().serverPushedUpdate(d);
						}
					});
					break;
				}
				case 109: {
					final Vector d = s;
					ViewUtils.runInHandlerThread(new Runnable() {
						public void run() {
							WebDatabaseManager.getInstance().updateFeatureVisible(d);
						}
					});
					break;
				}
				case 62:
					break;
				case 63:
					showPmailnum((Vector) s.elementAt(1));
					break;
				// Element 1 is the result (positive means success), element 2 is the upload id,
				// and element 3 is a photo id read only when the message has at least five
				// elements; otherwise it is 0.
				case 71: {
					final int result = LangUtils.sgetInt(s, 1);
					final Object uploadId = LangUtils.sget(s, 2);
					if (uploadId instanceof Number) {
						int tmp = 0;
						if (s.size() > 4) {
							tmp = LangUtils.intValue(s.get(3));
						}
						final int pid = tmp;
						if (result > 0) {
							ViewUtils.runInHandlerThread(new Runnable() {
								@Override
								public void run() {
									PotpPhotoUploadHelper.onImageUploaded(((Number) uploadId).intValue(), pid);
								}

							});
						} else {
							ViewUtils.runInHandlerThread(new Runnable() {

								@Override
								public void run() {
									PotpPhotoUploadHelper.onImageUploadFailed(((Number) uploadId).intValue());
								}

							});
						}
					} else if (uploadId instanceof String) {
						// A string id holds two numbers joined by a dash: "12-34" gives hash code
						// 12 and upload id 34. An id with no dash throws at tokens[1], and the
						// outer catch logs it without running any callback.
						String[] tokens = ((String) uploadId).split("-");
						final int hashCode = LangUtils.intValue(tokens[0]);
						final int actualUploadId = LangUtils.intValue(tokens[1]);
						int tmp = 0;
						if (s.size() > 4) {
							tmp = LangUtils.intValue(s.get(3));
						}
						final int pid = tmp;
						if (tokens.length == 2) {
							if (result > 0) {
								ViewUtils.runInHandlerThread(new Runnable() {
									public void run() {
										PotpPhotoUploadHelper.fireImageUploaded(hashCode, actualUploadId, pid);
									}
								});
							} else {
								ViewUtils.runInHandlerThread(new Runnable() {
									public void run() {
										PotpPhotoUploadHelper.fireImageUploadFailed(hashCode, actualUploadId);
									}
								});
							}
						}
					}
					break;
				}
				case 87: {
					break;
				}
				case 99:
				{
					PPYActivityManager.showInfo((String) s.get(2));
					break;
				}
				case 19: {
					LogUtils.i("showinfo : %s", s.elementAt(1));
					PPYActivityManager.showInfo((String) s.elementAt(1));
					break;
				}
				case 36: {
					funnyfact = (String) s.elementAt(1);
					break;
				}
				case 111:
				{
					break;
				}
				case 602: {
					Papaya.appUrlInfo.put(LangUtils.sgetInt(s, 1), (String) LangUtils.sget(s, 2));
					Papaya.appUrlInfo.fireDataStateChanged();
					break;
				}

				// Tapjoy action completion pushed by the server
				case PAY_PER_ACTION: {
					String aid = (String) s.elementAt(1);
					String uid = String.valueOf(SocialSessionInternal.getInstance().getUID());
					TapjoyWrapperBase.actionComplete(uid, aid);
					break;
				}
				case 10005: {
					break;
				}
				// Type 1 carries zlib bytes in element 2; the decompressed bytes are decoded and
				// passed back into handleCommand, so the inner command also goes to the manager
				// first.
				case 1000: { // compressed object
					final int compressType = LangUtils.intValue(s.get(1));
					// currently, only one type is supported

					if (compressType == 1) {
						final byte[] bytes = (byte[]) s.get(2);
						final byte[] decompressed = IOUtils.decompressZlib(new ByteArrayInputStream(bytes));
						if (decompressed != null) {
							handleCommand((Vector) util.loads(decompressed));
						} else {
							LogUtils.w("failed to decompress %s", s);
						}
					} else {
						LogUtils.w("unknown compress type %d", compressType);
					}
					break;
				}
				default: {
					if (LogUtils.D) {
						LogUtils.d("unknown POTP cmd: " + cmd);
					}
					break;
				}
				}
			}
		} catch (final Throwable ex) {
			LogUtils.e(ex, "process_commands");
		}
	}

	public void requestImage(int userid, int i, int ver) {
		// Sent as command 71 with user id, i and ver.
		send(71, new Integer(userid), new Integer(i), new Integer(ver));
	}


	public void resetConnectInterval() {
		connectInterval = defaultInterval;

	}

	/**
	 * Starting from 3000, it takes 27 increments to reach the 30000 cap.
	 */
	private void increaseConnectInterval() {
		connectInterval = connectInterval + 1000;
		connectInterval = Math.min(connectInterval, maxInterval);
	}

	public void run() {
		long reconnecttime = 0;
		// connect assigns con before the loop, so the con.state() calls below do not see null.
		Papaya.getSession().loadCoreData();
		try {
			if (connect())
				Papaya.getSession().login();
			else {
				// The connection dialog appears only while the manager is in the foreground.
				if (!manager.isBackground()) {
					PPYActivityManager.showOverlayDialog(6);
				}
			}
			reconnecttime = System.currentTimeMillis();

			while (needquit == false) {
				if (con.state() != 2) {
					long interval = System.currentTimeMillis() - reconnecttime;

					// On a failed retry the timer restarts, and the delay grows only in the
					// background. In the foreground every retry waits the current delay, which
					// stays 3000 unless it grew earlier in the background.
					if (interval >= connectInterval) {
						if (connect()) {
							Papaya.getSession().login();
						} else {
							reconnecttime = System.currentTimeMillis();
							if (manager.isBackground()) {
								increaseConnectInterval();
							}
						}
					} else {
						// Waits in 500 ms steps until the reconnect delay has passed.
						LogUtils.d("save sleeep : %d", connectInterval);
						LangUtils.safeSleep(500);
					}
				}
				tick++;
				process_commands();
				Papaya.webDispatcher.poll();
				ImageVersion imageVersion = CacheManagerBase.getImageVersion();
				if (imageVersion!=null) {
					imageVersion.poll();
				}
				Thread.yield();

				// Sleeps until 50 ms after the previous pass ended: with lastt 1000 and now 1020
				// it sleeps 30 ms, and if that point has already passed it sleeps 1 ms.
				long mm = lastt + 50;
				long t = System.currentTimeMillis();
				LangUtils.safeSleep(Math.max(1, mm - t));
				lastt = System.currentTimeMillis();
			}
		} catch (Exception ex) {
			LogUtils.e(ex, "exception in PapayaThread");
		}
		LogUtils.i("PapayaThread exits");
	}

	public int fontgetHeight() {
		// Paint's ascent is negative, so this gives the full line height from top to bottom.
		return (int) (font.descent() - font.ascent());
	}

	public int fontstringWidth(String s) {
		return (int) font.measureText(s);
	}

	public int fontsubstringWidth(String s, int x, int y) {
		// Measures the characters from index x up to but not including y.
		return (int) font.measureText(s, x, y);
	}

	public void showPmailnum(Vector s) {

	}

	public void updateProgress(int progress) {

	}

	/**
	 * Builds a Vector of the Integer command followed by the arguments in order; without a
	 * connection, nothing is sent.
	 */
	public void send(int cmd, Object... args) {
		if (con != null) {
			Vector<Object> s = new Vector<Object>();
			s.add(new Integer(cmd));

			for (int i = 0; i < args.length; i++) {
				s.add(args[i]);
			}

			con.send(s);
			if (LogUtils.D) LogUtils.i("potp send: " + s);
		} else {
			if (LogUtils.D) LogUtils.d("skip send cmd, con is null");
		}
	}

	/**
	 * The list goes out unchanged, so the caller must supply the command element itself.
	 */
	public void send(List o) {
		if (con != null) {
			con.send(o);
			if (LogUtils.D) {
				LogUtils.d("potp send: " + o);
			}
		} else {
			if (LogUtils.D) {
				LogUtils.d("skip send, con is null");
			}
		}

	}

	@Override
	public void onConnectionStateUpdated(int oldState, int newState) {
		LogUtils.d("onConnectionStateUpdated %d, %d", oldState, newState);
		if (oldState != newState) {
			if (newState == vConnector.STATE_DISCONNECTED) {
				manager.fireConnectionLost();
				// A drop straight from the connecting state does not show the dialog again, so
				// failed reconnect attempts do not keep re-showing it.
				if ((oldState != vConnector.STATE_CONNECTING)) { // show connecting
					if (!manager.isBackground()) {
						PPYActivityManager.showOverlayDialog(6);
					}
				}
			} else {
				if (newState == vConnector.STATE_CONNECTED) {
					manager.fireConnectionEstablished();
					// Removes the same overlay dialog that run and the disconnect branch show.
					PPYActivityManager.removeOverlayDialog(6);
				}
			}
		}
	}
}
