package com.obbetia.dlna;

/**
 * A video of the local list, or (AboutActivity) any URL typed by the user.
 */
public class VideoData extends MediaData {

	/** The file path (MediaStore DATA) or the typed URL. */
	public String url;
	public long duration;
	public String resolution;
	/** false: the item is described as a plain object.item and the renderer decides. */
	public boolean isVideo;

	public VideoData(boolean isVideo) {
		this.isVideo = isVideo;
	}

	@Override
	protected String getKind() {
		return "video";
	}

	@Override
	protected String getUpnpClass() {
		// A typed URL of unknown kind goes out as object.item, so the renderer does not reject it
		// as a wrong class.
		return isVideo ? "object.item.videoItem" : "object.item";
	}

	@Override
	protected String getMimeType() {
		// For a typed URL the extension comes from the URL text, and anything unrecognised is
		// served as video/mp4.
		String ext = extension(url);
		if (ext.equals("mkv")) {
			return "video/x-matroska";
		} else if (ext.equals("avi")) {
			return "video/x-msvideo";
		} else if (ext.equals("3gp")) {
			return "video/3gpp";
		} else if (ext.equals("webm")) {
			return "video/webm";
		} else if (ext.equals("ts")) {
			return "video/mp2t";
		}
		return "video/mp4";
	}

	@Override
	protected String getResAttributes() {
		String attrs = super.getResAttributes();
		if (duration > 0) {
			attrs += " duration=\"" + formatDuration(duration) + "\"";
		}
		if (resolution != null && resolution.length() > 0) {
			// Resolution is free text such as "1920x1080", hence escaped.
			attrs += " resolution=\"" + escape(resolution) + "\"";
		}
		return attrs;
	}
}
