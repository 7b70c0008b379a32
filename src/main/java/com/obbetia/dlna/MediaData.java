package com.obbetia.dlna;

import android.text.TextUtils;

import com.obbetia.dlnacontrol.DLNAService;

/**
 * What ImageData, VideoData and AudioData share: the MediaStore row the lists show, the URI the
 * phone's server (DLNAService, port 9999) answers for it, and the DIDL-Lite item a renderer gets
 * with SetAVTransportURI.
 */
public abstract class MediaData {

	/** MediaStore _ID; a negative image id names a rotated copy (see DLNAService). */
	public long id;
	public String title;
	public long size;
	/** Index of the item in its list. */
	public int position;

	/** "image", "video" or "audio": the path segment of the URI. */
	protected abstract String getKind();

	/** The upnp:class of the item. */
	protected abstract String getUpnpClass();

	/** The MIME type for protocolInfo, from the file name when known. */
	protected abstract String getMimeType();

	/** Elements of the item besides title, class and res, already escaped; "" for none. */
	protected String getExtraElements() {
		return "";
	}

	/** Attributes of the res element besides protocolInfo, e.g. size, duration. */
	protected String getResAttributes() {
		// size is omitted when 0, so the renderer learns the length from the HTTP answer.
		return size > 0 ? " size=\"" + size + "\"" : "";
	}

	/** e.g. http://192.168.1.5:9999/s/audio/42 */
	public String getURI(String addr) {
		// A negative image id gives "/s/image/-409", which DLNAService parses back with the sign.
		return "http://" + addr + ":" + DLNAService.PORT + "/s/" + getKind() + "/" + id;
	}

	/** The DIDL-Lite document of one item playing uri. */
	public String getMediaData(String uri) {
		String title = this.title;
		if (title == null || title.length() == 0) {
			// Without a title the last URI segment is used, e.g. "42" for ".../s/audio/42".
			title = uri == null ? "" : uri.substring(uri.lastIndexOf('/') + 1);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"");
		sb.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");
		sb.append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		// The item id is the MediaStore id. Every item claims the root "0" as parent.
		sb.append("<item id=\"").append(id).append("\" parentID=\"0\" restricted=\"1\">");
		sb.append("<dc:title>").append(escape(title)).append("</dc:title>");
		sb.append(getExtraElements());
		sb.append("<upnp:class>").append(getUpnpClass()).append("</upnp:class>");
		// The MIME type sits in the third field of protocolInfo. The others stay "*" so any
		// renderer may accept it.
		sb.append("<res protocolInfo=\"http-get:*:").append(getMimeType()).append(":*\"");
		sb.append(getResAttributes()).append(">");
		// The URI is escaped because a typed URL may contain "&".
		sb.append(escape(uri == null ? "" : uri)).append("</res>");
		sb.append("</item></DIDL-Lite>");
		return sb.toString();
	}

	/** Escapes text for an XML element or attribute. */
	protected static String escape(String s) {
		return TextUtils.htmlEncode(s);
	}

	/** res duration as H:MM:SS.mmm, e.g. 3723004 ms gives 1:02:03.004. */
	protected static String formatDuration(long millis) {
		return String.format(java.util.Locale.US, "%d:%02d:%02d.%03d", millis / 3600000,
				millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
	}

	/** The lower-case extension of a file name or path, "" without one. */
	protected static String extension(String path) {
		if (path == null) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		// The dot must follow the last slash, so "/a.b/file" gives "" and "/sdcard/x.MP3" gives
		// "mp3".
		return dot > slash ? path.substring(dot + 1).toLowerCase(java.util.Locale.US) : "";
	}
}
