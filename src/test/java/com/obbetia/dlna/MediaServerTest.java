package com.obbetia.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.obbetia.host.AppHost;
import com.obbetia.host.Tv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/**
 * The phone's media server (DLNAService on port 9999) over the media provider stand-in, and the
 * DIDL-Lite items pushed with its URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

	@After
	public void tearDown() {
		// Runs after every test to shut down what prepare and createServices started.
		AppHost.finish();
	}

	@Test
	public void serverAnswersMediaFilesRotatedCopiesAndRangesAnd404sTheRest() throws Exception {
		File dir = Tv.media();
		// The Tv.media() directory is the media source; audio id 1 must be "Ann - One.wav", as the
		// byte comparison shows.
		AppHost.prepare(dir);
		AppHost.createServices();
		byte[] wav = Files.readAllBytes(new File(dir, "Ann - One.wav").toPath());

		HttpURLConnection c = get("/s/audio/1", null);
		assertEquals(200, c.getResponseCode());
		assertEquals("audio/x-wav", c.getContentType());
		assertArrayEquals(wav, body(c));
		// Range ends are inclusive: bytes=10-19 is 10 bytes, answered 206 with the full length
		// after the slash, matching copyOfRange(10, 20).
		c = get("/s/audio/1", "bytes=10-19");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 10-19/" + wav.length, c.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(wav, 10, 20), body(c));
		// A suffix range returns the last four bytes.
		c = get("/s/audio/1", "bytes=-4");
		assertArrayEquals(Arrays.copyOfRange(wav, wav.length - 4, wav.length), body(c));
		// A start equal to the file length lies past the end, so the answer is 416.
		assertEquals(416, get("/s/audio/1", "bytes=" + wav.length + "-").getResponseCode());
		assertEquals("image/jpeg", get("/s/image/4", null).getContentType());

		// a negative image id is a rotated copy: (-id) % 4 = 0..3 is image_1..image_4.jpg
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		Files.write(new File(storage, "image_1.jpg").toPath(), "one".getBytes());
		Files.write(new File(storage, "image_2.jpg").toPath(), "two".getBytes());
		// Worked case: 409 % 4 = 1, so -409 serves image_2.jpg; below, 8 % 4 = 0 serves
		// image_1.jpg.
		c = get("/s/image/-409", null);
		assertEquals("image/jpeg", c.getContentType());
		assertEquals("two", new String(body(c)));
		assertEquals("one", new String(body(get("/s/image/-8", null))));

		// -7 gives 7 % 4 = 3, image_4.jpg, which was never written; the rest are an unknown id, an
		// unlisted video, a non-numeric id, an unknown kind, a wrong prefix, an extra segment and
		// the root.
		for (String path : new String[] { "/s/image/-7", "/s/image/99", "/s/video/1", "/s/audio/x",
				"/s/music/1", "/x/audio/1", "/s/audio/1/2", "/" }) {
			assertEquals(path, 404, get(path, null).getResponseCode());
		}
	}

	@Test
	public void eachKindIsADidlLiteItemOfItsClass() throws Exception {
		AudioData audio = new AudioData();
		audio.id = 3;
		// The &, <, > and quotes only read back equal if the generator escaped them in the XML.
		audio.title = "Rock & <Roll>";
		audio.singer = "Ann \"A\"";
		audio.url = "/sdcard/One.wav";
		// 3723004 ms is 3723 s and 4 ms, so 1 h, 2 min, 3 s, written as 1:02:03.004.
		audio.duration = 3723004;
		audio.size = 1000;
		String uri = audio.getURI("10.0.0.2");
		assertEquals("http://10.0.0.2:9999/s/audio/3", uri);
		Element item = item(audio.getMediaData(uri));
		assertEquals("object.item.audioItem.musicTrack", text(item, "class"));
		assertEquals("Rock & <Roll>", text(item, "title"));
		assertEquals("Ann \"A\"", text(item, "artist"));
		Element res = (Element) item.getElementsByTagNameNS("*", "res").item(0);
		assertEquals("http-get:*:audio/x-wav:*", res.getAttribute("protocolInfo"));
		assertEquals("1:02:03.004", res.getAttribute("duration"));
		assertEquals("1000", res.getAttribute("size"));
		assertEquals(uri, res.getTextContent());

		// RemoteActivity's rotated copy: no title or path, a JPEG named by its URI
		ImageData image = new ImageData();
		image.id = -409;
		uri = image.getURI("10.0.0.2");
		item = item(image.getMediaData(uri));
		assertEquals("object.item.imageItem.photo", text(item, "class"));
		// With no title set, the id is used as the title.
		assertEquals("-409", text(item, "title"));
		assertEquals("http-get:*:image/jpeg:*", ((Element) item.getElementsByTagNameNS("*", "res").item(0))
				.getAttribute("protocolInfo"));

		// the About screen's typed URL
		VideoData video = new VideoData(true);
		video.title = "未知";
		video.url = "/sdcard/clip.mkv";
		// The & in the query string must be escaped in the XML for the text content to read back
		// unchanged.
		item = item(video.getMediaData("http://host/a.mkv?x=1&y=2"));
		assertEquals("object.item.videoItem", text(item, "class"));
		assertEquals("未知", text(item, "title"));
		res = (Element) item.getElementsByTagNameNS("*", "res").item(0);
		assertEquals("http-get:*:video/x-matroska:*", res.getAttribute("protocolInfo"));
		assertEquals("http://host/a.mkv?x=1&y=2", res.getTextContent());
	}

	/**
	 * Checks that the root is DIDL-Lite and returns its first item in the DIDL-Lite namespace.
	 */
	private static Element item(String didl) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(didl.getBytes("UTF-8")))
				.getDocumentElement();
		assertEquals("DIDL-Lite", root.getLocalName());
		return (Element) root.getElementsByTagNameNS("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item").item(0);
	}

	private static String text(Element item, String name) {
		// The "*" namespace matches elements from any namespace, so both title and class are
		// found.
		return item.getElementsByTagNameNS("*", name).item(0).getTextContent();
	}

	/**
	 * Only configures the connection; getResponseCode or getInputStream sends the request.
	 */
	private static HttpURLConnection get(String path, String range) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999" + path).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	/**
	 * getInputStream throws for error statuses, so this is used only on successful answers.
	 */
	private static byte[] body(HttpURLConnection c) throws IOException {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
