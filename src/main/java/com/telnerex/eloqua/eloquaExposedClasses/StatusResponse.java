package com.telnerex.eloqua.eloquaExposedClasses;

import com.telnerex.eloqua.enums.Status;

/**
 * StatusResponse class defines the status of the execution, and also the status
 * code which can be used by the caller for better error handling.
 */
public class StatusResponse extends Exception {
	private Status status;
	private int errorCode;
	/**
	 * Extends Exception so the same object can be thrown inside Manager and returned to the
	 * caller. getMessage is overridden because no message is passed to the superclass.
	 */
	private String Msg;

	public StatusResponse(Status status, int errorCode, String Msg) {
		this.status = status;
		this.errorCode = errorCode;
		this.Msg = Msg;
	}

	@Override
	public String getMessage() {
		// Message format is status, numeric code, then the text. Callers should branch on
		// getStatus or getErrorCode rather than parse this string.
		return "[Status]: " + status + " [Error Code]: " + errorCode + "  [Message] : " + Msg;
	}

	public Status getStatus() {
		return status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMsg() {
		return Msg;
	}
}
