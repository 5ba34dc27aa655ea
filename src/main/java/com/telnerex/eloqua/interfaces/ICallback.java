package com.telnerex.eloqua.interfaces;

import com.telnerex.eloqua.enums.Status;

/**
 * Receives a status message together with the job Status it describes.
 */
public interface ICallback
{
	void methodToCallBack(String statusMessage, Status status);
}
