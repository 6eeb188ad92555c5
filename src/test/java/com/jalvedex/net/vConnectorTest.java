/*
 * Runs vConnector against a local server socket to check its framing and state changes. In both
 * directions a frame is a four-byte big-endian length followed by the bytes util.dumps produces.
 * The delegate records each state change as "old>new".
 */
package com.jalvedex.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.jalvedex.utils.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class vConnectorTest {
	private ServerSocket server;
	private final List<String> changes = new ArrayList<String>();
	private final vConnector.Delegate delegate = new vConnector.Delegate() {
		public synchronized void onConnectionStateUpdated(int oldState, int newState) {
			changes.add(oldState + ">" + newState);
		}
	};

	@Before
	public void listen() throws Exception {
		// Port 0 takes any free port, and a backlog of 1 suits the single client. The five-second
		// timeout makes accept fail instead of hanging.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	@Test
	public void framesAreLengthPrefixedDumpsBothWays() throws Exception {
		vConnector con = vConnector.getConnecter(0, delegate);
		con.connect("127.0.0.1", server.getLocalPort());
		// connect returns in state 2 after passing through state 1, as the recorded changes show.
		assertEquals(2, con.state());
		Socket peer = server.accept();
		DataInputStream in = new DataInputStream(peer.getInputStream());
		DataOutputStream out = new DataOutputStream(peer.getOutputStream());

		Vector<Object> login = new Vector<Object>(Arrays.<Object>asList(600, 6, "id", 0L));
		con.send(login);
		byte[] sent = new byte[in.readInt()];
		in.readFully(sent);
		assertArrayEquals(util.dumps(login), sent);

		// recv returns null when no frame has arrived yet.
		assertNull(con.recv());
		Vector<Object> reply = new Vector<Object>(Arrays.<Object>asList(600, "session"));
		byte[] data = util.dumps(reply);
		out.writeInt(data.length);
		out.write(data);
		// Two frames written back to back must come out as two separate messages.
		out.writeInt(data.length);
		out.write(data);
		out.flush();
		assertEquals(reply, util.loads(waitForFrame(con)));
		assertEquals(reply, util.loads(waitForFrame(con)));

		con.close();
		// close sets state 0, and the change is reported as 2>0.
		assertEquals(0, con.state());
		assertEquals(Arrays.asList("0>1", "1>2", "2>0"), changes);
		peer.close();
	}

	private static byte[] waitForFrame(vConnector con) throws InterruptedException {
		// Polls every 10 ms for up to five seconds, then fails if no frame has arrived.
		long end = System.currentTimeMillis() + 5000;
		byte[] frame;
		while ((frame = con.recv()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertNotNull(frame);
		return frame;
	}
}
