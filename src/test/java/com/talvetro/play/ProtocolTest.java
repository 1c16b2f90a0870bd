/*
 * Checks Protocol's framing over a loopback socket. Each frame travels as a 4-byte length, that
 * many bytes and a 0xABCD trailer. The test sends the frame back twice, once whole and once split
 * in two, and each copy must add one "receive:[name, 1, text]" line under the Protocol log tag.
 */
package com.talvetro.play;

import static com.talvetro.Harness.until;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	@Test
	public void frameSentIsReadBackBySocketThread() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Protocol protocol = new Protocol("127.0.0.1", server.getLocalPort());
			protocol.sendProtocol("name", 1, "text");
			Socket peer = server.accept();
			peer.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(peer.getInputStream());
			int length = in.readInt();
			assertTrue(length < 100);
			byte[] frame = new byte[length];
			in.readFully(frame);
			assertEquals(0xABCD, in.readInt());
			// the server sends the same frame back
			DataOutputStream out = new DataOutputStream(peer.getOutputStream());
			out.writeInt(length);
			out.write(frame);
			out.writeInt(0xABCD);
			out.flush();
			assertTrue(until(() -> received() == 1));
			// and again, the frame arriving in two parts
			out.writeInt(length);
			out.write(frame, 0, length / 2);
			out.flush();
			// The pause lets the first half arrive on its own, so the reader must wait for the
			// rest instead of treating a partial read as a whole frame.
			Thread.sleep(300);
			out.write(frame, length / 2, length - length / 2);
			out.writeInt(0xABCD);
			out.flush();
			assertTrue(until(() -> received() == 2));
			peer.close();
		}
	}

	/**
	 * Counts every matching line, so the second echo has to raise the total from 1 to 2.
	 */
	static long received() {
		return ShadowLog.getLogsForTag("Protocol").stream().filter(l -> l.msg.equals("receive:[name, 1, text]")).count();
	}
}
