/*
 * Plain serializable value for an expansion block, holding an id, a name, a zone count and a
 * status number. Each field has a getter and a setter, and toString lists them all.
 */
package com.weltavel.aicmobile.model.cloud;

import java.io.Serializable;

public class ExpansionBlock implements Serializable {

	private static final int serialVersionUID = 166143;

	private String id;
	private String name;
	private int zones, status;

	public ExpansionBlock(String id, String name, int zones, int status) {
		this.id = id;
		this.name = name;
		this.zones = zones;
		this.status = status;
	}

	@Override
	public String toString() {
		// The two strings are quoted so empty or null text stays visible, for example
		// ExpansionBlock{id='7', name='x', zones=8, status=1}.
		return "ExpansionBlock{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", zones=" + zones +
				", status=" + status +
				'}';
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getZones() {
		return zones;
	}

	public void setZones(int zones) {
		this.zones = zones;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
