/*
 * Wraps a list of FieldInformation; toString throws NullPointerException when items is null.
 */
package com.telnerex.eloqua.jsonClassTemplateModels;

import java.util.List;

public class FieldExport
{
	public List<FieldInformation>	items;

	public FieldExport()
	{
	}

	@Override
	public String toString()
	{
		return items.toString();

	}
}
