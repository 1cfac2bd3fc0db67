package com.belrorio.texttemplates.model;

/**
 * A table's name and the exact columns it must hold, as DBHelper.checkDbIsValid checks them.
 */
public class Table {
	private final String name;
	private final String[] columns;

	public Table(String name, String[] columns) {
		this.name = name;
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	public String[] getColumns() {
		return columns;
	}
}
