package com.telnerex.eloqua.eloquaExposedClasses;

import java.util.List;

/**
 * TableResponse  has return type as a List<String>, of the API getTables() of the class Manager 
 */
public class TableResponse {
	List<String> tables;

	StatusResponse status;

	/**
	 * @param tables
	 * @param status
	 */
	public TableResponse(List<String> tables, StatusResponse status) {
		// On success this is the config's own table list, shared with Manager.
		this.tables = tables;
		this.status = status;
	}

	public StatusResponse getStatus() {
		return status;
	}

	public List<String> getTables() {
		return tables;
	}

	public void setStatus(StatusResponse status) {
		this.status = status;
	}

	public void setTables(List<String> tables) {
		this.tables = tables;
	}

	@Override
	public String toString() {
		// A null list marks failure, so the status message is printed instead.
		if (tables == null)
			return status.getMessage();
		return tables.toString();
	}
}
