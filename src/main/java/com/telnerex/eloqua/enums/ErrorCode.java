/*
 * Lists error codes, from NoError and Unknown through job, export, sync, parsing and validation
 * failures to missing settings such as user name, password, company or table name.
 */
package com.telnerex.eloqua.enums;

public enum ErrorCode
{
	NoError,
	Unknown,
	RequestObjectNotCreated,
	JobAlreadyRunning,
	JobIdDoesNotExist,
	LogInException,
	ExportException,
	SyncException,
	SyncPollException,
	DataExportException,
	JsonParseException,
	TableDoesNotExistException,
	FileNotFoundException,
	InvalidDateTimeException,
	InvalidOperator,
	InvalidColumnException, ManagerInitializationFailed,
	TooManyFields,
	UserNameNotSpecified,
	PasswordNotSpecified,
	CompanyNameNotSpecified,
	TableNameNotSpecified,
	TargetNotDefined, 
	LastRunDateNotSpecified,
	;
}
