/*
 * One filter condition: a field name, an operator and a value.
 */
package com.telnerex.eloqua.jsonClassTemplateModels;

import com.telnerex.eloqua.enums.EloquaOperator;

public class ExportFilter
{
	public String fieldName;
	public EloquaOperator operator;
	public String value;
}
