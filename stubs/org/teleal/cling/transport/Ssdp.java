/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: SSDP discovery: M-SEARCH from
 * the local address and the answers' LOCATION.
 */
package org.teleal.cling.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Ssdp {

	private static final Logger log = Logger.getLogger(Ssdp.class.getName());

	private static final String GROUP = "239.255.255.250";
	private static final int PORT = 1900;

	/** Told of each device answering, by its UDN ("uuid:..."). */
	public interface Listener {
		void alive(String udn, URL location, int maxAgeSeconds);
	}

	private Ssdp() {
	}

	/** Sends an M-SEARCH for st and hands the answers to listener until mx + 1 seconds have passed. */
	public static void search(InetAddress local, String st, int mx, Listener listener) throws IOException {
		MulticastSocket s = new MulticastSocket(new InetSocketAddress(local, 0));
		try {
			useInterface(s, local);
			byte[] req = ("M-SEARCH * HTTP/1.1\r\nHOST: " + GROUP + ":" + PORT + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
					+ mx + "\r\nST: " + st + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
			InetSocketAddress group = new InetSocketAddress(InetAddress.getByName(GROUP), PORT);
			// UDP may drop one: send it twice
			s.send(new DatagramPacket(req, req.length, group));
			s.send(new DatagramPacket(req, req.length, group));
			long end = System.currentTimeMillis() + (mx + 1) * 1000L;
			byte[] buf = new byte[2048];
			long left;
			while ((left = end - System.currentTimeMillis()) > 0) {
				s.setSoTimeout((int) left);
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					break;
				}
				handle(p, listener);
			}
		} finally {
			s.close();
		}
	}

	private static void useInterface(MulticastSocket s, InetAddress local) throws IOException {
		NetworkInterface nif = NetworkInterface.getByInetAddress(local);
		if (nif != null) {
			s.setNetworkInterface(nif);
		} else {
			throw new IOException("No interface holds " + local);
		}
		s.setTimeToLive(4);
	}

	/** An M-SEARCH answer: tells listener; anything else is ignored. */
	private static void handle(DatagramPacket p, Listener listener) {
		try {
			Http.Message m = Http.read(new ByteArrayInputStream(p.getData(), p.getOffset(), p.getLength()), false);
			String usn = m.header("USN");
			if (usn == null) {
				return;
			}
			String location = m.header("LOCATION");
			if (m.startLine.startsWith("HTTP/") && m.status() == 200 && location != null) {
				listener.alive(usn.split("::")[0], new URL(location), maxAge(m.header("CACHE-CONTROL")));
			}
		} catch (Exception e) {
			log.log(Level.FINE, "Unreadable SSDP datagram", e);
		}
	}

	/** max-age of "max-age=1800"; 1800 when missing. */
	private static int maxAge(String cacheControl) {
		if (cacheControl != null) {
			for (String d : cacheControl.split(",")) {
				String[] kv = d.trim().split("=");
				if (kv.length == 2 && "max-age".equalsIgnoreCase(kv[0].trim())) {
					try {
						return Integer.parseInt(kv[1].trim());
					} catch (NumberFormatException e) {
						break;
					}
				}
			}
		}
		return 1800;
	}
}
