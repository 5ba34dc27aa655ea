package com.telnerex.eloqua.eloquaExposedClasses;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * FieldResponse class has return type as a Map, of the API getTableFields of the class Manager 
 */
public class FieldResponse {

	Map<String, String> fields;

	StatusResponse errorMsg;

	public FieldResponse() {
		// Starts with an empty insertion-ordered map, so getTableFields returns fields in the
		// order they were added. A field added later replaces an earlier one with the same key.
		fields = new LinkedHashMap<String, String>();
	}

	/**
	 * @param fields
	 * @param errorMsg
	 */
	public FieldResponse(Map<String, String> fields, StatusResponse errorMsg) {
		this.fields = fields;
		this.errorMsg = errorMsg;
	}

	public StatusResponse getErrorMsg() {
		return errorMsg;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	public void setErrorMsg(StatusResponse errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setFields(Map<String, String> fields) {
		this.fields = fields;
	}

	@Override
	public String toString() {
		// A null map marks a failed call. Every failing path in Manager builds this with null
		// fields and a status, so the status message is shown instead.
		if (fields == null)
			return errorMsg.getMessage();
		return fields.toString();
	}
}
