// Stand-in for the platform's ImportDataEventArgs: one imported bill, which a plug-in may cancel with messages by row.
package kd.bos.entity.datamodel.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs {

	private boolean cancel;
	private final Map<Integer, List<String>> cancelMessages = new HashMap<>();

	public ImportDataEventArgs(Object model, Map<String, Object> sourceData, Map<?, Object> basePKs,
			Map<String, Object> option) {
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public Map<Integer, List<String>> getCancelMessages() {
		return cancelMessages;
	}
}
