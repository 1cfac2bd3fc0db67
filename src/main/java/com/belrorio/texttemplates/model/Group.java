package com.belrorio.texttemplates.model;

import java.io.Serializable;

/**
 * A group of templates, stored in the groups table. It travels as the "group" extra into
 * AddGroupActivity, so it is Serializable.
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String description;
	private String color;
	/**
	 * The stored order of the group (the "position" column).
	 */
	private long index;
	private String icon;
	/**
	 * Number of templates of the group, filled by the groups adapter.
	 */
	private int noTemplates;
	/**
	 * The group's place in the list on screen, set by the groups adapter.
	 */
	private long position;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getNoTemplates() {
		return noTemplates;
	}

	public void setNoTemplates(int noTemplates) {
		this.noTemplates = noTemplates;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}
}
