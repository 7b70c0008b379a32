/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: HTTP/1.1 messages of device
 * descriptions, SOAP and GENA over plain sockets (HttpURLConnection refuses GENA's methods),
 * and the XML reading they share.
 */
package org.teleal.cling.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Http {

	public static final int TIMEOUT_MS = 10000;

	/** A request or response: start line, headers (names upper-cased), body. */
	public static class Message {
		public String startLine;
		public final Map<String, String> headers = new HashMap<String, String>();
		public String body = "";

		public String header(String name) {
			return headers.get(name.toUpperCase(Locale.ROOT));
		}

		/** The status code of a response ("HTTP/1.1 200 OK" is 200). */
		public int status() {
			String[] p = startLine.split(" ", 3);
			return p.length > 1 ? Integer.parseInt(p[1]) : 0;
		}

		public String reason() {
			String[] p = startLine.split(" ", 3);
			return p.length > 2 ? p[2] : "";
		}
	}

	private Http() {
	}

	/** Sends one request on its own connection and reads the whole response. */
	public static Message send(String method, URL url, Map<String, String> headers, String body)
			throws IOException {
		int port = url.getPort() == -1 ? 80 : url.getPort();
		String path = url.getFile().length() == 0 ? "/" : url.getFile();
		byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		StringBuilder b = new StringBuilder();
		b.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
		b.append("HOST: ").append(url.getHost()).append(':').append(port).append("\r\n");
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				b.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
		}
		if (body != null) {
			b.append("CONTENT-LENGTH: ").append(content.length).append("\r\n");
		}
		b.append("CONNECTION: close\r\n\r\n");
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT_MS);
			s.setSoTimeout(TIMEOUT_MS);
			OutputStream out = s.getOutputStream();
			out.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(content);
			out.flush();
			return read(s.getInputStream(), true);
		} finally {
			s.close();
		}
	}

	/**
	 * Reads a message; the body by Content-Length, chunked, or (a response without either) up to
	 * the end of the connection.
	 */
	public static Message read(InputStream in, boolean response) throws IOException {
		Message m = new Message();
		m.startLine = line(in);
		if (m.startLine == null) {
			throw new IOException("Connection closed before a message");
		}
		String l;
		while ((l = line(in)) != null && l.length() > 0) {
			int c = l.indexOf(':');
			if (c > 0) {
				m.headers.put(l.substring(0, c).trim().toUpperCase(Locale.ROOT), l.substring(c + 1).trim());
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String length = m.header("CONTENT-LENGTH");
		if ("chunked".equalsIgnoreCase(m.header("TRANSFER-ENCODING"))) {
			int size;
			while ((size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
				copy(in, body, size);
				line(in);
			}
			while ((l = line(in)) != null && l.length() > 0) {
				// trailer
			}
		} else if (length != null) {
			copy(in, body, Integer.parseInt(length));
		} else if (response) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
		}
		m.body = new String(body.toByteArray(), StandardCharsets.UTF_8);
		return m;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
		byte[] buf = new byte[4096];
		while (n > 0) {
			int r = in.read(buf, 0, Math.min(buf.length, n));
			if (r < 0) {
				throw new IOException("Connection closed inside a body");
			}
			out.write(buf, 0, r);
			n -= r;
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return c == -1 && b.length() == 0 ? null : b.toString();
	}

	/** Parses xml namespace-aware, refusing DOCTYPEs. */
	public static Document parseXml(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		try {
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// a parser without the feature (Android's) does not fetch external entities anyway
		}
		DocumentBuilder b = f.newDocumentBuilder();
		return b.parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
	}

	/** The child elements of parent with this local name (any namespace). */
	public static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The trimmed text of the first child element localName of parent, or null. */
	public static String childText(Element parent, String localName) {
		List<Element> l = children(parent, localName);
		return l.isEmpty() ? null : l.get(0).getTextContent().trim();
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
