package com.obbetia.dlna;

/**
 * A picture of the local list; RemoteActivity also builds one with only a (negative) id for a
 * rotated copy, which the server always gives as JPEG.
 */
public class ImageData extends MediaData {

	/** The file path (MediaStore DATA). */
	public String data;

	public ImageData() {
	}

	@Override
	protected String getKind() {
		return "image";
	}

	@Override
	protected String getUpnpClass() {
		return "object.item.imageItem.photo";
	}

	@Override
	protected String getMimeType() {
		// A rotated copy has data null, so extension gives "" and the type is image/jpeg, which
		// matches what the server sends.
		String ext = extension(data);
		if (ext.equals("png")) {
			return "image/png";
		} else if (ext.equals("gif")) {
			return "image/gif";
		} else if (ext.equals("bmp")) {
			return "image/bmp";
		}
		return "image/jpeg";
	}
}
