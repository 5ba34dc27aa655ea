/*
 * Lists five lowercase sync states: pending, active, success, warning, error.
 */
package com.telnerex.eloqua.jsonClassTemplateModels;

public enum SyncStatusType
{
	pending,
	active,
	success,
	warning,
	error;
}
