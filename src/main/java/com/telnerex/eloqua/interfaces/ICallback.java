package com.telnerex.eloqua.interfaces;

import com.telnerex.eloqua.enums.Status;

/**
 * Receives the job's id together with the Status the job ended in.
 */
public interface ICallback
{
	void methodToCallBack(String jobId, Status status);
}
