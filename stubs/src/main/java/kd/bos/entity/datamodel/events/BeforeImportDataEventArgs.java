// Stand-in for the platform's BeforeImportDataEventArgs: one bill about to be imported, which a plug-in may cancel.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {

	public BeforeImportDataEventArgs(Object model, Map<String, Object> sourceData, Map<?, Object> basePKs,
			Map<String, Object> option) {
		super(model, sourceData, basePKs, option);
	}

	public boolean isCheckImportable() {
		return true;
	}

	public boolean isFireAfterImportData() {
		return true;
	}
}
