/*
 * Contract for sinks: initialize with the field set, export batches, then close.
 */
package com.telnerex.eloqua.interfaces;

import com.telnerex.eloqua.jsonClassTemplateModels.DataDefintion;

import java.util.Set;

public interface IExport
{
	void initializeDescriptors(Set<String> fields);
	void Export(DataDefintion data);
	void closeDescriptors();
}
