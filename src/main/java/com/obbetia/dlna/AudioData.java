/*
 * Describes one local music track to a renderer: MediaData builds the DIDL-Lite item and calls
 * back here for the kind "audio", the musicTrack class, a MIME type chosen by file extension, an
 * optional artist element and an optional res duration.
 */
package com.obbetia.dlna;

/**
 * A track of the local music list.
 */
public class AudioData extends MediaData {

	/** The file path (MediaStore DATA). */
	public String url;
	public long duration;
	public String singer;

	public AudioData() {
	}

	@Override
	protected String getKind() {
		return "audio";
	}

	@Override
	protected String getUpnpClass() {
		return "object.item.audioItem.musicTrack";
	}

	@Override
	protected String getMimeType() {
		String ext = extension(url);
		if (ext.equals("wav")) {
			return "audio/x-wav";
		} else if (ext.equals("ogg")) {
			return "audio/ogg";
		} else if (ext.equals("flac")) {
			return "audio/flac";
		} else if (ext.equals("m4a") || ext.equals("aac")) {
			return "audio/mp4";
		}
		// Any other extension falls back to audio/mpeg, and so does a null url, since extension
		// gives "" for it.
		return "audio/mpeg";
	}

	@Override
	protected String getExtraElements() {
		if (singer == null || singer.length() == 0) {
			return "";
		}
		return "<upnp:artist>" + escape(singer) + "</upnp:artist>";
	}

	@Override
	protected String getResAttributes() {
		String attrs = super.getResAttributes();
		if (duration > 0) {
			attrs += " duration=\"" + formatDuration(duration) + "\"";
		}
		return attrs;
	}
}
