/*
 * The four HTTP verbs; execute sends the constant's name as the method.
 */
package com.telnerex.eloqua.enums;

public enum HttpRequestType
{
	GET,
	POST,
	PUT,
	DELETE,;
}
