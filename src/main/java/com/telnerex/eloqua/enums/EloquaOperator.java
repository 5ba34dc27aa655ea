/*
 * Lists six comparison operators; ExportFilter carries one per condition.
 */
package com.telnerex.eloqua.enums;

public enum EloquaOperator
{
	EQUAL,  NOTEQUAL,  GREATER,  GREATEREQUALS,  LESS,  LESSEQUALS;

}
