/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the output of AVTransport GetPositionInfo.
 */
package org.teleal.cling.support.model;

import java.util.Map;

public class PositionInfo {

	private final String trackDuration;
	private final String relTime;
	private final int relCount;

	public PositionInfo(Map<String, String> output) {
		trackDuration = output.get("TrackDuration");
		relTime = output.get("RelTime");
		int count;
		try {
			count = Integer.parseInt(output.get("RelCount"));
		} catch (NumberFormatException e) {
			count = Integer.MAX_VALUE; // NOT_IMPLEMENTED
		}
		relCount = count;
	}

	/** The position in the track, "H+:MM:SS[.F+]". */
	public String getRelTime() {
		return relTime;
	}

	public String getTrackDuration() {
		return trackDuration;
	}

	public long getTrackDurationSeconds() {
		return seconds(trackDuration);
	}

	public long getTrackElapsedSeconds() {
		return seconds(relTime);
	}

	public int getRelCount() {
		return relCount;
	}

	/** Whole seconds of "H+:MM:SS[.F+]"; 0 for NOT_IMPLEMENTED or anything else. */
	private static long seconds(String time) {
		String[] p = time == null ? new String[0] : time.split(":");
		if (p.length != 3) {
			return 0;
		}
		try {
			return Long.parseLong(p[0].trim()) * 3600 + Long.parseLong(p[1]) * 60
					+ (long) Double.parseDouble(p[2].split("/")[0]);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return "(PositionInfo) RelTime: " + relTime + " TrackDuration: " + trackDuration;
	}
}
