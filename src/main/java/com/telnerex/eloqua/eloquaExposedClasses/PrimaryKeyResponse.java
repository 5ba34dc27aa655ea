package com.telnerex.eloqua.eloquaExposedClasses;

/**
 * PrimaryKeyResponse has the return type as a primary key (String), of the API
 * getPrimaryKey() of the class Manager
 */
public class PrimaryKeyResponse {
	String primaryKey;
	StatusResponse status;

	/**
	 * @param primaryKey
	 *            , primary key
	 * @param status
	 *            , Status Response
	 */
	public PrimaryKeyResponse(String primaryKey, StatusResponse status) {
		// A null primaryKey marks failure; the status then explains why.
		this.primaryKey = primaryKey;
		this.status = status;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public StatusResponse getStatus() {
		return status;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setStatus(StatusResponse status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Shows the failure reason when there is no key. On success only the key is printed.
		if (primaryKey == null)
			return status.getMessage();
		return primaryKey;
	}
}
