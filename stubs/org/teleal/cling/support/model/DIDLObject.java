/*
 * Replacement of Cling 1.0 (org.teleal.cling), written for this project from the UPnP
 * Device Architecture 1.0 and UPnP AV specifications: the common part of a DIDL-Lite container or item.
 */
package org.teleal.cling.support.model;

import java.util.ArrayList;
import java.util.List;

public abstract class DIDLObject {

	/** The upnp:class of an object, e.g. "object.item.audioItem". */
	public static class Class {
		private final String value;

		public Class(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private String id;
	private String parentID;
	private String title;
	private String creator;
	private Class clazz;
	private List<Res> resources = new ArrayList<Res>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Class getClazz() {
		return clazz;
	}

	public void setClazz(Class clazz) {
		this.clazz = clazz;
	}

	public List<Res> getResources() {
		return resources;
	}

	public void setResources(List<Res> resources) {
		this.resources = resources;
	}
}
