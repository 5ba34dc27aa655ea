/*
 * Describes one field by display name, internal name, data type and a statement string, printed on
 * separate lines.
 */
package com.telnerex.eloqua.jsonClassTemplateModels;

public class FieldInformation
{
	public String	name;
	public String	internalName;
	public String	dataType;
	public String	statement;

	public FieldInformation()
	{

	}

	@Override
	public String toString()
	{
		return "name= " + name + "\ndataType= " + dataType + "\n internalName=" + internalName + "\nstatement= " + statement + "\n";
	}
}
